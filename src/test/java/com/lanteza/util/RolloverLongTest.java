package com.lanteza.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RolloverLongTest
{
	@Test
	public void extendsAcrossRolloverBothWays()
	{
		RolloverLong ts = new RolloverLong(32);
		ts.set(0xfffffff0L);
		ts.set(0x10L);
		assertEquals(0x100000010L, ts.get());
		// a late value from before the rollover
		ts.set(0xfffffff8L);
		assertEquals(0xfffffff8L, ts.get());
	}

	@Test
	public void highBitsAreKeptWhenSet()
	{
		RolloverLong ts = new RolloverLong(33);
		ts.set(5);
		ts.setHighBits(0x600000000L);
		assertEquals(0x600000005L, ts.get());
	}
}
