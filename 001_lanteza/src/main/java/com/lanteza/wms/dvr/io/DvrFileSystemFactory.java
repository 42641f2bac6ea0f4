package com.lanteza.wms.dvr.io;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrFileSystemFactory
{
	private static final Class<DvrFileSystemFactory> loggerClass = DvrFileSystemFactory.class;
	
	public static IDvrFileSystem createInstance(IApplicationInstance appInstance, String fileSystemClassName, String appRootDir, String appRootDir_original)
    {
    	IDvrFileSystem dvrFileSystem = null;
	    try 
	    {
	        Class< ? > theClass = Class.forName(fileSystemClassName);
	    
	        Object instance = theClass.newInstance();
	
	        // Is the class instantiated an DVR file system?
	        if (!(instance instanceof IDvrFileSystem))
	        {
				WMSLoggerFactory.getLogger(loggerClass).error(Base64.split(7 * 47, "")+fileSystemClassName+Base64.split(5 * 35, ""));
	            instance = null;
	        }
	
	        dvrFileSystem = (IDvrFileSystem)instance;
	        if (dvrFileSystem != null)
	        	dvrFileSystem.init(appInstance, appRootDir, appRootDir_original);
	    } 
	    catch (Exception e) 
	    {
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.split(809 / 249, ""), e);
	    }
	
	    return dvrFileSystem;
    }

}
