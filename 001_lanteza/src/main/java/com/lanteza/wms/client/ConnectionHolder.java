package com.lanteza.wms.client;

/**
 * Records whether one connection has been counted (accepted or rejected) so that it is counted
 * and released only once.
 */
public class ConnectionHolder
{
	private IClient client = null;
	private int connectionType = 0;
	private boolean counted = false;
	private boolean accepted = false;

	public ConnectionHolder(IClient client)
	{
		this.client = client;
	}

	public IClient getClient()
	{
		return client;
	}

	public synchronized int getConnectionType()
	{
		return connectionType;
	}

	public synchronized void setConnectionType(int connectionType)
	{
		this.connectionType = connectionType;
	}

	public synchronized boolean grabConnection(boolean accepted)
	{
		if (counted)
			return false;
		counted = true;
		this.accepted = accepted;
		return true;
	}

	public synchronized boolean[] releaseConnection()
	{
		boolean[] ret = new boolean[] {counted, accepted};
		counted = false;
		accepted = false;
		return ret;
	}
}
