/*
 * Checks that QuickTime sample-entry codec configs parse back what they write. sampleEntry wraps
 * bare fields in the 16-byte prefix that parse expects, with the entry length in the first four
 * bytes. parse returns the length of the whole entry: 36 for a version-0 sound description, 52 for
 * version 1 and 86 for video. It returns 0 when the input is too short.
 */
package com.lanteza.wms.mediawriter.h264.codecconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanteza.util.BufferUtils;

import org.junit.Test;

public class QTWriterTrackCodecConfigAudioTest
{
	// box header, reserved bytes and data reference index followed by the sample entry fields
	private static byte[] sampleEntry(byte[] fields)
	{
		// 16 bytes = 4-byte size, 4-byte type (left zero), 6 reserved bytes and a 2-byte data
		// reference index.
		byte[] entry = new byte[16+fields.length];
		// Writes the entry's total length as its 4-byte size field.
		BufferUtils.intToByteArray(entry.length, entry, 0, 4);
		System.arraycopy(fields, 0, entry, 16, fields.length);
		return entry;
	}

	@Test
	public void writtenSoundDescriptionParsesBack()
	{
		QTWriterCodecConfigMP3 written = new QTWriterCodecConfigMP3();
		written.setAudioChannelCount(1);
		written.setAudioSampleRate(48000);

		QTWriterCodecConfigMP3 parsed = new QTWriterCodecConfigMP3();
		// 16-byte prefix + 20 bytes of version-0 sound description = 36.
		assertEquals(36, parsed.parse(sampleEntry(written.getBytes())));
		assertEquals(1, parsed.getAudioChannelCount());
		assertEquals(48000, parsed.getAudioSampleRate());
		assertTrue(parsed.equals(written));
	}

	@Test
	public void versionOneSoundDescriptionHasSixteenMoreBytes()
	{
		byte[] fields = new byte[36];
		// Version 1 at offset 0 and channel count 2 at offset 8. The sample rate at offset 16 is
		// 16.16 fixed point, hence the shift by 16.
		BufferUtils.intToByteArray(1, fields, 0, 2);
		BufferUtils.intToByteArray(2, fields, 8, 2);
		BufferUtils.longToByteArray(22050L << 16, fields, 16, 4);
		QTWriterCodecConfigSpeex codecConfig = new QTWriterCodecConfigSpeex();
		// Version 1 adds 16 bytes: 16 + 20 + 16 = 52.
		assertEquals(52, codecConfig.parse(sampleEntry(fields)));
		assertEquals(22050, codecConfig.getAudioSampleRate());
		// 30 bytes cannot hold the prefix and a version-0 description, so nothing is parsed and 0
		// is returned.
		assertEquals(0, codecConfig.parse(new byte[30]));
	}

	@Test
	public void videoSampleEntryKeepsItsSize()
	{
		QTWriterTrackCodecConfigVideo written = new QTWriterTrackCodecConfigVideo();
		written.setVideoWidth(1920);
		written.setVideoHeight(1080);
		QTWriterTrackCodecConfigVideo parsed = new QTWriterTrackCodecConfigVideo();
		// 16-byte prefix + 70 bytes of visual fields = 86.
		assertEquals(86, parsed.parse(sampleEntry(written.getBytes())));
		assertEquals(1080, parsed.getVideoHeight());
		assertTrue(parsed.equals(written));
	}
}
