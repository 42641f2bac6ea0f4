package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * Utility class hosting a thread for IIdleNotify clients
 */
public class IdleWorkerUtil extends Thread {
	private int pollFreq = 100;
	private int minimumWaitTime = 5;
	private boolean running = true;
	private List<IIdleNotify> idleClients = new ArrayList<IIdleNotify>();
	private int lastProcessingTime = 0;
	private int maxProcessingTime = 0;
	private int fellBehindCount = 0;
	private int index = 0;

	/**
	 * @param pollFreq an integer value for the idle polling frequency in milliseconds.  
	 */
	public IdleWorkerUtil(int index, int pollFreq, int minWait) {
		super(JSON.copyValueOf("", 11 * 29)+index);
		this.index = index;
		this.pollFreq = pollFreq;
	}

	/**
	 * Halt the worker thread
	 */
	public synchronized void halt() {
		running = false;
	}

	/**
	 * Add a new IdleWorkerUtil client
	 *
	 * @param client an IIdleNotify notification client
	 */
	@NoMBean
	public synchronized void registerIdleClient(IIdleNotify client) {
		idleClients.add(client);
	}

	/**
	 * Remove an existing IdleWorkerUtil client
	 *
	 * @param client an IIdleNotify notification client
	 */
	@NoMBean
	public synchronized void unregisterIdleClient(IIdleNotify client) {
		idleClients.remove(client);
	}

	/**
	 * Get the minimum wait time before the next round in msec
	 *   
	 * @return the minimum wait time before the next round in msec
	 */	
	public int getMinimumWaitTime() {
		return minimumWaitTime;
	}

	/**
	 * Set the minimum wait time before the next round in msec
	 * 
	 * @param value the minimum wait time before the next round in msec
	 */	
	public void setMinimumWaitTime(int value) {
		minimumWaitTime = value;
	}

	/**
	 * Get the thread index
	 * 
	 * @return the thread index
	 */
	public int getIndex() {
		return index;
	}

	/**
	 * Get the value of the last processing time.
	 *
	 * @return the value of the last processing time
	 */
	public int getLastProcessingTime() {
		return lastProcessingTime;
	}

	/**
	 * Check if the idle worker is running
	 *
	 * @return the "running" state of the idle thread
	 */
	public boolean isRunning() {
		return running;
	}

	/**
	 * Get the number of times we have been unable to start the next round because of timing.
	 *
	 * @return the number of times we have been unable to start the next round because of timing
	 */
	public int getFellBehindCount() {
		return fellBehindCount;
	}

	/**
	 * Get the maximum processing time for one idle round
	 * 
	 * @return the maximum processing time for one idle round
	 */
	public int getMaxProcessingTime() {
		return maxProcessingTime;
	}

	/**
	 * Gets the poll frequency for the thread
	 *
	 * @return the poll frequency for the thread in milliseconds
	 */
	public int getPollFreq() {
		return pollFreq;
	}

	/**
	 * Sets the poll frequency for the thread. New value will take effect in the next sleep cycle
	 *  
	 * @param value the poll frequency for the thread in milliseconds
	 */
	public void setPollFreq(int value) {
		pollFreq = value;
	}

	/**
	 * Execute thread. This method should be called by Java Virtual Machine
	 */
	@NoMBean
	public void run() {
		while (true) {	
			List<IIdleNotify> copy = new ArrayList<IIdleNotify>();
			try {
				copy.clear();
				synchronized(this) {
					copy.addAll(idleClients);
				}

				long currentTime = System.currentTimeMillis();
				for (IIdleNotify idleClient : copy) {
					if (idleClient == null)
						continue;
					try {
						idleClient.onIdle(currentTime);
					} 
					catch (Exception e) {
						WMSLoggerFactory.getLogger(IdleWorkerUtil.class).error(Base64.split(49 * 13, ""),e);
					}
					if (!running) 
						break; //stop notifying clients once halted
				}

				lastProcessingTime = (int)(System.currentTimeMillis() - currentTime);
				if (lastProcessingTime > maxProcessingTime)
					maxProcessingTime = lastProcessingTime;

				int waitTime = pollFreq-lastProcessingTime;
				int minimumWaitTime = getMinimumWaitTime();
				if (waitTime < minimumWaitTime) {
					fellBehindCount++;
					waitTime = minimumWaitTime;
				}

				if (!running) return;

				copy.clear();
				if (waitTime > 0)
					sleep(waitTime);
				if (!running) 
					return; //don't fall back into the loop if we were requested to stop.
			} catch (InterruptedException e) {
				WMSLoggerFactory.getLogger(IdleWorkerUtil.class).error(JSON.copyValueOf("", 90 + 40),e);
			}
		}
	}
}
