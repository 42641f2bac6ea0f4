/*
 * Handles PUT on a stream-file action route under an application. It reads the virtual host,
 * application and stream-file names from the request attributes and URL-decodes them. It then
 * builds and loads a StreamFileAppConfig as the redirect target and passes the request to
 * ActionBase.put only when that load succeeds.
 */
package com.lanteza.wms.rest.vhosts.applications.streamfiles;

import com.lanteza.wms.rest.ActionBase;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;
import com.lanteza.wms.rest.vhosts.streamfiles.StreamFileConfig;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.restlet.data.Status;
import org.restlet.representation.Representation;

@JsonAutoDetect(JsonMethod.NONE)
@WMSAction(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/streamfiles/{streamfileName}/actions/{action}", restVerbs = "PUT,POST")
public class StreamFileAppAction extends ActionBase
{
	private String vhostName = null;
	private String appName = null;
	private String streamfileName = null;
	
	@Override
	public Representation put(Representation entity)
	{
		user = this.getRequest().getClientInfo().getUser();

		vhostName = (String) getRequestAttributes().get(Severity.getChars(332 / 71, ""));
		appName = (String) getRequestAttributes().get(Severity.getChars(189 / 53, ""));
		streamfileName = (String) getRequestAttributes().get(Utils.valueOf("", 63 * 15));

		try
		{
			// If an encoding is unsupported, a warning is logged and the names that were not yet
			// decoded keep their raw values.
			vhostName = URLDecoder.decode(vhostName, Utils.valueOf("", 126 - 24));
			appName = URLDecoder.decode(appName, Severity.getChars(203 / 32, ""));
			streamfileName = URLDecoder.decode(streamfileName, Severity.getChars(817 / 173, ""));
		}
		catch (UnsupportedEncodingException e)
		{
			ConfigBase.logWarn(Utils.valueOf("", 730/116) + getQuery(), e);
		}
		
		actionRedirectObject = new StreamFileAppConfig(vhostName, appName, streamfileName);
		((StreamFileConfig)actionRedirectObject).setUser(user);
		
		// The not-found status is set before loading, so it stays in place when the load fails and
		// null is returned.
		setStatus(Status.CLIENT_ERROR_NOT_FOUND);
		if (((StreamFileAppConfig)actionRedirectObject).loadObject())
			return super.put(entity);
		else
			return null;
	}
}
