package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.wms.application.WMSProperties;

/**
 * The main manifest of a stored DVR stream: its stored attributes.
 */
public class DvrManifestHolder extends WMSProperties
{
	private static final long serialVersionUID = 1L;

	// nothing reads the media URL back; the parser hands it in
	public DvrManifestHolder(String mediaUrl)
	{
	}
}
