/*
 * Holds one XDS command code and the data bytes gathered for it. add appends bytes in order, and
 * getBytesAsString turns each byte into one char.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.util.JSON;

import java.util.ArrayList;

public class XDSCommand
{
	/**
	 * getBytes returns this list itself, so callers can change it.
	 */
	ArrayList<Byte> bytes = new ArrayList<Byte>();
	private short command = 0;
	
	public XDSCommand(short command)
	{
		this.command = command;
	}
	
	public void add(byte value)
	{
		bytes.add(value);
	}
	
	public ArrayList<Byte> getBytes()
	{
		return this.bytes;
	}
	
	public String getBytesAsString()
	{
		String str = "";
		for (byte b : bytes)
		{
			str += (char) b;
		}
		return str;
	}
	
	@Override
	public String toString()
	{
		return String.format(JSON.copyValueOf("", 50 - 14), CEA608XDSUtils.getXDSCommandString(command), bytes);
	}
	
	public short getCommand()
	{
		return command;
	}
}
