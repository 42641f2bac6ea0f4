/*
 * Checks the default sample flags in trex atoms. Video tracks (type 9) default to non-sync
 * samples, and audio tracks (type 8) default to sync samples.
 */
package com.lanteza.wms.media.mp4.fragment;

import static org.junit.Assert.assertEquals;

import com.lanteza.util.BufferUtils;

import org.junit.Test;

public class MP4FragmentWriterTest
{
	/**
	 * Writes a trex atom sized by getTREXSize and returns its last four bytes, the
	 * default_sample_flags field.
	 */
	private static int trexDefaultSampleFlags(int trackType)
	{
		MP4FragmentWriterMedia media = new MP4FragmentWriterMedia();
		media.trackType = trackType;
		byte[] trex = new byte[MP4FragmentWriter.getTREXSize(media)];
		MP4FragmentWriter.writeAtomTREX(trex, 0, new MP4FragmentWriterContext(), media);
		return BufferUtils.byteArrayToInt(trex, trex.length - 4, 4);
	}

	@Test
	public void trexDefaultsVideoToNonSyncAndAudioToSync()
	{
		// 0x10000 is the sample_is_non_sync_sample bit. Audio has it clear, so its samples default
		// to sync.
		assertEquals(0x10000, trexDefaultSampleFlags(9));
		assertEquals(0, trexDefaultSampleFlags(8));
	}
}
