package com.lanteza.wms.rest;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.restlet.Request;
import org.restlet.data.Method;
import org.restlet.data.Status;

public class WMSRESTAPILicenseTest
{
	@Test
	public void refusesEveryRequestWithoutAKey()
	{
		Request request = new Request(Method.GET, "http://localhost:8087/v2/servers/_defaultServer_");
		request.getHeaders().add("Authorization", "anything");
		assertEquals(Status.CLIENT_ERROR_FORBIDDEN, WMSRESTAPILicense.checkRESTAPIHeader(request));
	}
}
