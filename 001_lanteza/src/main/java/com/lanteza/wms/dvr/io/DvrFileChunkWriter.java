/*
 * Writes a chunk file at the file system's absolute path for its name. init records the file
 * system and name, and open creates or truncates the file. write passes bytes straight to the
 * stream, and close ends it.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes a DVR chunk to the store's file system.
 */
public class DvrFileChunkWriter implements IDvrChunkWriter
{
	private IDvrFileSystem fileSystem = null;
	private String mediaName = null;
	private OutputStream out = null;

	@Override
	public void init(IApplicationInstance appInstance, IMediaStream stream, IDvrFileSystem dvrFileSystem, String mediaName)
	{
		this.fileSystem = dvrFileSystem;
		this.mediaName = mediaName;
	}

	@Override
	public void open() throws IOException
	{
		out = new FileOutputStream(fileSystem.getAbsolutePath(mediaName));
	}

	@Override
	public void write(byte[] buffer, int offset, int len) throws IOException
	{
		out.write(buffer, offset, len);
	}

	@Override
	public void close()
	{
		try
		{
			if (out != null)
				out.close();
		}
		catch (IOException e)
		{
		}
		// Reset after any close, so a later close does nothing; errors from closing are dropped.
		out = null;
	}
}
