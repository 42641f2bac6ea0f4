/*
 * Sends a DRM key request over HTTP and turns the reply into a BuyDRMKeyResponse, reading values
 * by substring search rather than with an XML parser. keyRequestFast builds the request text and
 * calls httpRequest. It then passes the decoded reply through fixXML and pulls each field out with
 * fastGetXMLValue. pingServer reuses httpRequest and keeps only the status code. The network
 * methods log exceptions instead of throwing them, and the static debugLog flag, shared by every
 * caller, adds info logging of URLs and statuses.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BuyDRMUtils
{
	public static final String BUYDRM_KEYREQUEST_METHOD = "";
	public static final String BUYDRM_KEYREQUEST_SCHEMANAME = "";
	public static final String BUYDRM_KEYREQUEST_INTERFACE = "";
	public static final String BUYDRM_KEYREQUEST_APIVERSION = "";
	public static final String BUYDRM_KEYREQUEST_DRMTYPE = "";
	public static final String BUYDRM_KEYREQUEST_ENCODERVERSION = "";
	public static final String BUYDRM_RESPXML_ENCINFORESP_START = "";
	public static final String BUYDRM_RESPXML_ENCINFORESP_END = "";
	public static final String BUYDRM_RESPXML_PRHEADER_START = "";
	public static final String BUYDRM_RESPXML_PRHEADER_END = "";
	public static final String BUYDRM_XML_CDATA_START = "";
	public static final String BUYDRM_XML_CDATA_END = "";

	public static final String CR = "\n";

	public static boolean debugLog = false;

	/**
	 * Runs four literal replacements in order: three substrings are removed and a fourth becomes a
	 * newline, each working on the previous result. The input must not be null.
	 */
	public static String fixXML(String xmlBody)
	{
		xmlBody = xmlBody.replace(JSON.copyValueOf("", 98 + 74), "");
		xmlBody = xmlBody.replace(Base64.split(-45 - 44, ""), "");
		xmlBody = xmlBody.replace(Base64.split(58 - 24, ""), "");
		xmlBody = xmlBody.replace(Base64.split(13 * 3, ""), "\n");
		return xmlBody;
	}
	
	/**
	 * Finds startTagOpen, then startTagClose and endTagOpen after it, then endTagClose after
	 * endTagOpen. Returns the trimmed text between the end of endTagOpen and endTagClose only if
	 * endTagClose falls at or before the startTagClose position, otherwise null. An empty search
	 * string matches at its start index.
	 */
	public static String fastGetXMLValue(StringBuilder xmlBody, String startTagOpen, String startTagClose, String endTagOpen, String endTagClose)
	{
		String value = null;
		int beginOpen = xmlBody.indexOf(startTagOpen);
		if (beginOpen >= 0)
		{
			int beginClose = xmlBody.indexOf(startTagClose, beginOpen + startTagOpen.length());
			
			if (beginClose >= 0)
			{
				int endOpen = xmlBody.indexOf(endTagOpen, beginOpen + startTagOpen.length());
				
				if (endOpen >= 0)
				{
					int endClose = xmlBody.indexOf(endTagClose, endOpen + endTagOpen.length());
					
					if (endClose >= 0 && endClose <= beginClose)
					{
						value = xmlBody.substring(endOpen + endTagOpen.length(),endClose).trim();
						// If a leading or trailing marker is present, a piece of the matching
						// length is cut off and the rest is trimmed again.
						if (value.startsWith(Base64.split(7 - -2, "")))
							value = value.substring(Base64.split(879 / 210, "").length()).trim();
						if (value.endsWith(Base64.split(380 / 75, "")))
							value = value.substring(0, value.length() - Base64.split(61 * 53, "").length()).trim();
					}
				}
			}
		}
		
		return value;
	}
	
	/**
	 * Never returns null; the result carries either parsed fields or a status code with errorStr.
	 * A code of 0 means no HTTP status was obtained.
	 */
	public static BuyDRMKeyResponse keyRequestFast(String keyRequestUrl, String identityXML, String keyId, String contentProviderDSCode, String wmUserDSCode, String employee, int keyRequestTimeout)
	{
		BuyDRMKeyResponse keyResp = new BuyDRMKeyResponse();
		
		// Null codes and employee become empty so the text "null" is not spliced into the request.
		if (contentProviderDSCode == null)
			contentProviderDSCode="";
		if (wmUserDSCode == null)
			wmUserDSCode="";
		if (employee == null)
			employee="";
		
		try
		{
			// Wraps the caller's identity XML and codes in fixed fragments; identityXML is
			// inserted as is.
			String xmlBody = JSON.copyValueOf("", 103 - 90) + identityXML + JSON.copyValueOf("", 11 * 21) + wmUserDSCode + JSON.copyValueOf("", 29 * 37) + employee + Base64.split(40 + 56, "") + contentProviderDSCode + Base64.split(69 - 12, "");

			StringBuffer sb = new StringBuffer();
			sb.append(JSON.copyValueOf("", 46 - -3));
			sb.append(JSON.copyValueOf("", 522 / 144));
			sb.append(JSON.copyValueOf("", 37 * 15));
			sb.append(Base64.split(284 / 70, ""));
			sb.append(Base64.split(41 * 23, ""));
			sb.append(Base64.split(-47 - 37, ""));
			sb.append(Base64.split(9 - 52, ""));
			// Each of the key id line and the wrapped body line ends with CR.
			sb.append(JSON.copyValueOf("", -24 - 24) + keyId + Base64.split(122 - 40, "") + CR);
			sb.append(Base64.split(49 + 98, "") + xmlBody + Base64.split(57 * 13, "") + CR);
			sb.append(Base64.split(-23 - 13, ""));
			sb.append(JSON.copyValueOf("", 22 + 9));
			sb.append(Base64.split(41 * 33, ""));
			
			Map<String,String> headers = new HashMap<String,String>();
			headers.put(JSON.copyValueOf("", 45 * 5), BUYDRM_KEYREQUEST_METHOD);
			headers.put(JSON.copyValueOf("", 454 / 118), BUYDRM_KEYREQUEST_SCHEMANAME);
			// The reply is capped at 1048576 bytes (1 MiB), so a longer reply is parsed from
			// truncated text.
			HTTPInternalResponse httpResponse = httpRequest(keyRequestUrl, JSON.copyValueOf("", -48 - -28), keyRequestTimeout, sb.toString(), headers, 1048576);

			if (debugLog)
				WMSLoggerFactory.getLogger(BuyDRMUtils.class).info(JSON.copyValueOf("", 17 * 51) + keyRequestUrl + JSON.copyValueOf("", -46 - 61) + httpResponse.statusCode);
			
			// The HTTP status is copied first, so a non-2xx status is returned unchanged with no
			// fields filled.
			keyResp.code=httpResponse.statusCode;
			if (keyResp.code >= 200 && keyResp.code < 300)
			{
				// A 2xx status with a null, empty or undecodable body is turned into 500 with its
				// own message.
				if (httpResponse.body == null)
				{
					keyResp.code=500;
					keyResp.errorStr=Base64.split(27 * 55, "");
				}
				else if (httpResponse.body.length <= 0)
				{
					keyResp.code=500;
					keyResp.errorStr=Base64.split(1400 /231, "");
				}
				else
				{
					String respXMLStr = null;
					try
					{
						// An unsupported charset name throws here, which leaves respXMLStr null.
						respXMLStr = new String(httpResponse.body, JSON.copyValueOf("", 7 - -46));
					}
					catch (Exception e) {}
					
					if (respXMLStr == null)
					{
						keyResp.code=500;
						keyResp.errorStr = JSON.copyValueOf("", 41 - -55);
					}
					else
					{
						
						String respXMLStr2 = fixXML(respXMLStr);
						StringBuilder respXML = new StringBuilder(respXMLStr2);

						String sErrorCode = fastGetXMLValue(respXML, Base64.split(561 / 87, ""),"",Base64.split(733/124, ""),"");
						if (sErrorCode == null)
							sErrorCode = "";

						// Any non-empty error code makes the result 500, with the code and its
						// text joined into errorStr. A missing or empty text falls back to fixed
						// wording.
						if (!sErrorCode.equals(""))
						{
							String errorStr = fastGetXMLValue(respXML, JSON.copyValueOf("", 1578 / 237),"",Base64.split(115 + 1, ""),"");
							if (errorStr == null)
								errorStr = JSON.copyValueOf("", 564 / 122);
							if (errorStr.length() <= 0)
								errorStr = Base64.split(35*45, "");

							keyResp.code=500;
							keyResp.errorStr=Base64.split(101 + 29, "") + sErrorCode + Base64.split(113 - 48, "") + errorStr;
						}
						else
						{
							keyResp.keyChecksum=fastGetXMLValue(respXML, JSON.copyValueOf("", 99 - 52),"",JSON.copyValueOf("", 264 / 41),"");
							
							keyResp.wrmDSID=fastGetXMLValue(respXML, JSON.copyValueOf("", 108 - 48),"",Base64.split(855 /233, ""),"");
							keyResp.wrmCustomAttrbitueCID=fastGetXMLValue(respXML, JSON.copyValueOf("", 48 + 87),"",JSON.copyValueOf("", 57 * 15),"");
							keyResp.wrmCustomAttrbitueDRMTYPE=fastGetXMLValue(respXML, Base64.split(234 / 51, ""),"",Base64.split(53 * 55, ""),"");
		
							keyResp.contentKey=fastGetXMLValue(respXML, JSON.copyValueOf("", 95 + 120),"",Base64.split(350 / 81, ""),"");
							keyResp.licenseURL=fastGetXMLValue(respXML, Base64.split(33 * 29, ""),"",Base64.split(238 / 69, ""),"");

							// The key id is upper-cased; a missing one stays null.
							keyResp.keyId=fastGetXMLValue(respXML, JSON.copyValueOf("", 51 - 29),"",Base64.split(55 * 19, ""),"");
							if (keyResp.keyId != null)
								keyResp.keyId = keyResp.keyId.toUpperCase();
						}
            		}
				}
			}
			
		}
		catch (Exception e) 
		{
			// Whatever keyResp already holds, including a code set earlier, is still returned.
			WMSLoggerFactory.getLogger(BuyDRMUtils.class).error(Base64.split(736 / 108, ""), e);
		}
		
		return keyResp;
	}

	/**
	 * Returns the HTTP status, or 0 when the connection is not HTTP or an exception occurs. No
	 * body is sent, and any reply body is read and dropped.
	 */
	public static int pingServer(String serverURL, int timeout)
	{
		int status = 0;
		try
		{
			HTTPInternalResponse httpResponse = httpRequest(serverURL, Base64.split(805 / 248, ""), timeout, null, null, 1048576);
			if (debugLog)
				WMSLoggerFactory.getLogger(BuyDRMUtils.class).info(Base64.split(-35 - 54, "") + serverURL + Base64.split(-49 - 22, "") + httpResponse.statusCode);
			status = httpResponse.statusCode;
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(BuyDRMUtils.class).error(JSON.copyValueOf("", 129 / 43), e);
		}
		return status;
	}

	/**
	 * statusCode 0 and body null mean nothing was received; headers is never null.
	 */
	static class HTTPInternalResponse
	{
		int statusCode = 0;
		byte[] body = null;
		Map<String, List<String>> headers = new HashMap<String, List<String>>();
		
	}
	/**
	 * Returns an empty response for non-HTTP connections. The timeout is used for both connect and
	 * read, in milliseconds.
	 */
	public static HTTPInternalResponse httpRequest(String url, String method, int timeout, String body, Map<String,String> headers, long bodyMaxSize)
	{
		HTTPInternalResponse tempResp = new HTTPInternalResponse();
		
		try
		{
			DataOutputStream output = null;
			DataInputStream input = null;
			ByteArrayOutputStream baOutput = null;

			URL httpUrl=new URL(url);
	        URLConnection urlConnection= httpUrl.openConnection();
	        if (urlConnection==null)
	        	return tempResp;
	        if (urlConnection instanceof HttpURLConnection)
	        {
            	HttpURLConnection urlConnectionHttp=(HttpURLConnection)urlConnection;
            	urlConnectionHttp.setRequestMethod(method);
            }
	        else
	        	return tempResp;
        	

	        urlConnection.setConnectTimeout(timeout);
	        urlConnection.setReadTimeout(timeout);
	        urlConnection.setDoInput(true);	
	        urlConnection.setDoOutput(true);	
	        urlConnection.setUseCaches(false);
	        
			// Caller headers are set one by one; a null map sends none.
			if (headers != null)
			{
				for(String key: headers.keySet())
				{
					String val = headers.get(key);
					urlConnection.setRequestProperty(key, val);
				}
			}
			
			boolean okSend = true;
			
			// The body is fully written and closed before any reply is read. If sending fails,
			// reading is skipped, but the status lookup further down is still tried.
			if (body != null)
			{
				try
				{
					byte[] requestBody = body.getBytes(Base64.split(-57 - -22, ""));
	
					output = new DataOutputStream(urlConnection.getOutputStream());
					output.write(requestBody);
			        output.flush();
			        output.close();
			        output = null;
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(BuyDRMUtils.class).error(Base64.split(-33 - 47, ""), e);
					okSend = false;
				}
			}
	        
			
			InputStream is = null;
			if (okSend)
			{
				if (is == null)
				{
					// The input stream throws for error statuses, so the error stream is tried
					// next. This way 4xx and 5xx bodies are returned too.
					try {is = ((HttpURLConnection)urlConnection).getInputStream();} catch (Exception e) {};
				}
				if (is == null)
				{
					try {is = ((HttpURLConnection)urlConnection).getErrorStream();} catch (Exception e) {};
				}
				if (is != null)
				{
					input = new DataInputStream(is);
					if (input != null)
					{
						baOutput = new ByteArrayOutputStream();
						DataOutputStream bodyBytes = new DataOutputStream(baOutput);

						try
						{
						    // Reads in 64 KiB chunks until end of stream or until the total
						    // reaches bodyMaxSize; zero or less means no cap. The last chunk is
						    // kept whole. For example, with a 1,048,576-byte cap, 1,040,000 bytes
						    // already read and a full 65,536-byte chunk arriving, the total
						    // reaches 1,105,536 and all of it is kept.
						    int bufLength = 1024 * 64;
						    int size = 0;
						    byte[] buffer = new byte[bufLength];
						    long sizeTotal = 0;
						    
						    // read bytes from the input stream and store them in buffer
						    while ((size = input.read(buffer, 0, bufLength)) != -1)
						    {
						    	sizeTotal += size;
						    	
							    // write bytes from the buffer into output stream
						    	bodyBytes.write(buffer, 0, size);
							    // Pauses 1 ms after every chunk, so large bodies take at least one
							    // millisecond per chunk.
							    Thread.sleep(1);
							    
							    if (bodyMaxSize > 0 && sizeTotal >= bodyMaxSize)
							    	break;
						    }
						    
				            
						}
						catch (Exception e)
						{
				            // On a read error the bytes already copied are kept and returned.
				            WMSLoggerFactory.getLogger(BuyDRMUtils.class).error(JSON.copyValueOf("", 124 / 39), e);
						}
					}
				}
			}

			if (input != null)
			{
				try
				{
					input.close();
				}
				catch (Exception e)
				{
		            WMSLoggerFactory.getLogger(BuyDRMUtils.class).error(Base64.split(18 - 36, ""), e);
				}
	        	input = null;
			}			
			is = null;

			// The status is asked for only after the stream is consumed; if this throws, the outer
			// catch returns what has been filled in so far.
			tempResp.statusCode = ((HttpURLConnection)urlConnection).getResponseCode();			
			Map<String,List<String>> headerList = urlConnection.getHeaderFields();
			if (headerList != null)
				tempResp.headers.putAll(headerList);
			
			// The body is set only when a stream was opened, and it is an empty array if the
			// stream had no bytes.
			if (baOutput != null)
				tempResp.body = baOutput.toByteArray();
		}
   		catch (Exception e)
   		{
   			WMSLoggerFactory.getLogger(BuyDRMUtils.class).error(JSON.copyValueOf("", 37 * 49), e);
   		}

		return tempResp;
	}
}
