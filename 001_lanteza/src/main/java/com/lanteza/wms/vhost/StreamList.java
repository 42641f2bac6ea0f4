package com.lanteza.wms.vhost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The stream types of a virtual host, by name, as its streams configuration defines them.
 */
public class StreamList
{
	private Map<String, StreamItem> streamDefs = new HashMap<String, StreamItem>();

	public StreamList()
	{
	}

	public Map<String, StreamItem> getStreamDefs()
	{
		return streamDefs;
	}

	public List<String> getStreamTypeNames()
	{
		return new ArrayList<String>(streamDefs.keySet());
	}

	public StreamItem getStreamDef(String streamType)
	{
		return streamDefs.get(streamType);
	}
}
