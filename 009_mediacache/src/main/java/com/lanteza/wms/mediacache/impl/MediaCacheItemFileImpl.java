/*
 * Serves media-cache reads from a file on disk. init builds the file path from the source's prefix
 * and source path, opens the file once to record its length, last-modified time and existence, and
 * then closes it. Each acquired reader gets its own ReaderData, which holds a file handle opened
 * on first use and guarded by that reader's own lock. read opens the handle when needed, retries
 * short reads up to readRetries times, and closes the handle afterwards only once the reader has
 * been released. MediaCache.openFileCount is raised and lowered as ReaderData opens and closes
 * handles.
 */
package com.lanteza.wms.mediacache.impl;

import com.lanteza.io.WowzaRandomAccessFile;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacache.model.IMediaCacheItem;
import com.lanteza.wms.mediacache.model.IMediaCacheReader;
import com.lanteza.wms.mediacache.model.IMediaCacheSource;
import com.lanteza.wms.mediacache.model.IMediaCacheStoreItem;
import com.lanteza.wms.mediacache.model.MediaCache;
import com.lanteza.wms.mediacache.model.MediaCacheItemBase;
import com.lanteza.wms.mediacache.model.MediaCacheReadContext;
import com.lanteza.wms.mediacache.model.MediaCacheReadResult;

import java.io.File;
import java.io.RandomAccessFile;

public class MediaCacheItemFileImpl extends MediaCacheItemBase implements IMediaCacheItem
{
	private String mediaPath = null;
	private boolean fileExists = false;
	/**
	 * Number of read attempts per request. init may replace it with a source property, and 3 stays
	 * the default when the source has no properties.
	 */
	private int readRetries = 3;
	
	/**
	 * Per-reader file state, stored as the reader's opaque object. Its methods synchronize on
	 * mediaLock, so one reader's opens, reads and closes run one at a time, while other readers
	 * use separate handles.
	 */
	class ReaderData
	{
		public RandomAccessFile mediaFile = null;
		public Object mediaLock = new Object();
		/**
		 * Set by close(). Once it is true, each later read closes its handle through closeIfClose,
		 * so a read after release reopens the file and then closes it again.
		 */
		public boolean isClose = false;
		
		public boolean isOpen()
		{
			boolean isOpen = false;
			synchronized(mediaLock)
			{
				isOpen = (mediaFile != null);
			}
			return isOpen;
		}
		
		public Object getLock()
		{
			return mediaLock;
		}
		
		/**
		 * Builds the path the same way init does. When the source path is non-empty, it replaces
		 * the first prefix.length() characters of mediaPath. For example, prefix "cache/", source
		 * path "/data/" and mediaPath "cache/a.mp4" give "/data/a.mp4". Sources that are not
		 * MediaCacheSourceBasic use an empty prefix, so the whole mediaPath is appended to the
		 * source path.
		 */
		public File getFile()
		{
			File f = null;
			
			IMediaCacheSource mediaCacheSource = getMediaCacheSource();
			MediaCacheSourceBasic mediaCacheSourceBasic = null;
			if (mediaCacheSource instanceof MediaCacheSourceBasic)
				mediaCacheSourceBasic = (MediaCacheSourceBasic)mediaCacheSource;
			String sourcePath = mediaCacheSource.getSourcePath();
			String prefix = mediaCacheSourceBasic == null ? "" : mediaCacheSourceBasic.getPrefix();
			String actualMediaPath = mediaPath;
			if (sourcePath != null && sourcePath.length() > 0)
				actualMediaPath = sourcePath + mediaPath.substring(prefix.length());

			f = new File(actualMediaPath);
			
			return f;
		}

		/**
		 * Closes any handle already open first, so each ReaderData holds at most one counted
		 * handle. If opening fails, the error is logged and mediaFile stays null, which callers
		 * detect through isOpen.
		 */
		public void open(File f)
		{
			WMSLoggerFactory.getLogger(null).debug(JSON.copyValueOf("", 1350 / 222)+f.getAbsolutePath());
			synchronized(mediaLock)
			{
				if (mediaFile != null)
				{
					closeInternal();
				}
				
				try
				{
					mediaFile = new WowzaRandomAccessFile(f, "");
					MediaCache.openFileCount.incrementAndGet();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(Base64.split(51 * 55, "")+f+Base64.split(41 * 19, ""), e);
				}
			}
		}
		
		/**
		 * The open-file count drops only when close succeeds. mediaFile is cleared even if close
		 * throws, so the close is not attempted again.
		 */
		public void closeInternal()
		{
			synchronized(mediaLock)
			{
				if (mediaFile != null)
				{
					try
					{
						mediaFile.close();
						MediaCache.openFileCount.decrementAndGet();
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(null).error(JSON.copyValueOf("", 37 * 23), e);
					}
				}
				mediaFile = null;
			}
			
		}
		
		public void close()
		{
			synchronized(mediaLock)
			{
				closeInternal();
				isClose = true;
			}
			
		}
		
		// closes the file only after close() has been requested
		public void closeIfClose()
		{
			synchronized(mediaLock)
			{
				if(isClose)
					closeInternal();
			}
		}
		
		/**
		 * Seeks to start, then loops because one read may return fewer bytes than asked. It stops
		 * at end of file, on an exception (treated as -1), or once len bytes are in. For example,
		 * a 100-byte request served as 60 and then 40 returns 100. It returns 0 when no handle is
		 * open or the seek fails.
		 */
		public long read(long start, byte[] buf, long offset, long len)
		{
			long readTotal = 0L;
			int readLen = (int)len;
			int read = 0;
			
			synchronized(mediaLock)
			{
				if (mediaFile != null)
				{
					try
					{
						mediaFile.seek(start);
					}
					catch(Exception e)
					{
						return readTotal;
					}
					while (true)
					{
						try
						{
							read = mediaFile.read(buf, (int)(offset+readTotal), readLen);
						}
						catch(Exception e)
						{
							read = -1;
						}
						if (read <= 0)
							break;
						readTotal += read;
						readLen -= read;
						if (readLen <= 0)
							break;
					}
				}
			}
			return readTotal;
		}
	}
	
	/**
	 * The handle opened here only tests that the file can be opened and is closed before
	 * returning; reads open their own handles. Returns false when the file can't be opened (length
	 * and lastModified then stay -1) or when the base init fails.
	 */
	public boolean init(String mediaPath, IMediaCacheStoreItem mediaCacheStoreItem)
	{
		this.mediaPath = mediaPath;
		
		IMediaCacheSource mediaCacheSource = getMediaCacheSource();
		MediaCacheSourceBasic mediaCacheSourceBasic = null;
		if (mediaCacheSource instanceof MediaCacheSourceBasic)
			mediaCacheSourceBasic = (MediaCacheSourceBasic)mediaCacheSource;

		WMSProperties properties = mediaCacheSource.getProperties();
		if(properties != null)
			readRetries = properties.getPropertyInt(Base64.split(663 / 154, ""), readRetries);

		String sourcePath = mediaCacheSource.getSourcePath();
		String prefix = mediaCacheSourceBasic == null ? "" : mediaCacheSourceBasic.getPrefix();
		String fullpath = mediaPath;
		if (sourcePath != null && sourcePath.length() > 0)
			fullpath = sourcePath + mediaPath.substring(prefix.length());

		WMSLoggerFactory.getLogger(null).debug(Base64.split(13 + 24, "")+fullpath);
		
		File f = new File(fullpath);
		
		RandomAccessFile mediaFile = null;
		try
		{
			mediaFile = new WowzaRandomAccessFile(f, "");
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.split(249 / 49, "")+f+Base64.split(935 / 170, ""), e);
		}
		
		length = -1L;
		lastModified = -1L;
		
		if (mediaFile != null)
		{
			length = f.length();
			lastModified = f.lastModified();
			fileExists = true;
		}
		
		if (mediaFile != null)
		{
			try { mediaFile.close(); }
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(JSON.copyValueOf("", 116 / 36)+f+Base64.split(50 - 15, ""), e);
			}		
		}
		
        if (!super.init(mediaPath, mediaCacheStoreItem))
            return false;
        
		if (mediaFile == null)
			return false;
		
		return true;
	}

	public boolean exists()
	{
		return fileExists;
	}
	
	/**
	 * Each reader starts with a fresh ReaderData and no open handle; the first read opens the
	 * file.
	 */
	public IMediaCacheReader acquireReader()
	{
		IMediaCacheReader mediaCacheReader = super.acquireReader();
		
		// attach per-reader file state
		ReaderData readerData = new ReaderData();
		mediaCacheReader.setOpaqueObject(readerData);
		return mediaCacheReader;
	}
	
	/**
	 * Marks the reader's ReaderData closed and closes its handle before the base release runs. A
	 * reader without ReaderData goes straight to the base release.
	 */
	public boolean releaseReader(IMediaCacheReader inMediaCacheReader)
	{
		// get Reader Data
		ReaderData readerData = (ReaderData)inMediaCacheReader.getOpaqueObject();
		if(readerData != null)
			readerData.close();
		
		return super.releaseReader(inMediaCacheReader);
	}
	
	/**
	 * Allocates exactly len bytes, but result.len may be smaller after a short read, or -1 when no
	 * reader state is available. Only the first result.len bytes are meaningful.
	 */
	public MediaCacheReadResult read(MediaCacheReadContext readContext, long pos, long len)
	{
		MediaCacheReadResult result = new MediaCacheReadResult();

		result.buffer = new byte[(int)len];
		result.len = read(readContext,pos,result.buffer,0,len);
		
		return result;
	}
	/**
	 * Returns -1 when the context has no reader, reader data or file, or when an exception
	 * escapes; otherwise it returns the bytes read, which can be fewer than len. The reader lock
	 * is held across open, retries and closeIfClose, so a concurrent release cannot close the
	 * handle in the middle of a read.
	 */
	public long read(MediaCacheReadContext readContext, long pos, byte[] buf, long offset, long len)
	{
		long readLen = -1;

		try
		{

			long readTotal = 0L;

			IMediaCacheReader mediaCacheReader = readContext.getReader();
			if (mediaCacheReader != null)
			{
				ReaderData readerData = (ReaderData)mediaCacheReader.getOpaqueObject();
				if(readerData != null)
				{
					File f = readerData.getFile();
					if(f != null)
					{
						synchronized(readerData.getLock())
						{
							if(!readerData.isOpen())
							{
								readerData.open(f);
							}

							if(readerData.isOpen())
							{
								// Each attempt restarts at pos and rewrites the buffer from
								// offset, so readTotal holds only the last attempt's count. For
								// example, with readRetries 3 and a request running 10 bytes past
								// end of file, all three attempts run and the last short count is
								// returned.
								for(int i=0;i<readRetries;i++)
								{
									try
									{
										readTotal = readerData.read(pos, buf, offset, len);
									}
									catch (Exception e)
									{
										WMSLoggerFactory.getLogger(null).error(Base64.split(40 - 62, "")+mediaPath+Base64.split(42 - -37, "")+pos+Base64.split(107 - 29, "")+len+Base64.split(63 - -56, "")+i+JSON.copyValueOf("", -48 - 3)+e.toString());
									}
									if(readTotal >= len)
									{
										break;
									}
								}
							}

							readerData.closeIfClose();
							readLen = readTotal;
						}
					}
					
				}
	
			}

		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.split(987 / 250, "")+mediaPath+JSON.copyValueOf("", 11 - -23), e);
		}
		
		return readLen;
	}
	
}
