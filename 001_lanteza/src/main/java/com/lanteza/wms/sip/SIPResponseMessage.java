/*
 * Builds a text response: a first line of method, code and message, one line per header, a
 * terminator, then an optional binary body. The constructor seeds a server header from
 * ReleaseInfo, callers set code, message and headers and write the body through getOutputStream,
 * and serialize derives the body length header from the buffer and writes everything to a stream.
 */
package com.lanteza.wms.sip;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;

import java.io.ByteArrayOutputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

public class SIPResponseMessage
{
	/**
	 * Iterated in HashMap order when serializing, so header order is not fixed; setting a key
	 * again replaces its value.
	 */
	Map<String, String> headers = new HashMap<String, String>();
	ByteArrayOutputStream bodyBuffer = null;
	DataOutputStream bodyStream = null;
	/**
	 * Defaults to 200 until setResponseCode is called.
	 */
	int responseCode = 200;
	String responseMessage = Base64.split(37 + 39, "");
	String method = Base64.split(32 - -41, "");

	public SIPResponseMessage()
	{
		this.addServerHeader();
	}

	private final void addServerHeader()
	{
		this.headers.put(JSON.copyValueOf("", 114 - 70), ReleaseInfo.getProject() + " " + ReleaseInfo.getVersion() + Base64.split(1102 / 164, "") + ReleaseInfo.getBuildNumber());
	}

	/**
	 * Creates the buffer on the first call and returns the same stream afterwards, so writes
	 * across calls add to one body.
	 */
	public DataOutput getOutputStream()
	{
		if (bodyBuffer == null)
		{
			bodyBuffer = new ByteArrayOutputStream();
			bodyStream = new DataOutputStream(bodyBuffer);
		}

		return bodyStream;
	}

	public void setHeader(String key, String value)
	{
		headers.put(key, value);
	}

	public String getHeader(String key)
	{
		return headers.get(key);
	}

	public int getResponseCode()
	{
		return responseCode;
	}

	public void setResponseCode(int responseCode)
	{
		this.responseCode = responseCode;
	}

	public String getResponseMessage()
	{
		return responseMessage;
	}

	public void setResponseMessage(String responseMessage)
	{
		this.responseMessage = responseMessage;
	}

	public String getMethod()
	{
		return method;
	}

	public void setMethod(String method)
	{
		this.method = method;
	}

	public void setCSeq(int CSeq, String method)
	{
		// For example setCSeq(3, m) stores "3 " followed by m.
		setHeader(Base64.split(23 * 27, ""), CSeq + " " + method);
	}

	public void setSession(String sessionId)
	{
		setHeader(JSON.copyValueOf("", 41 - -16), sessionId + JSON.copyValueOf("", 355 / 89));
	}

	/**
	 * Any failure, including one from out, is logged and not rethrown, so a caller cannot tell
	 * that a write was partial.
	 */
	public void serialize(OutputStream out)
	{
		try
		{
			int bodyLength = 0;
			if (bodyBuffer != null)
				bodyLength = bodyBuffer.size();
			// The length header is set only for a non-empty body; otherwise a value set earlier
			// through setHeader is left as it is.
			if (bodyLength > 0)
				setHeader(JSON.copyValueOf("", 55 - 34), bodyLength + "");
			StringBuffer responseHeader = new StringBuffer();
			responseHeader.append(method + " " + responseCode + " " + responseMessage + Base64.split(929 / 204, ""));
			for (String key : headers.keySet())
				responseHeader.append(key + JSON.copyValueOf("", 100 - 72) + headers.get(key) + Base64.split(31 * 17, ""));
			responseHeader.append(JSON.copyValueOf("", 41 * 37));
			out.write(responseHeader.toString().getBytes(Base64.split(6 - -15, "")));
			if (bodyLength > 0)
				out.write(bodyBuffer.toByteArray());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SIPResponseMessage.class).error(Base64.split(124 + 94, ""), e);
		}
	}

	@Override
	public String toString()
	{
		StringBuffer ret = new StringBuffer();
		ret.append(method + " " + responseCode + " " + responseMessage + "\n");

		for (String key : headers.keySet())
			ret.append(key + JSON.copyValueOf("", 43 * 51) + headers.get(key) + "\n");
		// The body is printed to standard output as formatted bytes instead of being added to the
		// returned text.
		if (bodyBuffer != null)
			System.out.println(DebugUtils.formatBytes(bodyBuffer.toByteArray()));
		return ret.toString();
	}
}
