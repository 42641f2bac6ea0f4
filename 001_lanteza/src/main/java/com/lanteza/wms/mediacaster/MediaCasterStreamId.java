/*
 * Mutable holder for a stream name and the names of its live stream packetizer and repeater, all
 * of which start as null.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class MediaCasterStreamId
{
	String name = null;
	String liveStreamPacketizer = null;
	String liveStreamRepeater = null;
	
	public String getName()
	{
		return name;
	}
	public void setName(String name)
	{
		this.name = name;
	}
	public String getLiveStreamPacketizer()
	{
		return liveStreamPacketizer;
	}
	public void setLiveStreamPacketizer(String liveStreamPacketizer)
	{
		this.liveStreamPacketizer = liveStreamPacketizer;
	}
	public String getLiveStreamRepeater()
	{
		return liveStreamRepeater;
	}
	public void setLiveStreamRepeater(String liveStreamRepeater)
	{
		this.liveStreamRepeater = liveStreamRepeater;
	}
	
	/**
	 * Joins the three fields with fixed labels; a null field shows up as the text null.
	 */
	public String toString()
	{
		return JSON.copyValueOf("", -85 + 97) + name + Base64.split(70 + 73, "") + liveStreamPacketizer + Base64.split(359 / 72, "") + liveStreamRepeater + "";
	}
	
}
