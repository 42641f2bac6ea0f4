package com.lanteza.wms.client;

/**
 * The first id that the client ids of a virtual host are counted from.
 */
public class ClientID
{
	private int baseId = 0;

	public ClientID(int baseId)
	{
		this.baseId = baseId;
	}
}
