package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.ArrayList;
import java.util.List;

/**
 * A packet on its way to the live packetizer's chunk writer; an audio holder may group several holders.
 */
public class LiveStreamPacketizerPacketHolder
{
	private AMFPacket packet = null;
	private int type = 0;
	private int codec = -1;
	private boolean isCodecConfig = false;
	private long timecode = 0;
	private long pts = 0;
	private boolean isKey = false;
	private Object codecInfo = null;
	private List<LiveStreamPacketizerPacketHolder> holders = null;

	public LiveStreamPacketizerPacketHolder(AMFPacket packet, int type, int codec, boolean isCodecConfig, long timecode, long pts)
	{
		this.packet = packet;
		this.type = type;
		this.codec = codec;
		this.isCodecConfig = isCodecConfig;
		this.timecode = timecode;
		this.pts = pts;
	}

	public void addHolder(LiveStreamPacketizerPacketHolder holder)
	{
		if (holders == null)
			holders = new ArrayList<LiveStreamPacketizerPacketHolder>();
		holders.add(holder);
	}

	public int getPacketCount()
	{
		if (holders != null)
			return holders.size();
		return packet == null ? 0 : 1;
	}

	// the packet of this holder; for a group, the packet of its first holder
	public AMFPacket getPacket()
	{
		if (packet == null && holders != null && !holders.isEmpty())
			return holders.get(0).getPacket();
		return packet;
	}

	// a group lasts from its first holder to its last one
	public long getDuration()
	{
		if (holders == null || holders.isEmpty())
			return 0;
		return holders.get(holders.size() - 1).getTimecode() - timecode;
	}

	public int getType()
	{
		return type;
	}

	public int getCodec()
	{
		return codec;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public boolean isKey()
	{
		return isKey;
	}

	public void setKey(boolean isKey)
	{
		this.isKey = isKey;
	}

	public Object getCodecInfo()
	{
		return codecInfo;
	}

	public void setCodecInfo(MediaCodecInfoAudio codecInfo)
	{
		this.codecInfo = codecInfo;
	}

	public void setCodecInfo(MediaCodecInfoVideo codecInfo)
	{
		this.codecInfo = codecInfo;
	}
}
