/*
 * Writes manifest text as UTF-8 to the file at the file system's absolute path for its name. init
 * sets the file system and name, and setAppend chooses between appending and truncating. open
 * applies that choice when it creates the stream, so a setAppend call after open affects only the
 * next open. write passes text to the writer, and close flushes and closes it.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrTextWriter;
import com.lanteza.wms.stream.IMediaStream;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * Writes a DVR manifest (UTF-8 text) to the store's file system, replacing or appending to it.
 */
public class DvrFileTextWriter implements IDvrTextWriter
{
	private IDvrFileSystem fileSystem = null;
	private String mediaName = null;
	/**
	 * False by default, so an open without setAppend replaces the file.
	 */
	private boolean append = false;
	private Writer writer = null;

	@Override
	public void init(IApplicationInstance appInstance, IMediaStream stream, IDvrFileSystem dvrFileSystem, String mediaName)
	{
		this.fileSystem = dvrFileSystem;
		this.mediaName = mediaName;
	}

	@Override
	public void setAppend(boolean append)
	{
		this.append = append;
	}

	@Override
	public void open() throws IOException
	{
		writer = new OutputStreamWriter(new FileOutputStream(fileSystem.getAbsolutePath(mediaName), append), StandardCharsets.UTF_8);
	}

	@Override
	public void write(String text) throws IOException
	{
		writer.write(text);
	}

	@Override
	public void close()
	{
		try
		{
			if (writer != null)
				writer.close();
		}
		catch (IOException e)
		{
			// Cleared before rethrowing, so the writer is dropped even when closing fails; the
			// caller gets an unchecked exception naming the manifest.
			writer = null;
			throw new UncheckedIOException("Failed to close manifest " + mediaName, e);
		}
		writer = null;
	}
}
