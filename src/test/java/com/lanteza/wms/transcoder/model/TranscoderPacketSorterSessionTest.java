package com.lanteza.wms.transcoder.model;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class TranscoderPacketSorterSessionTest
{
	private static TranscoderPacketSorterHolder packet(int type, long timecode, long systime)
	{
		TranscoderPacketSorterHolder holder = new TranscoderPacketSorterHolder(null, type, timecode, null);
		holder.systime = systime;
		return holder;
	}

	private static List<Long> timecodes(List<TranscoderPacketSorterHolder> holders)
	{
		List<Long> list = new ArrayList<Long>();
		for (TranscoderPacketSorterHolder holder : holders)
			list.add(holder.packetTimecode);
		return list;
	}

	@Test
	public void packetsOfADestinationLeaveInTimecodeOrder()
	{
		TranscoderPacketSorterSession sorter = new TranscoderPacketSorterSession(null);
		sorter.setBufferSize(1000);
		sorter.addVideoSubmitTimecode(100);
		sorter.addAudioSubmitTimecode(100);
		sorter.addVideoPacket("d", packet(9, 40, 0));
		sorter.addAudioPacket("d", packet(8, 20, 0));
		sorter.addVideoPacket("d", packet(9, 80, 0));
		sorter.addAudioPacket("d", packet(8, 60, 0));
		sorter.addAudioPacket("d", packet(8, 100, 0));

		// video has come out up to 80 of the 100 submitted: 100 waits for it
		assertEquals("[20, 40, 60, 80]", timecodes(sorter.flush(10)).toString());
		sorter.addVideoPacket("d", packet(9, 100, 0));
		assertEquals("[100, 100]", timecodes(sorter.flush(20)).toString());
	}

	@Test
	public void aTrackHoldsBackOnlyWhatItCanStillComeInBelow()
	{
		TranscoderPacketSorterSession sorter = new TranscoderPacketSorterSession(null);
		sorter.setBufferSize(1000);
		sorter.addAudioSubmitTimecode(50);
		sorter.addVideoSubmitTimecode(200);
		sorter.addAudioPacket("d", packet(8, 50, 0));
		sorter.addVideoPacket("d", packet(9, 100, 0));
		sorter.addVideoPacket("d", packet(9, 200, 0));
		// no audio was submitted past 50, so no audio can come in below the video packets
		assertEquals("[50, 100, 200]", timecodes(sorter.flush(10)).toString());

		// a destination that never had audio doesn't wait for it; another destination's packets don't count
		sorter.addAudioSubmitTimecode(400);
		sorter.addVideoPacket("e", packet(9, 300, 0));
		sorter.addAudioPacket("f", packet(8, 400, 0));
		assertEquals(2, sorter.flush(20).size());
	}

	@Test
	public void aHeldBackPacketLeavesAfterBufferSize()
	{
		TranscoderPacketSorterSession sorter = new TranscoderPacketSorterSession(null);
		sorter.setBufferSize(500);
		sorter.addAudioSubmitTimecode(300);
		sorter.addVideoSubmitTimecode(300);
		sorter.addAudioPacket("d", packet(8, 100, 0));
		sorter.addVideoPacket("d", packet(9, 100, 0));
		sorter.addVideoPacket("d", packet(9, 300, 1000));
		assertEquals("[100, 100]", timecodes(sorter.flush(1100)).toString());
		assertEquals(0, sorter.flush(1499).size());
		assertEquals("[300]", timecodes(sorter.flush(1500)).toString());
	}

	@Test
	public void shutdownDropsWhatWaits()
	{
		TranscoderPacketSorterSession sorter = new TranscoderPacketSorterSession(null);
		sorter.addVideoPacket("d", packet(9, 100, 0));
		sorter.shutdown();
		assertEquals(0, sorter.flush(Long.MAX_VALUE).size());
	}
}
