/*
 * Carries one MPEG-DASH HTTP request and its type to the modules through
 * IHTTPStreamerRequestContext; the fields stay null and 0 until the setters run.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer;

import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerRequestContext;

/**
 * An MPEG-DASH request as the modules see it: the request and its type.
 */
public class HTTPStreamerMPEGDashRequestContext implements IHTTPStreamerRequestContext
{
	private IHTTPRequest request = null;
	private int requestType = 0;

	@Override
	public IHTTPRequest getRequest()
	{
		return request;
	}

	/**
	 * The setter is not on the interface, so only code holding this class can fill the request.
	 */
	public void setRequest(IHTTPRequest request)
	{
		this.request = request;
	}

	@Override
	public int getRequestType()
	{
		return requestType;
	}

	public void setRequestType(int requestType)
	{
		this.requestType = requestType;
	}
}
