/*
 * Checks that MPEG-2 video split into frames starts a new frame at a sequence header that comes
 * before a picture, not at the picture itself.
 */
package com.lanteza.wms.media.mpeg2;

import static org.junit.Assert.assertEquals;

import com.lanteza.util.PacketFragment;
import com.lanteza.wms.rtp.depacketizer.RTPPacket;

import java.util.List;

import org.junit.Test;

public class MPEG2UtilsTest
{
	@Test
	public void sequenceHeaderBeforeSecondPictureStartsItsFrame()
	{
		byte[] seq = {0, 0, 1, (byte)0xb3, 0x14, 0x00, (byte)0xf0, 0x13};
		byte[] pic = {0, 0, 1, 0x00, 0x00, 0x0f, (byte)0xff, (byte)0xf8, 0x11, 0x22, 0x33};
		// Each sequence header plus picture is 8 + 11 = 19 bytes, and the two copies are placed at
		// 0 and 19.
		byte[] data = new byte[2 * (seq.length + pic.length)];
		for (int n = 0; n < 2; n++)
		{
			System.arraycopy(seq, 0, data, n * 19, seq.length);
			System.arraycopy(pic, 0, data, n * 19 + seq.length, pic.length);
		}
		RTPPacket packet = new RTPPacket();
		packet.addFragment(new PacketFragment(data, 0, data.length));

		// The second frame starts at its sequence header at 19, giving 19 + 19. Splitting at the
		// second picture start, at 27, would give 27 and 11 instead.
		List<RTPPacket> frames = MPEG2Utils.formatPacket(packet, 0);

		assertEquals(2, frames.size());
		assertEquals(19, frames.get(0).getSize());
		assertEquals(19, frames.get(1).getSize());
	}
}
