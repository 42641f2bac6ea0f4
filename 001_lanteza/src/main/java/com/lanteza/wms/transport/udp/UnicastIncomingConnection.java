/*
 * Handle for a unicast binding. It ties the owning UnicastIncoming to its MINA DatagramAcceptor, a
 * connector index that defaults to -1, and the RTP UDP handler.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.wms.rtp.transport.RTPUDPHandler;

import java.net.SocketAddress;

import org.apache.mina.transport.socket.nio.DatagramAcceptor;

public class UnicastIncomingConnection implements IUDPTransportIncomingConnection
{
	public UnicastIncoming parent = null;
	public DatagramAcceptor acceptor = null;
	public int connectorIndex = -1;
	public RTPUDPHandler handlerAdapter = null;

	public UnicastIncomingConnection(UnicastIncoming parent, DatagramAcceptor acceptor, int connectorIndex, RTPUDPHandler handlerAdapter)
	{
		this.parent = parent;
		this.acceptor = acceptor;
		this.connectorIndex = connectorIndex;
		this.handlerAdapter = handlerAdapter;
	}

	// the local address that the handler was bound to
	public SocketAddress getAddress()
	{
		// Asks the handler on every call instead of caching the address, so it always returns what
		// the handler reports at that moment.
		return handlerAdapter.getLocalAddress();
	}
}
