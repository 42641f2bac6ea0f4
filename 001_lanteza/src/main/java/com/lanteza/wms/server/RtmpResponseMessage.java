package com.lanteza.wms.server;

public class RtmpResponseMessage
{
	private String vhostName = null;

	public RtmpResponseMessage(String vhostName)
	{
		this.vhostName = vhostName;
	}
}
