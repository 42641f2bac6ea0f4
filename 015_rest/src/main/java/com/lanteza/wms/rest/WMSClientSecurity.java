package com.lanteza.wms.rest;

/**
 * Where a REST client calls the server and how it signs in: the server's URL, the
 * user's name and password, and whether digest or basic authentication is used.
 */
public class WMSClientSecurity
{
	protected String serverURL;
	protected String username;
	protected String password;
	protected boolean digest = false;
	protected boolean basicAuth = false;

	public String getServerURL()
	{
		return serverURL;
	}

	public void setServerURL(String serverURL)
	{
		this.serverURL = serverURL;
	}

	public String getUsername()
	{
		return username;
	}

	public void setUsername(String username)
	{
		this.username = username;
	}

	public String getPassword()
	{
		return password;
	}

	public void setPassword(String password)
	{
		this.password = password;
	}

	public boolean isDigest()
	{
		return digest;
	}

	public void setDigest(boolean digest)
	{
		this.digest = digest;
	}

	public boolean isBasicAuth()
	{
		return basicAuth;
	}

	public void setBasicAuth(boolean basicAuth)
	{
		this.basicAuth = basicAuth;
	}
}
