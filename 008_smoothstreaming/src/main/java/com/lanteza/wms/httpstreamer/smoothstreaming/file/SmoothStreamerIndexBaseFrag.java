package com.lanteza.wms.httpstreamer.smoothstreaming.file;

/**
 * One fragment of an on-demand index: the start timecode (100ns units), the sample it starts at, and the end timecode
 * when the play range cuts the fragment short (-1 when it runs to the next fragment or the end of the track).
 */
public abstract class SmoothStreamerIndexBaseFrag
{
	public long timecode = 0;
	public long sample = 0;
	public long endTimecode = -1;

	public SmoothStreamerIndexBaseFrag(long timecode, long sample)
	{
		this.timecode = timecode;
		this.sample = sample;
	}
}
