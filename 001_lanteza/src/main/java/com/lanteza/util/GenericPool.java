/*
 * Threads share activeCount, the idle list and the monitor. acquire reserves a slot under the
 * lock, then reuses an idle object or creates one outside it; release frees the slot, keeps the
 * object and wakes one waiter.
 */
package com.lanteza.util;

import java.util.LinkedList;

/**
 * Pool of at most maxSize objects made by a factory: acquire() waits while all of them are in use.
 */
public class GenericPool<T>
{
	public interface IFactory<T>
	{
		public T create() throws Exception;
	}

	private IFactory<T> factory = null;
	private int maxSize = 0;
	private LinkedList<T> idle = new LinkedList<T>();
	private int activeCount = 0;
	private int waitingCount = 0;

	public GenericPool(IFactory<T> factory, int maxSize)
	{
		this.factory = factory;
		this.maxSize = maxSize;
	}

	public T acquire() throws Exception
	{
		synchronized (this)
		{
			// maxSize 0 or less means no limit.
			while (maxSize > 0 && activeCount >= maxSize)
			{
				waitingCount++;
				try
				{
					wait();
				}
				finally
				{
					waitingCount--;
				}
			}
			activeCount++;
			if (!idle.isEmpty())
				return idle.removeFirst();
		}
		try
		{
			// The slot is taken before creating, so concurrent creators cannot exceed maxSize; a
			// failed create gives the slot back and wakes one waiter.
			return factory.create();
		}
		catch (Exception e)
		{
			synchronized (this)
			{
				activeCount--;
				notify();
			}
			throw e;
		}
	}

	public synchronized void release(T item)
	{
		activeCount--;
		// A null item frees only the slot, so a later acquire creates a new object.
		if (item != null)
			idle.addLast(item);
		notify();
	}

	public synchronized int getActiveCount()
	{
		return activeCount;
	}

	public synchronized int getWaitingCount()
	{
		return waitingCount;
	}

	public int getMaxSize()
	{
		return maxSize;
	}
}
