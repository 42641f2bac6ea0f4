package com.lanteza.wms.rtp.model;

/**
 * Follows one RTP response through the write queue: bytes queued and still to be written,
 * packets pending, and when sending started and completed.
 */
public class RTPResponseTracker
{
	private long totalSize = 0;
	private long remaining = 0;
	private int packetCount = 0;
	private long sendTime = -1;
	private long completeTime = -1;

	// returns the total queued so far
	public synchronized long incTotalSize(int size)
	{
		totalSize += size;
		remaining += size;
		return totalSize;
	}

	public synchronized void decRemaingSize(long size)
	{
		remaining -= size;
	}

	public synchronized long getRemaining()
	{
		return remaining;
	}

	public synchronized long getTotalSize()
	{
		return totalSize;
	}

	public synchronized void incPacketCount()
	{
		packetCount++;
	}

	public synchronized void decPacketCount()
	{
		packetCount--;
	}

	public synchronized int getPacketCount()
	{
		return packetCount;
	}

	public synchronized void setSendTime(long sendTime)
	{
		this.sendTime = sendTime;
	}

	public synchronized long getSendTime()
	{
		return sendTime;
	}

	public synchronized void setCompleteTime(long completeTime)
	{
		this.completeTime = completeTime;
	}

	public synchronized long getCompleteTime()
	{
		return completeTime;
	}
}
