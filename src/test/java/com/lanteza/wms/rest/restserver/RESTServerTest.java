/*
 * Starts RESTServer on a free port and checks how requests are refused: the licence check answers
 * 403 on every path, and with digest enabled authentication answers 401 before that check. The
 * CORS filter is tested on its own by calling beforeHandle with a hand-built preflight request.
 * Each server is stopped in finally so its port is released.
 */
package com.lanteza.wms.rest.restserver;

import static org.junit.Assert.assertEquals;

import java.net.ServerSocket;

import org.junit.Test;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.Method;
import org.restlet.data.Status;
import org.restlet.engine.header.Header;
import org.restlet.resource.ClientResource;
import org.restlet.resource.ResourceException;
import org.restlet.routing.Filter;
import org.restlet.util.Series;

import com.lanteza.wms.rest.Utils;

public class RESTServerTest
{
	/**
	 * Turns a GET into a status: 200 on success, otherwise the status carried by the thrown
	 * ResourceException.
	 */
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
		// Opening a socket on port 0 and closing it at once yields a port that was free at that
		// moment.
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
			// A known resource and the root both get 403, so the refusal does not depend on the
			// path.
			assertEquals(Status.CLIENT_ERROR_FORBIDDEN, statusOf(base + "/restinfo"));
			assertEquals(Status.CLIENT_ERROR_FORBIDDEN, statusOf(base + "/"));
		}
		finally
		{
			server.stop();
		}
	}

	/**
	 * Builds an OPTIONS request whose header series, stored among the request attributes under a
	 * key from Utils.valueOf, carries the given origin, and returns what the filter's beforeHandle
	 * decides.
	 */
	private static int corsPreflight(String origin)
	{
		Request request = new Request(Method.OPTIONS, "http://localhost:8089/");
		Series<Header> headers = new Series<Header>(Header.class);
		headers.add(Utils.valueOf("", 17 * 41), origin);
		request.getAttributes().put(Utils.valueOf("", 286 / 49), headers);
		return new APICORSHeaders(null).beforeHandle(request, new Response(request));
	}

	// the CORS headers allow a page on the server's own host, not one of any other site
	@Test
	public void corsAllowsOnlyAnOriginOnTheServersHost()
	{
		// A localhost origin on another port still matches the server's host, and beforeHandle
		// stops processing there (STOP); for a foreign origin it lets the request go on
		// (CONTINUE).
		assertEquals(Filter.STOP, corsPreflight("http://localhost:8088"));
		assertEquals(Filter.CONTINUE, corsPreflight("http://example.com"));
	}

	@Test
	public void digestAuthenticationComesFirst() throws Exception
	{
		RESTServer server = startServer(true);
		try
		{
			// 401, not the 403 seen without digest, shows that authentication runs before the
			// licence check.
			assertEquals(Status.CLIENT_ERROR_UNAUTHORIZED, statusOf("http://localhost:" + server.getRESTConfig().getPort() + "/restinfo"));
		}
		finally
		{
			server.stop();
		}
	}
}
