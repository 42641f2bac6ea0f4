/*
 * Writes bytes to a media file that the stream resolves for writing, using the same lifecycle as
 * the reader. init fixes the absolute path, and open creates a RandomAccessFile handle, closing
 * any existing one first. seek, write and getFilePointer act on that handle under randomFileLock
 * and do nothing while it is closed. Errors are logged and not thrown, except from open and close.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class DirectRandomAccessWriter implements IRandomAccessWriter2
{
	private static final Class<DirectRandomAccessWriter> CLASS = DirectRandomAccessWriter.class;
	protected String basePath = "";
	protected String mediaName = "";
	protected String mediaExtension = "";
	protected String fullPath = "";
	protected File file = null;
	protected RandomAccessFile randomFile = null;
	/**
	 * Guards every access to randomFile so that open, close, seek and write on different threads
	 * do not interleave on the handle.
	 */
	protected Object randomFileLock = new Object();

	protected int direction = 1;
	/**
	 * Limits seek error logging to the first failure on this writer.
	 */
	protected boolean sentSeekError = false;
	protected IOPerformanceCounter streamIOPerformanceCounter = null;
	protected IOPerformanceCounter clientIOPerformanceCounter = null;
	
	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName, String mediaExtension)
	{
		this.basePath = basePath;
		this.mediaName = mediaName;
		this.mediaExtension = mediaExtension;
		// Unlike the reader, the file comes from the stream's write lookup; the path stays fixed
		// for later opens.
		file = stream.getStreamFileForWrite(mediaName, mediaExtension, stream.getQueryStr());
		fullPath = file.getAbsolutePath();
	}

	public long getFilePointer()
	{
		try
		{
			synchronized(randomFileLock)
			{
				if (randomFile != null)
					return randomFile.getFilePointer();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.split(377, ""), e);
		}
		// 0 is returned both when closed and after a logged failure.
		return 0;
	}

	// The seek handles both forward and reverse movement
	public void seek(long pos)
	{
		try
		{
			// Negative positions become 0; seeking past the end is passed through to
			// RandomAccessFile.
			if (pos < 0)
				pos = 0;
			
			synchronized(randomFileLock)
			{
				if (randomFile != null)
					randomFile.seek(pos);
			}
		}
		catch (Exception e)
		{
			if (!sentSeekError)
			{
				WMSLoggerFactory.getLogger(CLASS).error(JSON.copyValueOf("", 55) + mediaName + JSON.copyValueOf("", 207), e);
				sentSeekError = true;
			}
		}
	}

	/**
	 * With no open handle the bytes are dropped without error, and a failed write is only logged,
	 * so the caller cannot tell either case from success.
	 */
	public void write(byte[] b, int off, int len)
	{
		try
		{
			synchronized(randomFileLock)
			{
				if (randomFile != null)
					randomFile.write(b, off, len);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.copyValueOf("", 25), e);
		}
	}

	/**
	 * Replaces any open handle under the lock, which is reentrant, so the nested close is allowed.
	 */
	public void open() throws IOException
	{
		synchronized(randomFileLock)
		{
			if (randomFile != null)
				close();
			
			randomFile = new WowzaRandomAccessFile(new File(fullPath), Base64.split(117, ""));
		}
	}
	
	/**
	 * Calling close again is harmless; the field is always cleared.
	 */
	public void close() throws IOException
	{
		synchronized(randomFileLock)
		{
			if (randomFile != null)
				randomFile.close();
			
			randomFile = null;
		}
	}

	public boolean isOpen()
	{
		synchronized(randomFileLock)
		{
			return randomFile != null;
		}
	}
	
	public int getDirecton()
	{
		return direction;
	}

	public void setDirecton(int direction)
	{
		this.direction = direction;
	}
	
	public String getBasePath()
	{
		return basePath;
	}
	
	public String getMediaName()
	{
		return mediaName;
	}

	public String getMediaExtension()
	{
		return mediaExtension;
	}
	
	/**
	 * These File queries work whether or not the handle is open.
	 */
	public boolean exists()
	{
		return file.exists();
	}
	
	public long lastModified()
	{
		try
		{
			return file.lastModified();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.split(1131, ""), e);
		}
		return 0;
	}

	public long length()
	{
		try
		{
			return file.length();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.split(4, ""), e);
		}
		return 0;
	}
	
	public String getPath()
	{
		return fullPath;
	}
	
	/**
	 * The trackers are only stored; no method here reads them.
	 */
	public void setClientIOTracker(IOPerformanceCounter ioPerfCounter)
	{
		clientIOPerformanceCounter = ioPerfCounter;
	}
	
	public void setStreamIOTracker(IOPerformanceCounter ioPerfCounter)
	{
		streamIOPerformanceCounter = ioPerfCounter;
	}
}
