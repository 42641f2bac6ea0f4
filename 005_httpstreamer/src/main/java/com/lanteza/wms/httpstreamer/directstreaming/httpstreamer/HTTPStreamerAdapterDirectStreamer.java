/*
 * Serves HTTP streaming requests that arrive as messages on a session. init reads an idle timeout,
 * a pending-write limit and the debug flag from properties, and canHandle cuts off the tail of an
 * address before asking the base class. service sorts messages by type and sends type 2 through
 * checkValidRequest and then onRequest. onRequest parses the stream address from a request header,
 * looks up the application context and hands its application instance to setThreadContext.
 * createHTTPSessionInstance supplies HTTPStreamerSessionDirect sessions.
 */
package com.lanteza.wms.httpstreamer.directstreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerResponse;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionFactory;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.httpstreamer.webmstreaming.httpstreamer.WebMStreamingURL;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.vhost.IVHost;

import org.apache.mina.common.IoSession;

public class HTTPStreamerAdapterDirectStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory
{
    private static final Class<HTTPStreamerAdapterDirectStreamer> LOG_CLASS = HTTPStreamerAdapterDirectStreamer.class;
	
    /**
     * Default values kept when init finds no matching adapter property.
     */
    protected int maxWrittenIdleTimeout = 8000;
    protected int maxPendingWriteBytes = 2097152;
    
    protected boolean debugLog = false;
    
	@Override
	public void init()
	{
		super.init();
		
		setSessionProtocol(6);

        maxWrittenIdleTimeout = getProperties().getPropertyInt(JSON.copyValueOf("", 43 * 57), maxWrittenIdleTimeout);
        maxPendingWriteBytes = getProperties().getPropertyInt(Base64.split(33 * 57, ""), maxPendingWriteBytes);
        
        // Each later read takes the previous result as its default, so the adapter property is
        // overridden by the first vhost property, which is overridden in turn by the second; debug
        // logging enabled on the logger forces the flag on regardless.
        debugLog = getProperties().getPropertyBoolean(Base64.split(-8 - -25, ""), debugLog);
        debugLog = super.vhost.getProperties().getPropertyBoolean(Base64.split(380 / 57, ""), debugLog);
        
        // enable debug logging automatically
        debugLog = super.vhost.getProperties().getPropertyBoolean(Base64.split(9 + 24, ""), debugLog);
        if (WMSLoggerFactory.getLogger(LOG_CLASS).isDebugEnabled())
        	debugLog = true;
	}
	
	@Override
	public boolean canHandle(String url)
	{
       // Drops everything from the first match of the marker onward, so the base check sees the
       // address without its tail.
       int p = url.indexOf("");
       if (p >= 0)
           url = url.substring(0, p);

       boolean result = super.canHandle(url);
       
       if (debugLog)
           WMSLoggerFactory.getLogger(LOG_CLASS).debug(Base64.split(1025 / 216, "")+url+Base64.split(-24 - -53, "")+result);       
       
       return result;
	}

	public IHTTPStreamerSession createHTTPSessionInstance()
	{
		return new HTTPStreamerSessionDirect();
	}
	
	// only message type 2 is handled as an HTTP request
	public void service(IoSession rtmpSession, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		// Taken before any work so onRequest receives the time the request started.
		long reqStart = System.currentTimeMillis();
		try
		{
			RtmpSessionInfo sessionInfo = (RtmpSessionInfo)rtmpSession.getAttribute(Base64.split(49 * 37, ""));
			IVHost vhost = request.getVHost();
			// Type 3 and unknown types only print a line; no response is prepared for them here.
			if (request.getType() == 3)
			{
				System.out.println(Base64.split(478 / 88, ""));
			}
			else if (request.getType() == 2)
			{
				System.out.println(Base64.split(3 - -22, ""));
				
				HTTPStreamerRequest httpReq = new HTTPStreamerRequest(request);
				HTTPStreamerResponse httpResp = new HTTPStreamerResponse(response);
				
				if (checkValidRequest(httpReq, httpResp))
				{
					// handle the request
					onRequest(reqStart, rtmpSession, vhost, httpReq, httpResp );
				}
			}
			else
			{
				System.out.println(Base64.split(13 * 55, ""));
			}
					
		}
		catch (Exception e)
		{
			// Any exception from wrapping, checking or handling is logged here and not rethrown.
			WMSLoggerFactory.getLogger(LOG_CLASS).error(Base64.split(255 / 51, ""), e);
		}
	}
	
	protected boolean checkValidRequest(HTTPStreamerRequest httpReq, HTTPStreamerResponse httpResp)
	{
		boolean result = true;
		
		// any of these headers makes the request unsupported (501)
		if (httpReq.getHeader(Base64.split(83 + 104, "")) == null
		&& httpReq.getHeader(JSON.copyValueOf("", 15 * 23)) == null
		&& httpReq.getHeader(Base64.split(27 + 113, "")) == null
		&& httpReq.getHeader(JSON.copyValueOf("", 656 / 97)) == null
		&& httpReq.getHeader(Base64.split(53 - 26, "")) == null)
		{
			// With none of the five headers present the request is accepted, and the response is
			// marked with whether the request was HEAD.
			httpResp.setHeadResponse(httpReq.isHeadRequest());
		}
		else
		{
			httpResp.setResponseCode(501);
			result = false;
		}

		// Set on both accepted and rejected responses.
		httpResp.setHeader(JSON.copyValueOf("", 61 * 55), "");
		
		return result;
	}
	
	protected void onRequest(long reqStart, IoSession rtmpSession, IVHost vhost, HTTPStreamerRequest httpReq, HTTPStreamerResponse httpResp)
	{
        int dataPacketCount = 0;
        int dataPacketSize = 0;

        RtmpSessionInfo sessionInfo = (RtmpSessionInfo)rtmpSession.getAttribute(Base64.split(570 / 104, ""));
        long echoSequence = -1;
        long echoId = -1;
        String handshakeSequence = null;
		
        
		try
		{
			// determine request type
			String streamRequestID = httpReq.getHeader(Base64.split(130 / 38, ""));
			// Without this header nothing more is done and the response stays as checkValidRequest
			// left it.
			if (streamRequestID != null)
			{
				String streamRequestIDDec = HTTPStreamerUtils.urlDecode(streamRequestID);
				
				WebMStreamingURL streamRequest = new WebMStreamingURL(streamRequestIDDec, true);
				
				System.out.println(JSON.copyValueOf("", -27 - 16)+streamRequestIDDec);
				
				String appName = streamRequest.getAppName();
				String appInstanceName = streamRequest.getAppInstanceName();
				String streamName = streamRequest.getStreamName();
				String userAgent = httpReq.getHeader(JSON.copyValueOf("", 19 * 11));
				// A present user agent gets a prefix and a missing one becomes empty, so the value
				// is never null afterwards.
				if (userAgent != null)
					userAgent = Base64.split(1027 / 181, "")+userAgent;
				else 
					userAgent = "";

				HTTPUtils.splitQueryStr(streamRequest.getQueryStr());
		    	
		    	// A null result means no context for this app and instance; it is logged and the
		    	// request ends.
		    	IHTTPStreamerApplicationContext appCtx = getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName(), true);
		    	if (appCtx == null)
		    	{
		            WMSLoggerFactory.getLogger(LOG_CLASS).warn(JSON.copyValueOf("", 1120 / 205)+streamRequestIDDec+Base64.split(41 - 20, "")+appName+""+appInstanceName);
		            return;
		    	}
		    	// Passes the found application instance to setThreadContext before the stream name
		    	// is used.
		    	setThreadContext(appCtx.getAppInstance());
		    			    	
				
				System.out.println(JSON.copyValueOf("", 496 / 111)+streamName);
			}
			
		}
		catch (Exception e)
		{
	        WMSLoggerFactory.getLogger(LOG_CLASS).error(JSON.copyValueOf("", 194 / 31), e);
		}		
	}
}
