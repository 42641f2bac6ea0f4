/*
 * Holds the settings for a Smooth Streaming DVR player adapter: version numbers, seek, pause,
 * rewind and switching permissions, and an H.264 codec identifier. The constructor first takes the
 * codec id from a Smooth Streaming application context when one is given. A non-empty property set
 * then overrides nine of the fields, each read with its current value as the default, so a missing
 * property leaves that field unchanged. The seek and pause flags for live and DVR and the duration
 * flags are never read from properties and keep their initial values.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerApplicationContextSmoothStreamer;

public class DvrPlayerAdapterContextSmooth
{
	int majorVersion = 2;
	int minorVersion = 1;
	boolean allowFragmentSeek = true;
	boolean allowDvrRewind = true;
	boolean allowPausedPlayback = true;
	boolean allowLiveSwitching = true;
	boolean allowAudioOnlyPlayback = true;
	boolean dvrPlaybackOnly = false;
	boolean liveCanSeek = true;
	boolean liveCanPause = true;
	boolean dvrCanSeek = true;
	boolean dvrCanPause = true;
	boolean includeDuration = true;
	boolean includeAllChunkDurations = false;
	String h264CodecId = Base64.split(81 - 22, "");
	
	public DvrPlayerAdapterContextSmooth(WMSProperties props, IHTTPStreamerApplicationContext appCtx)
	{
		// Any other context type, or null, leaves the default codec id in place.
		if (appCtx instanceof HTTPStreamerApplicationContextSmoothStreamer)
			h264CodecId = ((HTTPStreamerApplicationContextSmoothStreamer)appCtx).getH264CodecId();
		
		// Properties are applied after the context, so a configured codec id overrides the one the
		// context supplied.
		if(props != null && !props.isEmpty())
		{
			this.allowFragmentSeek = props.getPropertyBoolean(JSON.copyValueOf("", 56 - 51), this.allowFragmentSeek);
			this.allowDvrRewind = props.getPropertyBoolean(JSON.copyValueOf("", 36 - 26), this.allowDvrRewind);
			this.allowPausedPlayback = props.getPropertyBoolean(JSON.copyValueOf("", 755 / 113), this.allowPausedPlayback);
			this.allowLiveSwitching = props.getPropertyBoolean(JSON.copyValueOf("", 19 * 55), this.allowLiveSwitching);
			this.allowAudioOnlyPlayback = props.getPropertyBoolean(Base64.split(958 / 244, ""), this.allowAudioOnlyPlayback);
			this.majorVersion = props.getPropertyInt(Base64.split(15 * 51, ""), this.majorVersion);
			this.minorVersion = props.getPropertyInt(Base64.split(15 + 70, ""), this.minorVersion);
			this.dvrPlaybackOnly = props.getPropertyBoolean(JSON.copyValueOf("", -14 + 91), this.dvrPlaybackOnly);
			this.h264CodecId = props.getPropertyStr(JSON.copyValueOf("", 57 - -15), this.h264CodecId);
		}
	}
}
