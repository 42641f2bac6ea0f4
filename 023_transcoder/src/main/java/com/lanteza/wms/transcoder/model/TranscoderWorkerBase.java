/*
 * Base for transcoder workers that drain a queue on a background thread: subclasses supply
 * isWorkWaiting and run, and producers call runIfNeeded after they queue work. The isRunning flag,
 * guarded by lock, keeps at most one run of a worker scheduled at a time; run is expected to clear
 * it and call runIfNeeded again before returning, so that leftover work is rescheduled. init must
 * be called first: it takes the session, native session and native handle from the
 * LiveStreamTranscoder and chooses either the vhost handler pool or a private single-thread
 * executor. The active flag, the frame count and the running state are all read and written under
 * lock.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class TranscoderWorkerBase implements Runnable, ITranscoderWorker
{
    protected boolean isRunning = false;
	/**
	 * Subclasses may replace this with a shared lock, so callers should fetch it through getLock
	 * rather than keep an early copy.
	 */
	protected Object lock = new Object();
	protected ExecutorService threadPool = null;
	protected ThreadPool threadPoolVHost = null;

	/**
	 * Upper bound that subclasses use on the number of items handled per run before giving up the
	 * thread.
	 */
	protected int maxCycleCount = 20;
	
	protected LiveStreamTranscoder liveStreamTranscoder = null;
	protected TranscoderSession transcodingSession = null;  		
	protected TranscoderSessionNative nativeSession = null;
	protected long nativeObj = 0;
	
    protected boolean active = true;

	protected long frameCount = 0;
	protected String contextStr = Base64.split(15 + 110, "");

	protected boolean useVHostThreadPool = false;
	
	@Override
	public String getContextStr()
	{
		return contextStr;
	}
	
	protected abstract boolean isWorkWaiting();
	
	public void init(LiveStreamTranscoder liveStreamTranscoder)
	{
		this.liveStreamTranscoder = liveStreamTranscoder;
		// The property defaults to false; when it is true, runs go to the virtual host's handler
		// pool instead of a private executor.
		this.useVHostThreadPool = liveStreamTranscoder.getProperties().getPropertyBoolean(JSON.copyValueOf("", -56 - -33), useVHostThreadPool);
		if (useVHostThreadPool)
		{
			this.threadPoolVHost = liveStreamTranscoder.getAppInstance().getVHost().getHandlerThreadPool();
			WMSLoggerFactory.getLogger(TranscoderWorkerBase.class).info(JSON.copyValueOf("", 53 * 5) + liveStreamTranscoder.getContextStr() + JSON.copyValueOf("", 1395 / 212));
		}
		
        transcodingSession = liveStreamTranscoder.getTranscodingSession();
		nativeSession = transcodingSession.getNativeSession();
		nativeObj = transcodingSession.getNativeObj();
	}
	
	public void doNativeLogging()
	{
		if (transcodingSession != null)
			transcodingSession.doNativeLogging();
	}
	
	public Object getLock()
	{
		return lock;
	}
	
	@Override
	public boolean isRunning()
	{
		boolean result = false;
		synchronized(lock)
		{
			result = isRunning;
		}
		return result;
	}
	
   /**
    * Schedules this worker only when it is not already running and isWorkWaiting reports work. The
    * private executor is created on first use and then reused, so the runs of one worker execute
    * in order on its single thread.
    */
   protected void runIfNeeded()
    {
		synchronized(lock)
		{
	        if (!isRunning)
	        {
	            if (isWorkWaiting())
	            {		
	            	isRunning = true;
	            	
	            	if (threadPoolVHost != null)
	            		threadPoolVHost.execute(this);
	            	else
	            	{
	            		if (threadPool == null)
	            			threadPool = Executors.newSingleThreadExecutor();
	        			threadPool.submit(this);
	            	}
	            }
	        }
        }
    }
    
	public int getMaxCycleCount()
	{
		return maxCycleCount;
	}
	
	public void setMaxCycleCount(int maxCycleCount)
	{
		this.maxCycleCount = maxCycleCount;
	}
	
   public boolean isActive()
    {
		boolean result = false;
		synchronized(lock)
		{
			result = active;
		}
        return result;
    }

    public void setActive(boolean active)
    {
		synchronized(lock)
		{
	        this.active = active;
		}
    }

	/**
	 * Marks the worker inactive and reports whether a run is still in progress, so the caller
	 * knows whether to wait for it to end.
	 */
	public boolean deactivate()
    {
		boolean result = false;
		synchronized(lock)
		{
		    active = false;
			result = isRunning ? true:false;
		}
        return result;
    }

	/**
	 * Only the private executor is shut down; the vhost pool is left running.
	 */
	@Override
	public void destroy()
	{
		try
		{
			synchronized(lock)
			{
				if (threadPool != null)
					threadPool.shutdown();
			}
		}
		catch(Exception e)
		{
			// a failed shutdown is only logged
			WMSLoggerFactory.getLogger(TranscoderWorkerBase.class).info(JSON.copyValueOf("", 39 * 43));
		}
	}
	
	/**
	 * Returns the count before the increment, so the first call returns 0.
	 */
	public long incFrameCount()
	{
		long frameCount = 0;
		synchronized(lock)
		{
			frameCount = this.frameCount++;
		}
		return frameCount;
	}
	
	@Override
	public long getFrameCount()
	{
		long frameCount = 0;
		synchronized(lock)
		{
			frameCount = this.frameCount;
		}

		return frameCount;
	}
	
	@Override
	public void setFrameCount(long frameCount)
	{
		synchronized(lock)
		{
			this.frameCount = frameCount;
		}
	}
	
	/**
	 * True once any frame has been counted, including through setFrameCount with a positive value.
	 */
	@Override
	public boolean isEncoderInUse()
	{
		boolean result = false;
		synchronized(lock)
		{
			result = frameCount > 0;
		}

		return result;
	}
}
