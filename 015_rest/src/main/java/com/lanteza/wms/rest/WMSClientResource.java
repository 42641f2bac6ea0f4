/*
 * Requests made through this resource carry the credentials that the given security names. Basic
 * credentials are set in the constructor and go out with the first request. For digest, handle
 * sends the request once without credentials and, on a 401 that offers a digest challenge, answers
 * it and sends the request again.
 */
package com.lanteza.wms.rest;

import java.util.List;

import org.restlet.Request;
import org.restlet.Response;
import org.restlet.Uniform;
import org.restlet.data.ChallengeRequest;
import org.restlet.data.ChallengeResponse;
import org.restlet.data.ChallengeScheme;
import org.restlet.data.Reference;
import org.restlet.data.Status;
import org.restlet.resource.ClientResource;

/**
 * Client resource of the REST API that signs its requests in as the client security
 * tells: basic authentication is sent at once, digest authentication answers the
 * server's challenge.
 */
public class WMSClientResource extends ClientResource
{
	protected WMSClientSecurity security;

	public WMSClientResource(String url, WMSClientSecurity security)
	{
		super(url);
		this.security = security;

		// With no security object or no user name, no credentials are ever sent.
		if (security != null && security.getUsername() != null)
		{
			if (security.isBasicAuth())
				setChallengeResponse(ChallengeScheme.HTTP_BASIC, security.getUsername(), security.getPassword());
			else if (security.isDigest())
				setRequestEntityBuffering(true);
		}
	}

	@Override
	protected void handle(Request request, Response response, List<Reference> references, int retryAttempt, Uniform next)
	{
		super.handle(request, response, references, retryAttempt, next);

		// A second attempt is made only after a 401 to a request that carried no credentials; a
		// request that already sent credentials is not retried, so a wrong password ends in 401.
		if (response.getStatus().equals(Status.CLIENT_ERROR_UNAUTHORIZED) && request.getChallengeResponse() == null && security != null && security.isDigest()
				&& security.getUsername() != null)
		{
			for (ChallengeRequest challengeRequest : response.getChallengeRequests())
			{
				if (ChallengeScheme.HTTP_DIGEST.equals(challengeRequest.getScheme()))
				{
					// A null password is sent as an empty one.
					String password = security.getPassword() == null ? "" : security.getPassword();
					request.setChallengeResponse(new ChallengeResponse(challengeRequest, response, security.getUsername(), password.toCharArray()));
					super.handle(request, response, references, retryAttempt, next);
					// Only the first digest challenge offered is answered.
					break;
				}
			}
		}
	}
}
