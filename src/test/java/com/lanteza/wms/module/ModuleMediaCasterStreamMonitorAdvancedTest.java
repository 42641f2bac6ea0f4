/*
 * Sets up a live application whose "live" stream type maps to MediaStreamLive and inits a
 * ShoutCast receiver for "radio.stream". It then starts the monitor module on the app and asks it
 * to validate the caster straight away. The expected true means a caster with no packets yet,
 * still inside its start timeout, is accepted rather than failed.
 */
package com.lanteza.wms.module;

import static org.junit.Assert.assertTrue;

import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.shoutcast.ShoutCastReceiver;
import com.lanteza.wms.stream.live.MediaStreamLive;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.VHost;

import org.junit.Test;

public class ModuleMediaCasterStreamMonitorAdvancedTest
{
	@Test
	public void casterWhoseStreamIsStartingIsValid() throws Exception
	{
		VHost vhost = new VHost("_defaultVHost_");
		// Registers the "live" stream type; the caster item below names "live" as well.
		vhost.getStreamTypes().getStreamDefs().put("live", new StreamItem("live", MediaStreamLive.class.getName(), null));
		IApplicationInstance appInstance = new Application("live", vhost).getAppInstance("_definst_");
		ShoutCastReceiver receiver = new ShoutCastReceiver();
		// The receiver is initialized before the module starts and before it is validated.
		receiver.init(new MediaCasterStreamItem(1), new MediaCasterItem("shoutcast", "live", ShoutCastReceiver.class.getName()), appInstance, "radio.stream", "mp3");
		ModuleMediaCasterStreamMonitorAdvanced module = new ModuleMediaCasterStreamMonitorAdvanced();
		// The module is started on the same app instance it is asked about next.
		module.onAppStart(appInstance);

		// no packets yet, within the start timeout: the monitor reports the stream as not started
		assertTrue(module.onValidateMediaCaster(appInstance, receiver));
	}
}
