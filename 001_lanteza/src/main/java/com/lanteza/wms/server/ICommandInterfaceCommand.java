/*
 * One command-interface command: canHandle picks the requests it takes, and invoke writes their
 * response.
 */
package com.lanteza.wms.server;

public interface ICommandInterfaceCommand
{
	public abstract boolean canHandle(CommandInterfaceRequestMessage requestMessage);

	public abstract void invoke(CommandInterfaceRequestMessage requestMessage, CommandInterfaceResponseMessage responseMessage);
}
