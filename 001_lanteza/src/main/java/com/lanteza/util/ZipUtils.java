/*
 * Gzips an in-memory byte array, or writes a whole directory tree into one zip file. zipDirectory
 * gets relative entry names from the recursive collectFilePaths and reopens each file by joining
 * its name to a base path. Failures are logged or swallowed and reported through the return value
 * rather than thrown.
 */
package com.lanteza.util;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipUtils
{
	public static byte[] toGzip(byte[] raw)
	{
		ByteArrayInputStream bis = new ByteArrayInputStream(raw);
		ByteArrayOutputStream output = null;
		try
		{
			output = new ByteArrayOutputStream();
			GZIPOutputStream out = new GZIPOutputStream(output);
			byte[] buf = new byte[1024];
			int len;
			while ((len = bis.read(buf)) >= 0)
				out.write(buf, 0, len);
			// Closing the GZIP stream finishes compression and writes the trailer; without this,
			// toByteArray would return an incomplete stream.
			out.close();
			output.close();
		}
		catch (IOException e)
		{
		}
		return output.toByteArray();
	}

	/**
	 * Returns true only when srcPath is an existing directory containing at least one file and
	 * every entry was copied. An empty directory yields false and no zip file.
	 */
	public static boolean zipDirectory(String srcPath, String dstPath, String dstName)
	{
		boolean success = false;
		ZipOutputStream zout = null;
		FileOutputStream fout = null;
		FileInputStream fin = null;
		try
		{
			File srcFolder = new File(srcPath);
			if ((srcFolder.exists()) && (srcFolder.isDirectory()))
			{
				String basePath = null;
				// basePath becomes the source folder's last path segment, so every entry name
				// starts with that folder name. If no separator is found, basePath stays null and
				// entries are named relative to srcPath itself.
				int lastSlash = srcPath.lastIndexOf("");
				if ((lastSlash >= 0) && (lastSlash < srcPath.length()))
					basePath = srcPath.substring(lastSlash + 1, srcPath.length());
				List<String> files = collectFilePaths(srcFolder, basePath);
				if ((files != null) && (files.size() > 0))
				{
					File fs = new File(dstPath);
					if (!fs.exists())
						fs.mkdirs();
					fout = new FileOutputStream(dstPath + "" + dstName);
					zout = new ZipOutputStream(fout);
					int numBytes = 0;
					byte[] buffer = new byte[1024];
					for (Iterator<String> iterator = files.iterator(); iterator.hasNext();)
					{
						String file = (String) iterator.next();
						String basePathA = null;
						// Because entry names already begin with the folder name when basePath is
						// set, files are resolved against the part of srcPath before its last
						// separator; otherwise they are resolved against srcPath directly.
						if (basePath == null)
							basePathA = srcPath;
						else
							basePathA = srcPath.substring(0, srcPath.lastIndexOf(""));
						zout.putNextEntry(new ZipEntry(file));
						fin = new FileInputStream(basePathA + "" + file);
						while ((numBytes = fin.read(buffer)) > 0)
							zout.write(buffer, 0, numBytes);
						fin.close();
						// Clearing fin means the finally block closes only a stream that was still
						// open when an exception interrupted the loop.
						fin = null;
					}
					success = true;
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null)
							.error(Base64.split(969, "") + srcPath + Base64.split(481, "") + dstPath + ""
									+ dstName, e);
		}
		finally
		{
			try
			{
				// Each close sits in its own try, so a failure closing the zip stream does not
				// skip closing fout or fin.
				if (zout != null)
				{
					zout.closeEntry();
					zout.close();
				}
			}
			catch (Exception localException3)
			{
			}
			try
			{
				if (fout != null)
					fout.close();
			}
			catch (Exception localException4)
			{
			}
			try
			{
				if (fin != null)
					fin.close();
			}
			catch (Exception localException5)
			{
			}
		}
		return success;
	}

	/**
	 * Recursively lists every file under srcPath, prefixing each name with basePath. Each
	 * subfolder extends the prefix with its own name. If list() returns null, as it does for an
	 * unreadable folder, the result is an empty list.
	 */
	private static List<String> collectFilePaths(File srcPath, String basePath)
	{
		List<String> files = new ArrayList<String>();
		String[] fileList = srcPath.list();
		if (fileList != null)
		{
			for (String file : fileList)
			{
				File f = new File(srcPath.getAbsoluteFile() + "" + file);
				if (f.isFile())
					files.add((basePath == null ? "" : new StringBuilder().append(basePath).append("").toString()) + f.getName());
				else
					files.addAll(collectFilePaths(f, (basePath == null ? "" : new StringBuilder().append(basePath).append("").toString()) + f.getName()));
			}
		}
		return files;
	}

}
