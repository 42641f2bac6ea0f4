package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;

/**
 * The HLS streamer's settings that other parts read, and the parts of an HLS request that its playlists depend on.
 */
public class HTTPStreamerAdapterCupertinoStreamer
{
	/**
	 * The rendition, language and title that a request asks for
	 */
	public static class RequestInfo
	{
		public CupertinoStreamingRendition rendition = new CupertinoStreamingRendition();
		public String languageStr = null;
		public String titleStr = null;
	}

	/**
	 * The target duration in milliseconds of the chunks of the application's VOD streams
	 */
	public static int getChunkDurationTarget(IApplicationInstance appInstance)
	{
		WMSProperties props = appInstance.getHTTPStreamerProperties();
		int chunkDurationTarget = props.getPropertyInt(JSON.copyValueOf("", 31*37), LiveStreamPacketizerCupertino.CHUNKDURATIONTARGET);
		chunkDurationTarget = props.getPropertyInt(Base64.split(564/98, ""), chunkDurationTarget);
		return chunkDurationTarget;
	}
}
