/*
 * Writes and reads one DVR chunk together with its index and type as a byte block, passing the
 * chunk bytes through LiveRepeaterKey on the way out and back. The block layout is a header byte
 * of 2, an encryption flag byte, index and type as ints, then a length-prefixed chunk body. The
 * body is converted with the shared secret when one is given, otherwise with the salt and the
 * raw-chunk secret. Both DataOutputStream and a wrapped ByteBuffer are big-endian, so the two
 * sides agree on int order.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.httpstreamer.util.LiveRepeaterKey;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;

public class DvrRawChunkBlock
{

	private static final Class<DvrRawChunkBlock> blockClass = DvrRawChunkBlock.class;

	public int getIndex()
	{
		return index;
	}

	public int getType()
	{
		return type;
	}

	public DvrChunk getChunk()
	{
		return chunk;
	}

	/**
	 * Stays -1 until set; serialize refuses to write a block whose index or type is negative.
	 */
	int index = -1;

	int type = -1;

	protected DvrChunk chunk;

	public DvrRawChunkBlock()
	{
		super();
	}

	public DvrRawChunkBlock(int type, int index, DvrChunk chunk)
	{
		this.index = index;
		this.type = type;
		this.chunk = chunk;
	}

	public void serialize(DataOutputStream dos, String encryptionRepeaterSharedSecret, String salt, String rawChunkSharedSecret)
	{
		try
		{
			// An incomplete block writes nothing, so serialize(String, String, String) returns an
			// empty array for it.
			if (index < 0 || type < 0 || chunk == null)
			{
				WMSLoggerFactory.getLogger(blockClass).warn(JSON.copyValueOf("", 170 / 45) + index + JSON.copyValueOf("", -2 - -56) + type + JSON.copyValueOf("", 53 * 61) + chunk);
				return;
			}

			dos.writeByte(2 + 0);

			byte encryption = 0;
			if (!StringUtils.isEmpty(encryptionRepeaterSharedSecret))
			{
				// The flag is 1 whenever a shared secret is given; without one it is 0, even
				// though encryptChunkData still converts the body on the salt path.
				encryption = 2 - 1;
			}		

			dos.writeByte(encryption);

			dos.writeInt(index);
			dos.writeInt(type);

			byte[] chunkData = chunk.serialize(false);
			// A null or empty serialized chunk is written as length 0 and is not passed through
			// encryptChunkData.
			if (chunkData != null && chunkData.length > 0) {				
				byte[] encryptedChunkData = encryptChunkData(chunkData, encryptionRepeaterSharedSecret, salt, rawChunkSharedSecret);

				dos.writeInt(encryptedChunkData.length);
				dos.write(encryptedChunkData);
			} else {
				dos.writeInt(0);
			}
			
			chunkData = null;

		} catch (Exception e)
		{
			WMSLoggerFactory.getLogger(blockClass).error(JSON.copyValueOf("", 39 * 55), e);
		}

		return;
	}

	public byte[] serialize(String encryptionRepeaterSharedSecret, String salt, String rawChunkSharedSecret)
	{
		byte[] buf = null;

		ByteArrayOutputStream bais = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bais);

		serialize(dos, encryptionRepeaterSharedSecret, salt, rawChunkSharedSecret);
		buf = bais.toByteArray();

		return buf;
	}

	public void deserialize(byte[] buf, String encryptionRepeaterSharedSecret, String salt, String rawChunkSharedSecret)
	{
		deserialize(ByteBuffer.wrap(buf), encryptionRepeaterSharedSecret, salt, rawChunkSharedSecret);
	}

	public void deserialize(ByteBuffer bb, String encryptionRepeaterSharedSecret, String salt, String rawChunkSharedSecret)
	{
		try 
		{

			boolean usingEncryption = false;
			byte header = bb.get();
			// Header values of 1 or less carry no encryption byte, so those blocks are read as
			// unencrypted.
			if (header > 1) {
				byte encryption = bb.get();
				usingEncryption = (encryption & 1) == 1;
			}
			
			index = bb.getInt();
			type = bb.getInt();

			int chunkLen = bb.getInt();
			// A length of zero leaves chunk null, and the caller receives a block with only index
			// and type set.
			if (chunkLen > 0)
			{
				byte[] chunkData = new byte[chunkLen];
				bb.get(chunkData, 0, chunkData.length);

				// A secret configured on this side with an unencrypted block rejects the chunk. An
				// encrypted block with no secret is only logged and is still decoded on the salt
				// path.
				if (!StringUtils.isEmpty(encryptionRepeaterSharedSecret) && usingEncryption == false) {
					WMSLoggerFactory.getLogger(blockClass).error(JSON.copyValueOf("", -12 + 81));
					return;
				} else if (StringUtils.isEmpty(encryptionRepeaterSharedSecret) && usingEncryption != false) {
					WMSLoggerFactory.getLogger(blockClass).error(JSON.copyValueOf("", 10 + 123));
				} 
				
				chunkData = decryptChunkData(chunkData, encryptionRepeaterSharedSecret, salt, rawChunkSharedSecret);
				
				chunk = new DvrChunk();
				chunk.deserialize(chunkData);
			}
		} catch (Exception e)
		{
			// The log includes the buffer's capacity and current position, to show how far reading
			// got before it failed.
			WMSLoggerFactory.getLogger(blockClass).error(Base64.split(63 * 3, "") + bb.capacity() + "" + bb.position() + "", e);
		}
	}
	
    private static byte[] decryptChunkData(byte[] encryptedData, String sharedSecret, String salt, String rawChunkSharedSecret) 
    {
    	byte[] chunkData = encryptedData;
    	
		// Uses the same choice as encryptChunkData (shared secret, else salt plus raw-chunk
		// secret), so a block only decodes when both sides pass matching values.
		if (!StringUtils.isEmpty(sharedSecret)) {
        	chunkData = LiveRepeaterKey.repeaterKeyToEncryptionKey(encryptedData, sharedSecret);
		} else {
			chunkData = LiveRepeaterKey.repeaterKeyToEncryptionKeyEx(encryptedData, salt, rawChunkSharedSecret);
		}
		
		return chunkData;
    }
    
    private static byte[] encryptChunkData(byte[] chunkData, String sharedSecret, String salt, String rawChunkSharedSecret) 
    {
    	byte[] encryptedData = chunkData;
    	
		if (!StringUtils.isEmpty(sharedSecret)) {
			encryptedData = LiveRepeaterKey.encryptionKeyToRepeaterKey(chunkData, sharedSecret);
		} else {
			encryptedData = LiveRepeaterKey.encryptionKeyToRepeaterKeyEx(chunkData, salt, rawChunkSharedSecret);
		}
		
		return encryptedData;
    } 

	@Override
	public String toString()
	{
		return String.format(JSON.copyValueOf("", 927 / 179), index, type, chunk);
	}

}
