/*
 * Checks the HLS transport stream helpers against exact byte layouts. tsWrap must cut one PES
 * payload, given as fragments, into 188-byte MPEG-TS packets. getAudioID3TagHeader must build the
 * ID3 timestamp tag, and prepareVideoFrame must turn an FLV H.264 packet into an Annex B access
 * unit. The pes and timestamp helpers parse the output back, so each test can compare header
 * fields and payload bytes. The continuity test depends on the PID context keeping its counter
 * between tsWrap calls.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanteza.util.PacketFragment;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class CupertinoTransportStreamUtilsTest
{
	/**
	 * Uses PID 0x100. A streamId of -32 is the byte 0xe0 that the PES start code must end with.
	 * The PCR equals the DTS, so the first packet's PCR base can be checked against it.
	 */
	private static CupertinoTransportStreamPIDContext videoContext(long pts, long dts)
	{
		CupertinoTransportStreamPIDContext context = new CupertinoTransportStreamPIDContext();
		context.pid = 0x100;
		context.streamId = -32;
		context.pts = pts;
		context.dts = dts;
		context.pcr = dts;
		context.signalSyncFrame = true;
		return context;
	}

	/**
	 * Splits at byte 150, so tsWrap must join data across a fragment boundary. The payload needs
	 * at least 150 bytes; at exactly 150 the second fragment is empty.
	 */
	private static List<PacketFragment> fragments(byte[] data)
	{
		List<PacketFragment> list = new ArrayList<PacketFragment>();
		list.add(new PacketFragment(data, 0, 150));
		list.add(new PacketFragment(data, 150, data.length - 150));
		return list;
	}

	private static byte[] payload(int size)
	{
		byte[] data = new byte[size];
		for (int i = 0; i < size; i++)
			data[i] = (byte)(i * 7 + 3);
		return data;
	}

	// the payload bytes of all transport packets: the PES packet
	private static byte[] pes(byte[] ts)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int pos = 0; pos < ts.length; pos += 188)
		{
			int start = pos + 4;
			// Bit 0x20 of the fourth byte marks an adaptation field, whose first byte is its own
			// length. The payload therefore starts that length plus one further on. Every packet
			// is assumed to carry payload.
			if ((ts[pos + 3] & 0x20) != 0)
				start += 1 + (ts[pos + 4] & 0xff);
			out.write(ts, start, pos + 188 - start);
		}
		return out.toByteArray();
	}

	private static long timestamp(byte[] b, int pos)
	{
		// Rebuilds the 33-bit value from five bytes, masking out the marker bits: 3 bits from the
		// first byte, then 15 bits from each following pair.
		return (((long)(b[pos] & 0x0e)) << 29) | ((b[pos + 1] & 0xffL) << 22) | (((b[pos + 2] & 0xfeL)) << 14) | ((b[pos + 3] & 0xffL) << 7) | ((b[pos + 4] & 0xfeL) >> 1);
	}

	@Test
	public void tsWrapCutsPESIntoTransportPackets()
	{
		byte[] data = payload(400);
		CupertinoTransportStreamPIDContext context = videoContext(93000, 90000);
		byte[] ts = CupertinoTransportStreamUtils.tsWrap(context, fragments(data), data.length);

		assertEquals(0, ts.length % 188);
		// The PES is 419 bytes: 9 header bytes, 10 timestamp bytes and 400 data bytes. The first
		// packet's 8-byte adaptation field with the PCR leaves it 176 payload bytes. The second
		// carries 184 and the third the last 59, behind stuffing.
		assertEquals(3, ts.length / 188);
		for (int i = 0; i < 3; i++)
		{
			int pos = i * 188;
			assertEquals(0x47, ts[pos] & 0xff);
			assertEquals(0x100, ((ts[pos + 1] & 0x1f) << 8) | (ts[pos + 2] & 0xff));
			// Only the first packet sets payload_unit_start (0x40), and the continuity counter
			// runs 0, 1, 2.
			assertEquals(i == 0, (ts[pos + 1] & 0x40) != 0);
			assertEquals(i, ts[pos + 3] & 0x0f);
		}

		// the first packet signals random access and carries the PCR
		assertEquals(0x50, ts[5] & 0xff);
		// Byte 5 is the adaptation flags byte and bytes 6 to 10 hold the PCR, whose 33-bit base is
		// its top bits.
		long pcrBase = ((ts[6] & 0xffL) << 25) | ((ts[7] & 0xffL) << 17) | ((ts[8] & 0xffL) << 9) | ((ts[9] & 0xffL) << 1) | ((ts[10] & 0x80L) >> 7);
		assertEquals(90000, pcrBase);

		byte[] pes = pes(ts);
		assertArrayEquals(new byte[]{0, 0, 1, (byte)0xe0}, Arrays.copyOf(pes, 4));
		// The PES length counts the bytes after it: 3 flag and header-length bytes, 10 timestamp
		// bytes and 400 data bytes.
		assertEquals(3 + 10 + 400, ((pes[4] & 0xff) << 8) | (pes[5] & 0xff));
		// Flags 0xc0 mean both PTS and DTS are present, in 10 header bytes. That puts the PTS at
		// 9, the DTS at 14 and the data at 19.
		assertEquals(0xc0, pes[7] & 0xff);
		assertEquals(10, pes[8]);
		assertEquals(93000, timestamp(pes, 9));
		assertEquals(90000, timestamp(pes, 14));
		assertArrayEquals(data, Arrays.copyOfRange(pes, 19, pes.length));
	}

	@Test
	public void tsWrapWithoutDTSOrPCRAndWithZeroLength()
	{
		// 150 data bytes plus a 14-byte PES header (PTS only) leave 20 of the 184 payload bytes
		// spare, so everything fits in one packet.
		byte[] data = payload(184 - 14 - 20);
		CupertinoTransportStreamPIDContext context = videoContext(45000, 45000);
		context.pcr = -1;
		context.signalSyncFrame = false;
		context.sendZeroLengthPES = true;
		byte[] ts = CupertinoTransportStreamUtils.tsWrap(context, fragments(data), data.length);

		// one packet, padded by adaptation field stuffing
		assertEquals(188, ts.length);
		// 0x30 means adaptation field plus payload, with counter 0. Length 19 covers a zero flags
		// byte and 18 stuffing bytes; with the length byte that makes the 20 spare bytes.
		assertEquals(0x30, ts[3] & 0xf0);
		assertEquals(19, ts[4] & 0xff);
		assertEquals(0, ts[5]);
		byte[] pes = pes(ts);
		assertEquals(0, pes[4]);
		assertEquals(0, pes[5]);
		assertEquals(0x80, pes[7] & 0xff);
		assertEquals(5, pes[8]);
		assertEquals(45000, timestamp(pes, 9));
		assertArrayEquals(data, Arrays.copyOfRange(pes, 14, pes.length));
	}

	@Test
	public void continuityCounterRunsAcrossPESPacketsUntilReset()
	{
		byte[] data = payload(300);
		CupertinoTransportStreamPIDContext context = videoContext(0, 0);
		int expected = 0;
		// 300 bytes make 319 PES bytes, which take two packets (176 then 143). Nine calls write 18
		// packets, so the counter must wrap from 15 to 0 and keep counting across calls.
		for (int n = 0; n < 9; n++)
		{
			byte[] ts = CupertinoTransportStreamUtils.tsWrap(context, fragments(data), data.length);
			for (int pos = 0; pos < ts.length; pos += 188)
			{
				assertEquals(expected, ts[pos + 3] & 0x0f);
				expected = (expected + 1) & 0x0f;
			}
		}
		context.resetContinuity();
		byte[] ts = CupertinoTransportStreamUtils.tsWrap(context, fragments(data), data.length);
		assertEquals(0, ts[3] & 0x0f);
	}

	@Test
	public void audioID3TagHeaderCarriesTimestamp()
	{
		long timecode90 = 0x1ffffffffL + 5; // wraps at 33 bits
		// 0x1ffffffff + 5 kept to 33 bits is 4, which the last 8 bytes must hold big-endian. With
		// null codec info and encryption off, only the timestamp frame is written.
		byte[] tag = CupertinoTransportStreamUtils.getAudioID3TagHeader(timecode90, 10, null, false);

		assertEquals("ID3", new String(tag, 0, 3, StandardCharsets.ISO_8859_1));
		assertEquals(4, tag[3]);
		// The size is four 7-bit bytes; plain shifts work here because each byte is below 0x80. It
		// counts everything after the 10-byte header.
		int size = (tag[6] << 21) | (tag[7] << 14) | (tag[8] << 7) | tag[9];
		assertEquals(tag.length - 10, size);
		// The PRIV frame header is 10 bytes, so the owner string starts at 20 and ends in a zero
		// byte before the timestamp.
		assertEquals("PRIV", new String(tag, 10, 4, StandardCharsets.ISO_8859_1));
		String owner = "com.apple.streaming.transportStreamTimestamp";
		assertEquals(owner, new String(tag, 20, owner.length(), StandardCharsets.ISO_8859_1));
		assertEquals(0, tag[20 + owner.length()]);
		assertArrayEquals(new byte[]{0, 0, 0, 0, 0, 0, 0, 4}, Arrays.copyOfRange(tag, tag.length - 8, tag.length));
	}

	@Test
	public void audioID3TagHeaderDescribesAudioUnderSampleEncryption()
	{
		MediaCodecInfoAudio codecInfo = new MediaCodecInfoAudio();
		codecInfo.setCodecConfig(new byte[]{0x12, 0x10});

		// With sample encryption on, codec 10 appends a description ending in the codec config
		// bytes. Codec 2 adds nothing and matches the unencrypted length.
		byte[] plain = CupertinoTransportStreamUtils.getAudioID3TagHeader(0, 10, codecInfo, false);
		byte[] aac = CupertinoTransportStreamUtils.getAudioID3TagHeader(0, 10, codecInfo, true);
		byte[] mp3 = CupertinoTransportStreamUtils.getAudioID3TagHeader(0, 2, codecInfo, true);

		assertEquals(plain.length, mp3.length);
		assertTrue(aac.length > plain.length);
		byte[] description = Arrays.copyOfRange(aac, aac.length - 10, aac.length);
		assertArrayEquals(new byte[]{'z', 'a', 'a', 'c', 0, 0, 1, 2, 0x12, 0x10}, description);
	}

	/**
	 * Byte 0 holds the frame type (1 key, 2 inter) over codec 7, byte 1 is 1, and bytes 2 to 4
	 * stay zero. Each NAL unit follows behind a 4-byte length. Only the low length byte is set, so
	 * every unit must be under 256 bytes.
	 */
	private static AMFPacket videoPacket(boolean key, byte[]... nalUnits)
	{
		int size = 5;
		for (byte[] nalUnit : nalUnits)
			size += 4 + nalUnit.length;
		AMFPacket packet = new AMFPacket(9, 0, size);
		byte[] data = packet.getData();
		data[0] = (byte)((key ? 0x10 : 0x20) | 7);
		data[1] = 1;
		int pos = 5;
		for (byte[] nalUnit : nalUnits)
		{
			data[pos + 3] = (byte)nalUnit.length;
			System.arraycopy(nalUnit, 0, data, pos + 4, nalUnit.length);
			pos += 4 + nalUnit.length;
		}
		return packet;
	}

	private static byte[] join(CupertinoTransportStreamVideoFrameResult result)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (PacketFragment fragment : result.pendingFragments)
			out.write(fragment.getBuffer(), fragment.getOffset(), fragment.getLen());
		// fragSize must equal the total length of the pending fragments.
		assertEquals(result.fragSize, out.size());
		return out.toByteArray();
	}

	@Test
	public void prepareVideoFrameAddsDelimiterAndParameterSetsBeforeKeyFrames()
	{
		CupertinoTransportStreamVideoFrameContext context = new CupertinoTransportStreamVideoFrameContext();
		context.h264CodecConfigPart = new H264CodecConfigParts();
		context.h264CodecConfigPart.addSPS(new byte[]{0x67, 0x64, 0x00, 0x1f});
		context.h264CodecConfigPart.addPPS(new byte[]{0x68, (byte)0xee});
		byte[] idr = {0x65, 1, 2, 3};
		byte[] slice = {0x41, 4, 5};

		// The input's own delimiter is dropped. A fresh 0x09 0xf0 delimiter leads, then SPS, PPS
		// and the IDR slice, each behind a 4-byte start code.
		byte[] key = join(CupertinoTransportStreamUtils.prepareVideoFrame(context, videoPacket(true, new byte[]{0x09, 0x10}, idr)));
		assertArrayEquals(new byte[]{0, 0, 0, 1, 0x09, (byte)0xf0, 0, 0, 0, 1, 0x67, 0x64, 0x00, 0x1f, 0, 0, 0, 1, 0x68, (byte)0xee, 0, 0, 0, 1, 0x65, 1, 2, 3}, key);

		// A non-key frame gets the delimiter but no parameter sets.
		byte[] delta = join(CupertinoTransportStreamUtils.prepareVideoFrame(context, videoPacket(false, slice)));
		assertArrayEquals(new byte[]{0, 0, 0, 1, 0x09, (byte)0xf0, 0, 0, 0, 1, 0x41, 4, 5}, delta);

		context.forceH264BaselineProfile = true;
		byte[] baseline = join(CupertinoTransportStreamUtils.prepareVideoFrame(context, videoPacket(true, idr)));
		// Offset 11 is the SPS profile byte: 6 delimiter bytes, 4 start-code bytes, then the
		// header at 10. It becomes 66 in the output while the stored SPS keeps 0x64.
		assertEquals(66, baseline[11]);
		assertEquals(0x64, context.h264CodecConfigPart.sps[1]);
	}
}
