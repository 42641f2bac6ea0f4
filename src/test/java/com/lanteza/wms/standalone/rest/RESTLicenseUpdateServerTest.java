package com.lanteza.wms.standalone.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.net.ServerSocket;

import org.junit.Test;
import org.restlet.data.Status;
import org.restlet.resource.ClientResource;
import org.restlet.resource.ResourceException;

import com.lanteza.wms.rest.restserver.RESTConfig;

public class RESTLicenseUpdateServerTest
{
	// the licence-update server answers through the same licence check as the REST API, which refuses without a key
	@Test
	public void theLicenceUpdateServerStartsAndRefusesEveryRequest() throws Exception
	{
		final int free;
		try (ServerSocket socket = new ServerSocket(0))
		{
			free = socket.getLocalPort();
		}
		RESTConfig config = new RESTConfig()
		{
			{
				enable = true;
				port = free;
				digestEnabled = false;
				basicAuthEnabled = false;
			}
		};
		RESTLicenseUpdateServer server = new RESTLicenseUpdateServer(System.getProperty("java.io.tmpdir"), config);
		server.start();
		try
		{
			new ClientResource("http://localhost:" + free + "/v2/servers/_defaultServer_/actions/restart").put(null);
			fail("the licence update server answered without a licence");
		}
		catch (ResourceException e)
		{
			assertEquals(Status.CLIENT_ERROR_FORBIDDEN, e.getStatus());
		}
		finally
		{
			server.stop();
		}
	}
}
