package com.lanteza.wms.stream.live;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.amf.AMFPacket;

import java.util.List;

import org.junit.Test;

public class LiveReceiverPacketSorterTest
{
	private static AMFPacket packet(int type, long timecode)
	{
		AMFPacket packet = new AMFPacket(type, 1, 0);
		packet.setAbsTimecode(timecode);
		return packet;
	}

	@Test
	public void releasesHeldPacketsInTimecodeOrder()
	{
		LiveReceiverPacketSorter sorter = new LiveReceiverPacketSorter();
		sorter.addVideo(packet(9, 200), 1000);
		sorter.addAudio(packet(8, 100), 1010);
		sorter.addData(packet(18, 150), 1020);

		assertEquals(0, sorter.getPackets(1100, 500).size());

		List<AMFPacket> sorted = sorter.getPackets(1600, 500);
		assertEquals(3, sorted.size());
		assertEquals(100, sorted.get(0).getAbsTimecode());
		assertEquals(150, sorted.get(1).getAbsTimecode());
		assertEquals(200, sorted.get(2).getAbsTimecode());
		assertEquals(0, sorter.getPackets(5000, 500).size());
	}

	@Test
	public void anEarlierPacketNotYetDueHoldsBackTheLaterOnes()
	{
		LiveReceiverPacketSorter sorter = new LiveReceiverPacketSorter();
		sorter.addPacket(packet(9, 300), 1000);
		sorter.addPacket(packet(8, 250), 1400);

		assertEquals(0, sorter.getPackets(1500, 500).size());

		List<AMFPacket> sorted = sorter.getPackets(1900, 500);
		assertEquals(2, sorted.size());
		assertEquals(250, sorted.get(0).getAbsTimecode());
		assertEquals(300, sorted.get(1).getAbsTimecode());
	}
}
