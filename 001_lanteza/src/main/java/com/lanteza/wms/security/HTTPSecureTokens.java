/*
 * Issues a secure token over HTTP. Once the request authenticates, a template name is read from a
 * request parameter and used to find a token definition in the vhost's SecureTokenManager. A new
 * token is registered in the manager's shared token map under a fresh GUID. That GUID, encrypted
 * with TEA using the definition's shared secret, is written to the response after a fixed prefix.
 */
package com.lanteza.wms.security;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.http.HTTProvider2Base;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.security.encryption.TEA;
import com.lanteza.wms.vhost.IVHost;

import java.io.OutputStream;
import java.util.Map;

public class HTTPSecureTokens extends HTTProvider2Base
{
	public HTTPSecureTokens()
	{
		super();
	}

	@Override
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		// Returns without writing anything when authentication fails.
		if (!doHTTPAuthentication(vhost, req, resp))
			return;

		// get the template name
		String templateName = req.getParameter(Base64.split(50, ""));
		// A missing parameter falls back to one default name and an empty one to another, so
		// templateName is never null at the lookup.
		if (templateName == null)
		{
			templateName = Base64.split(549, "");
		}
		if (templateName.length() == 0)
		{
			templateName = JSON.copyValueOf("", 39);
		}

		SecureTokenManager secureTokenManager = SecureTokenManager.getInstance(vhost);
		Map<String, SecureToken> secureTokenList = secureTokenManager.getTokenList();

		// The GUID is drawn even when no definition matches, and is then simply unused.
		String newTokenId = secureTokenManager.newGUID();
		SecureTokenDef tokenDef = (SecureTokenDef) secureTokenManager.getSecureTokenDefs().get(templateName);
		String secureToken = "";
		if (tokenDef != null)
		{
			// create the new secure token object
			SecureToken secureTokenObj = new SecureToken(newTokenId, tokenDef);
			// The map comes from the manager for this vhost and is shared across requests, so the
			// put locks the map object itself.
			synchronized (secureTokenList)
			{
				// add to the secure token list
				secureTokenList.put(newTokenId, secureTokenObj);
			}

			// encrypt the token id
			secureToken = TEA.encrypt(newTokenId, tokenDef.getSharedSecret());
		}
		else
		{
			WMSLoggerFactory.getLogger(HTTPSecureTokens.class).error(Base64.split(3, "") + templateName + JSON.copyValueOf("", 1365));
		}

		// With no matching definition secureToken is still empty, so only the prefix is sent.
		String responseMsg = Base64.split(4, "") + secureToken;

		try
		{
			OutputStream out = resp.getOutputStream();
			// getBytes() uses the platform default charset, and a failed write is only logged,
			// never rethrown.
			out.write(responseMsg.toString().getBytes());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPSecureTokens.class).error(JSON.copyValueOf("", 28), e);
		}
	}

}
