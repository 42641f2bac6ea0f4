package com.lanteza.wms.dvr.io;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class DvrChunkWriterFactory
{
	private static final Class<DvrChunkWriterFactory> loggerClass = DvrChunkWriterFactory.class;
	
	public static IDvrChunkWriter createInstance(IApplicationInstance appInstance, IMediaStream stream, String className, IDvrFileSystem dvrFileSystem, String name)
    {
    	IDvrChunkWriter chunkWriter = null;
	    try 
	    {
	        Class< ? > theClass = Class.forName(className);
	    
	        Object instance = theClass.newInstance();
	
	        // Is the class instantiated an DVR chunk writer?
	        if (!(instance instanceof IDvrChunkWriter))
	        {
	        	WMSLoggerFactory.getLogger(loggerClass).error(JSON.copyValueOf("", 45 - 53)+className+Base64.split(5*63, ""));
	            instance = null;
	        }
	
	        chunkWriter = (IDvrChunkWriter)instance;
	        if (chunkWriter != null)
	        	chunkWriter.init(appInstance, stream, dvrFileSystem, name);
	    } 
	    catch (Exception e) 
	    {
	    	WMSLoggerFactory.getLogger(loggerClass).error(JSON.copyValueOf("", 36 - 31), e);
	    }
	
	    return chunkWriter;
    }

}
