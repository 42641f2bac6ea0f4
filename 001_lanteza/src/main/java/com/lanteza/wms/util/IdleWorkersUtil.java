/*
 * Spreads idle clients over a pool of IdleWorkerUtil threads. It records each client's worker
 * index in assigned and keeps a per-worker client count in clientCounts, which runs parallel to
 * workers. Changes to poll frequency and minimum wait reach running workers at once, but a new
 * worker count takes effect only on the next start after halt. All methods synchronize on this
 * object.
 */
package com.lanteza.wms.util;

import com.lanteza.util.NoMBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The idle worker threads of a virtual host: each registered client is called by one worker,
 * the one with the fewest clients. Clients registered before start() wait for it.
 */
public class IdleWorkersUtil
{
	private int workerCount = 1;
	private int pollFreq = 100;
	private int minimumWaitTime = 5;
	private List<IdleWorkerUtil> workers = new ArrayList<IdleWorkerUtil>();
	/**
	 * Indexed like workers; assign and unregisterIdleClient keep each entry equal to the number of
	 * clients on that worker.
	 */
	private List<Integer> clientCounts = new ArrayList<Integer>();
	private Map<IIdleNotify, Integer> assigned = new HashMap<IIdleNotify, Integer>();
	/**
	 * Holds clients registered while no worker exists; start assigns them in order and then clears
	 * the list.
	 */
	private List<IIdleNotify> pending = new ArrayList<IIdleNotify>();
	private List<IIdleWorkerNotify> listeners = new ArrayList<IIdleWorkerNotify>();

	public synchronized void setWorkerCount(int workerCount)
	{
		this.workerCount = Math.max(1, workerCount);
	}

	public synchronized void setPollFreq(int pollFreq)
	{
		this.pollFreq = pollFreq;
		for (IdleWorkerUtil worker : workers)
			worker.setPollFreq(pollFreq);
	}

	public synchronized void setMinimumWaitTime(int minimumWaitTime)
	{
		this.minimumWaitTime = minimumWaitTime;
		for (IdleWorkerUtil worker : workers)
			worker.setMinimumWaitTime(minimumWaitTime);
	}

	@NoMBean
	public synchronized void addIdleWorkerListener(IIdleWorkerNotify listener)
	{
		listeners.add(listener);
	}

	@NoMBean
	public synchronized void removeIdleWorkerListener(IIdleWorkerNotify listener)
	{
		listeners.remove(listener);
	}

	public synchronized void start()
	{
		// A second start while running is ignored, so workers are never duplicated.
		if (!workers.isEmpty())
			return;
		for (int i = 0; i < workerCount; i++)
		{
			IdleWorkerUtil worker = new IdleWorkerUtil(i, pollFreq, minimumWaitTime);
			worker.setMinimumWaitTime(minimumWaitTime);
			// Daemon threads do not keep the JVM alive.
			worker.setDaemon(true);
			workers.add(worker);
			clientCounts.add(Integer.valueOf(0));
			for (IIdleWorkerNotify listener : listeners)
				listener.onIdleWorkerCreate(worker);
			worker.start();
		}
		for (IIdleNotify client : pending)
			assign(client);
		pending.clear();
	}

	public synchronized void halt()
	{
		for (IdleWorkerUtil worker : workers)
		{
			worker.halt();
			for (IIdleWorkerNotify listener : listeners)
				listener.onIdleWorkerDestroy(worker);
		}
		workers.clear();
		clientCounts.clear();
		// Assigned clients are dropped rather than moved to pending, so a later start does not
		// bring them back.
		assigned.clear();
	}

	private void assign(IIdleNotify client)
	{
		// A linear scan for the smallest count, where a tie goes to the lowest index; for example,
		// counts [2,1,1] pick worker 1 and become [2,2,1]. It is only reached with at least one
		// worker, because workerCount is at least 1 and registerIdleClient checks for an empty
		// pool.
		int best = 0;
		for (int i = 1; i < clientCounts.size(); i++)
		{
			if (clientCounts.get(i).intValue() < clientCounts.get(best).intValue())
				best = i;
		}
		clientCounts.set(best, Integer.valueOf(clientCounts.get(best).intValue() + 1));
		assigned.put(client, Integer.valueOf(best));
		workers.get(best).registerIdleClient(client);
	}

	@NoMBean
	public synchronized void registerIdleClient(IIdleNotify client)
	{
		// Registering the same client twice does nothing, so a client sits on at most one worker.
		if (assigned.containsKey(client) || pending.contains(client))
			return;
		if (workers.isEmpty())
			pending.add(client);
		else
			assign(client);
	}

	@NoMBean
	public synchronized void unregisterIdleClient(IIdleNotify client)
	{
		pending.remove(client);
		Integer index = assigned.remove(client);
		// Clients that were unknown, or only pending, stop here.
		if (index == null)
			return;
		int i = index.intValue();
		clientCounts.set(i, Integer.valueOf(clientCounts.get(i).intValue() - 1));
		workers.get(i).unregisterIdleClient(client);
	}
}
