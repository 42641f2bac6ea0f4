/*
 * Every method locks the instance. Keys keep the order of their first put, since the backing map
 * is a LinkedHashMap.
 */
package com.lanteza.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Map that keeps every value put under a key, in the order they were put.
 */
public class MultiMap<K, V>
{
	private Map<K, ArrayList<V>> map = new LinkedHashMap<K, ArrayList<V>>();

	public synchronized void put(K key, V value)
	{
		ArrayList<V> values = map.get(key);
		if (values == null)
		{
			values = new ArrayList<V>();
			map.put(key, values);
		}
		values.add(value);
	}

	public synchronized ArrayList<V> get(Object key)
	{
		ArrayList<V> values = map.get(key);
		// An unknown key gets a fresh empty list that is not stored, so adding to it changes
		// nothing; a known key returns the stored list itself.
		return values == null ? new ArrayList<V>() : values;
	}

	public synchronized boolean containsKey(Object key)
	{
		return map.containsKey(key);
	}

	public synchronized Set<K> keySet()
	{
		// This is the backing map's live key view, not a copy.
		return map.keySet();
	}

	public synchronized int size()
	{
		return map.size();
	}
}
