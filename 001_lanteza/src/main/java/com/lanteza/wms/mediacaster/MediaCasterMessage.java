package com.lanteza.wms.mediacaster;

/**
 * The bytes that MediaCasterDecoder read in one piece.
 */
public class MediaCasterMessage
{
	private byte[] message = null;

	public void setMessage(byte[] message)
	{
		this.message = message;
	}
}
