package com.lanteza.wms.transport.udp;

import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Keeps the server's UDP (RTP/RTCP) ports: hands out port pairs on this machine, an even RTP
 * port and the next odd RTCP port (RFC 3550, 11), and records which socket addresses are bound.
 */
public class UDPPortManager
{
	public static final int MAXPORT = 65535;

	private Object lock = new Object();
	private int datagramStartingPort = 6970;
	private boolean datagramPortSharing = false;
	private int nextPort = -1;

	// first port of each acquired pair -> whether it was picked here (auto assigned)
	private Map<Integer, Boolean> portPairs = new HashMap<Integer, Boolean>();
	private Set<String> socketAddresses = new HashSet<String>();

	public Object getLock()
	{
		return lock;
	}

	public int getDatagramStartingPort()
	{
		return datagramStartingPort;
	}

	public void setDatagramStaringPort(int datagramStartingPort)
	{
		synchronized(lock)
		{
			this.datagramStartingPort = datagramStartingPort;
			this.nextPort = -1;
		}
	}

	public boolean isDatagramPortSharing()
	{
		return datagramPortSharing;
	}

	public void setDatagramPortSharing(boolean datagramPortSharing)
	{
		this.datagramPortSharing = datagramPortSharing;
	}

	private static String toKey(SocketAddress socketAddress)
	{
		if (socketAddress instanceof InetSocketAddress)
		{
			InetSocketAddress inetAddress = (InetSocketAddress)socketAddress;
			String host = inetAddress.getAddress() == null ? inetAddress.getHostString() : inetAddress.getAddress().getHostAddress();
			return host + ":" + inetAddress.getPort();
		}
		return String.valueOf(socketAddress);
	}

	// false when the address is already bound by this server
	public boolean acquireSocketAddress(SocketAddress socketAddress)
	{
		synchronized(lock)
		{
			return socketAddresses.add(toKey(socketAddress));
		}
	}

	public boolean releaseSocketAddress(SocketAddress socketAddress)
	{
		synchronized(lock)
		{
			return socketAddresses.remove(toKey(socketAddress));
		}
	}

	public int[] expandToPortPair(int clientPort)
	{
		int rtpPort = clientPort - (clientPort % 2);
		return new int[] {rtpPort, rtpPort + 1};
	}

	private boolean isPairTaken(int port)
	{
		return portPairs.containsKey(port) || portPairs.containsKey(port + 1) || portPairs.containsKey(port - 1);
	}

	// both ports of the pair can be bound on this machine now
	private static boolean isPairFree(int port)
	{
		DatagramSocket rtpSocket = null;
		DatagramSocket rtcpSocket = null;
		try
		{
			rtpSocket = new DatagramSocket(port);
			rtcpSocket = new DatagramSocket(port + 1);
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
		finally
		{
			if (rtpSocket != null)
				rtpSocket.close();
			if (rtcpSocket != null)
				rtcpSocket.close();
		}
	}

	// acquires the given pair (port, port+1); -1 when one of them is taken
	public int acquireUDPPortPair(int port)
	{
		synchronized(lock)
		{
			if (port <= 0 || port >= MAXPORT || isPairTaken(port))
				return -1;
			portPairs.put(port, Boolean.FALSE);
			return port;
		}
	}

	// picks the next free even port from the starting port on; -1 when none is left
	public int acquireUDPPortPair()
	{
		synchronized(lock)
		{
			int first = datagramStartingPort + (datagramStartingPort % 2);
			if (nextPort < first || nextPort >= MAXPORT - 1)
				nextPort = first;

			int port = nextPort;
			int count = (MAXPORT - first) / 2;
			for (int i = 0; i < count; i++)
			{
				if (!isPairTaken(port) && isPairFree(port))
				{
					portPairs.put(port, Boolean.TRUE);
					nextPort = port + 2;
					return port;
				}
				port += 2;
				if (port >= MAXPORT - 1)
					port = first;
			}
			return -1;
		}
	}

	// releases the pair that starts at, or holds, the given port
	public void releaseUDPPortPair(int port)
	{
		synchronized(lock)
		{
			if (portPairs.remove(port) == null)
				portPairs.remove(port - 1);
		}
	}

	public boolean isPortAutoAssigned(int port)
	{
		synchronized(lock)
		{
			Boolean auto = portPairs.get(port);
			if (auto == null)
				auto = portPairs.get(port - 1);
			return auto != null && auto.booleanValue();
		}
	}
}
