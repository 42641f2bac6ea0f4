package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

/**
 * Assigns the ids under which the chunks of a live stream appear in its playlists; the packetizer loads the class named
 * in its properties.
 */
public interface IHTTPStreamerCupertinoLiveStreamPacketizerChunkIdHandler
{
	public void init(LiveStreamPacketizerCupertino liveStreamPacketizer);
	public long onAssignChunkId(HTTPStreamerCupertinoLiveStreamPacketizerChunkIdContext chunkIdContext);
}
