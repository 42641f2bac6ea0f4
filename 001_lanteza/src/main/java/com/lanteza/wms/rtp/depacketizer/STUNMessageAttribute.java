package com.lanteza.wms.rtp.depacketizer;

/**
 * One attribute of a STUN message (RFC 5389, 15): type, length, value padded to a multiple of 4 bytes.
 */
public class STUNMessageAttribute
{
	private int type = 0;
	private byte[] value = null;

	public STUNMessageAttribute(int type)
	{
		this(type, null);
	}

	public STUNMessageAttribute(int type, byte[] value)
	{
		this.type = type;
		this.value = value == null ? new byte[0] : value;
	}

	public int getType()
	{
		return type;
	}

	public byte[] getValue()
	{
		return value;
	}

	// serialized size: 4 byte header and the padded value
	public int getLength()
	{
		return 4 + ((value.length + 3) & ~3);
	}

	// writes the attribute at off, returns the offset after it
	public int serialize(byte[] buf, int off)
	{
		buf[off] = (byte)(type >> 8);
		buf[off + 1] = (byte)type;
		buf[off + 2] = (byte)(value.length >> 8);
		buf[off + 3] = (byte)value.length;
		System.arraycopy(value, 0, buf, off + 4, value.length);
		int end = off + getLength();
		for (int i = off + 4 + value.length; i < end; i++)
			buf[i] = 0;
		return end;
	}
}
