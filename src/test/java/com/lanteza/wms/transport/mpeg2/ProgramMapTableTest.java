/*
 * Parses one PMT section built by hand and checks that a stuffing byte inside the program info
 * adds no descriptor entry. It also checks that the CUEI registration descriptor before it and the
 * H.264 stream after it are both still read.
 */
package com.lanteza.wms.transport.mpeg2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class ProgramMapTableTest
{
	@Test
	public void skipsAProgramDescriptorThatCannotBeDecoded() throws Exception
	{
		// program info: a CUEI registration descriptor and one stuffing byte; one H.264 stream on PID 0x101
		byte[] pmt = {0x02, (byte)0xB0, 25, 0x00, 0x01, (byte)0xC1, 0x00, 0x00, (byte)0xE1, 0x00, (byte)0xF0, 7,
				0x05, 4, 'C', 'U', 'E', 'I', (byte)0xFF,
				0x1B, (byte)0xE1, 0x01, (byte)0xF0, 0x00,
				0, 0, 0, 0};
		MPEG2Section section = new MPEG2Section();
		section.write(pmt);
		Map<Integer, MPEG2Section> sections = new HashMap<Integer, MPEG2Section>();
		// ProgramMapTable takes its sections from a map, keyed here by section number 0.
		sections.put(0, section);

		ProgramMapTable table = new ProgramMapTable(sections);

		assertEquals(0x43554549, ((RegistrationDescriptor)table.programDescriptors.get(5).get(0)).formatIdentifier);
		// Only tag 5 is present, so the trailing 0xFF byte gave no entry.
		assertEquals(1, table.programDescriptors.size());
		assertTrue(table.streams.get(0x101).isVideoStreamType());
	}
}
