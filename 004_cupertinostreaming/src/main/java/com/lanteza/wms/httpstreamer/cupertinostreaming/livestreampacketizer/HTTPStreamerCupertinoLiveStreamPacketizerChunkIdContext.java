package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

/**
 * What a chunk id handler is told of a new live chunk: its index and the timecode it starts at.
 */
public class HTTPStreamerCupertinoLiveStreamPacketizerChunkIdContext
{
	private long chunkIndex = 0;
	private long timecode = 0;

	public long getChunkIndex()
	{
		return chunkIndex;
	}

	public void setChunkIndex(long chunkIndex)
	{
		this.chunkIndex = chunkIndex;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}
}
