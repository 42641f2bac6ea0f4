package com.lanteza.wms.server;

import static org.junit.Assert.assertEquals;

import org.apache.mina.common.ByteBuffer;
import org.junit.Test;

public class RtmpChunkedInfoTest
{
	// the bytes after the terminating chunk belong to the next request
	@Test
	public void bodyEndsAtTheTerminatingChunk()
	{
		ByteBuffer in = ByteBuffer.wrap("5\r\nhello\r\n0\r\n\r\nGET / HTTP/1.1\r\n".getBytes());
		assertEquals(RtmpChunkedInfo.PROCESS_MSG_COMPLETE, new RtmpChunkedInfo().processBytes(in, 0));
	}
}
