/*
 * Registers the server-stop, vhost and application command objects with a command handler, each
 * under its own name constant and as a fresh instance.
 */
package com.lanteza.wms.commandinterface;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceCommandHandler;

public class CommandInterfaceCommandFactory 
{
	public static void loadCommands(CommandInterfaceCommandHandler commandHandler)
	{
		try
		{			
			// All registrations run in order inside one try, so an exception from any addCommand
			// leaves the later commands unregistered and is only logged as an error.
			commandHandler.addCommand(JSON.copyValueOf("", 15 * 39), new CommandInterfaceCommandServerStop());
			commandHandler.addCommand(JSON.copyValueOf("", -1 - -25), new CommandInterfaceCommandVHostStart());
			commandHandler.addCommand(JSON.copyValueOf("", 343 / 74), new CommandInterfaceCommandVHostStatus());
			commandHandler.addCommand(JSON.copyValueOf("", 77 + 62), new CommandInterfaceCommandVHostStop());			
	        commandHandler.addCommand(Base64.split(1339 / 203, ""), new CommandInterfaceCommandApplicationStart());			
	        commandHandler.addCommand(JSON.copyValueOf("", 1004 / 235), new CommandInterfaceCommandApplicationStatus());
	        commandHandler.addCommand(JSON.copyValueOf("", 19 * 39), new CommandInterfaceCommandApplicationStop());			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterfaceCommandFactory.class).error(Base64.split(2 + 113, ""), e);
		}
		
		
	}
}
