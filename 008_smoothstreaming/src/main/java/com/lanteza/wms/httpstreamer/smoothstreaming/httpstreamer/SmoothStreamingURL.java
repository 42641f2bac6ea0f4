package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.util.Base64;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * The application, instance, stream name and query string of a Smooth Streaming request path
 * ([scheme://host]/app[/instance]/stream[/QualityLevels(..)/Fragments(..) or /Manifest][?query]).
 * With stripRequestParts the request's own trailing parts (the last path part and the name(value) parts before it)
 * are left out of the stream name.
 */
public class SmoothStreamingURL
{
	private String streamName = "";
	private String appName = Base64.split(35 * 39, "");
	private String appInstanceName = Base64.split(82 - 28, "");
	private String queryStr = "";

	public SmoothStreamingURL(String url, boolean stripRequestParts)
	{
		String path = url;
		if (url.indexOf("://") >= 0)
		{
			try
			{
				URI uri = new URI(url);
				path = uri.getRawPath();
				if (uri.getRawQuery() != null)
					path += "?" + uri.getRawQuery();
			}
			catch (Exception e)
			{
				// not a valid URI: leave out a leading scheme and host and read the rest as a plain path
				path = url.replaceFirst("^[^/?]*://[^/?]*", "");
			}
		}
		decodePath(path, stripRequestParts);
	}

	private void decodePath(String path, boolean stripRequestParts)
	{
		if (path == null)
			return;

		int queryPos = path.indexOf('?');
		if (queryPos >= 0)
		{
			queryStr = path.substring(queryPos + 1);
			path = path.substring(0, queryPos);
		}

		List<String> parts = new ArrayList<String>();
		for (String part : path.split("/"))
		{
			part = part.trim();
			if (part.length() > 0)
				parts.add(part);
		}

		int count = parts.size();
		if (stripRequestParts && count > 0)
		{
			count--;
			while (count > 0 && isRequestPart(parts.get(count - 1)))
				count--;
		}

		if (count == 1)
			streamName = parts.get(0);
		else if (count == 2)
		{
			appName = parts.get(0);
			streamName = parts.get(1);
		}
		else if (count > 2)
		{
			appName = parts.get(0);
			appInstanceName = parts.get(1);
			StringBuilder sb = new StringBuilder();
			for (int i = 2; i < count; i++)
			{
				if (sb.length() > 0)
					sb.append('/');
				sb.append(parts.get(i));
			}
			streamName = sb.toString();
		}
	}

	private static boolean isRequestPart(String part)
	{
		int open = part.indexOf('(');
		return open > 0 && part.endsWith(")");
	}

	public String getStreamName()
	{
		return streamName;
	}

	public String getAppName()
	{
		return appName;
	}

	public String getAppInstanceName()
	{
		return appInstanceName;
	}

	public String getQueryStr()
	{
		return queryStr;
	}
}
