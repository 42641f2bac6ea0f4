/*
 * Keeps streamer items by name in a map beside a separate list of names. Both getters hand out the
 * live collections, and nothing here keeps the two in step.
 */
package com.lanteza.wms.httpstreamer.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HTTPStreamerList
{
	private Map<String, HTTPStreamerItem> httpStreamerDefs = new HashMap<String, HTTPStreamerItem>();
	private List<String> order = new ArrayList<String>();

	public Map<String, HTTPStreamerItem> getHTTPStreamerDefs()
	{
		return httpStreamerDefs;
	}

	// names of the streamers in the order they were configured
	public List<String> getOrder()
	{
		return order;
	}

	public HTTPStreamerItem getHTTPStreamerDef(String name)
	{
		return httpStreamerDefs.get(name);
	}

	public boolean containsHTTPStreamerDef(String name)
	{
		return httpStreamerDefs.containsKey(name);
	}
}
