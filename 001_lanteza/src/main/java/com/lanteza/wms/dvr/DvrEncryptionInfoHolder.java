/*
 * Holds the encryption descriptors attached to a DVR chunk and converts them to and from a compact
 * binary form. The layout is a version byte, an entry count, then each entry's bytes behind a
 * 4-byte length. Entries are produced by each IDvrEncryptionInfo's own serialize and rebuilt
 * through DvrEncryptionInfoFactory. Manifest chunk entries embed this blob either raw in their
 * binary record or Base64-encoded in their text representation, and deserializeBase64 is the
 * matching way back from the text form.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class DvrEncryptionInfoHolder
{
	private static final Class<DvrEncryptionInfoHolder> loggerClass = DvrEncryptionInfoHolder.class;
	
	private List<IDvrEncryptionInfo> encryptionInfos = new ArrayList<>();
	
	public int size()
	{
		return CollectionUtils.size(encryptionInfos);
	}
	
	public boolean isEmpty()
	{
		return CollectionUtils.isEmpty(encryptionInfos);
	}
	
	/**
	 * Linear scan that returns the first entry whose encryption type equals encType, or null when
	 * none matches or the list is empty.
	 */
	public IDvrEncryptionInfo getEncryption(int encType)
	{
		IDvrEncryptionInfo encInfoRet = null;
		
		if (encryptionInfos != null && size() > 0)
		{
			for (IDvrEncryptionInfo encInfo : encryptionInfos)
			{
				if (encInfo.getEncryptionType() == encType)
				{
					encInfoRet = encInfo;
					break;
				}
			}
		}
		
		return encInfoRet;
	}
	
	/**
	 * Copies the given entries into a fresh list, so later changes to the caller's list do not
	 * reach this holder.
	 */
	public void setEncrypts(List<IDvrEncryptionInfo> encryptionInfos)
	{
		this.encryptionInfos = new ArrayList<IDvrEncryptionInfo>();
		this.encryptionInfos.addAll(encryptionInfos);
	}
	
	public void addEncryption(IDvrEncryptionInfo encryptInfo)
	{
		this.encryptionInfos.add(encryptInfo);
	}
	
	public void addEncryptions(List<IDvrEncryptionInfo> encryptionInfos)
	{
		this.encryptionInfos.addAll(encryptionInfos);
	}
	
	/**
	 * Returns the live internal list, not a copy; callers that modify it change what serialize
	 * writes.
	 */
	public List<IDvrEncryptionInfo> getEncrypts()
	{
		return encryptionInfos;
	}
	
	/**
	 * For a non-empty holder this is 1 version byte plus a 4-byte count plus, per entry, a 4-byte
	 * length and that entry's own size; two entries of 10 and 20 bytes give 1 + 4 + (4 + 10) + (4
	 * + 20) = 43. An empty holder reports 0.
	 */
	public int getSerializeSize()
	{
		int size = 0;
		
		if (CollectionUtils.size(this.encryptionInfos) > 0)
		{
			size += Byte.SIZE / 8;
			size += Integer.SIZE / 8;
			for (IDvrEncryptionInfo encInfo : encryptionInfos)
			{
				size += Integer.SIZE / 8;
				size += encInfo.getSerializeSize();
			}
		}
		
		return size;
	}
	
	public void serialize(DataOutputStream out)
	{
		try
		{
			// Format version byte; deserialize reads and skips it.
			out.writeByte(1);
			int count = CollectionUtils.size(this.encryptionInfos);
			out.writeInt(count);
			if (count > 0)
			{
				for (IDvrEncryptionInfo encInfo : encryptionInfos)
				{
					byte[] bytes = encInfo.serialize();
					if (bytes != null)
					{
						out.writeInt(bytes.length);
						out.write(bytes);
					}
					else
					{
						// An entry that serializes to null is written as length 0, and deserialize
						// skips zero-length records, so such an entry is dropped on a round trip.
						out.writeInt(0);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.copyValueOf("", ((59*61))), e);
		}
	}
	
	public byte[] serialize()
	{
		ByteArrayOutputStream bufferStream = new ByteArrayOutputStream();
		DataOutputStream dataStream = new DataOutputStream(bufferStream);
		
		serialize(dataStream);
		
		return bufferStream.toByteArray();
	}
	
	/**
	 * Empty input or input that decodes to no bytes leaves the holder unchanged; decoding failures
	 * are logged rather than thrown.
	 */
	public void deserializeBase64(String value)
	{
		try
		{
			if (StringUtils.isEmpty(value))
				return;
			
			byte[] data = Base64.decode(value);
			if (ArrayUtils.isEmpty(data))
				return;
			
			deserialize(data);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.split((31*13), ""), e);
		}
	}
	
	public void deserialize(byte[] data)
	{
		ByteBuffer buffer = ByteBuffer.wrap(data);
		deserialize(buffer);
	}
	
	/**
	 * Decoded entries are appended to whatever the list already holds, so calling this on a filled
	 * holder yields the union. If the buffer runs short partway, the entries decoded before the
	 * failure stay in place and the error is only logged. The buffer position advances past
	 * everything read.
	 */
	public void deserialize(ByteBuffer buffer)
	{
		try
		{
			buffer.get(); //version
			
			int count = buffer.getInt();
			
			if (count > 0)
			{
				for (int i = 0; i < count; i++)
				{
					int size = buffer.getInt();
					
					if (size > 0)
					{
						byte[] dataBuff = new byte[size];
						buffer.get(dataBuff, 0, size);
						
						IDvrEncryptionInfo encInfo = DvrEncryptionInfoFactory.deserialize(dataBuff);
						addEncryption(encInfo);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.split((208/58), "") + buffer.capacity() + "" + buffer.position()+ JSON.copyValueOf("", (-24 - 39)), e);
		}
	}
	
	@Override
	public String toString()
	{
		return String.format(JSON.copyValueOf("", (31 + 50)), JSON.copyValueOf("", (52 - 26)), size(), encryptionInfos);
	}
	
}
