package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

/**
 * One fragment of a VOD rendition's index: its number and the time it spans.
 */
public interface IHTTPStreamerSanJoseIndexItem
{
	public int getIndex();
	public void setIndex(int index);
	public long getStartTimecode();
	public void setStartTimecode(long startTimecode);
	public long getStopTimecode();
	public void setStopTimecode(long stopTimecode);
}
