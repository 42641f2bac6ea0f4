/*
 * Adapts a media-cache reader to the random-access reader interface. init resolves the cache media
 * name from the application context, acquires a cache reader and records its length. open
 * reacquires a reader if needed and fails unless the cached item exists. Reads are clamped to the
 * recorded length, forwarded to the cache reader, and counted into the optional stream and client
 * I/O counters. close releases the cache reader back to the cache.
 */
package com.lanteza.wms.mediacache.impl;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.io.ITrackRandomAccessReaderPerformance;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.mediacache.model.IMediaCacheItem;
import com.lanteza.wms.mediacache.model.IMediaCacheReader;
import com.lanteza.wms.mediacache.model.MediaCache;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;

public class MediaCacheRandomAccessReader implements IRandomAccessReader, ITrackRandomAccessReaderPerformance
{
    private IOPerformanceCounter streamIOTracker = null;
    private IOPerformanceCounter clientIOTracker = null;

    protected String basePath = "";
    protected String mediaName = "";
    protected String mediaExtension = "";
    protected String fullPath = "";
    protected int direction = 1;

    protected MediaCache mediaCache = null;

    private IMediaCacheItem mediaCacheItem = null;
    private IMediaCacheReader mediaCacheReader = null;
    
    private boolean isOpen = false;
    /**
     * Length captured when the reader was acquired. read never goes past it, even if the reader
     * later reports a different length.
     */
    private long readLength = 0;
	private String cacheMediaName = null;

	/**
	 * The media cache is looked up only while the field is still null. Without a cache, nothing is
	 * acquired and open later throws.
	 */
	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName,String mediaExtension)
	{
		this.basePath = basePath;
		this.mediaName = mediaName;
		this.mediaExtension = mediaExtension;
		this.fullPath = this.basePath + "" + this.mediaName;
		
		if(mediaCache == null)
		{
			mediaCache = MediaCacheImpl.getMediaCache(appInstance);
		}
		
		if(mediaCache != null)
		{
			cacheMediaName = mediaCache.getMediaNameFromContext(appInstance, stream, basePath, mediaName,mediaExtension);
			acquireCacheReader();
		}
	}
	
	/**
	 * Does nothing until a cache media name is known. Item and reader stay null when the cache
	 * returns no reader.
	 */
	private final void acquireCacheReader()
	{
		if(cacheMediaName != null)
		{
			mediaCacheReader = mediaCache.acquireReader(cacheMediaName);
			if(mediaCacheReader != null)
			{
				mediaCacheItem = mediaCacheReader.getMediaCacheItem();
				readLength = mediaCacheReader.length();
			}
		}
	}
	
    /**
     * A closed instance can be reopened here by acquiring a new reader. Throws IOException when
     * the item is missing or does not exist, and isOpen then stays false.
     */
    public void open() throws IOException
    {
    	if(mediaCacheItem == null || mediaCacheReader == null)
    	{
    		acquireCacheReader();
    	}
    	
    	if(mediaCacheItem == null)
    		throw new IOException(JSON.copyValueOf("", 41 * 49) + mediaName);
    	
    	if(!mediaCacheItem.exists())
    		throw new IOException(JSON.copyValueOf("", 43 * 13) + mediaName);
    	
    	isOpen = true;
    }

    /**
     * Releases the reader only when both item and reader are set. Afterwards exists() reports
     * false until open acquires a reader again.
     */
    public void close() throws IOException
    {
        if(mediaCacheItem != null && mediaCacheReader != null)
	        mediaCache.releaseReader(mediaCacheReader);

        mediaCacheItem = null;
        mediaCacheReader = null;

        isOpen = false;
    }

    public boolean isOpen()
    {
       return isOpen;
    }

    public boolean exists()
    {
        return mediaCacheReader != null;
    }

    public String getBasePath()
    {
        return basePath;
    }

    public int getDirecton()
    {
       return direction;
    }
    
    public void setDirecton(int direction)
    {
        this.direction = direction;
    }

    public String getMediaExtension()
    {
        return mediaExtension;
    }

    public String getMediaName()
    {
        return mediaName;
    }

	public String getPath()
	{
		return fullPath;
	}

    public long lastModified()
    {
    	long lastModified = 0;
    	
    	if(mediaCacheReader != null)
    	{
        	lastModified = mediaCacheReader.lastModified();
    	}
    	
        return lastModified;
    }

    public long length()
    {     
    	long length = 0;
    	if(mediaCacheReader != null)
    	{
    		length = mediaCacheReader.length();
    	}
    	return length;
    }

    public void seek(long pos)
    {
        if(pos < 0)
        	pos = 0;

        if(mediaCacheReader != null)
        	mediaCacheReader.seek(pos);
    }

    public long getFilePointer()
    {
    	long pointer = 0;
    	
    	if(mediaCacheReader != null)
    	{
        	pointer = mediaCacheReader.getFilePointer();
    	}
        
    	return pointer;
    }

    /**
     * Returns 0 when not open, when there is no reader, or when the pointer has reached
     * readLength. For example, with readLength 1000, pointer 950 and len 100, len becomes 50 and
     * at most 50 bytes are read. The counters receive the size the cache reader returns.
     */
    public int read(byte[] b, int off, int len)
    {
        if(!isOpen())
        	return 0;

		int readSize = 0;
		if(mediaCacheReader != null)
		{
			// clamp the read to the length known when the reader was acquired
			if(mediaCacheReader.getFilePointer()+len > readLength)
			{
				len = (int)(readLength - mediaCacheReader.getFilePointer());
			}
			
			if(len > 0)
			{
		    	readSize = mediaCacheReader.read(b, off, len);
				if (streamIOTracker != null)
					streamIOTracker.incrementFileIn(readSize);
				if (clientIOTracker != null)
					clientIOTracker.incrementFileIn(readSize);
			}
		}
    	return readSize;
    }

    public void setClientIOTracker(IOPerformanceCounter ioPerformanceCounter)
    {
        clientIOTracker = ioPerformanceCounter;
    }

    public void setStreamIOTracker(IOPerformanceCounter ioPerformanceCounter)
    {
        streamIOTracker = ioPerformanceCounter;
    }

}
