package com.lanteza.wms.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.IVHostNotify;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostItem;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.File;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Random;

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
		System.setProperty(Bootstrap.PROP_SERVERHOME, home);
		VHostSingleton.addVHostListener(listener);
		Server server = Server.getInstance();
		VHostSingleton.setServer(server);
		VHostItem item = new VHostItem();
		item.setName(name);
		item.setConfigDir(home);
		server.getVHostList().getVHostMap().put(name, item);
		try
		{
			server.startVHost(name);
			VHost vhost = (VHost) VHostSingleton.getInstance(name);
			assertTrue(vhost.getAcceptors().containsKey(hostPort));

			Socket socket = new Socket("127.0.0.1", hostPort.getPort());
			socket.setSoTimeout(1000);
			byte[] c0c1 = new byte[1537];
			new Random(7).nextBytes(c0c1);
			c0c1[0] = 0x03;
			OutputStream out = socket.getOutputStream();
			out.write(c0c1);
			out.flush();
			try
			{
				int s0 = socket.getInputStream().read();
				fail("handshake answered behind the licence check: " + s0);
			}
			catch (SocketTimeoutException e)
			{
				// no licence is held: the handler refuses before the handshake
			}
			assertEquals(1, vhost.getSessions().size());
			assertEquals(0, vhost.getClientCount());
			socket.close();

			server.stopVHost(name);
			assertFalse(server.isVHostRunning(name));
		}
		finally
		{
			server.getVHostList().getVHostMap().remove(name);
			VHostSingleton.removeApplicationListener(listener);
			System.clearProperty(Bootstrap.PROP_SERVERHOME);
		}
	}
}
