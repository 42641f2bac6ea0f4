/*
 * Hands out consecutive ids from the given start; the increment is synchronized so concurrent
 * calls do not race.
 */
package com.lanteza.wms.netconnection;

public class NetConnectionID
{
	private int netConnectionID = 0;

	public NetConnectionID(int start)
	{
		this.netConnectionID = start;
	}

	public synchronized int incNetConnectionID()
	{
		return netConnectionID++;
	}
}
