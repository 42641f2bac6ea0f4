/*
 * Keeps three TreeMaps in step: items by playlist index, playlist index by DVR start, and playlist
 * index by store index. Lookups take the nearest key at or below the one asked for and then apply
 * offset arithmetic. addSpan records real store ranges in all three maps, while addGaps records
 * alternate entries without a store index. removeAlternatesOnEnd trims trailing alternates and
 * rewinds the next-fill state that markLastAlignment otherwise sets. The mutators and
 * getStoreItems are synchronized, but the lookup methods are not.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamStore;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

/**
 * Maps playlist indexes and DVR times to store indexes and deltas for one bitrate stream,
 * along with the state of the last alignment.
 */
public class DvrPlaylistAlignmentEntry {
	
	/*
	 * internal item used - AlignerItems
	 */
	public class AlignerItem {
		/**
		 * A null altEntry marks an item backed by the store. A non-null one marks an alternate
		 * entry.
		 */
		public AlignerItem(long playlistIndex, long startIndex, long dvrStart, long delta, DvrMbrAlternateEntry altEntry) {
			this.playlistIndex = playlistIndex;
			this.storeIndex = startIndex;
			this.dvrStart = dvrStart;
			this.delta = delta;
			this.altEntry = altEntry;
		}
		
		public long playlistIndex = 0;
		public long storeIndex = 0;
		public long dvrStart = 0;
		public long delta = 0;
		public DvrMbrAlternateEntry altEntry = null;
		
		@Override
		public String toString() {
			
			String dump = "";
			
			// The two formats differ: the real-item format takes the store index, and the
			// alternate format takes the alternate entry instead.
			if (altEntry == null) {
				dump = String.format(Base64.split(157 / 51, ""), playlistIndex, storeIndex, dvrStart, delta);
			}
			
			else {
				dump = String.format(Base64.split(31 * 13, ""), playlistIndex, dvrStart, delta, altEntry);
			}
			
			return dump;
		}
	}
	
	// the given stream's bitrate
	private long bitRate;
	// streamName for this bitrate
	private String streamName;
	// use this to provide the manifest
	private IDvrStreamStore store;
	// parent alignment, provides alignment type and time scale
	private IDvrMbrPlaylistAlignment alignment;
	// state of the last alignment
	private long lastAlignmentTime = 0L;
	/**
	 * Index of the store's last recorded entry, as captured by the most recent markLastAlignment.
	 */
	private int lastAlignmentStoreIndex = 0;
	/**
	 * Where the next fill continues. Set by markLastAlignment and rewound by
	 * removeAlternatesOnEnd.
	 */
	private long nextPlaylistIndex = 0L;
	private long nextPlaylistDvrTime = 0L;
	private DvrChunkSpan lastSpan = null;
	/**
	 * Passed in by the caller of markLastAlignment.
	 */
	private boolean endedOnGap = false;
	
	// map of client playlist item indexes to store item indexes and dvr working timecodes (Dvr_Time)
	private final TreeMap<Long, AlignerItem> itemsByPlaylistIndex = new TreeMap<Long, AlignerItem>();
	// map of client playlist DVR_Time to playlist item indexes
	private final TreeMap<Long, Long> playlistIndexByDvrStart = new TreeMap<Long, Long>();
	// map of store item indexes to playlist indexes
	private final TreeMap<Long, Long> playlistIndexByStoreIndex = new TreeMap<Long, Long>();

	public DvrPlaylistAlignmentEntry(IDvrMbrPlaylistAlignment alignment, IDvrStreamStore store, long bitrate) {
		this.alignment = alignment;
		this.store = store;
		this.streamName = store.getStreamName();
		this.bitRate = bitrate;
	}
	
	public String getStreamName() {
		return streamName;
	}
	
	/**
	 * Returns a copy taken under the lock, in playlist-index order, so later map changes do not
	 * show in it.
	 */
	public synchronized List<AlignerItem> getStoreItems() {
		List<AlignerItem> results = new ArrayList<AlignerItem>();
		results.addAll(itemsByPlaylistIndex.values());
		return results;
	}
	
	public Long getBitRate() {
		return bitRate;
	}
	
	public IDvrStreamStore getStore() {
		return store;
	}
	
	public void setLastAlignmentTime(long lastAlignmentTime) {
		this.lastAlignmentTime = lastAlignmentTime;
	}
	
	/**
	 * A repeated playlist index or DVR start replaces the earlier mapping. The store-index key is
	 * stored as an absolute value.
	 */
	public synchronized void addSpan(long playlistIndex, long storeIndex, long dvrStart, long delta) {
		
		AlignerItem item = new AlignerItem(playlistIndex, storeIndex, dvrStart, delta, null);
		itemsByPlaylistIndex.put(playlistIndex, item);
		playlistIndexByDvrStart.put(dvrStart, playlistIndex);
		playlistIndexByStoreIndex.put(Math.abs(storeIndex), playlistIndex);
		
	}
	
	/**
	 * Alternates are not added to the store-index map, so getPlaylistIndex never resolves to an
	 * alternate item.
	 */
	public synchronized void addGaps(long playlistIndex, DvrMbrAlternateEntry gapEntry, long storeIndex, long dvrStart, long delta) {

		AlignerItem item = new AlignerItem(playlistIndex, storeIndex, dvrStart, delta, gapEntry);
		
		itemsByPlaylistIndex.put(playlistIndex, item);
		playlistIndexByDvrStart.put(dvrStart, playlistIndex);

	}
	
	/**
	 * The store-index mapping is removed only for non-negative store indexes.
	 */
	public synchronized void removeItem(AlignerItem item) {
		
		long playlistIndex = item.playlistIndex;
		long dvrStart = item.dvrStart;
		long storeIndex = item.storeIndex;
		
		itemsByPlaylistIndex.remove(playlistIndex);
		playlistIndexByDvrStart.remove(dvrStart);
		if (storeIndex >= 0)
			playlistIndexByStoreIndex.remove(storeIndex);

	}
	
	/**
	 * Removes items from the end while the last one is an alternate. Each removal moves the
	 * next-fill state to that item, so afterwards it points at the earliest removed alternate.
	 * With a real item at 0 and alternates at 10 and 20, nextPlaylistIndex becomes 10.
	 */
	public synchronized void removeAlternatesOnEnd() {
		
		while (!itemsByPlaylistIndex.isEmpty()) {
			Long lastIndex = itemsByPlaylistIndex.lastKey();
			AlignerItem lastItem = itemsByPlaylistIndex.get(lastIndex);
			
			if (lastItem != null) {
				if (lastItem.altEntry != null) {
					nextPlaylistDvrTime = lastItem.dvrStart;
					nextPlaylistIndex = lastItem.playlistIndex;
					this.removeItem(lastItem);
					continue;
				}
			}
			
			break;
		}
	}
	
	/**
	 * Checks the floor item, not an exact match. With a real item at 10, index 15 returns true.
	 */
	public boolean hasEntry(long playlistIndex) {
		
		AlignerItem res = CollectionUtils.floorValue(itemsByPlaylistIndex, playlistIndex);
		
		boolean result = false;
		if (res != null) {
			result = (res.altEntry == null);
		} 
		
		return result;
	}
	
	/**
	 * Requires an exact playlist index match.
	 */
	public boolean hasAlternative(long playlistIndex) {
		
		AlignerItem res = itemsByPlaylistIndex.get(playlistIndex);
		
		boolean result = false;
		if (res != null) {
			result = (res.altEntry != null);
		} 
		
		return result;
	}
	
	/**
	 * Finds the item whose DVR start is the largest at or below dvrTime.
	 */
	public boolean hasEntryByTime(long dvrTime) {
	
		Long dvrTimeKey = CollectionUtils.floorKey(playlistIndexByDvrStart, dvrTime); 
		
		if (dvrTimeKey == null) {
			return false;
		}
		
		Long playlistIndex = playlistIndexByDvrStart.get(dvrTimeKey);
		
		if (playlistIndex == null) {
			return false;
		}
		
		AlignerItem item = itemsByPlaylistIndex.get(playlistIndex);
		
		boolean result = false;
		if (item != null) {
			result = (item.altEntry == null);
		} 
		
		return result;
	}
	
	public boolean hasAlternativeByTime(long dvrTime) {
	
		Long dvrTimeKey = CollectionUtils.floorKey(playlistIndexByDvrStart, dvrTime); 
	
		if (dvrTimeKey == null) {
			return false;
		}
	
		Long playlistIndex = playlistIndexByDvrStart.get(dvrTimeKey);
	
		if (playlistIndex == null) {
			return false;
		}
	
		AlignerItem item = itemsByPlaylistIndex.get(playlistIndex);
	
		boolean result = false;
		if (item != null) {
			result = (item.altEntry != null);
		} 
	
		return result;
	}

	// find item instance for highest playlist index <= given
	public long getStoreIndex(long playlistIndex) {
		
		// With no item at or below, the index maps to itself. With an item at playlist 0 and store
		// 40, playlist 5 maps to 45.
		Long res = CollectionUtils.floorKey(itemsByPlaylistIndex, playlistIndex); 
		
		if (res == null) {
			return playlistIndex;
		}
		
		AlignerItem item = itemsByPlaylistIndex.get(res);
		
		long playlistOffset = res - item.storeIndex;
			
		return playlistIndex - playlistOffset;
	}
	
	// find mapping for highest store index <= given
	public long getPlaylistIndex(long storeIndex) {
		
		// grab highest lower or equal key, hence floor - ceiling would be for the other way
		Long floorKey = CollectionUtils.floorKey(playlistIndexByStoreIndex, storeIndex);
		
		if (floorKey == null) {
			return -1;
		}
		
		long storeEntryMatch = floorKey;
		Long indexMatch = playlistIndexByStoreIndex.get(storeEntryMatch);
		
		if (indexMatch == null) {
			return -1;
		}
		
		long storeIndexDelta = storeIndex - storeEntryMatch;
		
		long res = indexMatch + storeIndexDelta;
		
		return res;
	}
	
	// subtracts the delta of the closest floor item by dvrStart from the given time
	public long getStoreAdjustedTime(long clientDvrTime) {
		
		// With a delta of -5000, a client time of 3000 gives 8000. A time before the first item is
		// returned unchanged.
		Long res = CollectionUtils.floorKey(playlistIndexByDvrStart, clientDvrTime);
		
		if (res == null) {
			return clientDvrTime;
		}
		
		Long playlistIndex = playlistIndexByDvrStart.get(res);
		
		if (playlistIndex == null) {
			return clientDvrTime;
		}
		
		AlignerItem lastItem = itemsByPlaylistIndex.get(playlistIndex);
		return clientDvrTime - lastItem.delta;
	}
	
	/**
	 * Returns the delta of the floor item in the playlist-index map at the given key, or 0 when
	 * none exists.
	 */
	public long getStoreDelta(long clientDvrTime) {
		
		AlignerItem res = CollectionUtils.floorValue(itemsByPlaylistIndex, clientDvrTime);
		
		if (res == null) {
			return 0;
		}
		
		return res.delta;
	}
	
	public long getDeltaSinceLastAlignment(int lastAlignementIndex) {
		
		// The DVR time at the given manifest index, minus the stop timecode stored by
		// markLastAlignment or setLastAlignmentTime.
		long now = store.getManifest().getDvrTime(lastAlignementIndex);

		return now - lastAlignmentTime;
	}
	
	// for updates
	public void markLastAlignment(long nextPlaylistIndex, long nextPlaylistDvrTime, DvrChunkSpan lastSpan, boolean endedOnGap) {
		
		// If the store has no recorded entry of the parent's alignment type, the previous time and
		// store index are kept.
		this.endedOnGap = endedOnGap;
		
		this.nextPlaylistIndex = nextPlaylistIndex; // next playlist index for future fills
		this.nextPlaylistDvrTime = nextPlaylistDvrTime; // next immediate time to fill from
		
		IDvrManifest manifest = store.getManifest();
		DvrManifestEntry last = manifest.getLastRecordedEntry(alignment.getAlignmentType());
		if (last != null) {
			lastAlignmentTime = last.getStopTimecode();
			lastAlignmentStoreIndex = last.getIndex();
		}
		
		// keep the previous span when none is given
		if (lastSpan != null) {
			this.lastSpan = lastSpan;
		}
		
	}
	
	public boolean endedOnGap() {
		return endedOnGap;
	}
	
	public DvrChunkSpan getLastSpan() {
		return lastSpan;
	}

	/**
	 * Returns -1 when there are no items. Trailing alternates count toward the result.
	 */
	public long getLastPlaylistIndex() {
		if (itemsByPlaylistIndex.isEmpty()) {
			return -1;
		}
		
		return itemsByPlaylistIndex.lastKey();
	}
	
	public int getLastAlignmentStoreIndex() {
		return lastAlignmentStoreIndex;
	}
	
	public long getNextPlaylistIndex() {
		return nextPlaylistIndex;
	}
	
	public long getNextPlaylistDvrTime() {
		return nextPlaylistDvrTime;
	}
	
	public IDvrConstants.DvrTimeScale getTimeScale(){
		return alignment.getTimeScale();
	}
	
	@Override
	public String toString() {
		
		String dump = "";
		
		// Builds a header with the bitrate and stream name, then appends one formatted line per
		// item in playlist-index order.
		dump += JSON.copyValueOf("", 341 / 59) + bitRate + JSON.copyValueOf("", 33 * 41) + streamName + JSON.copyValueOf("", 31 * 9);
		
		if (itemsByPlaylistIndex != null && !itemsByPlaylistIndex.isEmpty()) {
			Set<Long> keys = itemsByPlaylistIndex.keySet();
			
			for (Long key : keys) {
				AlignerItem item = itemsByPlaylistIndex.get(key);
				dump += String.format(JSON.copyValueOf("", 13 - 49), key, item);
			}
		}
		
		return dump;
	}
	
}
