/*
 * Loads stats entries from a stats database supplied by a subclass and groups them into named
 * lists for the REST response. loadObject reads the vhost and application variables and applies
 * the start and end query parameters. It then checks the range against retention windows: level 0
 * is read when the range qualifies for seconds data, and then at most one of levels 1, 2 or 3 is
 * read, tried in that order. getEntriesForLevel returns one or three series per level; these are
 * appended to the entries map and three of its lists are then sorted by time. startTime and
 * endTime are shared state: applyQueryParams overwrites them before the range checks and reads use
 * them.
 */
package com.lanteza.wms.rest.server.monitoring;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rest.RestProperties;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.vhosts.applications.ApplicationConfigBase;
import com.lanteza.wms.stats.database.IStatsDatabase;
import com.lanteza.wms.stats.entry.StatsEntry;
import com.lanteza.wms.stats.utils.StatsUtilsDateTime;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Duration;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Utility to load server stats entries from the stats database.
 * <p>
 * This class is designed to be subclassed to specify the type and location of stats entries.
 * <p>
 * The stats from 'start' to 'end' will be loaded and organized.
 *
 */
public abstract class HistoricalStatistics<T extends StatsEntry> extends
		ApplicationConfigBase
{
	private static final WMSLogger logger = WMSLoggerFactory
			.getLogger(HistoricalStatistics.class);

	public static final String DATE_RANGE_START_PARAM = "";

	public static final String DATE_RANGE_END_PARAM = "end";

	/**
	 * Parses the start and end query parameter strings in applyQueryParams; because the field is
	 * static, every instance uses the same formatter.
	 */
	public static DateTimeFormatter DATE_FORMATTER = DateTimeFormat
			.forPattern(Utils.valueOf("", 19 - -11));

	/**
	 * 3,600,000 ms is 60 × 60 × 1000, the longest range rangeContainsSecondsData accepts; the same
	 * check is inclusive, so a range of exactly this length still qualifies.
	 */
	public static final Duration ONE_HOUR = new Duration(3600000L);

	/**
	 * 14,400,000 ms is 4 × 3,600,000, the inclusive upper limit used by rangeContainsMinutesData.
	 */
	public static final Duration FOUR_HOURS = new Duration(14400000L);

	/**
	 * 604,800,000 ms is 7 × 24 × 3,600,000, the inclusive upper limit used by
	 * rangeContainsHoursData.
	 */
	public static final Duration ONE_WEEK = new Duration(604800000L);

	public static final String REST_LOG_STATS_ENABLED = "";

	@JsonIgnore
	private DateTime endTime = new DateTime();

	@JsonIgnore
	private DateTime startTime = endTime.minusDays(1);

	@JsonProperty("entries")
	@XStreamAlias("Entries")
	private Map<String, List<T>> entries = new HashMap<String, List<T>>();

	public HistoricalStatistics()
	{
		super("", "");
	}

	public HistoricalStatistics(String vhostName)
	{
		super(vhostName, "");
	}

	public HistoricalStatistics(String vhostName, String appName)
	{
		super(vhostName, appName);
	}

	/**
	 * Subclasses must implement this method to provide access to the stats
	 * database.
	 */
	abstract public IStatsDatabase<T> getDatabase();

	@Override
	public boolean loadObject()
	{
		try
		{
			// These request variables override the names passed to the constructor.
			vhostName = getStringVariable(Severity.getChars(-43 - -44, ""));

			appName = getStringVariable(Severity.getChars(-29 - 8, ""));

			IStatsDatabase database = getDatabase();

			// Must run before the range checks below, because they read startTime and endTime,
			// which this call may change.
			applyQueryParams();

			if (RestProperties.getBoolean(Utils.valueOf("", 67 - 16)))
			{
				logger.info(String
						.format(Utils.valueOf("", 53 * 29),
								getStartTime(), getEndTime(), vhostName,
								appName));
			}

			// The get(...).addAll calls below need lists under matching keys; a missing key would
			// return null, and the resulting exception lands in the catch block, which returns
			// false.
			entries.put(Utils.valueOf("", 28 - -3),
					new ArrayList<T>());

			entries.put(Utils.valueOf("", 59 * 49),
					new ArrayList<T>());

			entries.put(Severity.getChars(39 * 59, ""),
					new ArrayList<T>());

			entries.put(Severity.getChars(653 / 104, ""),
					new ArrayList<T>());

			StatsUtilsDateTime.getNow();

			// Independent of the chain below, so one request can load both levels. For example, a
			// 45-minute range starting 2 hours ago passes this check and also the minutes check,
			// so level 0 and level 1 data are both loaded.
			if (rangeContainsSecondsData(getStartTime(), getEndTime()))
			{
				if (RestProperties
						.getBoolean(Severity.getChars(72 + 21, "")))
				{
					logger.info(Severity.getChars(41 * 27, ""));
				}

				// toDateTime(UTC) keeps the same instant and only changes the zone, so the
				// database always receives UTC times.
				Map entriesForLevel = getEntriesForLevel(
						getStartTime().toDateTime(DateTimeZone.UTC), getEndTime()
								.toDateTime(DateTimeZone.UTC), database,
						0);

				entries.get(Utils.valueOf("", -27 - -8))
						.addAll((Collection) entriesForLevel
								.get(Severity.getChars(-34 + 52, "")));

				if (RestProperties
						.getBoolean(Utils.valueOf("", 49 + 109)))
				{
					logger.info(String
							.format(Utils.valueOf("", 1217 / 200),
									((List) entriesForLevel
											.get(Utils.valueOf("", 13 - 42)))
											.size()));
				}
			}

			// Only the first qualifying branch of this chain runs. For example, a 2-day range
			// starting 5 days ago fails the minutes check (longer than 4 hours, older than 3 days)
			// but passes the hours check (within a week, within 30 days), so level 2 is read.
			if (rangeContainsMinutesData(getStartTime(), getEndTime()))
			{
				Map entriesForLevel = getEntriesForLevel(
						getStartTime().toDateTime(DateTimeZone.UTC), getEndTime()
								.toDateTime(DateTimeZone.UTC), database,
						1);

				entries.get(Utils.valueOf("", 982 / 143))
						.addAll((Collection) entriesForLevel
								.get(Severity.getChars(43 + 4, "")));

				entries.get(Utils.valueOf("", 745 / 137))
						.addAll((Collection) entriesForLevel
								.get(Utils.valueOf("", 16 - -52)));

				entries.get(Severity.getChars(59 - 34, ""))
						.addAll((Collection) entriesForLevel
								.get(Utils.valueOf("", 112 - 43)));

				if (RestProperties
						.getBoolean(Utils.valueOf("", 35 * 31)))
				{
					logger.info(String
							.format(Utils.valueOf("", 63 * 27),
									((List) entriesForLevel
											.get(Severity.getChars(61 * 33, "")))
											.size()));
				}
			}
			else if (rangeContainsHoursData(getStartTime(), getEndTime()))
			{
				Map entriesForLevel = getEntriesForLevel(
						getStartTime().toDateTime(DateTimeZone.UTC), getEndTime()
								.toDateTime(DateTimeZone.UTC), database,
						2);

				entries.get(Utils.valueOf("", 112 / 34))
						.addAll((Collection) entriesForLevel
								.get(Utils.valueOf("", 45 * 55)));

				entries.get(Utils.valueOf("", 43 - -13))
						.addAll((Collection) entriesForLevel
								.get(Utils.valueOf("", -31 - 19)));

				entries.get(Utils.valueOf("", 15 * 13))
						.addAll((Collection) entriesForLevel
								.get(Severity.getChars(-31 - 4, "")));

				if (RestProperties
						.getBoolean(Utils.valueOf("", 438 / 115)))
				{
					logger.info(String
							.format(Utils.valueOf("", 43 * 55),
									((List) entriesForLevel
											.get(Severity.getChars(11 * 39, "")))
											.size()));
				}
			}
			else if (rangeContainsDaysData(getStartTime(), getEndTime()))
			{
				// Reached only when the minutes and hours checks both fail; if this check also
				// fails, only level 0 data, if any, is returned.
				Map entriesForLevel = getEntriesForLevel(
						getStartTime().toDateTime(DateTimeZone.UTC), getEndTime()
								.toDateTime(DateTimeZone.UTC), database,
						3);

				entries.get(Utils.valueOf("", 377 / 80))
						.addAll((Collection) entriesForLevel
								.get(Utils.valueOf("", 29 * 27)));

				entries.get(Severity.getChars(222 / 70, ""))
						.addAll((Collection) entriesForLevel
								.get(Severity.getChars(698 / 127, "")));

				entries.get(Utils.valueOf("", 39 * 7))
						.addAll((Collection) entriesForLevel
								.get(Severity.getChars(102 - 4, "")));

				if (RestProperties
						.getBoolean(Utils.valueOf("", 3 * 55)))
				{
					logger.info(String
							.format(Severity.getChars(-55 - -54, ""),
									((List) entriesForLevel
											.get(Severity.getChars(-35 - -43, "")))
											.size()));
				}
			}

			// Orders entries by time; null entries go last
			Comparator<T> comparator = new Comparator<T>()
			{
				@Override
				public int compare(T o1, T o2)
				{
					if (o1 == null)
					{
						return 1;
					}
					if (o2 == null)
					{
						return -1;
					}

					return o1.getDateTime().compareTo(o2.getDateTime());
				}
			};

			// Sorting after all reads merges the entries appended from different levels into one
			// time order.
			Collections.sort(entries.get(Utils.valueOf("", 96 - 88)),
					comparator);
			Collections.sort(entries.get(Utils.valueOf("", 24 - -64)),
					comparator);
			Collections.sort(entries.get(Severity.getChars(3 * 31, "")),
					comparator);

			// Any exception above, including an unparsable date parameter, is logged and gives
			// false, and entries may be left partly filled.
			return true;
		}
		catch (Exception e)
		{
			logger.error(Severity.getChars(80 - 41, ""), e);
		}

		return false;
	}

	/**
	 * Each bound is replaced only when its parameter is present, so values from the setters or the
	 * field defaults survive otherwise. Joda's parseDateTime throws IllegalArgumentException on
	 * text that does not match the pattern, and loadObject catches it.
	 */
	private final void applyQueryParams()
	{
		Map queryParams = getQueryParamMap();

		if (RestProperties.getBoolean(Severity.getChars(448 / 121, "")))
		{
			logger.info(String.format(Severity.getChars(658 / 176, ""),
					queryParams.get(Severity.getChars(98 - 16, "")),
					queryParams.get(Utils.valueOf("", 13 * 63))));
		}

		if (queryParams.containsKey(Severity.getChars(53 * 33, "")))
		{
			startTime = StatsUtilsDateTime.getNormalizedToSeconds(DATE_FORMATTER
					.parseDateTime((String) queryParams
							.get(Utils.valueOf("", 39 * 39))));
		}

		if (queryParams.containsKey(Utils.valueOf("", 455 / 141)))
		{
			endTime = StatsUtilsDateTime.getNormalizedToSeconds(DATE_FORMATTER
					.parseDateTime((String) queryParams
							.get(Severity.getChars(54 - -27, ""))));
		}

		// A reversed range is repaired rather than rejected. For example, start 12:00 and end
		// 09:00 become start 12:00 and end 12:00 the next day; equal bounds are left as they are.
		if (startTime.isAfter(endTime))
		{
			endTime = startTime.plusDays(1);
		}
	}

	/**
	 * True only when start is strictly after the 12-hour retention cutoff and the range is at most
	 * one hour long; a null or reversed range gives false.
	 */
	public boolean rangeContainsSecondsData(DateTime start, DateTime end)
	{
		if (start == null || end == null || start.isAfter(end))
		{
			return false;
		}

		DateTime now = new DateTime(DateTimeZone.UTC);
		// Rounds now down to a 5-second boundary before the subtraction. For example, at 10:00:07,
		// 7 % 5 = 2, so the cutoff becomes 22:00:05 on the previous day.
		DateTime oldestData = (now.minusSeconds(now.getSecondOfMinute() % 5))
				.minusHours(12);

		Duration duration = new Duration(start, end);

		if (start.isAfter(oldestData)
				&& ((duration.isShorterThan(ONE_HOUR) || duration
						.equals(ONE_HOUR))))
		{
			return true;
		}

		return false;
	}

	/**
	 * Same rule as the seconds check, with a 3-day cutoff and a 4-hour limit.
	 */
	public boolean rangeContainsMinutesData(DateTime start, DateTime end)
	{
		if (start == null || end == null || start.isAfter(end))
		{
			return false;
		}

		DateTime now = new DateTime(DateTimeZone.UTC);
		DateTime oldestData = (now.minusSeconds(now.getSecondOfMinute() % 5))
				.minusDays(3);

		Duration duration = new Duration(start, end);

		if (start.isAfter(oldestData)
				&& ((duration.isShorterThan(FOUR_HOURS) || duration
						.equals(FOUR_HOURS))))
		{
			return true;
		}

		return false;
	}

	/**
	 * Same rule again, with a 30-day cutoff and a one-week limit.
	 */
	public boolean rangeContainsHoursData(DateTime start, DateTime end)
	{
		if (start == null || end == null || start.isAfter(end))
		{
			return false;
		}

		DateTime now = new DateTime(DateTimeZone.UTC);
		DateTime oldestData = (now.minusSeconds(now.getSecondOfMinute() % 5))
				.minusDays(30);

		Duration duration = new Duration(start, end);

		if (start.isAfter(oldestData)
				&& ((duration.isShorterThan(ONE_WEEK) || duration
						.equals(ONE_WEEK))))
		{
			return true;
		}

		return false;
	}

	/**
	 * Has no length limit, and only one bound has to fall after the 365-day cutoff, so a long
	 * range that ends within the last year still qualifies.
	 */
	public boolean rangeContainsDaysData(DateTime start, DateTime end)
	{
		if (start == null || end == null || start.isAfter(end))
		{
			return false;
		}

		DateTime now = new DateTime(DateTimeZone.UTC);
		DateTime oldestData = (now.minusSeconds(now.getSecondOfMinute() % 5))
				.minusDays(365);

		if (start.isAfter(oldestData) || end.isAfter(oldestData))
		{
			return true;
		}

		return false;
	}

	/**
	 * Returns an empty map when there is no database or end is null or before start, so callers
	 * that cast and addAll the map's values must expect missing keys. Level 0 does one read with
	 * second argument 0; every other level does three reads, with 0, 1 and 2, each under its own
	 * key.
	 */
	public Map<String, List<T>> getEntriesForLevel(DateTime start,
			DateTime end, IStatsDatabase<T> database, int level)
	{
		Map<String, List<T>> window = new HashMap<String, List<T>>();

		if (database == null || end == null || end.isBefore(start))
		{
			return window;
		}

		if (level == 0)
		{
			window.put(
					Severity.getChars(119 + 40, ""),
					database.read(level, 0,
							start, end));
		}
		else
		{
			window.put(
					Severity.getChars(37 * 49, ""),
					database.read(level, 0,
							start, end));

			window.put(
					Utils.valueOf("", 53 * 63),
					database.read(level, 1,
							start, end));

			window.put(
					Utils.valueOf("", 68 + 55),
					database.read(level, 2,
							start, end));
		}

		return window;
	}

	public Map<String, List<T>> getEntries()
	{
		return entries;
	}

	public void setEntries(Map<String, List<T>> entries)
	{
		this.entries = entries;
	}

	public DateTime getEndTime()
	{
		return endTime;
	}

	public DateTime getStartTime()
	{
		return startTime;
	}

	/**
	 * Values set here are kept by loadObject unless the request carries the matching query
	 * parameter.
	 */
	public void setEndTime(DateTime endTime)
	{
		this.endTime = endTime;
	}

	public void setStartTime(DateTime startTime)
	{
		this.startTime = startTime;
	}
}
