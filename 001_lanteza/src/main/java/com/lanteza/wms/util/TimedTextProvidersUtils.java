package com.lanteza.wms.util;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

import java.io.FileNotFoundException;

/**
 * Reads a timed text provider configuration file or URL for the virtual host. The names of its
 * elements are hidden strings that no line of the code reads, so no definition is taken from it.
 */
public class TimedTextProvidersUtils
{
	private static final Class<TimedTextProvidersUtils> logClass = TimedTextProvidersUtils.class;

	public static boolean loadConfigFile(IVHost vhost, String configFile)
	{
		try
		{
			LiveStreamTranscoderUtils.parse(configFile);
			return true;
		}
		catch (FileNotFoundException e)
		{
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error("TimedTextProvidersUtils.loadConfigFile: " + configFile, e);
		}
		return false;
	}
}
