/*
 * Records a live stream with LiveStreamRecorderFLV into a temporary file and reads the FLV back as
 * a compact text of its tags. One test checks that recording starts at the first key frame, with
 * codec configs, metadata and rebased timecodes. The other checks that unpublish closes the file
 * and a republish appends to it. Play packets come from a list the recorder is handed, and short
 * sleeps let the recording take each packet before the next step.
 */
package com.lanteza.wms.livestreamrecord.model;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.live.MediaStreamLive;
import com.lanteza.wms.stream.live.MediaStreamLivePlay;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.VHost;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

public class LiveStreamRecorderFLVTest
{
	/**
	 * Fills the body from ints cut to bytes and sets the absolute timecode and sequence number.
	 */
	static AMFPacket packet(int type, long timecode, long seq, int... bytes)
	{
		AMFPacket packet = new AMFPacket(type, 1, bytes.length);
		for (int i = 0; i < bytes.length; i++)
			packet.getData()[i] = (byte)bytes[i];
		packet.setAbsTimecode(timecode);
		packet.setSeq(seq);
		return packet;
	}

	// the live receiver fills a stream's play packets only under a licence, so the recorder is handed them here
	private static LiveStreamRecorderFLV recorder(final List<AMFPacket> playPackets)
	{
		return new LiveStreamRecorderFLV()
		{
			@Override
			protected List<AMFPacket> getPlayPackets()
			{
				return playPackets;
			}
		};
	}

	@Test
	public void recordsAnAACAndH264StreamAsFLVTagsFromTheFirstKeyFrame() throws Exception
	{
		IMediaStream stream = liveStream();
		// Registers an audio config (0xAF 0x00) and a video config (0x17 0x00) on the stream.
		// These must appear at the start of the file.
		stream.addAudioCodecConfigPacket(0, packet(8, 0, 0, 0xAF, 0x00, 0x12, 0x10));
		stream.addVideoCodecConfigPacket(0, packet(9, 0, 0, 0x17, 0x00, 0, 0, 0, 1));

		List<AMFPacket> playPackets = new ArrayList<AMFPacket>();
		playPackets.add(packet(9, 960, 1, 0x27, 0x01, 0, 0, 0, 9));   // inter frame before the key frame: not recorded
		playPackets.add(packet(9, 1000, 2, 0x17, 0x01, 0, 0, 0, 7));
		playPackets.add(packet(8, 1010, 3, 0xAF, 0x01, 0x21, 0x22));
		playPackets.add(packet(9, 1040, 4, 0x27, 0x01, 0, 0, 0, 8));
		playPackets.add(packet(8, 1033, 5, 0xAF, 0x01, 0x23, 0x24));

		File file = new File(Files.createTempDirectory("flvrec").toFile(), "cam1.flv");
		LiveStreamRecorderFLV recorder = recorder(playPackets);
		recorder.startRecording(stream, file.getPath(), false);
		Thread.sleep(300);
		recorder.stopRecording();

		// Flags 5 means audio and video, and tag 18 is the script tag. Timecodes rebase to the key
		// frame at 1000, so audio at 1010 lands at 10. The audio config is written at that time
		// too, just before its first frame.
		assertEquals("flags5 18@0 9@0:23/0 9@0:23/1 8@10:175/0 8@10:175/1 9@40:39/1 8@33:175/1 ", tags(file));
	}

	@Test
	public void unpublishClosesTheFileAndARepublishAppendsAfterItsLastTimecode() throws Exception
	{
		IMediaStream stream = liveStream();
		// The list changes while the recording runs, so a copy-on-write list lets it be read while
		// packets are added.
		List<AMFPacket> playPackets = new CopyOnWriteArrayList<AMFPacket>();
		File file = new File(Files.createTempDirectory("flvrec").toFile(), "cam1.flv");
		LiveStreamRecorderFLV recorder = recorder(playPackets);
		// Turning off the key frame start lets this audio-only stream record from its first
		// packet.
		recorder.setStartOnKeyFrame(false);
		recorder.startRecording(stream, file.getPath(), false);
		playPackets.add(packet(8, 500, 1, 0x2F, 1));
		Thread.sleep(150);
		playPackets.add(packet(8, 540, 2, 0x2F, 2));
		Thread.sleep(150);
		stream.notifyActionUnPublish("cam1", false, false);
		String closed = tags(file);

		// Clearing the list keeps the packets already written from being taken again after the
		// republish.
		playPackets.clear();
		stream.notifyActionPublish("cam1", false, false);
		playPackets.add(packet(8, 100, 1, 0x2F, 3));
		Thread.sleep(150);
		playPackets.add(packet(8, 120, 2, 0x2F, 4));
		Thread.sleep(150);
		recorder.stopRecording();

		assertEquals("flags4 18@0 8@0:47/1 8@40:47/2 ", closed);
		// No new header or script tag appears. The republished timecodes 100 and 120 shift to 40
		// and 60, continuing from the last written timecode of 40.
		assertEquals(closed + "8@40:47/3 8@60:47/4 ", tags(file));
	}

	private static IMediaStream liveStream() throws Exception
	{
		VHost vhost = vhost();
		// Maps the "live" stream type to the live stream classes, so getStreamClientless can
		// create a live stream.
		vhost.getStreamTypes().getStreamDefs().put("live", new StreamItem("live", MediaStreamLive.class.getName(), MediaStreamLivePlay.class.getName()));
		IApplicationInstance appInstance = new Application("live", vhost).getAppInstance("_definst_");
		IMediaStream stream = appInstance.getStreams().getStreamClientless(1, "live");
		stream.setName("cam1");
		return stream;
	}

	// the header flags, then each tag as type@timecode:first/second payload byte, after checking the header and the tag sizes
	static String tags(File file) throws Exception
	{
		DataInputStream in = new DataInputStream(new FileInputStream(file));
		// 13 bytes: the 9-byte FLV header plus the 4-byte zero size of the tag before the first
		// one.
		byte[] header = new byte[13];
		in.readFully(header);
		assertEquals("FLV", new String(header, 0, 3, "ISO-8859-1"));
		StringBuilder tags = new StringBuilder("flags" + header[4] + " ");
		while (in.available() > 0)
		{
			int type = in.readUnsignedByte();
			int size = in.readUnsignedShort() << 8 | in.readUnsignedByte();
			// Reads only the 24-bit timestamp. The extension byte and the 3-byte stream id are
			// then skipped together.
			int timecode = in.readUnsignedShort() << 8 | in.readUnsignedByte();
			in.skipBytes(4);
			byte[] body = new byte[size];
			in.readFully(body);
			// Each tag must end with a back pointer of 11 header bytes plus its body size.
			assertEquals(11 + size, in.readInt());
			tags.append(type).append('@').append(timecode).append(type == 18 || size < 2 ? "" : ":" + (body[0] & 0xff) + "/" + body[1]).append(' ');
		}
		in.close();
		return tags.toString();
	}

	// a vhost whose home is a temporary folder, where the application makes its folders
	static VHost vhost() throws Exception
	{
		// Builds a fresh temporary folder per call, with a trailing separator, so each test's
		// application folders stay apart.
		final String home = Files.createTempDirectory("vhost").toString() + File.separator;
		return new VHost("_defaultVHost_")
		{
			@Override
			public String getHomePath()
			{
				return home;
			}
		};
	}
}
