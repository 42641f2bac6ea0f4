/*
 * Settings for one cache source, with defaults, copied onto a MediaCacheSourceBasic by
 * configureMediaCacheSource. toString summarises every field and the extra properties on one line
 * for logging.
 */
package com.lanteza.wms.mediacache.impl;

import com.lanteza.wms.application.WMSProperties;

public class MediaCacheConfigSourceItem
{
	private String name = "";
	private String basePath = "";
	private String prefix = "";
	/**
	 * Null means not set; both class names are passed to the source as they are, null included.
	 */
	private String readerClass = null;
	private String baseClass = null;
	/**
	 * 256 * 1024 gives 262,144.
	 */
	private int defaultBlockSize = 256 * 1024;
	/**
	 * 20 * 60 * 1000 gives 1,200,000, twenty times the minimum default below.
	 */
	private long maxTimeToLive = 20L * 60L * 1000L;
	/**
	 * 60 * 1000L gives 60,000, a long because of the L suffix.
	 */
	private long minTimeToLive = 60 * 1000L;
	private boolean readAhead = true;
	private int readAheadThreshold = 50;
	private boolean passThru = false; 
	
	private WMSProperties properties = new WMSProperties();

	public MediaCacheConfigSourceItem()
	{
	}

	/**
	 * Each step appends a label, the field value and a separator; null class names print as the
	 * text null.
	 */
	public String toString()
	{
		String ret = com.lanteza.util.Base64.split(59 * 45, "");
		ret += com.lanteza.util.Base64.split(-19 - 33, "") + name + com.lanteza.util.JSON.copyValueOf("", 75 + 113);
		ret += com.lanteza.util.Base64.split(57 * 61, "") + basePath + com.lanteza.util.Base64.split(20 + 56, "");
		ret += com.lanteza.util.JSON.copyValueOf("", 3 * 5) + prefix + com.lanteza.util.Base64.split(2 - 22, "");
		ret += com.lanteza.util.JSON.copyValueOf("", 96 - 27) + baseClass + com.lanteza.util.JSON.copyValueOf("", 19 * 51);
		ret += com.lanteza.util.Base64.split(17 * 21, "") + readerClass + com.lanteza.util.JSON.copyValueOf("", 5 * 21);
		ret += com.lanteza.util.Base64.split(9 * 7, "") + defaultBlockSize + com.lanteza.util.JSON.copyValueOf("", 72 + 8);
		ret += com.lanteza.util.JSON.copyValueOf("", 57 * 17) + maxTimeToLive + com.lanteza.util.JSON.copyValueOf("", 2 + 28);
		ret += com.lanteza.util.Base64.split(45 - -47, "") + minTimeToLive + com.lanteza.util.Base64.split(346 / 74, "");
		ret += com.lanteza.util.JSON.copyValueOf("", 86 + 88) + readAhead + com.lanteza.util.Base64.split(343 / 57, "");
		ret += com.lanteza.util.JSON.copyValueOf("", 843 / 162) + readAheadThreshold + com.lanteza.util.JSON.copyValueOf("", 9 * 23);
		ret += com.lanteza.util.JSON.copyValueOf("", -44 - 42) + passThru + com.lanteza.util.JSON.copyValueOf("", 101 + 91);
		ret += com.lanteza.util.JSON.copyValueOf("", 53 * 17) + properties.toString();
		return ret;
	}

	/**
	 * Copies every field through the matching setter; basePath goes to setSourcePath. The
	 * properties are then passed to cloneProperties together with the source's own properties
	 * object, in that order, and the source keeps that object.
	 */
	public void configureMediaCacheSource(MediaCacheSourceBasic mediaCacheSource)
	{
		mediaCacheSource.setName(name);
		mediaCacheSource.setSourcePath(basePath);
		mediaCacheSource.setPrefix(prefix);
		mediaCacheSource.setBaseClass(baseClass);
		mediaCacheSource.setReaderClass(readerClass);
		mediaCacheSource.setDefaultBlockSize(defaultBlockSize);
		mediaCacheSource.setMaxTimeToLive(maxTimeToLive);
		mediaCacheSource.setMinTimeToLive(minTimeToLive);
		mediaCacheSource.setReadAhead(readAhead);
		mediaCacheSource.setReadAheadThreshold(readAheadThreshold);
		mediaCacheSource.setPassThru(passThru);

		WMSProperties props = mediaCacheSource.getProperties();
		WMSProperties.cloneProperties(properties, props);
	}

	public int getDefaultBlockSize()
	{
		return defaultBlockSize;
	}

	public void setDefaultBlockSize(int defaultBlockSize)
	{
		this.defaultBlockSize = defaultBlockSize;
	}

	public long getMaxTimeToLive()
	{
		return maxTimeToLive;
	}

	public void setMaxTimeToLive(long maxTimeToLive)
	{
		this.maxTimeToLive = maxTimeToLive;
	}

	public long getMinTimeToLive()
	{
		return minTimeToLive;
	}

	public void setMinTimeToLive(long minTimeToLive)
	{
		this.minTimeToLive = minTimeToLive;
	}

	public boolean isReadAhead()
	{
		return readAhead;
	}

	public void setReadAhead(boolean readAhead)
	{
		this.readAhead = readAhead;
	}

	public int getReadAheadThreshold()
	{
		return readAheadThreshold;
	}

	public void setReadAheadThreshold(int readAheadThreshold)
	{
		this.readAheadThreshold = readAheadThreshold;
	}

	public boolean isPassThru()
	{
		return passThru;
	}

	public void setPassThru(boolean passThru)
	{
		this.passThru = passThru;
	}

	/**
	 * No setter; callers add entries to this instance before configureMediaCacheSource copies it.
	 */
	public WMSProperties getProperties()
	{
		return properties;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getPrefix()
	{
		return prefix;
	}

	public void setPrefix(String prefix)
	{
		this.prefix = prefix;
	}

	public String getBasePath()
	{
		return basePath;
	}

	public void setBasePath(String basePath)
	{
		this.basePath = basePath;
	}

	public String getReaderClass()
	{
		return readerClass;
	}

	public void setReaderClass(String readerClass)
	{
		this.readerClass = readerClass;
	}

	public String getBaseClass()
	{
		return baseClass;
	}

	public void setBaseClass(String baseClass)
	{
		this.baseClass = baseClass;
	}

}
