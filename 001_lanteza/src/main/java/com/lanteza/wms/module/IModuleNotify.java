/*
 * Listener called with the ModuleItem when a module loads and unloads.
 */
package com.lanteza.wms.module;

public interface IModuleNotify
{
	public void onModuleLoad(ModuleItem item);
	public void onModuleUnload(ModuleItem item);
}
