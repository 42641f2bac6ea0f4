/*
 * Encodes and decodes AMF3 U29 integers, and reads strings that are either inline UTF-8 or
 * references into the context's string table.
 */
package com.lanteza.wms.amf;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * AMF3 variable length integers (U29) and strings (UTF-8-vr).
 */
public class AMF3Utils
{
	public static int deserializeInt(ByteBuffer buf)
	{
		int value = 0;
		for (int i = 0; i < 3; i++)
		{
			int b = buf.get() & 0xff;
			value = (value << 7) | (b & 0x7f);
			if ((b & 0x80) == 0)
				return value;
		}
		// The fourth byte supplies all 8 bits; shorter forms end at a byte with bit 7 clear, so
		// 0x81 0x00 decodes to 128.
		return (value << 8) | (buf.get() & 0xff);
	}

	/**
	 * Signed value of a U29 that holds an AMF3 integer (29 bit two's complement).
	 */
	public static int deserializeSignedInt(ByteBuffer buf)
	{
		int value = deserializeInt(buf);
		// Shifting up 3 and back sign-extends bit 28, so 0x1fffffff becomes -1.
		return (value << 3) >> 3;
	}

	public static void serializeInt(DataOutputStream dos, int value) throws IOException
	{
		// Negative values wrap to 29 bits, so -1 becomes four 0xff bytes; 200 is written as 0x81
		// 0x48.
		value &= 0x1fffffff;
		if (value < 0x80)
			dos.write(value);
		else if (value < 0x4000)
		{
			dos.write(((value >> 7) & 0x7f) | 0x80);
			dos.write(value & 0x7f);
		}
		else if (value < 0x200000)
		{
			dos.write(((value >> 14) & 0x7f) | 0x80);
			dos.write(((value >> 7) & 0x7f) | 0x80);
			dos.write(value & 0x7f);
		}
		else
		{
			dos.write(((value >> 22) & 0x7f) | 0x80);
			dos.write(((value >> 15) & 0x7f) | 0x80);
			dos.write(((value >> 8) & 0x7f) | 0x80);
			dos.write(value & 0xff);
		}
	}

	public static void serializeZeroLengthString(DataOutputStream dos) throws IOException
	{
		dos.write(0x01);
	}

	public static String deserializeString(ByteBuffer buf, AMFDataContextDeserialize c)
	{
		int header = deserializeInt(buf);
		// A low bit of 0 means a reference: header>>1 indexes strings already read, and a missing
		// entry gives an empty string.
		if ((header & 0x01) == 0)
		{
			String str = c.getString(header >> 1);
			return str == null ? "" : str;
		}
		int len = header >> 1;
		// Empty strings return before addString, so they take no table index.
		if (len == 0)
			return "";
		byte[] bytes = new byte[len];
		buf.get(bytes);
		String str = new String(bytes, StandardCharsets.UTF_8);
		c.addString(str);
		return str;
	}
}
