package com.lanteza.wms.timedtext.model;

import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Sample numbers and their times, looked up either way
 */
public class SampleTimeBiMap<S extends Comparable<S>, T extends Comparable<T>>
{
	private TreeMap<S, T> sampleToTime = new TreeMap<S, T>();
	private TreeMap<T, S> timeToSample = new TreeMap<T, S>();

	public void put(S sample, T time)
	{
		T oldTime = sampleToTime.put(sample, time);
		if (oldTime != null)
			timeToSample.remove(oldTime);
		timeToSample.put(time, sample);
	}

	public T getTime(S sample)
	{
		return sampleToTime.get(sample);
	}

	/**
	 * The times at or before time, with their samples
	 */
	public SortedMap<T, S> headMapByTime(T time)
	{
		return timeToSample.headMap(time, true);
	}

	public T lastTime()
	{
		return timeToSample.isEmpty() ? null : timeToSample.lastKey();
	}
}
