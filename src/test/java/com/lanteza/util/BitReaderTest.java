/*
 * Exercises BitReader and BitReaderFast on hand-built bit patterns: fixed-width fields, unsigned
 * and signed Exp-Golomb codes, peeking, skipping, and the remaining and count bookkeeping.
 */
package com.lanteza.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BitReaderTest
{
	@Test
	public void readsFieldsAndExpGolombCodes()
	{
		// 1 | 010 | 011 | 00100 | 101 = ue 0, ue 1, ue 2, ue 3, then 3 bits
		BitReader reader = new BitReader(new byte[] {(byte)0xa6, 0x45, 0x00}, 0, 2);
		// The offset and length limit the reader to 2 bytes, so it sees 16 bits even though the
		// array holds 3.
		assertEquals(16, reader.remaining());
		assertEquals(0, reader.readExpGolomb());
		assertEquals(1, reader.readExpGolomb());
		assertEquals(2, reader.readExpGolomb());
		assertEquals(3, reader.readExpGolomb());
		// The four codes take 1 + 3 + 3 + 5 = 12 bits.
		assertEquals(12, reader.count());
		// The last 4 bits of 0x45 are 0101, which is 5.
		assertEquals(5, reader.getInt(4));
	}

	@Test
	public void signedValues()
	{
		// se(v): codeNum 1 -> 1, 2 -> -1, a skipped bit, then 4 bit two's complement 1110 -> -2
		BitReader reader = new BitReader(new byte[] {0x4d, (byte)0xc0});
		assertEquals(1, reader.readExpGolombSigned());
		assertEquals(-1, reader.readExpGolombSigned());
		reader.skip(1);
		assertEquals(-2, reader.getIntSigned(4));
	}

	@Test
	public void fastReaderAgreesWithPeekAndSkip()
	{
		byte[] data = {(byte)0xde, (byte)0xad, (byte)0xbe, (byte)0xef, 0x12};
		IBitReader reader = new BitReaderFast(data, 0, data.length);
		// Peeking does not consume bits, so the next getInt(16) still starts at the first nibble
		// and reads 0xdead.
		assertEquals(0xd, reader.peekInt(4));
		assertEquals(0xdead, reader.getInt(16));
		reader.skip(4);
		// Skipping the nibble b leaves e, e, f and 1, which read as 0xeef1.
		assertEquals(0xeef1, reader.getInt(16));
		// 40 bits minus 4 + 16 + 4 + 16 consumed leaves 4.
		assertEquals(4, reader.remaining());
	}
}
