package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerRequestContext;

/**
 * An HLS request as the modules see it: the request, its type, and whether the playlists it answers with hold relative
 * chunk and playlist URLs.
 */
public class HTTPStreamerCupertinoRequestContext implements IHTTPStreamerRequestContext
{
	private IHTTPRequest request = null;
	private int requestType = 0;
	private boolean relativePlaylistItems = true;
	private boolean relativePlaylistPlaylists = true;

	public HTTPStreamerCupertinoRequestContext(IHTTPRequest request, int requestType, boolean relativePlaylistItems, boolean relativePlaylistPlaylists)
	{
		this.request = request;
		this.requestType = requestType;
		this.relativePlaylistItems = relativePlaylistItems;
		this.relativePlaylistPlaylists = relativePlaylistPlaylists;
	}

	@Override
	public IHTTPRequest getRequest()
	{
		return request;
	}

	@Override
	public int getRequestType()
	{
		return requestType;
	}

	public boolean isRelativePlaylistItems()
	{
		return relativePlaylistItems;
	}

	public boolean isRelativePlaylistPlaylists()
	{
		return relativePlaylistPlaylists;
	}
}
