/*
 * Caches keys from the module's key server in a map guarded by the object's lock, keyed by
 * protocol, stream name, position and session id. getKey answers from the map or fetches on the
 * caller's thread, while preFetchKey runs the same fetch on the thread pool. Nothing is served or
 * stored until init makes the runner active, and deactivate empties the cache and the pending set.
 */
package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Cache of the keys fetched from the module's key server. A key is fetched when first asked for, or ahead of time on
 * the handler thread pool (pre-fetch) so that a rotated key is ready when players need it. Keys not used for the trim
 * timeout are dropped; with no trim timeout keys are kept until the runner is deactivated.
 */
public class VerimatrixPreFetchRunner
{
	private static final Class<VerimatrixPreFetchRunner> logClass = VerimatrixPreFetchRunner.class;

	private ThreadPool threadPool = null;
	private ModuleDRMVerimatrix module = null;
	private boolean active = false;
	private int trimTimeout = 0;
	private Map<String, VerimatrixResource> cache = new HashMap<String, VerimatrixResource>();
	/**
	 * Cache keys with a pre-fetch queued or running, so that a repeat pre-fetch of the same key is
	 * dropped while one is under way.
	 */
	private Set<String> pending = new HashSet<String>();

	public void init(ThreadPool threadPool, ModuleDRMVerimatrix module)
	{
		synchronized (this)
		{
			this.threadPool = threadPool;
			this.module = module;
			this.active = true;
		}
	}

	public void setTrimTimeout(int trimTimeout)
	{
		this.trimTimeout = trimTimeout;
	}

	public void deactivate()
	{
		synchronized (this)
		{
			active = false;
			cache.clear();
			pending.clear();
		}
	}

	/**
	 * Example: protocol 2, stream live, position 5 and session s1 give 2/live/5/s1; a null session
	 * id becomes the text null.
	 */
	private static String cacheKey(String streamName, long position, String sessionId, int protocol)
	{
		return protocol + "/" + streamName + "/" + position + "/" + sessionId;
	}

	public VerimatrixResource getKey(String streamName, long position, String sessionId, int protocol)
	{
		String cacheKey = cacheKey(streamName, position, sessionId, protocol);
		synchronized (this)
		{
			if (!active)
				return null;
			VerimatrixResource key = cache.get(cacheKey);
			if (key != null)
			{
				key.lastUsed = System.currentTimeMillis();
				return key;
			}
		}
		// The fetch runs outside the lock so that a network call does not hold up lookups of other
		// keys. Two callers that miss the same key may both fetch it, and the later store wins.
		return fetchKey(cacheKey, streamName, position, sessionId, protocol);
	}

	public void preFetchKey(final String streamName, final long position, final String sessionId, final int protocol)
	{
		final String cacheKey = cacheKey(streamName, position, sessionId, protocol);
		ThreadPool pool;
		synchronized (this)
		{
			if (!active || cache.containsKey(cacheKey) || pending.contains(cacheKey))
				return;
			// Marked pending before the task is queued, so a repeat call made in between returns
			// at the check above.
			pending.add(cacheKey);
			pool = threadPool;
		}
		Runnable fetch = new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					fetchKey(cacheKey, streamName, position, sessionId, protocol);
				}
				finally
				{
					synchronized (VerimatrixPreFetchRunner.this)
					{
						pending.remove(cacheKey);
					}
				}
			}
		};
		// Without a thread pool the fetch runs on the calling thread, and the finally block still
		// clears the pending mark.
		if (pool != null)
			pool.execute(fetch);
		else
			fetch.run();
	}

	/**
	 * Returns null when there is no module, when the module reports the protocol's server
	 * unavailable, or when the answer holds no resource. A resource without key bytes goes back to
	 * the caller but is not cached.
	 */
	protected VerimatrixResource fetchKey(String cacheKey, String streamName, long position, String sessionId, int protocol)
	{
		ModuleDRMVerimatrix module = this.module;
		if (module == null || !module.isServerAvailable(protocol))
			return null;

		String host;
		int port;
		boolean secure;
		int timeout;
		// Smooth and MPEG-DASH use their own server settings; any other protocol value, Cupertino
		// included, uses the Cupertino settings.
		if (protocol == VerimatrixResource.RESOURCE_TYPE_SMOOTH)
		{
			host = module.smoothKeyServerIpAddress;
			port = module.smoothKeyServerPort;
			secure = module.smoothKeyServerSecure;
			timeout = module.smoothRequestTimeout;
		}
		else if (protocol == VerimatrixResource.RESOURCE_TYPE_MPEGDASH)
		{
			host = module.mpegdashKeyServerIpAddress;
			port = module.mpegdashKeyServerPort;
			secure = module.mpegdashKeyServerSecure;
			timeout = module.mpegdashRequestTimeout;
		}
		else
		{
			host = module.cupertinoKeyServerIpAddress;
			port = module.cupertinoKeyServerPort;
			secure = module.cupertinoKeyServerSecure;
			timeout = module.cupertinoRequestTimeout;
		}

		VerimatrixKeyResponse response = VerimatrixUtils.vermatrixKeyRequest(host, port, timeout, secure, streamName, position, sessionId, protocol);
		VerimatrixResource key = response.resource;
		if (key == null)
		{
			WMSLoggerFactory.getLogger(logClass).warn("fetchKey: no key for " + streamName + " position " + position + " code:" + response.code);
			return null;
		}
		key.lastUsed = System.currentTimeMillis();
		if (key.key != null)
		{
			synchronized (this)
			{
				// Checked again under the lock, since deactivate may have run while the request
				// was out.
				if (active)
					cache.put(cacheKey, key);
			}
		}
		return key;
	}

	/**
	 * A trim timeout of zero or less keeps every key. With a timeout of 60000 ms, a key last used
	 * 70000 ms ago is dropped and one used 50000 ms ago stays.
	 */
	public void trim()
	{
		if (trimTimeout <= 0)
			return;
		long now = System.currentTimeMillis();
		synchronized (this)
		{
			List<String> expired = new ArrayList<String>();
			for (Map.Entry<String, VerimatrixResource> entry : cache.entrySet())
			{
				if (now - entry.getValue().lastUsed > trimTimeout)
					expired.add(entry.getKey());
			}
			for (String cacheKey : expired)
				cache.remove(cacheKey);
		}
	}
}
