package com.lanteza.wms.media.mp3.model.idtags;

/**
 * Synchsafe integers of ID3v2 tags: 7 bits a byte, the top bit always 0
 */
public class ID3V2Utils
{
	public static int byteArrayToIntSafeSync(byte[] buf, int off, int len)
	{
		int value = 0;
		for (int i = 0; i < len; i++)
			value = (value << 7) | (buf[off + i] & 0x7f);
		return value;
	}

	public static void intToByteArraySafeSync(int value, byte[] buf, int off, int len)
	{
		for (int i = len - 1; i >= 0; i--)
		{
			buf[off + i] = (byte)(value & 0x7f);
			value >>= 7;
		}
	}
}
