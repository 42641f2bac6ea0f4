/*
 * Keeps source configs in a HashMap keyed by a string id, with lookup, membership test and logging
 * of each entry.
 */
package com.lanteza.wms.mediacache.impl;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class MediaCacheConfigSourceList
{
	Map<String,MediaCacheConfigSourceItem> sourceItems = new HashMap<String,MediaCacheConfigSourceItem>();
	
	public MediaCacheConfigSourceList()
	{
	}
	
	public Map<String,MediaCacheConfigSourceItem> getItems()
	{
		return sourceItems;
	}
	
	/**
	 * A key already present has its item replaced.
	 */
	public void putSource(String rri,MediaCacheConfigSourceItem sourceItem)
	{
		sourceItems.put(rri, sourceItem);
	}
	
	/**
	 * Returns null when no item has that key.
	 */
	public MediaCacheConfigSourceItem getSource(String rri)
	{
		return sourceItems.get(rri);
	}
	
	public boolean containsKey(String rri)
	{
		return sourceItems.containsKey(rri);
	}
	
	public void log()
	{
		// HashMap iteration order is not defined, so log order may differ from the order of puts.
		Iterator<String> i = sourceItems.keySet().iterator();
		while(i.hasNext())
		{
			String rri = i.next();
			MediaCacheConfigSourceItem sourceItem = sourceItems.get(rri);
			// Each entry is logged in braces as its key, a fixed separator and the item's
			// toString.
			WMSLoggerFactory.getLogger(MediaCacheConfigSourceList.class).info("{"+rri+com.lanteza.util.JSON.copyValueOf("9$", -18 - -53)+sourceItem.toString()+"}");
		}
	}
	
}
