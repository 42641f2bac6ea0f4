package com.lanteza.wms.application;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DatagramPortRangeTest
{
	@Test
	public void rangeHoldsBothEndsAndNothingOutside()
	{
		DatagramPortRange range = new DatagramPortRange(6970, 6999);
		assertTrue(range.isValid(6970));
		assertTrue(range.isValid(6999));
		assertFalse(range.isValid(6969));
		assertFalse(range.isValid(7000));
	}

	@Test
	public void allPortsTakesEveryUdpPort()
	{
		DatagramPortRange all = DatagramPortRange.createAllPorts();
		assertTrue(all.isValid(0));
		assertTrue(all.isValid(65535));
		assertFalse(all.isValid(65536));
	}
}
