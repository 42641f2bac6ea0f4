/*
 * Pushes a live stream's chunks to an HTTP ingress in the background. A daemon poller thread,
 * started by the constructor, checks the source stream's packetizer every few hundred
 * milliseconds, asks the output builder for an item covering chunks newer than the last one sent,
 * and queues it. addOutput starts an OutputRunner on the vhost's handler thread pool when none is
 * active, and that runner drains the queue through one HTTPByteReader. The running flag stops both
 * threads, packetizerLock guards lastSentChunkId and packetizer switches, and outputLock guards
 * the queue and outputRunning.
 */
package com.lanteza.wms.pushpublish.model;

import com.lanteza.io.HTTPByteReader;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.ArrayList;
import java.util.List;

public class PushPublishHTTPPusher
{
	public static final Class<PushPublishHTTPPusher> CLASS = PushPublishHTTPPusher.class;
	public static final String CLASSNAME = "";

	HTTPPoller poller = null;
	IPushPublishHTTPOutputBuilder outputBuilder = null;
	IApplicationInstance appInstance = null;
	
	/**
	 * Set true by the poller when it starts and false by disconnect; the poller and runners exit
	 * once they see it false.
	 */
	private boolean running = false;
	private Object packetizerLock = new Object(); 
    /**
     * Id of the newest chunk already queued; -1 after a packetizer reset, and passed to
     * createOutputItem as the starting point.
     */
    private int lastSentChunkId = -1;
	/**
	 * Read only when an OutputRunner opens its reader, so a change applies to runners started
	 * afterwards.
	 */
	private int retryCount = 3;
	private ILiveStreamPacketizer lastPacketizer = null;
	/**
	 * Cleared by the first poll that sees a new chunk, which computes sendTimeout; nothing here
	 * sets it back.
	 */
	private boolean chunkDurationPending = true;
	private int sendTimeout = 2000;
    /**
     * True while a runner owns the queue, so addOutput starts at most one at a time.
     */
    private boolean outputRunning = false;
    private Object outputLock = new Object();
    private List<PushPublishHTTPOutputItem> outputQueue = new ArrayList<PushPublishHTTPOutputItem>();
	   
	public PushPublishHTTPPusher(IPushPublishHTTPOutputBuilder outputBuilder, String pollerName)
	{
		this.outputBuilder = outputBuilder;
		this.appInstance = outputBuilder.getAppInstance();
		
		poller = new HTTPPoller();
		poller.setDaemon(true);
		poller.setName(pollerName);
		poller.start();
	}
	
	public String getContextStr()
	{
		return appInstance.getContextStr() + "" + outputBuilder.getSrcStreamName() + "" + outputBuilder.getDstStreamName() + "";
	}

	/**
	 * Unsent items are dropped; the poller ends after its current pass and a runner stops at its
	 * next queue check.
	 */
	public void disconnect()
	{
		running = false;
		this.clearOutput();
	}
	
	public ILiveStreamPacketizer getLastPacketizer()
	{
		return lastPacketizer;
	}
	
	public int getRetryCount()
	{
		return retryCount;
	}

	public void setRetryCount(int retryCount)
	{
		this.retryCount = retryCount;
	}

	/**
	 * The next item starts from -1 on the new packetizer; monitors are reentrant, so the poller
	 * can call this while holding packetizerLock.
	 */
	public void resetNewPacketizer(IPushPublishHTTPOutputBuilder outputBuilder, ILiveStreamPacketizer packetizer)
	{
		synchronized(packetizerLock)
		{
	        lastSentChunkId = -1;
			outputBuilder.resetNewPacketizer(packetizer);
		}
	}

	public class HTTPPoller extends Thread
	{
		protected long lastUpdateTime = -1;
		protected boolean didIt = false;
		protected int pollInterval = 300;
		
		private int sleepMillis = 100;
		protected int sendPacketizerWarning = 0;
		
		@Override
		public void run()
		{
			running = true; 

			while(true)
			{
				long currTime = System.currentTimeMillis();
				// The first pass only records the time; with sleepMillis 100 and pollInterval 300,
				// updates then run about every 400 ms.
				if (lastUpdateTime < 0 || (currTime - lastUpdateTime) > pollInterval)
				{
					boolean sendUpdate = lastUpdateTime >= 0;
					lastUpdateTime = currTime;
										
					if (sendUpdate)
					{		
						IApplicationInstance appInstance = outputBuilder.getAppInstance();
						IMediaStream srcStream = appInstance.getStreams().getStream(outputBuilder.getSrcStreamName());
						if (srcStream != null)
						{
							ILiveStreamPacketizer packetizer = srcStream.getLiveStreamPacketizer(outputBuilder.getLiveStreamPacketizerName());
							if (packetizer == null)
							{
								// Counts polls that find no packetizer; the tenth logs one warning
								// and parks the counter at -1 so it is not repeated.
								if (sendPacketizerWarning >= 0)
								{
									sendPacketizerWarning++;
									if (sendPacketizerWarning >= 10)
									{
										WMSLoggerFactory.getLogger(CLASS).warn(JSON.copyValueOf("", 5 * 35) + getContextStr() + JSON.copyValueOf("", 16 + 103) + outputBuilder.getLiveStreamPacketizerName());
										sendPacketizerWarning = -1;
									}
								}
							}
							else
							{
								synchronized(packetizerLock)
								{
									// A different packetizer instance, or the first one seen,
									// resets chunk tracking before being stored.
									if (lastPacketizer == null || packetizer != lastPacketizer)
										resetNewPacketizer(outputBuilder, packetizer);
									
									lastPacketizer = packetizer;
									
									synchronized(outputBuilder.getPacketizerLock(packetizer))
								    {
										int lastChunkId = outputBuilder.getLastChunkId(packetizer);
							            
								        if (lastChunkId >= 0 && lastChunkId != lastSentChunkId)
								        {
								        	// A lower id means numbering started over, e.g. last
								        	// sent 57 and now 3, so the item is built from -1.
								        	if (lastChunkId < lastSentChunkId)
											{
								        		WMSLoggerFactory.getLogger(CLASS).info(Base64.split(113 - 99, "") + getContextStr() + JSON.copyValueOf("", 33 * 17) + lastChunkId + "" + lastSentChunkId + JSON.copyValueOf("", 753 / 157));
								        		resetNewPacketizer(outputBuilder,packetizer);
											}
								        	
								        	if (chunkDurationPending)
								        	{
												int chunkDuration = outputBuilder.getChunkDurationTarget(packetizer);
												
												// Clamped to 500..60000 ms, then sendTimeout =
												// 18,000,000 / duration: 2000 gives 9000, 500 gives
												// 36000, 60000 gives 300.
												if (chunkDuration < 500)
													chunkDuration = 500;
												if (chunkDuration>60000)
													chunkDuration = 60000;
												
												sendTimeout = 60*60*5*1000 / chunkDuration;
												
												if (outputBuilder.isDebugLog())
													WMSLoggerFactory.getLogger(CLASS).info(Base64.split(3 * 53, "") + getContextStr() + Base64.split(14 + 91, "") + chunkDuration + Base64.split(-31 - 6, "") + sendTimeout); 
									
												chunkDurationPending = false;
								        	}
								        	
								        	// A null item leaves lastSentChunkId unchanged, so the
								        	// same range is tried on the next poll.
								        	PushPublishHTTPOutputItem item = outputBuilder.createOutputItem(packetizer, lastSentChunkId);
						        			if (item != null)
						        			{
						        				lastSentChunkId =lastChunkId;
						        				addOutput(item);
						        			}
								        }
								    }
								}
							}
						}
					}
				}
				
				if (!running)
					break;
				try
				{
					sleep(sleepMillis);
				}
				catch(Exception e)
				{} 
			}
		}
	}

	public void startOutputRunner()
	{
        outputBuilder.getAppInstance().getVHost().getHandlerThreadPool().execute(new OutputRunner());
	}

    public void clearOutput()
    {    	
        synchronized(outputLock)
        {
        	outputQueue.clear();
        }
    }

    public void addOutput(PushPublishHTTPOutputItem item)
    {
        boolean startRunner = false;
        
        synchronized(outputLock)
        {
        	outputQueue.add(item);
        	
            if (!outputRunning)
            {
            	outputRunning = true;
            	startRunner = true;
            }        	
        }

        if (startRunner)
        	startOutputRunner();
    }
    
    class OutputRunner implements Runnable 
    {	
    	@Override
    	public void run()
    	{
			PushPublishHTTPOutputItem item = null;
			int count = 0;
			
    		try
			{
    			HTTPByteReader httpByteReader = new HTTPByteReader(outputBuilder.getIngressDomain(), outputBuilder.getIngressPort());
    			httpByteReader.setMaxRetries(retryCount);

				while(true)
				{
					item = null;				
					boolean restartOutput = false;
					
		            synchronized(outputLock)
		            {
		            	if (!running)
		            		break;
		            	
	            		// An empty queue clears outputRunning under the lock addOutput uses, so a
	            		// later item starts a new runner.
	            		if (outputQueue.size() > 0)
	            		{
	            			// After 20 sends this runner takes nothing more; outputRunning stays
	            			// true so addOutput does not start another.
	            			if (count < 20)
	            			{	            			
	            				item = outputQueue.remove(0);
	            			}
	            			else
	            				restartOutput = true;
	            		}
	            		else
	            			outputRunning = false;
		            }
					
					// hand the remaining queue over to a fresh runner after a batch of 20
					if (restartOutput)
						startOutputRunner();
					
					if (item == null)
						break;
					
					count++;
					
					outputBuilder.sendOutput(item,httpByteReader,sendTimeout);
				}
				
				if (httpByteReader != null)
					httpByteReader.close();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(CLASS).error(JSON.copyValueOf("", 33 * 59) + getContextStr() + Base64.split(88 + 36, ""), e);
				// Clearing the flag lets the next addOutput start a new runner for items still
				// queued.
				outputRunning = false;
			}
    	}
    }
}
