/*
 * Checks that synchsafe sizes are written and read at an offset, and that the largest 4-byte value
 * decodes to 28 bits.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ID3V2UtilsTest
{
	@Test
	public void writesAndReadsSynchsafeSizes()
	{
		byte[] buf = new byte[6];
		ID3V2Utils.intToByteArraySafeSync(257, buf, 1, 4);
		// 257 is 2 × 128 + 1, and each byte holds 7 bits, so the bytes are 0, 0, 2, 1 at offset 1.
		// buf[0] and buf[5] are left at zero.
		assertArrayEquals(new byte[] {0, 0, 0, 0x02, 0x01, 0}, buf);
		assertEquals(257, ID3V2Utils.byteArrayToIntSafeSync(buf, 1, 4));

		byte[] max = {0x7f, 0x7f, 0x7f, 0x7f};
		// Four 7-bit bytes give 28 bits, so the largest value is 0x0fffffff.
		assertEquals(0x0fffffff, ID3V2Utils.byteArrayToIntSafeSync(max, 0, 4));
	}
}
