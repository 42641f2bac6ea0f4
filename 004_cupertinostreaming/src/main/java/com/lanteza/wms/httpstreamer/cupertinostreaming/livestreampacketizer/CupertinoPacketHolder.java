package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.model.LiveStreamPacketizerPacketHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * A packet on its way to the HLS packetizer, with its time in milliseconds and in 90kHz units; an audio holder may
 * group several holders into one PES packet.
 */
public class CupertinoPacketHolder extends LiveStreamPacketizerPacketHolder
{
	public CupertinoPacketHolder()
	{
		super(null, 0, -1, false, 0, 0);
	}

	/**
	 * A holder of a packet read from a file: type, codec and key flag come from the packet, its time in milliseconds from
	 * the packet's timecode
	 */
	public CupertinoPacketHolder(AMFPacket packet, long timecode90)
	{
		super(packet, 0, -1, false, 0, timecode90);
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
		super(packet, type, codec, isCodecConfig, timecode, timecode90);
	}

	/**
	 * The holders of a group (all added as CupertinoPacketHolder); a single holder is a group of itself
	 */
	@SuppressWarnings("unchecked")
	public List<CupertinoPacketHolder> getHolders()
	{
		if (holders != null)
			return (List<CupertinoPacketHolder>) (List<?>) holders;
		List<CupertinoPacketHolder> list = new ArrayList<CupertinoPacketHolder>();
		if (packet != null)
			list.add(this);
		return list;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public void setTimecode90(long timecode90)
	{
		this.timecode90 = timecode90;
	}
}
