package com.lanteza.wms.stats.utils;

import static org.junit.Assert.assertEquals;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.Test;

public class StatsUtilsDateTimeTest
{
	@Test
	public void stepsAreCutInUTCWhateverTheZoneOfTheTime()
	{
		// 10:45:30 at +05:30 is 05:15:30 UTC: its hour row starts at 05:00 UTC; 02:45 at +05:30 is still March 1st in UTC
		DateTime local = new DateTime(2026, 3, 2, 10, 45, 30, 500, DateTimeZone.forOffsetHoursMinutes(5, 30));
		assertEquals(new DateTime(2026, 3, 2, 5, 0, 0, 0, DateTimeZone.UTC), StatsUtilsDateTime.getNormalizedToHours(local));
		assertEquals(new DateTime(2026, 3, 1, 0, 0, 0, 0, DateTimeZone.UTC), StatsUtilsDateTime.getNormalizedToDays(local.withHourOfDay(2)));
	}
}
