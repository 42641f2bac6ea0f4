/*
 * Decodes table fields straight from the array passed to setData. The file, buffer and size
 * setters, allocateBuffer and generateIndex do nothing, since the whole table is already in
 * memory.
 */
package com.lanteza.util;

import com.lanteza.io.IRandomAccessReader;

/**
 * IFastLongBuffer over a table held whole in memory.
 */
public class FastLongDirect implements IFastLongBuffer
{
	protected String name = null;
	protected int entrySize = 4;
	protected int dataSize = 4;
	protected byte[] data = null;

	public void setName(String name)
	{
		this.name = name;
	}

	public void setEntrySize(int entrySize)
	{
		this.entrySize = entrySize;
	}

	public void setDataSize(int dataSize)
	{
		this.dataSize = dataSize;
	}

	public void setBufferSize(int bufferSize)
	{
	}

	public void setRandomAccessReader(IRandomAccessReader reader)
	{
	}

	public void setRandomAccessReaderStartPos(long startPos)
	{
	}

	public void setTotalSize(int totalSize)
	{
	}

	public void allocateBuffer()
	{
	}

	public void setData(byte[] data)
	{
		this.data = data;
	}

	public long get(int entry, int field)
	{
		// Entry 2, field 1 with entrySize 12 and dataSize 4 decodes 4 bytes from offset 28.
		return BufferUtils.byteArrayToLong(data, entry * entrySize + field * dataSize, dataSize);
	}

	public void generateIndex()
	{
	}
}
