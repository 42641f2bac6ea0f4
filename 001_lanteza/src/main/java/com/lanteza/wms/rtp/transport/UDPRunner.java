/*
 * With no executor, each message is delivered on the calling thread. With an executor, messages
 * join a queue, and one drain task at a time runs on the executor, taking them off in order until
 * the queue is empty. The scheduled flag, guarded by the queue's lock, keeps at most one drain
 * queued or running.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.SocketAddress;
import java.util.LinkedList;
import java.util.concurrent.Executor;

/**
 * Hands received datagrams to their IUDPMessageHandler on an executor, one at a time and in
 * the order they arrived, so that a handler never sees its packets reordered or concurrently.
 */
public class UDPRunner
{
	class Message
	{
		SocketAddress address = null;
		IUDPMessageHandler handler = null;
		Object message = null;
	}

	private Executor executor = null;
	private LinkedList<Message> queue = new LinkedList<Message>();
	/**
	 * True while a drain task is queued or running; it only changes under the queue lock.
	 */
	private boolean scheduled = false;

	private Runnable drain = new Runnable()
	{
		public void run()
		{
			while (true)
			{
				Message msg = null;
				synchronized(queue)
				{
					msg = queue.poll();
					if (msg == null)
					{
						// scheduled is cleared under the same lock as the empty poll. A message
						// added after this point therefore schedules a new drain instead of being
						// left in the queue.
						scheduled = false;
						return;
					}
				}
				// Delivered outside the lock, so threads calling handleMessage are not held up by
				// a slow handler.
				deliver(msg.address, msg.handler, msg.message);
			}
		}
	};

	public void setExecutor(Executor executor)
	{
		this.executor = executor;
	}

	public Executor getExecutor()
	{
		return executor;
	}

	public void handleMessage(SocketAddress address, IUDPMessageHandler handler, Object message)
	{
		if (executor == null)
		{
			deliver(address, handler, message);
			return;
		}

		Message msg = new Message();
		msg.address = address;
		msg.handler = handler;
		msg.message = message;

		boolean schedule = false;
		synchronized(queue)
		{
			queue.add(msg);
			if (!scheduled)
			{
				scheduled = true;
				schedule = true;
			}
		}

		if (schedule)
		{
			try
			{
				executor.execute(drain);
			}
			catch (Exception e)
			{
				synchronized(queue)
				{
					// If the executor refuses the task, the flag is reset so the next message
					// tries to schedule again; messages already queued wait until then.
					scheduled = false;
				}
				WMSLoggerFactory.getLogger(UDPRunner.class).error("", e);
			}
		}
	}

	private final void deliver(SocketAddress address, IUDPMessageHandler handler, Object message)
	{
		try
		{
			// Exceptions from the handler are logged and swallowed, so one bad message does not
			// end the drain loop or the synchronous path.
			handler.handleMessage(address, message);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(UDPRunner.class).error("", e);
		}
	}
}
