/*
 * Stores a playlist map in the context's cross-session store under "app/stream", with one list
 * keyed by 0. It then marks all of the map's lists as discontinuous, runs the watchdog once, and
 * expects the entry to be gone from the store.
 */
package com.lanteza.wms.pushpublish.model;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PushPublishContextTest
{
	@Test
	public void watchdogDropsAReleasedPlaylistMap()
	{
		PushPublishContext context = new PushPublishContext(null);
		PushPublishHTTPPlaylistMap map = new PushPublishHTTPPlaylistMap(null);
		PushPublishHTTPPlaylistList list = new PushPublishHTTPPlaylistList();
		map.map.put(Integer.valueOf(0), list);
		context.putCrossSession("app/stream", map);
		assertSame(map, context.getCrossSession("app/stream"));

		map.markAllAsDiscontinuity();
		// The mark reaches the list held inside the map.
		assertTrue(list.markEntryAsDiscontinuity);

		context.doWatchdog();
		// A single watchdog pass removes the entry.
		assertNull(context.getCrossSession("app/stream"));
	}
}
