package com.lanteza.wms.mediacache.model;

/**
 * One entry of an application's list of the media cache sources it may read: a source's name.
 */
public class MediaCacheSourceFilter
{
	private String sourceName = null;

	public MediaCacheSourceFilter(String sourceName)
	{
		this.sourceName = sourceName;
	}

	public boolean isMatch(String name)
	{
		return sourceName.equals(name);
	}
}
