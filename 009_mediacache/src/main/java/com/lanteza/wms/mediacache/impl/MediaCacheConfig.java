/*
 * Holds the settings for a media cache, with defaults, plus the source and store config lists and
 * an extra properties set. configureMediaCache copies the scalar settings and the properties onto
 * a MediaCache, and nothing reaches the cache until it is called. toString builds a summary of the
 * scalar settings and properties. log writes that summary, then lets the source list and the store
 * list log themselves. Setters store values without checks.
 */
package com.lanteza.wms.mediacache.impl;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacache.model.MediaCache;

public class MediaCacheConfig
{
	private int gcFrequency = 10000;

	private boolean addFileExtensionIfNeeded = true;
	private boolean urlEscapeStreamNameSpaces = true;
	private boolean urlEscapeStreamNameAll = false;
	
	private String contextMapperClass = null;
	
	private int cacheWriterPoolSize = 4;
	private int cacheReadAheadPoolSize = 2;
	/**
	 * 200 * 1024 * 1024 gives 209,715,200.
	 */
	private long maxPendingWriteRequestSize = 200L * 1024L * 1024L; 
	/**
	 * 100 * 1024 * 1024 gives 104,857,600, half the write limit.
	 */
	private long maxPendingReadAheadRequestSize = 100L * 1024L * 1024L; 
	
	/**
	 * Neither list is used by configureMediaCache; both are reached through their getters and
	 * setters, and log.
	 */
	MediaCacheConfigSourceList sourceList = new MediaCacheConfigSourceList();
	MediaCacheConfigStoreList storeList = new MediaCacheConfigStoreList();
	
	/**
	 * These two flags are not copied by configureMediaCache; they are exposed only through getters
	 * and toString.
	 */
	private boolean onStartReloadCache = false;
	private boolean onStartReloadCacheVerifySource = true;
	private boolean debugLog = false;

	/**
	 * No setter exists, so callers fill this instance in place through getProperties before
	 * configureMediaCache copies it.
	 */
	private WMSProperties properties = new WMSProperties();
	
	public MediaCacheConfig()
	{
	}
	
	/**
	 * Each step appends a label, a value and a separator. A null contextMapperClass shows up as
	 * the text null through string concatenation.
	 */
	public String toString()
	{
		String ret = com.lanteza.util.Base64.split(115 / 35, "");
		ret += com.lanteza.util.JSON.copyValueOf("", 25 * 9) + gcFrequency + com.lanteza.util.Base64.split(19 * 39, "");
		ret += com.lanteza.util.JSON.copyValueOf("", 27 * 23) + cacheWriterPoolSize + com.lanteza.util.Base64.split(126, "");
		ret += com.lanteza.util.JSON.copyValueOf("", 173 / 1) + cacheReadAheadPoolSize + com.lanteza.util.JSON.copyValueOf("", 526 / 100);
		ret += com.lanteza.util.Base64.split(664 / 115, ""); 
		// The label for this value is appended by the line above, so the two lines form one entry.
		ret += maxPendingWriteRequestSize + com.lanteza.util.JSON.copyValueOf("", 27 - 23);
		ret += com.lanteza.util.Base64.split(43 * 61, "") + maxPendingReadAheadRequestSize + com.lanteza.util.JSON.copyValueOf("", -2 - -23);
		ret += com.lanteza.util.JSON.copyValueOf("", 27 * 17) + contextMapperClass + com.lanteza.util.Base64.split(-58 - -4, "");
		ret += com.lanteza.util.JSON.copyValueOf("", 30 - 12) + addFileExtensionIfNeeded + com.lanteza.util.Base64.split(1116 / 245, "");
		ret += com.lanteza.util.JSON.copyValueOf("", 40 - 42) + urlEscapeStreamNameSpaces + com.lanteza.util.JSON.copyValueOf("", 1472 / 248);
		ret += com.lanteza.util.Base64.split(91 + 126, "") + urlEscapeStreamNameAll + com.lanteza.util.JSON.copyValueOf("", 39 * 5);
		ret += com.lanteza.util.Base64.split(82 + 12, "") + onStartReloadCache + com.lanteza.util.Base64.split(7 * 47, "");
		ret += com.lanteza.util.Base64.split(68 + 40, "") + onStartReloadCacheVerifySource + com.lanteza.util.Base64.split(786 / 166, "");
		ret += com.lanteza.util.JSON.copyValueOf("", 457 / 79) + debugLog + com.lanteza.util.Base64.split(-60 - -6, "");
		ret += com.lanteza.util.Base64.split(107 - 6, "") + properties.toString();
		return ret;
	}
	
	public void log()
	{
		// Order of output: the config summary, then every source item, then the store list.
		WMSLoggerFactory.getLogger(MediaCacheConfig.class).info(toString());
		sourceList.log();
		storeList.log();
	}

	/**
	 * Copies each scalar setting through its own setter, then passes this config's properties and
	 * the cache's own properties object to cloneProperties, in that order. Values are passed
	 * unchecked, so a zero or negative pool size reaches the cache as given.
	 */
	public void configureMediaCache(MediaCache mediaCache)
	{
		mediaCache.setDebugLog(debugLog);
		mediaCache.setContextMapperClassStr(contextMapperClass);
		mediaCache.setGCFrequency(gcFrequency);
		mediaCache.setCacheWriterPoolSize(cacheWriterPoolSize);
		mediaCache.setCacheReadAheadPoolSize(cacheReadAheadPoolSize);
		mediaCache.setMaxPendingWriteRequestSize(maxPendingWriteRequestSize);
		mediaCache.setMaxPendingReadAheadRequestSize(maxPendingReadAheadRequestSize);
		mediaCache.setAddFileExtensionIfNeeded(addFileExtensionIfNeeded);
		mediaCache.setURLEscapeStreamNameSpaces(urlEscapeStreamNameSpaces);
		mediaCache.setURLEscapeStreamNameAll(urlEscapeStreamNameAll);
		
		WMSProperties otherProperties = mediaCache.getProperties();
		// The cache keeps its own properties object; this hands it to cloneProperties rather than
		// replacing it.
		WMSProperties.cloneProperties(properties, otherProperties);
	
	}

	public int getGCFrequency()
	{
		return gcFrequency;
	}

	public void setGCFrequency(int gcFrequency)
	{
		this.gcFrequency = gcFrequency;
	}


	public int getCacheWriterPoolSize()
	{
		return cacheWriterPoolSize;
	}


	/**
	 * No range check; the value is stored as given.
	 */
	public void setCacheWriterPoolSize(int cacheWriterPoolSize)
	{
		this.cacheWriterPoolSize = cacheWriterPoolSize;
	}


	public int getCacheReadAheadPoolSize()
	{
		return cacheReadAheadPoolSize;
	}


	public void setCacheReadAheadPoolSize(int cacheReadAheadPoolSize)
	{
		this.cacheReadAheadPoolSize = cacheReadAheadPoolSize;
	}
	
	public long getMaxPendingWriteRequestSize()
	{
		return maxPendingWriteRequestSize;
	}

	public void setMaxPendingWriteRequestSize(long maxPendingWriteRequestSize)
	{
		this.maxPendingWriteRequestSize = maxPendingWriteRequestSize;
	}

	public long getMaxPendingReadAheadRequestSize()
	{
		return maxPendingReadAheadRequestSize;
	}

	public void setMaxPendingReadAheadRequestSize(long maxPendingReadAheadRequestSize)
	{
		this.maxPendingReadAheadRequestSize = maxPendingReadAheadRequestSize;
	}

	/**
	 * Returns the live list, so changes made through it show in this config.
	 */
	public MediaCacheConfigSourceList getSourceList()
	{
		return sourceList;
	}

	public void setSourceList(MediaCacheConfigSourceList sourceList)
	{
		this.sourceList = sourceList;
	}

	public MediaCacheConfigStoreList getStoreList()
	{
		return storeList;
	}

	public void setStoreList(MediaCacheConfigStoreList storeList)
	{
		this.storeList = storeList;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public String getContextMapperClass()
	{
		return contextMapperClass;
	}

	public void setContextMapperClass(String contextMapperClass)
	{
		this.contextMapperClass = contextMapperClass;
	}

	public boolean isAddFileExtensionIfNeeded()
	{
		return addFileExtensionIfNeeded;
	}

	public void setAddFileExtensionIfNeeded(boolean addFileExtensionIfNeeded)
	{
		this.addFileExtensionIfNeeded = addFileExtensionIfNeeded;
	}

	public boolean isURLEscapeStreamNameSpaces()
	{
		return urlEscapeStreamNameSpaces;
	}

	public void setURLEscapeStreamNameSpaces(boolean urlEscapeStreamNameSpaces)
	{
		this.urlEscapeStreamNameSpaces = urlEscapeStreamNameSpaces;
	}

	public boolean isURLEscapeStreamNameAll()
	{
		return urlEscapeStreamNameAll;
	}

	public void setURLEscapeStreamNameAll(boolean urlEscapeStreamNameAll)
	{
		this.urlEscapeStreamNameAll = urlEscapeStreamNameAll;
	}
	
	
	public boolean isOnStartReloadCache()
	{
		return onStartReloadCache;
	}

	public void setOnStartReloadCache(boolean onStartReloadCache)
	{
		this.onStartReloadCache = onStartReloadCache;
	}

	public boolean isOnStartReloadCacheVerifySource()
	{
		return onStartReloadCacheVerifySource;
	}

	public void setOnStartReloadCacheVerifySource(boolean onStartReloadCacheVerifySource)
	{
		this.onStartReloadCacheVerifySource = onStartReloadCacheVerifySource;
	}
	
	
	public boolean isDebugLog()
	{
		return this.debugLog;
	}
	
	
	public void setDebugLog(boolean value)
	{
		this.debugLog = value;
	}
	
}
