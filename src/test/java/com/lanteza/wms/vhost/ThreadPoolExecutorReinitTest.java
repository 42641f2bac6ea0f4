package com.lanteza.wms.vhost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class ThreadPoolExecutorReinitTest
{
	static class ContextThread extends Thread implements IWorkerThreadClear
	{
		String context = null;

		ContextThread(Runnable r)
		{
			super(r);
		}

		public void clear()
		{
			context = null;
		}
	}

	@Test
	public void workerContextDoesNotCarryOverToTheNextTask() throws Exception
	{
		ThreadPoolExecutorReinit executor = new ThreadPoolExecutorReinit(1, 1, 5000, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
		executor.setThreadFactory(new ThreadFactory()
		{
			public Thread newThread(Runnable r)
			{
				return new ContextThread(r);
			}
		});
		final String[] seen = new String[2];
		try
		{
			executor.submit(new Runnable()
			{
				public void run()
				{
					ContextThread t = (ContextThread)Thread.currentThread();
					t.context = "client-1";
					seen[0] = t.context;
				}
			}).get();
			executor.submit(new Runnable()
			{
				public void run()
				{
					seen[1] = ((ContextThread)Thread.currentThread()).context;
				}
			}).get();
		}
		finally
		{
			executor.shutdownNow();
		}
		assertEquals("client-1", seen[0]);
		assertNull(seen[1]);
	}
}
