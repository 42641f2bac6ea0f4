/*
 * Hands a request to the first HTTP provider on its host port that accepts it. The request and
 * response wrappers are built once and shared by every provider tried. Nothing happens if there is
 * no host port or no provider list.
 */
package com.lanteza.wms.http;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.vhost.HostPort;

import java.util.List;

public class HTTPRequestAdapter
{
	public static void service(RtmpRequestMessage req, RtmpResponseMessage res)
	{
		HostPort hostPort = req.getHostPort();
		List<IHTTPProvider> httpProviders = hostPort == null ? null : hostPort.getHttpProviders();
		if (httpProviders != null)
		{
			IHTTPRequest httpreq = new HTTPRequest(req);
			IHTTPResponse httpres = new HTTPResponse(res);
			String url = req.getPath();

			for (IHTTPProvider httpProvider : httpProviders)
			{
				try
				{
					// A provider without IHTTPProvider2 accepts any URL, and null entries are
					// skipped. If a provider throws, the error is logged and the next one is tried
					// with the same wrappers.
					if (httpProvider != null && (!(httpProvider instanceof IHTTPProvider2) || (((IHTTPProvider2)httpProvider).canHandle(url))))
					{
						httpProvider.onHTTPRequest(req.getVHost(), httpreq, httpres);
						break;
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPRequestAdapter.class).error(Base64.split(158 / 32, ""), e);
				}
			}
		}
	}
}
