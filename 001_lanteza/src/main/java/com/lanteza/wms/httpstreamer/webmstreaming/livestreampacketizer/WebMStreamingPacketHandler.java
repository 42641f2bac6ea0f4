package com.lanteza.wms.httpstreamer.webmstreaming.livestreampacketizer;

import com.lanteza.wms.httpstreamer.model.LiveStreamPacketizerPacketHandler;

/**
 * The live packet handler of WebM streaming; the WebM writer utilities log under it.
 */
public class WebMStreamingPacketHandler extends LiveStreamPacketizerPacketHandler
{
}
