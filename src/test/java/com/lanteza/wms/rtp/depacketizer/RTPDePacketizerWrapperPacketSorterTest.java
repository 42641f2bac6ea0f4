/*
 * Wraps a stub depacketizer in RTPDePacketizerWrapperPacketSorter, feeds it packets 1 to 3 and
 * makes the stub throw on packet 2. The sorter must hand each packet over exactly once, in order,
 * and keep going after the failure.
 */
package com.lanteza.wms.rtp.depacketizer;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class RTPDePacketizerWrapperPacketSorterTest
{
	/**
	 * Only the four bytes the stub reads: version 2 in byte 0 and the low sequence byte in byte 3.
	 */
	static byte[] rtp(int seq)
	{
		return new byte[] {(byte)0x80, 0, 0, (byte)seq};
	}

	@Test
	public void aPacketTheDepacketizerFailsOnIsHandedOverOnce() throws Exception
	{
		// Synchronized because the stub may be called on a thread other than the test's.
		final List<Integer> handled = Collections.synchronizedList(new ArrayList<Integer>());
		RTPDePacketizerWrapperPacketSorter sorter = new RTPDePacketizerWrapperPacketSorter();
		sorter.setDePacketizer(new RTPDePacketizerScreenCodec() {
			public void handleRTPPacket(SocketAddress address, RTPTrack track, byte[] buffer, int offset, int length)
			{
				handled.add((int)buffer[3]);
				if (buffer[3] == 2)
					throw new IllegalStateException("bad packet");
			}
		});
		RTPTrack track = new RTPTrack("trackID=1");
		sorter.handleRTPPacket(null, track, rtp(1), 0, 4);
		sorter.handleRTPPacket(null, track, rtp(2), 0, 4);
		// Waits before packet 3 so that 1 and 2 are passed on before it arrives.
		Thread.sleep(700);
		sorter.handleRTPPacket(null, track, rtp(3), 0, 4);
		// Polls for packet 3 for up to 2 s (40 × 50 ms) instead of one fixed wait.
		for (int i = 0; i < 40 && !handled.contains(3); i++)
			Thread.sleep(50);
		sorter.shutdown(track);
		// Packet 2 appears once, so its exception led to no retry, and packet 3 still followed it.
		assertEquals(Arrays.asList(1, 2, 3), new ArrayList<Integer>(handled));
	}
}
