/*
 * Feeds LiveStreamPacketizerSanJose synthetic FLV packets and checks the HDS output it builds: F4F
 * fragment bytes, the abst bootstrap with its fragment run table, and single and multi-bitrate F4M
 * manifests. Packets enter through internalHandlePacket with absolute timecodes. Fragments close
 * on packet timing, so each expected count, range and offset is worked out from the timecodes fed
 * in.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.HTTPStreamerSanJoseIndex;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.vhost.VHost;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class LiveStreamPacketizerSanJoseTest
{
	// H.264 baseline 320x240: SPS and PPS in an FLV AVC sequence header
	static final byte[] CONFIG = {0x17, 0, 0, 0, 0, 1, 0x42, 0x00, 0x1e, (byte)0xff, (byte)0xe1, 0, 8,
		0x67, 0x42, 0x00, 0x1e, (byte)0xda, 0x05, 0x07, (byte)0xe4, 1, 0, 4, 0x68, (byte)0xce, 0x38, (byte)0x80};

	/**
	 * Copies the body into a type 9 packet stamped with the given absolute timecode.
	 */
	static AMFPacket video(long timecode, byte[] body)
	{
		AMFPacket packet = new AMFPacket(9, 0, body.length);
		System.arraycopy(body, 0, packet.getData(), 0, body.length);
		packet.setAbsTimecode(timecode);
		return packet;
	}

	/**
	 * An AVC NAL unit packet carrying one 2-byte NAL unit: an IDR (0x65) for key frames, otherwise
	 * a slice (0x41), followed by the timecode's low byte.
	 */
	static AMFPacket frame(long timecode, boolean key)
	{
		return video(timecode, new byte[] {(byte)(key ? 0x17 : 0x27), 1, 0, 0, 0, 0, 0, 0, 2, (byte)(key ? 0x65 : 0x41), (byte)timecode});
	}

	/**
	 * Joins the chunk's blocks in list order into the fragment's bytes.
	 */
	static byte[] bytes(LiveStreamPacketizerSanJoseChunk chunk)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (LiveStreamingSanJoseBlock block : chunk.getBlockList())
			out.write(block.getBuffer(), block.getOffset(), block.getLen());
		return out.toByteArray();
	}

	// a packetizer that has taken 25s of 25 fps video with a key frame every 2s
	static LiveStreamPacketizerSanJose videoPacketizer(String streamName)
	{
		LiveStreamPacketizerSanJose packetizer = new LiveStreamPacketizerSanJose();
		packetizer.init(streamName, "sanjosestreamingpacketizer", new Application("live", new VHost("_defaultVHost_")).getAppInstance("_definst_"),
			new LiveStreamPacketizerItem("sanjosestreamingpacketizer", LiveStreamPacketizerSanJose.class.getName()));
		packetizer.internalHandlePacket(null, video(0, CONFIG));
		// Frames arrive every 40 ms from 0 to 25000, 626 in all, with key frames at each multiple
		// of 2000. The codec config went in first.
		for (long t = 0; t <= 25000; t += 40)
			packetizer.internalHandlePacket(null, frame(t, t % 2000 == 0));
		return packetizer;
	}

	@Test
	public void liveVideoBecomesF4FFragmentsWithBootstrapAndManifest()
	{
		LiveStreamPacketizerSanJose packetizer = videoPacketizer("cam");

		// fragments end on the first key frame past the 10s target
		assertEquals(2, packetizer.getChunkCount());
		// The key frame at 10000 closes fragment 1 and the one at 20000 closes fragment 2. The
		// fragment begun at 20000 only reaches the key frame at 24000, so it stays open. Fragment
		// 2 holds 10000 / 40 = 250 frames.
		LiveStreamPacketizerSanJoseChunk second = packetizer.getChunkByIndex(2);
		assertEquals(10000, second.getStartTimecode());
		assertEquals(10000, second.getDuration());
		assertEquals(250, second.getVideoCount());

		// mdat box, then the codec config as an FLV tag at the fragment's start time, then the frames
		byte[] f4f = bytes(second);
		// Bytes 0 to 7 are the mdat size and type. The FLV tag header follows: type at 8, 3-byte
		// size at 9, 3-byte timestamp at 12. The tag body therefore begins at 8 + 11 = 19.
		assertEquals(f4f.length, BufferUtils.byteArrayToInt(f4f, 0, 4));
		assertArrayEquals("mdat".getBytes(), Arrays.copyOfRange(f4f, 4, 8));
		assertEquals(9, f4f[8]);
		assertEquals(CONFIG.length, BufferUtils.byteArrayToInt(f4f, 9, 3));
		assertEquals(10000, BufferUtils.byteArrayToInt(f4f, 12, 3));
		assertEquals(0x17, f4f[19]);

		// bootstrap: abst holding a fragment run table with both fragments
		byte[] abst = packetizer.getABSTFullData();
		assertEquals(abst.length, BufferUtils.byteArrayToInt(abst, 0, 4));
		assertArrayEquals("abst".getBytes(), Arrays.copyOfRange(abst, 4, 8));
		// The run table is the last box: size, type, version and flags, timescale, quality count
		// and entry count, then two 16-byte entries. Its start is found by counting that length
		// back from the end.
		int afrt = abst.length - (4 + 4 + 4 + 4 + 1 + 4 + 2 * 16);
		assertArrayEquals("afrt".getBytes(), Arrays.copyOfRange(abst, afrt + 4, afrt + 8));
		// Entries follow 17 bytes into the box. Each is a 4-byte first fragment, an 8-byte start
		// time and a 4-byte duration, so the second entry's fields sit 20, 24 and 32 bytes past
		// the count.
		int entries = afrt + 17;
		assertEquals(2, BufferUtils.byteArrayToInt(abst, entries, 4));
		assertEquals(2, BufferUtils.byteArrayToInt(abst, entries + 20, 4));
		assertEquals(10000L, BufferUtils.byteArrayToLong(abst, entries + 24, 8));
		assertEquals(10000, BufferUtils.byteArrayToInt(abst, entries + 32, 4));

		String manifest = packetizer.getPlaylistStr();
		// The bootstrap URL is the random session string plus a slash; the frame size is read from
		// the SPS in CONFIG.
		assertTrue(manifest, manifest.contains("id=\"bootstrap1\" url=\"" + packetizer.getRandomSessionStr() + "/\""));
		assertTrue(manifest, manifest.contains("width=\"320\" height=\"240\""));
	}

	@Test
	public void multiBitrateManifestGivesEachStreamItsIndexBitrate()
	{
		LiveStreamPacketizerSanJose packetizer = videoPacketizer("cam_800");

		// Stubs an index listing one stream at 800000.
		HTTPStreamerSanJoseIndex index = new HTTPStreamerSanJoseIndex()
		{
			@Override
			public List<String> getStreamNames()
			{
				return Collections.singletonList("cam_800");
			}

			@Override
			public List<Long> getBitrates()
			{
				return Collections.singletonList(800000L);
			}
		};
		String manifest = LiveStreamPacketizerSanJose.getMultibitratePlaylistF4M("cam.smil", index, Collections.singletonList("cam_800"),
			Collections.singletonMap("cam_800", packetizer));
		assertTrue(manifest, manifest.contains("<media streamId=\"cam_800\" bootstrapInfoId=\"bootstrap1\""));
		// The manifest gives bitrates in thousands, 800 for 800000.
		assertTrue(manifest, manifest.contains(" bitrate=\"800\""));
	}

	@Test
	public void audioOnlyFragmentsAreTrimmedAndThePlayerStartsNearLive()
	{
		LiveStreamPacketizerSanJose packetizer = new LiveStreamPacketizerSanJose();
		packetizer.init("radio", "sanjosestreamingpacketizer", new Application("live", new VHost("_defaultVHost_")).getAppInstance("_definst_"),
			new LiveStreamPacketizerItem("sanjosestreamingpacketizer", LiveStreamPacketizerSanJose.class.getName()));

		// Sends 141 audio packets, one per second from 0 to 140000.
		for (long t = 0; t <= 140000; t += 1000)
		{
			AMFPacket packet = new AMFPacket(8, 0, 3);
			packet.getData()[0] = 0x2f;
			packet.setAbsTimecode(t);
			packetizer.internalHandlePacket(null, packet);
		}

		// fourteen fragments of ten seconds, the last ten kept; their audio frames counted
		assertArrayEquals(new long[] {5, 14}, packetizer.getChunkRange());
		// Fragment 14 spans 130000 to 140000, one packet per second.
		assertEquals(10, packetizer.getChunkByIndex(14).getAudioCount());
		// the start bootstrap lists the last three (the playlist count), the full one all that are kept
		byte[] full = packetizer.getABSTFullData();
		// Each entry is 16 bytes, with the 4-byte count just before the entries and the first
		// entry's fragment number at their start. Counting back from the end, the full table reads
		// 10 and 5, the start table 3 and 12.
		assertEquals(10, BufferUtils.byteArrayToInt(full, full.length - 10 * 16 - 4, 4));
		assertEquals(5, BufferUtils.byteArrayToInt(full, full.length - 10 * 16, 4));
		byte[] start = packetizer.getABSTStartData();
		assertEquals(3, BufferUtils.byteArrayToInt(start, start.length - 3 * 16 - 4, 4));
		assertEquals(12, BufferUtils.byteArrayToInt(start, start.length - 3 * 16, 4));
	}
}
