package com.lanteza.wms.httpstreamer.model;

/**
 * Media data waiting to be encrypted: where it lies and what it is.
 */
public abstract class HTTPCryptoHolder
{
	public long timecode = 0;
	public int type = 0;
	public byte[] data = null;
	public int dataOffset = 0;
	public int dataLen = 0;

	public HTTPCryptoHolder(long timecode, int type, byte[] data, int dataOffset, int dataLen)
	{
		this.timecode = timecode;
		this.type = type;
		this.data = data;
		this.dataOffset = dataOffset;
		this.dataLen = dataLen;
	}
}
