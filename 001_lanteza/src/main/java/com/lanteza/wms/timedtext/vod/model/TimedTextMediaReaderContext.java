/*
 * Carries, in public mutable fields, what a timed text provider needs to know about the media
 * being read: the application instance, the storage base path, the media name and extension, the
 * stream and the caption request. Through ITimedTextContext it exposes only the application
 * instance, which is how a converter given this context in init reaches the application.
 */
package com.lanteza.wms.timedtext.vod.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.timedtext.model.ITimedTextContext;
import com.lanteza.wms.timedtext.model.TimedTextRequest;

/**
 * The media reader whose VOD asset the timed text goes with
 */
public class TimedTextMediaReaderContext implements ITimedTextContext
{
	public String randomAccessReaderClass = null;
	public IApplicationInstance appInstance = null;
	public String basePath = null;
	public String mediaName = null;
	public String mediaExtension = null;
	public IMediaStream stream = null;
	public TimedTextRequest captionRequest = null;

	public TimedTextMediaReaderContext(IMediaReader mediaReader, String randomAccessReaderClass, IApplicationInstance appInstance, String basePath, String mediaName, String mediaExtension, IMediaStream stream, TimedTextRequest captionRequest)
	{
		this.randomAccessReaderClass = randomAccessReaderClass;
		this.appInstance = appInstance;
		this.basePath = basePath;
		this.mediaName = mediaName;
		this.mediaExtension = mediaExtension;
		this.stream = stream;
		this.captionRequest = captionRequest;
	}

	@Override
	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}
}
