/*
 * Base64 encoding and decoding through java.util.Base64; among the option bits only URL_SAFE
 * changes the result, by choosing the URL alphabet.
 */
package com.lanteza.util;

public class Base64
{
	public static final int NO_OPTIONS = 0;
	public static final int DONT_BREAK_LINES = 8;
	public static final int URL_SAFE = 16;

	/**
	 * Hidden-string accessor of the code base: hands back the text it is given.
	 */
	public static String split(int n, String str)
	{
		return str;
	}

	public static String encodeBytes(byte[] source)
	{
		return encodeBytes(source, 0, source.length, NO_OPTIONS);
	}

	public static String encodeBytes(byte[] source, int options)
	{
		return encodeBytes(source, 0, source.length, options);
	}

	public static String encodeBytes(byte[] source, int off, int len, int options)
	{
		// The range is copied first so the standard encoder sees only those bytes; off and len
		// must lie within source.
		byte[] data = new byte[len];
		System.arraycopy(source, off, data, 0, len);
		if ((options & URL_SAFE) != 0)
			return java.util.Base64.getUrlEncoder().encodeToString(data);
		return java.util.Base64.getEncoder().encodeToString(data);
	}

	public static byte[] decode(String s)
	{
		return decode(s, NO_OPTIONS);
	}

	public static byte[] decode(String s, int options)
	{
		if (s == null)
			return null;
		// Whitespace such as line breaks is stripped before decoding.
		String str = s.replaceAll("\\s", "");
		try
		{
			// A '-' or '_' anywhere selects the URL decoder even without URL_SAFE.
			if ((options & URL_SAFE) != 0 || str.indexOf('-') >= 0 || str.indexOf('_') >= 0)
				return java.util.Base64.getUrlDecoder().decode(str);
			return java.util.Base64.getDecoder().decode(str);
		}
		catch (IllegalArgumentException e)
		{
			// Malformed input gives null rather than an exception.
			return null;
		}
	}
}
