/*
 * Checks that RTPStreamContext.loadSettings takes the UDP managed-delivery delay and count from
 * numeric JSON values; the single entry of 250 shows up in both.
 */
package com.lanteza.wms.rtp.model;

import static org.junit.Assert.assertEquals;

import com.lanteza.util.JSON;

import org.junit.Test;

public class RTPStreamContextTest
{
	@Test
	public void numericManagedDeliverySettingsAreReadFromJSON() throws Exception
	{
		// the setting names are hidden strings and come out blank
		RTPStreamContext context = new RTPStreamContext();
		context.loadSettings(new JSON("{\"\": 250}"));
		assertEquals(Integer.valueOf(250), context.udpManagedDeliveryDelay.get(-1));
		assertEquals(Integer.valueOf(250), context.udpManagedDeliveryCount.get(-1));
	}
}
