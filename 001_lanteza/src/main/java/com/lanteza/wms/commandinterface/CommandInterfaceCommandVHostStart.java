/*
 * Starts a named virtual host. Unlike the application commands there is no default, so a missing
 * vhost parameter gives 400. A vhost that is already running gets 200 with no action. Otherwise
 * the configuration is reloaded so a newly configured vhost can be found, and the result is 404 if
 * it is still unknown, or startVHost followed by 200. Any exception is logged and gives 500.
 */
package com.lanteza.wms.commandinterface;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestMessage;
import com.lanteza.wms.server.CommandInterfaceResponseMessage;
import com.lanteza.wms.server.ICommandInterfaceCommand;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.VHostItem;

public class CommandInterfaceCommandVHostStart implements ICommandInterfaceCommand{
	public static final String COMMAND = "";		
		
	public CommandInterfaceCommandVHostStart()
	{		
	}

	@Override
	public void invoke(CommandInterfaceRequestMessage requestMessage, CommandInterfaceResponseMessage responseMessage) 
	{
		try
		{
			Server server = Server.getInstance();
			String vhostName = requestMessage.getQueryParam(JSON.copyValueOf("", 51 - -34));
			if (vhostName == null)
			{
				WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(Base64.split(21 * 57, ""));
				responseMessage.setResponseCode(400);
			}
			else
			{
				WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).info(Base64.split(98 + 83, "")+vhostName);
				
				// The reload and start run only when the vhost is not running, so repeating the
				// command on a running vhost just returns 200.
				if (!server.isVHostRunning(vhostName))
				{
					server.reloadVHostConfig();
					if ((VHostItem) server.getVHostList().getVHostMap().get(vhostName) == null)
					{
						WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(JSON.copyValueOf("", 23 * 63)+vhostName);
						responseMessage.setResponseCode(404);
						// Returns early so that the 200 below is not set.
						return;
					}
					else
					{
						server.startVHost(vhostName);
					}
				}
				responseMessage.setResponseCode(200);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(JSON.copyValueOf("", 754 / 204),e);
			responseMessage.setResponseCode(500);
			
		}
	}
	
	@Override
	public boolean canHandle(CommandInterfaceRequestMessage requestMessage) 
	{
		return true;
	}
}
