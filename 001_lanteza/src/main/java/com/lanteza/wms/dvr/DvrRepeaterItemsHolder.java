/*
 * Tracks repeater holders by their own sequence number and maps chunk sequences onto those
 * numbers, so that removing old chunks also drops the repeater items recorded up to them. Both
 * maps and the sequence counter are changed only inside blocks synchronized on one private lock.
 * Callers add items with addItem, read them back in ascending sequence order with
 * getRepeaterItems, and trim with purgeItems. Debug output goes through log, either to standard
 * output or to the class logger.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.TreeMapUtils;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRepeaterHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.List;
import java.util.TreeMap;

public class DvrRepeaterItemsHolder
{
	private static final Class<DvrRepeaterItemsHolder> loggerClass = DvrRepeaterItemsHolder.class;

	/**
	 * Counter handed out by getNextRepeaterSequence. It is separate from the keys of
	 * repeaterItems, which come from each holder's getSequence.
	 */
	public long repeaterSeq = 0L;
	public TreeMap<Long, DvrRepeaterHolder> repeaterItems = new TreeMap<Long, DvrRepeaterHolder>();
	/**
	 * Maps a chunk sequence to the repeater sequence stored with it. purgeItems uses it to find
	 * how far to cut repeaterItems.
	 */
	public TreeMap<Long, Long> chunkToRepeaterMap = new TreeMap<Long, Long>();
	private Object lock = new Object();

	private String loggingContext = "";
	private boolean debug = false;
	private boolean logToSysout = false;

	public long getRepeaterLastSequence()
	{
		long lastSequence = -1;
		synchronized(lock)
		{
			if(!repeaterItems.isEmpty())
			{
				Long lastKey = repeaterItems.lastKey();
				if(lastKey==null)
					lastSequence = -1;
				lastSequence = lastKey;
			}
		}
		
		return lastSequence;
	}
	
	/**
	 * A holder with a sequence already present replaces the earlier one. A negative chunkSequence
	 * stores the item without a chunk mapping, but purgeItems still removes it once its sequence
	 * is at or below the cut point.
	 */
	public void addItem(long chunkSequence, DvrRepeaterHolder dvrRepeaterHolder)
	{
    	synchronized(lock)
    	{
    		long sequence = dvrRepeaterHolder.getSequence();
    		repeaterItems.put(sequence, dvrRepeaterHolder);
    		if (chunkSequence >= 0)
    			chunkToRepeaterMap.put(chunkSequence, sequence);
    	}

	}

	public void purgeItems(long chunkSequence)
	{
		if (chunkSequence >=0)
		{
			synchronized(lock)
	    	{
				// The newest chunk in this copied range sets the cut: its mapped repeater sequence
				// becomes the inclusive upper bound of the repeater copy, so every repeater item
				// up to and including it is removed.
				TreeMap<Long, Long> purgedChunks = TreeMapUtils.subMapCopy(chunkToRepeaterMap, 0L, true, chunkSequence, false);
				if (!purgedChunks.isEmpty())
				{
					Long lastQuantumSequence = purgedChunks.lastKey();
					Long lastRepeaterSequence = chunkToRepeaterMap.get(lastQuantumSequence);
					TreeMap<Long, DvrRepeaterHolder> purgedRepeaterItems = TreeMapUtils.subMapCopy(repeaterItems, 0L, true, lastRepeaterSequence, true);
					
					// remove purged items from repeater and chunk map
					for (Long purgedKey : purgedRepeaterItems.keySet())
						repeaterItems.remove(purgedKey);
					for (Long purgedKey : purgedChunks.keySet())
						chunkToRepeaterMap.remove(purgedKey);
				}
	    	}
		}
	}
	
	public void getRepeaterItems(List<DvrRepeaterHolder> items, long repeaterSequence)
	{
    	synchronized(lock)
    	{
    		// A negative sequence returns every item. Otherwise tailMap is inclusive, so with
    		// items 4, 5 and 6 a request for 5 adds 5 and 6. The caller's list is appended to,
    		// never cleared.
    		if (repeaterSequence < 0)
    		{	
    			if (debug)
    				for(DvrRepeaterHolder holder : repeaterItems.values())
    					log(String.format(Base64.split(38 - -63, ""), loggingContext, holder));
           		items.addAll(repeaterItems.values());
    		}
    		else if(repeaterItems.size() > 0)
    		{
    			for(Long seqKey : repeaterItems.tailMap(repeaterSequence).keySet())
    			{
    				DvrRepeaterHolder holder = repeaterItems.get(seqKey);
    				if (debug)
    					log(String.format(JSON.copyValueOf("", 40 + 123), loggingContext, seqKey, holder));
    				items.add(holder);
    			}
    		}
    	}
	}

	public void setLoggingContext(String loggingContext)
	{
		this.loggingContext = loggingContext;
	}

	public void setDebug(boolean debug)
	{
		this.debug = debug;
	}

	public void setLogToSysout(boolean logToSysout)
	{
		this.logToSysout = logToSysout;
	}

	/**
	 * Returns the value before incrementing, so the first call gives 0 and the next gives 1.
	 */
	public long getNextRepeaterSequence()
	{
		long returnSeq = 0L;
		
    	synchronized(lock)
    	{
    		returnSeq = repeaterSeq;
    		repeaterSeq++;
    	}
    	
    	return returnSeq;
	}

	/**
	 * Returns the lowest start index of the ranges with type 8 or 9 (audio or video).
	 * Will return -1 if there is no such range.
	 */
	public static long getLowestAVIndex(DvrManifestEntryRangeGroup manifestEntryRanges)
	{
		if(manifestEntryRanges == null || manifestEntryRanges.isEmpty())
			return -1;

		// Long.MAX_VALUE marks that no match was found. For ranges of type 9 starting at 40, type
		// 8 starting at 12 and type 18 starting at 5, the result is 12.
		long videoSeq = Long.MAX_VALUE;
		for(DvrManifestEntryRange range : manifestEntryRanges.ranges)
			if(range.getType() == 8 || range.getType() == 9)
				videoSeq = Math.min(videoSeq, range.getStartIndex());
		
		if(videoSeq == Long.MAX_VALUE)
			return -1;
		
		return videoSeq;
	}

	/**
	 * Returns the lowest index of the entries with type 8 or 9 (audio or video).
	 * Will return -1 if there is no such entry.
	 */
	public static long getLowestAVIndex(List<DvrManifestEntry> manifestEntries)
	{
		if(manifestEntries == null || manifestEntries.isEmpty())
			return -1;

		long videoSeq = Long.MAX_VALUE;
		// Null entries are skipped, unlike the range version, which reads each range directly.
		for(DvrManifestEntry entry : manifestEntries)
			if(entry != null && (entry.getType() == 8 || entry.getType() == 9))
				videoSeq = Math.min(videoSeq, entry.index);
		
		if(videoSeq == Long.MAX_VALUE)
			return -1;
		
		return videoSeq;
	}
	
	/**
	 * Only called when debug is set.
	 */
	private final void log(String sysOutMsg)
	{
		if (logToSysout)
			System.out.println(sysOutMsg);
		else
			WMSLoggerFactory.getLogger(loggerClass).info(sysOutMsg);
	}
}
