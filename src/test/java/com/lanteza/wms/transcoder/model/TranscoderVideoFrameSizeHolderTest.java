/*
 * Checks how TranscoderVideoFrameSizeHolder turns a source size into an encoder frame size. Each
 * case goes through actual(), which builds a holder, runs calculateActualSize on the source width
 * and height, and returns the result as one "WxH" string.
 */
package com.lanteza.wms.transcoder.model;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TranscoderVideoFrameSizeHolderTest
{
	/**
	 * The frame size uses I420 and the bilinear scaler. round is the multiple that each side is
	 * rounded to. crop may be null.
	 */
	private static String actual(int width, int height, int fitMode, int[] crop, int round, long srcW, long srcH)
	{
		TranscoderVideoFrameSizeHolder holder = new TranscoderVideoFrameSizeHolder(
			new TranscoderVideoFrameSize(width, height, fitMode, crop, null, TranscoderStream.FOURCC_I420, TranscoderStream.SCALER_MODE_BILINEAR, round));
		holder.calculateActualSize(srcW, srcH);
		return holder.getActualWidth() + "x" + holder.getActualHeight();
	}

	@Test
	public void encoderFrameTakesItsSizeFromTheSourceByFitMode()
	{
		assertEquals("640x360", actual(640, 0, TranscoderStream.FRAMESIZE_FITMODE_FITWIDTH, null, 2, 1920, 1080));
		// 853.3 wide rounds to the nearest even width
		assertEquals("854x480", actual(0, 480, TranscoderStream.FRAMESIZE_FITMODE_FITHEIGHT, null, 2, 1920, 1080));
		// Cropped, the source is 1900x1080, so the first two crop values come off the width. To
		// multiples of 16 that gives 1904x1088.
		assertEquals("640x480", actual(640, 480, TranscoderStream.FRAMESIZE_FITMODE_LETTERBOX, null, 2, 1920, 1080));
		// the cropped source, to multiples of 16
		assertEquals("1904x1088", actual(0, 0, TranscoderStream.FRAMESIZE_FITMODE_MATCHSOURCE, new int[] {10, 10, 0, 0}, 16, 1920, 1080));
	}

	@Test
	public void sizesOutsideWhatTheEncoderTakesAreClamped()
	{
		// A width of 9000 is held to 7680, and a height of 2 is raised to 4.
		assertEquals("7680x4", actual(0, 0, TranscoderStream.FRAMESIZE_FITMODE_MATCHSOURCE, null, 2, 9000, 2));
		// The last two crop values take 20 off the height, giving 4980, which is held to 4320. The
		// width of 2 is raised to 4.
		assertEquals("4x4320", actual(0, 0, TranscoderStream.FRAMESIZE_FITMODE_MATCHSOURCE, new int[] {0, 0, 10, 10}, 2, 2, 5000));
	}
}
