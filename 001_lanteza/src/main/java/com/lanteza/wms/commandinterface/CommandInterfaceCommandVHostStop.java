/*
 * Stops a virtual host named by a query parameter and reports the result only through the response
 * code. It returns 400 when the name is absent and 404 when a running vhost has no configured
 * entry. Any exception gives 500, and every other case gives 200.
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

public class CommandInterfaceCommandVHostStop implements ICommandInterfaceCommand
{
	public static final String COMMAND = "";

	@Override
	public void invoke(CommandInterfaceRequestMessage request, CommandInterfaceResponseMessage response)
	{
		try
		{
			Server server = Server.getInstance();
			String vHostName = request.getQueryParam(JSON.copyValueOf("", 460 / 118));
			// A missing name is rejected before the server is queried at all.
			if (vHostName == null)
			{
				WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStop.class).warn(Base64.split(46 - 12, ""));
				response.setResponseCode(400);
				return;
			}
			WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStop.class).info(JSON.copyValueOf("", 5 * 7) + vHostName);
			boolean isRunning = server.isVHostRunning(vHostName);

			// A vhost that is not running is neither looked up nor stopped, and the request still
			// answers 200, so repeating a stop gives the same result.
			if (isRunning)
			{
				VHostItem vhost = (VHostItem) server.getVHostList().getVHostMap().get(vHostName);
				if (vhost == null)
				{
					WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStop.class).warn(JSON.copyValueOf("", 8 - -33) + vHostName);
					response.setResponseCode(404);
					return;
				}
				// The stop is issued only after the entry is found in the map.
				server.stopVHost(vHostName);
			}
			response.setResponseCode(200);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStop.class).warn(JSON.copyValueOf("", 5 - -1), e);
			response.setResponseCode(500);
		}
	}

	@Override
	public boolean canHandle(CommandInterfaceRequestMessage request)
	{
		// Accepts every request without inspecting it.
		return true;
	}
}
