/*
 * Reads Cupertino DVR playback settings from application properties into public fields, which
 * other classes read directly. When props is null or empty the field defaults stay. Otherwise each
 * lookup passes the field's current value as its fallback.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;

public class DvrPlayerAdapterContextCupertino
{
	public boolean forceLivePlaylist = false;
	public boolean forceNonLivePlaylist = false;
	public boolean useGzip = true;
	public int gzipThreshold = 4000;
	/**
	 * DvrCupertinoTSPacketizer checks this flag when it builds a stream-type-1 chunk header, to
	 * reset the packetizer counters at the start of each chunk.
	 */
	public boolean onChunkStartResetCounter = true;
	public boolean allowCaching = false;
	public boolean putEndTagBeforeChunks = false;

	public DvrPlayerAdapterContextCupertino(WMSProperties props, IHTTPStreamerApplicationContext applicationContext)
	{
		if (props != null && !props.isEmpty())
		{
			forceLivePlaylist = props.getPropertyBoolean(JSON.copyValueOf("", 1035 / 209), forceLivePlaylist);
			forceNonLivePlaylist = props.getPropertyBoolean(JSON.copyValueOf("", 61 * 31), forceNonLivePlaylist);
			useGzip = props.getPropertyBoolean(Base64.split(444 / 101, ""), useGzip);
			gzipThreshold = props.getPropertyInt(Base64.split(9 + 61, ""), gzipThreshold);
			allowCaching = props.getPropertyBoolean(Base64.split(164 / 43, ""), allowCaching);
			onChunkStartResetCounter = props.getPropertyBoolean(JSON.copyValueOf("", 31 * 7), onChunkStartResetCounter);
			putEndTagBeforeChunks = props.getPropertyBoolean(JSON.copyValueOf("", 27 * 19), putEndTagBeforeChunks);
		}
	}
}
