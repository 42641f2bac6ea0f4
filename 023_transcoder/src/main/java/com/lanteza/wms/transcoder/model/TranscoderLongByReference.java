package com.lanteza.wms.transcoder.model;

// A long that the native transcoder fills in (an out parameter of TranscoderSessionNative).
public class TranscoderLongByReference
{
	public long value = 0;
}
