package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.amf.AMFPacket;

// A source packet waiting to be decoded; isDoubleRateGetFrame asks the decoder for the second frame of
// a packet when deinterlacing at double rate.
public class TranscoderAMFPacketHolder
{
	public AMFPacket packet = null;
	public boolean isDoubleRateGetFrame = false;
	public long systime = System.currentTimeMillis();

	public TranscoderAMFPacketHolder(AMFPacket packet)
	{
		this.packet = packet;
	}
}
