/*
 * Checks that profile compatibility flags 1 and 2 pack as bits 30 and 29 (0x60000000) in stream
 * order, and as bits 1 and 2 (0x6) in codecs-string order.
 */
package com.lanteza.wms.media.h265;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class H265CodecConfigInfoProfileTierLevelTest
{
	@Test
	public void packsCompatibilityFlagsInStreamAndCodecsStringOrder()
	{
		H265CodecConfigInfoProfileTierLevel ptl = new H265CodecConfigInfoProfileTierLevel();
		ptl.general_profile_compatibility_flag[1] = 1;
		ptl.general_profile_compatibility_flag[2] = 1;

		assertEquals(0x60000000, ptl.getCompatibilityFlags());
		assertEquals(0x6, ptl.getCompatibilityFlags(true));
	}
}
