/*
 * Events on a NetConnection's MINA IoSession: opened, closed and idle, each given the connection
 * and session; NetConnection.checkLastIdlePing does nothing while no handler is set.
 */
package com.lanteza.wms.netconnection;

import org.apache.mina.common.IoSession;

public interface INetConnectionIdle
{
	public abstract void onIdle(INetConnection netConnection, IoSession session);

	public abstract void onSessionOpened(INetConnection netConnection, IoSession session);

	public abstract void onSessionClosed(INetConnection netConnection, IoSession session);
}
