package com.lanteza.wms.dvr;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DvrTimeMapperTest
{
	@Test
	public void mapsPacketTimesFromTheMappingOnward()
	{
		DvrTimeMapper mapper = new DvrTimeMapper(10000);
		assertEquals(-1, mapper.getDvrTime(500));

		mapper.setMapping(10000, 500);
		assertEquals(10200, mapper.getDvrTime(700));
		assertEquals(-1, mapper.getDvrTime(499));
	}

	@Test
	public void resetDropsTheMappingUntilTheNextOne()
	{
		DvrTimeMapper mapper = new DvrTimeMapper(0);
		mapper.setMapping(0, 100);
		mapper.resetNextDvrTime(5000);
		assertEquals(-1, mapper.getDvrTime(200));

		mapper.setMapping(mapper.getDvrTime(), 900);
		assertEquals(5100, mapper.getDvrTime(1000));
	}
}
