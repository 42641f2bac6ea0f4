package com.lanteza.wms.server;

import org.apache.mina.common.IoHandlerAdapter;

public class ServerHandlerThreaded extends IoHandlerAdapter
{
	private ServerHandler serverHandler = null;

	public ServerHandlerThreaded(ServerHandler serverHandler)
	{
		this.serverHandler = serverHandler;
	}

	public ServerHandler getServerHandler()
	{
		return serverHandler;
	}
}
