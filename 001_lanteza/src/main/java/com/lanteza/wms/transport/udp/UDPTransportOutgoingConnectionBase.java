/*
 * Common state of outgoing UDP connections: the owning transport, a multicast flag and an open
 * flag that starts as true. Subclasses do the actual sending.
 */
package com.lanteza.wms.transport.udp;

public abstract class UDPTransportOutgoingConnectionBase implements IUDPTransportOutgoingConnection
{
	public IUDPTransportOutgoing parent = null;
	public boolean isMulticast = false;
	public boolean isOpen = true;

	public abstract void sendMessage(byte[] buffer, int offset, int length);
}
