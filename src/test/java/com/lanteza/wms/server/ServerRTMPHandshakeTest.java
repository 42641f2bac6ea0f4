/*
 * Starts a real virtual host on a free loopback port and sends an RTMP C0C1 handshake. The refusal
 * shows as a read timeout with one open session and no client, and the virtual host is then
 * stopped. Global state is touched along the way: the vhost listener adds the host port and pool
 * sizes when the vhost is created, the server home property and the server's vhost map point
 * startVHost at this test's vhost, and finally removes all three. A helper then checks that
 * ClientWorker and the MINA UDP transport read data from buffers allocated the way the running
 * server sets them up.
 */
package com.lanteza.wms.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ClientWorker;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.rtp.model.IRTPMessageHandler;
import com.lanteza.wms.rtp.model.RTPPort;
import com.lanteza.wms.rtp.transport.RTPUDPTransportMina;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.IVHostNotify;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostItem;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.File;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.mina.common.ByteBuffer;
import org.junit.Test;

/**
 * The RTMP job from its start: Server.startVHost binds the virtual host's host ports, a connection runs
 * through the RTMP codec into the ServerHandler, whose licence check stands before the RTMP handshake,
 * and Server.stopVHost stops the virtual host.
 */
public class ServerRTMPHandshakeTest
{
	@Test
	public void startVHostBindsHostPortAndLicenceCheckRefusesHandshake() throws Exception
	{
		final String name = "rtmpHandshakeTest";
		// Binding port 0 finds a free TCP port, which is closed again so the vhost can bind it.
		ServerSocket free = new ServerSocket(0);
		final HostPort hostPort = new HostPort();
		hostPort.setIpAddress("127.0.0.1");
		hostPort.setPort(free.getLocalPort());
		free.close();
		// put the host port and pool sizes in the virtual host as VHostUtils does when it loads VHost.xml
		IVHostNotify listener = new IVHostNotify()
		{
			public void onVHostCreate(IVHost vhost)
			{
				// VHostSingleton listeners apply to every vhost created, so only the vhost with
				// this test's name is changed.
				if (!name.equals(vhost.getName()))
					return;
				vhost.setCoreTransportPoolSize(4);
				vhost.setCoreHandlerPoolSize(4);
				vhost.getHostPortsList().add(hostPort);
			}

			public void onVHostInit(IVHost vhost) {}
			public void onVHostShutdownStart(IVHost vhost) {}
			public void onVHostShutdownComplete(IVHost vhost) {}
			public void onVHostClientConnect(IVHost vhost, IClient client, RequestFunction function, AMFDataList parameterList) {}
		};
		String home = new File("").getAbsolutePath();
		// The server home is the working directory, which also serves as the vhost's config
		// directory below.
		System.setProperty(Bootstrap.PROP_SERVERHOME, home);
		VHostSingleton.addVHostListener(listener);
		Server server = Server.getInstance();
		VHostSingleton.setServer(server);
		VHostItem item = new VHostItem();
		item.setName(name);
		item.setConfigDir(home);
		// startVHost looks the name up in this map, so the item must be registered first.
		server.getVHostList().getVHostMap().put(name, item);
		try
		{
			server.startVHost(name);
			VHost vhost = (VHost) VHostSingleton.getInstance(name);
			assertTrue(vhost.getAcceptors().containsKey(hostPort));

			Socket socket = new Socket("127.0.0.1", hostPort.getPort());
			socket.setSoTimeout(1000);
			// C0 is one version byte (3) followed by a 1536-byte C1. The fixed seed keeps the
			// bytes the same on every run.
			byte[] c0c1 = new byte[1537];
			new Random(7).nextBytes(c0c1);
			c0c1[0] = 0x03;
			OutputStream out = socket.getOutputStream();
			out.write(c0c1);
			out.flush();
			try
			{
				// The read blocks for up to 1000 ms. A timeout is the expected result, and any
				// byte read means the handshake was answered.
				int s0 = socket.getInputStream().read();
				fail("handshake answered behind the licence check: " + s0);
			}
			catch (SocketTimeoutException e)
			{
				// no licence is held: the handler refuses before the handshake
			}
			// The TCP session is open, but no client was created, because the refusal comes before
			// the handshake.
			assertEquals(1, vhost.getSessions().size());
			assertEquals(0, vhost.getClientCount());
			socket.close();
			assertHandlersReadTheServersBuffers(vhost);

			server.stopVHost(name);
			assertFalse(server.isVHostRunning(name));
		}
		finally
		{
			// Restores the global map, listener and property even if an assertion failed, so other
			// tests see no leftover vhost.
			server.getVHostList().getVHostMap().remove(name);
			VHostSingleton.removeApplicationListener(listener);
			System.clearProperty(Bootstrap.PROP_SERVERHOME);
		}
	}

	// MINA's buffers, as the server sets them up, reach the handlers that read their array
	private void assertHandlersReadTheServersBuffers(VHost vhost) throws Exception
	{
		final List<String> batches = new ArrayList<String>();
		// The overridden addRequestData records the bytes of the buffer's backing array up to its
		// limit. array() needs a heap-backed buffer, so the check depends on how buffers are
		// allocated.
		Client client = new Client(vhost, 1)
		{
			public void addRequestData(ByteBuffer buf, int cid, int state, List inboundAmfObjs)
			{
				batches.add(new String(buf.array(), 0, buf.limit()));
			}
		};
		for (String batch : new String[] {"first", "second"})
		{
			// "-first" is written and flipped, and processNextReq is given offset 1 and length 5.
			// The expected "first" shows that the handler receives a buffer whose array begins at
			// the request data.
			ByteBuffer buf = ByteBuffer.allocate(16);
			buf.put(("-" + batch).getBytes()).flip();
			ClientWorker.processNextReq(vhost, client, buf, 1, batch.length());
		}
		assertEquals(Arrays.asList("first", "second"), batches);

		final BlockingQueue<String> datagrams = new LinkedBlockingQueue<String>();
		DatagramSocket probe = new DatagramSocket();
		int port = probe.getLocalPort();
		probe.close();
		DatagramSocket sender = new DatagramSocket();
		// The RTPPort serves as the transport's message handler and queues each datagram's bytes
		// as a String.
		RTPPort rtpPort = new RTPPort("127.0.0.1", port, "127.0.0.1", 0, false);
		rtpPort.setHandler(new IRTPMessageHandler()
		{
			public void handleMessage(SocketAddress address, byte[] data, int offset, int length)
			{
				datagrams.add(new String(data, offset, length));
			}
		});
		RTPUDPTransportMina transport = new RTPUDPTransportMina();
		transport.setRTPContext(vhost.getRTPContext());
		try
		{
			// The port is bound with the vhost's incoming datagram config, the one the server uses
			// for RTP input.
			transport.bind(vhost.getRTPDatagramConfigIncoming(), rtpPort, "127.0.0.1", port, null, 0, 1);
			sender.send(new DatagramPacket("rtp".getBytes(), 3, new InetSocketAddress("127.0.0.1", port)));
			assertEquals("rtp", datagrams.poll(5, TimeUnit.SECONDS));
		}
		finally
		{
			transport.unbindAll();
			sender.close();
		}
	}
}
