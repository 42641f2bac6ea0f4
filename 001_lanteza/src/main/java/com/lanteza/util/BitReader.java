/*
 * getBit is the primitive every other read builds on, with bitPos as an absolute bit index into
 * buf; peekInt restores the position afterwards, and remaining and count measure against end and
 * start.
 */
package com.lanteza.util;

/**
 * Reads bit fields, most significant bit first, from a byte array.
 */
public class BitReader implements IBitReader
{
	protected byte[] buf = null;
	protected int start = 0;
	protected int end = 0;
	protected long bitPos = 0;

	public BitReader(byte[] buf)
	{
		this(buf, 0, buf.length);
	}

	public BitReader(byte[] buf, int len)
	{
		this(buf, 0, len);
	}

	public BitReader(byte[] buf, int off, int len)
	{
		this.buf = buf;
		this.start = off;
		this.end = off + len;
		// The position starts at off*8 because bitPos counts from index 0 of the array, not from
		// off.
		this.bitPos = (long)off * 8;
	}

	public int getBit()
	{
		// The byte index is bitPos/8, and within a byte the low three bits of bitPos count from
		// the top bit, e.g. bitPos 10 reads mask 0x20 of byte 1.
		int b = (buf[(int)(bitPos >> 3)] >> (7 - (int)(bitPos & 7))) & 0x01;
		bitPos++;
		return b;
	}

	public long getLong(int bits)
	{
		long value = 0;
		for (int i = 0; i < bits; i++)
			value = (value << 1) | getBit();
		return value;
	}

	public int getInt(int bits)
	{
		return (int)getLong(bits);
	}

	public int getIntSigned(int bits)
	{
		long value = getLong(bits);
		// Two's complement: 4 bits 1110, read as 14, become 14-16 = -2.
		if (bits > 0 && ((value >> (bits - 1)) & 0x01) != 0)
			value -= (1L << bits);
		return (int)value;
	}

	public int peekInt(int bits)
	{
		long pos = bitPos;
		int value = getInt(bits);
		bitPos = pos;
		return value;
	}

	public int readExpGolomb()
	{
		int leadingZeros = 0;
		// Counts zeros up to and including the first 1, then reads that many suffix bits, e.g.
		// 00101 gives 2 zeros and suffix 01, so (4-1)+1 = 4.
		while (remaining() > 0 && getBit() == 0)
			leadingZeros++;
		if (leadingZeros == 0)
			return 0;
		return (int)((1L << leadingZeros) - 1 + getLong(leadingZeros));
	}

	public int readExpGolombSigned()
	{
		int codeNum = readExpGolomb();
		// Maps codes 1, 2, 3, 4 to 1, -1, 2, -2.
		return ((codeNum & 0x01) != 0) ? (codeNum + 1) / 2 : -(codeNum / 2);
	}

	public void skip()
	{
		bitPos++;
	}

	public void skip(int bits)
	{
		bitPos += bits;
	}

	public int remaining()
	{
		// Bits left before end; negative once reads pass end.
		return (int)(((long)end * 8) - bitPos);
	}

	public int count()
	{
		return (int)(bitPos - ((long)start * 8));
	}
}
