package com.lanteza.wms.rtp.depacketizer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class RTPDePacketizerScreenCodecTest
{
	// one packet: RTP header, payload header (0x40 first, 0x20 last), one byte of frame data
	static void send(IRTPDePacketizer depacketizer, RTPTrack track, int seq, int flags, int data)
	{
		byte[] packet = {(byte)0x80, 0, 0, (byte)seq, 0, 0, 0, (byte)seq, 0, 0, 0, 1, (byte)flags, 0, (byte)data};
		depacketizer.handleRTPPacket(null, track, packet, 0, packet.length);
	}

	@Test
	public void aFrameAfterAGapDropsThePartialFrameBeforeIt()
	{
		final List<byte[]> videoData = new ArrayList<byte[]>();
		final IMediaStream stream = (IMediaStream)Proxy.newProxyInstance(IMediaStream.class.getClassLoader(), new Class<?>[] {IMediaStream.class}, (proxy, method, args) -> {
			if (method.getName().equals("addVideoData"))
				videoData.add(Arrays.copyOfRange((byte[])args[0], (Integer)args[1], (Integer)args[1] + (Integer)args[2]));
			return method.getReturnType() == boolean.class ? false : null;
		});
		RTPStream rtpStream = new RTPStream(null, "cam") {
			public IMediaStream getStream()
			{
				return stream;
			}
		};
		rtpStream.setAVSyncMethod(RTPStream.AVSYNCMETHODS_RTPTIMECODE);
		RTPTrack track = new RTPTrack("trackID=1");
		track.setStream(rtpStream);
		track.setTimescale(90000);
		RTPDePacketizerScreenCodec depacketizer = new RTPDePacketizerScreenCodec();

		send(depacketizer, track, 1, 0x40, 'A');	// first packet of a frame whose rest is lost
		send(depacketizer, track, 3, 0x60, 'B');	// a whole frame right after the gap
		// the frame's header, then its one byte alone
		assertEquals(2, videoData.size());
		assertArrayEquals(new byte[] {'B'}, videoData.get(1));
	}
}
