/*
 * Abstract counts of connections: current, total, and totals accepted and rejected.
 */
package com.lanteza.wms.client;

public abstract class ConnectionCounterBase
{
	public abstract long getCurrent();

	public abstract long getTotal();

	public abstract long getTotalAccepted();

	public abstract long getTotalRejected();
}
