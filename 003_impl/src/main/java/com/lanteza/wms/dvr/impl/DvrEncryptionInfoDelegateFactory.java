/*
 * Builds an encryption info delegate from a class name by reflection. When the class can't be
 * loaded or built, or isn't a DvrBaseEncryptionInfoDelegate, it logs an error and returns null.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.DvrBaseEncryptionInfoDelegate;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrEncryptionInfoDelegateFactory
{
	private static final Class<DvrEncryptionInfoDelegateFactory> logClass = DvrEncryptionInfoDelegateFactory.class;

	public static DvrBaseEncryptionInfoDelegate createInstance(String className)
	{
		DvrBaseEncryptionInfoDelegate encryptionDelegate = null;
		try
		{
			// The class needs an accessible no-argument constructor; a missing or inaccessible one
			// throws and is caught below.
			Object encryptionDelegateObj = Class.forName(className).getDeclaredConstructor().newInstance();
			if (encryptionDelegateObj instanceof DvrBaseEncryptionInfoDelegate)
				encryptionDelegate = (DvrBaseEncryptionInfoDelegate) encryptionDelegateObj;
			else
				WMSLoggerFactory.getLogger(logClass).error("DvrEncryptionInfoDelegateFactory.createInstance: class " + className + " does not extend DvrBaseEncryptionInfoDelegate");
		}
		catch (Exception exceptionObj)
		{
			WMSLoggerFactory.getLogger(logClass).error("DvrEncryptionInfoDelegateFactory.createInstance: " + className, exceptionObj);
		}
		// Null on every failure path, so callers must check it before use.
		return encryptionDelegate;
	}
}
