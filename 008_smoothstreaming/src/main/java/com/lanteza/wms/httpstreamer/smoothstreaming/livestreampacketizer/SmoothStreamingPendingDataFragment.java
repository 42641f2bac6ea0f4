package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

/**
 * A data track fragment waiting for the read-ahead fragments after it: its time, duration and text payload.
 */
public class SmoothStreamingPendingDataFragment
{
	public long startTime = -1;
	public long duration = 0;
	public String dataPayload = null;
}
