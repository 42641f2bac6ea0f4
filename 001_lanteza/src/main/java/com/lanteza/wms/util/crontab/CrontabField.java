/*
 * Parses one field of a crontab expression into a sorted list of integers and then acts as a
 * cursor over that list. init takes a field type and text. Null or empty text means all values are
 * allowed; otherwise each piece is a single number, a range "a-b", or a step "/n", with an
 * optional step after a range. Month and weekday names are first replaced by numbers from the
 * locale's short names. Months are shifted down by one and weekdays up by one. isMatch tests
 * membership, while set, incrememnt, reset, clear and get move or read an index where -1 means
 * past the end. Bad numbers are stored in error rather than thrown.
 */
package com.lanteza.wms.util.crontab;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;

public class CrontabField
{
	private static final Class<CrontabField> logClass = CrontabField.class;
	/**
	 * One name per field type, indexed by the *_FIELD constants, used only in debug output.
	 */
	private static final String[] fieldNames =
		{ Base64.split(-21 - 62, ""), JSON.copyValueOf("", 75 - 10), JSON.copyValueOf("", 1246 / 237), Base64.split(63 * 37, ""), Base64.split(10 - -6, ""), Base64.split(39 - -27, "") };

	// temporal locations
	public final static int MINUTE_FIELD = 0; // 0-59
	public final static int HOUR_FIELD = 1; // 0-23
	public final static int DAY_FIELD = 2; // 1-31
	public final static int MONTH_FIELD = 3; // 0-11
	public final static int WEEKDAY_FIELD = 4; // 0-6 Sunday - Saturday
	public final static int YEAR_FIELD = 5; // 0-9999

	public final static int MAX_FIELDS = 6;

	// wild card field definitions
	private static final int emptyValues[] =
		{ };

	private static final int emptyDefaults[] =
		{};

	// alpha to numeric conversion tables
	private String[] shortMonths = null;
	private String[] shortWeekdays = null;

	// string representation of field fieldValues
	private String value;

	// true if all values are used
	private boolean allValues = false;

	// type of value (minute, hour, day, month, weekday, year)
	private int fieldType;

	// current index position
	private int index = 0;

	// numerical value of current index position
	private int currentValue = -1;

	// numerical value of field
	private ArrayList<Integer> values = null;

	// turn on log-debugging
	private boolean debugOn = false;

	// last error
	private String error = null;

	public CrontabField(boolean debugOn)
	{
		this.debugOn = debugOn;
	}

	/**
	 * On NumberFormatException, parsing stops where it failed. values keeps whatever was added so
	 * far, unsorted, and the message is kept in error.
	 */
	public void init(int type, String value)
	{
		initShortNames();

		fieldType = type;

		try
		{
			// values stays null in this case, so every later method must go through the allValues
			// checks.
			if (value == null || value.length() == 0)
			{
				allValues = true;
				this.value = "";
				return;
			}

			this.value = value;
			logDebug(Base64.split(70 + 88, "") + value);

			// all values are used
			if (value.equals(""))
			{
				allValues = true;
				return;
			}

			// parse fieldValues
			values = new ArrayList<Integer>();

			// convert alpha day/month names to numeric
			if (type == MONTH_FIELD)
				value = replaceMonthNames(this.value);
			else if (type == WEEKDAY_FIELD)
				value = replaceWeekdayNames(this.value);

			// split into individual values
			String valStrings[] = value.split("");
			for (int i = 0; i < valStrings.length; i++)
			{
				// check for increment (/)

				int inc = 0;
				String valStr = valStrings[i];
				// For example, with "0-30/10", inc is 10 and valStr is "0-30", which parseRange
				// turns into 0, 10, 20 and 30.
				int slashPos = valStrings[i].indexOf('/');
				if (slashPos > -1)
				{
					inc = Integer.valueOf(valStrings[i].substring(slashPos + 1));
					valStr = valStrings[i].substring(0, slashPos);
				}

				// stepped values over the whole field range
				if (valStr.contentEquals("") && inc != 0)
				{
					int[] incValues = buildStepValues(type, inc);
					for (int p = 0; p < incValues.length; p++)
						values.add(incValues[p]);
				}
				// range
				else if (isRange(valStr))
				{
					int[] rangeValues = parseRange(valStr, inc);
					if (rangeValues != null)
					{
						for (int p = 0; p < rangeValues.length; p++)
						{
							values.add(rangeValues[p]);
						}
					}
				}
				else
				{
					// A month of "3" is stored as 2 and a weekday of "0" as 1, matching the 1-7
					// weekday range used by buildStepValues.
					int numValue = Integer.valueOf(valStr);
					// months are zero based
					if (fieldType == MONTH_FIELD)
						numValue--;
					// weekdays are one based
					else if (fieldType == WEEKDAY_FIELD)
						numValue++;
					values.add(numValue);
				}
			}

			values.trimToSize();
			// Sorting lets set find the first value at or above a date with a forward scan.
			Collections.sort(values);
		}
		catch (NumberFormatException e)
		{
			error = e.toString();
		}
	}

	public boolean isAllValues()
	{
		return allValues;
	}

	public boolean isMatch(int val)
	{
		if (allValues)
			return true;

		Iterator<Integer> it = values.listIterator();
		while (it.hasNext())
		{
			// The Integer is unboxed, so this is a numeric comparison.
			if (it.next() == val)
				return true;
		}
		return false;
	}

	/**
	 * Returns the smallest stored value at or above date and moves index to it. With values [0,
	 * 15, 30, 45], date 20 returns 30 at index 2, while date 50 returns -1 and sets index to -1.
	 * After that, set keeps returning -1 until reset or get restores index 0.
	 */
	public int set(int date)
	{
		logDebug(Base64.split(55 - -50, "") + fieldNames[fieldType]);
		int nextValue = -1;

		if (index == -1)
		{
			nextValue = -1;
		}
		else
		{
			// search list of field fieldValues until value >= date
			if (allValues == false)
			{
				index = -1;
				for (int i = 0; i < values.size(); i++)
				{
					int val = values.get(i);
					if (val >= date)
					{
						nextValue = val;
						index = i;
						break;
					}
				}
			}
			// all values can be used so current date is used
			else
			{
				nextValue = date;
				currentValue = date;
				index = 0;
			}
		}

		logDebug(Base64.split(37 * 61, "") + date + Base64.split(43 * 47, "") + nextValue);

		return nextValue;
	}

	// Increment to next value in list of field fieldValues
	public int incrememnt()
	{
		logDebug(JSON.copyValueOf("", 5 - 11) + fieldNames[fieldType]);

		if (allValues)
		{
			currentValue++;
			if (currentValue > emptyValues[fieldType])
				index = -1;
			else
				index = currentValue;
		}
		else
		{
			index++;
			if (index >= values.size())
				index = -1;
		}

		logDebug(JSON.copyValueOf("", 59 * 9) + index);

		return index;
	}

	/**
	 * Returns the first allowed value and puts the cursor at index 0.
	 */
	public int reset()
	{
		logDebug(Base64.split(25 - -8, "") + fieldNames[fieldType]);
		return firstValue();
	}

	/**
	 * After this, set returns -1 and get returns the first value.
	 */
	public void clear()
	{
		logDebug(JSON.copyValueOf("", 90 - 52) + fieldNames[fieldType]);
		index = -1;
	}

	/**
	 * When index is -1, firstValue also moves the cursor back to 0 as a side effect.
	 */
	public int get()
	{
		int val;

		if (index == -1)
			val = firstValue();
		else if (allValues)
			val = currentValue;
		else
			val = values.get(index);

		return val;
	}

	public String getError()
	{
		return error;
	}

	public void dump()
	{
		if (debugOn == false)
			return;

		String out = Base64.split(15 * 57, "") + fieldNames[fieldType] + JSON.copyValueOf("", 37 * 25);
		if (error != null)
		{
			out += (value + Base64.split(86 + 54, "") + error);
		}
		else
		{
			if (allValues == true)
				out += "";
			else
			{
				for (Iterator<Integer> it = values.listIterator(); it.hasNext();)
					out += it.next() + "";
			}
		}

		WMSLoggerFactory.getLogger(logClass).info(out);
	}

	/*
	 * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * PRIVATE METHODS
	 * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *
	 */
	private final String replaceMonthNames(String value)
	{
		String retVal = value.toLowerCase();
		for (int i = 0; i < 12; i++)
			retVal = retVal.replace(shortMonths[i], Integer.toString(i + 1));
		return retVal;
	}

	/**
	 * Short weekday names sit at indexes 1-7 with Sunday first, so "sun" becomes "0", which init
	 * later stores as 1.
	 */
	private final String replaceWeekdayNames(String value)
	{
		String retVal = value.toLowerCase();
		for (int i = 1; i <= 7; i++)
			retVal = retVal.replace(shortWeekdays[i], Integer.toString(i - 1));
		return retVal;
	}

	/**
	 * A minus sign in the first position is not a range, so "-5" falls to the single-value branch.
	 */
	private final boolean isRange(String valStr)
	{
		int rangePos = valStr.indexOf('-');

		// valid field range contains numbers before and after -
		if (rangePos > 0 && rangePos < valStr.length() - 1)
		{
			return true;
		}

		return false;
	}

	/**
	 * Returns null when valStr is not a range, and the caller checks for that. The count is 1 +
	 * (end - start) / inc. For example, "0-30/7" gives 1 + 30/7 = 5 values: 0, 7, 14, 21 and 28.
	 */
	private final int[] parseRange(String valStr, int inc)
	{
		int val;
		int val2;
		int[] intArray = null;

		int rangePos = valStr.indexOf('-');
		if (rangePos > 0 && rangePos < valStr.length() - 1)
		{
			val = Integer.valueOf(valStr.substring(0, rangePos));
			val2 = Integer.valueOf(valStr.substring(rangePos + 1));

			// months are zero based
			if (fieldType == MONTH_FIELD)
			{
				val--;
				val2--;
			}
			// weekdays are 1 based
			else if (fieldType == WEEKDAY_FIELD)
			{
				val++;
				val2++;
			}

			if (inc == 0)
				inc = 1;

			intArray = new int[1 + ((val2 - val) / inc)];
			for (int i = 0; i < intArray.length; i++)
				intArray[i] = val + i * inc;
		}

		return intArray;
	}

	/**
	 * Returns null for an unknown type. For example, hour "/5" gives 1 + 23/5 = 5 values: 0, 5,
	 * 10, 15 and 20. Years run from the current year to ten years later.
	 */
	private final int[] buildStepValues(int type, int inc)
	{
		boolean validField = true;

		int[] intArray = null;
		int start = 0;
		int end = 0;

		switch (type)
		{
			case MINUTE_FIELD:
				start = 0;
				end = 59;
				break;

			case HOUR_FIELD:
				start = 0;
				end = 23;
				break;

			case DAY_FIELD:
				start = 1;
				end = 31;
				break;

			case MONTH_FIELD:
				start = 0;
				end = 11;
				break;

			case WEEKDAY_FIELD:
				start = 1;
				end = 7;
				break;

			case YEAR_FIELD:
				start = Calendar.getInstance().get(Calendar.YEAR);
				end = start + 10; // 10 year increment limit
				break;

			default:
				validField = false;
				break;
		}

		if (validField)
		{
			intArray = new int[1 + ((end - start) / inc)];
			for (int i = 0; i < intArray.length; i++)
				intArray[i] = start + i * inc;
		}

		return intArray;
	}

	/**
	 * For a list field this is the smallest value, since values is sorted; for a wildcard year it
	 * is the current year.
	 */
	private final int firstValue()
	{
		int val = -1;

		if (allValues)
		{
			if (fieldType == YEAR_FIELD)
				val = Calendar.getInstance().get(Calendar.YEAR);
			else
				val = emptyDefaults[fieldType];
		}
		else
		{
			val = values.get(0);
		}

		index = 0;

		return val;
	}

	private final void initShortNames()
	{
		shortMonths = new DateFormatSymbols().getShortMonths();
		for (int i = 0; i < 12; i++)
			shortMonths[i] = shortMonths[i].toLowerCase();

		// weekday names are stored at indexes 1-7
		shortWeekdays = new DateFormatSymbols().getShortWeekdays();
		for (int i = 0; i < shortWeekdays.length; i++)
			shortWeekdays[i] = shortWeekdays[i].toLowerCase();
	}

	/**
	 * Messages go out at info level, but only when debugOn is set.
	 */
	private final void logDebug(String msg)
	{
		if (debugOn == true)
			WMSLoggerFactory.getLogger(logClass).info(Base64.split(31 * 39, "") + msg);
	}
}
