/*
 * Holds one CEA-608 byte pair with its field, and exposes the pair with each byte's parity bit
 * masked off (0x7f per byte), plus the caption channel taken from bit 3 of the high byte.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.util.Base64;

public class CEA608Command
{
	public short field = 0;
	public short command = 0;
	
	public CEA608Command(short field, short command)
	{
		this.field = field;
		this.command = command;
	}
	
	public short getField()
	{
		return field;
	}

	public byte getHighByteNoParity()
	{
		return (byte)((command & 0x7f00) >> 8);
	}

	public byte getLowByteNoParity()
	{
		return (byte)(command & 0x007f);
	}
	
	public short getCommandNoParity()
	{
		return (short)(command & 0x7f7f);
	}

	public short getCCChannel()
	{
		return (short)((getHighByteNoParity() & 0x0008) >> 3);
	}
	

	/**
	 * The channel bit gives 0 or 1, and field 1 adds 2, so field 0 yields 0–1 and field 1 yields
	 * 2–3. For example, high byte 0x1C in field 1 has bit 0x08 set and yields 1 + 2 = 3.
	 */
	public short getCCService()
	{
		short chnl = (short)((getHighByteNoParity() & 0x0008) >> 3);
		if (field == 1)
			chnl += 2;
		return chnl;
	}
	
	@Override
	public String toString()
	{
		// The field is printed one-based.
		return String.format(Base64.split(86 + 25, ""), field + 1, command);
	}
}
