/*
 * Checks that the RTSP-over-HTTP tunnel buffers base64 text that falls short of a full 4-character
 * block and decodes it together with the next POST. The validator counts each decoded request and
 * returns false, so the count shows how many requests came out of the two posts. The proxied
 * response session returns the session info for getAttribute and null for everything else.
 */
package com.lanteza.wms.rtsp;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Proxy;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.junit.Test;

import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.vhost.IVHostRTSPRequestValidator;
import com.lanteza.wms.vhost.VHost;

public class RTSPTunnelingSessionTest
{
	@Test
	public void encodedBytesShorterThanOneBlockWaitForTheNextPost()
	{
		AtomicInteger requests = new AtomicInteger();
		VHost vhost = new VHost("_defaultVHost_")
		{
			public IVHostRTSPRequestValidator getRTSPRequestValidator()
			{
				// The counter is always positive after the increment, so the validator returns
				// false on every call while still recording it.
				return req -> requests.incrementAndGet() < 0;
			}
		};
		RtmpSessionInfo info = new RtmpSessionInfo(false, null);
		IoSession responseSession = (IoSession)Proxy.newProxyInstance(IoSession.class.getClassLoader(), new Class<?>[] { IoSession.class },
				(proxy, method, args) -> method.getName().equals("getAttribute") ? info : null);
		RTSPTunnelingSession tunnel = new RTSPTunnelingSession(new RTPContext(vhost), "1");
		tunnel.setResponseSession(responseSession);

		String encoded = java.util.Base64.getEncoder().encodeToString("OPTIONS rtsp://127.0.0.1/live RTSP/1.0\r\n\r\n".getBytes());
		// Two characters are less than one base64 block, so they must be kept until the second
		// post completes them, giving one request in total.
		post(tunnel, encoded.substring(0, 2));
		post(tunnel, encoded.substring(2));

		assertEquals(1, requests.get());
	}

	private static void post(RTSPTunnelingSession tunnel, String chunk)
	{
		RtmpRequestMessage request = new RtmpRequestMessage();
		request.setBody(ByteBuffer.wrap(chunk.getBytes()));
		// Each post's content length equals its chunk, so the tunnel takes exactly the chunk's
		// bytes.
		request.setContentLength(chunk.length());
		tunnel.handleMessage(null, request, new RtmpResponseMessage(null), false);
	}
}
