/*
 * Serves DVR chunk requests over HTTP to repeater clients: service receives each message,
 * serviceMsg validates it and records the client's connection preference, and onDvrChunk resolves
 * the application instance, session and stream manager before packing the requested chunk range
 * into one serialized response body. Messages of type 3 act as periodic ticks that retry a parked
 * request or close idle and stalled TCP connections, using the timeouts read in init. One HTTP
 * session id is cached per application instance in sessionIdMap and reused by later requests to
 * that instance. Every rejection on the chunk path answers 403, while requests that cannot be
 * parsed or that throw fall through to 404.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.model.HTTPSessionGetResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionValid;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerStreamNameParts;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionFactory;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.httpstreamer.util.LiveRepeaterKey;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.mina.common.IoSession;

/**
 * Acts both as the request adapter and, through IHTTPSessionFactory, as the source of its own
 * session objects, since onDvrChunk hands this instance to getOrCreateSession.
 */
public class HTTPStreamerAdapterDvrChunkStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory
{
	private static final Class<HTTPStreamerAdapterDvrChunkStreamer> selfClass = HTTPStreamerAdapterDvrChunkStreamer.class;

	/**
	 * Turned on by adapter or vhost properties in init, or forced on whenever the class logger has
	 * debug enabled.
	 */
	protected boolean debugLog = false;

	/**
	 * Minimum gap in milliseconds between two origin licence checks in onDvrChunk; a negative
	 * lastHTTPOriginLicenseCheck forces the first check.
	 */
	public static final int CROSSDOMAIN_READ_FREQUENCY = 5000;

	/**
	 * Milliseconds a parked request may wait, measured from its creation time, before service
	 * drops it and answers 404.
	 */
	protected int requestTimeout = 8000;
	/**
	 * Idle milliseconds after which a connection that asked to close on idle is closed.
	 */
	protected int tcpTimeToLive = 500;
	/**
	 * Idle milliseconds for keep-alive connections, and also how long an unchanged non-zero write
	 * backlog may last before the connection counts as stalled.
	 */
	protected int tcpKeepAliveTimeout = 5000;
	
	/**
	 * Sent as the content type header on every successful chunk response.
	 */
	protected String chunkMimeType = JSON.copyValueOf("", 45*23);
	
	/**
	 * Maps an application instance context string to the session id created for it, so every
	 * request to that instance reuses one HTTP session instead of creating a new one.
	 */
	protected Map<String, String> sessionIdMap = new HashMap<String, String>();
	
	@Override
	public void init()
	{
		// Must run first so getProperties and vhost are ready before the overrides below read
		// them.
		super.init();

		setSessionProtocol(5);

		chunkMimeType = getProperties().getPropertyStr(Base64.split(592/133,""), chunkMimeType);
		requestTimeout = getProperties().getPropertyInt(Base64.split(1083/236,""), requestTimeout);
		tcpTimeToLive = getProperties().getPropertyInt(JSON.copyValueOf("", 47+33), tcpTimeToLive);
		tcpKeepAliveTimeout = getProperties().getPropertyInt(Base64.split(86+113,""), tcpKeepAliveTimeout);

		// Each later read uses the value so far as its default, so a vhost property overrides the
		// adapter property only when it is actually set.
		debugLog = getProperties().getPropertyBoolean(	Base64.split(106-10,""), debugLog);
		debugLog = vhost.getProperties().getPropertyBoolean(Base64.split(29*19,""), debugLog);
		debugLog = vhost.getProperties().getPropertyBoolean(Base64.split(-24 - -60,""), debugLog);
		
		if (WMSLoggerFactory.getLogger(selfClass).isDebugEnabled())
			debugLog = true;
	}

	@Override
	public boolean canHandle(String inPath)
	{
		int idx = inPath.indexOf("");
		if (idx >= 0)
			inPath = inPath.substring(0, idx);
		
		// Falls back to a plain substring test on the path only when the base class pattern does
		// not match.
		boolean handlesPattern = super.canHandle(inPath);
		if (!handlesPattern)
			handlesPattern = inPath.indexOf(JSON.copyValueOf("", 47+50)) >= 0;
		
		if (debugLog)
			WMSLoggerFactory.getLogger(selfClass).info(JSON.copyValueOf("", 797/245) + inPath + Base64.split(46-34,"") + handlesPattern);
		
		return handlesPattern;
	}

	@Override
	public void service(IoSession session, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage)
	{
		long curTime = System.currentTimeMillis();
		// Type 3 is handled as a housekeeping tick rather than a client request: it either retries
		// the parked request or checks the connection for idleness.
		if (requestMessage.getType() == 3)
		{
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.split(183/52,""));
			RtmpRequestMessage rtmpRequest = rtmpSessionInfo.getAndClearPendingRequest();

			if(rtmpRequest!=null)
			{
				serviceMsg(curTime, session, rtmpRequest, responseMessage);

				// If the retry parked the request again and it has now outlived requestTimeout, it
				// is cleared so it is not retried forever; for example, created at 1000 and ticked
				// at 9500 gives 8500 > 8000, so the client gets 404.
				if(rtmpSessionInfo.isPendingRequest())
				{
					long reqDuration = curTime-rtmpRequest.getCreateTime();
					if(reqDuration>requestTimeout)
					{
						WMSLoggerFactory.getLogger(selfClass).warn(Base64.split(27+121,"") + requestTimeout);

						rtmpSessionInfo.getAndClearPendingRequest();
						responseMessage.setResponseCode(404);
					}
				}				
			}
			else
			{
				// check for connection timeout
				long lastIoTime = curTime - session.getLastIoTime();
				long bytesScheduled = session.getScheduledWriteBytes();
				boolean dropTCPConnecion = false;
				// Nothing is waiting to be written, so the backlog tracker is reset to -1 and the
				// connection is judged purely on idle time, with the shorter tcpTimeToLive for
				// clients that asked to close.
				if (bytesScheduled <= 0)
				{
					rtmpSessionInfo.setLastBytesToWriteBytes(-1);
					if (rtmpSessionInfo.isCloseOnIdle())
					{
						if (lastIoTime >= tcpTimeToLive)
							session.close();							
					}
					else if (lastIoTime >= tcpKeepAliveTimeout)
					{
						session.close();	
						dropTCPConnecion = true;
					}
				}
				else
				{
					long lastBytesScheduled = rtmpSessionInfo.getLastBytesToWriteBytes();
					long lastBytesScheduledTime = rtmpSessionInfo.getLastBytesToWriteTimecode();
					// A backlog that is new or has changed size means data is still draining, so
					// the tracker restarts from now.
					if (lastBytesScheduled==-1 || lastBytesScheduled!=bytesScheduled)
					{
						rtmpSessionInfo.setLastBytesToWriteBytes(bytesScheduled);
						rtmpSessionInfo.setLastBytesToWriteTimecode(curTime);
					}
					else
					{
						// The same backlog size has persisted too long: with defaults, 4096 bytes
						// seen at t=0 and still 4096 at t=5001 means the client stopped reading,
						// so the connection is closed.
						if (curTime - lastBytesScheduledTime > tcpKeepAliveTimeout)
						{
							session.close();	
							dropTCPConnecion = true;
						}
					}
				}
				
				// Touching each attached HTTP session on every tick keeps sessions alive for as
				// long as their TCP connection stays open.
				if (!dropTCPConnecion)
				{
					Iterator<IHTTPStreamerSession> httpSessionSet = rtmpSessionInfo.getHTTPSession().iterator();
					while(httpSessionSet.hasNext())
					{
						IHTTPStreamerSession httpSession = httpSessionSet.next();
						httpSession.touch(curTime);
					}
				}
			}			
		}
		else
		{
			serviceMsg(curTime, session, requestMessage, responseMessage);
		}
	}
	
	/**
	 * Wraps the raw message in HTTP request and response views, runs the shared validity check,
	 * stores the close-on-idle flag that service later reads, and forwards matching paths to
	 * onDvrChunk; any exception is logged and swallowed, leaving the response as it stands.
	 */
	public void serviceMsg(long curTime, IoSession session, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage)
	{
		try
		{
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(JSON.copyValueOf("", 124-53));

			String requestPath = requestMessage.getPath();
			// Only the last character is removed when the path ends with this suffix, so the
			// suffix test below sees a normalized path.
			if (requestPath.endsWith(Base64.split(37*23,"")))
				requestPath = requestPath.substring(0, requestPath.length() - 1);


			if (debugLog)
				WMSLoggerFactory.getLogger(selfClass).info(Base64.split(59*21,"") + requestPath);

			HTTPStreamerRequest httpRequest = new HTTPStreamerRequest(requestMessage);

			HTTPStreamerResponse httpResponse = new HTTPStreamerResponse(responseMessage);
			httpResponse.setHeadResponse(httpRequest.isHeadRequest());

			// checkValidRequest is expected to fill in the response itself when it rejects, so
			// returning here sends whatever it set.
			if (!checkValidRequest(httpRequest, httpResponse))
				return;

			IVHost vhost = requestMessage.getVHost();

	        // check for TCP connection: close or keep-alive
			String connection = httpRequest.getHeader(JSON.copyValueOf("", 53*35));
	        boolean closeOnIdle = false;
	        if (connection != null)
	        {
	        	if (connection.equalsIgnoreCase(Base64.split(33*41,"")))
	        		closeOnIdle = true;
	        }
	        // Stored on the shared session info so the idle check in service picks the shorter
	        // tcpTimeToLive for this connection; a missing header leaves it false.
	        rtmpSessionInfo.setCloseOnIdle(closeOnIdle);

			int fNameIdx = requestPath.indexOf("");
			if (fNameIdx >= 0)
				requestPath = requestPath.substring(0, fNameIdx);

	        if (requestPath.endsWith(JSON.copyValueOf("", 23*57)))
			{
				onDvrChunk(curTime, session, vhost, httpRequest, httpResponse);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(selfClass).error(Base64.split(3 + 18,""), e);
		}
	}
	
	/**
	 * Runs the chunk request through a fixed chain of checks (application context, licence,
	 * session validity, stream domain, session acceptance, redirect, stream manager, repeat
	 * permission, chunk collection, serialization), where the first failure sets 403 and marks the
	 * request finished. Anything left unfinished, such as a missing header, an unknown application
	 * or an exception, ends as 404 unless it is parked for retry.
	 */
	public void onDvrChunk(long curTime, IoSession session, IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		boolean finished = false;
		boolean retry = false;
        
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.split(3*45,""));

		boolean validateRequest = false;
		boolean sessionIsActive = false;
		
		IHTTPStreamerApplicationContext appCtx = null;
		try
		{
			//find out stream name, stream type (from chunklist) and name, sequence number (from chunk URL)
			String urlString = req.getHeader(JSON.copyValueOf("", 17-59));
			if(urlString!=null)
			{
				String url = HTTPStreamerUtils.urlDecode(urlString);
				
				if (debugLog)
					WMSLoggerFactory.getLogger(selfClass).info(String.format(JSON.copyValueOf("", 69+94),Base64.split(9*5,""), url));
				
				DvrStreamingURL oURLParser = new DvrStreamingURL(url, 2);
		        String applicationName = oURLParser.getAppName();
		        String applicationInstance = oURLParser.getAppInstanceName();
		        String streamName = oURLParser.getStreamName();
		        // The base name drives the stream domain string and name resolution, while the
		        // full versioned name is used for the stream manager and chunk store lookups.
		        String baseStreamName = DvrStreamManagerUtils.parseVersionedStreamForBase(streamName);
		        String queryStr = oURLParser.getQueryStr();

		        String httpStreamerAdapterName = getAdapterName();
		        
				appCtx = getHTTPStreamerAppContext(vhost, applicationName, applicationInstance, httpStreamerAdapterName, true);
				if (appCtx == null)
				{
					WMSLoggerFactory.getLogger(selfClass).warn(String.format(JSON.copyValueOf("", 47*17), Base64.split(257/56,""), url , httpStreamerAdapterName ) );
				}
				else
				{
					IApplicationInstance appInst = appCtx.getAppInstance();
					setThreadContext(appInst);

					String streamDomainStr = getStreamDomainStr(appInst, baseStreamName);
					String sessionId = null;
					boolean sessionIsNew = true;
					boolean isRepeater = isRepeater(appInst);
					String dvrId = determineDvrId(sessionIsNew, isRepeater);
					// The fragment id carries the chunk types and the inclusive start and end
					// indexes used later by canRepeat and collectChunks.
					DvrChunkFragmentId oFragment = DvrChunkFragmentId.parseURL(url);
					
					// Null for the first request to this instance, which lets getOrCreateSession
					// create a session that is then remembered below.
					sessionId = sessionIdMap.get(appInst.getContextStr());

					boolean streamDomainProtectionActive = appCtx.isHTTPOriginOn();
					// The check is rate-limited to one run per CROSSDOMAIN_READ_FREQUENCY
					// milliseconds; the timestamp is written before the check, so a failing check
					// is not repeated within that window.
					if (streamDomainProtectionActive && (this.lastHTTPOriginLicenseCheck < 0 || curTime - this.lastHTTPOriginLicenseCheck > CROSSDOMAIN_READ_FREQUENCY))
					{
						this.lastHTTPOriginLicenseCheck = curTime;
						try
						{
							String sinfo = (String) MediaStreamBase.sinfo.get("");
							String serverStr = RTMPRequestAdapter.fS(((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray(), sinfo);

							if (serverStr.indexOf(Base64.split(182/54,"") + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0	&& serverStr.indexOf("" + (String) MediaStreamBase.sinfo.get(Base64.split(263/80,"")) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
								throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
						}
						catch (Exception e)
						{
							// Any error inside the check is turned into the same
							// LicensingException, which the outer catch logs, so the request ends
							// as 404.
							throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
						}
					}

					HTTPSessionGetResponse httpSessionRsp = getOrCreateSession(req, this, appCtx, sessionId, streamDomainStr, streamDomainProtectionActive, sessionIsNew, curTime);
					IHTTPStreamerSession httpSession = httpSessionRsp.httpStreamerSession;
					if (httpSessionRsp.didCreate)
					{
						// Only a newly created session is recorded, so the first session made for
						// an instance is the one later requests look up.
						sessionIdMap.put(appInst.getContextStr(), httpSession.getSessionId());
					}
					
					HTTPStreamerStreamNameParts streamPartsToLookup = resolveStreamName(httpSession, appInst, isRepeater, baseStreamName);

					// check if we have a valid session
					if (httpSession != null)
					{
						// Validation and activity are taken from the session state; a null session
						// leaves both false, which falls into the 403 branch below.
						HTTPStreamerSessionValid streamIsValid = markSessionValid(appInst, streamPartsToLookup.resolvedName, streamPartsToLookup.streamExt, queryStr, JSON.copyValueOf("", 45*11), httpSession, req.getRemoteAddr(), curTime, sessionIsNew, false);
						validateRequest = streamIsValid.isValidated;
						sessionIsActive = streamIsValid.isActive;
						// Linking the HTTP session to the TCP session info is what lets the type 3
						// tick in service touch it and keep it alive.
						httpSession.addHTTPSessionToTCPSession(rtmpSessionInfo, appCtx);
					}

					if(!validateRequest)
					{
						WMSLoggerFactory.getLogger(selfClass).warn(Base64.split(93+57,""));
						resp.setResponseCode(403);
						setHTTPResponseHeader4xx(resp, appCtx);
						finished = true;
					}
					else if(sessionIsActive && httpSession != null)
					{
						// test if this is a new session we need to notify
						if (httpSession.getAndClearNotifyCreate())
							notifySessionCreate(httpSession, appInst);
						
						// test for stream domain mismatch
						if (!httpSession.isValidStreamDomainStr(streamDomainStr) && appCtx.isStreamDomainProtectionActive())
						{
							if (debugLog)
								WMSLoggerFactory.getLogger(selfClass).info(String.format(Base64.split(450/99,""), JSON.copyValueOf("", 21*45) ,url, streamDomainStr));
		
							resp.setResponseCode(403);
							setHTTPResponseHeader4xx(resp, appCtx);
							finished = true;
						}
						// if we are active 
						else if(sessionIsActive)
						{				
							// check if the session is still valid with the server
							if (httpSession != null && !httpSession.isAcceptSession())
							{
								if (debugLog)
									WMSLoggerFactory.getLogger(selfClass).info(String.format(JSON.copyValueOf("", 88+56) ,JSON.copyValueOf("", -54 - -63), url));
								resp.setResponseCode(403);
								setHTTPResponseHeader4xx(resp, appCtx);
								finished = true;
							}
							else if (httpSession.isRedirectSession())
							{
								WMSLoggerFactory.getLogger(selfClass).info(Base64.split(1300/229,"") + url + Base64.split(1542/243,"") + httpSession.getSessionId() + JSON.copyValueOf("", -9-51) + httpSession.getRedirectSessionURL());
								httpSession.doSessionRedirect(resp);
								finished = true;
							}
							else
							{
								IDvrStreamManager streamManager = findStreamManager(appInst, dvrId, streamName);
								if (streamManager == null)
								{
									WMSLoggerFactory.getLogger(selfClass).warn(String.format(Base64.split(582/151,""), JSON.copyValueOf("", 39*61) ,url, streamName ) );
									resp.setResponseCode(403);
									setHTTPResponseHeader4xx(resp, appCtx);
									finished = true;
								}
								else
								{
									ArrayList<Integer> types = oFragment.getTypes();
									int startIndex = oFragment.getStartIndex();
									int endIndex = oFragment.getEndIndex();
									
									if (!canRepeat(streamManager, streamName, types, startIndex, endIndex))
									{
										WMSLoggerFactory.getLogger(selfClass).warn(String.format(Base64.split(57*17,""),Base64.split(36-32,"") ,url ,streamName));
										resp.setResponseCode(403);
										setHTTPResponseHeader4xx(resp, appCtx);
										finished = true;
									}
									else
									{
										// A holder with no chunks, for example when none of the
										// requested indexes exist in the store, is rejected like a
										// missing holder.
										DvrRawChunksHolder objRawChunksHolder = collectChunks(streamManager, streamName, types, startIndex, endIndex);
										if (objRawChunksHolder == null || objRawChunksHolder.getNumberChunks() <= 0)
										{
											WMSLoggerFactory.getLogger(selfClass).warn(String.format(JSON.copyValueOf("", 560/162), JSON.copyValueOf("", 59*47), url, streamName, startIndex, endIndex));
											resp.setResponseCode(403);
											setHTTPResponseHeader4xx(resp, appCtx);
											finished = true;
										}
										// serialize chunks into specifically formatted byte array
										else 
										{
											// The play event is logged once per session, guarded
											// by checkAndSetPlayLogged.
											if (!httpSession.checkAndSetPlayLogged())
											{
												WMSLoggerFactory.getLogger(selfClass).info(null, httpSession.getStream(), JSON.copyValueOf("", 26+68), "", 200, httpSession.getStreamName());
											}
											resp.setHeader(Base64.split(1177/196,""),  chunkMimeType);
											// Assumes the application context is the DVR chunk
											// streamer type; any other type throws here, and the
											// outer catch turns that into a 404.
											resp.setHeader(JSON.copyValueOf("", 51*43),  ((HTTPStreamerApplicationContextDvrChunkStreamer)appCtx).getCacheControl());
											resp.setHeader(JSON.copyValueOf("", 55*55),  getHTTPDate());

											String dvrStreamId = streamManager.getProperties().getPropertyStr(JSON.copyValueOf("", 1035/232), null);
											// An empty stream id property is treated the same as
											// an absent one, so serialize receives either null or
											// a real value.
											if(StringUtils.isEmpty(dvrStreamId))
												dvrStreamId = null;
											String sharedSecret = streamManager.getApplicationInstance().getProperties().getPropertyStr(Base64.split(56+45,""), null);
											// The master signature ties the payload to this
											// server's GUID and the stream manager's context
											// string.
											String masterSignature = LiveRepeaterKey.getServerGUID() + "" + streamManager.getContextStr();
											byte[] bytesChunksHolder = objRawChunksHolder.serialize(dvrStreamId, sharedSecret, masterSignature);
											
											if(bytesChunksHolder==null)
											{
												WMSLoggerFactory.getLogger(selfClass).error(String.format(JSON.copyValueOf("", 521/161), JSON.copyValueOf("", 421/135), url, streamName,  startIndex, endIndex ) );
												resp.setResponseCode(403);
												setHTTPResponseHeader4xx(resp, appCtx);
												finished = true;
											}
											else
											{
												// Honors any byte range in the request and returns
												// the number of body bytes actually sent, which
												// drives the counters below.
												int playBytes = setResponseBody(bytesChunksHolder, ((HTTPStreamerRequest)req).getByteRange(), (HTTPStreamerResponse)resp);

												if (debugLog)
													WMSLoggerFactory.getLogger(selfClass).info(JSON.copyValueOf("", -21-27) + playBytes);
												
												// track stream bandwidth out
												if (httpSession != null)
												{
													IMediaStream vstream = httpSession.getStream();
													if (vstream != null)
														vstream.getMediaIOPerformance().incrementMessagesOut(playBytes, 1);
													
													// The session counter includes header bytes, unlike
													// the stream counter above, which counts body bytes
													// only.
													httpSession.getIOPerformanceCounter().incrementMessagesOut(playBytes + resp.getHeaderSize(), 1);
												}
												
												finished = true;
											}	// if(bytesChunksHolder==null)
										}  // if (objRawChunksHolder == null || objRawChunksHolder.getNumberChunks() <= 0)
									} // if(!canRepeat(streamManager, streamName, types, startIndex, endIndex))
								} // if(streamManager==null)
							}
						}
					}
					else
					{
						resp.setResponseCode(403);
						setHTTPResponseHeader4xx(resp, appCtx);
						finished = true;
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(selfClass).error( JSON.copyValueOf("", 755/215), e);
		}
		
		if(!finished)
		{
			// Parking the raw request on the session info lets the next type 3 tick in service
			// replay it; otherwise the client gets 404.
			if(retry)
				rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest)req).getRTMPRequest());
			else
			{
				resp.setResponseCode(404);
				setHTTPResponseHeader4xx(resp, appCtx);
			}
		}
	}

	@Override
	public String getStreamDomainStr(IApplicationInstance appInst, String streamName)
	{
		// The result depends only on the vhost name and the instance context, so every stream in
		// one application instance shares the same domain string, and streamName does not affect
		// it.
		String streamDomainStr = appInst.getVHost().getName() + "" + appInst.getContextStr();
		return streamDomainStr;
	}


	/**
	 * Permits repeating only when the stream has a store and, if that store is encrypted, the
	 * manager has a repeater shared secret to protect the output.
	 */
	protected boolean canRepeat(IDvrStreamManager streamManager, String streamName, ArrayList<Integer> types, int startIndex, int endIndex)
	{
		if (streamManager == null)
			return false;
		if (debugLog)
			WMSLoggerFactory.getLogger(selfClass).info(String.format(JSON.copyValueOf("", 64-11), JSON.copyValueOf("", 39*37) , streamManager.getContextStr() + "" + streamName , startIndex, endIndex ));
		IDvrStreamStore streamStore = streamManager.getStreamStore(streamName);
	    
		if (streamStore == null)
		{
			WMSLoggerFactory.getLogger(selfClass).warn(String.format(Base64.split(21-20,""), JSON.copyValueOf("", 55*47) , streamManager.getContextStr() + "" + streamName ) );
			return false;
		}
		if (streamStore.hasEncryption() && StringUtils.isEmpty(streamManager.getEncryptionRepeaterSharedSecret()))
		{
			WMSLoggerFactory.getLogger(selfClass).error(String.format(JSON.copyValueOf("", 27*19), JSON.copyValueOf("", 607/113) , streamStore.getContextStr()));
			return false;
		}
		
		return true;
	}

	/**
	 * Returns null only when there is no manager or store; otherwise it returns a holder, possibly
	 * empty, for example when start is greater than end and the loop never runs.
	 */
	private final DvrRawChunksHolder collectChunks(IDvrStreamManager streamManager, String streamName, ArrayList<Integer> streamTypes, int iSessionStart, int iSessionEnd)
	{
		if(streamManager==null)
			return null;
		
		DvrChunk oChunk = null;
		if (debugLog)
			WMSLoggerFactory.getLogger(selfClass).info(String.format(JSON.copyValueOf("", 355/59), Base64.split(825/127,""), streamManager.getContextStr() + "" + streamName, iSessionStart, iSessionEnd ));
		IDvrStreamStore objStreamStore = null;
		objStreamStore = streamManager.getStreamStore(streamName);
		if (objStreamStore == null)
		{
			WMSLoggerFactory.getLogger(selfClass).warn(String.format(JSON.copyValueOf("", 408/63), Base64.split(32+25,""), streamManager.getContextStr() + "" + streamName ) );
			return null;
		}
		
		DvrRawChunksHolder objHolder = new DvrRawChunksHolder();
		
		try
		{
			// Indexes form the outer loop and types the inner one, so types [1,2] with indexes 5
			// to 6 are added as (1,5), (2,5), (1,6), (2,6).
			for (int j = iSessionStart; j <= iSessionEnd; j++)
			{
				for (int i : streamTypes)
				{
					oChunk = objStreamStore.getDvrChunkByIndex(i, j);
					if (oChunk != null)
					{
						if (debugLog)
							WMSLoggerFactory.getLogger(selfClass).info(String.format(JSON.copyValueOf("", 537/149), JSON.copyValueOf("", 56+25), i, j) );
						addChunkToHolder(objHolder, i, j, oChunk);
					}
					else
					{
						// A missing chunk is logged and skipped, so the holder can hold fewer
						// blocks than requested.
						WMSLoggerFactory.getLogger(selfClass).warn(String.format(JSON.copyValueOf("", 4-38), Base64.split(607/114,""), objStreamStore.getContextStr(), i, j));
					}
				}
			}
		}
		catch (Exception e)
		{
			// An exception stops collecting, but the chunks gathered so far are still returned.
			WMSLoggerFactory.getLogger(selfClass).error(String.format(JSON.copyValueOf("",106-18), JSON.copyValueOf("", 33 - -38), objStreamStore.getContextStr(), e.getMessage()), e);
		}
		if (debugLog)
			WMSLoggerFactory.getLogger(selfClass).info(Base64.split(-64-4,"") + objHolder + Base64.split(15-31,"") + objHolder.getNumberChunks());
		return objHolder;
	}

	private final IDvrStreamManager findStreamManager(IApplicationInstance appInst, String dvrStreamId, String streamName)
	{
		if (debugLog)
			WMSLoggerFactory.getLogger(selfClass).info(String.format(Base64.split(51*13,""), Base64.split(19+35,"") , appInst.getContextStr() + "" + streamName ));
		
		// Always passes true for isServerNew, so the lookup is done the same way for every
		// request.
		boolean isServerNew = true;

		// find stream manager
		return DvrStreamManagerUtils.getStreamManager(appInst, dvrStreamId, streamName, isServerNew);
	}	

	private final void addChunkToHolder(DvrRawChunksHolder objHolder, int i, int j, DvrChunk oChunk)
	{
		// Each block keeps its type and index next to the chunk, so the serialized output records
		// where each chunk came from.
		DvrRawChunkBlock rawChunk = new DvrRawChunkBlock(i, j, oChunk);
		objHolder.addChunk(rawChunk);
	}
	
	@Override
	public IHTTPStreamerSession createHTTPSessionInstance()
	{
		// Gives getOrCreateSession a DVR chunk session whenever it needs to create one for this
		// adapter.
		return new HTTPStreamerSessionDvrChunk();
	}
}
