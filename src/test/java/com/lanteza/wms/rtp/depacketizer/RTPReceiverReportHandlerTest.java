/*
 * Feeds RTP packets across the 16-bit sequence wrap to RTPReceiverReportHandler and reads back the
 * RTCP report block it fills in. It checks the SSRC, the loss fraction and count, the extended
 * highest sequence number, and the value passed as the third argument.
 */
package com.lanteza.wms.rtp.depacketizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RTPReceiverReportHandlerTest
{
	private static byte[] rtp(int seq)
	{
		// A 12-byte header: version 2, a big-endian sequence number in bytes 2 and 3, and SSRC 7.
		byte[] packet = new byte[12];
		packet[0] = (byte)0x80;
		packet[2] = (byte)(seq >> 8);
		packet[3] = (byte)seq;
		packet[11] = 7;
		return packet;
	}

	/**
	 * Reads an unsigned big-endian 32-bit word, the layout of RTCP fields.
	 */
	private static long word(byte[] buf, int off)
	{
		return ((buf[off] & 0xFFL) << 24) | ((buf[off + 1] & 0xFFL) << 16) | ((buf[off + 2] & 0xFFL) << 8) | (buf[off + 3] & 0xFFL);
	}

	@Test
	public void reportsLossAndTheExtendedSequenceAcrossAWrap()
	{
		RTPReceiverReportHandler handler = new RTPReceiverReportHandler();
		byte[] report = new byte[32];
		// Returns false before any packet has been seen.
		assertFalse(handler.fillInRTCP(report, 8, -1));

		// 65534, 65535, (0 lost), 1
		for (int seq : new int[] {65534, 65535, 1})
			handler.handleRTPPacket(null, null, rtp(seq), 0, 12);

		assertTrue(handler.fillInRTCP(report, 8, 0x1234L));
		assertEquals(7, word(report, 8));
		// One wrap: cycle count 1 in the high 16 bits and highest sequence 1 in the low 16 bits.
		assertEquals(0x10001L, word(report, 16));
		// 4 expected, 3 received: fraction lost 64/256, one lost in all
		assertEquals(0x40000001L, word(report, 12));
		// The third argument lands at offset 16 of the block, the last-SR field of an RFC 3550
		// report block.
		assertEquals(0x1234L, word(report, 24));
	}
}
