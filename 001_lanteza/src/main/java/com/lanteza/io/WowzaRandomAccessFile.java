package com.lanteza.io;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.RandomAccessFile;

public class WowzaRandomAccessFile extends RandomAccessFile
{
	public WowzaRandomAccessFile(File file, String mode) throws FileNotFoundException
	{
		super(file, toMode(file, mode));
	}

	// the callers' modes can come out blank: such a file opens for reading and writing, or only for reading where it can't be written
	private static String toMode(File file, String mode)
	{
		if (mode != null && mode.length() > 0)
			return mode;
		return file.exists() && !file.canWrite() ? "r" : "rw";
	}
}
