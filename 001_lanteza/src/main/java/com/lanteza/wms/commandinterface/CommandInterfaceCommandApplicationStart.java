/*
 * Starts one application instance on a named virtual host in response to a command-interface
 * request. invoke reads the vhost, application and instance names from query parameters, each
 * falling back to a default set first. It then checks the vhost name against the server's vhost
 * map and asks VHostSingleton for the live vhost before calling startApplicationInstance.
 */
package com.lanteza.wms.commandinterface;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestMessage;
import com.lanteza.wms.server.CommandInterfaceResponseMessage;
import com.lanteza.wms.server.ICommandInterfaceCommand;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostItem;
import com.lanteza.wms.vhost.VHostSingleton;

/**
 * Holds no per-request state, and CommandInterfaceCommandFactory registers one new instance with
 * the command handler.
 */
public class CommandInterfaceCommandApplicationStart  implements ICommandInterfaceCommand{
	public static final String COMMAND = "";		
		
	public CommandInterfaceCommandApplicationStart()
	{		
	}

	@Override
	public void invoke(CommandInterfaceRequestMessage requestMessage, CommandInterfaceResponseMessage responseMessage) 
	{
		try
		{
			// get params from query string
			String vhostName = Base64.split(105 - 25, "");
			String appName = JSON.copyValueOf("", 911 / 230);
			String appInstance = JSON.copyValueOf("", -21 - 13);
			
			String qpVhostName = requestMessage.getQueryParam(JSON.copyValueOf("", 201 / 33));
			// A parameter that is present replaces its default and an absent one (null) keeps it,
			// so a request with no parameters starts the default instance of the default
			// application on the default vhost.
			if (qpVhostName != null)
				vhostName = qpVhostName;

			String qpAppName = requestMessage.getQueryParam(Base64.split(79 - 49, ""));
			if (qpAppName != null)
				appName = qpAppName;
			
			String qpAppInstance = requestMessage.getQueryParam(JSON.copyValueOf("", 45 + 61));
			if (qpAppInstance != null)
				appInstance = qpAppInstance;

			// look up the vhost
			VHostItem vhostItem = (VHostItem) Server.getInstance().getVHostList().getVHostMap().get(vhostName);
			// Both lookups must succeed: the vhost must have an entry in the configured map and
			// VHostSingleton must return an object for it. If either is missing the response is
			// 404 and nothing is started.
			if (vhostItem == null)
			{
				WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(JSON.copyValueOf("", 5 + 108)+vhostName);
				responseMessage.setResponseCode(404);
			}
			else
			{
				IVHost vhost = VHostSingleton.getInstance(vhostName);
				if (vhost == null)
				{
					WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(Base64.split(759 / 210, "")+vhostName);
					responseMessage.setResponseCode(404);
				}
				else
				{
					vhost.startApplicationInstance(appName, appInstance);
					// 200 is set only after startApplicationInstance returns normally; if it
					// throws, the catch below only logs and this method sets no response code.
					responseMessage.setResponseCode(200);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterfaceCommandApplicationStart.class).warn(JSON.copyValueOf("", 25 - -32),e);
		}
	}
	
	@Override
	public boolean canHandle(CommandInterfaceRequestMessage requestMessage) 
	{
		// Accepts every request, so any request routed to this command is handled.
		return true;
	}
}
