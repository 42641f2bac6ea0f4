package com.lanteza.wms.timedtext.webvtt;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimedTextWebVTTTest
{
	@Test
	public void accentedCaptionSurvivesSerialization()
	{
		TimedTextWebVTT caption = TimedTextWebVTT.deserialize(new TimedTextWebVTT(1000, 2000, "Ça va, señor – 日本").serialize());
		assertEquals("Ça va, señor – 日本", caption.getText());
		assertEquals(2000, caption.getEndTime());
	}
}
