package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.wms.amf.AMFPacket;

/**
 * Handed the data packets (AMF data and metadata) of a live stream when data events are on; a module sets it on the
 * packetizer.
 */
public interface IHTTPStreamerSmoothLivePacketizerDataHandler
{
	public void onFillChunkDataPacket(AMFPacket packet);
}
