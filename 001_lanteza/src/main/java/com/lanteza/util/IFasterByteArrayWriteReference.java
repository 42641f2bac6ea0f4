package com.lanteza.util;

/**
 * Output that can take a byte range by reference instead of copying it.
 */
public interface IFasterByteArrayWriteReference
{
	/**
	 * Writes len bytes of buf from off; with byReference the stream keeps buf itself, which the caller must not change afterwards.
	 */
	public void write(byte[] buf, int off, int len, boolean byReference);
}
