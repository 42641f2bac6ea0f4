/*
 * Packetizes five AAC frames with RTPPacketizerMPEG4AAC, using helpers from the H.264 packetizer
 * test to build the track and the packetizer and to split the output into RTP packets. The
 * describe step reads the codec config to set the 44100 Hz clock. Frames then go out four to a
 * packet with RFC 3640 AU headers, and flushPackets sends the frame left over. RTP timestamps
 * count samples of that clock.
 */
package com.lanteza.wms.rtp.packetizer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class RTPPacketizerMPEG4AACTest
{
	static AMFPacket aac(long timecode, int type, byte[] payload)
	{
		// Type 8 is audio; byte 0 is the FLV audio tag header and byte 1 the AAC packet type, 0
		// for the codec config and 1 for a frame.
		AMFPacket packet = new AMFPacket(8, 0, 2 + payload.length);
		packet.getData()[0] = (byte)0xaf;
		packet.getData()[1] = (byte)type;
		System.arraycopy(payload, 0, packet.getData(), 2, payload.length);
		packet.setAbsTimecode(timecode);
		return packet;
	}

	@Test
	public void framesGoOutInGroupsWithAUHeadersAtSampleTime()
	{
		RTPSession session = new RTPSession("1");
		RTPTrack track = RTPPacketizerRFC3984H264Test.track(session);
		IRTPPacketizer packetizer = RTPPacketizerRFC3984H264Test.packetizer(session, 8, 10, RTPPacketizerMPEG4AAC.class);

		// AAC LC, 44100 Hz, stereo: the describe step takes the clock rate from the codec config
		RTPDescribeInfo describeInfo = packetizer.getDescribeInfo(track, null, null, aac(0, 0, new byte[] {0x12, 0x10}), 0, -1);
		assertEquals(44100, describeInfo.getTimescale());
		track.setTimescale(describeInfo.getTimescale());

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < 5; i++)
		{
			// Each AAC frame covers 1024 samples, about 23.22 ms at 44100 Hz; rounding gives 1000,
			// 1023, 1046, 1070 and 1093 ms.
			long timecode = Math.round(1000 + i * 1024 * 1000.0 / 44100);
			packetizer.handleAMFPacket(out, null, track, aac(timecode, 1, new byte[] {(byte)i, (byte)i, (byte)i}), timecode);
		}
		packetizer.flushPackets(out, null, track);

		// four AUs (the group size), then the last: AU-headers-length in bits, 13 bit sizes, then the frames
		List<byte[]> sent = RTPPacketizerRFC3984H264Test.packets(out.toByteArray(), 0);
		assertEquals(2, sent.size());
		// Marker bit set and payload type 96 in the second header byte.
		assertEquals(0x80 | 96, sent.get(0)[1] & 0xff);
		// The first frame at 1000 ms is 44100 ticks of the 44100 Hz clock.
		assertEquals(44100L, BufferUtils.byteArrayToLong(sent.get(0), 4, 4));
		// 0x0040 is 64 bits of AU headers, four of 16 bits; each 0x0018 is size 3 in the upper 13
		// bits and index 0 in the lower 3, followed by frames 0 to 3 of three bytes each.
		assertArrayEquals(new byte[] {0, 64, 0, 24, 0, 24, 0, 24, 0, 24, 0, 0, 0, 1, 1, 1, 2, 2, 2, 3, 3, 3},
			Arrays.copyOfRange(sent.get(0), 12, sent.get(0).length));
		// Four frames of 1024 samples after the first.
		assertEquals(44100L + 4 * 1024, BufferUtils.byteArrayToLong(sent.get(1), 4, 4));
		// One 16-bit header, then frame 4.
		assertArrayEquals(new byte[] {0, 16, 0, 24, 4, 4, 4}, Arrays.copyOfRange(sent.get(1), 12, sent.get(1).length));
	}
}
