/*
 * Checks that the frame rate after postParse is vui_time_scale over vui_num_units_in_tick, here 30
 * / 1 = 30.
 */
package com.lanteza.wms.media.h265;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class H265CodecConfigInfoTest
{
	@Test
	public void frameRateIsTimeScaleOverUnitsInTick()
	{
		H265CodecConfigInfo info = new H265CodecConfigInfo();
		info.vuiProfile = new H265CodecConfigInfoVUIProfile();
		info.vuiProfile.vui_num_units_in_tick = 1;
		info.vuiProfile.vui_time_scale = 30;
		// postParse runs before getFrameRate, and the rate is read only after it.
		info.postParse();

		assertEquals(30.0, info.getFrameRate(), 0.001);
	}
}
