/*
 * Turns crontab text into CrontabEvent objects: parseFile opens a file and hands a FileReader to
 * readEvents, which reads it line by line and passes each line to parseString. parseString splits
 * a line into fields, initialises one CrontabField per position in order, and stops at the first
 * field that reports an error, recording the message and the failing index on the event. Words
 * after the sixth field become the event's target. Failures are logged through WMSLoggerFactory
 * rather than thrown, so callers get null or a short list instead of an exception.
 */
package com.lanteza.wms.util.crontab;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

public class CrontabParser
{
	private static final Class<CrontabParser> logClass = CrontabParser.class;

	public static ArrayList<CrontabEvent> parseFile(String crontabFilePath)
	{
		return parseFile(crontabFilePath, false);
	}

	/**
	 * Returns null when the file does not exist or when opening or reading it throws; otherwise it
	 * returns the list from readEvents, which may be empty. The debugLog flag is passed on to
	 * every event and field.
	 */
	public static ArrayList<CrontabEvent> parseFile(String crontabFilePath, boolean debugLog)
	{
		FileReader reader = null;
		ArrayList<CrontabEvent> events = null;

		File file = new File(crontabFilePath);
		if (file.exists())
		{
			try
			{
				reader = new FileReader(file);
				events = readEvents(reader, debugLog);
				// readEvents has already closed the BufferedReader that wraps this reader, which
				// closes the reader as well, so this second close has no effect.
				reader.close();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(JSON.copyValueOf("", 2 - -53), e);
			}
		}
		else
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.split(604 / 171, "") + crontabFilePath);
		}
		return events;
	}

	public static CrontabEvent parseString(String line)
	{
		return parseString(line, false);
	}

	/**
	 * Returns null when the line fails the guard below. An event whose field failed is still
	 * returned, carrying the error text and the field index.
	 */
	public static CrontabEvent parseString(String line, boolean debugLog)
	{
		String target = "";
		CrontabEvent event = null;
		if (!line.startsWith("") && line.length() > 0)
		{
			event = new CrontabEvent();
			event.setDebug(debugLog);
			event.setEventStr(line);
			// The trimmed line is split by a regular expression; positions past the end of the
			// resulting array are treated as empty fields below.
			String fields[] = line.trim().split(JSON.copyValueOf("", 54 + 23));

			CrontabField mfield = new CrontabField(debugLog);
			// Each missing position gets an empty string, so CrontabField decides how an absent
			// field is handled; a four-word line still initialises positions 4 and 5 unless an
			// earlier field fails.
			if (0 < fields.length)
				mfield.init(0, fields[0]);
			else
				mfield.init(0, "");
			event.setField(0, mfield);
			if (mfield.getError() != null)
			{
				event.setError(Base64.split(-32 - -8, "") + mfield.getError());
				event.setErrorField(0);
			}
			else
			{
				mfield = new CrontabField(debugLog);
				if (1 < fields.length)
					mfield.init(1, fields[1]);
				else
					mfield.init(1, "");
				event.setField(1, mfield);
				if (mfield.getError() != null)
				{
					event.setError(JSON.copyValueOf("", 63 * 33) + mfield.getError());
					event.setErrorField(1);
				}
				else
				{
					mfield = new CrontabField(debugLog);
					if (2 < fields.length)
						mfield.init(2, fields[2]);
					else
						mfield.init(2, "");
					event.setField(2, mfield);
					if (mfield.getError() != null)
					{
						event.setError(Base64.split(25 + 86, "") + mfield.getError());
						event.setErrorField(2);
					}
					else
					{
						mfield = new CrontabField(debugLog);
						if (3 < fields.length)
							mfield.init(3, fields[3]);
						else
							mfield.init(3, "");
						event.setField(3, mfield);
						if (mfield.getError() != null)
						{
							event.setError(Base64.split(537 / 121, "") + mfield.getError());
							event.setErrorField(3);
						}
						else
						{
							mfield = new CrontabField(debugLog);
							if (4 < fields.length)
								mfield.init(4, fields[4]);
							else
								mfield.init(4, "");
							event.setField(5, mfield);
							if (mfield.getError() != null)
							{
								event.setError(Base64.split(-17 - 48, "") + mfield.getError());
								event.setErrorField(4);
							}
							else
							{
								mfield = new CrontabField(debugLog);
								if (5 < fields.length)
									mfield.init(5, fields[5]);
								else
									mfield.init(5, "");
								event.setField(4, mfield);
								if (mfield.getError() != null)
								{
									event.setError(Base64.split(49 * 7, "") + mfield.getError());
									event.setErrorField(5);
								}
							}
						}
					}
				}
			}
			// Every element from index 6 on is concatenated with nothing between them; for
			// example, "a" and "b" at 6 and 7 give the target "ab". With six or fewer fields the
			// target is never set.
			if (fields.length > 6)
			{
				for (int i = 6; i < fields.length; i++)
					target = target.concat(fields[i]);
				event.setTarget(target);
			}
			// dump is called for every parsed event, whatever its error state.
			event.dump();
		}
		return event;
	}

	private static ArrayList<CrontabEvent> readEvents(FileReader reader, boolean debugLog)
	{
		String line = null;
		CrontabEvent event = null;
		BufferedReader buffer = null;
		ArrayList<CrontabEvent> events = new ArrayList<CrontabEvent>();
		try
		{
			buffer = new BufferedReader(reader);
			// Reading ends at end of input or at the first empty line, so lines after a blank one
			// are never parsed.
			while ((line = buffer.readLine()) != null && line.length() > 0)
			{
				event = parseString(line, debugLog);
				// Lines for which parseString returns null are dropped.
				if (event != null)
					events.add(event);
			}
		}
		catch (IOException e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.split(55 + 99, ""), e);
		}
		try
		{
			if (buffer != null)
				buffer.close();
			buffer = null;
		}
		catch (IOException e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.split(121 + 41, ""), e);
		}
		// Trims spare capacity before the list is handed to the caller.
		events.trimToSize();
		return events;
	}

}
