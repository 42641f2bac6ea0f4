package com.lanteza.wms.dvr.mbr;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamStore;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import org.junit.Test;

public class DvrMbrSimpleAlignmentResolverTest
{
	@Test
	public void bitrateWithoutStoreLeavesOthersTheirSpans()
	{
		DvrManifestChunkEntry first = new DvrManifestChunkEntry(9, 3, 0, 2000, 0, 0, null);
		DvrManifestChunkEntry last = new DvrManifestChunkEntry(9, 7, 8000, 10000, 8000, 8000, null);
		IDvrManifest manifest = (IDvrManifest)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {IDvrManifest.class},
				(proxy, method, args) -> method.getName().equals("getLastRecordedEntry") ? last : first);
		IDvrStreamStore store = (IDvrStreamStore)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {IDvrStreamStore.class},
				(proxy, method, args) -> method.getName().equals("getManifest") ? manifest : method.getName().equals("getStreamName") ? "b" : null);
		TreeSet<Long> bitrates = new TreeSet<Long>();
		bitrates.add(100L);
		bitrates.add(200L);
		List<DvrPlaylistAlignmentEntry> added = new ArrayList<DvrPlaylistAlignmentEntry>();
		IDvrMbrPlaylistAlignment alignment = (IDvrMbrPlaylistAlignment)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {IDvrMbrPlaylistAlignment.class},
				(proxy, method, args) -> {
					switch (method.getName())
					{
						case "getBitRates": return bitrates;
						case "getStore": return args[0].equals(200L) ? store : null;
						case "getProperties": return new WMSProperties();
						case "getAlignmentType": return 9;
						case "add": added.add((DvrPlaylistAlignmentEntry)args[0]); return null;
						default: return null;
					}
				});

		new DvrMbrSimpleAlignmentResolver(alignment).createAlignment();

		assertEquals(1, added.size());
		assertEquals(Long.valueOf(200), added.get(0).getBitRate());
		assertEquals(7, added.get(0).getLastSpan().endIndex);
	}
}
