package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;

/**
 * One chunk of a VOD stream's index: the time it spans and the encryption it is served with.
 */
public interface IHTTPStreamerCupertinoIndexItem
{
	public long getStartTimecode();
	public long getStopTimecode();
	public CupertinoEncInfo getEncInfo();
	public void setEncInfo(CupertinoEncInfo encInfo);
}
