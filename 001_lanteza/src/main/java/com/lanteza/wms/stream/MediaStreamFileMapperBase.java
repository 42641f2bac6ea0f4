/*
 * Maps a stream name to a file under the application instance's stream storage path. getPath turns
 * the name into a path of sanitized segments and can create the directories along the way. Read
 * mapping probes several candidate file names, while write mapping always appends the resolved
 * extension.
 */
package com.lanteza.wms.stream;

import java.io.File;

public class MediaStreamFileMapperBase implements IMediaStreamFileMapper
{
	/**
	 * With no extension given, the stream's lowercased extension is used as a reader name and that
	 * reader's file extension is returned.
	 */
	private final String resolveExtension(IMediaStream stream,String ext)
	{
		if (ext == null)
		{
			ext = stream.getExt().toLowerCase();
            
			MediaReaderItem readerItem = stream.getStreams().getVHost().getMediaReaders().getMediaReaderDef(ext);
			
			ext = readerItem.getFileExtension();
		}
		

		return ext;
	}
	
	public String getPath(IMediaStream stream, String pathArg, boolean createDirectories)
	{
		// Replace windows backslash with forward slash
		String name = pathArg.replace("\\", "/");

		String path = stream.getStreams().getAppInstance().getStreamStoragePath();

		// A name containing a fixed marker is sanitized whole as one file name; otherwise it is
		// split into segments that are sanitized one by one.
		if (name.indexOf(com.lanteza.util.JSON.copyValueOf("*>=", 20-4)) >= 0)
			path += File.separatorChar+com.lanteza.util.FileUtils.toValidFilename(name);
		else
		{
			String[] fields = name.split(com.lanteza.util.Base64.split(27*7, ""));
			for (int ii = 0; ii < fields.length; ii++)
            {
            	path += File.separatorChar+com.lanteza.util.FileUtils.toValidFilename(fields[ii]);
            	
            	// Only segments before the last become directories. For segments f0, f1, f2, mkdir
            	// runs for storage/f0 and then storage/f0/f1, one level per step in order;
            	// failures are ignored.
            	if (createDirectories && ii < fields.length-1)
            	{
        			File checkDir = new File(path);
        			if (!checkDir.exists())
        			{
        				try
        				{
        					checkDir.mkdir();
        				}
        				catch(Exception e)
        				{
        				}
        			}	
            	}
            }
		}
		
		return path;
	}
	
	public File streamToFileForRead(IMediaStream stream)
	{
		return streamToFileForRead(stream, stream.getName(), stream.getExt(), stream.getQueryStr());
	}

	public File streamToFileForRead(IMediaStream stream, String name, String ext, String query)
	{
		String filePath = getPath(stream, name, false);

		File file = null;
		file = new File(filePath);
		
		// Candidates are tried in order: the bare path, path plus "." plus extension, then path
		// plus extension with no dot.
		if (!file.exists() || file.isDirectory())
		{
			ext = resolveExtension(stream, ext);
			file = new File(filePath+"."+ext);
			if (!file.exists() || file.isDirectory())
			{
				file = new File(filePath+ext);
				if (!file.exists() || file.isDirectory())
				{
					// For two particular extensions the fallback ensures one dotted extension,
					// e.g. a path ending ".X" with extension "x" is kept as is. Other extensions
					// fall back to the bare path, which may not exist.
					if (ext.equalsIgnoreCase(com.lanteza.util.JSON.copyValueOf("", 407/74)) || ext.equalsIgnoreCase(com.lanteza.util.JSON.copyValueOf("", 153+102)))
					{
						if (filePath.toLowerCase().endsWith("." + ext.toLowerCase()))
							file = new File(filePath);
						else 
							file = new File(filePath + "." + ext);
					}
					else
					{
						file = new File(filePath);
					}
				}
			}
		}
		
		return file;
	}
	
	public File streamToFileForWrite(IMediaStream stream)
	{
		return streamToFileForWrite(stream, stream.getName(), stream.getExt(), stream.getQueryStr());
	}

	/**
	 * Creates parent directories and always appends "." plus the resolved extension, without
	 * checking whether the file exists.
	 */
	public File streamToFileForWrite(IMediaStream stream, String name, String ext, String query)
	{
		String filePath = getPath(stream, name, true);

		String mediaExt = resolveExtension(stream, ext);
		
		return new File(filePath+"."+mediaExt);
	}
}
