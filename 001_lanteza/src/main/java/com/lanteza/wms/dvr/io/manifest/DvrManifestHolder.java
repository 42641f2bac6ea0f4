package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.wms.application.WMSProperties;

/**
 * The main manifest of a stored DVR stream: the stream's media URL and its stored attributes.
 */
public class DvrManifestHolder extends WMSProperties
{
	private static final long serialVersionUID = 1L;

	private String mediaUrl = null;

	public DvrManifestHolder(String mediaUrl)
	{
		this.mediaUrl = mediaUrl;
	}

	public String getMediaUrl()
	{
		return mediaUrl;
	}
}
