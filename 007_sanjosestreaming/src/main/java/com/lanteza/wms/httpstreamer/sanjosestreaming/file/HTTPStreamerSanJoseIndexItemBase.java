/*
 * Holds the fragment number and start and stop times that the item interface asks for, as plain
 * fields with no checks, for subclasses to extend. Each value is zero until its setter is called.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

/**
 * The number and time span of a fragment of a VOD rendition, in milliseconds.
 */
public abstract class HTTPStreamerSanJoseIndexItemBase implements IHTTPStreamerSanJoseIndexItem
{
	private int index = 0;
	private long startTimecode = 0;
	private long stopTimecode = 0;

	@Override
	public int getIndex()
	{
		return index;
	}

	@Override
	public void setIndex(int index)
	{
		this.index = index;
	}

	@Override
	public long getStartTimecode()
	{
		return startTimecode;
	}

	@Override
	public void setStartTimecode(long startTimecode)
	{
		this.startTimecode = startTimecode;
	}

	@Override
	public long getStopTimecode()
	{
		return stopTimecode;
	}

	@Override
	public void setStopTimecode(long stopTimecode)
	{
		this.stopTimecode = stopTimecode;
	}
}
