/*
 * Receives a raw message: length bytes of data from offset, sent from address.
 */
package com.lanteza.wms.rtp.model;

import java.net.SocketAddress;

public interface IRTPMessageHandler
{
	public void handleMessage(SocketAddress address, byte[] data, int offset, int length);
}
