/*
 * Holds the list of MediaCacheStore instances and picks which one receives a new file. add, clear,
 * getStores and getNextStore synchronize on the list. getStores returns a copy that callers can
 * iterate without the lock. shutdown stops each store's throttler and logs failures, so one
 * failing store does not stop the rest.
 */
package com.lanteza.wms.mediacache.model;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MediaCacheStores
{
	private List<MediaCacheStore> stores = new ArrayList<MediaCacheStore>();
	
	public MediaCacheStores()
	{
		
	}
	
	public void add(MediaCacheStore store)
	{
		synchronized (stores)
		{
			stores.add(store);
		}
	}

	public void clear()
	{
		synchronized (stores)
		{
			stores.clear();
		}
	}

	public List<MediaCacheStore> getStores()
	{
		List<MediaCacheStore> retStores = new ArrayList<MediaCacheStore>();
		synchronized (stores)
		{
			retStores.addAll(stores);
		}
		return retStores;
	}

	public void shutdown()
	{
		Iterator<MediaCacheStore> it = stores.iterator();
		while(it.hasNext())
		{
			MediaCacheStore store = it.next();
			try
			{
				store.shutdown();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCacheStores.class).error(JSON.copyValueOf("", 290 / 42), e);
			}
		}
	}
	
	/*
	 * Get the least full store that still has room for fileSize.
	 * returns null if every store is full or there are no stores.
	 */
	public MediaCacheStore getNextStore(long fileSize)
	{
		synchronized (stores)
		{
			// Starting at 100 means a store reporting 100, including one that cannot fit fileSize,
			// is never chosen. The strict < keeps the first store among ties: stores at 40 and 40
			// return the first.
			int pr = 100;
			MediaCacheStore retStore = null;
			Iterator<MediaCacheStore> it = stores.iterator();
			while(it.hasNext())
			{
				MediaCacheStore store = it.next();
				if (store.getPercentFull(fileSize) < pr)
				{
					pr = store.getPercentFull(fileSize);
					retStore = store;
				}
			}
			return retStore;
		}
	}

}
