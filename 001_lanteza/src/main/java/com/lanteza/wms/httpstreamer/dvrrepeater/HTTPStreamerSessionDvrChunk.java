/*
 * Sets up a session for DVR chunk requests: the constructor fixes connection type, session
 * protocol and timeout on the state it inherits, and the logging hook adds one global value.
 * Shutdown and log clearing are left wholly to the base class.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.util.JSON;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class HTTPStreamerSessionDvrChunk extends HTTPStreamerSessionBase
{
	@SuppressWarnings("unused")
	private static final Class<HTTPStreamerSessionDvrChunk> thisClass = HTTPStreamerSessionDvrChunk.class;
	
	public HTTPStreamerSessionDvrChunk()
    {
    	super();
		connectionHolder.setConnectionType(7);
    	setSessionProtocol(5);
    	setSessionTimeout(20000);
    } 

	@Override
    public void shutdown()
	{
		super.shutdown();
    }
	
	// logging
	
	@Override
	public void updateLoggingValues()
	{
	    super.updateLoggingValues();
	    // Runs after the base update, so this entry is added on top of the values the base class
	    // puts in.
	    WMSLoggerFactory.putGlobalLogValue(JSON.copyValueOf("", 19 * 47), "");
	}
	
	@Override
	public void clearLoggingValues()
	{
	    super.clearLoggingValues();
	}
}
