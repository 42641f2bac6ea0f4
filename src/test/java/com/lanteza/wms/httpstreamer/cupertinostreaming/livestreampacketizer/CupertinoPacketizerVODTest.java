package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.CupertinoStreamingRendition;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class CupertinoPacketizerVODTest
{
	private static final int FRAMESIZE = 100;

	// MP3 frames of 26ms as a media reader hands them on: an FLV audio tag byte, then the frame
	private static List<CupertinoPacketHolder> mp3Frames(int count, boolean exact90)
	{
		List<CupertinoPacketHolder> packets = new ArrayList<CupertinoPacketHolder>();
		for (int i = 0; i < count; i++)
		{
			AMFPacket packet = new AMFPacket(8, 0, 1 + FRAMESIZE);
			byte[] data = packet.getData();
			data[0] = 0x2f;
			Arrays.fill(data, 1, data.length, (byte)(i + 1));
			long timecode = 1000 + i * 26;
			packet.setAbsTimecode(timecode);
			packets.add(new CupertinoPacketHolder(packet, exact90 ? timecode * 90 + 12 : timecode * 1000));
		}
		return packets;
	}

	private static CupertinoPacketizerVOD packetizer(boolean addTSOffset)
	{
		CupertinoPacketizerVOD packetizer = new CupertinoPacketizerVOD();
		packetizer.setAudioGroupCount(3);
		packetizer.setEnableDataEvents(false);
		packetizer.setAddTSOffset(addTSOffset);
		packetizer.init();
		return packetizer;
	}

	private static byte[] bytes(LiveStreamPacketizerCupertinoChunk chunk)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (LiveStreamingCupertinoBlock block : chunk.getBlockList())
			out.write(block.getBuffer(), block.getOffset(), block.getLen());
		assertEquals(chunk.getSize(), out.size());
		return out.toByteArray();
	}

	private static int pid(byte[] ts, int pos)
	{
		return ((ts[pos + 1] & 0x1f) << 8) | (ts[pos + 2] & 0xff);
	}

	private static long pts(byte[] b, int pos)
	{
		return (((long)(b[pos] & 0x0e)) << 29) | ((b[pos + 1] & 0xffL) << 22) | ((b[pos + 2] & 0xfeL) << 14) | ((b[pos + 3] & 0xffL) << 7) | ((b[pos + 4] & 0xfeL) >> 1);
	}

	// the PTS of each audio PES packet that starts in a transport packet of the stream
	private static List<Long> audioPTS(byte[] ts)
	{
		List<Long> times = new ArrayList<Long>();
		for (int pos = 0; pos < ts.length; pos += 188)
		{
			if (pid(ts, pos) != 0x101 || (ts[pos + 1] & 0x40) == 0)
				continue;
			int start = pos + 4;
			if ((ts[pos + 3] & 0x20) != 0)
				start += 1 + (ts[pos + 4] & 0xff);
			assertEquals(0xc0, ts[start + 3] & 0xff);
			times.add(pts(ts, start + 9));
		}
		return times;
	}

	@Test
	public void fillsTransportStreamChunkFromAudioFrames()
	{
		LiveStreamPacketizerCupertinoChunk chunk = new LiveStreamPacketizerCupertinoChunk(0);
		chunk.setStreamMode(1);
		packetizer(false).fillChunk(null, null, null, new CupertinoStreamingRendition(), chunk, mp3Frames(5, true), -1, 2, null, null, null, false);

		byte[] ts = bytes(chunk);
		assertEquals(0, ts.length % 188);
		assertEquals(0, pid(ts, 0));
		assertEquals(4096, pid(ts, 188));
		for (int pos = 376; pos < ts.length; pos += 188)
			assertEquals(0x101, pid(ts, pos));

		// five frames in groups of three: two PES packets at the 90kHz time of their first frame
		assertEquals(Arrays.asList(1000L * 90 + 12, 1078L * 90 + 12), audioPTS(ts));
		assertEquals(2, chunk.getAudioCount());
		assertEquals(5 * (1 + FRAMESIZE), chunk.getDataSize());
		assertEquals(true, chunk.isFillSuccessful());
	}

	@Test
	public void timesThatDisagreeWithThePacketTimecodeAreTakenFromIt()
	{
		LiveStreamPacketizerCupertinoChunk chunk = new LiveStreamPacketizerCupertinoChunk(0);
		packetizer(true).fillChunk(null, null, null, new CupertinoStreamingRendition(), chunk, mp3Frames(3, false), -1, 2, null, null, null, false);

		assertEquals(Arrays.asList(1000L * 90 + CupertinoPacketizerVOD.TSOFFSET90), audioPTS(bytes(chunk)));
	}

	@Test
	public void packedAudioChunkStartsWithID3TimestampTag()
	{
		LiveStreamPacketizerCupertinoChunk chunk = new LiveStreamPacketizerCupertinoChunk(0);
		chunk.setStreamMode(2);
		packetizer(false).fillChunk(null, null, null, new CupertinoStreamingRendition(), chunk, mp3Frames(4, true), -1, 2, null, null, null, false);

		byte[] data = bytes(chunk);
		byte[] tag = chunk.getBlockList().get(0).getBuffer();
		assertArrayEquals(new byte[]{'I', 'D', '3'}, Arrays.copyOf(tag, 3));
		long timestamp = 0;
		for (int i = tag.length - 8; i < tag.length; i++)
			timestamp = (timestamp << 8) | (tag[i] & 0xff);
		assertEquals(1000L * 90 + 12, timestamp);

		// then the raw frames, without their FLV tag bytes
		assertEquals(tag.length + 4 * FRAMESIZE, data.length);
		assertEquals(1, data[tag.length]);
		assertEquals(4, data[data.length - 1]);
	}

	@Test
	public void videoOnlyRenditionLeavesAudioOut()
	{
		LiveStreamPacketizerCupertinoChunk chunk = new LiveStreamPacketizerCupertinoChunk(0);
		packetizer(false).fillChunk(null, null, null, CupertinoStreamingRendition.createVideoOnlyRendition(), chunk, mp3Frames(4, true), -1, 2, null, null, null, false);

		assertEquals(376, chunk.getSize());
		assertEquals(0, chunk.getAudioCount());
	}
}
