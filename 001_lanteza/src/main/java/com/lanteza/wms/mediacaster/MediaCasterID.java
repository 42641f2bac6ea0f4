/*
 * Synchronized counter that returns the current id, then advances it.
 */
package com.lanteza.wms.mediacaster;

public class MediaCasterID
{
	private int mediaCasterID = 0;

	public MediaCasterID(int start)
	{
		this.mediaCasterID = start;
	}

	public synchronized int incMediaCasterID()
	{
		return mediaCasterID++;
	}
}
