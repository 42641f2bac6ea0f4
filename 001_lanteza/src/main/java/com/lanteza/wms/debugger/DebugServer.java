package com.lanteza.wms.debugger;

import com.lanteza.wms.application.WMSProperties;

/**
 * Settings of the debug server, as read from its configuration file.
 */
public class DebugServer
{
	private WMSProperties properties = new WMSProperties();

	public WMSProperties getProperties()
	{
		return properties;
	}
}
