package com.lanteza.wms.rest;

import org.restlet.Request;
import org.restlet.data.Status;

/**
 * Licence check of the REST API, made on each request before it reaches a resource.
 * The check stays in force: this build holds no licence key that a request could be
 * checked against, so every request is refused.
 */
public class WMSRESTAPILicense
{
	public static Status checkRESTAPIHeader(Request request)
	{
		return Status.CLIENT_ERROR_FORBIDDEN;
	}
}
