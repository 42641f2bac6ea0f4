/*
 * Holds one decoded request: a protocol code, header fields copied from the session, the raw body
 * buffer and a request type. decodeHeader reclassifies the protocol. Code 32 can become 3 when the
 * user agent contains an entry of a list and the first path element is one of several fixed names.
 * A remaining 32 can become 34 or 40 by the protocol string's prefix, or 37 when an HTTP streamer
 * adapter is found for the path. For protocol 3 it then derives the type, client id, sequence and
 * FCS command from the path.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import org.apache.mina.common.ByteBuffer;

public class RtmpRequestMessage
{

	/**
	 * decodeHeader assigns OPEN, SEND, IDLE, CLOSE or FCS from the path for protocol 3, and 0 when
	 * no name matches.
	 */
	static public final int REQTYPE_UNKNOWN = 0;
	static public final int REQTYPE_OPEN = 1;
	static public final int REQTYPE_SEND = 2;
	static public final int REQTYPE_IDLE = 3;
	static public final int REQTYPE_CLOSE = 4;
	static public final int REQTYPE_FCS = 5;
	static public final int REQTYPE_RTSP = 6;
	
	/**
	 * Default user-agent substrings, used by decodeHeader when the server supplies no list.
	 */
	static public final String REQUSERAGENT_FLASH[] = {JSON.copyValueOf("", 59 * 49), JSON.copyValueOf("", 492 / 106), JSON.copyValueOf("", 708 / 107)};

	private ByteBuffer body = null;
	/**
	 * The decoder overwrites this default with the session's protocol.
	 */
	private int protocol = 3;
	private boolean ssl = false;
	private String vhostName = JSON.copyValueOf("", 124 / 38);
	private RtmpSessionInfo sessionInfo = null;
	private long lastReadTime = 0;

	/**
	 * decodeHeader resets this to SEND first, and the decoder sets SEND directly for 34, 38, 39
	 * and 40.
	 */
	private int type = RtmpRequestMessage.REQTYPE_SEND;
	/**
	 * Both stay -1 unless decodeHeader parses them from a three-element path.
	 */
	private int clientId = -1;
	private long sequence = -1;
	private int contentLength = 0;
	private int headerLength = 0;
	private String userAgent = Base64.split(230/33, "");
	private HostPort hostPort = null;
	private IVHost vHost = null;
	private String fcsCommand = null;
	
	private String protocolStr = JSON.copyValueOf("",53 + 77);
	private String contentType = "";
	private String accept = "";
	private String method = "";
	
	private IHTTPStreamerAdapter httpStreamerAdapter = null;
	
	private String path = "";
	
	/**
	 * Milliseconds since the epoch, stamped by each constructor and carried over by clone.
	 */
	private long createTime = -1;
	
	private boolean chunkedMsg = false;
	private String httpPendingRequestSessionId = null;
	
	public RtmpRequestMessage()
	{
		stampCreateTime();
	}

	/**
	 * Builds a message from session details rather than decoded bytes; the user agent and protocol
	 * string get fixed values, and the body stays null.
	 */
	public RtmpRequestMessage(RtmpSessionInfo sessionInfo, String vhostName, int protocol, boolean ssl)
	{
		this.userAgent = JSON.copyValueOf("", 48 - -63);
		this.protocolStr = JSON.copyValueOf("", 114 - 68);
		this.sessionInfo = sessionInfo;
		this.vhostName = vhostName;
		this.protocol = protocol;
		this.ssl = ssl;
		stampCreateTime();
	}

	private final void stampCreateTime()
	{
		createTime = System.currentTimeMillis();
	}
	
	/**
	 * The new body wraps b from off for len bytes, and the routing, header and timing fields are
	 * copied. chunkedMsg and httpPendingRequestSessionId keep their defaults, and the original
	 * createTime replaces the new one.
	 */
	public RtmpRequestMessage clone(byte[] b, int off, int len)
	{
		RtmpRequestMessage msg = new RtmpRequestMessage();
		msg.body = ByteBuffer.wrap(b, off, len);

		msg.protocol = protocol;
		msg.ssl = ssl;
		msg.vhostName = vhostName;
		msg.sessionInfo = sessionInfo;
		msg.lastReadTime = lastReadTime;

		msg.type = type;
		msg.clientId = clientId;
		msg.sequence = sequence;
		msg.contentLength = contentLength;
		msg.headerLength = headerLength;
		msg.userAgent = userAgent;
		msg.hostPort = hostPort;
		msg.vHost = vHost;
		msg.fcsCommand = fcsCommand;
		msg.protocolStr = protocolStr;
		msg.contentType = contentType;
		msg.accept = accept;
		msg.method = method;
		msg.httpStreamerAdapter = httpStreamerAdapter;
		msg.path = path;
		msg.createTime = createTime;
		
		return msg;
	}

	/**
	 * Joins method, path, protocol string, content type, accept, protocol code, vhost name and
	 * user agent, each placed between fixed labels.
	 */
	public String toString()
	{
		StringBuffer str = new StringBuffer();
		str.append(Base64.split(1 - -58, ""));
		str.append(Base64.split(59 * 57, "") + method + Base64.split(59 - 26, ""));
		str.append(JSON.copyValueOf("", -25 - -15) + path + Base64.split(-17 - -46, ""));
		str.append(JSON.copyValueOf("", 116 + 51) + this.protocolStr + JSON.copyValueOf("", -3 - 29));
		str.append(Base64.split(13 * 31, "") + contentType + Base64.split(31 * 55, ""));
		str.append(JSON.copyValueOf("", 23 - -13) + accept + Base64.split(-49 - 36, ""));
		str.append(Base64.split(41 - 8, "") + protocol + Base64.split(420 / 66, ""));
		str.append(JSON.copyValueOf("", 86 + 98) + vhostName + Base64.split(51 * 33, ""));
		str.append(JSON.copyValueOf("", 26 - 5) + userAgent + Base64.split(17 - -35, ""));
		str.append("");
		return str.toString();
	}

	public ByteBuffer getBody()
	{
		return body;
	}

	public void setBody(ByteBuffer body)
	{
		this.body = body;
	}
	
	public int getProtocol()
	{
		return protocol;
	}

	public void setProtocol(int protocol)
	{
		this.protocol = protocol;
	}

	public String getVHostName()
	{
		return vhostName;
	}

	public void setVHostName(String vhostName)
	{
		this.vhostName = vhostName;
	}

	public boolean isSSL()
	{
		return ssl;
	}

	public void setSSL(boolean ssl)
	{
		this.ssl = ssl;
	}

	public RtmpSessionInfo getSessionInfo()
	{
		return sessionInfo;
	}

	public void setSessionInfo(RtmpSessionInfo sessionInfo)
	{
		this.sessionInfo = sessionInfo;
	}

	public long getLastReadTime()
	{
		return lastReadTime;
	}

	public void setLastReadTime(long lastReadTime)
	{
		this.lastReadTime = lastReadTime;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	/**
	 * The decoder passes the session's user agent as the third parameter, and it is matched
	 * against userAgentList. The 34/40 tests use the field this.protocolStr instead. type is reset
	 * to SEND before any protocol test.
	 */
	public void decodeHeader(IVHost vhost, RtmpRequestMessage message, String protocolStr, String[] userAgentList, HostPort hostPort, String path)
	{
		type = REQTYPE_SEND;

		// Only a 32 request with a non-null user agent is checked: matching any list entry moves
		// it to 3. The first element of the split path must then equal one of five fixed names, or
		// the protocol reverts to 32.
		if (protocol == 32 && protocolStr != null)
		{
			if (userAgentList == null)
				userAgentList = REQUSERAGENT_FLASH;
			
			for(int a = 0; a < userAgentList.length; a++)
			{
				if (protocolStr.indexOf(userAgentList[a]) >= 0)
				{
					protocol = 3;
					break;
				}
			}
			if (protocol == 3 && path != null)
			{
				String[] nameParts = path.split("");

				if(nameParts == null)
					protocol = 32;
				else
				{
					String firstPart = nameParts[0];
					if (!(firstPart.equals(JSON.copyValueOf("", 88 + 106)) || firstPart.equals(Base64.split(35 * 37, "")) || firstPart.equals(JSON.copyValueOf("", 603 / 112)) || firstPart.equals(JSON.copyValueOf("", 29 * 3)) || firstPart.equals(JSON.copyValueOf("", 39 - -35))))
						protocol = 32;
				}
			}
		}

		// A 32 request becomes 34 or 40 by the prefix of the stored protocol string, otherwise 37
		// when HTTPStreamerUtils maps the path to an adapter for this vhost and host/port; with no
		// adapter it stays 32.
		if (protocol == 32)
		{
			if (this.protocolStr.startsWith(JSON.copyValueOf("", 313/82)))
			{
				protocol = 34;
			}
			else if (this.protocolStr.startsWith(JSON.copyValueOf("", 7 * 59)))
			{
				protocol = 40;
			}
			else if (hostPort != null && vhost != null)
			{
				IHTTPStreamerAdapter httpStreamerAdapter = HTTPStreamerUtils.pathToAdapter(vhost, message, hostPort, path);
				if (httpStreamerAdapter != null)
				{
					protocol = 37;
					this.httpStreamerAdapter = httpStreamerAdapter;
				}
			}
		}
		else if (protocol == 37)
		{
			// A request already at 37 only refreshes its adapter; when none is found the previous
			// adapter stays.
			if (hostPort != null && vhost != null)
			{
				IHTTPStreamerAdapter httpStreamerAdapter = HTTPStreamerUtils.pathToAdapter(vhost, message, hostPort, path);
				if (httpStreamerAdapter != null)
				{
					protocol = 37;
					this.httpStreamerAdapter = httpStreamerAdapter;
				}
			}
		}
		
		if (protocol == 3)
		{
			// Type 0 is REQTYPE_UNKNOWN and remains so when the first element matches none of the
			// names below.
			type = 0;

			String[] nameParts = path.split("");
			String namePart = nameParts[0];

			// With exactly three elements, the second and third become the client id and sequence.
			// If the id parses but the sequence does not, only the id is kept.
			if (nameParts.length == 3)
			{
				try
				{
					clientId = Integer.parseInt(nameParts[1]);
					sequence = Long.parseLong(nameParts[2]);
				}
				catch (Exception e)
				{
				}
			}

			if (namePart.equals(JSON.copyValueOf("", 841 / 136)))
				type = REQTYPE_IDLE;
			else if (namePart.equals(Base64.split(57 * 27, "")))
				type = REQTYPE_SEND;
			else if (namePart.equals(JSON.copyValueOf("", -59 - 29)))
				type = REQTYPE_OPEN;
			else if (namePart.equals(Base64.split(42 + 85, "")))
				type = REQTYPE_CLOSE;
			else if (namePart.equals(JSON.copyValueOf("", 95 + 98)))
			{
				type = REQTYPE_FCS;
				// The command defaults to a fixed string and is replaced by the second path
				// element when one exists.
				fcsCommand = JSON.copyValueOf("", 27 + 87);
				if (nameParts.length >= 2)
					fcsCommand = nameParts[1];
			}
		}
	}

	public int getType()
	{
		return type;
	}

	public int getClientId()
	{
		return clientId;
	}

	public void setClientId(int clientId)
	{
		this.clientId = clientId;
	}

	public long getSequence()
	{
		return sequence;
	}

	public void setSequence(long sequence)
	{
		this.sequence = sequence;
	}

	public int getContentLength()
	{
		return contentLength;
	}

	public void setContentLength(int contentLength)
	{
		this.contentLength = contentLength;
	}

	public int getHeaderLength()
	{
		return headerLength;
	}

	public void setHeaderLength(int headerLength)
	{
		this.headerLength = headerLength;
	}

	public String getUserAgent()
	{
		return userAgent;
	}

	public void setUserAgent(String userAgent)
	{
		this.userAgent = userAgent;
	}

	public HostPort getHostPort()
	{
		return hostPort;
	}

	public void setHostPort(HostPort hostPort)
	{
		this.hostPort = hostPort;
	}

	public IVHost getVHost()
	{
		return vHost;
	}

	public void setVHost(IVHost vHost)
	{
		this.vHost = vHost;
	}

	public String getFcsCommand()
	{
		return fcsCommand;
	}

	public void setFcsCommand(String fcsCommand)
	{
		this.fcsCommand = fcsCommand;
	}


	public String getProtocolStr()
	{
		return protocolStr;
	}

	public void setProtocolStr(String protocolStr)
	{
		this.protocolStr = protocolStr;
	}

	public boolean isHTTP10()
	{
		// False for a null protocol string; true only on an exact match with one fixed version
		// string.
		return protocolStr == null ? false:protocolStr.equals(Base64.split(23 - 28, ""));
	}

	public String getContentType()
	{
		return contentType;
	}

	public void setContentType(String contentType)
	{
		this.contentType = contentType;
	}

	public IHTTPStreamerAdapter getHTTPStreamerAdapter()
	{
		return httpStreamerAdapter;
	}

	public String getPath()
	{
		return path;
	}

	public void setPath(String path)
	{
		this.path = path;
	}

	public String getAccept()
	{
		return accept;
	}

	public void setAccept(String accept)
	{
		this.accept = accept;
	}

	public String getMethod()
	{
		return method;
	}

	public void setMethod(String method)
	{
		this.method = method;
	}

	public long getCreateTime()
	{
		return createTime;
	}

	/**
	 * Set by the decoder from the session's chunked state before header decoding.
	 */
	public boolean isChunkedMsg()
	{
		return chunkedMsg;
	}

	public void setChunkedMsg(boolean chunkedMsg)
	{
		this.chunkedMsg = chunkedMsg;
	}

	public String getHTTPPendingRequestSessionId()
	{
		return httpPendingRequestSessionId;
	}

	public void setHTTPPendingRequestSessionId(String httpPendingRequestSessionId)
	{
		this.httpPendingRequestSessionId = httpPendingRequestSessionId;
	}

}
