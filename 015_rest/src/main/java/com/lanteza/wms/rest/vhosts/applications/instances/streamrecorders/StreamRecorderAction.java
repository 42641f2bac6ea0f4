/*
 * Handles PUT on a stream recorder's action endpoint. It reads four path segments, URL-decodes
 * them and loads a matching StreamRecorderConfig as the object that ActionBase.put acts on.
 * Control passes to ActionBase.put only when that load succeeds; otherwise the response stays 404
 * with no body.
 */
package com.lanteza.wms.rest.vhosts.applications.instances.streamrecorders;

import com.lanteza.wms.rest.ActionBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;
import com.lanteza.wms.rest.WMSPathVariable;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.restlet.data.Status;
import org.restlet.representation.Representation;

@WMSAction(restLocation="/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/instances/{instanceName}/streamrecorders/{recorderName}/actions/{action}",
	restVerbs="PUT"
)
public class StreamRecorderAction extends ActionBase {
	
	/**
	 * Filled by put from the request attributes and stored in decoded form.
	 */
	@WMSPathVariable(description = "The vhost name")
	String vhostName=null;

	@WMSPathVariable(description = "The application name")
	String appName=null;
	
	@WMSPathVariable(description = "The application instance name")
	String instanceName=null;
	
	@WMSPathVariable(description = "The recorder name (same as the stream name)")
	String recorderName=null;


    
	public StreamRecorderAction() {
	}
	@Override
	public Representation put(Representation representation) {

		// Captured first so the redirect object can be tied to the authenticated client below.
		user = this.getRequest().getClientInfo().getUser();

		// These attributes are the raw path segments, still URL-encoded at this point.
		vhostName = (String) this.getRequestAttributes().get(Utils.valueOf("",135/32));
		appName = (String) this.getRequestAttributes().get(Severity.getChars(50+114,""));
		instanceName = (String) this.getRequestAttributes().get(Severity.getChars(28- -49,""));
		recorderName = (String) this.getRequestAttributes().get(Severity.getChars(43- 21,""));

		try {
			// If the encoding is unsupported, the stack trace is printed and this value and any
			// after it stay encoded. The request still proceeds.
			vhostName = URLDecoder.decode(vhostName, Severity.getChars(55*7,""));
			appName = URLDecoder.decode(appName,Severity.getChars(27*37, ""));
			instanceName = URLDecoder.decode(instanceName,Utils.valueOf("",51*39));
			recorderName = URLDecoder.decode(recorderName,Utils.valueOf("",313/60));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		this.actionRedirectObject = new StreamRecorderConfig(vhostName, appName, instanceName, recorderName);

		((StreamRecorderConfig)actionRedirectObject).setUser(user);
		// Set before loading so that a failed load leaves the client with 404.
		setStatus(Status.CLIENT_ERROR_NOT_FOUND);
		
		if(((StreamRecorderConfig)actionRedirectObject).loadObject()){
			// The superclass runs the action against the loaded config and sets the final status.
			return super.put(representation);
		}
		
		return null;
	}
}
