/*
 * Checks that H264Cursor reads a video and an audio track built in memory. It merges them into one
 * time-ordered stream, finds sample offsets, sizes and descriptions in their chunks, searches key
 * frames and converts times. It also restores a saved position, and each track ends on its own.
 * track() builds the atom chain and sample tables that every test uses.
 */
package com.lanteza.wms.mediareader.h264;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.mediareader.h264.atom.QTAtom;
import com.lanteza.wms.mediareader.h264.atom.QTAtommdia;
import com.lanteza.wms.mediareader.h264.atom.QTAtomminf;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.mediareader.h264.atom.QTFragmentTrakData;

import org.junit.Test;

public class H264CursorTest
{
	// samples of size size+i, every keyEvery-th a sync sample, two chunks: the second from offset base+1000
	// with sample description 2
	public static QTAtomtrak track(long timescale, int count, int duration, int size, long base, int keyEvery)
	{
		QTAtomtrak trak = new QTAtomtrak(new QTAtom("trak", 0, 0, 8));
		QTAtommdia mdia = new QTAtommdia(new QTAtom("mdia", 0, 0, 8));
		QTAtomminf minf = new QTAtomminf(new QTAtom("minf", 0, 0, 8));
		QTAtomstbl stbl = new QTAtomstbl(new QTAtom("stbl", 0, 0, 8));
		mdia.setTimescale(timescale);
		minf.setStblAtom(stbl);
		mdia.setMinfAtom(minf);
		trak.setMdiaAtom(mdia);
		QTFragmentTrakData data = new QTFragmentTrakData();
		for(int i=0;i<count;i++)
		{
			data.addTimeToSample(duration);
			data.addSampleSize(size+i);
			data.addCTTS(i%2 == 0 ? 0 : duration);
			if (keyEvery > 0 && i%keyEvery == 0)
				data.addSyncSample(i);
		}
		data.addChunk(count/2, 1);
		data.addChunkFileOffset(base);
		data.addChunk(count-count/2, 2);
		data.addChunkFileOffset(base+1000);
		data.flush(stbl);
		return trak;
	}

	@Test
	public void readsTheTracksAsOnePacketStreamInTimeOrder()
	{
		// Video is 3600 / 90000 s = 40 ms per sample (0, 40, 80, 120) and audio is 30 ms (0, 30,
		// 60, 90). They interleave by time, and at the tie at 0 video comes first.
		H264Cursor cursor = new H264Cursor(track(90000, 4, 3600, 100, 0, 2), track(1000, 4, 30, 10, 5000, 0), null);
		StringBuilder order = new StringBuilder();
		while (!cursor.isAtEnd())
		{
			order.append(cursor.getCurrentType()).append(':').append(cursor.getSample()).append('@').append(cursor.getTimeMillis()).append(' ');
			cursor.moveNextSample();
		}
		assertEquals("9:0@0 8:0@0 8:1@30 9:1@40 8:2@60 9:2@80 8:3@90 9:3@120 ", order.toString());
	}

	@Test
	public void locatesSamplesInTheirChunksWithTheirDescription()
	{
		H264Cursor cursor = new H264Cursor(track(90000, 4, 3600, 100, 0, 2), null, null);
		cursor.setVideoSample(1);
		// Sample 1 follows sample 0 (100 bytes) in the chunk at 0, so it is at 100 and is 101
		// bytes long. Description 1 is reported as 0. Its CTTS of 3600 is 40 ms. With keyEvery 2
		// it is not a sync sample.
		assertEquals(100, cursor.getFileLoc());
		assertEquals(101, cursor.getSize());
		assertEquals(0, cursor.getSampleDesc());
		assertEquals(40, cursor.getCTTSMillis());
		assertFalse(cursor.isKeyFrame());
		cursor.setVideoSample(3);
		// Sample 3 follows sample 2 (102 bytes) in the chunk at 1000, so it is at 1102 with
		// description 2, reported as 1. The total is 100 + 101 + 102 + 103 = 406.
		assertEquals(1102, cursor.getFileLoc());
		assertEquals(1, cursor.getSampleDesc());
		assertEquals(406, cursor.videoGetTotalTrackSize());
	}

	@Test
	public void findsTheKeyFrameBeforeAfterOrNearestASample()
	{
		// The sync samples are 0, 4 and 8. With 1, 2 and 3 as the before, after and nearest of the
		// test name, 5 gives 4, 8 and 4, and 7 is nearest to 8. From 9 no later key sample exists,
		// so 8 is returned.
		H264Cursor cursor = new H264Cursor(track(1000, 10, 10, 1, 0, 4), null, null);
		assertEquals(4, cursor.videoFindKeySample(5, 1));
		assertEquals(8, cursor.videoFindKeySample(5, 2));
		assertEquals(4, cursor.videoFindKeySample(5, 3));
		assertEquals(8, cursor.videoFindKeySample(7, 3));
		assertEquals(8, cursor.videoFindKeySample(9, 2));
		assertEquals(3, cursor.getVideoKeyFrameCount());
		// At 10 ms per sample, 59 ms falls in sample 5.
		assertEquals(5, cursor.videoTimecodeToSample(cursor.videoTimeMillisToTimecode(59)));
	}

	@Test
	public void restoresASavedPositionAndEndsEachTrackOnItsOwn()
	{
		// Both tracks run at 10 ms per sample. Video sample 1 is at 10 ms and audio sample 2 at 20
		// ms, so video is current. Two moves use up both tracks.
		H264Cursor cursor = new H264Cursor(track(1000, 2, 10, 1, 0, 0), track(1000, 3, 10, 1, 0, 0), null);
		cursor.setVideoSample(1);
		cursor.setAudioSample(2);
		H264CursorPosition position = cursor.getCurrentPosition();
		cursor.moveNextSample();
		cursor.moveNextSample();
		assertTrue(cursor.isAtEnd());

		// After the restore video is current again. Moving past its last sample leaves audio
		// current.
		cursor.setCurrentPosition(position);
		assertEquals(9, cursor.getCurrentType());
		cursor.moveNextSample();
		assertEquals(8, cursor.getCurrentType());
		// A cursor with no tracks returns -1 for the data timecode lookup.
		assertEquals(-1, new H264Cursor(null, null, null).dataTimecodeToSample(0));
	}
}
