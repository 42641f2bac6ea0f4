package com.lanteza.wms.server;

public class RtmpSessionInfo
{
	private boolean secure = false;
	private String protocol = null;

	public RtmpSessionInfo(boolean secure, String protocol)
	{
		this.secure = secure;
		this.protocol = protocol;
	}
}
