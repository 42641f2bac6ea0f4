package com.lanteza.wms.timedtext.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.SortedMap;

import org.junit.Test;

public class SampleTimeBiMapTest
{
	@Test
	public void findsTheSamplesStartingAtOrBeforeATime()
	{
		SampleTimeBiMap<Long, Long> map = new SampleTimeBiMap<Long, Long>();
		assertNull(map.lastTime());
		map.put(0L, 1000L);
		map.put(1L, 3000L);
		map.put(2L, 5000L);

		SortedMap<Long, Long> head = map.headMapByTime(3000L);
		assertEquals(Long.valueOf(1), head.get(head.lastKey()));
		assertEquals(0, map.headMapByTime(999L).size());
		assertEquals(Long.valueOf(5000), map.getTime(2L));
		assertEquals(Long.valueOf(5000), map.lastTime());

		map.put(2L, 6000L);
		assertEquals(2, map.headMapByTime(5000L).size());
	}
}
