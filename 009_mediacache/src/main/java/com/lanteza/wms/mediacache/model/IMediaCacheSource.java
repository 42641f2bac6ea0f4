/*
 * A named origin of media. It provides a source path, a reader class, a default block size,
 * properties, counters and read-ahead settings, and it creates or loads cache items for the paths
 * it can handle.
 */
package com.lanteza.wms.mediacache.model;

import com.lanteza.wms.application.WMSProperties;

public interface IMediaCacheSource
{
	public String getName();

	public String getSourcePath();

	public String getReaderClass();

	public int getDefaultBlockSize();

	public WMSProperties getProperties();

	public MediaCache getMediaCache();

	public void setMediaCache(MediaCache mediaCache);

	public MediaCachePerformanceCounter getPerformanceCount();

	public boolean isReadAhead();

	public int getReadAheadThreshold();

	public boolean canHandle(String path);

	public IMediaCacheItem newCacheItem(String path);

	public IMediaCacheItem loadCacheItem(String path, IMediaCacheStoreItem storeItem, long length, long lastModified);
}
