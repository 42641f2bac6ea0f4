/*
 * The cache holds unread bits left-aligned in a long: peekInt reads its top bits, skip shifts them
 * out, and fill appends whole bytes below the bits already cached.
 */
package com.lanteza.util;

/**
 * Bit reader that keeps up to 57 bits of the input in a cache word, for reading many small fields.
 */
public class BitReaderFast implements IBitReader
{
	private byte[] buf = null;
	private int pos = 0;
	private int end = 0;
	private long cache = 0;
	private int cacheBits = 0;
	private long bitsLeft = 0;

	public BitReaderFast(byte[] buf, int off, int len)
	{
		this.buf = buf;
		this.pos = off;
		this.end = off + len;
		this.bitsLeft = (long)len * 8;
	}

	private void fill(int bits)
	{
		// Stops at 56 so the next byte always fits below; past end it feeds zero bytes, so reads
		// beyond the data return 0 bits.
		while (cacheBits < bits && cacheBits <= 56)
		{
			int b = (pos < end) ? (buf[pos] & 0xff) : 0;
			pos++;
			cache |= ((long)b) << (56 - cacheBits);
			cacheBits += 8;
		}
	}

	public int peekInt(int bits)
	{
		if (bits == 0)
			return 0;
		fill(bits);
		// The unsigned shift takes the top bits, e.g. a cache starting 0xA0 read with 3 bits gives
		// 5.
		return (int)(cache >>> (64 - bits));
	}

	public int getInt(int bits)
	{
		int value = peekInt(bits);
		skip(bits);
		return value;
	}

	public void skip(int bits)
	{
		// bitsLeft drops by the full count at once; the loop then refills up to 32 bits at a time
		// and shifts them out.
		bitsLeft -= bits;
		while (bits > 0)
		{
			fill(Math.min(bits, 32));
			int n = Math.min(bits, cacheBits);
			cache = (n == 64) ? 0 : (cache << n);
			cacheBits -= n;
			bits -= n;
		}
	}

	public int remaining()
	{
		return (int)bitsLeft;
	}
}
