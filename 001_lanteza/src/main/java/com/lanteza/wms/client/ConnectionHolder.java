package com.lanteza.wms.client;

/**
 * Records whether one connection has been counted (accepted or rejected) so that it is counted
 * and released only once, as a licensed item is.
 */
public class ConnectionHolder extends LicenseHolder
{
	private IClient client = null;
	private int connectionType = 0;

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
}
