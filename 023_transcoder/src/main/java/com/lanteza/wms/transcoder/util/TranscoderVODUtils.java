package com.lanteza.wms.transcoder.util;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderFactory;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderItem;
import com.lanteza.wms.transcoder.model.LiveStreamTranscoder;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;

public class TranscoderVODUtils
{
	// transcoder type of a VOD transcoder: it loads its template but starts no live transcoding session
	public static final int TRANSCODER_TYPE_VOD = 2;

	// a VOD session for the first of the application's transcoders whose template loads for the session's
	// stream; null when there is none (or the transcoder licence refuses it)
	public static TranscoderVODSession createTranscoderVODSession(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
		IMediaStream stream = httpSession.getStream();
		String transcoderList = appInstance.getLiveStreamTranscoderList();
		if (stream == null || transcoderList == null || !LiveStreamTranscoder.isTranscoderAvailable(false))
			return null;

		for (String transcoderName : transcoderList.split(Base64.split(49*61, "")))
		{
			transcoderName = transcoderName.trim();
			if (transcoderName.length() <= 0)
				continue;
			LiveStreamTranscoderItem item = appInstance.getVHost().getLiveStreamTranscoderList().getLiveStreamTranscoderDef(transcoderName);
			if (item == null)
				continue;
			ILiveStreamTranscoder transcoder = LiveStreamTranscoderFactory.createInstance(stream, item, TRANSCODER_TYPE_VOD);
			if (transcoder instanceof LiveStreamTranscoder && ((LiveStreamTranscoder)transcoder).isTemplateLoaded())
				return new TranscoderVODSession(appInstance, (LiveStreamTranscoder)transcoder);
		}
		return null;
	}
}
