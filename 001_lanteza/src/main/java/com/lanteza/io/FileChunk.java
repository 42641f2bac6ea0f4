/*
 * Describes a file region by start position and capacity: allocate() creates a buffer of that
 * capacity, and length records how many bytes it actually holds.
 */
package com.lanteza.io;

public class FileChunk
{
	private long pos = 0;
	private int size = 0;
	private int length = 0;
	private byte[] buffer = null;

	public FileChunk(long pos, int size)
	{
		this.pos = pos;
		this.size = size;
	}

	public void allocate()
	{
		// Replaces any earlier buffer; size has no setter, so the capacity is fixed by the
		// constructor.
		this.buffer = new byte[size];
	}

	public byte[] getBuffer()
	{
		return buffer;
	}

	public void setBuffer(byte[] buffer)
	{
		this.buffer = buffer;
	}

	public long getPos()
	{
		return pos;
	}

	public void setPos(long pos)
	{
		this.pos = pos;
	}

	public int getLength()
	{
		return length;
	}

	public void setLength(int length)
	{
		this.length = length;
	}
}
