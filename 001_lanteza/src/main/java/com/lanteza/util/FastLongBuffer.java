/*
 * Serves fixed-size table fields by caching one block of the file at a time. get computes a byte
 * position, loads the block holding it when the cached range misses, and decodes dataSize bytes
 * from the cache. After the setters, allocateBuffer (file reading) or setData (in-memory table)
 * must run before get, since both use buffer.length. generateIndex can then keep each block's
 * first field-0 value.
 */
package com.lanteza.util;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * IFastLongBuffer over a table in a file: reads it a block of bufferSize bytes at a time.
 */
public class FastLongBuffer implements IFastLongBuffer
{
	protected String name = null;
	protected int entrySize = 4;
	protected int dataSize = 4;
	protected int bufferSize = 8192;
	protected int totalSize = 0;
	protected IRandomAccessReader reader = null;
	protected long startPos = 0;
	protected byte[] buffer = null;
	/**
	 * -1 means nothing is cached yet, so the first get always loads.
	 */
	protected int bufferStart = -1;
	protected int bufferLen = 0;
	protected long[] blockFirstValues = null;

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
		this.bufferSize = bufferSize;
	}

	public void setRandomAccessReader(IRandomAccessReader reader)
	{
		this.reader = reader;
	}

	public void setRandomAccessReaderStartPos(long startPos)
	{
		this.startPos = startPos;
	}

	public void setTotalSize(int totalSize)
	{
		this.totalSize = totalSize;
	}

	public void allocateBuffer()
	{
		// whole entries per block
		int size = Math.max(entrySize, (bufferSize / entrySize) * entrySize);
		// For example, bufferSize 8192 and entrySize 12 give 682 entries, or 8184 bytes; an entry
		// larger than bufferSize still gets room for one whole entry.
		buffer = new byte[size];
		// The new buffer holds nothing, so the next get must load.
		bufferStart = -1;
	}

	public void setData(byte[] data)
	{
		// The whole table is the cache: with bufferStart 0 and bufferLen equal to its length,
		// every in-range get hits and load is never reached.
		buffer = data;
		bufferStart = 0;
		bufferLen = data.length;
		totalSize = data.length;
	}

	private void load(int pos)
	{
		// Blocks are aligned to multiples of the buffer length: with an 8192-byte buffer, pos
		// 20000 loads the block starting at 16384.
		int blockStart = (pos / buffer.length) * buffer.length;
		// The last block is shorter, so only what remains of totalSize is read.
		int len = Math.min(buffer.length, totalSize - blockStart);
		// Locking the reader and restoring its file pointer lets other code using the same reader
		// keep its position.
		synchronized (reader)
		{
			long savedPos = reader.getFilePointer();
			reader.seek(startPos + blockStart);
			int read = 0;
			while (read < len)
			{
				int count = reader.read(buffer, read, len - read);
				if (count <= 0)
					break;
				read += count;
			}
			reader.seek(savedPos);
			if (read < len)
				WMSLoggerFactory.getLogger(FastLongBuffer.class).warn("FastLongBuffer.load[" + name + "]: short read at " + (startPos + blockStart));
			// bufferLen is the byte count actually read, so gets past a short read fail the range
			// check and load again.
			bufferLen = read;
		}
		bufferStart = blockStart;
	}

	public synchronized long get(int entry, int field)
	{
		int pos = entry * entrySize + field * dataSize;
		// An aligned field 0 at a block start is answered from the index without touching the
		// file.
		if (field == 0 && blockFirstValues != null && (pos % buffer.length) == 0)
			return blockFirstValues[pos / buffer.length];
		// Reload when nothing is cached or the dataSize bytes at pos are not all inside the cached
		// range.
		if (bufferStart < 0 || pos < bufferStart || pos + dataSize > bufferStart + bufferLen)
			load(pos);
		return BufferUtils.byteArrayToLong(buffer, pos - bufferStart, dataSize);
	}

	/**
	 * Keeps the first value of each block, so that a search over the table finds its block without reading the file.
	 */
	public synchronized void generateIndex()
	{
		int blocks = (totalSize + buffer.length - 1) / buffer.length;
		long[] values = new long[blocks];
		for (int i = 0; i < blocks; i++)
			values[i] = get((i * buffer.length) / entrySize, 0);
		blockFirstValues = values;
	}
}
