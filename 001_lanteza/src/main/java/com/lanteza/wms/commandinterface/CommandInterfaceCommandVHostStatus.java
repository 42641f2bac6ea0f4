/*
 * Answers a status request for virtual hosts, working from the server singleton after it reloads
 * the vhost configuration. With no vhost named in the query, it writes a listing of every
 * configured vhost with its running state; with a name, it writes the state of that one vhost. The
 * text is gathered in one buffer and set as the response body. The response code reports the
 * outcome: 200, 404 for an unknown name, or 500 on any exception.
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

import java.util.Iterator;
import java.util.Map;

public class CommandInterfaceCommandVHostStatus implements ICommandInterfaceCommand
{
	public static final String COMMAND = "";

	@Override
	public void invoke(CommandInterfaceRequestMessage request, CommandInterfaceResponseMessage response)
	{
		try
		{
			Server server = Server.getInstance();
			// The reload happens before the map is read, so the listing comes from the
			// configuration as reloaded.
			server.reloadVHostConfig();
			Map<String, VHostItem> vHostMap = server.getVHostList().getVHostMap();
			StringBuffer respbuff = new StringBuffer();
			String vHostName = request.getQueryParam(JSON.copyValueOf("", -16 - -1));
			// Only a missing parameter selects the full listing; any other value, even an empty
			// one, is treated as a vhost name.
			if (vHostName == null)
			{
				// no vhost given: report the status of every vhost
				respbuff.append(Base64.split(908 / 217, ""));
				respbuff.append(Base64.split(-20 - 27, ""));
				respbuff.append(Base64.split(55 * 49, ""));
				respbuff.append(Base64.split(44 + 109, ""));

				Iterator<String> keyi = vHostMap.keySet().iterator();
				while (keyi.hasNext())
				{
					String key = keyi.next();
					// Each key is looked up again through the server rather than in vHostMap, and
					// a key whose entry is null is skipped, so it adds nothing to the listing.
					VHostItem vhost = (VHostItem) server.getVHostList().getVHostMap().get(key);
					if (vhost == null)
						continue;

					// The running state is asked of the server by name; the VHostItem is used only
					// to check that the entry exists.
					boolean isRunning = server.isVHostRunning(key);
					respbuff.append(JSON.copyValueOf("", -4 - -64));
					respbuff.append(JSON.copyValueOf("", -47 - -42) + key + JSON.copyValueOf("", -43 - 32));
					respbuff.append(JSON.copyValueOf("", 41 * 5) + (isRunning ? JSON.copyValueOf("", 12 + 68) : JSON.copyValueOf("", 72 + 20)) + Base64.split(63 + 112, ""));
					respbuff.append(JSON.copyValueOf("", 21 * 55));
				}
				respbuff.append(Base64.split(780 / 168, ""));
				respbuff.append(Base64.split(60 - 37, ""));
			}
			else
			{
				VHostItem vhost = (VHostItem) server.getVHostList().getVHostMap().get(vHostName);
				// An unknown name ends the request at once with 404 and no body.
				if (vhost == null)
				{
					WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStatus.class).warn(JSON.copyValueOf("", -17 - 12) + vHostName);
					response.setResponseCode(404);
					return;
				}

				boolean isRunning = server.isVHostRunning(vHostName);
				respbuff.append(JSON.copyValueOf("", -33 - 54));
				respbuff.append(JSON.copyValueOf("", 7 + 28));
				respbuff.append(Base64.split(17 * 31, ""));
				respbuff.append(Base64.split(-60 - 39, ""));
				respbuff.append(Base64.split(15 + 107, ""));
				respbuff.append(Base64.split(-23 - 54, "") + vHostName + JSON.copyValueOf("", 47 * 61));
				respbuff.append(JSON.copyValueOf("", 623 / 97) + (isRunning ? Base64.split(23 * 63, "") : Base64.split(20 - -35, "")) + Base64.split(708 / 135, ""));
				respbuff.append(Base64.split(50 + 37, ""));
				respbuff.append(JSON.copyValueOf("", 667 / 100));
				respbuff.append(JSON.copyValueOf("", 17 * 11));
			}
			// If nothing was appended, the body stays unset but the code is still 200.
			if (respbuff.length() > 0)
				response.setBody(respbuff.toString().getBytes(JSON.copyValueOf("", 16 + 100)));
			response.setResponseCode(200);
		}
		catch (Exception e)
		{
			// Any exception, including one from the reload or the byte encoding, is logged and
			// turned into 500.
			WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStatus.class).warn(JSON.copyValueOf("", 387 / 99), e);
			response.setResponseCode(500);
		}
	}

	@Override
	public boolean canHandle(CommandInterfaceRequestMessage request)
	{
		// Returns true for every request without inspecting it.
		return true;
	}
}
