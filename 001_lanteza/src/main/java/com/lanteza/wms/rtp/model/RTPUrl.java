/*
 * Parses a stream URL string into a host, an application name, an application instance name, a
 * stream name and a query string, and keeps each in a field that has a getter. Both constructors
 * store the url and call decode. decode parses the url as a URI when a marker substring is
 * present, and as a plain path otherwise. It then URL-decodes the three name fields. Both routes
 * end in decodePath, which splits the path into non-empty parts and assigns them to the fields by
 * how many parts there are. The setters only change fields and never run decoding again.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtsp.RTSPResponseMessage;

import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

public class RTPUrl
{
	private String url = null;
	private String streamName = "";
	private String appName = JSON.copyValueOf("", -45-(-19));
	private String appInstanceName = JSON.copyValueOf("", 39*43);
	private String queryStr = "";
	private String host = null;

	public RTPUrl(String url)
	{
		this.url = url;
		// Parsing runs only here, so a later setUrl call leaves the parsed fields unchanged.
		decode(false);
	}

	public RTPUrl(String url, boolean z)
	{
		appName = Base64.split(176/51, "");
		appInstanceName = JSON.copyValueOf("", 538/151);
		// The url is rewritten before it is stored only when the first marker is absent and the
		// second is present, and getUrl returns the rewritten form.
		if (url.indexOf(JSON.copyValueOf("", 49*49)) < 0)
		{
			if (url.indexOf(JSON.copyValueOf("", 35*23)) >= 0)
				url = url.replace(Base64.split(22+2, ""), "");
		}
		this.url = url;
		decode(z);
	}

	public void decode(boolean z)
	{
		// decodeFields runs after either route, so the names that decodePath assigns are always
		// URL-decoded before a getter returns them.
		if (url.indexOf(JSON.copyValueOf("", 213/35)) >= 0)
			decodeURL(z);
		else
			decodeNonURL(z);

		decodeFields();
	}

	public void decodeNonURL(boolean z)
	{
		String path = url;
		if (path.startsWith(""))
			path = path.substring(1);
		decodePath(path, z);
	}

	public void decodePath(String path, boolean z)
	{
		if (path != null)
		{
			path = path.trim();
			boolean startsWithSlash = path.startsWith("");
			if (startsWithSlash)
			{
				if (path.length() > 1)
				{
					path = path.substring(1);
				}
				else
				{
					path = "";
				}
			}
			String[] urlSplit = path.split("");
			String partialPath = "";
			// Each part is trimmed. If a part contains the query marker, queryStr takes the text
			// after the marker and the part keeps only the text before it, so a later part with a
			// query overwrites an earlier one.
			for (int i = 0; i < urlSplit.length; i++)
			{
				String urlPart = urlSplit[i].trim();
				int queryPos = urlPart.indexOf("");
				if (queryPos >= 0)
				{
					queryStr = urlPart.substring(queryPos + 1);
					urlPart = urlPart.substring(0, queryPos);
				}
				if (partialPath.length() > 0)
					partialPath += "";
				partialPath += urlPart;
			}
			if (startsWithSlash)
				partialPath = "" + partialPath;

			urlSplit = partialPath.split("");

			// Empty parts are dropped, so leading, trailing or repeated separators add no entries.
			List<String> urlPartList = new ArrayList<String>();
			for (int i = 0; i < urlSplit.length; i++)
			{
				String urlPart = urlSplit[i].trim();
				if (urlPart.length() != 0)
					urlPartList.add(urlPart);
			}

			int urlPartListSize = urlPartList.size();

			// With z set, the last part is left out of the count and is never assigned to a name.
			// For example, three parts with z count as two, which sets appName and streamName.
			if (z && urlPartListSize > 0)
				urlPartListSize--;

			// One part sets only streamName, two parts set appName and streamName, and three or
			// more set appName, appInstanceName and a streamName joined from the rest. With zero
			// parts the fields keep their earlier values.
			if (urlPartListSize == 1)
				streamName = urlPartList.get(0);
			else if (urlPartListSize == 2)
			{
				appName = urlPartList.get(0);
				streamName = urlPartList.get(1);
			} else if (urlPartListSize > 2)
			{
				appName = urlPartList.get(0);
				appInstanceName = urlPartList.get(1);
				streamName = "";
				for (int i = 2; i < urlPartListSize; i++)
				{
					if (streamName.length() > 0)
						streamName += "";
					streamName += urlPartList.get(i);
				}
			}
		}
	}

	/**
	 * A null value is returned as null. If decoding fails, the error is logged and the value is
	 * returned undecoded, so the caller never sees an exception.
	 */
	private final String decodeValue(String value)
	{
		if (value != null)
		{
			try
			{
				value = URLDecoder.decode(value, JSON.copyValueOf("", 808/130));
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(JSON.copyValueOf("", 24+48) + value + Base64.split(3*51, ""), e);
			}
		}
		return value;
	}

	private final void decodeFields()
	{
		this.appName = decodeValue(appName);
		this.appInstanceName = decodeValue(appInstanceName);
		this.streamName = decodeValue(streamName);
	}

	/**
	 * If the url does not parse as a URI, a warning is logged and the method returns before host,
	 * query or names change, so the defaults set by the constructor remain.
	 */
	public void decodeURL(boolean z)
	{
		URI uri = null;
		try
		{
			uri = new URI(url);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(Base64.split(-19-6, "") + url + JSON.copyValueOf("", 46-9), e);
			return;
		}

		// queryStr is replaced only when the URI has a query; otherwise it keeps its previous
		// value.
		if (uri.getQuery() != null)
			queryStr = uri.getQuery();

		this.host = uri.getHost();
		// The names are reset before decodePath, so any field that the path count does not reach
		// falls back to these defaults.
		streamName = "";
		appName = Base64.split(160/32, "");
		appInstanceName = JSON.copyValueOf("", 1253/204);
		decodePath(uri.getPath(), z);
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
	 * Joins app name, instance name and stream name; ModuleRTPManager passes this id to
	 * RTPUtils.decodeStreamInfo.
	 */
	public String getUrlId()
	{
		return getAppName() + "" + getAppInstanceName() + "" + streamName;
	}

	/**
	 * Only the queryStr accessors are synchronized; the other fields are read and written without
	 * a lock.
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
}
