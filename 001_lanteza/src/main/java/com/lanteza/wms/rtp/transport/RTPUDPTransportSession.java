package com.lanteza.wms.rtp.transport;

import java.net.SocketAddress;

/**
 * IUDPTransportSession of a RTPUDPListener: writes go out through the listener's socket.
 */
public class RTPUDPTransportSession implements IUDPTransportSession
{
	private RTPUDPListener listener = null;

	public void init(RTPUDPListener listener)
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
