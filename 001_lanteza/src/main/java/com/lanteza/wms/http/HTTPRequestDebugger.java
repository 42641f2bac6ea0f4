/*
 * After authentication succeeds, writes to the response a page listing the server name, every
 * request header and every request parameter. Names and values are escaped for HTML.
 */
package com.lanteza.wms.http;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;

import java.io.OutputStream;

public class HTTPRequestDebugger extends HTTProvider2Base
{
	@Override
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		// If authentication fails, nothing is written here.
		if (!doHTTPAuthentication(vhost, req, resp))
			return;

		String serverName = MediaStreamBase.p + " " + ReleaseInfo.getVersion() + JSON.copyValueOf("", 39 * 15) + ReleaseInfo.getBuildNumber();
		
		StringBuffer sbBody = new StringBuffer();
		sbBody.append(Base64.split(-66 - 55, "")+serverName+JSON.copyValueOf("", 15 + 10));
		sbBody.append(Base64.split(762 / 121, ""));
		sbBody.append(Base64.split(1427 / 245, ""));
		
		for(String name : req.getHeaderNames())
		{
			String value = req.getHeader(name);
			sbBody.append(Base64.split(1183 / 242, "")+escapeHtml(name)+Base64.split(39 - 33, "")+escapeHtml(value)+JSON.copyValueOf("", 18 - 38));
		}

		// Decodes and adds the body parameters so they are listed with the query parameters.
		// Because the body is parsed only once, a decode flag used by an earlier call wins.
		req.parseBodyForParams(true);
		sbBody.append(Base64.split(120 + 9, ""));
		
		for(String name : req.getParameterNames())
		{
			String[] value = req.getParameterValues(name);
			
			String valuestr = "";
			// A name's values are joined with a separator. A null value and a name with no values
			// each get fixed placeholder text.
			for(int i=0;i<value.length;i++)
			{
				if (valuestr.length() > 0)
					valuestr+=Base64.split(505 / 73, "");
				valuestr += value[i]==null?JSON.copyValueOf("", 55 * 45):escapeHtml(value[i]);
			}
			if (valuestr.length() == 0)
				valuestr = JSON.copyValueOf("", 35 * 13);
			sbBody.append(JSON.copyValueOf("", 27 * 53)+escapeHtml(name)+JSON.copyValueOf("", -66 - -56)+valuestr+Base64.split(45 - 34, ""));
		}
		sbBody.append(Base64.split(-40 - 63, ""));
		
		String strResp = Base64.split(567 / 139, "")+serverName+Base64.split(1435 / 224, "")+sbBody.toString()+JSON.copyValueOf("", -43 - 43);
	
		try
		{
			OutputStream os = resp.getOutputStream();
			// getBytes uses the platform's default charset.
			os.write(strResp.getBytes());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPRequestDebugger.class).error(Base64.split(598 / 198, ""), e);
		}
	}

	/**
	 * Replaces the five characters & < > " ' with entities and returns null for null; for example,
	 * a<b becomes a&lt;b.
	 */
	private static String escapeHtml(String str)
	{
		if (str == null)
			return null;
		StringBuilder sb = new StringBuilder(str.length());
		for (int i = 0; i < str.length(); i++)
		{
			char c = str.charAt(i);
			switch (c)
			{
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
}
