/*
 * Checks that an hvcC record built from an H.265 frame of VPS, SPS and PPS takes its chroma format
 * from the SPS.
 */
package com.lanteza.wms.media.h265;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.rtp.depacketizer.RTPPacketCodecConfigInfo;

import org.junit.Test;

public class H265UtilsTest
{
	/**
	 * Reads two hex digits per byte. A trailing odd digit is ignored.
	 */
	private static byte[] hex(String s)
	{
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte)Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		return b;
	}

	@Test
	public void hvccFromFrameCarriesChromaFormatOfSps()
	{
		// length-prefixed VPS, SPS (64x64, 4:2:0, 8 bit) and PPS of a 30 fps encode
		byte[] frame = hex("0000001840010c01ffff01600000030090000003000003001e959409"
			+ "0000002642010101600000030090000003000003001ea0208105965654a4c2e01000003e800007530080"
			+ "000000064401c073c089");
		// Each NAL unit in the frame has a 4-byte length before it. The extracted info is then
		// built into the hvcC record.
		RTPPacketCodecConfigInfo info = H265Utils.extractCodecConfigFromFrame(frame, 0, frame.length);
		byte[] hvcc = H265Utils.codecConfigInfoToHVCC(info);

		assertEquals((byte)0xfd, hvcc[16]); // reserved bits + chroma_format_idc 1
	}
}
