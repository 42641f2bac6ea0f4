package com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer;

import com.lanteza.util.PacketFragmentList;

import java.util.Date;

/**
 * One MPEG-DASH chunk as it is served: its type (media, video or audio), its index (-1 for an initialization chunk),
 * its timecode and duration in its timescale, and the fragments of its bytes.
 */
public class MPEGDashDashChunk
{
	private int chunkType = 0;
	private long chunkIndex = -1;
	private long timecode = 0;
	private long duration = 0;
	private long timescale = 1000;
	private boolean fillSuccessful = true;
	private Date creationDate = new Date();
	private PacketFragmentList fragments = new PacketFragmentList();

	public MPEGDashDashChunk(int chunkType, long chunkIndex)
	{
		this.chunkType = chunkType;
		this.chunkIndex = chunkIndex;
	}

	public int getChunkType()
	{
		return chunkType;
	}

	public long getChunkIndex()
	{
		return chunkIndex;
	}

	public PacketFragmentList getFragments()
	{
		return fragments;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	public long getTimescale()
	{
		return timescale;
	}

	public void setTimescale(long timescale)
	{
		this.timescale = timescale;
	}

	public boolean isFillSuccessful()
	{
		return fillSuccessful;
	}

	public void setFillSuccessful(boolean fillSuccessful)
	{
		this.fillSuccessful = fillSuccessful;
	}

	public Date getCreationDate()
	{
		return creationDate;
	}
}
