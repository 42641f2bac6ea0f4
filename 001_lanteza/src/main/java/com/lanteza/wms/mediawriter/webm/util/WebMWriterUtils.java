/*
 * Writes EBML elements into a WebMWriterOutputStream, each as id, variable length size, then data.
 * A master element opened with pushGroupStart gets an 8 byte size placeholder that popGroupStart
 * overwrites by seeking back, so pushes and pops must nest and each push needs its pop before the
 * buffer is read.
 */
package com.lanteza.wms.mediawriter.webm.util;

import com.lanteza.wms.mediawriter.webm.WebMWriterGroupItem;
import com.lanteza.wms.mediawriter.webm.WebMWriterOutputStream;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

public class WebMWriterUtils
{
	public static final int GROUPSIZE_LENGTH = 8;

	private static final SecureRandom random = new SecureRandom();

	// an element id is written as is: its leading bits already mark its length
	public static void writeId(WebMWriterOutputStream out, long id)
	{
		int len = 1;
		// Length is the count of bytes up to the highest nonzero one, capped at 4: 0x1A45DFA3
		// gives 4, 0xA3 gives 1.
		while (len < 4 && (id >>> (8 * len)) != 0)
			len++;
		writeLong(out, id, len);
	}

	// a size as an EBML variable length integer of the fewest bytes; 2^56-1 comes out as the unknown size
	public static void writeSize(WebMWriterOutputStream out, long size)
	{
		int len = 1;
		// A size equal to the all ones value of len*7 bits moves to the next length: 126 fits one
		// byte as 0xFE, but 127 takes two, 0x40 0x7F.
		while (len < 8 && size >= (1L << (7 * len)) - 1)
			len++;
		writeSize(out, size, len);
	}

	public static void writeSize(WebMWriterOutputStream out, long size, int len)
	{
		// The marker bit sits just above the 7*len value bits; with len 8 the first byte is 0x01.
		writeLong(out, size | (1L << (7 * len)), len);
	}

	private static void writeLong(WebMWriterOutputStream out, long value, int len)
	{
		// High byte first, only the low len bytes; higher bits are dropped.
		for (int i = len - 1; i >= 0; i--)
			out.write((int) (value >>> (8 * i)));
	}

	public static WebMWriterGroupItem pushGroupStart(WebMWriterOutputStream out, long id)
	{
		writeId(out, id);
		int sizePosition = out.getPosition();
		// Eight bytes, so any real size fits when the placeholder is patched later.
		writeSize(out, 0, GROUPSIZE_LENGTH);
		return new WebMWriterGroupItem(id, sizePosition, out.getPosition());
	}

	public static void popGroupStart(WebMWriterOutputStream out, WebMWriterGroupItem group)
	{
		int end = out.getPosition();
		out.setPosition(group.sizePosition);
		// Size counts the bytes written since the placeholder: children ending 40 bytes after
		// dataPosition give 40; the position then returns to end so writing carries on.
		writeSize(out, end - group.dataPosition, GROUPSIZE_LENGTH);
		out.setPosition(end);
	}

	public static void writeGroupStart(WebMWriterOutputStream out, long id, long size)
	{
		writeId(out, id);
		writeSize(out, size);
	}

	public static void writeUnsignedInt(WebMWriterOutputStream out, long id, int value)
	{
		// Masking keeps a negative int as its 4 byte unsigned value instead of 8 bytes.
		writeUnsignedLong(out, id, value & 0xFFFFFFFFL);
	}

	public static void writeUnsignedLong(WebMWriterOutputStream out, long id, long value)
	{
		int len = 1;
		// At least one byte, so 0 is written as a single zero byte.
		while (len < 8 && (value >>> (8 * len)) != 0)
			len++;
		writeId(out, id);
		writeSize(out, len);
		writeLong(out, value, len);
	}

	public static void writeDouble(WebMWriterOutputStream out, long id, double value)
	{
		writeId(out, id);
		writeSize(out, 8);
		writeLong(out, Double.doubleToLongBits(value), 8);
	}

	public static void writeString(WebMWriterOutputStream out, long id, String value)
	{
		// The size written is the UTF-8 byte count, not the character count.
		writeBytes(out, id, value.getBytes(StandardCharsets.UTF_8));
	}

	public static void writeBytes(WebMWriterOutputStream out, long id, byte[] value)
	{
		writeId(out, id);
		writeSize(out, value.length);
		out.write(value, 0, value.length);
	}

	public static byte[] generateUUID()
	{
		// 8 random bytes from SecureRandom.
		return generateUUID(8);
	}

	public static byte[] generateUUID(int len)
	{
		byte[] uuid = new byte[len];
		random.nextBytes(uuid);
		return uuid;
	}
}
