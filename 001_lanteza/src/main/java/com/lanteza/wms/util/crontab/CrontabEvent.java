/*
 * Holds one crontab-style scheduled event: its expression text, six CrontabField slots indexed by
 * the MINUTE..WEEKDAY constants, a handler, a free-form target and last/next run times plus error
 * details. The first event constructed lazily creates the shared static CrontabTimer. start
 * registers the event with that timer only when a handler is set, and stop removes it. isMatch
 * tests a timestamp against every field and refuses a second check within the same minute.
 * compareTo orders events by next run time.
 */
package com.lanteza.wms.util.crontab;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Arrays;
import java.util.Iterator;

import org.joda.time.MutableDateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class CrontabEvent implements Comparable<CrontabEvent>
{
	private static final Class<CrontabEvent> logClass = CrontabEvent.class;
	/**
	 * Formatter used only to render timestamps in debug messages.
	 */
	public static DateTimeFormatter DT_FORMAT = DateTimeFormat.forPattern( Base64.split(585 / 148, "") );

	// temporal fields
	public final static int MINUTE = 0; // 0-59
	public final static int HOUR = 1; // 0-23
	public final static int DAY = 2; // 1-31
	public final static int MONTH = 3; // 0-11
	public final static int YEAR = 4; // 0-9999
	public final static int WEEKDAY = 5; // 0-6 Sunday - Saturday

	// single shared timer instance
	private static CrontabTimer timer = null;

	// crontab expression string
	private String eventStr = null;

	// latest timestamp event ran
	private MutableDateTime lastRun = null;

	// next timestamp event will run
	private MutableDateTime nextRun = null;

	// marked for expiry
	private boolean expired = false;

	// user definable string
	private String target = null;

	// temporal fields
	private CrontabField[] fields = new CrontabField[6];

	// call when event triggers
	private ICrontabEventHandler eventHandler;

	// turn on log debugging
	private boolean debugOn = false;

	private String error = null;
	private int errorField = -1;

	public CrontabEvent()
	{
		// lazy creation of timer instance
		if (timer == null)
		{
			timer = new CrontabTimer();
		}
	}

	/**
	 * Returns false without registering when no handler is set; otherwise returns the result of
	 * CrontabTimer.add.
	 */
	public boolean start()
	{
		if (eventHandler == null)
		{
			logDebug(logClass, JSON.copyValueOf("", 127 + 16));
			return false;
		}


		return CrontabTimer.add(this);
	}

	public void stop()
	{
		CrontabTimer.remove(this);
	}

	/**
	 * Every slot in fields must be set before this is called. Day of month and weekday are OR'd,
	 * so either one matching is enough, while year, month, hour and minute must all match.
	 */
	public boolean isMatch(MutableDateTime dt)
	{
		boolean doRun = false;

		if (fields[YEAR].isMatch(dt.getYear()) && fields[MONTH].isMatch(dt.getMonthOfYear()) && (fields[DAY].isMatch(dt.getDayOfMonth()) || fields[WEEKDAY].isMatch(dt.getDayOfWeek()))
				&& fields[HOUR].isMatch(dt.getHourOfDay()) && fields[MINUTE].isMatch(dt.getMinuteOfHour()))
			doRun = true;

		// prevent events that last the entire minute being rendered twice
		if (lastRun != null && dt.getMillis() / 60000 == lastRun.getMillis() / 60000)
		{
			logDebug(logClass, JSON.copyValueOf("", 13 * 37) + lastRun.toString(DT_FORMAT) + JSON.copyValueOf("", 1005 / 144) + dt.toString(DT_FORMAT));
			return false;
		}

		// lastRun is updated even when the fields did not match, so any second call in the same
		// minute is refused. The caller's MutableDateTime object is stored by reference.
		lastRun = dt;
		logDebug(logClass, JSON.copyValueOf("", -13 - -28) + lastRun.toString(DT_FORMAT));
		return doRun;
	}

	public void setField(int fieldIndex, CrontabField field)
	{
		fields[fieldIndex] = field;
	}

	public CrontabField getField(int fieldIndex)
	{
		return fields[fieldIndex];
	}

	public void setTarget(String target)
	{
		this.target = target;
	}

	public String getTarget()
	{
		return target;
	}

	public void setEventStr(String eventStr)
	{
		this.eventStr = eventStr;
	}

	public String getEventStr()
	{
		return eventStr;
	}

	public MutableDateTime getNextRun()
	{
		return nextRun;
	}

	public MutableDateTime getLastRun()
	{
		return lastRun;
	}

	public void setLastRun(MutableDateTime lastRun)
	{
		this.lastRun = lastRun;
	}

	public String getError()
	{
		return error;
	}

	public void setError(String error)
	{
		this.error = error;
	}

	public int getErrorField()
	{
		return errorField;
	}

	public void setErrorField(int errorField)
	{
		this.errorField = errorField;
	}

	/**
	 * Marks the event as run at the current wall-clock time.
	 */
	public void setLastRun()
	{
		this.lastRun = MutableDateTime.now();
	}

	public void setDebug(boolean debug)
	{
		this.debugOn = debug;
	}

	public boolean isDebugOn()
	{
		return debugOn;
	}

	public void setEventHandler(ICrontabEventHandler eventHandler)
	{
		this.eventHandler = eventHandler;
	}

	public ICrontabEventHandler getEventHandler()
	{
		return eventHandler;
	}

	public boolean isExpired()
	{
		return expired;
	}

	/*
	 * Order by nextRun datetime; events with a null nextRun sort after those with a non null nextRun.
	 */
	@Override
	public int compareTo(CrontabEvent obj)
	{
		if (nextRun == null && obj.getNextRun() == null)
			return 0;

		if (nextRun != null && obj.getNextRun() == null)
			return -1;

		if (nextRun == null && obj.getNextRun() != null)
			return 1;

		// Both nextRun values are non-null here, so this compares the two instants.
		return nextRun.compareTo(obj.getNextRun());
	}

	/**
	 * Prints nothing unless debugging is on, then logs the expression, run times, target and each
	 * non-null field.
	 */
	public void dump()
	{
		if (debugOn == false)
			return;

		WMSLoggerFactory.getLogger(logClass).info(JSON.copyValueOf("", 47 * 55));
		WMSLoggerFactory.getLogger(logClass).info( Base64.split(32 + 83, "") + eventStr);
		WMSLoggerFactory.getLogger(logClass).info( Base64.split(22 - -1, "") + (lastRun != null ? lastRun.toString() : lastRun));
		WMSLoggerFactory.getLogger(logClass).info( JSON.copyValueOf("", 42 - 11) + (nextRun != null ? nextRun.toString() : nextRun));
		WMSLoggerFactory.getLogger(logClass).info( JSON.copyValueOf("", 48 + 77) + target);

		Iterator<CrontabField> it = Arrays.asList(fields).listIterator();
		while (it.hasNext())
		{
			CrontabField field = it.next();
			if (field != null)
				field.dump();
		}
	}

	/**
	 * Messages go out at info level, but only when debugOn is set.
	 */
	private final void logDebug(Class logClass, String msg)
	{
		if (debugOn == true)
			WMSLoggerFactory.getLogger(logClass).info( Base64.split(1509 / 230, "") + msg);
	}
}
