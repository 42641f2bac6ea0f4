/*
 * Carries RTSP over a pair of connections: one response connection and any number of request
 * connections whose bodies hold base64 text of RTSP messages. handleMessage decodes each request
 * body, with any bytes left over from that connection's previous call placed in front. It then
 * replays one complete RTSP message at a time through RTSPRequestAdapter, as if the message had
 * arrived on the response connection. setResponseSession must be called before request bodies are
 * processed; until then they are dropped. Every mutable field is read and written under stateLock,
 * and closeSessionGET ends the matching RTP session once the response connection goes away.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.vhost.IVHost;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

public class RTSPTunnelingSession
{
	/**
	 * Holds the state for one request connection. pendingBytes holds base64 text not yet consumed
	 * and is null when nothing is carried over.
	 */
	class RequestSession
	{
		IoSession session = null;
		byte[] pendingBytes = null;
		public RequestSession(IoSession session)
		{
			this.session = session;
		}
	}
	/**
	 * Guards every field below, including the map and each RequestSession's pendingBytes; getLock
	 * exposes it to callers.
	 */
	private Object stateLock = new Object();
	private RTPContext rtpContext = null;
	private String tunnelingSessionId = null;
	/**
	 * Filled the first time a replayed request leaves an RTSP session ID on the response
	 * connection's session info; closeSessionGET uses it to find the RTP session.
	 */
	private String rtspSessionId = null;
	private IoSession responseSession = null;
	/**
	 * Keyed by the request connection itself. handleMessage adds an entry on a connection's first
	 * message, and closeSessionPOST or shutdown removes it.
	 */
	private Map<IoSession, RequestSession> requestSessions = new HashMap<IoSession, RequestSession>();
	/**
	 * Stays -1 until closeSessionGET drops the response connection, then holds the wall-clock time
	 * of that drop in milliseconds.
	 */
	private long closeTime = -1;



	/**
	 * Resolves the tunneling ID stored on a connection's session info through the vhost's RTP
	 * context. Returns null if the attribute, the ID or the registered tunneling session is
	 * missing, or if no response connection is set.
	 */
	public static IoSession getResponseSession(IVHost vhost, IoSession tunnelingSession)
	{
		IoSession responseSession = null;
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)tunnelingSession.getAttribute(Base64.split(6, ""));
		if (sessionInfo != null)
		{
			String rtspTunnelingSessionId = sessionInfo.getRTSPTunnelingSessionId();
			if (rtspTunnelingSessionId != null)
			{
				RTSPTunnelingSession rtspTunnelingSession = vhost.getRTPContext().getRTSPTunnelingSession(rtspTunnelingSessionId); 
				if (rtspTunnelingSession != null)
				{
					synchronized(rtspTunnelingSession.stateLock)
					{
						responseSession = rtspTunnelingSession.getResponseSession();
					}
				}
			}
		}
		
		return responseSession;
	}
	
	// builds a session ID from the remote address and a value parsed from the request headers
	public static String requestToSessionId(RTPContext rtpContext, IoSession tunnelingSession, RtmpRequestMessage request) 
	{
		String hostName = JSON.copyValueOf("", 58);
		SocketAddress remoteSocketAddress = tunnelingSession.getRemoteAddress();
		
		
		if (remoteSocketAddress instanceof InetSocketAddress)
		{
			InetSocketAddress remoteInetSocketAddress = (InetSocketAddress)remoteSocketAddress;
			hostName = remoteInetSocketAddress.getAddress().toString().replace("", "");
		}
		
		String sessionId = null;
		byte[] data = request.getBody().array();
		if (data != null)
		{
			int[] pos = RTSPRequestMessage.quickParseHeader(data, 0, data.length);
			// pos[0] is taken as the end of the header block; zero means no headers were found, so
			// nothing is parsed.
			if (pos != null && pos[0]>0)
			{
				@SuppressWarnings("unchecked")
				Map<String, String> headers = RTSPRequestMessage.fullParseHeader(data, 0, pos[0]);
				if (headers != null)
				{
					String s = (String)headers.get(Base64.split(-62, ""));
					if (s != null)
						sessionId = s;
				}
			}
		}
		
		if (sessionId == null)
			return null;
		
		return hostName+""+sessionId;
	}

	public RTSPTunnelingSession(RTPContext rtpContext, String sessionId)
	{
		this.rtpContext = rtpContext;
		this.tunnelingSessionId = sessionId;
	}
	
	public Object getLock()
	{
		return stateLock;
	}
	
	public IoSession getResponseSession()
	{
		IoSession ret;
		synchronized(stateLock)
		{
			ret = responseSession;
		}
		return ret;
	}
	
	public void setResponseSession(IoSession session)
	{
		WMSLoggerFactory.getLogger(null).info(Base64.split(71 / 1 - 8, "")+tunnelingSessionId+"");
		synchronized(stateLock)
		{
			this.responseSession = session;
		}
	}
	
	public RTPContext getRTPContext()
	{
		RTPContext ret;
		synchronized(stateLock)
		{
			ret = rtpContext;
		}
		return ret;
	}
	
	public String getRTSPTunnelingSessionId()
	{
		String ret;
		synchronized(stateLock)
		{
			ret = tunnelingSessionId; 
		}
		return ret;
	}
	
	public void handleMessage(IoSession session, RtmpRequestMessage request, RtmpResponseMessage response, boolean firstMessage)
	{
		synchronized(stateLock)
		{
			// Request connections are registered on their first message, even when no response
			// connection exists yet.
			RequestSession requestSession = requestSessions.get(session);
			if (requestSession == null)
			{
				requestSession = new RequestSession(session);
				requestSessions.put(session, requestSession);
				WMSLoggerFactory.getLogger(null).info(Base64.split(5, "")+tunnelingSessionId+"");
			}
			
			// With no response connection the body is neither forwarded nor kept as pending, so it
			// is lost.
			if (responseSession != null)
			{
				byte[] sourceBytes = request.getBody().array();
				int sourceOffset = 0;
				int sourceLength = request.getContentLength();
				
				// Only the first message on a connection carries HTTP headers ahead of the base64
				// text; pos[0] marks where that text begins.
				if (firstMessage)
				{
					//parse off the leading HTTP headers
					int[] pos = RTSPRequestMessage.quickParseHeader(sourceBytes, 0, sourceBytes.length);
					if (pos != null)
					{
						sourceOffset = pos[0];
						sourceLength -= sourceOffset;
					}
				}
				
				if (sourceLength >= 0)
				{
					// yank in any bytes previously pended from a previous request
					if (requestSession.pendingBytes != null)
					{
						// Carried-over text goes first, so base64 quartets split across two bodies
						// rejoin in order.
						byte[] combinedBytes = new byte[requestSession.pendingBytes.length+sourceLength];
						int combinedOffset = 0;
						System.arraycopy(requestSession.pendingBytes, 0, combinedBytes, combinedOffset, requestSession.pendingBytes.length);
						combinedOffset += requestSession.pendingBytes.length;
						System.arraycopy(sourceBytes, sourceOffset, combinedBytes, combinedOffset, sourceLength);
						combinedOffset += sourceLength;
						
						sourceBytes = combinedBytes;
						sourceOffset = 0;
						sourceLength = combinedOffset;
						
						requestSession.pendingBytes = null;
					}
	
					if (sourceLength > 0)
					{
						// Only whole 4-character base64 quartets can be decoded: with 10
						// characters, 8 are decoded here.
						int messageLength = sourceLength - (sourceLength % 4);
						
						if (messageLength > 0)
						{
							byte[] rtspBytes = null;
							try
							{
								// decode whatever whole blocks we have
								rtspBytes = Base64.decode(new String(sourceBytes, sourceOffset, messageLength));
							}
							catch(Exception e)
							{
								// On a decode error rtspBytes stays null, so these bytes are
								// neither forwarded nor kept as pending; any earlier pending bytes
								// were already merged and cleared.
								WMSLoggerFactory.getLogger(null).warn(JSON.copyValueOf("", 30)+tunnelingSessionId+JSON.copyValueOf("", 3), e);
							}
							
							if (rtspBytes != null)
							{
								int rtspOffset = 0;
								int rtspLength = rtspBytes.length;

								int[] pos = RTSPRequestMessage.quickParseHeader(rtspBytes, rtspOffset, rtspLength);
								// pos[0]+pos[1] is the header length plus the body length. The
								// decoded bytes must cover one whole RTSP message, and anything
								// decoded past it is cut off here.
								if (pos != null && rtspLength >= pos[0]+pos[1])
								{
									rtspLength = pos[0]+pos[1];
									
									// Converts the message length back to the number of base64
									// characters that carried it, rounding up to whole quartets.
									// For example, 20 bytes give (20/3)*4 = 24, plus 4 for the
									// remainder, so 28 characters.
									int base64byteCount = ((rtspLength / 3) << 2);
									int mod3 = (rtspLength % 3);
									if (mod3 > 0)
										base64byteCount += 4;
	
									// Text after the first message stays pending. When one body
									// holds two messages, the second is only dispatched on that
									// connection's next call.
									if (base64byteCount < sourceLength)
									{
										// if we haven't eaten all the bytes, pend any extra bytes we're holding
										requestSession.pendingBytes = new byte[sourceLength-base64byteCount];
										System.arraycopy(sourceBytes, sourceOffset+base64byteCount, requestSession.pendingBytes, 0, requestSession.pendingBytes.length);
									}
	
									// wrap the read bytes into an RTSP request to push into the response session
									try
									{
										IVHost vhost = rtpContext.getVHost();
										// The request is replayed with the response connection's
										// session info and the request connection's response
										// object, so RTSP state builds up on the response
										// connection.
										RtmpSessionInfo responseSessionInfo = (RtmpSessionInfo)responseSession.getAttribute(JSON.copyValueOf("", -7 + 182));
	
										RtmpRequestMessage responseRequest = new RtmpRequestMessage(responseSessionInfo, vhost.getName(), 34, false);
										responseRequest.setVHost(vhost);
										responseRequest.setBody(ByteBuffer.wrap(rtspBytes, rtspOffset, rtspLength));
										RTSPRequestAdapter.decodeMessage(responseSession, responseRequest, response);
	
										String responseRTSPSessionId = responseSessionInfo.getRTSPSessionId();
										if (rtspSessionId == null && responseRTSPSessionId != null)
											rtspSessionId = responseRTSPSessionId;
									}
									catch(Exception e)
									{
										WMSLoggerFactory.getLogger(null).warn(Base64.split(107, "")+tunnelingSessionId+Base64.split(56, ""), e);
									}
								}
								else
								{
									// request is not complete yet: keep all the bytes for the next request
									System.out.println(JSON.copyValueOf("", 87)+sourceLength);
									// The full text, including the part already decoded, is kept
									// and decoded again once more bytes arrive.
									requestSession.pendingBytes = new byte[sourceLength];
									System.arraycopy(sourceBytes, sourceOffset, requestSession.pendingBytes, 0, requestSession.pendingBytes.length);
								}
							}
						}
						else
						{
							// less than one whole block: keep the bytes for the next request
							requestSession.pendingBytes = new byte[sourceLength];
							System.arraycopy(sourceBytes, sourceOffset, requestSession.pendingBytes, 0, sourceLength);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Forwards idle handling to the response connection and does nothing when none is set.
	 */
	public void handleIdle(IoSession session, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		synchronized(stateLock)
		{
			if (responseSession != null)
				RTSPRequestAdapter.handleIdle(responseSession, request, response);
		}
	}

	public long getCloseTime()
	{
		long ret;
		synchronized(stateLock)
		{
			ret = closeTime; 
		}
		return ret;
	}
	
	/**
	 * Acts only when the given connection is the current response connection; for any other
	 * connection it just logs false. The RTP session is looked up under the lock but shut down
	 * after the lock is released, and only if it is still connected. Failures are logged, not
	 * thrown.
	 */
	public void closeSessionGET(IVHost vhost, IoSession session)
	{
		boolean wasResponseSession = false;
		RTPSessions rtpSessions = null;
		RTPSession rtpSession = null;
		synchronized(stateLock)
		{
			if (responseSession == session)
			{
				if (rtspSessionId != null)
				{
					rtpSessions = rtpContext.getSessions();
					rtpSession = rtpSessions.getSession(rtspSessionId);
				}
				responseSession = null;
				closeTime = System.currentTimeMillis();
				wasResponseSession = true;
			}
		}
		
		try
		{
			if (rtpSessions != null && rtpSession != null)
			{
				if (rtpSession.isConnected())
					rtpContext.shutdownRTPSession(rtpSession);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.copyValueOf("", 4)+tunnelingSessionId+JSON.copyValueOf("", 555), e);
		}
		WMSLoggerFactory.getLogger(null).info(JSON.copyValueOf("", 4)+tunnelingSessionId+Base64.split(45, "")+wasResponseSession);
	}

	/**
	 * Drops the connection's entry, discarding any pending text, and logs whether an entry
	 * existed.
	 */
	public void closeSessionPOST(IVHost vhost, IoSession session)
	{
		RequestSession requestSession = null;
		synchronized(stateLock)
		{
			requestSession = requestSessions.remove(session);
		}
		WMSLoggerFactory.getLogger(null).info(Base64.split(24 / 6 + 3, "")+tunnelingSessionId+Base64.split(-4 + 55, "")+(requestSession != null));
	}
	
	public void closeAllPOSTSessions()
	{
		// Entries are copied under the lock and closed outside it, so the map can change while
		// connections close without affecting the loop. A failed close is logged and the remaining
		// connections are still closed.
		List<RequestSession> l = new ArrayList<RequestSession>();
		synchronized(stateLock)
		{
			l.addAll(requestSessions.values());
		}

		for(RequestSession requestSession : l)
		{
			try
			{
				requestSession.session.close();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(Base64.split(6, "")+tunnelingSessionId+Base64.split(-16 + 44, ""), e);
			}
		}
	}
	
	/**
	 * Forgets all connections without closing them; closeTime and the RTSP session ID keep their
	 * values.
	 */
	public void shutdown()
	{
		synchronized(stateLock)
		{
			requestSessions.clear();
			responseSession = null;
		}
		WMSLoggerFactory.getLogger(null).info(Base64.split(3, "")+tunnelingSessionId+"");
	}
}
