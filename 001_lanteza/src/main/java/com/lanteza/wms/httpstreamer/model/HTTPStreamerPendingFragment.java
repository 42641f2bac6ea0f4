/*
 * Gathers frames for one fragment with their total size and duration; the start time begins at -1.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.media.mp4.fragment.IMP4MediaPacket;

import java.util.ArrayList;
import java.util.List;

public class HTTPStreamerPendingFragment
{
	public List<IMP4MediaPacket> frames = new ArrayList<IMP4MediaPacket>();
	public int size = 0;
	public long startTime = -1;
	public long duration = 0;
}
