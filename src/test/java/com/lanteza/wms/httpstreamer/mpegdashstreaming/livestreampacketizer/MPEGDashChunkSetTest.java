/*
 * Checks MPEGDashChunkSet lookups of video chunks by chunk number and by time, over three
 * back-to-back chunks.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class MPEGDashChunkSetTest
{
	/**
	 * Timescale 90000 with duration 180000 makes each chunk 2 seconds, so starts of 0, 180000 and
	 * 360000 are contiguous.
	 */
	private static MPEGDashDashChunk videoChunk(long index, long timecode)
	{
		MPEGDashDashChunk chunk = new MPEGDashDashChunk(1, index);
		chunk.setTimescale(90000);
		chunk.setTimecode(timecode);
		chunk.setDuration(180000);
		return chunk;
	}

	@Test
	public void findsLiveChunksByNumberAndByNearestStartTime()
	{
		MPEGDashChunkSet chunkSet = new MPEGDashChunkSet();
		// An empty set answers a time lookup with null.
		assertNull(chunkSet.getVideoChunkByTime(0));

		MPEGDashDashChunk first = videoChunk(1, 0);
		MPEGDashDashChunk second = videoChunk(2, 180000);
		MPEGDashDashChunk third = videoChunk(3, 360000);
		chunkSet.putVideoChunk(1L, first);
		chunkSet.putVideoChunk(2L, second);
		chunkSet.putVideoChunk(3L, third);

		assertSame(second, chunkSet.getVideoChunk(2));
		assertEquals(2, chunkSet.getVideoChunk(2).getChunkIndex());
		assertSame(second, chunkSet.getVideoChunkByTime(180000));
		// Time lookup picks the nearest start: 250000 is 70000 past the second start but 110000
		// before the third. 300000 is nearer the third, and 900000 goes to the last chunk.
		assertSame(second, chunkSet.getVideoChunkByTime(250000));
		assertSame(third, chunkSet.getVideoChunkByTime(300000));
		assertSame(third, chunkSet.getVideoChunkByTime(900000));
		// No audio chunk was put, so the audio lookup is null.
		assertNull(chunkSet.getAudioChunkByTime(0));
	}
}
