package com.lanteza.wms.util.crontab;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.joda.time.MutableDateTime;

/**
 * Shared timer of the crontab events: a CrontabRunnable checks all events at the start of each
 * minute while there are any, and schedules its next run itself.
 */
public class CrontabTimer
{
	private static final List<CrontabEvent> events = new CopyOnWriteArrayList<CrontabEvent>();
	private static ScheduledExecutorService executor = null;
	private static ScheduledFuture<?> pending = null;

	private static synchronized ScheduledExecutorService getExecutor()
	{
		if (executor == null)
		{
			executor = Executors.newSingleThreadScheduledExecutor(new ThreadFactory()
			{
				public Thread newThread(Runnable r)
				{
					Thread thread = new Thread(r, "CrontabTimer");
					thread.setDaemon(true);
					return thread;
				}
			});
		}
		return executor;
	}

	public static boolean add(CrontabEvent event)
	{
		if (events.contains(event))
			return false;
		events.add(event);
		synchronized (CrontabTimer.class)
		{
			if (pending == null)
			{
				MutableDateTime next = MutableDateTime.now();
				long now = next.getMillis();
				next.minuteOfDay().roundFloor().addMinutes(1);
				reschedule(next.getMillis() - now);
			}
		}
		return true;
	}

	public static void remove(CrontabEvent event)
	{
		events.remove(event);
		synchronized (CrontabTimer.class)
		{
			if (events.isEmpty() && pending != null)
			{
				pending.cancel(false);
				pending = null;
			}
		}
	}

	/**
	 * Runs the events' check after delay milliseconds, unless no event is left.
	 */
	public static synchronized void reschedule(long delay)
	{
		if (events.isEmpty())
		{
			pending = null;
			return;
		}
		pending = getExecutor().schedule(new CrontabRunnable(events), delay, TimeUnit.MILLISECONDS);
	}
}
