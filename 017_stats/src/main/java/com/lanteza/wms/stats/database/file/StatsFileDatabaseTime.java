package com.lanteza.wms.stats.database.file;

/**
 * A row of a stats database level and its time in seconds, as the level's time lookups hand them back.
 */
public class StatsFileDatabaseTime
{
	public int row = -1;
	public long time = -1;
}
