/*
 * Tracks the network sessions attached to one virtual host. Each session is stamped with the time
 * it was added, so sessions that never get identified can be found later. Once a session is opened
 * with a protocol number, it gets a matching idle notifier, which is registered with the host's
 * idle workers; removeSession unregisters it, so calls are expected in the order addSession,
 * notifySessionOpen, removeSession. The remaining getters copy the keys under the map lock, then,
 * outside the lock, sum or take the maximum of MINA write-queue and waiting-read counters across
 * all sessions.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.JSON;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.util.IIdleNotify;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.BaseIoSession;
import org.apache.mina.common.support.IoSessionWriteTracker;

public class VHostSessionMap
{	
	private IVHost vhost = null;
	/**
	 * Keyed by the session object itself. Each holder carries the session, start time, client,
	 * protocol and idle notifier. All map access goes through this object's monitor.
	 */
	private Map<Object,VHostSessionHolder> sessionHolders = new HashMap<Object,VHostSessionHolder>();

	public VHostSessionMap(IVHost vhost)
	{
		this.vhost = vhost;
	}

	public synchronized void addSession(Object session)
	{
		VHostSessionHolder sessionHolder = new VHostSessionHolder();
		// The session must be a BaseIoSession, or the cast throws ClassCastException before
		// anything is stored.
		sessionHolder.session = (BaseIoSession) session;
		sessionHolder.vhost = this.vhost;
		// Feeds the unidentified-session check; notifySessionOpen later replaces it with -1.
		sessionHolder.startTime = System.currentTimeMillis();
		sessionHolders.put(session, sessionHolder);
	}

	public List<Object> getUnidentifiedSessions(int thresholdMilliseconds)
	{
		List<Object> unidentifiedSessions = null;
		// Holders are copied under the lock and tested afterwards, so the map lock is not held
		// during the scan.
		List<VHostSessionHolder> checkSessions = new ArrayList<VHostSessionHolder>();
		synchronized(this)
		{
			checkSessions.addAll(sessionHolders.values());
		}
		
		long nowtime = System.currentTimeMillis();
		
		for(VHostSessionHolder sessionHolder : checkSessions)
		{
			// A holder qualifies when it has no idle notifier and either was opened with an
			// unmatched protocol (start time -1) or has waited past the threshold. For example,
			// with a 5000 ms threshold, a session added 6000 ms ago and never opened is returned.
			if(sessionHolder.idleNotify == null && (sessionHolder.startTime < 0 || (nowtime - sessionHolder.startTime) > thresholdMilliseconds))
			{
				if(unidentifiedSessions == null)
					unidentifiedSessions = new ArrayList<Object>();
				
				unidentifiedSessions.add(sessionHolder.session);
			}
		}
		
		// Returns null, not an empty list, when no session qualifies.
		return unidentifiedSessions;
	}

	public synchronized void removeSession(Object session)
	{
		// Unregistering stops the idle workers from polling a session that has gone; an unknown
		// session is ignored.
		VHostSessionHolder sessionHolder = sessionHolders.remove(session);
		if(sessionHolder != null && sessionHolder.idleNotify != null)
			vhost.getIdleWorkers().unregisterIdleClient(sessionHolder.idleNotify);
	}
	
	public synchronized void notifySessionOpen(Object session, int protocolVersion, IClient client)
	{
		VHostSessionHolder sessionHolder = sessionHolders.get(session);
		// Unknown sessions and sessions already given a notifier are ignored, so a repeated open
		// call cannot register a second notifier.
		if(sessionHolder == null || sessionHolder.idleNotify != null)
			return;

		// -1 marks the session as opened. If no case below matches, the notifier stays null and
		// getUnidentifiedSessions reports the session at once.
		sessionHolder.startTime = -1;
		
		IIdleNotify idleNotify = null;
		
		// A protocol number with no case leaves idleNotify null, and nothing is registered.
		switch(protocolVersion)
		{
			case 1:
			case 4:
				idleNotify = new VHostSessionIdleRTMP(sessionHolder);
				break;
			case 3:
			case 32:
			case 33:
				idleNotify = new VHostSessionIdleHTTP(sessionHolder);
                break;
			case 34:
			case 38:
				idleNotify = new VHostSessionIdleRTSP(sessionHolder);
				break;
			case 17:
				idleNotify = new VHostSessionIdleNetConnection(sessionHolder);
				break;
			case 16:
				idleNotify = new VHostSessionIdleMediaCaster(sessionHolder);
				break;
			case 40:
				idleNotify = new VHostSessionIdleSIP(sessionHolder);
				break;
			case 37:
				idleNotify = new VHostSessionIdleHTTPStreamer(sessionHolder);
				break;
		}
		
		// Setting the three fields under the holder's own lock lets another thread that locks the
		// holder see client, protocol and notifier together.
		synchronized(sessionHolder)						//sync with thread
		{
			sessionHolder.client = (Client)client;
			sessionHolder.protocol = protocolVersion;
			sessionHolder.idleNotify = idleNotify;
		}

		// Registration comes after the holder is filled, so the notifier starts from a complete
		// holder.
		if(idleNotify != null)
			vhost.getIdleWorkers().registerIdleClient(idleNotify);
	}

	public synchronized List<Object> getSessions()
	{
		// Returns a copy, so callers can iterate while sessions are added or removed.
		return new ArrayList<Object>(sessionHolders.keySet());
	}

	public long getScheduledWriteMaxSessionBytes()
	{
		long scheduledWriteBytesMax = 0;
		List<IoSession> sessions = null;
		
		synchronized(this)
		{
			// The keys are the objects passed to addSession, which casts them to BaseIoSession, so
			// reading them as IoSession holds.
			sessions = new ArrayList(sessionHolders.keySet());
		}
		
		if(sessions != null)
		{
			for(IoSession session : sessions)
			{
				int scheduledWriteBytes = session.getScheduledWriteBytes();
				if(scheduledWriteBytes > scheduledWriteBytesMax)
					scheduledWriteBytesMax = scheduledWriteBytes;
			}
		}
		
		return scheduledWriteBytesMax;
	}	

	/**
	 * Returns the client id of the session with the most bytes queued for writing, read from its
	 * RtmpSessionInfo attribute. It returns 0 when no session has queued bytes or when the winning
	 * session lacks that attribute. The strict greater-than keeps the first session on ties.
	 */
	public int getScheduledWriteMaxSessionClientId()
	{
		int clientId = 0;
		long scheduledWriteBytesMax = 0;
		List<IoSession> sessions = null;
		
		synchronized(this)
		{
			sessions = new ArrayList(sessionHolders.keySet());
		}
		
		if(sessions != null)
		{
			for(IoSession session : sessions)
			{
				int scheduledWriteBytes = session.getScheduledWriteBytes();
				if(scheduledWriteBytes > scheduledWriteBytesMax)
				{
					RtmpSessionInfo info = (RtmpSessionInfo)session.getAttribute(JSON.copyValueOf("",-34-51));
					if(info != null)
						clientId = info.getClientId();
					else
						clientId = 0;

					scheduledWriteBytesMax = scheduledWriteBytes;
				}
			}
		}
		
		return clientId;
	}	

	public long getScheduledReadMaxSessionBytes()
	{
		long messageBytesWaitingMax = 0;
		List<IoSession> sessions = null;
		
		synchronized(this)
		{
			sessions = new ArrayList(sessionHolders.keySet());
		}
		
		if(sessions != null)
		{
			for(IoSession session : sessions)
			{
				// The waiting byte count comes from IoSessionWriteTracker rather than from the
				// session's own counters.
				long messageBytesWaiting = IoSessionWriteTracker.getMessageBytesWaiting(session);
				if(messageBytesWaiting > messageBytesWaitingMax)
					messageBytesWaitingMax = messageBytesWaiting;
			}
		}
		
		return messageBytesWaitingMax;
	}
	
	public long getScheduledWriteSessions()
	{
		long scheduledWriteSessions = 0;
		List<IoSession> sessions = null;
		
		synchronized(this)
		{
			sessions = new ArrayList(sessionHolders.keySet());
		}
		
		if(sessions != null)
		{
			for(IoSession session : sessions)
			{
				// Counts sessions, not requests: a session with 3 queued writes adds 1.
				if(session.getScheduledWriteRequests() > 0)
					scheduledWriteSessions++;
			}
		}
		
		return scheduledWriteSessions;
	}	

	public long getScheduledWriteRequests()
	{
		long scheduledWriteRequests = 0;
		List<IoSession> sessions = null;
		
		synchronized(this)
		{
			sessions = new ArrayList(sessionHolders.keySet());
		}
		
		if(sessions != null)
		{
			for(IoSession session : sessions)
			{
				scheduledWriteRequests += session.getScheduledWriteRequests();
			}
		}
		
		return scheduledWriteRequests;
	}

	public long getScheduledWriteBytes()
	{
		long scheduledWriteBytes = 0;
		List<IoSession> sessions = null;
		
		synchronized(this)
		{
			sessions = new ArrayList(sessionHolders.keySet());
		}
		
		if(sessions != null)
		{
			for(IoSession session : sessions)
			{
				scheduledWriteBytes += session.getScheduledWriteBytes();
			}
		}
		
		return scheduledWriteBytes;
	}

	public long getWaitingReadBytes()
	{
		long messageBytesWaitingTotal = 0;
		List<IoSession> sessions = null;
		
		synchronized(this)
		{
			sessions = new ArrayList(sessionHolders.keySet());
		}
		
		if(sessions != null)
		{
			for(IoSession session : sessions)
			{
				messageBytesWaitingTotal += IoSessionWriteTracker.getMessageBytesWaiting(session);
			}
		}
		
		return messageBytesWaitingTotal;
	}
}
