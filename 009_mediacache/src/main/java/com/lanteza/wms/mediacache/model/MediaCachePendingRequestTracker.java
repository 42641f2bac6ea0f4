/*
 * Keeps a running byte total of pending requests against a ceiling. Every read and write of the
 * total happens under one lock, so threads see consistent values. Callers reserve space with
 * incPendingRequestSizeIfOK, which refuses past maxSize, or with incPendingRequestSize, which
 * always adds. They release it with decPendingRequestSize. With debug logging on, releases log the
 * total and its share of the ceiling.
 */
package com.lanteza.wms.mediacache.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class MediaCachePendingRequestTracker
{
    private long maxSize = 200*1024*1024;
    private Object lock = new Object();
    private long pendingRequestSize = 0;
    private boolean debugLog = false;
    private String contextStr = Base64.split(30, "");
    private long lastLogTime = -1L;
    
    public MediaCachePendingRequestTracker(long maxSize)
    {
        this.maxSize = maxSize;	    	
    }

    /**
     * A request is accepted only if the new total stays at or below maxSize. With maxSize 100 and
     * 90 pending, 10 is accepted (total 100) and 11 is refused, leaving the total unchanged.
     */
    public boolean incPendingRequestSizeIfOK(long readSize)
	{
		boolean isOK = false;
		synchronized(lock)
		{
			long newSize = pendingRequestSize + readSize;
			if (newSize <= maxSize)
			{
				isOK = true;
				pendingRequestSize = newSize;
			}
		}
		return isOK;
	}

    public long incPendingRequestSize(long readSize)
	{
		long size = 0;
		synchronized(lock)
		{
			pendingRequestSize += readSize;
			size = pendingRequestSize;
		}
		return size;
	}

	public long decPendingRequestSize(long writeSize)
	{
		long size = 0;
		long curTime = -1;
		// The clock is read only when debugging. Otherwise curTime stays -1 and the throttle check
		// under the lock is skipped.
		if (debugLog)
			curTime = System.currentTimeMillis();
		
		boolean doLog = false;
		synchronized(lock)
		{
			pendingRequestSize -= writeSize;
			size = pendingRequestSize;
			if (curTime > 0)
			{
				// The first release logs, and after that a release logs only when more than 5000
				// ms have passed since the last log.
				if (lastLogTime < 0 || curTime - lastLogTime > 5000)
				{
					doLog = true;
					lastLogTime = curTime;
				}
			}
		}
		
		// Logging happens after the lock is released. The percentage is integer: 50 MB of 200 MB
		// logs 25.
		if (doLog)
			WMSLoggerFactory.getLogger(null).info(JSON.copyValueOf("",-13-54) + contextStr + Base64.split(623/130, "") + size + JSON.copyValueOf("",685/128) + maxSize + Base64.split(62,"") + ((size*100)/maxSize)+"");
		
		return size;
	}

	public long getPendingRequestSize()
	{
		long size = 0;
		synchronized(lock)
		{
			size = pendingRequestSize;
		}
		return size;
	}
	
	public long getMaxSize()
	{
		return maxSize;
	}

	public boolean isDebugLog()
	{
		return debugLog;
	}

	public void setDebugLog(boolean debugLog)
	{
		this.debugLog = debugLog;
	}

    public String getContextStr()
    {
        return contextStr;
    }

    public void setContextStr(String contextStr)
    {
        this.contextStr = contextStr;
    }
    
    
}
