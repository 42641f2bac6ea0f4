/*
 * Builds key-server URLs from a host, a port and a secure flag, runs each request through httpGet,
 * and turns the answer into a VerimatrixKeyResponse. vermatrixPingServer keeps only the status
 * code. vermatrixKeyRequest also parses the body into a VerimatrixResource and, when
 * useBackdoorURL is set, may make a second request for the key bytes.
 */
package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Client of the key server, at http(s)://host:port as the application's properties set it (the server itself is not
 * part of this program). A key request is a GET of /key?resource=..&position=..&session=..&type=.. ; a 2xx answer
 * carries lines of name=value: key (Base64 key bytes), keyid and location (the key URL handed to players). When the
 * answer has no key and useBackdoorURL is set, the key bytes are read from the location URL itself.
 */
public class VerimatrixUtils
{
	private static final Class<VerimatrixUtils> logClass = VerimatrixUtils.class;
	/**
	 * Reading stops once the body reaches 0x10000 bytes; the last 4096-byte read can carry it up
	 * to 4095 bytes past that.
	 */
	private static final int MAX_RESPONSE_SIZE = 0x10000;

	public static boolean debugLog = false;
	public static boolean useBackdoorURL = false;

	static class HTTPInternalResponse
	{
		int statusCode = 0;
		byte[] responseBody = null;
	}

	private static String getBaseURL(String host, int port, boolean secure)
	{
		return (secure ? "https://" : "http://") + host + ":" + port;
	}

	/**
	 * The ping is a GET of / whose body is ignored; a code of 0 means no HTTP answer came back.
	 */
	public static VerimatrixKeyResponse vermatrixPingServer(String host, int port, int timeout, boolean secure)
	{
		VerimatrixKeyResponse response = new VerimatrixKeyResponse();
		String url = getBaseURL(host, port, secure) + "/";
		response.code = httpGet(url, timeout).statusCode;
		if (debugLog)
			WMSLoggerFactory.getLogger(logClass).info("key server ping: " + url + " code:" + response.code);
		return response;
	}

	public static VerimatrixKeyResponse vermatrixKeyRequest(String host, int port, int timeout, boolean secure, String streamName, long position,
			String sessionId, int resourceType)
	{
		VerimatrixKeyResponse response = new VerimatrixKeyResponse();
		// A null session id is sent as an empty session parameter; the type is the resource type
		// number as given.
		String url = getBaseURL(host, port, secure) + "/key?resource=" + URLEncoder.encode(streamName, StandardCharsets.UTF_8) + "&position=" + position
				+ "&session=" + URLEncoder.encode(sessionId == null ? "" : sessionId, StandardCharsets.UTF_8) + "&type=" + resourceType;
		HTTPInternalResponse httpResponse = httpGet(url, timeout);
		response.code = httpResponse.statusCode;
		if (debugLog)
			WMSLoggerFactory.getLogger(logClass).info("key request: " + url + " code:" + response.code);
		// Any non-2xx code, or a missing body, returns the response with a null resource, which
		// VerimatrixPreFetchRunner logs as no key.
		if (response.code < 200 || response.code >= 300 || httpResponse.responseBody == null)
			return response;

		VerimatrixResource resource = new VerimatrixResource();
		resource.streamName = streamName;
		resource.position = position;
		try
		{
			for (String line : new String(httpResponse.responseBody, StandardCharsets.UTF_8).split("\n"))
			{
				int idx = line.indexOf('=');
				if (idx <= 0)
					continue;
				// Names are lowercased, so KeyID and keyid match alike. Unknown names are ignored,
				// and a repeated name keeps its last value.
				String name = line.substring(0, idx).trim().toLowerCase();
				String value = line.substring(idx + 1).trim();
				if (name.equals("key"))
					resource.key = Base64.decode(value);
				else if (name.equals("keyid"))
					resource.keyId = value;
				else if (name.equals("location"))
					resource.location = value;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error("key request: bad answer from " + url, e);
			return response;
		}
		// locationBase is the location up to its first question mark (abc?x=1 gives abc), or the
		// whole location when it has none.
		if (resource.location != null)
		{
			int idx = resource.location.indexOf('?');
			resource.locationBase = idx >= 0 ? resource.location.substring(0, idx) : resource.location;
			// Key bytes come from a second GET of the location, with the same timeout, and are
			// kept only on a 2xx answer.
			if (resource.key == null && useBackdoorURL)
			{
				HTTPInternalResponse keyResponse = httpGet(resource.location, timeout);
				if (keyResponse.statusCode >= 200 && keyResponse.statusCode < 300)
					resource.key = keyResponse.responseBody;
			}
		}
		response.resource = resource;
		return response;
	}

	static HTTPInternalResponse httpGet(String urlStr, int timeout)
	{
		HTTPInternalResponse responseObj = new HTTPInternalResponse();
		HttpURLConnection connection = null;
		try
		{
			connection = (HttpURLConnection) new URL(urlStr).openConnection();
			connection.setRequestMethod("GET");
			connection.setConnectTimeout(timeout);
			connection.setReadTimeout(timeout);
			connection.setUseCaches(false);
			responseObj.statusCode = connection.getResponseCode();
			// From 400 on the body comes from the error stream, which can be null, and then the
			// body stays null.
			InputStream in = responseObj.statusCode < 400 ? connection.getInputStream() : connection.getErrorStream();
			if (in != null)
			{
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				int read;
				while ((read = in.read(buffer)) != -1 && bos.size() < MAX_RESPONSE_SIZE)
					bos.write(buffer, 0, read);
				in.close();
				responseObj.responseBody = bos.toByteArray();
			}
		}
		catch (Exception e)
		{
			if (debugLog)
				WMSLoggerFactory.getLogger(logClass).warn("key server request failed: " + urlStr + ": " + e.getMessage());
		}
		finally
		{
			if (connection != null)
				connection.disconnect();
		}
		return responseObj;
	}
}
