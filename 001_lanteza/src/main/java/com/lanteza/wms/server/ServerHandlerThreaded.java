/*
 * Wraps a ServerHandler so that closed, received-message and idle events go to an executor, while
 * create, open, exception and sent events call the handler directly on the calling thread. Each
 * session keeps an EventQueue attribute, stored in sessionCreated. queue appends to it and starts
 * a draining task only when none is active, so one pool thread handles a session's queued events
 * at a time.
 */
package com.lanteza.wms.server;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.LinkedList;
import java.util.concurrent.Executor;

import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;

/**
 * Runs a ServerHandler's message and idle events on an executor (a handler thread pool) instead of
 * the transport's thread; the events of one session run one after another, in the order they came.
 */
public class ServerHandlerThreaded extends IoHandlerAdapter
{
	private static final String EVENTQUEUE = ServerHandlerThreaded.class.getName() + ".events";

	private ServerHandler serverHandler = null;
	private Executor executor = null;

	// events of one session waiting for the executor; running while a task drains them
	private static class EventQueue
	{
		LinkedList<Runnable> events = new LinkedList<Runnable>();
		boolean running = false;
	}

	public ServerHandlerThreaded(ServerHandler serverHandler, Executor executor)
	{
		this.serverHandler = serverHandler;
		this.executor = executor;
	}

	public ServerHandler getServerHandler()
	{
		return serverHandler;
	}

	public void sessionCreated(IoSession session) throws Exception
	{
		// Must run before any queued event of the session, since queue reads this attribute for
		// its lock and list.
		session.setAttribute(EVENTQUEUE, new EventQueue());
		serverHandler.sessionCreated(session);
	}

	public void sessionOpened(IoSession session) throws Exception
	{
		serverHandler.sessionOpened(session);
	}

	public void sessionClosed(final IoSession session) throws Exception
	{
		queue(session, new Runnable()
		{
			public void run()
			{
				serverHandler.sessionClosed(session);
			}
		});
	}

	public void messageReceived(final IoSession session, final Object message) throws Exception
	{
		queue(session, new Runnable()
		{
			public void run()
			{
				serverHandler.messageReceived(session, message);
			}
		});
	}

	public void sessionIdle(final IoSession session, final IdleStatus status) throws Exception
	{
		queue(session, new Runnable()
		{
			public void run()
			{
				serverHandler.sessionIdle(session, status);
			}
		});
	}

	public void exceptionCaught(IoSession session, Throwable cause) throws Exception
	{
		serverHandler.exceptionCaught(session, cause);
	}

	public void messageSent(IoSession session, Object message) throws Exception
	{
		serverHandler.messageSent(session, message);
	}

	private void queue(IoSession session, Runnable event)
	{
		final EventQueue queue = (EventQueue)session.getAttribute(EVENTQUEUE);
		synchronized (queue)
		{
			queue.events.add(event);
			// A drain task is already active and will reach this event; a second task would let
			// two threads run one session's events.
			if (queue.running)
				return;
			queue.running = true;
		}

		executor.execute(new Runnable()
		{
			public void run()
			{
				while (true)
				{
					Runnable next = null;
					synchronized (queue)
					{
						// Clearing running under the same lock as the empty check means a newly
						// added event is either seen here or finds running false and starts a new
						// task.
						if (queue.events.isEmpty())
						{
							queue.running = false;
							return;
						}
						next = queue.events.removeFirst();
					}
					try
					{
						// Runs outside the lock so other threads can keep queuing meanwhile.
						next.run();
					}
					catch (RuntimeException e)
					{
						// The failing event is logged and draining continues with the next one.
						WMSLoggerFactory.getLogger(ServerHandlerThreaded.class).error("ServerHandlerThreaded.run: ", e);
					}
				}
			}
		});
	}
}
