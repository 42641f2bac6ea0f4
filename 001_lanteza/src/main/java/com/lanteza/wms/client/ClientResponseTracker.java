package com.lanteza.wms.client;

import java.util.HashMap;
import java.util.Map;

/**
 * Follows one client response through the write queue: bytes queued and still to be written,
 * packets pending, when sending started and completed, and what the players attached to it.
 */
public class ClientResponseTracker
{
	private long totalSize = 0;
	private long remaining = 0;
	private int packetCount = 0;
	private long sendTime = -1;
	private long completeTime = -1;
	private Map<String, Object> info = new HashMap<String, Object>();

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

	public synchronized long getSize()
	{
		return totalSize;
	}

	public synchronized long getSent()
	{
		return totalSize - remaining;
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

	public synchronized void setCompleteTime(long completeTime)
	{
		this.completeTime = completeTime;
	}

	public synchronized void putInfo(String key, Object value)
	{
		info.put(key, value);
	}

	public synchronized Object getInfo(String key)
	{
		return info.get(key);
	}
}
