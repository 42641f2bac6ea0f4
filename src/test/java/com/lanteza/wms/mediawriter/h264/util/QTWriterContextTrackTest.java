/*
 * Drives QTWriterContext's tracks to write samples into a temp file, then reads back the sample
 * tables they build. Each test adds packets in interleaved order and calls context.flush, which
 * completes the tables. rows then decodes a table's first block as big-endian 4-byte values. The
 * temp file is opened before each test and closed and deleted after it.
 */
package com.lanteza.wms.mediawriter.h264.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterTrackCodecConfigVideo;

import java.io.File;
import java.io.RandomAccessFile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class QTWriterContextTrackTest
{
	private File file = null;
	private RandomAccessFile out = null;
	private QTWriterContext context = new QTWriterContext();

	@Before
	public void open() throws Exception
	{
		file = File.createTempFile("qtwriter", ".mp4");
		out = new RandomAccessFile(file, "rw");
	}

	@After
	public void close() throws Exception
	{
		out.close();
		file.delete();
	}

	/**
	 * Reads only block 0, so each table checked here must fit in its first block. Every 4 bytes
	 * become one value.
	 */
	private static long[] rows(QTWriterContextTrackAtomBase table)
	{
		byte[] block = table.getBlock(0);
		long[] values = new long[block.length/4];
		for(int i=0;i<values.length;i++)
			values[i] = BufferUtils.byteArrayToLong(block, i*4, 4);
		return values;
	}

	/**
	 * The configs differ only in width, so whether two of them count as equal depends on width
	 * alone.
	 */
	private static QTWriterTrackCodecConfigVideo videoConfig(int width)
	{
		QTWriterTrackCodecConfigVideo codecConfig = new QTWriterTrackCodecConfigVideo();
		codecConfig.setVideoWidth(width);
		codecConfig.setVideoHeight(360);
		return codecConfig;
	}

	@Test
	public void writesInterleavedSamplesIntoChunksAndSampleTables() throws Exception
	{
		QTWriterContextTrack video = context.getVideoTrack();
		QTWriterContextTrack audio = context.getAudioTrack();
		video.setTimescale(90000);
		byte[] data = {9, 1, 2, 3, 4, 5};
		// Offset 1 skips the leading 9. The video samples are 4, 2 and 5 bytes and the audio
		// sample is 3, so the file holds 4 + 2 + 3 + 5 = 14 bytes.
		video.addPacket(out, data, 1, 4, true, video.millisToTimecode(0), 0);
		video.addPacket(out, data, 1, 2, false, video.millisToTimecode(40), 3600);
		// The audio sample lands between the video runs, at file bytes 6 to 8, so video's next
		// chunk starts at 9.
		assertTrue(audio.addPacket(out, data, 0, 3, false, 0).isSuccess());
		video.addPacket(out, data, 1, 5, true, video.millisToTimecode(80), 0);
		context.flush(out);

		assertEquals(14, file.length());
		assertArrayEquals(new long[]{0, 0, 0, 9}, rows(video.getSTCO()));
		// Rows of first chunk, samples per chunk and description: chunk 1 holds the two samples
		// before the audio, and chunk 2 holds one sample.
		assertArrayEquals(new long[]{1, 2, 1, 2, 1, 1}, rows(video.getSTSC()));
		// Sync samples are numbered from 1, so the first and third packets, both added as key
		// frames, show up as 1 and 3.
		assertArrayEquals(new long[]{1, 3}, rows(video.getSTSS()));
		// 0 to 40 ms and 40 to 80 ms are each 3600 ticks at 90000. The last sample takes the same
		// delta: 3 * 3600 = 10800 ticks, which is the 120 ms expected next.
		assertArrayEquals(new long[]{3, 3600}, rows(video.getSTTS()));
		assertEquals(120, video.getDuration(context.getTimescale()));
		assertEquals(3, context.getNextTrackId());
	}

	@Test
	public void lastSampleLastsUntilTheTimecodeSetForIt() throws Exception
	{
		QTWriterContextTrack data = context.getDataTrack();
		data.addPacket(out, new byte[1], 0, 1, false, 0);
		data.addPacket(out, new byte[1], 0, 1, false, 10);
		// The last sample is made to end at 35, so its delta is 35 - 10 = 25, after the first
		// delta of 10.
		data.setLastSTTSAdded(35);
		context.flush(out);
		assertArrayEquals(new long[]{1, 10, 1, 25}, rows(data.getSTTS()));
		// No packet was added as a key frame, so the sync table stays empty.
		assertEquals(0, data.getSTSS().getItemCount());
	}

	@Test
	public void newSampleDescriptionStartsAChunkRunAndEqualOnesAreReused() throws Exception
	{
		QTWriterContextTrack video = context.getVideoTrack();
		QTWriterContextTrack audio = context.getAudioTrack();
		// Each config change comes before a video packet, and an audio packet sits between them,
		// so every video sample starts its own chunk.
		video.addCodecConfig(videoConfig(640), true);
		video.addPacket(out, new byte[1], 0, 1, true, 0);
		audio.addPacket(out, new byte[1], 0, 1, false, 0);
		video.addCodecConfig(videoConfig(1280), true);
		video.addPacket(out, new byte[1], 0, 1, true, 1);
		audio.addPacket(out, new byte[1], 0, 1, false, 1);
		video.addCodecConfig(videoConfig(640), true);
		video.addPacket(out, new byte[1], 0, 1, true, 2);
		context.flush(out);

		assertEquals(2, video.getCodecConfigCount());
		assertEquals(640, video.getWidth());
		// Chunks 1, 2 and 3 each hold one sample, with descriptions 1, 2 and 1: the third config
		// equals the first and reuses its index, leaving two configs.
		assertArrayEquals(new long[]{1, 1, 1, 2, 1, 2, 3, 1, 1}, rows(video.getSTSC()));
	}
}
