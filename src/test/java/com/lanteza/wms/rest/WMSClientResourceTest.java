/*
 * Runs a local HTTP server behind Restlet digest authentication, shared by every test in the
 * class, and checks that WMSClientResource set up through WMSClientSecurity answers the digest
 * challenge with the right password and gets a 401 ResourceException with a wrong one.
 */
package com.lanteza.wms.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.restlet.Context;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.Restlet;
import org.restlet.Server;
import org.restlet.data.MediaType;
import org.restlet.data.Protocol;
import org.restlet.data.Status;
import org.restlet.ext.crypto.DigestAuthenticator;
import org.restlet.resource.ResourceException;
import org.restlet.security.MapVerifier;

public class WMSClientResourceTest
{
	private static Server server;

	@BeforeClass
	public static void startServer() throws Exception
	{
		// Port 0 lets the system pick a free port; url() reads it back with getActualPort, so it
		// can only be called after start.
		server = new Server(Protocol.HTTP, 0, digestServer());
		server.start();
	}

	@AfterClass
	public static void stopServer() throws Exception
	{
		server.stop();
	}

	private static String url()
	{
		return "http://localhost:" + server.getActualPort() + "/v2/servers/_defaultServer_";
	}

	private static DigestAuthenticator digestServer()
	{
		DigestAuthenticator authenticator = new DigestAuthenticator(new Context(), "REST API", "serverKey");
		MapVerifier users = new MapVerifier();
		// A single user, admin, whose secret the verifier checks each digest response against.
		users.getLocalSecrets().put("admin", "secret".toCharArray());
		authenticator.setWrappedVerifier(users);
		// Behind authentication the server answers with the identifier of the user who signed in,
		// so a successful GET returns "admin".
		authenticator.setNext(new Restlet()
		{
			@Override
			public void handle(Request request, Response response)
			{
				response.setEntity(request.getClientInfo().getUser().getIdentifier(), MediaType.TEXT_PLAIN);
			}
		});
		return authenticator;
	}

	private static WMSClientSecurity digestUser(String password)
	{
		WMSClientSecurity security = new WMSClientSecurity();
		// Digest is on, so the client has to answer the server's challenge with these credentials.
		security.setDigest(true);
		security.setUsername("admin");
		security.setPassword(password);
		return security;
	}

	@Test
	public void answersTheDigestChallenge() throws Exception
	{
		WMSClientResource client = new WMSClientResource(url(), digestUser("secret"));
		assertEquals("admin", client.get().getText());
	}

	@Test
	public void wrongPasswordStaysUnauthorized()
	{
		// With the wrong password the digest response fails the check, and get throws with 401
		// instead of returning.
		WMSClientResource client = new WMSClientResource(url(), digestUser("wrong"));
		try
		{
			client.get();
			fail("signed in with a wrong password");
		}
		catch (ResourceException e)
		{
			assertEquals(Status.CLIENT_ERROR_UNAUTHORIZED, e.getStatus());
		}
	}
}
