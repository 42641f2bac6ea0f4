/*
 * Sends key and ping requests to an HTTP endpoint and reduces each reply to a simple result.
 * keyRequest builds a text request body that embeds the asset and content ids and sends it through
 * httpRequest. On a 2xx status with a non-empty body, it parses the reply as XML and reads four
 * values into an EZDRMKeyResponse. pingServer sends a request with no body through the same helper
 * and keeps only the status. Exceptions are logged, not thrown, so callers always get a result
 * object holding defaults.
 */
package com.lanteza.wms.drm.module.ezdrm;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;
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

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class EZDRMUtils
{
	public static final String EZDRM_KEYREQUEST_SCHEMANAME = "";
	public static final String EZDRM_KEYREQUEST_METHOD = "";

	public static final String CR = "\n";
	
    /**
     * Shared static switch: when true, keyRequest and pingServer log the URL and status at info
     * level for every caller.
     */
    public static boolean debugLog = false;

    /**
     * statusCode stays 0 and responseBody null when no reply was read; responseHeaders is never
     * null.
     */
    static class HTTPInternalResponse
    {
    	int statusCode = 0;
    	byte[] responseBody = null;
    	Map<String, List<String>> responseHeaders = new HashMap<String, List<String>>();
    }

	/**
	 * Always returns a non-null object; timeout applies to both connecting and reading. code is 0
	 * if no status was read, and the string fields are filled only on a 2xx reply with a
	 * non-empty, parseable body.
	 */
	public static EZDRMKeyResponse keyRequest(String keyRequestURL, String assetId, String contentId, int timeout)
	{
		EZDRMKeyResponse keyResponse = new EZDRMKeyResponse();
		
		// Both values are reused: they appear inside the body, and they are joined, prefix first,
		// into one request header value.
		String headerSuffix = Base64.split(-26 - 13, "");
		String headerPrefix = Base64.split(26 + 126, "");
		
		try
		{
	        StringBuffer requestBody = new StringBuffer();
	        requestBody.append(Base64.split(35 + 51, ""));
	        requestBody.append(JSON.copyValueOf("", 11 * 25));
	        requestBody.append(JSON.copyValueOf("", 31 - -38));
	        requestBody.append(JSON.copyValueOf("", 1349 / 252));
	        requestBody.append(Base64.split(257 / 50, ""));
	        requestBody.append(JSON.copyValueOf("", 25 * 27));
	        requestBody.append("" + headerSuffix + JSON.copyValueOf("", 7 * 45) + headerPrefix + Base64.split(94 - 31, "") + CR);
	        
	        // The ids are inserted verbatim, so a null id becomes the text null.
	        requestBody.append(Base64.split(27 - 39, "") + assetId + Base64.split(17 - -33, "") + CR);
	        requestBody.append(JSON.copyValueOf("", -30 - 12) + contentId + Base64.split(57 * 61, "") + CR);
	        
	        requestBody.append(JSON.copyValueOf("", 29 * 7) + headerSuffix + "" + CR);
	        requestBody.append(Base64.split(47 * 41, ""));
	        requestBody.append(Base64.split(51 + 48, ""));
	        
			HashMap<String, String> requestHeaders = new HashMap<String, String>();
	        requestHeaders.put(JSON.copyValueOf("", 554 / 82), "");
	        requestHeaders.put(JSON.copyValueOf("", 33 * 13), headerPrefix + headerSuffix);
	        
			// The reply is capped at 0x100000 bytes (1 MiB), so httpRequest stops reading a larger
			// body part way.
			HTTPInternalResponse keyResponseObj = EZDRMUtils.httpRequest(keyRequestURL, Base64.split(862 / 239, ""), timeout, requestBody.toString(), requestHeaders, 0x100000);
			
            if (debugLog)
                WMSLoggerFactory.getLogger(EZDRMUtils.class).info(JSON.copyValueOf("", 83 - 63) + keyRequestURL + JSON.copyValueOf("", 11 - 2) + keyResponseObj.statusCode);

            // The status is copied before the success check, so callers see it even when parsing
            // is skipped.
            keyResponse.code = keyResponseObj.statusCode;
            
            if (keyResponse.code >= 200 && keyResponse.code < 300)
            {
	            if (keyResponseObj.responseBody != null && keyResponseObj.responseBody.length > 0)
	            {
					String xmlStr = null;
					try
					{
						// If decoding fails, xmlStr stays null and parsing is skipped; the string
						// serves only as that check, because the parser reads the raw bytes.
						xmlStr = new String(keyResponseObj.responseBody, JSON.copyValueOf("", 37 * 53));
					}
					catch(Exception e)
					{
					}
					
		        	if (xmlStr != null)
		        	{
		            	XPath xpath = XMLUtils.newXPathFactory().newXPath();
		            	DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
		            	// the response comes from the network, so external entities are not resolved
		            	builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		            	builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		            	builderFactory.setExpandEntityReferences(false);
		            	DocumentBuilder builder = builderFactory.newDocumentBuilder();
		        		// A parse exception jumps to the outer catch, so code keeps the status
		        		// while the four fields stay null.
		        		Document document = builder.parse(new ByteArrayInputStream(keyResponseObj.responseBody));
		        		if (document != null)
		        		{
		        			Element rootElement = document.getDocumentElement();
	
		        			// Each value is read from the root element with its own path
		        			// expression; if a later lookup throws, the fields already set are
		        			// kept.
		        			keyResponse.keyId = XMLUtils.getXMLPropertyStr(xpath, Base64.split(632 / 119, ""), rootElement);
		        			keyResponse.keyChecksum = XMLUtils.getXMLPropertyStr(xpath, JSON.copyValueOf("", 114 - 72), rootElement);
		        			keyResponse.contentKey = XMLUtils.getXMLPropertyStr(xpath, Base64.split(25 + 12, ""), rootElement);
		        			keyResponse.licenseURL = XMLUtils.getXMLPropertyStr(xpath, Base64.split(104 - 5, ""), rootElement);
		        		}
		            }
	            }
            }
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(EZDRMUtils.class).error(JSON.copyValueOf("", 630 / 196), e);
		}
		
		return keyResponse;
	}

	/**
	 * Returns the HTTP status, or 0 if the request failed before a status was read. The reply body
	 * is read but discarded. Because body and headers are null, nothing is written and no extra
	 * headers are set.
	 */
	public static int pingServer(String keyPingURL, int timeout)
	{
		int httpStatusCode = 0;

		try
		{
			HTTPInternalResponse keyResponseObj = EZDRMUtils.httpRequest(keyPingURL, Base64.split(17 * 45, ""), timeout, null, null, 0x100000);

            if (debugLog)
                WMSLoggerFactory.getLogger(EZDRMUtils.class).info(Base64.split(27 - -4, "") + keyPingURL + JSON.copyValueOf("", 15 * 21) + keyResponseObj.statusCode);
			
            httpStatusCode = keyResponseObj.statusCode;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(EZDRMUtils.class).error(Base64.split(-16 - 23, ""), e);
		}

		return httpStatusCode;
	}
	
    /**
     * Returns a result object in every case. connectTimeout, in milliseconds, bounds both
     * connecting and each read. A responseMaxByteSize of 0 or less removes the read cap.
     */
    public static HTTPInternalResponse httpRequest(String urlStr, String methodStr, int connectTimeout, String requestStr, Map<String, String> requestPropsMap, long responseMaxByteSize)
	{
		HTTPInternalResponse responseObj = new HTTPInternalResponse();

		try
		{
			InputStream inputStream = null;
			DataInputStream dataInputStream = null;
			ByteArrayOutputStream bos = null;

			URL url = new URL(urlStr);
			
			URLConnection urlConnection = url.openConnection();
			if (urlConnection == null)
				return responseObj;
			
			// A URL whose scheme is not HTTP or HTTPS returns the empty result without being read.
			if (!(urlConnection instanceof HttpURLConnection))
				return responseObj;

			HttpURLConnection httpURLConnection = (HttpURLConnection)urlConnection;
			httpURLConnection.setRequestMethod(methodStr);
			urlConnection.setConnectTimeout(connectTimeout);
			urlConnection.setReadTimeout(connectTimeout);
			urlConnection.setDoInput(true);
			// Output is enabled even when there is no body to send.
			urlConnection.setDoOutput(true);
			urlConnection.setUseCaches(false);

			if (requestPropsMap != null)
			{
				for(String key : requestPropsMap.keySet())
				{
					urlConnection.setRequestProperty(key, requestPropsMap.get(key));
				}
			}
			
			boolean doRequest = true;
			
			// transmit the request body
			if (requestStr != null)
			{
				DataOutputStream dataOutput = null;
				
				try
				{
					// If writing fails, no body is read, but the status and headers are still
					// fetched below.
					byte[] requestArray = requestStr.getBytes(JSON.copyValueOf("", 54 - -64));
					
					dataOutput = new DataOutputStream(urlConnection.getOutputStream());
					dataOutput.write(requestArray);
			        dataOutput.flush();
			        dataOutput.close();
			        dataOutput = null;
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(EZDRMUtils.class).error(JSON.copyValueOf("", 41 + 125), e);
		            doRequest = false;
				}
			}
			
			// get the HTTP response body
			if (doRequest)
			{
				if (inputStream == null)
				{
					try
					{
						// getInputStream throws on error statuses, so the error stream is tried
						// next to still capture the error body.
						inputStream = httpURLConnection.getInputStream();
					}
					catch(Exception e)
					{
					}
				}
				
				if (inputStream == null)
				{
					try
					{
						inputStream = httpURLConnection.getErrorStream();
					}
					catch(Exception e)
					{
					}
				}

				if (inputStream != null)
				{
					dataInputStream = new DataInputStream(inputStream);
					if (dataInputStream != null)
					{
						bos = new ByteArrayOutputStream();
						DataOutputStream dataOutput = new DataOutputStream(bos);

						try
						{
							// The reply is read in 64 KiB chunks, and the cap is checked after
							// each chunk. With a cap of 0x100000 and full 65536-byte reads,
							// reading stops after exactly 16 chunks. Short reads can push the
							// total past the cap by less than one chunk.
							int numBytesAvailable = 0x010000;
							byte[] buffer = new byte[numBytesAvailable];
							long numBytesWritten = 0;
							int numBytesRead = 0;
							do
							{
								numBytesRead = dataInputStream.read(buffer, 0, numBytesAvailable);
								if (numBytesRead == -1)
									break;

								numBytesWritten += numBytesRead;

								dataOutput.write(buffer, 0, numBytesRead);
								// An interrupt during this pause ends the loop through the catch
								// below, keeping the bytes copied so far.
								Thread.sleep(1);
							} while (responseMaxByteSize <= 0 || numBytesWritten < responseMaxByteSize);
						}
						catch(Exception e)
						{
							// After a read error, the bytes already copied are still returned as
							// the body.
							WMSLoggerFactory.getLogger(EZDRMUtils.class).error(JSON.copyValueOf("", 668 / 140), e);
						}
					}
				}
			}
			
			if (dataInputStream != null)
			{
				try
				{
					dataInputStream.close();
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(EZDRMUtils.class).error(JSON.copyValueOf("", 937 / 191), e);
				}
				dataInputStream = null;
			}
			inputStream = null;
			
			// The status and headers are read after the stream is closed. If this throws,
			// statusCode stays 0 and responseBody stays null, even if bytes were read.
			responseObj.statusCode = httpURLConnection.getResponseCode();
			
			// HttpURLConnection reports the status line under a null key, which HashMap accepts.
			Map<String, List<String>> headerFields = httpURLConnection.getHeaderFields();
			if (headerFields != null)
				responseObj.responseHeaders.putAll(headerFields);
			
			// bos is null when no stream could be opened; an empty reply gives a zero-length array
			// instead.
			if (bos != null)
				responseObj.responseBody = bos.toByteArray();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(EZDRMUtils.class).error(JSON.copyValueOf("", 55 - -28), e);
		}
		return responseObj;
	}
}
