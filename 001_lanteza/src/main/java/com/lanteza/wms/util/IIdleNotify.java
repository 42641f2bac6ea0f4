/*
 * Idle client type that IdleWorkersUtil hands to a worker's registerIdleClient.
 */
package com.lanteza.wms.util;

public interface IIdleNotify
{
	public void onIdle(long nowTime);
}
