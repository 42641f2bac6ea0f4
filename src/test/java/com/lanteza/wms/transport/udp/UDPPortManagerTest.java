/*
 * Tests UDPPortManager handing out pairs of UDP ports and socket addresses. Each test starts from
 * its own port range so the tests do not take each other's ports.
 */
package com.lanteza.wms.transport.udp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.junit.Test;

public class UDPPortManagerTest
{
	private UDPPortManager newManager(int startingPort)
	{
		UDPPortManager manager = new UDPPortManager();
		manager.setDatagramStaringPort(startingPort);
		return manager;
	}

	@Test
	public void acquiresEvenPortPairsOnceUntilReleased()
	{
		// An odd starting port moves the first pair up to the next even port, so 47001 gives at
		// least 47002.
		UDPPortManager manager = newManager(47001);
		int first = manager.acquireUDPPortPair();
		int second = manager.acquireUDPPortPair();

		assertEquals(0, first % 2);
		assertTrue(first >= 47002);
		assertNotEquals(first, second);
		// A pair covers the even port and the odd port after it, and both count as auto-assigned.
		assertTrue(manager.isPortAutoAssigned(first + 1));

		// a pair asked for by number, overlapping a pair in use, is refused
		assertEquals(-1, manager.acquireUDPPortPair(first));
		assertEquals(-1, manager.acquireUDPPortPair(first + 1));

		// the RTCP port releases the pair it belongs to
		manager.releaseUDPPortPair(first + 1);
		assertFalse(manager.isPortAutoAssigned(first));
		assertEquals(first, manager.acquireUDPPortPair(first));
		// A pair asked for by number is not marked auto-assigned.
		assertFalse(manager.isPortAutoAssigned(first));
	}

	@Test
	public void skipsPairsWhosePortIsBusyOnThisMachine() throws Exception
	{
		int start = 47102;
		// Binds the odd port of the first pair on loopback, so that pair cannot be used and the
		// manager has to move on.
		DatagramSocket busy = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), start + 1));
		try
		{
			int port = newManager(start).acquireUDPPortPair();
			assertTrue(port >= start + 2);
		}
		finally
		{
			// Closing in finally frees the port even when the assert fails.
			busy.close();
		}
	}

	@Test
	public void socketAddressIsBoundOnlyOnce()
	{
		UDPPortManager manager = newManager(47200);
		InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), 47210);

		assertTrue(manager.acquireSocketAddress(address));
		// An equal address built anew is refused, so addresses are matched by value and not by
		// object.
		assertFalse(manager.acquireSocketAddress(new InetSocketAddress(InetAddress.getLoopbackAddress(), 47210)));
		assertTrue(manager.releaseSocketAddress(address));
		assertTrue(manager.acquireSocketAddress(address));
	}
}
