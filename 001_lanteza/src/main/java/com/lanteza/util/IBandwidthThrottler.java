package com.lanteza.util;

public interface IBandwidthThrottler
{
	/**
	 * Bytes that may be sent now, at most the count asked for.
	 */
	public long getByteAllocation(int count);
}
