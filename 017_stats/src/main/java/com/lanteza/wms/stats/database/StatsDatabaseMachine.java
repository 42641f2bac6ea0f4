/*
 * Binds the stats database to machine entries and sets the prefix for its log messages.
 */
package com.lanteza.wms.stats.database;

import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.stats.entry.StatsEntryMachine;

public class StatsDatabaseMachine extends StatsDatabase<StatsEntryMachine>
{
    public StatsDatabaseMachine()
    {
        className = Utils.valueOf("", 33 * 31);
    }
}
