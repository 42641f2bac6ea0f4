package com.lanteza.wms.vhost;

import java.util.ArrayList;
import java.util.List;

/**
 * The host ports a virtual host listens on, as its configuration lists them.
 */
public class HostPortList
{
	private List<HostPort> hostPorts = new ArrayList<HostPort>();

	public HostPortList()
	{
	}

	public synchronized void add(HostPort hostPort)
	{
		hostPorts.add(hostPort);
	}

	/** The host ports as a list of their own, for the server to bind. */
	public synchronized List<HostPort> getHostPorts()
	{
		return new ArrayList<HostPort>(hostPorts);
	}
}
