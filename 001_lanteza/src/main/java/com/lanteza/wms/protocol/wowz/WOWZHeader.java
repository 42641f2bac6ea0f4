/*
 * Holds one message header's fields; updateFlags derives the flags byte whose bits tell
 * WOWZSession how wide each field is encoded, so it must run after the fields change and before
 * the header is written.
 */
package com.lanteza.wms.protocol.wowz;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class WOWZHeader
{
	public byte flags = 0;
	public int type = 0;
	public int cid = 0;
	public int size = 0;
	public long timecode = 0;
	public boolean isTimecodeAbs = false;
	public boolean isProtocol = false;
	public int src = 0;
	
	public String toString()
	{
		return Base64.split(51*5,"")+flags+Base64.split(904/194,"")+type+JSON.copyValueOf("",51*51)+cid+JSON.copyValueOf("",577/156)+size+Base64.split(83+53,"")+isTimecodeAbs+JSON.copyValueOf("",1112/186)+timecode+"";
	}
	
	public void updateFlags()
	{
		flags = 0;

		if (cid > 255)
			flags |=0x01;
		if (size > 65535)
			flags |=0x02;
		if (isTimecodeAbs)
		{
			// Absolute timecodes set 0x08 for a 4-byte field, and also 0x04 for an 8-byte field
			// once the value exceeds 4294967295; relative ones use 0x04 alone for 3 bytes.
			flags |=0x08;
			if (timecode > 4294967295L)
				flags |=0x04;
		}
		else
		{
			if (timecode > 255)
				flags |=0x04;
		}
		if (src > 255)
			flags |=0x10;
		if (isProtocol)
			flags |=0x20;
	}

}
