/*
 * Stand-in for members that the server's code calls on mina-core's IoSession, ByteBuffer and
 * WriteRequest and that mina-core 1.1.7 lacks (write listeners, write request ids and client ids,
 * a buffer's extra object, idle time in milliseconds, bytes waiting). The calls go through the
 * static methods here. The write listeners are driven by a filter that this class adds to the
 * session's filter chain; the extra state lives in session attributes.
 */
package org.apache.mina.common.support;

import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.ByteBufferProxy;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoFilterAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.transport.socket.nio.FastMinaMessage;

public class IoSessionWriteTracker extends IoFilterAdapter
{
	private static final String FILTER_NAME = IoSessionWriteTracker.class.getName();
	private static final String STATE_KEY = IoSessionWriteTracker.class.getName() + ".state";

	/** A write request numbered by the tracker, that can carry the id of the client it belongs to. */
	public static class TrackedWriteRequest extends WriteRequest
	{
		private final long writeId;
		private volatile int clientId = -1;

		TrackedWriteRequest(WriteRequest request, long writeId)
		{
			super(request.getMessage(), request.getFuture(), request.getDestination());
			this.writeId = writeId;
		}
	}

	/** A buffer that carries an extra object beside its bytes. */
	private static class ExtraByteBuffer extends ByteBufferProxy
	{
		private final Object extra;

		ExtraByteBuffer(ByteBuffer buf, Object extra)
		{
			super(buf);
			this.extra = extra;
		}
	}

	private static class State
	{
		final List<IWriteListener> listeners = new CopyOnWriteArrayList<IWriteListener>();
		final Queue<TrackedWriteRequest> pending = new ConcurrentLinkedQueue<TrackedWriteRequest>();
		long nextWriteId = 0;
		long lastWrittenBytes = 0;
	}

	private static final IoSessionWriteTracker INSTANCE = new IoSessionWriteTracker();

	private static State getState(IoSession session)
	{
		synchronized (session)
		{
			State state = (State)session.getAttribute(STATE_KEY);
			if (state == null)
			{
				state = new State();
				state.lastWrittenBytes = session.getWrittenBytes();
				session.setAttribute(STATE_KEY, state);
				if (!session.getFilterChain().contains(FILTER_NAME))
					session.getFilterChain().addLast(FILTER_NAME, INSTANCE);
			}
			return state;
		}
	}

	public static void addWriteListener(IoSession session, IWriteListener listener)
	{
		if (listener != null)
			getState(session).listeners.add(listener);
	}

	public static void clearWriteListeners(IoSession session)
	{
		State state = (State)session.getAttribute(STATE_KEY);
		if (state != null)
			state.listeners.clear();
	}

	/** The id of the oldest write request not yet sent, or of the next one when none waits. */
	public static long getFirstWriteRequestId(IoSession session)
	{
		State state = getState(session);
		synchronized (state)
		{
			TrackedWriteRequest first = state.pending.peek();
			return first == null ? state.nextWriteId : first.writeId;
		}
	}

	public static long getMessageBytesWaiting(IoSession session)
	{
		return session.getScheduledWriteBytes();
	}

	public static void setIdleTimeInMillis(IoSession session, IdleStatus status, long millis)
	{
		session.setIdleTime(status, (int)Math.max(1, (millis + 999) / 1000));
	}

	public static long getWriteId(WriteRequest request)
	{
		return (request instanceof TrackedWriteRequest) ? ((TrackedWriteRequest)request).writeId : -1;
	}

	public static int getClientId(WriteRequest request)
	{
		return (request instanceof TrackedWriteRequest) ? ((TrackedWriteRequest)request).clientId : -1;
	}

	public static void setClientId(WriteRequest request, int clientId)
	{
		if (request instanceof TrackedWriteRequest)
			((TrackedWriteRequest)request).clientId = clientId;
	}

	/**
	 * Hands back a buffer that carries extra beside its bytes. Where extra is a FastMinaMessage,
	 * the buffer holds the message's bytes, so that they reach the socket.
	 */
	public static ByteBuffer setExtra(ByteBuffer buffer, Object extra)
	{
		if (extra instanceof FastMinaMessage)
			buffer = ((FastMinaMessage)extra).toByteBuffer();
		return new ExtraByteBuffer(buffer, extra);
	}

	public static Object getExtra(ByteBuffer buffer)
	{
		return (buffer instanceof ExtraByteBuffer) ? ((ExtraByteBuffer)buffer).extra : null;
	}

	@Override
	public void filterWrite(NextFilter nextFilter, IoSession session, WriteRequest writeRequest) throws Exception
	{
		State state = getState(session);
		TrackedWriteRequest tracked;
		synchronized (state)
		{
			tracked = new TrackedWriteRequest(writeRequest, state.nextWriteId++);
			state.pending.add(tracked);
		}
		for (IWriteListener listener : state.listeners)
			listener.onQueWriteRequest(tracked);
		nextFilter.filterWrite(session, tracked);
	}

	@Override
	public void messageSent(NextFilter nextFilter, IoSession session, Object message) throws Exception
	{
		State state = getState(session);
		TrackedWriteRequest done = null;
		long bytesWritten;
		synchronized (state)
		{
			Iterator<TrackedWriteRequest> iter = state.pending.iterator();
			while (iter.hasNext())
			{
				TrackedWriteRequest request = iter.next();
				if (request.getMessage() == message)
				{
					iter.remove();
					done = request;
					break;
				}
			}
			long written = session.getWrittenBytes();
			bytesWritten = written - state.lastWrittenBytes;
			state.lastWrittenBytes = written;
		}
		if (done != null)
		{
			for (IWriteListener listener : state.listeners)
			{
				listener.onWriteWriteRequest(done, bytesWritten);
				listener.onCompleteWriteRequest(done);
			}
		}
		nextFilter.messageSent(session, message);
	}
}
