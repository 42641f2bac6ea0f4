package com.lanteza.wms.module;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The modules of an application instance, by name, in the order its configuration lists them.
 */
public class ModuleList
{
	private Map<String, ModuleItem> moduleItems = new LinkedHashMap<String, ModuleItem>();

	public ModuleList()
	{
	}

	public Map<String, ModuleItem> getModuleItems()
	{
		return moduleItems;
	}

	public ModuleItem getModuleItem(String moduleName)
	{
		return moduleItems.get(moduleName);
	}

	public boolean exists(String moduleName)
	{
		return moduleItems.containsKey(moduleName);
	}

	public void put(String moduleName, ModuleItem moduleItem)
	{
		moduleItems.put(moduleName, moduleItem);
	}
}
