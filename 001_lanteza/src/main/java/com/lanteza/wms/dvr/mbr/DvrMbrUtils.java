/*
 * Static helpers that choose a time scale and find the earliest start across DVR stream stores.
 * Times are read per scale from manifest entries, with -1 meaning unknown. Null stores, manifests
 * and time maps count as "nothing found" or "increasing" instead of failing.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.util.CollectionUtils;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.IDvrTimeMap;
import com.lanteza.wms.dvr.TimeMapRecord;

import java.util.Collection;
import java.util.List;

public class DvrMbrUtils {
	/**
	 * The loop runs over every store, but the result can only change from packet time to UTC time.
	 * An empty list, or one holding only null stores, yields packet time.
	 */
	public static IDvrConstants.DvrTimeScale chooseAlignmentTimeScale(Collection<IDvrStreamStore> storeList) {
		IDvrConstants.DvrTimeScale timeScale = IDvrConstants.DvrTimeScale.PACKET_TIME;
		
		for (IDvrStreamStore store : storeList) {
			
			if(store == null)
				continue;
			
			if(!arePacketTimesIncreasing(store)) {
				timeScale = IDvrConstants.DvrTimeScale.UTC_TIME;
			}
		}
		
		return timeScale;
	}
	
	public static IDvrStreamStore getEarliestStore(IDvrConstants.DvrTimeScale timescale, List<IDvrStreamStore> storeList) {
		
		IDvrStreamStore earliestStore = null;
		
		// -1 is the "none yet" marker. Stores whose time is -1 are skipped, and the strict
		// less-than comparison keeps the earlier store in list order when times are equal.
		long earliestTime = -1;
		
		for (IDvrStreamStore store : storeList) {
			
			if(store == null)
				continue;
			
			long time = getEarliestStartTime(timescale, store);
			
			if(time == -1)
				continue;
			
			if((earliestStore == null) || time < earliestTime) {
				earliestStore = store;
				earliestTime = time;
			}
		}
		
		return earliestStore;
	}

	/**
	 * Returns -1 when the store has no usable first entry in that scale.
	 */
	public static long getEarliestStartTime(IDvrConstants.DvrTimeScale timescale, IDvrStreamStore store) {
		
		DvrManifestEntry manifestEntry = getEarliestEntry(timescale, store);
		
		if(manifestEntry == null)
			return -1;

		return timeByScale(timescale, manifestEntry);
	}

	/**
	 * The first audio entry (type 8) is taken first, and the first video entry (type 9) replaces
	 * it only if it is strictly earlier. With audio at 1200 and video at 1100, the video entry is
	 * returned.
	 */
	public static DvrManifestEntry getEarliestEntry(IDvrConstants.DvrTimeScale timescale, IDvrStreamStore store) {

		if(store == null)
			return null;
		
		IDvrManifest manifest = store.getManifest();
		
		if(manifest == null)
			return null;
		
		long earliestTime = -1;
		DvrManifestEntry earliestEntry = null;
		
		if(manifest.hasAudio()) {
			
			DvrManifestEntry manifestEntry = manifest.getFirstEntry(8);
			
			if(manifestEntry != null){
				long earliestTimeInStore = timeByScale(timescale, manifestEntry);
				
				// An entry whose scaled time is -1 is treated as having no time.
				if(earliestTimeInStore != -1 ) {
					earliestEntry = manifestEntry;
					earliestTime = earliestTimeInStore;
				}
			}
		}
		if(manifest.hasVideo()) {
			
			DvrManifestEntry manifestEntry = manifest.getFirstEntry(9);
			
			if(manifestEntry != null){
				long earliestTimeInStore = timeByScale(timescale, manifestEntry);
				
				if(earliestTimeInStore != -1 && (earliestEntry == null || earliestTimeInStore < earliestTime)) {
					earliestTime = earliestTimeInStore;
					earliestEntry = manifestEntry;
				}
			}
		}
		
		return earliestEntry;
	}
	
	/**
	 * Any scale other than these three cases, and a null entry, both yield -1.
	 */
	private static long timeByScale(IDvrConstants.DvrTimeScale timeScale, DvrManifestEntry entry) {
		
		long timeValue = -1;
		
		if(entry == null)
			return timeValue;
		
		switch(timeScale) {
			case DVR_TIME:
				
				timeValue = entry.getStartTimecode();
				
				break;
				
			case PACKET_TIME:
				
				timeValue = entry.getPacketStartTime();
				
				break;
			
			case UTC_TIME:
				
				timeValue = entry.getUtcStartTime();
				
				break;
		}
		
		return timeValue;
	}

	/**
	 * A missing store, manifest or time map counts as increasing, so it never forces UTC time.
	 */
	public static boolean arePacketTimesIncreasing(IDvrStreamStore store) {
		
		if(store == null)
			return true;
				
		IDvrManifest manifest = store.getManifest();
		
		if(manifest == null)
			return true;
		
		IDvrTimeMap timeMap = manifest.getTimeMap();
		
		return isTimeMapIncreasing(timeMap);
	}
	
	private static boolean isTimeMapIncreasing(IDvrTimeMap timeMap) {
		
		if(timeMap == null)
			return true;
		
		List<TimeMapRecord> theMap = timeMap.getTimeMap();
		if(CollectionUtils.isEmpty(theMap))
			return true;
		
		// Fewer than two records cannot show a decrease.
		if(theMap.size() < 2)
			return true;
		
		long previousTimecode = theMap.get(0).packetTimecode;
		
		for(int index =1; index < theMap.size(); index++) {
			
			TimeMapRecord record = theMap.get(index);
			long currentTime = record.packetTimecode;
			
			// Equal timecodes count as non-increasing. For example, 100, 200, 200 returns false.
			if(currentTime <= previousTimecode)
				// on non-increasing packet times we say there is a problem
				return false;
	
			previousTimecode = currentTime;
		}
		
		return true;
	}
}
