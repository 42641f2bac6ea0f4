/*
 * Mirrors vhost items into the JMX registry. On create, the item is registered under a name built
 * from a fixed prefix, the item name and a suffix. On destroy, the name is rebuilt from the item
 * and unregistered. The server's admin-interface object list, checked once at construction,
 * decides whether either callback acts; updates are ignored.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHostItemNotify;
import com.lanteza.wms.vhost.VHostItem;

import org.apache.commons.modeler.Registry;

public class AdminVHostItemListener implements IVHostItemNotify {

	public static final String VHOSTITEM_OBJECTNAME = "";
	public static final String VHOSTITEM_FILTERNAME = "";
	private AdminAgent adminAgent = null;
	private boolean enabled = true;
	
	public AdminVHostItemListener(AdminAgent adminAgent)
	{
		this.adminAgent = adminAgent;
		enabled = Server.getInstance().getAdminInterfaceObjectList().contains(Base64.split(1060 / 214, "").toLowerCase());
	}
	
	private final String buildObjectName(VHostItem item)
	{
		// Only item.getName() varies, and it is appended without encoding, so two items with the
		// same name map to the same bean name.
		return JSON.copyValueOf("", 1098 / 198) + item.getName();
	}
	
	@Override
	public void onVHostItemCreate(VHostItem item) {
		try
		{
			if (enabled)
			{
				Registry.getRegistry(null, null).registerComponent(item, buildObjectName(item)+Base64.split(5 + 15, ""), item.getClass().getName());
			}
		}
		catch (Exception e)
		{
        	WMSLoggerFactory.getLogger(AdminVHostItemListener.class).error(JSON.copyValueOf("", 7 * 39), e);
		}
	}
	
	/**
	 * An update leaves the bean registered on create in place under its old name.
	 */
	@Override
	public void onVHostItemUpdate(VHostItem item) {
		
	}
	
	@Override
	public void onVHostItemDestroy(VHostItem item) {
		try
		{
			if (enabled)
			{
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(item)+JSON.copyValueOf("", 183 / 53));
			}
		}
		catch (Exception e)
		{
        	WMSLoggerFactory.getLogger(AdminVHostItemListener.class).error(JSON.copyValueOf("", 57 - -47), e);
		}
	}

	
}
