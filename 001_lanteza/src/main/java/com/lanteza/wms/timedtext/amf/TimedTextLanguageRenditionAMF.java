/*
 * Keeps one language's AMF captions keyed by start time, plus an index between sample numbers and
 * caption start times. Captions can be added, removed, or read by exact time or inclusive range.
 * The first call to timecodeToSample, sampleToTimecode or sampleToSize builds the index, numbering
 * captions in start order. Once built, the index stays as it is until indexTimeToSample is called
 * again, so later adds and removes do not show up in sample lookups before that. Every method
 * except the language and track-index accessors and toString synchronizes on the instance.
 */
package com.lanteza.wms.timedtext.amf;

import com.lanteza.util.Base64;
import com.lanteza.util.TreeMapUtils;
import com.lanteza.wms.timedtext.model.SampleTimeBiMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class TimedTextLanguageRenditionAMF
{
	private static final Class<TimedTextLanguageRenditionAMF> ownerClass = TimedTextLanguageRenditionAMF.class;
	
	protected String languageID = null;
	/**
	 * Maps sample number to caption start time. Stays null until first built, and also when there
	 * are no captions.
	 */
	SampleTimeBiMap<Long,Long> sampleTimeIndex = null;

	private TreeMap<Long,TimedTextAMF> captions = new TreeMap<Long,TimedTextAMF>();
	/**
	 * Default track index 99, the same value the converter uses as its default.
	 */
	protected int trackIndex = 99;

	public TimedTextLanguageRenditionAMF(String languageID)
	{
		this.languageID = languageID;
	}

	public String getLanguageID()
	{
		return languageID;
	}
	
	public int getTrackIndex()
	{
		return trackIndex;
	}

	public void setTrackIndex(int trackIndex)
	{
		this.trackIndex = trackIndex;
	}
	
	public synchronized int getNumberCaptions()
	{
		if (captions == null )
			return 0;

		return captions.size();
	}
	
	public synchronized List<Long> getTimedTextKeys()
	{
		List<Long> timedTextList = new ArrayList<Long>();
		timedTextList.addAll(captions.keySet());
		return timedTextList;
	}
	
	public synchronized void clearTimedText()
	{
		captions.clear();
	}
	
	/**
	 * Null is ignored. A caption with an existing start time replaces the stored one.
	 */
	public synchronized void addTimedText(TimedTextAMF timedText)
	{
		if (timedText != null)
			captions.put(timedText.getStartTime(),timedText);
	}
	
	/**
	 * Both bounds are inclusive: with captions at 1000, 2000 and 3000, a range of 1000 to 2000
	 * returns the first two. The result is a new list.
	 */
	public synchronized List<TimedTextAMF> getTimedText(long start, long end)
	{
		TreeMap<Long,TimedTextAMF> sCaptions = TreeMapUtils.subMapCopy(captions, start, true, end, true);
		return new ArrayList<TimedTextAMF>(sCaptions.values());			
	}

	public synchronized List<TimedTextAMF> getTimedText()
	{
		return new ArrayList<TimedTextAMF>(captions.values());			
	}
	
	/**
	 * Only an exact start time matches: with captions at 1000 and 2000, 1500 returns null.
	 */
	public synchronized TimedTextAMF getTimedText(long timecode)
	{
		if (captions == null || captions.isEmpty())
			return null;
		
		return captions.get(timecode);			
	}
	
	public synchronized void removeTimedText(long startTime)
	{
		captions.remove(startTime);			
	}

	public synchronized void addTimedText(Collection<TimedTextAMF> list)
	{
		if (list == null)
			return;
		Iterator<TimedTextAMF> listIter = list.iterator();
		while(listIter.hasNext())
		{
			TimedTextAMF timedTextAMF = listIter.next();
			addTimedText(timedTextAMF);
		}
	}
	
	/**
	 * Takes the sample from the last entry of the head map up to timecode. If that gives nothing
	 * and the first caption starts after timecode, returns 0 (first caption at 1000, timecode
	 * 500). Returns -1 when nothing matches or there are no captions.
	 */
	public synchronized long timecodeToSample(long timecode)
	{
		
		long sample = -1;
		Long lastSample = null;
		
		if (sampleTimeIndex == null)
			indexTimeToSample();
		
		if (sampleTimeIndex != null)
		{
			SortedMap<Long, Long> hsMap = sampleTimeIndex.headMapByTime(timecode);
			if (hsMap.size() > 0)
				lastSample = hsMap.get(hsMap.lastKey());
			if (lastSample == null)
			{
				Long firstTime = sampleTimeIndex.getTime(0L);
				if (firstTime != null && firstTime > timecode)
					lastSample = 0L;
			}
			
			if (lastSample != null)
				sample = lastSample;
		}

		return sample;
	}

	/**
	 * Does nothing when there are no captions, which leaves any earlier index in place. Captions
	 * at 1000, 2000 and 3000 become samples 0, 1 and 2.
	 */
	public synchronized void indexTimeToSample()
	{
		if (captions == null || captions.isEmpty())
			return;

		long sampleNum = 0;
		sampleTimeIndex = new SampleTimeBiMap<Long,Long>();
		for(TimedTextAMF caption : captions.values())
			sampleTimeIndex.put(sampleNum++, caption.getStartTime());		
	}
	
	/**
	 * With the index above, sample 1 gives 2000. An unknown sample or a missing index gives -1.
	 */
	public synchronized long sampleToTimecode(long sample)
	{
		long timecode = -1;
		if (sampleTimeIndex == null)
			indexTimeToSample();
		
		if (sampleTimeIndex != null)
		{
			Long lTC = sampleTimeIndex.getTime(sample);
			if (lTC != null)
				timecode = lTC;
		}
		
		return timecode;
	}
	
	/**
	 * Goes from sample to start time to caption and returns the caption's sample size, or 0 if no
	 * caption matches.
	 */
	public synchronized long sampleToSize(long sample)
	{
		long size = 0;
		if (sampleTimeIndex == null)
			indexTimeToSample();

		if (sampleTimeIndex != null && captions != null)
		{
			long timecode = sampleToTimecode(sample);
			TimedTextAMF tts = captions.get(timecode);
			if (tts != null)
				size = tts.getSampleSize();
		}
		
		return size;
	}
	
	/**
	 * The result is the last-starting caption's end time, not end minus first start. For a
	 * zero-length last entry it equals that entry's start.
	 */
	public synchronized long getDuration()
	{
		if (captions == null || captions.isEmpty())
			return 0;
		
		long duration = 0;
		Long lastTimecode = captions.lastKey();
		TimedTextAMF tsLast = captions.get(lastTimecode);
		if (tsLast == null)
			return 0;
		
		duration = tsLast.getEndTime();
		return duration;
	}
	
	public String toString()
	{
		return String.format(Base64.split(25 + 41, ""),Base64.split(80 + 49, ""),languageID,trackIndex);
	}
}
