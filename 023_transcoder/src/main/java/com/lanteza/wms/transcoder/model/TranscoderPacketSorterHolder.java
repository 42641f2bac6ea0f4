package com.lanteza.wms.transcoder.model;

import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.amf.IAMFPacketExtraData;

import java.util.Map;

// One encoded packet waiting in the packet sorter: its type (8 audio, 9 video, 18 data), timecode,
// bytes and the sender that publishes it.
public class TranscoderPacketSorterHolder
{
	public ITranscoderWorkerSorterSender sender = null;
	public int packetType = 0;
	public long packetTimecode = 0;
	public Map<String, IAMFPacketExtraData> extraData = null;
	public PacketFragmentList fragmentList = new PacketFragmentList();
	public long systime = System.currentTimeMillis();

	public TranscoderPacketSorterHolder(ITranscoderWorkerSorterSender sender, int packetType, long packetTimecode, Map extraData)
	{
		this.sender = sender;
		this.packetType = packetType;
		this.packetTimecode = packetTimecode;
		this.extraData = extraData;
	}

	public void addFragment(byte[] buffer, int offset, int len)
	{
		fragmentList.addPacketFragment(new PacketFragment(buffer, offset, len));
	}
}
