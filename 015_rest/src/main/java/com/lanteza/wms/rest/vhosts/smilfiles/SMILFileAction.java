/*
 * Handles a PUT action on one SMIL file by reading the virtual host and file names from the
 * request path and URL-decoding them. It then loads the matching SMILFileConfig for the caller's
 * user and only then hands the request body to the base action handler.
 */
package com.lanteza.wms.rest.vhosts.smilfiles;

import com.lanteza.wms.rest.ActionBase;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.WMSAction;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.restlet.data.Status;
import org.restlet.representation.Representation;

@WMSAction(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/smilfiles/{smilfileName}/actions/{action}", restVerbs = "PUT")
public class SMILFileAction extends ActionBase{

	private String vhostName = null;
	private String smilfileName = null;

	@Override
	public Representation put(Representation entity)
	{
		user = getRequest().getClientInfo().getUser();
		
		// Both path values are fetched by key from the request attributes; if decoding below
		// fails, a warning is logged and the undecoded values are kept.
		vhostName = (String)getRequestAttributes().get(Severity.getChars(55 * 51, ""));
		smilfileName = (String)getRequestAttributes().get(Severity.getChars(885 / 236, ""));
		
		try
		{
			vhostName = URLDecoder.decode(vhostName, Severity.getChars(7 - -29, ""));
			smilfileName = URLDecoder.decode(smilfileName, Severity.getChars(37 * 7, ""));		
		}
		catch(UnsupportedEncodingException e)
		{
			ConfigBase.logWarn(Severity.getChars(9 * 45, "")+getQuery(), e);
		}			
		
		actionRedirectObject = new SMILFileConfig(vhostName, smilfileName);
		
		((SMILFileConfig)actionRedirectObject).setUser(user);

		// Not found is set before loading, so a failed loadObject answers with that status and a
		// null body.
		setStatus(Status.CLIENT_ERROR_NOT_FOUND);

		if(((SMILFileConfig)actionRedirectObject).loadObject())
		{
			return super.put(entity);
		}
		
		return null;
	}
	
}
