/*
 * Handles PUT on an SDP file action URL. Vhost and file names come from the request attributes and
 * are URL-decoded. An SDPFileConfig carrying the caller's user is built from them, and the request
 * is passed to ActionBase.put only when that config loads.
 */
package com.lanteza.wms.rest.vhosts.sdpfiles;

import com.lanteza.wms.rest.ActionBase;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.restlet.data.Status;
import org.restlet.representation.Representation;

@WMSAction(restLocation="/v2/servers/{serverName}/vhosts/{vhostName}/sdpfiles/{sdpfileName}/actions/{action}", restVerbs = "PUT")
public class SDPFileAction extends ActionBase
{
	private String vhostName = null;
	private String sdpfileName = null;

	public Representation put(Representation entity) 
	{
		user = this.getRequest().getClientInfo().getUser();
		vhostName = (String)this.getRequestAttributes().get(Severity.getChars(68 - 33, ""));
		sdpfileName = (String)this.getRequestAttributes().get(Severity.getChars(94 + 41, ""));
		try
		{
			vhostName = URLDecoder.decode(vhostName, Utils.valueOf("", 9 * 43));
			sdpfileName = URLDecoder.decode(sdpfileName, Severity.getChars(124 - 7, ""));
		}
		catch( UnsupportedEncodingException e )
		{
			ConfigBase.logWarn(Severity.getChars(772 / 177, "") + getQuery(), e);
		}
		
		// The config is kept in the inherited actionRedirectObject field before the load check,
		// and the user is copied onto it.
		actionRedirectObject = new SDPFileConfig(vhostName,sdpfileName);
		SDPFileConfig sdp = (SDPFileConfig)actionRedirectObject;
		sdp.setUser(user);
		// Set before the load check, so a file that does not load answers not-found and returns a
		// null body.
		setStatus(Status.CLIENT_ERROR_NOT_FOUND);
		if(sdp.loadObject())
			return super.put(entity);
		else
			return null;
	}
}
