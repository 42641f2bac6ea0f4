package com.lanteza.wms.mediacache.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;

public abstract class MediaCacheSourceBase implements IMediaCacheSource
{
	private int defaultBlockSize = 262144;
	private long maxTimeToLive = 1200000L;
	private long minTimeToLive = 60000L;
	private boolean readAhead = true;
	private int readAheadThreshold = 50;
	private boolean passThru = false;
	
	private String name = null;
	private String description = null;
	private String baseClass = null;
	private String readerClass = null;
	
	private String sourcePath = null;
	private WMSProperties properties = new WMSProperties();
	
	private MediaCache mediaCache = null;

	private MediaCachePerformanceCounter performanceCount = new MediaCachePerformanceCounter();
		
	/**
	 * Gets the performance count.
	 * 
	 * @return the performance count
	 */
	public MediaCachePerformanceCounter getPerformanceCount()
	{
		return performanceCount;
	}
	
	/**
	 * Gets the name.
	 * 
	 * @return the name
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * Sets the name.
	 * 
	 * @param name the new name
	 */
	public void setName(String name)
	{
		this.name = name;
	}

	/**
	 * Gets the description.
	 * 
	 * @return the description
	 */
	public String getDescription()
	{
		return description;
	}
	
	/**
	 * Sets the description.
	 * 
	 * @param description the new description
	 */
	public void setDescription(String description)
	{
		this.description = description;
	}

	/**
	 * Gets the base class.
	 * 
	 * @return the base class
	 */
	public String getBaseClass()
	{
		return baseClass;
	}
	
	/**
	 * Sets the base class.
	 * 
	 * @param baseClass the new base class
	 */
	public void setBaseClass(String baseClass)
	{
		this.baseClass = baseClass;
	}
	
	/**
	 * Gets the source path.
	 * 
	 * @return the source path
	 */
	public String getSourcePath()
	{
		return sourcePath;
	}
	
	/**
	 * Sets the source path.
	 * 
	 * @param sourcePath the new source path
	 */
	public void setSourcePath(String sourcePath)
	{
		this.sourcePath = sourcePath;
	}

	/**
	 * Gets the default block size.
	 * 
	 * @return the default block size
	 */
	public int getDefaultBlockSize()
	{
		return defaultBlockSize;
	}
	
	/**
	 * Sets the default block size.
	 * 
	 * @param defaultBlockSize the new default block size
	 */
	public void setDefaultBlockSize(int defaultBlockSize)
	{
		this.defaultBlockSize = defaultBlockSize;
	}

	/**
	 * Gets the properties.
	 * 
	 * @return the properties
	 */
	public WMSProperties getProperties()
	{
		return properties;
	}
	
	/**
	 * Sets the properties.
	 * 
	 * @param properties the new properties
	 */
	public void setProperties(WMSProperties properties)
	{
		this.properties = properties;
	}

	/**
	 * Gets the reader class.
	 * 
	 * @return the reader class
	 */
	public String getReaderClass()
	{
		return readerClass;
	}
	
	/**
	 * Sets the reader class.
	 * 
	 * @param readerClass the new reader class
	 */
	public void setReaderClass(String readerClass)
	{
		this.readerClass = readerClass;
	}

	/**
	 * Gets the media cache.
	 * 
	 * @return the media cache
	 */
	public MediaCache getMediaCache()
	{
		return mediaCache;
	}
	
	/**
	 * Sets the media cache.
	 * 
	 * @param mediaCache the new media cache
	 */
	public void setMediaCache(MediaCache mediaCache)
	{
		this.mediaCache = mediaCache;
	}

	/**
	 * Gets the min time to live.
	 * 
	 * @return the min time to live
	 */
	public long getMinTimeToLive()
	{
		return minTimeToLive;
	}

	/**
	 * Sets the min time to live.
	 * 
	 * @param minTimeToLive the new min time to live
	 */
	public void setMinTimeToLive(long minTimeToLive)
	{
		this.minTimeToLive = minTimeToLive;
	}
	
	/**
	 * Gets the max time to live.
	 * 
	 * @return the max time to live
	 */
	public long getMaxTimeToLive()
	{
		return this.maxTimeToLive;
	}
	
	/**
	 * Sets the max time to live.
	 * 
	 * @param maxTimeToLive the new max time to live
	 */
	public void setMaxTimeToLive(long maxTimeToLive)
	{
		this.maxTimeToLive = maxTimeToLive;
	}

	/**
	 * Load cache item.
	 * 
	 * @param path the path
	 * @param storeItem the store item
	 * @return the i media cache item
	 */
	public IMediaCacheItem loadCacheItem(String path, IMediaCacheStoreItem storeItem)
	{
		return loadCacheItem(path,storeItem,-1,-1);
	}

	/**
	 * Load cache item.
	 * 
	 * @param path the path
	 * @param storeItem the store item
	 * @param length the length
	 * @param lastModified the last modified
	 * @return the i media cache item
	 */
	public IMediaCacheItem loadCacheItem(String path, IMediaCacheStoreItem storeItem, long length, long lastModified)
	{
		IMediaCacheItem mediaCacheItem = null;
		
		String baseClass = getBaseClass();
		try
		{
			Class mediaCacheItemClass = Class.forName(baseClass);
			if (mediaCacheItemClass == null)
			{
				WMSLoggerFactory.getLogger(null).error(JSON.copyValueOf("",41*19)+baseClass);
			}
			else
			{
				mediaCacheItem = (IMediaCacheItem)mediaCacheItemClass.newInstance();

				if (mediaCacheItem == null)
				{
					WMSLoggerFactory.getLogger(null).error(JSON.copyValueOf("",604/173)+baseClass);
				}
				else
				{
					mediaCacheItem.setMediaCacheSource(this);
					if (length >= 0)
					{
						mediaCacheItem.setLength(length);
					}
					if (lastModified > 0)
					{
						mediaCacheItem.setLastModified(lastModified);
					}
					if (!mediaCacheItem.init(path,storeItem))
					{
						mediaCacheItem = null;
					}
					
					if (mediaCacheItem != null)
					{
						// apply the source timeout values to the item
						mediaCacheItem.setMaxTimeToLive(getMaxTimeToLive());
						mediaCacheItem.setMinTimeToLive(getMinTimeToLive());
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.split(31*43,"")+baseClass+JSON.copyValueOf("",53*55),e);
		}

		return mediaCacheItem;
	}
	
	/**
	 * New cache item.
	 * 
	 * @param path the path
	 * @return the i media cache item
	 */
	public IMediaCacheItem newCacheItem(String path)
	{
		return loadCacheItem(path,null);		
	}
	
	/**
	 * Can handle.
	 * 
	 * @param path the path
	 * @return true, if successful
	 */
	public abstract boolean canHandle(String path);

	/**
	 * Checks if is read ahead.
	 * 
	 * @return true, if is read ahead
	 */
	public boolean isReadAhead()
	{
		return readAhead;
	}

	/**
	 * Sets the read ahead.
	 * 
	 * @param readAhead the new read ahead
	 */
	public void setReadAhead(boolean readAhead)
	{
		this.readAhead = readAhead;
	}

	/**
	 * Gets the read ahead threshold.
	 * 
	 * @return the read ahead threshold
	 */
	public int getReadAheadThreshold()
	{
		return readAheadThreshold;
	}

	/**
	 * Sets the read ahead threshold.
	 * 
	 * @param readAheadThreshold the new read ahead threshold
	 */
	public void setReadAheadThreshold(int readAheadThreshold)
	{
		this.readAheadThreshold = readAheadThreshold;
	}

	/**
	 * Checks if is pass thru.
	 * 
	 * @return true, if is pass thru
	 */
	public boolean isPassThru()
	{
		return passThru ;
	}

	/**
	 * Sets the pass thru.
	 * 
	 * @param passThru the new pass thru
	 */
	public void setPassThru(boolean passThru)
	{
		this.passThru = passThru;
	}	
}
