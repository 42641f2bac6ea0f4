/*
 * Creates a recordings loader by reflection from a class name, checks that the new object
 * implements IDvrRecordingsLoader, and passes it the stream manager through init before returning
 * it. If lookup, construction or the type check fails, the failure is logged and the method
 * returns null.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.IDvrRecordingsLoader;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrRecordingsLoaderFactory
{
	private static final Class<DvrRecordingsLoaderFactory> logClass = DvrRecordingsLoaderFactory.class;
	
	public static IDvrRecordingsLoader createInstance(IDvrStreamManager manager, String className)
	{
		IDvrRecordingsLoader recordingsLoader = null;
		try
		{
			// Class.newInstance needs an accessible no-argument constructor, and a class that
			// cannot be found or built ends in the catch below.
			Class<?> tempClass = Class.forName(className);
			Object obj = tempClass.newInstance();
			if (!(obj instanceof IDvrRecordingsLoader))
			{
				WMSLoggerFactory.getLogger(logClass).error(Base64.split(17 - 45, "") + className + JSON.copyValueOf("", 15 * 23));
				// Clearing the object makes the cast yield null, so init is skipped and the caller
				// receives null.
				obj = null;
			}
			
			recordingsLoader = (IDvrRecordingsLoader)obj;
			if (recordingsLoader != null)
				recordingsLoader.init(manager);
		}
		catch(Exception ex) 
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.copyValueOf("", 110 - 95), ex);
		}
		
		return recordingsLoader;
	}
}
