package com.lanteza.util;

import java.util.TreeMap;

public class TreeMapUtils
{
	/**
	 * Copy of the given range of the map, so that the caller may iterate it while the source changes.
	 */
	public static <K, V> TreeMap<K, V> subMapCopy(TreeMap<K, V> map, K fromKey, boolean fromInclusive, K toKey, boolean toInclusive)
	{
		if (map.comparator() == null && ((Comparable<K>)fromKey).compareTo(toKey) > 0)
			return new TreeMap<K, V>();
		return new TreeMap<K, V>(map.subMap(fromKey, fromInclusive, toKey, toInclusive));
	}

	public static <K, V> K ceilingKey(TreeMap<K, V> map, K key)
	{
		return map.ceilingKey(key);
	}
}
