/*
 * Holds one chunk's settings behind the getters and setters of IHTTPStreamerMPEGDashIndexItem, so
 * a concrete item only adds its own state. It checks nothing: a stop timecode below the start, a
 * negative index or a null date are stored as given.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.file;

import com.lanteza.wms.drm.cenc.CencInfo;

import java.util.Date;

/**
 * The number, time span, creation date and encryption of one chunk of a rendition.
 */
public abstract class HTTPStreamerMPEGDashIndexItemBase implements IHTTPStreamerMPEGDashIndexItem
{
	private int index = 0;
	private long startTimecode = 0;
	private long stopTimecode = 0;
	/**
	 * Stamped when the item is constructed, not when its chunk is filled; setCreationDate replaces
	 * it.
	 */
	private Date creationDate = new Date();
	private CencInfo encInfo = null;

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

	@Override
	public Date getCreationDate()
	{
		return creationDate;
	}

	@Override
	public void setCreationDate(Date creationDate)
	{
		this.creationDate = creationDate;
	}

	@Override
	public CencInfo getEncInfo()
	{
		return encInfo;
	}

	@Override
	public void setEncInfo(CencInfo encInfo)
	{
		this.encInfo = encInfo;
	}
}
