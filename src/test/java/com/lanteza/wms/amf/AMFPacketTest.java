/*
 * Checks how AMFPacket fills its payload from chunks, how clones share or separate their data, and
 * that serializePacket and deserializePacket keep the header fields and payload.
 */
package com.lanteza.wms.amf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import org.junit.Test;

public class AMFPacketTest
{
	@Test
	public void fillsPayloadAcrossChunks()
	{
		AMFPacket packet = new AMFPacket(9, 1, 5);
		// addData returns the number of bytes it took, 3 of the 5 needed here.
		assertEquals(3, packet.addData(new byte[] {1, 2, 3}, 0, 3));
		assertEquals(2, packet.getMissing());
		// never past the size
		assertEquals(2, packet.addData(new byte[] {4, 5, 6}, 0, 3));
		assertEquals(0, packet.getMissing());
		assertArrayEquals(new byte[] {1, 2, 3, 4, 5}, packet.getData());
	}

	@Test
	public void truncatingACloneLeavesTheOriginal()
	{
		AMFPacket packet = new AMFPacket(9, 1, 4);
		packet.addData(new byte[] {0x17, 1, 0, 0}, 0, 4);
		AMFPacket clone = packet.clone();
		// Truncating the clone must leave the original's size and data at 4.
		clone.truncatePacket(2);
		assertEquals(2, clone.getSize());
		assertEquals(4, packet.getSize());
		assertEquals(4, packet.getData().length);
		// clone(true) gives the copy a payload array of its own.
		assertNotSame(packet.getData(), packet.clone(true).getData());
	}

	@Test
	public void serializedPacketReadsBack()
	{
		AMFPacket packet = new AMFPacket(8, 3, 2);
		packet.addData(new byte[] {(byte)0xaf, 1}, 0, 2);
		// The first argument comes back as getTimecode and the second as getAbsTimecode.
		packet.setTimecodes(20, 1000);
		packet.setSeq(7);
		AMFPacket copy = AMFPacket.deserializePacket(packet.serializePacket());
		assertEquals(8, copy.getType());
		assertEquals(3, copy.getSrc());
		assertEquals(1000, copy.getAbsTimecode());
		assertEquals(20, copy.getTimecode());
		assertEquals(7, copy.getSeq());
		assertArrayEquals(packet.getData(), copy.getData());
	}
}
