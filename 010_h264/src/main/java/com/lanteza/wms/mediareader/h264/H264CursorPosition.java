package com.lanteza.wms.mediareader.h264;

/**
 * Saved state of an H264Cursor: the sample of each track and whether each track has been read to its end.
 */
public class H264CursorPosition
{
	long videoSample = 0;
	long audioSample = 0;
	long dataSample = 0;
	boolean vAtEnd = true;
	boolean aAtEnd = true;
	boolean dAtEnd = true;
}
