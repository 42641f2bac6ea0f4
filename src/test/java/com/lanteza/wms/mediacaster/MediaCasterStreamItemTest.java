/*
 * Checks that a media caster stream item's watchdog counts its 500 ms keep-alive time from the
 * last release or the last player leaving, not from the first acquire. Sleeps of 700 ms put the
 * item past that time between steps.
 */
package com.lanteza.wms.mediacaster;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.mediacaster.shoutcast.ShoutCastReceiver;
import com.lanteza.wms.stream.file.MediaStreamFilePlay;
import com.lanteza.wms.stream.live.MediaStreamLive;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.VHost;

import org.junit.Test;

public class MediaCasterStreamItemTest
{
	@Test
	public void keepAliveTimeCountsFromTheLastRelease() throws Exception
	{
		VHost vhost = new VHost("_defaultVHost_");
		vhost.getStreamTypes().getStreamDefs().put("live", new StreamItem("live", MediaStreamLive.class.getName(), null));
		MediaCasterItem def = new MediaCasterItem("shoutcast", "live", ShoutCastReceiver.class.getName());
		def.setKeepAliveTime(500);
		IApplicationInstance appInstance = new Application("live", vhost).getAppInstance("_definst_");
		MediaCasterStreamMap map = appInstance.getMediaCasterStreams();

		MediaCasterStreamItem item = map.acquire("radio.stream", def);
		map.release(item);
		// The item was just released, so it is inside the keep-alive time and the watchdog returns
		// false.
		assertFalse(item.doWatchdog());

		// idle for longer than the keep alive time, then held and let go again between two watchdog runs
		Thread.sleep(700);
		item.acquire();
		item.release();
		assertFalse("the caster is kept for the keep alive time after the last release", item.doWatchdog());

		// the same for a player that comes and goes between two watchdog runs
		Thread.sleep(700);
		// Registering and then unregistering a player restarts the keep-alive count in the same
		// way that a release does.
		MediaStreamFilePlay player = new MediaStreamFilePlay();
		item.registerPlayer(player);
		item.unregisterPlayer(player);
		assertFalse("the caster is kept for the keep alive time after the last player left", item.doWatchdog());
		// The item stays valid while the watchdog keeps it.
		assertTrue(item.isValid());

		Thread.sleep(700);
		// Nothing has held or played the item for 700 ms, which is more than 500, so the watchdog
		// now returns true.
		assertTrue(item.doWatchdog());
	}
}
