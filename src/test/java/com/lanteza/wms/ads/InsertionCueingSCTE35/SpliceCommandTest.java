/*
 * Feeds hand-built SCTE-35 command bodies to SpliceInsertCommand, SpliceScheduleCommand and
 * SpliceTimeSignalCommand and checks the decoded events. It also checks that each constructor
 * leaves the buffer just past the fields that the flags call for.
 */
package com.lanteza.wms.ads.InsertionCueingSCTE35;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;

import org.junit.Test;

public class SpliceCommandTest
{
	/**
	 * Narrows each int to a byte, so values above 0x7f can be written as plain literals.
	 */
	private static ByteBuffer bytes(int... values)
	{
		byte[] b = new byte[values.length];
		for (int i = 0; i < values.length; i++)
			b[i] = (byte)values[i];
		return ByteBuffer.wrap(b);
	}

	@Test
	public void readsSpliceInsertWithTimeAndBreakDuration()
	{
		ByteBuffer data = bytes(0x00, 0x00, 0x00, 0x2a, 0x7f, 0xef,
				0xff, 0x00, 0x00, 0x00, 0x05, // splice_time: pts 0x100000005
				0xfe, 0x00, 0x29, 0x32, 0xe0, // break_duration: auto return, 2700000
				0x00, 0x01, 0x02, 0x03);
		// The event id is 0x2a = 42. 0x7f has the cancel bit clear, and 0xef = 1110 1111 sets
		// out_of_network, program_splice and duration while leaving splice_immediate clear. The
		// last four bytes give unique_program_id 1, avail_num 2 and avails_expected 3.
		SpliceEvent event = new SpliceInsertCommand(data).event;

		assertEquals(42, event.spliceEventId);
		assertTrue(event.outOfNetwork);
		assertTrue(event.programSplice);
		assertFalse(event.spliceImmediate);
		assertEquals(0x100000005L, event.spliceTime.ptsTime);
		assertTrue(event.autoReturn);
		assertEquals(2700000L, event.breakDuration);
		assertEquals(1, event.uniqueProgramId);
		assertEquals(2, event.availNum);
		assertEquals(3, event.availsExpected);
		// Every byte is consumed, including the 33-bit pts and the break duration.
		assertFalse(data.hasRemaining());
	}

	@Test
	public void readsScheduledComponentSplices()
	{
		ByteBuffer data = bytes(0x01, // splice_count
				0x00, 0x00, 0x00, 0x07, 0x7f, 0x9f,
				0x02, // component_count
				0x01, 0x00, 0x00, 0x00, 0x10,
				0x02, 0x00, 0x00, 0x00, 0x20,
				0x00, 0x09, 0x01, 0x01);
		// The event id is 7, and 0x9f = 1001 1111 sets out_of_network but clears program_splice
		// and duration. Each of the two components is a tag followed by a 4-byte utc_splice_time,
		// and the trailer gives unique_program_id 9 and avails 1 of 1.
		SpliceScheduleCommand command = new SpliceScheduleCommand(data);
		SpliceEvent event = command.spliceEvents.get(0);

		assertFalse(event.programSplice);
		assertEquals(2, event.components.size());
		assertEquals(2, event.components.get(1).tag);
		assertEquals(0x20, event.components.get(1).utcSpliceTime);
		assertEquals(9, event.uniqueProgramId);
		assertFalse(data.hasRemaining());
	}

	@Test
	public void readsOnlyTheFieldsThatAreThere()
	{
		ByteBuffer cancelled = bytes(0x00, 0x00, 0x00, 0x01, 0xff, 0x55);
		// 0xff sets the cancel bit, so reading stops after the 4-byte id and this byte.
		SpliceEvent event = new SpliceInsertCommand(cancelled).event;
		assertTrue(event.cancel);
		// Position 5 leaves the trailing 0x55 unread.
		assertEquals(5, cancelled.position());

		// 0x7f has time_specified clear, so no pts follows and ptsTime keeps its INVALID value.
		SpliceTime time = new SpliceTimeSignalCommand(bytes(0x7f, 0x55)).time;
		assertFalse(time.timeSpecified);
		assertEquals(SpliceTime.INVALID, time.ptsTime);

		// 0xdf = 1101 1111 sets splice_immediate with no duration, so no splice_time is read. The
		// last four bytes give unique_program_id 1 and two zero avail fields.
		ByteBuffer immediate = bytes(0x00, 0x00, 0x00, 0x01, 0x7f, 0xdf, 0x00, 0x01, 0x00, 0x00);
		event = new SpliceInsertCommand(immediate).event;
		assertTrue(event.spliceImmediate);
		assertNull(event.spliceTime);
		assertFalse(immediate.hasRemaining());
	}
}
