package com.lanteza.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BufferUtilsTest
{
	@Test
	public void readsAndWritesBothByteOrders()
	{
		byte[] buf = new byte[6];
		BufferUtils.intToByteArray(0x123456, buf, 1, 3);
		assertArrayEquals(new byte[] {0, 0x12, 0x34, 0x56, 0, 0}, buf);
		assertEquals(0x123456, BufferUtils.byteArrayToInt(buf, 1, 3));

		BufferUtils.intToByteArray(0x0102, buf, 4, 2, true);
		assertEquals(0x02, buf[4]);
		assertEquals(0x0102, BufferUtils.byteArrayToInt(buf, 4, 2, true));

		// a 4 byte value with the top bit set reads back as the same int
		assertEquals(-2, BufferUtils.byteArrayToInt(BufferUtils.intToByteArray(-2)));
		// a longer array: its first 4 bytes (as QTUtils reads a hint value and then the next at 4)
		assertEquals(0x01020304, BufferUtils.byteArrayToInt(new byte[] {1, 2, 3, 4, 5, 6, 7, 8}));
		assertEquals(0xfffffffeL, BufferUtils.byteArrayToLong(BufferUtils.intToByteArray(-2)));
	}

	@Test
	public void hexRoundTripAndPrefix()
	{
		byte[] bytes = {0x00, (byte)0xab, 0x7f};
		assertEquals("00ab7f", BufferUtils.encodeHexString(bytes));
		assertArrayEquals(bytes, BufferUtils.decodeHexString("00AB7F"));
		assertTrue(BufferUtils.startsWith(bytes, new byte[] {0x00, (byte)0xab}));
		assertFalse(BufferUtils.startsWith(new byte[] {0x00}, bytes));
	}
}
