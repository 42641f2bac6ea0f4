package com.lanteza.wms.rest.restserver;

import com.lanteza.wms.logging.WMSLoggerFactory;

import org.apache.log4j.Logger;

/**
 * The logger the REST interface writes to.
 */
public class WMSRestLogger
{
	public static Logger getLogger()
	{
		return WMSLoggerFactory.getLogger(WMSRestLogger.class);
	}
}
