package com.lanteza.wms.timedtext.live.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.lanteza.wms.timedtext.amf.TimedTextAMF;
import com.lanteza.wms.timedtext.amf.TimedTextAMFDataSet;
import com.lanteza.wms.timedtext.amf.TimedTextToAMFConverter;
import com.lanteza.wms.timedtext.model.TimedTextEntry;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;

import org.junit.Test;

public class LiveCaptionProviderOnCaptionTest
{
	@Test
	public void liveCaptionsComeOutAsAMFCaptionsWithErases()
	{
		// the converter class name is a hidden string (blank), so the test names the shipped converter
		LiveCaptionProviderOnCaption provider = new LiveCaptionProviderOnCaption()
		{
			{
				converterAMFClass = TimedTextToAMFConverter.class.getName();
			}
		};
		provider.init("onCaption", null, null);
		provider.addGenericCaption("eng", new TimedTextEntry(1000, 1000, "first"));
		provider.addGenericCaption("eng", new TimedTextEntry(4000, 4000, "second"));
		provider.addGenericCaption("eng", new TimedTextEntry(20000, 20000, "third"));

		TimedTextAMFDataSet set = provider.getTimedTextAMF("eng", 0, 10000);
		SortedMap<Long, TimedTextAMF> map = set.getTimedTextMap();
		List<String> seen = new ArrayList<String>();
		for (TimedTextAMF amf : map.values())
			seen.add(amf.getStartTime() + "-" + amf.getEndTime() + (amf.getCaptionType() == TimedTextAMF.TYPE_ERASE ? "e" : "c") + amf.getLanguageId());
		// a caption with no end is closed by the next one (or the maximum duration), and each end is an erase
		assertEquals("[1000-3999ceng, 3999-3999eeng, 4000-9000ceng, 9000-9000eeng]", seen.toString());

		assertEquals(0, provider.getTimedTextAMF("fra", 0, 10000).getTimedTextMap().size());
		assertNull("no converter, no AMF", new LiveCaptionProviderOnCaption().getTimedTextAMF("eng", 0, 10000));
	}
}
