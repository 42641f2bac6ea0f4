/*
 * A reader that fetches a remote path over HTTP, either headers only (head) or a byte range
 * (read), and reports the outcome as a MediaCacheHTTPByteReaderResult.
 */
package com.lanteza.wms.mediacache.impl;

public interface IMediaCacheHTTPByteReader
{
	public void init();

	/**
	 * MediaCacheItemHTTPReaderFactory.create calls these setters before init.
	 */
	public void setDestinationAddress(String host, int port);

	public void setProxyAddress(String proxyHost, int proxyPort);

	public void setRequestFullURL(boolean requestFullURL);

	public void setReadTimeout(int readTimeout);

	public void setConnectionTimeout(int connectionTimeout);

	public void setMaxRetries(int maxRetries);

	public void setSendBufferSize(int size);

	public void setReceiveBufferSize(int size);

	public MediaCacheHTTPByteReaderResult head(String reqPath);

	public MediaCacheHTTPByteReaderResult read(String reqPath, long offset, int len);

	public void close();
}
