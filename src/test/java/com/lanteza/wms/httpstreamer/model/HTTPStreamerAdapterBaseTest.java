/*
 * Checks setResponseBody with a byte range asking for 4 bytes from offset 0 of a 10-byte body.
 */
package com.lanteza.wms.httpstreamer.model;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.httpstreamer.dvrrepeater.HTTPStreamerAdapterDvrChunkStreamer;
import com.lanteza.wms.server.RtmpResponseMessage;

import org.junit.Test;

public class HTTPStreamerAdapterBaseTest
{
	@Test
	public void aRangeFromZeroOverPartOfTheBodyIsAnswered206() throws Exception
	{
		HTTPStreamerByteRange range = new HTTPStreamerByteRange();
		range.setRangeStart(0);
		range.setRangeLen(4);
		RtmpResponseMessage response = new RtmpResponseMessage(null);

		// Only the 4 requested bytes count as sent. Because the range covers just part of the
		// body, the response code must be 206.
		int sent = new HTTPStreamerAdapterDvrChunkStreamer().setResponseBody(new byte[10], range, new HTTPStreamerResponse(response));

		assertEquals(4, sent);
		assertEquals(206, response.getResponseCode());
	}
}
