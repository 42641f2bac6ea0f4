package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.media.mp4.fragment.MP4MediaPacket;

/**
 * One audio, video or data sample of a fragment; its data may be replaced by the encrypted fragments.
 */
public class SmoothStreamingMediaPacket extends MP4MediaPacket
{
	public void setFragmentList(PacketFragmentList fragmentList)
	{
		this.fragmentList = fragmentList;
	}
}
