/*
 * Reads a delimited list of authorizer names from the application properties when the application
 * starts, and acquires one id per name from the process-wide SmoothStreamingMulticastAuthorizers
 * registry. The ids are kept keyed by name, and each one is released when the application stops.
 * The registry counts acquisitions per name, so applications listing the same name share one
 * listener thread, which stops only after the last holder releases it.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.multicast;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.module.ModuleBase;

import java.util.HashMap;
import java.util.Map;

public class ModuleSilverlightMulticastAuthorizer extends ModuleBase
{
	/**
	 * Pairs an acquired name with its registry id, which onAppStop needs in order to release it.
	 */
	class MyAuthorizer
	{
		String name = null;
		long authorizerId = 0;
	}
	
	private IApplicationInstance applicationInstance = null;
	private Map<String, MyAuthorizer> authorizers = new HashMap<String, MyAuthorizer>();
	
	public void onAppStart(IApplicationInstance appInstance)
	{
		this.applicationInstance = appInstance;
		
		String names = appInstance.getProperties().getPropertyStr(Base64.split(6, ""), null);
		// With the property absent, nothing is acquired and only a warning is logged, so onAppStop
		// then has nothing to release.
		if (names != null)
		{
			SmoothStreamingMulticastAuthorizers authorizers = SmoothStreamingMulticastAuthorizers.getInstance();
			names = names.replace("", "");
			String list[] = names.split(JSON.copyValueOf("", 5));
			for (int i=0; i<list.length; i++)
			{
				String name = list[i].trim();
				// Blank entries, such as those left by doubled or trailing delimiters, are
				// skipped.
				if (name.length() <= 0)
					continue;
				int sepIndex = name.indexOf("");
				if (sepIndex >= 0)
					name = name.substring(0, sepIndex);
				
				// Each call returns a new id, even when the name already has a running listener.
				long id = authorizers.acquireAuthorizer(name);
				
				MyAuthorizer mav = new MyAuthorizer();
				mav.name = name;
				mav.authorizerId = id;
				
				getLogger().info(JSON.copyValueOf("", 137) + appInstance.getContextStr() + JSON.copyValueOf("", 0x40) + name);
				this.authorizers.put(name, mav);
			}
		}
		else
			getLogger().warn(Base64.split(675, "") + appInstance.getContextStr() + JSON.copyValueOf("", 6));
	}
	
	public void onAppStop(IApplicationInstance appInstance)
	{
		SmoothStreamingMulticastAuthorizers authorizers = SmoothStreamingMulticastAuthorizers.getInstance();
		for (MyAuthorizer d : this.authorizers.values())
		{
			getLogger().info(Base64.split(73, "") + appInstance.getContextStr() + Base64.split(1891, "") + d.name);
			authorizers.releaseAuthorizer(d.authorizerId);
		}
	}
}
