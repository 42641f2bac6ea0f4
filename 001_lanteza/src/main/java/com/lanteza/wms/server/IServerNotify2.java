/*
 * Adds a callback that Server runs right after loading its configuration.
 */
package com.lanteza.wms.server;

public interface IServerNotify2 extends IServerNotify
{
	public abstract void onServerConfigLoaded(IServer server);
}
