/*
 * Exercises three UDP receive paths: RTPUDPTransport binding a port, delivering a datagram and
 * writing a reply back to the sender; RTPUDPTransportMina refusing a port already in use, then
 * binding it once freed; and RTPMulticastListener2 passing a datagram to the handler bound for a
 * group. The shared Handler records opened sessions and received payloads in blocking queues, so
 * each test waits up to five seconds for events that arrive on transport threads.
 */
package com.lanteza.wms.rtp.transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.vhost.IVHost;

import java.lang.reflect.Proxy;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.mina.common.ByteBuffer;
import org.junit.Test;

public class RTPUDPTransportTest
{
	/**
	 * Turns each received MINA ByteBuffer into a String from its remaining bytes. The blocking
	 * queues let the test thread poll for values filled in by transport threads.
	 */
	static class Handler implements IUDPMessageHandler
	{
		BlockingQueue<IUDPTransportSession> sessions = new LinkedBlockingQueue<IUDPTransportSession>();
		BlockingQueue<String> messages = new LinkedBlockingQueue<String>();

		public void sessionOpened(IUDPTransportSession session) { sessions.add(session); }
		public void sessionClosed(IUDPTransportSession session) {}
		public void handleMessage(SocketAddress remoteAddress, Object message)
		{
			ByteBuffer buffer = (ByteBuffer)message;
			byte[] data = new byte[buffer.remaining()];
			buffer.get(data);
			messages.add(new String(data));
		}
	}

	@Test
	public void receivesDatagramsAndAnswersTheSender() throws Exception
	{
		InetAddress loopback = InetAddress.getLoopbackAddress();
		// Binding port 0 lets the system pick a free port. The probe is closed so that the
		// transport can bind that port.
		DatagramSocket probe = new DatagramSocket(0, loopback);
		int port = probe.getLocalPort();
		probe.close();

		RTPUDPTransport transport = new RTPUDPTransport();
		Handler handler = new Handler();
		DatagramSocket client = new DatagramSocket(0, loopback);
		try
		{
			transport.bind(new RTPUDPDatagramConfig(), handler, loopback.getHostAddress(), port, null, 0, 1);
			// The transport reports its session through sessionOpened, which is what the test
			// keeps in order to write back.
			IUDPTransportSession session = handler.sessions.poll(5, TimeUnit.SECONDS);
			assertNotNull(session);

			client.send(new DatagramPacket("rtp".getBytes(), 3, new InetSocketAddress(loopback, port)));
			assertEquals("rtp", handler.messages.poll(5, TimeUnit.SECONDS));

			// No address is given, and the receive below expects the bytes to reach the client
			// that sent the last datagram.
			session.write("rtcp".getBytes(), 0, 4, null);
			// A timeout makes the test fail instead of hanging if no reply comes.
			client.setSoTimeout(5000);
			DatagramPacket reply = new DatagramPacket(new byte[16], 16);
			client.receive(reply);
			assertEquals("rtcp", new String(reply.getData(), 0, reply.getLength()));
		}
		finally
		{
			// Unbinding in finally releases the port even when an assertion fails.
			transport.unbindAll();
			client.close();
		}
	}

	@Test
	public void minaBindOfAPortInUseFailsAndReleasesTheAddress() throws Exception
	{
		UDPTransportManager manager = new UDPTransportManager();
		// The proxy answers getUDPTransportManager with the real manager and returns null for
		// every other method, which is all the RTPContext of this test draws on.
		IVHost vhost = (IVHost)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {IVHost.class},
				(proxy, method, args) -> method.getName().equals("getUDPTransportManager") ? manager : null);
		RTPUDPTransportMina transport = new RTPUDPTransportMina();
		transport.setRTPContext(new RTPContext(vhost));
		DatagramSocket taken = new DatagramSocket(0);
		int port = taken.getLocalPort();
		try
		{
			// While taken holds the port, bind returns null. Once taken is closed, a bind on the
			// same port succeeds, which shows the failed attempt did not keep the address.
			assertNull(transport.bind(new RTPUDPDatagramConfig(), new Handler(), null, port, null, 0, 1));
			taken.close();
			assertNotNull(transport.bind(new RTPUDPDatagramConfig(), new Handler(), null, port, null, 0, 1));
		}
		finally
		{
			transport.unbindAll();
			taken.close();
		}
	}

	@Test
	public void multicastListenerHandsPacketsToTheBoundGroup() throws Exception
	{
		DatagramSocket client = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		DatagramSocket probe = new DatagramSocket(0);
		int port = probe.getLocalPort();
		probe.close();
		RTPMulticastListener2 listener = new RTPMulticastListener2(new RTPUDPDatagramConfig(), port, null);
		Handler handler = new Handler();
		listener.bind("239.255.0.26", handler);
		listener.setDaemon(true);
		listener.start();
		try
		{
			client.send(new DatagramPacket("rtp".getBytes(), 3, new InetSocketAddress(InetAddress.getLoopbackAddress(), port)));
			assertEquals("rtp", handler.messages.poll(5, TimeUnit.SECONDS));
		}
		finally
		{
			listener.quit();
			client.close();
		}
	}
}
