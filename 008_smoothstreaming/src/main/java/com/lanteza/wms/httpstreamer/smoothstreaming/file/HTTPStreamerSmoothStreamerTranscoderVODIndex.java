package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.wms.httpstreamer.model.IHTTPStreamerTranscoderVODIndex;

/**
 * What the manifest of a transcoded on-demand session needs over all its renditions: the audio bitrate and the largest
 * video frame size.
 */
public class HTTPStreamerSmoothStreamerTranscoderVODIndex implements IHTTPStreamerTranscoderVODIndex
{
	public int audioBitrate = 0;
	public int maxWidth = 0;
	public int maxHeight = 0;
}
