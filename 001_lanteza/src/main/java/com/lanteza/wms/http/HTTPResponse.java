/*
 * Wraps a server response message, passing each header and status set here straight to it while
 * keeping a local copy. That copy lets getHeaderSize count the header block without reading the
 * message back. The body is written through the message's own output stream.
 */
package com.lanteza.wms.http;

import com.lanteza.wms.server.RtmpResponseMessage;

import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

public class HTTPResponse implements IHTTPResponse
{
	protected RtmpResponseMessage res = null;
	protected Map<String, String> headers = new LinkedHashMap<String, String>();
	protected int responseCode = 200;

	public HTTPResponse(RtmpResponseMessage res)
	{
		this.res = res;
	}

	@Override
	public void setHeader(String name, String value)
	{
		headers.put(name, value);
		res.setHeader(name, value);
	}

	@Override
	public void removeHeader(String name)
	{
		headers.remove(name);
		res.removeHeader(name);
	}

	@Override
	public void setResponseCode(int responseCode)
	{
		this.responseCode = responseCode;
		res.setResponseCode(responseCode);
	}

	@Override
	public OutputStream getOutputStream()
	{
		return res.getOutputStream();
	}

	// size of the status line and the header lines set through this response
	@Override
	public int getHeaderSize()
	{
		// With code 200 the status part is 9 + 3 + 2 = 14. A header named X-A with value 12 adds 3
		// + 2 + 2 + 2 = 9, and a null value counts as zero characters.
		int size = 9 + String.valueOf(responseCode).length() + 2;
		for (Map.Entry<String, String> header : headers.entrySet())
			size += header.getKey().length() + 2 + (header.getValue() == null ? 0 : header.getValue().length()) + 2;
		// The last 2 is the empty line that ends the header block.
		return size + 2;
	}
}
