package com.lanteza.wms.transcoder.model;

// Takes the packets of one destination in timecode order from the packet sorter and publishes them.
public interface ITranscoderWorkerSorterSender
{
	public void addSorterPacket(TranscoderPacketSorterHolder pendingHolder);
}
