package com.lanteza.wms.transport.mpeg2;

/**
 * Hands the PES payload of a audio PID to the stream listener.
 */
public class MPEG2AudioPacketProcessor extends MPEG2PESPacketProcessor
{
	public MPEG2AudioPacketProcessor(int pid, IMPEG2StreamListener listener)
	{
		this.PID = pid;
		this.listener = listener;
	}

	@Override
	public void handlePESData(int bufferLength, MPEG2PESPacket.PESHeader pesHeader)
	{
		listener.audioAvailable(currentPacket, bufferLength, pesHeader);
	}
}
