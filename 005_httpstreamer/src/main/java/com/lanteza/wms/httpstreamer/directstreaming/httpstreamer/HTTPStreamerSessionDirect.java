package com.lanteza.wms.httpstreamer.directstreaming.httpstreamer;

import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;

/**
 * The session of a player the direct (WebM) streamer serves.
 */
public class HTTPStreamerSessionDirect extends HTTPStreamerSessionBase
{
	public HTTPStreamerSessionDirect()
	{
		super();
		connectionHolder.setConnectionType(6);
		setSessionProtocol(6);
	}
}
