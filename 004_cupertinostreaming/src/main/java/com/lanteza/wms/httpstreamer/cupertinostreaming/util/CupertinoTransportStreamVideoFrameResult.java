package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.util.PacketFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * A video frame made ready for a PES packet: its Annex B fragments, their count and their size in bytes.
 */
public class CupertinoTransportStreamVideoFrameResult
{
	public List<PacketFragment> pendingFragments = new ArrayList<PacketFragment>();
	public int fragCount = 0;
	public int fragSize = 0;

	public void addFragment(byte[] buffer, int offset, int len)
	{
		pendingFragments.add(new PacketFragment(buffer, offset, len));
		fragCount++;
		fragSize += len;
	}
}
