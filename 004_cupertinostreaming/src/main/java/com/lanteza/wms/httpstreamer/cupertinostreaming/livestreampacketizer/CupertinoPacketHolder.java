package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.ArrayList;
import java.util.List;

/**
 * A packet on its way to the HLS packetizer, with its time in milliseconds and in 90kHz units; an audio holder may
 * group several holders into one PES packet.
 */
public class CupertinoPacketHolder
{
	private AMFPacket packet = null;
	private int type = 0;
	private int codec = -1;
	private boolean isCodecConfig = false;
	private long timecode = 0;
	private long timecode90 = 0;
	private boolean isKey = false;
	private Object codecInfo = null;
	private List<CupertinoPacketHolder> holders = null;

	public CupertinoPacketHolder()
	{
	}

	/**
	 * A holder of a packet read from a file: type, codec and key flag come from the packet, its time in milliseconds from
	 * the packet's timecode
	 */
	public CupertinoPacketHolder(AMFPacket packet, long timecode90)
	{
		this.packet = packet;
		this.timecode90 = timecode90;
		if (packet != null)
		{
			this.type = packet.getType();
			this.timecode = packet.getAbsTimecode();
			if (type == 8)
			{
				this.codec = FLVUtils.getAudioCodec(packet);
				this.isCodecConfig = FLVUtils.isAudioCodecConfig(packet);
			}
			else if (type == 9)
			{
				this.codec = FLVUtils.getVideoCodec(packet);
				this.isCodecConfig = FLVUtils.isVideoCodecConfig(packet);
				this.isKey = FLVUtils.isVideoKeyFrame(packet);
			}
		}
	}

	public CupertinoPacketHolder(AMFPacket packet, int type, int codec, boolean isCodecConfig, long timecode, long timecode90)
	{
		this.packet = packet;
		this.type = type;
		this.codec = codec;
		this.isCodecConfig = isCodecConfig;
		this.timecode = timecode;
		this.timecode90 = timecode90;
	}

	public void addHolder(CupertinoPacketHolder holder)
	{
		if (holders == null)
			holders = new ArrayList<CupertinoPacketHolder>();
		holders.add(holder);
	}

	/**
	 * The holders of a group; a single holder is a group of itself
	 */
	public List<CupertinoPacketHolder> getHolders()
	{
		if (holders != null)
			return holders;
		List<CupertinoPacketHolder> list = new ArrayList<CupertinoPacketHolder>();
		if (packet != null)
			list.add(this);
		return list;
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
			for (CupertinoPacketHolder holder : holders)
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

	public void setType(int type)
	{
		this.type = type;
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

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public long getTimecode90()
	{
		return timecode90;
	}

	public void setTimecode90(long timecode90)
	{
		this.timecode90 = timecode90;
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
