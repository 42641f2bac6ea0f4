package com.lanteza.wms.stream.livetranscoder;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStream;

// what every live stream transcoder keeps: the name of the stream it transcodes, its application
// instance, and its properties: those of its transcoder definition, then the application's transcoder properties
public abstract class LiveStreamTranscoderBase implements ILiveStreamTranscoder
{
	protected String streamName = null;
	protected IApplicationInstance appInstance = null;
	protected WMSProperties properties = new WMSProperties();

	public void init(String streamName, IMediaStream stream, String transcodeType, IApplicationInstance appInstance, LiveStreamTranscoderItem lstItem)
	{
		this.streamName = streamName;
		this.appInstance = appInstance;
		if (lstItem != null)
			WMSProperties.cloneProperties(lstItem.getProperties(), properties);
		if (appInstance != null)
			WMSProperties.cloneProperties(appInstance.getTranscoderProperties(), properties);
	}

	public String getStreamName()
	{
		return streamName;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}
}
