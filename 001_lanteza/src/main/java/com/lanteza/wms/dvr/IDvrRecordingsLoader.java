/*
 * Loads archived recordings for a stream manager, with checks on whether a stream, or one version
 * of it, should load.
 */
package com.lanteza.wms.dvr;

import java.util.SortedSet;

public interface IDvrRecordingsLoader
{
	public void init(IDvrStreamManager dvrMgr);
	public void loadArchivedRecordings();
	public boolean shouldLoadStream(String streamName, SortedSet<Integer> streamVersions);
	public boolean shouldLoadStreamVersion(String streamName, Integer streamVersion, SortedSet<Integer> streamVersions);
}
