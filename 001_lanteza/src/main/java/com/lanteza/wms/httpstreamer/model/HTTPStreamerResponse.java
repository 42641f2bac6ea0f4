package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.http.HTTPResponse;
import com.lanteza.wms.server.RtmpResponseMessage;

public class HTTPStreamerResponse extends HTTPResponse
{
	private boolean headResponse = false;

	public HTTPStreamerResponse(RtmpResponseMessage res)
	{
		super(res);
	}

	public boolean isHeadResponse()
	{
		return headResponse;
	}

	public void setHeadResponse(boolean headResponse)
	{
		this.headResponse = headResponse;
	}

	// a HEAD response carries no body: the length of the body that a GET would send is given here
	public void setForcedContentLength(int contentLength)
	{
		setHeader("Content-Length", String.valueOf(contentLength));
	}
}
