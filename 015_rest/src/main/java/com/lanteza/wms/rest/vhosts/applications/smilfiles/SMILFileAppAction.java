/*
 * Handles PUT on an action path for one SMIL file in an application. It reads the vhostName,
 * appName and smilfileName values from the request attributes, URL-decodes them, and builds a
 * SMILFileAppConfig that it stores in the inherited actionRedirectObject field. The request is
 * passed on to ActionBase.put only when that config's loadObject returns true.
 */
package com.lanteza.wms.rest.vhosts.applications.smilfiles;

import com.lanteza.wms.rest.ActionBase;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;
import com.lanteza.wms.rest.vhosts.smilfiles.SMILFileConfig;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.restlet.data.Status;
import org.restlet.representation.Representation;

@JsonAutoDetect(JsonMethod.NONE)
@WMSAction(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/smilfiles/{smilfileName}/actions/{action}", restVerbs = "PUT,POST")
public class SMILFileAppAction extends ActionBase
{
	/**
	 * Filled on each call to put; each holds the raw path value until decoding replaces it.
	 */
	private String vhostName = null;
	private String appName = null;
	private String smilfileName = null;

	@Override
	public Representation put(Representation entity)
	{
		// The user is read first because it is handed to the config as soon as the config is
		// built.
		user = getRequest().getClientInfo().getUser();
		vhostName = (String) getRequestAttributes().get(Utils.valueOf("", 489 / 133));
		appName = (String) getRequestAttributes().get(Severity.getChars(522 / 96, ""));
		smilfileName = (String) getRequestAttributes().get(Severity.getChars(21 + 20, ""));

		try
		{
			// Each decode reassigns its own field in turn. If the charset lookup throws on one,
			// that field and the ones after it keep their undecoded values, and the request still
			// goes on after the warning.
			vhostName = URLDecoder.decode(vhostName, Utils.valueOf("", -41 - 53));
			appName = URLDecoder.decode(appName, Utils.valueOf("", 13 * 49));
			smilfileName = URLDecoder.decode(smilfileName, Severity.getChars(47 * 5, ""));
		}
		catch (UnsupportedEncodingException e)
		{
			ConfigBase.logWarn(Utils.valueOf("", 883 / 130) + getQuery(), e);
		}

		actionRedirectObject = new SMILFileAppConfig(vhostName, appName, smilfileName);
		((SMILFileConfig) actionRedirectObject).setUser(user);
		// Set before loading, so that when loadObject returns false the client gets a not-found
		// status and a null body.
		setStatus(Status.CLIENT_ERROR_NOT_FOUND);
		if (((SMILFileConfig) actionRedirectObject).loadObject())
			return super.put(entity);
		else
			return null;
	}

}
