/*
 * Runs a background thread that calls the media cache's doWork whenever more than the cache's GC
 * frequency in milliseconds has passed, sleeping in short steps between checks. Stopping is
 * cooperative: quit sets a flag that the loop checks before and after each sleep, then clears
 * running and exits. Exceptions are printed and the loop keeps going.
 */
package com.lanteza.wms.mediacache.worker;

import com.lanteza.util.Base64;
import com.lanteza.wms.mediacache.model.MediaCache;

public class MediaCacheWorker extends Thread
{
	private MediaCache mediaCache = null;
	private int gcFrequency = 750;
	private int sleepMs = 25;
	/**
	 * A negative value makes the first loop pass call doWork at once.
	 */
	private long lastGcTime = -1;
	
	private boolean running = true;
	private boolean quitRequested = false;
    public synchronized boolean isRunning() {
    	return running;
    }    
    public synchronized void quit() {
    	quitRequested = true;
    }	
    
    public MediaCacheWorker(MediaCache mediaCache)
    {
    	this.mediaCache = mediaCache;
    	gcFrequency = mediaCache.getGCFrequency();
    }
    
    public void run()
    {
    	while(true)
    	{
        	long currentTime = System.currentTimeMillis();
    		
        	// With gcFrequency 750 and the last run at 1000, the next run starts at 1751 or later.
        	if (lastGcTime<0 || (currentTime-lastGcTime)>gcFrequency)
        	{
        		lastGcTime = currentTime;
        		try
        		{
        			mediaCache.doWork();
        		}
        		catch(Exception e)
        		{
        			System.out.println(Base64.split(25*7,"")+e.toString());
        		}
        	}
    
            try 
            {
                // The flag is read under the same lock that quit and isRunning use, so a quit from
                // another thread is seen here.
                synchronized(this) {
                	if (quitRequested)
                	{
                		running = false;
                		break;
                	}
                }
                
                sleep(sleepMs);

                synchronized(this) {
                	if (quitRequested)
                	{
                		running = false;
                		break;
                	}
                }
                
            }
            catch (Exception e)
            {
    			// An interrupted sleep is caught here and does not end the loop.
    			System.out.println(Base64.split(-2-(-4),"")+e.toString());
            }
    	}
    }    
}
