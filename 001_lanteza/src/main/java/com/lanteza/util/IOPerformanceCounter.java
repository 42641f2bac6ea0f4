/*
 * Keeps thread-safe running totals for inbound, outbound and lost messages and bytes, plus inbound
 * and outbound file bytes, and turns them into per-second rates on demand. The totals fall into
 * three groups (in, out, loss), and each group is guarded by its own lock. That lets producers on
 * different directions update without contending with each other. Counters can be snapshotted with
 * clone, merged with add or addDifference, overwritten with doSet, or zeroed with clear. Each rate
 * getter keeps its own sliding-window state in one of eight slots, so every rate read also
 * advances that slot's window.
 */
package com.lanteza.util;

public class IOPerformanceCounter
{
	/**
	 * When true, the byte-based increment methods print the increment and the resulting total to
	 * standard output before taking the lock.
	 */
	private boolean debugLog = false;
	
	private long messagesInCount = 0;		
	private long messagesOutCount = 0;	
	private long messagesLossCount = 0;
	
	private long		 messagesInBytes = 0;
	private long		 fileInBytes = 0;
	private long		 messagesOutBytes = 0;
	private long		 fileOutBytes = 0;
	private long		 messagesLossBytes = 0;
	
	/**
	 * inLock guards messagesInCount, messagesInBytes, fileInBytes and rate slots 0, 3 and 6;
	 * outLock guards the outbound counterparts and slots 1, 4 and 7; lossLock guards the loss
	 * fields and slots 2 and 5.
	 */
	private Object inLock = new Object();
	private Object outLock = new Object();
	private Object lossLock = new Object();

	/**
	 * Milliseconds a window start must age before a pending start is recorded, and again before
	 * that pending start is promoted.
	 */
	private long rateWindowMillis = 2000;
	/**
	 * Rate slots: 0 in count, 1 out count, 2 loss count, 3 in bytes, 4 out bytes, 5 loss bytes, 6
	 * file-in bytes, 7 file-out bytes.
	 */
	private long[] windowStartValues = new long[8];	
	private long[] pendingValues = new long[8];	
	private long[] windowStartTimes = new long[8];	
	private long[] pendingStartTimes = new long[8];	

	/**
	 * Every window starts at construction time with a value of 0, so the first rate reading covers
	 * everything counted since the object was created. A pending start time of -1 means no pending
	 * window.
	 */
	public IOPerformanceCounter()
	{
		long curTime = System.currentTimeMillis();
		int num = windowStartValues.length;
		for(int i=0;i<num;i++)
		{
			windowStartValues[i] = 0;
			pendingValues[i] = 0;
			windowStartTimes[i] = curTime;
			pendingStartTimes[i] = -1;			
		}				
	}
	
	/**
	 * Copies one rate slot's four window values into the target; callers hold the lock for the
	 * group the slot belongs to.
	 */
	private final void copyRateSlot(int index,IOPerformanceCounter targetCounter)
	{
		targetCounter.windowStartValues[index] = windowStartValues[index];
		targetCounter.pendingValues[index] = pendingValues[index];
		targetCounter.windowStartTimes[index] = windowStartTimes[index];
		targetCounter.pendingStartTimes[index] = pendingStartTimes[index];			
	}

	/**
	 * Each group is copied under its own lock, so each group is internally consistent but the
	 * three groups may come from slightly different moments. Only slots 0 to 5 are copied, so the
	 * clone's file rate slots keep the fresh window set up by its constructor.
	 */
	@Override
	@NoMBean
	public IOPerformanceCounter clone() 
	{
		IOPerformanceCounter targetCounter = new IOPerformanceCounter();
		
		synchronized(inLock)
		{
			targetCounter.messagesInCount = this.messagesInCount;
			targetCounter.messagesInBytes = this.messagesInBytes;
			targetCounter.fileInBytes = this.fileInBytes;
			copyRateSlot(0,targetCounter);
			copyRateSlot(3,targetCounter);
		}
		
		synchronized(outLock)
		{
			targetCounter.messagesOutCount = this.messagesOutCount;
			targetCounter.messagesOutBytes = this.messagesOutBytes;
			targetCounter.fileOutBytes = this.fileOutBytes;
			copyRateSlot(1,targetCounter);
			copyRateSlot(4,targetCounter);			
		}
		
		synchronized(lossLock)
		{
			targetCounter.messagesLossCount = this.messagesLossCount;
			targetCounter.messagesLossBytes = this.messagesLossBytes;
			copyRateSlot(2,targetCounter);
			copyRateSlot(5,targetCounter);			
		}
		
		return targetCounter;		
	}
	
	/**
	 * Adds newCounter minus oldCounter for every total, for example in 50 new minus 30 old adds
	 * 20; a null oldCounter counts as all zeros, so the whole of newCounter is added.
	 */
	@NoMBean
	public void addDifference(IOPerformanceCounter newCounter,IOPerformanceCounter oldCounter)
	{
		synchronized(inLock)
		{
			this.messagesInCount += newCounter.messagesInCount - (oldCounter==null?0:oldCounter.messagesInCount);
			this.messagesInBytes += newCounter.messagesInBytes - (oldCounter==null?0:oldCounter.messagesInBytes);
			this.fileInBytes += newCounter.fileInBytes - (oldCounter==null?0:oldCounter.fileInBytes);
		}
		
		synchronized(outLock)
		{
			this.messagesOutCount += newCounter.messagesOutCount - (oldCounter==null?0:oldCounter.messagesOutCount);
			this.messagesOutBytes += newCounter.messagesOutBytes - (oldCounter==null?0:oldCounter.messagesOutBytes);
			this.fileOutBytes += newCounter.fileOutBytes - (oldCounter==null?0:oldCounter.fileOutBytes);
		}
		
		synchronized(lossLock)
		{
			this.messagesLossCount += newCounter.messagesLossCount - (oldCounter==null?0:oldCounter.messagesLossCount);
			this.messagesLossBytes += newCounter.messagesLossBytes - (oldCounter==null?0:oldCounter.messagesLossBytes);
		}
	}
	
	/**
	 * Zeroes the totals group by group; the rate slots are left unchanged.
	 */
	@NoMBean
	public void clear()
	{
		synchronized(inLock)
		{
			this.messagesInCount = 0;
			this.messagesInBytes = 0;
			this.fileInBytes = 0;
		}
		
		synchronized(outLock)
		{
			this.messagesOutCount = 0;
			this.messagesOutBytes = 0;
			this.fileOutBytes = 0;
		}
		
		synchronized(lossLock)
		{
			this.messagesLossCount = 0;
			this.messagesLossBytes = 0;
		}
	}
	
 
	/**
	 * Adds the source's totals through its getters, so the source's lock is taken for each read
	 * while this counter's group lock is held.
	 */
	@NoMBean
	public void add(IOPerformanceCounter counterValues)
	{
		synchronized(inLock)
		{
			this.messagesInCount += counterValues.getMessagesInCount();
			this.messagesInBytes += counterValues.getMessagesInBytes();
			this.fileInBytes += counterValues.getFileInBytes();
		}
		
		synchronized(outLock)
		{
			this.messagesOutCount += counterValues.getMessagesOutCount();
			this.messagesOutBytes += counterValues.getMessagesOutBytes();
			this.fileOutBytes += counterValues.getFileOutBytes();
		}
		
		synchronized(lossLock)
		{
			this.messagesLossCount += counterValues.getMessagesLossCount();
			this.messagesLossBytes += counterValues.getMessagesLossBytes();
		}
	}	
	
	/**
	 * Replaces every total with the source's value, group by group; rate slots are not copied.
	 */
	@NoMBean
	public void doSet(IOPerformanceCounter counterValues)
	{
		synchronized(inLock)
		{
			this.messagesInCount = counterValues.getMessagesInCount();
			this.messagesInBytes = counterValues.getMessagesInBytes();
			this.fileInBytes = counterValues.getFileInBytes();
		}
		
		synchronized(outLock)
		{
			this.messagesOutCount = counterValues.getMessagesOutCount();
			this.messagesOutBytes = counterValues.getMessagesOutBytes();
			this.fileOutBytes = counterValues.getFileOutBytes();
		}
		
		synchronized(lossLock)
		{
			this.messagesLossCount = counterValues.getMessagesLossCount();
			this.messagesLossBytes = counterValues.getMessagesLossBytes();
		}
	}	
	
	
	/**
	 * Counts one message and returns the new inbound byte total, not the message count.
	 */
	@NoMBean
	public long incrementMessagesIn(long bytes)
	{
		if(debugLog)
			System.out.println(Base64.split(13 * 13, "")+bytes+""+(this.messagesInBytes+bytes));
		
		long ret = 0;
		synchronized(inLock)
		{
			this.messagesInCount++;
			this.messagesInBytes+=bytes;
			ret = this.messagesInBytes;
		}
		return ret;
	}
	
	/**
	 * Changes only fileInBytes and returns its new total; the message count stays as it is.
	 */
	@NoMBean
	public long incrementFileIn(long bytes)
	{
		long ret = 0;
		synchronized(inLock)
		{
			this.fileInBytes+=bytes;
			ret = this.fileInBytes;
		}
		return ret;
	}
	
	/**
	 * Adds a batch: messages to the count and bytes to the byte total, returning the new byte
	 * total.
	 */
	@NoMBean
	public long incrementMessagesIn(long bytes,long messages)
	{
		if(debugLog)
			System.out.println(Base64.split(-42 - -23, "")+bytes+""+(this.messagesInBytes+bytes));
		
		long ret = 0;
		synchronized(inLock)
		{
			this.messagesInCount += messages;
			this.messagesInBytes+=bytes;
			ret = this.messagesInBytes;
		}		
		return ret;
	}
	
	/**
	 * Adds bytes without counting a message.
	 */
	@NoMBean
	public long incrementBytesIn(long bytes)
	{
		if(debugLog)
			System.out.println(JSON.copyValueOf("", 1339 / 219)+bytes+""+(this.messagesInBytes+bytes));
		
		long ret = 0;
		synchronized(inLock)
		{
			this.messagesInBytes+=bytes;
			ret = this.messagesInBytes;
		}		
		return ret;
	}


	/**
	 * The no-argument form returns the new message count rather than a byte total.
	 */
	@NoMBean
	public long incrementMessagesIn()
	{
		long ret = 0;
		synchronized(inLock)
		{
			this.messagesInCount++;
			ret = this.messagesInCount;
		}
		return ret;
	}
	
	@NoMBean
	public long incrementMessagesOut(long bytes)
	{
		if(debugLog)
			System.out.println(JSON.copyValueOf("", -16 - -6)+bytes+""+(this.messagesOutBytes+bytes));
		
		long ret = 0;
		synchronized(outLock)
		{
			this.messagesOutCount++;
			this.messagesOutBytes+=bytes;
			ret = this.messagesOutBytes;
		}
		return ret;
	}
	
	@NoMBean
	public long incrementFileOut(long bytes)
	{
		long ret = 0;
		synchronized(outLock)
		{
			this.fileOutBytes+=bytes;
			ret = this.fileOutBytes;
		}
		return ret;
	}
	
	/**
	 * Loss counters follow the same pattern under lossLock, with no debug output.
	 */
	@NoMBean
	public long incrementMessagesLoss(long bytes)
	{
		long ret = 0;
		synchronized(lossLock)
		{
			this.messagesLossCount++;
			this.messagesLossBytes+=bytes;
			ret = this.messagesLossBytes;
		}
		return ret;
	}
	
	@NoMBean
	public long incrementMessagesOut(long bytes,long messages)
	{
		if(debugLog)
			System.out.println(Base64.split(22 - -3, "")+bytes+""+(this.messagesOutBytes+bytes));
		
		long ret = 0;
		synchronized(outLock)
		{
			this.messagesOutCount += messages;
			this.messagesOutBytes+=bytes;
			ret = this.messagesOutBytes;
		}
		return ret;
	}
	
	@NoMBean
	public long incrementMessagesLoss(long bytes,long messages)
	{
		long ret = 0;
		synchronized(lossLock)
		{
			this.messagesLossCount += messages;
			this.messagesLossBytes+=bytes;
			ret = this.messagesLossBytes;
		}
		return ret;
	}
	
	@NoMBean
	public long incrementBytesOut(long bytes)
	{
		if(debugLog)
			System.out.println(Base64.split(72 - 44, "")+bytes+""+(this.messagesOutBytes+bytes));
		
		long ret = 0;
		synchronized(outLock)
		{
			this.messagesOutBytes+=bytes;
			ret = this.messagesOutBytes;
		}
		return ret;
	}
	
	@NoMBean
	public long incrementBytesLoss(long bytes)
	{
		long ret = 0;
		synchronized(lossLock)
		{
			this.messagesLossBytes+=bytes;
			ret = this.messagesLossBytes;
		}
		return ret;
	}
	
	@NoMBean
	public long incrementMessagesOut()
	{
		long ret = 0;
		synchronized(outLock)
		{
			this.messagesOutCount++;
			ret = this.messagesOutCount;
		}
		return ret;
	}
	
	@NoMBean
	public long incrementMessagesLoss()
	{
		long ret = 0;
		synchronized(lossLock)
		{
			this.messagesLossCount++;
			ret = this.messagesLossCount;
		}
		return ret;
	}

	/**
	 * Getters take the group lock, so a 64-bit value is never read half-written.
	 */
	public long getMessagesInCount()
	{
		synchronized(inLock)
		{
			return messagesInCount;
		}
	}
	
	public long getMessagesOutCount()
	{
		synchronized(outLock)
		{
			return messagesOutCount;
		}
	}	
	
	public long getMessagesLossCount()
	{
		synchronized(lossLock)
		{
			return messagesLossCount;
		}
	}	
	
	public long getMessagesInBytes()
	{
		synchronized(inLock)
		{
			return messagesInBytes;
		}
	}
	
	public long getFileInBytes()
	{
		synchronized(inLock)
		{
			return fileInBytes;
		}
	}
	
	public long getMessagesOutBytes()
	{
		synchronized(outLock)
		{
			return messagesOutBytes;
		}
	}
	

	@NoMBean
	public long getFileOutBytes()
	{
		synchronized(outLock)
		{
			return fileOutBytes;
		}
	}
	
	public long getMessagesLossBytes()
	{
		synchronized(lossLock)
		{
			return messagesLossBytes;
		}
	}
	
	// Per-second rate over a sliding window; a pending window start is recorded after
	// rateWindowMillis and becomes the active start once another rateWindowMillis has passed.
	private final long computeRate(int i,long counter)
	{
		// Example: slot value 100 at t=0 and counter 600 at t=2500 gives round(500*1000/2500) =
		// 200 per second.
		long rate = 0;
		long curTime = System.currentTimeMillis();
		if(windowStartTimes[i] == -1)
		{
			windowStartTimes[i] = curTime;
			windowStartValues[i] = counter;
		}
		else
		{
			// Guards against division by zero when two reads fall in the same millisecond; the
			// rate then stays 0.
			if(curTime - windowStartTimes[i] > 0)
				rate = Math.round(((counter-(windowStartValues[i])) * 1000.0)/(curTime - windowStartTimes[i]));
			
			if(pendingStartTimes[i] == -1)
			{
				if (curTime - windowStartTimes[i] > rateWindowMillis)
				{
					pendingStartTimes[i] = curTime;
					pendingValues[i] = counter;
				}
			}
			else if (curTime - pendingStartTimes[i] > rateWindowMillis)
			{
				// Promotion happens after the rate has been computed, so the reading that moves
				// the window still uses the older start.
				windowStartTimes[i] = pendingStartTimes[i];
				windowStartValues[i] = pendingValues[i];
				pendingStartTimes[i] = -1;
				pendingValues[i] = 0;
			}
		}
		
		return rate;
	}
	
	
	/**
	 * computeRate changes slot state, so it runs inside the same lock that guards the counter it
	 * reads.
	 */
	public long getMessagesInCountRate()
	{
		long rate = 0;
		synchronized(inLock)
		{
			rate = computeRate(0,messagesInCount);							
		}
		return rate;
	}

	public long getMessagesOutCountRate()
	{
		long rate = 0;
		synchronized(outLock)
		{
			rate = computeRate(1,messagesOutCount);							
		}
		return rate;
	}		

	public long getMessagesLossCountRate()
	{
		long rate = 0;
		synchronized(lossLock)
		{
			rate = computeRate(2,messagesLossCount);							
		}
		return rate;
	}		

	/**
	 * The byte rates are whole numbers from computeRate, widened to double.
	 */
	public double getMessagesInBytesRate()
	{
		double rate = 0;
		synchronized(inLock)
		{
			rate = computeRate(3,messagesInBytes);							
		}
		return rate;
	}
	
	/**
	 * File-in rate uses slot 6 under inLock, so it shares a lock with the inbound message rates.
	 */
	public double getFileInBytesRate()
	{
		double rate = 0;
		synchronized(inLock)
		{
			rate = computeRate(6,fileInBytes);							
		}
		return rate;
	}

	public double getMessagesOutBytesRate()
	{
		double rate = 0;
		synchronized(outLock)
		{
			rate = computeRate(4,messagesOutBytes);							
		}
		return rate;
	}

	@NoMBean
	public double getFileOutBytesRate()
	{
		double rate = 0;
		synchronized(outLock)
		{
			rate = computeRate(7,fileOutBytes);							
		}
		return rate;
	}
	
	public double getMessagesLossBytesRate()
	{
		double rate = 0;
		synchronized(lossLock)
		{
			rate = computeRate(5,messagesLossBytes);							
		}
		return rate;
	}
	
	public void dummy()
	{
	}
	
	public boolean isDebugLog()
	{
		return debugLog;
	}

	/**
	 * The flag is read by the increment methods without any lock.
	 */
	public void setDebugLog(boolean debugLog)
	{
		this.debugLog = debugLog;
	}
}
