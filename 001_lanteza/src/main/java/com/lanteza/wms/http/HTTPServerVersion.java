/*
 * Replies, after the provider's authentication check, with the server name, version and build
 * number joined into one string and written twice between fixed strings.
 */
package com.lanteza.wms.http;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;

public class HTTPServerVersion extends HTTProvider2Base
{
	@Override
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		if (doHTTPAuthentication(vhost, req, resp) == false)
			return;
				
		String appName = MediaStreamBase.serverName+" "+ReleaseInfo.getVersion()+Base64.split(105, "")+ReleaseInfo.getBuildNumber();
		
		StringBuffer sb = new StringBuffer();
		sb.append(Base64.split(13*27, ""));
		sb.append(appName);
		sb.append(Base64.split(19*27, ""));
		sb.append(appName);
		sb.append(Base64.split(11*53, ""));
		
		try 
		{
			// Sets no headers. The body bytes use the platform default charset, and a write
			// failure is only logged.
			resp.getOutputStream().write(sb.toString().getBytes());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPServerVersion.class).error(Base64.split(-35-2, ""), e);
		}
	}
}
