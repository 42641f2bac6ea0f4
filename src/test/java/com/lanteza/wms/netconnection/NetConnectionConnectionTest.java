/*
 * Checks that NetConnectionConnection.connect returns null on two calls in a row when secure is
 * set and the key store path does not exist, rather than connecting in the clear. A local
 * ServerSocket on a free port serves as a listening target. The vhost is overridden to hand out a
 * pool built here, which is terminated in finally.
 */
package com.lanteza.wms.netconnection;

import static org.junit.Assert.assertNull;

import com.lanteza.wms.vhost.HostPortSSLConfig;
import com.lanteza.wms.vhost.ThreadPool;
import com.lanteza.wms.vhost.VHost;

import java.io.File;
import java.net.ServerSocket;

import org.apache.mina.common.IoHandlerAdapter;
import org.junit.Test;

public class NetConnectionConnectionTest
{
	@Test
	public void secureConnectWithoutSslContextDoesNotConnectInTheClear() throws Exception
	{
		HostPortSSLConfig sslConfig = new HostPortSSLConfig();
		sslConfig.setKeyStorePath(new File("no-such-keystore.jks").getAbsolutePath());
		sslConfig.setKeyStorePass("password");
		// The pool is created and initialized here so the overridden vhost can return it, and
		// terminated after the test.
		final ThreadPool pool = new ThreadPool(null, "NetConnection.");
		pool.init(4);
		NetConnectionConnection connection = new NetConnectionConnection(new VHost("_defaultVHost_")
		{
			public ThreadPool getThreadPool()
			{
				return pool;
			}
		});
		// Port 0 binds any free port; try-with-resources closes the socket.
		try (ServerSocket server = new ServerSocket(0))
		{
			assertNull(connection.connect(null, "localhost", server.getLocalPort(), true, sslConfig, 2000, new IoHandlerAdapter()));
			assertNull("a second try finds no plain connector either", connection.connect(null, "localhost", server.getLocalPort(), true, sslConfig, 2000, new IoHandlerAdapter()));
		}
		finally
		{
			pool.terminate();
		}
	}
}
