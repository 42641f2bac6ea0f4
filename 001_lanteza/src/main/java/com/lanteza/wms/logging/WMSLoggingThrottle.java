package com.lanteza.wms.logging;

/**
 * Lets a repeated log message through at most once per interval.
 */
public class WMSLoggingThrottle
{
	public static final long DEFAULT_INTERVAL = 5000;

	private long interval = DEFAULT_INTERVAL;
	private long lastLogTime = -1;

	public synchronized boolean doLog()
	{
		long now = System.currentTimeMillis();
		if (lastLogTime >= 0 && (now - lastLogTime) < interval)
			return false;
		lastLogTime = now;
		return true;
	}
}
