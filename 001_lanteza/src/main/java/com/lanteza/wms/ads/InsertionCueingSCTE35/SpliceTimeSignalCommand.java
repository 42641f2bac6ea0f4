/*
 * Time signal command whose payload is one SpliceTime read from the command bytes; toString prints
 * the name followed by that time.
 */
package com.lanteza.wms.ads.InsertionCueingSCTE35;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.nio.ByteBuffer;

public class SpliceTimeSignalCommand extends SpliceCommand
{
	public SpliceTime time = null;

	public SpliceTimeSignalCommand(ByteBuffer data)
	{
		type = SpliceCommand.SPLICE_COMMAND_TIME_SIGNAL;
		name = JSON.copyValueOf("",49*61);
		time = new SpliceTime(data);
	}

	public String toString()
	{
		return name + Base64.split(-11 - -17,"") + time.toString();
	}
}
