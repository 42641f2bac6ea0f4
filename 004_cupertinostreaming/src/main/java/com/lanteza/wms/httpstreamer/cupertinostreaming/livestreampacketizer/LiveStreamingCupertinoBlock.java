package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

/**
 * A run of bytes of a chunk: its buffer, the offset in it and the length.
 */
public class LiveStreamingCupertinoBlock
{
	private byte[] buffer = null;
	private int offset = 0;
	private int len = 0;

	public LiveStreamingCupertinoBlock(byte[] buffer, int offset, int len)
	{
		this.buffer = buffer;
		this.offset = offset;
		this.len = len;
	}

	public byte[] getBuffer()
	{
		return buffer;
	}

	public int getOffset()
	{
		return offset;
	}

	public int getLen()
	{
		return len;
	}
}
