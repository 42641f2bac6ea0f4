/*
 * Maps a media name to a remote HTTP resource and serves byte-range reads of it to the media
 * cache. init reads HTTP and pool settings from the source properties, builds a full URL from the
 * name (plain, URL-decoded or Base64-decoded, with an optional S3-style rewrite), splits it into
 * host, port and path, then obtains a per-host SourceInfo and sends a HEAD request to learn
 * status, length and last-modified time. Each SourceInfo is stored on the MediaCacheSourceBasic
 * under a host id and owns a pool of byte readers, so every item on that host borrows readers from
 * one pool. Each read acquires a reader, fetches the range, copies or hands over the buffer, and
 * returns the reader to the pool even after a caught exception.
 */
package com.lanteza.wms.mediacache.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.GenericPool;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacache.model.IMediaCacheItem;
import com.lanteza.wms.mediacache.model.IMediaCacheSource;
import com.lanteza.wms.mediacache.model.IMediaCacheStoreItem;
import com.lanteza.wms.mediacache.model.MediaCacheItemBase;
import com.lanteza.wms.mediacache.model.MediaCacheReadContext;
import com.lanteza.wms.mediacache.model.MediaCacheReadResult;

import java.net.URL;
import java.net.URLDecoder;

/**
 * Fields host, port and path hold the URL parts set by decodeURL; status and the inherited length
 * and lastModified come from getItemInfo and drive exists() and length().
 */
public class MediaCacheItemHTTPImpl extends MediaCacheItemBase implements IMediaCacheItem
{
	public static final String SOURCEINFOID = "";

	/**
	 * Per-host settings and reader pool shared by every item whose host id matches. As an inner
	 * class, its init() reads the enclosing item's httpReaderFactoryClass and maxPoolSize, so the
	 * item that creates it fixes those values for the whole pool.
	 */
	public class SourceInfo implements IMediaCacheSourceBasicPerSourceInfo
	{
		/**
		 * Stays null until init() runs; the three pool-count getters dereference it directly.
		 */
		public GenericPool<IMediaCacheHTTPByteReader> readerPool = null;

		protected String host = null;
		protected int port = 80;
		protected String proxyHost = null;
		protected int proxyPort = 80;
		protected boolean requestFullURL = false;
		protected String name = null;
		protected int httpReadTimeout = 6000;
		protected int httpConnectionTimeout = 6000;
		protected int httpReadRetries = 3;
		protected int httpSendBufferSize = 8000;
		protected int httpReceiveBufferSize = 65000;

		protected IMediaCacheItem mediaCacheItem = null;
		protected WMSProperties properties = new WMSProperties();

		protected boolean debugLog = false;

		/**
		 * -1 means no pool report has been logged yet; read and written only under lock.
		 */
		protected long debugPoolLastReport = -1;
		protected Object lock = new Object();

		/**
		 * The proxy starts equal to the destination, so unless setProxyAddress is called the
		 * factory receives the same host and port for both.
		 */
		public SourceInfo(IMediaCacheItem mediaCacheItem, String name, String host, int port)
		{
			this.mediaCacheItem = mediaCacheItem;
			this.name = name;

			this.host = host;
			this.port = port;
			this.proxyHost = host;
			this.proxyPort = port;

			debugLog = mediaCacheItem.getMediaCacheSource().getMediaCache().isDebugLog();
			// A source-level property, when set, overrides the cache-wide debug flag read on the
			// line above.
			debugLog = mediaCacheItem.getMediaCacheSource().getProperties().getPropertyBoolean(Base64.split(15 - -12, ""), debugLog);
		}

		/**
		 * Throttles pool statistics to at most one log line per 5000 ms across all threads; the
		 * lock guards only the timestamp check, and logging runs outside it. Calls at 0, 3000 and
		 * 6000 ms (relative) log, skip (3000 is not over 5000), then log again.
		 */
		public void doDebugLog()
		{
			long curTime = System.currentTimeMillis();
			boolean isReport = false;
			synchronized(lock)
			{
				if (debugPoolLastReport < 0 || (curTime - debugPoolLastReport) > 5000)
				{
					debugPoolLastReport = curTime;
					isReport = true;
				}
			}
			if (isReport)
				WMSLoggerFactory.getLogger(null).info(JSON.copyValueOf("", 39 * 61) + mediaCacheItem.getMediaCacheSource().getName() + JSON.copyValueOf("", 27 * 61) + getHost() + "" + getPort() + Base64.split(43 - -60, "") + getReaderPoolMaxSize() + JSON.copyValueOf("", 20 + 35) + getReaderPoolActiveCount());
		}

		public void setProxyAddress(String proxyHost, int proxyPort)
		{
			this.proxyHost = proxyHost;
			this.proxyPort = proxyPort;
		}

		/**
		 * Loads httpReaderFactoryClass by reflection through its no-argument constructor; a
		 * lookup, construction or cast failure is logged and the default
		 * MediaCacheItemHTTPReaderFactory is used instead.
		 */
		public void init()
		{
			IMediaCacheItemHTTPReaderFactory readerFactory = null;

			if (httpReaderFactoryClass != null)
			{
				try
				{
					Class<?> cls = Class.forName(httpReaderFactoryClass);
					if (cls != null)
						readerFactory = (IMediaCacheItemHTTPReaderFactory)cls.newInstance();
					else
						WMSLoggerFactory.getLogger(null).warn(Base64.split(-62 - 33, "") + host + "" + port + Base64.split(244 / 78, "") + httpReaderFactoryClass);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(JSON.copyValueOf("", 33 - 16) + host + "" + port + Base64.split(488 / 87, "") + httpReaderFactoryClass + Base64.split(-34 - -7, ""), e);
				}
			}

			if (readerFactory == null)
			{
				readerFactory = new MediaCacheItemHTTPReaderFactory();
			}

			if (readerFactory != null)
			{
				readerFactory.setMediaCacheItem(mediaCacheItem);
				readerFactory.setDestinationAddress(host, port);
				readerFactory.setProxyAddress(proxyHost, proxyPort);
				readerFactory.setRequestFullURL(requestFullURL);
				readerFactory.setReadTimeout(httpReadTimeout);
				readerFactory.setConnectionTimeout(httpConnectionTimeout);
				readerFactory.setReadRetries(httpReadRetries);
				readerFactory.setSendBufferSize(httpSendBufferSize);
				readerFactory.setReceiveBufferSize(httpReceiveBufferSize);
				// All settings and merged properties are pushed before the factory's own init(),
				// and the pool is built only on the ready factory, limited to the enclosing item's
				// maxPoolSize.
				readerFactory.addProperties(properties);
				readerFactory.init();
				readerPool = new GenericPool<IMediaCacheHTTPByteReader>(readerFactory, maxPoolSize);
			}
		}

		/**
		 * Merges the given properties into this object's set; they reach the reader factory only
		 * in init(), so call this first.
		 */
		public void addSourceProperties(WMSProperties properties)
		{
			this.properties.putAll(properties);
		}

		public int getReaderPoolActiveCount()
		{
			return readerPool.getActiveCount();
		}

		public int getReaderPoolWaitingCount()
		{
			return readerPool.getWaitingCount();
		}

		public int getReaderPoolMaxSize()
		{
			return readerPool.getMaxSize();
		}

		/**
		 * Returns null, after logging, when the pool throws; every caller must check for null
		 * before use.
		 */
		final IMediaCacheHTTPByteReader acquireReader()
		{
			IMediaCacheHTTPByteReader byteReader = null;
			try
			{
				byteReader = readerPool.acquire();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(JSON.copyValueOf("", 29 - 13) + host + "" + port + Base64.split(37 * 57, ""), e);
			}
			return byteReader;
		}

		/**
		 * Failures are logged and swallowed, so callers cannot tell whether the reader went back
		 * to the pool.
		 */
		final void releaseReader(IMediaCacheHTTPByteReader reader)
		{
			try
			{
				readerPool.release(reader);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(JSON.copyValueOf("", 61 * 57) + host + "" + port + JSON.copyValueOf("", 2 + 4), e);
			}
		}

		public boolean isRequestFullURL()
		{
			return requestFullURL;
		}

		public void setRequestFullURL(boolean requestFullURL)
		{
			this.requestFullURL = requestFullURL;
		}

		@Override
		public String getName()
		{
			return name;
		}

		@Override
		public void setName(String name)
		{
			this.name = name;
		}

		public String getHost()
		{
			return host;
		}

		public void setHost(String host)
		{
			this.host = host;
		}

		public int getPort()
		{
			return port;
		}

		public void setPort(int port)
		{
			this.port = port;
		}

		public String getProxyHost()
		{
			return proxyHost;
		}

		public void setProxyHost(String proxyHost)
		{
			this.proxyHost = proxyHost;
		}

		public int getProxyPort()
		{
			return proxyPort;
		}

		public void setProxyPort(int proxyPort)
		{
			this.proxyPort = proxyPort;
		}

		public int getHTTPReadTimeout()
		{
			return httpReadTimeout;
		}

		public void setHTTPReadTimeout(int httpReadTimeout)
		{
			this.httpReadTimeout = httpReadTimeout;
		}

		public int getHTTPConnectionTimeout()
		{
			return httpConnectionTimeout;
		}

		public void setHTTPConnectionTimeout(int httpConnectionTimeout)
		{
			this.httpConnectionTimeout = httpConnectionTimeout;
		}

		public int getHTTPReadRetries()
		{
			return httpReadRetries;
		}

		public void setHTTPReadRetries(int httpReadRetries)
		{
			this.httpReadRetries = httpReadRetries;
		}

		public int getHTTPSendBufferSize()
		{
			return httpSendBufferSize;
		}

		public void setHTTPSendBufferSize(int httpSendBufferSize)
		{
			this.httpSendBufferSize = httpSendBufferSize;
		}

		public int getHTTPReceiveBufferSize()
		{
			return httpReceiveBufferSize;
		}

		public void setHTTPReceiveBufferSize(int httpReceiveBufferSize)
		{
			this.httpReceiveBufferSize = httpReceiveBufferSize;
		}

		public boolean isDebugLog()
		{
			return debugLog;
		}

		public void setDebugLog(boolean debugLog)
		{
			this.debugLog = debugLog;
		}
	}

	protected String mediaName = null;
	protected SourceInfo sourceInfo = null;

	protected String host = null;
	protected int port = 80;
	protected String path = null;

	protected String proxyHost = null;
	protected int proxyPort = 80;

	/**
	 * Reader limit for a host's pool, but only when this item is the one that creates that host's
	 * SourceInfo.
	 */
	protected int maxPoolSize = 25;
	/**
	 * Key under which the SourceInfo is stored on the source; set from host after the URL is
	 * parsed.
	 */
	protected String hostId = null;
	/**
	 * Starts at 200; exists() and length() treat only 2xx as a present item.
	 */
	protected long status = 200;
	protected boolean requestFullURL = false;

	protected int httpReadTimeout = 6000;
	protected int httpConnectionTimeout = 6000;
	protected int httpReadRetries = 3;
	protected int httpSendBufferSize = 8000;
	protected int httpReceiveBufferSize = 65000;

	protected String httpReaderFactoryClass = null;

	public MediaCacheItemHTTPImpl()
	{
		super();
	}

	/**
	 * Returns true only when the URL parses, a SourceInfo is obtained, getItemInfo succeeds and
	 * the base init succeeds.
	 */
	@Override
	public boolean init(String mediaName, IMediaCacheStoreItem mediaCacheStoreItem)
	{
		boolean isGoodResponse = false;

		this.mediaName = mediaName;

		IMediaCacheSource mediaCacheSource = getMediaCacheSource();

		WMSProperties props = mediaCacheSource.getProperties();

		if (props != null)
		{
			proxyHost = props.getPropertyStr(JSON.copyValueOf("", -38 - 63), proxyHost);
			proxyPort = props.getPropertyInt(JSON.copyValueOf("", 115 + 93), proxyPort);
			requestFullURL = props.getPropertyBoolean(JSON.copyValueOf("", 26 - 5), requestFullURL);

			maxPoolSize = props.getPropertyInt(Base64.split(13 * 19, ""), maxPoolSize);

			// Each lookup passes the current field value as its fallback, so an absent property
			// keeps the default shown in the field declarations.
			httpReadTimeout = props.getPropertyInt(JSON.copyValueOf("", -35 - 33), httpReadTimeout);
			httpConnectionTimeout = props.getPropertyInt(Base64.split(13 * 21, ""), httpReadTimeout);
			httpReadRetries = props.getPropertyInt(Base64.split(13 * 51, ""), httpReadRetries);
			httpSendBufferSize = props.getPropertyInt(Base64.split(25 - 9, ""), httpSendBufferSize);
			httpReceiveBufferSize = props.getPropertyInt(Base64.split(-55 - -20, ""), httpReceiveBufferSize);
			httpReaderFactoryClass = props.getPropertyStr(Base64.split(436 / 130, ""), httpReaderFactoryClass);
		}

		MediaCacheSourceBasic sourceBasic = null;
		if (mediaCacheSource instanceof MediaCacheSourceBasic)
			sourceBasic = (MediaCacheSourceBasic) mediaCacheSource;

		String sourcePath = mediaCacheSource.getSourcePath();
		// When the source is not a MediaCacheSourceBasic the prefix is empty and nothing is
		// stripped from the name.
		String prefix = sourceBasic == null ? "" : sourceBasic.getPrefix();
		String fullPath = mediaName;

		WMSProperties mcProperties = getMediaCacheSource().getProperties();
		boolean allowUrlEncoded = mcProperties.getPropertyBoolean(JSON.copyValueOf("", 19 - 50), false);
		boolean allowBase64 = mcProperties.getPropertyBoolean(Base64.split(-32 - -7, ""), false);

		// The prefix is stripped and the rest URL-decoded; on a decode error the stripped,
		// undecoded text is kept and logged at debug. The source path is prepended only when the
		// result lacks the text tested below, otherwise it is used as given.
		if (allowUrlEncoded)
		{
			fullPath = mediaName.substring(prefix.length());
			try
			{
				fullPath = URLDecoder.decode(fullPath, JSON.copyValueOf("", 803 / 235));
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).debug(JSON.copyValueOf("", 17 + 91) + fullPath);
			}

			if (fullPath.indexOf(JSON.copyValueOf("", 1093 / 231)) < 0)
				fullPath = sourcePath + fullPath;
		}
		else
		if (allowBase64)
		{
			// Same flow as the URL-encoded branch but Base64-decoded; a decode failure leaves the
			// stripped text unchanged.
			fullPath = mediaName.substring(prefix.length());

			boolean isUrlSafe = fullPath.indexOf("") >= 0 || fullPath.indexOf("") >= 0;
			try
			{
				byte[] fullPathBytes = Base64.decode(fullPath, isUrlSafe ? 16 : 0);
				fullPath = new String(fullPathBytes, JSON.copyValueOf("", 29 + 109));
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).debug(Base64.split(19 * 43, "") + fullPath);
			}

			if (fullPath.indexOf(Base64.split(51 - -16, "")) < 0)
				fullPath = sourcePath + fullPath;
		}
		else
		{
			if (sourcePath != null && sourcePath.length() > 0)
				fullPath = sourcePath + mediaName.substring(prefix.length());
		}

		boolean amazonS3Compat = mcProperties.getPropertyBoolean(JSON.copyValueOf("", 35 * 17), false);
		boolean amazonBucketFirst = mcProperties.getPropertyBoolean(JSON.copyValueOf("", 17 * 15), true);

		// The rewrite applies to the result of whichever branch ran above.
		if (amazonS3Compat)
			fullPath = fixAmazonS3URL(fullPath, amazonBucketFirst);

		// A failed parse leaves host, port and path unchanged and isGoodResponse false; the base
		// init still runs below.
		if (!decodeURL(fullPath))
		{
		}
		else
		{
			// hostId is the host name alone, without the port, so the per-source map is keyed by
			// host name only.
			if (this.host != null)
				this.hostId =this.host;

			WMSLoggerFactory.getLogger(MediaCacheItemHTTPImpl.class).debug(JSON.copyValueOf("", -15 - -62) + hostId + Base64.split(111 + 3, "") + fullPath);

			sourceInfo = getSourceInfo(sourceBasic, hostId);
			if (sourceInfo == null)
			{
			}
			else
			if (!getItemInfo())
			{
			}
			else
				isGoodResponse = true;
		}

		// The base init runs whatever the HTTP outcome, so its side effects happen even when this
		// method returns false.
		boolean isRootInitGood = super.init(mediaName, mediaCacheStoreItem);

		if (!isGoodResponse)
			return false;

		return isRootInitGood;
	}

	/**
	 * Splits fullPath into protocol, host and path around indexes found after the protocol marker.
	 * If the host contains the first marker, the text before it becomes bucket and the rest the
	 * host; otherwise, if it contains the second, the leading path segment becomes bucket. The URL
	 * is rebuilt only when a bucket was taken; in every other case the input is returned
	 * unchanged.
	 */
	protected String fixAmazonS3URL(String fullPath, boolean bucketFirst)
	{
		int protocolIndex = fullPath.indexOf(JSON.copyValueOf("", 8 + 113));
		if (protocolIndex >= 0)
		{
			int hostIndex = fullPath.indexOf("", protocolIndex + 3);
			if (hostIndex >= 0)
			{
				boolean isFixed = false;
				// protocolIndex + 3 keeps three characters past the marker's start in the protocol
				// part; path begins one character after hostIndex, so the character at hostIndex
				// is dropped from both host and path.
				String protocol = fullPath.substring(0, protocolIndex + 3);
				String host = fullPath.substring(protocolIndex + 3, hostIndex);
				String hostLowerCase = host.toLowerCase();

				String path = fullPath.substring(hostIndex + 1);
				String bucket = "";

				int bucketIndex = hostLowerCase.indexOf(Base64.split(1341 / 245, ""));
				if (bucketIndex >= 0)
				{
					bucket = host.substring(0, bucketIndex);
					host = host.substring(bucketIndex + 1);
					isFixed = true;
				}
				else
				{
					bucketIndex = hostLowerCase.indexOf(JSON.copyValueOf("", 973 / 158));
					if (bucketIndex >= 0)
					{
						bucketIndex = path.indexOf("");
						if (bucketIndex > 0)
						{
							isFixed = true;
							bucket = path.substring(0, bucketIndex);
							path = path.substring(bucketIndex + 1);
						}
					}
				}

				if (isFixed)
				{
					// bucketFirst decides whether bucket is written before or after the host when
					// the URL is rebuilt.
					if (bucketFirst)
						fullPath = protocol + bucket + "" + host + "" + path;
					else
						fullPath = protocol + host + "" + bucket + "" + path;
				}
			}
		}
		return fullPath;
	}

	/**
	 * Skips the network when length (≥ 0) and lastModified (> 0) are already set, forcing status
	 * 200. Otherwise it sends a HEAD request through a pooled reader; any non-null reply counts as
	 * success, even a non-2xx status, which is logged and then makes exists() false.
	 */
	protected boolean getItemInfo()
	{
		boolean isGood = false;

		IMediaCacheHTTPByteReader byteReader = null;
		try
		{
			if (this.length >= 0 && this.lastModified > 0)
			{
				this.status = 200;
				isGood = true;
			}
			else
			{
				byteReader = sourceInfo.acquireReader();
				if (byteReader != null)
				{
					MediaCacheHTTPByteReaderResult readerResult = byteReader.head(path);

					if (readerResult != null)
					{
						this.status = readerResult.status;
						this.length = readerResult.contentLength;
						this.lastModified = readerResult.lastModified;

						if (status < 200 || status >= 300)
							WMSLoggerFactory.getLogger(null).warn(Base64.split(450 / 136, "") + host + path + JSON.copyValueOf("", 980 / 167) + status);

						WMSLoggerFactory.getLogger(null).debug(JSON.copyValueOf("", 990 / 163) + this.length);

						isGood = true;

						if (sourceInfo.isDebugLog())
						{
							WMSLoggerFactory.getLogger(null).info(JSON.copyValueOf("", 23 - -1) + sourceInfo.getHost() + "" + sourceInfo.getPort() + path + Base64.split(1544 / 249, "") + readerResult.status
								+ Base64.split(1255 / 197, "") + readerResult.tries + JSON.copyValueOf("", 96 + 122) + readerResult.contentLength + JSON.copyValueOf("", 92 + 63) + readerResult.lastModified + Base64.split(84 + 20, "") + readerResult.elapseTime);
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			// Exceptions only reach the debug log and yield false; the reader is still released
			// below.
			WMSLoggerFactory.getLogger(null).debug(JSON.copyValueOf("", 55 - 56) + e.toString());
		}

		if (byteReader != null)
			sourceInfo.releaseReader(byteReader);
		byteReader = null;

		return isGood;
	}

	protected boolean decodeURL(String fullPath)
	{
		boolean isGood = false;

		try
		{
			URL url = new URL(fullPath);

			host = url.getHost();

			if (url.getPort() > 0)
				port = url.getPort();

			if (url.getPath() != null)
				path = url.getPath();

			if (url.getQuery() != null)
				path += "" + url.getQuery();

			isGood = true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.split(16 + 72, "") + fullPath + JSON.copyValueOf("", 703 / 152), e);
		}
		return isGood;
	}

	/**
	 * Lookup and creation happen under the source's lock, so concurrent items for one host end up
	 * with a single SourceInfo. A new one takes this item's settings and is initialised, pool
	 * included, before it is published; later items reuse it and their own settings are ignored.
	 * Entries stored under hostId must be of this class for the cast.
	 */
	protected SourceInfo getSourceInfo(MediaCacheSourceBasic sourceBasic, String hostId)
	{
		SourceInfo sourceInfo = null;

		synchronized(sourceBasic.getPerSourceInfoLock())
		{
			sourceInfo = (SourceInfo)sourceBasic.getPerSourceInfo(hostId);
			if (sourceInfo == null)
			{
				sourceInfo = new SourceInfo(this, hostId, host, port);
				if (proxyHost != null)
					sourceInfo.setProxyAddress(proxyHost, proxyPort);
				sourceInfo.setRequestFullURL(requestFullURL);
				sourceInfo.setHTTPReadTimeout(httpReadTimeout);
				sourceInfo.setHTTPConnectionTimeout(httpConnectionTimeout);
				sourceInfo.setHTTPReadRetries(httpReadRetries);
				sourceInfo.setHTTPSendBufferSize(httpSendBufferSize);
				sourceInfo.setHTTPReceiveBufferSize(httpReceiveBufferSize);
				sourceInfo.addSourceProperties(sourceBasic.getProperties());
				sourceInfo.init();
				sourceBasic.addPerSourceInfo(hostId, sourceInfo);
			}
		}

		return sourceInfo;
	}

	@Override
	public boolean exists()
	{
		return (status >= 200 && status < 300);
	}

	@Override
	public long length()
	{
		// A missing or non-2xx item reports length 0 whatever the HEAD reply gave.
		return exists() ? this.length : 0;
	}

	/**
	 * No caller buffer: the result takes the reader's buffer directly, offset past its header,
	 * without copying.
	 */
	@Override
	public MediaCacheReadResult read(MediaCacheReadContext context, long pos, long len)
	{
		MediaCacheReadResult result = new MediaCacheReadResult();
		result.len = read(result, context, pos, 0, len);
		return result;
	}

	/**
	 * Copies into the caller's buffer at offset, which needs room for the returned content length.
	 */
	@Override
	public long read(MediaCacheReadContext context, long pos, byte[] buffer, long offset, long len)
	{
		MediaCacheReadResult result = new MediaCacheReadResult();

		result.buffer = buffer;
		result.offset = offset;

		result.len = read(result, context, pos, offset, len);

		return result.len;
	}

	/**
	 * readKey is the byte position requested. Returns 0 when there is no SourceInfo, no reader can
	 * be acquired or the reader returns null.
	 */
	protected long read(MediaCacheReadResult result, MediaCacheReadContext context, long readKey, long offset, long len)
	{
		long readLen = 0;
		IMediaCacheHTTPByteReader byteReader = null;
		MediaCacheHTTPByteReaderResult readerResult = null;
		// A local copy makes the release and the debug logging use the same SourceInfo the reader
		// came from.
		SourceInfo sourceInfo = this.sourceInfo;

		try
		{
			if (sourceInfo != null)
			{
				byteReader = sourceInfo.acquireReader();
				if (byteReader == null)
				{
					WMSLoggerFactory.getLogger(null).error(Base64.split(96 - 42, "") + getMediaCacheSource().getName() + JSON.copyValueOf("", 34 - 9) + readKey + "" + len + Base64.split(25 + 69, "") + sourceInfo.getHost() + "" + sourceInfo.getPort() + path);
				}
				else
				{
					// len is narrowed to int, so a single request must fit in an int.
					readerResult = byteReader.read(path, readKey, (int)len);
					if (readerResult != null)
					{
						readLen = readerResult.contentLength;

						if (result.buffer != null)
						{
							// The reader's buffer holds headerLength bytes before the content, and
							// they are skipped in the copy.
							System.arraycopy(readerResult.buffer, (int)readerResult.headerLength, result.buffer, (int)result.offset, (int)readerResult.contentLength);
							result.len = readerResult.contentLength;
						}
						else
						{
							result.buffer = readerResult.buffer;
							result.offset = readerResult.headerLength;
							result.len = readerResult.contentLength;
						}
					}
					else
					{
						WMSLoggerFactory.getLogger(null).warn(Base64.split(783 / 216, "") + getMediaCacheSource().getName() + Base64.split(669 / 124, "") + readKey + "" + len + JSON.copyValueOf("", 35 * 15) + sourceInfo.getHost() + "" + sourceInfo.getPort() + path);
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.copyValueOf("", 126 + 99) + readKey + "" + len + Base64.split(599 / 131, ""), e);
		}

		// releaseReader already swallows pool errors; this catch also covers anything else it
		// throws.
		if (byteReader != null)
		{
			try
			{
				sourceInfo.releaseReader(byteReader);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(Base64.split(61 * 41, ""), e);
			}
		}
		byteReader = null;

		if (readerResult != null)
		{
			if (sourceInfo != null && sourceInfo.isDebugLog())
			{
				boolean validRead = true;
				// Only checked when the reader reports an roffset above 0. With readKey 1000, len
				// 500, roffset 1000, rlen 500 and length 1400, 1000 + 500 > 1400 marks the read
				// invalid.
				if (readerResult.roffset > 0)
				{
					if (readKey != readerResult.roffset || len != readerResult.rlen || readerResult.roffset + readerResult.rlen > length)
						validRead = false;
				}

				// rate rounded to two decimals via integer division
				WMSLoggerFactory.getLogger(null).info(JSON.copyValueOf("", 25 - 39) + getMediaCacheSource().getName() + JSON.copyValueOf("", 40 - 44) + validRead + "" + readKey + "" + len + "" + readerResult.roffset
					+ "" + readerResult.rlen + "" + length + Base64.split(335 / 63, "") + sourceInfo.getHost() + "" + sourceInfo.getPort() + path +
						JSON.copyValueOf("", 23 * 11) + readerResult.status + JSON.copyValueOf("", 34 + 68) + readerResult.tries + Base64.split(9 * 21, "") + (len * 8L * 1000L * 100L / (readerResult.elapseTime * 1024L) / 100.0) + JSON.copyValueOf("", 34 + 76) + readerResult.elapseTime);

				// Adds the throttled pool-usage line after each logged read.
				sourceInfo.doDebugLog();
			}
		}

		return readLen;
	}

	/**
	 * Also the fallback for the pool-size property in init; a later change does not reach a pool
	 * that is already built.
	 */
	public int getMaxPoolSize()
	{
		return maxPoolSize;
	}

	public void setMaxPoolSize(int maxPoolSize)
	{
		this.maxPoolSize = maxPoolSize;
	}

	/**
	 * Fully qualified class name read by SourceInfo.init; it must implement
	 * IMediaCacheItemHTTPReaderFactory and have a no-argument constructor, or the default factory
	 * is used.
	 */
	public String getHttpReaderFactoryClass()
	{
		return httpReaderFactoryClass;
	}

	public void setHttpReaderFactoryClass(String httpReaderFactoryClass)
	{
		this.httpReaderFactoryClass = httpReaderFactoryClass;
	}
}
