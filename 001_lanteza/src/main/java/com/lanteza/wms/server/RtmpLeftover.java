package com.lanteza.wms.server;

public class RtmpLeftover
{
	public RtmpLeftover()
	{
	}
}
