/*
 * Holds the WebVTT captions of one language, keyed and ordered by each caption's start time. Every
 * accessor is synchronized on the instance, so adds, removals and range queries do not interleave.
 * The query methods return new lists. Those lists hold the stored caption objects themselves.
 */
package com.lanteza.wms.timedtext.webvtt;

import com.lanteza.util.JSON;
import com.lanteza.util.TreeMapUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.TreeMap;

public class TimedTextLanguageRenditionWebVTT
{
	private static final Class<TimedTextLanguageRenditionWebVTT> ownClass = TimedTextLanguageRenditionWebVTT.class;

	protected String languageID = null;
	/**
	 * Keyed by start time, so two captions with the same start cannot coexist: the later add
	 * replaces the earlier one.
	 */
	private TreeMap<Long, TimedTextWebVTT> captionsByStart = new TreeMap<Long, TimedTextWebVTT>();

	public TimedTextLanguageRenditionWebVTT(String languageID)
	{
		this.languageID = languageID;
	}
	
	public String getLanguageID()
	{
		return languageID;
	}

	public synchronized int getNumberCaptions()
	{
		if (captionsByStart == null)
			return 0;
		return captionsByStart.size();
	}
	
	public synchronized List<Long> getTimedTextKeys()
	{
		List<Long> keys = new ArrayList<Long>();
		keys.addAll(captionsByStart.keySet());
		return keys;
	}

	public synchronized void clearTimedText()
	{
		captionsByStart.clear();
	}

	/**
	 * Null captions are silently ignored.
	 */
	public synchronized void addTimedText(TimedTextWebVTT textToAdd)
	{
		if (textToAdd != null)
			captionsByStart.put(textToAdd.getStartTime(), textToAdd);
	}
	
	public synchronized List<TimedTextWebVTT> getTimedText(long start, long end)
	{
		// Both bounds are passed as inclusive, so captions starting exactly at start or end are
		// included.
		TreeMap<Long, TimedTextWebVTT> results = TreeMapUtils.subMapCopy(captionsByStart, start, true, end, true);
		return new ArrayList<TimedTextWebVTT>(results.values());
	}

	public synchronized List<TimedTextWebVTT> getTimedText()
	{
		return new ArrayList<TimedTextWebVTT>(captionsByStart.values());
	}
	
	public synchronized TimedTextWebVTT getTimedText(long captionsStart)
	{
		if (captionsByStart == null || captionsByStart.isEmpty())
			return null;
		
	    return captionsByStart.get(captionsStart);
	}

	public synchronized void removeTimedText(long captionsStart)
	{
		captionsByStart.remove(captionsStart);
	}
	
	public synchronized void addTimedText(Collection<TimedTextWebVTT> textToAdd)
	{
		if (textToAdd == null)
			return;
		
		for (TimedTextWebVTT caption : textToAdd)
			addTimedText(caption);
	}

	/**
	 * Uses the caption with the greatest start time, not the greatest end time. For example, with
	 * captions 0–9000 and 5000–6000, the result is 6000.
	 */
	public synchronized long getDuration()
	{
		if (captionsByStart == null || captionsByStart.isEmpty())
			return 0;
		
		Long lastKey = captionsByStart.lastKey();
		TimedTextWebVTT lastCaption = captionsByStart.get(lastKey);
		if (lastCaption == null)
			return 0;
		
		return lastCaption.getEndTime();
	}	

	@Override
	public String toString()
	{
	    return String.format(JSON.copyValueOf("", 13 - 0x26), JSON.copyValueOf("", 3 + 0x35), languageID);
    } 
}
