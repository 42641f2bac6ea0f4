/*
 * Gives random access over a slice of a byte array: position holds absolute array indices, while
 * getFilePointer, seek and length work in offsets from start. seek clamps into the slice, so
 * seek(-5) lands at offset 0 and a seek past the slice lands at its end.
 */
package com.lanteza.wms.mediareader.webm.util;

import java.io.EOFException;
import java.io.IOException;

// reads the bytes of buffer[start..end) as a file whose first byte is start
public class WebMRandomAccessReaderBuffer
{
	private byte[] buffer = null;
	private int start = 0;
	private int end = 0;
	private int position = 0;

	public WebMRandomAccessReaderBuffer(byte[] buffer, int start, int end)
	{
		this.buffer = buffer;
		this.start = start;
		// end is clipped to the array length, so reads never index past the array even when the
		// caller asks for more.
		this.end = Math.min(end, buffer.length);
		this.position = start;
	}

	public long getFilePointer()
	{
		return position - start;
	}

	public void seek(long pos)
	{
		position = (int) Math.max(start, Math.min(end, start + pos));
	}

	public long length()
	{
		return end - start;
	}

	public int read() throws IOException
	{
		if (position >= end)
			throw new EOFException();
		// The mask returns the byte as 0..255, so a 0xFF byte reads as 255, not -1.
		return buffer[position++] & 0xFF;
	}

	public int read(byte[] buf, int off, int len)
	{
		int count = Math.min(len, end - position);
		if (count <= 0)
			return -1;
		System.arraycopy(buffer, position, buf, off, count);
		position += count;
		return count;
	}
}
