package com.lanteza.wms.netconnection;

import com.lanteza.wms.application.IApplicationInstance;

public class NetConnection implements INetConnection
{
	private IApplicationInstance appInstance = null;
	private int netConnectionId = 0;

	public NetConnection(IApplicationInstance appInstance, int netConnectionId)
	{
		this.appInstance = appInstance;
		this.netConnectionId = netConnectionId;
	}
}
