package com.lanteza.wms.util;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.stream.IMediaListProvider;
import com.lanteza.wms.stream.IMediaListReader;
import com.lanteza.wms.stream.MediaListReaderFactory;

/**
 * Reads the media list (a set of renditions, a SMIL file say) that a stream name stands for, with
 * the media list reader of its extension, or from the application's media list provider if it has one.
 */
public class MediaListUtils
{
	public static MediaList parseMediaList(IApplicationInstance appInstance, String streamName, String streamExt, IHTTPStreamerSession httpSession)
	{
		IMediaListReader reader = null;
		try
		{
			reader = MediaListReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), streamExt);
			if (reader == null)
				return null;
			reader.init(appInstance, null, streamExt, appInstance.getStreamStoragePath(), streamName, httpSession);
			IMediaListProvider provider = appInstance.getMediaListProvider();
			if (provider != null)
				return provider.resolveMediaList(reader, null, streamName);
			if (!reader.open())
				return null;
			return reader.getMediaList();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaListUtils.class).error("MediaListUtils.parseMediaList: " + streamName, e);
		}
		finally
		{
			if (reader != null)
				reader.close();
		}
		return null;
	}

	public static boolean doesMediaListExist(IApplicationInstance appInstance, String streamName, String streamExt, IHTTPStreamerSession httpSession)
	{
		return parseMediaList(appInstance, streamName, streamExt, httpSession) != null;
	}
}
