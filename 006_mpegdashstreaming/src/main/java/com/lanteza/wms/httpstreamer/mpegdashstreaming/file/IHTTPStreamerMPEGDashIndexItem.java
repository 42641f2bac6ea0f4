package com.lanteza.wms.httpstreamer.mpegdashstreaming.file;

import com.lanteza.wms.drm.cenc.CencInfo;

import java.util.Date;

/**
 * One chunk of a rendition's index: its number, the time it spans in milliseconds, when it was made (live) and the
 * encryption it is served with.
 */
public interface IHTTPStreamerMPEGDashIndexItem
{
	public int getIndex();
	public void setIndex(int index);
	public long getStartTimecode();
	public void setStartTimecode(long startTimecode);
	public long getStopTimecode();
	public void setStopTimecode(long stopTimecode);
	public Date getCreationDate();
	public void setCreationDate(Date creationDate);
	public CencInfo getEncInfo();
	public void setEncInfo(CencInfo encInfo);
}
