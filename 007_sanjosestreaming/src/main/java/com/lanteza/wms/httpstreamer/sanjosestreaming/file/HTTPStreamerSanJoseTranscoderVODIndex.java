package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.wms.httpstreamer.model.IHTTPStreamerTranscoderVODIndex;

/**
 * What the F4M manifest of a transcoded on-demand session needs over all its renditions: the largest video frame size.
 */
public class HTTPStreamerSanJoseTranscoderVODIndex implements IHTTPStreamerTranscoderVODIndex
{
	public int maxWidth = 0;
	public int maxHeight = 0;
}
