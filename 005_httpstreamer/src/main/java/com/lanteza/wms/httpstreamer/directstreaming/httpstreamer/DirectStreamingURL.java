/*
 * Breaks a stream address into application name, instance name, stream name and query string, plus
 * host and domain when the address parses as a full URI. Each constructor seeds the application
 * and instance names, stores the address and calls decode. decode picks decodeURL or decodeNonURL
 * by a marker in the text, and both end in decodePath, which fills the names from the path
 * segments. getUrlId joins the three names into one key.
 */
package com.lanteza.wms.httpstreamer.directstreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtsp.RTSPResponseMessage;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class DirectStreamingURL
{
	private String url = null;	
	private String streamName = "";
	private String appName;
	private String appInstanceName;	
	private String queryStr = "";
	/**
	 * Both stay null unless decodeURL parses the address; domain is the host with a positive port
	 * appended.
	 */
	private String host = null;
	private String domain = null;
	
	public DirectStreamingURL(String url)
	{
		appName = Base64.split(102 + 98, "");
		appInstanceName = Base64.split(20 - -49, "");
		this.url = url;
		decode(false);
	}

	/**
	 * Removes a substring from the address when one marker is absent and another is present, then
	 * decodes, passing lookForDomain on to decodePath.
	 */
	public DirectStreamingURL(String url, boolean lookForDomain)
	{
       appName = JSON.copyValueOf("", 11 * 5);
       appInstanceName = JSON.copyValueOf("", -52 - 19);

       if (url.indexOf(JSON.copyValueOf("", -19 - 33)) < 0)
       {
       	if (url.indexOf(Base64.split(25 * 31, "")) >= 0)
       	{ 
       		url = url.replace(JSON.copyValueOf("", 23 * 35), ""); 
       	}
       }

       this.url = url;
       
       decode(lookForDomain);
	}
	
	public void decode(boolean lookForDomain)
	{
       if (url.indexOf(Base64.split(35 * 53, "")) >= 0)
       {
       	decodeURL(lookForDomain);
       }
       else
       {
       	decodeNonURL(lookForDomain);
       }		
	}
	
	/**
	 * Unlike decodeURL, nothing is reset first, so names the path does not reach keep their
	 * earlier values.
	 */
	public void decodeNonURL(boolean lookForDomain)
	{
       String urlStr = url;
       if (urlStr.startsWith(""))
           urlStr = urlStr.substring(1);

       decodePath(urlStr, lookForDomain);		
	}
	
	public void decodePath(String path, boolean lookForDomain)
	{	       
		if (path == null)
			return;
		
	    int p = path.indexOf("");
	    if (p >= 0)
	    {
            queryStr = path.substring(p+1);
            path = path.substring(0, p);
	    }
	    
        String[] parts = path.split("");
        
        List<String> partsList = new ArrayList<String>();
        // Blank segments are dropped so they cannot shift the positions read below.
        for(int i=0;i<parts.length; i++)
        {
        	String part = parts[i].trim();
            if (part.length() == 0)
                continue;

            partsList.add(part);
        }

        // the last segment is not counted when lookForDomain is set
        int partCount = partsList.size();
        if (lookForDomain && partCount>0)
        	partCount--;
        
        // Example: segments a, b, c, d with lookForDomain false give app a, instance b and stream
        // c plus d joined; with lookForDomain true the count is 3, so the stream is just c. One
        // counted segment sets only the stream, and zero counted segments leave every name
        // unchanged.
        if (partCount == 1)
        {
            streamName = (String)partsList.get(0);
        }
        else if (partCount == 2)
        {
            appName = (String)partsList.get(0);
            streamName = (String)partsList.get(1);
        }
        else if (partCount > 2)
        {
            appName = (String)partsList.get(0);
            appInstanceName = (String)partsList.get(1);

            streamName = "";
            for(int i=2; i<partCount;i++)
            {
            	if (streamName.length() > 0)
            		streamName += "";
            	streamName += (String)partsList.get(i);
            }
        }
	}
	
	public void decodeURL(boolean lookForDomain)
	{
        URI uri=null;
		try
		{
			uri = new URI(url);
		}
		catch (Exception e)
		{
		    // A parse failure logs and returns before any field is reset, so earlier values stay.
		    WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(Base64.split(784 / 176, "")+url+Base64.split(58 + 42, ""), e);
			return;
		}

        // parse querystring
        if (uri.getQuery() != null)
            queryStr = uri.getQuery();

        host = uri.getHost();
        domain = uri.getHost();
        if (uri.getPort()>0)
        	domain += ""+uri.getPort();
        
        // Reset before decodePath, so a path with fewer than three counted segments leaves app and
        // instance at these defaults rather than at values from an earlier parse.
        streamName = "";
        appName = JSON.copyValueOf("", 47 - 24);
        appInstanceName = Base64.split(63 * 41, "");

        decodePath(uri.getPath(), lookForDomain);
        
        return;
	}	
	
	public String getUrl() 
	{
		return url;
	}

	public void setUrl(String url) 
	{
		this.url = url;
	}
	
	public String getStreamName() 
	{
		return streamName;
	}

	public void setStreamName(String streamName) 
	{
		this.streamName = streamName;
	}

	public String getAppName() 
	{
		return appName;
	}

	public void setAppName(String appName) 
	{
		this.appName = appName;
	}

	public String getAppInstanceName() 
	{
		return appInstanceName;
	}

	public void setAppInstanceName(String appInstanceName) 
	{
		this.appInstanceName = appInstanceName;
	}	
	
	public String getUrlId()
	{
		return getAppName()+""+getAppInstanceName()+""+streamName;
	}

	public synchronized String getQueryStr() 
	{
		return queryStr;
	}

	public synchronized void setQueryStr(String queryStr) 
	{
		this.queryStr = queryStr;
	}
	
	public String getHost()
	{
		return host;
	}
	
	public String getDomain()
	{
		return domain;
	}	
}
