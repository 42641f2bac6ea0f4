package com.lanteza.wms.transport.udp;

/**
 * Unicast side of the outgoing UDP transports; its connections are UnicastOutgoingConnection.
 */
public class UnicastOutgoing implements IUDPTransportOutgoing
{
}
