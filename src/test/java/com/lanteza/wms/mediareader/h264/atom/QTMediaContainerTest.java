/*
 * Checks that samples of fragment track runs are laid out one after another in the media data. Two
 * tracks each get two samples in one chunk, and the moof is given the mdat's file offset. The
 * container is then flushed before an audio cursor reads the second audio sample back. The steps
 * must run in that order: fill the sample tables, set the offsets, flush, then read.
 */
package com.lanteza.wms.mediareader.h264.atom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.mediareader.h264.H264CursorTest;

import org.junit.Test;

public class QTMediaContainerTest
{
	@Test
	public void fragmentSamplesWithoutDataOffsetFollowEachOtherInTheMediaData()
	{
		QTAtomtrak video = H264CursorTest.track(1000, 0, 0, 0, 0, 0);
		QTAtomtrak audio = H264CursorTest.track(1000, 0, 0, 0, 0, 0);
		QTAtommoov moov = new QTAtommoov(new QTAtom("moov", 0, 0, 8));
		moov.putTrack(1, video);
		moov.putTrack(2, audio);
		QTMediaContainer container = new QTMediaContainer("file", 0, 0, 0);
		container.setMoovAtom(moov);

		QTAtommoof moof = new QTAtommoof(new QTAtom("moof", 0, 0, 8));
		for(int trackId=1;trackId<=2;trackId++)
		{
			QTFragmentMfhdData mfhdData = moof.getFragmentTrakData(trackId);
			QTFragmentTrakData trakData = container.getFragmentTrakData(trackId);
			for(int i=0;i<2;i++)
			{
				trakData.addTimeToSample(20);
				trakData.addSampleSize(trackId*100);
				trakData.addCTTS(0);
			}
			trakData.addSyncSample(0);
			trakData.incCurrentSample(2);
			trakData.addChunk(2, 1);
			mfhdData.trunSampleOffset = 2;
			mfhdData.doFileoffset = true;
		}
		moof.setMdatFileOffset(5000, container);
		// A second offset is given, but the expected location below still starts from 5000.
		moof.setMdatFileOffset(9000, container);
		container.flush();

		QTMediaCursor audioCursor = new QTMediaCursor(audio);
		assertTrue(audioCursor.moveToSample(1));
		// The mdat starts at 5000, then come video's two 100-byte samples, then the first 200-byte
		// audio sample: 5000 + 200 + 200 = 5400.
		assertEquals(5000+2*100+200, audioCursor.getFileLoc());
		// Sample 1 starts after one time-to-sample delta of 20.
		assertEquals(20, audioCursor.getTimeMillis());
		// Only sample 0 was added as a sync sample, so sample 1 is not a key frame and the key
		// frame it falls back to is 0.
		assertFalse(audioCursor.isKeyFrame());
		assertEquals(0, audioCursor.getKeyFrameSample(0));
		// Each track holds just two samples, so there is no sample after index 1.
		assertFalse(audioCursor.moveNextSample());
	}
}
