/*
 * Loads a delegate class by its fully qualified name, instantiates it through its no-argument
 * constructor and initialises it with the reader and context. init receives a null interface, so
 * the instance keeps its own supportedInterface. Any failure, such as an unknown class, a class
 * that does not implement the delegate interface or a failed construction, is logged and null is
 * returned.
 */
package com.lanteza.wms.timedtext.vod.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.timedtext.model.IVODTimedTextDelegate;

public class VODTimedTextDelegateFactory 
{
	private final static Class<VODTimedTextDelegateFactory> logClass = VODTimedTextDelegateFactory.class;
	
	public static IVODTimedTextDelegate createInstance(IMediaReader module, TimedTextMediaReaderContext ctx, String expectedClass)
	{
		IVODTimedTextDelegate activeProvider = null;
		Class<?>classDefinition = null;
		try	
		{
			classDefinition = Class.forName(expectedClass);

			if (classDefinition == null)
				WMSLoggerFactory.getLogger(logClass).warn(Base64.split(-56-42,"")+ expectedClass);
			else
			{
				// The cast fails with ClassCastException if the class does not implement
				// IVODTimedTextDelegate; that exception is caught below, and null is returned.
				activeProvider = (IVODTimedTextDelegate) classDefinition.newInstance();
				if (activeProvider == null)
					WMSLoggerFactory.getLogger(logClass).warn(Base64.split(29-(-53),"")+ expectedClass);
				else
					activeProvider.init(module, ctx, null);
			}
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.copyValueOf("",20+88),e);
		}

		return activeProvider;
	}
}
