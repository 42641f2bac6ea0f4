package com.lanteza.wms.transport.mpeg2;

/**
 * Hands the PES payload of a video PID to the stream listener.
 */
public class MPEG2VideoPacketProcessor extends MPEG2PESPacketProcessor
{
	public MPEG2VideoPacketProcessor(int pid, IMPEG2StreamListener listener)
	{
		this.PID = pid;
		this.listener = listener;
	}

	@Override
	public void handlePESData(int bufferLength, MPEG2PESPacket.PESHeader pesHeader)
	{
		listener.videoAvailable(currentPacket, bufferLength, pesHeader);
	}
}
