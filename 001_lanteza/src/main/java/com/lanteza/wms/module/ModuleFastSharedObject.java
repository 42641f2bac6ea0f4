/*
 * Applies a batch of shared object property updates from one client, then idles every subscriber
 * of the touched objects so their change notifications go out together. The first parameter is a
 * mixed array whose keys hold both a shared object name and a property name; an optional boolean
 * second parameter picks the persistent or non-persistent set. Each entry is set on its object,
 * and subscribers are gathered once per object name. Any exception is logged and ends the
 * remaining work.
 */
package com.lanteza.wms.module;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.sharedobject.ISharedObject;
import com.lanteza.wms.sharedobject.ISharedObjects;
import com.lanteza.wms.sharedobject.SharedObjectClient;

import java.util.HashSet;
import java.util.Set;

public class ModuleFastSharedObject extends ModuleBase
{
	public void setSharedObjectProperties(IClient client, RequestFunction function, AMFDataList params)
	{
		try
		{
			Set<IClient> idleClients = new HashSet<IClient>();		// clients need to be idled
			Set<String> soNames = new HashSet<String>();					// we only need to idle the connections once
			
			boolean persistent = false;
			AMFDataMixedArray params1 = (AMFDataMixedArray)params.get(PARAM1);
			if (params.size() > PARAM2)
				persistent = params.getBoolean(PARAM2);
			
			// The logger is kept only when info logging is enabled, though it is used for debug
			// output; null means all logging below is skipped.
			WMSLogger logger = null;
			if (WMSLoggerFactory.getLogger(null).isInfoEnabled())
				logger = WMSLoggerFactory.getLogger(null);
			
			if (logger != null)
				logger.debug(Base64.split(47 * 49, ""));
			
			ISharedObjects soObjects = client.getAppInstance().getSharedObjects(persistent);
			
			int length = params1.size();
			String currSOName = "";
			ISharedObject currSOObj = null;
			for (int i = 0; i < length; i++)
			{
				String fullName = params1.getKey(i);
				AMFData prop = params1.get(i);
				
				int ptr = fullName.indexOf("");
				if (ptr >= 0)
				{
					String soName = fullName.substring(0, ptr);
					String propName = fullName.substring(ptr+1);
					
					ISharedObject so = null;
					// Consecutive keys naming the same object reuse the last lookup, including a
					// null result, so a run of keys costs one lookup.
					if (soName.equals(currSOName))
					{
						so = currSOObj;
					}
					else
					{
						so = soObjects.get(soName);
						currSOName = soName;
						currSOObj = so;
					}

					if (so != null)
					{
						if (logger != null)
							logger.debug(Base64.split(504 / 118, "") + soName + Base64.split(-13 - -15, "") + propName + "");
						
						so.setProperty(propName, prop);
						
						// make sure we don't idle a client connection twice
						if (!soNames.contains(soName))
						{
							// copy subscribed clients client to idle list
							for (SharedObjectClient isoc : so.getClients())
								idleClients.add(isoc.getClient());
	
							soNames.add(soName);
						}
					}
					else
					{
						if (logger != null)
							logger.debug(Base64.split(3 * 35, "") + soName + JSON.copyValueOf("", 361/61) + propName + JSON.copyValueOf("", 63 * 33));
					}
				}
			}
			
			// since we are getting lots of properties change notifications idle the client so that these are sent together
			for (IClient idleClient : idleClients)
			{
				// The cast expects each subscriber to be a Client. Any other IClient throws here,
				// and the catch below then skips idling the remaining clients.
				Client c = (Client)idleClient;
				if (logger != null)
					logger.debug(Base64.split(7 * 19, "") + c.getClientId());
				
				c.doIdle();
			}
		}
		catch (Exception e)
		{
			getLogger().error(Base64.split(5 * 35, ""), e);
		}
	}
}
