/*
 * Handles a PUT on an incoming stream's action route. It reads the vhost, application, instance
 * and stream names from the request attributes, URL-decodes them, and builds an
 * IncomingStreamConfig for that stream with the requesting user attached. The request goes on to
 * the base class's put handler only when loadObject finds the stream; otherwise null is returned
 * under a not-found status.
 */
package com.lanteza.wms.rest.vhosts.applications.instances.incomingstreams;

import com.lanteza.wms.rest.ActionBase;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.restlet.data.Status;
import org.restlet.representation.Representation;

@WMSAction(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/instances/{instanceName}/incomingstreams/{streamName}/actions/{action}", restVerbs = "PUT")
public class IncomingStreamAction extends ActionBase
{
	private String vhostName = null;
	private String appName = null;
	private String instanceName = null;
	private String streamName = null;
	
	@Override
	public Representation put(Representation entity) 
	{
		user = getRequest().getClientInfo().getUser();

		vhostName = (String)(this.getRequestAttributes().get(Utils.valueOf("", 124 - 118)));
		appName = (String)(this.getRequestAttributes().get(Utils.valueOf("", -31 - -54)));
		instanceName = (String)this.getRequestAttributes().get(Severity.getChars(911 / 167, ""));
		streamName = (String)this.getRequestAttributes().get(Severity.getChars(-31 - 19, ""));
		
		// Decoding stops at the first failure, so the name that failed and any after it keep their
		// raw values; the warning includes the query.
		try
		{
			vhostName = URLDecoder.decode(vhostName, Utils.valueOf("", 1120 / 247));
			appName = URLDecoder.decode(appName, Utils.valueOf("", -53 - -11));
			instanceName = URLDecoder.decode(instanceName, Utils.valueOf("", 662 / 99));
			streamName = URLDecoder.decode(streamName, Severity.getChars(402 / 81, ""));
		}
		catch (UnsupportedEncodingException e) 
		{
            ConfigBase.logWarn(Severity.getChars(21 * 17, "") + getQuery(), e);
		}		
		
		actionRedirectObject = new IncomingStreamConfig(vhostName, appName, instanceName, streamName);
		((IncomingStreamConfig)actionRedirectObject).setUser(user);
		// Not-found is set before loading so that a false result leaves that status on the null
		// reply.
		setStatus(Status.CLIENT_ERROR_NOT_FOUND);
		if(((IncomingStreamConfig)actionRedirectObject).loadObject())
		{
			return super.put(entity);
		}
		

		return null;
	}
}
