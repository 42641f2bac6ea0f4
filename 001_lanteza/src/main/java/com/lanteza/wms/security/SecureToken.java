package com.lanteza.wms.security;

import com.lanteza.wms.client.IClient;

/**
 * A secure token handed out by a virtual host: its id, the template it was made from, how often
 * it has been presented and the client that holds it.
 */
public class SecureToken
{
	private String tokenId = null;
	private SecureTokenDef secureTokenDef = null;
	private int usageCount = 0;
	private IClient client = null;

	public SecureToken(String tokenId, SecureTokenDef secureTokenDef)
	{
		this.tokenId = tokenId;
		this.secureTokenDef = secureTokenDef;
	}

	public String getTokenId()
	{
		return tokenId;
	}

	public SecureTokenDef getSecureTokenDef()
	{
		return secureTokenDef;
	}

	public synchronized int incUsageCount()
	{
		return ++usageCount;
	}

	public synchronized int getUsageCount()
	{
		return usageCount;
	}

	public synchronized IClient getClient()
	{
		return client;
	}

	public synchronized void setClient(IClient client)
	{
		this.client = client;
	}
}
