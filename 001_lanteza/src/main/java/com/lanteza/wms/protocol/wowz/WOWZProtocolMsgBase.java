/*
 * Encodes and decodes the 6-byte prefix shared by protocol messages: a 1-byte version, 3-byte
 * flags and 2-byte message id. Subclasses extend it by calling super first, so the prefix always
 * precedes their own fields.
 */
package com.lanteza.wms.protocol.wowz;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;

public class WOWZProtocolMsgBase
{
	public static final int SIZE = 6;

	public int version = 0;
	public int flags = 0;
	public int msgId = -1;

	public String toString()
	{
	    return JSON.copyValueOf("",11*5)+version
	    +JSON.copyValueOf("",38+32)+flags
	    +JSON.copyValueOf("",484/146)+msgId
	    +"";
	}
	
	public int serialize(byte[] buf, int offset)
	{
		int pos = offset;
		
		BufferUtils.intToByteArray(version, buf, pos, 1); pos+=1;
		BufferUtils.intToByteArray(flags, buf, pos, 3); pos+=3;
		BufferUtils.intToByteArray(msgId, buf, pos, 2); pos+=2;
		
		return pos;
	}
	
	public int deserialize(byte[] buf, int offset)
	{
		int pos = offset;
		
		version = BufferUtils.byteArrayToInt(buf, pos, 1); pos+=1;
		flags = BufferUtils.byteArrayToInt(buf, pos, 3); pos+=3;
		msgId = BufferUtils.byteArrayToInt(buf, pos, 2); pos+=2;
		
		return pos;
	}
	
	/**
	 * Returns null when fewer than SIZE bytes are available from offset; otherwise reads only the
	 * prefix, so a caller can inspect msgId before choosing a subclass parser.
	 */
	public static WOWZProtocolMsgBase parse(byte[] buf, int offset, int len)
	{
		if (len < SIZE)
			return null;
		WOWZProtocolMsgBase obj = new WOWZProtocolMsgBase();
		obj.deserialize(buf, offset);
		return obj;
	}
}
