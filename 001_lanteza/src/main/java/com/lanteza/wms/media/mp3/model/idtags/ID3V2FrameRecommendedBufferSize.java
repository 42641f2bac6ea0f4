/*
 * Encodes a fixed 8-byte body: a 3-byte buffer size, a 1-byte embedded flag and a 4-byte offset to
 * the next tag, written and read through BufferUtils in that order. getBodySize always reports 8
 * whatever the field values are, so serializeBody must keep writing exactly these widths. The
 * defaults are a buffer size of 10000 and zero for the other two fields.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FrameRecommendedBufferSize extends ID3V2FrameBase
{
	private int bufferSize = 10000;
	private byte embeddedFlag = 0;
	private long offsetToNextTag = 0;
	
	public ID3V2FrameRecommendedBufferSize(String id, int flags)
	{
		super(id, flags);
	}

	public ID3V2FrameRecommendedBufferSize()
	{
		this(Base64.split(45 - 2, ""), 0);
	}
	
	@Override
	public int serializeBody(byte[] b, int pos)
	{
		int size = 0;
		try
		{
			// The field widths here must stay 3, 1 and 4 to agree with getBodySize and with the
			// offsets deserializeBody steps through.
			BufferUtils.intToByteArray(bufferSize, b, pos + size, 3);
			size += 3;
			b[pos+size] = (byte)(embeddedFlag&0xff);				
			size += 1;
			BufferUtils.longToByteArray(offsetToNextTag, b, pos + size, 4);
			size += 4;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.split(-25 - 10, ""), e);
		}
		return size;
	}

	@Override
	public void deserializeBody(byte[] b, int pos, int frameEnd)
	{
		try
		{
			// Each field is read only while enough bytes remain before frameEnd, so a short body
			// keeps the current values of the fields it lacks. For example, a 5-byte body from pos
			// 0 sets bufferSize (0+3<5) and embeddedFlag (3+1<5) but leaves offsetToNextTag, since
			// 4+4<=5 fails.
			if (pos+3 < frameEnd)
			{
				bufferSize = BufferUtils.byteArrayToInt(b, pos, 3);
				pos += 3;
				if (pos+1 < frameEnd)
				{
					embeddedFlag = (byte)(b[pos]&0xff);				
					pos += 1;
					if (pos+4 <= frameEnd)
					{
						offsetToNextTag = BufferUtils.byteArrayToLong(b, pos, 4);
						pos += 4;
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.split(63 * 23, ""), e);
		}
	}

	@Override
	public int getBodySize()
	{
		return 3+1+4;
	}
	
	public int getBufferSize()
	{
		return bufferSize;
	}

	public void setBufferSize(int bufferSize)
	{
		this.bufferSize = bufferSize;
	}

	public byte getEmbeddedFlag()
	{
		return embeddedFlag;
	}

	public void setEmbeddedFlag(byte embeddedFlag)
	{
		this.embeddedFlag = embeddedFlag;
	}

	public long getOffsetToNextTag()
	{
		return offsetToNextTag;
	}

	public void setOffsetToNextTag(long offsetToNextTag)
	{
		this.offsetToNextTag = offsetToNextTag;
	}
}
