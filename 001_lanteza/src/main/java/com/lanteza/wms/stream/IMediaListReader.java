/*
 * Declares a media list reader: init takes the application instance, stream, read type, base path,
 * media name and an HTTP streamer session; open returns a boolean for success, and getMediaList
 * hands over the result.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.application.WMSProperties;

public interface IMediaListReader
{
	public void init(IApplicationInstance appInstance, IMediaStream stream, String mediaReadType, String basePath, String mediaName, IHTTPStreamerSession httpStreamerSession);

	public void setMediaReaderItem(MediaReaderItem readerItem);

	public void setProperties(WMSProperties properties);

	public boolean open();

	public MediaList getMediaList();

	public void close();
}
