/*
 * Single-method callback taking a data buffer, its length and a timecode, and returning a
 * ByteBuffer.
 */
package com.lanteza.util;

import java.nio.ByteBuffer;

public interface IFLVWriterAdjustTimecode
{
	public ByteBuffer adjustDataTimecode(ByteBuffer data, int dataLength, long timecode);
}
