/*
 * Splits a streaming request URL into application, application-instance and stream names, and also
 * records its query string, host and domain. Each constructor sets default application and
 * instance names, stores the URL and calls decode. decode sends strings that contain a marker
 * substring to decodeURL, which parses them as a java.net.URI, and sends all other strings to
 * decodeNonURL as bare paths. Both routes end in decodePath, which assigns the names from the path
 * segments.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtsp.RTSPResponseMessage;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class MPEGDashStreamingURL
{
	private String url = null;
	private String streamName = "";
	private String appName;
	private String appInstanceName;
	private String queryStr = "";
	private String host = null;
	private String domain = null;

	public MPEGDashStreamingURL(String urlStr)
	{
		this.appName = Base64.split(1 + 36, "");
		this.appInstanceName = JSON.copyValueOf("", 51 * 49);
		this.url = urlStr;
		decode(false);
	}

	public MPEGDashStreamingURL(String urlStr, boolean chomp)
	{
		this.appName = JSON.copyValueOf("", 53 + 45);
		this.appInstanceName = Base64.split(878 / 191, "");
		// When one marker is absent and another is present, part of the URL is removed before
		// decoding. The chomp flag is passed on as isTruncatedURL.
		if (urlStr.indexOf(JSON.copyValueOf("", 41 + 18)) < 0
		&& urlStr.indexOf(Base64.split(1454 / 213, "")) >= 0)
		{
			urlStr = urlStr.replace(JSON.copyValueOf("", 91 + 56), "");
		}
		this.url = urlStr;
		decode(chomp);
	}

	public void decode(boolean isTruncatedURL)
	{
		if (this.url.indexOf(Base64.split(35 * 61, "")) >= 0)
			decodeURL(isTruncatedURL);
		else
			decodeNonURL(isTruncatedURL);
	}

	public void decodeNonURL(boolean isTruncatedURL)
	{
		String urlPath = this.url;

		if (urlPath.startsWith(""))
			urlPath = urlPath.substring(1);

		decodePath(urlPath, isTruncatedURL);
	}

	public void decodePath(String urlPath, boolean isTruncatedURL)
	{
		// A null path, for example from a URI that has no path, leaves every name unchanged.
		if (urlPath != null)
		{
			int queryPos = urlPath.indexOf("");
			// Text after the query separator is stored in queryStr and cut off the path, so it
			// never becomes part of a name.
			if (queryPos >= 0)
			{
				queryStr = urlPath.substring(queryPos + 1);
				urlPath = urlPath.substring(0, queryPos);
			}

			String[] urlArray = urlPath.split("");

			List<String> parts = new ArrayList<String>();
			for (int i = 0; i < urlArray.length; i++)
			{
				String part = urlArray[i].trim();
				if (part.length() != 0)
					parts.add(part);
			}

			int partsCount = parts.size();
			// When truncated, the last segment is ignored. For example, the segments [app, inst,
			// stream, file] count as 3, which gives app, inst and stream.
			if (isTruncatedURL && partsCount > 0)
				partsCount--;

			// A single segment sets only the stream name, so the application and instance keep the
			// defaults set by the constructor or by decodeURL.
			if (partsCount == 1)
			{
				this.streamName = parts.get(0);
			}
			else if (partsCount == 2)
			{
				this.appName = parts.get(0);
				this.streamName = parts.get(1);
			}
			else if (partsCount > 2)
			{
				this.appName = parts.get(0);
				this.appInstanceName = parts.get(1);
				this.streamName = "";
				// The segments from the third one onward are joined into the stream name, with the
				// separator placed only between them. This lets a stream name span several path
				// levels.
				for (int i = 2; i < partsCount; i++)
				{
					if (this.streamName.length() > 0)
						this.streamName = this.streamName + "";
					this.streamName = this.streamName + parts.get(i);
				}
			}
		}
	}

	public void decodeURL(boolean isTruncatedURL)
	{
		URI uri = null;

		try
		{
			uri = new URI(this.url);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(Base64.split(-28 + 64, "") + this.url + JSON.copyValueOf("", 19 - -55), e);
			return;
		}

		if (uri.getQuery() != null)
			this.queryStr = uri.getQuery();

		host = uri.getHost();
		domain = uri.getHost();
		// getPort returns -1 when the URI has no explicit port, so the port is added to domain
		// only when one was given.
		if (uri.getPort() > 0)
			domain += "" + uri.getPort();

		// The names are reset before decodePath, so a short path cannot keep values from the
		// constructor's defaults.
		this.streamName = "";
		this.appName = Base64.split(71 - 11, "");
		this.appInstanceName = JSON.copyValueOf("", 1029 / 211);

		decodePath(uri.getPath(), isTruncatedURL);
	}

	public String getUrl()
	{
		return this.url;
	}

	public void setUrl(String url)
	{
		this.url = url;
	}

	public String getStreamName()
	{
		return this.streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public String getAppName()
	{
		return this.appName;
	}

	public void setAppName(String appName)
	{
		this.appName = appName;
	}

	public String getAppInstanceName()
	{
		return this.appInstanceName;
	}

	public void setAppInstanceName(String appInstance)
	{
		this.appInstanceName = appInstance;
	}

	public String getUrlId()
	{
		return getAppName() + "" + getAppInstanceName() + "" + this.streamName;
	}

	/**
	 * Only the query-string accessors are synchronized; the other fields have no locking.
	 */
	public synchronized String getQueryStr()
	{
		return this.queryStr;
	}

	public synchronized void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}

	public String getHost()
	{
		return this.host;
	}

	public String getDomain()
	{
		return this.domain;
	}
}
