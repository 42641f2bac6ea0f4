/*
 * Holds, as a lazily created singleton, one listener thread per name and counts its holders.
 * acquireAuthorizer creates the entry and thread on first use of a name and hands out an
 * increasing id for each call. releaseAuthorizer drops one id and shuts the thread down once none
 * remain for that name. The maps change only under lock, while init and shutdown run outside it.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.multicast;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class SmoothStreamingMulticastAuthorizers
{
	class AuthorizerEntry
	{
		Set<Long> sessionIds = new HashSet<Long>();
		String name = null;
		SmoothStreamingMulticastAuthorizer authorizer = null;
	}
	
	public static Object staticLock = new Object();
	public static SmoothStreamingMulticastAuthorizers instance = null;
	
	/**
	 * Ids start at 1 and only increase, so an id is never reused within the process.
	 */
	private long nextId = 1;
	private Map<Long, AuthorizerEntry> entriesById = new HashMap<Long, AuthorizerEntry>();
	private Map<String, AuthorizerEntry> entriesByName = new HashMap<String, AuthorizerEntry>();
	private Object lock = new Object();
	
	public static SmoothStreamingMulticastAuthorizers getInstance()
	{
		synchronized(staticLock)
		{
			if (instance == null)
				instance = new SmoothStreamingMulticastAuthorizers();
			return instance;
		}
	}
	
	/**
	 * Returns null for an id that is unknown or already released.
	 */
	public SmoothStreamingMulticastAuthorizer getAuthorizer(long id)
	{
		SmoothStreamingMulticastAuthorizer auth = null;
		Long idlong = new Long(id);
		synchronized(this.lock)
		{
			AuthorizerEntry entry = this.entriesById.get(idlong);
			if (entry != null)
				auth = entry.authorizer;
		}
		return auth;
	}
	
	public boolean releaseAuthorizer(long id)
	{
		boolean retValue = false;
		Long idlong = new Long(id);
		AuthorizerEntry entry = null;
		boolean removeEntry = false;
		
		synchronized(this.lock)
		{
			// Removing the id here makes a second release of the same id return false without
			// shutting the listener down again.
			entry = this.entriesById.remove(idlong);
			if (entry != null)
			{
				retValue = true;
				entry.sessionIds.remove(idlong);
				// For example, if ids 1 and 2 share a name, releasing 1 leaves {2}, and releasing
				// 2 empties the set, removes the name and shuts the listener down.
				if (entry.sessionIds.size() <= 0)
				{
					this.entriesByName.remove(entry.name);
					removeEntry = true;
				}
			}
		}
		
		if (removeEntry)
		{
			try
			{
				entry.authorizer.shutdown();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizers.class).error(JSON.copyValueOf("", 28), e);
			}
		}
		
		return retValue;
	}
	
	public long acquireAuthorizer(String name)
	{
		return acquireAuthorizer(name, 0);
	}
	
	public long acquireAuthorizer(String name, int readySessionCount)
	{
		long retValue = -1;
		AuthorizerEntry entry = null;
		boolean createEntry = false;
		
		synchronized(this.lock)
		{
			entry = this.entriesByName.get(name);
			// The first acquire of a name creates the thread object; its socket and thread start
			// in init below, after the lock is released.
			if (entry == null)
			{
				entry = new AuthorizerEntry();
				entry.name = name;
				entry.authorizer = new SmoothStreamingMulticastAuthorizer(name);
				createEntry = true;
				this.entriesByName.put(name, entry);
			}
			
			retValue = this.nextId; 
			Long idlong = new Long(this.nextId);
			entry.sessionIds.add(idlong);
			this.entriesById.put(idlong, entry);
			this.nextId++;
		}
		
		if (createEntry)
		{
			try
			{
				entry.authorizer.init();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizers.class).error(JSON.copyValueOf("", 33), e);
			}
		}
		
		return retValue;
	}
}
