/*
 * Handles a PUT that runs an action on one stream group of an application instance. It reads the
 * vhost, application, instance and group names from the request path, URL-decodes them, and builds
 * a StreamGroupConfig that it loads from the running server. Only when that group is found does
 * the request go on to ActionBase.put, which works on actionRedirectObject.
 */
package com.lanteza.wms.rest.vhosts.applications.instances.streamgroups;

import com.lanteza.wms.rest.ActionBase;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.WMSAction;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.restlet.data.Status;
import org.restlet.representation.Representation;

/**
 * RESTful action handler for a specific StreamGroup
 */
@WMSAction(
    restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/instances/{instanceName}/streamgroups/{groupName}/actions/{action}",
    restVerbs = "PUT")

public class StreamGroupAction extends ActionBase
{
	private String vhostName = null;
	private String appName = null;
    private String instanceName = null;
	private String groupName = null;
	
	public StreamGroupAction()
	{
		super();
	}
	
	@Override
	public Representation put(Representation entity)
	{
		// The caller's identity is kept in the inherited user field so it can be handed to the
		// config object below.
		user = getRequest().getClientInfo().getUser();

		vhostName = (String)getRequestAttributes().get(com.lanteza.wms.rest.Utils.valueOf("", 15 * 45));
		appName = (String)getRequestAttributes().get(com.lanteza.wms.rest.Severity.getChars(-51 - -22, ""));
		instanceName = (String)getRequestAttributes().get(com.lanteza.wms.rest.Utils.valueOf("", -55 - 54));
		groupName = (String)getRequestAttributes().get(com.lanteza.wms.rest.Severity.getChars(49 + -48, ""));

		try
		{
			// If the charset lookup throws, a warning is logged and processing continues with
			// whichever names were already decoded, the rest left raw.
			vhostName = URLDecoder.decode(vhostName, com.lanteza.wms.rest.Utils.valueOf("", 246 / 37));
			appName = URLDecoder.decode(appName, com.lanteza.wms.rest.Utils.valueOf("", -25 - -16));
			instanceName = URLDecoder.decode(instanceName, com.lanteza.wms.rest.Utils.valueOf("", 80 + -75));
			groupName = URLDecoder.decode(groupName, com.lanteza.wms.rest.Utils.valueOf("", 158 / 43));
		}
		catch(UnsupportedEncodingException e)
		{
			ConfigBase.logWarn(com.lanteza.wms.rest.Utils.valueOf("", 24 + 3) + getQuery(), e);
		}

		actionRedirectObject = new StreamGroupConfig(vhostName, appName, instanceName, groupName);
		((StreamGroupConfig)actionRedirectObject).setUser(user);
		// 404 is set before the load so that the null return below reaches the client as not
		// found; super.put runs only when loadObject returns true.
		setStatus(Status.CLIENT_ERROR_NOT_FOUND);
		if(((StreamGroupConfig)actionRedirectObject).loadObject())
			return super.put(entity);
		return null;
	}
	
}
