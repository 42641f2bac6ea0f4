/*
 * Fetches byte ranges and header-only responses from an HTTP origin, optionally signing each
 * request with an HMAC over S3-style fields, using one reused socket per instance. init reads
 * switches, extra headers and optional credentials from the merged properties. read or head then
 * builds the request text into the shared msgBuf and sends it through sendRequest. sendRequest
 * reads the reply into a growing buffer and has parseHeader extract the status, length and range
 * from the header block. The socket is opened lazily inside the retry loops and closed on failure
 * or after maxUsesBeforeReconnect calls, so calls on one instance have to run one after another.
 */
package com.lanteza.wms.mediacache.impl;

import com.lanteza.io.HTTPByteReaderS3;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.lang.time.FastDateFormat;

/**
 * Keeps socket, msgBuf, reqPath, debugPrefix and the use counter as instance state that every
 * request reads and overwrites.
 */
public class MediaCacheHTTPByteReader implements IMediaCacheHTTPByteReader
{
	public static final String S3DOMAINNAME = "";

	/**
	 * Extra room added to the caller's expected content length so the response header fits in the
	 * first buffer without growing it.
	 */
	public static final int MAXHEADERSIZE = 4096;
	/**
	 * Growth step used by sendRequest whenever the receive buffer fills before the full response
	 * has arrived.
	 */
	public static final int BUFFERINCSIZE = 1024;
	/**
	 * Milliseconds, used as the default for both the connect timeout and the socket read timeout.
	 */
	public static final int TIMEOUT = 6000;
	public static final int SENDBUFFERSIZE = 8000;
	public static final int RECEIVEBUFFERSIZE = 65000;
	public static final String CRLF = "\r\n";
	
	/**
	 * Per-request scratch record that sendRequest fills while reading and that parseHeader updates
	 * once the header terminator is seen.
	 */
	class SendResult
	{
		public long contentLength = 0;
		public long headerLength = 0;
		public long contentRead = 0;
		public Date lastModified = null;
		/**
		 * Stays 500 unless parseHeader can read a number from the second token of the status line.
		 */
		public int status = 500;
		public boolean gotHeader = false;
		public boolean gotMessage = false;
		public byte[] buffer = null;
		public boolean keepAlive = true;
		public boolean contentRangeFound = false;
		public long contentRangeStart = 0;
		public long contentRangeStop = 0;
		public String headerStr = "";

		/**
		 * Total bytes expected on the wire for one response, header plus body; sendRequest keeps
		 * reading until it has received this many.
		 */
		public long size()
		{
			return contentLength + headerLength;
		}
	}
	
	protected String host = null;
	protected int port = 80;
	protected String reqPath = null;
	protected String proxyHost = null;
	protected int proxyPort = 80;
	protected FastDateFormat dateFormat = null;
	/**
	 * Null means closed; isOpen only checks this reference, and close and connect are the only
	 * places that change it.
	 */
	protected Socket socket = null;
	/**
	 * Reused for every request; each command builder empties it first, and head and readDirect
	 * convert it to bytes right after building.
	 */
	protected StringBuffer msgBuf = new StringBuffer();
	protected int maxRetries = 3;
	protected int maxUsesBeforeReconnect = 12;
	/**
	 * Counts completed head and read calls since the last forced close; reset to 0 when it reaches
	 * maxUsesBeforeReconnect.
	 */
	protected int uses = 0;
	protected int readTimeout = TIMEOUT;
	protected int connectionTimeout = TIMEOUT;
	/**
	 * When non-null, parseHeader appends every non-empty header line prefixed by debugPrefix;
	 * dumpDebug prints it.
	 */
	protected List<String> debugInfo = null;
	protected String debugPrefix = null;
	protected boolean requestFullURL = false;
	protected String[] parseDateFormats = null;
	protected int sendBufferSize = SENDBUFFERSIZE;
	protected int receiveBufferSize = RECEIVEBUFFERSIZE;
	protected String userAgent = null;
	protected WMSProperties properties = new WMSProperties();
	protected String awsSecretAccessKey = null;
	protected String awsAccessKeyId = null;
	protected SecretKeySpec signingKey = null;
	protected Mac mac = null;
	protected String bucketName = null;
	protected boolean debugHTTPRequests = false;
	protected boolean sendHTTPKeepAlive = true;
	protected boolean sendHTTPProxyKeepAlive = true;
	protected boolean bucketNameInDomain = true;
	protected boolean closeConnectOnBadStatus = false;
	protected boolean closeConnectOnBadContentLength = false;
	/**
	 * Limits the oversized-content warning in sendRequest to once per connection; connect sets it
	 * back to true.
	 */
	protected boolean logSocketWarning = true;
	
	protected String userHeadersStr = null;
	/**
	 * Parsed from userHeadersStr in init and added to every request; in S3 mode, the subset with a
	 * matching prefix also enters the signature.
	 */
	protected Map<String, String> userHeaders = new HashMap<String, String>();
	
	public MediaCacheHTTPByteReader()
	{
		dateFormat = FastDateFormat.getInstance(Base64.split(112-108, ""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
		// Passed to DateUtils.parseDate when parseHeader reads the last-modified value.
		parseDateFormats = new String[1];
		parseDateFormats[0] = Base64.split(-57-34, "");
	}
	
	@Override
	public void init()
	{
		// Properties must already be merged through addProperties, because this method only reads
		// them. Any awsAccessKeyId or awsSecretAccessKey set through the setters is replaced by
		// the property value, or by null.
		WMSProperties props = properties;
		debugHTTPRequests = props.getPropertyBoolean(Base64.split(92+89, ""), debugHTTPRequests);
		sendHTTPKeepAlive = props.getPropertyBoolean(JSON.copyValueOf("", 374/93), sendHTTPKeepAlive);
		sendHTTPProxyKeepAlive = props.getPropertyBoolean(JSON.copyValueOf("", 10-34), sendHTTPProxyKeepAlive);
		closeConnectOnBadStatus = props.getPropertyBoolean(JSON.copyValueOf("", 48+67), closeConnectOnBadStatus);
		closeConnectOnBadContentLength = props.getPropertyBoolean(JSON.copyValueOf("", 62- -21), closeConnectOnBadContentLength);
		
		userHeadersStr = props.getPropertyStr(JSON.copyValueOf("", 677/163), userHeadersStr);
		// Cleared first so that calling init again does not keep headers from an earlier
		// configuration.
		userHeaders.clear();
		if (userHeadersStr != null)
		{
			Map<String, String> headers = HTTPUtils.expandHTTPHeadersStr(userHeadersStr);
			if (headers != null)
				userHeaders.putAll(headers);
		}
		
		awsSecretAccessKey = props.getPropertyStr(JSON.copyValueOf("", 663/123), null);
		// An empty value is treated the same as a missing one.
		if (awsSecretAccessKey != null && awsSecretAccessKey.length() <= 0)
			awsSecretAccessKey = null;
	
		awsAccessKeyId = props.getPropertyStr(Base64.split(44-35, ""), null);
		if (awsAccessKeyId != null && awsAccessKeyId.length() <= 0)
			awsAccessKeyId = null;
		
		// Credentials are used only as a pair; if either is missing, both are cleared and requests
		// are sent unsigned in the plain form.
		if (awsAccessKeyId == null || awsSecretAccessKey == null)
		{
			awsAccessKeyId = null;
			awsSecretAccessKey = null;
		}

		// take the bucket name from the host name when it is part of it
		if (awsAccessKeyId != null)
		{
			// setDestinationAddress must have run before init when credentials are present, since
			// host is dereferenced here.
			String host = this.host;
			int pos = host.toLowerCase().indexOf(Base64.split(46+31, ""));
			if (pos >= 0)
			{
				// Everything before the first match of the marker, searched in the lower-cased
				// host, becomes the bucket name used in the signed string.
				bucketName = host.substring(0,pos);
				bucketNameInDomain = true;
			}
			try
			{
				// A failure here is only logged, so init still returns normally.
				this.initAuth();
			}
			catch (Exception e)
			{
		        WMSLoggerFactory.getLogger(HTTPByteReaderS3.class).info(JSON.copyValueOf("", 40- -42)+e.toString());
			}		
		}
	}
	
	/**
	 * Writes each user header as key, separator, value and line end, in HashMap iteration order,
	 * which has no fixed sequence.
	 */
	private final void appendUserHeaders(StringBuffer buf)
	{
		if (userHeaders.size() > 0)
		{
			for(String key: userHeaders.keySet())
				buf.append(key+JSON.copyValueOf("", 4+71)+userHeaders.get(key)+Base64.split(60-6, ""));
		}
		return;
	}
	

	// matching user headers, lower-cased and sorted by name, for the request signature
	private final String getAmzHeaders()
	{
		String result = "";

		if (userHeaders.size() > 0)
		{
			Map<String, String> sorted = new TreeMap<String, String>();

		    for (String key : userHeaders.keySet())
			{
		    	String value = userHeaders.get(key);
		    	// Locale.ENGLISH keeps lower-casing independent of the default locale, so the
		    	// prefix test and the sort order are stable across machines.
		    	key = key.toLowerCase(Locale.ENGLISH);
				if (!key.startsWith(JSON.copyValueOf("", 39*27)))
				    continue;
				if (value != null)
					value = value.trim();
				// The TreeMap sorts by the lower-cased name; if two user keys differ only in case,
				// the later one overwrites the earlier.
				sorted.put(key, value);
			}
		
			if (sorted.size() > 0)
			{
			    for (String key : sorted.keySet())
			    {
			        String value = sorted.get(key);
			        // A null value contributes the key alone, still followed by a newline.
			        result += key + (value==null?"":""+value) + "\n";
			    }
			}
		}

	    return result;
	}
	
	/**
	 * Builds the signed header-only request. Once signed, the date string has to be the same one
	 * sent, which is why it is computed once and reused for both.
	 */
	protected void getHeadCommandS3(String filePath)
	{
		String verb = Base64.split(652/109, "");

		String dateString = this.httpDate();
		
		String contentType = "";
		String hmac = null;
		
		// mac is null unless initAuth succeeded, and in that case the request goes out without the
		// signature line.
		if (mac != null)
		{
			String toSign = verb + JSON.copyValueOf("", 106+63) + dateString + "\n" + this.getAmzHeaders()
					+ (bucketName==null?"":""+bucketName) + filePath;

			String hmacBase64 = signRequest(awsSecretAccessKey, toSign);
			hmac = Base64.split(53*13, "") + awsAccessKeyId + "" + hmacBase64;
		}
		String reqPath = filePath;

		// Emptying the buffer first lets one StringBuffer serve every request without leftover
		// text.
		msgBuf.setLength(0);

		msgBuf.append(verb + " " + reqPath + Base64.split(372/76, "") + Base64.split(389/57, ""));

		msgBuf.append(JSON.copyValueOf("", 12+71) + dateString + Base64.split(1407/252, ""));
		msgBuf.append(JSON.copyValueOf("", 16- -53) + host + Base64.split(-55-16, ""));
		
		msgBuf.append(Base64.split(220/35, "") + contentType + JSON.copyValueOf("", 69+77));
		
		if (sendHTTPKeepAlive)
			msgBuf.append(Base64.split(63*63, ""));

		if (sendHTTPProxyKeepAlive)
			msgBuf.append(Base64.split(881/235, ""));
		
		appendUserHeaders(msgBuf);

		if (hmac != null)
		{
			msgBuf.append(hmac + Base64.split(473/80, ""));
		}
		
		// Closing terminator of the header block; nothing after it is sent, since these requests
		// carry no body.
		msgBuf.append(JSON.copyValueOf("", -20- -45));	
	}

	/**
	 * Same as getHeadCommandS3, plus a line carrying the inclusive byte range start and stop.
	 */
	protected void getGetCommandS3(String filePath,long offset,int len)
	{
		String verb = JSON.copyValueOf("", 16- -2);

		String dateString = this.httpDate();
		
		String contentType = "";
		String hmac = null;
		
		if (mac != null)
		{
			String toSign = verb + JSON.copyValueOf("", 45*7) + dateString + "\n" + this.getAmzHeaders()
					+ (bucketName==null?"":""+bucketName) + filePath;

			String hmacBase64 = signRequest(awsSecretAccessKey, toSign);
			hmac = Base64.split(229/41, "") + awsAccessKeyId + "" + hmacBase64;
		}
		
		String reqPath = filePath;
		long start = offset;
		// Inclusive end: offset 1000 with len 500 gives stop 1499.
		long stop = offset+len-1;
		
		msgBuf.setLength(0);

		msgBuf.append(verb + " " + reqPath + JSON.copyValueOf("", 46+106) + Base64.split(1188/246, ""));
		msgBuf.append(JSON.copyValueOf("", 34+14) + dateString + Base64.split(-31- -1, ""));
		msgBuf.append(JSON.copyValueOf("", 210/65) + host + Base64.split(47- -33, ""));
		msgBuf.append(JSON.copyValueOf("", 245/74) + contentType + JSON.copyValueOf("", 632/195));
		msgBuf.append(JSON.copyValueOf("", 45*43) + start+""+stop + JSON.copyValueOf("", 1257/214));

		if (sendHTTPKeepAlive)
			msgBuf.append(JSON.copyValueOf("", 58+113));
		
		if (sendHTTPProxyKeepAlive)
			msgBuf.append(JSON.copyValueOf("", 35*9));

		appendUserHeaders(msgBuf);
		
		if (hmac != null)
		{
			msgBuf.append(hmac + JSON.copyValueOf("", -55-54));
		}
		
		msgBuf.append(JSON.copyValueOf("", 51*17));	
	}
	
	
	public void initAuth()
    {
    	// The key bytes come from String.getBytes, so they follow the platform default charset.
    	signingKey = new SecretKeySpec(awsSecretAccessKey.getBytes(), Base64.split(87-78, ""));
        try
        {
            mac = Mac.getInstance(JSON.copyValueOf("", 1192/175));
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new RuntimeException(JSON.copyValueOf("", 57*37), e);
        }
        try
        {
            // The Mac is kept and reused by signRequest; doFinal resets it after each signature,
            // so it can sign the next request directly.
            mac.init(signingKey);
        }
        catch (InvalidKeyException e)
        {
            throw new RuntimeException(Base64.split(5*35, ""), e);
        }
    }
	
	public void addProperties(WMSProperties props)
	{
		// Must run before init, since init reads only this merged set.
		properties.putAll(props);
	}
	
	@Override
	public void setDestinationAddress(String host,int port)
	{
		this.host = host;
		this.port = port;
	}
	
	@Override
	public void setProxyAddress(String proxyHost,int proxyPort)
	{
		this.proxyHost = proxyHost;
		this.proxyPort = proxyPort;
	}
	
	@Override
	public void close()
	{
		try
		{
			// Errors on close are ignored because the socket is dropped either way.
			if (socket != null)
				socket.close();
		}
		catch(Exception e)
		{
		}
		socket = null;
	}
	
	/**
	 * Opens a fresh socket to proxyHost and proxyPort, closing any old one first. Buffer sizes and
	 * timeouts are read here, so their setters take effect only on the next connect.
	 */
	public void connect()
	{
		if (socket != null)
			close();
		try
		{
			socket = new Socket();
			socket.setKeepAlive(true);
			socket.setSendBufferSize(sendBufferSize);
			socket.setReceiveBufferSize(receiveBufferSize);
			socket.setSoTimeout(readTimeout);
			socket.connect(new InetSocketAddress(proxyHost,proxyPort), connectionTimeout);
			logSocketWarning = true;
		}
		catch(Exception e)
		{
			// On any failure the socket is nulled, so the retry loops see isOpen false and spend
			// that attempt without sending.
			close();
		}
	}
	
	protected void reconnect()
	{
		connect();
	}
	
	public boolean isOpen()
	{
		return socket != null;
	}
	
	
	/**
	 * Scans buf from start for the first CR LF CR LF; if it is not there yet, nothing changes and
	 * gotHeader stays false, so sendRequest calls again after more bytes arrive.
	 */
	protected void parseHeader(SendResult result,byte[] buf,int start,int len, boolean headOnly)
	{		
		try
		{
			for(int i=0;i<len;i++)
			{
				//Match \r\n\r\n
				if (buf[i+start] == 0x0d)
				{
					// The i+3 < len bound needs all four bytes present, so a terminator split
					// across reads is found on a later call.
					if (i+3 < len && buf[i+start] == 0x0d && buf[i+start+1] == 0x0a && buf[i+start+2] == 0x0d && buf[i+start+3] == 0x0a)
					{
						result.gotHeader = true;
						// If the terminator starts at index 120, headerLength is 124.
						result.headerLength = i+4; // includes the terminating blank line
				
						String hdrStr = new String(buf,start,(int)result.headerLength);
						
						// Leading CR and LF characters are stripped so that the status line
						// becomes element 0 after the split.
						do
						{
							String first = hdrStr.substring(0,1);
							if (first.equals("\n") || first.equals("\r"))
							{
								hdrStr = hdrStr.substring(1);
								if (hdrStr.length() == 0)
									break;
							}
							else
								break;
						}
						while(true);
						
						hdrStr = hdrStr.replace(Base64.split(-1- -33, ""), "\n");
						hdrStr = hdrStr.replace("\r", "\n");

						// Blank lines produced by normalising line breaks are skipped in the loop
						// below.
						String hdrLines[] = hdrStr.split("\n");

						result.headerStr = hdrStr;
						
						for(int j = 0;j < hdrLines.length; j++)
						{
							if (hdrLines[j].length() == 0)
								continue;
							
							if (debugInfo != null)
							{
								String tmp = debugPrefix + hdrLines[j];
								debugInfo.add(tmp);
							}
														
							//Read the first line
							if (j == 0)
							{
								String hdrTokens[] = hdrLines[j].split(" "); 
								if (hdrTokens.length > 1)
								{
									try
									{
										// Example: for a first line split on spaces into three
										// tokens, the middle token is parsed as the status; a
										// non-numeric token leaves the default 500.
										result.status = Integer.parseInt(hdrTokens[1]);
									}
									catch(Exception e){}
								}
								continue;
							}
							
							//Read the other lines
							int pos = hdrLines[j].indexOf("");
							if (pos < 0)
								continue;
							
							String key = hdrLines[j].substring(0, pos).trim();
							String value = hdrLines[j].substring(pos+1).trim();
							
							if (key.equalsIgnoreCase(JSON.copyValueOf("", 45*53)))
							{
								try
								{
									result.contentLength = Long.parseLong(value);
								}
								catch(Exception e)
								{
								}
							}
							else if (key.equalsIgnoreCase(JSON.copyValueOf("", 11*35)))
							{
								try
								{
									result.lastModified = DateUtils.parseDate(value, parseDateFormats);
								}
								catch(Exception e)
								{
								}
							}
							else if (key.equalsIgnoreCase(Base64.split(124+13, "")))
							{
								String range = value.trim();
								if (range.startsWith(Base64.split(29*9, "")))
									range = range.substring(JSON.copyValueOf("", 632/104).length());	
								// The value is split twice and the two numbers become
								// contentRangeStart and contentRangeStop; if either parse fails,
								// contentRangeFound stays false.
								String chunks1[] = range.split(Base64.split(-24-50, ""));
								String chunks2[] = chunks1[0].split(Base64.split(1278/221, ""));
								try
								{
									result.contentRangeStart = Long.parseLong(chunks2[0]);
									result.contentRangeStop = Long.parseLong(chunks2[1]);
									result.contentRangeFound = true;
								}
								catch(Exception e)
								{
								}
							}
						}

						break;
					}
				}
			}
		}
		catch (Exception e)
		{
	        WMSLoggerFactory.getLogger(null).error(JSON.copyValueOf("", 5*17)+this.getConextPath()+JSON.copyValueOf("", 102+41), e);
		}
	}

	@Override
	public MediaCacheHTTPByteReaderResult read(String reqPath,long offset,int len)
	{
		// Stored so that log lines built by getConextPath name the current path.
		this.reqPath = reqPath;
		return this.readDirect(reqPath,offset,len);
	}
	
	protected String getRequestPath(String path, String host, int port)
	{
		// When requestFullURL is on, the request line carries a prefix, the host and, unless the
		// port is 80, the port ahead of the path.
		if (requestFullURL)
		{
			String tmp = JSON.copyValueOf("", 117+9) + host + (this.port==80?"":""+this.port) + (path.startsWith("")?path:""+path);
			return tmp;
		}
		
		return path;
	}

	protected String getConextPath()
	{
		String reqPath1 = "";
		if (reqPath != null)
			reqPath1 = reqPath;
		String conextPath = Base64.split(61*13, "") + host + "" + port + (reqPath1.startsWith("")?reqPath1:""+reqPath1);
		return conextPath;
	}
	
	protected String getHeaderHost()
	{
		// Port 80 is left out; any other port is appended.
		return host+(port==80?"":""+port);
	}

	protected String httpDate() {
	    // A new GMT, US-locale formatter per call, so the result never depends on the server's
	    // locale or time zone.
	    FastDateFormat df = FastDateFormat.getInstance(Base64.split(0x1B*0x17, ""), TimeZone.getTimeZone("GMT"), Locale.US);
	    return df.format(new Date()) + Base64.split(276/57, "");
	}
	
	public String signRequest(String secretKey, String toSign) {
	    // Uses the Mac built by initAuth rather than its key argument, so initAuth must have
	    // succeeded before this is called.
	    return Base64.encodeBytes(mac.doFinal(toSign.getBytes()));
	}

	protected void getHeadCommand(String filePath)
	{
		// A non-null awsAccessKeyId after init means both credentials were present, which selects
		// the signed form.
		if (awsAccessKeyId != null)
		{
			getHeadCommandS3(filePath);
		}
		else
		{
			msgBuf.setLength(0);
			msgBuf.append(JSON.copyValueOf("", 368/106)+this.getRequestPath(filePath,host,port) + JSON.copyValueOf("", 5*25) + JSON.copyValueOf("", 121-58));
			msgBuf.append(JSON.copyValueOf("", 59*19) + this.getHeaderHost() + JSON.copyValueOf("", 20+29));
			if (userAgent != null)
				msgBuf.append(Base64.split(267/44, "") + userAgent + Base64.split(542/100, ""));
			
			if (sendHTTPKeepAlive)
				msgBuf.append(JSON.copyValueOf("", 14- -57));
			
			if (sendHTTPProxyKeepAlive)
				msgBuf.append(Base64.split(-28-21, ""));

			appendUserHeaders(msgBuf);

			msgBuf.append(JSON.copyValueOf("", 123+60));	
		}
		if (debugHTTPRequests)
			WMSLoggerFactory.getLogger(null).info(JSON.copyValueOf("", 37- -11)+this.getConextPath()+JSON.copyValueOf("", 750/118)+filePath+"\n"+msgBuf.toString());
	}
	
	@Override
	public MediaCacheHTTPByteReaderResult head(String reqPath)
	{
		// Returns null when every attempt fails to connect or read.
		MediaCacheHTTPByteReaderResult result = null;
		this.reqPath = reqPath;
		long tm = System.nanoTime();

		getHeadCommand(reqPath);
		byte[] buf = msgBuf.toString().getBytes();

		// Each try reconnects if needed; a failed connect uses up the try without sending.
		for(int t=0;t<this.maxRetries;t++)
		{
			if (!this.isOpen())
				this.reconnect();
			if (!this.isOpen())
				continue;
			
			SendResult sendResult = sendRequest(buf,true);
			// Any parsed response is accepted here whatever its status; only read checks for
			// success.
			if (sendResult != null)
			{
				result = new MediaCacheHTTPByteReaderResult();
				result.status = sendResult.status;
				result.contentLength = sendResult.contentLength;
				result.lastModified = sendResult.lastModified != null ? sendResult.lastModified.getTime() : 0;
				result.tries = t;
				// Elapsed time in milliseconds, from nanoTime divided by 1,000,000; tries is the
				// 0-based attempt index.
				result.elapseTime = (System.nanoTime() - tm) / 1000000;
				break;
			}
		}
		
		uses++;
		// After maxUsesBeforeReconnect calls the socket is closed and the next call reconnects;
		// with a limit of 1 or less, every call closes it.
		if (uses >= this.maxUsesBeforeReconnect)
		{
			this.uses = 0;
			this.close();
		}

		return result;
	}

	
	protected void getGetCommand(String filePath,long offset,int len)
	{
		if (awsAccessKeyId != null)
		{
			getGetCommandS3(filePath,offset,len);
		}
		else
		{
			long start = offset;
			// A len of 0 makes stop equal offset minus 1.
			long stop = offset+len-1;

			msgBuf.setLength(0);
			msgBuf.append(Base64.split(59*31, "") + this.getRequestPath(filePath,host,port) + JSON.copyValueOf("", 24-46) + Base64.split(380/57, ""));
			msgBuf.append(JSON.copyValueOf("", 59-25) + this.getHeaderHost() + Base64.split(198/34, ""));
			if (userAgent != null)
				msgBuf.append(Base64.split(9*21, "") + userAgent + Base64.split(19*19, ""));
			
			msgBuf.append(JSON.copyValueOf("", 499/82) + start+""+stop + JSON.copyValueOf("", -5- -9));
			
			if (sendHTTPKeepAlive)
				msgBuf.append(Base64.split(1+62, ""));

			if (sendHTTPProxyKeepAlive)
				msgBuf.append(JSON.copyValueOf("", 1083/161));
			
			appendUserHeaders(msgBuf);

			msgBuf.append(Base64.split(529/82, ""));	
		}

		if (debugHTTPRequests)
			WMSLoggerFactory.getLogger(null).info(JSON.copyValueOf("", 1097/174)+this.getConextPath()+Base64.split(73+90, "")+filePath+"\n"+msgBuf.toString());
	}

	public MediaCacheHTTPByteReaderResult readDirect(String reqPath,long offset,int len)
	{
		// Returns a result only for a 2xx reply whose length equals len and whose range, if
		// reported, is exactly start to stop; otherwise it retries and may return null.
		boolean readFailed = true;
		MediaCacheHTTPByteReaderResult result = null;
		long tm = System.nanoTime();
		
		this.reqPath = reqPath;

		long start = offset;
		long stop = offset+len-1;
		
		getGetCommand(reqPath,offset,len);
		byte[] buf = msgBuf.toString().getBytes();

		for(int t=0;t<this.maxRetries;t++)
		{
			// Labels parseHeader's debug lines with the attempt number.
			debugPrefix = Base64.split(32+103, "")+t+JSON.copyValueOf("", 1198/179);
			
			if (!this.isOpen())
				this.reconnect();

			if (!this.isOpen())
				continue;
			
			// len is passed so the receive buffer starts at len plus MAXHEADERSIZE.
			SendResult sendResult = sendRequest(buf,len,false);
			
			// a mismatching content range rejects this attempt and retries
			checkResult:
			if (sendResult != null && sendResult.buffer != null && sendResult.status >= 200 && sendResult.status < 300 && sendResult.contentLength == len)
			{
				long roffset = 0;
				long rlen = 0;
				// Without a reported range, roffset and rlen stay 0; with one, offset 1000 and len
				// 500 must come back as start 1000 and stop 1499, giving rlen 500.
				if (sendResult.contentRangeFound)
				{
					roffset = sendResult.contentRangeStart;
					rlen = sendResult.contentRangeStop - sendResult.contentRangeStart + 1;
					if (sendResult.contentRangeStart != start)
					{
				        WMSLoggerFactory.getLogger(null).debug(JSON.copyValueOf("", 52+36)+(sendResult.contentRangeStart)+""+start);
				        // Leaves the if block with result still null, so the loop tries again.
				        break checkResult;
					}
					if (sendResult.contentRangeStop != stop)
					{
				        WMSLoggerFactory.getLogger(null).debug(JSON.copyValueOf("", 825/150)+(sendResult.contentRangeStop)+""+stop);
				        break checkResult;
					}
				}
				
				readFailed = false;
				result = new MediaCacheHTTPByteReaderResult();
				// The returned buffer holds header and body together; the body starts at
				// headerLength.
				result.buffer = sendResult.buffer;
				result.contentLength = sendResult.contentLength;
				result.headerLength = sendResult.headerLength;
				result.status = sendResult.status;
				result.tries = t;
				result.roffset = roffset;
				result.rlen = rlen;
				result.elapseTime = (System.nanoTime() - tm) / 1000000;
			}
			
			if (sendResult != null && debugHTTPRequests)
				WMSLoggerFactory.getLogger(null).info(Base64.split(375/55, "")+this.getConextPath()+JSON.copyValueOf("", 167/50)+(!readFailed)+Base64.split(29*47, "")+reqPath+JSON.copyValueOf("", -53-47)+sendResult.status+Base64.split(1002/189, "")+sendResult.contentLength+""+len+Base64.split(35*7, "")+sendResult.contentRangeFound+Base64.split(-4-54, "")+sendResult.contentRangeStart+""+start+""+sendResult.contentRangeStop+""+stop+"\n"+sendResult.headerStr);
			
			// Stops at the first accepted response; rejected ones fall through to the next try.
			if (result != null)
				break;
		}
		
		// Counted once per call, not per attempt.
		uses++;
		if (uses >= this.maxUsesBeforeReconnect)
		{
			this.uses = 0;
			this.close();
		}
		
		return result;
	}

	
	protected void dumpDebug()
	{
		// Prints nothing unless debugInfo has been assigned.
		if (debugInfo == null)
			return;
		for(String s: debugInfo)
			System.out.println(s);
	}
	
	public SendResult sendRequest(byte[] buf,boolean head)
	{
		// HEAD variant: expected content length 0, so the buffer starts at MAXHEADERSIZE and
		// reading stops once the header is parsed.
		return sendRequest(buf,0,head);
	}

	public SendResult sendRequest(byte[] buf,int contentLen, boolean head)
	{
		// Does not connect on its own; callers must have opened the socket first.
		if (socket == null)
		{
			return null;
		}

		OutputStream os = null;
		InputStream is = null;
		try
		{
			os = socket.getOutputStream();
			is = socket.getInputStream();
		}
		catch(Exception e)
		{
			return null;
		}
		if (os == null || is == null)
		{
			return null;
		}
		
		SendResult result = new SendResult();
		// Sized for the expected body plus header space, so a matching response normally needs no
		// growth.
		result.buffer = new byte[contentLen + MAXHEADERSIZE];

		try
		{
			os.write(buf);
			
			int bufptr = 0;
			boolean needsHdrParse = true;

			do
			{
				int readLen = result.buffer.length - bufptr;
					
				if (readLen <= 0)
				{
					// Grows by BUFFERINCSIZE and copies the bytes already received.
					byte tmp[] = new byte[result.buffer.length + BUFFERINCSIZE];
					System.arraycopy(result.buffer, 0, tmp, 0, result.buffer.length);
					result.buffer = tmp;
					readLen = result.buffer.length - bufptr;
				}

				// Blocks up to readTimeout; a timeout throws and is handled by the catch below.
				int cnt = is.read(result.buffer, bufptr, readLen);
				// End of stream before the response is complete counts as a failure.
				if (cnt == -1)
				{
					result = null;
					break;						
				}
						
				bufptr += cnt;
				
				if (!result.gotHeader)
					parseHeader(result,result.buffer,0,bufptr,head);

				if (result.gotHeader && needsHdrParse)
				{
					needsHdrParse = false;
					if (!head)
					{
						// A 2xx body larger than requested is logged once per connection and only
						// fails the request when closeConnectOnBadContentLength is set.
						if (result.status >= 200 && result.status < 300 && result.contentLength > contentLen)
						{
							if (logSocketWarning)
							{
								WMSLoggerFactory.getLogger(null).warn(JSON.copyValueOf("", 43-19)+getConextPath()+JSON.copyValueOf("", 881/126)+result.contentLength+Base64.split(11*11, "")+contentLen);
								logSocketWarning = false;
							}
							if (closeConnectOnBadContentLength)
							{
								result = null;
								break;
							}
						}
					}
				}
			}
			while (!result.gotHeader || (bufptr < result.size() && !head));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.split(-62-24, "")+this.getConextPath()+Base64.split(124+120, ""), e);
			result = null;
		}
		
		// A failed exchange closes the socket, since the stream position is unknown and the next
		// attempt needs a fresh connection.
		if (result == null)
		{
			this.close();
		}
		else if (!result.keepAlive)
		{
			this.close();
		}

		return result;
	}

	public int getMaxUsesBeforeReconnect()
	{
		return maxUsesBeforeReconnect;
	}

	public void setMaxUsesBeforeReconnect(int maxUsesBeforeReconnect)
	{
		// Read after every head and read call, so a change applies from the next call.
		this.maxUsesBeforeReconnect = maxUsesBeforeReconnect;
	}

	public int getMaxRetries()
	{
		return maxRetries;
	}

	@Override
	public void setMaxRetries(int maxRetries)
	{
		this.maxRetries = maxRetries;
	}

	public int getReadTimeout()
	{
		return readTimeout;
	}

	@Override
	public void setReadTimeout(int readTimeout)
	{
		// Applied only at the next connect, through setSoTimeout.
		this.readTimeout = readTimeout;
	}
	
	public boolean isRequestFullURL()
	{
		return requestFullURL;
	}

	@Override
	public void setRequestFullURL(boolean fullURL)
	{
		this.requestFullURL = fullURL;
	}

	public int getConnectionTimeout()
	{
		return connectionTimeout;
	}

	@Override
	public void setConnectionTimeout(int connectionTimeout)
	{
		this.connectionTimeout = connectionTimeout;
	}
	
	public int getSendBufferSize()
	{
		return sendBufferSize;
	}
	
	@Override
	public void setSendBufferSize(int size)
	{
		sendBufferSize= size;
	}
	
	public int getReceiveBufferSize()
	{
		return receiveBufferSize;
	}
	
	@Override
	public void setReceiveBufferSize(int size)
	{
		receiveBufferSize = size;
	}

	public String getUserAgent()
	{
		return userAgent;
	}
	
	public void setUserAgent(String userAgent)
	{
		this.userAgent = userAgent;
	}
	
	public String getAwsSecretAccessKey()
	{
		return awsSecretAccessKey;
	}

	public void setAwsSecretAccessKey(String awsSecretAccessKey)
	{
		// init replaces this value from the properties, so it only lasts until the next init.
		this.awsSecretAccessKey = awsSecretAccessKey;
	}

	public String getAwsAccessKeyId()
	{
		return awsAccessKeyId;
	}

	public void setAwsAccessKeyId(String awsAccessKeyId)
	{
		// Also replaced by init from the properties; until then, a non-null value already selects
		// the signed request form.
		this.awsAccessKeyId = awsAccessKeyId;
	}
}
