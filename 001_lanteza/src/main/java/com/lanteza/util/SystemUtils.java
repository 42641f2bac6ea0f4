package com.lanteza.util;

import java.security.Provider;
import java.security.Security;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class SystemUtils
{
	public static TimeZone defaultTimeZone = TimeZone.getDefault();
	public static TimeZone gmtTimeZone = TimeZone.getTimeZone("GMT");
	public static Locale defaultLocale = Locale.getDefault();

	// seconds between 1900-01-01 (NTP epoch) and 1970-01-01
	private static final long NTP_EPOCH_OFFSET = 2208988800L;

	public static String expandEnvironmentVariables(String str)
	{
		return expandEnvironmentVariables(str, (Map)null);
	}

	/**
	 * Replaces each ${name} in str by the value of name in the map, else in the
	 * system properties, else in the environment; unknown names stay as they are.
	 */
	public static String expandEnvironmentVariables(String str, Map map)
	{
		if (str == null || str.indexOf("${") < 0)
			return str;
		StringBuilder sb = new StringBuilder();
		int pos = 0;
		while (true)
		{
			int start = str.indexOf("${", pos);
			int end = start < 0 ? -1 : str.indexOf('}', start + 2);
			if (start < 0 || end < 0)
			{
				sb.append(str.substring(pos));
				break;
			}
			sb.append(str, pos, start);
			String name = str.substring(start + 2, end);
			Object value = map == null ? null : map.get(name);
			if (value == null)
				value = System.getProperty(name);
			if (value == null)
				value = System.getenv(name);
			sb.append(value == null ? str.substring(start, end + 1) : value.toString());
			pos = end + 1;
		}
		return sb.toString();
	}

	public static void addBouncyCastleSecurityProvider() throws Exception
	{
		if (Security.getProvider("BC") == null)
			Security.addProvider((Provider)Class.forName("org.bouncycastle.jce.provider.BouncyCastleProvider").getDeclaredConstructor().newInstance());
	}

	/**
	 * 64 bit NTP time stamp (32.32 fixed point seconds since 1900) of a time in milliseconds since 1970.
	 */
	public static long toNTPTime(long millis)
	{
		long seconds = millis / 1000 + NTP_EPOCH_OFFSET;
		long fraction = ((millis % 1000) << 32) / 1000;
		return (seconds << 32) | fraction;
	}
}
