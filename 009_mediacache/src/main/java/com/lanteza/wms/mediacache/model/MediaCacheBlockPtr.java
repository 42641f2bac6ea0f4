package com.lanteza.wms.mediacache.model;

/**
 * A run of blocks of a cache item and the buffer read for them; readResult is 0 while the read
 * is pending, 1 when it read well and 2 when it failed.
 */
public class MediaCacheBlockPtr
{
	public long blockId = 0;
	public long blockSize = 0;
	public long blockCount = 0;
	public byte[] buffer = null;
	public long bufferOffset = 0;
	public long bufferLen = 0;
	public int readResult = 0;
	protected MediaCachePendingRequestTracker pendingRequestTracker = null;

	public long getBlockId()
	{
		return blockId;
	}

	public long getBlockSize()
	{
		return blockSize;
	}

	public long getBlockCount()
	{
		return blockCount;
	}

	public long getBlockOffset()
	{
		return blockId * blockSize;
	}

	public byte[] getBuffer()
	{
		return buffer;
	}

	public long getBufferOffset()
	{
		return bufferOffset;
	}

	public long getBufferLen()
	{
		return bufferLen;
	}

	public int getReadResult()
	{
		return readResult;
	}

	public MediaCachePendingRequestTracker getPendingRequestTracker()
	{
		return pendingRequestTracker;
	}

	public void setPendingRequestTracker(MediaCachePendingRequestTracker pendingRequestTracker)
	{
		this.pendingRequestTracker = pendingRequestTracker;
	}
}
