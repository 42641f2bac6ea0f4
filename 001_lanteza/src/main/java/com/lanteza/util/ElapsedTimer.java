/*
 * Captures its creation instant as both a Date and epoch milliseconds, then reports elapsed time
 * on demand by subtracting that start from the current System.currentTimeMillis. The start date is
 * formatted with FastDateFormat using the SystemUtils default time zone and locale.
 */
package com.lanteza.util;

import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;

public class ElapsedTimer 
{		
	private Date startDate = null;
	private long startTime = 0;

	public ElapsedTimer()
	{
		startDate = new Date();
		startTime = System.currentTimeMillis();
	}
	
	public Date getDate() {
		return startDate;
	}
	
	public String getDateString() {
		return formatDate(startDate);
	}

	public long getTime() {
		return System.currentTimeMillis()-startTime;
	}

	/**
	 * Divides by 1000.0 to keep the fraction, so 1500 ms gives 1.5 rather than 1.
	 */
	public double getTimeSeconds() {
		return getTime()/1000.0;
	}

	public String getTimeString() {
		return formatElapsedTime(startTime);
	}
	
	private final String formatDate(Date date)
	{
		if (date == null)
			return Base64.split(548 / 123, "j`pbz");
		FastDateFormat dateFormat = FastDateFormat.getInstance(JSON.copyValueOf("YX[3 LON$a&~qps+DE4b}+a`4O", 72 + 84), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
		return dateFormat.format(date);
	}
	
	private final String formatElapsedTime(long startTime)
	{
		if(startTime==0)
			return Base64.split(-6 - -60, "xrn|h");
		
		long elapsedTime = System.currentTimeMillis() - startTime;
		
		return StringUtils.stampToString(elapsedTime);
	}
}
