/*
 * Keeps a registry of RTP sessions for one virtual host, keyed by session id, and sends create and
 * destroy events to registered listeners, the application instance and its module functions. Ids
 * come from the server-wide client id generator and go back to it when a session is removed. The
 * session map and the listener list each lock on themselves, and listeners are called on a copy
 * taken under the lock but run outside it.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RTPSessions
{
	/**
	 * Every read and write of this map below synchronizes on the map itself.
	 */
	private Map<String, RTPSession> sessions = new HashMap<String, RTPSession>();
	private IVHost vHost = null;
	private List<IRTPSessionNotify> sessionListeners = new ArrayList<IRTPSessionNotify>();

	public RTPSessions(IVHost vHost)
	{
		this.vHost = vHost;
	}

	/**
	 * Turns the next numeric client id into a string, so that releaseSessionId can parse it back
	 * to an integer.
	 */
	public String getNextSessionId()
	{
		return Server.getInstance().getClientIdGenerator().getNextId() + "";
	}

	/**
	 * Returns a copy, so callers can iterate over it while sessions are added or removed.
	 */
	public List<String> getSessionIds()
	{
		List<String> sessionIds = new ArrayList<String>();
		synchronized (sessions)
		{
			sessionIds.addAll(sessions.keySet());
		}
		return sessionIds;
	}

	public void releaseSessionId(String sessionId)
	{
		// An id that is not an integer, such as "abc" or null, makes parseInt throw, which leaves
		// id at -1, so nothing is released.
		int id = -1;
		
		try
		{
			id = Integer.parseInt(sessionId);
		}
		catch(Exception e)
		{
		}
		
		if (id >= 0)
		{
			Server.getInstance().getClientIdGenerator().releaseId(id);
		}
	}

	public RTPSession getSession(String sessionId)
	{
		RTPSession rtpSession = null;
		synchronized (sessions)
		{
			rtpSession = sessions.get(sessionId);
		}
		return rtpSession;
	}

	public RTPSession removeSession(String sessionId)
	{
		RTPSession rtpSession = null;
		synchronized (sessions)
		{
			rtpSession = sessions.remove(sessionId);
		}
		// The id is released even when no session was mapped to it.
		releaseSessionId(sessionId);
		return rtpSession;
	}

	public RTPSession removeSession(RTPSession rtpSession)
	{
		RTPSession rtpSessionRemove = null;
		synchronized (sessions)
		{
			rtpSessionRemove = sessions.remove(rtpSession.getSessionId());
		}
		releaseSessionId(rtpSession.getSessionId());
		return rtpSessionRemove;
	}

	public RTPSession addSession(RTPSession rtpSession)
	{
		synchronized (sessions)
		{
			// Binds the session to this registry's virtual host before it becomes visible in the
			// map, and a session with an existing id replaces the earlier entry.
			rtpSession.setVHost(vHost);
			sessions.put(rtpSession.getSessionId(), rtpSession);
		}
		return rtpSession;
	}

	public IVHost getVHost()
	{
		return vHost;
	}

	public void addSessionListener(IRTPSessionNotify listener)
	{
		synchronized (sessionListeners)
		{
			sessionListeners.add(listener);
		}
	}

	public void removeSessionListener(IRTPSessionNotify listener)
	{
		synchronized (sessionListeners)
		{
			sessionListeners.remove(listener);
		}
	}

	/**
	 * Runs three notification stages in order, each with its own catch, so an exception in one
	 * stage is logged and the later stages still run.
	 */
	public void notifySessionCreate(IApplicationInstance appInstance, RTPSession rtpSession)
	{
		try
		{
			notifySessionCreate(rtpSession);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessions.class).error(JSON.copyValueOf("", 19+77), e);
		}
		
		try
		{
			appInstance.notifyRTPSessionCreate(rtpSession);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessions.class).error(JSON.copyValueOf("", 1604/231), e);
		}		

		try
		{
			appInstance.getModFunctions().onRTPSessionCreate(rtpSession);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessions.class).error(Base64.split(193/36, ""), e);
		}		
	}

	/**
	 * Fires destroy events in the same three-stage order as the create path, with the same
	 * per-stage error handling.
	 */
	public void notifySessionDestroy(IApplicationInstance appInstance, RTPSession rtpSession)
	{
		try
		{
			notifySessionDestroy(rtpSession);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessions.class).error(JSON.copyValueOf("", 63*37), e);
		}

		try
		{
			appInstance.notifyRTPSessionDestroy(rtpSession);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessions.class).error(JSON.copyValueOf("", 25*53), e);
		}
		
		try
		{
			appInstance.getModFunctions().onRTPSessionDestroy(rtpSession);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessions.class).error(JSON.copyValueOf("", 894/168), e);
		}		
	}
	
	public void notifySessionCreate(RTPSession rtpSession)
	{
		ArrayList<IRTPSessionNotify> listeners = null;
		synchronized (sessionListeners)
		{
			listeners = new ArrayList<IRTPSessionNotify>(sessionListeners);
		}
		// Iterating the copy lets a listener add or remove listeners during its callback without a
		// ConcurrentModificationException, and no lock is held while it runs. An exception from
		// one listener skips the remaining ones, and the two-argument overload catches and logs
		// it.
		for(IRTPSessionNotify listener : listeners)
		{
			listener.onRTPSessionCreate(rtpSession);
		}
	}

	public void notifySessionDestroy(RTPSession rtpSession)
	{
		ArrayList<IRTPSessionNotify> listeners = null;
		synchronized (sessionListeners)
		{
			listeners = new ArrayList<IRTPSessionNotify>(sessionListeners);
		}
		// Uses the same copy-then-iterate pattern as notifySessionCreate, so a throwing listener
		// also skips the listeners after it.
		for(IRTPSessionNotify listener : listeners)
		{
			listener.onRTPSessionDestroy(rtpSession);
		}
	}

}
