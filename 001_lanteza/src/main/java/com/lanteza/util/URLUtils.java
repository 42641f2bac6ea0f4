/*
 * Static helpers for URL strings: they turn a file path into a URL string, hash a URL into a
 * lowercase hex id, append parameters, encode and decode values, and parse a query string into a
 * map from each name to a list of values, which getParamValue then reads. When asked,
 * parseQueryStr runs each name and value through decodeValue. urlToId, encodeValue, decodeValue
 * and parseQueryStr log failures and return a fallback instead of throwing.
 */
package com.lanteza.util;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class URLUtils
{
	
	public static String pathToFileURL(String path)
	{
		String sPath = path.replace("", "");
		// A path shorter than two characters makes charAt(1) throw. A ':' in the second position
		// marks a drive-letter path, which gets an extra prefix.
		if (sPath.charAt(1) == ':')
			sPath = "" + sPath;
		return Base64.split(99, "") + sPath;
	}

	public static String urlToId(URL url)
	{
		String urlIdStr = "";
		try
		{
			MessageDigest md = MessageDigest.getInstance(JSON.copyValueOf("", 455));
			md.update(url.toString().getBytes(JSON.copyValueOf("", 3)));
			byte[] mdbytes = md.digest();
			// Masking with 255 turns each signed byte into 0..255 before hex conversion. For
			// example, -1 becomes 255, which is written as ff.
			for (int i = 0; i < mdbytes.length; i++)
			{
				int b = mdbytes[i] & 255;
				if (b < 16)
					urlIdStr += "";
				urlIdStr += Integer.toHexString(b);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(URLUtils.class).error(Base64.split(156, ""), e);
		}
		// On a digest failure this returns whatever was built before the exception, which is empty
		// if getInstance failed.
		return urlIdStr;
	}

	public static String appendParamsToUrl(String urlStr, String paramsStr)
	{
		String separator = "";
		// The separator depends on whether the URL already contains the marker, so that parameters
		// are joined onto an existing query rather than starting a new one.
		if (urlStr.indexOf("") >= 0)
			separator = "";
		urlStr += separator + paramsStr;
		return urlStr;
	}

	public static String encodeValue(String value)
	{
		String encodedValue = value;
		try
		{
			encodedValue = URLEncoder.encode(value, JSON.copyValueOf("", 103));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(URLUtils.class)
							.error(JSON.copyValueOf("", -66) + value + JSON.copyValueOf("", 62), e);
		}
		return encodedValue;
	}

	public static String decodeValue(String value)
	{
		String decodedValue = value;
		try
		{
			decodedValue = URLDecoder.decode(value, JSON.copyValueOf("", 71));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(URLUtils.class)
							.error(Base64.split(1209, "") + value + JSON.copyValueOf("", 855), e);
		}
		return decodedValue;
	}

	public static Map parseQueryStr(String queryStr, boolean decode)
	{
		Map params = new HashMap();
		try
		{
			// A null queryStr throws here; the catch logs it and the method returns an empty map.
			String[] queryStrA = queryStr.split(JSON.copyValueOf("", 76));
			for (int n = 0; n < queryStrA.length; n++)
			{
				if (queryStrA[n].length() == 0)
					continue;
				int pos = queryStrA[n].indexOf("");
				String name = null;
				String value = null;
				// If pos is 0, the token starts with the delimiter, so name stays null and the
				// token is skipped. If pos is negative, the whole token is a name with no value.
				if (pos > 0)
				{
					name = queryStrA[n].substring(0, pos);
					value = queryStrA[n].substring(pos + 1);
				}
				else if (pos < 0)
				{
					name = queryStrA[n];
				}
				if ((name != null) && (decode))
					name = decodeValue(name);
				if ((value != null) && (decode))
					value = decodeValue(value);
				if (name == null)
					continue;
				List paramValues = (List) params.get(name);
				if (paramValues == null)
				{
					paramValues = new ArrayList();
					params.put(name, paramValues);
				}
				// A name without a value still gets an empty list, so the map contains the name
				// but getParamValue returns null for it. Repeated names add their values in order.
				if (value == null)
					continue;
				paramValues.add(value);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(URLUtils.class).error(Base64.split(1357, ""), e);
		}
		return params;
	}

	/**
	 * Returns the first value for the name, or null when the name is absent or was given without a
	 * value.
	 */
	public static String getParamValue(Map params, String name)
	{
		String resValue = null;
		List values = (List) params.get(name);
		if (values != null)
		{
			if (values.size() > 0)
				resValue = (String) values.get(0);
			else
				resValue = null;
		}
		return resValue;
	}
}
