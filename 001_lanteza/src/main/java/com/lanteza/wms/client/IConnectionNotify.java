/*
 * Listener for a ConnectionCounter's events on one connection: accepted, rejected with an int
 * reason, or disconnected with whether it had been accepted. Each event carries a Date and a long
 * stamp.
 */
package com.lanteza.wms.client;

import java.util.Date;

public interface IConnectionNotify
{
	public void onAcceptConnection(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, Date time, long stamp);

	public void onRejectConnection(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, int reason, Date time, long stamp);

	public void onDisconnect(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, boolean accepted, Date time, long stamp);
}
