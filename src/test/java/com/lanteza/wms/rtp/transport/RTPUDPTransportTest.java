package com.lanteza.wms.rtp.transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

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
		DatagramSocket probe = new DatagramSocket(0, loopback);
		int port = probe.getLocalPort();
		probe.close();

		RTPUDPTransport transport = new RTPUDPTransport();
		Handler handler = new Handler();
		DatagramSocket client = new DatagramSocket(0, loopback);
		try
		{
			transport.bind(new RTPUDPDatagramConfig(), handler, loopback.getHostAddress(), port, null, 0, 1);
			IUDPTransportSession session = handler.sessions.poll(5, TimeUnit.SECONDS);
			assertNotNull(session);

			client.send(new DatagramPacket("rtp".getBytes(), 3, new InetSocketAddress(loopback, port)));
			assertEquals("rtp", handler.messages.poll(5, TimeUnit.SECONDS));

			session.write("rtcp".getBytes(), 0, 4, null);
			client.setSoTimeout(5000);
			DatagramPacket reply = new DatagramPacket(new byte[16], 16);
			client.receive(reply);
			assertEquals("rtcp", new String(reply.getData(), 0, reply.getLength()));
		}
		finally
		{
			transport.unbindAll();
			client.close();
		}
	}
}
