/*
 * Keeps a stream's size and duration and splits its name into a base name and an extension.
 */
package com.lanteza.wms.httpstreamer.model;

public class HTTPStreamerFileInfo
{
	private String fileName = null;
	private String fileExt = null;
	private long fileSize = 0;
	private double fileLength = 0;

	public HTTPStreamerFileInfo(String streamName, long fileSize, double fileLength)
	{
		this.fileSize = fileSize;
		this.fileLength = fileLength;
		if (streamName != null)
		{
			String name = streamName;
			// Both slash kinds count, so vod/a\b.mp4 keeps b.mp4.
			int slash = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
			if (slash >= 0)
				name = name.substring(slash + 1);
			int dot = name.lastIndexOf('.');
			// The test is dot > 0, so a name starting with a dot, such as .cfg, stays whole with
			// no extension; clip.mp4 gives clip and mp4.
			this.fileName = dot > 0 ? name.substring(0, dot) : name;
			this.fileExt = dot > 0 ? name.substring(dot + 1) : null;
		}
	}

	public String getFileName()
	{
		return fileName;
	}

	public String getFileExt()
	{
		return fileExt;
	}

	public long getFileSize()
	{
		return fileSize;
	}

	// duration in seconds
	public double getFileLength()
	{
		return fileLength;
	}
}
