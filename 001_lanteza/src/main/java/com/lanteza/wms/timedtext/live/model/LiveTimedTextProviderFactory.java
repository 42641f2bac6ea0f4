/*
 * Builds a live timed-text provider by reflection from the class name held in a provider item. It
 * then initialises the provider with the item's name, the item and the context. Any exception
 * during loading, creation or init is logged as an error rather than thrown.
 */
package com.lanteza.wms.timedtext.live.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class LiveTimedTextProviderFactory
{
	static final private Class<LiveTimedTextProviderFactory>	factoryClass	= LiveTimedTextProviderFactory.class;

	/**
	 * @return Instance of ILiveTimedTextProvider. Will return null on error condition.
	 */
	public static ILiveTimedTextProvider createInstance(TimedTextLiveContext ctx,LiveTimedTextProviderItem item)
	{
		ILiveTimedTextProvider instance = null;
		try
		{
			String name = item.getName();
			String baseClassStr = item.getBaseClass();
			
			Class<?> clazz = Class.forName(baseClassStr);
			if (clazz == null)
			{
				WMSLoggerFactory.getLogger(factoryClass).warn(Base64.split(-60-(-17), "")+baseClassStr);
			}
			else
			{
				// This needs an accessible no-argument constructor. A class that does not
				// implement ILiveTimedTextProvider fails the cast and ends in the catch block.
				instance = (ILiveTimedTextProvider) clazz.newInstance();
				if (instance == null)
				{
					WMSLoggerFactory.getLogger(factoryClass).warn(Base64.split(41*41, "")+baseClassStr);
				}
				else
					instance.init(name, item, ctx);
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(factoryClass).error(JSON.copyValueOf("", 5*11), ex);
		}
		return instance;
	}
}
