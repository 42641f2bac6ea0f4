package com.lanteza.wms.mediacache.model;

import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * Writes a block that was read from the source into the item's store file, on the cache's writer pool.
 */
public class MediaCacheWriter implements Runnable
{
	private IMediaCacheItem cacheItem = null;
	private MediaCacheBlockPtr blockPtr = null;

	public MediaCacheWriter(IMediaCacheItem cacheItem, MediaCacheBlockPtr blockPtr)
	{
		this.cacheItem = cacheItem;
		this.blockPtr = blockPtr;
	}

	public void run()
	{
		try
		{
			cacheItem.saveBlock(blockPtr);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCacheWriter.class).error("MediaCacheWriter.run: " + cacheItem.getMediaName(), e);
		}
	}
}
