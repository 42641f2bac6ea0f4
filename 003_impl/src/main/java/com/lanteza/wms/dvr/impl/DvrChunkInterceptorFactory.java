/*
 * Builds the chunk interceptor of a DVR stream store by reflection from a class name. A public
 * one-parameter constructor whose parameter type accepts the store is preferred; without one, or
 * when the store is null, the no-argument constructor is used. Any failure is logged and yields
 * null.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.lang.reflect.Constructor;

public class DvrChunkInterceptorFactory
{
	private static final Class<DvrChunkInterceptorFactory> logClass = DvrChunkInterceptorFactory.class;

	/**
	 * Creates the chunk interceptor of a stream store. An interceptor class with a constructor that takes the store gets
	 * the store handed in; otherwise its no-argument constructor is used.
	 */
	public static IDvrChunkInterceptorDelegate createInstance(IDvrStreamStore streamStore, String className)
	{
		IDvrChunkInterceptorDelegate interceptor = null;
		try
		{
			Class<?> interceptorClass = Class.forName(className);
			Object interceptorObj = null;
			// getConstructors lists only public constructors, in no set order, so when several
			// match, the first one found wins.
			for (Constructor<?> constructor : interceptorClass.getConstructors())
			{
				Class<?>[] params = constructor.getParameterTypes();
				if (params.length == 1 && streamStore != null && params[0].isInstance(streamStore))
				{
					interceptorObj = constructor.newInstance(streamStore);
					break;
				}
			}
			if (interceptorObj == null)
				interceptorObj = interceptorClass.getDeclaredConstructor().newInstance();

			// A class that loads but does not implement the interface also yields null, after an
			// error log.
			if (interceptorObj instanceof IDvrChunkInterceptorDelegate)
				interceptor = (IDvrChunkInterceptorDelegate) interceptorObj;
			else
				WMSLoggerFactory.getLogger(logClass).error("DvrChunkInterceptorFactory.createInstance: class " + className + " does not implement IDvrChunkInterceptorDelegate");
		}
		catch (Exception exceptionObj)
		{
			WMSLoggerFactory.getLogger(logClass).error("DvrChunkInterceptorFactory.createInstance: " + className, exceptionObj);
		}
		return interceptor;
	}
}
