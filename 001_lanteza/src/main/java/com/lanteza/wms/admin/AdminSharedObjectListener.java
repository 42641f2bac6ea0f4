/*
 * Exposes each shared object of one application instance as a JMX managed bean through the Commons
 * Modeler registry for as long as that object exists. The constructor reads the server's
 * admin-interface object list once and sets enabled. The create and destroy callbacks then build
 * the object name from the vhost, application, instance, persistence flag and shared-object name,
 * so destroy rebuilds the name that create used. Registry failures are logged and never reach the
 * caller.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.sharedobject.ISharedObject;
import com.lanteza.wms.sharedobject.ISharedObjectNotify;
import com.lanteza.wms.util.AdminUtils;
import com.lanteza.wms.vhost.IVHost;

import org.apache.commons.modeler.Registry;

public class AdminSharedObjectListener implements ISharedObjectNotify {
	
	public static final String SHAREDOBJECTSTORED_OBJECTNAME = "";
	public static final String SHAREDOBJECTTEMP_OBJECTNAME = "";
	public static final String SHAREDOBJECT_FILTERNAME = "";
	private AdminAgent adminAgent = null;
	private IVHost vhost = null;
	private IApplication application = null;
	private IApplicationInstance instance = null;
	/**
	 * Fixed at construction, so later changes to the server's admin object list do not affect this
	 * listener; when false, both callbacks do nothing.
	 */
	private boolean enabled = true;
	
	public AdminSharedObjectListener(AdminAgent adminAgent, IVHost vhost, IApplication application, IApplicationInstance instance)
	{
		this.adminAgent = adminAgent;
		this.vhost = vhost;
		this.application = application;
		this.instance = instance;
		enabled = Server.getInstance().getAdminInterfaceObjectList().contains(Base64.split(31 + 124, "").toLowerCase());
	}
	
	/**
	 * The application, instance and shared-object names pass through AdminUtils.encodeValue, but
	 * the vhost name is appended as is. isPersistent selects one of two fragments, so a persistent
	 * and a temporary object with the same name get different bean names.
	 */
	private final String buildObjectName(ISharedObject so)
	{
		return JSON.copyValueOf("", 7 * 51) + vhost.getName() + "" +
			Base64.split(98 + 118, "") + AdminUtils.encodeValue(application.getName()) + "" + JSON.copyValueOf("", 23 - -36) + AdminUtils.encodeValue(instance.getName()) + "" +
			(so.isPersistent() ? JSON.copyValueOf("", 5 * 35) : JSON.copyValueOf("", 14 + 86)) + AdminUtils.encodeValue(so.getName());
	}

	@Override
	public void onSharedObjectCreate(ISharedObject so) {
		try
		{
			if (enabled)
			{
				// Registers the shared object itself under the built name plus a suffix, with its
				// runtime class name as the bean type.
				Registry.getRegistry(null, null).registerComponent(so, buildObjectName(so)+JSON.copyValueOf("", 27 * 45), so.getClass().getName());
			}
		}
		catch (Exception e)
		{
        	WMSLoggerFactory.getLogger(AdminSharedObjectListener.class).error(JSON.copyValueOf("", 27 + 104), e);
		}
	}
	
	@Override
	public void onSharedObjectDestroy(ISharedObject so)
	{
		try
		{
			if (enabled)
			{
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(so)+Base64.split(5 * 45, ""));
			}
		}
		catch (Exception e)
		{
        	WMSLoggerFactory.getLogger(AdminSharedObjectListener.class).error(Base64.split(53 * 13, ""), e);
		}
	}
	
	/**
	 * Connect and disconnect events leave the registry untouched.
	 */
	@Override
	public void onSharedObjectConnect(ISharedObject so, IClient client)
	{
	}

	@Override
	public void onSharedObjectDisconnect(ISharedObject so, IClient client)
	{
	}

}
