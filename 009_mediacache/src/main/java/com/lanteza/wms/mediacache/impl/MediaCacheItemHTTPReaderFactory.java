/*
 * Builds configured MediaCacheHTTPByteReaders for a pool. The setters only store values. create
 * makes a new reader each call, copies every stored setting and the merged properties onto it, and
 * calls the reader's init last. Changing a setting therefore affects only readers created
 * afterwards, never ones already handed out. Unless set, ports default to 80 and retries to 3,
 * while timeouts and buffer sizes take MediaCacheHTTPByteReader's constants.
 */
package com.lanteza.wms.mediacache.impl;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.mediacache.model.IMediaCacheItem;

/**
 * Makes MediaCacheHTTPByteReaders with the host, proxy, timeouts, retries, buffer sizes and
 * properties of the source it was set up for.
 */
public class MediaCacheItemHTTPReaderFactory implements IMediaCacheItemHTTPReaderFactory
{
	protected IMediaCacheItem mediaCacheItem = null;
	protected String host = null;
	protected int port = 80;
	protected String proxyHost = null;
	protected int proxyPort = 80;
	protected boolean requestFullURL = false;
	protected int readTimeout = MediaCacheHTTPByteReader.TIMEOUT;
	protected int connectionTimeout = MediaCacheHTTPByteReader.TIMEOUT;
	protected int readRetries = 3;
	protected int sendBufferSize = MediaCacheHTTPByteReader.SENDBUFFERSIZE;
	protected int receiveBufferSize = MediaCacheHTTPByteReader.RECEIVEBUFFERSIZE;
	/**
	 * addProperties adds to this set with putAll: a repeated key takes the newer value, and
	 * earlier keys are never removed. Every reader created afterwards gets the whole merged set.
	 */
	protected WMSProperties properties = new WMSProperties();

	/**
	 * Does nothing here; all work happens in create.
	 */
	public void init()
	{
	}

	public IMediaCacheHTTPByteReader create() throws Exception
	{
		MediaCacheHTTPByteReader reader = new MediaCacheHTTPByteReader();
		reader.setDestinationAddress(host, port);
		reader.setProxyAddress(proxyHost, proxyPort);
		reader.setRequestFullURL(requestFullURL);
		reader.setReadTimeout(readTimeout);
		reader.setConnectionTimeout(connectionTimeout);
		// The factory's retry count becomes the reader's maximum retries.
		reader.setMaxRetries(readRetries);
		reader.setSendBufferSize(sendBufferSize);
		reader.setReceiveBufferSize(receiveBufferSize);
		reader.addProperties(properties);
		// Runs after every setting and property is applied, so the reader initializes with its
		// final configuration.
		reader.init();
		return reader;
	}

	public void setMediaCacheItem(IMediaCacheItem mediaCacheItem)
	{
		this.mediaCacheItem = mediaCacheItem;
	}

	public void setDestinationAddress(String host, int port)
	{
		this.host = host;
		this.port = port;
	}

	public void setProxyAddress(String proxyHost, int proxyPort)
	{
		this.proxyHost = proxyHost;
		this.proxyPort = proxyPort;
	}

	public void setRequestFullURL(boolean requestFullURL)
	{
		this.requestFullURL = requestFullURL;
	}

	public void setReadTimeout(int readTimeout)
	{
		this.readTimeout = readTimeout;
	}

	public void setConnectionTimeout(int connectionTimeout)
	{
		this.connectionTimeout = connectionTimeout;
	}

	public void setReadRetries(int readRetries)
	{
		this.readRetries = readRetries;
	}

	public void setSendBufferSize(int size)
	{
		this.sendBufferSize = size;
	}

	public void setReceiveBufferSize(int size)
	{
		this.receiveBufferSize = size;
	}

	public void addProperties(WMSProperties properties)
	{
		this.properties.putAll(properties);
	}
}
