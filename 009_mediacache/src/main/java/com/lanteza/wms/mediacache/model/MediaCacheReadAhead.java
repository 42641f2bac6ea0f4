package com.lanteza.wms.mediacache.model;

import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * Reads an item's next pending read-ahead block, on the cache's read-ahead pool.
 */
public class MediaCacheReadAhead implements Runnable
{
	private IMediaCacheItem cacheItem = null;

	public MediaCacheReadAhead(IMediaCacheItem cacheItem)
	{
		this.cacheItem = cacheItem;
	}

	public void run()
	{
		try
		{
			cacheItem.readAhead();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCacheReadAhead.class).error("MediaCacheReadAhead.run: " + cacheItem.getMediaName(), e);
		}
	}
}
