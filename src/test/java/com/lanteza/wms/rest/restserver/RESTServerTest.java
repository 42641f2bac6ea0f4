package com.lanteza.wms.rest.restserver;

import static org.junit.Assert.assertEquals;

import java.net.ServerSocket;

import org.junit.Test;
import org.restlet.data.Status;
import org.restlet.resource.ClientResource;
import org.restlet.resource.ResourceException;

public class RESTServerTest
{
	private static Status statusOf(String url)
	{
		try
		{
			new ClientResource(url).get();
			return Status.SUCCESS_OK;
		}
		catch (ResourceException e)
		{
			return e.getStatus();
		}
	}

	private static RESTServer startServer(boolean digest) throws Exception
	{
		int port;
		try (ServerSocket socket = new ServerSocket(0))
		{
			port = socket.getLocalPort();
		}
		RESTConfig config = new RESTConfig();
		config.enable = true;
		config.port = port;
		config.digestEnabled = digest;
		config.basicAuthEnabled = false;
		RESTServer server = new RESTServer(System.getProperty("java.io.tmpdir"), config);
		server.preloadREST = false;
		server.start();
		return server;
	}

	@Test
	public void theLicenceCheckRefusesEveryRequest() throws Exception
	{
		RESTServer server = startServer(false);
		try
		{
			String base = "http://localhost:" + server.getRESTConfig().getPort();
			assertEquals(Status.CLIENT_ERROR_FORBIDDEN, statusOf(base + "/restinfo"));
			assertEquals(Status.CLIENT_ERROR_FORBIDDEN, statusOf(base + "/"));
		}
		finally
		{
			server.stop();
		}
	}

	@Test
	public void digestAuthenticationComesFirst() throws Exception
	{
		RESTServer server = startServer(true);
		try
		{
			assertEquals(Status.CLIENT_ERROR_UNAUTHORIZED, statusOf("http://localhost:" + server.getRESTConfig().getPort() + "/restinfo"));
		}
		finally
		{
			server.stop();
		}
	}
}
