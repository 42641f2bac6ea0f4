/*
 * Encrypts and decrypts strings with the XXTEA block cipher (delta 0x9e3779b9, 6 + 52/n rounds
 * over 32-bit words). encrypt turns the text into bytes, packs them little-endian into ints, mixes
 * the words in place with a four-word key, and returns hex. decrypt runs the same steps backwards.
 * Both directions share the private converters below, so both must use the same charset and byte
 * order.
 */
package com.lanteza.wms.security.encryption;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.util.Arrays;

public class TEA
{
	public TEA()
	{
	}
	
	static public String encrypt(String strToEncrypt, String strKey)
	{
		int[] v = bytesToInts(stringToBytes(strToEncrypt));
		// Only the first 16 characters feed the key. Key words past the supplied bytes stay zero,
		// so with one byte per character a 5-character key gives one full word, one word holding a
		// single byte, and two zero words.
		int[] k = bytesToInts(stringToBytes(strKey.length() > 16 ? strKey.substring(0, 16) : strKey));
		int[] key = new int[4];
		for (int i =0; i < key.length; i++)
		{
			if (i < k.length)
				key[i] = k[i];
			else
				key[i] = 0;
		}
		
		int n = v.length;
		int z;
		int y;
		int delta = 0x9e3779b9;
		int mx;
		int e;
		int p;
		int sum;
		int q;

		if (n == 0)
			return "";
		// the block needs at least two words, pad with a zero word
		if (n == 1)
		{
			v = Arrays.copyOf(v, 2);
			n++;
		}
		z = v[n - 1];
		y = v[0];
		// Integer division already truncates, so floor changes nothing. Two words give 6 + 26 = 32
		// rounds; four words give 6 + 13 = 19.
		q = (int) Math.floor(6 + 52 / n);
		sum = 0;
		while (0 < q--)
		{
			sum += delta;
			e = (sum >>> 2) & 3;
			for (p = 0; p < n - 1; p++)
			{
				y = v[p + 1];
				mx = (z >>> 5 ^ y << 2) + (y >>> 3 ^ z << 4) ^ (sum ^ y) + (key[p & 3 ^ e] ^ z);
				z = v[p] += mx;
			}
			y = v[0];
			// After the inner loop p equals n - 1, and that index selects the key word for the
			// wrap-around step on the last word.
			mx = (z >>> 5 ^ y << 2) + (y >>> 3 ^ z << 4) ^ (sum ^ y) + (key[p & 3 ^ e] ^ z);
			z = v[n - 1] += mx;
		}

		return bytesToHex(intsToBytes(v));
	}
	
	static public String decrypt(String strToDecrypt, String strKey)
	{
		int[] v = bytesToInts(hexToBytes(strToDecrypt));
		int[] k = bytesToInts(stringToBytes(strKey.length() > 16 ? strKey.substring(0, 16) : strKey));
		int[] key = new int[4];
		for (int i =0; i < key.length; i++)
		{
			if (i < k.length)
				key[i] = k[i];
			else
				key[i] = 0;
		}
		
		int n = v.length;
		int z;
		int y;
		int mx;
		int e;
		int p;
		int sum;
		int q;
		int delta = 0x9e3779b9;
	
		if (n == 0)
			return "";
	
		z = v[n - 1];
		y = v[0];
		q = (int) Math.floor(6 + 52 / n);
		// sum starts at q times delta, with 32-bit wrap-around, and drops by delta each round. The
		// loop therefore ends after exactly q rounds, replaying the encrypt sums in reverse.
		sum = q * delta;
		while (sum != 0)
		{
			e = (sum >>> 2) & 3;
			for (p = n - 1; p > 0; p--)
			{
				z = v[p - 1];
				mx = (z >>> 5 ^ y << 2) + (y >>> 3 ^ z << 4) ^ (sum ^ y) + (key[p & 3 ^ e] ^ z);
				y = v[p] -= mx;
			}
			z = v[n - 1];
			mx = (z >>> 5 ^ y << 2) + (y >>> 3 ^ z << 4) ^ (sum ^ y) + (key[p & 3 ^ e] ^ z);
			y = v[0] -= mx;
			sum -= delta;
		}
		
		return bytesToString(intsToBytes(v));
	}
	
	/**
	 * Packs bytes little-endian, four to a word, and zero-fills a short final word, so bytes 01 02
	 * 03 become 0x00030201. The first byte of each word always exists because the array length is
	 * rounded up.
	 */
	static private int[] bytesToInts(byte[] b)
	{
	    int[] r = new int[(int)Math.ceil(b.length/4.0)];
	    for(int i=0;i<r.length;i++)
	    {
	        r[i] = 0;
	        if((i<<2)+3<b.length)r[i] |= b[(i<<2)+3] & 0x000000FF;
	        r[i] = r[i] << 8;
	        if((i<<2)+2<b.length)r[i] |= b[(i<<2)+2] & 0x000000FF;
	        r[i] = r[i] << 8;
	        if((i<<2)+1<b.length)r[i] |= b[(i<<2)+1] & 0x000000FF;
	        r[i] = r[i] << 8;
	        r[i] |= b[i<<2] & 0x000000FF;
	    }
	    return r;
	}
	
	static private byte[] intsToBytes(int[] i)
	{
	    byte[] r = new byte[i.length<<2];
	    for(int x=0;x<i.length;x++)
	    {
	        r[(x<<2)+0] = (byte)(i[x] & 0x000000FF);
	        r[(x<<2)+1] = (byte)((i[x] >> 8) & 0x000000FF);
	        r[(x<<2)+2] = (byte)((i[x] >> 16) & 0x000000FF);
	        r[(x<<2)+3] = (byte)((i[x] >> 24) & 0x000000FF);
	    }
	    return r;
	}
	
	static private String bytesToHex(byte[] s)
	{
	    int i;
	    String r = "";
	    for(i=0;i<s.length;i++)
	    {
	        String c = Integer.toHexString(s[i] & 0x000000FF);
	        if(c.length()<2)r+="0";
	        r += c;
	    }
	    return r;
	}
	
	/**
	 * Reads two hex digits per byte. A trailing odd character is dropped, and a non-hex pair makes
	 * Integer.parseInt throw out of decrypt.
	 */
	static private byte[] hexToBytes(String s)
	{
		int i;
		byte[] b = new byte[s.length()/2];
		for(i=0;i<s.length()/2;i++)
		{
			b[i] = (byte)(Integer.parseInt(s.substring((i<<1),(i<<1)+2),16)&0x000000FF);
		}
		return b;
	}
	
	/**
	 * trim strips the NUL bytes that pad the last word, but it also strips any characters up to
	 * U+0020 at either end of the original text. Returns null if decoding fails.
	 */
	static private String bytesToString(byte[] b)
	{
		String s = null;
		try
		{
			s = new String(b, JSON.copyValueOf("", 120+109));
			s = s.trim();
		}
		catch(Exception e)
		{
		}
		return s;
	}
	
	static private byte[] stringToBytes(String s)
	{
		try
		{
			return s.getBytes(Base64.split(31*59, ""));
		}
		catch(Exception e)
		{
			return null;
		}
	}
}
