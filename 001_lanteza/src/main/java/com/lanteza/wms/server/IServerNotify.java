/*
 * Server lifecycle callbacks; Server runs each one on every registered listener as it starts and
 * stops.
 */
package com.lanteza.wms.server;

public interface IServerNotify
{
	public abstract void onServerCreate(IServer server);

	public abstract void onServerInit(IServer server);

	public abstract void onServerShutdownStart(IServer server);

	public abstract void onServerShutdownComplete(IServer server);
}
