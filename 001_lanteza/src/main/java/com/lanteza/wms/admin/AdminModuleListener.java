/*
 * Registers each loaded module item, and its instance when it has one, in the Apache Commons
 * Modeler registry, and unregisters them when the module unloads. Names are a prefix made of the
 * virtual host, the encoded application and instance names and the module item's name, plus a
 * per-object suffix. The server's admin object list, read once at construction, decides whether
 * any of this happens, and exceptions are logged.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.IModuleNotify;
import com.lanteza.wms.module.ModuleItem;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.util.AdminUtils;
import com.lanteza.wms.vhost.IVHost;

import org.apache.commons.modeler.Registry;

public class AdminModuleListener implements IModuleNotify
{

	static public final String MODULE_OBJECTNAME = "";
	static public final String MODULE_FILTERNAME = "";

	private AdminAgent adminAgent = null;
	private IVHost vHost = null;
	private IApplication application = null;
	private IApplicationInstance applicationInstance = null;
	private boolean adminObjectsEnabled = true;

	public AdminModuleListener(AdminAgent adminAgent, IVHost vHost, IApplication application, IApplicationInstance applicationInstance)
	{
		this.adminAgent = adminAgent;
		this.vHost = vHost;
		this.application = application;
		this.applicationInstance = applicationInstance;
		// Evaluated once by an exact lookup of a lowercased entry, so later list changes do not
		// reach this listener.
		this.adminObjectsEnabled = Server.getInstance().getAdminInterfaceObjectList().contains(JSON.copyValueOf("", 20 + 123).toLowerCase());
	}

	private final String buildModuleObjectName(ModuleItem item)
	{
		String objectName = Base64.split(246 / 53, "") + vHost.getName() + "" + Base64.split(63 * 15, "") + AdminUtils.encodeValue(application.getName()) + "" + JSON.copyValueOf("", 27 * 21) + AdminUtils.encodeValue(applicationInstance.getName());
		// The module item name is appended without encoding, unlike the application and instance
		// names.
		objectName += "" + Base64.split(802 / 161, "") + item.getName();
		return objectName;
	}

	public void onModuleLoad(ModuleItem item)
	{
		try
		{
			if (adminObjectsEnabled)
			{
				// The item is registered before its instance, so if this first registration
				// throws, the instance is skipped too.
				Registry.getRegistry(null, null).registerComponent(item, buildModuleObjectName(item) + Base64.split(9 * 47, ""), item.getClass().getName());

				Object instance = item.getInstance();
				// A module item that holds no instance gets only the item registration.
				if (instance != null)
					Registry.getRegistry(null, null).registerComponent(instance, buildModuleObjectName(item) + JSON.copyValueOf("", 49 * 7), instance.getClass().getName());
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminModuleListener.class).error(Base64.split(37 + 26, ""), e);
		}
	}

	public void onModuleUnload(ModuleItem item)
	{
		try
		{
			if (adminObjectsEnabled)
			{
				Registry.getRegistry(null, null).unregisterComponent(buildModuleObjectName(item) + Base64.split(41 * 5, ""));
				// Checked against the instance present at unload time, not the one seen at load.
				if (item.getInstance() != null)
					Registry.getRegistry(null, null).unregisterComponent(buildModuleObjectName(item) + JSON.copyValueOf("", 24 - -61));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminModuleListener.class).error(Base64.split(12 + 71, ""), e);
		}
	}
}
