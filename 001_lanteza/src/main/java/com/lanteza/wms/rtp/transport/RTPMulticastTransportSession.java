package com.lanteza.wms.rtp.transport;

import java.net.SocketAddress;

/**
 * IUDPTransportSession of a RTPMulticastListener: writes go out to its multicast group.
 */
public class RTPMulticastTransportSession implements IUDPTransportSession
{
	private RTPMulticastListener listener = null;

	public void init(RTPMulticastListener listener)
	{
		this.listener = listener;
	}

	@Override
	public void write(byte[] buf, int offset, int len, SocketAddress socketAddress)
	{
		if (listener != null)
			listener.write(buf, offset, len, socketAddress);
	}
}
