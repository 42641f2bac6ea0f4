/*
 * Server-level StatsDatabase holding StatsEntryServer entries; its constructor only sets className
 * to a fixed string.
 */
package com.lanteza.wms.stats.database;

import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.stats.entry.StatsEntryServer;

/**
 * Concrete database definition for server entries.
 */
public class StatsDatabaseServer extends StatsDatabase<StatsEntryServer>
{
	public StatsDatabaseServer()
	{
		className = Utils.valueOf("", 61 * 31);
	}
}
