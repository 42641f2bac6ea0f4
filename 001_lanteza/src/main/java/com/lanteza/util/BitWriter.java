package com.lanteza.util;

/**
 * Writes bit fields, most significant bit first, into a byte array.
 */
public class BitWriter
{
	private byte[] buf = null;
	private int bitPos = 0;

	public BitWriter(byte[] buf)
	{
		this.buf = buf;
	}

	public void putInt(int bits, int value)
	{
		for (int i = bits - 1; i >= 0; i--)
		{
			int index = bitPos >> 3;
			int shift = 7 - (bitPos & 7);
			if (((value >> i) & 0x01) != 0)
				buf[index] |= (byte)(1 << shift);
			else
				buf[index] &= (byte)~(1 << shift);
			bitPos++;
		}
	}
}
