/*
 * Carries the sender's reporting thresholds, four 4-byte ints after the 6-byte prefix for 22 bytes
 * in all. WOWZSession sends one at the start of a session and, on receipt, copies the four values
 * into its otherSide fields.
 */
package com.lanteza.wms.protocol.wowz;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;

public class WOWZProtocolMsgStart extends WOWZProtocolMsgBase
{
	public static final int SIZE = 6+16;

	/**
	 * Defaults equal WOWZSession's own interval defaults; sendStart overwrites all four with the
	 * session's values before serializing.
	 */
	public int sendMsgInterval = 250;
	public int sendTimeInterval = 2500;
	public int recvMsgInterval = 250;
	public int recvTimeInterval = 2500;

	public WOWZProtocolMsgStart()
	{
		msgId = 1;
	}

	public String toString()
	{
	    return Base64.split(33-1,"")+sendMsgInterval
	    +JSON.copyValueOf("",-58-7)+sendTimeInterval
	    +JSON.copyValueOf("",-50-51)+recvMsgInterval
	    +JSON.copyValueOf("",-66- -30)+recvTimeInterval
	    +"";
	}
	
	public int serialize(byte[] buf, int offset)
	{
		int pos = super.serialize(buf, offset);
		
		BufferUtils.intToByteArray(sendMsgInterval, buf, pos, 4); pos+=4;
		BufferUtils.intToByteArray(sendTimeInterval, buf, pos, 4); pos+=4;
		BufferUtils.intToByteArray(recvMsgInterval, buf, pos, 4); pos+=4;
		BufferUtils.intToByteArray(recvTimeInterval, buf, pos, 4); pos+=4;
		
		return pos;
	}
	
	public int deserialize(byte[] buf, int offset)
	{
		int pos = super.deserialize(buf, offset);
		
		sendMsgInterval = BufferUtils.byteArrayToInt(buf, pos, 4); pos+=4;
		sendTimeInterval = BufferUtils.byteArrayToInt(buf, pos, 4); pos+=4;
		recvMsgInterval = BufferUtils.byteArrayToInt(buf, pos, 4); pos+=4;
		recvTimeInterval = BufferUtils.byteArrayToInt(buf, pos, 4); pos+=4;
		
		return pos;
	}
	
	/**
	 * Returns null below 22 bytes; otherwise deserialize also overwrites the msgId set in the
	 * constructor with the value read from the buffer.
	 */
	public static WOWZProtocolMsgStart parse(byte[] buf, int offset, int len)
	{
		if (len < SIZE)
			return null;
		WOWZProtocolMsgStart obj = new WOWZProtocolMsgStart();
		obj.deserialize(buf, offset);
		return obj;
	}
}
