/*
 * Checks that AuthenticateDigest fails and sets a 401 response when a Digest authorization header
 * is present but the next header it looks up is missing.
 */
package com.lanteza.wms.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;

import java.lang.reflect.Proxy;

import org.junit.Test;

public class AuthenticateDigestTest
{
	@Test
	public void challengesARequestWithoutMethodHeader()
	{
		// the header names are hidden and come out blank: the first lookup is the authorization header
		final String[] headers = {"Digest username=\"u\", uri=\"/a\"", null};
		// calls[0] counts getHeader lookups and calls[1] records the response code that was set.
		final int[] calls = {0, 0};
		IHTTPRequest req = (IHTTPRequest)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {IHTTPRequest.class},
				(proxy, method, args) -> method.getName().equals("getHeader") ? headers[Math.min(calls[0]++, 1)] : null);
		IHTTPResponse resp = (IHTTPResponse)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {IHTTPResponse.class},
				(proxy, method, args) -> {
					if (method.getName().equals("setResponseCode"))
						calls[1] = (Integer)args[0];
					return null;
				});

		assertFalse(new AuthenticateDigest().authenticateHTTPProvider(null, req, resp));
		assertEquals(401, calls[1]);
	}
}
