/*
 * Extends the shared prefix with a statistics report, a 1-byte direction followed by four 8-byte
 * counters, for 6+1+32 = 39 bytes. That length matches SIZE and the buffer WOWZSession allocates
 * when it sends one of these reports.
 */
package com.lanteza.wms.protocol.wowz;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;

public class WOWZProtocolMsgInfo extends WOWZProtocolMsgBase
{
	public static final int SIZE = 6+33;
	
	public int direction = 1;				// 1=send, 2=recv
	public long index = 0;					// running index of info messages
	public long time = -1;					// time the message was created
	public long bytes = 0;					// total amount of data
	public long count = 0;					// total number of messages

	public WOWZProtocolMsgInfo()
	{
		// msgId 2 is the value WOWZSession.parseProtocolMsg routes to this class.
		msgId = 2;
	}
	
	public String toString()
	{
	    return JSON.copyValueOf("",9*15)+direction
	    +JSON.copyValueOf("",15+13)+index
	    +Base64.split(26+99,"")+time
	    +JSON.copyValueOf("",53*17)+bytes+Base64.split(59*25,"")+count;
	}

	
	public int serialize(byte[] buf, int offset)
	{
		// Fields follow the prefix in a fixed order that deserialize must read back identically;
		// the returned position is offset+39.
		int pos = super.serialize(buf, offset);
		
		BufferUtils.intToByteArray(direction, buf, pos, 1); pos+=1;
		BufferUtils.longToByteArray(index, buf, pos, 8); pos+=8;
		BufferUtils.longToByteArray(time, buf, pos, 8); pos+=8;
		BufferUtils.longToByteArray(bytes, buf, pos, 8); pos+=8;
		BufferUtils.longToByteArray(count, buf, pos, 8); pos+=8;
		
		return pos;
	}
	
	public int deserialize(byte[] buf, int offset)
	{
		int pos = super.deserialize(buf, offset);
		
		direction = BufferUtils.byteArrayToInt(buf, pos, 1); pos+=1;
		index = BufferUtils.byteArrayToLong(buf, pos, 8); pos+=8;
		time = BufferUtils.byteArrayToLong(buf, pos, 8); pos+=8;
		bytes = BufferUtils.byteArrayToLong(buf, pos, 8); pos+=8;
		count = BufferUtils.byteArrayToLong(buf, pos, 8); pos+=8;
		
		return pos;
	}
	
	/**
	 * Null when len is under 39; the prefix's msgId is read but not checked here, so the caller
	 * must already know the message type.
	 */
	public static WOWZProtocolMsgInfo parse(byte[] buf, int offset, int len)
	{
		if (len < SIZE)
			return null;
		WOWZProtocolMsgInfo obj = new WOWZProtocolMsgInfo();
		obj.deserialize(buf, offset);
		return obj;
	}
}
