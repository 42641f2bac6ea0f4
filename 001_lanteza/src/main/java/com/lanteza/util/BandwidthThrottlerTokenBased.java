/*
 * A thread refills the shared token count under the object's lock, while callers take tokens
 * through getByteAllocation, which also measures throughput. Refills happen only after the thread
 * is started, and quit stops it.
 */
package com.lanteza.util;

/**
 * Token bucket throttler: every fillFrequency milliseconds the bucket gains rate bytes per second
 * worth of tokens, up to maxBucketSize (one second of rate when not set); each allocation takes
 * tokens out of the bucket.
 */
public class BandwidthThrottlerTokenBased extends Thread implements IBandwidthThrottler
{
	/**
	 * Bytes per second; 0 means the bucket never refills.
	 */
	private long rate = 0;
	private long maxBucketSize = 0;
	private int fillFrequency = 100;
	private long bucketSize = 0;
	private boolean running = true;

	/**
	 * -1 until the first allocation opens the measurement window.
	 */
	private long throughputStart = -1;
	private long throughputBytes = 0;
	private double throughput = 0;

	public void run()
	{
		long lastFill = System.currentTimeMillis();
		while (true)
		{
			synchronized (this)
			{
				if (!running)
					break;
				long now = System.currentTimeMillis();
				// Example: rate 8000 and 100 ms since lastFill give 800 tokens.
				long tokens = (rate * (now - lastFill)) / 1000;
				// lastFill moves only when tokens were added, so at low rates the elapsed time
				// keeps growing until it is worth at least one byte instead of being lost to
				// rounding.
				if (tokens > 0)
				{
					lastFill = now;
					long max = maxBucketSize > 0 ? maxBucketSize : rate;
					bucketSize = Math.min(max, bucketSize + tokens);
				}
				try
				{
					// wait releases the lock so allocations and quit can run, and quit's notifyAll
					// ends it early; Math.max stops a zero or negative frequency from becoming
					// wait(0), which waits forever.
					wait(Math.max(1, fillFrequency));
				}
				catch (InterruptedException e)
				{
					break;
				}
			}
		}
	}

	public synchronized long getByteAllocation(int count)
	{
		// Grants at most what the bucket holds; a negative count yields 0.
		long allocation = Math.min(count, bucketSize);
		if (allocation < 0)
			allocation = 0;
		bucketSize -= allocation;

		long now = System.currentTimeMillis();
		if (throughputStart < 0)
			throughputStart = now;
		throughputBytes += allocation;
		long elapsed = now - throughputStart;
		// Example: 5000 bytes over 1250 ms give 4000 bytes per second, then the window restarts.
		if (elapsed >= 1000)
		{
			throughput = (throughputBytes * 1000.0) / elapsed;
			throughputStart = now;
			throughputBytes = 0;
		}
		return allocation;
	}

	public synchronized void quit()
	{
		running = false;
		notifyAll();
	}

	public synchronized long getRate()
	{
		return rate;
	}

	public synchronized void setRate(long rate)
	{
		this.rate = rate;
	}

	public synchronized long getMaxBucketSize()
	{
		return maxBucketSize;
	}

	public synchronized void setMaxBucketSize(long maxBucketSize)
	{
		this.maxBucketSize = maxBucketSize;
	}

	public synchronized void setFillFrequency(int fillFrequency)
	{
		this.fillFrequency = fillFrequency;
	}

	public synchronized long getBucketSize()
	{
		return bucketSize;
	}

	public synchronized double getThroughput()
	{
		return throughput;
	}
}
