package com.lanteza.wms.timedtext.srt;

import static org.junit.Assert.assertFalse;

import com.lanteza.wms.stream.MediaReaderItem;

import org.junit.Test;

public class TimedTextReaderSRTTest
{
	@Test
	public void initWithoutAnApplicationInstance()
	{
		TimedTextReaderSRT reader = new TimedTextReaderSRT();
		reader.setMediaReaderItem(new MediaReaderItem("srt", TimedTextReaderSRT.class.getName()));
		reader.init(null, null, "srt", "content", "captions.srt");
		assertFalse(reader.isOpen());
	}
}
