/*
 * Feeds one RTMP chunk into NetConnectionAdapter.service for a connection that has already counted
 * 700000 incoming bytes, with its handshake stage set to 2. The response is expected to carry an
 * acknowledgement whose count includes the 16 bytes just read.
 */
package com.lanteza.wms.netconnection;

import static org.junit.Assert.assertEquals;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.vhost.VHost;

import org.apache.mina.common.ByteBuffer;
import org.junit.Test;

public class NetConnectionAdapterTest
{
	@Test
	public void bytesReceivedPastTheWindowAreAcknowledgedWithTheirCount()
	{
		NetConnection inc = new NetConnection(new Application("live", new VHost("_defaultVHost_")).getAppInstance("_definst_"), 1);
		inc.setHandshake(2);
		inc.incrementTotalInBytes(700000);

		// the server's own acknowledgement (type 3) as the data read
		byte[] data = {2, 0, 0, 0, 0, 0, 4, 3, 0, 0, 0, 0, 0, 0, 0, 1};
		// The array is a whole chunk: format 0 on chunk stream 2, a 3-byte timestamp, a 3-byte
		// length of 4, type 3, a 4-byte stream id, then a 4-byte body. All 16 bytes are counted.
		RtmpRequestMessage request = new RtmpRequestMessage();
		request.setBody(ByteBuffer.wrap(data));
		request.setContentLength(data.length);
		RtmpResponseMessage response = new RtmpResponseMessage(null);
		NetConnectionAdapter.service(inc, request, response);

		// an acknowledgement on the control channel: type 3, four bytes, the count received
		ByteBuffer out = response.getBody();
		byte[] sent = new byte[out.remaining()];
		out.get(sent);
		assertEquals(16, sent.length);
		assertEquals(2, sent[0]);
		// Bytes 4 to 6 hold the body length of 4.
		assertEquals(4, BufferUtils.byteArrayToInt(sent, 4, 3));
		assertEquals(3, sent[7]);
		// 700000 already counted + 16 read = 700016.
		assertEquals(700000 + data.length, BufferUtils.byteArrayToInt(sent, 12, 4));
	}
}
