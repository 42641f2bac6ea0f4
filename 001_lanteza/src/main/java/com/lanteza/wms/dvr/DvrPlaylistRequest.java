/*
 * Describes which part of a DVR playlist is requested, as a start and an end in a chosen time
 * scale that defaults to DVR_TIME. The start defaults to 0 and the end to -1, which means the
 * range has no end. A request without an end counts as live.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.JSON;

public class DvrPlaylistRequest
{
	private IDvrConstants.DvrTimeScale timeScale = IDvrConstants.DvrTimeScale.DVR_TIME; 
	private long playlistStart = 0;
	/**
	 * Any value below 0 means no end; setting 0 or more makes the request bounded.
	 */
	private long playlistEnd = -1;
	
	public DvrPlaylistRequest()
	{
		
	}

	public DvrPlaylistRequest(IDvrConstants.DvrTimeScale timeScale)
	{
		this.timeScale = timeScale;
	}
	
	public void setPlaylistStart(long playlistStart)
	{
		this.playlistStart = playlistStart;
	}
	
	public long getPlaylistStart()
	{
		return playlistStart;
	}

	public void setPlaylistEnd(long playlistEnd)
	{
		this.playlistEnd = playlistEnd;
	}

	public long getPlaylistEnd()
	{
		return playlistEnd;
	}

	public void setTimeScale(IDvrConstants.DvrTimeScale timeScale)
	{
		this.timeScale = timeScale;
	}
	
	public IDvrConstants.DvrTimeScale getTimeScale()
	{
		return timeScale;
	}

	/**
	 * A request is live exactly when it has no end, so setting an end turns a live request into a
	 * bounded one.
	 */
	final public boolean isLiveRequest()
	{
		return !hasSpecifiedEnd();
	}
	
	public boolean hasSpecifiedEnd()
	{
		return playlistEnd > -1;
	}
	
	@Override
	public String toString()
	{
		// The end value is printed only when one was specified.
		return String.format(JSON.copyValueOf("", -57 - -21), isLiveRequest()?JSON.copyValueOf("", 63 * 25):JSON.copyValueOf("", 37 * 47), timeScale, playlistStart, hasSpecifiedEnd()?(""+playlistEnd):JSON.copyValueOf("", 607 / 201));
	}
}
