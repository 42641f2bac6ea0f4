/*
 * Shared state for readers: init stores the three names, seek and getFilePointer write and read
 * one position field, and subclasses supply open, close, isOpen and read. The base never moves pos
 * itself, so getFilePointer changes only through seek or a subclass updating pos.
 */
package com.lanteza.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;

public abstract class RandomAccessReaderBase implements IRandomAccessReader
{
	protected String basePath = "";
	protected String mediaName = "";
	protected String mediaExtension = "";
	protected long pos = 0;
	protected int direction = 1;

	/**
	 * appInstance and stream are accepted but not stored here.
	 */
	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName, String mediaExtension)
	{
		this.basePath = basePath;
		this.mediaName = mediaName;
		this.mediaExtension = mediaExtension;
	}

	public abstract void open() throws IOException;

	public abstract void close() throws IOException;

	public abstract boolean isOpen();

	public abstract int read(byte[] buf, int off, int len);

	public long getFilePointer()
	{
		return pos;
	}

	public void seek(long pos)
	{
		this.pos = pos;
	}

	/**
	 * direction defaults to 1; the base only stores it.
	 */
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

	public String getPath()
	{
		// Joins base path and name with a slash and leaves out the extension, e.g. "/media" and
		// "clip" give "/media/clip".
		return basePath + "/" + mediaName;
	}
}
