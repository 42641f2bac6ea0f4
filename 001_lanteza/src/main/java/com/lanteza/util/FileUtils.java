/*
 * Static file helpers: quiet closing, turning names and stream names into file names, moving a
 * file aside to a free numbered name, copying, recursive deletion, and a depth-first walk that
 * hands each plain file to an IFileProcess.
 */
package com.lanteza.util;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class FileUtils
{
	private static final String INVALID_FILENAME_CHARS = "\\/:*?\"<>|";

	public static void closeQuietly(Closeable closeable)
	{
		try
		{
			if (closeable != null)
				closeable.close();
		}
		catch (IOException e)
		{
		}
	}

	/**
	 * Replaces each character that a file name may not hold by an underscore.
	 */
	public static String toValidFilename(String name)
	{
		if (name == null)
			return null;
		StringBuilder sb = new StringBuilder(name.length());
		for (int i = 0; i < name.length(); i++)
		{
			char c = name.charAt(i);
			// Control characters below 32 and the listed characters each become one underscore, so
			// the result keeps the input's length: a:b?.flv gives a_b_.flv.
			sb.append((c < 32 || INVALID_FILENAME_CHARS.indexOf(c) >= 0) ? '_' : c);
		}
		return sb.toString();
	}

	/**
	 * File name of a stream name: drops a stream prefix (mp4:, flv:, ...), then makes it valid.
	 */
	public static String streamNameToValidFilename(String streamName)
	{
		if (streamName == null)
			return null;
		String name = streamName;
		int colon = name.indexOf(':');
		int slash = name.indexOf('/');
		// A colon counts as a prefix only before the first slash and not at index 0: mp4:clip.mp4
		// gives clip.mp4, while a/b:c keeps its colon, which is later replaced.
		if (colon > 0 && (slash < 0 || colon < slash))
			name = name.substring(colon + 1);
		return toValidFilename(name);
	}

	/**
	 * Moves an existing file aside to the first free name base_N.ext, so that its path is free.
	 */
	public static File versionFile(File file)
	{
		if (file == null || !file.exists())
			return null;
		String name = file.getName();
		String base = name;
		String ext = "";
		int dot = name.lastIndexOf('.');
		// A leading dot is not an extension, so .hidden becomes .hidden_0.
		if (dot > 0)
		{
			base = name.substring(0, dot);
			ext = name.substring(dot);
		}
		File dir = file.getAbsoluteFile().getParentFile();
		int version = 0;
		File target;
		do
		{
			target = new File(dir, base + "_" + version + ext);
			version++;
		}
		while (target.exists());
		// Returns the new location, or null when renameTo fails.
		return file.renameTo(target) ? target : null;
	}

	public static void copyFile2(File source, File target) throws IOException
	{
		Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
	}

	public static boolean deleteDirectory(File dir)
	{
		if (dir == null || !dir.exists())
			return false;
		File[] files = dir.listFiles();
		if (files != null)
		{
			for (File file : files)
			{
				if (file.isDirectory())
					deleteDirectory(file);
				else
					file.delete();
			}
		}
		// Child deletions are not checked; the result only says whether dir itself was removed,
		// and File.delete fails on a directory that still holds entries.
		return dir.delete();
	}

	public static void deleteFolder(File dir)
	{
		deleteDirectory(dir);
	}

	public static void traverseDirectory(File dir, IFileProcess processor)
	{
		File[] files = dir.listFiles();
		if (files == null)
			return;
		for (File file : files)
		{
			if (file.isDirectory())
				traverseDirectory(file, processor);
			else
				processor.onFile(file);
		}
	}
}
