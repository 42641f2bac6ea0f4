/*
 * Holds one playlist entry: the stream's name, extension, query string and URL, where and how long
 * to play it, and a start and stop timecode from which its duration is derived. Every field has a
 * plain getter and setter except url, which only has a setter, and no setter checks its value.
 */
package com.lanteza.wms.stream.file;

import java.net.URL;

public class PlaylistNode
{
	private String name = null;
	private String streamExt = null;
	private String queryStr = null;
	private URL url = null;
	private double playStart = 0;
	private double playLen = -1;
	private int playReset = 0;
	/**
	 * Both timecodes start at -1, which the validity checks below treat as not yet known.
	 */
	private long startTC = -1;
	private long stopTC = -1;
	private boolean sentStreamNotFound = false;

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getStreamExt()
	{
		return streamExt;
	}

	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}

	public String getQueryStr()
	{
		return queryStr;
	}

	public void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}

	public void setURL(URL url)
	{
		this.url = url;
	}

	public double getPlayStart()
	{
		return playStart;
	}

	public void setPlayStart(double playStart)
	{
		this.playStart = playStart;
	}

	public double getPlayLen()
	{
		return playLen;
	}

	public void setPlayLen(double playLen)
	{
		this.playLen = playLen;
	}

	public int getPlayReset()
	{
		return playReset;
	}

	public void setPlayReset(int playReset)
	{
		this.playReset = playReset;
	}

	public long getStartTC()
	{
		return startTC;
	}

	public void setStartTC(long startTC)
	{
		this.startTC = startTC;
	}

	public boolean isStartTCValid()
	{
		return startTC >= 0;
	}

	public long getStopTC()
	{
		return stopTC;
	}

	public void setStopTC(long stopTC)
	{
		this.stopTC = stopTC;
	}

	public boolean isStopTCValid()
	{
		return stopTC >= 0;
	}

	// the length of the node in milliseconds, 0 while its start and stop are not known
	public long getDuration()
	{
		// Returns 0 unless both timecodes are set and in order: start 1000 and stop 4000 give
		// 3000, while stop 500 with start 1000 gives 0 rather than a negative length.
		if (!isStartTCValid() || !isStopTCValid() || stopTC < startTC)
			return 0;
		return stopTC - startTC;
	}

	public boolean isSentStreamNotFound()
	{
		return sentStreamNotFound;
	}

	public void setSentStreamNotFound(boolean sentStreamNotFound)
	{
		this.sentStreamNotFound = sentStreamNotFound;
	}
}
