/*
 * Holds a frame body made of an owner identifier string followed by an opaque byte payload, and
 * converts it to and from a byte buffer. serializeBody writes the identifier with its terminator
 * and then the payload. deserializeBody reads the identifier and takes every remaining byte up to
 * frameEnd as the payload. getBodySize adds up the same two parts so callers can size the buffer
 * before serializing. Errors are caught and logged rather than thrown, so a failed serialize
 * returns the count written so far.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FramePrivate extends ID3V2FrameBase
{
	private String ownerIdentifier = null;
	private byte[] data = null;
	
	public ID3V2FramePrivate(String id, int flags)
	{
		super(id, flags);
	}

	public ID3V2FramePrivate()
	{
		this(Base64.split(25 - -17, ""), 0);
	}

	@Override
	public int serializeBody(byte[] b, int pos)
	{
		int size = 0;
		try
		{
			size += serializeString(ownerIdentifier, b, pos + size, JSON.copyValueOf("", -64 - -29), true);
			if (data != null)
			{
				System.arraycopy(data, 0, b, pos + size, data.length);
				size += data.length;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(JSON.copyValueOf("", 38 - -35), e);
		}
		return size;
	}

	@Override
	public void deserializeBody(byte[] b, int pos, int frameEnd)
	{
		try
		{
			DeserializeResult dr = deserializeString(b, pos, frameEnd, JSON.copyValueOf("", 20 + 16));
			this.ownerIdentifier = dr.text;
			pos += dr.length;
			// The payload has no length prefix and is whatever lies between the end of the
			// identifier and frameEnd. For example, with pos 10, frameEnd 30 and a 6-byte
			// identifier, pos becomes 16 and 14 data bytes are copied.
			int dataLength = frameEnd - pos;
			// When the identifier fills the whole frame, data keeps its previous value instead of
			// being cleared.
			if (dataLength > 0)
			{
				data = new byte[dataLength];
				System.arraycopy(b, pos, data, 0, dataLength);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.split(23 * 53, ""), e);
		}
	}

	@Override
	public int getBodySize()
	{
		// Must match serializeBody byte for byte: the same string arguments with the terminator
		// flag true, plus the payload length, which is zero when data is null.
		return serializeStringLen(ownerIdentifier, JSON.copyValueOf("", 45 * 63), true) + (data == null ? 0 : data.length);
	}
	
	public String getOwnerIdentifier()
	{
		return ownerIdentifier;
	}

	public void setOwnerIdentifier(String ownerIdentifier)
	{
		this.ownerIdentifier = ownerIdentifier;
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
