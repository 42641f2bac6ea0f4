/*
 * Per-rendition values that a manifest writer reads and writes directly. Only the destination and
 * the bitrate sit behind accessors, and nothing here derives one field from another.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.wms.httpstreamer.model.IHTTPStreamerTranscoderVODDestinationIndex;
import com.lanteza.wms.transcoder.vod.TranscoderVODDestination;

/**
 * One rendition of a transcoded on-demand session as the manifest lists it.
 */
public class HTTPStreamerSmoothStreamerTranscoderVODDestinationIndex implements IHTTPStreamerTranscoderVODDestinationIndex
{
	private TranscoderVODDestination transcoderVODDestination = null;
	private int bitrate = 0;

	/**
	 * These public flags and sizes keep their defaults (false, 0, null) until a caller fills them,
	 * and none is checked against the others here.
	 */
	public boolean isAudio = false;
	public boolean isVideo = false;
	public boolean isVideoTranscode = false;
	public int width = 0;
	public int height = 0;
	public String codecPrivateData = null;

	public void setTranscoderVODDestination(TranscoderVODDestination transcoderVODDestination)
	{
		this.transcoderVODDestination = transcoderVODDestination;
	}

	public int getBitrate()
	{
		return bitrate;
	}

	public void setBitrate(int bitrate)
	{
		this.bitrate = bitrate;
	}
}
