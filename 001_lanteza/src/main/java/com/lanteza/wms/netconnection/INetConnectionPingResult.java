/*
 * Handler given to NetConnection.ping, called with the connection, send time, a count and a
 * validity flag.
 */
package com.lanteza.wms.netconnection;

public interface INetConnectionPingResult
{
	public abstract void onResult(INetConnection netConnection, long timeSent, int sendCount, boolean isValid);
}
