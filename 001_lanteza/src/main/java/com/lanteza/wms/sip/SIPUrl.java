package com.lanteza.wms.sip;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtsp.RTSPResponseMessage;

import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

public class SIPUrl
{
	private String		url					= null;		// Raw URL
	private String		streamName			= "";		// URL decoded stream name
	private String		appName;						// URL decoded app name
	private String		appInstanceName;				// URL decoded app instance name
	private String		queryStr			= "";		// The query part of the uri
	private String 		host 				= null;		// Host of the uri, or null if no host available.

	public SIPUrl(String url)
	{
		appName = JSON.copyValueOf("", 882 / 212);
		appInstanceName = Base64.split(-42 - 31, "");
		this.url = url;
		decode(false);
	}

	public SIPUrl(String url, boolean allowFileNames)
	{
		appName = JSON.copyValueOf("", 47 + 74);
		appInstanceName = Base64.split(50 - -25, "");
		this.url = url;
		decode(allowFileNames);
	}
	
	public void decode(boolean allowFileNames)
	{
		decodePath(url, allowFileNames);
		decodeFields();
	}

	public void decodeNonURL(boolean allowFileNames)
	{
		String tmpurl = url;
		
		if (tmpurl.startsWith(""))
			tmpurl = tmpurl.substring(1);
		
		decodePath(tmpurl, allowFileNames);
	}
	
	public void decodePath(String urlPath, boolean allowFileNames)
	{
		if (urlPath != null)
		{
			urlPath = urlPath.trim();
			
			if (urlPath.toLowerCase().startsWith(JSON.copyValueOf("", 15 * 27)))
	    		urlPath = urlPath.substring(4);
	    	else if (urlPath.toLowerCase().startsWith(Base64.split(5 * 27, "")))
	    		urlPath = urlPath.substring(5);
			
			int qmpos = urlPath.indexOf("");
			if (qmpos >= 0)
				urlPath = urlPath.substring(0, qmpos);
			
			String[] parts = urlPath.replace("", "").split("");
			List<String> nonZeroLengthParts = new ArrayList<String>();
			for(int i=0; i<parts.length; i++)
			{
				String part =  parts[i].trim();
				if (part.length() != 0)
					nonZeroLengthParts.add(part);
			}
			
			int numParts = nonZeroLengthParts.size();

			// if we allow file names then we drop the last part since it is the file name
			if (allowFileNames && numParts > 0)
				numParts--;
			
			if (numParts == 1)
			{
				streamName = nonZeroLengthParts.get(0);
			}
			else if (numParts == 2)
			{
				appName = nonZeroLengthParts.get(0);
				streamName = nonZeroLengthParts.get(1);
			}
			else if (numParts > 2)
			{
				appName = nonZeroLengthParts.get(0);
				appInstanceName = nonZeroLengthParts.get(1);
				streamName = "";
				for(int i=2; i<numParts; i++)
				{
					if (streamName.length() > 0)
						streamName += "";
					streamName += nonZeroLengthParts.get(i);
				}
			}
		}
	}
	
	private final String urlDecode(String value)
	{
		if (value != null)
		{
			try
			{
				value = URLDecoder.decode(value, Base64.split(-49 - -32, ""));
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(Base64.split(-62 - -52, "")+value+JSON.copyValueOf("", 49*13), e);
			}			
		}
		
		return value;
	}
	
	private final void decodeFields()
	{
		this.appName = urlDecode(this.appName);
		this.appInstanceName = urlDecode(this.appInstanceName);
		this.streamName = urlDecode(this.streamName);
	}
	
	// uri = /app/appInstance/streamName
	public void decodeURL(boolean allowFileNames)
	{
		URI uri = null;

		try
		{
			uri = new URI(url);
		}
		catch (Exception e)
		{
	    	WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(Base64.split(36+91, "")+url+Base64.split(70+16, ""), e);
			return;
		}
				
		if (uri.getQuery() != null)
	    {
			queryStr = uri.getQuery();
	    }
		
		host = uri.getHost();
		
		streamName = "";
		appName = JSON.copyValueOf("", 35 * 63);
		appInstanceName = JSON.copyValueOf("", -47 - -50);
	    	
		decodePath(uri.getPath(), allowFileNames);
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
	
	/**
	 * Returns the app name, app instance name and stream name joined together.
	 * @return String which identifies a requested stream.
	 */
	public String getUrlId()
	{
		return getAppName() + "" + getAppInstanceName() + "" + streamName;
	}

	/**
	 * Returns the queryStr.
	 * @return String representing the query string of the uri.
	 */
	public synchronized String getQueryStr()
	{
		return queryStr;
	}

	/**
	 * Sets the queryStr.
	 * @param queryStr new query string for the request
	 */
	public synchronized void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}
	
	/**
	 * Returns the host of the uri if one is available. If not, null is returned.
	 * @return string representing the host, or null
	 */
	public String getHost()
	{
		return host;
	}
}
