package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;

/**
 * Turns the data packets of a live stream into the ID3 frames written into its chunks.
 */
public interface IHTTPStreamerCupertinoLivePacketizerDataHandler
{
	public void onFillChunkDataPacket(CupertinoPacketHolder holder, AMFPacket packet, ID3Frames id3Frames);
}
