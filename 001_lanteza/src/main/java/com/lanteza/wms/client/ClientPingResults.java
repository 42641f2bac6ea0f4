/*
 * A ping is added with its send time and an optional result callback. It is then settled once by
 * handleResult, either when its answer arrives or when checkPingTimeout finds it older than the
 * client's ping timeout. Map access is locked, but callbacks run outside the lock.
 */
package com.lanteza.wms.client;

import com.lanteza.wms.module.IModulePingResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The pings a client has sent and not yet had answered, by ping id.
 */
public class ClientPingResults
{
	class PendingPing
	{
		long sentTime = 0;
		IModulePingResult result = null;

		PendingPing(long sentTime, IModulePingResult result)
		{
			this.sentTime = sentTime;
			this.result = result;
		}
	}

	private Map<Integer, PendingPing> pendingPings = new HashMap<Integer, PendingPing>();

	/**
	 * A repeated pingId replaces the earlier pending ping, whose callback then never fires.
	 */
	public synchronized int add(long sentTime, int pingId, IModulePingResult result)
	{
		pendingPings.put(Integer.valueOf(pingId), new PendingPing(sentTime, result));
		return pingId;
	}

	public long handleResult(IClient client, int pingId, boolean pongReceived)
	{
		PendingPing ping = null;
		synchronized (this)
		{
			// Removing under the lock settles each ping at most once, even when an answer and a
			// timeout race.
			ping = pendingPings.remove(Integer.valueOf(pingId));
		}
		// Returns 0 for an unknown or already settled ping id.
		if (ping == null)
			return 0;
		if (ping.result != null)
			ping.result.onResult(client, ping.sentTime, pingId, pongReceived);
		return ping.sentTime;
	}

	public void checkPingTimeout(IClient client, long time)
	{
		List<Integer> timedOut = new ArrayList<Integer>();
		long timeout = client.getPingTimeout();
		synchronized (this)
		{
			for (Map.Entry<Integer, PendingPing> entry : pendingPings.entrySet())
			{
				// The comparison is strict. With a timeout of 10000, a ping sent at 5000 and
				// checked at 15000 has an age of exactly 10000 and is kept.
				if (time - entry.getValue().sentTime > timeout)
					timedOut.add(entry.getKey());
			}
		}
		// Timed-out pings are collected first and settled after the lock is released, so slow
		// callbacks do not hold the lock.
		for (Integer pingId : timedOut)
			handleResult(client, pingId.intValue(), false);
	}
}
