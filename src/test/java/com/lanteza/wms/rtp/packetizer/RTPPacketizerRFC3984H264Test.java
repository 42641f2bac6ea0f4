/*
 * Checks that the H.264 packetizer turns FLV-style AVC access units into RTP packets on an
 * interleaved stream, and that the matching depacketizer rebuilds an avcC codec config from them.
 * accessUnit builds the AMF video packet, track sets up an interleaved track with RTP on channel 0
 * and RTCP on channel 1, and packets splits the written bytes back into the packets of one
 * channel. Each test writes into a ByteArrayOutputStream through handleAMFPacket and then inspects
 * the RTP and RTCP headers and payloads byte by byte.
 */
package com.lanteza.wms.rtp.packetizer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerItem;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerRFC3984H264;
import com.lanteza.wms.rtp.model.RTPPacketizerItem;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.vhost.VHost;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class RTPPacketizerRFC3984H264Test
{
	/**
	 * Builds an FLV AVC video body: header byte 0x17 (key frame, codec 7), packet type 1 for NAL
	 * units, and a zero 3-byte composition time, followed by each NAL unit behind a 4-byte length.
	 * For example, three 4-byte NAL units give 5 + 3 × 8 = 29 bytes.
	 */
	static AMFPacket accessUnit(long timecode, byte[]... nalus)
	{
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		body.write(new byte[] {0x17, 1, 0, 0, 0}, 0, 5);
		for (byte[] nalu : nalus)
		{
			byte[] len = new byte[4];
			BufferUtils.intToByteArray(nalu.length, len, 0, 4);
			body.write(len, 0, 4);
			body.write(nalu, 0, nalu.length);
		}
		byte[] data = body.toByteArray();
		// Type 9 is the AMF video packet type. The copy below assumes that getData returns a
		// buffer at least data.length long.
		AMFPacket packet = new AMFPacket(9, 0, data.length);
		System.arraycopy(data, 0, packet.getData(), 0, data.length);
		packet.setAbsTimecode(timecode);
		return packet;
	}

	// the packets of one channel of an interleaved ($ channel length) stream
	static List<byte[]> packets(byte[] out, int channel)
	{
		List<byte[]> list = new ArrayList<byte[]>();
		// Each interleaved frame is '$', a channel byte and a 2-byte length, followed by that many
		// bytes. The position advances by 4 + len, so frames of other channels are stepped over,
		// and a broken frame makes the '$' assertion fail.
		for (int pos = 0; pos < out.length; )
		{
			assertEquals('$', out[pos]);
			int len = BufferUtils.byteArrayToInt(out, pos + 2, 2);
			if (out[pos + 1] == channel)
				list.add(Arrays.copyOfRange(out, pos + 4, pos + 4 + len));
			pos += 4 + len;
		}
		return list;
	}

	/**
	 * Channels 0 and 1 here are the ones that packets() is later asked for. A 90000 timescale
	 * makes RTP timestamps count in 90 kHz units.
	 */
	static RTPTrack track(RTPSession session)
	{
		RTPStream stream = new RTPStream(null, "cam");
		stream.setSession(session);
		RTPTrack track = new RTPTrack("trackID=1");
		track.setStream(stream);
		track.setTimescale(90000);
		track.setInterleaved(true);
		track.setRTPOutPortNum(0);
		track.setRTCPOutPortNum(1);
		return track;
	}

	// as a session's packetizer item makes it for a track of the given type and codec
	static IRTPPacketizer packetizer(RTPSession session, int type, int codec, Class<?> cls)
	{
		// Each call builds a fresh Application and VHost just to get an app instance for the
		// item's getInstance.
		return new RTPPacketizerItem(type, codec, cls.getName()).getInstance(new Application("rtp", new VHost("_defaultVHost_")).getAppInstance("_definst_"), session);
	}

	@Test
	public void accessUnitsBecomeAggregatedOrFragmentedRTPPackets()
	{
		RTPSession session = new RTPSession("1");
		RTPTrack track = track(session);
		// Type 9 and codec 7 match the packet type and codec nibble that accessUnit writes.
		IRTPPacketizer packetizer = packetizer(session, 9, 7, RTPPacketizerRFC3984H264.class);

		// SPS, PPS and a small slice: one STAP-A packet (RFC 6184 5.7.1)
		byte[] sps = {0x67, 0x42, 0x00, 0x1e};
		byte[] pps = {0x68, (byte)0xce, 0x38, (byte)0x80};
		byte[] slice = {0x65, 1, 2, 3};
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		packetizer.handleAMFPacket(out, null, track, accessUnit(1000, sps, pps, slice), 1000);
		List<byte[]> sent = packets(out.toByteArray(), 0);
		assertEquals(1, sent.size());
		byte[] stap = sent.get(0);
		// Byte 1 holds the marker bit (0x80) and payload type 97. The marker is set because the
		// STAP ends the access unit.
		assertEquals(0x80 | 97, stap[1] & 0xff);
		// Timecode 1000 ms at 90 kHz gives 1000 × 90 = 90000.
		assertEquals(90000L, BufferUtils.byteArrayToLong(stap, 4, 4));
		assertEquals(track.getSSRC(), BufferUtils.byteArrayToLong(stap, 8, 4));
		// The STAP-A header byte is 24, then each NAL unit follows with a 2-byte size (0, 4).
		assertArrayEquals(new byte[] {24, 0, 4, 0x67, 0x42, 0x00, 0x1e, 0, 4, 0x68, (byte)0xce, 0x38, (byte)0x80, 0, 4, 0x65, 1, 2, 3},
			Arrays.copyOfRange(stap, 12, stap.length));

		// a slice larger than a packet: FU-A fragments (5.8) with start and end bits, the marker on the last
		byte[] big = new byte[3000];
		big[0] = 0x65;
		for (int i = 1; i < big.length; i++)
			big[i] = (byte)i;
		out.reset();
		packetizer.handleAMFPacket(out, null, track, accessUnit(1040, big), 1040);
		sent = packets(out.toByteArray(), 0);
		// After the 12-byte RTP header and 2 FU bytes, the 3000-byte slice does not fit one packet
		// and is expected to split into exactly three fragments.
		assertEquals(3, sent.size());
		ByteArrayOutputStream nalu = new ByteArrayOutputStream();
		// FU-A drops the original NAL header byte, so the rebuilt unit starts with 0x65 before the
		// fragment payloads are appended.
		nalu.write(0x65);
		for (int i = 0; i < sent.size(); i++)
		{
			byte[] fu = sent.get(i);
			// Byte 3 is the low byte of the sequence number, which continues from the STAP:
			// fragments 0, 1 and 2 carry it +1, +2 and +3.
			assertEquals(stap[3] + 1 + i, fu[3]);
			assertEquals(i == 2, (fu[1] & 0x80) != 0);
			// The FU indicator keeps the NRI bits of 0x65 (0x60) and uses type 28.
			assertEquals(0x60 | 28, fu[12] & 0xff);
			// The FU header sets start (0x80) only on the first fragment and end (0x40) only on
			// the last, with the low five bits of 0x65, which is 5.
			assertEquals((i == 0 ? 0x80 : 0) | (i == 2 ? 0x40 : 0) | 5, fu[13] & 0xff);
			nalu.write(fu, 14, fu.length - 14);
		}
		assertArrayEquals(big, nalu.toByteArray());

		// once media went out, a sender report (RFC 3550 6.4.1) on the RTCP channel with the counts so far
		byte[] report = packets(out.toByteArray(), 1).get(0);
		// 200 is the RTCP sender report packet type.
		assertEquals(200, report[1] & 0xff);
		// The packet count at offset 20 is 1, so the report counts only the STAP and was sent
		// before the fragments.
		assertEquals(1L, BufferUtils.byteArrayToLong(report, 20, 4));
		// The octet count covers RTP payload only: 31 − 12 = 19 bytes of STAP payload.
		assertEquals(stap.length - 12L, BufferUtils.byteArrayToLong(report, 24, 4));
	}

	@Test
	public void receiverTakesTheCodecConfigFromAggregatedParameterSets()
	{
		RTPSession session = new RTPSession("1");
		RTPTrack out = track(session);
		IRTPPacketizer packetizer = packetizer(session, 9, 7, RTPPacketizerRFC3984H264.class);
		RTPTrack in = track(new RTPSession("2"));
		RTPDePacketizerRFC3984H264 depacketizer = new RTPDePacketizerRFC3984H264();
		depacketizer.init(null, new RTPDePacketizerItem("h264", RTPDePacketizerRFC3984H264.class.getName()));
		depacketizer.startup(in);

		byte[] sps = {0x67, 0x42, 0x00, 0x1e, (byte)0xda, 0x05, 0x07, (byte)0xe4};
		byte[] pps = {0x68, (byte)0xce, 0x38, (byte)0x80};
		// Sends four access units (t = 1000, 1040, 1080, 1120), each with SPS, PPS and a slice,
		// and feeds every RTP packet to the receiving track's depacketizer.
		for (long t = 1000; t <= 1120; t += 40)
		{
			ByteArrayOutputStream wire = new ByteArrayOutputStream();
			packetizer.handleAMFPacket(wire, null, out, accessUnit(t, sps, pps, new byte[] {0x65, 1, 2, 3}), t);
			for (byte[] rtp : packets(wire.toByteArray(), 0))
				depacketizer.handleRTPPacket(null, in, rtp, 0, rtp.length);
		}

		// avcC layout: version 1, then profile, compatibility and level copied from SPS bytes 1 to
		// 3, the SPS length in bytes 6 and 7, and the SPS itself from byte 8.
		byte[] avcc = in.getCodecConfig();
		assertEquals(1, avcc[0]);
		assertArrayEquals(new byte[] {0x42, 0x00, 0x1e}, Arrays.copyOfRange(avcc, 1, 4));
		assertEquals(sps.length, BufferUtils.byteArrayToInt(avcc, 6, 2));
		assertArrayEquals(sps, Arrays.copyOfRange(avcc, 8, 8 + sps.length));
	}
}
