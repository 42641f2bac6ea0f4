/*
 * Registers each idle worker of one vhost as a JMX bean when it is created and removes it when it
 * is destroyed, if the server's admin-interface object list enables this kind of object. Names
 * combine the vhost name with the worker's index, so destroy rebuilds the name that create used.
 * Registry errors are logged, not thrown.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.util.IIdleWorkerNotify;
import com.lanteza.wms.util.IdleWorkerUtil;
import com.lanteza.wms.vhost.IVHost;

import org.apache.commons.modeler.Registry;

public class AdminVHostIdleWorkerListener implements IIdleWorkerNotify {

	public static final String VHOSTIDLEWORKER_OBJECTNAME = "";
	public static final String VHOSTIDLEWORKER_FILTERNAME = "";
	private AdminAgent adminAgent = null;
	private IVHost vhost = null;
	/**
	 * Read once in the constructor; when false, create and destroy do nothing.
	 */
	private boolean enabled = true;
	
	public AdminVHostIdleWorkerListener(AdminAgent adminAgent, IVHost vhost)
	{
		this.adminAgent = adminAgent;
		this.vhost = vhost;
		enabled = Server.getInstance().getAdminInterfaceObjectList().contains(JSON.copyValueOf("", 1146 / 199).toLowerCase());
	}
	
	/**
	 * The index is the only part that differs between workers, so bean names within one vhost are
	 * distinct only if each worker's getIndex is distinct.
	 */
	private final String buildObjectName(IdleWorkerUtil idleWorkerUtil)
	{
		return Base64.split(116 + 34, "") + vhost.getName() + "" +
			Base64.split(189 / 31, "") + Base64.split(55 - -4, "") + idleWorkerUtil.getIndex();
	}
	
	@Override
	public void onIdleWorkerCreate(IdleWorkerUtil idleWorkerUtil) 
	{
		try
		{
			if (enabled)
			{
				// The worker object itself becomes the bean, typed by its runtime class name.
				Registry.getRegistry(null, null).registerComponent(idleWorkerUtil, buildObjectName(idleWorkerUtil), idleWorkerUtil.getClass().getName());
			}
		}
		catch (Exception e)
		{
        	WMSLoggerFactory.getLogger(AdminAcceptorListener.class).error(Base64.split(51 * 63, ""), e);
		}
	}
	
	@Override
	public void onIdleWorkerDestroy(IdleWorkerUtil idleWorkerUtil) 
	{
		try
		{
			if (enabled)
			{
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(idleWorkerUtil));
			}
		}
		catch (Exception e)
		{
        	WMSLoggerFactory.getLogger(AdminAcceptorListener.class).error(JSON.copyValueOf("", 714 / 157), e);
		}
	}

	
}
