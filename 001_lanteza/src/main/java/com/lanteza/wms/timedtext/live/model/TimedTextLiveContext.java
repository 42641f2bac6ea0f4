/*
 * Names the live stream whose timed text is handled, by application instance and stream name. Only
 * the instance is reachable through ITimedTextContext; the stream name is a public field that
 * callers read directly.
 */
package com.lanteza.wms.timedtext.live.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.timedtext.model.ITimedTextContext;

/**
 * The live stream whose timed text is converted
 */
public class TimedTextLiveContext implements ITimedTextContext
{
	public IApplicationInstance appInstance = null;
	public String streamName = null;

	public TimedTextLiveContext(IApplicationInstance appInstance, String streamName)
	{
		this.appInstance = appInstance;
		this.streamName = streamName;
	}

	@Override
	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}
}
