/*
 * Read access to the entries of one channel, split into recorded and live entries that can be
 * fetched by index, by time key, by time range, or from a focal start time with a limit.
 * IDvrTimeMap extends this interface, so a time map answers the same entry queries as a channel.
 */
package com.lanteza.wms.dvr;

import java.util.List;
import java.util.Map;

public interface IDvrChannelManifest
{
	public boolean isEmpty();
	public int getType();
	public int getLastRecordedIndex();
	public List<DvrManifestEntry> getRecordedEntries();
	public List<DvrManifestEntry> getRecordedEntriesInRange(int startIndex, int endIndex);
	public Map<Integer, DvrManifestEntry> getIndexMap();
	public DvrManifestEntry getRecordedEntryByTimeKey(long time);
	public DvrManifestEntry getRecordedEntryByIndex(int index);
	public DvrManifestEntry getRecordedEntryStartingBeforeTime(long time, boolean includeStartTime);
	public List<DvrManifestEntry> getRecordedEntries(long focalStartTime);
	public List<DvrManifestEntry> getRecordedEntries(long startTime, long endTime);
	public List<DvrManifestEntry> getRecordedEntriesWithLimit(long focalStartTime, int limit);
	public long getRecordedDuration();
	public long getLiveDuration();
	public long getClosestStartTime(long time);
	public List<DvrManifestEntry> getLiveEntries();
	public List<DvrManifestEntry> getLiveTailEntries(int index);
	public int getNumberLiveEntries(long time);
	public int getNumberLiveEntries(long startTime, long endTime);
	public int getNumberRecordedEntries(long time);
	public int getNumberRecordedEntries(long startTime, long endTime);
	public List<DvrManifestEntry> getLiveEntries(long focalStartTime);
	public List<DvrManifestEntry> getLiveEntriesWithLimit(long focalStartTime, int limit);
	public int getFirstIndex();
	public DvrManifestEntry getFirstEntry();
	public DvrManifestEntry getLastLiveEntry();
	public DvrManifestEntry getLastRecordedEntry();
	/**
	 * Returns a DvrManifestEntryRange, the type the purge controller builds per channel from the
	 * first and last index it takes.
	 */
	public DvrManifestEntryRange getLiveRangeEndingBeforeTime(long time);
	public DvrManifestEntryRange getLiveRangeEndingBeforeTime(long time, boolean forceExclude);
	public long expandStartTime(long startTime);
	public long expandEndTime(long endTime);
}
