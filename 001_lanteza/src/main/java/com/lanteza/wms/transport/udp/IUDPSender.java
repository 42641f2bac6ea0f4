/*
 * Sends a datagram slice; UDPSender runs it on its executor when one is set.
 */
package com.lanteza.wms.transport.udp;

public interface IUDPSender
{
	public void handleSendMessage(byte[] message, int offset, int length);
}
