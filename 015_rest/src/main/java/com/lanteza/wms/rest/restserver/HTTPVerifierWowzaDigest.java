/*
 * Gives the digest check the plain password of a user, looked up through UsersConfig on each
 * request, so the library can compute the expected digest itself.
 */
package com.lanteza.wms.rest.restserver;

import com.lanteza.wms.rest.user.UserConfig;
import com.lanteza.wms.rest.user.UsersConfig;

import org.restlet.ext.crypto.DigestAuthenticator;
import org.restlet.ext.crypto.internal.HttpDigestVerifier;
import org.restlet.security.LocalVerifier;

/**
 * Verifies an HTTP digest authentication: the digest is computed from the password
 * of the server's user.
 */
public class HTTPVerifierWowzaDigest extends HttpDigestVerifier
{
	public HTTPVerifierWowzaDigest(DigestAuthenticator digestAuthenticator, LocalVerifier wrappedVerifier, String wrappedAlgorithm)
	{
		super(digestAuthenticator, wrappedVerifier, wrappedAlgorithm);
	}

	@Override
	public char[] getWrappedSecret(String identifier)
	{
		UserConfig user = UsersConfig.getUser(identifier);
		// An unknown user and a user without a password both give null.
		if (user == null || user.getPrivatePassword() == null)
			return null;

		return user.getPrivatePassword().toCharArray();
	}
}
