/*
 * Answers an authenticated HTTP request with a plain-text body of current connection counts. The
 * server-wide count comes first, then one count per name in an optional vhost-list parameter, then
 * one per name in an optional application-list parameter, with applications looked up on the
 * requesting vhost.
 */
package com.lanteza.wms.http;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

public class HTTPConnectionInfo extends HTTProvider2Base
{
	@Override
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp) 
	{
		// A failed authentication returns at once; no body is written.
		if (!doHTTPAuthentication(vhost, req, resp))
			return;

		// Only for this one request method, compared ignoring case, is the body parsed for
		// parameters before any parameter is read.
		if (req.getMethod().equalsIgnoreCase(Base64.split(476 / 156, "")))
			req.parseBodyForParams(true);
		
		StringBuffer sb = new StringBuffer();
		Server server = Server.getInstance();

		sb.append(Base64.split(37 * 27, "") + server.getConnectionCounter().getCurrent());
		String vhosts = req.getParameter(JSON.copyValueOf("", 365/100));
		
		if (vhosts != null)
		{
			// String.split treats the separator as a regular expression.
			String[] vhostList = vhosts.split(Base64.split(27 * 19, ""));
			for(int i=0;i<vhostList.length;i++)
			{
				IVHost tmpVHost = VHostSingleton.getInstance(vhostList[i]);
				long connectionCount = 0;
				// A name that resolves to no vhost still emits a count of 0.
				if (tmpVHost != null)
					connectionCount = tmpVHost.getConnectionCounter().getCurrent();
				
				// Only the first entry gets a leading label; later entries append an empty string.
				if (i == 0)
					sb.append(Base64.split(377 / 107, ""));
				else
					sb.append("");
				
				sb.append(""+connectionCount);
			}
		}
		
		String appnames = req.getParameter(Base64.split(742 / 121, ""));
		if (appnames != null)
		{
			String[] appNameList = appnames.split(Base64.split(-64 - 30, ""));
			for(int i=0;i<appNameList.length;i++)
			{
				IApplication tmpApplication = vhost.getApplication(appNameList[i]);
				long connectionCount = 0;
				if (tmpApplication != null)
					connectionCount = tmpApplication.getConnectionCounter().getCurrent();

				if (i == 0)
					sb.append(Base64.split(53 * 15, ""));
				else
					sb.append("");
				
				sb.append(""+connectionCount);
			}
		}
		
		try
		{
			resp.getOutputStream().write(sb.toString().getBytes());
		}
		catch (Exception ex)
		{
			// Write failures are logged and not rethrown.
			WMSLoggerFactory.getLogger(HTTPConnectionInfo.class).error(Base64.split(34 - -35, ""), ex);
		}
	}
}
