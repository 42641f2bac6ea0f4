package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.util.PacketFragment;

/**
 * The header bytes of a fragment (moof box and the mdat box header; data fragments carry their payload here too).
 */
public class SmoothStreamingFragmentHeader
{
	private PacketFragment headerData = null;

	public PacketFragment getHeaderData()
	{
		return headerData;
	}

	public void setHeaderData(PacketFragment headerData)
	{
		this.headerData = headerData;
	}
}
