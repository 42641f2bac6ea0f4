/*
 * Wraps one MINA DatagramAcceptor with an ExpiringSessionRecycler made along with the object;
 * newInstance is the only code that sets the acceptor, so an instance built with new has a null
 * one.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.wms.vhost.IVHost;

import java.util.concurrent.Executor;

import org.apache.mina.common.ExpiringSessionRecycler;
import org.apache.mina.common.IoSessionRecycler;
import org.apache.mina.transport.socket.nio.DatagramAcceptor;

/**
 * A datagram acceptor shared by several incoming unicast RTP ports, with its session recycler.
 */
public class UDPTransportUnicastAcceptor
{
	private DatagramAcceptor acceptor = null;
	private IoSessionRecycler recycler = new ExpiringSessionRecycler();

	public static UDPTransportUnicastAcceptor newInstance(IVHost vhost)
	{
		UDPTransportUnicastAcceptor ret = new UDPTransportUnicastAcceptor();
		// With no vhost or no transport pool the executor stays null and the acceptor is built
		// without one.
		Executor executor = (vhost == null || vhost.getTransportThreadPool() == null) ? null : vhost.getTransportThreadPool().getExecutor();
		ret.acceptor = executor == null ? new DatagramAcceptor() : new DatagramAcceptor(executor);
		return ret;
	}

	public DatagramAcceptor getAcceptor()
	{
		return acceptor;
	}

	public IoSessionRecycler getRecycler()
	{
		return recycler;
	}
}
