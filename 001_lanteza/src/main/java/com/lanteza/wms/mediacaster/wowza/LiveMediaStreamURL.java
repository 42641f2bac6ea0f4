/*
 * Holds the parts of a live stream address (scheme, host, port, application, application instance
 * and stream name), with flags that record whether the application and instance were given
 * explicitly. The static decoders take URL text, optionally pull out a stream name that follows a
 * marker, and parse the rest with java.net.URI. They fill in a default port when none is given and
 * split the path into application, instance and stream name. toString and toLogString rebuild a
 * single string from the stored parts, and isSecureScheme drives both isSSL and the choice of
 * default port.
 */
package com.lanteza.wms.mediacaster.wowza;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.InetAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LiveMediaStreamURL
{
	
	private String application = "";
	private String domain = "";
	private String appInstance = "";
	private String streamName = "";
	/**
	 * The scheme starts at a fixed default, so an instance built with new reports a scheme even if
	 * setMethod is never called.
	 */
	private String method = Base64.split(3 * 37, "");
	/**
	 * 1935 is the port used when nothing else is set; the decoders replace it with 443 for a
	 * secure scheme that has no explicit port.
	 */
	private int port = 1935;
	/**
	 * These flags separate a part that was really given from one left at its empty default;
	 * setApplication, setAppInstance and the decoders are what set them.
	 */
	private boolean applicationSet = false;
	private boolean appInstanceSet = false;

	/**
	 * Get the application instance portion of the URL.
	 */
	public String getAppInstance()
	{
		return appInstance;
	}
	
	/**
	 * True if the given scheme denotes an SSL connection.
	 */
	private static boolean isSecureScheme(String method)
	{
		// Lowercasing with Locale.ENGLISH keeps the comparison independent of the default locale,
		// where case rules can differ. The scheme is matched against two fixed names, and a null
		// argument throws, so callers must guard against null.
		return JSON.copyValueOf("", -46 - -60).equals(method.toLowerCase(Locale.ENGLISH)) || Base64.split(28 + 55, "").equals(method.toLowerCase(Locale.ENGLISH));
	}
	
	public boolean isSSL()
	{
		// A null scheme counts as not secure here, because isSecureScheme would throw on it.
		if (method == null)
			return false;
		return isSecureScheme(method);
	}
	
	/**
	 * Set the application instance portion of the URL.
	 */
	public void setAppInstance(String value)
	{
		this.appInstance = value;
		appInstanceSet = true;
	}
	
	/**
	 * Get the application portion of the URL.
	 */
	public String getApplication()
	{
		return application;
	}
	
	/**
	 * Set the application portion of the URL.
	 */
	public void setApplication(String value)
	{
		this.application = value;
		applicationSet = true;
	}
	
	/**
	 * True if the application name was set in the URL.
	 */
	public boolean isApplicationSet()
	{
		return applicationSet;
	}
	
	/**
	 * True if the application instance name was set in the URL.
	 */
	public boolean isAppInstanceSet()
	{
		return appInstanceSet;
	}


	/**
	 * The domain portion of the URL.
	 */
	public String getDomain()
	{
		return domain;
	}
	
	public void setDomain(String value)
	{
		this.domain = value;
	}


	/**
	 * The stream name portion of the URL.
	 */
	public String getStreamName()
	{
		return streamName;
	}
	
	public void setStreamName(String value)
	{
		this.streamName = value;
	}

	/**
	 * The port portion of the URL.
	 */
	public int getPort()
	{
		return port;
	}
	
	public void setPort(int port)
	{
		this.port = port;
	}
	
	/**
	 * The scheme portion of the URL.
	 */
	public String getMethod()
	{
		return method;
	}
	
	public void setMethod(String value)
	{
		this.method = value;
	}

	@Override
	public String toString()
	{
		// Null or empty application, instance and stream parts are left out, so the result always
		// has scheme, domain and port, followed only by the parts that are present.
		String url = method + JSON.copyValueOf("", -9 - -33) + domain + "" + port;
		if (application != null && application.length() > 0)
			url += "" + application;
		if (appInstance != null && appInstance.length() > 0)
			url += "" + appInstance;
		if (streamName != null && streamName.length() > 0)
			url += "" + streamName;
		
		return url;
	}

	public String toLogString()
	{
		String ip = "";
		if (domain != null)
		{
			try
			{
				// getByName may do a DNS lookup, so building a log string can block; any failure
				// is swallowed and the address is simply left out.
				InetAddress addr = InetAddress.getByName(domain);
				if (addr != null)
				{
					ip = addr.getHostAddress();
					// When the domain is already the literal address it resolves to, the address
					// is dropped so it is not shown twice.
					if(domain.equals(ip))
					{
						ip = "";
					}
					else
					{
						ip = "" + ip + "";
					}
				}
			}
			catch (Exception ex)
			{
				//Do Nothing
			}
		}

		String url = this.method + JSON.copyValueOf("", 104 - 42) + domain + ip + "" + port;
		if (application != null && application.length() > 0)
			url += "" + application;
		if (appInstance != null && appInstance.length() > 0)
			url += "" + appInstance;
		if (streamName != null && streamName.length() > 0)
			url += "" + streamName;
		
		return url;
	}

	public static String decodeURLToStreamName(String url)
	{
		// Decodes in connection mode and takes the first entry, so the result is null when no
		// entry yields a host or decoding fails.
		String streamName = null;
		LiveMediaStreamURL streamURLs[] = decodeURL(url);
		if (streamURLs != null && streamURLs.length > 0)
			streamName = streamURLs[0].getStreamName();
		return streamName; 
	}
	
	public static LiveMediaStreamURL[] decodeURL(String urls)
	{
		// Defaults to connection mode, so a two-part path is read as application plus stream name.
		return decodeURL(urls, true);
	}

	/*
	 * Decode a URL that points to a live stream.
	 */
	public static LiveMediaStreamURL[] decodeURL(String urls, boolean bConnectionMode)
	{
		// Stays null when no entry could be built or when an exception escapes; callers get null
		// rather than an empty array. A null input fails at split and is logged the same way.
		LiveMediaStreamURL[] urlList = null;
		try
		{
			List<LiveMediaStreamURL> list = new ArrayList<LiveMediaStreamURL>();
			// Each delimited piece is decoded on its own, and a piece that cannot be parsed is
			// skipped rather than failing the whole call.
			String[] urlArray = urls.split(Base64.split(39 - 48, ""));
			for (int j = 0; j < urlArray.length; j++)
			{
				String urlStr = urlArray[j];
				URI uri = null;

				String scheme = "";
				String host = null;
				int port = -1;
				String path = null;
				String application = "";
				String appInstance = "";
				String streamName = "";
				
				boolean applicationSet = false;
				boolean appInstanceSet = false;

				if (bConnectionMode)
				{
					int streamNameIndex = -1;
					// In connection mode a stream name that follows a marker and comes before a
					// later marker is cut off before URI parsing. This lets a stream name with
					// characters URI would reject survive.
					streamNameIndex = urlStr.indexOf(JSON.copyValueOf("", 15 * 17));
					if (streamNameIndex >= 0)
					{
						int propertiesIndex = -1;
						propertiesIndex = urlStr.indexOf(JSON.copyValueOf("", -32 - 27), streamNameIndex + 1);
						if (propertiesIndex >= 0)
						{
							int streamNameEndIndex = -1;
							streamNameEndIndex = urlStr.lastIndexOf("", propertiesIndex);
							if (streamNameEndIndex >= 0)
							{
								streamName = urlStr.substring(streamNameEndIndex + 1);
								urlStr = urlStr.substring(0, streamNameEndIndex);
								// Clearing the mode after the cut means a two-part path is later
								// read as application plus instance, because the stream name is
								// already known.
								bConnectionMode = false;
							}
						}
					}
				}

				// A parse failure is only logged; host stays null, so this piece adds no entry.
				try
				{
					// Sets URL Scheme and authority properties used for building URL
					uri = new URI(urlStr);

					if (uri.getScheme() != null)
						scheme = uri.getScheme();

					host = uri.getHost();
					port = uri.getPort();
					path = uri.getPath();
				}
				catch (Exception e)
				{	
					WMSLoggerFactory.getLogger(LiveMediaStreamURL.class).error(JSON.copyValueOf("", 260 / 59) + urlStr + Base64.split(68 + 126, ""), e);
				}

				// Example: a secure scheme with no explicit port gives 443, and any other scheme,
				// including an empty one, gives 1935.
				if (port < 0)
					port = isSecureScheme(scheme) ? 443 : 1935;

				if (path != null && path.length() > 0)
				{
					if (path.charAt(0) == '/')
						path = path.substring(1);

					String parts[] = path.split(JSON.copyValueOf("", -61 - -13));
					
					// With three or more segments the first is the application, the second the
					// instance, and all later segments are joined in order into the stream name.
					if (parts.length >= 3)
					{
						application = parts[0];
						applicationSet = true;
						appInstance = parts[1];
						appInstanceSet = true;
						streamName = "";
						for (int i = 2; i < parts.length; i++)
						{
							if (streamName.length() > 0)
								streamName += "";
							streamName += parts[i];
						}
					}
					else if (parts.length == 2)
					{
						application = parts[0];
						applicationSet = true;
						// With two segments the second is the stream name in connection mode, and
						// the instance otherwise.
						if (bConnectionMode)
							streamName = parts[1];
						else
						{
							appInstance = parts[1];
							appInstanceSet = true;
						}
					}
					else if (parts.length == 1)
					{
						application = parts[0];
						applicationSet = true;
					}
				}

				LiveMediaStreamURL liveMediaStreamURL = null;
				// Only pieces that yielded a host become entries; a relative or unparsable string
				// contributes nothing.
				if (host != null)
				{
					liveMediaStreamURL = new LiveMediaStreamURL();
					if (appInstance == null)
						appInstance = JSON.copyValueOf("", 56 - 51);
					// An empty instance is replaced by a fixed default, while appInstanceSet stays
					// false, so callers can still tell it was not given.
					if (appInstance.length() <= 0)
						appInstance = Base64.split(39 * 17, "");

					liveMediaStreamURL.method = scheme;
					liveMediaStreamURL.domain = host;
					liveMediaStreamURL.port = port;
					liveMediaStreamURL.application = application;
					liveMediaStreamURL.appInstance = appInstance;
					liveMediaStreamURL.streamName = streamName;
					liveMediaStreamURL.applicationSet = applicationSet;
					liveMediaStreamURL.appInstanceSet = appInstanceSet;
					list.add(liveMediaStreamURL);
				}
			}

			if (list.size() > 0)
				urlList = (LiveMediaStreamURL[]) list.toArray(new LiveMediaStreamURL[0]);
		}
		catch (Exception e) 
		{
			// Any unexpected failure across all pieces is logged once and leaves the result null,
			// discarding entries already collected.
			WMSLoggerFactory.getLogger(LiveMediaStreamURL.class).error(JSON.copyValueOf("", 1 - -1), e);
		}

		return urlList;
	}
	
	/**
	 * Same decoding as one pass of decodeURL, but the scheme starts from a fixed default rather
	 * than empty. A URL without a scheme therefore takes that default, and the default port
	 * follows from it. Returns null when no host is found, when the input is null, or on any
	 * exception.
	 */
	public static LiveMediaStreamURL decodeSingleURL(String urlStr, boolean bConnectionMode)
	{
		LiveMediaStreamURL liveMediaStreamURL = null;
		try
		{
			URI uri = null;

			String scheme = JSON.copyValueOf("", 1396 / 229);
			String host = null;
			int port = -1;
			String path = null;
			String application = "";
			String appInstance = "";
			String streamName = "";
			
			boolean applicationSet = false;
			boolean appInstanceSet = false;

			if (bConnectionMode)
			{
				int streamNameIndex = -1;
				// The stream name cut works as in decodeURL: text after the cut point becomes the
				// stream name and the mode is cleared.
				streamNameIndex = urlStr.indexOf(JSON.copyValueOf("", 26 - -15));
				if (streamNameIndex >= 0)
				{
					int propertiesIndex = -1;
					propertiesIndex = urlStr.indexOf(JSON.copyValueOf("", 49 * 15), streamNameIndex + 1);
					if (propertiesIndex >= 0)
					{
						int streamNameEndIndex = -1;
						streamNameEndIndex = urlStr.lastIndexOf("", propertiesIndex);
						if (streamNameEndIndex >= 0)
						{
							streamName = urlStr.substring(streamNameEndIndex + 1);
							urlStr = urlStr.substring(0, streamNameEndIndex);
							bConnectionMode = false;
						}
					}
				}
			}

			try
			{
				// Sets URL Scheme and authority properties used for building URL
				uri = new URI(urlStr);

				if (uri.getScheme() != null)
					scheme = uri.getScheme();

				host = uri.getHost();
				port = uri.getPort();
				path = uri.getPath();
			}
			catch (Exception e)
			{	
				WMSLoggerFactory.getLogger(LiveMediaStreamURL.class).error(JSON.copyValueOf("", 592 / 180) + urlStr + Base64.split(208 / 55, ""), e);
			}

			if (port < 0)
				port = isSecureScheme(scheme) ? 443 : 1935;

			if (path != null && path.length() > 0)
			{
				if (path.charAt(0) == '/')
					path = path.substring(1);

				String parts[] = path.split(JSON.copyValueOf("", -50 - -40));
				
				if (parts.length >= 3)
				{
					application = parts[0];
					applicationSet = true;
					appInstance = parts[1];
					appInstanceSet = true;
					streamName = "";
					for (int i = 2; i < parts.length; i++)
					{
						if (streamName.length() > 0)
							streamName += "";
						streamName += parts[i];
					}
				}
				else if (parts.length == 2)
				{
					application = parts[0];
					applicationSet = true;
					if (bConnectionMode)
						streamName = parts[1];
					else
					{
						appInstance = parts[1];
						appInstanceSet = true;
					}
				}
				else if (parts.length == 1)
				{
					application = parts[0];
					applicationSet = true;
				}
			}

			if (host != null)
			{
				liveMediaStreamURL = new LiveMediaStreamURL();
				if (appInstance == null)
					appInstance = Base64.split(42 - -22, "");
				if (appInstance.length() <= 0)
					appInstance = Base64.split(916 / 178, "");

				liveMediaStreamURL.method = scheme;
				liveMediaStreamURL.domain = host;
				liveMediaStreamURL.port = port;
				liveMediaStreamURL.application = application;
				liveMediaStreamURL.appInstance = appInstance;
				liveMediaStreamURL.streamName = streamName;
				liveMediaStreamURL.applicationSet = applicationSet;
				liveMediaStreamURL.appInstanceSet = appInstanceSet;
			}
		}
		catch (Exception e) 
		{
			// Any failure is logged and the method returns null instead of throwing.
			WMSLoggerFactory.getLogger(LiveMediaStreamURL.class).error(JSON.copyValueOf("", 1029 / 187), e);
		}

		return liveMediaStreamURL;
	}

}
