/*
 * Binds a UDP listener on an address and port to a message handler. The connection it returns is
 * the handle that is passed back to unbind.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;

public interface IUDPTransportIncoming
{
	public IUDPTransportIncomingConnection bind(RTPUDPDatagramConfig config, IUDPMessageHandler handler, String address, int port);
	public void unbind(IUDPTransportIncomingConnection connection);
	public long getConnectionCount();
}
