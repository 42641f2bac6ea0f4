package com.lanteza.wms.transcoder.model;

// One log line handed back by the native transcoder: level 1 debug .. 5 fatal, and the context it belongs to.
public class TranscoderLogStatement
{
	public int level = 0;
	public int contextType = -1;
	public int contextIndex = 0;
	public String statement = null;
}
