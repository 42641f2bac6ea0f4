/*
 * Callbacks for the creation, update and destruction of a virtual host item.
 */
package com.lanteza.wms.vhost;

public interface IVHostItemNotify
{
	public void onVHostItemCreate(VHostItem item);
	public void onVHostItemUpdate(VHostItem item);
	public void onVHostItemDestroy(VHostItem item);
}
