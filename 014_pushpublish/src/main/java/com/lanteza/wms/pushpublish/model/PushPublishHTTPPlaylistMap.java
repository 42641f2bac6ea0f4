package com.lanteza.wms.pushpublish.model;

import java.util.HashMap;
import java.util.Map;

/**
 * PushPublishHTTPPlaylistMap - the playlists (by rendition index) of an HTTP push session. With
 * playlists across sessions it is kept in the PushPublishContext, so that a new session of the
 * same stream takes the playlists over; it stays valid for the playlist timeout after its
 * builder let go of it.
 */
public class PushPublishHTTPPlaylistMap implements IPushPublishCrossSession
{
	public Map<Integer, PushPublishHTTPPlaylistList> map = new HashMap<Integer, PushPublishHTTPPlaylistList>();
	public long lastUpdate = -1;

	private PushPublishHTTPBase builder = null;
	private long playlistTimeout = 0;
	private long releaseTime = -1;
	private Object builderLock = new Object();

	public PushPublishHTTPPlaylistMap(PushPublishHTTPBase builder)
	{
		setBuilder(builder);
	}

	public PushPublishHTTPBase getBuilder()
	{
		synchronized(builderLock)
		{
			return builder;
		}
	}

	public void setBuilder(PushPublishHTTPBase builder)
	{
		synchronized(builderLock)
		{
			this.builder = builder;
			if (builder != null)
			{
				playlistTimeout = builder.getPlaylistTimeout();
				releaseTime = -1;
			}
			else
				releaseTime = System.currentTimeMillis();
		}
	}

	public void markAllAsDiscontinuity()
	{
		synchronized(this)
		{
			for (PushPublishHTTPPlaylistList list : map.values())
				list.markEntryAsDiscontinuity = true;
		}
	}

	@Override
	public boolean isSessionValid()
	{
		synchronized(builderLock)
		{
			if (builder != null)
				return true;
			return (System.currentTimeMillis() - releaseTime) < playlistTimeout;
		}
	}
}
