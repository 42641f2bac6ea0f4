package com.lanteza.wms.rtp.module;

import static org.junit.Assert.assertFalse;

import java.net.DatagramSocket;

import org.junit.Test;

public class RTPSAPListenerTest
{
	@Test
	public void endsWhenItsSocketDoesNotOpen() throws Exception
	{
		DatagramSocket probe = new DatagramSocket(0);
		int port = probe.getLocalPort();
		probe.close();

		RTPSAPListener listener = new RTPSAPListener();
		listener.setPort(port);
		listener.setAddress("127.0.0.1");
		// Daemon, so a thread that never ends cannot hold the JVM open.
		listener.setDaemon(true);
		listener.start();
		try
		{
			listener.join(2000);
			assertFalse(listener.isRunning());
		}
		finally
		{
			// quit in finally stops the listener even when the assertion fails.
			listener.quit();
		}
	}
}
