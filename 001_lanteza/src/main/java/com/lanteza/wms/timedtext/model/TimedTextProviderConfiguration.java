/*
 * Keeps VOD and live provider definitions in two insertion-ordered maps, each keyed by the item's
 * own name. Every method synchronizes on this object, so registering and looking up may happen on
 * different threads.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.wms.timedtext.live.model.LiveTimedTextProviderItem;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The VOD and live timed text providers a virtual host defines, by name
 */
public class TimedTextProviderConfiguration
{
	private Map<String, VODTimedTextProviderItem> vodTimedTextProviderDefs = new LinkedHashMap<String, VODTimedTextProviderItem>();
	private Map<String, LiveTimedTextProviderItem> liveTimedTextProviderDefs = new LinkedHashMap<String, LiveTimedTextProviderItem>();

	public synchronized void addVODTimedTextProviderDef(VODTimedTextProviderItem item)
	{
		// A later item with the same name replaces the earlier one but keeps the earlier one's
		// place in iteration order.
		vodTimedTextProviderDefs.put(item.getName(), item);
	}

	public synchronized VODTimedTextProviderItem getVODTimedTextProviderDef(String name)
	{
		// Null when no VOD definition has that name.
		return vodTimedTextProviderDefs.get(name);
	}

	public synchronized boolean containsVODTimedTextProviderDef(String name)
	{
		return vodTimedTextProviderDefs.containsKey(name);
	}

	public synchronized void addLiveTimedTextProviderDef(LiveTimedTextProviderItem item)
	{
		liveTimedTextProviderDefs.put(item.getName(), item);
	}

	public synchronized Map<String, LiveTimedTextProviderItem> getLiveTimedTextProviderDefs()
	{
		// Returns a copy, so callers can iterate it without holding this object's lock; the items
		// in it are the same objects.
		return new LinkedHashMap<String, LiveTimedTextProviderItem>(liveTimedTextProviderDefs);
	}
}
