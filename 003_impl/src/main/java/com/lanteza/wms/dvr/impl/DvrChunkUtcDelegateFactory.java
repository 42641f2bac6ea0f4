/*
 * Builds the UTC delegate of a DVR stream store by reflection from a class name. A public
 * one-parameter constructor whose parameter type accepts the store is preferred; without one, or
 * when the store is null, the no-argument constructor is used. Any failure is logged and yields
 * null.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.IDvrChunkUtcDelegate;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.lang.reflect.Constructor;

public class DvrChunkUtcDelegateFactory
{
	private static final Class<DvrChunkUtcDelegateFactory> logClass = DvrChunkUtcDelegateFactory.class;

	/**
	 * Creates the UTC delegate of a stream store. A delegate class with a constructor that takes the store gets the store
	 * handed in; otherwise its no-argument constructor is used.
	 */
	public static IDvrChunkUtcDelegate createInstance(IDvrStreamStore streamStore, String className)
	{
		IDvrChunkUtcDelegate utcDelegate = null;
		try
		{
			Class<?> delegateClass = Class.forName(className);
			Object delegateObj = null;
			// getConstructors lists only public constructors, in no set order, so when several
			// match, the first one found wins.
			for (Constructor<?> constructor : delegateClass.getConstructors())
			{
				Class<?>[] params = constructor.getParameterTypes();
				if (params.length == 1 && streamStore != null && params[0].isInstance(streamStore))
				{
					delegateObj = constructor.newInstance(streamStore);
					break;
				}
			}
			if (delegateObj == null)
				delegateObj = delegateClass.getDeclaredConstructor().newInstance();

			// A class that loads but does not implement IDvrChunkUtcDelegate also yields null,
			// after an error log.
			if (delegateObj instanceof IDvrChunkUtcDelegate)
				utcDelegate = (IDvrChunkUtcDelegate) delegateObj;
			else
				WMSLoggerFactory.getLogger(logClass).error("DvrChunkUtcDelegateFactory.createInstance: class " + className + " does not implement IDvrChunkUtcDelegate");
		}
		catch (Exception exceptionObj)
		{
			WMSLoggerFactory.getLogger(logClass).error("DvrChunkUtcDelegateFactory.createInstance: " + className, exceptionObj);
		}
		return utcDelegate;
	}
}
