/*
 * Plain mutable implementation of IMP4MediaPacket: each getter returns what its setter last
 * stored, every number starts at 0, and the sample's data is kept in a PacketFragmentList.
 */
package com.lanteza.wms.media.mp4.fragment;

import com.lanteza.util.PacketFragmentList;

/**
 * A sample of an MP4 fragment held as a list of data fragments
 */
public class MP4MediaPacket implements IMP4MediaPacket
{
	protected int type = 0;
	protected long timecode = 0;
	protected long ctts = 0;
	protected int frameType = 0;
	/**
	 * This list is created with the packet and never replaced, and getFragmentList hands out this
	 * same list, so callers fill it in place.
	 */
	protected PacketFragmentList fragmentList = new PacketFragmentList();

	@Override
	public int getType()
	{
		return type;
	}

	@Override
	public void setType(int type)
	{
		this.type = type;
	}

	@Override
	public long getTimecode()
	{
		return timecode;
	}

	@Override
	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	@Override
	public long getCTTS()
	{
		return ctts;
	}

	@Override
	public void setCTTS(long ctts)
	{
		this.ctts = ctts;
	}

	@Override
	public int getFrameType()
	{
		return frameType;
	}

	@Override
	public void setFrameType(int frameType)
	{
		this.frameType = frameType;
	}

	@Override
	public PacketFragmentList getFragmentList()
	{
		return fragmentList;
	}

	@Override
	public int getSize()
	{
		return fragmentList.size();
	}
}
