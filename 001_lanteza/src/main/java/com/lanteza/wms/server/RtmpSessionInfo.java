/*
 * Keeps one connection's state between the calls that the decoder and handlers make; no method
 * here synchronizes, so the caller orders access, as the comment on the handler count says. The
 * header fields are filled while a request is decoded and cleared by resetHeader for the next
 * request, except that chunked-body state carries over until setChunkedMsgDone marks it finished.
 * The RTSP part keeps leftover input, RTP handlers by interleave channel and at most one pending
 * request; the HTTP streaming part keeps an insertion-ordered set of sessions that addHTTPSession
 * can cap.
 */
package com.lanteza.wms.server;

import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.rtp.model.IRTPMessageHandler;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * State of one connection (IoSession attribute): the protocol the decoder found, the header of the
 * request being read, the queue of messages waiting for the handler, and what the RTSP, SIP and HTTP
 * streaming adapters keep between the requests of the connection.
 */
public class RtmpSessionInfo
{
	private boolean secure = false;
	/**
	 * 0 until setProtocol stores a value; this class attaches no meaning to the number.
	 */
	private int protocol = 0;
	private String protocolStr = null;

	private IServer server = null;
	private HostPort hostPort = null;
	private IVHost vHost = null;
	private String ipAddress = null;
	private String localIpAddress = null;

	/**
	 * open and closed are separate flags, both false at the start, so a session not yet opened
	 * counts as neither open nor closed.
	 */
	private boolean open = false;
	private boolean closed = false;
	private boolean idleRunning = false;
	private boolean didNotifySessionOpen = false;
	/**
	 * -1 until a client id is set.
	 */
	private int clientId = -1;

	/**
	 * Nothing bounds this count: it gets back to 0 only when each incInHandler is matched by one
	 * decInHandler.
	 */
	private int inHandler = 0;
	/**
	 * First in, first out: addMessageQueue appends and getFirstMessageQueue takes from the front.
	 */
	private LinkedList<Object> messageQueue = new LinkedList<Object>();

	// header of the HTTP request being decoded
	private boolean gotHeader = false;
	private int headerLength = 0;
	private int contentLength = 0;
	private String path = "";
	private String userAgent = null;
	private String contentType = "";
	private String accept = "";
	private String method = "";
	private RtmpChunkedInfo chunkedInfo = null;
	private boolean chunkedMsgDone = false;
	private IHTTPStreamerAdapter httpStreamerAdapter = null;

	// RTSP and SIP
	private List<RtmpLeftover> leftovers = new ArrayList<RtmpLeftover>();
	/**
	 * One handler per interleave channel; adding a second handler for the same channel replaces
	 * the first.
	 */
	private Map<Integer, IRTPMessageHandler> rtpInterleaveHandlers = new HashMap<Integer, IRTPMessageHandler>();
	private String rtspSessionId = null;
	private String rtspTunnelingSessionId = null;
	/**
	 * Used until setRTSPRequestTimeout changes it.
	 */
	private int rtspRequestTimeout = 8000;
	/**
	 * Holds a single request: setting another one replaces the first.
	 */
	private RtmpRequestMessage pendingRequest = null;

	// HTTP streaming
	private Set<IHTTPStreamerSession> httpSessions = new LinkedHashSet<IHTTPStreamerSession>();
	private boolean closeOnIdle = false;
	/**
	 * -1 in both fields means no value has been set yet.
	 */
	private long lastBytesToWriteBytes = -1;
	private long lastBytesToWriteTimecode = -1;

	public RtmpSessionInfo(boolean secure, String protocolStr)
	{
		this.secure = secure;
		this.protocolStr = protocolStr;
	}

	public boolean isSSL()
	{
		return secure;
	}

	public int getProtocol()
	{
		return protocol;
	}

	public void setProtocol(int protocol)
	{
		this.protocol = protocol;
	}

	public String getProtocolStr()
	{
		return protocolStr;
	}

	public void setProtocolStr(String protocolStr)
	{
		this.protocolStr = protocolStr;
	}

	public IServer getServer()
	{
		return server;
	}

	public void setServer(IServer server)
	{
		this.server = server;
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

	public String getIpAddress()
	{
		return ipAddress;
	}

	public void setIpAddress(String ipAddress)
	{
		this.ipAddress = ipAddress;
	}

	public void setLocalIpAddress(String localIpAddress)
	{
		this.localIpAddress = localIpAddress;
	}

	public boolean isOpen()
	{
		return open;
	}

	public void setOpen(boolean open)
	{
		this.open = open;
	}

	public boolean isClosed()
	{
		return closed;
	}

	public void setClosed(boolean closed)
	{
		this.closed = closed;
	}

	public boolean isIdleRunning()
	{
		return idleRunning;
	}

	public void setIdleRunning(boolean idleRunning)
	{
		this.idleRunning = idleRunning;
	}

	public boolean isDidNotifySessionOpen()
	{
		return didNotifySessionOpen;
	}

	public void setDidNotifySessionOpen(boolean didNotifySessionOpen)
	{
		this.didNotifySessionOpen = didNotifySessionOpen;
	}

	public int getClientId()
	{
		return clientId;
	}

	public void setClientId(int clientId)
	{
		this.clientId = clientId;
	}

	// the handlers count the calls that work on this session and queue what comes meanwhile (under the session's lock)
	public int getInHandler()
	{
		return inHandler;
	}

	public void incInHandler()
	{
		inHandler++;
	}

	public void decInHandler()
	{
		inHandler--;
	}

	// a null message stands for an idle event
	public void addMessageQueue(Object message)
	{
		messageQueue.add(message);
	}

	public boolean isMessageQueueEmpty()
	{
		return messageQueue.isEmpty();
	}

	public Object getFirstMessageQueue()
	{
		// Gives null both when the queue is empty and when the front entry is a queued idle event,
		// so check isMessageQueueEmpty first to tell the two apart.
		return messageQueue.isEmpty() ? null : messageQueue.removeFirst();
	}

	public boolean gotHeader()
	{
		return gotHeader;
	}

	public int getHeaderLength()
	{
		return headerLength;
	}

	public void setHeaderLength(int headerLength)
	{
		this.headerLength = headerLength;
		// Setting the length is what marks the header as read; gotHeader stays false while the
		// other header fields are filled.
		this.gotHeader = true;
	}

	public int getContentLength()
	{
		return contentLength;
	}

	public void setContentLength(int contentLength)
	{
		this.contentLength = contentLength;
	}

	// bytes of the whole request: its header and its body
	public int getReqSize()
	{
		// For example, a 180-byte header with a Content-Length of 1024 gives 1204.
		return headerLength + contentLength;
	}

	// ready for the next request; a chunked body that is not done yet goes on in the next messages
	public void resetHeader()
	{
		gotHeader = false;
		headerLength = 0;
		contentLength = 0;
		// Chunked state outlives the reset only while the body is unfinished; once
		// setChunkedMsgDone(true) has run, this reset drops it and inChunkedMessage turns false.
		if (chunkedMsgDone)
		{
			chunkedInfo = null;
			chunkedMsgDone = false;
		}
	}

	public String getPath()
	{
		return path;
	}

	public void setPath(String path)
	{
		this.path = path;
	}

	public String getUserAgent()
	{
		return userAgent;
	}

	public void setUserAgent(String userAgent)
	{
		this.userAgent = userAgent;
	}

	public String getContentType()
	{
		return contentType;
	}

	public void setContentType(String contentType)
	{
		this.contentType = contentType;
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

	public boolean inChunkedMessage()
	{
		return chunkedInfo != null;
	}

	public RtmpChunkedInfo getChunkedInfo()
	{
		return chunkedInfo;
	}

	public void setChunkedInfo(RtmpChunkedInfo chunkedInfo)
	{
		this.chunkedInfo = chunkedInfo;
		// A new chunked body always starts not done, so a done flag left from the previous body
		// cannot make the next reset drop it.
		this.chunkedMsgDone = false;
	}

	public void setChunkedMsgDone(boolean chunkedMsgDone)
	{
		this.chunkedMsgDone = chunkedMsgDone;
	}

	public IHTTPStreamerAdapter getHTTPStreamerAdapter()
	{
		return httpStreamerAdapter;
	}

	public void setHTTPStreamerAdapter(IHTTPStreamerAdapter httpStreamerAdapter)
	{
		this.httpStreamerAdapter = httpStreamerAdapter;
	}

	public boolean isLeftover()
	{
		return !leftovers.isEmpty();
	}

	public List<RtmpLeftover> getLeftovers()
	{
		// Hands out the list itself, so what a caller adds or removes changes this session's
		// leftovers.
		return leftovers;
	}

	public void addLeftover(RtmpLeftover leftover)
	{
		leftovers.add(leftover);
	}

	public void clearLeftover()
	{
		leftovers.clear();
	}

	public void addRTPInterleaveHandler(int channel, IRTPMessageHandler handler)
	{
		rtpInterleaveHandlers.put(Integer.valueOf(channel), handler);
	}

	public IRTPMessageHandler getRTPInterleaveHandler(int channel)
	{
		return rtpInterleaveHandlers.get(Integer.valueOf(channel));
	}

	public void clearRTPInterleaveHandler()
	{
		rtpInterleaveHandlers.clear();
	}

	public String getRTSPSessionId()
	{
		return rtspSessionId;
	}

	public void setRTSPSessionId(String rtspSessionId)
	{
		this.rtspSessionId = rtspSessionId;
	}

	public String getRTSPTunnelingSessionId()
	{
		return rtspTunnelingSessionId;
	}

	public void setRTSPTunnelingSessionId(String rtspTunnelingSessionId)
	{
		this.rtspTunnelingSessionId = rtspTunnelingSessionId;
	}

	public int getRTSPRequestTimeout()
	{
		return rtspRequestTimeout;
	}

	public void setRTSPRequestTimeout(int rtspRequestTimeout)
	{
		this.rtspRequestTimeout = rtspRequestTimeout;
	}

	// a request that could not be answered yet, tried again on the next idle or request of the session
	public void setPendingRequest(RtmpRequestMessage pendingRequest)
	{
		this.pendingRequest = pendingRequest;
	}

	public boolean isPendingRequest()
	{
		return pendingRequest != null;
	}

	public RtmpRequestMessage getAndClearPendingRequest()
	{
		// Read and clear together, so a pending request is handed out once; the next call gives
		// null.
		RtmpRequestMessage ret = pendingRequest;
		pendingRequest = null;
		return ret;
	}

	/**
	 * Adds an HTTP streaming session served over this connection; with maxSessions above 0, the
	 * sessions that have gone longest without a request are let go so that no more than maxSessions stay.
	 */
	public void addHTTPSession(IHTTPStreamerSession httpSession, int maxSessions)
	{
		// add gives false for a session already in the set, so adding it again evicts nothing;
		// maxSessions of 0 or less means no cap.
		if (!httpSessions.add(httpSession) || maxSessions <= 0)
			return;

		// Each pass drops the session with the smallest getLastRequest, never the one just added.
		// Example with maxSessions 2: A (last request 100) and B (50) are present and C is added,
		// so the size is 3; B is older than A and goes, leaving 2 and ending the loop.
		while (httpSessions.size() > maxSessions)
		{
			IHTTPStreamerSession oldest = null;
			for (Iterator<IHTTPStreamerSession> i = httpSessions.iterator(); i.hasNext();)
			{
				IHTTPStreamerSession s = i.next();
				// The strict less-than keeps, among sessions with equal last-request values, the
				// first one met in insertion order.
				if (s != httpSession && (oldest == null || s.getLastRequest() < oldest.getLastRequest()))
					oldest = s;
			}
			if (oldest == null)
				break;
			httpSessions.remove(oldest);
		}
	}

	public Set<IHTTPStreamerSession> getHTTPSession()
	{
		// Hands out the set itself, not a copy.
		return httpSessions;
	}

	public boolean isCloseOnIdle()
	{
		return closeOnIdle;
	}

	public void setCloseOnIdle(boolean closeOnIdle)
	{
		this.closeOnIdle = closeOnIdle;
	}

	public long getLastBytesToWriteBytes()
	{
		return lastBytesToWriteBytes;
	}

	public void setLastBytesToWriteBytes(long lastBytesToWriteBytes)
	{
		this.lastBytesToWriteBytes = lastBytesToWriteBytes;
	}

	public long getLastBytesToWriteTimecode()
	{
		return lastBytesToWriteTimecode;
	}

	public void setLastBytesToWriteTimecode(long lastBytesToWriteTimecode)
	{
		this.lastBytesToWriteTimecode = lastBytesToWriteTimecode;
	}
}
