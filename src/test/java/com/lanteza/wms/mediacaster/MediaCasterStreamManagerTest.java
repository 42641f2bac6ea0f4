/*
 * Checks the stream manager's start and stop. An unknown caster or a second start is refused. A
 * started stream is listed, has a ShoutCast caster and publishes its stream. A stream can be
 * stopped only once.
 */
package com.lanteza.wms.mediacaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.mediacaster.shoutcast.ShoutCastReceiver;
import com.lanteza.wms.stream.live.MediaStreamLive;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.VHost;

import java.util.Arrays;

import org.junit.Test;

public class MediaCasterStreamManagerTest
{
	@Test
	public void startedStreamRunsItsMediaCasterUntilStopped()
	{
		VHost vhost = new VHost("_defaultVHost_");
		// The caster definition names the stream type "live", which must be registered first.
		vhost.getStreamTypes().getStreamDefs().put("live", new StreamItem("live", MediaStreamLive.class.getName(), null));
		vhost.getMediaCasterList().getMediaCasterDefs().put("shoutcast", new MediaCasterItem("shoutcast", "live", ShoutCastReceiver.class.getName()));
		IApplicationInstance appInstance = new Application("live", vhost).getAppInstance("_definst_");
		MediaCasterStreamManager manager = appInstance.getMediaCasterStreams().getStreamManager();

		// No caster definition is named nosuchcaster, so nothing starts.
		assertFalse("unknown media caster", manager.startStream("radio.stream", "nosuchcaster"));
		assertTrue(manager.startStream("radio.stream", "shoutcast"));
		// The same name cannot be started twice while it is running.
		assertFalse("already started", manager.startStream("radio.stream", "shoutcast"));
		assertTrue(manager.streamExists("radio.stream"));
		assertEquals(Arrays.asList("radio.stream"), manager.getStreamList());
		MediaCasterStreamItem item = appInstance.getMediaCasterStreams().getMediaCaster("radio.stream");
		assertNotNull(item);
		assertTrue(item.getMediaCaster() instanceof ShoutCastReceiver);
		assertNotNull("the caster publishes its stream", appInstance.getStreams().getStream("radio.stream"));

		// The first stop removes the stream. The second finds nothing and returns false.
		assertTrue(manager.stopStream("radio.stream"));
		assertFalse(manager.streamExists("radio.stream"));
		assertFalse(manager.stopStream("radio.stream"));
	}
}
