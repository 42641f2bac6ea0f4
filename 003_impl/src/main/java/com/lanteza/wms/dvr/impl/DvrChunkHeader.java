package com.lanteza.wms.dvr.impl;

import com.lanteza.util.PacketFragment;

/**
 * The header bytes (the fragment's boxes) written in front of the media data of a DVR chunk.
 */
public class DvrChunkHeader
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
