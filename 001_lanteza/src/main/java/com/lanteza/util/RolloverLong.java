package com.lanteza.util;

/**
 * Extends a counter of the given width (an RTP or MPEG-TS timestamp, say) to 64 bits
 * across its rollovers: each new value is taken as the nearest one to the last.
 */
public class RolloverLong
{
	private int bits = 32;
	private long mask = 0;
	private long half = 0;
	private long value = 0;
	private boolean isSet = false;

	public RolloverLong(int bits)
	{
		this.bits = bits;
		this.mask = (bits >= 64) ? -1L : ((1L << bits) - 1);
		this.half = (bits >= 64) ? Long.MAX_VALUE : (1L << (bits - 1));
	}

	public long get()
	{
		return value;
	}

	public void set(long newValue)
	{
		newValue &= mask;
		if (!isSet)
		{
			value = newValue;
			isSet = true;
			return;
		}
		long low = value & mask;
		long high = value - low;
		long diff = newValue - low;
		if (diff < -half)
			high += (1L << bits);
		else if (diff > half)
			high -= (1L << bits);
		value = high + newValue;
	}

	public void setAbs(long newValue)
	{
		value = newValue;
		isSet = true;
	}

	public void setHighBits(long highBits)
	{
		value = (highBits & ~mask) | (value & mask);
		isSet = true;
	}
}
