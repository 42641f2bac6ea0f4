/*
 * Checks variable expansion in SystemUtils and its conversion of millisecond times to 64-bit NTP
 * time.
 */
package com.lanteza.util;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class SystemUtilsTest
{
	@Test
	public void expandsKnownVariablesAndKeepsUnknownOnes()
	{
		Map<String, String> map = new HashMap<String, String>();
		map.put("app", "live");
		// A name missing from the map is left as written, braces included.
		assertEquals("/live/x/${nope.none}", SystemUtils.expandEnvironmentVariables("/${app}/x/${nope.none}", map));
		// An opening "${" with no closing brace is kept as plain text.
		assertEquals("a${b", SystemUtils.expandEnvironmentVariables("a${b", map));
	}

	@Test
	public void ntpTimeCountsFrom1900()
	{
		long ntp = SystemUtils.toNTPTime(1500);
		// 1500 ms is 1 second plus 2208988800, the seconds between 1900 and 1970.
		assertEquals(2208988801L, ntp >>> 32);
		// The remaining 500 ms is half a second, or 0x80000000 in the 32-bit fraction.
		assertEquals(0x80000000L, ntp & 0xffffffffL);
	}
}
