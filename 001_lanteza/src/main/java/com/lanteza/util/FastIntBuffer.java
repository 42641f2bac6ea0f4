package com.lanteza.util;

import com.lanteza.io.IRandomAccessReader;

/**
 * IFastIntBuffer over a table in a file: reads it a block of bufferSize bytes at a time, as the FastLongBuffer it
 * hands each call on to does.
 */
public class FastIntBuffer implements IFastIntBuffer
{
	private FastLongBuffer table = new FastLongBuffer();

	public void setName(String name)
	{
		table.setName(name);
	}

	public void setEntrySize(int entrySize)
	{
		table.setEntrySize(entrySize);
	}

	public void setDataSize(int dataSize)
	{
		table.setDataSize(dataSize);
	}

	public void setBufferSize(int bufferSize)
	{
		table.setBufferSize(bufferSize);
	}

	public void setRandomAccessReader(IRandomAccessReader reader)
	{
		table.setRandomAccessReader(reader);
	}

	public void setRandomAccessReaderStartPos(long startPos)
	{
		table.setRandomAccessReaderStartPos(startPos);
	}

	public void setTotalSize(int totalSize)
	{
		table.setTotalSize(totalSize);
	}

	public void allocateBuffer()
	{
		table.allocateBuffer();
	}

	public void setData(byte[] data)
	{
		table.setData(data);
	}

	public int get(int entry, int field)
	{
		return (int)table.get(entry, field);
	}
}
