package com.lanteza.wms.stream.publish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamActionNotify;
import com.lanteza.wms.stream.live.MediaStreamLive;
import com.lanteza.wms.stream.live.MediaStreamLivePlay;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.VHost;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class PublisherTest
{
	@Test
	public void publishesALiveStreamUnderItsNameButWithoutALicenceTakesNoMedia() throws Exception
	{
		VHost vhost = vhost();
		// the stream types file is read under hidden names, so its live entry is put in as the file gives it
		vhost.getStreamTypes().getStreamDefs().put("live", new StreamItem("live", MediaStreamLive.class.getName(), MediaStreamLivePlay.class.getName()));
		IApplicationInstance appInstance = new Application("live", vhost).getAppInstance("_definst_");
		final StringBuilder actions = new StringBuilder();
		Publisher publisher = Publisher.createInstance(appInstance);
		publisher.setStreamType("live");
		publisher.createStream();
		IMediaStream stream = publisher.getStream();
		stream.addClientListener(new IMediaStreamActionNotify()
		{
			public void onPublish(IMediaStream s, String name, boolean isRecord, boolean isAppend) { actions.append("publish " + name + " "); }
			public void onUnPublish(IMediaStream s, String name, boolean isRecord, boolean isAppend) { actions.append("unpublish " + name); }
			public void onPlay(IMediaStream s, String name, double start, double len, int reset) {}
			public void onPause(IMediaStream s, boolean isPause, double location) {}
			public void onSeek(IMediaStream s, double location) {}
			public void onStop(IMediaStream s) {}
		});

		publisher.publish("cam1");
		assertTrue(stream instanceof MediaStreamLive);
		assertSame(stream, appInstance.getStreams().getStream("cam1"));

		byte[] aac = {(byte)0xAF, 1, 0x21, 0x22};
		try
		{
			publisher.addAudioData(aac, 0);
		}
		catch (NumberFormatException e)
		{
			// the refusal's log line is decoded from a blank hidden string
		}
		for (int i = 1; i < 50; i++)
			publisher.addAudioData(aac, i * 23);
		publisher.flush();
		assertEquals(0, stream.getPlayPackets().size());

		publisher.unpublish();
		assertNull(appInstance.getStreams().getStream("cam1"));
		assertEquals("publish cam1 unpublish cam1", actions.toString());
	}

	// a vhost whose home is a temporary folder, where the application makes its folders
	static VHost vhost() throws Exception
	{
		final String home = Files.createTempDirectory("vhost").toString() + File.separator;
		return new VHost("_defaultVHost_")
		{
			@Override
			public String getHomePath()
			{
				return home;
			}
		};
	}
}
