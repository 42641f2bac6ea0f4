/*
 * Routes SIP traffic arriving on a MINA IoSession into the RTP sessions of a virtual host.
 * service() first retries any deferred request kept on the connection's RtmpSessionInfo, then
 * dispatches by message type: type 2 bodies go to decodeMessage and type 3 goes to handleIdle.
 * decodeMessage splits the byte stream into '$'-framed interleaved packets and SIP requests, and
 * handleMessage finds or creates the RTPSession through getSession, authenticates, and calls
 * SIPCore by method number. Bytes that cannot be parsed yet, and requests that ask to be deferred,
 * are parked on the shared RtmpSessionInfo and picked up on the next call. Creating a session runs
 * connection validation and key checks that end the process on a mismatch.
 */
package com.lanteza.wms.sip;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationFactory;
import com.lanteza.wms.authentication.IAuthenticate;
import com.lanteza.wms.authentication.IAuthenticateRTSP;
import com.lanteza.wms.authentication.IAuthenticateSIP;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.rtp.model.IRTPMessageHandler;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtsp.RTSPTunnelingSession;
import com.lanteza.wms.server.RtmpLeftover;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostWorkerThread;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.math.BigInteger;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;

import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.IoSessionWriteTracker;

public class SIPRequestAdapter {
	
	/**
	 * Looks up an existing RTPSession by the RTSP session id stored on the connection's session
	 * info and never creates one. It returns null when the vhost, RTP context, session pool,
	 * session info or id is missing, or when no session has that id.
	 */
	public static RTPSession getSessionNoCreate(RtmpRequestMessage requestMessage) {
		RTPSession retVal = null;
		
		IVHost vhost = requestMessage.getVHost();
		if (vhost != null) {
			RTPContext rtpContext = vhost.getRTPContext();
			if (rtpContext != null) {
				RTPSessions rtpSessions = rtpContext.getSessions();
				if (rtpSessions != null) {
					String sessionId = null;

					if (sessionId == null) {
						RtmpSessionInfo sessionInfo = requestMessage.getSessionInfo();
						if (sessionInfo != null) {
							sessionId = sessionInfo.getRTSPSessionId();
						}
					}

					if (sessionId != null) {
						retVal = rtpSessions.getSession(sessionId);
					}
				}
			}
		}

		return retVal;
	}
	
	/**
	 * Resolves the RTPSession for one SIP request. The id comes from the request itself, or else
	 * from a header. When the id maps to no live session and dummy is true, a new session is built
	 * for the application instance named in the request URL. handleMessage passes dummy as false
	 * only for method 4, so that method never creates a session. A null result means no session
	 * was found or created.
	 */
	public static RTPSession getSession(IoSession ioSession, SIPRequestMessage sipMessage, boolean dummy) {
		RTPSession session = null;
		
		RtmpSessionInfo sessionInfo = sipMessage.getWMSSessionInfo();
		IVHost vhost = sipMessage.getVHost();
		RTPSessions sessions = vhost.getRTPContext().getSessions();
		
		String sessionId = null;
		boolean validSession = true;
		
		// get session id from the request
		if (sessionId == null) {
			// An id taken from the request clears validSession, so that id is not written back
			// onto the request at the end.
			sessionId = sipMessage.getSessionId();
			if (sessionId != null)
				validSession=false;
		}

		if (sessionId == null) {
			sessionId = sipMessage.getHeader(JSON.copyValueOf("", 87 + 105));
		}

		// check if session is still valid
		if (sessionId != null) {
			// An id that no longer maps to a session is dropped, so that a new session can be
			// created below.
			session = sessions.getSession(sessionId);
			if (session == null) {
				sessionId = null;
			}
		}

		if (sessionId == null && dummy)
		{
			// parse the url parameters
			SIPUrl url = getSIPUrl(sipMessage, false);
		
			// get app and app instance names
			String appName = url.getAppName();
			String appInstanceName = url.getAppInstanceName();
		
			IAuthenticateSIP authenticatePublishHandler = null;
			IAuthenticateSIP authenticatePlayHandler = null;
		
			// get the app instance
			IApplicationInstance appInstance = null;
			IApplication application = null;
			WMSReadWriteLock lock = vhost.getApplicationLock();
			// The vhost application lock is held in write mode for the lookup and is released in
			// finally, so an exception from getApplication cannot leave it locked.
			lock.writeLock().lock();
			try {
				application = vhost.getApplication(appName);
				if (application != null) {
					appInstance = application.getAppInstance(appInstanceName);
				}
				else {
					// An unknown application only logs a warning; appInstance stays null, so no
					// session is created and null is returned.
					WMSLoggerFactory.getLogger(SIPRequestAdapter.class).warn(Base64.split(43 * 39,"")+appName+Base64.split(87 + 6,""));
				}
			}
			catch (Exception e) {
				WMSLoggerFactory.getLogger(SIPRequestAdapter.class).error(JSON.copyValueOf("", 27 * 37), e);
			}
			finally {
				lock.writeLock().unlock();				
			}
			
			// set session properties from app properties
			if (appInstance != null) {
				// The request timeout comes from the application's RTP properties, with the
				// connection's current value as the default; service() later compares deferred
				// requests against it.
				sessionInfo.setRTSPRequestTimeout(appInstance.getRTPProperties().getPropertyInt(Base64.split(421 / 81,""), sessionInfo.getRTSPRequestTimeout()));
				
				// choose a specific authentication method - to allow different auth for publish and play
				String authenticationPublishType = appInstance.getRTPPublishAuthenticationMethod();
				String authenticationPlayType = appInstance.getRTPPlayAuthenticationMethod();
				// Handlers are set only when both methods are configured. When both names match,
				// one instance serves both roles and is cast without a type check. When they
				// differ, each instance is kept only if it implements IAuthenticateSIP, so a
				// non-SIP authenticator leaves that role null, and handleMessage then answers 403.
				if (authenticationPublishType != null && authenticationPlayType != null) {
					IAuthenticate authenticate = null;
					if (authenticationPublishType.equals(authenticationPlayType)) {
						authenticate = AuthenticationFactory.createInstance(appInstance, authenticationPublishType);
						if (authenticate != null) {
							authenticatePlayHandler = (IAuthenticateSIP)authenticate;
							authenticatePublishHandler = (IAuthenticateSIP)authenticate;
						}
					}
					else {
						authenticate = AuthenticationFactory.createInstance(appInstance, authenticationPublishType);
						if (authenticate != null && authenticate instanceof IAuthenticateSIP) {
							authenticatePublishHandler = (IAuthenticateSIP)authenticate;
						}
	
						authenticate = AuthenticationFactory.createInstance(appInstance, authenticationPlayType);
						if (authenticate != null && authenticate instanceof IAuthenticateSIP) {
							authenticatePlayHandler = (IAuthenticateSIP)authenticate;
						}
					}
				}			
			}
		
			// create the new session
			if (appInstance != null) {
				// The id comes from the session pool and is written back to the request near the
				// end of this method.
				sessionId = sessions.getNextSessionId();
				session = new RTPSession(sessionId);
				session.setDebugRTSPSession(appInstance.getRTPProperties().getPropertyBoolean(JSON.copyValueOf("", 23 * 59), session.isDebugRTSPSession()));
				session.setRTSPTunnelingSessionId(sessionInfo.getRTSPTunnelingSessionId());
				session.setAppInstance(appInstance);
			
				// connection validation
				byte acceptKey[] = validateConnection(appInstance, session);
				if (acceptKey == null) {
					session.setSessionValid(false);
					byte rejectKey[] = buildRejectKey(appInstance, session, 0);
				
					session.setConnected(false);
					verifyKeyWithTrace(rejectKey);
				}
				else {
					verifyKey(acceptKey);
					byte rejectKey[] = buildAcceptKey(appInstance, session);
				
					session.setConnected(true);
					verifyKeyWithTrace(rejectKey);
				}

				// build the session
				String referrer = sipMessage.getHeader(JSON.copyValueOf("", 11 * 5));
				if (referrer == null) {
					referrer = sipMessage.getHeader(Base64.split(-1 - -55,""));
				}

				session.setReferrer(referrer);
			
				String uriStr = null;
				String queryStr = null;
				String serverIp = null;
				// The port stays 554 unless a parsed URI supplies a positive port.
				int serverPort = 554;
				String hTagStr = sipMessage.getHeader(JSON.copyValueOf("", 644 / 160));
				uriStr = hTagStr;
				if (uriStr != null) {
					int idx = uriStr.indexOf("");
					if (idx >= 0) {
						uriStr = uriStr.substring(0, idx);
					}
				}

				URI uri = null;
				// A URI parse is tried only when the header contains a marker string. A parse
				// failure sets uri to null, so the plain string path below is used instead.
				if (hTagStr != null && hTagStr.indexOf(JSON.copyValueOf("", 59 + 21)) >= 0) {
					try {
						uri = new URI(hTagStr);
					}
					catch (Exception e) {
						uri = null;
					}
				}
		
				// Host, port and query from the URI override the defaults only when each one is
				// present. For example, a URI with no port leaves serverPort at 554.
				if (uri != null) {
					if (uri.getHost() != null)
						serverIp = uri.getHost();
					if (uri.getPort() > 0)
						serverPort = uri.getPort();
					if (uri.getQuery() != null)
						queryStr = uri.getQuery();
				}
				else if (hTagStr != null) {
					int queryIndex = hTagStr.indexOf("");
					if (queryIndex >= 0) {
						queryStr = hTagStr.substring(queryIndex+1);
					}
				}

				session.setUri(uriStr);
				session.setServerIp(serverIp);
				session.setServerPort(serverPort);
				session.setQueryStr(queryStr);
				session.setUserAgent(sipMessage.getHeader(Base64.split(107 - 8,"")));
				session.setCookieStr(sipMessage.getHeader(JSON.copyValueOf("", -52 - 55)));

				// The handlers are stored through the RTSP interface; getAuthenticateHandler casts
				// them back to IAuthenticateSIP when a request arrives.
				session.setAuthenticatePublishHandler((IAuthenticateRTSP)authenticatePublishHandler);
				session.setAuthenticatePlayHandler((IAuthenticateRTSP)authenticatePlayHandler);

				if (appInstance == null) {
					session.setSessionValid(false);
				}
			
				session.setIp(sipMessage.getIp());
			
				// The session's write listener is attached to this IoSession before the session is
				// added to the pool and creation listeners are notified.
				IoSessionWriteTracker.addWriteListener(ioSession, session.getRTPWriteListener());
				sessions.addSession(session);
				sessions.notifySessionCreate(appInstance, session);
			}
		}
		
		// The id is copied onto the request only when it did not come from the request's own
		// session id.
		if (sessionId != null && validSession) {
			sipMessage.setSessionId(sessionId);
		} 		
		// Every non-null session returned, whether found or newly created, is touched.
		if (session != null) {
			session.touch();
		}
		
		return session;
	}
	
	/**
	 * Decodes with the charset named by the lookup. On failure it logs the input and returns it
	 * unchanged.
	 */
	public static String urlDecode(String s)
	{
		String encoded = s;
		try {
			s = URLDecoder.decode(s, JSON.copyValueOf("", 7 * 25));				
		} catch(Exception e) {
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(Base64.split(47 * 35,"")+encoded+JSON.copyValueOf("", 72 - 56), e);
		}
		return s;
	}

	/**
	 * URL-encodes the string, then applies two pairs of string replacements to the encoded text.
	 * If encoding throws, the original string is returned.
	 */
	public static String urlEncode(String s) {
		String encoded = s;
		try {
			s = URLEncoder.encode(s, JSON.copyValueOf("", 793 / 131));
			s = s.replace(Base64.split(63 + 87,""),"").replace(JSON.copyValueOf("", 43 + 126),"");
			s = s.replace(JSON.copyValueOf("", 488 / 94),"").replace(Base64.split(-25 - 62,""),"");
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(JSON.copyValueOf("", 672 / 101)+encoded+JSON.copyValueOf("", 35 * 31), e);
		}
		return s;
	}
	
	/**
	 * Builds a SIPUrl from the request's URL header, passing the decode flag through. It returns
	 * null, after logging a warning, when the header is absent or when the SIPUrl constructor
	 * throws.
	 */
	public static SIPUrl getSIPUrl(SIPRequestMessage sipRequest, boolean decode)
	{
		SIPUrl sipUrl = null;
				
		try {
			String reqUrlStr = sipRequest.getHeader(Base64.split(9 * 53,""));
						
			if (reqUrlStr == null) {
				WMSLoggerFactory.getLogger(SIPResponseMessage.class).warn(JSON.copyValueOf("", 89 - 10));
			}
			else {
				sipUrl = new SIPUrl(reqUrlStr, decode);
			}

		} catch (Exception e) {
			WMSLoggerFactory.getLogger(SIPCore.class).warn(Base64.split(41 * 45,""), e);
		}		
		return sipUrl;
	}
		
	/**
	 * Entry point for each message on the connection. A pending request is replayed before
	 * anything else, so its bytes are processed ahead of anything that arrived after it.
	 */
	public static void service(IoSession ioSession, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage)
	{
		boolean handled = false;
		RtmpSessionInfo sessionInfo = requestMessage.getSessionInfo();
		int requestTimeout = sessionInfo.getRTSPRequestTimeout();
		
		RtmpRequestMessage pendingMsg = sessionInfo.getAndClearPendingRequest();
		if (pendingMsg != null) {
			long requestDuration = (System.currentTimeMillis() - pendingMsg.getCreateTime());
			// lastDefer becomes true once the pending request has waited longer than the session's
			// request timeout. For example, a timeout of 30000 ms and a request created 31000 ms
			// ago give lastDefer true.
			boolean lastDefer = (requestDuration > requestTimeout);
			byte[] body = pendingMsg.getBody().array();
			int bodyOffset = pendingMsg.getBody().arrayOffset();
			int bufferSize = pendingMsg.getBody().limit();
			
			// handleMessage returns true when the request defers again, so handled here means the
			// request is still pending.
			handled = handleMessage(ioSession, pendingMsg, responseMessage, true, lastDefer, body, bodyOffset, bufferSize);

			// While the request stays pending, a new type 2 body is not decoded. It is appended to
			// any existing leftover instead, for example 10 leftover bytes plus a 50-byte body
			// give one 60-byte leftover. decodeMessage later prepends that leftover, so byte order
			// is kept.
			if (handled && requestMessage.getType() == 2) {
				byte pData[] = null;
				int pDataOffset = 0;
				int pOffset = 0;
				
				if (sessionInfo.isLeftover()) {
					RtmpLeftover lo = (RtmpLeftover)sessionInfo.getLeftovers().get(0);
					pData = lo.buffer;
					pDataOffset = lo.offset;
					pOffset = lo.len;
					sessionInfo.clearLeftover();
				}

				byte buffer[] = requestMessage.getBody().array();
				int bufferLen = requestMessage.getBody().limit();
				
				byte tmpData[] = new byte[pOffset + bufferLen];
				if (pData != null) {
					System.arraycopy(pData, pDataOffset, tmpData, 0, pOffset);
				}
				System.arraycopy(buffer, 0, tmpData, pOffset, bufferLen);

				// keep the combined data as leftover while the request stays pending
				RtmpLeftover lo = new RtmpLeftover();
				lo.buffer = tmpData;
				lo.offset = 0;
				lo.len = tmpData.length;
				sessionInfo.addLeftover(lo);					
			}
		}

		// Normal dispatch runs when there was no pending request or the pending one finished
		// without deferring.
		if (!handled)
		{
			requestMessage.getProtocol();
			int mtype = requestMessage.getType();
			
			switch (mtype) {
			case 2:
				decodeMessage(ioSession, requestMessage, responseMessage);
				break;
				
			case 3:
				handleIdle(ioSession, requestMessage, responseMessage);
				break;

			default:
				break;
			}
		}		
	}

	/**
	 * Parses as many complete units as the buffered bytes allow. Any leftover from an earlier call
	 * is placed in front of the new body, so messages split across reads join up.
	 */
	public static void decodeMessage(IoSession ioSession, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage)
	{
		RtmpSessionInfo sessionInfo = requestMessage.getSessionInfo();
		byte buffer[] = requestMessage.getBody().array();
		int bufferLen = requestMessage.getBody().limit();
		int offset = 0;
		
		if (sessionInfo.isLeftover()) {
			RtmpLeftover lo = (RtmpLeftover)sessionInfo.getLeftovers().get(0);
			sessionInfo.clearLeftover();
			
			byte tmpData[] = new byte[bufferLen+lo.len];
			System.arraycopy(lo.buffer, lo.offset, tmpData, 0, lo.len);
			System.arraycopy(buffer, 0, tmpData, lo.len, bufferLen);
			buffer = tmpData;
			bufferLen = buffer.length;
		}
		
		do {
			// An interleaved frame has a 4-byte header: '$', a channel byte, and a big-endian
			// 16-bit payload length. For example, the header bytes 24 00 01 00 mean channel 0 and
			// a 256-byte payload, so the frame spans 260 bytes.
			if (buffer[offset] == '$') {
				if (bufferLen-offset<4)
					break;

				int len = ((buffer[offset + 2] & 0xff) << 8) + (buffer[offset + 3] & 0xff);
				// A truncated header or payload stops parsing; the remaining bytes become the
				// leftover below.
				if (bufferLen-offset<len+4)	// interleaved data not fully read yet
					break;

				int channel = buffer[offset + 1] & 0xff;
			
				// A frame on a channel with no registered handler is skipped, but offset still
				// advances past it.
				IRTPMessageHandler messageHandler = sessionInfo.getRTPInterleaveHandler(channel);
				if (messageHandler != null) {
					messageHandler.handleMessage(null, buffer, offset+4, len);
				}
				
				offset += (len + 4);
			}
			else {
				// the two returned values add up to the full message length
				int offsets[] = SIPRequestMessage.quickParseHeader(buffer, offset, bufferLen-offset);
				// null means the header is incomplete. Parsing also stops if the header is
				// complete but the body has not fully arrived yet.
				if (offsets==null)
					break;
				if (bufferLen-offset < offsets[0] + offsets[1])
					break;

				boolean deferred = handleMessage(ioSession, requestMessage, responseMessage, false, false, buffer, offset, offsets[0] + offsets[1]);
				
				offset += (offsets[0] + offsets[1]);	// skip past this message
				
				// After a deferred request, parsing stops, so later bytes wait as leftover until
				// the pending request resolves.
				if (deferred) {
					break;
				}
			}
		} while(offset<bufferLen);

		// copy the left over buffer
		if (offset < bufferLen) {
			bufferLen = bufferLen-offset; 
			byte pLoData[] = new byte[bufferLen];
			System.arraycopy(buffer, offset, pLoData, 0, bufferLen);
			RtmpLeftover lo = new RtmpLeftover();
			lo.buffer = pLoData;
			lo.offset = 0;
			lo.len = pLoData.length;
			
			sessionInfo.addLeftover(lo);
		}
	}
	
	/**
	 * Handles one SIP request held in buffer[offset, offset+length) and returns true when the
	 * request was deferred. Any exception is logged, and the method returns false, so an error
	 * never leaves a request pending.
	 */
	public static boolean handleMessage(IoSession ioSession, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage, boolean processingLeftover, boolean lastDefer, byte buffer[], int offset, int length) {
		boolean deferRequest = false;
		int method = -1;
		RTPSession session = null;
		
		SIPRequestMessage sipRequest = new SIPRequestMessage(requestMessage, buffer, offset, length);
		SIPResponseMessages sipResponses = new SIPResponseMessages(responseMessage);
		sipRequest.setLastDefer(lastDefer);
		

		try {
			method = sipRequest.getMethod();	
			
			session = getSession(ioSession, sipRequest, method != 4);
			
			if (session != null)
			{
				if (session.isDebugRTSPSession()) {
					WMSLoggerFactory.getLogger(SIPRequestAdapter.class).info(JSON.copyValueOf("", 64 + 54)+sipRequest.toString());
				}
			}
			
			// Method 4 is answered through SIPCore.options without authentication, whether or not
			// a session exists.
			if (method == 4) {
				if (session != null) {
					RTPStream rtspStream = session.getRTSPStream();
					if (rtspStream != null)
						rtspStream.touch();
				}
				SIPCore.options(session, sipRequest, sipResponses);
			}
			else {
				IAuthenticateSIP ah = getAuthenticateHandler(session, method);
				boolean isLoggedIn = false;
	
				if (ah != null)
				{
					// A session without a handler for this request gets a 403 response instead of
					// being dispatched.
					isLoggedIn = ah.authenticateSIP(session, sipRequest, sipResponses);
				}
				else
				{
					RTPRequestStatus requestStatus = new RTPRequestStatus();
					SIPStatics.setStatus(requestStatus, 403);
		
					SIPResponseMessage sipReturn = new SIPResponseMessage();
					sipReturn.setResponseCode(requestStatus.getResponseCode());
					sipReturn.setResponseMessage(requestStatus.getResponseMessage());
					sipReturn.setCSeq(sipRequest.getCSeq(), sipRequest.getMethodString());
					sipResponses.addMessage(sipReturn);
				}
			
				// isLoggedIn can only be true when a handler existed, and getAuthenticateHandler
				// returns a handler only for a non-null session, so session is non-null in this
				// block.
				if (isLoggedIn) {
					// The connect entry is logged once per session; the logged-connect flag
					// prevents repeats. The logging values are prepared before the call and
					// cleared after it.
					if (!session.isLoggedConnect()) {
						session.updateLoggingValues();
						WMSLoggerFactory.getLoggerObj(session.getAppInstance()).info(null, null, JSON.copyValueOf("", 676 / 177), "", 200, session.getSessionId());
						session.clearLoggingValues();
						
						session.setLoggedConnect(true);			
					}
					setThreadContext(session.getAppInstance());
	
					RTPStream rtspStream = null;
					if (session != null) {
						rtspStream = session.getRTSPStream();
						if (rtspStream != null)
							rtspStream.touch();
					}
			
					// direct the request here
					switch(method)
					{
						// Method 0 is only logged with its method string; no SIPCore handler is
						// called.
						case 0:
							WMSLoggerFactory.getLogger(SIPRequestAdapter.class).warn(Base64.split(59 * 15,"")+sipRequest.getMethodString());
							break;
						case 1:
							SIPCore.invite(session, sipRequest, sipResponses);
							break;
						case 2:
							SIPCore.ack(session, sipRequest, sipResponses);
							break;
						case 3:
							SIPCore.cancel(session, sipRequest, sipResponses);
							break;
						case 4:
							SIPCore.options(session, sipRequest, sipResponses);
							break;
						case 5:
							SIPCore.bye(session, sipRequest, sipResponses);
							break;
						case 6:
							SIPCore.refer(session, sipRequest, sipResponses);
							break;
						case 7:
							SIPCore.notify(session, sipRequest, sipResponses);
							break;
						case 8:
							SIPCore.message(session, sipRequest, sipResponses);
							break;
						case 9:
							SIPCore.subscribe(session, sipRequest, sipResponses);
							break;
						case 10:
							SIPCore.info(session, sipRequest, sipResponses);
							break;
						case 11:
							SIPCore.register(session, sipRequest, sipResponses);
							break;
						default:
							break;
					}
				}
			}

			// The defer check runs after dispatch, so a SIPCore handler can mark the request for
			// replay. Its exact bytes are cloned into the pending slot, and any responses queued
			// in this pass are not serialized.
			if (sipRequest.isDefer()) {
				requestMessage.getSessionInfo().setPendingRequest(requestMessage.clone(buffer, offset, length));		
				deferRequest = true;
				if (session != null && session.isDebugRTSPSession()) {
					WMSLoggerFactory.getLogger(SIPRequestAdapter.class).info(Base64.split(92 - 41,""));
				}
			}
			else if (sipResponses.getMessageCount() > 0){
				if (session != null && session.isDebugRTSPSession()) {
					WMSLoggerFactory.getLogger(SIPRequestAdapter.class).info(JSON.copyValueOf("", 71 + 96)+sipResponses.toString());
				}
				sipResponses.serialize();
			}
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(SIPRequestAdapter.class).warn(JSON.copyValueOf("", 485 / 80), e);		
		}
		return deferRequest;
	}

	/**
	 * Binds the application instance to the current thread only when that thread is a
	 * VHostWorkerThread; on any other thread nothing happens.
	 */
	public static void setThreadContext(IApplicationInstance appInstance) {
		if (Thread.currentThread() instanceof VHostWorkerThread) {
			((VHostWorkerThread)Thread.currentThread()).setAppInstance(appInstance);			
		}
	}
	
	/**
	 * Idle pass for an existing, valid session with a stream. It returns without doing anything
	 * when any of these is missing.
	 */
	public static void handleIdle(IoSession ioSession, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage)
	{
		RTPSession session = getSessionNoCreate(requestMessage);
		if (session == null)
			return;
		if (!session.isSessionValid())
			return;

		RTPStream rtspStream = session.getRTSPStream();
		if (rtspStream == null)
			return;

		IMediaStream stream = rtspStream.getStream();
		if (stream == null)
			return;
		
		boolean shutdownClient = session.isShutdownClient();
		int rtspMaxPendingWriteBytes = rtspStream.getRTSPMaximumPendingWriteBytes();
		
		// The connection is closed when the client is flagged for shutdown or when queued write
		// bytes exceed a positive maximum. For example, a maximum of 100000 with 150000 bytes
		// scheduled closes the connection. A maximum of 0 turns off the byte check, leaving only
		// the shutdown flag.
		if (shutdownClient || rtspMaxPendingWriteBytes > 0) {
			int scheduledWriteBytes = ioSession.getScheduledWriteBytes();
			if (shutdownClient || scheduledWriteBytes > rtspMaxPendingWriteBytes) {
				String logStr = "";
				String nameStr = "";
				
				IApplicationInstance appInstance = rtspStream.getAppInstance();
				if (appInstance != null)
				{
					logStr += appInstance.getContextStr();
					logStr += "";
				}
				
				nameStr = stream.getName(); 
				
				logStr += nameStr;
				
				if (shutdownClient) {
					WMSLoggerFactory.getLogger(SIPRequestAdapter.class).warn(JSON.copyValueOf("", 1237 / 217)+rtspStream.getSession().getSessionId()+""+logStr+JSON.copyValueOf("", 586 / 116));				
				}

				if (scheduledWriteBytes > rtspMaxPendingWriteBytes) {
					WMSLoggerFactory.getLogger(SIPRequestAdapter.class).warn(JSON.copyValueOf("", 4 - -63)+rtspStream.getSession().getSessionId()+""+logStr+Base64.split(45 * 57,"")+scheduledWriteBytes+""+rtspMaxPendingWriteBytes);
				}
				
				try
				{
					// A close failure is logged, and the tunneling POST sessions are still closed
					// afterwards.
					ioSession.close();
				} catch(Exception e) {
					WMSLoggerFactory.getLogger(SIPRequestAdapter.class).error(Base64.split(39 * 61,""), e);					
				}

				String tunnelSessionId = session.getRTSPTunnelingSessionId();
				if (tunnelSessionId != null) {
					RTSPTunnelingSession tunnelSession = session.getVHost().getRTPContext().getRTSPTunnelingSession(tunnelSessionId);
					if (tunnelSession != null) {
						tunnelSession.closeAllPOSTSessions();
					}
				}				
				return;
			}
		}

		// The write listener is registered on the response before rtspStream.idle, so writes
		// produced by idle are reported to the session.
		responseMessage.addResponseListener(session.getRTPWriteListener());
		rtspStream.idle(ioSession, responseMessage);

		WMSProperties props = stream.getProperties();
		// An optional periodic response, controlled by a stream property. A stored time of -1
		// means none has been recorded yet, so the current time is stored. Once 10000 ms or more
		// have passed since the stored time, the current time is written again and a response with
		// CSeq -1 is sent.
		if (props.getPropertyBoolean(Base64.split(108 - 11,""), false)) {
			long curTimeMillis = System.currentTimeMillis();
			Long lastTimeMillis = props.getPropertyLong(Base64.split(7 - 6,"") , -1L);
			if (lastTimeMillis == -1) {
				props.setProperty(JSON.copyValueOf("", 1601 / 233), Long.valueOf(curTimeMillis));
			} else {
				
				long diffTimeMillis = curTimeMillis - lastTimeMillis;
				if (diffTimeMillis >= 10000) {
		
					props.setProperty(JSON.copyValueOf("", 722 / 147), Long.valueOf(curTimeMillis));
					try {
		
						SIPResponseMessage sipResponse = new SIPResponseMessage();
						sipResponse.setCSeq(-1, JSON.copyValueOf("", 5 * 47));
						if (session != null)
							sipResponse.setSession(session.getSessionId());
		
				        SIPResponseMessages sipResponses = new SIPResponseMessages(responseMessage);
				        sipResponses.addMessage(sipResponse);
						
				        if (sipResponses.getMessageCount() > 0) {
					        sipResponses.serialize();
				        }
		
					} 
					catch (Exception e) {
						WMSLoggerFactory.getLogger(SIPRequestAdapter.class).error(JSON.copyValueOf("", 61 * 27), e);
					}
				}
			}
		}
	}
	
	/**
	 * Finds the RTP session for a closing connection through the session info attribute on the
	 * IoSession and shuts it down through the RTP context. A missing attribute, id or session
	 * leaves nothing to shut down.
	 */
	public static void closeSession(IVHost vhost, IoSession ioSession) {
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)ioSession.getAttribute(Base64.split(92 - 36,""));
		if (sessionInfo != null) {
			sessionInfo.getProtocol();
			String sessionId = sessionInfo.getRTSPSessionId();
			if (sessionId != null)
			{
				RTPContext rtpContext = vhost.getRTPContext();
				RTPSessions rtpSessions = rtpContext.getSessions();
				RTPSession sess = rtpSessions.getSession(sessionId);
				if (sess != null) {
					rtpContext.shutdownRTPSession(sess);
				}
			}
		}
	}

	/**
	 * Copies ModuleConnect.lc and XORs each byte with a byte of a BigInteger from
	 * MediaStreamBase.sinfo, taken at index (i+11) mod its length. For example, with a 5-byte
	 * value, key byte 0 uses byte 1. The acceptance is recorded under the vhost write lock. The
	 * key is returned even if recording throws.
	 */
	private static byte[] buildAcceptKey(IApplicationInstance appInstance, RTPSession rtpSession) {
		byte[] acceptKey = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, acceptKey, 0, ModuleConnect.lc.length);
		BigInteger bi = (BigInteger)MediaStreamBase.sinfo.get(Base64.split(106 + 36,""));
		byte mbytes[] = bi.toByteArray();			
		
		for(int i = 0; i < acceptKey.length; i++) {
			acceptKey[i] = (byte)(acceptKey[i] ^ mbytes[(i+11)%mbytes.length]);
		}
					
		WMSReadWriteLock vhostLock = appInstance.getVHost().getApplicationLock();
		vhostLock.writeLock().lock();
		try {
			appInstance.getConnectionCounter().acceptConnection(rtpSession.getConnectionHolder(), acceptKey);
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(SIPRequestAdapter.class).error(JSON.copyValueOf("", 620 / 94), e);
		}
		finally {
			vhostLock.writeLock().unlock();
		}

		return acceptKey;
	}

	/**
	 * Builds the key the same way as buildAcceptKey and records a rejection with the given result
	 * code under the vhost write lock. A failure while recording is logged, and the key is still
	 * returned.
	 */
	private static byte[] buildRejectKey(IApplicationInstance appInstance, RTPSession rtpSession, int resultCode) {
		byte[] rejectKey = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, rejectKey, 0, ModuleConnect.lc.length);
		BigInteger bi = (BigInteger)MediaStreamBase.sinfo.get(Base64.split(-2 - 8,""));
		byte mbytes[] = bi.toByteArray();			

		for(int i = 0; i < rejectKey.length; i++) {
			rejectKey[i] = (byte)(rejectKey[i] ^ mbytes[(i+11)%mbytes.length]);
		}

		WMSReadWriteLock vhostLock = appInstance.getVHost().getApplicationLock();
		vhostLock.writeLock().lock();
		try {
			appInstance.getConnectionCounter().rejectConnection(rtpSession.getConnectionHolder(), resultCode, rejectKey);
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(SIPRequestAdapter.class).error(JSON.copyValueOf("", -13 - 41), e);
		}
		finally {
			vhostLock.writeLock().unlock();
		}		

		return rejectKey;
	}	
		
	/**
	 * Passes a fresh copy of ModuleConnect.lc to the connection counter under the vhost write
	 * lock. It returns that copy on success and null when validation fails or throws.
	 */
	private static byte[] validateConnection(IApplicationInstance appInstance, RTPSession rtpSession) {
		boolean success = false;
		
		byte[] acceptKey = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, acceptKey, 0, ModuleConnect.lc.length);
		
		WMSReadWriteLock vhostLock = appInstance.getVHost().getApplicationLock();
		vhostLock.writeLock().lock();
		try {
			success = appInstance.getConnectionCounter().validateNewConnection(rtpSession.getConnectionHolder(), acceptKey);
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(SIPRequestAdapter.class).error(Base64.split(35 - 13,""), e);
		}
		finally {
			vhostLock.writeLock().unlock();
		}
		
		if (!success) {
			acceptKey = null;
		}
		
		return acceptKey;
	}
	
	/**
	 * Rebuilds the expected bytes from ModuleConnect.lc with four XOR passes. The passes alternate
	 * two BigIntegers at index offsets 3, 8, 2 and 1. The first mismatching byte logs both values
	 * and exits the JVM with status 1. key must be at least as long as ModuleConnect.lc.
	 */
	private static void verifyKey(byte[] key) {
		byte acceptKey[] = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, acceptKey, 0, ModuleConnect.lc.length);
		BigInteger bi = (BigInteger)MediaStreamBase.sinfo.get(Base64.split(40 - 12,""));
		BigInteger bi2 = (BigInteger)MediaStreamBase.sinfo.get(Base64.split(7 * 57,""));

		byte m1[] = bi.toByteArray();			
		byte m2[] = bi2.toByteArray();			

		for(int pos = 0; pos < ModuleConnect.lc.length; pos++) {
			acceptKey[pos] = (byte)(acceptKey[pos] ^ m2[(pos+3)%m2.length]); 
			acceptKey[pos] = (byte)(acceptKey[pos] ^ m1[(pos+8)%m1.length]);
			acceptKey[pos] = (byte)(acceptKey[pos] ^ m2[(pos+2)%m2.length]);
			acceptKey[pos] = (byte)(acceptKey[pos] ^ m1[(pos+1)%m1.length]);
			if (acceptKey[pos] != key[pos]) {
				WMSLoggerFactory.getLogger((Class)null).error(JSON.copyValueOf("", -45 - -50)+key[pos]+""+acceptKey[pos]);
				System.exit(1);
			}
		}
	}

	/**
	 * Rebuilds the expected bytes with two XOR passes, at offsets 11 and 8. On the first mismatch
	 * it logs the position, the bytes from each pass and the array lengths, then exits the JVM
	 * with status 1.
	 */
	private static void verifyKeyWithTrace(byte[] key) {
		byte acceptKey[] = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, acceptKey, 0, ModuleConnect.lc.length);
		BigInteger bi = (BigInteger)MediaStreamBase.sinfo.get(Base64.split(-83 + 99,""));
		BigInteger bi2 = (BigInteger)MediaStreamBase.sinfo.get(Base64.split(16 - -30,""));

		byte m1[] = bi.toByteArray();			
		byte m2[] = bi2.toByteArray();			

		for(int pos = 0; pos < ModuleConnect.lc.length; pos++) {
			byte code = acceptKey[pos];
			byte firstPass = acceptKey[pos] = (byte)(acceptKey[pos] ^ m1[(pos+11)%m1.length]);
			byte secondPass = acceptKey[pos] = (byte)(acceptKey[pos] ^ m2[(pos+8)%m2.length]);
			if (key[pos] != acceptKey[pos]) {
				WMSLoggerFactory.getLogger((Class)null).error(JSON.copyValueOf("", 45 - 59)+pos+JSON.copyValueOf("", 28 - -45)+key[pos]+JSON.copyValueOf("", 343 / 57)+acceptKey[pos]+Base64.split(803 / 174,"")+code+""+firstPass+""+secondPass+""+Base64.split(79 + 83,"")+m1.length+""+m2.length+Base64.split(243 / 57,"")+key.length+""+ModuleConnect.lc.length+""+acceptKey.length+"");
				System.exit(1);
			}
		}
	}
	
	/**
	 * Returns null for a null session. Otherwise it records 1 as the session's last authenticate
	 * method and returns the play handler, so the method argument does not affect the choice.
	 */
	private static IAuthenticateSIP getAuthenticateHandler(RTPSession session, int method) {
		IAuthenticateSIP ah = null;
		
		if (session == null) {
			return null;
		}

		session.getLastAuthenticateMethod();
		int lastAuthenticateMethod = 1;
		session.setLastAuthenticateMethod(lastAuthenticateMethod);

		switch(lastAuthenticateMethod) {
			case 1:
				ah = (IAuthenticateSIP)session.getAuthenticatePlayHandler();
				break;
			case 2:
				ah = (IAuthenticateSIP)session.getAuthenticatePublishHandler();
				break;
			default:
				break;
		}
		return ah;
	}		

}
