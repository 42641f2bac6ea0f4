/*
 * Mutable holder with no logic of its own: each field is null or 0 until its setter is called, and
 * each getter returns the value unchanged.
 */
package com.lanteza.wms.rtp.model;

/**
 * What a packetizer puts into the SDP of a DESCRIBE for one track.
 */
public class RTPDescribeInfo
{
	private String sdpStr = null;
	private int sdpTypeId = 0;
	private int timescale = 0;
	private int channels = 0;

	public String getSDPStr()
	{
		return sdpStr;
	}

	public void setSDPStr(String sdpStr)
	{
		this.sdpStr = sdpStr;
	}

	public int getSDPTypeId()
	{
		return sdpTypeId;
	}

	public void setSDPTypeId(int sdpTypeId)
	{
		this.sdpTypeId = sdpTypeId;
	}

	public int getTimescale()
	{
		return timescale;
	}

	public void setTimescale(int timescale)
	{
		this.timescale = timescale;
	}

	public int getChannels()
	{
		return channels;
	}

	public void setChannels(int channels)
	{
		this.channels = channels;
	}
}
