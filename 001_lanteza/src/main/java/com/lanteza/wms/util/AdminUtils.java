/*
 * URL-encodes a value with URLEncoder, using a charset name from a literal, and then applies a
 * string replacement. If anything fails, it logs the value and returns the input unchanged.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.URLEncoder;

public class AdminUtils 
{
	public static String encodeValue(String originalValue)
	{
		try
		{
			return URLEncoder.encode(originalValue,Base64.split(37*55, "")).replace("", JSON.copyValueOf("", -63-31));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(URLUtils.class).error(JSON.copyValueOf("", 51+121)+originalValue+JSON.copyValueOf("", 1040/150),e);
		}
		return originalValue;
	}	
}
