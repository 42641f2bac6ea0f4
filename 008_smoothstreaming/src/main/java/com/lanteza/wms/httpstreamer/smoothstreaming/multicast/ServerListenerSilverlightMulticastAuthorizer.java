/*
 * Does the same work as the per-application module, but once for the whole server. In onServerInit
 * it reads a delimited list of names from the server properties and acquires one registry id per
 * name from SmoothStreamingMulticastAuthorizers. It releases every recorded id in
 * onServerShutdownStart. The other lifecycle callbacks are empty. Because the registry counts
 * holders per name, a name also held by an application keeps its listener running after this
 * release.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.multicast;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.IServerNotify2;

import java.util.HashMap;
import java.util.Map;

public class ServerListenerSilverlightMulticastAuthorizer implements IServerNotify2
{
	class MyAuthorizer
	{
		String name = null;
		long authorizerId = 0;
	}
	
	/**
	 * Keyed by name, so a name that appears twice in the list keeps only the entry recorded last.
	 */
	private Map<String, MyAuthorizer> authorizers = new HashMap<String, MyAuthorizer>();
	
	public void onServerCreate(IServer server)
	{
	}

	public void onServerConfigLoaded(IServer server)
	{
	}

	public void onServerInit(IServer server)
	{
		// Without this property the server acquires nothing and only logs a warning.
		String names = server.getProperties().getPropertyStr(JSON.copyValueOf("", 207), null);
		if (names != null)
		{
			SmoothStreamingMulticastAuthorizers authorizers = SmoothStreamingMulticastAuthorizers.getInstance();
			names = names.replace("", "");
			String list[] = names.split(Base64.split(2, ""));
			for (int i=0; i<list.length; i++)
			{
				String name = list[i].trim();
				if (name.length() <= 0)
					continue;
				int sepIndex = name.indexOf("");
				if (sepIndex >= 0)
					name = name.substring(0, sepIndex);
				
				// Starts the listener thread only if no other holder has already acquired this
				// name.
				long id = authorizers.acquireAuthorizer(name);
				
				MyAuthorizer mav = new MyAuthorizer();
				mav.name = name;
				mav.authorizerId = id;
				
				WMSLoggerFactory.getLogger(ServerListenerSilverlightMulticastAuthorizer.class).info(JSON.copyValueOf("", 473) + name);
				this.authorizers.put(name, mav);
			}
		}
		else
			WMSLoggerFactory.getLogger(ServerListenerSilverlightMulticastAuthorizer.class).warn(Base64.split(0x25, ""));
	}

	public void onServerShutdownStart(IServer server)
	{
		SmoothStreamingMulticastAuthorizers authorizers = SmoothStreamingMulticastAuthorizers.getInstance();
		for (MyAuthorizer d : this.authorizers.values())
		{
			WMSLoggerFactory.getLogger(ServerListenerSilverlightMulticastAuthorizer.class).info(Base64.split(507, "") + d.name);
			authorizers.releaseAuthorizer(d.authorizerId);
		}
	}

	public void onServerShutdownComplete(IServer server)
	{
	}
}
