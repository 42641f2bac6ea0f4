package com.lanteza.wms.amf;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * One RTMP message (audio 8, video 9, data 18/15, ...) of a stream: its payload, filled
 * piece by piece up to its size, and its relative and absolute timecodes.
 */
public class AMFPacket implements Cloneable
{
	private int type = 0;
	private int src = 0;
	private int size = 0;
	private byte[] data = null;
	private int filled = 0;
	private long timecode = 0;
	private long absTimecode = 0;
	private long seq = 0;
	private Map<String, IAMFPacketExtraData> extraData = null;

	public AMFPacket()
	{
	}

	public AMFPacket(int type, int src, int size)
	{
		this.type = type;
		this.src = src;
		this.size = size;
		this.data = new byte[size];
	}

	public AMFPacket clone()
	{
		AMFPacket packet = new AMFPacket();
		packet.type = type;
		packet.src = src;
		packet.size = size;
		packet.data = data;
		packet.filled = filled;
		packet.timecode = timecode;
		packet.absTimecode = absTimecode;
		packet.seq = seq;
		packet.extraData = extraDataClone(extraData);
		return packet;
	}

	/**
	 * Copy of the packet; with copyData it has a payload of its own, else it shares this one's.
	 */
	public AMFPacket clone(boolean copyData)
	{
		AMFPacket packet = clone();
		byte[] payload = getData();
		if (copyData && payload != null)
			packet.setDataBuffer(Arrays.copyOf(payload, getSize()));
		return packet;
	}

	public int getSize()
	{
		return size;
	}

	public void setSize(int size)
	{
		if (data == null || data.length < size)
			data = (data == null) ? new byte[size] : Arrays.copyOf(data, size);
		this.size = size;
		if (filled > size)
			filled = size;
	}

	/**
	 * Cuts the payload to its first n bytes (in a new array, so that clones sharing the payload keep theirs).
	 */
	public void truncatePacket(int n)
	{
		if (n >= size)
			return;
		data = Arrays.copyOf(data, n);
		size = n;
		if (filled > n)
			filled = n;
	}

	/**
	 * Bytes still to come before the payload is complete.
	 */
	public int getMissing()
	{
		return size - filled;
	}

	/**
	 * Appends len bytes of buf from start to the payload; returns the count taken (never past the size).
	 */
	public int addData(byte[] buf, int start, int len)
	{
		return addDataEx(buf, start, filled, len);
	}

	/**
	 * Puts len bytes of buf from start at offset dest of the payload; returns the count taken.
	 */
	public int addDataEx(byte[] buf, int start, int dest, int len)
	{
		if (data == null)
			return 0;
		int count = Math.max(0, Math.min(len, size - dest));
		System.arraycopy(buf, start, data, dest, count);
		if (dest + count > filled)
			filled = dest + count;
		return count;
	}

	public byte[] getData()
	{
		return data;
	}

	public ByteBuffer getDataBuffer()
	{
		return data == null ? null : ByteBuffer.wrap(data, 0, size);
	}

	public void setDataBuffer(ByteBuffer buf)
	{
		byte[] payload = new byte[buf.remaining()];
		buf.duplicate().get(payload);
		setDataBuffer(payload);
	}

	public void setDataBuffer(byte[] payload)
	{
		data = payload;
		size = payload == null ? 0 : payload.length;
		filled = size;
	}

	public int getFirstByte()
	{
		return (data != null && size > 0) ? (data[0] & 0xff) : 0;
	}

	public int getSecondByte()
	{
		return (data != null && size > 1) ? (data[1] & 0xff) : 0;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public int getSrc()
	{
		return src;
	}

	public void setSrc(int src)
	{
		this.src = src;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public void setTimecodes(long timecode, long absTimecode)
	{
		this.timecode = timecode;
		this.absTimecode = absTimecode;
	}

	public long getAbsTimecode()
	{
		return absTimecode;
	}

	public void setAbsTimecode(long absTimecode)
	{
		this.absTimecode = absTimecode;
	}

	public long getSeq()
	{
		return seq;
	}

	public void setSeq(long seq)
	{
		this.seq = seq;
	}

	public boolean isAudio()
	{
		return type == 8;
	}

	public boolean isVideo()
	{
		return type == 9;
	}

	public boolean isExtraData()
	{
		return extraData != null && !extraData.isEmpty();
	}

	public void putAllExtraData(Map<String, IAMFPacketExtraData> newExtraData)
	{
		if (newExtraData == null)
			return;
		if (extraData == null)
			extraData = new HashMap<String, IAMFPacketExtraData>();
		extraData.putAll(newExtraData);
	}

	/**
	 * Copy of the packet's extra data, or null when it has none.
	 */
	public Map extraDataClone()
	{
		return extraDataClone(extraData);
	}

	public static Map<String, IAMFPacketExtraData> extraDataClone(Map<String, IAMFPacketExtraData> extraData)
	{
		return extraData == null ? null : new HashMap<String, IAMFPacketExtraData>(extraData);
	}

	/**
	 * The packet as bytes: type, src, size, timecode, absolute timecode and sequence, then the payload.
	 */
	public byte[] serializePacket()
	{
		try
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream(size + 33);
			DataOutputStream dos = new DataOutputStream(bytes);
			dos.writeByte(type);
			dos.writeInt(src);
			dos.writeInt(size);
			dos.writeLong(timecode);
			dos.writeLong(absTimecode);
			dos.writeLong(seq);
			if (size > 0)
				dos.write(data, 0, size);
			return bytes.toByteArray();
		}
		catch (IOException e)
		{
			return null;
		}
	}

	public static AMFPacket deserializePacket(byte[] bytes)
	{
		ByteBuffer buf = ByteBuffer.wrap(bytes);
		AMFPacket packet = new AMFPacket(buf.get() & 0xff, buf.getInt(), buf.getInt());
		packet.timecode = buf.getLong();
		packet.absTimecode = buf.getLong();
		packet.seq = buf.getLong();
		buf.get(packet.data, 0, packet.size);
		packet.filled = packet.size;
		return packet;
	}

	public String toString()
	{
		return "AMFPacket[type:" + type + " src:" + src + " size:" + size + " seq:" + seq + " absTimecode:" + absTimecode + " timecode:" + timecode + "]";
	}
}
