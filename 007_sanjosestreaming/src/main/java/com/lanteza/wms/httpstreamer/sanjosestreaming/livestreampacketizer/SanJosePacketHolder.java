package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.model.LiveStreamPacketizerPacketHolder;

/**
 * A packet on its way into an HDS fragment: its type (8 audio, 9 video, 18 data), codec, time in milliseconds, whether
 * it is codec config or a key frame, and the codec info read from its config.
 */
public class SanJosePacketHolder extends LiveStreamPacketizerPacketHolder
{
	public SanJosePacketHolder(AMFPacket packet, int type, int codec, boolean isCodecConfig, long timecode)
	{
		super(packet, type, codec, isCodecConfig, timecode, 0);
	}
}
