/*
 * Reads bytes from a media file that the stream resolves for reading, through a RandomAccessFile
 * handle that is opened and closed on demand. init fixes the absolute path, and open creates the
 * handle, closing any existing one first. seek, read and getFilePointer then act on that handle
 * under randomFileLock and do nothing, or return 0, while it is closed. Each read adds its byte
 * count to the optional stream and client performance counters and to running totals. Failures are
 * logged and not thrown, except from open and close.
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

public class DirectRandomAccessReader implements IRandomAccessReader, ITrackRandomAccessReaderPerformance
{
	protected String basePath = "";
	protected String mediaName = "";
	protected String mediaExtension = "";
	protected String fullPath = "";
	protected File file = null;
	protected RandomAccessFile randomFile = null;
	/**
	 * Every access to randomFile takes this lock, so a close on one thread cannot swap the handle
	 * out from under a read, seek or pointer query on another.
	 */
	protected Object randomFileLock = new Object();

	protected int direction = 1;
	/**
	 * Set after the first failed seek, so later seek failures on this reader are not logged again.
	 */
	protected boolean sentSeekError = false;
	protected IOPerformanceCounter streamIOPerformanceCounter = null;
	protected IOPerformanceCounter clientIOPerformanceCounter = null;

	/**
	 * readCount counts read calls since the last open or close, which both reset it; readBytes is
	 * never reset and totals bytes over the reader's life.
	 */
	protected long readCount = 0;
	protected long readBytes = 0;
	
	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName, String mediaExtension)
	{
		this.basePath = basePath;
		this.mediaName = mediaName;
		this.mediaExtension = mediaExtension;
		// The stream picks the file from the name, extension and its query string; fullPath is
		// fixed here and reused by every open.
		file = stream.getStreamFileForRead(mediaName, mediaExtension, stream.getQueryStr());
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
			WMSLoggerFactory.getLogger(DirectRandomAccessReader.class).error(Base64.split(-55, ""), e);
		}
		// Returns 0 both when closed and on failure, the same value as a real position at the
		// start of the file.
		return 0;
	}

	// The seek handles both forward and reverse movement
	public void seek(long pos)
	{
		try
		{
			// Negative positions are clamped to the start, so seek(-5) seeks to 0; positions past
			// the end go to RandomAccessFile.seek unchanged.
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
				// The message gets the exception text and, when a stack trace exists, the class,
				// method, file and line of its top frame.
				String traceStr = Base64.split(3233, "");
				Throwable t = e;
				if (t != null)
				{
					StackTraceElement[] sTrace = t.getStackTrace();
					if (sTrace != null && sTrace.length > 0)
						traceStr = sTrace[0].getClassName() + "" + sTrace[0].getMethodName() + "" + sTrace[0].getFileName() + "" + sTrace[0].getLineNumber() + "";

					traceStr = t.toString() + Base64.split(51, "") + traceStr + "";
				}
				
				WMSLoggerFactory.getLogger(DirectRandomAccessReader.class).error(Base64.split(4, "") + mediaName + "" + traceStr + JSON.copyValueOf("", 50), e);
				sentSeekError = true;
			}
		}
	}

	// Returns number of bytes actually read, or 0 if nothing is read
	public int read(byte[] b, int off, int len)
	{
		try
		{
			// Position and length are sampled once under the lock before the loop, so the
			// end-of-file test uses these values even if the file grows meanwhile.
			long curPosition = 0;
			long filesize = 0;
			
			synchronized(randomFileLock)
			{
				if (randomFile != null)
				{
					curPosition = randomFile.getFilePointer();
					filesize = randomFile.length();
				}
			}

			// A closed reader or an empty file returns 0 without touching the counters or totals.
			if (filesize <= 0)
				return 0;

			int len2Read = len;
			int totalRead = 0;
			// Loops until len bytes are read, a read returns nothing, or the end is reached.
			// Example: pointer 90, size 100, len 32, so the first read returns 10, 90+10 is not
			// below 100, and 10 is returned.
			do
			{
				int numRead = 0; 

				// The lock is taken per chunk, so if another thread closes the handle between
				// chunks, numRead stays 0 and the loop ends with what was read so far.
				synchronized(randomFileLock)
				{
					if (randomFile != null)
						numRead = randomFile.read(b, off + totalRead, len2Read);
				}

				if (numRead <= 0)
					break;
					
				totalRead += numRead;
				len2Read -= numRead;
			} while(len2Read > 0 && (curPosition + totalRead) < filesize);
			
			// Counters are incremented even when totalRead is 0.
			if (streamIOPerformanceCounter != null)
				streamIOPerformanceCounter.incrementFileIn(totalRead);

			if (clientIOPerformanceCounter != null)
				clientIOPerformanceCounter.incrementFileIn(totalRead);
			
			readCount++;
			readBytes += totalRead;
			
			return totalRead;
		}
		catch (Exception e)
		{
			// An exception in the loop returns 0 even if some bytes were already copied into b.
			WMSLoggerFactory.getLogger(DirectRandomAccessReader.class).error(JSON.copyValueOf("", 37), e);
		}
		return 0;
	}

	/**
	 * The lock is reentrant, so calling close while holding it is allowed; readCount restarts at 0
	 * for the new handle.
	 */
	public void open() throws IOException
	{
		synchronized(randomFileLock)
		{
			if (randomFile != null)
				close();
			
			randomFile = new WowzaRandomAccessFile(new File(fullPath), "");
			readCount = 0;
		}
	}
	
	/**
	 * Can be called when already closed; it then only clears the field and readCount.
	 */
	public void close() throws IOException
	{
		synchronized(randomFileLock)
		{
			if (randomFile != null)
				randomFile.close();
			
			randomFile = null;
			readCount = 0;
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
	 * exists, lastModified and length query the File from init, not the open handle, so they work
	 * while closed.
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
			WMSLoggerFactory.getLogger(DirectRandomAccessReader.class).error(JSON.copyValueOf("", 24), e);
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
			WMSLoggerFactory.getLogger(DirectRandomAccessReader.class).error(JSON.copyValueOf("", 407), e);
		}
		return 0;
	}
	
	public String getPath()
	{
		return fullPath;
	}
	
	/**
	 * A null counter is allowed; read skips it.
	 */
	public void setClientIOTracker(IOPerformanceCounter ioPerfCounter)
	{
		clientIOPerformanceCounter = ioPerfCounter;
	}
	
	public void setStreamIOTracker(IOPerformanceCounter ioPerfCounter)
	{
		streamIOPerformanceCounter = ioPerfCounter;
	}

	public long getReadCount()
	{
		return readCount;
	}

	public long getReadBytes()
	{
		return readBytes;
	}
	
}
