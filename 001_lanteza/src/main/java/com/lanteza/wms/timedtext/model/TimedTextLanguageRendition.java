/*
 * Collects caption entries for one language id in a TreeMap keyed by start time, so every list it
 * returns is in ascending start-time order. Mutations and most reads are synchronized on the
 * instance. Each read builds a new list, so callers can iterate without holding the lock.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.util.TreeMapUtils;
import com.lanteza.wms.application.WMSProperties;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.TreeMap;

public class TimedTextLanguageRendition
{
	private static final Class<TimedTextLanguageRendition> loggerClass = TimedTextLanguageRendition.class;

	protected String languageID = null;
	private TreeMap<Long, TimedTextEntry> entriesByStartTime = new TreeMap<Long, TimedTextEntry>();
	protected WMSProperties properties = new WMSProperties();
	/**
	 * This is the entry most recently passed to addTimedText, not the one with the latest start
	 * time. clearTimedText resets it, but removeTimedText leaves it pointing at whatever was added
	 * last.
	 */
	private TimedTextEntry lastTimedText = null;

	public TimedTextLanguageRendition(String languageID)
	{
		this.languageID = languageID;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public String getLanguageID()
	{
		return languageID;
	}

	public void setLanguageID(String languageID)
	{
		this.languageID = languageID;
	}

	public synchronized void clearTimedText()
	{
		entriesByStartTime.clear();
		lastTimedText = null;
	}

	/**
	 * A null entry is ignored. An entry whose start time is already present replaces the earlier
	 * one, so only one cue per start time is kept.
	 */
	public synchronized void addTimedText(TimedTextEntry te)
	{
		if (te != null)
		{
			entriesByStartTime.put(te.getStartTime(), te);
			lastTimedText = te;
		}
	}
	
	public synchronized TimedTextEntry removeTimedText(long startTime)
	{
		return entriesByStartTime.remove(startTime);
	}

	/**
	 * Calls the single-entry overload for each item, re-entering the same monitor. A null
	 * collection is ignored.
	 */
	public synchronized void addTimedText(Collection<TimedTextEntry> entries)
	{
		if (entries == null)
			return;
		for (TimedTextEntry entry : entries)
		{
			addTimedText(entry);
		}
	}

	public TimedTextEntry getLastTimedText()
	{
		return lastTimedText;
	}

	public synchronized int getNumberCaptions()
	{
		if (entriesByStartTime == null)
			return 0;
		return entriesByStartTime.size();
	}

	public synchronized List<Long> getTimedTextKeys()
	{
		List<Long> keys = new ArrayList<>();
		keys.addAll(entriesByStartTime.keySet());
		return keys;
	}

	/**
	 * Both bounds are passed with inclusive flags set. Any exception from the copy yields an empty
	 * list rather than propagating.
	 */
	public synchronized List<TimedTextEntry> getTimedText(long startTime, long endTime)
	{
		try
		{
			TreeMap<Long, TimedTextEntry> entries = TreeMapUtils.subMapCopy(entriesByStartTime, startTime, true, endTime, true);
			return new ArrayList<TimedTextEntry>(entries.values());
		}
		catch(Exception e)
		{
			return new ArrayList<>();
		}
	}
	
	public synchronized List<TimedTextEntry> getTimedText()
	{
		return new ArrayList<TimedTextEntry>(entriesByStartTime.values());
	}
	
	public synchronized TimedTextEntry getTimedText(long startTime)
	{
		if (this.entriesByStartTime == null || this.entriesByStartTime.isEmpty())
			return null;
		return entriesByStartTime.get(startTime);
	}

	public String toString()
	{
		return String.format(Base64.split(3 * 61, ""),
				JSON.copyValueOf("", 574 / 119),
				languageID, 
				StringUtils.toStringList(properties));
	}

}
