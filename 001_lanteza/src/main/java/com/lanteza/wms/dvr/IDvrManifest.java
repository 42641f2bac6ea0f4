/*
 * The whole manifest of a store: entries of all channels plus a time map, with queries that take a
 * channel type ahead of the per-channel arguments. Entries arrive through addToManifest, as
 * DvrManifestReader does with each container it parses. They leave through purgeEntries, which
 * takes the per-channel index ranges that DvrPurgeControllerBase builds and returns a list of
 * entries. The manifest also serializes to bytes, deserializes from them and imports another
 * manifest.
 */
package com.lanteza.wms.dvr;

import java.util.List;

public interface IDvrManifest
{
	public void initialize();
	public void refreshManifest();
	public void addToManifest(List<DvrManifestEntry> entries);
	public List<DvrManifestEntry> purgeEntries(DvrManifestEntryRangeGroup groupOfEntries);
	public void importManifest(IDvrManifest manifest, boolean replace);
	public byte[] serialize(boolean includeEntries);
	public void deserialize(byte[] bytes);
	/**
	 * The purge controller treats a null channel as one with nothing to purge.
	 */
	public DvrChannelManifest getManifestChannel(int type);
	/**
	 * DvrTimeScaleUtils converts request times through this map and returns the request unchanged
	 * when the map is null.
	 */
	public IDvrTimeMap getTimeMap();
	public boolean hasAudio();
	public boolean hasVideo();
	public boolean hasData();
	public boolean hasOnMetadata();
	public int getNextChunkIndex();
	public int getNextCodecIndex();
	public int getNextMetadataIndex();
	public int getNextTimeMapIndex();
	public long getDvrTime(int type);
	public DvrManifestCodecEntry getCodecEntryForTime(long dvrTime);
	public DvrManifestOnMetadataEntry getMetadataEntryForTime(long dvrTime);
	public DvrManifestEntry getFirstEntry(int type);
	public DvrManifestEntry getLastRecordedEntry(int type);
	public DvrManifestEntry getRecordedEntryByIndex(int type, int index);
	public DvrManifestEntry getRecordedEntryByTimeKey(int type, long time);
	public List<DvrManifestEntry> getRecordedEntries(int type);
	public List<DvrManifestEntry> getRecordedEntries(int type, long focalStartTime);
	public List<DvrManifestEntry> getRecordedEntries(int type, long startTime, long endTime);
	public List<DvrManifestEntry> getRecordedEntriesWithLimit(int type, long focalStartTime, int limit);
	public List<DvrManifestEntry> getLiveEntries(int type, long focalStartTime);
	public List<DvrManifestEntry> getLiveEntriesWithLimit(int type, long focalStartTime, int limit);
	public int getNumberLiveEntries(int type, long time);
	public int getNumberRecordedEntries(int type, long startTime, long endTime);
	public long getRecordedDuration(int type);
	public long getClosestStartTime(int type, long time);
	public long expandStartTime(int type, long startTime);
	public long expandEndTime(int type, long endTime);
}
