package com.lanteza.wms.stream;

/**
 * What a media reader's seek found: the position and timecode it landed on, and, where it has
 * video, the position and timecode of the key frame to start the video from.
 */
public class PlaylistSeekResult
{
	private long searchTimecode = 0;
	private long resultTimecode = 0;
	private long resultVideoTimecode = -1;
	private IMediaReaderStreamPosition streamPos = null;
	private IMediaReaderStreamPosition videoStreamPos = null;

	public PlaylistSeekResult(long searchTimecode)
	{
		this.searchTimecode = searchTimecode;
		this.resultTimecode = searchTimecode;
	}

	/**
	 * Sets the position and timecode the seek landed on; the last two arguments are the reader's
	 * own result codes, which no caller reads.
	 */
	public void setResults(IMediaReaderStreamPosition streamPos, long resultTimecode, int resultType, int resultCode)
	{
		this.streamPos = streamPos;
		this.resultTimecode = resultTimecode;
	}

	public void setSearchTimecode(long searchTimecode)
	{
		this.searchTimecode = searchTimecode;
	}

	public long getResultTimecode()
	{
		return resultTimecode;
	}

	public void setResultTimecode(long resultTimecode)
	{
		this.resultTimecode = resultTimecode;
	}

	public long getResultVideoTimecode()
	{
		return resultVideoTimecode;
	}

	public void setResultVideoTimecode(long resultVideoTimecode)
	{
		this.resultVideoTimecode = resultVideoTimecode;
	}

	public IMediaReaderStreamPosition getStreamPos()
	{
		return streamPos;
	}

	public IMediaReaderStreamPosition getVideoStreamPos()
	{
		return videoStreamPos;
	}

	public void setVideoStreamPos(IMediaReaderStreamPosition videoStreamPos)
	{
		this.videoStreamPos = videoStreamPos;
	}
}
