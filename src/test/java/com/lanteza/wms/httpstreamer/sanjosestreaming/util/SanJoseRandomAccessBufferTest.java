/*
 * Checks that writeAtomSize fills each nested box's 4-byte size once the box is written, after the
 * buffer has grown past its 4-byte estimate.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class SanJoseRandomAccessBufferTest
{
	@Test
	public void nestedBoxSizesAreFilledInPastTheSizeEstimate()
	{
		// an estimate that is too small, as a bootstrap's estimate may be: the buffer grows
		SanJoseRandomAccessBuffer buffer = new SanJoseRandomAccessBuffer(4);
		long outerPos = buffer.getFilePointer();
		buffer.write(new byte[4]);
		buffer.write("abst".getBytes());
		buffer.write(7);
		long innerPos = buffer.getFilePointer();
		buffer.write(new byte[4]);
		buffer.write("afrt".getBytes());
		buffer.write(new byte[] {1, 2, 3, 4, 5, 6}, 2, 3);
		// Each size runs from the saved position to the current pointer. Writing offset 2, length
		// 3 added 3, 4, 5, so the inner box is 4 + 4 + 3 = 11 bytes. The outer is 4 + 4 + 1 + 11 =
		// 20, which is why the inner size must be written first.
		buffer.writeAtomSize(innerPos);
		buffer.writeAtomSize(outerPos);
		buffer.close();

		byte[] bytes = buffer.toArray();
		assertArrayEquals(new byte[] {0, 0, 0, 20, 'a', 'b', 's', 't', 7, 0, 0, 0, 11, 'a', 'f', 'r', 't', 3, 4, 5}, bytes);
	}
}
