package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.wms.httpstreamer.smoothstreaming.model.SmoothStreamingDataTrack;

/**
 * Describes the data track of a live stream and gives its payload for a time; a module sets it on the packetizer.
 */
public interface IHTTPStreamerSmoothLivePacketizerDataTrackHandler
{
	public SmoothStreamingDataTrack getTrackInfo();

	public String getTrackData(long timecode);
}
