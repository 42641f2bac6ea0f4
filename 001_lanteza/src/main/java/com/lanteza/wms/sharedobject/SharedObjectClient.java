package com.lanteza.wms.sharedobject;

import com.lanteza.wms.client.IClient;

/**
 * A client of a shared object, with the version of the object that the client was last sent
 * (-1 before the first update).
 */
public class SharedObjectClient
{
	private IClient client = null;
	private int version = -1;

	public SharedObjectClient(IClient client)
	{
		this.client = client;
	}

	public IClient getClient()
	{
		return client;
	}

	public int getVersion()
	{
		return version;
	}

	public void setVersion(int version)
	{
		this.version = version;
	}
}
