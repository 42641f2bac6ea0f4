/*
 * A stats database of entries of type T: opened, read by level over a time range with a step,
 * written by level, then closed.
 */
package com.lanteza.wms.stats.database;

import com.lanteza.wms.stats.entry.StatsEntry;

import java.util.List;

import org.joda.time.DateTime;

public interface IStatsDatabase<T extends StatsEntry>
{
	public String getFilename();

	public boolean open();

	public List<T> read(int levelIndex, int timeIncrement, DateTime startTime, DateTime endTime);

	public boolean write(int levelIndex, StatsEntry[] entries);

	public void close();

	public void setDebugLogging(boolean debugLogging);
}
