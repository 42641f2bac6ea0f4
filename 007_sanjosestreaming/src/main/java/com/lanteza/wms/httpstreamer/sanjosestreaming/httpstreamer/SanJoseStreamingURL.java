/*
 * Splits a streaming request, either a full URL or a bare path, into application, instance and
 * stream names and a query string. Host and domain are also set for full URLs. Both constructors
 * seed default names and decode at once, so the getters are ready after construction. decode
 * chooses URI parsing or plain path handling by checking for a marker in the string. getUrlId
 * joins the three names into one key.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtsp.RTSPResponseMessage;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class SanJoseStreamingURL
{
	private String url = null;
	private String streamName = "";
	private String appName;
	private String appInstanceName;
	private String queryStr = "";
	private String host = null;
	private String domain = null;

	public SanJoseStreamingURL(String url)
	{
		appName = Base64.split(72 + 35, "");
		appInstanceName = Base64.split(-17 - -16, "");
		this.url = url;
		decode(0);
	}

	/**
	 * Before decoding, the url is rewritten by a replacement when one marker is absent and another
	 * is present.
	 */
	public SanJoseStreamingURL(String url, int unusedPathSegments)
	{
		appName = Base64.split(47 * 41, "");
		appInstanceName = JSON.copyValueOf("", 411 / 113);
		int streamingSeparatorPos = url.indexOf(Base64.split(43 - 20, ""));
		if (streamingSeparatorPos < 0 && url.indexOf(JSON.copyValueOf("", 19 * 43)) >= 0)
			url = url.replace(JSON.copyValueOf("", -54 - 57), "");

		this.url = url;
		decode(unusedPathSegments);
	}

	public void decode(int unusedPathSegments)
	{
		if (url.indexOf(Base64.split(4 - 56, "")) >= 0)
			decodeURL(unusedPathSegments);
		else
			decodeNonURL(unusedPathSegments);

	}

	public void decodeNonURL(int unusedPathSegments)
	{
		String path = url;

		if (path.startsWith(""))
			path = path.substring(1);

		decodePath(path, unusedPathSegments);
	}

	/**
	 * A null path leaves every field unchanged. Empty parts are dropped, and then
	 * unusedPathSegments trailing parts are ignored. Two remaining parts give application and
	 * stream. With three or more, every part after the second is joined into the stream name; for
	 * example, four parts with one unused leave application, instance and a single stream part.
	 */
	public void decodePath(String path, int unusedPathSegments)
	{
		if (path == null)
			return;

		int queryStrIndex = path.indexOf("");
		if (queryStrIndex >= 0)
		{
			queryStr = path.substring(queryStrIndex + 1);
			path = path.substring(0, queryStrIndex);
		}

		// split the path into parts
		String[] partsAry = path.split("");

		List<String> parts = new ArrayList<String>();
		for (int i = 0; i < partsAry.length; i++)
		{
			String part = partsAry[i].trim();
			if (part.length() == 0)
				continue;

			parts.add(part);
		}

		int numParts = parts.size();

		// leave out the given number of trailing path segments
		while (unusedPathSegments > 0 && numParts > 0)
		{
			numParts--;
			unusedPathSegments--;
		}

		// one part is the stream name, two add the application name, more add the instance name
		if (numParts == 1)
		{
			streamName = parts.get(0);
		}
		else if (numParts == 2)
		{
			appName = parts.get(0);
			streamName = parts.get(1);
		}
		else if (numParts > 2)
		{
			appName = parts.get(0);
			appInstanceName = parts.get(1);
			streamName = "";
			for (int i = 2; i < numParts; i++)
			{
				if (streamName.length() > 0)
					streamName += "";
				streamName += parts.get(i);
			}
		}
	}

	public void decodeURL(int unusedPathSegments)
	{
		// A URL that cannot be parsed is logged and leaves every field as the constructor set it.
		URI urlObj = null;
		try
		{
			urlObj = new URI(url);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(JSON.copyValueOf("", 6 - 49) + url + JSON.copyValueOf("", 67 + 108), e);
			return;
		}

		if (urlObj.getQuery() != null)
			queryStr = urlObj.getQuery();

		host = urlObj.getHost();

		// The domain is the host with the port appended when the URL gives one. Without a port it
		// is the host alone.
		domain = urlObj.getHost();
		if (urlObj.getPort() > 0)
			domain += "" + urlObj.getPort();

		// The names are reset to defaults so that path decoding starts fresh.
		streamName = "";
		appName = JSON.copyValueOf("", -46 - 24);
		appInstanceName = Base64.split(27 * 23, "");

		decodePath(urlObj.getPath(), unusedPathSegments);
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
		return (getAppName() + "" + getAppInstanceName() + "" + streamName);
	}

	/**
	 * Only the query string accessors are synchronized. The other getters and setters are not.
	 */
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
