package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.HTTPStreamerCupertinoIndexBase;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.HTTPStreamerCupertinoIndexItemH264;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndexItem;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerResponse;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.vhost.VHost;

import java.lang.reflect.Proxy;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.junit.Before;
import org.junit.Test;

public class HTTPStreamerAdapterCupertinoStreamerTest
{
	// a VOD file's index as its reader leaves it: two chunks of TS bytes, 10s each
	static class TwoChunkIndex extends HTTPStreamerCupertinoIndexBase
	{
		TwoChunkIndex()
		{
			for (int i = 0; i < 2; i++)
			{
				HTTPStreamerCupertinoIndexItemH264 item = new HTTPStreamerCupertinoIndexItemH264();
				item.setStartTimecode(i * 10000L);
				item.setStopTimecode((i + 1) * 10000L);
				addIndexItem(item);
			}
			videoBitrate = 1200000;
			audioBitrate = 96000;
		}

		@Override
		public void indexFile(IHTTPStreamerSession httpSession)
		{
		}

		@Override
		public void fillChunk(IHTTPStreamerCupertinoIndexItem item, LiveStreamPacketizerCupertinoChunk chunk, CupertinoStreamingRendition rendition, long skipBytes, boolean firstOfRequest)
		{
			chunk.addBlock(new byte[] {0x47, (byte)item.getStartTimecode()}, 0, 2);
			chunk.addBlock(new byte[] {0x47, 1, 2}, 1, 2);
		}
	}

	VHost vhost;
	IApplicationInstance appInstance;
	HTTPStreamerAdapterCupertinoStreamer adapter;

	@Before
	public void setUp()
	{
		vhost = new VHost("_defaultVHost_");
		// one letter names: the application's streamer list is split by a hidden string
		HTTPStreamerItem item = new HTTPStreamerItem("h", HTTPStreamerAdapterCupertinoStreamer.class.getName());
		item.setApplicationContextClass(HTTPStreamerApplicationContextCupertinoStreamer.class.getName());
		vhost.getHTTPStreamerList().getHTTPStreamerDefs().put("h", item);
		appInstance = new Application("vod", vhost).getAppInstance("_definst_");
		appInstance.setHTTPStreamerList("h");

		adapter = new HTTPStreamerAdapterCupertinoStreamer();
		adapter.setHTTPStreamerItem(item);
		adapter.setVHost(vhost);
		adapter.init();
	}

	static String body(RtmpResponseMessage response)
	{
		ByteBuffer buffer = response.getBody();
		byte[] bytes = new byte[buffer.remaining()];
		buffer.get(bytes);
		return new String(bytes);
	}

	@Test
	public void aRequestOnTheHostPortIsAnswered404WhereNoStreamIsFound()
	{
		byte[] header = "GET /vod/missing.mp4/playlist.m3u8 HTTP/1.1\r\nHost: localhost\r\n\r\n".getBytes();
		RtmpRequestMessage request = new RtmpRequestMessage();
		request.setBody(ByteBuffer.wrap(header));
		request.setHeaderLength(header.length);
		request.setVHost(vhost);
		final RtmpSessionInfo sessionInfo = new RtmpSessionInfo(false, null);
		IoSession session = (IoSession)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {IoSession.class},
			(proxy, method, args) -> method.getName().equals("getAttribute") ? sessionInfo : null);

		RtmpResponseMessage response = new RtmpResponseMessage(null);
		adapter.service(session, request, response);

		assertEquals(404, response.getResponseCode());
		assertEquals(0, response.getContentLength());
	}

	@Test
	public void aValidatedSessionGetsTheChunkListTheChunksAndTheMasterPlaylistOfItsIndex() throws Exception
	{
		HTTPStreamerApplicationContextCupertinoStreamer appContext = (HTTPStreamerApplicationContextCupertinoStreamer)appInstance.getHTTPStreamerApplicationContext("h", true);
		IHTTPStreamerSession sess = adapter.createHTTPSessionInstance();
		TwoChunkIndex index = new TwoChunkIndex();
		index.init(appContext, sess, "", "mp4", "sample.mp4", 0, -1, 0, new TimedTextRequest(), null);
		CupertinoStreamingRendition rendition = new CupertinoStreamingRendition();
		HTTPStreamerRequest request = new HTTPStreamerRequest(emptyRequest());

		// the chunk list is the index's own
		RtmpResponseMessage response = new RtmpResponseMessage(null);
		assertTrue(adapter.respond(appContext, sess, index, null, HTTPStreamerAdapterCupertinoStreamer.REQUEST_CHUNKLIST, "chunklist.m3u8", rendition, request, new HTTPStreamerResponse(response)));
		assertEquals(index.getPlaylistStr(rendition), body(response));

		// a chunk: the TS bytes its blocks hold
		response = new RtmpResponseMessage(null);
		assertTrue(adapter.respond(appContext, sess, index, null, HTTPStreamerAdapterCupertinoStreamer.REQUEST_CHUNK, "media_1.ts", rendition, request, new HTTPStreamerResponse(response)));
		ByteBuffer chunk = response.getBody();
		byte[] bytes = new byte[chunk.remaining()];
		chunk.get(bytes);
		assertArrayEquals(new byte[] {0x47, 0x10, 1, 2}, bytes);

		// a chunk past the end, or no index or packetizer, is not there
		assertFalse(adapter.respond(appContext, sess, index, null, HTTPStreamerAdapterCupertinoStreamer.REQUEST_CHUNK, "media_2.ts", rendition, request, new HTTPStreamerResponse(new RtmpResponseMessage(null))));
		assertFalse(adapter.respond(appContext, sess, null, null, HTTPStreamerAdapterCupertinoStreamer.REQUEST_CHUNKLIST, "chunklist.m3u8", rendition, request, new HTTPStreamerResponse(new RtmpResponseMessage(null))));

		// the master playlist names the index's rendition by its bitrate
		response = new RtmpResponseMessage(null);
		assertTrue(adapter.respond(appContext, sess, index, null, HTTPStreamerAdapterCupertinoStreamer.REQUEST_PLAYLIST, "playlist.m3u8", rendition, request, new HTTPStreamerResponse(response)));
		assertTrue(body(response), body(response).contains("1296000"));
	}

	static RtmpRequestMessage emptyRequest()
	{
		RtmpRequestMessage request = new RtmpRequestMessage();
		request.setBody(ByteBuffer.wrap(new byte[0]));
		return request;
	}
}
