/*
 * Hands out and deletes stats databases at four scopes (application, VHost, server, machine) under
 * a storage root whose availability it checks. The databases come back raw-typed, hence the
 * suppressed warning.
 */
package com.lanteza.wms.stats.database;

@SuppressWarnings("rawtypes")
public interface IStatsDatabaseManager
{
	public void setStorageRoot(String storageRoot);

	public boolean isStorageAvailable();

	public IStatsDatabase applicationGetDatabase(String vhostname, String appname);

	public IStatsDatabase vhostGetDatabase(String vhostname);

	public IStatsDatabase serverGetDatabase();

	public IStatsDatabase machineGetDatabase();

	public void serverDeleteDatabase();

	public void machineDeleteDatabase();

	public void vhostDeleteDatabase(String vhostname);

	public void applicationDeleteDatabase(String vhostname, String appname);

	public void setDebugLogging(boolean debugLogging);

	public void checkStorage();
}
