package com.lanteza.wms.dvr.io;

import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrTextReader;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class DvrTextReaderFactory
{
	private static final Class<DvrTextReaderFactory> loggerClass = DvrTextReaderFactory.class;
	
	public static IDvrTextReader createInstance(IApplicationInstance appInstance, String className, IDvrFileSystem dvrFileSystem, String mediaName, IMediaStream stream)
    {
    	IDvrTextReader textReader = null;
	    try 
	    {
	        Class< ? > theClass = Class.forName(className);
	    
	        Object instance = theClass.newInstance();
	
	        // Is the class instantiated an DVR text reader?
	        if (!(instance instanceof IDvrTextReader))
	        {
			    WMSLoggerFactory.getLogger(loggerClass).error(JSON.copyValueOf("", 702 / 126)+className+JSON.copyValueOf("", 788 / 189));
	            instance = null;
	        }
	
	        textReader = (IDvrTextReader)instance;
	        if (textReader != null)
	        	textReader.init(appInstance, stream, dvrFileSystem, mediaName);
	    } 
	    catch (Exception e) 
	    {
	    	WMSLoggerFactory.getLogger(loggerClass).error(JSON.copyValueOf("", -34 - -32), e);
	    }
	
	    return textReader;
    }

}
