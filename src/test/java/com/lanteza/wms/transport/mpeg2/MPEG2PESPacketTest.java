/*
 * Checks that MPEG2PESPacket.findPESHeaders finds start codes even where one follows three zero
 * bytes, keys each header by its stream id, and keeps them in the order found.
 */
package com.lanteza.wms.transport.mpeg2;

import static org.junit.Assert.assertEquals;

import com.lanteza.util.PacketFragment;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Map;

import org.junit.Test;

public class MPEG2PESPacketTest
{
	@Test
	public void findsAStartCodeAfterThreeZeroBytes()
	{
		byte[] bytes = {0, 0, 0, 1, (byte)0xE0, 0x11, 0x22, 0, 0, 1, (byte)0xC0, 0x33};
		MPEG2PESPacket packet = new MPEG2PESPacket();
		packet.addFragment(new PacketFragment(bytes));

		Map<Integer, ByteBuffer> headers = packet.findPESHeaders();

		assertEquals(Arrays.asList(0xE0, 0xC0), Arrays.asList(headers.keySet().toArray()));
		// The 0xE0 buffer spans indices 1 to 7: 00 00 01 E0 11 22. It ends where the next start
		// code begins.
		assertEquals(1, headers.get(0xE0).position());
		assertEquals(6, headers.get(0xE0).remaining());
	}
}
