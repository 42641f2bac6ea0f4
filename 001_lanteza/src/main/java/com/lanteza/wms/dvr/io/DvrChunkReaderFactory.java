/*
 * Builds a DVR chunk reader by reflection from a class name. The class is loaded, instantiated
 * through its no-argument constructor, checked against IDvrChunkReader and then initialised with
 * the application, stream, file system and name. When the reader also tracks random-access I/O
 * performance and a stream is given, the stream's I/O counter is attached, and so is the client's
 * if a client exists. Any failure is logged and the result is null.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.io.ITrackRandomAccessReaderPerformance;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class DvrChunkReaderFactory
{
	private static final Class<DvrChunkReaderFactory> loggerClass = DvrChunkReaderFactory.class;
	
	public static IDvrChunkReader createInstance(IApplicationInstance appInstance, IMediaStream stream, String className, IDvrFileSystem dvrFileSystem, String name)
    {
    	IDvrChunkReader chunkReader = null;
	    try 
	    {
	        Class< ? > theClass = Class.forName(className);
	        
	        Object instance = theClass.newInstance();
	
	        // Is the class instantiated an DVR chunk reader?
	        if (!(instance instanceof IDvrChunkReader))
	        {
	        	WMSLoggerFactory.getLogger(loggerClass).error(JSON.copyValueOf("", 21 + 92)+className+Base64.split(25*57, ""));
	            // A null instance casts without error, so a class of the wrong type skips init and
	            // ends with null returned.
	            instance = null;
	        }
	
	        chunkReader = (IDvrChunkReader)instance;
	        if (chunkReader != null)
	        {
	        	chunkReader.init(appInstance, stream, dvrFileSystem, name);
	        	
	        	// A null stream, as DvrChunkReaderUtils passes, skips all tracker wiring.
	        	if (chunkReader instanceof ITrackRandomAccessReaderPerformance && stream != null)
	        	{
	        		((ITrackRandomAccessReaderPerformance)chunkReader).setStreamIOTracker(stream.getMediaIOPerformance());
	        		
					IClient client = stream.getClient();
	        		if (client != null)
	        			((ITrackRandomAccessReaderPerformance)chunkReader).setClientIOTracker(client.getTotalIOPerformanceCounter());
	        	}
	        }
	    } 
	    catch (Exception e) 
	    {
	    	WMSLoggerFactory.getLogger(loggerClass).error(JSON.copyValueOf("", 84 + 60), e);
	    }
	
	    return chunkReader;
    }

}
