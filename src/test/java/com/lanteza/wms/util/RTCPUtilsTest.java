/*
 * Checks, byte by byte, the RTCP sender report that RTCPUtils.createSenderReport writes for a
 * track.
 */
package com.lanteza.wms.util;

import static org.junit.Assert.*;

import org.junit.Test;

import com.lanteza.wms.rtp.model.RTPTrack;

public class RTCPUtilsTest
{
	@Test
	public void createSenderReportWritesHeaderAndFields()
	{
		RTPTrack track = new RTPTrack("1");
		track.setSSRC(0x01020304L);
		byte[] sr = RTCPUtils.createSenderReport(track, 0x1112131415161718L, 0x21222324L, 5, 6);
		// 0x80 then type 200, and a length of 6, which is 28 bytes / 4 − 1. Next come the SSRC,
		// the 64-bit and 32-bit values, and then 5 and 6 as big-endian words.
		assertArrayEquals(new byte[] {(byte)0x80, (byte)200, 0, 6, 1, 2, 3, 4, 0x11, 0x12, 0x13, 0x14, 0x15, 0x16, 0x17, 0x18,
			0x21, 0x22, 0x23, 0x24, 0, 0, 0, 5, 0, 0, 0, 6}, sr);
	}
}
