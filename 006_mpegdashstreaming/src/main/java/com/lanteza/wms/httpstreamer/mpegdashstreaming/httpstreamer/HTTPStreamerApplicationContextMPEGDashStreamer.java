package com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerApplicationContextBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;

/**
 * The MPEG-DASH streamer's settings for one application instance: the host the manifests point at and the
 * Cache-Control values of manifest and chunk responses, read from the streamer's properties
 * (mpegdashPlaylistHostDomain, mpegdashPlaylistHostProtocol, mpegdashCacheControlPlaylist,
 * mpegdashCacheControlMediaChunk, mpegdashResponseOnIncompleteChunk).
 */
public class HTTPStreamerApplicationContextMPEGDashStreamer extends HTTPStreamerApplicationContextBase
{
	private String playlistHostDomain = null;
	private String playlistHostProtocol = "http://";
	private String cacheControlPlaylist = "";
	private String cacheControlMediaChunk = "";

	@Override
	public void init(IApplicationInstance appInstance, HTTPStreamerItem streamerItem)
	{
		super.init(appInstance, streamerItem);

		WMSProperties props = getProperties();
		playlistHostDomain = props.getPropertyStr("mpegdashPlaylistHostDomain", playlistHostDomain);
		playlistHostProtocol = props.getPropertyStr("mpegdashPlaylistHostProtocol", playlistHostProtocol);
		cacheControlPlaylist = props.getPropertyStr("mpegdashCacheControlPlaylist", cacheControlPlaylist);
		cacheControlMediaChunk = props.getPropertyStr("mpegdashCacheControlMediaChunk", cacheControlMediaChunk);
		responseOnIncompleteChunk = props.getPropertyInt("mpegdashResponseOnIncompleteChunk", responseOnIncompleteChunk);
	}

	public String getPlaylistHostDomain()
	{
		return playlistHostDomain;
	}

	public String getPlaylistHostProtocol()
	{
		return playlistHostProtocol;
	}

	public String getCacheControlPlaylist()
	{
		return cacheControlPlaylist;
	}

	public String getCacheControlMediaChunk()
	{
		return cacheControlMediaChunk;
	}
}
