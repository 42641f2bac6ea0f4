package com.lanteza.wms.dvr;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DvrTimeMapTest
{
	private static final long UTC = 1700000000000L;

	// as the store maps times: DVR time 0 at packet time 1000, and after the publisher's timecodes
	// restarted 30 s later, DVR time 60000 at packet time 500
	private static DvrTimeMap timeMap()
	{
		DvrTimeMap timeMap = new DvrTimeMap();
		timeMap.addToManifest(new DvrManifestTimeMapEntry(0, 0, 0, 1000, UTC, new TimeMapRecord(0, 1000, UTC)));
		timeMap.addToManifest(new DvrManifestTimeMapEntry(1, 40, 60000, 500, UTC + 90000, new TimeMapRecord(60000, 500, UTC + 90000)));
		return timeMap;
	}

	@Test
	public void convertsBetweenDvrPacketAndUtcTimesThroughTheMappingInForce()
	{
		DvrTimeMap timeMap = timeMap();
		assertEquals(UTC + 30000, timeMap.dvrToUtc(30000));
		assertEquals(UTC + 91000, timeMap.dvrToUtc(61000));
		assertEquals(31000, timeMap.dvrToPt(30000));
		assertEquals(60100, timeMap.ptToDvr(600));
		assertEquals(61000, timeMap.utcToDvr(UTC + 91000));
		assertEquals(2, timeMap.getTimeMap().size());
		assertEquals(1, timeMap.getTimeMapEntries(60000).size());
	}

	@Test
	public void utcBeforeTheStartOrInAGapMapsToTheNearestRecordedTime()
	{
		DvrTimeMap timeMap = timeMap();
		assertEquals(0, timeMap.utcToDvr(UTC - 5000));
		assertEquals(60000, timeMap.utcToDvr(UTC + 70000));
		assertEquals(60000, timeMap.utcToDvr(UTC + 85000));
		assertEquals(-1, timeMap.dvrToUtc(-1));
	}
}
