/*
 * Holds a media caster processor count and a host and port configuration, both set up at
 * construction.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.wms.vhost.HostPortConfig;

/**
 * A virtual host's settings for the connections of its media casters.
 */
public class MediaCasterSettings
{
	/**
	 * Defaults to 32 until the setter replaces it.
	 */
	private int mediaCasterProcessorCount = 32;
	/**
	 * There is no setter, so callers change this HostPortConfig through the returned reference.
	 */
	private HostPortConfig mediaCasterHostPortConfig = new HostPortConfig();

	public int getMediaCasterProcessorCount()
	{
		return mediaCasterProcessorCount;
	}

	public void setMediaCasterProcessorCount(int mediaCasterProcessorCount)
	{
		this.mediaCasterProcessorCount = mediaCasterProcessorCount;
	}

	public HostPortConfig getMediaCasterHostPortConfig()
	{
		return mediaCasterHostPortConfig;
	}
}
