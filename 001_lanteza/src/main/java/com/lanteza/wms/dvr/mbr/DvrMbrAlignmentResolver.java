/*
 * Builds a per-bitrate playlist alignment for multi-bitrate DVR recordings. For each bitrate store
 * it turns the manifest's recorded time-map entries into chunk spans and finds gaps inside and
 * around each rendition's timeline. It then removes the parts of gaps shared by every rendition,
 * and walks the remaining spans and gaps in time order to record playlist entries on the owning
 * alignment. createAlignment starts from each store's first recorded entry, while updateAlignment
 * resumes after the last store index saved in the existing alignment entry. Remaining gaps are
 * filled, where possible, with entries from other bitrate stores chosen by findAlternateEntry. The
 * spans array passed between the steps is ordered like getBitRates with null stores skipped, and
 * the playlist-map methods rely on iterating that set in the same order.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestTimeMapEntry;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.IDvrTimeMap;
import com.lanteza.wms.dvr.TimeMapRecord;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class DvrMbrAlignmentResolver implements IDvrMbrAlignmentResolver
{
	/**
	 * Owner of the alignment: it supplies the bitrate set, the stores, the time scale and
	 * settings, and it receives the finished DvrPlaylistAlignmentEntry objects.
	 */
	private IDvrMbrPlaylistAlignment playlistAlignment = null;
	/**
	 * Read once at construction and used by isGapLongEnough and by the gap-filling loops; the two
	 * deduce methods and both playlist-map methods reread the value into a local of the same name.
	 */
	private int minimumGapSize = 0;
	/**
	 * Enables logging of built spans, common gaps and playlist-map progress.
	 */
	private boolean debugSpans = false;
	/**
	 * Enables logging of the alternate search, interior gap detection and gap subtraction.
	 */
	private boolean debugAlternates = false;
	/**
	 * Enables logging inside the overlap and intersection helpers, which run many times per
	 * alignment.
	 */
	private boolean debugGaps = false;
	/**
	 * When true, logInfo and logWarn print to System.out instead of the WMS logger.
	 */
	private boolean logToSystem = false;
	
	private static final Class<DvrMbrAlignmentResolver> loggerClass = DvrMbrAlignmentResolver.class;

	// largest time difference accepted when matching an alternate entry
	private int maxAlignmentDelta = 1000;
	
	/**
	 * Takes its settings from the alignment. Each property lookup falls back to the field's
	 * current value, so the debug flags default to false and maxAlignmentDelta to 1000.
	 */
	public DvrMbrAlignmentResolver(IDvrMbrPlaylistAlignment playlistAlignment)
	{
		super();
		this.playlistAlignment = playlistAlignment;
		// Cached here, so a later change to the alignment's minimum gap size does not reach
		// isGapLongEnough or the gap-filling loops.
		this.minimumGapSize = playlistAlignment.getMinimumGapSize();

		WMSProperties props = playlistAlignment.getProperties();
		this.debugSpans = props.getPropertyBoolean(Base64.split(-3 - -2, ""), this.debugSpans);
		this.debugAlternates = props.getPropertyBoolean(Base64.split(41 - 1, ""), this.debugAlternates);
		this.debugGaps = props.getPropertyBoolean(Base64.split(35 - -12, ""), this.debugGaps);
		
		this.logToSystem = props.getPropertyBoolean(Base64.split(45 - 33, ""), this.logToSystem);
		// Overrides the default match tolerance used by findManifestEntry and findAlternateEntry.
		this.maxAlignmentDelta = props.getPropertyInt(JSON.copyValueOf("", 99 - 59), this.maxAlignmentDelta);
	}

	public boolean isLogToSystem()
	{
		return logToSystem;
	}

	/**
	 * Replaces all four logging flags at once, overriding whatever the constructor read from the
	 * properties; maxAlignmentDelta is left unchanged.
	 */
	public void setLogging(boolean logToSystem, boolean debugSpans, boolean debugAlternates, boolean debugGaps)
	{
		this.logToSystem = logToSystem;
		this.debugSpans = debugSpans;
		this.debugAlternates = debugAlternates;
		this.debugGaps = debugGaps;
	}

	/**
	 * Full rebuild. Interior and exterior gaps must both be collected before removeDuplicateGaps
	 * intersects them across renditions. The map is built last because it consumes the merged
	 * spans and gaps.
	 */
	@Override
	public void createAlignment()
	{
		DvrChunkSpans[] storeSpans = this.getStoreSpans();
		deduceInteriorGaps(storeSpans);
		deduceExteriorGaps(storeSpans);
		removeDuplicateGaps(storeSpans);
		createPlaylistMap(storeSpans);
	}

	/**
	 * Incremental pass. Spans cover only chunks after each entry's last aligned store index. The
	 * exterior gaps are measured from each entry's last span, so the new records continue where
	 * the previous alignment stopped.
	 */
	@Override
	public void updateAlignment()
	{
		DvrChunkSpans[] storeSpans = this.getStoreSpansUpdate();
		deduceInteriorGaps(storeSpans);
		deduceExteriorGaps(storeSpans);
		removeDuplicateGaps(storeSpans);
		updatePlaylistMap(storeSpans);
	}
	
	/**
	 * Returns one DvrChunkSpans per bitrate that has a store, packed without holes. For example,
	 * with bitrates {300, 800, 1500} and no store for 800, the result has length 2: index 0 is 300
	 * and index 1 is 1500.
	 */
	public DvrChunkSpans[] getStoreSpans()
	{
		Set<Long> bitrateSet = this.playlistAlignment.getBitRates();
		DvrChunkSpans[] storeSpans = new DvrChunkSpans[bitrateSet.size()];
		
		int idx = 0;
		for(Long bitrate : bitrateSet)
		{
			IDvrStreamStore store = this.playlistAlignment.getStore(bitrate);
			if (store == null)
				continue;
				
			// The bitrate is set after building because buildStoreSpans only knows the stream
			// name. deduceExteriorGaps later uses the bitrate to look up the previous alignment.
			storeSpans[idx] = buildStoreSpans(store,this.playlistAlignment.getAlignmentType());
			storeSpans[idx].setBitrate(bitrate);
			if (debugSpans)
				logSpans(JSON.copyValueOf("", 15 * 19) + store.getContextStr(), storeSpans[idx]);
			idx++;
		}
	
		// The second debug pass repeats the same null-store skip, so the counter i lines up with
		// the packed indices used above.
		if (debugSpans)
		{
			int i=0;
			for(Long bitrate : bitrateSet)
			{
				IDvrStreamStore store = this.playlistAlignment.getStore(bitrate);
				if (store == null)
					continue;
	
				logSpans(JSON.copyValueOf("", 19 + 117) + store.getContextStr(), storeSpans[i]);
				i++;
			}
		}
	
		// Trims the unused trailing slots left when some stores were null.
		return Arrays.copyOf(storeSpans, idx);
	}

	/**
	 * Same packing as getStoreSpans, but each rendition's spans start after the store index
	 * recorded in its existing alignment entry.
	 */
	public DvrChunkSpans[] getStoreSpansUpdate()
	{
		Set<Long> bitrateSet = this.playlistAlignment.getBitRates();
		DvrChunkSpans[] storeSpans = new DvrChunkSpans[bitrateSet.size()];
		
		int idx = 0;
		for(Long bitrate : bitrateSet)
		{
			// Fetched before the null-store check and passed unchanged to buildSpansFromAlignment,
			// which reads its last aligned store index.
			DvrPlaylistAlignmentEntry entry = this.playlistAlignment.getAlignmentByBitrate(bitrate);
	
			IDvrStreamStore store = this.playlistAlignment.getStore(bitrate);
			if (store == null)
				continue;
			
			storeSpans[idx] = buildSpansFromAlignment(entry, store,this.playlistAlignment.getAlignmentType());
			storeSpans[idx].setBitrate(bitrate);
			if (debugSpans)
				logSpans(JSON.copyValueOf("", -55 - 8) + store.getContextStr(), storeSpans[idx]);
			idx++;
		}
	
		if (debugSpans)
		{
			int i=0;
			for(Long bitrate : bitrateSet)
			{
				IDvrStreamStore store = this.playlistAlignment.getStore(bitrate);
				if (store == null)
					continue;
	
				logSpans(JSON.copyValueOf("", 39 + 23) + store.getContextStr(), storeSpans[i]);
				i++;
			}
		}
		
		return Arrays.copyOf(storeSpans, idx);
	}
		
	/**
	 * Logs each span with its position and the spans identifier, then the rendition's gaps under
	 * the same prefix.
	 */
	private final void logSpans(String prefix,DvrChunkSpans spans)
	{
		int count = spans.size();
		for(int i=0;i<count;i++)
		{
			DvrChunkSpan span = spans.get(i);
			logInfo(String.format(JSON.copyValueOf("", 53 * 13), prefix, spans.identifier, i, span));
		}

		TreeSet<DvrSpanGap> gaps = spans.gaps;
		logGaps(prefix + " " + spans.identifier, gaps);
	}
	
	private final void logGaps(String prefix, TreeSet<DvrSpanGap> gaps)
	{
		for(DvrSpanGap gap : gaps)
		{
			logInfo(String.format(JSON.copyValueOf("", 43 * 31), prefix, gap));
		}
	}
	
	/**
	 * Converts a store's recorded range into spans, one per recorded time-map entry, each covering
	 * a run of chunk indices. The manifest and time map are read while holding the store's
	 * monitor. A missing manifest, first or last entry, time map or range returns an empty spans
	 * object with a warning.
	 */
	private final DvrChunkSpans buildStoreSpans(IDvrStreamStore store, int alignmentType)
	{
		DvrChunkSpans spans = null;

		synchronized(store)
		{
			String prefix = store == null ? "" : store.getStreamName();
			if (prefix == null)
				prefix = "";
			
			// The stream name becomes the spans identifier used in every log line for this
			// rendition.
			spans = new DvrChunkSpans(prefix);

			try
			{
				IDvrManifest manifest = store.getManifest();
				if (manifest == null)
				{
					// no manifest for store, nothing to do
					logWarn(String.format(Base64.split(512 / 75, ""), JSON.copyValueOf("", 47 * 55), prefix));
					return spans;				
				}

				// The first entry and last recorded entry of the alignment type bound the chunk
				// range; the time map only supplies the boundaries inside it.
				DvrManifestEntry firstEntry = manifest.getFirstEntry(alignmentType);
				DvrManifestEntry lastEntry = manifest.getLastRecordedEntry(alignmentType);
				
				if (firstEntry == null || lastEntry == null)
				{
					// no first or last manifest entry, nothing to do
					logWarn(String.format(Base64.split(1057 / 177, ""), JSON.copyValueOf("", 6 + 60), prefix, firstEntry, lastEntry));
					return spans;				
				}

				IDvrTimeMap timemap = manifest.getTimeMap();
				if (timemap != null)
				{
					// Takes the recorded time-map entry starting at or before the first manifest
					// entry, so the first span covers the first chunk even when the map entry is
					// older.
					DvrManifestTimeMapEntry firstTimeEntry = (DvrManifestTimeMapEntry) timemap.getRecordedEntryStartingBeforeTime(firstEntry.getStartTimecode(), true);
					if (firstTimeEntry == null)
					{
						// no timemap entry for the first entry, nothing to do
						logWarn(String.format(Base64.split(-52 - 40, ""), JSON.copyValueOf("", -23 - 51), prefix, firstEntry));
						return spans;				
					}
					
					int startTimemapIndex = firstTimeEntry.getIndex();
					DvrManifestTimeMapEntry lastTimeEntry = (DvrManifestTimeMapEntry)timemap.getLastRecordedEntry();
					if (lastTimeEntry == null)
					{
						logWarn(String.format(JSON.copyValueOf("", 268 / 60), JSON.copyValueOf("", 439 / 64), prefix));
						return spans;				
					}
					
					
					int endTimemapIndex = lastTimeEntry.getIndex();
					// May return null when nothing recorded lies between the two indices, which is
					// handled below.
					List<?> entries = timemap.getRecordedEntriesInRange(startTimemapIndex, endTimemapIndex);
					// list might be null if no recorded timemap entries are in range
					if (entries == null)
					{
						logWarn(String.format(JSON.copyValueOf("", 53 * 15), Base64.split(108 - 50, ""), prefix, startTimemapIndex, endTimemapIndex));
						return spans;				
					}
					
					int entrCount = entries.size();
					
					// duration[i] is the length of span i. chunks[i] is its first chunk index, and
					// chunks[i+1] is one past its last, so chunks needs one extra slot.
					long[] duration = new long[entrCount];
					long[] chunks = new long[entrCount+1];
					// Timing starts at the first manifest entry rather than at the time-map entry,
					// so the first duration excludes any time before the first chunk.
					long dvrTime = firstEntry.getStartTimecode();
					
					chunks[0] = firstEntry.getIndex();
					// Example: map entries at dvrTime 0, 6000 and 12000 with chunk indices 10, 13
					// and 16; the first entry starts at 2000 with index 11; the last entry stops
					// at 15000 with index 17. Then chunks = [11, 13, 16, 18] and durations =
					// [4000, 6000, 3000].
					for(int i=1;i<entrCount;i++)
					{
						DvrManifestTimeMapEntry entry = (DvrManifestTimeMapEntry) entries.get(i);
						
						long newDvrTime = entry.getTimeMapping().dvrTime;
						chunks[i] = entry.getChunkIndex();
						duration[i-1] = newDvrTime - dvrTime;
						dvrTime = newDvrTime;
					}
					
					// The final span ends at the last recorded entry's stop time, not at a later
					// map entry.
					duration[entrCount-1] = lastEntry.getStopTimecode() - dvrTime;
					// One past the last index, so the last span's endIndex comes out as
					// lastEntry.getIndex().
					chunks[entrCount] = lastEntry.getIndex() + 1;
					
					for(int i=0;i<entrCount;i++)
					{
						DvrManifestTimeMapEntry entry = (DvrManifestTimeMapEntry) entries.get(i);
						DvrChunkSpan span = DvrChunkSpan.create(entry.getTimeMapping());
						
						span.duration = duration[i];
						span.startIndex = chunks[i];
						// With the example arrays the spans are [11..12], [13..15] and [16..17].
						span.endIndex = chunks[i+1] - 1;

						// The first time-map entry can start before the first chunk, so its
						// timecodes are raised to the first entry's values; without this the first
						// span would claim time that has no chunks.
						if (i == 0)
						{
							span.dvrTime = Math.max(span.dvrTime,firstEntry.getStartTimecode());
							span.utcTimecode = Math.max(span.utcTimecode,firstEntry.getUtcStartTime());
							span.packetTimecode = Math.max(span.packetTimecode,firstEntry.getPacketStartTime());
						}
						
						spans.addSpan(span);
					}
				}
				else
				{
					// no timemap in the manifest, nothing to do
					logWarn(String.format(Base64.split(53 * 43, ""), Base64.split(717 / 169, ""), prefix));
					return spans;				
				}
			}
			catch (Exception e)
			{
				// Any failure while reading is logged with its message. The method then returns
				// whatever spans were added before the exception.
				logWarn(String.format(Base64.split(39 * 19, ""), JSON.copyValueOf("", 54 - -10), prefix, e.getMessage()));
			}
		}
		
		return spans;
	}

	/**
	 * Builds the same kind of spans as buildStoreSpans, starting at the store index right after
	 * the entry's last aligned chunk. The result is empty when nothing new has been recorded.
	 */
	private final DvrChunkSpans buildSpansFromAlignment(DvrPlaylistAlignmentEntry entry, IDvrStreamStore store, int alignmentType)
	{
		DvrChunkSpans spans = null;

		synchronized(store)
		{
			spans = new DvrChunkSpans(store.getStreamName());
	
			IDvrManifest manifest = store.getManifest();
			int alignmentStoreIndex = entry.getLastAlignmentStoreIndex();
			// Looks up the chunk immediately after the last aligned one.
			DvrManifestEntry firstEntry = manifest.getRecordedEntryByIndex(alignmentType,alignmentStoreIndex + 1);
			
			if (debugSpans)
				logWarn(String.format(Base64.split(509 / 158, ""), store.getContextStr(), entry.getBitRate(), entry.getLastAlignmentStoreIndex(), entry.getLastPlaylistIndex(), firstEntry));
	
			// When that index has no recorded entry, falls back to the manifest's first entry.
			// That entry is kept only if its index is beyond the last aligned index: with a last
			// aligned index of 40, a first entry of 35 yields no spans, while 45 starts the spans
			// at 45.
			if (firstEntry == null)
			{
				firstEntry = manifest.getFirstEntry(alignmentType);
				if (debugSpans)
					logWarn(String.format(Base64.split(870 / 168, ""), store.getContextStr(), entry.getBitRate(), firstEntry));
				
				if (firstEntry.getIndex() <= entry.getLastAlignmentStoreIndex())
					firstEntry = null;
			}
			
			DvrManifestEntry lastEntry = manifest.getLastRecordedEntry(alignmentType);
	
			if (firstEntry == null || lastEntry == null)
			{
				if(debugSpans)
					logWarn(String.format(JSON.copyValueOf("", 975 / 194), store.getContextStr(), firstEntry, lastEntry));
				return spans;				
			}
			
			IDvrTimeMap timemap = manifest.getTimeMap();
	
			long logicalTime = firstEntry.getStartTimecode();
			// The logical time is used only to find the covering time-map entry; span timing is
			// rebuilt from the manifest entries below.
			DvrManifestTimeMapEntry firstTimeEntry = (DvrManifestTimeMapEntry) timemap.getRecordedEntryStartingBeforeTime(logicalTime, true);
			
			int startTimemapIndex = firstTimeEntry.getIndex();
			DvrManifestTimeMapEntry lastTimeEntry = (DvrManifestTimeMapEntry)timemap.getLastRecordedEntry();
			int endTimemapIndex = lastTimeEntry.getIndex();
			
	
			List<?> entries = timemap.getRecordedEntriesInRange(startTimemapIndex, endTimemapIndex);
			int entrCount = entries.size();
			
			// Same derivation of chunk boundaries and durations as in buildStoreSpans; see the
			// worked example there.
			long[] duration = new long[entrCount];
			long[] chunks = new long[entrCount+1];
			long dvrTime = firstEntry.getStartTimecode();
			
			chunks[0] = firstEntry.getIndex();
			for(int i=1;i<entrCount;i++)
			{
				DvrManifestTimeMapEntry tempEntry = (DvrManifestTimeMapEntry) entries.get(i);
				
				long newDvrTime = tempEntry.getTimeMapping().dvrTime;
				chunks[i] = tempEntry.getChunkIndex();
				duration[i-1] = newDvrTime - dvrTime;
				dvrTime = newDvrTime;
			}
			
			duration[entrCount-1] = lastEntry.getStopTimecode() - dvrTime;
			chunks[entrCount] = lastEntry.getIndex() + 1;
			
			for(int i=0;i<entrCount;i++)
			{
				DvrManifestTimeMapEntry tempEntry = (DvrManifestTimeMapEntry) entries.get(i);
				DvrChunkSpan span = DvrChunkSpan.create(tempEntry.getTimeMapping());
				
				span.duration = duration[i];
				span.startIndex = chunks[i];
				span.endIndex = chunks[i+1] - 1;

				// Clamps the first span's timecodes to the first new entry, as in buildStoreSpans.
				if (i == 0)
				{
					span.dvrTime = Math.max(span.dvrTime,firstEntry.getStartTimecode());
					span.utcTimecode = Math.max(span.utcTimecode,firstEntry.getUtcStartTime());
					span.packetTimecode = Math.max(span.packetTimecode,firstEntry.getPacketStartTime());
				}
				
				spans.addSpan(span);
			}
		}
		
		return spans;
	}	
	
	/**
	 * Finds a chunk in another bitrate's store that starts near streamTime. Candidates must have
	 * the audio and video the current store has. Lower bitrates are tried from the last element of
	 * their set back to the first, then higher bitrates in set order. A candidate within
	 * maxAlignmentDelta is taken at once; otherwise the smallest delta seen is kept. Returns null
	 * if no store yields an entry.
	 */
	final DvrMbrAlternateEntry findAlternateEntry(IDvrStreamStore store, int alignmentType, long streamTime, IDvrConstants.DvrTimeScale timeScale, Long bitrate)
	{
		long bestDelta = Long.MAX_VALUE;
		DvrMbrAlternateEntry bestEntry = null;
		
		if (debugAlternates)
			logInfo(JSON.copyValueOf("", 242 / 38) + streamTime + Base64.split(-51 - 62, "") + timeScale + JSON.copyValueOf("", 75 + 106) + bitrate);

		// Captured once so every candidate store is checked against the current store's media
		// types.
		boolean currHasAudio = false;
		if (store.hasAudio())
			currHasAudio = true;

		boolean currHasVideo = false;
		if (store.hasVideo())
			currHasVideo = true;

		Set<Long> set = this.playlistAlignment.getLowerBitRates(bitrate);
		if (!CollectionUtils.isEmpty(set))
		{
			String prefix = Base64.split(34 - 41, "");
			
			// Copied into an array so the lower set can be walked backwards.
			Long[] lowerBitrates = set.toArray(new Long[]{});
		
			// go through the lower bitrates in reverse order
			for (int i = lowerBitrates.length - 1; i >= 0 ; i--)
			{
				Long altBitrate = lowerBitrates[i];
				IDvrStreamStore newStore = this.playlistAlignment.getStore(altBitrate);
				if (newStore == null)
					continue;
				
				if (currHasAudio && !newStore.hasAudio())
					continue;
				
				if (currHasVideo && !newStore.hasVideo())
					continue;
				
				DvrManifestEntry entry = findManifestEntry(alignmentType, streamTime, timeScale, newStore);
				if (entry == null)
					continue;
				
				// The delta is measured in the requested time scale; any scale other than packet
				// or UTC uses the DVR start timecode.
				long delta = Long.MAX_VALUE;
				
				DvrMbrAlternateEntry newEntry = new DvrMbrAlternateEntry(entry, newStore);
				if (timeScale == IDvrConstants.DvrTimeScale.PACKET_TIME)
				{
					delta = Math.abs(entry.getPacketStartTime() - streamTime);
				}
				else if (timeScale == IDvrConstants.DvrTimeScale.UTC_TIME)
				{
					delta = Math.abs(entry.getUtcStartTime() - streamTime);
				}
				else
				{
					delta = Math.abs(entry.getStartTimecode() - streamTime);
				}
				
				// A strictly smaller delta ends the search immediately, so a close lower bitrate
				// wins over any higher one.
				if (delta < maxAlignmentDelta)
				{
					if (debugAlternates)
						logInfo(String.format(JSON.copyValueOf("", 950 / 218), Base64.split(780 / 152, ""), prefix, bitrate, newStore.getStreamName(), entry));
	
					return newEntry;
				}
				
				// Otherwise the candidate is remembered if it is closer than anything seen so far.
				// For example, with a limit of 1000, a lower delta of 1200 is kept and then
				// replaced by a higher delta of 1000, which is not under the limit but is smaller.
				if (delta < bestDelta)
				{
					bestEntry = newEntry;
					bestDelta = delta;
					if (debugAlternates)
					{
						logInfo(String.format(Base64.split(49 * 21, ""), Base64.split(41 - 46, ""), prefix, bitrate, delta, newStore.getStreamName(), entry));
					}
				}
			}
		}
		
		// Higher bitrates are checked even when a best lower candidate exists, but they compete
		// with its bestDelta.
		set = this.playlistAlignment.getHigherBitRates(bitrate);
		if (!CollectionUtils.isEmpty(set))
		{
			String prefix = Base64.split(91 - 77, "");
			
			for(Long altBitrate : set)
			{
				IDvrStreamStore newStore = this.playlistAlignment.getStore(altBitrate);
				if (newStore == null)
					continue;
				
				if (currHasAudio && !newStore.hasAudio())
					continue;
				
				if (currHasVideo && !newStore.hasVideo())
					continue;
	
				DvrManifestEntry entry = findManifestEntry(alignmentType, streamTime, timeScale, newStore);
				if (entry == null)
					continue;
				
				long delta = Long.MAX_VALUE;
				
				DvrMbrAlternateEntry newEntry = new DvrMbrAlternateEntry(entry, newStore);
				if (timeScale == IDvrConstants.DvrTimeScale.PACKET_TIME)
				{
					delta = Math.abs(entry.getPacketStartTime() - streamTime);
				}
				else if (timeScale == IDvrConstants.DvrTimeScale.UTC_TIME)
				{
					delta = Math.abs(entry.getUtcStartTime() - streamTime);
				}
				else
				{
					delta = Math.abs(entry.getStartTimecode() - streamTime);
				}
				
				if (delta < maxAlignmentDelta)
				{
					if (debugAlternates)
						logInfo(String.format(JSON.copyValueOf("", 3 * 55), JSON.copyValueOf("", 394 / 119), prefix, bitrate, newStore.getStreamName(), entry));
	
					// Unlike the lower loop, a close match here only ends the loop, and the match
					// is returned through bestEntry.
					bestEntry = newEntry;
					break;
				}
				
				if (delta < bestDelta)
				{
					bestEntry = newEntry;
					bestDelta = delta;
	
					if (debugAlternates)
					{
						logInfo(String.format(Base64.split(598 / 89, ""), Base64.split(97 - 37, ""), prefix, bitrate, delta, newStore.getStreamName(), entry));
					}
				}
			}
			
		}
		
		if (debugAlternates && bestEntry == null)
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.split(222 / 74, ""), JSON.copyValueOf("", -30 - 51)));
		
		return bestEntry;
	}
	
	/**
	 * Maps streamTime onto the store's DVR timeline and returns the recorded entry of the
	 * alignment type that starts closest to it. Returns null if the time map does not cover the
	 * time, or if the nearest start is more than maxAlignmentDelta away. Example: dvrTime 60500
	 * with a closest start of 60000 differs by 500, which is accepted with the default 1000.
	 */
	private final DvrManifestEntry findManifestEntry(int alignmentType, long streamTime, IDvrConstants.DvrTimeScale timeScale, IDvrStreamStore store)
	{
		IDvrManifest manifest = store.getManifest();
		IDvrTimeMap timemap = manifest.getTimeMap();
		if (!timemap.containsTime(streamTime, timeScale))
			return null;
		
		long dvrTime = timemap.toDvr(streamTime, timeScale);
	
		long altStart = manifest.getClosestStartTime(alignmentType,dvrTime);

		if (Math.abs(altStart - dvrTime) > maxAlignmentDelta)
			return null;
		
		// Looks up by the start time itself, so the result can still be null when no recorded
		// entry has that key.
		DvrManifestEntry entry = manifest.getRecordedEntryByTimeKey(alignmentType,altStart);
		return entry;
	}

	/**
	 * Within each rendition, compares where each span should start (previous start plus previous
	 * duration) with where it does start. A later start by more than the minimum gap size adds a
	 * gap. Example in packet time: previous start 10000 and duration 6000 give 16000; an actual
	 * start of 19000 with a minimum of 500 adds gap [16000, 19000].
	 */
	protected void deduceInteriorGaps(DvrChunkSpans[] storeSpans)
	{
		IDvrConstants.DvrTimeScale timeScale = this.playlistAlignment.getTimeScale();
		int minimumGapSize = this.playlistAlignment.getMinimumGapSize();
		int spansIndex = 0;
		
		for(DvrChunkSpans spans : storeSpans)
		{
			if (spans == null)
				continue;
			
			int nSpanCount = spans.size();
			if (nSpanCount == 0)
				continue;
			
			DvrChunkSpan span;
			
			span = spans.get(0);
			// The first span only seeds the previous values; gaps before it are handled by
			// deduceExteriorGaps.
			long packetTime = span.packetTimecode;
			long utcTime = span.utcTimecode;
			long prevPacketTime = packetTime;
			long prevUtcTime = utcTime;
			long spanDuration = span.duration;
			
			for(int i = 1;i < nSpanCount;i++)
			{
				DvrChunkSpan currentSpan = spans.get(i);
				if (debugAlternates)
				{
					logInfo(String.format(Base64.split(107 - 29, ""), JSON.copyValueOf("", 17 - 26), spansIndex, i, currentSpan, timeScale));
				}
				
				// A null span is skipped without updating the previous values, so the next span is
				// compared across it.
				if (currentSpan == null)
					continue;
					
				packetTime = currentSpan.packetTimecode;
				utcTime = currentSpan.utcTimecode;
				
				// Every scale other than packet time uses UTC timecodes here, including the DVR
				// scale.
				if (timeScale == IDvrConstants.DvrTimeScale.PACKET_TIME)
				{
					long compPacketTime = prevPacketTime + spanDuration;
					
					if (Math.abs(compPacketTime - packetTime) > minimumGapSize)
					{
						// Only a late start is a gap. An overlap, where the span starts earlier
						// than expected, is only logged.
						if (packetTime > compPacketTime)
						{
							DvrSpanGap gap = new DvrSpanGap(timeScale,compPacketTime, packetTime);
							spans.addGap(gap);
							if (debugAlternates)
							{
								logInfo(String.format(JSON.copyValueOf("", 23 * 63), Base64.split(109 - 74, ""), gap));
							}
							
						}
						else if (debugAlternates)
							logInfo(String.format(JSON.copyValueOf("", 127 - 50), Base64.split(392 / 129, ""), compPacketTime, packetTime));										
					}
				}
				else
				{
					long compUtcTime = prevUtcTime + spanDuration;
					
					if (Math.abs(compUtcTime - utcTime) > minimumGapSize)
					{
						if (utcTime > compUtcTime)
						{
							DvrSpanGap gap = new DvrSpanGap(timeScale,compUtcTime, utcTime);
							spans.addGap(gap);
							if (debugAlternates)
							{
								logInfo(String.format(Base64.split(347 / 51, ""), JSON.copyValueOf("", 63 * 43), gap));
							}
						}
						else if (debugAlternates)
							logInfo(String.format(Base64.split(29 - 46, ""), JSON.copyValueOf("", 83 + 111), compUtcTime, utcTime));										
					}				
				}
				
				// Advances the reference only after a real span, so each comparison uses the
				// immediately preceding processed span.
				prevPacketTime = packetTime;
				prevUtcTime = utcTime;
				spanDuration = currentSpan.duration;
			}
			
			// Counts renditions for log output only.
			spansIndex++;
		}
	}

	/**
	 * Two passes. The first finds the earliest start and latest end across renditions that have
	 * spans; renditions without new spans only push the end out to their last aligned span. The
	 * second adds, for each rendition, a start gap from its previous alignment end, or from the
	 * overall start, to its first span, and an end gap from its last span to the overall end. This
	 * gives every rendition the same outer bounds.
	 */
	protected void deduceExteriorGaps(DvrChunkSpans[] storeSpans)
	{
		IDvrConstants.DvrTimeScale timeScale = this.playlistAlignment.getTimeScale();
		int minimumGapSize = this.playlistAlignment.getMinimumGapSize();
		long alignmentEnd = -1;
		long alignmentStart = -1;
		boolean hasSpans = false;
		
		for(DvrChunkSpans spans : storeSpans)
		{
			// Per-rendition scratch value; only renditions with an empty span list use it.
			long spanDuration = Long.valueOf(0);
			
			if (spans == null)
				continue;
			
			int spanCount = spans.size();
			
			// A rendition with nothing new still extends alignmentEnd by the end of its last
			// aligned span, so other renditions get end gaps that reach it.
			if (spanCount == 0)
			{
				long bitrate = spans.getBitrate();
				DvrPlaylistAlignmentEntry alignment = this.playlistAlignment.getAlignmentByBitrate(bitrate);
				if (alignment == null)
					continue;

				DvrChunkSpan lastSpan = alignment.getLastSpan();
				if (lastSpan == null)
					continue;

				long tempEnd = Long.valueOf(0);
				spanDuration = lastSpan.duration;
				
				if (timeScale == IDvrConstants.DvrTimeScale.PACKET_TIME)
					tempEnd = lastSpan.getPacketTimecode() + spanDuration;
				else if (timeScale == IDvrConstants.DvrTimeScale.UTC_TIME)
					tempEnd = lastSpan.getUtcTimecode() + spanDuration;
				else
					tempEnd = lastSpan.getDvrTime() + spanDuration;
					
				// -1 marks "not set yet", so the first value is taken directly and later ones
				// through max or min.
				if (alignmentEnd == -1)
					alignmentEnd = tempEnd;
				else
					alignmentEnd = Math.max(alignmentEnd, tempEnd);
				
				continue;
			}
			
			hasSpans = true;

			TimeMapRecord firstSpan = spans.getFirstSpan();
			DvrChunkSpan lastSpan = spans.getLastSpan();
			
			long tempStart = Long.valueOf(0);
			long tempEnd = Long.valueOf(0);
			
			// In this pass DVR-scale timing uses dvrTime, while the second pass below falls back
			// to UTC for every non-packet scale.
			if (timeScale == IDvrConstants.DvrTimeScale.PACKET_TIME)
			{
				tempStart = firstSpan.packetTimecode;
				tempEnd = lastSpan.packetTimecode + lastSpan.duration;
			}
			else if (timeScale == IDvrConstants.DvrTimeScale.UTC_TIME)
			{
				tempStart = firstSpan.utcTimecode;
				tempEnd = lastSpan.utcTimecode + lastSpan.duration;
			}
			else
			{
				tempStart = firstSpan.dvrTime;
				tempEnd = lastSpan.dvrTime + lastSpan.duration;
			}
			
			if (alignmentStart == -1)
				alignmentStart = tempStart;
			else
				alignmentStart = Math.min(alignmentStart, tempStart);

			if (alignmentEnd == -1)
				alignmentEnd = tempEnd;
			else
				alignmentEnd = Math.max(alignmentEnd, tempEnd);
		}
		
		// Without any rendition that has spans there is no start to measure from, so no exterior
		// gaps are added, not even for empty renditions.
		if (!hasSpans)
		{
			// there are no entries to create the start gap
			return;
		}
		
		// build the gaps at the end or missing gaps at the start
		for (DvrChunkSpans spans : storeSpans)
		{
			// Reset per rendition; -1 means there is no previous alignment for this bitrate.
			long spanDuration = 0;
			long previousAlignmentEnd = -1;
			
			if (spans == null)
				continue;
			
			// get the previous alignment
			long bitrate = spans.getBitrate();
			DvrPlaylistAlignmentEntry alignment = this.playlistAlignment.getAlignmentByBitrate(bitrate);
			if (alignment != null)
			{
				DvrChunkSpan lastSpan = alignment.getLastSpan();
				if (lastSpan != null)
				{
					spanDuration = lastSpan.duration;
					
					if (timeScale == IDvrConstants.DvrTimeScale.PACKET_TIME)
						previousAlignmentEnd = Math.max(lastSpan.getPacketTimecode() + spanDuration, previousAlignmentEnd);
					else if (timeScale == IDvrConstants.DvrTimeScale.UTC_TIME)
						previousAlignmentEnd = Math.max(lastSpan.getUtcTimecode() + spanDuration, previousAlignmentEnd);
					else
						previousAlignmentEnd = Math.max(lastSpan.getDvrTime() + spanDuration, previousAlignmentEnd);
				}
			}
			
			// Without a previous alignment, the start gap is measured from the earliest start
			// found in the first pass.
			if (previousAlignmentEnd == -1)
				previousAlignmentEnd = alignmentStart;
			
			// Example with no previous alignment and a minimum of 500: A spans 0 to 60000 and B
			// spans 6000 to 54000. Then alignmentStart is 0 and alignmentEnd is 60000; B gets [0,
			// 6000] and [54000, 60000], and A gets no gaps.
			int spanCount = spans.size();
			
			// A rendition with no new spans gets one gap covering everything from its previous end
			// to the overall end.
			if (spanCount == 0)
			{
				// if there was a previous alignment, check the length between the two to see if a gap needs to be added
				if (Math.abs(previousAlignmentEnd - alignmentEnd) > minimumGapSize)
				{
					spans.addGap(new DvrSpanGap(timeScale,previousAlignmentEnd, alignmentEnd));
				}
				
				continue;
			}
			
			// check for gaps
			TimeMapRecord firstSpan = spans.get(0);
			long startPacketTime = firstSpan.packetTimecode;
			long startUtcTime = firstSpan.utcTimecode;
			
			// check for a start gap
			if (timeScale == IDvrConstants.DvrTimeScale.PACKET_TIME)
			{
				if (Math.abs(previousAlignmentEnd - startPacketTime) > minimumGapSize)
				{
					spans.addGap(new DvrSpanGap(timeScale,previousAlignmentEnd, startPacketTime));
				}
			}
			else
			{
				if (Math.abs(previousAlignmentEnd - startUtcTime) > minimumGapSize)
				{
					spans.addGap(new DvrSpanGap(timeScale,previousAlignmentEnd, startUtcTime));
				}
			}
			
			// decide if an end gap needs to be created
			DvrChunkSpan lastSpan = spans.getLastSpan();
			if (timeScale == IDvrConstants.DvrTimeScale.PACKET_TIME)
			{
				long spanEnd = lastSpan.packetTimecode + lastSpan.duration;
				if (Math.abs(spanEnd - alignmentEnd) > minimumGapSize)
				{
					spans.addGap(new DvrSpanGap(timeScale,spanEnd, alignmentEnd));
				}
			}
			else
			{
				long spanEnd = lastSpan.utcTimecode + lastSpan.duration;
				
				if (Math.abs(spanEnd - alignmentEnd) > minimumGapSize)
				{
					spans.addGap(new DvrSpanGap(timeScale,spanEnd, alignmentEnd));
				}								
			}
		}
	}

	/**
	 * Finds the time ranges missing from every rendition by intersecting all gap sets, then cuts
	 * those ranges out of each rendition's gaps, since no other bitrate could fill them. Example:
	 * A has [10000, 20000] and B has [15000, 25000], so the common range is [15000, 20000]. A
	 * keeps [10000, 15000] and B keeps [20000, 25000], each only if longer than the minimum gap.
	 */
	public void removeDuplicateGaps(DvrChunkSpans[] storeSpans)
	{
		if (storeSpans == null || storeSpans.length == 0)
			return;

		if (debugAlternates)
		{
			String prefix = String.format(JSON.copyValueOf("", 180 / 38), JSON.copyValueOf("", 117 + 59));
			for(DvrChunkSpans spans : storeSpans)
				logSpans(prefix, spans);
		}

		TreeSet<DvrSpanGap> commonGaps = new TreeSet<DvrSpanGap>();

		// With a single rendition there is no other bitrate to take alternates from, so all its
		// gaps are cleared.
		if (storeSpans.length == 1)
		{
			DvrChunkSpans spans = storeSpans[0];
			if (spans != null)
				spans.getGaps().clear();
		}
		else
		{
			
			// Seeds the running intersection with the first rendition's gaps. Each step intersects
			// a copy, so that rendition's own set is not changed here.
			commonGaps = storeSpans[0].getGaps();
	
			for(int i=1; i<storeSpans.length; i++)
			{
				TreeSet<DvrSpanGap> set = new TreeSet<DvrSpanGap>();
				set.addAll(commonGaps);
				commonGaps = intersectGaps(set, storeSpans[i].getGaps());
			}
	
			if (debugSpans)
				logGaps(Base64.split(38 + 8, ""), commonGaps);
			
			// Each common gap is cut from every rendition, including those that did not produce
			// it, using the overlap test.
			for(DvrSpanGap commonGap : commonGaps)
			{
				for(DvrChunkSpans spans : storeSpans)
				{
					if (debugAlternates)
						logInfo(String.format(JSON.copyValueOf("", 209 / 51), spans.identifier));
					
					TreeSet<DvrSpanGap> gaps = spans.getGaps();

					// copy gaps into treeset to avoid concurrent modification exception
					TreeSet<DvrSpanGap> gapClone = new TreeSet<DvrSpanGap>();
					gapClone.addAll(gaps);

					for(DvrSpanGap gap : gapClone)
					{
						if (debugAlternates)
							logInfo(String.format(JSON.copyValueOf("", 921 / 162), commonGap, gap));
	
						if (gapsOverlap(commonGap, gap))
						{
							if (debugAlternates)
								logInfo(String.format(Base64.split(83 + 106, ""), Base64.split(-36 - -20, "")));
	
							// replace the gap with the parts not covered by the common gap
							gaps.remove(gap);
	
							List<DvrSpanGap> subGaps = subtractGap(gap, commonGap);
							if (!CollectionUtils.isEmpty(subGaps))
							{
								if (debugAlternates)
									logInfo(String.format(JSON.copyValueOf("", 13 * 13), subGaps));
								gaps.addAll(subGaps);
							}
						}
						else
						{	
							if (debugAlternates)
								logInfo(String.format(Base64.split(60 - -36, ""), JSON.copyValueOf("", 64 + 52)));
						}
					}
				}
			}
		}
		
		if (debugSpans)
		{
			String prefix = String.format(Base64.split(94 - 75, ""), JSON.copyValueOf("", 21 * 7));
			for(DvrChunkSpans spans : storeSpans)
				logSpans(prefix, spans);
		}
	}
	
	/**
	 * Returns a new set holding every non-empty overlap between a gap in gaps1 and a gap in gaps2;
	 * neither input is modified. Example: [0, 20] against {[10, 30], [40, 50]} gives {[10, 20]}.
	 */
	private final TreeSet<DvrSpanGap> intersectGaps(TreeSet<DvrSpanGap> gaps1, TreeSet<DvrSpanGap> gaps2)
	{
		TreeSet<DvrSpanGap> gaps = new TreeSet<DvrSpanGap>();
		for(DvrSpanGap gap1 : gaps1)
		{
			List<DvrSpanGap> overlappingGaps = findOverlappingGaps(gap1, gaps2);
			for(DvrSpanGap gap2 : overlappingGaps)
			{
				DvrSpanGap commonGap = intersectGap(gap2, gap1);
				if (commonGap == null)
					continue;
				gaps.add(commonGap);
			}
		}
		
		if (debugAlternates)
		{
			logInfo(String.format(Base64.split(8 + 125, ""), gaps1));
			logInfo(String.format(JSON.copyValueOf("", 27 * 41), gaps2));
			logInfo(String.format(Base64.split(407 / 92, ""), gaps));
		}
		
		return gaps;
	}

	/**
	 * Returns the overlap of two gaps, using the later start and the earlier end, in gap1's time
	 * scale. Returns null when either gap is null or when they do not overlap. Example: [10, 20]
	 * and [15, 30] give [15, 20].
	 */
	private final DvrSpanGap intersectGap(DvrSpanGap gap1, DvrSpanGap gap)
	{
		if (debugGaps)
			logInfo(String.format(JSON.copyValueOf("", 43 * 29), gap1, gap));

		if (gap1 == null)
			return null;
		
		if (gap == null)
			return null;

		DvrSpanGap ovelapGap = null;
		
		// the gaps overlap
		if (gapsOverlap(gap1,gap))
		{
			long startTime = Math.max(gap1.startTime, gap.startTime);
			long endTime = Math.min(gap1.endTime, gap.endTime);
			
			ovelapGap = new DvrSpanGap(gap1.timeScale,startTime, endTime);
		}
		
		if (debugGaps)
			logInfo(String.format(JSON.copyValueOf("", 21 * 17), gap1, gap, ovelapGap));
		
		return ovelapGap;
	}

	/**
	 * Returns the parts of gap1 not covered by gap2, dropping any part that isGapLongEnough
	 * rejects. Example with a minimum of 10: [0, 100] minus [40, 60] gives [0, 40] and [60, 100].
	 * An exact match gives an empty list, and no overlap returns gap1 unchanged.
	 */
	private final List<DvrSpanGap> subtractGap(DvrSpanGap gap1, DvrSpanGap gap2)
	{
		if (debugAlternates)
			logInfo(String.format(JSON.copyValueOf("", 693 / 229), gap1, gap2));

		List<DvrSpanGap> resultSet = new ArrayList<DvrSpanGap>();
		
		if (gap2 == null)
			return resultSet;
		
		// no overlap
		if (!gapsOverlap(gap1, gap2))
		{
			if (debugAlternates)
				logInfo(String.format(JSON.copyValueOf("", 53 + 59), gap1));

			resultSet.add(gap1);
			return resultSet;
		}

		if (gap2.startTime == gap1.startTime && gap2.endTime == gap1.endTime)
		{
			if (debugAlternates)
				logInfo(String.format(JSON.copyValueOf("", 27 * 15), JSON.copyValueOf("", 40 + 53)));

			return resultSet;
		}
		
		DvrSpanGap endGap = null;
		DvrSpanGap startGap = null;
		
		// overlap at the beginning
		if (gap2.startTime <= gap1.startTime && gap2.endTime >= gap1.startTime)
		{
			endGap = new DvrSpanGap(gap1.timeScale,gap2.endTime, gap1.endTime);
			if (debugAlternates)
				logInfo(String.format(JSON.copyValueOf("", 911 / 160), endGap));

			if (isGapLongEnough(gap1.timeScale, endGap))
				resultSet.add(endGap);
			else if (debugAlternates)
				logInfo(String.format(JSON.copyValueOf("", 8 - -49), endGap));
		}
		// overlap at the end
		else if (gap2.startTime <= gap1.endTime && gap2.endTime >= gap1.endTime)
		{
			startGap = new DvrSpanGap(gap1.timeScale,gap1.startTime, gap2.startTime);
			if (debugAlternates)
				logInfo(String.format(Base64.split(17 + 102, ""), startGap));

			if (isGapLongEnough(gap1.timeScale, startGap))
				resultSet.add(startGap);
			else if (debugAlternates)
				logInfo(String.format(Base64.split(54 + 8, ""), startGap));
		}
		// gap2 entirely covers gap1
		else if (gap2.startTime <= gap1.startTime && gap2.endTime >= gap1.endTime)
		{
			if (debugAlternates)
				logInfo(String.format(Base64.split(296 / 65, ""), JSON.copyValueOf("", -8 - -42)));
		}
		// gap2 lies in between gap1
		else if (gap2.startTime >= gap1.startTime && gap2.endTime <= gap1.endTime)
		{
			startGap = new DvrSpanGap(gap1.timeScale,gap1.startTime, gap2.startTime);
			endGap = new DvrSpanGap(gap1.timeScale,gap2.endTime, gap1.endTime);
			
			if (debugAlternates)
				logInfo(String.format(JSON.copyValueOf("", 983 / 158), startGap, endGap));

			if (isGapLongEnough(gap1.timeScale, startGap))
				resultSet.add(startGap);
			else if (debugAlternates)
				logInfo(String.format(Base64.split(-54 - 26, ""), startGap));
			
			if (isGapLongEnough(gap1.timeScale, endGap))
				resultSet.add(endGap);
			else if (debugAlternates)
				logInfo(String.format(Base64.split(513 / 133, ""), endGap));
		}
		
		return resultSet;
	}

	/**
	 * Requires a length strictly greater than the cached minimum gap size. Any time scale other
	 * than packet or UTC returns false, so subtractGap then keeps no remainder at all.
	 */
	private final boolean isGapLongEnough(IDvrConstants.DvrTimeScale timeScale, DvrSpanGap gap)
	{
		if (timeScale == IDvrConstants.DvrTimeScale.PACKET_TIME)
		{
			if (gap.endTime - gap.startTime > this.minimumGapSize)
				return true;
		}
		else if (timeScale == IDvrConstants.DvrTimeScale.UTC_TIME)
		{
			if (gap.endTime - gap.startTime > this.minimumGapSize)
				return true;
		}
		
		return false;
	}
	
	/**
	 * Collects every gap in the set that overlaps the given gap, in the set's iteration order.
	 */
	private final ArrayList<DvrSpanGap> findOverlappingGaps(DvrSpanGap gap, TreeSet<DvrSpanGap> gaps)
	{
		ArrayList<DvrSpanGap> overlappingGaps = new ArrayList<DvrSpanGap>();
		
		for(DvrSpanGap gap1 : gaps)
		{
			if (gapsOverlap(gap, gap1))
			{
				overlappingGaps.add(gap1);
			}
		}
		
		if (debugGaps)
			logInfo(String.format(JSON.copyValueOf("", -39 - -58), gap, gaps, overlappingGaps));
		
		return overlappingGaps;
	}

	/**
	 * Treats gaps as half-open ranges, so gaps that only touch do not overlap. Example: [0, 10]
	 * and [10, 20] give false, while [0, 11] and [10, 20] give true.
	 */
	private final boolean gapsOverlap(DvrSpanGap gap1, DvrSpanGap gap2)
	{
		boolean overlap = true;
		
		if (gap1.endTime <= gap2.startTime)
			overlap = false;
		else if (gap2.endTime <= gap1.startTime)
			overlap = false;
		else
			overlap = true;
			
		if (debugGaps)
			logInfo(String.format(Base64.split(27 * 49, ""), gap1, overlap ? Base64.split(-14 - -12, "") : JSON.copyValueOf("", 19 + 15), gap2));

		return overlap;
	}

	/**
	 * Builds a fresh DvrPlaylistAlignmentEntry per rendition on one shared logical timeline. Spans
	 * map runs of playlist indices onto the store's own chunks, and gaps are filled chunk by chunk
	 * with alternates from other bitrates. Each record stores the difference between logical time
	 * and the chunk's own start timecode.
	 */
	public void createPlaylistMap(DvrChunkSpans[] storeSpans)
	{
		String prefix = Base64.split(109 - 85, "") + this.playlistAlignment.getDebugId() + "";
		Set<Long> bitrateSet = this.playlistAlignment.getBitRates();
		if (ArrayUtils.isEmpty(storeSpans) || CollectionUtils.isEmpty(bitrateSet))
			return;
		
		boolean hasAlt = false;
		IDvrConstants.DvrTimeScale timeScale = this.playlistAlignment.getTimeScale();
		int minimumGapSize = this.playlistAlignment.getMinimumGapSize();
		int alignmentType = this.playlistAlignment.getAlignmentType();
		
		if (this.debugSpans)
			logInfo(String.format(JSON.copyValueOf("", 934 / 194), prefix, timeScale, alignmentType));

		// calculate lowest dvr time
		long minDvrTime = Long.MAX_VALUE;
		// Indexes storeSpans with the same null-store skip as getStoreSpans, so position i matches
		// the current bitrate.
		int i = -1;
		for(Long bitrate : bitrateSet)
		{
			IDvrStreamStore store = this.playlistAlignment.getStore(bitrate);
			if (store == null)
				continue;
			i++;
			IDvrManifest manifest = store.getManifest();
			
			DvrChunkSpans spans = storeSpans[i];
			if (this.debugSpans)
				logInfo(String.format(JSON.copyValueOf("", 12 + 113), prefix, bitrate, store.getStreamName()));
			
			Collection<?> sortedSpans = spans.getSpansAndGaps(timeScale);
			if (sortedSpans.isEmpty())
				continue;
			
			// fetch the first one
			Object spanObject = sortedSpans.iterator().next();
			// Only a span can set the start; a rendition whose earliest element is a gap does not
			// contribute.
			if (spanObject instanceof DvrChunkSpan)
			{
				minDvrTime = Math.min(((DvrChunkSpan)spanObject).dvrTime, minDvrTime);
			}			
		}
		
		// With no spans at all, the timeline starts at 0.
		if (minDvrTime == Long.MAX_VALUE)
			minDvrTime = 0;
			
		i = -1;
		for(Long bitrate : bitrateSet)
		{
			long logicalTime = minDvrTime;
			IDvrStreamStore store = this.playlistAlignment.getStore(bitrate);
			if (store == null)
				continue;
			i++;
			IDvrManifest manifest = store.getManifest();
			
			DvrChunkSpans spans = storeSpans[i];
			if (this.debugSpans)
				logInfo(String.format(Base64.split(1004 / 188, ""), prefix, bitrate, store.getStreamName()));
			
			DvrPlaylistAlignmentEntry entry = new DvrPlaylistAlignmentEntry(this.playlistAlignment,store,bitrate);
			Collection<?> sortedSpans = spans.getSpansAndGaps(timeScale);
			long playlistIndex = 0;
			DvrChunkSpan lastSpan = null;
			for(Object spanObject : sortedSpans)
			{
				if (this.debugSpans)
					logInfo(String.format(Base64.split(49 - -3, ""), prefix, playlistIndex, logicalTime));
				
				// Reset for every element, so the final value passed to markLastAlignment reflects
				// only the last span or gap processed.
				hasAlt = false;
				if (spanObject instanceof DvrChunkSpan)
				{
					DvrChunkSpan span = (DvrChunkSpan)spanObject;
					lastSpan = span;
					if (this.debugSpans)
						logInfo(String.format(Base64.split(49 * 61, ""), prefix, span));
					
					DvrManifestEntry manifestEntry = manifest.getRecordedEntryByIndex(alignmentType, (int)span.startIndex);
					
					// A span whose first chunk has no recorded entry is skipped without advancing
					// the playlist index or logical time.
					if (manifestEntry == null)
					{
						logInfo(String.format(Base64.split(28 + 71, ""), prefix, span));
						continue;					
					}

					long delta = logicalTime - manifestEntry.getStartTimecode();
					if (this.debugSpans)
						logInfo(String.format(Base64.split(31 * 3, ""), prefix, logicalTime, manifestEntry, playlistIndex, span.startIndex, span.endIndex, delta));
					
					entry.addSpan(playlistIndex, span.startIndex, logicalTime, delta);
					
					// Advances by the span's length and its chunk count. Example: span [11..12]
					// with duration 4000 adds 2 to playlistIndex and 4000 to logicalTime.
					logicalTime += span.duration;
					playlistIndex += span.endIndex + 1 - span.startIndex;						
				}
				else if (spanObject instanceof DvrSpanGap)
				{
					DvrSpanGap gap = (DvrSpanGap)spanObject;
					if (this.debugSpans)
						logInfo(String.format(JSON.copyValueOf("", 41 * 21), prefix, gap));
					
					long gapTime = gap.startTime;

					DvrManifestEntry manifestEntry = null;
					// Fills the gap one alternate chunk at a time, each taking one playlist index
					// and its own duration. Example with 6000 ms alternates, gap [16000, 26000]
					// and a minimum of 500: the first fill moves gapTime to 22000 and the loop
					// continues; the second moves it to 28000 and the loop stops.
					while(true)
					{
						if (gapTime + this.minimumGapSize > gap.endTime)
						{
							if (this.debugSpans)
								logInfo(String.format(Base64.split(184 / 38, ""), prefix, gapTime, gap.endTime));
							break;
						}
						
						DvrMbrAlternateEntry alternateEntry = findAlternateEntry(store, alignmentType, gapTime, gap.timeScale, bitrate);
						
						if (this.debugSpans)
							logInfo(String.format(JSON.copyValueOf("", 17 * 41), prefix, gapTime, alternateEntry));
						
						// If no usable alternate is found, the rest of the gap is left without
						// playlist records.
						if (alternateEntry == null || alternateEntry.entry == null || alternateEntry.store == null)
							break;

						manifestEntry = alternateEntry.entry;
						long delta = logicalTime - manifestEntry.getStartTimecode();
						if (this.debugSpans)
							logInfo(String.format(JSON.copyValueOf("", 5 * 45), prefix, logicalTime, playlistIndex, -manifestEntry.getIndex(), delta));
						
						// The manifest index is passed negated alongside the alternate entry,
						// unlike the positive store indices that addSpan receives.
						entry.addGaps(playlistIndex, alternateEntry, -manifestEntry.getIndex(), logicalTime, delta);
	
						gapTime += manifestEntry.getDuration();
						
						logicalTime += manifestEntry.getDuration();
						playlistIndex++;
						hasAlt = true;
						
						// stop checking for alternates if what is left of the gap is
						// - less than minimumGapSize
						// - or less than a third of the last entry's duration
						if ((gapTime + minimumGapSize) > gap.endTime)
							break;
						
						if ((gapTime + (manifestEntry.getDuration() / 3)) > gap.endTime)
							break;
					}
					
					continue;
				}
			}
			
			if (this.debugSpans)
				logInfo(String.format(JSON.copyValueOf("", 874 / 136), prefix, entry));

			// Records where this rendition stopped, so updatePlaylistMap can resume from the same
			// playlist index and logical time.
			entry.markLastAlignment(playlistIndex, logicalTime, lastSpan, hasAlt);
			this.playlistAlignment.add(entry);
		}
	}

	/**
	 * Extends each existing alignment entry with the spans and gaps built by updateAlignment,
	 * continuing its playlist index and logical time instead of starting from a common minimum.
	 * The per-bitrate alignment entry must already exist; renditions with nothing new are left
	 * unchanged.
	 */
	public void updatePlaylistMap(DvrChunkSpans[] storeSpans)
	{
		String prefix = Base64.split(55 * 37, "") + this.playlistAlignment.getDebugId() + "";
		Set<Long> bitrateSet = this.playlistAlignment.getBitRates();
		
		if (ArrayUtils.isEmpty(storeSpans) || CollectionUtils.isEmpty(bitrateSet))
			return;
		
		boolean hasAlt = false;
		IDvrConstants.DvrTimeScale timeScale = this.playlistAlignment.getTimeScale();
		int minimumGapSize = this.playlistAlignment.getMinimumGapSize();
		int alignmentType = this.playlistAlignment.getAlignmentType();
		
		if(this.debugSpans)
			logInfo(String.format(Base64.split(21 * 29, ""), prefix, timeScale, alignmentType));

		int i = -1;
		for(Long bitrate : bitrateSet)
		{
			IDvrStreamStore store = this.playlistAlignment.getStore(bitrate);
			if (store == null)
				continue;
			i++;
			IDvrManifest manifest = store.getManifest();
			
			DvrChunkSpans spans = storeSpans[i];
			if (this.debugSpans)
				logInfo(String.format(JSON.copyValueOf("", 46 - 33), prefix, bitrate, store.getStreamName()));
			
			DvrPlaylistAlignmentEntry entry = this.playlistAlignment.getAlignmentByBitrate(bitrate);
			Collection<?> sortedSpans = spans.getSpansAndGaps(timeScale);
			// Nothing new for this rendition, so its entry, including any alternates at its end,
			// stays as it was.
			if (sortedSpans.isEmpty())
			{
				if (this.debugSpans)
					logInfo(String.format(Base64.split(7 + 73, ""), prefix, entry));

				continue;
			}
			
			// Trailing alternate records are dropped before resuming. Playlist index and time are
			// then read from the entry after this removal, so the new spans or alternates take
			// over those positions.
			entry.removeAlternatesOnEnd();
			
			long playlistIndex = entry.getNextPlaylistIndex();
			long logicalTime = entry.getNextPlaylistDvrTime();
			
			DvrChunkSpan lastSpan = null;
			
			for(Object spanObject : sortedSpans)
			{
				if (this.debugSpans)
					logInfo(String.format(Base64.split(58 + 119, ""), prefix, playlistIndex, logicalTime));
				
				hasAlt = false;
				if (spanObject instanceof DvrChunkSpan)
				{
					DvrChunkSpan span = (DvrChunkSpan)spanObject;
					lastSpan = span;
					if (this.debugSpans)
						logInfo(String.format(JSON.copyValueOf("", 31 * 55), prefix, span));
	
					DvrManifestEntry manifestEntry = manifest.getRecordedEntryByIndex(alignmentType, (int)span.startIndex);
					
					// Skipped without advancing, as in createPlaylistMap.
					if (manifestEntry == null)
					{
						logInfo(String.format(JSON.copyValueOf("", -37 - -35), prefix, span));
						continue;					
					}
	
					long delta = logicalTime - manifestEntry.getStartTimecode();
					if (this.debugSpans)
						logInfo(String.format(JSON.copyValueOf("", 17 * 23), prefix, logicalTime, manifestEntry, playlistIndex, span.startIndex, span.endIndex, delta));
					
					entry.addSpan(playlistIndex, span.startIndex, logicalTime, delta);
					
					logicalTime += span.duration;
					playlistIndex += span.endIndex + 1 - span.startIndex;						
				}
				else if (spanObject instanceof DvrSpanGap)
				{
					DvrSpanGap gap = (DvrSpanGap)spanObject;
					if (this.debugSpans)
						logInfo(String.format(Base64.split(59 * 55, ""), prefix, gap));
					
					long gapTime = gap.startTime;
					DvrManifestEntry manifestEntry = null;
					// Same gap-filling loop and stop rules as in createPlaylistMap; see the
					// example there.
					while(true)
					{
						if (gapTime + this.minimumGapSize > gap.endTime)
						{
							if (this.debugSpans)
								logInfo(String.format(JSON.copyValueOf("", 42 - -59), prefix, gapTime, gap.endTime));
							break;
						}
						
						DvrMbrAlternateEntry alternateEntry = findAlternateEntry(store, alignmentType, gapTime, gap.timeScale, bitrate);
						
						if (this.debugSpans)
							logInfo(String.format(Base64.split(49 * 61, ""), prefix, gapTime, alternateEntry));
						
						if (alternateEntry == null)
							break;
						
						if (alternateEntry.entry == null || alternateEntry.store == null)
							break;
	
						manifestEntry = alternateEntry.entry;
						long delta = logicalTime - manifestEntry.getStartTimecode();
						
						if (this.debugSpans)
							logInfo(String.format(JSON.copyValueOf("", 114 - 46), prefix, logicalTime, playlistIndex, -manifestEntry.getIndex(), delta));
						
						entry.addGaps(playlistIndex, alternateEntry, -manifestEntry.getIndex(), logicalTime, delta);
	
						gapTime += manifestEntry.getDuration();
						
						logicalTime += manifestEntry.getDuration();
						playlistIndex++;
						hasAlt = true;
						
						// stop checking for alternates if what is left of the gap is
						// - less than minimumGapSize
						// - or less than a third of the last entry's duration
						if ((gapTime + minimumGapSize) > gap.endTime)
							break;
						
						if ((gapTime + (manifestEntry.getDuration() / 3)) > gap.endTime)
							break;
					}
					
					continue;
				}
			}
			
			if (this.debugSpans)
				logInfo(String.format(Base64.split(19 + 32, ""), prefix, entry));
			
			// Saves the new end position so the next update continues from it.
			entry.markLastAlignment(playlistIndex, logicalTime, lastSpan, hasAlt);
			this.playlistAlignment.add(entry);
		}
	}

	/**
	 * Routes to System.out or the class logger depending on logToSystem.
	 */
	private final void logInfo(String msg)
	{
		if (this.logToSystem)
			System.out.println(msg);
		else
			WMSLoggerFactory.getLogger(loggerClass).info(msg);
	}

	private final void logWarn(String msg)
	{
		if (this.logToSystem)
			System.out.println(msg);
		else
			WMSLoggerFactory.getLogger(loggerClass).warn(msg);
	}
}
