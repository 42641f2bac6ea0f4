package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

/**
 * A packet on its way into an HDS fragment: its type (8 audio, 9 video, 18 data), codec, time in milliseconds, whether
 * it is codec config or a key frame, and the codec info read from its config.
 */
public class SanJosePacketHolder
{
	private AMFPacket packet = null;
	private int type = 0;
	private int codec = -1;
	private boolean isCodecConfig = false;
	private long timecode = 0;
	private boolean isKey = false;
	private Object codecInfo = null;

	public SanJosePacketHolder(AMFPacket packet, int type, int codec, boolean isCodecConfig, long timecode)
	{
		this.packet = packet;
		this.type = type;
		this.codec = codec;
		this.isCodecConfig = isCodecConfig;
		this.timecode = timecode;
	}

	public AMFPacket getPacket()
	{
		return packet;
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

	/**
	 * The size of the packet's media data
	 */
	public int getDataLen()
	{
		return packet == null ? 0 : packet.getSize();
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
