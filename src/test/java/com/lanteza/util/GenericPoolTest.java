package com.lanteza.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class GenericPoolTest
{
	@Test(timeout = 5000)
	public void acquireWaitsForARelease() throws Exception
	{
		final AtomicInteger created = new AtomicInteger();
		final GenericPool<Object> pool = new GenericPool<Object>(new GenericPool.IFactory<Object>()
		{
			public Object create()
			{
				created.incrementAndGet();
				return new Object();
			}
		}, 1);
		final Object first = pool.acquire();
		Thread releaser = new Thread()
		{
			public void run()
			{
				while (pool.getWaitingCount() == 0)
					Thread.yield();
				pool.release(first);
			}
		};
		releaser.start();
		// blocks until the releaser gives the object back, then reuses it
		assertSame(first, pool.acquire());
		releaser.join();
		assertEquals(1, created.get());
		assertEquals(1, pool.getActiveCount());
	}
}
