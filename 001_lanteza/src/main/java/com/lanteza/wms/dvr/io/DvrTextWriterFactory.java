package com.lanteza.wms.dvr.io;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrTextWriter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class DvrTextWriterFactory
{
	private static final Class<DvrTextWriterFactory> loggerClass = DvrTextWriterFactory.class;
	
	public static IDvrTextWriter createInstance(IApplicationInstance appInstance, IMediaStream stream, String className, IDvrFileSystem dvrFileSystem, String mediaName)
    {
    	IDvrTextWriter textWriter = null;
	    try 
	    {
	        Class< ? > theClass = Class.forName(className);
	    
	        Object instance = theClass.newInstance();
	
	        // Is the class instantiated an DVR text writer?
	        if (!(instance instanceof IDvrTextWriter))
	        {
				WMSLoggerFactory.getLogger(loggerClass).error(Base64.split(462 / 91, "")+className+Base64.split(640 / 179, ""));
	            instance = null;
	        }
	
	        textWriter = (IDvrTextWriter)instance;
	        if (textWriter != null)
	        	textWriter.init(appInstance, stream, dvrFileSystem, mediaName);
	    } 
	    catch (Exception e) 
	    {
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.split(59 * 13, ""), e);
	    }
	
	    return textWriter;
    }

}
