/*
 * Holds HTTP streamer state for one vhost: the session collection, a random GUID from which
 * 16-byte keys per stream are derived, and idle-time processing. After init registers it with the
 * vhost's idle workers, onIdle receives each time slice. At most once every idleIntervalMillis it
 * hands a session timeout check to the vhost's handler thread pool. A scheduled flag keeps a
 * second check from being submitted while one is pending. shutdown unregisters it.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.Base64;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.util.IIdleNotify;
import com.lanteza.wms.vhost.IVHost;

import java.util.UUID;

public class HTTPStreamerContext implements IIdleNotify
{
	/**
	 * scheduled is changed only under idleLock. run clears it after the check, even when the check
	 * throws, so a later onIdle can schedule again.
	 */
	class HTTPStreamerIdleWorker implements Runnable
	{
		boolean scheduled = false;
		long idleTime = -1;

		public void run()
		{
			try
			{
				sessions.checkTimeout(idleTime);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerContext.class).error(Base64.split(66 - 6, ""), e);
			}
			
			synchronized (idleLock)
			{
				scheduled = false;
			}
		}
	}

	private IVHost vHost = null;
	private HTTPStreamerSessions sessions = null;
	private int idleIntervalMillis = 500;
	private long lastIdleTime = -1;
	private HTTPStreamerIdleWorker idleWorker = new HTTPStreamerIdleWorker();
	private Object idleLock = new Object();
	private String guid = null;

	@NoMBean
	public void doWatchdog()
	{
		if (sessions != null)
			sessions.doWatchdog();
	}

	public HTTPStreamerContext(IVHost vHost)
	{
		super();
		this.vHost = vHost;
		this.sessions = new HTTPStreamerSessions(vHost);
		this.guid = UUID.randomUUID().toString();
	}

	/**
	 * A new GUID changes every key that getEncKey derives from then on.
	 */
	public void regenerateGuid()
	{
		synchronized(guid)
		{
			guid = UUID.randomUUID().toString();
		}
	}
	
	public String getGuid()
	{
		synchronized(guid)
		{
			return guid;
		}
	}
	
	/**
	 * Hashes the GUID, application name, instance name and stream name together and keeps the
	 * first 16 bytes. Returns null if hashing yields null.
	 */
	public byte[] getEncKey(IApplicationInstance appInstance, String streamName)
	{
		byte[] bkey = null;
		byte[] mdkey = MD5DigestUtils.generateHashBytes(getGuid()+""+appInstance.getApplication().getName()+""+appInstance.getName()+""+streamName);
		if (mdkey != null)
		{
			bkey = new byte[16];
			System.arraycopy(mdkey, 0, bkey, 0, bkey.length);
		}
		return bkey;
	}
	
	public HTTPStreamerSessions getSessions()
	{
		return sessions;
	}

	public IVHost getVHost()
	{
		return vHost;
	}

	public void onIdle(long timeSliceMillis)
	{
		// Example: with the 500 interval, after a submit at 1000 a call at 1300 is skipped.
		// lastIdleTime moves only when a worker is actually submitted, so a call refused because a
		// check is still pending retries on the next slice.
		if (lastIdleTime == -1 || (timeSliceMillis - lastIdleTime) >= idleIntervalMillis)
		{
			boolean run = false;
			synchronized (idleLock)
			{
				if (!idleWorker.scheduled)
				{
					idleWorker.scheduled = true;
					idleWorker.idleTime = timeSliceMillis;
					run = true;
				}
			}
			if (run)
			{
				lastIdleTime = timeSliceMillis;
				vHost.getHandlerThreadPool().execute(idleWorker);
			}
		}
	}

	public void init()
	{
		vHost.getIdleWorkers().registerIdleClient(this);
	}

	public void shutdown()
	{
		vHost.getIdleWorkers().unregisterIdleClient(this);
	}
}
