package com.lanteza.wms.mediacache.model;

/**
 * The reader on whose behalf a cache item reads its source.
 */
public class MediaCacheReadContext
{
	private IMediaCacheReader reader = null;

	public MediaCacheReadContext(IMediaCacheReader reader)
	{
		this.reader = reader;
	}

	public IMediaCacheReader getReader()
	{
		return reader;
	}
}
