package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.amf.AMFPacket;

/**
 * A packet read from a media file for a chunk: the packet, its time in its track's own time scale, its sample,
 * and where its media data starts in the packet.
 */
public class MediaReaderH264Packet
{
	private AMFPacket packet = null;
	private long timecodeAlt = 0;
	private long sample = -1;
	private int dataOffset = 0;
	private boolean isKey = false;
	private long sampleDesc = -1;

	public MediaReaderH264Packet(AMFPacket packet, long timecodeAlt, long sample, int dataOffset, boolean isKey)
	{
		this.packet = packet;
		this.timecodeAlt = timecodeAlt;
		this.sample = sample;
		this.dataOffset = dataOffset;
		this.isKey = isKey;
	}

	public MediaReaderH264Packet(AMFPacket packet, long timecodeAlt, long sample, int dataOffset, boolean isKey, long sampleDesc)
	{
		this(packet, timecodeAlt, sample, dataOffset, isKey);
		this.sampleDesc = sampleDesc;
	}

	public AMFPacket getPacket()
	{
		return packet;
	}

	public int getPacketType()
	{
		return packet == null ? 0 : packet.getType();
	}

	public long getTimecodeAlt()
	{
		return timecodeAlt;
	}

	public long getSample()
	{
		return sample;
	}

	public int getDataOffset()
	{
		return dataOffset;
	}

	public boolean isKey()
	{
		return isKey;
	}

	public long getSampleDesc()
	{
		return sampleDesc;
	}
}
