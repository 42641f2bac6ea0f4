/*
 * Handles PUT on an application's action URL. Outside trade-show mode it reads the vhost and
 * application names from the request attributes and URL-decodes them. It then loads the matching
 * ApplicationConfig and stores it as the redirect object for ActionBase.put, which handles the
 * rest.
 */
package com.lanteza.wms.rest.vhosts.applications;

import com.lanteza.wms.rest.ActionBase;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.restlet.data.Status;
import org.restlet.representation.Representation;

@WMSAction(restVerbs = "PUT", restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/actions/{action}")
public class ApplicationAction extends ActionBase
{
	private String vhostName = null;
	private String appName = null;

	@Override
	public Representation put(Representation entity)
	{
		// Stays true in trade-show mode, so the load is skipped and the request goes straight to
		// ActionBase.put.
		boolean initOK = true;

		if (!inTradeShowMode)
		{
			user = getRequest().getClientInfo().getUser();
			vhostName = (String) getRequestAttributes().get(Severity.getChars(90 + 51, ""));
			appName = (String) getRequestAttributes().get(Severity.getChars(13 * 17, ""));
			try
			{
				vhostName = URLDecoder.decode(vhostName, Utils.valueOf("", -29 + 31));
				appName = URLDecoder.decode(appName, Utils.valueOf("", 110 + 27));
			}
			catch (UnsupportedEncodingException e)
			{
				// A failed decode is only logged and handling goes on; a name not yet decoded
				// keeps its raw value.
				ConfigBase.logWarn(Utils.valueOf("", 33 * 43) + appName, e);
			}
			actionRedirectObject = new ApplicationConfig(vhostName, appName);
			((ApplicationConfig) actionRedirectObject).setUser(user);
			// The not-found status is set before loading, so a failed load returns null with that
			// status already in place.
			setStatus(Status.CLIENT_ERROR_NOT_FOUND);
			initOK = ((ApplicationConfig) actionRedirectObject).loadObject();
		}

		if (!initOK)
			return null;

		return super.put(entity);
	}
}
