/*
 * Adds one data packet callback to the VOD listener, so that a listener can take a data packet
 * read into a chunk and produce ID3 frames for it.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndexItem;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;

/**
 * A VOD listener that also turns the data packets of a chunk into ID3 frames.
 */
public interface IHTTPStreamerCupertinoVODActionNotify2 extends IHTTPStreamerCupertinoVODActionNotify
{
	/**
	 * The method returns void and receives an ID3Frames next to the packet. The listener therefore
	 * adds any frames for the packet to that object rather than returning them.
	 */
	public void onFillChunkDataPacket(IHTTPStreamerCupertinoIndex index, IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk chunk, boolean audioOnly, AMFPacket packet, ID3Frames id3Frames);
}
