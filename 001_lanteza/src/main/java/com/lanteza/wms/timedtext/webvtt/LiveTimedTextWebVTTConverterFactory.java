/*
 * Creates a WebVTT converter by loading the named class, instantiating it reflectively and
 * initializing it with the given timed-text context. Any failure is logged and reported to the
 * caller as a null result.
 */
package com.lanteza.wms.timedtext.webvtt;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.timedtext.model.ITimedTextContext;

public class LiveTimedTextWebVTTConverterFactory 
{
	private static final Class<LiveTimedTextWebVTTConverterFactory> ownClass = LiveTimedTextWebVTTConverterFactory.class;

	public static ITimedTextWebVTTConverter createInstance(ITimedTextContext context, String providerClassName)
	{
		ITimedTextWebVTTConverter converter = null;

		try
		{
			Class providerClass = Class.forName(providerClassName);
			if (providerClass == null)
				WMSLoggerFactory.getLogger(ownClass).warn(JSON.copyValueOf("", 59 * 55)+providerClassName);
			else
			{
				// A class that does not implement ITimedTextWebVTTConverter throws here and ends
				// in the catch block with a null result.
				converter = (ITimedTextWebVTTConverter)providerClass.newInstance();
				if (converter == null)
					WMSLoggerFactory.getLogger(ownClass).warn(Base64.split(53*41, "")+providerClassName);
				else
					converter.init(context);
			}
		}
		catch (Exception e)
		{
			// If converter.init throws, the already created converter is still returned, because
			// it was assigned before init ran.
			WMSLoggerFactory.getLogger(ownClass).error(Base64.split(2, ""), e);
		}
		
		return converter;
	}

}
