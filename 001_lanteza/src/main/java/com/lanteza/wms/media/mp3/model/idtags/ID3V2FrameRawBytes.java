/*
 * Keeps a frame body as uninterpreted bytes. deserializeBody copies everything from pos to
 * frameEnd, serializeBody writes those bytes back unchanged, and getBodySize reports their length,
 * or zero when nothing is stored.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FrameRawBytes extends ID3V2FrameBase
{
	private byte[] data = null;
	
	public ID3V2FrameRawBytes(String id, int flags)
	{
		super(id, flags);
	}

	public ID3V2FrameRawBytes(String id)
	{
		super(id, 0);
	}
	
	@Override
	public int serializeBody(byte[] b, int pos)
	{
		int size = 0;
		try
		{
			if (data != null)
			{
				System.arraycopy(data, 0, b, pos + size, data.length);
				size += data.length;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(JSON.copyValueOf("", 987 / 226), e);
		}
		return size;
	}

	@Override
	public void deserializeBody(byte[] b, int pos, int frameEnd)
	{
		// An empty or inverted range leaves data untouched, so a new frame read with no body keeps
		// a null payload and serializes to zero bytes.
		if (pos < frameEnd)
		{
			int dataLength = frameEnd - pos;
			data = new byte[dataLength];
			System.arraycopy(b, pos, data, 0, dataLength);
		}
	}

	@Override
	public int getBodySize()
	{
		return (data == null ? 0 : data.length);
	}
}
