/*
 * Parses one SCTE-35 splice event from the buffer's current position and leaves the position just
 * past it, so a caller can read several in a row. Times and durations absent from the data keep
 * INVALID, and toString prints only the parts present.
 */
package com.lanteza.wms.ads.InsertionCueingSCTE35;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class SpliceEvent
{
	public static final long INVALID = -1;

	public static class Component
	{
		public int tag = -1;
		public SpliceTime spliceTime = null;
		public long utcSpliceTime = INVALID;
	}

	public boolean insert = false;
	public long spliceEventId = INVALID;
	public boolean cancel = false;
	public boolean outOfNetwork = false;
	public boolean programSplice = false;
	public boolean durationFlag = false;
	public boolean spliceImmediate = false;
	public SpliceTime spliceTime = null;
	public long utcSpliceTime = INVALID;
	public List<Component> components = new ArrayList<Component>();
	public boolean autoReturn = false;
	public long breakDuration = INVALID;
	public int uniqueProgramId = -1;
	public int availNum = -1;
	public int availsExpected = -1;

	/**
	 * Reads the event of a splice_insert() (insert true) or of a splice_schedule() loop (insert false), SCTE-35
	 */
	public SpliceEvent(ByteBuffer data, boolean insert)
	{
		this.insert = insert;
		// Unsigned 32-bit id, kept in a long.
		spliceEventId = data.getInt() & 0xffffffffL;
		cancel = (data.get() & 0x80) != 0;
		// A cancelled event carries only the id and this byte, 5 bytes in all.
		if (cancel)
			return;

		int flags = data.get() & 0xff;
		outOfNetwork = (flags & 0x80) != 0;
		programSplice = (flags & 0x40) != 0;
		durationFlag = (flags & 0x20) != 0;
		// splice_immediate exists only in splice_insert, so bit 0x10 is ignored for schedules.
		spliceImmediate = insert && (flags & 0x10) != 0;

		if (programSplice)
		{
			// Schedules carry a 32-bit UTC time; inserts carry a splice_time unless immediate, and
			// then no time bytes follow.
			if (!insert)
				utcSpliceTime = data.getInt() & 0xffffffffL;
			else if (!spliceImmediate)
				spliceTime = new SpliceTime(data);
		}
		else
		{
			// Component mode: a count byte, then for each component a tag byte and the same choice
			// of time.
			int count = data.get() & 0xff;
			for (int i = 0; i < count; i++)
			{
				Component component = new Component();
				component.tag = data.get() & 0xff;
				if (!insert)
					component.utcSpliceTime = data.getInt() & 0xffffffffL;
				else if (!spliceImmediate)
					component.spliceTime = new SpliceTime(data);
				components.add(component);
			}
		}

		if (durationFlag)
		{
			int first = data.get() & 0xff;
			autoReturn = (first & 0x80) != 0;
			// break_duration is 33 bits, with bit 0 of the first byte as bit 32: first 0x81 with
			// int 0 gives autoReturn true and duration 4294967296.
			breakDuration = ((long)(first & 0x01) << 32) | (data.getInt() & 0xffffffffL);
		}

		// These trailing fields are read for every uncancelled event, in both modes.
		uniqueProgramId = data.getShort() & 0xffff;
		availNum = data.get() & 0xff;
		availsExpected = data.get() & 0xff;
	}

	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("id:" + spliceEventId);
		// A cancelled event prints only its id.
		if (cancel)
			return sb.append(" cancel").toString();
		sb.append(" outOfNetwork:" + outOfNetwork + " programSplice:" + programSplice + " immediate:" + spliceImmediate);
		if (spliceTime != null)
			sb.append(" " + spliceTime.toString());
		if (utcSpliceTime != INVALID)
			sb.append(" utc:" + utcSpliceTime);
		if (!programSplice)
			sb.append(" components:" + components.size());
		if (durationFlag)
			sb.append(" autoReturn:" + autoReturn + " duration:" + breakDuration);
		sb.append(" programId:" + uniqueProgramId + " avail:" + availNum + "/" + availsExpected);
		return sb.toString();
	}
}
