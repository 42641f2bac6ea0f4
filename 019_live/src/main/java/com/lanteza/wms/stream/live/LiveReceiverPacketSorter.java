package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFPacket;

import java.util.ArrayList;
import java.util.List;

// puts the packets of a live stream back in timecode order: each packet waits until it has been
// held for the sort time, and leaves only after every packet with an earlier timecode
public class LiveReceiverPacketSorter
{
	class SortHolder
	{
		AMFPacket packet = null;
		long arrivalTime = 0;

		SortHolder(AMFPacket packet, long arrivalTime)
		{
			this.packet = packet;
			this.arrivalTime = arrivalTime;
		}
	}

	private List<SortHolder> sortedPackets = new ArrayList<SortHolder>();

	public void addPacket(AMFPacket packet, long arrivalTime)
	{
		long timecode = packet.getAbsTimecode();
		synchronized(sortedPackets)
		{
			int index = sortedPackets.size();
			while (index > 0 && sortedPackets.get(index - 1).packet.getAbsTimecode() > timecode)
				index--;
			sortedPackets.add(index, new SortHolder(packet, arrivalTime));
		}
	}

	public void addAudio(AMFPacket packet, long arrivalTime)
	{
		addPacket(packet, arrivalTime);
	}

	public void addVideo(AMFPacket packet, long arrivalTime)
	{
		addPacket(packet, arrivalTime);
	}

	public void addData(AMFPacket packet, long arrivalTime)
	{
		addPacket(packet, arrivalTime);
	}

	// the packets, in timecode order, that have waited sortTime by currentTime
	@SuppressWarnings("unchecked")
	public <T extends AMFPacket> List<T> getPackets(long currentTime, long sortTime)
	{
		List<T> ready = new ArrayList<T>();
		synchronized(sortedPackets)
		{
			while (sortedPackets.size() > 0 && currentTime - sortedPackets.get(0).arrivalTime >= sortTime)
				ready.add((T)sortedPackets.remove(0).packet);
		}
		return ready;
	}
}
