package com.lanteza.wms.stats.database;

import com.lanteza.wms.stats.database.file.IStatsFileDatabase;

/**
 * The open database file of one stats database path and how many users hold it.
 */
public class StatsDatabaseLock
{
	private IStatsFileDatabase db = null;
	private int refCount = 0;

	public IStatsFileDatabase getDb()
	{
		return db;
	}

	public void setDb(IStatsFileDatabase db)
	{
		this.db = db;
	}

	public int getRefCount()
	{
		return refCount;
	}

	public int incrementRefcount()
	{
		return ++refCount;
	}

	public int decrementRefCount()
	{
		return --refCount;
	}
}
