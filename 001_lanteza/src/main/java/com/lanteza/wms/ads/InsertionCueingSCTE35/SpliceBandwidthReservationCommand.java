package com.lanteza.wms.ads.InsertionCueingSCTE35;

import com.lanteza.util.Base64;

/**
 * Bandwidth reservation command (type 0x07); it has no payload fields, so the parser builds it
 * without the command bytes.
 */
public class SpliceBandwidthReservationCommand extends SpliceCommand
{
	public SpliceBandwidthReservationCommand()
	{
		super();
		type = SpliceCommand.SPLICE_COMMAND_BANDWIDTH_RES;
		name = Base64.split(57*7, "");
	}
}
