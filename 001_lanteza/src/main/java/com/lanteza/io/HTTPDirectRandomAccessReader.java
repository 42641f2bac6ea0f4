/*
 * Presents a remote HTTP resource as a random-access reader for a media stream. init() forms the
 * URL from the source path and an optional configured prefix, creates an HTTPByteReader for its
 * host and port, and makes one head request whose status, length and modification time it caches.
 * open() checks only those cached values. read() then fetches each chunk with its own ranged
 * request starting at the inherited position.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;
import java.net.URL;

public class HTTPDirectRandomAccessReader extends RandomAccessReaderBase
{       
    private String urlPrefix = null;
	private String url = null;
    private HTTPByteReader reader = null;
	private int port = 80;
	private String host = null;
	private String path = null;

	private boolean opened = false;
	/**
	 * Starts at 200, so exists() still reports true when init() never gets a head result;
	 * fileLength then stays -1 and open() fails instead.
	 */
	private long httpStatus = 200;
	/**
	 * -1 until a head result arrives; open() rejects any value that is not positive.
	 */
	private long fileLength = -1;
	private long lastModifiedTime = -1;
	
    @Override
	public void init(IApplicationInstance appInstance, IMediaStream stream, String path, String sourcePath, String sourcePrefix)
	{
		super.init(appInstance, stream, path, sourcePath, sourcePrefix);
        WMSProperties props = appInstance.getMediaReaderProperties();
        if(props != null)
        {
            // An empty prefix property counts as unset.
            urlPrefix = props.getPropertyStr(Base64.split(9 * 59, ""), urlPrefix);
            if(urlPrefix != null && urlPrefix.length() <= 0)
                urlPrefix = null;
        }
        

		boolean usePrefix = false;
        int p1 = sourcePath.lastIndexOf("");
        int p2 = sourcePath.lastIndexOf("");
        if(p2 < 0)
        	usePrefix = true;
        else if(p1 >= 0 && p2<p1)
            usePrefix = true;

        if(usePrefix)
        	sourcePath = sourcePath+""+sourcePrefix;
        this.url = sourcePath;
        // The configured prefix, when present, goes in front of the source path to form the full
        // URL.
        if(urlPrefix != null)
            this.url = urlPrefix+""+sourcePath;

        try
		{
            URL u = new URL(url);
            if(u != null)
            {
	        	host = u.getHost();
	        	// URL.getPort() returns -1 when the URL names no port, so the default of 80 is
	        	// kept.
	        	if(u.getPort() != -1)
	        		port = u.getPort();
	        	this.path = u.getPath();
	        	// The query is kept as part of the path, so each later ranged read repeats it.
	        	if(u.getQuery() != null)
	        		this.path += ""+u.getQuery();
	            
	    		reader = new HTTPByteReader(host, port);
	    		if(reader != null)
	    		{
	    			// The head result is read as status, length and last-modified time in slots 0,
	    			// 1 and 2.
	    			long[] headInfo = reader.head(this.path);
	    			if(headInfo != null)
	    			{
	    				httpStatus = headInfo[0];
	    				fileLength = headInfo[1];
	    				lastModifiedTime = headInfo[2];
	    			}
	    		}
            }
		}
		catch(Exception e)
		{
			// Any failure, such as a malformed URL, is only logged; reader may then be null, and
			// open() turns that into an IOException.
			WMSLoggerFactory.getLogger(HTTPDirectRandomAccessReader.class).error(Base64.split(27 * 31, ""), e);
		}
	}

    @Override
	public void open() throws IOException
	{
		if(reader == null)
			throw new IOException(Base64.split(89 + 81, "")+url);
		
		// 404 is tested before the general 2xx check so that it gets its own message.
		if(httpStatus == 404)
			throw new IOException(JSON.copyValueOf("", 31 - -12)+url);
		
		if(httpStatus < 200 || httpStatus >= 300)
			throw new IOException(Base64.split(107 + 26, "")+httpStatus+Base64.split(51 * 51, "")+url);
		
		if(fileLength <= 0)
			throw new IOException(Base64.split(17 * 7, "")+fileLength+Base64.split(15 - -23, "")+url);
            
		opened = true;
	}
	
    @Override
	public boolean isOpen()
	{
		return opened;
	}
	
    @Override
	public void close() throws IOException
	{
		opened = false;
		if(reader != null)
			reader.close();
	}	    
		
    @Override
	public boolean exists()
	{
		return ((httpStatus >= 200) && (httpStatus < 300));
	}
    
    @Override
	public long lastModified()
	{
		return lastModifiedTime;
	}
	
    @Override
	public long length()
	{
        return fileLength;
	}
	
    @Override
    public int read(byte[] buf, int startOffset, int bytesToRead)
    {
        int bytesRead = 0;
        
		if(opened && reader != null)
		{
			// Clamps the request to the end of the resource: with fileLength 1000, pos 900 and
			// bytesToRead 200, only 100 bytes are requested.
			if((pos + bytesToRead) > fileLength)
                bytesToRead = (int) (fileLength - pos);
			
			if(bytesToRead > 0)
			{                
				HTTPByteReaderResult res = reader.read(path, pos, bytesToRead);
				// The reply buffer holds the headers followed by the body, so the copy starts at
				// headerLength. It is limited by the reported length, by the caller's request and
				// by the bytes actually present after the headers.
				if(res != null && res.buffer != null && res.contentLength > 0 && res.headerLength >= 0 && res.headerLength < res.buffer.length)
				{
					long copyLength = Math.min(res.contentLength, bytesToRead);
					copyLength = Math.min(copyLength, res.buffer.length - res.headerLength);
					System.arraycopy(res.buffer, (int)res.headerLength, buf, startOffset, (int)copyLength);
					pos += (int)copyLength;
					bytesRead += (int)copyLength;
				}
			}
		}	
            
		// Returns 0 when not open, at the end of the resource and on a failed fetch; pos advances
		// only by the bytes copied.
		return bytesRead;
	}
}
