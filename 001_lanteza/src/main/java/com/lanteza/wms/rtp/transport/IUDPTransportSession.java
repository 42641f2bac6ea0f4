/*
 * Sends len bytes of buf from offset to the given socket address.
 */
package com.lanteza.wms.rtp.transport;

import java.net.SocketAddress;

public interface IUDPTransportSession
{
	public void write(byte[] buf, int offset, int len, SocketAddress socketAddress);
}
