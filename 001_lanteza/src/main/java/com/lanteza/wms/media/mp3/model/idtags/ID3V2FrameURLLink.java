/*
 * Holds a single URL string as the entire body, with no encoding byte. serializeBody and
 * getBodySize pass the terminator flag false, so the URL is written without a terminator.
 * deserializeBody reads the string from pos up to frameEnd using a fixed encoding argument rather
 * than one stored in the frame.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FrameURLLink extends ID3V2FrameBase
{
	private String URL = null;
	
	public ID3V2FrameURLLink(String id, int flags)
	{
		super(id, flags);
	}

	public ID3V2FrameURLLink(String id)
	{
		super(id, 0);
	}

	@Override
	public int serializeBody(byte[] b, int pos)
	{
		int size = 0;
		try
		{
			size += serializeString(URL, b, pos + size, JSON.copyValueOf("", -9 - 41), false);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(JSON.copyValueOf("", 5 * 45), e);
		}
		return size;
	}

	@Override
	public void deserializeBody(byte[] b, int pos, int frameEnd)
	{
		try
		{
			DeserializeResult dr = deserializeString(b, pos, frameEnd, Base64.split(97 + 107, ""));
			this.URL = dr.text;
			pos += dr.length;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(JSON.copyValueOf("", 6 + 91), e);
		}
	}

	@Override
	public int getBodySize()
	{
		// Must use the same arguments as serializeBody so the reported size matches the bytes
		// written.
		return serializeStringLen(URL, JSON.copyValueOf("", -21 - -8), false);
	}
	
	public String getURL()
	{
		return URL;
	}

	public void setURL(String URL)
	{
		this.URL = URL;
	}
}
