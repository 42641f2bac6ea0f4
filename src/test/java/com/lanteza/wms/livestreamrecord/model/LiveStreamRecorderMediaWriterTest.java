/*
 * Checks that the live stream recorder, writing through the FLV media writer, starts its file at
 * the first video key frame. stream() builds a clientless live stream in a new temporary storage
 * directory and gives it audio and video codec config packets. recorder() returns a recorder that
 * reads its play packets from a list the test owns. Each test starts recording, sleeps while the
 * recorder works through the list, stops, and compares the written file with the tag summary from
 * LiveStreamRecorderFLVTest.tags.
 */
package com.lanteza.wms.livestreamrecord.model;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.mediawriter.flv.MediaWriterFLV;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaWriterItem;
import com.lanteza.wms.stream.live.MediaStreamLive;
import com.lanteza.wms.stream.live.MediaStreamLivePlay;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.VHost;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

public class LiveStreamRecorderMediaWriterTest
{
	@Test
	public void recordsALiveStreamThroughTheFlvMediaWriterFromTheFirstKeyFrame() throws Exception
	{
		// The packets in time order are an inter frame (0x27) at 960, a key frame (0x17) at 1000,
		// audio at 1010 and an inter frame at 1040. The frame at 960 comes before any key frame
		// and is not in the file. Later times count from the key frame, so 1010 is written at 10
		// and 1040 at 40.
		final List<AMFPacket> playPackets = new ArrayList<AMFPacket>();
		playPackets.add(LiveStreamRecorderFLVTest.packet(9, 960, 1, 0x27, 0x01, 0, 0, 0, 9));
		playPackets.add(LiveStreamRecorderFLVTest.packet(9, 1000, 2, 0x17, 0x01, 0, 0, 0, 7));
		playPackets.add(LiveStreamRecorderFLVTest.packet(8, 1010, 3, 0xAF, 0x01, 0x21, 0x22));
		playPackets.add(LiveStreamRecorderFLVTest.packet(9, 1040, 4, 0x27, 0x01, 0, 0, 0, 8));
		IMediaStream stream = stream();
		LiveStreamRecorderMediaWriter recorder = recorder(playPackets);
		recorder.startRecording(stream, false);
		// startRecording returns before the packets are written, so the test waits before it stops
		// the recorder.
		Thread.sleep(300);
		recorder.stopRecording();

		File file = stream.getStreamFileForWrite();
		assertEquals("flags5 18@0 8@0 9@0:23/0 9@0:23/1 8@10:175/0 8@10:175/1 9@40:39/1 ", LiveStreamRecorderFLVTest.tags(file));
	}

	@Test
	public void writesTheFileHeadersWhenTheKeyFrameComesAfterTheFirstCycle() throws Exception
	{
		// A CopyOnWriteArrayList is used because the test adds a packet while the recorder may be
		// walking the list on another thread, and an ArrayList could then throw
		// ConcurrentModificationException.
		List<AMFPacket> playPackets = new CopyOnWriteArrayList<AMFPacket>();
		playPackets.add(LiveStreamRecorderFLVTest.packet(9, 960, 1, 0x27, 0x01, 0, 0, 0, 9));
		IMediaStream stream = stream();
		LiveStreamRecorderMediaWriter recorder = recorder(playPackets);
		recorder.startRecording(stream, false);
		// The first wait lets the recorder see a list that holds only the inter frame at 960. The
		// key frame is added after that.
		Thread.sleep(150);
		playPackets.add(LiveStreamRecorderFLVTest.packet(9, 1000, 2, 0x17, 0x01, 0, 0, 0, 7));
		Thread.sleep(150);
		recorder.stopRecording();

		// The headers are still written once the late key frame arrives, and the key frame is at
		// 0. The earlier inter frame is dropped.
		assertEquals("flags5 18@0 8@0 9@0:23/0 9@0:23/1 ", LiveStreamRecorderFLVTest.tags(stream.getStreamFileForWrite()));
	}

	/**
	 * Builds the stream named cam1 with extension flv in application live, instance _definst_.
	 * Each call stores its file in a new temporary directory.
	 */
	private static IMediaStream stream() throws Exception
	{
		VHost vhost = LiveStreamRecorderFLVTest.vhost();
		// the stream types and media writers files are read under hidden names, so their entries are put in as the files give them
		vhost.getStreamTypes().getStreamDefs().put("live", new StreamItem("live", MediaStreamLive.class.getName(), MediaStreamLivePlay.class.getName()));
		vhost.getMediaWriters().getMediaWriterDefs().put("flv", new MediaWriterItem("flv", MediaWriterFLV.class.getName()));
		IApplicationInstance appInstance = new Application("live", vhost).getAppInstance("_definst_");
		appInstance.setStreamStorageDir(Files.createTempDirectory("content").toString());
		IMediaStream stream = appInstance.getStreams().getStreamClientless(1, "live");
		stream.setName("cam1");
		stream.setExt("flv");
		// The second byte 0x00 marks these as FLV sequence headers, unlike the 0x01 media packets
		// in the tests. They sit at time 0 so that they can be written ahead of the media.
		stream.addAudioCodecConfigPacket(0, LiveStreamRecorderFLVTest.packet(8, 0, 0, 0xAF, 0x00, 0x12, 0x10));
		stream.addVideoCodecConfigPacket(0, LiveStreamRecorderFLVTest.packet(9, 0, 0, 0x17, 0x00, 0, 0, 0, 1));
		return stream;
	}

	// the live receiver fills a stream's play packets only under a licence, so the recorder is handed them here
	private static LiveStreamRecorderMediaWriter recorder(final List<AMFPacket> playPackets)
	{
		// The override makes the recorder read the test's own list, including packets that are
		// added after recording starts.
		LiveStreamRecorderMediaWriter recorder = new LiveStreamRecorderMediaWriter()
		{
			@Override
			protected List<AMFPacket> getPlayPackets()
			{
				return playPackets;
			}
		};
		// The type "flv" must match the key that stream() puts into the media writer definitions.
		recorder.setMediaWriterType("flv");
		return recorder;
	}
}
