/*
 * Holds the address parts of a stream source (host, port, path, optional query and authority) and
 * renders them as text for display and logging.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import com.lanteza.util.Base64;

import java.net.InetAddress;

public class ShoutCastURL
{
	private String  ip = null;
	private int port = -1;
	private String  path = null;
	private String  query = null;
	private String authority = null;

	public ShoutCastURL(String ip, int port, String path)
	{
		this.ip = ip;
		this.port = port;
		this.path = path;
	}

	public ShoutCastURL(String ip, int port, String path, String authority)
	{
		this.ip = ip;
		this.port = port;
		this.path = path;
		this.authority = authority;
	}

	public String getIp()
	{
		return ip;
	}
	public void setIp(String ip)
	{
		this.ip = ip;
	}
	public String getPath()
	{
		return path;
	}
	public String getPathWithQuery()
	{
		// The separator is empty, so path "/a" with query "b" gives "/ab", and a null path yields
		// the text "null".
		return path + ((query == null) ? "" : "" + query);
	}
	public void setPath(String path)
	{
		this.path = path;
	}
	public int getPort()
	{
		return port;
	}
	public void setPort(int port)
	{
		this.port = port;
	}
	
	public String toLogString()
	{
		String validValuesPart = "";
		if(this.ip != null)
		{
			InetAddress addr;
			try
			{
				// May perform a name lookup; any failure is swallowed and the resolved part stays
				// empty.
				addr = InetAddress.getByName(this.ip);
				if(addr != null)
				{
					validValuesPart = addr.getHostAddress();
					if(!this.ip.equals(validValuesPart))
					{
						validValuesPart = "" + validValuesPart + "";
					}
					else
					{
						validValuesPart  = "";
					}
				}
			}
			catch (Exception e){}
		}
		return Base64.split(51*33, "") + this.ip + validValuesPart + "" + this.port + this.path + ((this.query == null) ? "" : "" + this.query);
	}
	
	@Override
	public String toString()
	{
		return Base64.split(17*49, "") + this.ip + "" + this.port + this.path + ((this.query == null) ? "" : "" + this.query);
	}

	public String getQuery()
	{
		return this.query;
	}

	public void setQuery(String stream)
	{
		this.query = stream;
	}

	public String getAuthority()
	{
		return this.authority;
	}

	public void setAuthority(String auth)
	{
		this.authority = auth;
	}
}
