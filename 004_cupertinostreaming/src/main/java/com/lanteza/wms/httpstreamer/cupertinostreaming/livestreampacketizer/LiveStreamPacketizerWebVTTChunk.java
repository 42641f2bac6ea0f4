/*
 * Holds one subtitle chunk with a dataset for each language in a map. Every add and lookup locks
 * the map itself, so calls from different threads do not interleave. The playlist id is always the
 * chunk index.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.wms.timedtext.webvtt.TimedTextWebVTTDataSet;

import java.util.HashMap;
import java.util.Map;

/**
 * One WebVTT subtitle chunk of a live stream: its time and the captions of each language.
 */
public class LiveStreamPacketizerWebVTTChunk
{
	private int chunkIndex = 0;
	private long startTimecode = 0;
	private long duration = 0;
	private Map<String, TimedTextWebVTTDataSet> renditions = new HashMap<String, TimedTextWebVTTDataSet>();

	public LiveStreamPacketizerWebVTTChunk(int chunkIndex)
	{
		this.chunkIndex = chunkIndex;
	}

	public int getChunkIndex()
	{
		return chunkIndex;
	}

	public long getChunkIndexForPlaylist()
	{
		return chunkIndex;
	}

	public long getStartTimecode()
	{
		return startTimecode;
	}

	public void setStartTimecode(long startTimecode)
	{
		this.startTimecode = startTimecode;
	}

	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	public void addRendition(String language, TimedTextWebVTTDataSet dataSet)
	{
		synchronized (renditions)
		{
			// Adding a language that is already present replaces its dataset.
			renditions.put(language, dataSet);
		}
	}

	public TimedTextWebVTTDataSet getRendition(String language)
	{
		synchronized (renditions)
		{
			// Returns null for a language that has no dataset.
			return renditions.get(language);
		}
	}
}
