/*
 * Stores a description and a value that share one text encoding. The body is an encoding byte
 * followed by the two strings, each written with a terminator in that encoding, description first.
 * deserializeBody reads them back in that order, taking the second string from where the first
 * ended. getBodySize adds up the same three parts, so the three methods must change together.
 * Errors are caught and logged, which can leave the fields partly updated.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FrameTextInformationUserDefined extends ID3V2FrameBase
{
	private int textEncoding = 3;
	private String description = null;
	private String value = null;
	
	public ID3V2FrameTextInformationUserDefined(String id, int flags)
	{
		super(id, flags);
	}

	public ID3V2FrameTextInformationUserDefined(String id)
	{
		super(id, 0);
	}

	public ID3V2FrameTextInformationUserDefined()
	{
		// Uses a fixed frame id from a string helper with flags of zero.
		this(Base64.split(-16 - -54, ""), 0);
	}

	@Override
	public int serializeBody(byte[] b, int pos)
	{
		int size = 0;
		try
		{
			b[pos + size] = (byte)(textEncoding&0xff);
			size++;
			// The terminator after the description is what lets deserializeBody find where the
			// value starts.
			size += serializeString(description, b, pos + size, textEncoding, true);
			size += serializeString(value, b, pos + size, textEncoding, true);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.split(-31 - -61, ""), e);
		}
		return size;
	}

	@Override
	public void deserializeBody(byte[] b, int pos, int frameEnd)
	{
		try
		{
			// Needs at least two body bytes; otherwise nothing is read and all three fields keep
			// their values.
			if (pos+1 < frameEnd)
			{
				this.textEncoding = b[pos]&0xff;
				pos += 1;
				DeserializeResult dr = deserializeString(b, pos, frameEnd, textEncoding);
				this.description = dr.text;
				pos += dr.length;
				dr = deserializeString(b, pos, frameEnd, textEncoding);
				this.value = dr.text;
				pos += dr.length;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(JSON.copyValueOf("", 438 / 107), e);
		}
	}

	@Override
	public int getBodySize()
	{
		// One encoding byte plus both string lengths in the current encoding, so changing
		// textEncoding after setting the strings changes this result.
		return 1+serializeStringLen(description, textEncoding, true)+serializeStringLen(value, textEncoding, true);
	}
	
	public String getValue()
	{
		return value;
	}

	public void setValue(String value)
	{
		this.value = value;
	}

	public int getTextEncoding()
	{
		return textEncoding;
	}

	public void setTextEncoding(int textEncoding)
	{
		this.textEncoding = textEncoding;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}
}
