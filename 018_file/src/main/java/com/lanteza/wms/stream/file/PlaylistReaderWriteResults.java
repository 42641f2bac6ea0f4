/*
 * Collects counts and timecodes as packets are written; the first setLastTC call fixes the first
 * timecode, and later calls move only the last one.
 */
package com.lanteza.wms.stream.file;

// what a media reader wrote in one call
public class PlaylistReaderWriteResults
{
	private boolean hitEnd = false;
	private long firstTC = -1;
	private long lastTC = -1;
	private int audioPackets = 0;
	private int videoPackets = 0;
	private int dataPackets = 0;
	private int totalSize = 0;

	/**
	 * Returns every field to its initial value so the same object can report a fresh call.
	 */
	public void reset()
	{
		hitEnd = false;
		firstTC = -1;
		lastTC = -1;
		audioPackets = 0;
		videoPackets = 0;
		dataPackets = 0;
		totalSize = 0;
	}

	public boolean isHitEnd()
	{
		return hitEnd;
	}

	public void setHitEnd(boolean hitEnd)
	{
		this.hitEnd = hitEnd;
	}

	public long getFirstTC()
	{
		return firstTC;
	}

	public long getLastTC()
	{
		return lastTC;
	}

	/**
	 * For timecodes 100, 140 and 180 set in turn, firstTC stays 100 and lastTC ends at 180.
	 */
	public void setLastTC(long lastTC)
	{
		if (firstTC < 0)
			firstTC = lastTC;
		this.lastTC = lastTC;
	}

	public int getAudioPackets()
	{
		return audioPackets;
	}

	public void incAudioPackets()
	{
		audioPackets++;
	}

	public int getVideoPackets()
	{
		return videoPackets;
	}

	public void incVideoPackets()
	{
		videoPackets++;
	}

	public void incDataPackets()
	{
		dataPackets++;
	}

	public void setTotalSize(int totalSize)
	{
		this.totalSize = totalSize;
	}
}
