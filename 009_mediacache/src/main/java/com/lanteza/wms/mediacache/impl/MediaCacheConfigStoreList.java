/*
 * An ordered list of store configuration items with no synchronization.
 */
package com.lanteza.wms.mediacache.impl;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;

public class MediaCacheConfigStoreList
{
	List<MediaCacheConfigStoreItem> storeItems = new ArrayList<MediaCacheConfigStoreItem>();

	public MediaCacheConfigStoreList()
	{
	}

	/**
	 * Returns the live list, so changes made through it change this object.
	 */
	public List<MediaCacheConfigStoreItem> getItems()
	{
		return storeItems;
	}

	public void addItem(MediaCacheConfigStoreItem storeItem)
	{
		storeItems.add(storeItem);
	}

	/**
	 * Logs each item's toString wrapped in braces, one info line per item, in the order added.
	 */
	public void log()
	{
		for(MediaCacheConfigStoreItem storeItem : storeItems)
			WMSLoggerFactory.getLogger(MediaCacheConfigStoreList.class).info("{"+storeItem.toString()+"}");
	}
}
