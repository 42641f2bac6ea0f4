package com.lanteza.wms.stats.utils;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Times of the stats database: UTC, cut down to the step of a level.
 */
public class StatsUtilsDateTime
{
	public static DateTime getNow()
	{
		return new DateTime(DateTimeZone.UTC);
	}

	/**
	 * The time in UTC (as the database's rows are cut), to the second; the coarser steps build on it.
	 */
	public static DateTime getNormalizedToSeconds(DateTime dateTime)
	{
		return dateTime.withZone(DateTimeZone.UTC).withMillisOfSecond(0);
	}

	public static DateTime getNormalizedToMinutes(DateTime dateTime)
	{
		return getNormalizedToSeconds(dateTime).withSecondOfMinute(0);
	}

	public static DateTime getNormalizedToMinutes()
	{
		return getNormalizedToMinutes(getNow());
	}

	public static DateTime getNormalizedToHours(DateTime dateTime)
	{
		return getNormalizedToMinutes(dateTime).withMinuteOfHour(0);
	}

	public static DateTime getNormalizedToHours()
	{
		return getNormalizedToHours(getNow());
	}

	public static DateTime getNormalizedToDays(DateTime dateTime)
	{
		return getNormalizedToHours(dateTime).withHourOfDay(0);
	}

	public static DateTime getNormalizedToDays()
	{
		return getNormalizedToDays(getNow());
	}

	public static int getHoursOffsetFromUTC()
	{
		return DateTimeZone.getDefault().getOffset(System.currentTimeMillis()) / 3600000;
	}

	public static int compare(DateTime first, DateTime second)
	{
		return first.compareTo(second);
	}
}
