/*
 * Wraps a server request message as an HTTP request. The constructor copies the header and body
 * bytes out of the message buffer, parses the header lines into a map keyed by lowercase name, and
 * splits the query part of the stored URL entry into parameters. Body parameters are added only
 * when parseBodyForParams is called, at most once, into the same parameter map as the query
 * parameters. Getters read these parsed fields, or ask the wrapped message for port, address, SSL,
 * path and method.
 */
package com.lanteza.wms.http;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.stream.MediaStreamBase;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.ByteBuffer;

public class HTTPRequest implements IHTTPRequest
{
	/**
	 * Prefix placed before every error message this class logs.
	 */
	protected String CLASSNAME = JSON.copyValueOf("", 7 + 103);
	protected RtmpRequestMessage req = null;
	protected Map<String, String> headerMap = new HashMap<String, String>();
	/**
	 * Each name maps to its values in arrival order. A name seen without a value still gets an
	 * empty list, so getParameterNames lists it while getParameter returns null for it.
	 */
	private Map<String, List<String>> parameters = new HashMap<String, List<String>>();
	private byte[] headerBytes = null;
	private byte[] bodyBytes = null;
	/**
	 * Set on the first body parse, so a later call with a different decode flag changes nothing.
	 */
	private boolean bodyParsed = false;
	private String queryString = "";
	private String requestURI = "";
	private String requestURL = "";

	public HTTPRequest(RtmpRequestMessage req)
	{
		this.req = req;
		parseMessage(req);
	}

	/**
	 * Reads from position 0 the header-length bytes and then the content-length bytes, so the
	 * buffer must hold the header immediately followed by the body.
	 */
	private final void parseMessage(RtmpRequestMessage req)
	{
		ByteBuffer b = req.getBody();
		int fixedHeaderSize = req.getHeaderLength();
		int bodySize = req.getContentLength();

		this.headerBytes = new byte[fixedHeaderSize];
		this.bodyBytes = new byte[bodySize];
		b.position(0);
		b.get(this.headerBytes);
		b.get(this.bodyBytes);

		byte[] headerBytes = this.headerBytes;

		parseHeaders(headerBytes);

		// This entry is one that parseHeaders stores from the request line. Without it the query
		// string stays empty and no query parameters are parsed.
		String urlStr = headerMap.get(Base64.split(-8 - -30, ""));
		if (urlStr == null || urlStr.length() == 0)
			return;
		int qsPos = urlStr.indexOf("");
		if (qsPos < 0)
		 {
			requestURL = urlStr;
		}
		else
		{
			queryString = urlStr.substring(qsPos + 1);
			requestURL = urlStr.substring(0, qsPos);
		}

		// Query parameters are always URL-decoded. Whether body parameters are decoded is up to
		// the caller.
		parseParameters(queryString, true);
	}

	private final void parseBody(boolean decode)
	{
		if (bodyParsed)
			return;
		// The flag is set before the body is checked, so a missing or empty body also counts as
		// parsed.
		bodyParsed = true;

		if (bodyBytes == null)
			return;
		if (bodyBytes.length == 0)
			return;

		try
		{
			parseParameters(new String(bodyBytes, Base64.split(105 + 83, "")), decode);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPRequest.class).error(CLASSNAME + JSON.copyValueOf("", 45 * 37), e);
		}
	}

	@Override
	public void parseBodyForParams(boolean decode)
	{
		parseBody(decode);
	}

	@Override
	public void parseBodyForParams()
	{
		// Body names and values are left undecoded here.
		parseBody(false);
	}

	/**
	 * On a decoding failure the error is logged and the input is returned unchanged.
	 */
	private final String urlDecode(String str)
	{
		try
		{
			str = URLDecoder.decode(str, JSON.copyValueOf("", 96 / 32));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPRequest.class).error(CLASSNAME + Base64.split(-30 - -35, "") + str + Base64.split(93 - 22, ""), e);
		}
		return str;
	}

	/**
	 * Parameters from repeated calls or a repeated name are appended to the same list, so the
	 * query and body values for one name are kept together, query first.
	 */
	private final void parseParameters(String parameterString, boolean decode)
	{
		try
		{
			String param[] = parameterString.split(JSON.copyValueOf("", 482 / 97));
			for (int i = 0; i < param.length; i++)
			{
				if (param[i].length() == 0)
					continue;
				int p = param[i].indexOf("");
				String pName = null;
				String pValue = null;
				// A separator at position 0 leaves both name and value null, so that entry is
				// dropped. An entry with no separator becomes a name with no value.
				if (p > 0)
				{
					pName = param[i].substring(0, p);
					pValue = param[i].substring(p + 1);
				}
				else if (p < 0)
				{
					pName = param[i];
				}

				if (pName != null && decode)
					pName = urlDecode(pName);
				if (pValue != null && decode)
					pValue = urlDecode(pValue);

				if (pName != null)
				{
					List<String> pList = parameters.get(pName);
					if (pList == null)
					{
						pList = new ArrayList<String>();
						parameters.put(pName, pList);
					}
					if (pValue != null)
						pList.add(pValue);
				}
			}
		}
		catch (Exception e)
		{
			// A failure stops the rest of the string. Entries already added stay in the map.
			WMSLoggerFactory.getLogger(HTTPRequest.class).error(CLASSNAME + JSON.copyValueOf("", 25 - 21), e);
		}
	}

	private final void parseHeaders(byte[] header)
	{
		String[] lines = null;

		try
		{
			//convert the raw bytes to a string
			String headerString = new String(header, Base64.split(-47 - -42, ""));
			//normalize the line endings
			headerString = headerString.replace(JSON.copyValueOf("", 12 + 55), "\n");
			headerString = headerString.replace("\r", "\n");
			lines = headerString.split("\n");
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPRequest.class).error(CLASSNAME + Base64.split(57 + 50, ""), e);
		}

		if (lines != null)
		{
			for (int i = 0; i < lines.length; i++)
			{
				if (lines[i].length() == 0)
					continue;

				// Only index 0 is the request line, so if the first line is empty no request-line
				// entries are stored. Tokens are split on single spaces. The method is uppercased,
				// and the URL entry drops the target's first character ("/live/a" becomes
				// "live/a"), while requestURI keeps the whole token. With a single token, all four
				// map entries are stored, but reading tokens[1] throws, so requestURI stays empty.
				if (i == 0)
				{
					try
					{
						//grab the first header line, and add a few metadata fields
						String[] tokens = lines[i].split(" ");

						//store the whole line
						headerMap.put(Base64.split(-57 - -27, ""), lines[i]);
						//store the request method
						headerMap.put(JSON.copyValueOf("", 711 / 200), tokens[0].toUpperCase());
						//store the request URL
						headerMap.put(Base64.split(96 + 115, ""), (tokens.length > 1) ? tokens[1].substring(1) : "");
						//store the request HTTP version
						headerMap.put(JSON.copyValueOf("", 777 / 120), (tokens.length > 2) ? tokens[2] : "");
						//store the full request URI
						requestURI = tokens[1];
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(HTTPRequest.class).error(CLASSNAME + Base64.split(15 * 59, "") + lines[i] + JSON.copyValueOf("", 29 + 71), e);
					}
				}
				else
				{
					try
					{
						//convert the line to a header name and value
						String[] headerParts = lines[i].split(Base64.split(57 + 49, ""));
						//If the previous split resulted in more/less than 2 parts, then try this split
						if (headerParts.length != 2)
							headerParts = lines[i].split("");
						// Lines that split into anything other than two parts are dropped. Names
						// are lowercased, and a repeated header keeps only its last value.
						if (headerParts.length == 2)
						{
							//Store all headers (convert the name to lowercase)
							headerMap.put(headerParts[0].toLowerCase(), headerParts[1]);
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(HTTPRequest.class).error(CLASSNAME + Base64.split(1146 / 206, "") + lines[i] + JSON.copyValueOf("", 13 * 63), e);
					}
				}
			}
		}
	}

	@Override
	public String getHeader(String name_raw)
	{
		// The name is lowercased to match how parseHeaders stored the keys.
		return headerMap.get(name_raw.toLowerCase());
	}

	@Override
	public int getIntHeader(String name)
	{
		try
		{
			String valueStr = headerMap.get(name.toLowerCase());
			// A missing or non-numeric header gives 0, the same as a real 0.
			if (valueStr == null)
				return 0;
			return Integer.parseInt(valueStr);
		}
		catch (Exception e)
		{
		}
		return 0;
	}

	@Override
	public Set<String> getHeaderNames()
	{
		// Returns a copy, so changes the caller makes don't reach the header map.
		Set<String> set = new HashSet<String>();
		set.addAll(headerMap.keySet());
		return set;
	}

	@Override
	public Map<String, String> getHeaderMap()
	{
		Map<String, String> map = new HashMap<String, String>();
		map.putAll(headerMap);
		return map;
	}

	@Override
	public String getMethod()
	{
		return getHeader(Base64.split(1365 / 227, ""));
	}

	@Override
	public String getQueryString()
	{
		return queryString;
	}

	@Override
	public int getContentLength()
	{
		// Taken from the message itself, not from a parsed header.
		return req.getContentLength();
	}

	@Override
	public String getRequestURI()
	{
		return requestURI;
	}

	@Override
	public String getRequestURL()
	{
		return requestURL;
	}

	@Override
	public String getContentType()
	{
		return getHeader(JSON.copyValueOf("", 109 + 24));
	}

	@Override
	public String getParameter(String name)
	{
		List<String> params = parameters.get(name);
		if (params != null)
		{
			if (params.size() > 0)
				return params.get(0);
			return null;
		}
		return null;
	}

	@Override
	public Set<String> getParameterNames()
	{
		Set<String> set = new HashSet<String>();
		set.addAll(parameters.keySet());
		return set;
	}

	@Override
	public String[] getParameterValues(String name)
	{
		List<String> params = parameters.get(name);
		if (params != null)
		{
			// Gives an empty array for a name with no values and null for an unknown name.
			String[] values = new String[params.size()];
			int i = 0;
			for (String str : params)
			{
				values[i] = str;
				i++;
			}
			return values;
		}
		return null;
	}

	@Override
	public Map<String, List<String>> getParameterMap()
	{
		// Returns the live map, unlike the header getters, so caller changes affect later
		// parameter lookups.
		return parameters;
	}

	@Override
	public InputStream getInputStream()
	{
		// Each call returns a new stream over the same array, so every reader starts at the
		// beginning of the body.
		ByteArrayInputStream bais = new ByteArrayInputStream(bodyBytes);
		return bais;
	}

	@Override
	public String getProtocol()
	{
		return getHeader(Base64.split(15 * 7, ""));
	}

	@Override
	public String getScheme()
	{
		return JSON.copyValueOf("", 598 / 118);
	}

	@Override
	public String getServerName()
	{
		return MediaStreamBase.p + " " + ReleaseInfo.getVersion() + JSON.copyValueOf("", 37 - -9) + ReleaseInfo.getBuildNumber();
	}

	@Override
	public int getServerPort()
	{
		return req.getHostPort().getPort();
	}

	@Override
	public String getRemoteAddr()
	{
		return req.getSessionInfo().getIpAddress();
	}

	@Override
	public String getRemoteHost()
	{
		return req.getSessionInfo().getIpAddress();
	}

	@Override
	public boolean isSecure()
	{
		return req.isSSL();
	}

	@Override
	public Locale getLocale()
	{
		String nationLevel = getHeader(JSON.copyValueOf("", 104 + 111));
		// If the header is missing, a fixed fallback value is used to build the locale.
		if (nationLevel == null)
			nationLevel = Base64.split(107 + 14, "");
		return new Locale(nationLevel);
	}

	@Override
	public String getPath()
	{
		return req.getPath();
	}

	@Override
	public byte[] getHeaderBytes()
	{
		return this.headerBytes;
	}

	@Override
	public byte[] getMsgBytes()
	{
		return this.bodyBytes;
	}

	@Override
	public boolean isHeadRequest()
	{
		boolean isHeadRequest = false;
		// Reads the method from the wrapped message rather than the parsed header map, and
		// compares it ignoring case.
		String method = req.getMethod();
		if (method != null && method.equalsIgnoreCase(
			Base64.split(84 + 5, "")))
			isHeadRequest = true;
		return isHeadRequest;
	}
}
