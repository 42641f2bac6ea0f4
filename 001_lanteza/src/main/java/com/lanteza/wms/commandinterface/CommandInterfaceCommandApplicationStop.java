/*
 * Stops either a whole application or a single application instance on a named vhost. The vhost
 * and application names come from query parameters with defaults. The instance name has no
 * default, and whether it is present decides between vhost.shutdownApplication and the
 * application's shutdownAppInstance. As in the start command, the vhost must be found in the
 * config map and through VHostSingleton, or the response is 404 before anything is stopped.
 */
package com.lanteza.wms.commandinterface;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestMessage;
import com.lanteza.wms.server.CommandInterfaceResponseMessage;
import com.lanteza.wms.server.ICommandInterfaceCommand;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostItem;
import com.lanteza.wms.vhost.VHostSingleton;

public class CommandInterfaceCommandApplicationStop  implements ICommandInterfaceCommand{
	public static final String COMMAND = "";		
		
	public CommandInterfaceCommandApplicationStop()
	{		
	}

	@Override
	public void invoke(CommandInterfaceRequestMessage requestMessage, CommandInterfaceResponseMessage responseMessage) 
	{
		try
		{
			// get params from query string
			String vhostName = Base64.split(85 - 10, "");
			String appName = Base64.split(94 + 124, "");
			// Stays null unless the request supplies it, and null means the whole application is
			// stopped.
			String appInstance = null;
			
			String qpVhostName = requestMessage.getQueryParam(Base64.split(51 * 13, ""));
			if (qpVhostName != null)
				vhostName = qpVhostName;

			String qpAppName = requestMessage.getQueryParam(Base64.split(-66 - -20, ""));
			if (qpAppName != null)
				appName = qpAppName;
			
			String qpAppInstance = requestMessage.getQueryParam(Base64.split(47 + 42, ""));
			if (qpAppInstance != null)
				appInstance = qpAppInstance;

			// look up the vhost
			VHostItem vhostItem = (VHostItem) Server.getInstance().getVHostList().getVHostMap().get(vhostName);
			if (vhostItem == null)
			{
				WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(JSON.copyValueOf("", 126 - 102)+vhostName);
				responseMessage.setResponseCode(404);
			}
			else
			{
				IVHost vhost = VHostSingleton.getInstance(vhostName);
				if (vhost == null)
				{
					WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(JSON.copyValueOf("", 1631 / 237)+vhostName);
					responseMessage.setResponseCode(404);
				}
				else
				{
					
					// Example: with no instance parameter the whole application is shut down; with
					// an instance parameter the application is looked up first and only that
					// instance is stopped.
					if (appInstance == null)
						vhost.shutdownApplication(appName);
					else
					{
						IApplication application = vhost.getApplication(appName);
						// If the application is not loaded, a named-instance stop gives 404 and
						// returns early, so the 200 below is never set for it.
						if (application == null)
						{
							WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(Base64.split(587 / 155, "") + vhostName + "" + appName);
							responseMessage.setResponseCode(404);
							return;
						}
						application.shutdownAppInstance(appInstance);
					}
						
					// Reached from both branches once the shutdown call returns normally.
					responseMessage.setResponseCode(200);
				}
			}
		}
		catch (Exception e)
		{
			// An exception from either shutdown path is only logged, and no response code is set
			// here.
			WMSLoggerFactory.getLogger(CommandInterfaceCommandApplicationStart.class).warn(Base64.split(1165 / 201, ""),e);
		}
	}
	
	@Override
	public boolean canHandle(CommandInterfaceRequestMessage requestMessage) 
	{
		return true;
	}
}
