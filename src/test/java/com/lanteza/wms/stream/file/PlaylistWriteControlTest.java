package com.lanteza.wms.stream.file;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlaylistWriteControlTest
{
	@Test
	public void theVideoFilterPassesOnlyTheFrameTypesOfItsBits()
	{
		PlaylistWriteControl writeControl = new PlaylistWriteControl();
		assertTrue(writeControl.testVideoFrame(0x37));

		writeControl.setVideoFilter(1);
		assertTrue(writeControl.testVideoFrame(0x17));
		assertFalse(writeControl.testVideoFrame(0x27));

		writeControl.setVideoFilter(3);
		assertTrue(writeControl.testVideoFrame(0x27));
		assertFalse(writeControl.testVideoFrame(0x37));

		writeControl.reset();
		assertTrue(writeControl.testVideoFrame(0x37));
	}
}
