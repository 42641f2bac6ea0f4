package com.lanteza.wms.timedtext.vod.model;

import static org.junit.Assert.assertTrue;

import com.lanteza.wms.timedtext.amf.ITimedTextProviderAMF;
import com.lanteza.wms.timedtext.amf.TimedTextLanguageRenditionAMF;

import org.junit.Test;

public class VODCaptionProviderAMFTest
{
	@Test
	public void languageWithoutConvertedRenditionGivesEmptyAMF()
	{
		// as after indexing a caption file that holds English only
		VODCaptionProviderMP4_3GPP mp4 = new VODCaptionProviderMP4_3GPP();
		mp4.convertedAMF.put("eng", new TimedTextLanguageRenditionAMF("eng"));
		VODCaptionProviderSCC scc = new VODCaptionProviderSCC();
		scc.convertedAMF.put("eng", new TimedTextLanguageRenditionAMF("eng"));
		VODCaptionProviderSRT srt = new VODCaptionProviderSRT();
		srt.convertedAMF.put("eng", new TimedTextLanguageRenditionAMF("eng"));
		VODCaptionProviderTTML ttml = new VODCaptionProviderTTML();
		ttml.convertedAMF.put("eng", new TimedTextLanguageRenditionAMF("eng"));
		VODCaptionProviderWebVTT webVtt = new VODCaptionProviderWebVTT();
		webVtt.convertedAMF.put("eng", new TimedTextLanguageRenditionAMF("eng"));

		for (ITimedTextProviderAMF provider : new ITimedTextProviderAMF[] {mp4, scc, srt, ttml, webVtt})
			assertTrue(provider.getClass().getSimpleName(), provider.getTimedTextAMF("fra", 0, 10000).isEmpty());
	}
}
