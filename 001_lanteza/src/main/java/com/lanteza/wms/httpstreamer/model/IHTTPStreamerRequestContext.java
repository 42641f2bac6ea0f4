/*
 * Pairs an HTTP request with an integer request type.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.http.IHTTPRequest;

public interface IHTTPStreamerRequestContext
{
	public IHTTPRequest getRequest();
	public int getRequestType();
}
