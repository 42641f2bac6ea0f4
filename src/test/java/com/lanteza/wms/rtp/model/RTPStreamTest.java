/*
 * Builds a minimal vhost, application instance and RTP session, creates an RTPStream's media
 * stream from a registered live stream type, and checks that play starts the stream when no RTP
 * player is attached.
 */
package com.lanteza.wms.rtp.model;

import static org.junit.Assert.assertTrue;

import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.live.MediaStreamLive;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.VHost;

import org.junit.Test;

public class RTPStreamTest
{
	@Test
	public void playFromTheStartWithoutAnRTPPlayerStartsTheStream()
	{
		// a play stream's type name is a hidden string (blank); here it names a stream with no RTP player
		VHost vhost = new VHost("_defaultVHost_");
		// Registers the stream type under which the play stream is created, mapped to
		// MediaStreamLive.
		vhost.getStreamTypes().getStreamDefs().put("", new StreamItem("", MediaStreamLive.class.getName(), null));
		IApplicationInstance appInstance = new Application("vod", vhost).getAppInstance("_definst_");
		RTPSession session = new RTPSession("1");
		session.setVHost(vhost);
		session.setAppInstance(appInstance);
		RTPStream stream = new RTPStream(null, "vod");
		stream.setSession(session);
		// createStream must succeed first, since play works on the stream it made.
		assertTrue(stream.createStream(null, appInstance));

		stream.play(null);
		assertTrue(stream.isStreamStarted());
	}
}
