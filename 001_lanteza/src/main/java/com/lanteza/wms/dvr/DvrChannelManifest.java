package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.TreeMapUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Maintains an in-memory list of recording manifest entries, keyed by index and by start time.
 */
public class DvrChannelManifest implements IDvrChannelManifest
{
	private static final Class<DvrChannelManifest> logClass = DvrChannelManifest.class;

	protected static final boolean debugManifest = false;
			
	private int liveSpan = 10;
	private int shortenCount = 2;
	protected long dvrTime = 0;
	protected int type;
	protected boolean supportsPlaylistShorter = false; 
	private long liveStartTime = 0;
	private int liveStartIndex = 0;
	protected String contextStr = "";

	private final TreeMap<Long, DvrManifestEntry> entriesByTime = new TreeMap<Long, DvrManifestEntry>();
	protected final TreeMap<Integer, DvrManifestEntry> indexMap = new TreeMap<Integer, DvrManifestEntry>();

	/**
	 * Constructor sets the recorded manifest type, setting whether the playlist shortening options are supported by the manifest, and the live recording span size in blocks
	 * 
	 * @param type (manifest type)
	 * @param supportsPlaylistShorter (true / false)
	 * @param liveSpan (number of blocks indicating the live span for this manifest)
	 * @param shortenCount (number of trailing blocks left out of the live entries when the playlist is shortened)
	 */
	public DvrChannelManifest(int type, boolean supportsPlaylistShorter, int liveSpan, int shortenCount)
	{
		this.type = type;
		this.liveSpan = liveSpan;
		this.shortenCount = shortenCount;
		this.supportsPlaylistShorter = supportsPlaylistShorter;
	}
	
	/**
	 * Sets the context string included in log messages
	 * 
	 * @param contextStr (context description of this manifest)
	 */
	public void setContextStr(String contextStr)
	{
		this.contextStr = contextStr;
	}
	
	/**
	 * Adds a recording manifest entry to the manifest
	 * 
	 * @param entry (recording manifest entry for this manifest's type)
	 */
	public void addToManifest(DvrManifestEntry entry)
	{
		long entryStart = entry.getStartTimecode();
		putEntry(entry.getIndex(), entryStart, entry);
	}

	/**
	 * Method that synchronizes the storing of a given entry by index and start time.
	 * 
	 * @param index Entry index
	 * @param startTime Entry start time
	 * @param entry DvrManifestEntry
	 */
	private final void putEntry(Integer index, Long startTime, DvrManifestEntry entry)
	{
		synchronized (this)
		{
			indexMap.put(index, entry);
			entriesByTime.put(startTime, entry);
			dvrTime = entry.getStopTimecode();
		}
	}

	/**
	 * Moves the live start to the first index following the provided index, then removes entries
	 * from the start of the index map up to the lesser of the provided index and the live start
	 * index minus the liveSpan sliding window.
	 *
	 * @param index Any index value, representing that which is currently no longer stored outside of
	 * the manifest.
	 * 
	 * @return List of entries removed from the manifest.
	 */
	public synchronized List<DvrManifestEntry> purge(int index)
	{
		List<DvrManifestEntry> fileList = new ArrayList<DvrManifestEntry>();
		
		DvrManifestEntryRange removeRange = new DvrManifestEntryRange(type);
		try
		{
			int min = indexMap.firstKey();
			
			Integer ceilingIndex = TreeMapUtils.ceilingKey(indexMap, index + 1);
			if (ceilingIndex == null)
			{
				return fileList;
			}

			liveStartIndex = ceilingIndex;
			DvrManifestEntry startEntry = indexMap.get(liveStartIndex);
			if (startEntry == null)
				return fileList;
			
			liveStartTime = startEntry.dvrStart;
			int maxIndex = Math.min(liveStartIndex - liveSpan, index);

			if (maxIndex < min || maxIndex < 0)
				return fileList;

			removeRange = new DvrManifestEntryRange(type, min, maxIndex);
			fileList = this.remove(removeRange);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.copyValueOf("", 23 * 37), Base64.split(38 - 19, ""), contextStr, type, index, e.getMessage()), e);
		}
		
		return fileList;
	}

	/**
	 * Removes all entries within the provided range from the manifest by index and start time.
	 * 
	 * @param range (index range of the entries to remove)
	 * 
	 * @return List of entries removed from the manifest.
	 */
	public List<DvrManifestEntry> remove(DvrManifestEntryRange range)
	{
		List<DvrManifestEntry> fileList = new ArrayList<DvrManifestEntry>();

		try
		{
			if (range == null || range.isEmpty())
				return fileList;
			synchronized (this)
			{
				SortedMap<Integer, DvrManifestEntry> subMap = this.getRecordedIndexSubMap(range.getStartIndex(), range.getEndIndex());
				for (DvrManifestEntry entry : subMap.values())
				{
					fileList.add(entry);
					this.removeEntry(entry);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.copyValueOf("", 85 + 113), JSON.copyValueOf("", 1 - 41), contextStr, e.getMessage()), e);
		}
		
		return fileList;
	}

	/**
	 * Method that synchronously removes an entry from the manifests.
	 * 
	 * @param entry to remove.
	 */
	private final void removeEntry(DvrManifestEntry entry)
	{
		try
		{
			if (entry == null)
				return;
			
			synchronized(this)
			{
				int index = entry.getIndex();
				long startTime = entry.getStartTimecode();
				indexMap.remove(index);
				entriesByTime.remove(startTime);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.split(1187 / 206, ""), JSON.copyValueOf("", 37 + 101), contextStr, entry, e.getMessage()), e);
		}
	}
	
	/**
	 * Return true if the manifests are empty
	 */
	@Override
	public boolean isEmpty()
	{
		return entriesByTime.isEmpty();
	}
	
	/**
	 * Returns the stop timecode of the most recently added entry
	 */
	public long getDvrTime()
	{
		return dvrTime;
	}
	
	/**
	 * Get the manifest Type
	 */
	@Override
	public int getType()
	{
		return type;
	}
	
	/**
	 * Sets the manifest length
	 * 
	 * @param dvrTime (in time)
	 */
	public void setDvrTime(long dvrTime)
	{
		this.dvrTime = dvrTime;
	}
	
	/**
	 * Returns the last index placed into the manifest. 
	 */
	@Override
	public int getLastRecordedIndex()
	{
		if (indexMap.isEmpty())
			return 0;
		return indexMap.lastKey();
	}
	
	/**
	 * Returns a list of recording manifest entries
	 */
	@Override
	public List<DvrManifestEntry> getRecordedEntries()
	{
		ArrayList<DvrManifestEntry> entryList = new ArrayList<DvrManifestEntry>();
		synchronized (this)
		{
			try
			{
				entryList.addAll(this.getRecordedIndexMap().values());
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.copyValueOf("", 1253 / 226), Base64.split(1280 / 189, ""), contextStr, type, e.getMessage()), e);
			}
		}
		return (List<DvrManifestEntry>) entryList;
	}

	/**
	 * Returns a list of recording manifest entries in index range.
	 * 
	 * @param startIndex (start index for entries value to retrieve).
	 * @param endIndex (end index for entries value to retrieve).
	 * @return List of manifest entries in index range.
	 */
	@Override
	public List<DvrManifestEntry> getRecordedEntriesInRange(int startIndex, int endIndex)
	{
		ArrayList<DvrManifestEntry> entryList = new ArrayList<DvrManifestEntry>();
		synchronized (this)
		{
			try
			{
				entryList.addAll(this.getRecordedIndexSubMap(startIndex, endIndex).values());
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.split(3 * 17, ""), Base64.split(-62 - 59, ""), contextStr, type, startIndex, endIndex, e.getMessage()), e);
			}
		}
		return (List<DvrManifestEntry>) entryList;
	}

	/**
	 * Returns an unmodifiable Map of entries for the manifests.
	 * 
	 * @return Map of index/DvrManifestEntry for the manifest.
	 */
	@Override
	public Map<Integer, DvrManifestEntry> getIndexMap()
	{
		return Collections.unmodifiableMap(indexMap);
	}
	
	/**
	 * Returns a manifest entry by the provided time.
	 * 
	 * @param time (time in ms of the manifest entry).
	 * @return Manifest entry specified by the provided time.
	 */
	@Override
	public DvrManifestEntry getRecordedEntryByTimeKey(long time)
	{
		DvrManifestEntry entry = null;
		synchronized(this)
		{
			entry = entriesByTime.get(time);
		}
		return entry;
	}

	/**
	 * Method that synchronously finds an entry in the recorded entries based on
	 * time value, falling back to the entry starting before that time.
	 * 
	 * @return DvrManifestEntry if found, null otherwise.
	 */
	private final DvrManifestEntry findEntryByTime(long time)
	{
		DvrManifestEntry entry = null;
		
		synchronized (this)
		{
			try
			{
				entry = entriesByTime.get(time);
				if (entry == null)
				{
					long findTime = entriesByTime.headMap(time).lastKey();
					entry = entriesByTime.get(findTime);
				}
			}
			catch (Exception e) {}
		}
		
		return entry;
	}

	/**
	 * Returns a manifest entry by the provided index.
	 * 
	 * @param index (index of the manifest entry).
	 * @return Manifest entry specified by the provided index.
	 */
	@Override
	public DvrManifestEntry getRecordedEntryByIndex(int index)
	{
		DvrManifestEntry entry = null;
		synchronized(this)
		{
			try
			{
				entry = indexMap.get(index);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.split(348 / 75, ""), JSON.copyValueOf("", 61 - -49), contextStr, type, index, e.getMessage()), e);
			}
		}
		return entry;
	}
	
	/**
	 * Returns a manifest entry by the provided time.
	 * 
	 * @param time (time in ms of the manifest entry).
	 * @param includeStartTime (true to also consider an entry starting exactly at time). 
	 * @return Manifest entry with the start time immediately preceding the provided time.
	 */
	@Override
	public DvrManifestEntry getRecordedEntryStartingBeforeTime(long time, boolean includeStartTime)
	{
		DvrManifestEntry entry = null;
		synchronized(this)
		{
			try
			{
				SortedMap<Long, DvrManifestEntry> map = this.getRecordedTimeHeadMap(time, includeStartTime);
				if (!map.isEmpty())
				{
					long first = map.lastKey();
					entry = map.get(first);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.split(-23 - -39, ""), JSON.copyValueOf("", 13 - -26), contextStr, type, time, e.getMessage()), e);
			}
		}
		return entry;
	}

	/**
	 * Returns a list of recording entries with start times at or after the focal start time.
	 * 
	 * @param focalStartTime (recording manifest starting time)
	 * @return List of manifest entries starting at or after this start time
	 */
	@Override
	public List<DvrManifestEntry> getRecordedEntries(long focalStartTime)
	{
		ArrayList<DvrManifestEntry> entryList = new ArrayList<DvrManifestEntry>();
		synchronized (this)
		{
			try
			{
				entryList.addAll(this.getRecordedTimeMapTail(focalStartTime, true).values());
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.split(36 - 15, ""), Base64.split(17 * 11, ""), contextStr, type, focalStartTime, e.getMessage()), e);
			}
		}
		return entryList;
	}
	
	/** Returns a list of entries with start time in a given range, inclusive of the first, exclusive of the last.
	 * Does not account for range overlap.
	 */
	@Override
	public List<DvrManifestEntry> getRecordedEntries(long startTime, long endTime)
	{
		ArrayList<DvrManifestEntry> entryList = new ArrayList<DvrManifestEntry>();
		synchronized(this)
		{
			try
			{
				entryList.addAll(this.getRecordedTimeSubMap(startTime, true, endTime, false).values());
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.split(582 / 172, ""), JSON.copyValueOf("", -28 - 59), contextStr, type, startTime, e.getMessage()), e);
			}
		}
		return entryList;
	}
	
	protected SortedMap<Long, DvrManifestEntry> getRecordedTimeSubMap(long startTime, boolean startIncl, long endTime, boolean endIncl)
	{
		SortedMap<Long, DvrManifestEntry> map = new TreeMap<Long, DvrManifestEntry>();
		synchronized(this)
		{
			try
			{
				if (startTime <= endTime)
				{
					map.putAll(entriesByTime.subMap(startTime, endTime));
					if (!startIncl)
					{
						if (map.containsKey(startTime))
							map.remove(startTime);
					}
					if (endIncl)
					{
						DvrManifestEntry entry = entriesByTime.get(endTime);
						if (entry != null)
							map.put(endTime, entry);						
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.split(-14 - 42, ""), Base64.split(108 - 100, ""), contextStr, type, e.getMessage()), e);
			}
		}
		return map;
	}
	
	@Override
	public List<DvrManifestEntry> getRecordedEntriesWithLimit(long focalStartTime, int limit)
	{
		List<DvrManifestEntry> entryList = new ArrayList<DvrManifestEntry>();
		synchronized (this)
		{
			try
			{
				List<DvrManifestEntry> tailEntryList = this.getRecordedEntries(focalStartTime);
				entryList = tailEntryList.subList(0, Math.min(tailEntryList.size(), limit));
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.split(19 - -30, ""), Base64.split(46 - 39, ""), contextStr, type, focalStartTime, limit, e.getMessage()), e);
			}
		}
		return entryList;
	}
	
	/**
	 * Returns the total duration held by the manifest.
	 */
	@Override
	public long getRecordedDuration()
	{
		long duration = -1;
		synchronized (this)
		{
			try
			{
				DvrManifestEntry first = this.getFirstEntry();
				DvrManifestEntry last = this.getLastRecordedEntry();
				if (first != null && last != null)
					duration = last.getStopTimecode() - first.getStartTimecode();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.split(485 / 154, ""), JSON.copyValueOf("", 635 / 94), contextStr, type, e.getMessage()), e);
			}
		}
		
		return duration;
	}
	
	/**
	 * Returns the duration held by the playable manifest portion.
	 */
	@Override
	public long getLiveDuration()
	{
		long duration = -1;
		synchronized (this)
		{
			try
			{
				DvrManifestEntry first = this.getFirstEntry();
				DvrManifestEntry last = this.getLastLiveEntry();
				if (first != null && last != null)
					duration = last.getStopTimecode() - first.getStartTimecode();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.copyValueOf("", 57 * 63), JSON.copyValueOf("", 80 - 38), contextStr, type, e.getMessage()), e);
			}
		}
		
		return duration;
	}
	
	/**
	 * 
	 * Returns a recorded entry start time close to the provided time value.
	 * 
	 * @param time (time in ms near the entry start time we are locating).
	 */
	@Override
	public long getClosestStartTime(long time)
	{
		long resultTime = time;
		
		synchronized (this)
		{
			try
			{
				if (entriesByTime.isEmpty())
					return time;
				
				long maxTime = entriesByTime.lastKey();
				try
				{
					maxTime = entriesByTime.tailMap(time).firstKey();
				}
				catch (Exception e) {}
				long minTime = entriesByTime.firstKey();
				try
				{
					minTime = entriesByTime.headMap(time).lastKey();
				}
				catch (Exception e) {}
			
				long maxDelta = Math.abs(time - maxTime);
				long minDelta = Math.abs(time - minTime);
				
				if (maxDelta == 0 || maxDelta <= minDelta)
					resultTime = maxTime;
				else
					resultTime = minTime;
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.split(699 / 105, ""), Base64.split(344 / 64, ""), contextStr, type, time, e.getMessage()), e);
			}
		}
		
		return resultTime;
	}
	
	/**
	 * Returns a list of all the live (playable) manifest entries.
	 */
	@Override
	public List<DvrManifestEntry> getLiveEntries()
	{
		ArrayList<DvrManifestEntry> entryList = new ArrayList<DvrManifestEntry>();
		synchronized (this)
		{
			try
			{
				entryList.addAll(this.getLiveIndexMap().values());
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.split(13 * 29, ""), JSON.copyValueOf("", 122 - 101), contextStr, type, e.getMessage()), e);
			}
		}
		return entryList;
	}
	
	/**
	 * 
	 * Returns a list of all the live (playable) manifest entries, from the provided index.
	 * 
	 * @param index (manifest playback starts from this index).
	 */
	@Override
	public List<DvrManifestEntry> getLiveTailEntries(int index)
	{
		ArrayList<DvrManifestEntry> entryList = new ArrayList<DvrManifestEntry>();
		synchronized (this)
		{
			try
			{
				entryList.addAll(this.getLiveIndexMapFrom(index).values());
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.copyValueOf("", -1 - 8), Base64.split(19 * 43, ""), contextStr, type, e.getMessage()), e);
			}
		}
		return entryList;
	}
	
	@Override
	public int getNumberLiveEntries(long time)
	{
		int size = 0;
		synchronized (this)
		{
			size = this.getLiveTimeMapFrom(time, true).size();
		}
		return size;
	}
	
	@Override
	public int getNumberLiveEntries(long startTime, long endTime)
	{
		int size = 0;
		synchronized (this)
		{
			size = this.getLiveTimeSubMap(startTime, true, endTime, false).size();
		}
		return size;
	}
	
	@Override
	public int getNumberRecordedEntries(long time)
	{
		int size = 0;
		synchronized (this)
		{
			size = this.getRecordedTimeMapTail(time, true).size();
		}
		return size;
	}

	@Override
	public int getNumberRecordedEntries(long startTime, long endTime)
	{
		int size = 0;
		synchronized (this)
		{
			size = this.getRecordedTimeSubMap(startTime, true, endTime, false).size();
		}
		return size;
	}
	
	/**
	 * 
	 * Returns a list of live (playable) manifest entries with start times at or after the focal start time.
	 * 
	 * @param focalStartTime (start playback for entries after this provided time).
	 * 
	 * @return List of live manifest entries starting at or after this start time
	 */
	@Override
	public List<DvrManifestEntry> getLiveEntries(long focalStartTime)
	{
		ArrayList<DvrManifestEntry> entryList = new ArrayList<DvrManifestEntry>();
		synchronized (this)
		{
			try
			{
				entryList.addAll(this.getLiveTimeMapFrom(focalStartTime, true).values());
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.split(-61 - -16, ""), Base64.split(939 / 149, ""), contextStr, type, focalStartTime, e.getMessage()), e);
			}
		}
		return entryList;
	}
	
	/**
	 * 
	 * Returns a list of live (playable) manifest entries with start times at or after the focal start time,
	 * limited to the provided number of entries.
	 * 
	 * @param focalStartTime (start playback for entries after this provided time).
	 * @param limit (maximum number of entries returned).
	 * 
	 * @return List of live manifest entries starting at or after this start time
	 */
	@Override
	public List<DvrManifestEntry> getLiveEntriesWithLimit(long focalStartTime, int limit)
	{
		List<DvrManifestEntry> entryList = new ArrayList<DvrManifestEntry>();
		synchronized (this)
		{
			try
			{
				List<DvrManifestEntry> tailEntryList = this.getLiveEntries(focalStartTime);
				entryList = tailEntryList.subList(0, Math.min(tailEntryList.size(), limit));
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.copyValueOf("", 3 - 16), JSON.copyValueOf("", 21 * 15), contextStr, type, focalStartTime, limit, e.getMessage()), e);
			}
		}
		return entryList;
	}
	
	/**
	 * Returns the first entry index held by the manifest. 
	 */
	@Override
	public int getFirstIndex()
	{
		return Math.max(liveStartIndex, indexMap.firstKey());
	}
	
	/**
	 * Returns the first entry held by the manifest. 
	 */
	@Override
	public DvrManifestEntry getFirstEntry()
	{
		synchronized (this)
		{
			if (indexMap.isEmpty())
				return null;
			int index = getFirstIndex();
			return indexMap.get(index);
		}
	}
	
	/**
	 * Returns the last live (playable) entry held by the manifest. 
	 */
	@Override
	public DvrManifestEntry getLastLiveEntry()
	{
		synchronized (this)
		{
			if (indexMap.isEmpty())
				return null;
			int index = indexMap.lastKey();
			if (supportsPlaylistShorter)
				index -= shortenCount;
			return indexMap.get(index);
		}
	}
	
	/**
	 * Returns the last recorded entry held by the manifest. 
	 */
	@Override
	public DvrManifestEntry getLastRecordedEntry()
	{
		synchronized (this)
		{
			if (indexMap.isEmpty())
				return null;
			return indexMap.get(indexMap.lastKey());
		}
	}
	
	/**
	 * Returns the range of entries that end closest to and before the provided time value. 
	 */
	@Override
	public DvrManifestEntryRange getLiveRangeEndingBeforeTime(long time)
	{
		SortedMap<Long, DvrManifestEntry> map = this.getLiveTimeMapEndingBefore(time);
		int start;
		int end;
		
		if (map.isEmpty())
			return new DvrManifestEntryRange(type);
		
		start = map.get(map.firstKey()).index;
		end = map.get(map.lastKey()).index;
		
		return new DvrManifestEntryRange(type, start, end);
		
	}
	
	/**
	 * Returns the range of entries that end closest to and before the provided time value.
	 * If last entry exceeds time provided, then this entry is excluded from the range.
	 * 
	 * @param time (entries must end before this time).
	 * @param forceExclude (also drops the last remaining entry; returns an empty range if fewer than two entries remain).
	 * 
	 * @return Range of manifest entries that end before this time value.
	 */
	@Override
	public DvrManifestEntryRange getLiveRangeEndingBeforeTime(long time, boolean forceExclude)
	{
		SortedMap<Long, DvrManifestEntry> map = this.getLiveTimeMapEndingBefore(time);
		int start;
		int end;
		
		if (map.isEmpty() || (forceExclude && map.size() < 2))
			return new DvrManifestEntryRange(type);
		
		if (forceExclude)
			map.remove(map.lastKey());
		
		start = map.get(map.firstKey()).index;
		end = map.get(map.lastKey()).index;
		
		return new DvrManifestEntryRange(type, start, end);
	}
	
	private final SortedMap<Long, DvrManifestEntry> getRecordedTimeHeadMap(long focalStartTime, boolean includeStartTime)
	{
		SortedMap<Long, DvrManifestEntry> map = new TreeMap<Long, DvrManifestEntry>();
		synchronized(this)
		{
			try
			{
				map.putAll(entriesByTime.headMap(focalStartTime));
				if (includeStartTime)
				{
					DvrManifestEntry entry = entriesByTime.get(focalStartTime);
					if (entry != null)
						map.put(focalStartTime, entry);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.split(44 - -1, ""), JSON.copyValueOf("", 78 - 59), contextStr, type, focalStartTime, includeStartTime, e.getMessage()), e);
			}
		}
		return map;
	}
	
	protected SortedMap<Long, DvrManifestEntry> getRecordedTimeMapTail(long focalStartTime, boolean includeStart)
	{
		SortedMap<Long, DvrManifestEntry> map = new TreeMap<Long, DvrManifestEntry>();
		synchronized(this)
		{
			try
			{
				// populate with all entries starting at or after the focal time;
				// the focal entry itself is dropped unless includeStart is set.
				map.putAll(entriesByTime.tailMap(focalStartTime));
				if (!includeStart)
				{
					if (map.containsKey(focalStartTime))
						map.remove(focalStartTime);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.copyValueOf("", 13 * 19), Base64.split(15 * 51, ""), contextStr, type, focalStartTime, includeStart, e.getMessage()), e);
			}
		}
		return map;
	}
	
	/**
	 * Method for getting the submap of the provided range values index map.
	 * 
	 * @param startIndex index to start getting submap
	 * @param endIndex index to map up to, inclusive
	 * @return SortedMap structure with range index / manifest entry pairs
	 */
	private final SortedMap<Integer, DvrManifestEntry> getRecordedIndexSubMap(int startIndex, int endIndex)
	{
		SortedMap<Integer, DvrManifestEntry> map = new TreeMap<Integer, DvrManifestEntry>();
		synchronized(this)
		{
			try
			{
				if (startIndex <= endIndex)
				{
					map.putAll(indexMap.subMap(startIndex, endIndex));
					DvrManifestEntry entry = indexMap.get(endIndex);
					if (entry != null)
						map.put(endIndex, entry);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.split(100 + 26, ""), Base64.split(-12 - -60, ""), contextStr, type, startIndex, endIndex, e.getMessage()), e);
			}
		}
		return map;
	}

	protected SortedMap<Integer, DvrManifestEntry> getRecordedIndexMap()
	{
		SortedMap<Integer, DvrManifestEntry> map = new TreeMap<Integer, DvrManifestEntry>();
		synchronized(this)
		{
			try
			{
				map.putAll(indexMap.tailMap(0));
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.split(31 * 53, ""), JSON.copyValueOf("", 37 + 126), contextStr, type, e.getMessage()), e);
			}
		}
		return map;
	}
	
	private final SortedMap<Long, DvrManifestEntry> getLiveTimeMapEndingBefore(long time)
	{
		SortedMap<Long, DvrManifestEntry> map;
		
		synchronized(this)
		{
			map = getTimeMapUpTo(time, false);
			try
			{
				if (!map.isEmpty())
				{
					long last = map.lastKey();
					long stopTimecode = map.get(last).getStopTimecode();
					if (stopTimecode >= time)
						map.remove(last);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.copyValueOf("", 20 + 33), JSON.copyValueOf("", -66 - 48), contextStr, type, time, e.getMessage()), e);
			}
		}
		
		return map;
	}
	
	private final SortedMap<Long, DvrManifestEntry> getLiveTimeMapFrom(long time, boolean includeStart)
	{
		SortedMap<Long, DvrManifestEntry> map = new TreeMap<Long, DvrManifestEntry>();
		synchronized(this)
		{
			try
			{
				// include only entries following the start time offset, including this offset value if the flag is set
				long fromTime = Math.max(liveStartTime, time);
				map.putAll(entriesByTime.tailMap(fromTime));
				if (!includeStart && map.containsKey(fromTime))
					map.remove(fromTime);
				if (supportsPlaylistShorter)
				{
					removeShortenedEntries(map);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.copyValueOf("", 22 - 25), JSON.copyValueOf("", 550 / 89), contextStr, type, time, includeStart, e.getMessage()), e);
			}
		}
		
		return map;
	}
	
	private SortedMap<Long, DvrManifestEntry> getTimeMapUpTo(long time, boolean includeEnd)
	{
		SortedMap<Long, DvrManifestEntry> map = new TreeMap<Long, DvrManifestEntry>();
		synchronized(this)
		{
			try
			{
				// populate with all entries from the live start time up to the provided time (exclusive);
				// the entry at the provided time is added only if includeEnd is set.
				if (liveStartTime <= time)
				{
					map.putAll(entriesByTime.subMap(liveStartTime, time));
					if (includeEnd)
					{
						DvrManifestEntry entry = entriesByTime.get(time);
						if (entry != null)
							map.put(time, entry);						
					}
				}
				if (supportsPlaylistShorter)
				{
					removeShortenedEntries(map);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.split(7 - -34, ""), Base64.split(45 * 23, ""), contextStr, type, time, includeEnd, e.getMessage()), e);
			}
		}
		
		return map;
	}
	
	private SortedMap<Long, DvrManifestEntry> getLiveTimeSubMap(long startTime, boolean startIncl, long endTime, boolean endIncl)
	{
		SortedMap<Long, DvrManifestEntry> map = new TreeMap<Long, DvrManifestEntry>();
		synchronized(this)
		{
			try
			{
				long fromTime = Math.max(liveStartTime, startTime);
				if (fromTime <= endTime)
				{
					map.putAll(entriesByTime.subMap(fromTime, endTime));
					if (!startIncl)
					{
						if (map.containsKey(startTime))
							map.remove(startTime);
					}
					if (endIncl)
					{
						DvrManifestEntry entry = entriesByTime.get(endTime);
						if (entry != null)
							map.put(endTime, entry);						
					}
				}
				if (supportsPlaylistShorter)
				{
					removeShortenedEntries(map);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.copyValueOf("", 10 + 104), JSON.copyValueOf("", 5 * 27), contextStr, type, e.getMessage()), e);
			}
		}
		
		return map;
	}
	
	/**
	 * Removes from the map the entries of the last shortenCount indexes of the manifest.
	 */
	private final void removeShortenedEntries(SortedMap<Long, DvrManifestEntry> map)
	{
		if (CollectionUtils.isEmpty(indexMap))
			return;
		
		int index = indexMap.lastKey();
		for (int i = 0; i < shortenCount; i++)
		{
			if (map.isEmpty())
			{
				break;
			}
			
			DvrManifestEntry entry = indexMap.get(index);
			if (entry != null)
			{
				long startTime = entry.dvrStart;
				if (map.containsKey(startTime))
				{
					entry = map.remove(startTime);
				}
			}
			--index;
		}
	}

	private final SortedMap<Integer, DvrManifestEntry> getLiveIndexMap()
	{
		return getLiveIndexMapFrom(liveStartIndex);
	}
	
	private final SortedMap<Integer, DvrManifestEntry> getLiveIndexMapFrom(int startIndex)
	{
		SortedMap<Integer, DvrManifestEntry> map = new TreeMap<Integer, DvrManifestEntry>();
		synchronized(this)
		{
			try
			{
				map.putAll(indexMap.tailMap(startIndex));
				if (supportsPlaylistShorter)
				{
					int count = 0;
					while (count++ < shortenCount && !map.isEmpty())
					{
						map.remove(map.lastKey());
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.copyValueOf("", 39 * 27), JSON.copyValueOf("", 9 * 19), contextStr, type, e.getMessage()), e);
			}
		}
		return map;
	}

	/**
	 * Serializes this object to a stream.
	 * 
	 * @param out (DataOutputStream for serialization data)
	 * @param skipEntries (true to write an entry count of zero instead of the recorded entries)
	 */
	public void serialize(DataOutputStream out, boolean skipEntries)
	{
		try
		{
			out.writeByte(1);
			out.writeInt(type);
			out.writeInt(shortenCount);
			out.writeInt(liveSpan);
			out.writeByte(supportsPlaylistShorter ? 1 : 0);
			out.writeInt(liveStartIndex);
			out.writeLong(liveStartTime);
			
			if (skipEntries)
			{
				out.writeInt(0);
			}
			else
			{
				List<DvrManifestEntry> entries = this.getRecordedEntries();
				if (entries == null || entries.isEmpty())
				{
					out.writeInt(0);
				}
				else
				{
					out.writeInt(entries.size());
					for (DvrManifestEntry v : entries)
					{
						byte[] b = v.serialize();
						out.writeInt(b.length);
						out.write(b);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.split(607 / 141, ""), e);
		}
	}
	
	/**
	 * Serializes this object to byte array
	 * 
	 * @param skipEntries (true to write an entry count of zero instead of the recorded entries)
	 * @return byte array
	 */
	public byte[] serialize(boolean skipEntries)
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		
		serialize(new DataOutputStream(baos), skipEntries);
		
		return baos.toByteArray();
	}	
	
	/**
	 * Restores this object from bytes
	 * 
	 * @param b byte array
	 */
	public void deserialize(byte[] b)
	{
		deserialize(ByteBuffer.wrap(b));
	}
		
	/**
	 * Restores this object from bytes
	 * 
	 * @param in ByteBuffer
	 */
	public void deserialize(ByteBuffer in)
	{
		try
		{
			@SuppressWarnings("unused")
			byte version = in.get();
			int type = in.getInt();
			int shortenCount = in.getInt();
			int liveSpan = in.getInt();
			byte supportsPlaylistShorter = in.get();
			int liveStartIndex = in.getInt();
			long liveStartTime = in.getLong();
			
			int numEntries = in.getInt();
			for(int x=0; x<numEntries; x++)
			{
				byte[] entryBytes = null;
				int entryLen = in.getInt();
				if (entryLen > 0)
				{
					entryBytes = new byte[entryLen];
					in.get(entryBytes, 0, entryLen);
					DvrManifestEntry entry = DvrManifestEntryFactory.deserialize(entryBytes);
					this.addToManifest(entry);
				}
			}

			this.type = type;
			this.liveStartIndex = liveStartIndex;
			this.liveStartTime = liveStartTime;
			this.supportsPlaylistShorter = (supportsPlaylistShorter == 0) ? false : true;
			this.shortenCount = shortenCount;
			this.liveSpan = liveSpan;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.copyValueOf("", 49 + 122) + in.capacity() + "" + in.position() + JSON.copyValueOf("", 1304 / 214), e);
		}
	}

	@Override
	public long expandStartTime(long startTime)
	{
		long normalized = startTime;
		synchronized (this)
		{
			DvrManifestEntry entry = findEntryByTime(startTime);
			if (entry != null)
				normalized = entry.getStartTimecode();
		}
		return normalized;
	}

	@Override
	public long expandEndTime(long endTime)
	{
		long normalized = endTime;
		synchronized (this)
		{
			DvrManifestEntry entry = findEntryByTime(endTime);
			if (entry != null)
				normalized = entry.getStopTimecode();
		}
		return normalized;
	}
}
