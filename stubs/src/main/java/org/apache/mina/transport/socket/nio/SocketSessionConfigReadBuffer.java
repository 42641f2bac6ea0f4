/*
 * Stand-in for the read buffer size that MINA 1.1.7's SocketSessionConfig lacks: it keeps the size set on a
 * session config so that it reads back; MINA's socket processor sizes its read buffers on its own.
 */
package org.apache.mina.transport.socket.nio;

import java.util.Map;
import java.util.WeakHashMap;

public class SocketSessionConfigReadBuffer
{
	private static final Map<SocketSessionConfig, Integer> sizes = new WeakHashMap<SocketSessionConfig, Integer>();

	public static synchronized int getReadBufferSize(SocketSessionConfig config)
	{
		Integer size = sizes.get(config);
		return size == null ? 2048 : size.intValue();
	}

	public static synchronized void setReadBufferSize(SocketSessionConfig config, int readBufferSize)
	{
		sizes.put(config, Integer.valueOf(readBufferSize));
	}
}
