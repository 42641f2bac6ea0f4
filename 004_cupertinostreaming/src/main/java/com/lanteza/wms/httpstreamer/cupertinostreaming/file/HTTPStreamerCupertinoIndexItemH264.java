package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;

/**
 * A chunk of a file's index: its number, the time it spans and the video samples from its first one to the first one of
 * the next chunk (-1 when the chunk has no video, or runs to the end of the file).
 */
public class HTTPStreamerCupertinoIndexItemH264 implements IHTTPStreamerCupertinoIndexItem
{
	private int index = 0;
	private long startTimecode = 0;
	private long stopTimecode = 0;
	private long startVideoSample = 0;
	private long lastVideoSample = 0;
	private CupertinoEncInfo encInfo = null;

	public void setIndex(int index)
	{
		this.index = index;
	}

	@Override
	public long getStartTimecode()
	{
		return startTimecode;
	}

	public void setStartTimecode(long startTimecode)
	{
		this.startTimecode = startTimecode;
	}

	@Override
	public long getStopTimecode()
	{
		return stopTimecode;
	}

	public void setStopTimecode(long stopTimecode)
	{
		this.stopTimecode = stopTimecode;
	}

	public long getStartVideoSample()
	{
		return startVideoSample;
	}

	public void setStartVideoSample(long startVideoSample)
	{
		this.startVideoSample = startVideoSample;
	}

	public long getLastVideoSample()
	{
		return lastVideoSample;
	}

	public void setLastVideoSample(long lastVideoSample)
	{
		this.lastVideoSample = lastVideoSample;
	}

	@Override
	public CupertinoEncInfo getEncInfo()
	{
		return encInfo;
	}

	@Override
	public void setEncInfo(CupertinoEncInfo encInfo)
	{
		this.encInfo = encInfo;
	}
}
