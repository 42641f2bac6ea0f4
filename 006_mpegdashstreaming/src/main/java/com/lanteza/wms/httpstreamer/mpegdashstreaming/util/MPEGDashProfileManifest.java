package com.lanteza.wms.httpstreamer.mpegdashstreaming.util;

/**
 * The MPD text an index builds for one manifest profile.
 */
public class MPEGDashProfileManifest
{
	private String manifest = null;

	public String getManifest()
	{
		return manifest;
	}

	public void setManifest(String manifest)
	{
		this.manifest = manifest;
	}
}
