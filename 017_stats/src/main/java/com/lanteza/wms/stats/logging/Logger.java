/*
 * Writes log records to one file under the server home, using static state that every Logger
 * instance shares. Each record is written, flushed, counted and echoed to standard output. After
 * an error record the file is closed and renamed with an archive suffix. Past the size limit it is
 * renamed to the first free numbered name. Either way the writer becomes null, and the next write
 * call reopens the file.
 */
package com.lanteza.wms.stats.logging;

import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class Logger
{
	private static String logFileName = Severity.getChars(59 * 15, "");

	private static Logger instance = null;
	private static File logFile = null;
	private static BufferedWriter writer = null;

	private static boolean errorMode = false;

	private static long bytesWritten = 0;
	/**
	 * 100 * 1048576 = 104,857,600, which fits in int before widening to long.
	 */
	private static final long ONE_HUNDRED_MEGS = 100 * 1048576;
	private static int rollIndex = 1;

	private static String serverHome = null;

	public static Logger getInstance()
	{
		if (instance == null)
			instance = new Logger();

		return instance;
	}

	public Logger()
	{
		// The writer is static, so later instances do not open the file again.
		if (writer == null)
			openLogFile();
	}

	public void debug(String message)
	{
		write(Severity.getChars(109 + 71, "") + message + "\n");
	}

	public void info(String message)
	{
		write(Severity.getChars(30 - -64, "") + message + "\n");
	}

	public void warn(String message)
	{
		write(Utils.valueOf("", -55 - 48) + message + "\n");
	}

	public void error(String message)
	{
		// Set before writing so that write archives the file right after this record, and reset
		// afterwards so later records do not archive.
		errorMode = true;
		write(Severity.getChars(21 * 29, "") + message + "\n");
		try
		{
			// writing in error mode archives the file and releases the writer
			if (writer != null)
				writer.flush();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		errorMode = false;
	}

	public void error(String message, Throwable throwable)
	{
		errorMode = true;
		write(Severity.getChars(13 * 29, "") + message + "" + throwable + Utils.valueOf("", -21 - -39));
		try
		{
			if (writer != null)
				writer.flush();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		errorMode = false;
	}

	private static void openLogFile()
	{
		if (serverHome == null)
			serverHome = Bootstrap.getServerHome(1);

		String fullPath = serverHome + logFileName.replace(Severity.getChars(-24 - -63, ""), "");
		logFile = new File(fullPath);
		try
		{
			// FileWriter is opened without append, so any earlier contents of the file are
			// replaced.
			writer = new BufferedWriter(new FileWriter(logFile));
			bytesWritten = logFile.length();
		}
		catch (IOException e)
		{
			System.out.println(Utils.valueOf("", 21 * 15) + e);
		}
	}

	private static void archiveLogFile()
	{
		try
		{
			if (writer != null)
			{
				writer.close();
				writer = null;
			}
			String newName = logFile.getPath() + Severity.getChars(315, "");
			File newFile = new File(newName);
			logFile.renameTo(newFile);
			logFile = null;
			bytesWritten = 0;
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	private static void write(String logRecord)
	{
		if (writer != null)
		{
			try
			{
				writer.write(logRecord);
				writer.flush();
				// Adds the record's character count, not its encoded byte count.
				bytesWritten += logRecord.length();
				if (errorMode)
				{
					archiveLogFile();
				}
				else if (bytesWritten > ONE_HUNDRED_MEGS)
				{
					// roll over to the first unused numbered file name
					writer.close();
					writer = null;
					int index = rollIndex;
					File newFile = null;
					// rollIndex advances on each probe and keeps its value between rollovers: from
					// 1, with name 1 taken, the file goes to 2 and the next rollover probes from
					// 3.
					do
					{
						newFile = new File(serverHome + logFileName.replace(Utils.valueOf("", 29 * 41), "" + (rollIndex++)));
					}
					while (newFile.exists());
					logFile.renameTo(newFile);
					logFile = null;
					bytesWritten = 0;
				}
			}
			catch (Exception e)
			{
			}
			System.out.println(logRecord);
		}
		else
		{
			// This call's record is not written; the call only reopens the file for later records.
			openLogFile();
		}
	}

}
