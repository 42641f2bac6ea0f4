/*
 * Turns a stream request's application instance, stream, name, extension and file name into a
 * media name; init receives the MediaCache first.
 */
package com.lanteza.wms.mediacache.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;

public interface IMediaCacheContextMapper
{
	public void init(MediaCache mediaCache);

	public String getMediaNameFromContext(IApplicationInstance appInstance, IMediaStream stream, String streamName, String ext, String filename);
}
