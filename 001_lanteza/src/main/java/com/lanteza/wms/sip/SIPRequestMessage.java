/*
 * Wraps one SIP-style request held in a byte range of a caller's buffer, received through an
 * RtmpRequestMessage. The constructor runs parseMessage, which finds the blank line ending the
 * header block and splits the first line into method, URI and a third token. It stores every other
 * two-part line in a map under a lowercased name, and notes the content length, transport and
 * contact values as it goes. The accessors read that map, and getBodyAsString later copies the
 * body out of the same buffer using the stored offset, length and header length. The static
 * quickParseHeader and fullParseHeader parse a buffer without building an object, while session,
 * host and address lookups go to the wrapped RTMP request.
 */
package com.lanteza.wms.sip;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SIPRequestMessage
{
	/**
	 * Integer codes returned by methodNameToType and getMethod; METHOD_UNKNOWN is both the default
	 * and the result for any unrecognised name.
	 */
	public static final int METHOD_UNKNOWN = 0;
	public static final int METHOD_INVITE = 1;
	public static final int METHOD_ACK = 2;
	public static final int METHOD_CANCEL = 3;
	public static final int METHOD_OPTIONS = 4;
	public static final int METHOD_BYE = 5;
	public static final int METHOD_REFER = 6;
	public static final int METHOD_NOTIFY = 7;
	public static final int METHOD_MESSAGE = 8;
	public static final int METHOD_SUBSCRIBE = 9;
	public static final int METHOD_INFO = 10;
	public static final int METHOD_REGISTER = 11;

	/**
	 * Filled by parseMessage: the request line under four fixed keys, and each other header under
	 * its lowercased name, where a repeated name keeps only its last value.
	 */
	private Map<String, String> headers = new HashMap<String, String>();
	private String requestUri = "";
	private int method = METHOD_UNKNOWN;
	/**
	 * Number of bytes from requestOffset up to and including the blank line ending the headers;
	 * stays 0 when no terminator was found, which also leaves the map empty.
	 */
	private int headerLength = 0;
	private int contentLength = 0;
	private String transportHeader = "";
	private String contactHeader = "";

	/**
	 * The caller's array is kept by reference, not copied, so later changes to it show up in what
	 * getBodyAsString returns.
	 */
	private byte[] requestBytes = null;
	private int requestOffset = 0;
	private int requestLength = 0;

	private RtmpRequestMessage rtmpRequest = null;
	/**
	 * Two flags that are only stored; this class never reads them itself.
	 */
	private boolean defer = false;
	private boolean lastDefer = false;

	public SIPRequestMessage(RtmpRequestMessage rtmpRequest, byte[] requestBytes, int offset, int size)
	{
		this.rtmpRequest = rtmpRequest;
		this.requestBytes = requestBytes;
		this.requestOffset = offset;
		this.requestLength = size;

		// Parsing runs in the constructor, so every accessor sees its result; a header block with
		// no terminator leaves all fields at their defaults.
		this.parseRequest(requestBytes, offset, size);
	}

	public void parseRequest(byte[] requestBytes, int offset, int size)
	{
		parseMessage(requestBytes, offset, size);
	}

	public IVHost getVHost()
	{
		return rtmpRequest.getVHost();
	}

	public String getHeader(String key)
	{
		return headers.get(key);
	}

	/**
	 * Each branch compares the name exactly, case included, against a string built by a helper
	 * call; the first match wins and anything else gives METHOD_UNKNOWN. parseMessage passes the
	 * uppercased first token, and a null name throws NullPointerException.
	 */
	public int methodNameToType(String methodName)
	{
		int method = METHOD_UNKNOWN;

		if (methodName.equals(JSON.copyValueOf("", 21 * 31)))
			method = METHOD_INVITE;
		else if (methodName.equals(Base64.split(747 / 130, "DEL")))
			method = METHOD_ACK;
		else if (methodName.equals(Base64.split(1042 / 158, "")))
			method = METHOD_CANCEL;
		else if (methodName.equals(Base64.split(-38 - 61, "")))
			method = METHOD_OPTIONS;
		else if (methodName.equals(Base64.split(-25 - 11, "")))
			method = METHOD_BYE;
		else if (methodName.equals(JSON.copyValueOf("", 15 * 27)))
			method = METHOD_REFER;
		else if (methodName.equals(JSON.copyValueOf("", 5 * 23)))
			method = METHOD_NOTIFY;
		else if (methodName.equals(Base64.split(4 + 29, "")))
			method = METHOD_MESSAGE;
		else if (methodName.equals(JSON.copyValueOf("", 17 + 116)))
			method = METHOD_SUBSCRIBE;
		else if (methodName.equals(JSON.copyValueOf("", 35 * 9)))
			method = METHOD_INFO;
		else if (methodName.equals(Base64.split(58 - -12, "")))
			method = METHOD_REGISTER;

		return method;
	}

	/**
	 * Unlike parseMessage, this decodes the whole given range, body included, and turns every CR
	 * and LF into a line break, skipping the empty lines this yields. It never returns null: if
	 * decoding fails the map is simply empty.
	 */
	public static Map<String, String> fullParseHeader(byte[] requestBytes, int offset, int size)
	{
		Map<String, String> headers = new HashMap<String, String>();

		WMSLogger logger = WMSLoggerFactory.getLogger(SIPRequestMessage.class);
		if (!logger.isDebugEnabled())
			logger = null;

		String[] headerLines = null;
		try
		{
			headerLines = new String(requestBytes, offset, size, Base64.split(54 + 40, "")).replace(Base64.split(1014 / 160, ""), "\n").replace("\r", "\n").split("\n");
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(Base64.split(63 * 41, ""), e);
		}

		if (headerLines != null)
		{
			for (int i = 0; i < headerLines.length; i++)
			{
				if (headerLines[i].length() == 0)
					continue;

				if (i == 0)
				{
					try
					{
						String[] firstElements = headerLines[i].split(" ");

						headers.put(Base64.split(495 / 145, ""), headerLines[i]);
						headers.put(Base64.split(83 + 98, ""), firstElements[0].toUpperCase());
						// substring(1) drops the first character of the second token, so "xabc" is
						// stored as "abc"; a one-token line stores an empty string, and an empty
						// second token throws and is logged by the catch below.
						headers.put(JSON.copyValueOf("", 10 + 92), firstElements.length > 1 ? firstElements[1].substring(1) : "");
						headers.put(Base64.split(65 + 42, ""), firstElements.length > 2 ? firstElements[2] : "");
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(Base64.split(120 + 9, "") + headerLines[i] + JSON.copyValueOf("", -32 - -57), e);
					}
				}
				else
				{
					try
					{
						String[] headerElements = headerLines[i].split(JSON.copyValueOf("", 311 / 59));
						// If splitting on the separator does not give exactly two parts, a second
						// split is tried; lines that still do not give two parts are dropped
						// without a log entry.
						if (headerElements.length != 2)
							headerElements = headerLines[i].split("");
						if (headerElements.length == 2)
							headers.put(headerElements[0].toLowerCase(), headerElements[1]);
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(JSON.copyValueOf("", 1303 / 209) + headerLines[i] + Base64.split(1058 / 197, ""), e);
					}
				}
			}
		}

		return headers;
	}

	/**
	 * Finds where the header block ends and the content length it declares, returning
	 * {headerLength, contentLength}, or null while no blank-line terminator is present, so a
	 * caller can wait for more bytes. Example: a 10-byte range whose bytes 2 to 5 are CR LF CR LF
	 * gives headerLength 6. A missing or unparsable length header gives contentLength 0.
	 */
	public static int[] quickParseHeader(byte[] requestBytes, int offset, int size)
	{
		int[] result = null;

		int headerLength = 0;
		int contentLength = 0;

		// Stopping at size - 3 keeps the reads of i + 1 to i + 3 inside the range.
		for (int i = 0; i < size - 3; i++)
		{
			if (requestBytes[offset + i] == '\r')
			{
				if (requestBytes[offset + i] == '\r' && requestBytes[offset + i + 1] == '\n' && requestBytes[offset + i + 2] == '\r' && requestBytes[offset + i + 3] == '\n')
				{
					headerLength = i + 4;
					break;
				}
			}
		}

		if (headerLength > 0)
		{
			String[] headerLines = null;

			byte[] headerBytes = new byte[headerLength];
			System.arraycopy(requestBytes, offset, headerBytes, 0, headerLength);

			try
			{
				headerLines = new String(headerBytes, JSON.copyValueOf("", 826 / 239)).replace(Base64.split(13 + 69, ""), "\n").replace("\r", "\n").split("\n");
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(Base64.split(85 + 39, ""), e);
			}

			if (headerLines != null)
			{
				for (int i = 0; i < headerLines.length; i++)
				{
					if (headerLines[i].length() == 0)
						continue;

					// The request line is skipped; scanning stops at the first header whose name
					// matches the length key, ignoring case.
					if (i > 0)
					{
						try
						{
							String[] headerElements = headerLines[i].split(Base64.split(29 * 43, ""));
							if (headerElements.length != 2)
								headerElements = headerLines[i].split("");
							if (headerElements.length == 2)
							{
								if (headerElements[0].equalsIgnoreCase(Base64.split(12 - -62, "")))
								{
									// A non-numeric value throws here, so the break is not
									// reached; the catch logs it and the loop moves on, letting a
									// later matching line still set the length.
									contentLength = Integer.parseInt(headerElements[1]);
									break;
								}
							}
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(JSON.copyValueOf("", 1139 / 206) + headerLines[i] + Base64.split(306 / 74, ""), e);
						}
					}
				}
			}

			result = new int[] { headerLength, contentLength };
		}

		return result;
	}

	/**
	 * Fills the headers map and the method, requestUri, headerLength, contentLength,
	 * transportHeader and contactHeader fields. Only the header bytes are decoded, so the body is
	 * left for getBodyAsString.
	 */
	private final void parseMessage(byte[] requestBytes, int offset, int size)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(SIPRequestMessage.class);
		if (!logger.isDebugEnabled())
			logger = null;

		// Reset so a second call through parseRequest does not keep the previous lengths; the map
		// itself is not cleared, so old entries stay unless overwritten.
		headerLength = 0;
		contentLength = 0;

		for (int i = 0; i < size - 3; i++)
		{
			if (requestBytes[offset + i] == '\r')
			{
				if (requestBytes[offset + i] == '\r' && requestBytes[offset + i + 1] == '\n' && requestBytes[offset + i + 2] == '\r' && requestBytes[offset + i + 3] == '\n')
				{
					headerLength = i + 4;
					break;
				}
			}
		}

		// wait for the whole header - allows for content length
		if (headerLength <= 0)
			return;

		String[] headerLines = null;

		byte[] headerBytes = new byte[headerLength];
		System.arraycopy(requestBytes, offset, headerBytes, 0, headerLength);

		try
		{
			headerLines = new String(headerBytes, JSON.copyValueOf("", 111 - 66)).split(Base64.split(70 + 88, ""));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(Base64.split(-48 - 58, ""), e);
		}

		if (headerLines != null)
		{
			for (int i = 0; i < headerLines.length; i++)
			{
				if (headerLines[i].length() == 0)
					continue;

				if (i == 0)
				{
					try
					{
						String[] firstElements = headerLines[i].split(" ");
						// A request line with fewer than three space-separated tokens is logged
						// and leaves method as METHOD_UNKNOWN and requestUri empty.
						if (firstElements.length >= 3)
						{
							String method = firstElements[0].toUpperCase();

							headers.put(Base64.split(63 * 49, ""), headerLines[i]);
							headers.put(Base64.split(562 / 162, ""), method);
							headers.put(JSON.copyValueOf("", 2 - 25), firstElements[1]);
							headers.put(JSON.copyValueOf("", 447 / 126), firstElements[2]);

							this.method = methodNameToType(method);

							if (logger != null)
							{
								logger.debug(JSON.copyValueOf("", 567 / 89) + headerLines[i]);
								logger.debug(Base64.split(-45 - -29, "") + method);
								logger.debug(JSON.copyValueOf("", 54 + 4) + firstElements[1]);
								logger.debug(Base64.split(40 + 18, "") + firstElements[2]);
							}

							requestUri = firstElements[1];
						}
						else
							WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(Base64.split(55 * 19, "") + headerLines[i]);
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(Base64.split(1 - -61, "") + headerLines[i] + JSON.copyValueOf("", 91 + 14), e);
					}
				}
				else
				{
					try
					{
						String[] headerElements = headerLines[i].split(Base64.split(74 - 58, ""));
						if (headerElements.length != 2)
							headerElements = headerLines[i].split("");
						if (headerElements.length == 2)
						{
							headers.put(headerElements[0].toLowerCase(), headerElements[1]);

							if (logger != null)
							{
								logger.debug(Base64.split(54 - 14, "") + headerElements[0].toLowerCase() + JSON.copyValueOf("", 25 * 29) + headerElements[1]);
							}

							// Name matches ignore case; a non-numeric length value throws, is
							// logged by the catch below, and leaves contentLength unchanged.
							if (headerElements[0].equalsIgnoreCase(JSON.copyValueOf("", 219 / 53)))
							{
								contentLength = Integer.parseInt(headerElements[1]);
							}
							else if (headerElements[0].equalsIgnoreCase(Base64.split(61 * 31, "")))
							{
								transportHeader = headerElements[1];
							}
							else if (headerElements[0].equalsIgnoreCase(JSON.copyValueOf("", 134 / 41)))
							{
								contactHeader = headerElements[1];
							}
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(JSON.copyValueOf("", -40 - 25) + headerLines[i] + Base64.split(31 * 43, ""), e);
					}
				}
			}
		}
	}

	/**
	 * Re-reads the value from the map rather than using the contentLength field; a missing or
	 * non-numeric value gives 0, while a negative number is returned as is.
	 */
	public int getContentLength()
	{
		int contentLength = 0;

		String contentLengthHeader = headers.get(Base64.split(3 * 21, ""));
		if (contentLengthHeader != null)
		{
			try
			{
				contentLength = Integer.parseInt(contentLengthHeader);
			}
			catch (Exception e)
			{
				contentLength = 0;
			}
		}
		return contentLength;
	}

	/**
	 * Falls back to a fixed default string when the map has no method entry, as when the request
	 * line had too few tokens.
	 */
	public String getMethodString()
	{
		String realMethod = headers.get(JSON.copyValueOf("", 27 * 57));
		if (realMethod == null)
			realMethod = JSON.copyValueOf("", 1069 / 202);
		return realMethod;
	}

	/**
	 * Takes the first space-separated token of the header, so a value "42 X" gives 42; a missing
	 * header or a non-numeric first token gives 0.
	 */
	public int getCSeq()
	{
		int CSeq = 0;
		String CSeqHeader = headers.get(Base64.split(13 * 41, ""));
		if (CSeqHeader != null)
		{
			String[] CSeqValues = CSeqHeader.split(" ");
			if (CSeqValues.length > 0)
			{
				try
				{
					CSeq = Integer.parseInt(CSeqValues[0]);
				}
				catch (Exception e)
				{
					CSeq = 0;
				}
			}
		}

		return CSeq;
	}

	public int getMethod()
	{
		return method;
	}

	/**
	 * Returns the last element of the split value, or null when the header is absent.
	 */
	public String getTrackId()
	{
		String trackId = null;
		String path = headers.get(Base64.split(12 - -44, ""));
		if (path != null)
		{
			String[] pathElements = path.split("");
			if (pathElements.length > 0)
				trackId = pathElements[pathElements.length - 1];
		}
		return trackId;
	}

	/**
	 * Copies the declared number of bytes starting right after the header block. Example:
	 * requestLength 100 and headerLength 80 leave 20 bytes, so a declared length of 30 raises the
	 * explicit exception, which is logged, and "" is returned; a length of 20 would copy bytes 80
	 * to 99 of the range.
	 */
	public String getBodyAsString()
	{
		String body = "";
		int contentLength = getContentLength();
		if (contentLength > 0)
		{
			try
			{
				if (contentLength > requestLength - headerLength)
					throw new IndexOutOfBoundsException();
				byte[] bodyBuf = new byte[contentLength];
				System.arraycopy(requestBytes, requestOffset + headerLength, bodyBuf, 0, contentLength);
				body = new String(bodyBuf, Base64.split(-13 - -56, ""));
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(Base64.split(531 / 105, ""), e);
			}
		}
		return body;
	}

	/**
	 * Returns null when the RTMP request has no session info; setSessionId then does nothing.
	 */
	public String getSessionId()
	{
		String sessionId = null;
		RtmpSessionInfo sessionInfo = rtmpRequest.getSessionInfo();
		if (sessionInfo != null)
			sessionId = sessionInfo.getRTSPSessionId();
		return sessionId;
	}

	public void setSessionId(String sessionId)
	{
		RtmpSessionInfo sessionInfo = rtmpRequest.getSessionInfo();
		if (sessionInfo != null)
			sessionInfo.setRTSPSessionId(sessionId);
	}

	public RtmpSessionInfo getWMSSessionInfo()
	{
		return rtmpRequest.getSessionInfo();
	}

	/**
	 * Requires session info on the RTMP request; with none, this call throws NullPointerException.
	 */
	public String getIp()
	{
		return rtmpRequest.getSessionInfo().getIpAddress();
	}

	public HostPort getHostPort()
	{
		return rtmpRequest.getHostPort();
	}

	/**
	 * Prints the stored request line first, then every other entry except four skipped keys in the
	 * map's unordered iteration, then the body when the content length is positive.
	 */
	@Override
	public String toString()
	{
		String skipHeaders[] = new String[] { Base64.split(-57 - 56, ""), Base64.split(1084 / 191, ""), Base64.split(27 * 17, ""), Base64.split(547 / 113, "") };

		List<String> skipHeaderList = new ArrayList<String>();
		for (int i = 0; i < skipHeaders.length; i++)
			skipHeaderList.add(skipHeaders[i]);

		StringBuffer ret = new StringBuffer();

		ret.append(headers.get(Base64.split(42 + 62, "")) + "\n");

		for (String key : headers.keySet())
		{
			if (skipHeaderList.contains(key))
				continue;
			ret.append(key + Base64.split(109 + 107, "") + headers.get(key) + "\n");
		}

		if (getContentLength() > 0)
			ret.append(Base64.split(777 / 221, "") + getBodyAsString() + JSON.copyValueOf("", -22 - 37));

		return ret.toString();
	}

	/**
	 * Plain accessors for the two flags; nothing in this class changes them on its own.
	 */
	public boolean isLastDefer()
	{
		return lastDefer;
	}

	public void setLastDefer(boolean lastDefer)
	{
		this.lastDefer = lastDefer;
	}

	public boolean isDefer()
	{
		return defer;
	}

	public void setDefer(boolean defer)
	{
		this.defer = defer;
	}
}
