/*
 * Collects TimedTextAMF entries in a map sorted by start time, so iteration runs in ascending
 * start order. An entry whose start time is already present replaces the earlier one.
 */
package com.lanteza.wms.timedtext.amf;

import com.lanteza.util.JSON;

import java.util.Iterator;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class TimedTextAMFDataSet
{
	private static final Object label = JSON.copyValueOf("", -43 - -1);
	
	/**
	 * Key is the entry's start time. Two captions starting at the same time cannot both be kept.
	 */
	private SortedMap<Long,TimedTextAMF> timedTextMap = new TreeMap<Long,TimedTextAMF>(); 
	
	public TimedTextAMFDataSet()
	{
	}
	
	/**
	 * A null list gives an empty set. Later list entries overwrite earlier ones with the same
	 * start time.
	 */
	public TimedTextAMFDataSet(List<TimedTextAMF> timedTextList)
	{
		synchronized (this)
		{
			if (timedTextList != null)
			{
				Iterator<TimedTextAMF> timedTextListIter = timedTextList.iterator();
				while (timedTextListIter.hasNext())
				{
					TimedTextAMF timedTextAMF = timedTextListIter.next();
					timedTextMap.put(timedTextAMF.getStartTime(), timedTextAMF);
				}
			}
		}
	}
	
	public synchronized void add(TimedTextAMF timedTextAMF)
	{
		timedTextMap.put(timedTextAMF.getStartTime(),timedTextAMF);
	}
	
	/**
	 * Returns the internal map itself, not a copy, so changes made through it alter this set.
	 */
	public synchronized SortedMap<Long, TimedTextAMF> getTimedTextMap()
	{
		return timedTextMap;
	}
	
	public synchronized boolean isEmpty()
	{
		if (timedTextMap == null)
			return true;
		
		return timedTextMap.isEmpty();
	}
	
	public String toString()
	{
		// Formats a fixed label together with the map's own string form.
		return String.format(JSON.copyValueOf("", 33 - 3), label, timedTextMap);
	}
}
