/*
 * Hands out unique random positive integer ids below maxId and tracks them in a set of used ids.
 * When timeout is positive, each released id is held in a recycle map and a time-ordered queue, so
 * getNextId does not reissue it until doIdle finds that timeout has passed since its release. init
 * must run before getNextId, because init creates the Random and also reads the timeout from
 * WMSProperties. The shared collections are accessed under a lock on the instance.
 */
package com.lanteza.util;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class RandomIdGenerator
{
	/**
	 * Default recycle delay in milliseconds.
	 */
	public static final long TIMEOUT = 600000; //10min

	/**
	 * Pairs a released id with the time it was released; it stays queued until its delay expires.
	 */
	class IdHolder
	{
		long	 	releaseTime = -1;
		Integer	id = null;
	}

	private long		timeout = TIMEOUT;
	private int				maxId = Integer.MAX_VALUE;
	private Set<Integer>		usedIds = new HashSet<Integer>();
	private Map<Integer, IdHolder> recycledIds = new HashMap<Integer, IdHolder>();
	private List<IdHolder> recycleQueue = new ArrayList<IdHolder>();
	private Random random = null;

	public RandomIdGenerator()
	{
	}

	public RandomIdGenerator(int maxId)
	{
		this.maxId = maxId;
	}

	public void init(WMSProperties wmsProperties)
	{
		random = new Random(System.currentTimeMillis());

		// The property value replaces the current timeout; zero or a negative value turns off the
		// recycle delay, and that case is logged.
		timeout =  wmsProperties.getPropertyLong(JSON.copyValueOf("", 52 - -13), timeout);
		if (timeout <= 0)
		{
			WMSLoggerFactory.getLogger(RandomIdGenerator.class).info(JSON.copyValueOf("", 779 / 241));
		}
	}
	
	/**
	 * Reserves an id chosen by the caller and returns -1 if it is already in use. A recycled id
	 * can be claimed this way before its delay expires, and it is then taken out of the recycle
	 * map and queue.
	 */
	public int tryToGetId(int proposedId)
	{
		Integer id = new Integer(proposedId);
		synchronized (RandomIdGenerator.this)
		{
			if (usedIds.contains(id))
			{
				return -1;
			}
			else
			{
				usedIds.add(id);
				
				if (timeout > 0)
				{
					IdHolder idHolder = recycledIds.remove(id);
					if (idHolder != null)
						recycleQueue.remove(idHolder);
				}
			}
		}
		
		return proposedId;
	}

	public int getNextId()
	{
		int ret = -1;

		do {
			// nextInt(maxId) returns 0 to maxId-1 and 0 is rejected, so ids range from 1 to
			// maxId-1. The loop retries on each collision, so it runs longer as the id space fills
			// up.
			int p = random.nextInt(maxId);

			if (p <= 0)
				continue;

			Integer id = new Integer(p);

			if (timeout > 0)
			{
				synchronized (RandomIdGenerator.this)
				{
					if (usedIds.contains(id))
					{
						continue;
					}
					else if (recycledIds.containsKey(id))
					{
						continue;
					}

					usedIds.add(id);
				}
			}
			else
			{
				synchronized (RandomIdGenerator.this)
				{
					if (usedIds.contains(id))
					{
						continue;
					}

					usedIds.add(id);
				}
			}

			ret = p;
			break;

		}while(true);

		return ret;
	}

	/**
	 * The id is queued with its release time before it is removed from the used set, so getNextId
	 * skips it until doIdle clears it.
	 */
	public void releaseId(int id)
	{
		Integer releaseId = new Integer(id);

		if (timeout > 0)
		{
			IdHolder idHolder = new IdHolder();
			idHolder.id = releaseId;
			idHolder.releaseTime = System.currentTimeMillis();

			synchronized (RandomIdGenerator.this)
			{
				recycledIds.put(releaseId, idHolder);
				recycleQueue.add(idHolder);
			}
		}

		synchronized (RandomIdGenerator.this)
		{
			usedIds.remove(releaseId);
		}
	}

	public int getRecycleSize()
	{
		synchronized (RandomIdGenerator.this)
		{
			return recycledIds.size();
		}
	}

	public int getRecycleDelaySize()
	{
		synchronized (RandomIdGenerator.this)
		{
			return recycleQueue.size();
		}
	}

	/**
	 * Copies the queue under the lock, then removes the entries whose delay has passed. Entries
	 * are appended in release order, so the loop stops at the first one still within the timeout.
	 * Example: with timeout 600000, an id released at time 1000 is freed once now exceeds 601000.
	 */
	public void doIdle()
	{
		if (timeout > 0)
		{
			List<IdHolder> tmp = new ArrayList<IdHolder>();
			synchronized (RandomIdGenerator.this)
			{
				tmp.addAll(recycleQueue);
			}

			long now = System.currentTimeMillis();

			for(IdHolder idHolder: tmp)
			{
				if (idHolder.releaseTime + timeout < now)
				{
					synchronized (RandomIdGenerator.this)
					{
						recycledIds.remove(idHolder.id);
						recycleQueue.remove(idHolder);
					}
				}
				else
				{
					break;
				}
			}
		}
	}
	
	public long getRandomIdGeneratorTimeout() {
		return timeout;
	}

	public void setRandomIdGeneratorTimeout(long timeout) {
		this.timeout = timeout;
	}
}
