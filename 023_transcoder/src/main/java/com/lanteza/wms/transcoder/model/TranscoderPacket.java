package com.lanteza.wms.transcoder.model;

// An encoded frame as the native transcoder hands it back: its bytes, length, timecodes and frame type.
public class TranscoderPacket
{
	public byte[] buffer = null;
	public long len = 0;
	public long timecode = 0;
	public long timecodeOffset = 0;
	public int frameType = 0;
}
