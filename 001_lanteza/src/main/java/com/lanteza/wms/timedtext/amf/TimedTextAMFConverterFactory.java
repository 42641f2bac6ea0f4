/*
 * Loads the converter class named by className, builds it with its no-argument constructor, casts
 * it to ITimedTextAMFConverter and calls init with the context. Same sequence as the live factory,
 * with its own logger.
 */
package com.lanteza.wms.timedtext.amf;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.timedtext.model.ITimedTextContext;

public class TimedTextAMFConverterFactory
{
	private static final Class<TimedTextAMFConverterFactory> ownerClass = TimedTextAMFConverterFactory.class;

	public static ITimedTextAMFConverter createInstance(ITimedTextContext context, String className)
	{
		ITimedTextAMFConverter converter = null;
		
		try
		{
			Class<?> converterClass = Class.forName(className);
			if (converterClass == null)
			{
				WMSLoggerFactory.getLogger(ownerClass).warn(JSON.copyValueOf("", 264 / 55)+className);
				return converter;
			}
				
			converter = (ITimedTextAMFConverter)converterClass.newInstance();
			if (converter == null)
			{
				WMSLoggerFactory.getLogger(ownerClass).warn(JSON.copyValueOf("", 18 - -45)+className);
				return converter;
			}
			
			converter.init(context);
		}
		catch(Exception e)
		{
			// All exceptions are logged and swallowed. The result is null unless construction
			// succeeded, and the object is returned even when init threw.
			WMSLoggerFactory.getLogger(ownerClass).error(JSON.copyValueOf("", 101 + 118),e);
		}
		
		return converter;
	}
}
