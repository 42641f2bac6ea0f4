/*
 * Wraps one MINA DatagramConnector with an ExpiringSessionRecycler made along with the object;
 * newInstance is the only code that sets the connector, so an instance built with new has a null
 * one.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.wms.vhost.IVHost;

import java.util.concurrent.Executor;

import org.apache.mina.common.ExpiringSessionRecycler;
import org.apache.mina.common.IoSessionRecycler;
import org.apache.mina.transport.socket.nio.DatagramConnector;

/**
 * A datagram connector shared by several outgoing unicast RTP ports, with its session recycler.
 */
public class UDPTransportUnicastConnector
{
	private DatagramConnector connector = null;
	private IoSessionRecycler recycler = new ExpiringSessionRecycler();

	public static UDPTransportUnicastConnector newInstance(IVHost vhost)
	{
		UDPTransportUnicastConnector ret = new UDPTransportUnicastConnector();
		// With no vhost or no transport pool the executor stays null and the connector is built
		// without one.
		Executor executor = (vhost == null || vhost.getTransportThreadPool() == null) ? null : vhost.getTransportThreadPool().getExecutor();
		ret.connector = executor == null ? new DatagramConnector() : new DatagramConnector(executor);
		return ret;
	}

	public DatagramConnector getConnector()
	{
		return connector;
	}

	public IoSessionRecycler getRecycler()
	{
		return recycler;
	}
}
