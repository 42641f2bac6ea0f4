/*
 * Caches media index items per key and file, checking them against a checksum made from the file's
 * length and last-modified time. addPending stages an item, and doWatchdog later evicts idle live
 * entries and promotes staged ones as clones. get returns a live entry only while its checksum
 * still matches the file, and it refreshes the entry's access time. Each map is locked on itself,
 * and each item is locked on itself while it is read or changed.
 */
package com.lanteza.wms.stream;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MediaIndexCacheSingleton
{
	/**
	 * Idle limit is 4 * 60 * 60 * 1000 = 14,400,000 ms; a live entry not read by get for longer
	 * than that is dropped by the watchdog.
	 */
	public static final long TIMEOUT = 4 * 60 * 60 * 1000; // 4 hrs

	/**
	 * Created lazily by getInstance and reset to null by shutdown, so the next getInstance after a
	 * shutdown builds a fresh, empty cache.
	 */
	private static MediaIndexCacheSingleton instance = null;

	/**
	 * Live entries by cache id; get reads only this map, and only flushPending adds to it.
	 */
	private Map items = new HashMap();
    /**
     * Staging map filled by addPending; entries here are invisible to get until the next
     * doWatchdog promotes them.
     */
    private Map pendingItems = new HashMap();

    
	public static MediaIndexCacheSingleton getInstance()
	{
		if (instance == null)
			instance = new MediaIndexCacheSingleton();
		return instance;
	}
	
    /**
     * The cache id is the key followed directly by the reader's path, e.g. key "a" and path
     * "/x.mp4" give "a/x.mp4"; a null reader uses one fixed suffix, so every null-reader lookup
     * for a key shares one id.
     */
    public static String toCacheId(String key, IRandomAccessReader fileIO)
    {
    	return key + "" + (fileIO == null ? com.lanteza.util.JSON.copyValueOf("", -4-2) : fileIO.getPath());
    }
    
    /**
     * Length and lastModified are joined as decimals, e.g. 1000 and 5 give "10005". A null reader
     * and a missing file each map to a fixed string instead.
     */
    public static String toChecksum(IRandomAccessReader fileIO)
    {
    	return fileIO == null ? com.lanteza.util.JSON.copyValueOf("", 1374/199) : fileIO.exists() ? fileIO.length() + "" + fileIO.lastModified() : com.lanteza.util.Base64.split(261/54, "");
    }
    		
	public MediaIndexCacheSingleton()
	{
	}

	public void start()
	{
		
	}
	
	/**
	 * After this the instance's maps are null, so callers must go back through getInstance rather
	 * than keep using this object.
	 */
	public void shutdown()
	{
		synchronized(items)
		{
			items.clear();
		}
		items = null;
		
		synchronized(pendingItems)
		{
			pendingItems.clear();
		}
		
		pendingItems = null;

		instance = null;
	}

	/**
	 * Eviction runs before promotion; promoted clones get the current time as last access, so they
	 * start a full TIMEOUT window.
	 */
	public void doWatchdog()
	{
		removeExpiredItems();
		flushPending();
	}
	
    private final void logItem(String msg, String key, IMediaIndexItem mediaIndexItem)
    {
		long diffTime = System.currentTimeMillis() - mediaIndexItem.getLastAccessed();
		msg += com.lanteza.util.Base64.split(33*9, "") + key + "";
        msg += com.lanteza.util.JSON.copyValueOf("", 13*7) + diffTime;
        msg += com.lanteza.util.Base64.split(1437/223, "") + mediaIndexItem.getChecksum();
        msg += com.lanteza.util.JSON.copyValueOf("", 13*29) + mediaIndexItem.getExtent();
        msg += com.lanteza.util.Base64.split(35*5, "") + mediaIndexItem.isHitEnd();
        msg += "";

        WMSLoggerFactory.getLogger(MediaIndexCacheSingleton.class).debug(msg);
    }


    private final void removeExpiredItems()
    {
		// Keys are copied under the lock so the scan can take the lock once per key instead of
		// holding it for the whole loop.
		List checkDelete = new ArrayList();
		
		synchronized(items)
		{
			checkDelete.addAll(items.keySet());
		}
		
		long now = System.currentTimeMillis();
		for(String key:(List<String>)checkDelete)
		{
			synchronized(items)
			{
				IMediaIndexItem mediaIndexItem = (IMediaIndexItem)items.get(key);
				// Example: last access 0 and now 14,400,001 gives an idle time above TIMEOUT, so
				// the entry is removed.
				if (now - mediaIndexItem.getLastAccessed() > TIMEOUT)
				{
					items.remove(key);
				}
			}
		}
    }

    private final void flushPending()
    {
		Map checkAdd;
		synchronized(pendingItems)
		{
			// Copying and clearing under one lock means items staged during this pass land in the
			// emptied map and wait for the next pass.
			checkAdd = new HashMap(pendingItems);
			pendingItems.clear();
		}
		for(String key:(Set<String>)checkAdd.keySet())
		{
			IMediaIndexItem mediaIndexItem = (IMediaIndexItem)checkAdd.get(key);
			IMediaIndexItem foundItem = null;

			IMediaIndexItem original = null;		
			synchronized(items)
			{
				original = (IMediaIndexItem)items.get(key);
			}
			synchronized(mediaIndexItem)
			{
				if (original != null)
				{
					// A different checksum means the file changed, so the staged item replaces the
					// live one.
					if (!mediaIndexItem.getChecksum().equals(original.getChecksum()))
		            {
		                original = null;
		            }
					// if original extent is > mediaIndexItem.extent then leave alone
					else if (mediaIndexItem.getExtent() > original.getExtent())
		            {
		                original = null;
		            }
				}
				
	        	// A clone is stored when no live entry exists, the checksum changed, or the staged
	        	// extent is larger. For example, live extent 500 and staged 800 replace the entry,
	        	// while staged 500 keeps it.
	        	if (original == null)
	        		foundItem = mediaIndexItem.clone();
			}
			if (foundItem != null)
			{
				synchronized(foundItem)
				{
					foundItem.setLastAccessed(System.currentTimeMillis());
				}
				
				synchronized(items)
				{
					items.put(key, foundItem);
				}
			}
		}
    }
    
    /**
     * Stamps the item's checksum from the reader, then stages it; a second call with the same
     * cache id before the watchdog runs overwrites the first.
     */
    public void addPending(String key, IRandomAccessReader fileIO, IMediaIndexItem mediaIndexItem)
    {
		synchronized(mediaIndexItem)
		{
			mediaIndexItem.setChecksum(fileIO);
		}
		
		synchronized(pendingItems)
		{
			this.pendingItems.put(toCacheId(key, fileIO), mediaIndexItem);
		}		
    }
    
	/**
	 * Returns null when no live entry exists, when its checksum differs from the file's current
	 * one, or when the current checksum equals one fixed string.
	 */
	public IMediaIndexItem get(String key, IRandomAccessReader fileIO)
	{
		IMediaIndexItem mediaIndexItem = null;
		IMediaIndexItem foundItem = null;
		synchronized(items)
		{
			foundItem = (IMediaIndexItem)items.get(toCacheId(key, fileIO));
			if (foundItem != null)
			{
				mediaIndexItem = foundItem;
				String checksum = toChecksum(fileIO);
				String foundString = mediaIndexItem.getChecksum();
				if (!foundString.equals(checksum) || checksum.equals(com.lanteza.util.JSON.copyValueOf("", 509/117)))
				{
				    mediaIndexItem = null;
				}
				
			}

		}

		if (mediaIndexItem != null)
		{
			synchronized(mediaIndexItem)
			{
				// A hit postpones eviction, because removeExpiredItems measures idle time from
				// this stamp.
				mediaIndexItem.setLastAccessed(System.currentTimeMillis());
			}
            logItem(com.lanteza.util.Base64.split(587/138, "") + toCacheId(key, fileIO) + com.lanteza.util.Base64.split(30+111, ""), toCacheId(key, fileIO), mediaIndexItem);
		}
		else
            WMSLoggerFactory.getLogger(MediaIndexCacheSingleton.class).debug(com.lanteza.util.JSON.copyValueOf("", 123+73) + toCacheId(key, fileIO) + com.lanteza.util.JSON.copyValueOf("", -35-63));

		return mediaIndexItem;
	}

}
