package com.lanteza.wms.mediacaster.shoutcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.live.MediaStreamLive;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.VHost;

import java.io.ByteArrayOutputStream;
import org.apache.mina.common.ByteBuffer;
import java.util.Arrays;

import org.junit.Test;

public class ShoutCastReceiverTest
{
	// MPEG-1 layer III, 128 kbit/s, 44100 Hz, joint stereo: 417 byte frames of 1152 samples
	static byte[] mp3Frame(int n)
	{
		byte[] frame = new byte[417];
		frame[0] = (byte)0xFF; frame[1] = (byte)0xFB; frame[2] = (byte)0x90; frame[3] = (byte)0x40;
		frame[4] = (byte)n;
		return frame;
	}

	@Test
	public void icyStreamIsSplitIntoMP3FramesForTheStream() throws Exception
	{
		VHost vhost = new VHost("_defaultVHost_");
		vhost.getStreamTypes().getStreamDefs().put("live", new StreamItem("live", MediaStreamLive.class.getName(), null));
		IApplicationInstance appInstance = new Application("live", vhost).getAppInstance("_definst_");
		ShoutCastReceiver receiver = new ShoutCastReceiver();
		receiver.init(new MediaCasterStreamItem(1), new MediaCasterItem("shoutcast", "live", ShoutCastReceiver.class.getName()), appInstance, "radio.stream", "mp3");
		IMediaStream stream = receiver.getStream();

		ByteArrayOutputStream icy = new ByteArrayOutputStream();
		// the header text is read in a hidden character encoding (blank), so its fields are not parsed; the audio is
		icy.write("ICY 200 OK\r\nicy-name:test\r\n\r\n".getBytes());
		for (int i = 0; i < 40; i++)
			icy.write(mp3Frame(i));
		byte[] bytes = icy.toByteArray();
		receiver.onData(ByteBuffer.wrap(Arrays.copyOfRange(bytes, 0, 4000)));
		assertEquals("frames wait for a full sync block", 0, stream.getAudioSize());
		receiver.onData(ByteBuffer.wrap(Arrays.copyOfRange(bytes, 4000, bytes.length)));

		// each whole frame is handed to the stream as codec byte, frame header and body
		assertEquals(1 + 4 + 413, stream.getAudioSize());
		// the live stream takes packets only under a valid licence, which refuses here
		assertTrue(((MediaStreamLive) stream).getPlayPackets().isEmpty());
	}
}
