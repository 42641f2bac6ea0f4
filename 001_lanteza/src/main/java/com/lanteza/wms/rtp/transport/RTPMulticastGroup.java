/*
 * Pairs a group's address and port with its handler. Every datagram for the group goes through a
 * private UDPRunner, so the group's packets reach the handler one at a time and in order, on
 * whatever executor the caller supplies.
 */
package com.lanteza.wms.rtp.transport;

import java.net.SocketAddress;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.mina.common.ByteBuffer;

/**
 * One multicast group joined on a shared RTPMulticastListener2 socket and the handler of its packets.
 */
public class RTPMulticastGroup
{
	private String address = null;
	private int port = 0;
	private IUDPMessageHandler handler = null;
	private UDPRunner runner = new UDPRunner();
	/**
	 * Atomic so the count can be raised from several threads; incPacketCount returns the new
	 * total.
	 */
	private AtomicLong packetCount = new AtomicLong();

	public RTPMulticastGroup(String address, int port, IUDPMessageHandler handler)
	{
		this.address = address;
		this.port = port;
		this.handler = handler;
	}

	public void handleMessage(Executor executor, SocketAddress remoteAddress, ByteBuffer buffer)
	{
		// The runner is switched to the caller's executor whenever it differs from the one it has.
		if (runner.getExecutor() != executor)
			runner.setExecutor(executor);
		runner.handleMessage(remoteAddress, handler, buffer);
	}

	public long incPacketCount()
	{
		return packetCount.incrementAndGet();
	}

	public String getAddress()
	{
		return address;
	}

	public int getPort()
	{
		return port;
	}
}
