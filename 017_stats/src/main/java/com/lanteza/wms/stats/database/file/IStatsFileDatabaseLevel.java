/*
 * Describes one level of a stats database file: a table of timed rows with its own time step,
 * maximum row count, field and table counts and bytes per field. Time lookups fill a
 * StatsFileDatabaseTime with a row and its seconds time and answer with a boolean. Rows are
 * written one at a time with their time, read back as raw bytes into a caller's buffer, and
 * deleted all at once or by count.
 */
package com.lanteza.wms.stats.database.file;

public interface IStatsFileDatabaseLevel
{
	public int getLevelIndex();

	public void dropIndexData();

	public boolean findTime(long seconds, StatsFileDatabaseTime dt);

	public boolean getFirstTime(StatsFileDatabaseTime dt);

	public long getLastWriteTime();

	public boolean deleteRowsAll();

	public boolean deleteRows(int count);

	public boolean getLastTime(StatsFileDatabaseTime dt);

	public boolean getTime(int row, StatsFileDatabaseTime dt);

	public int getTimes(int startRow, int count, long times[]);

	public int getRowStorageSize();

	public boolean readRows(int tableIndex, int startRow, int count, byte[] bytes, int position);

	public boolean writeRow(long secondsTime, int[] row);

	public boolean writeRow(long secondsTime, int[][] row);

	public int getRowCountMax();

	public void setRowCountMax(int rowCountMax);

	public int getFieldCount();

	public void setFieldCount(int fieldCount);

	public int getTableCount();

	public void setTableCount(int tableCount);

	public int getBytesPerField();

	public void setBytesPerField(int bytesPerField);

	public int getTimeIncrement();

	public void setTimeIncrement(int timeIncrement);

	public int getTimeIndexFactor();

	public void setTimeIndexFactor(int timeIndexFactor);

	public int getRowCountCurrent();

	public int getVersion();

	public int getFlags();
}
