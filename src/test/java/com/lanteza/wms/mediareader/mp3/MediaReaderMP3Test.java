/*
 * Builds a small MP3 file in memory and writes it to a temp file: an ID3v2 header with a 20-byte
 * body, twenty frames of the same size each marked with its index in byte 4, and a 128-byte ID3v1
 * trailer. readMetadata runs first and sets the header offset, stream size, duration and channel
 * count that the asserts check. writePackets then turns each frame into one FLV audio packet,
 * which is the frame with one tag byte put in front.
 */
package com.lanteza.wms.mediareader.mp3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanteza.io.DirectRandomAccessReader;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.Bitstream;

import org.junit.Test;

public class MediaReaderMP3Test
{
	// MPEG-1 layer III, 128 kbit/s, 44100 Hz, stereo, no CRC, no padding: 144 * 128000 / 44100 = 417 bytes a frame
	private static final byte[] FRAME_HEADER = {(byte)0xFF, (byte)0xFB, (byte)0x90, 0x00};
	/**
	 * Every frame written has exactly this length, so the stream size expected below is 20 * 417 =
	 * 8340 bytes.
	 */
	private static final int FRAME_LENGTH = 417;
	private static final int FRAMES = 20;
	/**
	 * The 10-byte ID3v2 header plus the 20 bytes that the last byte of its size field declares.
	 */
	private static final int ID3V2_LENGTH = 10 + 20;

	@Test
	public void readsTheFramesBetweenTheTagsAsFlvAudioPackets() throws Exception
	{
		ByteArrayOutputStream mp3 = new ByteArrayOutputStream();
		// "ID3", version 3, revision 0, flags 0, then four size bytes ending in 20.
		mp3.write(new byte[] {'I', 'D', '3', 3, 0, 0, 0, 0, 0, 20});
		mp3.write(new byte[20]);
		for (int i = 0; i < FRAMES; i++)
		{
			byte[] frame = new byte[FRAME_LENGTH];
			System.arraycopy(FRAME_HEADER, 0, frame, 0, 4);
			// Frame index in the first byte after the header, so the last packet can be identified
			// later.
			frame[4] = (byte)i;
			mp3.write(frame);
		}
		// A 128-byte trailer starting with "TAG", which must stay out of the stream size.
		byte[] id3v1 = new byte[128];
		id3v1[0] = 'T';
		id3v1[1] = 'A';
		id3v1[2] = 'G';
		mp3.write(id3v1);

		final File mp3File = File.createTempFile("mediareadermp3", ".mp3");
		mp3File.deleteOnExit();
		try (FileOutputStream out = new FileOutputStream(mp3File))
		{
			out.write(mp3.toByteArray());
		}

		// The anonymous subclass sets the reader's fields in an instance initializer instead of
		// going through an open call.
		DirectRandomAccessReader fileStream = new DirectRandomAccessReader()
		{
			{
				this.file = mp3File;
				this.fullPath = mp3File.getAbsolutePath();
				this.randomFile = new RandomAccessFile(mp3File, "r");
			}
		};
		MediaReaderMP3 reader = new MediaReaderMP3();
		// Even with tag reading off, headerOffset is still expected to skip the ID3v2 header.
		reader.readID3Tags = false;
		reader.fileStream = fileStream;
		// The bitstream decodes from the same reader that readMetadata seeks in.
		reader.bitstream = new Bitstream(fileStream);
		reader.readMetadata();

		assertEquals(ID3V2_LENGTH, reader.headerOffset);
		assertEquals(FRAMES * FRAME_LENGTH, reader.streamSize);
		// 1152 samples per frame * 20 frames / 44100 Hz = 0.5224 s, rounded to 522 ms.
		assertEquals(Math.round(1000.0 * 1152 * FRAMES / 44100), reader.duration);
		assertEquals(2, reader.channels);

		PlaylistCursor cursor = new PlaylistCursor();
		// The time limit is twice the duration, so writing stops only because the file ends, which
		// isHitEnd confirms.
		cursor.getWriteControl().setMaxTC(reader.duration * 2);
		PlaylistReaderWriteResults results = cursor.getWriteResults();
		List<AMFPacket> packets = new ArrayList<AMFPacket>();
		reader.writePackets(packets, cursor, cursor.getWriteControl(), results, new long[2], null);

		assertEquals(FRAMES, packets.size());
		assertTrue(results.isHitEnd());
		AMFPacket last = packets.get(FRAMES - 1);
		// 417 frame bytes plus the one FLV tag byte = 418.
		assertEquals(FRAME_LENGTH + 1, last.getSize());
		// FLV audio tag byte: MP3, 44 kHz, 16 bit, stereo; then the frame header and the frame's own bytes
		assertEquals(0x2F, last.getData()[0] & 0xff);
		byte[] header = new byte[4];
		System.arraycopy(last.getData(), 1, header, 0, 4);
		assertArrayEquals(FRAME_HEADER, header);
		assertEquals(FRAMES - 1, last.getData()[5]);
		// Start of frame 19: 1000 * 1152 * 19 / 44100 = 496.3, truncated by long division to 496
		// ms.
		assertEquals(1000L * 1152 * (FRAMES - 1) / 44100, last.getAbsTimecode());
	}
}
