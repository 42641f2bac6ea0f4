/*
 * Contract of the stats service: started with a server and stopped, it hands out its database
 * manager and rolls up a given database.
 */
package com.lanteza.wms.stats;

import com.lanteza.wms.server.IServer;
import com.lanteza.wms.stats.database.IStatsDatabase;
import com.lanteza.wms.stats.database.IStatsDatabaseManager;

public interface IStatsManager
{
	public void startManager(IServer server);

	public void stopManager();

	public IStatsDatabaseManager getStatsDatabaseManager();

	public void rollup(IStatsDatabase<?> database);

	public void setDebugLogging(boolean debugLogging);

	public boolean isEnabled();
}
