/*
 * Tests FLVUtils on packets and files built in place. It covers reading the video and audio tag
 * header bytes, reading onMetaData and changing onCuePoint times, interleaving audio and video by
 * timecode, and writing an FLV file whose last timecode, header flags and duration are read back
 * from disk. A TemporaryFolder rule gives each test a fresh directory that JUnit removes
 * afterwards.
 */
package com.lanteza.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FLVUtilsTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Builds a packet of the given type with source 1 and a size equal to the payload, then fills
	 * it completely so that no bytes are missing.
	 */
	private static AMFPacket packet(int type, byte[] data)
	{
		AMFPacket packet = new AMFPacket(type, 1, data.length);
		packet.addData(data, 0, data.length);
		return packet;
	}

	@Test
	public void readsVideoPayloadHeader()
	{
		// 0x17 puts frame type 1 (key frame) in the high nibble and codec id 7 in the low nibble.
		// Byte 1 is AVC packet type 1, and bytes 2 to 4 hold 0xffffd8, which as a signed 24-bit
		// value is 0xffffd8 - 0x1000000 = -40.
		AMFPacket key = packet(9, new byte[] {0x17, 1, (byte)0xff, (byte)0xff, (byte)0xd8});
		assertTrue(FLVUtils.isVideoKeyFrame(key));
		assertFalse(FLVUtils.isVideoCodecConfig(key));
		assertEquals(-40, FLVUtils.getVideoTimecodeOffset(key));
		// AVC packet type 0 marks the sequence header, which counts as codec config.
		assertTrue(FLVUtils.isVideoCodecConfig(packet(9, new byte[] {0x17, 0, 0, 0, 0})));
		// Codec id 2 in the low nibble of 0x22 gives an offset of 0, though the last three bytes
		// would read as 9.
		assertEquals(0, FLVUtils.getVideoTimecodeOffset(packet(9, new byte[] {0x22, 1, 0, 0, 9})));
		// 0xaf has sound format 10 in the high nibble, and a second byte of 0 marks the AAC
		// sequence header.
		assertTrue(FLVUtils.isAudioCodecConfig(packet(8, new byte[] {(byte)0xaf, 0})));
		// The codec comes from the high nibble of the audio byte, 2 here.
		assertEquals(FLVUtils.AUDIOCODINGFORMAT_MP3, FLVUtils.getAudioCodec(0x2f));
	}

	@Test
	public void readsMetadataAndUpdatesCuePoints()
	{
		AMFDataObj obj = new AMFDataObj();
		obj.put("videodatarate", 800.0);
		obj.put("framerate", 25.0);
		AMFDataList list = new AMFDataList();
		list.add("@setDataFrame");
		list.add("onMetaData");
		list.add(obj);
		// Type 18 is a data message, and the "@setDataFrame" prefix comes before the "onMetaData"
		// name.
		AMFPacket metadata = packet(18, list.serialize());
		assertTrue(FLVUtils.isOnMetadataPacket(metadata));
		assertEquals(800.0, FLVUtils.getOnMetadataData(metadata).videodatarate, 0);
		assertEquals(25.0, FLVUtils.getOnMetadataData(metadata).framerate, 0);
		// A packet that holds no onCuePoint comes back as the same object.
		assertSame(metadata, FLVUtils.updateOnCuePointTimecode(metadata, 5000));

		AMFDataObj cue = new AMFDataObj();
		cue.put("time", 1.0);
		AMFDataList cueList = new AMFDataList();
		cueList.add("onCuePoint");
		cueList.add(cue);
		// The 2500 timecode replaces the cue's time of 1.0 and is stored in seconds, as 2.5.
		AMFPacket updated = FLVUtils.updateOnCuePointTimecode(packet(18, cueList.serialize()), 2500);
		assertEquals(2.5, new AMFDataList(updated.getData()).getObject(1).getDouble("time"), 0);
	}

	@Test
	public void interleavesByTimecodeAndRemembersLast()
	{
		List<ByteBuffer> audio = Arrays.asList(ByteBuffer.wrap(new byte[] {(byte)0xaf, 1}), ByteBuffer.wrap(new byte[] {(byte)0xaf, 1}));
		List<ByteBuffer> video = Arrays.asList(ByteBuffer.wrap(new byte[] {0x17, 1}));
		long[] last = new long[3];
		// Audio timecodes are 0 and 40 and video is 20, so the merged order is audio 0, video 20,
		// audio 40. The last array ends with the final audio timecode in slot 0 and the final
		// video timecode in slot 1.
		List<AMFPacket> packets = FLVUtils.interleavePackets(audio, video, null, Arrays.asList(0L, 40L), Arrays.asList(20L), null, null, last);
		assertEquals(3, packets.size());
		assertEquals(8, packets.get(0).getType());
		assertEquals(9, packets.get(1).getType());
		assertEquals(40, packets.get(2).getAbsTimecode());
		assertEquals(40, last[0]);
		assertEquals(20, last[1]);
	}

	@Test
	public void writesFileWithDurationAndFlags() throws Exception
	{
		File file = folder.newFile("a.flv");
		try (FileOutputStream fos = new FileOutputStream(file))
		{
			FLVUtils.writeHeader(fos, 0.0, null);
			// 0x1234567 does not fit in 24 bits, so reading it back whole also depends on the
			// tag's extended timestamp byte.
			FLVUtils.writeChunk(fos, ByteBuffer.wrap(new byte[] {0x17, 1, 0, 0, 0}), 5, 0x1234567L, (byte)9);
		}
		assertEquals(0x1234567L, FLVUtils.getLastTC(file));
		// The flags byte is rewritten in the existing file; 0x01 is the video flag of the FLV
		// header.
		FLVUtils.writeHeaderFlags(file, (byte)0x01);
		assertEquals(0x01, FLVUtils.getHeaderFlags(file));
		FLVUtils.writeDuration(file, 12.5);

		// the value after the key "duration" and the number marker
		byte[] bytes = Files.readAllBytes(file.toPath());
		// ISO-8859-1 maps each byte to one char, so string indexes equal byte offsets.
		String text = new String(bytes, "ISO-8859-1");
		int pos = text.indexOf("duration") + "duration".length() + 1;
		assertEquals(12.5, ByteBuffer.wrap(bytes, pos, 8).getDouble(), 0);
	}
}
