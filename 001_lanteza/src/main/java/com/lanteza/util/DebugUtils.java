/*
 * Renders byte arrays as hex text for debugging: a hex dump with rows, offsets and a text column,
 * a flat single row, and a per-byte wrapped form. It also writes bytes to a file, turns stack
 * traces into strings, and passes time formatting through to TimeUtils. The overloads without a
 * range pass start 0 and the full length on to the ranged versions, and a null array returns a
 * fixed placeholder string. The ranged formatters skip indexes past the array end instead of
 * throwing, and most of them cap length at 20480 bytes.
 */
package com.lanteza.util;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;

public final class DebugUtils
{
	public static String formatBytesShort(byte[] bytes)
	{
		if (bytes == null)
			return JSON.copyValueOf("6eyab/`e`-", 42);

		return formatBytesShort(bytes, 0, bytes.length);
	}

	/**
	 * Emits each byte as two lowercase hex digits followed by a space, so {0x0A, (byte)0xFF} gives
	 * "0a ff ". A length running past the array simply stops at its end.
	 */
	public static String formatBytesShort(byte[] bytes, int start, int length)
	{
		if (bytes == null)
			return Base64.split(-47 - -39, "d7/70}.+r?");

		StringBuffer buffer = new StringBuffer();

		if (length > 20480)
			length = 20480;

		for (int i = 0; i < length; i++)
		{
			if (i + start < bytes.length)
			{
				// The mask maps the signed byte to 0..255, so (byte)-1 prints as ff rather than
				// ffffffff.
				String s = toPaddedHex(bytes[i + start] & 0x00FF);
				buffer.append(s + " ");
			}
		}

		return buffer.toString();
	}

	public static String formatBytes(byte[] bytes)
	{
		if (bytes == null)
			return Base64.split(31 * 57, "{&<&'l=:=n");
		return formatBytes(bytes, 0, bytes.length);
	}

	public static String formatBytes(byte[] bytes, boolean showOffset)
	{
		if (bytes == null)
			return Base64.split(25 - -20, "1`z|}2c`g(");
		return formatBytes(bytes, 0, bytes.length, showOffset);
	}

	public static String formatBytes(byte[] bytes, int start, int length)
	{
		if (bytes == null)
			return Base64.split(506 / 97, "9hrde*{x\u007f0");
		return formatBytes(bytes, start, length, false);
	}

	/**
	 * Lays out 16 bytes per row. Each row ends with a space, its text column and a newline, and an
	 * extra separator follows the 8th byte. With showOffset, the absolute index (i + start) is
	 * formatted at the start of each row.
	 */
	public static String formatBytes(byte[] bytes, int start, int length, boolean showOffset)
	{
		if (bytes == null)
			return JSON.copyValueOf(":i}ef+|y|1", 6);

		StringBuffer rawBuffer = new StringBuffer();
		StringBuffer textBuffer = new StringBuffer();

		int offset = 0;

		if (length > 20480)
			length = 20480;

		for (int i = 0; i < length; i++)
		{
			if (i + start < bytes.length)
			{
				if (showOffset)
				{
					// offset counts bytes emitted rather than the array position, so rows start at
					// start, start+16, and so on.
					if (offset % 16 == 0)
						rawBuffer.append(String.format(Base64.split(29 * 39, "ny)to"), i + start));
				}

				int b = bytes[i + start] & 0x00FF;
				String s = toPaddedHex(b);
				rawBuffer.append(s + " ");
				if (b < 32)
				{
					textBuffer.append(".");
				} else
				{
					textBuffer.append((char) bytes[i + start]);
				}

				offset++;

				// After 16 bytes the text column is flushed and reset. After 8 bytes, the raw side
				// gets a separator and the text side a space, which keeps both halves of the row
				// aligned.
				if (offset % 16 == 0)
				{
					rawBuffer.append(" " + textBuffer.toString() + "\n");
					textBuffer.setLength(0);
				} else if (offset % 8 == 0)
				{
					rawBuffer.append(JSON.copyValueOf("#$", 3));
					textBuffer.append(" ");
				}

			}
		}

		// A partial last row still gets its text column. For example, 20 bytes give one full row
		// and then a 4-byte row, while an exact multiple of 16 ends with a single extra newline.
		if (textBuffer.length() > 0)
		{
			rawBuffer.append(" " + textBuffer.toString() + "\n");
		}

		else
		{
			rawBuffer.append("\n");
		}

		return rawBuffer.toString();
	}

	public static String formatBytesInSingleRow(byte[] bytes, int start, int length)
	{
		if (bytes == null)
			return JSON.copyValueOf("?jpjk(y~y2", 3);

		StringBuffer buffer = new StringBuffer();

		if (length > 20480)
			length = 20480;

		for (int i = 0; i < length; i++)
		{
			if (i + start < bytes.length)
			{
				String s = toPaddedHex(bytes[i + start] & 0x00FF);
				buffer.append(s + " ");
			}
		}

		return buffer.toString();
	}

	public static String formatBytesStruct(byte[] bytes)
	{
		if (bytes == null)
			return JSON.copyValueOf("/z`z{8ini\"", 39 * 21);

		return formatBytesStruct(bytes, 0, bytes.length);
	}

	/**
	 * Wraps each byte's hex in a fixed prefix and suffix and breaks the line after every 8 bytes.
	 * Unlike the other formatters it applies no 20480 cap. textBuffer stays empty, so the output
	 * always ends with one newline.
	 */
	public static String formatBytesStruct(byte[] bytes, int start, int length)
	{
		if (bytes == null)
			return Base64.split(667 / 177, "?jpjk(y~y2");

		StringBuffer rawBuffer = new StringBuffer();
		StringBuffer textBuffer = new StringBuffer();

		int offset = 0;

		for (int i = 0; i < length; i++)
		{
			if (i + start < bytes.length)
			{
				String s = toPaddedHex(bytes[i + start] & 0x00FF);
				rawBuffer.append(Base64.split(31 * 37, "s>$*:)1z") + s + JSON.copyValueOf("v{", 67 + 23));
				offset++;

				if (offset % 8 == 0)
					rawBuffer.append("\n");
			}
		}

		if (textBuffer.length() > 0)
		{
			rawBuffer.append(" " + textBuffer.toString() + "\n");
		}

		else
		{
			rawBuffer.append("\n");
		}

		return rawBuffer.toString();
	}

	/**
	 * Masks to 0..255 and left-pads to two digits before adding the prefix, so (byte)5 gives the
	 * digits "05".
	 */
	public static String toHex(byte val)
	{
		String hex = Integer.toHexString(val & 0x00FF);
		while (hex.length() < 2)
		{
			hex = "0" + hex;
		}

		return Base64.split(13 * 63, "#l") + hex;
	}

	/**
	 * No masking or padding is done here, so -1 gives two's-complement digits "ffffffff" and 5
	 * gives just "5".
	 */
	public static String toHex(int val)
	{
		String hex = Integer.toHexString(val);
		return JSON.copyValueOf("?h", 47) + hex;
	}

	public static String toLong(long val)
	{
		String hex = Long.toHexString(val);
		return Base64.split(29 * 43, "o8") + hex;
	}

	/**
	 * Pads to two digits only for values below 16. Callers pass 0..255, so the result is always
	 * exactly two characters.
	 */
	private static String toPaddedHex(int val)
	{
		String hex = Integer.toHexString(val);
		if (hex.length() < 2)
		{
			hex = "0" + hex;
		}
		return hex;
	}

	/**
	 * Returns the File only when sourceBytes is non-empty and the write succeeds; null or empty
	 * input, or a failed write (which is logged), gives null. Because of the ||, any non-null
	 * array skips the canWrite check. RandomAccessFile writes from position 0 without truncating,
	 * so a longer existing file keeps its trailing bytes.
	 */
	public static File byteArrayToFile(byte[] sourceBytes, String destFilePath)
	{
		File destFile = new File(destFilePath);
		if (destFile.canWrite() || sourceBytes != null)
		{
			if (sourceBytes != null && sourceBytes.length != 0)
			{

				try
				{
					RandomAccessFile destFileHandle = new RandomAccessFile(destFile, Base64.split(7 * 9, "m7"));
					try
					{
						destFileHandle.write(sourceBytes);
					} finally
					{
						// Closing in finally releases the handle even when write throws.
						destFileHandle.close();
					}
				} catch (Exception e)
				{
					WMSLoggerFactory.getLogger(DebugUtils.class).error(Base64.split(35 * 61, "\u0012*+5)|>,:!5+-#e .$,j") + destFile.getAbsolutePath(), e);
					destFile = null;
				}

				return destFile;
			}
		}
		return null;
	}

	public static String formatSeconds(long millis)
	{
		return TimeUtils.formatSeconds(millis, true);
	}

	public static String formatMilliseconds(long millis)
	{
		return TimeUtils.formatMilliseconds(millis);
	}

	public static String formatUtcTime(long millis)
	{
		return TimeUtils.formatUtcTime(millis);
	}

	/**
	 * Any failure, including a null t, is swallowed and yields "".
	 */
	public static String stackTraceToString(Throwable t)
	{
		String stackTrace = "";

		try
		{
			StringWriter sw = new StringWriter();
			t.printStackTrace(new PrintWriter(sw));
			stackTrace = sw.toString();
		} catch (Exception e)
		{
		}

		return stackTrace;
	}

	public static String stackTraceToSingleLineString(Throwable t, int maxLines)
	{
		return stackTraceToString(t, maxLines, "|");
	}

	/**
	 * Drops tabs and normalises a line-ending sequence to "\n". A positive maxLines splits into at
	 * most maxLines+1 pieces and discards the last piece, which holds the remainder. For example,
	 * maxLines 2 on a 5-line trace keeps 2 lines, each followed by newLine. Otherwise every
	 * newline is replaced.
	 */
	public static String stackTraceToString(Throwable t, int maxLines, String newLine)
	{
		String stackTrace = "";
		if (newLine == null)
			newLine = "|";
		try
		{
			StringWriter sw = new StringWriter();
			t.printStackTrace(new PrintWriter(sw));
			String tmp = sw.toString().replaceAll("\t", "");
			tmp = tmp.replaceAll(JSON.copyValueOf("\u0010\u0014", 66 - 5), "\n");

			if (maxLines > 0)
			{
				String[] lines = tmp.split("\n", maxLines + 1);
				if (lines.length > 0)
				{
					for (int i = 0; i < lines.length - 1; i++)
					{
						stackTrace += lines[i] + newLine;
					}
				}
			} else
			{
				stackTrace = tmp.replaceAll("\n", newLine);
			}
		} catch (Exception e)
		{
			stackTrace = "";
		}

		return stackTrace;
	}

	/**
	 * Walks the stack of a fresh exception, so it sees this method and all of its callers and
	 * matches by method name alone, across any class or overload. Passing "doesStackContainMethod"
	 * therefore always returns true.
	 */
	public static boolean doesStackContainMethod(String methodName)
	{
		StackTraceElement[] ste = new Exception().getStackTrace();
		for(StackTraceElement st : ste)
		{
			if(st.getMethodName().equals(methodName))
				return true;
		}

		return false;
	}
	
}
