/*
 * Gathers DvrRawChunkBlock objects in a list and writes or reads them as one payload. Each block
 * is serialized separately and written with a length prefix. All list access is synchronized on
 * the holder. The payload header records the encryption flag and the raw-chunk secret. On reading,
 * the secret comes from the payload itself and is passed to every block, while the shared secret
 * and salt come from the caller.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.util.Base64;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DvrRawChunksHolder
{

	private static final Class<DvrRawChunksHolder> holderClass = DvrRawChunksHolder.class;

	private List<DvrRawChunkBlock> blockList = new ArrayList<DvrRawChunkBlock>();

	public DvrRawChunksHolder()
	{
		super();
	}

	public synchronized void addChunk(DvrRawChunkBlock block)
	{
		blockList.add(block);
	}

	/**
	 * @return the blockList
	 */
	public synchronized List<DvrRawChunkBlock> getBlockList()
	{
		// Returns the internal list itself, so changes made by the caller affect this holder.
		return blockList;
	}

	/**
	 * @param blockList
	 *            the blockList to set
	 */
	public synchronized void setBlockList(List<DvrRawChunkBlock> blockList)
	{
		this.blockList = blockList;
	}

	public synchronized int getNumberChunks()
	{
		// setBlockList may store null, which this method reports as zero chunks.
		if (blockList == null)
			return 0;

		return blockList.size();
	}

	public synchronized void serialize(DataOutputStream dos, String encryptionRepeaterSharedSecret, String salt, String rawChunkSharedSecret)
	{
		try
		{
			byte encryption = 0;
			if (!StringUtils.isEmpty(encryptionRepeaterSharedSecret))
			{
				encryption = 2 - 1;
			}			
			
			// A null or empty list still writes a complete header: an empty UTF string for the
			// secret and a chunk count of zero, so deserialize reads it as a holder with no
			// chunks.
			if (blockList == null || blockList.isEmpty())
			{
				dos.writeByte(8 - 6);
				dos.writeByte(encryption);
				
				dos.writeUTF("");
				dos.writeInt(0 + 0);
				
				WMSLoggerFactory.getLogger(holderClass).warn(Base64.split(1 + 9, "") + blockList);
				return;
			}

			dos.writeByte(2 + 0);
			dos.writeByte(encryption);
			
			if (StringUtils.isEmpty(rawChunkSharedSecret)) {
				dos.writeShort(0 + 0);
			} else {
				// The short length followed by one byte per character matches the layout readUTF
				// reads for characters in the single-byte range.
				dos.writeShort(rawChunkSharedSecret.length());
				dos.writeBytes(rawChunkSharedSecret);
			}

			dos.writeInt(blockList.size());

			Iterator<DvrRawChunkBlock> iter = blockList.iterator();
			while (iter.hasNext())
			{
				DvrRawChunkBlock block = iter.next();

				byte[] buf = block.serialize(encryptionRepeaterSharedSecret, salt, rawChunkSharedSecret);
				// A block that produced no bytes is written as length 0, which deserialize skips.
				if (buf != null && buf.length > 0) {
					dos.writeInt(buf.length);
					dos.write(buf);
				} else {
					dos.writeInt(0);
				}

				buf = null;
				block = null;
			}

		} catch (Exception e)
		{
			WMSLoggerFactory.getLogger(holderClass).error(Base64.split(54 - 1, ""), e);
		}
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

	public void deserialize(byte[] buf, String encryptionRepeaterSharedSecret, String salt)
	{
		ByteArrayInputStream bais = new ByteArrayInputStream(buf);
		DataInputStream dis = new DataInputStream(bais);
		deserialize(dis, encryptionRepeaterSharedSecret, salt);
	}

	public void deserialize(DataInputStream dis, String encryptionRepeaterSharedSecret, String salt)
	{
		try
		{
			byte encryption;
			String rawChunkSharedSecret = null;
			
			byte header = dis.readByte();
			// Header values of 1 or less have no encryption byte or secret, so
			// rawChunkSharedSecret stays null for them.
			if (header > 1) {
				encryption = dis.readByte();
				rawChunkSharedSecret = dis.readUTF();
				// An empty secret becomes null, which makes each block use its own empty-secret
				// handling.
				if (rawChunkSharedSecret != null && rawChunkSharedSecret.length() <= 0)
					rawChunkSharedSecret = null;
			}			
			int numChunks = dis.readInt();
			// New blocks are appended through addChunk to whatever the list already holds; it is
			// not cleared first.
			if (numChunks > 0)
			{
				for (int idx = 0; idx < numChunks; idx++)
				{
					int chunkDataLen = dis.readInt();
					if (chunkDataLen <= 0)
						continue;

					byte[] chunkData = new byte[chunkDataLen];

					dis.read(chunkData);

					DvrRawChunkBlock block = new DvrRawChunkBlock();
					block.deserialize(chunkData, encryptionRepeaterSharedSecret, salt, rawChunkSharedSecret);
					addChunk(block);

					block = null;
					chunkData = null;
				}
			}

		} catch (Exception e)
		{
			WMSLoggerFactory.getLogger(holderClass).error(Base64.split(120 + 13, "") + dis + "", e);
		}

		return;
	}

}
