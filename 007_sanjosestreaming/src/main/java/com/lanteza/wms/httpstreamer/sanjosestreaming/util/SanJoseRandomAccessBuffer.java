package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

import com.lanteza.util.BufferUtils;

/**
 * A byte buffer written like a file, for building F4F boxes: writes go to the file pointer, the buffer grows as needed,
 * and a box's size is filled in once its content is written.
 */
public class SanJoseRandomAccessBuffer
{
	private byte[] buffer = null;
	private int position = 0;
	private int length = 0;

	public SanJoseRandomAccessBuffer(int initialSize)
	{
		buffer = new byte[Math.max(initialSize, 16)];
	}

	public long getFilePointer()
	{
		return position;
	}

	private final void ensureCapacity(int size)
	{
		if (size > buffer.length)
		{
			byte[] newBuffer = new byte[Math.max(size, buffer.length * 2)];
			System.arraycopy(buffer, 0, newBuffer, 0, length);
			buffer = newBuffer;
		}
	}

	public void write(int value)
	{
		ensureCapacity(position + 1);
		buffer[position++] = (byte)value;
		length = Math.max(length, position);
	}

	public void write(byte[] bytes)
	{
		write(bytes, 0, bytes.length);
	}

	public void write(byte[] bytes, int offset, int len)
	{
		ensureCapacity(position + len);
		System.arraycopy(bytes, offset, buffer, position, len);
		position += len;
		length = Math.max(length, position);
	}

	/**
	 * Writes the size of the box that starts at boxPos and ends at the file pointer into its first four bytes
	 */
	public void writeAtomSize(long boxPos)
	{
		BufferUtils.longToByteArray(position - boxPos, buffer, (int)boxPos, 4);
	}

	public void close()
	{
	}

	/**
	 * The bytes written
	 */
	public byte[] toArray()
	{
		byte[] bytes = new byte[length];
		System.arraycopy(buffer, 0, bytes, 0, length);
		return bytes;
	}
}
