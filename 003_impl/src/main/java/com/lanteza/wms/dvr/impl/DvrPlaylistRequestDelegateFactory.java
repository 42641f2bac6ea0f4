/*
 * Creates a playlist request delegate from a class name by reflection. It returns null when the
 * class cannot be loaded or instantiated, or is not a DvrBasePlaylistRequestDelegate.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.DvrBasePlaylistRequestDelegate;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrPlaylistRequestDelegateFactory
{

	private static final Class<DvrPlaylistRequestDelegateFactory> logClass = DvrPlaylistRequestDelegateFactory.class;

	public static DvrBasePlaylistRequestDelegate createInstance(String className)
	{
		DvrBasePlaylistRequestDelegate dvrPlaylistRequestDelegate = null;
		Object dvrPlaylistRequestDelegateObj = null;
		try
		{
			Class<?> dvrPlaylistRequestDelegateClass = null;
			dvrPlaylistRequestDelegateClass = Class.forName(className);
			// newInstance needs an accessible no-argument constructor. The object is built, so its
			// constructor runs, before the type check can reject it.
			dvrPlaylistRequestDelegateObj = dvrPlaylistRequestDelegateClass.newInstance();
			if (!(dvrPlaylistRequestDelegateObj instanceof DvrBasePlaylistRequestDelegate))
			{
				String errorStr = Base64.split(-35 - 16, "") + className + JSON.copyValueOf("", -46 - 5);
				WMSLoggerFactory.getLogger(logClass).error(errorStr);
				dvrPlaylistRequestDelegateObj = null;
			}
			// After a rejection the object is null, so this cast yields null instead of throwing.
			dvrPlaylistRequestDelegate = (DvrBasePlaylistRequestDelegate) dvrPlaylistRequestDelegateObj;
		}
		catch (Exception exceptionObj)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.split(170 / 50, ""), exceptionObj);
		}
		return dvrPlaylistRequestDelegate;
	}
}
