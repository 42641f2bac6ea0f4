package com.lanteza.wms.media.mp4.fragment;

import com.lanteza.util.PacketFragmentList;

/**
 * One sample of an MP4 fragment: its data and timing
 */
public interface IMP4MediaPacket
{
	public int getType();

	public void setType(int type);

	public long getTimecode();

	public void setTimecode(long timecode);

	public long getCTTS();

	public void setCTTS(long ctts);

	public int getFrameType();

	public void setFrameType(int frameType);

	public PacketFragmentList getFragmentList();

	public int getSize();
}
