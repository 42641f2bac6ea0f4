package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.util.IPacketFragment;

/**
 * A run of bytes of an HDS fragment: its buffer, the offset in it and the length.
 */
public class LiveStreamingSanJoseBlock implements IPacketFragment
{
	private byte[] buffer = null;
	private int offset = 0;
	private int len = 0;

	public LiveStreamingSanJoseBlock(byte[] buffer, int offset, int len)
	{
		this.buffer = buffer;
		this.offset = offset;
		this.len = len;
	}

	@Override
	public byte[] getBuffer()
	{
		return buffer;
	}

	@Override
	public void setBuffer(byte[] buffer)
	{
		this.buffer = buffer;
	}

	@Override
	public int getOffset()
	{
		return offset;
	}

	@Override
	public void setOffset(int offset)
	{
		this.offset = offset;
	}

	@Override
	public int getLen()
	{
		return len;
	}

	@Override
	public void setLen(int len)
	{
		this.len = len;
	}
}
