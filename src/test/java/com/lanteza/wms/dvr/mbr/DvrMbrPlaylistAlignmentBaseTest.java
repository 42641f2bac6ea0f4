package com.lanteza.wms.dvr.mbr;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.dvr.IDvrStreamStore;

import java.lang.reflect.Proxy;
import java.util.ArrayList;

import org.junit.Test;

public class DvrMbrPlaylistAlignmentBaseTest
{
	@Test
	public void storeWithoutAlignmentHasNoPlaylistIndex()
	{
		DvrMbrPlaylistAlignmentBase alignment = new DvrMbrPlaylistAlignmentBase(new ArrayList<Long>(), new ArrayList<IDvrStreamStore>())
		{
			@Override
			public void recalculateAlignment(boolean fullRebuild)
			{
			}
		};
		IDvrStreamStore store = (IDvrStreamStore)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {IDvrStreamStore.class},
				(proxy, method, args) -> method.getName().equals("getStreamName") ? "a" : null);

		assertEquals(-1, alignment.getPlaylistIndexByStoreIndex(store, 5));
	}
}
