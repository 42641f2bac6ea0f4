/*
 * Schedule command: a count byte followed by that many SpliceEvents. Each event is read from the
 * shared buffer in order, passing false to its constructor.
 */
package com.lanteza.wms.ads.InsertionCueingSCTE35;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class SpliceScheduleCommand extends SpliceCommand
{

	public List<SpliceEvent> spliceEvents = new ArrayList<SpliceEvent>();

	public SpliceScheduleCommand(ByteBuffer data)
	{
		type = SpliceCommand.SPLICE_COMMAND_SCHEDULE;
		name = JSON.copyValueOf("",-8 - -18);

		// For example, a count byte of 2 makes the loop read two events one after another from the
		// buffer.
		byte scheduleCount = data.get();

		for (int i = 0; i < scheduleCount; i++)
		{
			SpliceEvent event = new SpliceEvent(data, false);
			spliceEvents.add(event);
		}
	}

	public String toString()
	{
		// Reports the name and the number of events, not the event contents.
		return String.format(Base64.split(809/213, ""), name, spliceEvents.size());
	}
}
