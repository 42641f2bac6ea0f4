/*
 * Keeps running connection statistics: callers report each accepted connection, each rejected
 * connection with a reason index, and each disconnect, and the class updates totals, a live
 * current count and the most recent time of each kind of event. Every mutator and getter locks on
 * the instance, so a reader never sees a half-updated group of fields. The string getters turn a
 * stored Date into formatted text and a stored millisecond stamp into time elapsed since then, and
 * return a fixed string when nothing has been recorded yet.
 */
package com.lanteza.wms.client;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.NoMBean;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;

import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;

public class ConnectionCounterSimple extends ConnectionCounterBase
{
	private long total = 0;
	private long totalAccepted = 0;
	private long totalRejected = 0;
	/**
	 * Two slots per reason array, so any reason passed to incrementReject or the by-reason getters
	 * must be 0 or 1, or an ArrayIndexOutOfBoundsException is thrown.
	 */
	private long rejectCountsByReason[] = new long[2];
	
	/**
	 * Counts accepted connections not yet disconnected; only incrementAccept raises it and only
	 * decrement with isAccepted true lowers it, so rejected connections never touch it.
	 */
	private long current = 0;
	
	private Date lastConnectAcceptedTime = null;
	/**
	 * Stamps come from the caller and must share the System.currentTimeMillis clock, since
	 * formatStamp subtracts them from it; 0 means no event yet.
	 */
	private long lastConnectAcceptedStamp = 0;
	
	private Date lastConnectRejectedTime = null;
	private long lastConnectRejectedStamp = 0;

	private Date lastDisconnectTime = null;
	private long lastDisconnectStamp = 0;
	
	private Date lastConnectRejectedByReasonTime[] = new Date[2];
	private long lastConnectRejectedByReasonStamp[] = new long[2];
	
	public ConnectionCounterSimple()
	{
		super();
		
		// reset zeroes the per-reason counts and clears the per-reason times and stamps; it is
		// private and called only here.
		reset();
	}

	private final void reset()
	{
		for(int i=0; i<rejectCountsByReason.length; i++)
		{
			rejectCountsByReason[i] = 0;
			lastConnectRejectedByReasonTime[i] = null;
			lastConnectRejectedByReasonStamp[i] = 0;
		}
	}
	
	@NoMBean
	public void incrementAccept(ConnectionHolder connectionHolder, Date d, long nowms)
	{
		synchronized(this)
		{
			// Time and stamp are written together under the lock so readers always get a matching
			// pair.
			lastConnectAcceptedTime = d;
			lastConnectAcceptedStamp = nowms;
			
			total++;
			totalAccepted++;
			current++;
		}
	}

	@NoMBean
	public void incrementReject(ConnectionHolder connectionHolder, int reason, Date d, long nowms)
	{
		synchronized(this)
		{
			lastConnectRejectedTime = d;
			lastConnectRejectedStamp = nowms;
			
			// An out-of-range reason throws here, after the overall last-rejected time and stamp
			// have already been updated.
			lastConnectRejectedByReasonTime[reason] = d;
			lastConnectRejectedByReasonStamp[reason] = nowms;
			
			rejectCountsByReason[reason]++;
						
			// total rises only here and in incrementAccept, so it always equals totalAccepted plus
			// totalRejected.
			total++;
			totalRejected++;
		}
	}

	@NoMBean
	public void decrement(ConnectionHolder connectionHolder, boolean isAccepted, Date d, long nowms)
	{
		synchronized(this)
		{
			lastDisconnectTime = d;
			lastDisconnectStamp = nowms;
			
			// The disconnect time is recorded for every call, but current falls only for
			// connections counted as accepted, so callers must call this once per accepted
			// connection to keep current accurate.
			if (isAccepted)
			{
				current--;
			}
		}
	}
	
	public synchronized long getCurrent()
	{
		return current;
	}
	
	public synchronized long getLastConnectAcceptedStamp()
	{
		return lastConnectAcceptedStamp;
	}
	
	public synchronized String getLastConnectAcceptedStampString()
	{
		return formatStamp(lastConnectAcceptedStamp);
	}
	
	public synchronized Date getLastConnectAcceptedTime()
	{
		return lastConnectAcceptedTime;
	}
	
	public synchronized String getLastConnectAcceptedTimeString()
	{
		return formatDate(lastConnectAcceptedTime);
	}
	
	public synchronized long getLastConnectRejectedStamp()
	{
		return lastConnectRejectedStamp;
	}
	
	public synchronized String getLastConnectRejectedStampString()
	{
		return formatStamp(lastConnectRejectedStamp);
	}

	public synchronized Date getLastConnectRejectedTime()
	{
		return lastConnectRejectedTime;
	}
	
	public synchronized String getLastConnectRejectedTimeString()
	{
		return formatDate(lastConnectRejectedTime);
	}
	
	public synchronized String getLastConnectRejectedByReasonStampString(int reason)
	{
		return formatStamp(lastConnectRejectedByReasonStamp[reason]);
	}

	public synchronized long getLastConnectRejectedByReasonStamp(int reason)
	{
		return lastConnectRejectedByReasonStamp[reason];
	}
	
	
	public synchronized Date getLastConnectRejectedByReasonTime(int reason)
	{
		return lastConnectRejectedByReasonTime[reason];
	}
	
	public synchronized String getLastConnectRejectedByReasonTimeString(int reason)
	{
		return formatDate(lastConnectRejectedByReasonTime[reason]);
	}
	
	public synchronized String getLastDisconnectStampString()
	{
		return formatStamp(lastDisconnectStamp);
	}
	
	public synchronized long getLastDisconnectStamp()
	{
		return lastDisconnectStamp;
	}
	
	public synchronized Date getLastDisconnectTime()
	{
		return lastDisconnectTime;
	}
	
	public synchronized String getLastDisconnectTimeString()
	{
		return formatDate(lastDisconnectTime);
	}
	
	public synchronized long getTotal()
	{
		return total;
	}

	public synchronized long getTotalAccepted()
	{
		return totalAccepted;
	}
	
	public synchronized long getTotalRejected()
	{
		return totalRejected;
	}
	
	private final String formatDate(Date text)
	{
		// A null Date yields a fixed string instead of a format attempt.
		if(text == null)
			return JSON.copyValueOf("hb~lx", 6);
		
		// The pattern is applied in the system's default time zone and locale from SystemUtils.
		FastDateFormat sdf = FastDateFormat.getInstance(JSON.copyValueOf("A@C+(DGF,i.vihk3\\],zu#ih<G", 4), SystemUtils.defaultTimeZone,SystemUtils.defaultLocale);
		String textValue = sdf.format(text);
		
		return textValue;
	}
	
	private final String formatStamp(long stamp)
	{
		// A zero stamp means the event never happened; without this check the elapsed time would
		// be the whole clock value.
		if (stamp == 0)
			return Base64.split(45, "ckyuc");
		
		// Passes elapsed milliseconds, so a stamp taken 5000 ms ago hands 5000 to
		// StringUtils.stampToString.
		return StringUtils.stampToString(System.currentTimeMillis()-stamp);
	}	
}
