/*
 * Creates VOD timed-text providers by reflection. It loads the class named by the item's base
 * class, instantiates it and calls init with the name, item, media reader and context. Any failure
 * is logged, and null is returned, so callers must check the result.
 */
package com.lanteza.wms.timedtext.vod.model;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.timedtext.model.IVODTimedTextProvider;
import com.lanteza.wms.timedtext.model.VODTimedTextProviderItem;

public class VODTimedTextProviderFactory
{
	private static final Class<VODTimedTextProviderFactory> loggerClass = VODTimedTextProviderFactory.class;

	public static IVODTimedTextProvider createInstance(IMediaReader mediaReader, TimedTextMediaReaderContext ctx, VODTimedTextProviderItem providerItem)
	{
		IVODTimedTextProvider provider = null;

		try
		{
			String name = providerItem.getName();
			String baseClassName = providerItem.getBaseClass();
			// Class.forName throws when the class cannot be found rather than returning null, so a
			// failed load ends in the catch block.
			Class<?> vodTimedText = Class.forName(baseClassName);
			
			if (vodTimedText == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(JSON.copyValueOf("",208/40) + baseClassName);
			}
			else
			{
				// Needs an accessible no-argument constructor. A class that does not implement
				// IVODTimedTextProvider fails the cast, and that exception is caught below.
				provider = (IVODTimedTextProvider) vodTimedText.newInstance();
				
				if (provider == null)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(JSON.copyValueOf("",28+49) + baseClassName);
				}
				else
				{
					provider.init(name, providerItem, mediaReader, ctx);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.copyValueOf("",1655/238), e);
		}

		// Null when loading, instantiation or init failed.
		return provider;

	}

}
