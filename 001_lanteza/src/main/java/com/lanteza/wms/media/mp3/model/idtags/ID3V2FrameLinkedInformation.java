/*
 * Handles a linked-information frame body: a 4-byte frame identifier held as a long, a description
 * or URL string ended by a zero byte in a fixed charset, and then any remaining bytes kept as raw
 * data. getURL and setURL read and write the same field as the description accessors. getBodySize
 * adds up the same three parts that serializeBody writes.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FrameLinkedInformation extends ID3V2FrameBase
{
	// Frame identifier
	private long frameIdentifier = 0;
	// URL / description text
	private String description = null;
	// ID and additional data
	private byte[] data = null;
	
	public ID3V2FrameLinkedInformation(String idStr, int flags)
	{
		super(idStr, flags);
	}

	public ID3V2FrameLinkedInformation()
	{
		super(JSON.copyValueOf("", 15 - 24), FLAGS_DEFAULT);
	}

	/**
	 * The null-terminated description is followed directly by the data bytes, with no length
	 * field, so a reader finds the end of data only from the frame size.
	 */
	public int serializeBody(byte b[], int offset)
	{
		int bytesWritten = 0;
		try
		{
			// Only 4 bytes are written, so frameIdentifier values need to fit in 4 bytes to read
			// back the same.
			BufferUtils.longToByteArray(frameIdentifier, b, offset + bytesWritten, 4);
			bytesWritten += 4;
			
			bytesWritten += serializeString(description, b, offset + bytesWritten, Base64.split(39 * 3, ""), true);
			
			// Null data adds nothing, which matches the 0 that getBodySize counts for it.
			if (data != null)
			{
				System.arraycopy(data, 0, b, offset + bytesWritten, data.length);
				bytesWritten += data.length;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(JSON.copyValueOf("", 54 + 106), e);
		}

		return bytesWritten;
	}

	/**
	 * Needs more than 4 bytes before limit. The description ends at the first zero byte or at
	 * limit, and every byte after it is copied into a new data array. If no bytes remain, data
	 * keeps its earlier value.
	 */
	public void deserializeBody(byte b[], int offset, int limit)
	{
		try
		{
			if (offset + 4 < limit)
			{
				frameIdentifier = BufferUtils.byteArrayToLong(b, offset, 4);
				offset += 4;
				
				DeserializeResult r = deserializeString(b, offset, limit, JSON.copyValueOf("", 32 - 8));
				description = r.text;
				offset += r.length;
				
				// endIdx is a count of remaining bytes, not an index. For example, limit 20 with
				// offset 14 after the string copies 6 bytes.
				int endIdx = limit - offset;
				if (endIdx > 0)
				{
					data = new byte[endIdx];
					System.arraycopy(b, offset, data, 0, data.length);
					offset += data.length;
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.split(51 - -17, ""), e);
		}
	}

	public int getBodySize()
	{
		// This must use the same charset as serializeBody so the size in the header matches the
		// bytes written.
		return 4 + serializeStringLen(description, Base64.split(37 + 50, ""), true) + ((data == null) ? 0 : data.length);
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String text)
	{
		this.description = text;
	}
	
	public long getFrameIdentifier()
	{
		return frameIdentifier;
	}

	public void setFrameIdentifier(long frameIdentifier)
	{
		this.frameIdentifier = frameIdentifier;
	}

	/**
	 * The URL and the description are the same field.
	 */
	public String getURL()
	{
		return description;
	}

	public void setURL(String url)
	{
		this.description = url;
	}

	public byte[] getData()
	{
		return data;
	}

	public void setData(byte[] data)
	{
		this.data = data;
	}
}
