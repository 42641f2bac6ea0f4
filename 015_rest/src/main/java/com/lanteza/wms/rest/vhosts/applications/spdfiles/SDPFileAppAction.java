/*
 * Handles PUT on an action path for one SDP file in an application. It takes the vhostName,
 * appName and sdpfileName values from the request attributes, URL-decodes them, and builds an
 * SDPFileAppConfig that it stores in the inherited actionRedirectObject field. The request goes on
 * to ActionBase.put only when that config's loadObject succeeds, which for this class means the
 * file exists.
 */
package com.lanteza.wms.rest.vhosts.applications.spdfiles;

import com.lanteza.wms.rest.ActionBase;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.restlet.data.Status;
import org.restlet.representation.Representation;

@JsonAutoDetect(JsonMethod.NONE)
@WMSAction(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/sdpfiles/{sdpfileName}/actions/{action}", restVerbs = "PUT,POST")
public class SDPFileAppAction extends ActionBase
{
	private String vhostName = null;
	private String appName = null;
	private String sdpfileName = null;

	@Override
	public Representation put(Representation entity)
	{
		// The user is read first because it is passed to the config once the config is built.
		user = getRequest().getClientInfo().getUser();
		vhostName = (String) getRequestAttributes().get(Utils.valueOf("", 49 * 19));
		appName = (String) getRequestAttributes().get(Utils.valueOf("", 68 + 114));
		sdpfileName = (String) getRequestAttributes().get(Severity.getChars(-46 - 31, ""));

		try
		{
			// A failing charset lookup on any decode is only logged, leaving that value and the
			// ones after it undecoded.
			vhostName = URLDecoder.decode(vhostName, Utils.valueOf("", 114 + 33));
			appName = URLDecoder.decode(appName, Utils.valueOf("", -27 - -56));
			sdpfileName = URLDecoder.decode(sdpfileName, Severity.getChars(9 * 45, ""));
		}
		catch (UnsupportedEncodingException e)
		{
			ConfigBase.logWarn(Severity.getChars(631 / 91, "") + getQuery(), e);
		}

		actionRedirectObject = new SDPFileAppConfig(vhostName, appName, sdpfileName);
		((SDPFileAppConfig) actionRedirectObject).setUser(user);
		// Not-found is set ahead of the existence check, so a missing file gets that status and a
		// null body.
		setStatus(Status.CLIENT_ERROR_NOT_FOUND);
		if (((SDPFileAppConfig) actionRedirectObject).loadObject())
			return super.put(entity);
		else
			return null;
	}

}
