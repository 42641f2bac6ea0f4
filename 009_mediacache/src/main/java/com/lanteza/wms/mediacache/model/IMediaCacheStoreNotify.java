/*
 * Callbacks when a media cache store is created or destroyed.
 */
package com.lanteza.wms.mediacache.model;

public interface IMediaCacheStoreNotify
{
	public void onMediaCacheStoreCreate(MediaCacheStore store);

	public void onMediaCacheStoreDestory(MediaCacheStore store);
}
