/*
 * Samples machine, server, per-vhost and per-application statistics on a five-second grid and
 * stores each sample through a stats database manager. startManager must run first, since it sets
 * the server, database manager, handler thread pool and single-thread daemon scheduler that the
 * sampling pass, queueEntry and the worker depend on. Each scheduled run builds entries and queues
 * them, then reschedules itself while running stays true. A StatsManagerWorker on the handler pool
 * drains the shared pendingEntries list and writes each entry to level 0 of its matching database.
 * It then rolls the data up into the three higher levels.
 */
package com.lanteza.wms.stats;

import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.machine.monitoring.CurrentMachineStatistics;
import com.lanteza.wms.rest.server.monitoring.MonitoringConfig;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stats.database.IStatsDatabase;
import com.lanteza.wms.stats.database.IStatsDatabaseManager;
import com.lanteza.wms.stats.database.StatsDatabaseApplication;
import com.lanteza.wms.stats.database.StatsDatabaseMachine;
import com.lanteza.wms.stats.database.StatsDatabaseManager;
import com.lanteza.wms.stats.database.StatsDatabaseServer;
import com.lanteza.wms.stats.database.StatsDatabaseVHost;
import com.lanteza.wms.stats.entry.StatsEntry;
import com.lanteza.wms.stats.entry.StatsEntryApplication;
import com.lanteza.wms.stats.entry.StatsEntryMachine;
import com.lanteza.wms.stats.entry.StatsEntryServer;
import com.lanteza.wms.stats.entry.StatsEntryVHost;
import com.lanteza.wms.stats.utils.StatsUtilsDateTime;
import com.lanteza.wms.stats.utils.StatsUtilsStrings;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.ThreadPool;
import com.lanteza.wms.vhost.VHostSingleton;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;

/**
 * Singleton sampler that is also the Runnable handed to its own scheduler, so each run call is one
 * sampling pass.
 */
public class StatsManager implements IStatsManager, Runnable
{
	/**
	 * True only between a startManager call with monitoring enabled and the next stopManager; run
	 * checks it before sampling.
	 */
	private boolean									running								= false;
	private IServer									server								= null;
	private IStatsDatabaseManager					databaseManager						= null;
	/**
	 * Created once on the first start and kept across stop and start; stopManager cancels only the
	 * pending task, not this executor.
	 */
	private ScheduledExecutorService				scheduler							= null;
	/**
	 * Handle of the next pending sampling pass, replaced on every reschedule so stopManager can
	 * cancel the latest one.
	 */
	private ScheduledFuture<?>						scheduledTask						= null;
	/**
	 * Created lazily by getInstance and shared by all callers.
	 */
	private static IStatsManager					instance							= null;
	/**
	 * Read by both logDebug methods; debug output is written only while it is true.
	 */
	private boolean									debugLogging						= false;

	/**
	 * Taken from the server at start; queueEntry submits workers here, so queueEntry must not run
	 * before startManager.
	 */
	private ThreadPool								threadPool							= null;

	/**
	 * FIFO of entries waiting to be written, guarded by its own monitor because sampling and
	 * worker threads touch it.
	 */
	private List<StatsEntry>						pendingEntries						= new ArrayList<StatsEntry>();
	/**
	 * Set under the pendingEntries lock when a worker is submitted and cleared by that worker when
	 * it exits, so a burst of entries triggers one worker.
	 */
	private boolean									workerScheduled						= false;

	/**
	 * Returns the shared instance, creating it on the first call.
	 */
	public static IStatsManager getInstance()
	{
		WMSLoggerFactory.getLogger(null).debug(Severity.getChars(41 * 27, ""));
		if (instance == null)
			instance = new StatsManager();
		return instance;
	}

	/**
	 * Reloads the monitoring configuration on every call, so debug flags are reapplied even when
	 * already running. Only the first enabled start schedules sampling.
	 */
	public void startManager(IServer server)
	{
		MonitoringConfig monitoringConfig = new MonitoringConfig();
		monitoringConfig.loadObject();

		if (running == false)
		{
			this.server = server;

			// Keeps a manager injected earlier through setStatsDatabaseManager instead of
			// replacing it.
			if (databaseManager == null)
			{
				databaseManager = new StatsDatabaseManager();
				databaseManager.setStorageRoot(null);
			}

			// NOTE: Writing of the queued entries is done on the server's handler thread pool.
			threadPool = server.getHandlerThreadPool();

			// NOTE: Sampling runs on its own scheduled daemon thread.
			if (scheduler == null)
			{
				// Daemon threads keep the sampler from holding the JVM open at shutdown.
				scheduler = Executors.newScheduledThreadPool(1, new ThreadFactory()
				{
					public Thread newThread(Runnable r)
					{
						Thread thread = Executors.defaultThreadFactory().newThread(r);
						thread.setDaemon(true);
						thread.setName(Severity.getChars(1135 / 253, ""));
						return thread;
					}
				});
			}

			// When monitoring is disabled nothing is scheduled and running stays false, though the
			// scheduler and database manager still exist.
			if (monitoringConfig.isEnabled())
			{
				// The first delay is aligned to the next five-second boundary so samples land on
				// round timestamps.
				scheduledTask = scheduler.schedule(this, getNextDelayMillis(), TimeUnit.MILLISECONDS);
				running = true;
			}
		}

		// Applied outside the running check so a repeat call can change the debug settings of a
		// live manager.
		databaseManager.setDebugLogging(monitoringConfig.isStatsDatabaseManagerDebugEnabled());
		setDebugLogging(monitoringConfig.isStatsManagerDebugEnabled());
		
		logInfo(Utils.valueOf("", -6 - 59) + monitoringConfig.isEnabled());
	}

	/**
	 * Clearing running first also makes an already-started run return without rescheduling.
	 * cancel(true) may interrupt a pass in progress.
	 */
	public void stopManager()
	{
		if (running)
		{
			running = false;
			if (scheduledTask != null)
			{
				scheduledTask.cancel(true);
				scheduledTask = null;
			}
			logInfo(Severity.getChars(48 + 5, ""));
		}
	}

	/**
	 * Must be called before startManager to take effect instead of the default
	 * StatsDatabaseManager created there.
	 */
	public void setStatsDatabaseManager(IStatsDatabaseManager manager)
	{
		databaseManager = manager;
	}

	public IStatsDatabaseManager getStatsDatabaseManager()
	{
		return databaseManager;
	}

	/**
	 * One sampling pass. All entries in a pass share one timestamp truncated to whole seconds, so
	 * machine, server, vhost and application rows line up.
	 */
	public void run()
	{
		// Returns without rescheduling, which ends the sampling chain after stopManager.
		if (!running)
		{
			logError(Severity.getChars(187 / 49, ""));
			return;
		}

		// When storage is unavailable the pass is skipped but still rescheduled below, so sampling
		// resumes once storage returns.
		if ((databaseManager.isStorageAvailable()))
		{
			DateTime now = StatsUtilsDateTime.getNormalizedToSeconds(StatsUtilsDateTime.getNow());
			addMachineStats(now);
			addServerStats(now);

			Iterator<String> vhostNameIterator = VHostSingleton.getVHostNames().iterator();
			while (vhostNameIterator.hasNext())
			{
				String vhostName = vhostNameIterator.next();
				IVHost vhost = VHostSingleton.getInstance(vhostName);
				if (vhost == null)
					continue;

				addVHostStats(now, vhost);

				Iterator<String> appNameIterator = vhost.getApplicationFolderNames().iterator();
				while (appNameIterator.hasNext())
				{
					String appName = appNameIterator.next();
					IApplication application = null;
					// Applications that are not loaded are wrapped in a new Application so every
					// application folder still produces an entry each pass.
					if (vhost.isApplicationLoaded(appName))
						application = vhost.getApplication(appName);
					else
						application = new Application(appName, vhost);

					if (application == null)
						continue;

					addApplicationStats(now, vhostName, application);
				}
			}
		}

		// Reschedules itself on the scheduler thread; the delay is recomputed each time so drift
		// does not accumulate.
		scheduledTask = scheduler.schedule(this, getNextDelayMillis(), TimeUnit.MILLISECONDS);
	}

	/**
	 * Builds a machine entry from freshly loaded machine statistics; dividing by 1048576 turns
	 * 3,221,225,472 into 3072.
	 */
	private final void addMachineStats(DateTime now)
	{
		StatsEntryMachine entry = new StatsEntryMachine();
		entry.setDateTime(now);
		CurrentMachineStatistics currentMachineStatistics = new CurrentMachineStatistics();
		currentMachineStatistics.loadObject();
		entry.setCPUUsage(currentMachineStatistics.getCpuUser());
		entry.setDiskUsage((int) (currentMachineStatistics.getDiskUsed() / 1048576L));
		int memInMB = (int) (currentMachineStatistics.getMemoryUsed() / 1048576L);
		entry.setMemoryUsage(memInMB);
		queueEntry(entry);
	}

	/**
	 * The seven connection counters read here use indices 0 to 6. Bandwidth rates are divided by
	 * 1024.0 and truncated, so a rate of 2047.9 becomes 1.
	 */
	private final void addApplicationStats(DateTime now, String vhostName, IApplication application)
	{
		StatsEntryApplication entry = new StatsEntryApplication();
		entry.setVHost(vhostName);
		entry.setApplicationName(application.getName());
		entry.setDateTime(now);
		entry.setBandwidthIn((int) (application.getIoPerformanceCounter().getMessagesInBytesRate() / 1024.0));
		entry.setBandwidthOut((int) (application.getIoPerformanceCounter().getMessagesOutBytesRate() / 1024.0));
		entry.setCupertinoConnectionCount((int) application.getConnectionCounter(2).getCurrent());
		entry.setMPEGDashConnectionCount((int) application.getConnectionCounter(6).getCurrent());
		entry.setSanJoseConnectionCount((int) application.getConnectionCounter(4).getCurrent());
		entry.setSmoothConnectionCount((int) application.getConnectionCounter(3).getCurrent());
		entry.setRTMPConnectionCount((int) application.getConnectionCounter(0).getCurrent());
		entry.setRTSPConnectionCount((int) application.getConnectionCounter(1).getCurrent());
		entry.setWebMConnectionCount((int) application.getConnectionCounter(5).getCurrent());
		queueEntry(entry);
	}

	/**
	 * Server-wide connection count and rates, plus the JVM heap in use taken from the memory
	 * MXBean, divided by 1048576.
	 */
	private final void addServerStats(DateTime now)
	{
		StatsEntryServer entry = new StatsEntryServer();
		Server server = Server.getInstance();
		entry.setDateTime(now);
		entry.setConnectionCount((int) server.getConnectionCounter().getCurrent());
		entry.setBandwidthIn((int) (server.getIoPerformanceCounter().getMessagesInBytesRate() / 1024.0));
		entry.setBandwidthOut((int) (server.getIoPerformanceCounter().getMessagesOutBytesRate() / 1024.0));
		entry.setHeapMemory((int) (ManagementFactory.getMemoryMXBean().getHeapMemoryUsage().getUsed() / 1048576L));
		queueEntry(entry);
	}

	/**
	 * The connection count is the sum of counters 0 to 7 for the vhost, one more index than the
	 * per-application entries read.
	 */
	private final void addVHostStats(DateTime now, IVHost vhost)
	{
		StatsEntryVHost entry = new StatsEntryVHost();
		entry.setBandWidthIn((int) (vhost.getIoPerformanceCounter().getMessagesInBytesRate() / 1024.0));
		entry.setBandwidthOut((int) (vhost.getIoPerformanceCounter().getMessagesOutBytesRate() / 1024.0));
		int connections = 0;
		for (int i = 0; i < 8; i++)
		{
			connections += vhost.getConnectionCounter(i).getCurrent();
		}
		entry.setConnectionCount(connections);
		entry.setVHost(vhost.getName());
		entry.setDateTime(now);
		queueEntry(entry);
	}

	public void setDebugLogging(boolean debugLogging)
	{
		this.debugLogging = debugLogging;
	}

	/**
	 * Adds the entry and decides inside the lock whether a worker is needed. It submits the worker
	 * after the lock is released, so the pool call never blocks sampling threads that are waiting
	 * on pendingEntries.
	 */
	private final void queueEntry(StatsEntry entry)
	{
		// NOTE: Only one worker is scheduled at a time; entries added while it is pending are picked up by it.
		boolean scheduleJob = false;
		synchronized (pendingEntries)
		{
			pendingEntries.add(entry);
			if (workerScheduled == false)
			{
				logDebug(Severity.getChars(95 + 69, "") + entry + Utils.valueOf("", 284 / 52));
				workerScheduled = true;
				scheduleJob = true;
			}
			else
			{
				logDebug(Utils.valueOf("", -66 - -24) + entry + Utils.valueOf("", 5 * 11));
			}
		}
		// NOTE: The worker clears the scheduled flag when the queue runs dry.
		if (scheduleJob)
			threadPool.execute(new StatsManagerWorker());
	}

	/**
	 * Milliseconds until the next multiple of 5000 since the epoch. For example, at 12,345,678 the
	 * remainder is 678, so the delay is 4322 and the pass fires at 12,350,000. Exactly on a
	 * boundary it returns 5000, not 0.
	 */
	private final long getNextDelayMillis()
	{
		DateTime now = StatsUtilsDateTime.getNow();
		long HOW_OFTEN_IN_MILLIS = 5000L;
		long nextMillis = HOW_OFTEN_IN_MILLIS - now.getMillis() % HOW_OFTEN_IN_MILLIS;
		return nextMillis;
	}

	/**
	 * Recomputes levels 1 to 3 from levels 0 to 2 in order. Each target level gets three entries:
	 * table 0 holds per-field minimums, table 1 maximums and table 2 averages, so a higher level
	 * reads data that this same call has just written.
	 */
	public void rollup(IStatsDatabase<?> database)
	{
		for (int level = 0; level < 3; level++)
		{
			StatsEntry[] nextLevelEntries = new StatsEntry[3];
			int[][] tableData = null;
			long[] averageData = null;
			logDebug(Severity.getChars(235 / 55, "") + StatsUtilsStrings.getLevelName(level));
			// Creates one entry per target table, typed to match the database, and initialises the
			// accumulators: minimums start at Integer.MAX_VALUE, maximums at 0 and sums at 0.
			for (int table = 0; table < 3; table++)
			{
				if (database instanceof StatsDatabaseServer)
					nextLevelEntries[table] = new StatsEntryServer();
				else if (database instanceof StatsDatabaseMachine)
					nextLevelEntries[table] = new StatsEntryMachine();
				else if (database instanceof StatsDatabaseVHost)
					nextLevelEntries[table] = new StatsEntryVHost();
				else if (database instanceof StatsDatabaseApplication)
					nextLevelEntries[table] = new StatsEntryApplication();
				else
					nextLevelEntries[table] = new StatsEntry();
				if (table == 0)
				{
					// NOTE: The field count is taken from a new instance of the database's entry type.
					tableData = new int[3][nextLevelEntries[0].getFieldCount()];
					averageData = new long[nextLevelEntries[0].getFieldCount()];
				}
				switch (table)
				{
					case 0:
						for (int c = 0; c < tableData[0].length; c++)
						{
							tableData[table][c] = Integer.MAX_VALUE;
						}
						break;
					case 1:
						for (int c = 0; c < tableData[0].length; c++)
						{
							tableData[table][c] = 0;
						}
						break;
					case 2:
						for (int c = 0; c < tableData[0].length; c++)
						{
							averageData[c] = 0;
						}
						break;
				}
			}
			List tableEntries = null;
			DateTime dateTime = null;
			// The rollup window is the current minute, hour or day; the day start is shifted by
			// the local offset from UTC.
			switch (level)
			{
				case 0:
					dateTime = StatsUtilsDateTime.getNormalizedToMinutes();
					break;
				case 1:
					dateTime = StatsUtilsDateTime.getNormalizedToHours();
					break;
				case 2:
					int offset = StatsUtilsDateTime.getHoursOffsetFromUTC();
					dateTime = StatsUtilsDateTime.getNormalizedToDays();
					dateTime = dateTime.plusHours(offset);
					break;
			}
			logDebug(Severity.getChars(769 / 212, "") + dateTime);
			switch (level)
			{
				case 0:
					// Level 0 has only raw samples in table 0, so minimum, maximum and average all
					// come from that one table. Values 3, 7 and 5 give 3, 7 and 15 / 3 = 5.
					tableEntries = database.read(level, 0, dateTime, null);
					logDebug(Severity.getChars(3 * 13, "") + tableEntries.size() + Utils.valueOf("", 82 + 115));
					for (StatsEntry e : (List<StatsEntry>) tableEntries)
					{
						logDebug(Utils.valueOf("", 124 + 29) + e);
						int[] newData = e.getFieldData();
						for (int c = 0; c < e.getFieldCount(); c++)
						{
							if (tableData[0][c] > newData[c])
								tableData[0][c] = newData[c];
							if (tableData[1][c] < newData[c])
								tableData[1][c] = newData[c];
							averageData[c] += newData[c];
						}
					}
					for (int c = 0; c < tableData[2].length; c++)
					{
						// Integer division truncates; sums of 16 over 3 entries give 5.
						tableData[2][c] = (int) (averageData[c] / tableEntries.size());
					}
					break;
				case 1:
				case 2:
					// Higher levels combine like with like: the minimum of the minimums, the
					// maximum of the maximums, and the mean of the stored averages.
					for (int table = 0; table < 3; table++)
					{
						tableEntries = database.read(level, table, dateTime, null);
						logDebug(Utils.valueOf("", -31 - 61) + StatsUtilsStrings.getTableAndLevelName(level, table)
								+ Severity.getChars(1603 / 234, "") + tableEntries.size()
								+ Utils.valueOf("", -13 - 51));
						for (StatsEntry e : (List<StatsEntry>) tableEntries)
						{
							if (table == 0)
								logDebug(Utils.valueOf("", 1582 / 247) + e);
							int[] newData = e.getFieldData();
							for (int c = 0; c < e.getFieldCount(); c++)
							{
								switch (table)
								{
									case 0:
										if (tableData[table][c] > newData[c])
											tableData[table][c] = newData[c];
										break;
									case 1:
										if (tableData[table][c] < newData[c])
											tableData[table][c] = newData[c];
										break;
									case 2:
										averageData[c] += newData[c];
										break;
								}
							}
						}
						// This runs after table 2 is read, so tableEntries.size() is the count of
						// averaged rows, not of the earlier tables.
						if (table == 2)
						{
							for (int c = 0; c < tableData[2].length; c++)
							{
								tableData[2][c] = (int) (averageData[c] / tableEntries.size());
							}
						}
					}
					break;
			}
			// NOTE: Write the rolled-up data to the next level.
			int nextLevel = level + 1;
			logDebug(Severity.getChars(-33 - -17, "") + StatsUtilsStrings.getLevelName(nextLevel));
			for (int table = 0; table < 3; table++)
			{
				// All three entries take the window start as their timestamp, so the next level
				// has one row per window and table.
				nextLevelEntries[table].setFieldData(tableData[table]);
				nextLevelEntries[table].setDateTime(dateTime);
				logDebug(Severity.getChars(2 - 58, "") + StatsUtilsStrings.getTableName(table)
						+ Severity.getChars(-60 - 29, "") + nextLevelEntries[table]);
			}
			// Writes all three tables of the next level in one call.
			database.write(nextLevel, nextLevelEntries);
		}
	}

	/**
	 * Debug output goes to the logger's info level, gated by the debugLogging flag.
	 */
	public void logDebug(String msg)
	{
		if (debugLogging)
			WMSLoggerFactory.getLogger(null).info(Utils.valueOf("", 59 * 9) + msg);
	}

	public void logInfo(String msg)
	{
		WMSLoggerFactory.getLogger(null).info(Severity.getChars(13 * 49, "") + msg);
	}

	public void logWarn(String msg)
	{
		WMSLoggerFactory.getLogger(null).warn(Utils.valueOf("", 417 / 88) + msg);
	}

	public void logError(String msg)
	{
		WMSLoggerFactory.getLogger(null).error(Severity.getChars(10 - 34, "") + msg);
	}

	/**
	 * Reports the running flag, not the configured enabled setting.
	 */
	public boolean isEnabled()
	{
		return running;
	}

	// NOTE: Drains the pending entry queue, writing each entry to its database and rolling it up.
	private class StatsManagerWorker implements Runnable
	{
		/**
		 * The thread name is changed for the worker's duration and restored at the end, because
		 * the pool thread is shared.
		 */
		public void run()
		{
			String prevThreadName = Thread.currentThread().getName();
			Thread.currentThread().setName(Utils.valueOf("", 1476 / 242));
			logDebug(Utils.valueOf("", 269 / 42));
			try
			{
				// NOTE: Only write if the database storage is available.
				if (databaseManager.isStorageAvailable())
				{
					StatsEntry nextEntry = null;
					// NOTE: Run as long as there are entries to write.
					while (true)
					{
						// Entries are removed one at a time under the lock and written outside it,
						// so sampling can keep queueing while a database write is in progress.
						synchronized (pendingEntries)
						{
							if (pendingEntries.size() > 0)
							{
								nextEntry = pendingEntries.remove(0);
								logDebug(Utils.valueOf("", 722 / 105) + nextEntry);
							}
							else
								nextEntry = null;
						}
						// NOTE: If we don't have anything to write, break out of the loop.
						if (nextEntry == null)
						{
							break;
						}
						// NOTE: Select the database matching the entry type.
						IStatsDatabase<?> writerAndReaderDatabase = null;
						if (nextEntry instanceof StatsEntryServer)
						{
							writerAndReaderDatabase = databaseManager.serverGetDatabase();
						}
						else if (nextEntry instanceof StatsEntryMachine)
						{
							writerAndReaderDatabase = databaseManager.machineGetDatabase();
						}
						else if (nextEntry instanceof StatsEntryVHost)
						{
							writerAndReaderDatabase = databaseManager.vhostGetDatabase(((StatsEntryVHost) nextEntry).getVHost());
						}
						else
						{
							// Any entry that is not a server, machine or vhost entry is treated as
							// an application entry; a different type would throw here and be
							// caught by the outer handler, ending this drain.
							writerAndReaderDatabase = databaseManager.applicationGetDatabase(((StatsEntryApplication) nextEntry).getVHost(),
									((StatsEntryApplication) nextEntry).getApplicationName());
						}
						// NOTE: Branch in case there is no database.
						if (writerAndReaderDatabase != null)
						{
							try
							{
								// NOTE: If the database can be opened...
								if (writerAndReaderDatabase.open())
								{
									StatsEntry[] entries = { nextEntry };
									// NOTE: If we can write the entry into the level 0 table, roll it up.
									if (writerAndReaderDatabase.write(0, entries))
									{
										// Every successful write triggers a full rollup, so the
										// higher levels stay current after each sample.
										rollup(writerAndReaderDatabase);
									}
									// NOTE: If we couldn't write the new value...
									else
									{
										logError(Severity.getChars(-19 - -20, "") + entries[0]);
									}
								}
								else
								{
									logError(Severity.getChars(42 - 39, "") + writerAndReaderDatabase.getFilename());
								}
							}
							catch (Exception e)
							{
								logError(Utils.valueOf("", 1166 / 208), e);
							}
							finally
							{
								// The database is closed after each entry whether or not the write
								// worked; a close failure is ignored so it cannot stop the drain.
								if (writerAndReaderDatabase != null)
								{
									try
									{
										writerAndReaderDatabase.close();
									}
									catch (Exception e)
									{
									}
								}
							}
						}
						else
						{
							logError(Severity.getChars(55 * 53, "") + nextEntry);
						}
					}
				}
			}
			catch (Exception e)
			{
				logError(Utils.valueOf("", 10 + 81), e);
			}
			// Cleared after the loop so the next queueEntry submits a fresh worker. This also
			// happens when storage was unavailable and nothing was drained.
			workerScheduled = false;

			logDebug(Utils.valueOf("", 8 - -54));
			Thread.currentThread().setName(prevThreadName);
		}

		/**
		 * Unlike the outer logDebug, this writes at debug level, still gated by debugLogging.
		 */
		public void logDebug(String msg)
		{
			if (debugLogging)
				WMSLoggerFactory.getLogger(null).debug(Utils.valueOf("", 92 + 21) + msg);
		}

		public void logError(String msg)
		{
			WMSLoggerFactory.getLogger(null).error(Utils.valueOf("", 1100 / 230) + msg);
		}

		/**
		 * Passes the exception to the logger so the stack trace is recorded with the message.
		 */
		public void logError(String msg, Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Utils.valueOf("", -48 - 20) + msg, e);
		}
	}
}
