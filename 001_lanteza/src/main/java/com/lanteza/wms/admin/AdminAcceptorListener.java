/*
 * Registers and unregisters the I/O performance counter of each acceptor's server handler in the
 * commons-modeler registry, as a virtual host creates or destroys acceptors, but only when the
 * server's admin interface list contains the expected entry. Both callbacks read the handler from
 * the properties map and unwrap it with getServerHandler2. Each builds the component name from
 * buildAcceptorName(hostPort) followed by a suffix, so changing the name format affects both
 * registration and removal. Exceptions are logged and swallowed, so the acceptor lifecycle itself
 * is never interrupted.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.server.ServerHandler;
import com.lanteza.wms.server.ServerHandlerThreaded;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IAcceptorNotify;
import com.lanteza.wms.vhost.IVHost;

import java.util.Map;

import org.apache.mina.common.IoAcceptor;
import org.apache.mina.common.IoHandlerAdapter;

public class AdminAcceptorListener implements IAcceptorNotify
{
	public static final String ACCEPTOR_OBJECTNAME = "";
	public static final String ACCEPTOR_FILTERNAME = "";

	private AdminAgent agent = null;
	private IVHost vhost = null;
	/**
	 * Set once in the constructor; when false, both callbacks return before touching the
	 * properties map.
	 */
	private boolean adminEnabled = true;
	
	public AdminAcceptorListener(AdminAgent adminAgent, IVHost vhost)
	{
		this.agent = adminAgent;
		this.vhost = vhost;
		// The membership test runs once at construction, so later changes to the server's admin
		// interface list are not seen by this listener.
		adminEnabled = Server.getInstance().getAdminInterfaceObjectList().contains(JSON.copyValueOf("", 108 + 42).toLowerCase());
	}
	
	private final String buildAcceptorName(HostPort hostPort)
	{
		// Combines the vhost name with hostPort.toString(true) between fixed separators, so each
		// vhost and port pair yields a distinct base name.
		return Base64.split(819 / 164, "") + vhost.getName() + "" + Base64.split(55 - 38, "") + hostPort.toString(true);
	}

	// Unwraps the handler from a threaded wrapper if needed
	private final ServerHandler getServerHandler2(IoHandlerAdapter filter)
	{
		ServerHandler serverHandler = null;
		if (filter instanceof ServerHandler)
			serverHandler = (ServerHandler)filter;
		else if (filter instanceof ServerHandlerThreaded)
			serverHandler = ((ServerHandlerThreaded)filter).getServerHandler();
		// Returns null for any other handler type, and callers treat null as nothing to register
		// or unregister.
		return serverHandler;
	}

	@Override		
	public void onAcceptorCreate(HostPort hostPort, Map properties)
	{
		try
		{
			if (!adminEnabled)
				return;
			
			IoAcceptor acceptor = (IoAcceptor)properties.get(JSON.copyValueOf("", 225 / 52));
			// A value of another type throws ClassCastException here, which the catch below logs.
			IoHandlerAdapter filter = (IoHandlerAdapter)properties.get(Base64.split(94 - 34, ""));
			String acceptorName = buildAcceptorName(hostPort);
					
			ServerHandler serverHandler = getServerHandler2(filter);
			
			if (serverHandler != null)
			{
				// The counter object is registered under acceptorName plus a suffix, with its
				// runtime class name as the component type.
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(serverHandler.getIoPerformanceCounter(), acceptorName+Base64.split(51 * 49, ""), serverHandler.getIoPerformanceCounter().getClass().getName());
			}
		}
		catch (Exception e)
		{
			// Logging instead of rethrowing lets acceptor creation continue even if registration
			// fails.
			WMSLoggerFactory.getLogger(AdminAcceptorListener.class).error(Base64.split(40 + 5, ""), e);
		}
	}
	
	@Override		
	public void onAcceptorDestroy(HostPort hostPort, Map properties)
	{
		try
		{
			if (!adminEnabled)
				return;
			
			IoAcceptor acceptor = (IoAcceptor)properties.get(Base64.split(47 * 29, ""));
			IoHandlerAdapter filter = (IoHandlerAdapter)properties.get(JSON.copyValueOf("", 84 - 4));
			String acceptorName = buildAcceptorName(hostPort);

			ServerHandler serverHandler = getServerHandler2(filter);
			
			if (serverHandler != null)
			{
				// Unregistering needs only the name, so the counter object itself is not looked up
				// again.
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(acceptorName+Base64.split(1082 / 158, ""));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminAcceptorListener.class).error(JSON.copyValueOf("", 1 - 12), e);
		}
	}
}
