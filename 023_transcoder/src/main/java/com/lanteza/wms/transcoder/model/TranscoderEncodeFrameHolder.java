package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.amf.AMFPacket;

// Work for an encoder: a decoded frame to encode, a packet to pass through, or an onMetadata packet.
public class TranscoderEncodeFrameHolder
{
	public TranscoderDecodedFrame encoderNextFrame = null;
	public AMFPacket packet = null;
	public AMFPacket onMetadataPacket = null;
	public long timecode = 0;
	public boolean isSetDataFrame = false;

	public TranscoderEncodeFrameHolder(AMFPacket packet)
	{
		this.packet = packet;
	}

	public TranscoderEncodeFrameHolder(TranscoderDecodedFrame encoderNextFrame)
	{
		this.encoderNextFrame = encoderNextFrame;
	}

	public TranscoderEncodeFrameHolder(AMFPacket onMetadataPacket, long timecode, boolean isSetDataFrame)
	{
		this.onMetadataPacket = onMetadataPacket;
		this.timecode = timecode;
		this.isSetDataFrame = isSetDataFrame;
	}
}
