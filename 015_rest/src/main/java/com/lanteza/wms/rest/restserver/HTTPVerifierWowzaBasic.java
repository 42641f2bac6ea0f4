package com.lanteza.wms.rest.restserver;

import com.lanteza.wms.rest.user.UserConfig;
import com.lanteza.wms.rest.user.UsersConfig;

import org.restlet.security.SecretVerifier;

/**
 * Verifies the user name and password of an HTTP basic authentication against
 * the server's users.
 */
public class HTTPVerifierWowzaBasic extends SecretVerifier
{
	@Override
	public int verify(String identifier, char[] secret)
	{
		if (identifier == null || secret == null)
			return RESULT_MISSING;

		UserConfig user = UsersConfig.getUser(identifier);
		if (user == null)
			return RESULT_UNKNOWN;

		String password = user.getPrivatePassword();
		if (password != null && compare(secret, password.toCharArray()))
			return RESULT_VALID;

		return RESULT_INVALID;
	}
}
