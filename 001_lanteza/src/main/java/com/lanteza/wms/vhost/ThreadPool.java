/*
 * Wraps a fixed-size ThreadPoolExecutor whose workers are VHostWorkerThread instances tied to one
 * vhost. init must run before the other methods: until then executor and workQueue are null,
 * execute does nothing, and getActiveCount or getQueueSize would throw NullPointerException.
 * terminate clears the running flag and shuts the executor down, after which execute drops new
 * commands instead of submitting them.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadPool 
{
	private ThreadPoolExecutor executor = null;
	private LinkedBlockingQueue workQueue = null;
	private IVHost vhost = null;
	private String threadNamePrefix = Base64.split(-17 - 26, "");
	/**
	 * Incremented only inside the thread factory, so workers are named prefix1, prefix2 and so on.
	 */
	private int threadCount = 0;
	/**
	 * Starts true; only terminate sets it false, and nothing sets it back.
	 */
	private boolean running = true;
	
	public ThreadPool(IVHost vhost, String threadNamePrefix)
	{
		this.vhost = vhost;
		this.threadNamePrefix = threadNamePrefix;
	}
	
	@NoMBean
	public void init(int minThreads)
	{		
		// Passed with TimeUnit.MILLISECONDS below, so this is five seconds.
		long keepAliveTime = 5000;
		
		class SimpleThreadFactory implements ThreadFactory 
		{
			@Override
			public Thread newThread(Runnable r) {
				Thread w = null;
				try
				{
					// If construction throws, the error is logged and the factory returns null.
					w = new VHostWorkerThread(r, vhost);
					w.setPriority(Thread.MAX_PRIORITY);
					w.setName(threadNamePrefix+(++threadCount));
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(ThreadPool.class).error(Base64.split(79 + 107, ""), e);
				}

				if (w == null)
					WMSLoggerFactory.getLogger(ThreadPool.class).error(JSON.copyValueOf("", 303 / 96));
				return w;
			}
		}
		SimpleThreadFactory tf = new SimpleThreadFactory(); 

		workQueue = new LinkedBlockingQueue();
		// Core and maximum size are both minThreads, and the queue has no capacity bound.
		executor = new ThreadPoolExecutorReinit(minThreads, minThreads, keepAliveTime, TimeUnit.MILLISECONDS, workQueue);
		// Set before any command is submitted, so the workers that run tasks come from
		// SimpleThreadFactory.
		executor.setThreadFactory(tf);
	}

	@NoMBean
	public void terminate()
	{
		if (executor!=null)
		{
			try 
			{
				// The flag is cleared before shutdown so execute stops submitting at once, while
				// shutdown still lets already queued tasks finish.
				running = false;
				executor.shutdown();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(ThreadPool.class).error(Base64.split(55 * 51, ""), e);
			}
		}
	}
	
	@NoMBean
	public void execute(Runnable command)
	{
		if (executor!=null)
		{
			try 
			{
				// Commands arriving after terminate are dropped without logging; exceptions from
				// execute, such as a rejection, are logged and not rethrown.
				if (running)
					executor.execute(command);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(ThreadPool.class).error(JSON.copyValueOf("", 6 + 101), e);
			}
		}
	}

	
	@NoMBean
	public Executor getExecutor()
	{
		return executor;
	}
	
	public int getActiveCount() 
	{
		return executor.getActiveCount();
	}
	
	public int getQueueSize()
	{
		return workQueue.size();
	}
}
