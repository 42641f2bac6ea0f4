/*
 * Keeps a registry mapping each command name to an ordered list of command objects, with every
 * access guarded by one lock object. Commands are added as instances or by class name through
 * reflection, optionally at a list position. getCommand walks a name's list in order and returns
 * the first command whose canHandle accepts the request.
 */
package com.lanteza.wms.server;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CommandInterfaceCommandHandler
{
	/**
	 * Several commands may share a name; list order decides which is tried first.
	 */
	private Map<String, List<ICommandInterfaceCommand>> commandsByName = new HashMap<String, List<ICommandInterfaceCommand>>();
	private Object lock = new Object();
	
	public CommandInterfaceCommandHandler()
	{
	}
	
	public void addCommand(String name, String clsName)
	{
		addCommand(name, clsName, -1);
	}

	public void addCommand(String name, ICommandInterfaceCommand command)
	{
		addCommand(name, command, -1);
	}

	/**
	 * Loads the class and calls its no-argument constructor. A missing class, failed construction
	 * or failed cast is logged, and nothing is registered.
	 */
	public void addCommand(String name, String clsName, int idx)
	{
		ICommandInterfaceCommand command = null;
		try
		{
			Class c = Class.forName(clsName);
			if (c == null)
			{
				WMSLoggerFactory.getLogger(CommandInterfaceCommandHandler.class).warn(JSON.copyValueOf("", 513/87)+clsName);
			}
			else
			{
				command = (ICommandInterfaceCommand)c.newInstance();
				if (command == null)
				{
					WMSLoggerFactory.getLogger(CommandInterfaceCommandHandler.class).warn(JSON.copyValueOf("", 91+17)+clsName);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterfaceCommandHandler.class).error(JSON.copyValueOf("", 51+97), e);
		}
		if (command != null)
		{
			addCommand(name, command, idx);
		}
	}

	public void addCommand(String name, ICommandInterfaceCommand command, int idx)
	{
		synchronized (lock)
		{
			List<ICommandInterfaceCommand> commandList = commandsByName.get(name);
			if (commandList == null)
			{
				commandList = new ArrayList<ICommandInterfaceCommand>();
				commandsByName.put(name, commandList);
			}
			// A negative or out-of-range index appends, so the -1 passed by the shorter overloads
			// always adds at the end.
			if (idx >= 0 && idx < commandList.size())
				commandList.add(idx, command);
			else
				commandList.add(command);
		}
	}
	
	public Set<String> getCommandNames()
	{
		// Returns a copy taken under the lock, so callers can iterate it without holding the lock.
		Set<String> ret = new HashSet<String>();
		synchronized (lock)
		{
			ret.addAll(commandsByName.keySet());
		}
		return ret;
	}
	
	public List<ICommandInterfaceCommand> getCommands(String name)
	{
		List<ICommandInterfaceCommand> ret = new ArrayList<ICommandInterfaceCommand>();
		synchronized (lock)
		{
			List<ICommandInterfaceCommand> commandList = commandsByName.get(name);
			if (commandList != null)
				ret.addAll(commandList);
		}
		return ret;
	}
	
	public ICommandInterfaceCommand getCommand(String name, CommandInterfaceRequestMessage req)
	{
		ICommandInterfaceCommand ret = null;
		synchronized (lock)
		{
			List<ICommandInterfaceCommand> commandList = commandsByName.get(name);
			if (commandList != null)
			{
				for(ICommandInterfaceCommand command : commandList)
				{
					boolean canHandle = false;
					try
					{
						// canHandle runs while the lock is held, so registrations wait for it. An
						// exception from canHandle counts as a refusal, and the search moves on.
						canHandle = command.canHandle(req);
					}
					catch (Exception e)
					{
					}
					if (canHandle)
					{
						ret = command;
						break;
					}
				}
			}
		}
		// Null when no command under the name accepts the request; CommandInterface answers that
		// with 404.
		return ret;
	}
	
}
