/*
 * Handles a PUT action on one stream file. It reads the virtual host and stream file names from
 * the request path, URL-decodes them, loads a StreamFileConfig for them and then hands the request
 * to the inherited put handling.
 */
package com.lanteza.wms.rest.vhosts.streamfiles;

import com.lanteza.wms.rest.ActionBase;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.restlet.data.Status;
import org.restlet.representation.Representation;

@WMSAction(
	restLocation="/v2/servers/{serverName}/vhosts/{vhostName}/streamfiles/{streamfileName}/actions/{action}",
	restVerbs="PUT"
)
public class StreamFileAction extends ActionBase
{
	private String vhostName = null;
	private String streamfileName = null;

	@Override
	public Representation put(Representation entity) 
	{
		user = getRequest().getClientInfo().getUser();
		
		// Both names come from path attributes. If decoding fails below, the raw values are kept
		// and only a warning with the query is logged.
		vhostName = (String)getRequestAttributes().get(Severity.getChars(-1 - -40, ""));
		streamfileName = (String)getRequestAttributes().get(Utils.valueOf("", 61 * 39));
		try
		{
			vhostName = URLDecoder.decode(vhostName, Severity.getChars(91 - 21, ""));
			streamfileName = URLDecoder.decode(streamfileName, Severity.getChars(39 * 61, ""));
		}
		catch (UnsupportedEncodingException e)
		{
			ConfigBase.logWarn(Severity.getChars(49 * 49, "") + getQuery(), e);
		}
		
		actionRedirectObject = new StreamFileConfig(vhostName, streamfileName);
		((StreamFileConfig)actionRedirectObject).setUser(user);
		
		// Not found is set before loading, so a failed load returns null with that status.
		setStatus(Status.CLIENT_ERROR_NOT_FOUND);
		
		if (((StreamFileConfig)actionRedirectObject).loadObject())
			return super.put(entity);
		
		return null;
	}
}
