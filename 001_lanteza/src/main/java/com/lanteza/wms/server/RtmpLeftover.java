package com.lanteza.wms.server;

/**
 * Bytes of a session's input that were read but not yet handled: len bytes of buffer from offset.
 */
public class RtmpLeftover
{
	public byte[] buffer = null;
	public int offset = 0;
	public int len = 0;

	public RtmpLeftover()
	{
	}
}
