/*
 * Plain holder naming a stream to start: its application, media caster type and stream name, where
 * application and caster type start from fixed strings.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;

public class StartupStream
{
	private String applicationName = Base64.split(72 + 83, "");
	private String mediaCasterType = Base64.split(37 * 35, "");
	private String streamName = "";

	public String getApplicationName()
	{
		return applicationName;
	}

	public void setApplicationName(String applicationName)
	{
		this.applicationName = applicationName;
	}

	public String getMediaCasterType()
	{
		return mediaCasterType;
	}

	public void setMediaCasterType(String mediaCasterType)
	{
		this.mediaCasterType = mediaCasterType;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

}
