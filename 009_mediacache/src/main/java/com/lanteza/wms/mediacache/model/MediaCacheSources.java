package com.lanteza.wms.mediacache.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache's sources by name; a media name goes to the first source, in the order they were
 * added, that can handle it.
 */
public class MediaCacheSources
{
	private Map<String, IMediaCacheSource> sources = new LinkedHashMap<String, IMediaCacheSource>();

	public synchronized void addSource(String name, IMediaCacheSource source)
	{
		sources.put(name, source);
	}

	public synchronized IMediaCacheSource getSourceByName(String name)
	{
		return sources.get(name);
	}

	public synchronized List<String> getSourceNames()
	{
		return new ArrayList<String>(sources.keySet());
	}

	public synchronized IMediaCacheSource getSource(String mediaName)
	{
		for(IMediaCacheSource source : sources.values())
		{
			if (source.canHandle(mediaName))
				return source;
		}
		return null;
	}
}
