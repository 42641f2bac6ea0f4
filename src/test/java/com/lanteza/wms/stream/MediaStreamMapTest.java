package com.lanteza.wms.stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.lanteza.wms.application.Application;
import com.lanteza.wms.stream.live.MediaStreamLive;
import com.lanteza.wms.stream.live.MediaStreamLivePlay;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.VHost;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class MediaStreamMapTest
{
	@Test
	public void clientlessLookupAnnouncesOnlyANewStream()
	{
		VHost vhost = new VHost("_defaultVHost_");
		vhost.getStreamTypes().getStreamDefs().put("live", new StreamItem("live", MediaStreamLive.class.getName(), MediaStreamLivePlay.class.getName()));
		MediaStreamMap streams = new Application("live", vhost).getAppInstance("_definst_").getStreams();
		final List<IMediaStream> created = new ArrayList<IMediaStream>();
		streams.addMediaStreamListener(new IMediaStreamNotify()
		{
			public void onMediaStreamCreate(IMediaStream stream) { created.add(stream); }
			public void onMediaStreamDestroy(IMediaStream stream) { }
		});

		IMediaStream stream = streams.getStreamClientless(1, "live");
		assertSame(stream, streams.getStreamClientless(1, "live"));
		assertEquals(1, created.size());
	}
}
