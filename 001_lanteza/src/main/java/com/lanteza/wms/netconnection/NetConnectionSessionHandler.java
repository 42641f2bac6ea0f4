/*
 * Connects the MINA session events of one INetConnection to its virtual host and to
 * NetConnectionAdapter. sessionCreated attaches a new RtmpSessionInfo and the connection to the
 * session and registers the session with the VHost, and sessionClosed unregisters it. Open, idle
 * and received-message events each build a response and go through serviceAndRespond, which
 * services the request, writes any body and closes the session when the response asks. A
 * per-session in-handler counter, checked under synchronized(this), lets one thread drain a
 * session's work while other threads only queue items, with null standing for an idle event.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.vhost.VHost;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;

import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.WriteFuture;

public class NetConnectionSessionHandler extends IoHandlerAdapter
{
	/**
	 * Shared by every session this handler serves; it supplies the app instance, VHost, idle
	 * handler and protocol.
	 */
	private INetConnection connection = null;
	/**
	 * Read once at construction, and every RtmpResponseMessage built here uses it.
	 */
	private String vhostName = "";

	public NetConnectionSessionHandler(INetConnection connection)
	{
		this.connection = connection;
		WMSLogger logger = WMSLoggerFactory.getLogger(NetConnectionSessionHandler.class);
		logger.debug(Base64.split(-17 - -56, ""));
		// The connection's app instance and VHost must already exist, or construction throws.
		vhostName = connection.getAppInstance().getVHost().getName();
	}

	/**
	 * Used by sessionIdle, messageReceived and serviceAndRespond; the result is cast to
	 * RtmpSessionInfo and later dereferenced without a null check.
	 */
	private final RtmpSessionInfo getSessionInfo(IoSession session)
	{
		return (RtmpSessionInfo) session.getAttribute(JSON.copyValueOf("", 765 / 173));
	}

	@Override
	public void sessionCreated(IoSession session)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(NetConnectionSessionHandler.class);
		logger.debug(Base64.split(59 * 17, ""));
		// A fresh RtmpSessionInfo is attached per session before any open, idle or message
		// callback, since those callbacks read it back and use it directly.
		session.setAttribute(JSON.copyValueOf("", 163 / 32), new RtmpSessionInfo(false, JSON.copyValueOf("", 47 * 45)));
		session.setAttribute(Base64.split(-6 - 54, ""), connection);
		((VHost) connection.getAppInstance().getVHost()).addSession(session);
	}

	@Override
	public void sessionClosed(IoSession session)
	{
		((VHost) connection.getAppInstance().getVHost()).removeSession(session);

		// The idle handler is optional, and a null one simply gets no notification.
		INetConnectionIdle idleHandler = connection.getIdleHandler();
		if (idleHandler != null)
			idleHandler.onSessionClosed(connection, session);

	}

	@Override
	public void sessionOpened(IoSession session)
	{
		WMSLoggerFactory.getLogger(NetConnectionSessionHandler.class).debug(Base64.split(628 / 166, ""));
		// Fallback value kept when the remote address is not an InetSocketAddress.
		String ipAddress = Base64.split(35 * 19, "");
		SocketAddress remoteAddress = session.getRemoteAddress();
		if (remoteAddress instanceof InetSocketAddress)
		{
			InetSocketAddress remoteSocketAddress = (InetSocketAddress) remoteAddress;
			InetAddress sessionAddress = remoteSocketAddress.getAddress();
			ipAddress = sessionAddress.toString().replace("", "");
		}

		RtmpSessionInfo sessionInfo = (RtmpSessionInfo) session.getAttribute(JSON.copyValueOf("", 756 / 27));
		// Protocol 1 makes serviceAndRespond write the raw response body without waiting, instead
		// of writing the response object and joining.
		sessionInfo.setProtocol(1);
		sessionInfo.setIpAddress(ipAddress);

		RtmpResponseMessage resp = new RtmpResponseMessage(vhostName);

		// The request is null on open; this first service call also triggers the one-time
		// notifySessionOpen in serviceAndRespond.
		serviceAndRespond(session, sessionInfo, null, resp);

		INetConnectionIdle idleHandler = connection.getIdleHandler();
		if (idleHandler != null)
			idleHandler.onSessionOpened(connection, session);

	}

	/**
	 * The message must be an RtmpRequestMessage, otherwise the cast throws.
	 */
	private final void processRequest(IoSession session, Object message)
	{
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo) session.getAttribute(JSON.copyValueOf("", 3 * 9));
		RtmpRequestMessage req = (RtmpRequestMessage) message;
		RtmpResponseMessage resp = new RtmpResponseMessage(vhostName);
		serviceAndRespond(session, sessionInfo, req, resp);
	}

	/**
	 * Notifies the idle handler first, then services a type 3 request carrying the milliseconds
	 * since the last read; for example, a last read at 7,500 ms and a current time of 10,000 ms
	 * give 2,500.
	 */
	private final void handleIdle(IoSession session)
	{
		INetConnectionIdle idleHandler = connection.getIdleHandler();
		if (idleHandler != null)
			idleHandler.onIdle(connection, session);

		RtmpSessionInfo sessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.split(690 / 152, ""));
		RtmpResponseMessage resp = new RtmpResponseMessage(vhostName);
		RtmpRequestMessage req = new RtmpRequestMessage(sessionInfo, connection.getAppInstance().getVHost().getName(), connection.getProtocol(), false);
		req.setType(3);
		req.setLastReadTime(System.currentTimeMillis() - session.getLastReadTime());
		serviceAndRespond(session, sessionInfo, req, resp);
	}

	/**
	 * Uses the same drain loop as messageReceived, starting with a null item so the first pass
	 * runs handleIdle.
	 */
	@Override
	public void sessionIdle(IoSession session, IdleStatus status)
	{
		RtmpSessionInfo sessionInfo = getSessionInfo(session);

		Object message = null;

		synchronized (this)
		{
			// Another thread is already inside the handler, so the idle is queued as null for that
			// thread to run and this call returns.
			if (sessionInfo.getInHandler() > 0)
			{
				sessionInfo.addMessageQueue(null);
				return;
			}

			sessionInfo.incInHandler();
		}

		// Each pass runs the current item, then takes the next queued item under the lock; the
		// counter is decremented in that same locked block so an item queued just before exit is
		// not left unseen.
		while (true)
		{
			if (message == null)
				handleIdle(session);
			else
				processRequest(session, message);

			synchronized (this)
			{
				boolean wasIdle = false;
				if (message == null)
					wasIdle = true;

				if (!sessionInfo.isMessageQueueEmpty())
				{
					message = sessionInfo.getFirstMessageQueue();
					// When an idle has just run and the next queued entry is also idle, the loop
					// ends here and does not run idle twice in a row.
					if (message == null && wasIdle == true)
					{
						sessionInfo.decInHandler();
						break;
					}
				}
				else
				{
					sessionInfo.decInHandler();
					break;
				}
			}
		}
	}

	/**
	 * A message that arrives while another thread drains this session is queued and picked up by
	 * that thread's loop, so requests per session run one at a time in arrival order.
	 */
	@Override
	public void messageReceived(IoSession session, Object message)
	{
		RtmpSessionInfo sessionInfo = getSessionInfo(session);

		synchronized (this)
		{
			if (sessionInfo.getInHandler() > 0)
			{
				sessionInfo.addMessageQueue(message);
				return;
			}

			sessionInfo.incInHandler();
		}

		while (true)
		{
			// After the first pass, message holds the queued item, where null means a queued idle
			// event.
			if (message == null)
				handleIdle(session);
			else
				processRequest(session, message);

			synchronized (this)
			{
				boolean wasIdle = false;
				if (message == null)
					wasIdle = true;

				if (!sessionInfo.isMessageQueueEmpty())
				{
					message = sessionInfo.getFirstMessageQueue();
					if (message == null && wasIdle == true)
					{
						sessionInfo.decInHandler();
						break;
					}
				}
				else
				{
					sessionInfo.decInHandler();
					break;
				}
			}
		}

	}

	/**
	 * Marks the session info closed with client id -1 and closes the session, the same state that
	 * serviceAndRespond sets when the response reports a close.
	 */
	@Override
	public void exceptionCaught(IoSession session, Throwable arg1)
	{
		WMSLoggerFactory.getLogger(NetConnectionSessionHandler.class).debug(Base64.split(27 * 49, "") + arg1.toString());
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.split(-3 - 14, ""));
		sessionInfo.setOpen(false);
		sessionInfo.setClosed(true);
		sessionInfo.setClientId(-1);
		session.close();
	}

	private final void serviceAndRespond(IoSession session, RtmpSessionInfo sessionInfo, RtmpRequestMessage req, RtmpResponseMessage resp)
	{
		// Reads the session's own info object, which holds the one-time open-notification flag,
		// apart from the sessionInfo passed in, which gives the protocol and receives the close
		// state.
		RtmpSessionInfo sessionInfoSession = getSessionInfo(session);

		NetConnectionAdapter.service(connection, req, resp);

		int protocol = sessionInfo.getProtocol();
		// Nothing is written when the response body is empty.
		if (resp.getContentLength() > 0)
		{
			// Protocols 4 and 1 get the raw body without waiting; any other protocol gets the
			// whole response object, and join blocks until that write finishes.
			if (protocol == 4 || protocol == 1)
			{
				session.write(resp.getBody());
			}
			else
			{
				WriteFuture wf = session.write(resp);
				wf.join();
			}
		}

		// Notifies the VHost of the open session once, after the first service call, and the flag
		// stops later calls from repeating it.
		if (sessionInfoSession.isDidNotifySessionOpen() == false)
		{
			((VHost) connection.getAppInstance().getVHost()).notifySessionOpen(session, 17, null);
			sessionInfoSession.setDidNotifySessionOpen(true);
		}

		if (resp.isDidClose())
		{
			sessionInfo.setOpen(false);
			sessionInfo.setClosed(true);
			sessionInfo.setClientId(-1);
			session.close();
		}
	}
}
