/*
 * Keeps a name to depacketizer item map behind one lock. The linked map keeps insertion order, and
 * getDePacketizerItemNames returns a copy of the names in that order.
 */
package com.lanteza.wms.rtp.depacketizer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The configured depacketizers by name, in the order they were loaded.
 */
public class RTPDePacketizerList
{
	private Map<String, RTPDePacketizerItem> items = new LinkedHashMap<String, RTPDePacketizerItem>();

	public synchronized boolean exists(String name)
	{
		return items.containsKey(name);
	}

	public synchronized RTPDePacketizerItem getDePacketizerItem(String name)
	{
		return items.get(name);
	}

	/**
	 * Putting a name that already exists replaces its item but keeps the name's first position in
	 * the order.
	 */
	public synchronized void put(String name, RTPDePacketizerItem item)
	{
		items.put(name, item);
	}

	public synchronized List<String> getDePacketizerItemNames()
	{
		// A new list, so later puts do not change what a caller is iterating.
		return new ArrayList<String>(items.keySet());
	}
}
