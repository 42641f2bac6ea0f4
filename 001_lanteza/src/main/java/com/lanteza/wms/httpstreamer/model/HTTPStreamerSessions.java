/*
 * Holds the HTTP streaming sessions of one virtual host in a map keyed by session id. Single
 * lookups, adds and removes lock the map itself. A watchdog pass copies the sessions and removes
 * each inactive or timed-out one, calling its locked shutdown while holding a separate lock
 * object. Once that lock is released, it shuts each session down fully and notifies the
 * application instance, its modules and the session. Ids come from the server's client id
 * generator or from a hash of an HTTP origin id.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.MD5DigestUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HTTPStreamerSessions
{
	private Map<String, IHTTPStreamerSession> sessions = new HashMap<String, IHTTPStreamerSession>();
	private IVHost vHost = null;
	/**
	 * This lock is separate from the map's monitor; getLock hands it out, and checkTimeout holds
	 * it while removing sessions and calling shutdownLocked.
	 */
	private Object lock = new Object();

	public HTTPStreamerSessions(IVHost vHost)
	{
		this.vHost = vHost;
	}

	public Object getLock()
	{
		return lock;
	}

	/**
	 * Each call takes the next number from the server-wide client id generator and returns it as
	 * text.
	 */
	public String getNextSessionId(String sessionId)
	{
		return Server.getInstance().getClientIdGenerator().getNextId() + "";
	}

	// an HTTP origin serves every request of one origin id through one session
	public String httpOriginIdToSessionId(String originId)
	{
		// Hashing makes every request with the same origin id map to the same session id.
		return MD5DigestUtils.generateHash(originId);
	}

	public IHTTPStreamerSession getSession(String sessionId, boolean activeOnly)
	{
		if (sessionId == null)
			return null;
		IHTTPStreamerSession httpSession = null;
		synchronized (sessions)
		{
			httpSession = sessions.get(sessionId);
		}
		// Only the map read is synchronized; the active check runs after the monitor is released.
		if (httpSession != null && activeOnly && !httpSession.isActive())
			httpSession = null;
		return httpSession;
	}

	public void addSession(IHTTPStreamerSession httpSession)
	{
		synchronized (sessions)
		{
			sessions.put(httpSession.getSessionId(), httpSession);
		}
	}

	public IHTTPStreamerSession removeSession(String sessionId)
	{
		synchronized (sessions)
		{
			return sessions.remove(sessionId);
		}
	}

	private List<IHTTPStreamerSession> getSessions()
	{
		synchronized (sessions)
		{
			// A copy, so checkTimeout can remove sessions while walking it.
			return new ArrayList<IHTTPStreamerSession>(sessions.values());
		}
	}

	// no vhost-wide session listeners in this build: the application instance, its modules and the session
	// itself are told by the adapter (create) and by destroySession (destroy)
	public void notifySessionCreate(IHTTPStreamerSession httpSession)
	{
	}

	// shuts down and removes the sessions that timed out or are no longer active
	public void checkTimeout(long curTime)
	{
		List<IHTTPStreamerSession> ended = new ArrayList<IHTTPStreamerSession>();
		synchronized (lock)
		{
			for (IHTTPStreamerSession httpSession : getSessions())
			{
				if (!httpSession.isActive() || httpSession.isTimeout(curTime))
				{
					removeSession(httpSession.getSessionId());
					ended.add(httpSession);
				}
			}
			for (IHTTPStreamerSession httpSession : ended)
				httpSession.shutdownLocked();
		}

		// destroySession runs after the lock object is released, so the full shutdown and the
		// callbacks do not hold it.
		for (IHTTPStreamerSession httpSession : ended)
			destroySession(httpSession);
	}

	public void doWatchdog()
	{
		checkTimeout(System.currentTimeMillis());
	}

	private void destroySession(IHTTPStreamerSession httpSession)
	{
		// Each step has its own try, so a failing shutdown or listener still lets the later
		// notifications run.
		try
		{
			httpSession.shutdown();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).error("", e);
		}

		IApplicationInstance appInstance = httpSession.getAppInstance();
		// A session with no application instance is shut down, but no one is notified.
		if (appInstance == null)
			return;

		try
		{
			appInstance.notifyHTTPSessionDestroy(httpSession);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).error("", e);
		}

		try
		{
			appInstance.getModFunctions().onHTTPSessionDestroy(httpSession);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).error("", e);
		}

		if (httpSession instanceof IHTTPSessionNotify)
		{
			try
			{
				((IHTTPSessionNotify) httpSession).notifyHTTPSessionDestroy(appInstance, httpSession);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).error("", e);
			}
		}
	}
}
