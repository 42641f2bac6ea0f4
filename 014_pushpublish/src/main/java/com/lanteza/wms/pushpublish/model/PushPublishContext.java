/*
 * Keeps per-host state for push publishing: named profile data maps, a counter that hands out map
 * indexes, and cross sessions keyed by session id. Profiles and the counter share profileLock;
 * cross sessions use crossSessionLock, which callers can get to keep their own work in step with
 * it. doWatchdog runs at most once per 5000 ms and drops every cross session that reports itself
 * no longer valid.
 */
package com.lanteza.wms.pushpublish.model;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class PushPublishContext
{
	public static final Class<PushPublishContext> CLASS = PushPublishContext.class;
	public static final String CLASSNAME = "PushPublishContext";

	private IVHost vHost = null;
	
	private Map<String, HashMap<String, String>> profileDataMap = new HashMap<String, HashMap<String, String>>();
	private Object profileLock = new Object();
	/**
	 * Pre-incremented under profileLock, so the first index handed out is 1 and no two callers get
	 * the same index.
	 */
	private int mapIndexCounter = 0;
	
	/**
	 * A value of -1 means the watchdog has not run yet, so the first call always does its work.
	 */
	private long lastWatchdogTime = -1;
	
	public PushPublishContext(IVHost vHost)
	{
		this.vHost = vHost;
	}
	
	public HashMap<String, String> getProfileData(String profileName)
	{
		HashMap<String,String> out = null;
		synchronized(profileLock)
		{
			// Returns the stored map itself, or null for an unknown profile name.
			out = profileDataMap.get(profileName);
		}
		return out;
	}
	
	public void putProfileData(String profileName, HashMap<String, String> data)
	{
		synchronized(profileLock)
		{
			profileDataMap.put(profileName, data);
		}
	}
	
	public int getNextMapIndex()
	{
		int nextIndex = 0;
		synchronized(profileLock)
		{
			nextIndex = ++mapIndexCounter;
		}
		return nextIndex;
	}

	private Map<String, IPushPublishCrossSession> crossSessions = new HashMap<String, IPushPublishCrossSession>();
	private Object crossSessionLock = new Object();
	
	public void putCrossSession(String sessionId, IPushPublishCrossSession session)
	{
		synchronized(crossSessionLock)
		{
			crossSessions.put(sessionId, session);
		}
	}

	public IPushPublishCrossSession getCrossSession(String sessionId)
	{
		IPushPublishCrossSession session = null;
		synchronized(crossSessionLock)
		{
			session = crossSessions.get(sessionId);
		}
		return session;
	}
	
	public IPushPublishCrossSession removeCrossSession(String sessionId)
	{
		IPushPublishCrossSession session = null;
		synchronized(crossSessionLock)
		{
			session = crossSessions.remove(sessionId);
		}
		return session;
	}
	
	public void doWatchdog()
	{
		try
		{
			long tnow = System.currentTimeMillis();
			// Example: a last run at 10000 ms and a call at 14000 ms differ by 4000, so the call
			// returns at once; at 15001 ms the sweep runs.
			if (lastWatchdogTime >= 0 && tnow-lastWatchdogTime <= 5000L)
				return;
			lastWatchdogTime = tnow;

			
			synchronized(crossSessionLock)
			{
				Iterator<Map.Entry<String,IPushPublishCrossSession>> iter = crossSessions.entrySet().iterator();
			
				while(iter.hasNext())
				{
					IPushPublishCrossSession session = iter.next().getValue();
					if (!session.isSessionValid())
					{
						// Removing through the iterator lets entries go while the map is being
						// walked.
						iter.remove();
					}
				}
			}
		}
		catch(Exception e)
		{
			// Any exception is logged and swallowed, so the watchdog caller keeps running.
			WMSLoggerFactory.getLogger(CLASS).info(Base64.split(556 / 94, ""),e);
		}
	}

	public Object getCrossSessionLock()
	{
		return crossSessionLock;
	}
}
