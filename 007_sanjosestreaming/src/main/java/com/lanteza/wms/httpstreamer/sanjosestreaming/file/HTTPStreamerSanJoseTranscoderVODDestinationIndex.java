package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.wms.httpstreamer.model.IHTTPStreamerTranscoderVODDestinationIndex;
import com.lanteza.wms.transcoder.vod.TranscoderVODDestination;

/**
 * One rendition of a transcoded on-demand session as the F4M manifest lists it, with the H.264 settings its metadata
 * reports when the video is transcoded.
 */
public class HTTPStreamerSanJoseTranscoderVODDestinationIndex implements IHTTPStreamerTranscoderVODDestinationIndex
{
	private TranscoderVODDestination transcoderVODDestination = null;
	private int bitrate = 0;

	public boolean isAudio = false;
	public boolean isVideo = false;
	public boolean isAudioTranscode = false;
	public boolean isVideoTranscode = false;
	public int width = 0;
	public int height = 0;
	public int profile = 0;
	public int level = 0;
	public double frameRate = 0;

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
