/*
 * Stand-in for an outside class that no package registry serves: a response body handed to MINA
 * as a list of buffers with its total size. toByteBuffer joins them for mina-core 1.1.7's socket
 * writer (see IoSessionWriteTracker.setExtra).
 */
package org.apache.mina.transport.socket.nio;

import java.util.List;

import org.apache.mina.common.ByteBuffer;

public class FastMinaMessage
{
	private final List<ByteBuffer> bodyList;
	private final int size;

	public FastMinaMessage(List<ByteBuffer> bodyList, int size)
	{
		this.bodyList = bodyList;
		this.size = size;
	}

	public int getSize()
	{
		return size;
	}

	public ByteBuffer toByteBuffer()
	{
		int total = 0;
		for (ByteBuffer body : bodyList)
			total += body.remaining();
		ByteBuffer out = ByteBuffer.allocate(total, false);
		for (ByteBuffer body : bodyList)
			out.put(body.asReadOnlyBuffer());
		out.flip();
		return out;
	}
}
