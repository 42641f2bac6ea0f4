/*
 * Checks the AAC helpers. An ADTS header and an AudioSpecificConfig each survive a decode and
 * re-encode byte for byte. A header with a broken sync word decodes to null, and
 * decodeFirstChunkAACP finds the first frame inside a chunk at an offset.
 */
package com.lanteza.wms.media.aac;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AACUtilsTest
{
	// ADTS header: AAC LC, 44.1 kHz, 2 channels, 371 byte frame, no CRC
	private static final byte[] ADTS = {(byte)0xff, (byte)0xf1, 0x50, (byte)0x80, 0x2e, 0x7f, (byte)0xfc};

	@Test
	public void decodesAdtsHeaderAndWritesItBack()
	{
		AACFrame frame = AACUtils.decodeFrame(ADTS, 0);

		assertEquals(44100, frame.getSampleRate());
		assertEquals(2, frame.getChannels());
		// Audio object type 2 is AAC LC, as the header comment gives.
		assertEquals(2, frame.getProfileObjectType());
		assertEquals(371, frame.getSize());
		// Every AAC frame carries 1024 samples.
		assertEquals(1024, frame.getSampleCount());
		assertTrue(frame.isErrorBitsAbsent());

		// Seven bytes is a header without CRC, so writing it back must give exactly the ADTS
		// array.
		byte[] header = new byte[7];
		AACUtils.frameToDTSBuffer(frame, header, 0);
		assertArrayEquals(ADTS, header);
	}

	@Test
	public void decodesAndEncodesAudioSpecificConfig()
	{
		byte[] config = {0x11, (byte)0x90}; // AAC LC, 48 kHz, 2 channels
		AACFrame frame = AACUtils.decodeAACCodecConfig(config, 0);

		assertEquals(48000, frame.getSampleRate());
		assertEquals(2, frame.getChannels());

		byte[] encoded = new byte[2];
		AACUtils.encodeAACCodecConfig(frame, encoded, 0);
		assertArrayEquals(config, encoded);
	}

	@Test
	public void findsNoFrameWithoutSyncWord()
	{
		byte[] data = ADTS.clone();
		// 0x01 clears the top four bits of the second byte, so the 12-bit 0xFFF sync word is gone.
		data[1] = 0x01;
		assertNull(AACUtils.decodeFrame(data, 0));
	}

	@Test
	public void findsFirstFrameInChunkAtOffset()
	{
		// chunk of 27 bytes at offset 10: 3 bytes of junk, a 16 byte frame, the next frame's header, 1 byte
		byte[] header = {(byte)0xff, (byte)0xf1, 0x50, (byte)0x80, 0x02, 0x1f, (byte)0xfc};
		// The array runs from 0 to 37, so the chunk runs from 10 to 37. Frames start at 13 and 29,
		// which are 16 bytes apart. The result, 13, is an index into the whole array, not into the
		// chunk.
		byte[] data = new byte[37];
		System.arraycopy(header, 0, data, 13, 7);
		System.arraycopy(header, 0, data, 29, 7);

		assertEquals(13, AACUtils.decodeFirstChunkAACP(data, 10, 27));
	}
}
