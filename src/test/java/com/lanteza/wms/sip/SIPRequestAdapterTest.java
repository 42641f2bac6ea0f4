package com.lanteza.wms.sip;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.atomic.AtomicInteger;

import org.apache.mina.common.ByteBuffer;
import org.junit.Test;

import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;

public class SIPRequestAdapterTest
{
	@Test
	public void dataArrivingWhileARequestIsPendingIsDecodedOnce()
	{
		RtmpSessionInfo info = new RtmpSessionInfo(false, null);
		AtomicInteger packets = new AtomicInteger();
		info.addRTPInterleaveHandler(0, (address, data, offset, length) -> packets.incrementAndGet());

		RtmpRequestMessage pending = new RtmpRequestMessage(info, null, 40, false);
		pending.setBody(ByteBuffer.wrap("OPTIONS sip:127.0.0.1 SIP/2.0\r\nCSeq: 1 OPTIONS\r\n\r\n".getBytes()));
		info.setPendingRequest(pending);

		RtmpRequestMessage data = new RtmpRequestMessage(info, null, 40, false);
		data.setType(2);
		data.setBody(ByteBuffer.wrap(new byte[] { '$', 0, 0, 1, 9 }));
		SIPRequestAdapter.service(null, data, new RtmpResponseMessage(null));

		assertEquals(1, packets.get());
	}
}
