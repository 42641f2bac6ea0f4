package com.lanteza.wms.security;

/**
 * A secure token template: its name, the shared secret its token ids are encrypted with, and
 * what happens to the client holding a token when another client presents the same token.
 */
public class SecureTokenDef
{
	private String name = null;
	private String sharedSecret = null;
	private boolean doKill = false;
	private boolean doNotify = false;

	public SecureTokenDef(String name, String sharedSecret)
	{
		this.name = name;
		this.sharedSecret = sharedSecret;
	}

	public String getName()
	{
		return name;
	}

	public String getSharedSecret()
	{
		return sharedSecret;
	}

	public boolean isDoKill()
	{
		return doKill;
	}

	public void setDoKill(boolean doKill)
	{
		this.doKill = doKill;
	}

	public boolean isDoNotify()
	{
		return doNotify;
	}

	public void setDoNotify(boolean doNotify)
	{
		this.doNotify = doNotify;
	}
}
