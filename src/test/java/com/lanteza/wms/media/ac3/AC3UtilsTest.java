/*
 * Checks the AC-3 and E-AC-3 helpers. Sync frames decode to rate, channels and sizes, and their
 * codec configs come out as dac3 and dec3 boxes that decode back. Data or boxes without a sync
 * word give null.
 */
package com.lanteza.wms.media.ac3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AC3UtilsTest
{
	// AC-3: 48 kHz, 384 kbit/s, bsid 8, acmod 3/2 (cmixlev, surmixlev follow), LFE on
	private static final byte[] AC3 = {0x0b, 0x77, 0, 0, 0x1c, 0x40, (byte)0xe1, 0};
	// E-AC-3: frmsiz 767, 48 kHz, 6 blocks, acmod 2/0, no LFE, bsid 16
	private static final byte[] EAC3 = {0x0b, 0x77, 0x02, (byte)0xff, 0x34, (byte)0x80, 0, 0};

	@Test
	public void decodesAC3SyncFrameAndItsCodecConfigIsADac3Box()
	{
		AC3Frame frame = AC3Utils.decodeAC3Frame(AC3, 0, AC3.length);

		assertFalse(frame.isEAC3());
		assertEquals(48000, frame.getSampleRate());
		assertEquals(6, frame.getChannels());
		assertEquals(0xF801, frame.channelLayout);
		// 384 kbit/s for 1536 samples at 48 kHz lasts 32 ms, and 384000 × 0.032 / 8 gives 1536
		// bytes.
		assertEquals(1536, frame.getFrameSize());
		assertEquals(1536, frame.getSamplesPerFrame());

		byte[] config = AC3Utils.getCodecConfig(frame);
		// The box has a 4-byte size of 11, the type dac3 and a 3-byte payload.
		assertArrayEquals(new byte[] {0, 0, 0, 11, 'd', 'a', 'c', '3', 0x10, 0x3d, (byte)0xc0}, config);
		// Channels and frame size are read back from the box alone.
		AC3Frame back = AC3Utils.codecConfigToAC3Frame(config);
		assertFalse(AC3Utils.isCodecConfigEAC3(config));
		assertEquals(6, back.getChannels());
		assertEquals(1536, back.getFrameSize());
	}

	@Test
	public void frameSizeAt44100AddsAWordForOddFrmsizecod()
	{
		byte[] header = {0x0b, 0x77, 0, 0, 0x41, 0x40, 0x40, 0};
		// 140 bytes includes the extra 16-bit word that, by the test name, an odd frmsizecod adds
		// at 44.1 kHz.
		assertEquals(140, AC3Utils.decodeAC3Frame(header, 0, header.length).getFrameSize());
	}

	@Test
	public void decodesEAC3SyncFrameAndItsCodecConfigIsADec3Box()
	{
		AC3Frame frame = AC3Utils.decodeAC3Frame(EAC3, 0, EAC3.length);

		assertTrue(frame.isEAC3());
		// frmsiz counts 16-bit words minus one, so 767 gives (767 + 1) × 2 = 1536 bytes. Six
		// blocks of 256 samples at 48 kHz last 32 ms, and 1536 × 8 / 0.032 gives 384 kbit/s.
		assertEquals(1536, frame.getFrameSize());
		assertEquals(2, frame.getChannels());
		assertEquals(384, frame.bitRate);

		byte[] config = AC3Utils.getCodecConfig(frame);
		// The dec3 box is 13 bytes long, and isCodecConfigEAC3 tells it apart from dac3.
		assertEquals(13, config.length);
		assertTrue(AC3Utils.isCodecConfigEAC3(config));
		assertEquals(48000, AC3Utils.codecConfigToAC3Frame(config).getSampleRate());
	}

	@Test
	public void rejectsDataWithoutSyncword()
	{
		// 0x0b78 is not the 0x0b77 sync word.
		assertNull(AC3Utils.decodeAC3Frame(new byte[] {0x0b, 0x78, 0, 0, 0x1c, 0x40, 0}, 0, 7));
		// A raw sync frame is not a codec config box, so no frame is decoded from it.
		assertNull(AC3Utils.codecConfigToAC3Frame(AC3));
	}
}
