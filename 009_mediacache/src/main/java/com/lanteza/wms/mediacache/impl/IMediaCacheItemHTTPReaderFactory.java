/*
 * A pool factory that carries the connection settings, properties and cache item applied to each
 * HTTP byte reader it creates.
 */
package com.lanteza.wms.mediacache.impl;

import com.lanteza.util.GenericPool;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.mediacache.model.IMediaCacheItem;

/**
 * Makes the HTTP byte readers of one source host's reader pool.
 */
public interface IMediaCacheItemHTTPReaderFactory extends GenericPool.IFactory<IMediaCacheHTTPByteReader>
{
	public void setMediaCacheItem(IMediaCacheItem mediaCacheItem);

	public void setDestinationAddress(String host, int port);

	public void setProxyAddress(String proxyHost, int proxyPort);

	public void setRequestFullURL(boolean requestFullURL);

	public void setReadTimeout(int readTimeout);

	public void setConnectionTimeout(int connectionTimeout);

	/**
	 * In MediaCacheItemHTTPReaderFactory this value reaches each reader through setMaxRetries.
	 */
	public void setReadRetries(int readRetries);

	public void setSendBufferSize(int size);

	public void setReceiveBufferSize(int size);

	/**
	 * The shown implementation merges these properties into those it already holds instead of
	 * replacing them.
	 */
	public void addProperties(WMSProperties properties);

	public void init();
}
