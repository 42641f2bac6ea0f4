/*
 * VHost-level StatsDatabase holding StatsEntryVHost entries; its constructor only sets className
 * to a fixed string.
 */
package com.lanteza.wms.stats.database;

import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.stats.entry.StatsEntryVHost;

/**
 * Concrete database definition for vhost entries.
 */
public class StatsDatabaseVHost extends StatsDatabase<StatsEntryVHost>
{
	public StatsDatabaseVHost()
	{
		className = Severity.getChars(607 / 169, "ULjus");
	}
}
