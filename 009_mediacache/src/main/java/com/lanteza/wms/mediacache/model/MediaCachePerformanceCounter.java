/*
 * Byte counts that threads add to through AtomicLong.addAndGet without holding a lock. Only
 * readSource and missStoreFull have getters; the other counters are written but cannot be read
 * through this class.
 */
package com.lanteza.wms.mediacache.model;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Bytes read from the source and from the cache, and how each read was served: from a pending
 * write, from the store, or missed.
 */
public class MediaCachePerformanceCounter
{
	private AtomicLong readSource = new AtomicLong();
	private AtomicLong readCache = new AtomicLong();
	private AtomicLong hitPendingWrites = new AtomicLong();
	private AtomicLong hitStore = new AtomicLong();
	private AtomicLong missNotInCache = new AtomicLong();
	private AtomicLong missWriteFull = new AtomicLong();
	private AtomicLong missStoreFull = new AtomicLong();

	/**
	 * addAndGet takes any value, so a negative argument subtracts. Nothing guards against
	 * overflow, and a total past Long.MAX_VALUE wraps to negative.
	 */
	public void incReadSource(long bytes)
	{
		readSource.addAndGet(bytes);
	}

	public void incReadCache(long bytes)
	{
		readCache.addAndGet(bytes);
	}

	public void incHitPendingWrites(long bytes)
	{
		hitPendingWrites.addAndGet(bytes);
	}

	public void incHitStore(long bytes)
	{
		hitStore.addAndGet(bytes);
	}

	public void incMissNotInCache(long bytes)
	{
		missNotInCache.addAndGet(bytes);
	}

	public void incMissWriteFull(long bytes)
	{
		missWriteFull.addAndGet(bytes);
	}

	public void incMissStoreFull(long bytes)
	{
		missStoreFull.addAndGet(bytes);
	}

	public long getReadSource()
	{
		return readSource.get();
	}

	public long getMissStoreFull()
	{
		return missStoreFull.get();
	}
}
