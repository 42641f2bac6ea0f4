/*
 * Checks H.263 picture header decoding. Bit strings are built into bytes, and the decoded frame
 * type, size and temporal reference are compared for plain and extended (source format 7) headers.
 * A header without a picture start code gives null.
 */
package com.lanteza.wms.media.h263;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class H263UtilsTest
{
	/**
	 * The 22-bit picture start code is sixteen zeros, a one, then five zeros.
	 */
	private static final String PSC = "0000000000000000100000";

	/**
	 * Packs a string of '0' and '1' into bytes, high bit first, after dropping spaces. It rounds
	 * up to whole bytes and adds two zero bytes, so 9 bits give (9 + 7) / 8 + 2 = 4 bytes.
	 */
	private static byte[] bits(String s)
	{
		s = s.replace(" ", "");
		byte[] b = new byte[(s.length() + 7) / 8 + 2];
		for (int i = 0; i < s.length(); i++)
			if (s.charAt(i) == '1')
				b[i / 8] |= 0x80 >> (i % 8);
		return b;
	}

	@Test
	public void readsPictureTypeAndSize()
	{
		// TR 5, PTYPE: 1 0, split 0, camera 0, freeze 0, QCIF, INTRA
		byte[] intra = bits(PSC + "00000101" + "10000" + "010" + "0");
		// Source format 010 is QCIF, 176 × 144, and the TR bits 00000101 give 5.
		H263Frame frame = H263Utils.decodeH263Header(intra, 0, intra.length);
		assertEquals(H263Frame.FRAMETYPE_KEY, frame.frameType);
		assertEquals(176, frame.width);
		assertEquals(144, frame.height);
		assertEquals(5, frame.temporalReference);

		// The last bit, 1, marks an inter picture, here with temporal reference 6.
		byte[] inter = bits(PSC + "00000110" + "10000" + "011" + "1");
		assertEquals(H263Frame.FRAMETYPE_INTER, H263Utils.decodeH263Header(inter, 0, inter.length).frameType);
	}

	@Test
	public void readsPictureTypeOfExtendedHeader()
	{
		// source format 7: UFEP 001, 18 bit OPPTYPE, then the MPPTYPE picture type
		byte[] intra = bits(PSC + "00000000" + "10000" + "111" + "001" + "000000000000000000" + "000");
		assertEquals(H263Frame.FRAMETYPE_KEY, H263Utils.decodeH263Header(intra, 0, intra.length).frameType);

		// With UFEP 000 no OPPTYPE follows, so the 3-bit picture code 001 comes right after. That
		// code marks an inter picture.
		byte[] inter = bits(PSC + "00000000" + "10000" + "111" + "000" + "001");
		assertEquals(H263Frame.FRAMETYPE_INTER, H263Utils.decodeH263Header(inter, 0, inter.length).frameType);
	}

	@Test
	public void rejectsDataWithoutPictureStartCode()
	{
		// The one bit comes a place early, after fifteen zeros, so the first 22 bits do not match
		// the start code.
		byte[] data = bits("0000000000000001100000" + "00000000" + "10000" + "010" + "0");
		assertNull(H263Utils.decodeH263Header(data, 0, data.length));
	}
}
