/*
 * Checks that describe on a session redirected to another URL produces exactly one response
 * message.
 */
package com.lanteza.wms.rtsp;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;

public class RTSPCoreTest
{
	@Test
	public void describeOnARedirectSessionSendsOneReply()
	{
		RTPSession session = new RTPSession("1");
		// With a redirect set, describe answers the request itself instead of describing a stream.
		session.redirectSession("rtsp://127.0.0.1/live/other");
		RTSPRequestMessage req = new RTSPRequestMessage(new RtmpRequestMessage(), new byte[0], 0, 0);
		RTSPResponseMessages res = new RTSPResponseMessages(new RtmpResponseMessage(null));

		RTSPCore.describe(session, req, res);

		assertEquals(1, res.getMessageCount());
	}
}
