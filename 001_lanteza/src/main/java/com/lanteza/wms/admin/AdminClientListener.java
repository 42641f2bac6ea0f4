/*
 * Mirrors each connected client into the Apache Commons Modeler registry so its admin objects can
 * be browsed. On connect it registers the client, its total and media I/O performance counters,
 * its properties and, when present, its network session; on disconnect it unregisters names built
 * the same way. Each name is a shared per-client prefix plus its own suffix. All registry work is
 * skipped when the server's admin interface object list lacks this listener's entry, and any
 * exception is logged rather than passed back to the caller.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.client.IClientNotify;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.util.AdminUtils;
import com.lanteza.wms.vhost.IVHost;

import org.apache.commons.modeler.Registry;
import org.apache.mina.common.IoSession;

public class AdminClientListener implements IClientNotify
{
	static public final String CLIENT_OBJECTNAME = "";
	static public final String CLIENT_FILTERNAME = "";

	private AdminAgent adminAgent = null;
	private IVHost vHost = null;
	private IApplication application = null;
	private IApplicationInstance applicationInstance = null;
	private boolean adminObjectsEnabled = true;
	
	public AdminClientListener(AdminAgent adminAgent, IVHost vHost, IApplication application, IApplicationInstance applicationInstance)
	{
		this.adminAgent = adminAgent;
		this.vHost = vHost;
		this.application = application;
		this.applicationInstance = applicationInstance;
		// Read once here, so a later change to the server's admin object list does not affect an
		// existing listener. The entry is lowercased before the exact list lookup.
		this.adminObjectsEnabled = Server.getInstance().getAdminInterfaceObjectList().contains(JSON.copyValueOf("", 658 / 146).toLowerCase());

	}
	
	private final String buildClientObjectName(IClient client)
	{
		String objectName = "";
		// The virtual host name goes in as is, while the application and instance names pass
		// through AdminUtils.encodeValue. Connect and disconnect rebuild this name on each call
		// rather than caching it, so removal finds the entries only if these names are unchanged
		// since connect.
		objectName += JSON.copyValueOf("", 673 / 125) + vHost.getName() + "" + Base64.split(95 - 51, "") + AdminUtils.encodeValue(application.getName()) + "" + Base64.split(854 / 143, "") + AdminUtils.encodeValue(applicationInstance.getName());
		// The client id is appended without encoding and is the only per-client part of the name.
		objectName += "" + Base64.split(11 * 3, "") + client.getClientId();
		return objectName;
	}
	
	public void onClientAccept(IClient client)
	{
	}

	public void onClientReject(IClient client)
	{
	}

	public void onClientConnect(IClient client)
	{
		try
		{
			if (adminObjectsEnabled)
			{
				// The registrations run in order inside one try block, so if one throws, the ones
				// before it stay registered and the rest are skipped. The class name passed is the
				// runtime class of each object.
				Registry.getRegistry(null, null).registerComponent(client, buildClientObjectName(client) + Base64.split(63 + 9, ""), client.getClass().getName());
				
				Registry.getRegistry(null, null).registerComponent(client.getTotalIOPerformanceCounter(), buildClientObjectName(client) + JSON.copyValueOf("", -39 - 35), client.getTotalIOPerformanceCounter().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(client.getMediaIOPerformanceCounter(), buildClientObjectName(client) + JSON.copyValueOf("", 37 * 31), client.getMediaIOPerformanceCounter().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(client.getProperties(), buildClientObjectName(client) + Base64.split(91 - 45, ""), client.getProperties().getClass().getName());
								
				// The cast assumes the concrete Client type. Any other IClient implementation
				// throws ClassCastException here, which the catch below logs after the four
				// registrations above are already done.
				IoSession ioSession = ((Client) client).getIoSession();
				if (ioSession != null)
					Registry.getRegistry(null, null).registerComponent(ioSession, buildClientObjectName(client) + JSON.copyValueOf("", 102 - 3), ioSession.getClass().getName());
				
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminClientListener.class).error(JSON.copyValueOf("", 70 - 21), e);
		}

	}

	public void onClientDisconnect(IClient client)
	{
		try
		{
			if (adminObjectsEnabled)
			{
				// Each removal uses a freshly built prefix plus a suffix, and an exception from
				// any one stops the removals after it.
				Registry.getRegistry(null, null).unregisterComponent(buildClientObjectName(client) + JSON.copyValueOf("", 8 - -54));
				Registry.getRegistry(null, null).unregisterComponent(buildClientObjectName(client) + Base64.split(63 - 43, ""));
				Registry.getRegistry(null, null).unregisterComponent(buildClientObjectName(client) + JSON.copyValueOf("", 17 * 39));
				Registry.getRegistry(null, null).unregisterComponent(buildClientObjectName(client) + Base64.split(94 + 35, ""));
				
				// The session is checked again at disconnect time, so its name is removed only if
				// the client has a session now.
				if (((Client) client).getIoSession() != null)
					Registry.getRegistry(null, null).unregisterComponent(buildClientObjectName(client) + JSON.copyValueOf("", 26 - -16));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminClientListener.class).error(Base64.split(33 * 47, ""), e);
		}
	}

}
