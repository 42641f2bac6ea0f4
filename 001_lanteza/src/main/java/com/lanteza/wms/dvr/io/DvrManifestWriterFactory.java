package com.lanteza.wms.dvr.io;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrManifestWriterFactory
{
	private static final Class<DvrManifestWriterFactory> loggerClass = DvrManifestWriterFactory.class;
	
	public static IDvrManifestPersister createInstance(IApplicationInstance appInstance, String className, IDvrFileSystem dvrFileSystem, IDvrStreamStore dvrStreamStore)
    {
    	IDvrManifestPersister manifestPersister = null;
	    try 
	    {
	        Class< ? > theClass = Class.forName(className);
	        
	        Object instance = theClass.newInstance();
	
	        // Is the class is instantiated an DVR chunk manifest writer?
	        if (!(instance instanceof IDvrManifestPersister))
	        {
	        	WMSLoggerFactory.getLogger(loggerClass).error(JSON.copyValueOf("", 23 * 21)+className+Base64.split(107 + 58, ""));
	            instance = null;
	        }
	
	        manifestPersister = (IDvrManifestPersister)instance;
	        if (manifestPersister != null)
	        	manifestPersister.init(appInstance, dvrFileSystem, dvrStreamStore);
	    } 
	    catch (Exception e) 
	    {
	    	WMSLoggerFactory.getLogger(loggerClass).error(Base64.split(19 * 45, ""), e);
	    }
	
	    return manifestPersister;
    }

}
