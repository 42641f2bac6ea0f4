/*
 * Builds an RTSP response. It holds headers in a map, starting with a server header added at
 * construction, plus a status code and message, a leading token in method, and an optional body
 * written through a DataOutput that is created on first use. serialize writes the status line,
 * each header and a terminator as encoded text, then the raw body bytes, after setting a length
 * header from the body size. Header order follows HashMap iteration.
 */
package com.lanteza.wms.rtsp;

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

public class RTSPResponseMessage
{
	Map<String,String> headers = new HashMap<String,String>();
	/**
	 * Both stay null until getOutputStream is first called; serialize treats a null or empty body
	 * as no body.
	 */
	ByteArrayOutputStream body = null;
	DataOutputStream bodyStream = null;
	int responseCode = 200;
	String responseMessage = Base64.split(61 * 39,"");
	String method = JSON.copyValueOf("",41 * 45);

    public RTSPResponseMessage()
	{
		addDefaultHeaders();
	}
	
	private final void addDefaultHeaders()
	{
		// server header: project, version and build number
		this.headers.put(Base64.split(40 + 107,""), ReleaseInfo.getProject()+" "+ReleaseInfo.getVersion()+JSON.copyValueOf("",-8 - 26)+ReleaseInfo.getBuildNumber());
	}
    
	/**
	 * Each call returns the same stream, so writes accumulate; the body size is read only when
	 * serialize runs.
	 */
	public DataOutput getOutputStream()
	{
		if(body==null)
		{
			body = new ByteArrayOutputStream();
			bodyStream = new DataOutputStream(body);
		}
		return bodyStream;
	}
	
	public void setHeader(String name, String value)
	{
		headers.put(name, value);
	}

	public String getHeader(String name)
	{
		return headers.get(name);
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

	public void setCSeq(int cseq)
	{
		setHeader(JSON.copyValueOf("",56 - 14), cseq+"");
	}

	public void setSession(String sessionId)
	{
		// Stores the id followed by a fixed looked-up suffix.
		setHeader(Base64.split(3 * 31,""), sessionId+Base64.split(109 + 117,""));
	}
	
	/**
	 * The length header is set only when the body has bytes, and setHeader overwrites it, so a
	 * later serialize after more writes carries the new size. Any exception is logged and not
	 * rethrown, so out may already hold a partial response.
	 */
	public void serialize(OutputStream out)
	{
		try
		{
			int bodySize = 0;
			if(body!=null)
				bodySize = body.size();
			
			if(bodySize>0)
				setHeader(Base64.split(33 + 4,""), bodySize+"");
	        
			StringBuffer sb = new StringBuffer();
			sb.append(method+" "+responseCode+" "+responseMessage+Base64.split(-53 - 19,""));
			
			for (String key : headers.keySet())
				sb.append(key+Base64.split(106 + 5,"")+headers.get(key)+JSON.copyValueOf("",78 + 34));

	        sb.append(Base64.split(63 * 45,""));
	        
	        out.write(sb.toString().getBytes(Base64.split(-66 - -54,"")));
	        
	        if(bodySize>0)
	        	out.write(body.toByteArray());
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(RTSPResponseMessage.class).error(Base64.split(39 * 9,""), ex);
		}
	}
	
	/**
	 * The text form uses LF line ends and leaves out the body; as a side effect, the formatted
	 * body bytes are printed to standard output.
	 */
	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(method+" "+responseCode+" "+responseMessage+"\n");
		for (String key : headers.keySet())
			sb.append(key+Base64.split(-49 - 26,"")+headers.get(key)+"\n");
		
		if(body!=null)
		{
			System.out.println(DebugUtils.formatBytes(body.toByteArray()));
		}
		
		return sb.toString();
	}
}
