package com.lanteza.wms.transcoder.model;

// A frame the video decoder produced: its timecode and frame type (1 key frame), the decoder buffer it
// lies in and the encoder buffer set the scaler put it in.
public class TranscoderDecodedFrame
{
	public long timecode = 0;
	public long frameType = 0;
	public long decoderNextFrame = 0;
	public long encoderNextFrame = 0;
}
