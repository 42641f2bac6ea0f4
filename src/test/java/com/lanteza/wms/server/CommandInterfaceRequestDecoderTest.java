package com.lanteza.wms.server;

import static org.junit.Assert.assertEquals;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.filter.codec.support.SimpleProtocolDecoderOutput;
import org.junit.Test;

public class CommandInterfaceRequestDecoderTest
{
	// a second request that follows the first in the same buffer is read from the buffer's position
	@Test
	public void secondRequestIsDecodedFromItsPosition() throws Exception
	{
		CommandInterfaceRequestDecoder decoder = new CommandInterfaceRequestDecoder();
		String first = "GET /first HTTP/1.0\r\n\r\n";

		ByteBuffer in = ByteBuffer.wrap((first + "GET / HTTP/1.0\r\n\r\n").getBytes());
		in.position(first.length());
		decoder.decode(null, in, new SimpleProtocolDecoderOutput(null, null));
		assertEquals(in.limit(), in.position());
	}
}
