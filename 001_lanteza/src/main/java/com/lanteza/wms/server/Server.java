package com.lanteza.wms.server;

public class Server
{
	private static Server instance = null;

	public static synchronized Server getInstance()
	{
		if (instance == null)
			instance = new Server();
		return instance;
	}
}
