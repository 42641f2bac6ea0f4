/*
 * Turns RTSP traffic arriving on a server connection into calls on per-client RTP sessions, and
 * handles HTTP-tunnelled RTSP and idle-time writes. service is the entry point: it first retries
 * any request that was held back, then sends data messages to decodeMessage or the tunnelling
 * handlers, and idle events to handleIdle or handleTunnelingIdle. decodeMessage splits the byte
 * stream into interleaved RTP packets and whole RTSP requests, and carries incomplete bytes over
 * to the next call as a leftover on the connection's session info. handleMessage resolves or
 * creates the RTPSession through getSession, picks a play or publish authenticator, runs the
 * RTSPCore method, and either serializes the responses or stores the request as pending. The
 * session info therefore holds shared state across calls: the pending request, the leftover bytes
 * and the tunnelling session id.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationFactory;
import com.lanteza.wms.authentication.IAuthenticate;
import com.lanteza.wms.authentication.IAuthenticateRTSP;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.rtp.model.IRTPMessageHandler;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPUrl;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.server.RtmpLeftover;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.IVHostRTSPRequestValidator;
import com.lanteza.wms.vhost.VHostWorkerThread;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.math.BigInteger;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.BaseIoSession;
import org.apache.mina.common.support.IoSessionWriteTracker;

public class RTSPRequestAdapter
{
	// looks up the RTSP session of the request without creating one
	public static RTPSession getSessionNoCreate(RtmpRequestMessage requestMsg)
	{
		RTPSession session = null;
		
		do
		{
			IVHost vhost = requestMsg.getVHost();
			if (vhost == null)
				break;
			RTPContext rtpContext = vhost.getRTPContext();
			if (rtpContext == null)
				break;
			RTPSessions rtpSessions = rtpContext.getSessions();
			if (rtpSessions == null)
				break;
			
			String sessionId = null;
			if (sessionId == null)
			{
				RtmpSessionInfo rtmpSessionInfo = requestMsg.getSessionInfo();
				if (rtmpSessionInfo != null)
					sessionId = rtmpSessionInfo.getRTSPSessionId();
			}
			
			if (sessionId != null)
				session = rtpSessions.getSession(sessionId);
			
		} while(false);
		
		return session;
	}
	
	/**
	 * Finds the RTPSession for a request or, when create is true and none matches, builds and
	 * registers a new one for the application instance named in the request URL. Returns null when
	 * no session exists and none could be created, for example when create is false or the
	 * application is unknown. readOnly is passed on as the URL-decode flag of getRTPUrl. On every
	 * non-null result the session is touched before returning.
	 */
	public static RTPSession getSession(IoSession session, RTSPRequestMessage requestMsg, boolean create, boolean readOnly)
	{
		RTPSession rtspSession = null;
		RtmpSessionInfo rtmpSessionInfo = requestMsg.getWMSSessionInfo();

		IVHost vhost = requestMsg.getVHost();
		RTPContext rtpContext = vhost.getRTPContext();

		RTPSessions rtpSessions = rtpContext.getSessions();
		
		String sessionId = null;
		
		// needsSession stays true unless the request already carried a session id, so the id is
		// written back to the request only when it was found another way or newly created.
		boolean needsSession = true;
		if (sessionId == null)
		{
			sessionId = requestMsg.getSessionId();
			if (sessionId != null)
				needsSession = false;
		}
		if (sessionId == null)
		{
			// Falls back to a request header when getSessionId gave nothing.
			sessionId = requestMsg.getHeader(Base64.split(76 - 52, ""));
		}
		
		if (sessionId != null)
		{
			rtspSession = rtpSessions.getSession(sessionId);
			// An id that does not match a live session is discarded, so a stale id from the client
			// leads to a new session rather than a null lookup result.
			if (rtspSession == null)
				sessionId = null;				
		}

		if (sessionId == null)
		{
			if (create)
			{
				RTPUrl rtpUrl = getRTPUrl(requestMsg, readOnly);

				String vHostName = null;
				String appName = rtpUrl.getAppName();
				String appInstanceName = rtpUrl.getAppInstanceName();
				
				IApplicationInstance appInstance = null;
				IAuthenticateRTSP authenticatePublishHandler = null;
				IAuthenticateRTSP authenticatePlayHandler = null;
				if (true)
				{
						// The application and its instance are resolved under the vhost
						// application write lock so that instance creation does not race with
						// other connections. A missing application is only logged, which leaves
						// appInstance null and skips session creation.
						WMSReadWriteLock vhostLock = vhost.getApplicationLock();
						vhostLock.writeLock().lock();
						try
						{
							IApplication app = vhost.getApplication(appName);
							if (app != null)
								appInstance = app.getAppInstance(appInstanceName);
							else
								WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(Base64.split(21 * 39, "") + appName + JSON.copyValueOf("", 106 + 107));
						}
						catch(Exception e)
						{
							WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(Base64.split(99 - 69, ""), e);
						}
						finally
						{
							vhostLock.writeLock().unlock();
						}
				}
					
				if (appInstance != null)
				{
					// The RTP properties of the instance may override the request timeout, with
					// the current value as the default; service later compares the age of a
					// pending request against this value.
					rtmpSessionInfo.setRTSPRequestTimeout(appInstance.getRTPProperties().getPropertyInt(JSON.copyValueOf("", 15 * 63), rtmpSessionInfo.getRTSPRequestTimeout()));
					
					String publishAuthMethod = appInstance.getRTPPublishAuthenticationMethod();
					String playAuthMethod = appInstance.getRTPPlayAuthenticationMethod();
					
					if (publishAuthMethod != null && playAuthMethod != null)
					{
						IAuthenticate auth = null;
						
						// When publish and play use the same authentication method, one
						// authenticator instance serves both roles; otherwise each is created
						// separately and kept only if it implements IAuthenticateRTSP. If either
						// method is null, both handlers stay null and later non-OPTIONS requests
						// are answered 403.
						if (publishAuthMethod.equals(playAuthMethod))
						{
							auth = AuthenticationFactory.createInstance(appInstance, publishAuthMethod);
							if (auth != null)
							{
								authenticatePlayHandler = (IAuthenticateRTSP)auth;
								authenticatePublishHandler = (IAuthenticateRTSP)auth;
							}
						}
						else
						{
							auth = AuthenticationFactory.createInstance(appInstance, publishAuthMethod);
							if (auth != null && auth instanceof IAuthenticateRTSP)
								authenticatePublishHandler = (IAuthenticateRTSP)auth;
					
							auth = AuthenticationFactory.createInstance(appInstance, playAuthMethod);
							if (auth != null && auth instanceof IAuthenticateRTSP)
								authenticatePlayHandler = (IAuthenticateRTSP)auth;
						}					
					}
				}
				

				if (appInstance != null)
				{						
					// The new session takes the next id from the session table and is bound to
					// this IoSession, so that later requests and the close path can find it.
					sessionId = rtpSessions.getNextSessionId();

					rtspSession = new RTPSession(sessionId);
					rtspSession.setDebugRTSPSession(appInstance.getRTPProperties().getPropertyBoolean(JSON.copyValueOf("", 29 + 113), rtspSession.isDebugRTSPSession()));
					rtspSession.setRTSPTunnelingSessionId(rtmpSessionInfo.getRTSPTunnelingSessionId());

					rtspSession.setAppInstance(appInstance);
							
					rtspSession.setIoSession((BaseIoSession)session);

					
					// validateConnection returns null when the connection counter refuses the
					// connection. In that case the session is marked invalid and disconnected
					// through rejectConnection. Otherwise it is accepted and marked connected.
					// Both paths finish by checking the array returned from accept or reject with
					// logCipherMismatch, which ends the process on a mismatch.
					byte[] lc = validateConnection(appInstance, rtspSession);
					if (lc == null)
					{
						rtspSession.setSessionValid(false);
						
						lc = rejectConnection(appInstance, rtspSession, 0);
						rtspSession.setConnected(false);
						logCipherMismatch(lc);
					}
					else
					{
						verifyCipherBuffer(lc);
						lc = acceptConnection(appInstance, rtspSession);
						rtspSession.setConnected(true);
						logCipherMismatch(lc);
					}

					// The referrer is read from one header and, if that is absent, from a second
					// one.
					String referrer = requestMsg.getHeader(Base64.split(168 / 31, ""));
					if (referrer == null)
						referrer = requestMsg.getHeader(JSON.copyValueOf("", 31 - 16));
					rtspSession.setReferrer(referrer);
					
				    String serverIp = null;
				    // 554 is the default port used when no port can be read from the request's
				    // connection URI.
				    int serverPort = 554;

				    String queryStr = null;

				    String connectionUri = requestMsg.getHeader(JSON.copyValueOf("", 444 / 70));
				    
				    String postArgs = connectionUri;
				    int arg = -1;
				    if (postArgs != null && (arg = postArgs.indexOf("")) >= 0)
				    	postArgs = postArgs.substring(0, arg);
				    	
				    URI uri = null;
				    if (connectionUri != null && connectionUri.indexOf(Base64.split(-32 - 1, "")) >= 0)
				    {
				    	try{uri = new URI(connectionUri);} catch(Exception e) {}
				    }
				    if (uri != null)
				    {
				    	if (uri.getHost() != null)
				    		serverIp = uri.getHost();
				    	if (uri.getPort() > 0)
				    		serverPort = uri.getPort();
				    	
				    	if (uri.getQuery() != null)
				    		queryStr = uri.getQuery();
				    }
				    else if (connectionUri != null)
				    {
				        int ix = connectionUri.indexOf("");
				        if (ix >= 0)
				        	queryStr = connectionUri.substring(ix+1);
				    }

				    rtspSession.setUri(postArgs);
				    rtspSession.setServerIp(serverIp);
				    rtspSession.setServerPort(serverPort);
				    rtspSession.setQueryStr(queryStr);
				    
				    rtspSession.setUserAgent(requestMsg.getHeader(Base64.split(45 * 17, "")));
				    rtspSession.setCookieStr(requestMsg.getHeader(Base64.split(1347 / 247, "")));
				    
					rtspSession.setAuthenticatePublishHandler(authenticatePublishHandler);
					rtspSession.setAuthenticatePlayHandler(authenticatePlayHandler);					
										
					if (appInstance == null)
						rtspSession.setSessionValid(false);

					// The write listener is attached to the IoSession before the session is added
					// to the table and creation listeners are notified, so any writes they trigger
					// are already tracked.
					rtspSession.setIp(requestMsg.getIp());
					IoSessionWriteTracker.addWriteListener(session, rtspSession.getRTPWriteListener());
					rtpSessions.addSession(rtspSession);
					rtpSessions.notifySessionCreate(appInstance, rtspSession);
				}			
			}
		}
		
		if (sessionId != null && needsSession)
		{
		    requestMsg.setSessionId(sessionId);
		}
		
		if (rtspSession != null)
			rtspSession.touch();
		
		return rtspSession;
	}
	
	public static String urlDecode(String url)
	{
		String result = url;
		try
		{
			result = URLDecoder.decode(result, Base64.split(-52 - 37, ""));
			System.out.println(JSON.copyValueOf("", 108 - 93) + url + "" + result);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(JSON.copyValueOf("", 53 - 57) + url + JSON.copyValueOf("", 51 - -41), e);
		}
		return result;
	}

	public static String urlEncode(String url)
	{
		String result = url;
		try
		{
			result = URLEncoder.encode(url, Base64.split(51 * 41, ""));
			result = result.replace(Base64.split(32 - 56, ""), "").replace(Base64.split(7 * 11, ""), "");
			result = result.replace(Base64.split(124 - 112, ""), "").replace(Base64.split(40 + 81, ""), "");
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(JSON.copyValueOf("", 76 - 63) + url + JSON.copyValueOf("", 5 * 25), e);
		}
		return result;
	}

	public static RTPUrl getRTPUrl(RTSPRequestMessage requestMessage, boolean urlDecode)
	{
		RTPUrl rtpUrl = null;
		
		try
		{
			String url = requestMessage.getHeader(Base64.split(6 + 44, ""));
			
			if (url == null)
				WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(Base64.split(727 / 222, ""));
			else
				rtpUrl = new RTPUrl(url, urlDecode);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.copyValueOf("", 104 + 90), e);
		}
		
		return rtpUrl;
	}
	
	
	/**
	 * Runs for each message on an RTSP connection. Type 2 carries data and type 3 signals idle.
	 * Any held-back request is replayed first, and the new message is only handled if that replay
	 * no longer defers.
	 */
	public static void service(IoSession session, RtmpRequestMessage requestMsg, RtmpResponseMessage responseMsg) 
	{
		RtmpSessionInfo rtmpSessionInfo = requestMsg.getSessionInfo();
		int rtspTimeout = rtmpSessionInfo.getRTSPRequestTimeout();
		boolean processRequest = true;
		
		RtmpRequestMessage pendingRequest = rtmpSessionInfo.getAndClearPendingRequest();
		if (pendingRequest != null)
		{
			long timeDelta = System.currentTimeMillis() - pendingRequest.getCreateTime();
			// The stored request is replayed with the vhost validator skipped and with the timeout
			// flag raised once it is older than the session's request timeout. For example, with a
			// timeout of 12000 ms and a request stored 15000 ms ago, forceTimeout is true.
			boolean remainPending = handleMessage(session, pendingRequest, responseMsg, true, timeDelta > rtspTimeout, pendingRequest.getBody().array(), pendingRequest.getBody().arrayOffset(), pendingRequest.getBody().limit());
			processRequest = !remainPending;

			// data message (type 2) is kept for later while the request stays pending
			if (remainPending && requestMsg.getType() == 2)
			{
				RtmpLeftover leftOver = null;
				int leftOverLen = 0;
	
				if (rtmpSessionInfo.isLeftover())
				{
					leftOver = (RtmpLeftover)rtmpSessionInfo.getLeftovers().get(0);
					leftOverLen = leftOver.len;
					rtmpSessionInfo.clearLeftover();
				}
				
				byte[] buf = requestMsg.getBody().array();
				int offset = requestMsg.getBody().limit();
				
				byte[] tmp = new byte[leftOverLen + offset];
				int pos = 0;
				if (leftOver != null)
				{
					System.arraycopy(leftOver.buffer, leftOver.offset, tmp, pos, leftOver.len);
					pos += leftOver.len;
				}
				System.arraycopy(buf, 0, tmp, pos, offset);
				
				RtmpLeftover left = new RtmpLeftover();
				left.buffer = tmp;
				left.offset = 0;
				left.len = tmp.length;
				rtmpSessionInfo.addLeftover(left);
			}			
		}

		if (processRequest)
		{
			// protocol 38: tunnelled GET, 39: tunnelled POST
			int protocol = requestMsg.getProtocol();
			// Only types 2 and 3 are handled. Other message types fall through with no action.
			switch (requestMsg.getType())
			{
				case 2:
					if (protocol == 38)
						handleTunellingGET(session, requestMsg, responseMsg);
					else if (protocol == 39)
						handleTunellingPOST(session, requestMsg, responseMsg);
					else
						decodeMessage(session,  requestMsg, responseMsg);
					break;
				case 3:
					if (protocol == 38 || protocol == 39)
						handleTunnelingIdle(session, requestMsg, responseMsg);
					else
						handleIdle(session, requestMsg, responseMsg);
					break;
			}
		}
	}
	
	/**
	 * Consumes as many complete units from the buffer as possible, loops until the bytes run out,
	 * a unit is incomplete or a request is deferred, then saves the unread tail as the leftover
	 * for the next call. Any earlier leftover is placed in front of the new bytes first.
	 */
	public static void decodeMessage(IoSession session, RtmpRequestMessage requestMsg, RtmpResponseMessage responseMsg)
	{		
		RtmpSessionInfo rtmpSessionInfo = requestMsg.getSessionInfo();
		byte[] buf = requestMsg.getBody().array();
		int offset = 0;
		int size = requestMsg.getBody().limit();
		
		if (rtmpSessionInfo.isLeftover())
		{
			RtmpLeftover leftOver = (RtmpLeftover)rtmpSessionInfo.getLeftovers().get(0);
			rtmpSessionInfo.clearLeftover();
				
			byte[] tmp = new byte[size + leftOver.len];
			System.arraycopy(leftOver.buffer, leftOver.offset, tmp, 0, leftOver.len);
			System.arraycopy(buf, offset, tmp, leftOver.len, size);
			buf = tmp;
			offset = 0;
			size = tmp.length;
		}
		
		do
		{
			// '$' starts an interleaved RTP/RTCP packet: channel byte, then 16-bit length
			if (buf[offset] == (byte)0x24)
			{
				// An interleaved frame needs a 4-byte header plus its payload. For the bytes 24 01
				// 00 10, the channel is 1 and the length is 0x0010 = 16, so 20 bytes must be
				// present. Otherwise the loop stops and the partial frame becomes leftover.
				if (size-offset < 4)
					break;

				int len = ((buf[offset+2] & 0x000000FF) << 8) +  (buf[offset+3] & 0x000000FF);
				if (size-offset < len+4)
					break;

				int channel = buf[offset+1] & 0x000000FF;

				IRTPMessageHandler messageHandler = rtmpSessionInfo.getRTPInterleaveHandler(channel);
				// Frames on a channel with no registered handler are skipped, but their bytes are
				// still consumed.
				if (messageHandler != null)
					messageHandler.handleMessage(null, buf, offset+4, len);
				
				offset+=4;
				offset+=len;
			}
			else
			{
				// quickParseHeader yields two lengths whose sum is the full size of one RTSP
				// message. A null result or too few bytes means the message is incomplete, so
				// parsing waits for more data.
				int[] results = RTSPRequestMessage.quickParseHeader(buf, offset, size-offset);
				if (results == null || (size-offset) < (results[0] + results[1]))
					break;
								
				boolean isDefered = handleMessage(session, requestMsg, responseMsg, false, false, buf, offset, results[0]+results[1]);
				offset+=results[0];
				offset+=results[1];

				// After a deferred request, the bytes that follow are kept as leftover rather than
				// processed, so request order is preserved until the pending request is retried.
				if (isDefered)
					break;
			}
		} while (offset < size);

		if (offset < size)
		{
			byte[] tmp = new byte[size - offset];
			System.arraycopy(buf, offset, tmp, 0, size-offset);
			RtmpLeftover left = new RtmpLeftover();
			left.buffer = tmp;
			left.offset = 0;
			left.len = tmp.length;
			rtmpSessionInfo.addLeftover(left);
		}
	}
	
	/**
	 * Chooses the play or publish authenticator for an RTSP method and remembers the choice on the
	 * session. SETUP and methods not listed reuse the last choice, so a SETUP after ANNOUNCE is
	 * checked by the publish handler, and a SETUP with no earlier choice counts as play. A method
	 * that arrives before any choice, such as PAUSE first, keeps 0, so null is returned and the
	 * caller answers 403.
	 */
	private static IAuthenticateRTSP getAuthenticateHandler(RTPSession rtspSession, int method)
	{
		IAuthenticateRTSP authenticateHandler = null;
		
		if (rtspSession == null)
			return authenticateHandler;

		// authenticate method 1: play, 2: publish
		int authenticateMethod = rtspSession.getLastAuthenticateMethod();		
		switch(method)
		{
			case 1: // DESCRIBE
			case 6: // PLAY
				authenticateMethod = 1;
				break;

			case 7: // RECORD
			case 2: // ANNOUNCE
				authenticateMethod = 2;
				break;

			case 9: // SETUP
				if (authenticateMethod == 0)
					authenticateMethod = 1;
				break;

			case 0: // unknown method
				WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(Base64.split(75 + 37, "") + method);	
				break;
		}
		
		rtspSession.setLastAuthenticateMethod(authenticateMethod);
		
		switch (authenticateMethod)
		{
			case 1:
				authenticateHandler = rtspSession.getAuthenticatePlayHandler();
				break;
				
			case 2:
				authenticateHandler = rtspSession.getAuthenticatePublishHandler();
				break;
		}
				
		return authenticateHandler;
	}
	
	/**
	 * Handles one complete RTSP request held in buf[offset, offset+size). Returns true when a
	 * handler marked the request deferred; in that case a copy is stored as the connection's
	 * pending request and no response is written. A validator rejection gives 400 and closes the
	 * connection. Exceptions from session lookup or method handling are logged and swallowed, so
	 * whatever responses were queued before the exception are not serialized.
	 */
	public static boolean handleMessage(IoSession session, RtmpRequestMessage requestMsg, RtmpResponseMessage responseMsg, boolean forceBadRequest, boolean forceTimeout, byte[] buf, int offset, int size)
	{
		boolean isDefered = false;

		RTSPRequestMessage request = new RTSPRequestMessage(requestMsg, buf, offset, size);
		RTSPResponseMessages response = new RTSPResponseMessages(responseMsg);
		
		do
		{
			if (!forceBadRequest)
			{
				IVHostRTSPRequestValidator vhostRequestValidator = requestMsg.getVHost().getRTSPRequestValidator();
				if (vhostRequestValidator != null)
				{
					if (!vhostRequestValidator.validateRTSPRequest(request))
					{
						RTPRequestStatus requestStatus = new RTPRequestStatus();
						RTSPStatics.setStatus(requestStatus, 400);
						
						RTSPResponseMessage resp = new RTSPResponseMessage();
						resp.setResponseCode(requestStatus.getResponseCode());
						resp.setResponseMessage(requestStatus.getResponseMessage());
						resp.setCSeq(request.getCSeq());

						response.addMessage(resp);
						response.setIsDidClose(true);
						break;
					}
				}
			}
			
			// forceTimeout tells handlers this is the last allowed deferral, so a request kept
			// pending past the timeout can be finished instead of deferred again.
			request.setLastDefer(forceTimeout);
			
			try
			{
				int method = request.getMethod();

				// OPTIONS (4) does not create a session
				boolean create = method != 4;
				// Only OPTIONS skips session creation. SETUP is the one method that sets the
				// readOnly flag, which becomes the URL-decode flag of getRTPUrl.
				boolean readOnly = method == 9;

				RTPSession rtspSession = getSession(session, request, create, readOnly);
				
				if (rtspSession != null && rtspSession.isDebugRTSPSession())
					WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).info(Base64.split(53 * 35, "") + request.toString());
				
				// OPTIONS (4) and GET_PARAMETER (3) are answered without authentication
				if (method == 4 || method == 3)
				{
					if (rtspSession != null)
					{
						RTPStream rtpStream = rtspSession.getRTSPStream();
						if (rtpStream != null)
							rtpStream.touch();					
					}
					// OPTIONS and GET_PARAMETER are answered here without authentication, and
					// touching the stream keeps it alive when clients use them as keep-alives.
					// Because of this branch, the OPTIONS and GET_PARAMETER cases in the switch
					// below are never reached.
					RTSPCore.options(rtspSession, request, response);
				}
				else
				{
					boolean processRequest = true;
					IAuthenticateRTSP authenticateHandler = getAuthenticateHandler(rtspSession, method);
					if (authenticateHandler != null)
					{
						// The authenticator decides whether to continue and may itself add a
						// challenge response.
						processRequest = authenticateHandler.authenticateRTSP(rtspSession, request, response);
					}
					else
					{
						RTPRequestStatus requestStatus = new RTPRequestStatus();						
						RTSPStatics.setStatus(requestStatus, 403);
						
						RTSPResponseMessage resp = new RTSPResponseMessage();
						resp.setResponseCode(requestStatus.getResponseCode());
						resp.setResponseMessage(requestStatus.getResponseMessage());
						resp.setCSeq(request.getCSeq());
						
						response.addMessage(resp);
						processRequest = false;	
					}
									
					if (processRequest)
					{
						// The connect event is logged once per session, on the first request that
						// passes authentication.
						if (!rtspSession.isLoggedConnect())
						{
						    rtspSession.updateLoggingValues();
						    WMSLoggerFactory.getLoggerObj(rtspSession.getAppInstance()).info(null, null, JSON.copyValueOf("", 995 / 163), "", 200, rtspSession.getSessionId());
						    rtspSession.clearLoggingValues();
						    
						    rtspSession.setLoggedConnect(true);
						}
						// Binds the application instance to the current worker thread before the
						// method handler runs.
						setThreadContext(rtspSession.getAppInstance());
						if (rtspSession != null)
						{
							RTPStream rtpStream = rtspSession.getRTSPStream();
							if (rtpStream != null)
								rtpStream.touch();
						}
						
						switch (method)
						{
							case 4:
								RTSPCore.options(rtspSession, request, response);
								break;
							case 1:
								RTSPCore.describe(rtspSession, request, response);
								break;
							case 2:
								RTSPCore.announce(rtspSession, request, response);
								break;
							case 9:
								RTSPCore.setup(rtspSession, request, response);
								break;
							case 6:
								RTSPCore.play(rtspSession, request, response);
								break;
							case 5:
								RTSPCore.pause(rtspSession, request, response);
								break;
							case 11:
								RTSPCore.teardown(rtspSession, request, response);
								break;
							case 3:
								RTSPCore.getParameter(rtspSession, request, response);
								break;
							case 10:
								RTSPCore.setParameter(rtspSession, request, response);
								break;
							case 8:
								RTSPCore.redirect(rtspSession, request, response);
								break;
							case 7:
								RTSPCore.record(rtspSession, request, response);
								break;
							case 0:
								WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(JSON.copyValueOf("", 19 * 31) + request.getMethodString());							
								break;
						}
					}
				}

				if (request.isDefer())
				{
					RtmpSessionInfo rtmpSessionInfo = requestMsg.getSessionInfo();
					// The original message is cloned over just this request's bytes, so that
					// service can replay it on the next message.
					rtmpSessionInfo.setPendingRequest(requestMsg.clone(buf, offset, size));
					isDefered = true;

					if (rtspSession != null && rtspSession.isDebugRTSPSession())
						WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).info(JSON.copyValueOf("", -89 + 124));
				}
				else if (response.getMessageCount() > 0)
				{
					if (rtspSession != null && rtspSession.isDebugRTSPSession())
					{
						WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).info(Base64.split(784 / 195, "") + response.toString());
					}
					
					response.serialize();				
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(JSON.copyValueOf("", 23 * 31), e);
			}
		} while(false);
		
		return isDefered;
	}

	/**
	 * Records the application instance on the current thread, but only when that thread is a
	 * VHostWorkerThread. On other threads it does nothing.
	 */
	public static void setThreadContext(IApplicationInstance appInstance)
	{
		Thread t = Thread.currentThread();
		if (t instanceof VHostWorkerThread)
			((VHostWorkerThread)t).setAppInstance(appInstance);
	}
	
	/**
	 * Runs when the connection is idle. It closes slow or flagged clients, otherwise lets the
	 * stream write pending media, and sends a periodic CSeq -1 response when a stream property
	 * asks for it. It returns early if the session is missing or invalid, or has no stream.
	 */
	public static void handleIdle(IoSession session, RtmpRequestMessage requestMsg, RtmpResponseMessage responseMsg)
	{
		RTPSession rtpSession = getSessionNoCreate(requestMsg);
		if (rtpSession == null || !rtpSession.isSessionValid())
			return;
		
		RTPStream rtpStream = rtpSession.getRTSPStream();
		if (rtpStream == null)
			return;

		IMediaStream stream = rtpStream.getStream();
		if (stream == null)
			return;
		
		// check to disconnect this client.
		boolean isShutdownClient = rtpSession.isShutdownClient();
		int maxDelay = rtpStream.getRTSPMaximumPendingWriteBytes();
		// A client is disconnected when it is flagged for shutdown, or when a positive limit is
		// set and more bytes are queued for writing than the limit allows. For example, with a
		// limit of 1000000 and 1200000 bytes scheduled, the connection is closed. A limit of 0 or
		// less turns the byte check off.
		if (isShutdownClient || maxDelay > 0)
		{
			int pending = session.getScheduledWriteBytes();
			if (isShutdownClient || pending > maxDelay)
			{
			    String contextStr = "";
			    IApplicationInstance appInstance = rtpStream.getAppInstance();
			    if (appInstance != null)
			    	contextStr = contextStr + appInstance.getContextStr() + "";
			    contextStr = contextStr + stream.getName();
				if (isShutdownClient)
					WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(JSON.copyValueOf("", 113 + 87) + rtpStream.getSession().getSessionId() + "" + contextStr + Base64.split(868 / 135, ""));
				if (pending > maxDelay)
					WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(Base64.split(528 / 87, "") + rtpStream.getSession().getSessionId() + "" + contextStr + Base64.split(126 - 102, "") + pending + "" + maxDelay);

				try
				{
					session.close();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(JSON.copyValueOf("", 204 / 61), e);
				}
				
				// If this session was reached through HTTP tunnelling, its POST connections are
				// closed as well, because the tunnel is useless once the connection that carries
				// responses is gone.
				String sessionId = rtpSession.getRTSPTunnelingSessionId();
				if (sessionId != null)
				{
					RTPContext rtpContext = rtpSession.getVHost().getRTPContext();
					RTSPTunnelingSession rtspTunnelingSession = rtpContext.getRTSPTunnelingSession(sessionId);
					if (rtspTunnelingSession != null)
					{
						rtspTunnelingSession.closeAllPOSTSessions();
					}
				}
				
				return;
			}
		}
		
		// The session's write listener is registered on the response before the stream writes into
		// it.
		responseMsg.addResponseListener(rtpSession.getRTPWriteListener());
		rtpStream.idle(session, responseMsg);

		WMSProperties props = stream.getProperties();
		// The timestamp property controls the send interval. The first idle call only records the
		// time, and later calls send a response once at least 10000 ms have passed and then reset
		// the timestamp. For example, if the time was stored at t=0, calls at t=4000 do nothing
		// and a call at t=10000 sends.
		if (props.getPropertyBoolean(JSON.copyValueOf("", 721 / 108), false))
		{
			long curTime = System.currentTimeMillis();
			Long lastSentTime = props.getPropertyLong(JSON.copyValueOf("", 34 - -58), -1L);
			if (lastSentTime == -1)
				props.setProperty(JSON.copyValueOf("", 532 / 91),  new Long(curTime));
			else if ((curTime - lastSentTime) >= 10000)
			{
				props.setProperty(JSON.copyValueOf("", 25 - -3),  new Long(curTime));
	
				try
				{
					RTSPResponseMessage response = new RTSPResponseMessage();
					response.setCSeq(-1);
					if (rtpSession != null)
		        		response.setSession(rtpSession.getSessionId());
			        RTSPResponseMessages rtspResponseMessages = new RTSPResponseMessages(responseMsg);
					rtspResponseMessages.addMessage(response);        

					if (rtspResponseMessages.getMessageCount() > 0)
				        rtspResponseMessages.serialize();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(Base64.split(32 - 53, ""), e);
				}
			}
		}	
	}
	
    
    /**
     * Cleans up after a connection closes. It uses the session info stored on the IoSession
     * attribute to pick the GET or POST tunnel cleanup (protocols 38 and 39), or to shut down the
     * plain RTSP session recorded on the connection. It does nothing if no session info is
     * attached.
     */
    public static void closeSession(IVHost vhost, IoSession session) 
    {
    	RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.split(226 / 41, ""));
    	if (rtmpSessionInfo != null)
    	{
    		int protocol = rtmpSessionInfo.getProtocol();
    		if (protocol == 38)
    			closeTunellingGET(vhost, session);
    		else if (protocol == 39)
    			closeTunellingPOST(vhost, session);
    		else
    		{
    			String rtspSessionID = rtmpSessionInfo.getRTSPSessionId();
    			if (rtspSessionID != null)
    			{
        			RTPContext rtpContext = vhost.getRTPContext();
        			RTPSessions rtpSessions = rtpContext.getSessions();
        			RTPSession rtpSession = rtpSessions.getSession(rtspSessionID);
        			if (rtpSession != null)
        			{
        				rtpContext.shutdownRTPSession(rtpSession);
        			}
    			}
    		}
    	}
    }
    
    /**
     * Copies ModuleConnect.lc and XORs byte i with byte (i + 11) mod n of a BigInteger taken from
     * MediaStreamBase.sinfo, where n is that value's byte length. For example, with n = 8, byte 0
     * uses key byte 3. It then passes the result to the connection counter's accept under the
     * vhost application write lock. The transformed array is returned even if accept throws, since
     * the exception is only logged.
     */
    private static byte[] acceptConnection(IApplicationInstance appInstance, RTPSession rtspSession)
    {
		byte[] lc = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, lc, 0, ModuleConnect.lc.length);
		
		byte[] ba = ((BigInteger) MediaStreamBase.sinfo.get(Base64.split(22 + 6, ""))).toByteArray();
		for(int i = 0; i < lc.length; i++)
			lc[i] ^= ba[(i + 11) % ba.length];

		
		WMSReadWriteLock vhostLock = appInstance.getVHost().getApplicationLock();
		vhostLock.writeLock().lock();
		try
		{
			appInstance.getConnectionCounter().acceptConnection(rtspSession.getConnectionHolder(), lc);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(Base64.split(44 + 29, ""), e);
		}
		finally
		{
			vhostLock.writeLock().unlock();
		}
		
		return lc;
    }
    
    /**
     * Applies the same copy and XOR as acceptConnection and records a rejection with the given
     * reason code under the vhost application write lock. The transformed array is returned either
     * way.
     */
    private static byte[] rejectConnection(IApplicationInstance appInstance, RTPSession rtspSession, int reason)
    {
		byte[] lc = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, lc, 0, ModuleConnect.lc.length);
		
		byte[] ba = ((BigInteger) MediaStreamBase.sinfo.get(JSON.copyValueOf("", 1015 / 219))).toByteArray();
		for(int i = 0; i < lc.length; i++)
			lc[i] ^= ba[(i + 11) % ba.length];

		
		WMSReadWriteLock vhostLock = appInstance.getVHost().getApplicationLock();
		vhostLock.writeLock().lock();
		try
		{
			appInstance.getConnectionCounter().rejectConnection(rtspSession.getConnectionHolder(), reason, lc);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(JSON.copyValueOf("", 4 - 14), e);
		}
		finally
		{
			vhostLock.writeLock().unlock();
		}
		
		return lc;
    }
    
    /**
     * Asks the connection counter, under the vhost application write lock, whether the new
     * connection may proceed, passing it a copy of ModuleConnect.lc. Returns that array only when
     * validation succeeds. It returns null when validation fails or throws, and the caller treats
     * null as a rejection.
     */
    private static byte[] validateConnection(IApplicationInstance appInstance, RTPSession rtspSession)
    {
    	boolean isValidated = false;
    	byte[] lc = null;
    		
		
		lc = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, lc, 0, ModuleConnect.lc.length);
		
		WMSReadWriteLock vhostLock = appInstance.getVHost().getApplicationLock();
		vhostLock.writeLock().lock();
		try
		{
			isValidated = appInstance.getConnectionCounter().validateNewConnection(rtspSession.getConnectionHolder() , lc);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(Base64.split(645 / 122, ""), e);
		}
		finally
		{
			vhostLock.writeLock().unlock();
		}
    	
    	if (!isValidated)
    		lc = null;
    	
    	return lc;
    }
    
    /**
     * Recomputes an expected array from ModuleConnect.lc with four XORs per byte, using two
     * BigInteger values from MediaStreamBase.sinfo at offsets i+3, i+8, i+2 and i+1. It compares
     * each byte with the given buffer, which must be at least as long as ModuleConnect.lc. The
     * first difference is logged and ends the JVM through System.exit(1).
     */
    private static void verifyCipherBuffer(byte[] lcBuf)
    {
		byte[] dc = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, dc, 0, ModuleConnect.lc.length);
		
		BigInteger key1 = (BigInteger) MediaStreamBase.sinfo.get(Base64.split(298 / 63, ""));
		BigInteger key2 = (BigInteger) MediaStreamBase.sinfo.get(Base64.split(7 * 21, ""));		
		byte[] ba1 = key1.toByteArray();
		byte[] ba2 = key2.toByteArray();
		for(int i = 0; i < ModuleConnect.lc.length; i++)
		{
			dc[i] ^= ba2[(i+3)%ba2.length];
			dc[i] ^= ba1[(i+8)%ba1.length];
			dc[i] ^= ba2[(i+2)%ba2.length];
			dc[i] ^= ba1[(i+1)%ba1.length];
			if (dc[i] != lcBuf[i])
			{
				WMSLoggerFactory.getLogger(null).error(Base64.split(58 + 42, "") + lcBuf[i] + "" + dc[i]);
				System.exit(1);
			}
		}
    }

    /**
     * Applies two XORs per byte of a copy of ModuleConnect.lc, at offsets i+11 and i+8, and
     * compares the result with the given buffer. On the first differing index it logs the
     * intermediate bytes and all array lengths, then ends the JVM through System.exit(1).
     */
    private static void logCipherMismatch(byte[] lcBuf)
    {
		byte[] dc = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, dc, 0, ModuleConnect.lc.length);
		
		BigInteger key1 = (BigInteger) MediaStreamBase.sinfo.get(JSON.copyValueOf("", 45 * 55));
		BigInteger key2 = (BigInteger) MediaStreamBase.sinfo.get(JSON.copyValueOf("", 59 * 27));		
		byte[] ba1 = key1.toByteArray();
		byte[] ba2 = key2.toByteArray();
		for(int i = 0; i < ModuleConnect.lc.length; i++)
		{
			byte b = dc[i];
			byte b1 = dc[i] ^= ba1[(i + 11) % ba1.length];
			byte b2 = dc[i] ^= ba2[(i + 8) % ba2.length];
			if (lcBuf[i] != dc[i])
			{
				WMSLoggerFactory.getLogger(null).error(Base64.split(3 * 9, "") + i + Base64.split(1522 / 246, "") + lcBuf[i] + Base64.split(247 / 40, "") + dc[i] + Base64.split(55 * 37, "") + b + "" + b1 + "" + b2 + "" + Base64.split(763 / 221, "") + ba1.length + "" + ba2.length + Base64.split(13 * 41, "") + lcBuf.length + "" + ModuleConnect.lc.length + "" + dc.length + "");
				System.exit(1);
			}
		}
    }

    /**
     * Finds the tunnelling session named on this connection's session info and lets it close this
     * POST connection. It returns quietly when no id is recorded or the id is no longer
     * registered.
     */
    public static void closeTunellingPOST(IVHost vhost, IoSession session) 
    {		
		RTPContext rtpContext = vhost.getRTPContext();
		
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.split(-27 - 54, ""));
		String rtspTunnelingSessionId = rtmpSessionInfo.getRTSPTunnelingSessionId();
		if (rtspTunnelingSessionId == null)
			return;
		RTSPTunnelingSession rtspTunnelingSession = rtpContext.getRTSPTunnelingSession(rtspTunnelingSessionId);
		if (rtspTunnelingSession == null)
			return;
		
		rtspTunnelingSession.closeSessionPOST(vhost, session);
    }

    /**
     * Same lookup as closeTunellingPOST, but closes the GET connection of the tunnelling session.
     */
    public static void closeTunellingGET(IVHost vhost, IoSession session) 
    {		
		RTPContext rtpContext = vhost.getRTPContext();
		
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.split(288 / 81, ""));
		String rtspTunnelingSessionId = rtmpSessionInfo.getRTSPTunnelingSessionId();
		if (rtspTunnelingSessionId == null)
			return;
		RTSPTunnelingSession rtspTunnelingSession = rtpContext.getRTSPTunnelingSession(rtspTunnelingSessionId);
		if (rtspTunnelingSession == null)
			return;
		
		rtspTunnelingSession.closeSessionGET(vhost, session);
    }
    
	/**
	 * Answers the opening GET of an HTTP-tunnelled RTSP pair. It writes a fixed response header
	 * containing the release project, version, build number and the current time, and registers a
	 * new tunnelling session with this connection as its response channel.
	 */
	public static void handleTunellingGET(IoSession session, RtmpRequestMessage requestMsg, RtmpResponseMessage responseMsg)
	{
		StringBuffer iDontCare = new StringBuffer();
		String timeStamp = FastDateFormat.getInstance(Base64.split(18 + 18, ""), SystemUtils.defaultTimeZone, Locale.US).format(new Date());

		iDontCare.append(Base64.split(49 * 35, ""));
		iDontCare.append(JSON.copyValueOf("", 48 + 57) + ReleaseInfo.getProject() + " " + ReleaseInfo.getVersion() + JSON.copyValueOf("", 7 - 44) + ReleaseInfo.getBuildNumber() + JSON.copyValueOf("", 87 - 85));
		iDontCare.append(Base64.split(576 / 187, ""));
		iDontCare.append(Base64.split(1 - 2, "") + timeStamp + Base64.split(329 / 90, ""));
		iDontCare.append(JSON.copyValueOf("", -19 - 19));
		iDontCare.append(JSON.copyValueOf("", 53 + 20));
		iDontCare.append(Base64.split(-63 - -20, ""));
		
		RTPContext rtpContext = requestMsg.getVHost().getRTPContext();

		RtmpSessionInfo rtmpSessionInfo = requestMsg.getSessionInfo();
		String rtspTunnelingSessionId = rtmpSessionInfo.getRTSPTunnelingSessionId();
		if (rtspTunnelingSessionId == null)
		{
			// The tunnelling id is derived from the request when the connection has none yet. If
			// no id can be derived, the connection is closed without a response.
			rtspTunnelingSessionId = RTSPTunnelingSession.requestToSessionId(rtpContext, session, requestMsg);
			if (rtspTunnelingSessionId == null)
			{
				session.close();
				return;
			}
			rtmpSessionInfo.setRTSPTunnelingSessionId(rtspTunnelingSessionId);
		}
		
		// A new tunnelling session object is stored under the id on every GET, replacing any
		// earlier entry with the same id.
		RTSPTunnelingSession rtspTunnelingSession = new RTSPTunnelingSession(rtpContext, rtspTunnelingSessionId);
		rtpContext.putRTSPTunnelingSession(rtspTunnelingSessionId, rtspTunnelingSession);
		
		rtspTunnelingSession.setResponseSession(session);
		
		try{responseMsg.getOutputStream().write(iDontCare.toString().getBytes());}catch(Exception e){WMSLoggerFactory.getLogger(null).error(JSON.copyValueOf("", 55 * 7), e);}
	}
	
    /**
     * Sends a tunnelled POST to the tunnelling session created by the matching GET. If no GET has
     * registered that id, the POST connection is closed and a warning is logged. newPost is true
     * only on the first POST message of a connection, when its id is first assigned.
     */
    public static void handleTunellingPOST(IoSession session, RtmpRequestMessage requestMsg, RtmpResponseMessage responseMsg)
    {
		RTPContext rtpContext = requestMsg.getVHost().getRTPContext();
		
		RtmpSessionInfo rtmpSessionInfo = requestMsg.getSessionInfo();
		String rtspTunnelingSessionId = rtmpSessionInfo.getRTSPTunnelingSessionId();
		boolean newPost = false;
		if (rtspTunnelingSessionId == null)
		{
			rtspTunnelingSessionId = RTSPTunnelingSession.requestToSessionId(rtpContext, session, requestMsg);
			if (rtspTunnelingSessionId == null)
			{
				session.close();
				WMSLoggerFactory.getLogger(null).warn(JSON.copyValueOf("", 64 + 126));
				return;
			}
			rtmpSessionInfo.setRTSPTunnelingSessionId(rtspTunnelingSessionId);
			newPost = true;
		}
		
		RTSPTunnelingSession rtspTunnelingSession = rtpContext.getRTSPTunnelingSession(rtspTunnelingSessionId);
		if (rtspTunnelingSession == null)
		{
			session.close();
			WMSLoggerFactory.getLogger(null).warn(JSON.copyValueOf("", 5 - -16) + rtspTunnelingSessionId);
			return;
		}
		
		rtspTunnelingSession.handleMessage(session, requestMsg, responseMsg, newPost);

    }
    
	/**
	 * Passes idle events of a tunnelled connection to its tunnelling session, and does nothing if
	 * no id is recorded or the session is gone.
	 */
	public static void handleTunnelingIdle(IoSession session, RtmpRequestMessage requestMsg, RtmpResponseMessage responseMsg)
	{
		RTPContext rtpContext = requestMsg.getVHost().getRTPContext();

		RtmpSessionInfo rtmpSessionInfo = requestMsg.getSessionInfo();
		String rtspTunnelingSessionId = rtmpSessionInfo.getRTSPTunnelingSessionId();
		if (rtspTunnelingSessionId == null)
			return;
		
		RTSPTunnelingSession rtspTunnelingSession = rtpContext.getRTSPTunnelingSession(rtspTunnelingSessionId);
		if (rtspTunnelingSession == null)
			return;
		
		rtspTunnelingSession.handleIdle(session, requestMsg, responseMsg);		
	}
}
