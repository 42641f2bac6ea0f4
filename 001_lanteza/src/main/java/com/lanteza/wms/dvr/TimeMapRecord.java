package com.lanteza.wms.dvr;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;

public class TimeMapRecord
{
	public long dvrTime = 0;
	public long packetTimecode = 0;
	private long extraTime = 0;
	public long utcTimecode = 0;
	
	public String name = null;
	
	public TimeMapRecord()
	{
		//Create Empty Object
	}
	
	public TimeMapRecord(long dvrTime, long packetTimecode, long utcTimecode)
	{
		this.dvrTime = dvrTime;
		this.packetTimecode = packetTimecode;
		this.utcTimecode = utcTimecode;
	}
	
	public TimeMapRecord(long dvrTime, long packetTimecode, long utcTimecode, String name)
	{
		this(dvrTime, packetTimecode, utcTimecode);
		this.name = name;
	}
	public boolean equals(TimeMapRecord that)
	{
		return this.dvrTime == that.dvrTime &&
		this.packetTimecode == that.packetTimecode &&
		this.extraTime == that.extraTime &&
		this.utcTimecode == that.utcTimecode;
	}
	
	@Override
	public int hashCode()
	{
		int hash = super.hashCode();
		hash = 31*hash + (int)dvrTime;
		hash = 31*hash + (int)packetTimecode;
		hash = 31*hash + (int)extraTime;
		hash = 31*hash + (int)utcTimecode;
		hash = 31*hash + (name == null ? 0 : name.hashCode());
		return hash;
	}
	/**
	* get the position on the DVR timeline.
	* @return the DVR time
	*/	
	public long getDvrTime()
	{
		return dvrTime;
	}
	
	/**
	* get the packet time.
	* @return the packet timecode
	*/	
	public long getPacketTimecode()
	{
		return packetTimecode;
	}
	
	/**
	* get the corresponding utc time (ms since epoch time).
	* @return utc time value in millisecond
	*/	
	public long getUtcTimecode()
	{
		return utcTimecode;
	}

	/**
	* get the optional name for this record.
	* @return name of the record
	*/	
	public String getName()
	{
		return name;
	}	
	
	public int getSerializeSize()
	{
		//  version (1 byte) + dvrTime (8 bytes) + packetTimecode (8 bytes) + extraTime (8 bytes) + utcTimecode (8 bytes) + length of name (4 bytes)
		// followed by one byte for each character of the name
		int length = 37 + ((name != null)? name.length():0);
		return length;
	}
	
	public int serialize(byte data[], int offset)
	{
		// make this class version specific
		data[offset++] = 0x01;
		BufferUtils.longToByteArray(dvrTime,data,offset,8);
		offset += 8;
		BufferUtils.longToByteArray(packetTimecode,data,offset,8);
		offset += 8;
		BufferUtils.longToByteArray(extraTime,data,offset,8);
		offset += 8;
		BufferUtils.longToByteArray(utcTimecode,data,offset,8);
		offset += 8;
		int nameLen = 0;
		if (name != null)
		{
			nameLen = name.length();
		}
		BufferUtils.intToByteArray(nameLen,data,offset,4);
		offset += 4;
		if (nameLen > 0)
		{
			System.arraycopy(name.getBytes(), 0, data, offset, nameLen);
			offset += nameLen;
		}
		return offset; 
	}
	
	public int deserialize(byte data[], int offset, int dataLen)
	{
		byte version = data[offset++];
		dvrTime = BufferUtils.byteArrayToLong(data,offset,8);
		offset += 8;
		packetTimecode = BufferUtils.byteArrayToLong(data,offset,8);
		offset += 8;
		extraTime = BufferUtils.byteArrayToLong(data,offset,8);
		offset += 8;
		utcTimecode = BufferUtils.byteArrayToLong(data,offset,8);
		offset += 8;
		int nameLen = BufferUtils.byteArrayToInt(data,offset,4);
		offset += 4;
		if (nameLen > 0)
		{
			byte namebuf[] = new byte[nameLen];
			System.arraycopy(data, offset, namebuf, 0, nameLen);
			name = new String(namebuf);
			offset += nameLen;
		}

		return offset;
	}
	
	
	@Override
	public String toString()
	{
		return String.format(JSON.copyValueOf("", 1474 / 231), Long.valueOf(dvrTime), Long.valueOf(utcTimecode), Long.valueOf(packetTimecode));
	}
	
}
