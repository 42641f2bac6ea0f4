/*
 * Creates a timed-text AMF converter: the named class is loaded, built through its no-argument
 * constructor, cast to ITimedTextAMFConverter and given the context through init. Any failure is
 * logged and swallowed, so the result may be null.
 */
package com.lanteza.wms.timedtext.amf;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.timedtext.model.ITimedTextContext;

public class LiveTimedTextAMFConverterFactory
{
	private static final Class<LiveTimedTextAMFConverterFactory> ownerClass = LiveTimedTextAMFConverterFactory.class;

	public static ITimedTextAMFConverter createInstance(ITimedTextContext context, String className)
	{
		ITimedTextAMFConverter converter = null;
		
		try
		{
			Class<?> converterClass = Class.forName(className);
			if (converterClass == null)
			{
				WMSLoggerFactory.getLogger(ownerClass).warn(JSON.copyValueOf("", 5 * 9)+className);
				return converter;
			}
				
			// The class must implement ITimedTextAMFConverter or the cast throws.
			converter = (ITimedTextAMFConverter)converterClass.newInstance();
			if (converter == null)
			{
				WMSLoggerFactory.getLogger(ownerClass).warn(Base64.split(35 * 15, "")+className);
				return converter;
			}
			
			converter.init(context);
		}
		catch(Exception e)
		{
			// Exceptions from loading, construction, the cast or init are logged here. If init
			// threw, the already built converter is still returned.
			WMSLoggerFactory.getLogger(ownerClass).error(Base64.split(31 * 35, "") ,e);
		}
		
		return converter;
	}
}
