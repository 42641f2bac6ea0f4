package com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer;

import com.lanteza.wms.httpstreamer.model.HTTPStreamerApplicationContextBase;

/**
 * The MPEG-DASH streamer's settings for one application instance: the host the manifests point at and the
 * Cache-Control values of manifest and chunk responses, at their defaults.
 */
public class HTTPStreamerApplicationContextMPEGDashStreamer extends HTTPStreamerApplicationContextBase
{
	private String playlistHostDomain = null;
	private String playlistHostProtocol = "http://";
	private String cacheControlPlaylist = "";
	private String cacheControlMediaChunk = "";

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
