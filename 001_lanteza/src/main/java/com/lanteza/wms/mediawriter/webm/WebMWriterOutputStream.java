package com.lanteza.wms.mediawriter.webm;

import java.io.OutputStream;
import java.util.Arrays;

public class WebMWriterOutputStream extends OutputStream
{
	private byte[] buffer = null;
	private int position = 0;
	private int length = 0;

	public WebMWriterOutputStream(int initialSize)
	{
		buffer = new byte[Math.max(initialSize, 16)];
	}

	private void ensureCapacity(int size)
	{
		if (size > buffer.length)
			buffer = Arrays.copyOf(buffer, Math.max(size, buffer.length * 2));
	}

	@Override
	public void write(int b)
	{
		ensureCapacity(position + 1);
		buffer[position++] = (byte) b;
		length = Math.max(length, position);
	}

	@Override
	public void write(byte[] b, int off, int len)
	{
		ensureCapacity(position + len);
		System.arraycopy(b, off, buffer, position, len);
		position += len;
		length = Math.max(length, position);
	}

	public int getPosition()
	{
		return position;
	}

	// moves the write position; bytes skipped over at the end stay zero and count as written
	public void setPosition(int position)
	{
		ensureCapacity(position);
		this.position = position;
		length = Math.max(length, position);
	}

	// trimmed: a copy of the bytes written so far, else the internal buffer
	public byte[] getBuffer(boolean trimmed)
	{
		return trimmed ? Arrays.copyOf(buffer, length) : buffer;
	}
}
