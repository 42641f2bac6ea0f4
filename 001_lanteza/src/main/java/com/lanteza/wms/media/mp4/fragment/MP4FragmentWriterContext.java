package com.lanteza.wms.media.mp4.fragment;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * State of one MP4FragmentWriter run: the payload offsets of the atoms that are open, so that their sizes can be written
 * when they are closed
 */
public class MP4FragmentWriterContext
{
	private Deque<Integer> startLocs = new ArrayDeque<Integer>();

	public void pushStartLoc(int payloadOffset)
	{
		startLocs.push(payloadOffset);
	}

	public int popStartLoc()
	{
		return startLocs.pop();
	}
}
