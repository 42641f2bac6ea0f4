package com.lanteza.util;

import com.lanteza.io.IRandomAccessReader;

/**
 * Table of fixed size entries of big-endian fields, held in memory or read on demand from a file.
 */
public interface IFastIntBuffer
{
	public void setName(String name);
	public void setEntrySize(int entrySize);
	public void setDataSize(int dataSize);
	public void setBufferSize(int bufferSize);
	public void setRandomAccessReader(IRandomAccessReader reader);
	public void setRandomAccessReaderStartPos(long startPos);
	public void setTotalSize(int totalSize);
	public void allocateBuffer();
	public void setData(byte[] data);
	public int get(int entry, int field);

}
