package com.lanteza.wms.timedtext.amf;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimedTextLanguageRenditionAMFTest
{
	@Test
	public void timecodeBeforeTheFirstCaptionIsTheFirstSample()
	{
		TimedTextLanguageRenditionAMF rendition = new TimedTextLanguageRenditionAMF("eng");
		rendition.addTimedText(new TimedTextAMF(1000, 1900, "one", "", "eng"));
		rendition.addTimedText(new TimedTextAMF(2000, 2900, "two", "", "eng"));
		rendition.addTimedText(new TimedTextAMF(3000, 3900, "three", "", "eng"));

		assertEquals(1, rendition.timecodeToSample(2500));
		assertEquals(0, rendition.timecodeToSample(500));
	}
}
