/*
 * Adds overloads of the three chunk fill callbacks that take a CupertinoStreamingRendition in
 * place of the audio-only flag. The inherited flag versions still have to be implemented.
 * CupertinoPacketizerVOD reads isAudioOnly, isVideoOnly and isKeyFrameOnly from a rendition, so a
 * rendition tells a listener more than the flag does.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndexItem;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;

/**
 * A VOD listener that is told the rendition of each chunk it sees filled.
 */
public interface IHTTPStreamerCupertinoVODActionNotify3 extends IHTTPStreamerCupertinoVODActionNotify
{
	public void onFillChunkStart(IHTTPStreamerCupertinoIndex index, IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk chunk, CupertinoStreamingRendition rendition);
	public void onFillChunkEnd(IHTTPStreamerCupertinoIndex index, IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk chunk, CupertinoStreamingRendition rendition);
	/**
	 * Same shape as the data packet call CupertinoPacketizerVOD makes through the application
	 * context. That call passes a fresh, empty ID3Frames and then writes whatever frames it holds
	 * into the chunk at the packet's 90kHz time.
	 */
	public void onFillChunkDataPacket(IHTTPStreamerCupertinoIndex index, IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk chunk, CupertinoStreamingRendition rendition, AMFPacket packet, ID3Frames id3Frames);
}
