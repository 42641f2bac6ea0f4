package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.ArrayList;
import java.util.List;

/**
 * A packet on its way to a packetizer's chunk writer, with its time in milliseconds and in 90kHz units; an audio
 * holder may group several holders.
 */
public class LiveStreamPacketizerPacketHolder
{
	protected AMFPacket packet = null;
	protected int type = 0;
	protected int codec = -1;
	protected boolean isCodecConfig = false;
	protected long timecode = 0;
	protected long timecode90 = 0;
	protected boolean isKey = false;
	private Object codecInfo = null;
	protected List<LiveStreamPacketizerPacketHolder> holders = null;

	public LiveStreamPacketizerPacketHolder(AMFPacket packet, int type, int codec, boolean isCodecConfig, long timecode, long timecode90)
	{
		this.packet = packet;
		this.type = type;
		this.codec = codec;
		this.isCodecConfig = isCodecConfig;
		this.timecode = timecode;
		this.timecode90 = timecode90;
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

	/**
	 * The size of the media data: of the packet, or of all packets of a group
	 */
	public int getDataLen()
	{
		if (holders != null)
		{
			int len = 0;
			for (LiveStreamPacketizerPacketHolder holder : holders)
				len += holder.getDataLen();
			return len;
		}
		return packet == null ? 0 : packet.getSize();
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

	public boolean isCodecConfig()
	{
		return isCodecConfig;
	}

	public long getTimecode()
	{
		return timecode;
	}

	// the time in 90kHz units
	public long getTimecode90()
	{
		return timecode90;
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
