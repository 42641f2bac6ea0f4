/*
 * Null command (type 0); it has no payload, and toString returns only its name.
 */
package com.lanteza.wms.ads.InsertionCueingSCTE35;

import com.lanteza.util.Base64;

public class SpliceNullCommand extends SpliceCommand
{
	public SpliceNullCommand()
	{
		type = SpliceCommand.SPLICE_COMMAND_NULL;
		name = Base64.split(21+120, "");
	}

	public String toString()
	{
		return name;
	}
}
