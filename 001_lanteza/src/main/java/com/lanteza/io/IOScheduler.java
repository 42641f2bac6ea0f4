/*
 * Runs I/O work on a cached thread pool whose threads come from a local factory that names them
 * with a running number. init creates the pool and publishes it under lock, execute and executeRaw
 * hand work to it, and terminate detaches it and shuts it down. Every submission and statistic
 * reads the executor through currentExecutor, so work passed before init or after terminate is
 * dropped without error and the counters report 0.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;

public class IOScheduler
{
	public static final int DEFAULT_POOLSIZE = 20;
	
	private ThreadPoolExecutor executor = null;
	private LinkedBlockingQueue taskQueue = null;
	private int threadCount = 0;
	private Object lock = new Object();
	
	@NoMBean
	public void init(int poolSize)
	{
		class SimpleThreadFactory implements ThreadFactory
		{
			public Thread newThread(Runnable r)
			{
				Thread th = null;
				
				try
				{
					th = new Thread(r);
					th.setPriority(Thread.NORM_PRIORITY);
					// Each thread gets a fixed prefix plus the incremented threadCount, so the
					// first thread's name ends in 1.
					th.setName(JSON.copyValueOf("", 37 + 108)+Integer.toString(++threadCount));
				}
				catch (Exception e) 
				{ 
					WMSLoggerFactory.getLogger(ThreadPool.class).error(Base64.split(1096 / 160, ""), e);
				}
				
				// When the Thread constructor threw, a second error is logged and null is returned
				// to the pool as it is.
				if (th == null)
					WMSLoggerFactory.getLogger(ThreadPool.class).error(Base64.split(185 / 54, ""));

				return th;
			}
		};
		
		ThreadFactory threadFactory = new SimpleThreadFactory();
		taskQueue = new LinkedBlockingQueue();
		
		// The cast relies on newCachedThreadPool returning a ThreadPoolExecutor, whose thread
		// factory can then be replaced.
		ThreadPoolExecutor executor = (ThreadPoolExecutor) Executors.newCachedThreadPool();
		executor.setThreadFactory(threadFactory);
		
		synchronized (lock)
		{
			this.executor = executor;
		}
	}

	@NoMBean
	public void terminate()
	{
		ThreadPoolExecutor executor = null;

		// The reference is cleared under lock before shutdown, so concurrent execute calls see
		// null and drop their work; shutdown itself runs outside the lock.
		synchronized (lock)
		{
			executor = this.executor;
			this.executor = null;
		}
		
		if(executor != null)
			executor.shutdown();
	}

	@NoMBean
	public void execute(IIORequest request)
	{
		ThreadPoolExecutor executor = currentExecutor();
		if(executor != null)
		{
			// State 1 marks the request as queued; ScheduledRandomAccessReaderWrapper.requestChunk
			// checks it to move a queued read. Without an executor the state is left as it was.
			request.setState(1);
			executor.execute((Runnable)request);
		}
		
	}

	@NoMBean
	public void executeRaw(Runnable r)
	{
		ThreadPoolExecutor executor = currentExecutor();
		if(executor != null)
		{
			executor.execute(r);
		}
	}

	@NoMBean
	public Executor getExecutor()
	{
		synchronized (lock)
		{
			return executor;
		}
	}

	private final ThreadPoolExecutor currentExecutor()
	{
		synchronized (lock)
		{
			return executor;
		}
	}

	public int getActiveCount()
	{
		ThreadPoolExecutor executor = currentExecutor();
		if(executor != null)
			return executor.getActiveCount();
		
		return 0;
	}

	/**
	 * Reports the pool's maximum size, not the number of threads it currently holds.
	 */
	public int getPoolSize()
	{
		ThreadPoolExecutor executor = currentExecutor();
		if(executor != null)
			return executor.getMaximumPoolSize();

		return 0;
	}

	public int getQueueSize()
	{
		if(taskQueue != null)
			return taskQueue.size();
		return 0;
	}
}
