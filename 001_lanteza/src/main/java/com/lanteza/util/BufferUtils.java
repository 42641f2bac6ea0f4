/*
 * Converts between integers and byte ranges, strings and hex. Every integer conversion goes
 * through byteArrayToLong or the five-argument longToByteArray, which read or write exactly len
 * bytes, and the int and short variants truncate the long.
 */
package com.lanteza.util;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Byte order helpers: values are big-endian unless littleEndian is given.
 */
public class BufferUtils
{
	private static final char[] HEX = "0123456789abcdef".toCharArray();

	/**
	 * The int in the first 4 bytes (fewer when the array is shorter).
	 */
	public static int byteArrayToInt(byte[] buf)
	{
		// Math.min handles short arrays, so the 2-byte array {0x01, 0x02} yields 0x0102.
		return byteArrayToInt(buf, 0, Math.min(buf.length, 4), false);
	}

	public static int byteArrayToInt(byte[] buf, int off)
	{
		return byteArrayToInt(buf, off, 4, false);
	}

	public static int byteArrayToInt(byte[] buf, int off, int len)
	{
		return byteArrayToInt(buf, off, len, false);
	}

	public static int byteArrayToInt(byte[] buf, int off, int len, boolean littleEndian)
	{
		// Keeps the low 32 bits, so with len above 4 the leading bytes drop out.
		return (int)byteArrayToLong(buf, off, len, littleEndian);
	}

	public static long byteArrayToLong(byte[] buf)
	{
		// Reads the whole array; with more than 8 bytes the first ones are shifted out.
		return byteArrayToLong(buf, 0, buf.length, false);
	}

	public static long byteArrayToLong(byte[] buf, int off, int len)
	{
		return byteArrayToLong(buf, off, len, false);
	}

	public static long byteArrayToLong(byte[] buf, int off, int len, boolean littleEndian)
	{
		long value = 0;
		for (int i = 0; i < len; i++)
		{
			// Each byte is masked to 0..255 so sign bits don't spread; little-endian walks from
			// the last byte, so {0x01, 0x02} gives 0x0102 big-endian and 0x0201 little-endian.
			int b = buf[littleEndian ? (off + len - 1 - i) : (off + i)] & 0xff;
			value = (value << 8) | b;
		}
		return value;
	}

	public static short byteArrayToShort(byte[] buf, int off)
	{
		return (short)byteArrayToLong(buf, off, 2, false);
	}

	public static short byteArrayToShort(byte[] buf, int off, int len)
	{
		// len is not limited to 2; only the low 16 bits are kept.
		return (short)byteArrayToLong(buf, off, len, false);
	}

	public static byte[] intToByteArray(int value)
	{
		return longToByteArray(value, 4);
	}

	public static byte[] intToByteArray(int value, int len)
	{
		return longToByteArray(value, len);
	}

	public static void intToByteArray(int value, byte[] buf, int off, int len)
	{
		longToByteArray(value, buf, off, len, false);
	}

	public static void intToByteArray(int value, byte[] buf, int off, int len, boolean littleEndian)
	{
		longToByteArray(value, buf, off, len, littleEndian);
	}

	public static byte[] longToByteArray(long value)
	{
		return longToByteArray(value, 8);
	}

	public static byte[] longToByteArray(long value, int len)
	{
		byte[] buf = new byte[len];
		longToByteArray(value, buf, 0, len, false);
		return buf;
	}

	public static void longToByteArray(long value, byte[] buf, int off, int len)
	{
		longToByteArray(value, buf, off, len, false);
	}

	public static void longToByteArray(long value, byte[] buf, int off, int len, boolean littleEndian)
	{
		for (int i = 0; i < len; i++)
		{
			// Byte i takes bits from 8*(len-1-i) upward, e.g. 0x0102 with len 2 writes 0x01 then
			// 0x02; bits above len bytes are dropped.
			byte b = (byte)((value >> (8 * (len - 1 - i))) & 0xff);
			buf[littleEndian ? (off + len - 1 - i) : (off + i)] = b;
		}
	}

	public static int getUnsignedShort(ByteBuffer buf)
	{
		// Masking undoes sign extension so 0xFFFF reads as 65535; the buffer's position advances
		// by two.
		return buf.getShort() & 0xffff;
	}

	public static String byteArrayToString(byte[] buf)
	{
		return byteArrayToString(buf, 0, buf.length);
	}

	public static String byteArrayToString(byte[] buf, int off, int len)
	{
		// Always decodes as UTF-8.
		return new String(buf, off, len, StandardCharsets.UTF_8);
	}

	public static String byteArrayToString(byte[] buf, int off, int len, String charset)
	{
		try
		{
			return new String(buf, off, len, charset);
		}
		catch (UnsupportedEncodingException e)
		{
			// An unknown charset name falls back to UTF-8 instead of throwing.
			return new String(buf, off, len, StandardCharsets.UTF_8);
		}
	}

	public static boolean startsWith(byte[] buf, byte[] prefix)
	{
		// Null on either side gives false; an empty prefix matches any non-null buffer.
		if (buf == null || prefix == null || buf.length < prefix.length)
			return false;
		for (int i = 0; i < prefix.length; i++)
		{
			if (buf[i] != prefix[i])
				return false;
		}
		return true;
	}

	public static String encodeHexString(byte[] buf)
	{
		return buf == null ? null : encodeHexString(buf, 0, buf.length);
	}

	public static String encodeHexString(byte[] buf, int off, int len)
	{
		StringBuilder sb = new StringBuilder(len * 2);
		for (int i = off; i < off + len; i++)
		{
			// High nibble first, in lowercase digits.
			sb.append(HEX[(buf[i] >> 4) & 0x0f]);
			sb.append(HEX[buf[i] & 0x0f]);
		}
		return sb.toString();
	}

	public static byte[] decodeHexString(String str)
	{
		if (str == null)
			return null;
		// An odd trailing character is ignored; a pair that parseInt can't read throws
		// NumberFormatException.
		int len = str.length() / 2;
		byte[] buf = new byte[len];
		for (int i = 0; i < len; i++)
			buf[i] = (byte)Integer.parseInt(str.substring(i * 2, i * 2 + 2), 16);
		return buf;
	}
}
