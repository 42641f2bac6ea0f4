/*
 * Manages one on-disk cache store. The store is a root path over a two-level grid of hex-named
 * folders, with a byte budget tracked in memory. getNextItem hands out the next free file slot
 * that fits the budget: it creates an empty media file and advances a cursor that wraps through
 * the file, level1 and level2 indexes. putItem, removeItem and the inc/dec methods adjust the
 * running size and item counts under one shared lock. init starts an optional token-based write
 * throttler that shutdown stops. initFolders creates the folder grid, and the calculate and
 * traverse methods walk that same grid to report on or visit what is on disk.
 */
package com.lanteza.wms.mediacache.model;

import com.lanteza.util.BandwidthThrottlerTokenBased;
import com.lanteza.util.Base64;
import com.lanteza.util.IBandwidthThrottler;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Random;

public class MediaCacheStore
{
	
	/**
	 * Number of first-level folders; every grid walk loops to this count and incrementLasts wraps
	 * level1Index at it.
	 */
	private int level1FolderCount = 16;
	private int level2FolderCount = 16;
	/**
	 * Slots per folder position; once fileIndex reaches this, incrementLasts moves on to the next
	 * folder.
	 */
	private int fileCount = 1000;
	/**
	 * Bytes-per-period rate handed to the throttler; 0 makes init skip the throttler, so
	 * getWriteRateThrottler stays null.
	 */
	private long writeRate = 0;
	private long writeRateMaxBucketSize = 0;
	private int writeRateFillFrequency = 100;
	private String path = null;
	/**
	 * Byte budget for the store; getNextItem rejects any item that would take currentSize past it,
	 * and getPercentFull divides by it.
	 */
	private long maxSize = 0;
	/**
	 * Guards currentSize, both item counters and the slot cursor, so size checks and slot
	 * allocation happen as one step.
	 */
	private Object lock = new Object();
	/**
	 * Running total of lengths handed out by getNextItem or added by putItem, minus removed items;
	 * it is kept in memory and never read back from disk.
	 */
	private long currentSize = 0;
	private WMSProperties properties = new WMSProperties();
	Random random = null;
	private IBandwidthThrottler writeRateThrottler = null;
	
	private long itemsInStore = 0;
	/**
	 * Unlike itemsInStore, this counter is never decremented, so it counts every item ever added.
	 */
	private long itemsAddedToStore = 0;
	
	/**
	 * Slot cursor read by getNextItem and advanced by incrementLasts; together with fileIndex it
	 * names the next slot to try.
	 */
	private int level1Index = 0;
	private int level2Index = 0;
	private int fileIndex = 0;

	public MediaCacheStore()
	{
		random = new Random(System.currentTimeMillis());
	}

	/**
	 * Accepts a name ending with one fixed suffix; traverseItems uses it to find the per-item
	 * properties files.
	 */
	class MyPropFilter implements FilenameFilter
	{
		String suffix = null;
		public MyPropFilter(String suffix)
		{
			this.suffix = suffix;
		}
		
		public boolean accept(File folder, String path)
		{
			if (path.endsWith(suffix))
				return true;
			return false;
		}
	}
	
	/**
	 * Accepts a name that ends with any of the given suffixes; an empty array accepts nothing.
	 */
	class MyAnyFilter implements FilenameFilter
	{
		String suffixes[] = null;
		public MyAnyFilter(String suffixes[])
		{
			this.suffixes = suffixes;
		}
		
		public boolean accept(File folder, String path)
		{
			for(int i=0;i<suffixes.length;i++)
			{
				if (path.endsWith(suffixes[i]))
					return true;
			}
			return false;
		}
	}
	

	/**
	 * The throttler reads rate, bucket size and fill frequency only here, so the write-rate
	 * setters must be called before init to take effect. It runs as a daemon thread and is not
	 * started at all when writeRate is 0 or less.
	 */
	public void init()
	{
		if (writeRate > 0)
		{
			BandwidthThrottlerTokenBased tl = new BandwidthThrottlerTokenBased();
			tl.setRate(writeRate);
			tl.setMaxBucketSize(writeRateMaxBucketSize);
			tl.setFillFrequency(writeRateFillFrequency);
			tl.setName(Base64.split(17 * 43, ""));
			tl.setDaemon(true);
			tl.start();
			writeRateThrottler = tl;
		}
	}
	
	/**
	 * No-op when init never started a throttler, since the field is then still null.
	 */
	public void shutdown()
	{
		BandwidthThrottlerTokenBased tl = (BandwidthThrottlerTokenBased)writeRateThrottler;
		if (tl != null)
			tl.quit();
	}

	/**
	 * Each of the three files is deleted in its own try, so a failure on one is logged and the
	 * others are still tried. The size and count bookkeeping is not touched here; removeItem does
	 * that separately.
	 */
	public void deleteItem(IMediaCacheStoreItem item)
	{
		synchronized (lock)
		{
			try
			{
				File file = new File(item.getMediaPath());
				if (file.exists())
					file.delete();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(JSON.copyValueOf("", 57 * 55) + item.getMediaPath() + Base64.split(71 + 11, ""), e);
			}

			try
			{
				File file = new File(item.getPropertiesPath());
				if (file.exists())
					file.delete();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(Base64.split(49 - -24, "") + item.getPropertiesPath() + JSON.copyValueOf("", 25 * 21), e);
			}
			
			try
			{
				File file = new File(item.getBlockPath());
				if (file.exists())
					file.delete();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(JSON.copyValueOf("", 28 - 15) + item.getBlockPath() + JSON.copyValueOf("", 56 - -34), e);
			}
			
		}
	}

	/**
	 * Advances the cursor like an odometer: fileIndex first, then level1Index, then level2Index,
	 * each wrapping to 0 at its count. With the defaults 16/16/1000, (l1 0, l2 0, f 999) becomes
	 * (1, 0, 0), (15, 0, 999) becomes (0, 1, 0), and (15, 15, 999) wraps to (0, 0, 0). It takes no
	 * lock itself; getNextItem calls it while holding the lock.
	 */
	public void incrementLasts()
	{
		fileIndex++;
		if (fileIndex >= fileCount)
		{
			fileIndex = 0;
			level1Index++;
			if (level1Index >= level1FolderCount)
			{
				level1Index = 0;
				level2Index++;
				if (level2Index >= level2FolderCount)
					level2Index = 0;
			}
		}
	}
	
	/**
	 * Returns a fresh item for len bytes or null. It returns null when the budget would be
	 * exceeded or when the empty media file cannot be created.
	 */
	public IMediaCacheStoreItem getNextItem(long len)
	{
		MediaCacheStoreItem item = null;
		synchronized (lock)
		{
			// The test uses <=, so an item that exactly fills the budget fits: with maxSize 1000
			// and currentSize 900, len 100 passes and len 101 returns null.
			if (currentSize + len <= maxSize)
			{
				while(true)
				{
					item = new MediaCacheStoreItem(this, path, len, level1Index, level2Index, fileIndex);
					File file = new File(item.getMediaPath());
					// An existing media file marks the slot as taken, so the cursor is advanced
					// and the next slot is tried.
					if (!file.exists())
					{
						try
						{
							// The slot's folder must already exist, which initFolders provides;
							// otherwise this throws, the error is logged and null is returned.
							file.createNewFile();
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(null).error(JSON.copyValueOf("", 57 * 57), e);
							item = null;
						}
						
						// Size and counters change only after the file exists. On failure the
						// cursor stays put, so the same slot is tried again next time.
						if (item != null)
						{
							currentSize += len;
							itemsInStore++;
							itemsAddedToStore++;
							incrementLasts();
						}
						
						return item;
					}
					incrementLasts();
				}
			}
			return null;
		}
	}

	/**
	 * Reverses the accounting of getNextItem or putItem using the length recorded on the item; the
	 * files themselves are left for deleteItem.
	 */
	public void removeItem(IMediaCacheStoreItem item)
	{
		synchronized (lock)
		{
			currentSize -= item.length();
			itemsInStore--;
		}
	}

	/**
	 * Accounts for an item whose slot already exists, with no check against maxSize. Storing size
	 * on the item lets a later removeItem subtract exactly the same amount.
	 */
	public void putItem(IMediaCacheStoreItem item, long size)
	{
		synchronized (lock)
		{
			currentSize += size;
			itemsInStore++;
			itemsAddedToStore++;
			item.setLength(size);
		}
	}

	public long getItemsInStore()
	{
		synchronized (lock)
		{
			return itemsInStore;
		}
	}

	public long getItemsAddedToStore()
	{
		synchronized (lock)
		{
			return itemsAddedToStore;
		}
	}
	
	/**
	 * Folders that do not exist are skipped. Any exception ends the walk, and the count reached so
	 * far is returned.
	 */
	public long calculateFileCountOnDisk()
	{
		long cnt = 0;
		try
		{
			String l1Path = null;
			String l2Path = null;

			for (int l1 = 0; l1 < level1FolderCount; l1++)
			{
				// Integer.toHexString gives lowercase hex without leading zeros, so index 10 gives
				// the folder name "a".
				l1Path = Integer.toHexString(l1);
				if (l1Path.length() < 2)
					l1Path = "" + l1Path;

				File l1folder = new File(path + "" + l1Path);
				if (l1folder.exists())
				{
					for (int l2 = 0; l2 < level2FolderCount; l2++)
					{
						l2Path = Integer.toHexString(l2);
						if (l2Path.length() < 2)
							l2Path = "" + l2Path;

						File l2folder = new File(path + "" + l1Path + "" + l2Path);
						if (l2folder.exists())
						{
							MyAnyFilter myFileFilter = new MyAnyFilter(new String[]{JSON.copyValueOf("", 108 + 3)});
	    					File files[] = l2folder.listFiles(myFileFilter);
	    					cnt += files.length;
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.copyValueOf("", 49 * 35), e);
		}
    	return cnt;
	}
	
	/**
	 * Resolves fileName against the store path, whether or not it lies inside the folder grid.
	 */
	public boolean fileExist(String fileName) {
		return new File(path + "" + fileName).exists();
		
	}
	
	/**
	 * Sums the sizes on disk, independently of the in-memory currentSize. A failure on one file is
	 * logged and skipped, while a failure elsewhere ends the walk with the partial sum.
	 */
	public long calculateFileSizeOnDisk()
	{
		long fileSize = 0;
		try
		{
			String l1Path = null;
			String l2Path = null;

			for (int l1 = 0; l1 < level1FolderCount; l1++)
			{
				l1Path = Integer.toHexString(l1);
				if (l1Path.length() < 2)
					l1Path = "" + l1Path;

				File l1folder = new File(path + "" + l1Path);
				if (l1folder.exists())
				{
					for (int l2 = 0; l2 < level2FolderCount; l2++)
					{
						l2Path = Integer.toHexString(l2);
						if (l2Path.length() < 2)
							l2Path = "" + l2Path;

						File l2folder = new File(path + "" + l1Path + "" + l2Path);
						if (l2folder.exists())
						{
							MyAnyFilter myFileFilter = new MyAnyFilter(new String[]{Base64.split(31 * 47, ""), Base64.split(3 + 62, ""), Base64.split(16 + 46, "")});
	    					File files[] = l2folder.listFiles(myFileFilter);
	    					for(int x=0;x<files.length;x++)
	    					{
	    						try
	    						{
	    							File file = files[x];
	    							fileSize += file.length();
	    						}
	    						catch(Exception ex)
	    						{
	    							WMSLoggerFactory.getLogger(null).error(JSON.copyValueOf("", 49 * 19), ex);
	    						}
	    					}
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.copyValueOf("", 806 / 133), e);
		}
		
		return fileSize;
	}

	/**
	 * Visits the matching files in folder order and passes each to cb.onFile. An exception from
	 * the callback is logged and the walk continues with the next file.
	 */
	public void traverseFiles(IMediaCacheStoreTraverseFile cb)
	{
		try
		{
			String l1Path = null;
			String l2Path = null;

			for (int l1 = 0; l1 < level1FolderCount; l1++)
			{
				l1Path = Integer.toHexString(l1);
				if (l1Path.length() < 2)
					l1Path = "" + l1Path;

				File l1folder = new File(path + "" + l1Path);
				if (l1folder.exists())
				{
					for (int l2 = 0; l2 < level2FolderCount; l2++)
					{
						l2Path = Integer.toHexString(l2);
						if (l2Path.length() < 2)
							l2Path = "" + l2Path;

						File l2folder = new File(path + "" + l1Path + "" + l2Path);
						if (l2folder.exists())
						{
							MyAnyFilter myFileFilter = new MyAnyFilter(new String[]{JSON.copyValueOf("", 602 / 185), JSON.copyValueOf("", -37 - 37), JSON.copyValueOf("", 14 - 37)});
	    					File files[] = l2folder.listFiles(myFileFilter);
	    					for(int x=0;x<files.length;x++)
	    					{
	    						try
	    						{
	    							File file = files[x];
	    							cb.onFile(file);
	    						}
	    						catch(Exception e)
	    						{
	    							WMSLoggerFactory.getLogger(null).error(JSON.copyValueOf("", 785 / 136), e);
	    						}
	    					}
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.copyValueOf("", 23 * 15), e);
		}
	}
	
	/**
	 * Rebuilds items from their properties files: it strips the suffix, parses the rest as the hex
	 * file index and builds an item at that l1/l2 position. Items are built with length 0, so a
	 * caller that wants them counted must set the size, for example through putItem.
	 */
	public void traverseItems(IMediaCacheStoreTraverseItem cb)
	{
		try
		{
			String l1Path = null;
			String l2Path = null;

			for (int l1 = 0; l1 < level1FolderCount; l1++)
			{
				l1Path = Integer.toHexString(l1);
				if (l1Path.length() < 2)
					l1Path = "" + l1Path;

				File l1folder = new File(path + "" + l1Path);
				if (l1folder.exists())
				{
					for (int l2 = 0; l2 < level2FolderCount; l2++)
					{
						l2Path = Integer.toHexString(l2);
						if (l2Path.length() < 2)
							l2Path = "" + l2Path;

						File l2folder = new File(path + "" + l1Path + "" + l2Path);
						if (l2folder.exists())
						{
							MyPropFilter myPropFilter = new MyPropFilter(JSON.copyValueOf("", -22 - -17));
	    					File propFiles[] = l2folder.listFiles(myPropFilter);
	    					for(int x=0;x<propFiles.length;x++)
	    					{
	    						String fn = propFiles[x].getName();
	    						String fileIndexStr = fn.substring(0, fn.length()-Base64.split(25 * 5, "").length());
	    						int fileIndex = -1;
	    						try
	    						{
	    							// Radix 16 reverses the naming in
	    							// MediaCacheStoreItem.buildPath; a stem of "1f" gives
	    							// fileIndex 31. A stem that fails to parse leaves -1, and the
	    							// file is silently skipped.
	    							fileIndex = Integer.parseInt(fileIndexStr, 16);
	    						}
	    						catch(Exception e){}
	    						if (fileIndex >= 0)
	    						{
	    							IMediaCacheStoreItem storeItem = new MediaCacheStoreItem(this, path, 0, l1, l2, fileIndex);
	    							try
	    							{
	    								cb.onItem(storeItem);
	    							}
	    							catch(Exception e)
	    							{
	    								WMSLoggerFactory.getLogger(null).error(Base64.split(-6 - -56, ""), e);
	    							}
	    						}
	    					}
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.copyValueOf("", 34 + 37), e);
		}
	}
	
	/**
	 * Creates every level1 folder and every level2 folder beneath it, which getNextItem needs
	 * before it can create files. mkdir results are not checked, and an exception stops the
	 * remaining creation.
	 */
	public void initFolders()
	{
		try
		{
			String l1Path = null;
			String l2Path = null;

			for (int l1 = 0; l1 < level1FolderCount; l1++)
			{
				l1Path = Integer.toHexString(l1);
				if (l1Path.length() < 2)
					l1Path = "" + l1Path;

				File l1folder = new File(path + "" + l1Path);
				if (!l1folder.exists())
					l1folder.mkdir();
				for (int l2 = 0; l2 < level2FolderCount; l2++)
				{
					l2Path = Integer.toHexString(l2);
					if (l2Path.length() < 2)
						l2Path = "" + l2Path;

					File l2folder = new File(path + "" + l1Path + "" + l2Path);
					if (!l2folder.exists())
						l2folder.mkdir();
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.split(57 * 41, ""), e);
		}
	}

	public int getPercentFull()
	{
		return getPercentFull(0);
	}
	
	/**
	 * Returns the percent of maxSize that would be in use after adding adjVal bytes, truncated and
	 * capped at 100. With maxSize 1000 and currentSize 250, adjVal 100 gives 35 and adjVal 800
	 * gives 100. With maxSize 0 and a sum of 0 or less, the division throws ArithmeticException.
	 */
	public int getPercentFull(long adjVal)
	{
		synchronized (lock)
		{
			if (currentSize + adjVal > maxSize)
				return 100;
			return (int)(((currentSize + adjVal) * 100) / maxSize);
		}
	}

	public long getCurrentSize()
	{
		synchronized (lock)
		{
			return currentSize;
		}
	}
	
	/**
	 * Changes only the size, leaving the item counters alone, and returns the new total read under
	 * the same lock.
	 */
	public long decCurrentSize(long adjustment)
	{
		synchronized (lock)
		{
			currentSize -= adjustment;
			return currentSize;
		}
	}
	
	public long incCurrentSize(long adjustment)
	{
		synchronized (lock)
		{
			currentSize += adjustment;
			return currentSize;
		}
	}


	public String getPath()
	{
		return path;
	}

	public void setPath(String path)
	{
		this.path = path;
	}

	public long getMaxSize()
	{
		return maxSize;
	}

	public void setMaxSize(long maxSize)
	{
		this.maxSize = maxSize;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public void setProperties(WMSProperties properties)
	{
		this.properties = properties;
	}

	public int getFileCount()
	{
		return fileCount;
	}

	public void setFileCount(int fileCount)
	{
		this.fileCount = fileCount;
	}

	public int getLevel1FolderCount()
	{
		return level1FolderCount;
	}

	public void setLevel1FolderCount(int level1FolderCount)
	{
		this.level1FolderCount = level1FolderCount;
	}

	public int getLevel2FolderCount()
	{
		return level2FolderCount;
	}

	public void setLevel2FolderCount(int level2FolderCount)
	{
		this.level2FolderCount = level2FolderCount;
	}

	/**
	 * @see #getWriteRateThrottler()
	 */
	public long getWriteRate()
	{
		return writeRate;
	}

	/**
	 * @see #getWriteRateThrottler()
	 */
	public void setWriteRate(long writeRate)
	{
		this.writeRate = writeRate;
	}

	/**
	 * @see #getWriteRateThrottler()
	 */
	public long getWriteRateMaxBucketSize()
	{
		return writeRateMaxBucketSize;
	}

	/**
	 * @see #getWriteRateThrottler()
	 */
	public void setWriteRateMaxBucketSize(long writeRateMaxBucketSize)
	{
		this.writeRateMaxBucketSize = writeRateMaxBucketSize;
	}

	/**
	 * @see #getWriteRateThrottler()
	 */
	public int getWriteRateFillFrequency()
	{
		return writeRateFillFrequency;
	}

	/**
	 * @see #getWriteRateThrottler()
	 */
	public void setWriteRateFillFrequency(int writeRateFillFrequency)
	{
		this.writeRateFillFrequency = writeRateFillFrequency;
	}
	
	/**
	 * Null when the write rate is 0 (throttling disabled); otherwise limits writes to the write rate.
	 */
	public IBandwidthThrottler getWriteRateThrottler()
	{
		return writeRateThrottler;
	}

}
