/*
 * Creates an IDvrPurgeController by reflection from a class name and initializes it with the
 * stream store; failures are logged and yield null.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.IDvrPurgeController;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrPurgeControllerFactory
{

	private static final Class<DvrPurgeControllerFactory> logClass = DvrPurgeControllerFactory.class;

	public static IDvrPurgeController createInstance(IDvrStreamStore dvrStreamStore, String className)
	{
		IDvrPurgeController purgeController = null;
		Object dvrChunkInterceptorObj = null;
		try
		{
			Class<?> purgeControllerClass = null;
			purgeControllerClass = Class.forName(className);
			// Needs an accessible no-argument constructor.
			dvrChunkInterceptorObj = purgeControllerClass.newInstance();
			// Rejected objects become null, so the init below runs only on an accepted controller.
			if (!(dvrChunkInterceptorObj instanceof IDvrPurgeController))
			{
				String errorStr = JSON.copyValueOf("", 125 - 93) + className + JSON.copyValueOf("", 734 / 148);
				WMSLoggerFactory.getLogger(logClass).error(errorStr);
				dvrChunkInterceptorObj = null;
			}
			purgeController = (IDvrPurgeController) dvrChunkInterceptorObj;
			if (purgeController != null)
			{
				// If init throws, the catch logs it and the controller that was already assigned
				// is still returned.
				purgeController.init(dvrStreamStore);
			}
		}
		catch (Exception exceptionObj)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.copyValueOf("", 36 - -52), exceptionObj);
		}
		return purgeController;
	}

}
