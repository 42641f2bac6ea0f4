package com.lanteza.wms.httpstreamer.smoothstreaming.file;

/**
 * A video fragment of an on-demand index; its sample is the key frame the fragment starts with.
 */
public class SmoothStreamerIndexVideoFrag extends SmoothStreamerIndexBaseFrag
{
	public SmoothStreamerIndexVideoFrag(long timecode, long keyFrameSample)
	{
		super(timecode, keyFrameSample);
	}
}
