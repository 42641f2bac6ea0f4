/*
 * Reads a chunk file that is found by name through the store's file system. init records the file
 * system and name, and open makes a read-only RandomAccessFile at the name's absolute path. read
 * fills the buffer and close releases the file. Both open and read rely on init, and read also
 * needs open first.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Reads a stored DVR chunk from the store's file system.
 */
public class DvrFileChunkReader implements IDvrChunkReader
{
	private IDvrFileSystem fileSystem = null;
	private String mediaName = null;
	private RandomAccessFile file = null;

	@Override
	public void init(IApplicationInstance appInstance, IMediaStream stream, IDvrFileSystem dvrFileSystem, String mediaName)
	{
		this.fileSystem = dvrFileSystem;
		this.mediaName = mediaName;
	}

	@Override
	public String getMediaName()
	{
		return mediaName;
	}

	@Override
	public void open() throws IOException
	{
		file = new RandomAccessFile(new File(fileSystem.getAbsolutePath(mediaName)), "r");
	}

	@Override
	public long length()
	{
		try
		{
			// Before open the size comes from the file system, and once open it comes from the
			// file; an I/O failure reports 0.
			return file == null ? fileSystem.getSize(mediaName) : file.length();
		}
		catch (IOException e)
		{
			return 0;
		}
	}

	// reads until len bytes are read or the chunk ends
	@Override
	public int read(byte[] buffer, int offset, int len) throws IOException
	{
		int total = 0;
		while (total < len)
		{
			// One file read may return fewer bytes, so the loop goes on until len bytes or end of
			// file; for example, with len 100, reads of 60 and then -1 return 60.
			int read = file.read(buffer, offset + total, len - total);
			if (read < 0)
				break;
			total += read;
		}
		return total;
	}

	@Override
	public void close()
	{
		try
		{
			if (file != null)
				file.close();
		}
		catch (IOException e)
		{
		}
		// Cleared even after a failed close, so length falls back to the file system and a second
		// close does nothing.
		file = null;
	}
}
