/*
 * Fetches one HTTP resource into memory for DVR playback. init builds the full URL, connects an
 * HTTPDvrByteReader to its host and port, and issues a HEAD request whose status, length and
 * last-modified time are cached in fields. open then checks those cached values and sets the
 * opened flag, which read requires before it does a direct GET of the body. close clears the flag
 * and closes the byte reader.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.HTTPByteReaderResult;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.IOException;
import java.net.URL;

public class HTTPDvrRawChunkReader
{
	private static final Class<HTTPDvrRawChunkReader> LOG_CLASS = HTTPDvrRawChunkReader.class;

	private String baseUrl = null;
	private String url = null;
    private HTTPDvrByteReader byteReader = null;
    private int port = 80;
    private String host = null;
    private String path = null;
    private boolean opened = false;
    /**
     * Defaults stand until the HEAD request in init replaces them, so a failed init leaves status
     * 200 with length -1, and open then rejects the length.
     */
    private long statusCode = 200;
    private long contentLength = -1;
    private long lastModifiedTime = -1;
    
	public HTTPDvrRawChunkReader()
	{
	}
	
	public void init(String baseUrl, String url)
	{
		this.baseUrl = baseUrl;
		this.url = url;
		// A non-null baseUrl is prefixed directly, with nothing inserted between it and url.
		if(this.baseUrl != null)
			this.url = this.baseUrl + "" + url;
		
		try
		{
			URL httpURL = new URL(this.url);
			host = httpURL.getHost();
			// getPort is -1 when the URL names no port, so the default 80 is kept.
			if(httpURL.getPort() != -1)
				port = httpURL.getPort();
			path = httpURL.getPath();
			String query = httpURL.getQuery();
			if(query != null)
				path += "" + query;
			
			byteReader = new HTTPDvrByteReader(host,port);
			if(byteReader != null)
			{
				// The returned array is read as status code, content length and last-modified
				// time, in that order.
				long[] headerStatusInfo = byteReader.head(path);
				if(headerStatusInfo != null)
				{
					statusCode = headerStatusInfo[0];
					contentLength = headerStatusInfo[1];
					lastModifiedTime = headerStatusInfo[2];
				}
			}
		}
		catch(Exception e) {WMSLoggerFactory.getLogger(LOG_CLASS).error(Base64.split(84 + 9,""),e);}
	}

	public void open() throws IOException
    {
		// The checks run in order: no reader, then 404, then any other non-2xx status, then a
		// non-positive length, so a 404 never reaches the general status message.
		if(byteReader == null)
			throw new IOException(Base64.split(55 * 37,"")+url);

		else if(statusCode == 404)
			throw new IOException(JSON.copyValueOf("",9 * 59) + url);

		else if(statusCode < 200 || statusCode >= 300)
			throw new IOException(JSON.copyValueOf("",54 + 43) + statusCode + Base64.split(53 * 37,"") + url);

		else if(contentLength <= 0)
			throw new IOException(Base64.split(962 / 144,"")+contentLength+Base64.split(316 / 94,"")+url);
		
		opened = true;
    }
	
	public boolean isOpen()
	{
		return opened;
	}

	public void close() throws IOException
    {
		opened = false;
		if(byteReader != null)
			byteReader.close();
    }
	
	public boolean exists()
	{
		return statusCode >= 200 && statusCode < 300;
	}
	
	public long lastModified()
	{
		return lastModifiedTime;
	}
	
	public long length()
	{
		return contentLength;
	}

    public byte[] read()
    {
    	byte[] rawBytes = null;
        // The cached HEAD length only gates the read; the array size comes from the GET result.
        int contentLengthInt = (int)contentLength;
        
        if(contentLengthInt > 0 && opened && byteReader != null)
        {
            HTTPByteReaderResult result = byteReader.readDirect(path);
            if(result != null && result.buffer != null && result.contentLength > 0)
            {
            	rawBytes = new byte[(int)result.contentLength];
            	// The body starts after the response headers, so with headerLength 120 and
            	// contentLength 500, buffer bytes 120 to 619 are copied.
            	System.arraycopy(result.buffer, (int)result.headerLength, rawBytes, 0, (int)result.contentLength);
            }
        }

        return rawBytes;
    }
}
