/*
 * Feeds one RTP packet, timestamped one second in, to each depacketizer that implements
 * IRTPTimecodeProvider and checks that getAdjTimecode then reports 1000 ms for the track. The
 * track's stream uses RTP timecode sync, so no sender report is needed. A separate test checks
 * that the MPEG-4 LATM depacketizer, with no stream config, sets an AAC config from the track's
 * timescale and channel count.
 */
package com.lanteza.wms.rtp.depacketizer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;

import org.junit.Test;

public class RTPDePacketizerTimecodeProviderTest
{
	static RTPTrack track(int timescale, int channels)
	{
		RTPStream stream = new RTPStream(null, "cam");
		stream.setAVSyncMethod(RTPStream.AVSYNCMETHODS_RTPTIMECODE); // synced at once: RTP time 0 is 0 ms
		RTPTrack track = new RTPTrack("trackID=1");
		track.setStream(stream);
		track.setTimescale(timescale);
		track.setChannelCount(channels);
		return track;
	}

	// one RTP packet one second into the stream: timestamp = timescale
	static void send(IRTPDePacketizer depacketizer, RTPTrack track, int payloadLength)
	{
		// A 12-byte RTP header followed by a zeroed payload.
		byte[] packet = new byte[12 + payloadLength];
		// Version 2, with no padding, extension or CSRCs.
		packet[0] = (byte)0x80;
		packet[3] = 1;
		// Bytes 4 to 7 hold the timestamp; only the low three bytes are set, so timescales up to
		// 0xffffff fit, and 90000 is 0x015f90.
		packet[5] = (byte)(track.getTimescale() >> 16);
		packet[6] = (byte)(track.getTimescale() >> 8);
		packet[7] = (byte)track.getTimescale();
		depacketizer.handleRTPPacket(null, track, packet, 0, packet.length);
	}

	static void assertProvidesOneSecond(IRTPTimecodeProvider provider, int timescale)
	{
		RTPTrack track = track(timescale, 1);
		send((IRTPDePacketizer)provider, track, 8);
		// With the timestamp equal to the timescale, for example 8000 ticks at 8000 Hz, the
		// adjusted timecode is 1000 ms.
		assertEquals(provider.getClass().getSimpleName(), 1000L, provider.getAdjTimecode(track));
	}

	@Test
	public void audioDepacketizersProvideTheTimecodeOfTheLastPacket()
	{
		assertProvidesOneSecond(new RTPDePacketizerG711ALaw(), 8000);
		assertProvidesOneSecond(new RTPDePacketizerSpeex(), 16000);
		assertProvidesOneSecond(new RTPDePacketizerADPCM(), 8000);
		// The MPEG audio depacketizer runs on a 90000 Hz clock, like the video ones.
		assertProvidesOneSecond(new RTPDePacketizerRFC2250MP3(), 90000);
	}

	@Test
	public void videoDepacketizersProvideTheTimecodeOfTheLastPacket()
	{
		assertProvidesOneSecond(new RTPDePacketizerRFC2190H263(), 90000);
		assertProvidesOneSecond(new RTPDePacketizerRFC3106MPEG4(), 90000);
		assertProvidesOneSecond(new RTPDePacketizerRFC2250MPEG2(), 90000);
		assertProvidesOneSecond(new RTPDePacketizerScreenCodec(), 90000);
		assertProvidesOneSecond(new RTPDePacketizerSorensonVideo3(), 90000);
	}

	@Test
	public void latmWithoutStreamConfigGetsAnAACConfigOfTheTrack()
	{
		RTPTrack track = track(44100, 2);
		// With no config in the stream, the depacketizer builds an AudioSpecificConfig from the
		// track: 00010 (type 2), 0100 (index 4), 0010 (2 channels) and three zero bits, which make
		// 0x12 0x10.
		send(new RTPDePacketizerMPEG4LATM(), track, 8);
		// AAC LC, 44100 Hz (index 4), 2 channels
		assertArrayEquals(new byte[] {0x12, 0x10}, track.getCodecConfig());
	}
}
