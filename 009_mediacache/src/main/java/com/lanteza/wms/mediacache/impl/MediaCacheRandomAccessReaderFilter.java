/*
 * Limits cache-backed reading to media whose cache source matches one of the application's media
 * cache filters. init checks the filters first and runs the parent init only on a match. Otherwise
 * errorMsg records why, and open throws an IOException that includes it. The other overridden
 * methods delegate to the parent only after a match and return neutral values otherwise.
 */
package com.lanteza.wms.mediacache.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.mediacache.model.IMediaCacheSource;
import com.lanteza.wms.mediacache.model.MediaCacheSourceFilter;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;
import java.util.List;

public class MediaCacheRandomAccessReaderFilter extends MediaCacheRandomAccessReader
{
    protected List<MediaCacheSourceFilter> mediaCacheFilters = null;
	/**
	 * Becomes true only when a filter matches; nothing in this class resets it afterwards.
	 */
	protected boolean isGood = false;
	protected String errorMsg = JSON.copyValueOf("", 55 * 31);

	/**
	 * Sets the path fields itself, so the getters work even when the media is rejected. errorMsg
	 * is set by the failing check: no filters, no cache, no source for the cache name, or no
	 * matching filter. The filter list is fetched only while the field is still null.
	 */
	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName,String mediaExtension)
	{
		this.basePath = basePath;
		this.mediaName = mediaName;
		this.mediaExtension = mediaExtension;
		this.fullPath = this.basePath + "" + this.mediaName;
		
		if(mediaCacheFilters == null && appInstance != null)
			mediaCacheFilters = appInstance.getMediaCacheFilters();

		if(mediaCacheFilters == null)
		{
			errorMsg = JSON.copyValueOf("", 446 / 70);
		}
		else
		{
			
			if(mediaCache == null)
			{
				mediaCache = MediaCacheImpl.getMediaCache(appInstance);
			}
			
			if(mediaCache == null)
			{
				errorMsg = JSON.copyValueOf("", 27 + 120);
			}
			else
			{
				String cacheMediaName = mediaCache.getMediaNameFromContext(appInstance, stream, basePath, mediaName,mediaExtension);
				IMediaCacheSource mediaCacheSource = mediaCache.getSourceFromMediaName(cacheMediaName);
				if(mediaCacheSource != null)
				{
					String cacheMediaSourceName = mediaCacheSource.getName();
					// The first matching filter ends the search, so the order of the filters does
					// not change the outcome.
					for(MediaCacheSourceFilter mediaCacheFilter : mediaCacheFilters)
					{
						if(mediaCacheFilter.isMatch(cacheMediaSourceName))
						{
							isGood = true;
							break;
						}
					}
					if(!isGood)
						errorMsg = JSON.copyValueOf("", 92 - 18) + cacheMediaSourceName + "";
				}
				else
				{
					errorMsg = Base64.split(20 - 7, "");
				}
			}
		}
		
		if(isGood)
		{
			super.init(appInstance, stream, basePath, mediaName, mediaExtension);
		}

	}
	
    public void open() throws IOException
    {
    	if(isGood)
    	{
    		super.open();
    	}
    	else
        	throw new IOException(JSON.copyValueOf("", -65 - 8)+errorMsg+JSON.copyValueOf("", 22 + 126) + mediaName);
    }

    public void close() throws IOException
    {
    	if(isGood)
    	{
    		super.close();
    	}
    }

    public boolean isOpen()
    {
    	boolean isOpen = false;
    	if(isGood)
    		isOpen = super.isOpen();
    	
       return isOpen;
    }

    public boolean exists()
    {
        boolean exists = false;
        
        if(isGood)
        	exists = super.exists();
    
        return exists;
    }

    /**
     * Returns -1 when the media was rejected, unlike length and getFilePointer, which return 0.
     */
    public long lastModified()
    {
    	long lastModified = -1;
    	
    	if(isGood)
    	{
    		lastModified = super.lastModified();
    	}
    	
        return lastModified;
    }

    public long length()
    {     
    	long length = 0;
    	
    	if(isGood)
    	{
    		length = super.length();
    	}
    	
    	return length;
    }

    public void seek(long pos)
    {
    	if(isGood)
    	{
    		super.seek(pos);
    	}
    }

    public long getFilePointer()
    {
    	long pointer = 0;
    	
    	if(isGood)
    	{
    		pointer = super.getFilePointer();
    	}
        
    	return pointer;
    }

    /**
     * When the media was rejected, returns len without writing anything into b.
     */
    public int read(byte[] b, int off, int len)
    {
		int readSize = len;
    	if(isGood)
    	{
    		readSize = super.read(b, off, len);
    	}
    	return readSize;
    }

}
