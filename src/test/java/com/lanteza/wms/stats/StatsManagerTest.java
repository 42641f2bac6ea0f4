package com.lanteza.wms.stats;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.junit.Test;

import com.lanteza.wms.stats.database.StatsDatabaseServer;
import com.lanteza.wms.stats.entry.StatsEntry;
import com.lanteza.wms.stats.entry.StatsEntryServer;
import com.lanteza.wms.stats.utils.StatsUtilsDateTime;

/**
 * The stats file database can't open here (its file mode, charset and atom names are hidden strings), so the
 * roll-up runs over the rows kept in memory: level 0 holds the samples, each next level a minimum, maximum and
 * average table.
 */
public class StatsManagerTest
{
	private static class RowsDatabase extends StatsDatabaseServer
	{
		Map<String, List<StatsEntryServer>> tables = new HashMap<String, List<StatsEntryServer>>();

		List<StatsEntryServer> table(int level, int table)
		{
			List<StatsEntryServer> rows = tables.get(level + "/" + table);
			if (rows == null)
				tables.put(level + "/" + table, rows = new ArrayList<StatsEntryServer>());
			return rows;
		}

		@Override
		public List<StatsEntryServer> read(int level, int table, DateTime start, DateTime end)
		{
			List<StatsEntryServer> rows = new ArrayList<StatsEntryServer>();
			for (StatsEntryServer row : table(level, table))
				if (!row.getDateTime().isBefore(start))
					rows.add(row);
			return rows;
		}

		@Override
		public boolean write(int level, StatsEntry[] entries)
		{
			for (int t = 0; t < entries.length; t++)
				table(level, t).add((StatsEntryServer) entries[t]);
			return true;
		}
	}

	private static StatsEntryServer sample(DateTime time, int in, int connections)
	{
		StatsEntryServer entry = new StatsEntryServer(time);
		entry.setBandwidthIn(in);
		entry.setConnectionCount(connections);
		return entry;
	}

	@Test
	public void samplesRollUpToMinimumMaximumAndAverageOnEveryLevel()
	{
		RowsDatabase db = new RowsDatabase();
		DateTime minute = StatsUtilsDateTime.getNormalizedToMinutes();
		db.write(0, new StatsEntry[] { sample(minute, 10, 4) });
		db.write(0, new StatsEntry[] { sample(minute.plusSeconds(5), 30, 2) });

		StatsManager.getInstance().rollup(db);

		int[][] expected = { { 10, 2 }, { 30, 4 }, { 20, 3 } };
		for (int level = 1; level <= 3; level++)
		{
			for (int table = 0; table < 3; table++)
			{
				List<StatsEntryServer> rows = db.table(level, table);
				assertEquals(1, rows.size());
				assertEquals(expected[table][0], rows.get(0).getBandwidthIn());
				assertEquals(expected[table][1], rows.get(0).getConnectionCount());
			}
		}
		assertEquals(minute, db.table(1, 0).get(0).getDateTime());
		assertEquals(StatsUtilsDateTime.getNormalizedToHours(minute), db.table(2, 2).get(0).getDateTime());
	}
}
