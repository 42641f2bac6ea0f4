/*
 * Wraps a given descriptor loop in a minimal splice_info_section, passes it through MPEG2Section
 * into SpliceInformationTable, and checks how spliceDescriptors groups descriptors by tag.
 */
package com.lanteza.wms.ads.InsertionCueingSCTE35;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.transport.mpeg2.MPEG2Section;

import org.junit.Test;

public class SpliceInformationTableTest
{
	// a splice_null table carrying the given descriptor loop
	private static SpliceInformationTable table(int... descriptors) throws Exception
	{
		// The bytes are table id 0xfc, a length to fill in later, zeroed protocol, encryption,
		// pts_adjustment and cw_index, tier 0xfff with a command length of 0, command type 0, and
		// a loop length whose high byte is 0. So the loop must stay under 256 bytes.
		int[] head = {0xfc, 0x30, 0, 0, 0, 0, 0, 0, 0, 0, 0xff, 0xf0, 0x00, 0x00, 0, descriptors.length};
		// Four extra zero bytes take the place of the CRC at the end.
		byte[] b = new byte[head.length + descriptors.length + 4];
		for (int i = 0; i < head.length; i++)
			b[i] = (byte)head[i];
		for (int i = 0; i < descriptors.length; i++)
			b[head.length + i] = (byte)descriptors[i];
		// section_length counts the bytes after the first three; for 20 descriptor bytes the array
		// is 40 long, so it is 37.
		b[2] = (byte)(b.length - 3);
		MPEG2Section section = new MPEG2Section();
		section.write(b);
		return new SpliceInformationTable(section);
	}

	@Test
	public void keepsEveryDescriptorOfATag() throws Exception
	{
		// Two descriptors share tag 0, each 8 bytes long: the CUEI identifier and four more bytes.
		SpliceInformationTable sit = table(0x00, 0x08, 'C', 'U', 'E', 'I', 0, 0, 0, 1,
				0x00, 0x08, 'C', 'U', 'E', 'I', 0, 0, 0, 2);

		assertEquals(2, sit.spliceDescriptors.get(0).size());
		// Index 7 is the last body byte of the second descriptor, so data holds the body after the
		// tag and length bytes, and list order follows the input.
		assertEquals(2, sit.spliceDescriptors.get(0).get(1).data[7]);
	}

	@Test
	public void readsASegmentationDescriptorWhole() throws Exception
	{
		SpliceInformationTable sit = table(0x02, 0x09, 'C', 'U', 'E', 'I', 0, 0, 0, 1, 0xff,
				0x00, 0x08, 'C', 'U', 'E', 'I', 0, 0, 0, 2);

		assertEquals(1, sit.spliceDescriptors.get(0).size());
		// The tag 2 descriptor keeps all 9 body bytes, the trailing 0xff included.
		assertEquals(9, sit.spliceDescriptors.get(2).get(0).data.length);
		assertEquals(2, sit.spliceDescriptors.keySet().size());
	}
}
