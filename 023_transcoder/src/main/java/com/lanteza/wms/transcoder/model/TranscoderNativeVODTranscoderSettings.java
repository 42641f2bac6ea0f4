package com.lanteza.wms.transcoder.model;

// What the native VOD transcoder is asked to make of a destination's video.
public class TranscoderNativeVODTranscoderSettings
{
	public int videoCodec = 0;
	public int videoProfile = 0;
	public int videoBitrate = 0;
	public int videoWidth = 0;
	public int videoHeight = 0;
	public double videoFrameRate = 0;
	public int keyFrameInterval = 0;
}
