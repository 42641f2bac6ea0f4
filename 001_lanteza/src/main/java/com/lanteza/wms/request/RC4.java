/*
 * RC4 keystream: setKey must run before encrypt, and i, j and s carry over between encrypt calls,
 * so a buffer done in several pieces gets the same result as one call.
 */
package com.lanteza.wms.request;

/**
 * RC4 stream cipher.
 */
public class RC4 implements IRTMPEncrypt
{
	private int[] s = new int[256];
	private int i = 0;
	private int j = 0;

	public void setKey(byte[] key, int offset, int len)
	{
		for (int k = 0; k < 256; k++)
			s[k] = k;
		int jj = 0;
		for (int k = 0; k < 256; k++)
		{
			// len must be at least 1, since the key index takes k % len.
			jj = (jj + s[k] + (key[offset + (k % len)] & 0xff)) & 0xff;
			int t = s[k];
			s[k] = s[jj];
			s[jj] = t;
		}
		i = 0;
		j = 0;
	}

	public void encrypt(byte[] buf, int offset, int len)
	{
		for (int k = offset; k < offset + len; k++)
		{
			i = (i + 1) & 0xff;
			j = (j + s[i]) & 0xff;
			int t = s[i];
			s[i] = s[j];
			s[j] = t;
			buf[k] ^= (byte)s[(s[i] + s[j]) & 0xff];
		}
	}
}
