/*
 * Caches chunks in an access-ordered LinkedHashMap keyed by entry type and index, dropping the
 * least recently used chunk once the map holds more than MAX_CHUNKS. init must run first; before
 * it every add does nothing and every lookup returns null.
 */
package com.lanteza.wms.dvr;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps the store's most recently used chunks in memory, up to MAX_CHUNKS chunks.
 */
public class DvrChunkMemoryCache implements IDvrChunkMemoryCache
{
	public static final int MAX_CHUNKS = 50;

	private Map<String, DvrChunk> chunks = null;

	@Override
	public void init(IDvrStreamStore streamStore)
	{
		// The third argument true makes get() move an entry to the end, so the eldest is the least
		// recently used one.
		chunks = new LinkedHashMap<String, DvrChunk>(16, 0.75f, true)
		{
			private static final long serialVersionUID = 1L;

			@Override
			protected boolean removeEldestEntry(Map.Entry<String, DvrChunk> eldest)
			{
				return size() > MAX_CHUNKS;
			}
		};
	}

	private static String key(DvrManifestChunkEntry entry)
	{
		// Type 9 with index 12 gives the key "9/12".
		return entry.getType() + "/" + entry.getIndex();
	}

	@Override
	public synchronized void addToCache(DvrManifestChunkEntry entry, DvrChunk chunk)
	{
		if (chunks == null || entry == null || chunk == null)
			return;
		chunks.put(key(entry), chunk);
	}

	@Override
	public synchronized DvrChunk retrieveRawChunk(DvrManifestChunkEntry entry)
	{
		if (chunks == null || entry == null)
			return null;
		return chunks.get(key(entry));
	}
}
