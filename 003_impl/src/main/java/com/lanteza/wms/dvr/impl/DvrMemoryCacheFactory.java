/*
 * Creates a chunk memory cache by reflection from a class name, calling its no-argument
 * constructor and then init with the stream store. It returns null if the class is not an
 * IDvrChunkMemoryCache or if any step throws. Both of those cases are logged as errors.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.IDvrChunkMemoryCache;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrMemoryCacheFactory
{
	private static final Class<DvrMemoryCacheFactory> loggerClass = DvrMemoryCacheFactory.class;


	public static IDvrChunkMemoryCache createInstance(IDvrStreamStore streamStore, String className)
	{
		IDvrChunkMemoryCache streamCache = null;
		try
		{
			Object o = Class.forName(className).newInstance();
			// A wrong type logs the class name and nulls the object, so the cast below yields null
			// and init is skipped.
			if (!(o instanceof IDvrChunkMemoryCache))
			{
				WMSLoggerFactory.getLogger(loggerClass).error(Base64.split(39*35,"") + className + JSON.copyValueOf("",15));
				o = null;
			}
			streamCache = (IDvrChunkMemoryCache) o;
			if (streamCache != null)
			{
				streamCache.init(streamStore);
			}
		}
		catch (Exception e)
		{
			// Any failure ends up here, including an unknown or null class name or an exception
			// from init, and the method returns null.
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.copyValueOf("",981/206), e);
		}
		return streamCache;
	}
}
