package com.lanteza.wms.transport.udp;

import java.util.concurrent.Executor;

/**
 * Hands each outgoing datagram of a connection to the transport executor, so that
 * callers do not block on the socket.
 */
public class UDPSender
{
	private Executor executor = null;

	public UDPSender(Executor executor)
	{
		this.executor = executor;
	}

	public void handleMessage(final IUDPSender sender, final byte[] message, final int offset, final int length)
	{
		Runnable task = new Runnable()
		{
			public void run()
			{
				sender.handleSendMessage(message, offset, length);
			}
		};

		if (executor == null)
			task.run();
		else
			executor.execute(task);
	}
}
