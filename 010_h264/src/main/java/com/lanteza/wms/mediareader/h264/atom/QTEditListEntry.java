/*
 * Holds one edit-list entry as public fields with getters and setters: how long it lasts on the
 * track, the media time it starts from and its playback rate.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class QTEditListEntry
{
	public long trackDuration = 0;
	public int mediaTime = 0;
	public double mediaRate = 0;
	
	public long getTrackDuration()
	{
		return trackDuration;
	}

	public void setTrackDuration(long trackDuration)
	{
		this.trackDuration = trackDuration;
	}

	public String toString()
	{
		// Joins the three values behind fixed labels for logging.
		return JSON.copyValueOf("", -45) + trackDuration + JSON.copyValueOf("", 2585) + mediaTime + Base64.split(247, "") + mediaRate + "";
	}

	public int getMediaTime()
	{
		return mediaTime;
	}

	public void setMediaTime(int mediaTime)
	{
		this.mediaTime = mediaTime;
	}

	public double getMediaRate()
	{
		return mediaRate;
	}

	public void setMediaRate(double mediaRate)
	{
		this.mediaRate = mediaRate;
	}
}
