package com.lanteza.wms.dvr.mbr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamStore;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

import org.junit.Test;

public class DvrMbrAlignmentResolverTest
{
	private final List<DvrPlaylistAlignmentEntry> added = new ArrayList<DvrPlaylistAlignmentEntry>();

	// two bitrates, 100 has no store; the store of 200 has recorded nothing yet
	private final IDvrManifest manifest = (IDvrManifest)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {IDvrManifest.class},
			(proxy, method, args) -> null);
	private final IDvrStreamStore store = (IDvrStreamStore)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {IDvrStreamStore.class},
			(proxy, method, args) -> {
				switch (method.getName())
				{
					case "getManifest": return manifest;
					case "getStreamName": return "b";
					case "hasAudio": case "hasVideo": return false;
					default: return null;
				}
			});

	private DvrMbrAlignmentResolver resolver()
	{
		TreeSet<Long> bitrates = new TreeSet<Long>();
		bitrates.add(100L);
		bitrates.add(200L);
		return new DvrMbrAlignmentResolver((IDvrMbrPlaylistAlignment)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {IDvrMbrPlaylistAlignment.class},
				(proxy, method, args) -> {
					switch (method.getName())
					{
						case "getBitRates": return bitrates;
						case "getLowerBitRates": return bitrates.headSet((Long)args[0]);
						case "getHigherBitRates": return Collections.emptySet();
						case "getStore": return args[0].equals(200L) ? store : null;
						case "getProperties": return new WMSProperties();
						case "getTimeScale": return IDvrConstants.DvrTimeScale.PACKET_TIME;
						case "getMinimumGapSize": case "getAlignmentType": return 0;
						case "add": added.add((DvrPlaylistAlignmentEntry)args[0]); return null;
						default: return null;
					}
				}));
	}

	@Test
	public void bitrateWithoutStoreIsSkippedWhenCreatingAlignment()
	{
		resolver().createAlignment();

		assertEquals(1, added.size());
		assertSame(store, added.get(0).getStore());
	}

	@Test
	public void bitrateWithoutStoreIsNoAlternate()
	{
		assertNull(resolver().findAlternateEntry(store, 0, 0, IDvrConstants.DvrTimeScale.PACKET_TIME, 200L));
	}
}
