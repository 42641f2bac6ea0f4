package com.lanteza.wms.dvr.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrTextReader;
import com.lanteza.wms.stream.IMediaStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

/**
 * Reads a DVR manifest (UTF-8 text) from the store's file system.
 */
public class DvrFileTextReader implements IDvrTextReader
{
	private IDvrFileSystem fileSystem = null;
	private String mediaName = null;
	private Reader reader = null;

	@Override
	public void init(IApplicationInstance appInstance, IMediaStream stream, IDvrFileSystem dvrFileSystem, String mediaName)
	{
		this.fileSystem = dvrFileSystem;
		this.mediaName = mediaName;
	}

	@Override
	public boolean exists()
	{
		return fileSystem.exists(mediaName);
	}

	@Override
	public void open() throws IOException
	{
		reader = new InputStreamReader(new FileInputStream(new File(fileSystem.getAbsolutePath(mediaName))), StandardCharsets.UTF_8);
	}

	// the file's size in bytes: at least the number of characters it holds
	@Override
	public long length()
	{
		return fileSystem.getSize(mediaName);
	}

	// reads until len characters are read or the text ends
	@Override
	public int read(char[] buffer, int offset, int len) throws IOException
	{
		int total = 0;
		while (total < len)
		{
			int read = reader.read(buffer, offset + total, len - total);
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
			if (reader != null)
				reader.close();
		}
		catch (IOException e)
		{
		}
		reader = null;
	}
}
