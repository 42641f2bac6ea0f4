package com.lanteza.wms.mediacache.impl;

import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.IServerNotify;

/**
 * The server listener that starts the server's media cache (MediaCacheImpl, with the server's
 * MediaCache configuration) when the server inits and stops it when the server shuts down.
 */
public class MediaCacheServerListener implements IServerNotify
{
	private MediaCacheImpl mediaCacheImpl = null;

	public void onServerCreate(IServer server)
	{
	}

	public void onServerInit(IServer server)
	{
		mediaCacheImpl = new MediaCacheImpl();
		mediaCacheImpl.start();
	}

	public void onServerShutdownStart(IServer server)
	{
		if (mediaCacheImpl != null)
			mediaCacheImpl.stop();
		mediaCacheImpl = null;
	}

	public void onServerShutdownComplete(IServer server)
	{
	}
}
