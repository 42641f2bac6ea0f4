package com.lanteza.wms.httpstreamer.mpegdashstreaming.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MPEGDashSampleAuxiliaryDataTest
{
	@Test
	public void sencEntrySizeIsTheIvAloneOrTheIvWithTheSubsampleTable()
	{
		MPEGDashSampleAuxiliaryData audio = new MPEGDashSampleAuxiliaryData();
		audio.iv = new byte[8];
		assertEquals(8, audio.getSize());

		MPEGDashSampleAuxiliaryData video = new MPEGDashSampleAuxiliaryData();
		video.iv = new byte[16];
		for (int i = 0; i < 3; i++)
		{
			MPEGDashSampleAuxiliaryData.MPEGDashSubSample subSample = video.new MPEGDashSubSample();
			subSample.clearDataSize = 12;
			subSample.encryptedDataSize = 1000;
			video.subSamples.add(subSample);
		}
		// 16 bytes of iv, a 16 bit subsample count, then 16 bit clear and 32 bit encrypted sizes per subsample
		assertEquals(16 + 2 + 3 * 6, video.getSize());
	}
}
