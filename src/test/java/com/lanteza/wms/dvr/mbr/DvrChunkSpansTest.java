package com.lanteza.wms.dvr.mbr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.lanteza.wms.dvr.IDvrConstants.DvrTimeScale;

import java.util.List;

import org.junit.Test;

public class DvrChunkSpansTest
{
	@Test
	public void ordersSpansAndGapsByTheRequestedTimeScale()
	{
		DvrChunkSpans spans = new DvrChunkSpans("store");
		// DVR times run 0.., packet times start at 5000, UTC times in the other order
		DvrChunkSpan first = new DvrChunkSpan(0, 9, 10000, 0, 5000, 90000);
		DvrChunkSpan second = new DvrChunkSpan(10, 19, 10000, 15000, 20000, 60000);
		spans.addSpan(first);
		spans.addSpan(second);
		DvrSpanGap packetGap = new DvrSpanGap(DvrTimeScale.PACKET_TIME, 15000, 20000);
		DvrSpanGap utcGap = new DvrSpanGap(DvrTimeScale.UTC_TIME, 70000, 90000);
		spans.addGap(packetGap);
		spans.addGap(utcGap);

		List<Object> byPacket = spans.getSpansAndGaps(DvrTimeScale.PACKET_TIME);
		assertEquals(3, byPacket.size());
		assertSame(first, byPacket.get(0));
		assertSame(packetGap, byPacket.get(1));
		assertSame(second, byPacket.get(2));

		List<Object> byUtc = spans.getSpansAndGaps(DvrTimeScale.UTC_TIME);
		assertEquals(3, byUtc.size());
		assertSame(second, byUtc.get(0));
		assertSame(utcGap, byUtc.get(1));
		assertSame(first, byUtc.get(2));
	}
}
