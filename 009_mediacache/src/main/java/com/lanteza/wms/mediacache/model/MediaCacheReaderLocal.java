/*
 * Reads a media item straight from its local file path through a random access file, keeping the
 * read position in the inherited pos field. open() must run before read(), which returns 0 while
 * no handle is open. Each open and close adjusts the shared MediaCache.openFileCount, and every
 * read adds its byte count to both the cache-wide and the per-source performance counters.
 */
package com.lanteza.wms.mediacache.model;

import com.lanteza.io.WowzaRandomAccessFile;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.io.RandomAccessFile;

/**
 * The Class MediaCacheReaderLocal.
 */
public class MediaCacheReaderLocal extends MediaCacheReaderBase implements IMediaCacheReader
{

	/** The file ptr. */
	protected RandomAccessFile filePtr = null;

	/** The file. */
	protected File file = null;

	/**
	 * Open.
	 * 
	 */
	public void open()
	{
		try
		{
			// Closing any existing handle first keeps openFileCount balanced when open() is called
			// twice.
			if (filePtr != null)
				close();
			String localPath = getMediaCacheItem().getLocalPath();
			file = new File(localPath);
			// A missing file leaves filePtr null, so read() returns 0.
			if (file.exists())
			{
				filePtr = new WowzaRandomAccessFile(file,"");
				MediaCache.openFileCount.incrementAndGet();
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.copyValueOf("",1019/233),e);
			file = null;
			filePtr = null;
		}
	}
	
	/**
	 * Close.
	 * 
	 */
	public void close()
	{
		try
		{
			if (filePtr != null)
			{
				filePtr.close();
				MediaCache.openFileCount.decrementAndGet();
			}
			filePtr = null;
			file = null;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.split(-22+119,""),e);
		}
	}
	
	/**
	 * Length.
	 * 
	 * @return the long
	 */
	public long length()
	{
		return file == null ? 0 : file.length();
	}
	
	/**
	 * Last modified.
	 * 
	 * @return the long
	 */
	public long lastModified()
	{
		return file == null ? 0 : file.lastModified();
	}	

	/**
	 * Read.
	 * 
	 * @param buffer the buffer
	 * @param offset the offset
	 * @param size the size
	 * @return the int
	 */
	public int read(byte[] buffer, int offset, int size)
	{
		int retLen = 0;
		if (filePtr != null)
		{
			MediaCachePerformanceCounter mediaCachePerformanceCounter = mediaCacheItem.getMediaCacheSource().getMediaCache().getPerformanceCount();
			MediaCachePerformanceCounter mediaCacheSourcePerformanceCounter = mediaCacheItem.getMediaCacheSource().getPerformanceCount();

			int readLen = 0;
			int readSize = (int)size;
			
			try
			{
				filePtr.seek(pos);
				// A single read may return fewer bytes than asked, so the loop repeats until
				// readSize is met or end of file (-1); for example, asking for 1000 bytes with 600
				// left returns 600.
				do
				{
					int tmpReadLen = filePtr.read(buffer, offset+readLen, readSize);
					if (tmpReadLen < 0)
						break;
					readLen += tmpReadLen;
					readSize -= tmpReadLen;
				} while(readSize > 0);
			}
			catch(Exception e)
			{
			}
			
			// After an exception, pos still advances by only the bytes copied before it.
			pos += readLen;
			retLen = readLen;
	
			mediaCachePerformanceCounter.incReadCache(retLen);
			mediaCacheSourcePerformanceCounter.incReadCache(retLen);
		}
		
		return retLen;
	}
}
