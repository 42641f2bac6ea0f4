/*
 * Builds an authentication module by name: the named AuthenticationItem is looked up in the
 * vhost's authentication list, its configured class is instantiated reflectively, and the matching
 * init overload is called. The result is null when the vhost, item or class name is missing. Any
 * exception during lookup, loading or init is logged and also yields null.
 */
package com.lanteza.wms.authentication;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

public class AuthenticationFactory
{
	public static IAuthenticate createInstance(IApplicationInstance appInstance, String authName)
	{
		IAuthenticate ret = null;

		try
		{
			IVHost vhost = appInstance.getVHost();
			if (vhost != null)
			{
				AuthenticationItem authenticationItem = vhost.getAuthenticationList().getAuthenticationItem(authName);
				if (authenticationItem == null)
				{
					WMSLoggerFactory.getLogger(AuthenticationFactory.class).warn(Base64.split(39 * 23, "") + authName);
				}
				else
				{
					String className = authenticationItem.getBaseClass();
					if ((className != null) && (className.length() != 0))
					{
						// The class needs a public no-argument constructor and must implement
						// IAuthenticate; otherwise the exception is caught below.
						ret = (IAuthenticate) Class.forName(className).newInstance();
						if (ret != null)
						{
							ret.init(appInstance, authenticationItem);
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AuthenticationFactory.class).error(JSON.copyValueOf("", 3 * 9), e);
		}

		return ret;
	}

	/**
	 * Same steps as the application form, but init receives only the vhost.
	 */
	public static IAuthenticate createInstance(IVHost vhost, String authName)
	{
		IAuthenticate ret = null;

		try
		{
			if (vhost != null)
			{
				AuthenticationItem authenticationItem = vhost.getAuthenticationList().getAuthenticationItem(authName);
				if (authenticationItem == null)
				{
					WMSLoggerFactory.getLogger(AuthenticationFactory.class).warn(Base64.split(63 * 59, "") + authName);
				}
				else
				{
					String className = authenticationItem.getBaseClass();
					if ((className != null) && (className.length() != 0))
					{
						ret = (IAuthenticate) Class.forName(className).newInstance();
						if (ret != null)
						{
							ret.init(vhost, authenticationItem);
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AuthenticationFactory.class).error(Base64.split(1075 / 248, ""), e);
		}

		return ret;
	}
}
