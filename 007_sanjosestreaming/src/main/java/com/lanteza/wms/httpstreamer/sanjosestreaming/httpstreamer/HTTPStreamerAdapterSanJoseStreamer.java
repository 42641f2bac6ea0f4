/*
 * Serves San Jose style HTTP streaming requests that arrive on an Apache MINA IoSession. service
 * separates keep-alive/cleanup messages (type 3) from ordinary requests, and serviceMsg routes
 * each ordinary request by its path to onPlaylist, onMediaFile or onCrossdomain. onPlaylist and
 * onMediaFile follow the same path: resolve the application context, look up or create the HTTP
 * session from the id in the URL, resolve the stream name, validate the session, then answer from
 * a DVR store, a live packetizer or a VOD index. When content is not ready, the request is stored
 * on the connection's RtmpSessionInfo as a pending request. The next type 3 message replays it
 * through serviceMsg until it is answered or older than requestTimeout; an unanswered request that
 * is not pending ends as 404. State shared across requests lives in the adapter fields loaded by
 * init, the crossdomain cache, and the per-client IHTTPStreamerSession objects.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignedEntry;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignmentManager;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.HTTPSessionGetResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionValid;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerStreamNameParts;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionFactory;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.dvr.DvrPlayerAdapterSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.security.ModuleCoreSecurity;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.vhost.IVHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.mina.common.IoSession;

public class HTTPStreamerAdapterSanJoseStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory {
	/**
	 * Logger key for every log call in this class except the missing-fragment debug message in
	 * onMediaFile, which logs under ModuleCore instead.
	 */
	private static final Class<HTTPStreamerAdapterSanJoseStreamer> CLASS = HTTPStreamerAdapterSanJoseStreamer.class;

	// logging
	protected boolean debugLog = false;
	/**
	 * Gates the per-chunk trace in getChunkFromDvrStore; init never loads it from properties, so
	 * it keeps its initial value unless a subclass assigns it.
	 */
	protected boolean dvrLog = false;

	// global properties
	public static final int CROSSDOMAIN_READ_FREQUENCY = 5000;

	// properties
	protected int requestTimeout = 8000; // pending request timeout in milliseconds
	/**
	 * Applies only to connections that serviceMsg marked close-on-idle from the request's
	 * connection header; service compares it against the time since the IoSession's last I/O.
	 */
	protected int tcpTimeToLive = 500; // idle close time in milliseconds when closing on idle
	/**
	 * service uses this limit twice: as the idle limit for connections that are not close-on-idle,
	 * and as the longest time a nonzero scheduled-write byte count may stay unchanged before the
	 * socket is closed.
	 */
	protected int tcpKeepAliveTimeout = 5000; // keep alive timeout in milliseconds

	/**
	 * Default values; init replaces each one from adapter properties, passing the current value as
	 * the fallback so an absent property keeps it.
	 */
	protected String playlistMimeType = JSON.copyValueOf("", 35 + 92);
	protected String videoMimeType = Base64.split(3 + 38, "");
	protected String audioAACMimeType = JSON.copyValueOf("", 65 + 73);
	protected String audioMP3MimeType = JSON.copyValueOf("", 31 * 15);
	protected String keyMimeType = JSON.copyValueOf("", 61 * 23);

	/**
	 * Raw path as configured; getCrossdomainFile expands it once against the vhost name and home
	 * path and writes the expanded form back into this same field, with crossdomainResolved
	 * recording that this happened.
	 */
	protected String crossdomainPath = JSON.copyValueOf("", 68 + 97);
	protected boolean crossdomainResolved = false;

	// cross domain policy variables
	protected long lastCrossdomainRead = -1;
	/**
	 * Cached policy text shared by all requests to this adapter; null until a read succeeds, and
	 * refreshed by onCrossdomain no more often than every CROSSDOMAIN_READ_FREQUENCY milliseconds.
	 */
	protected String crossdomainStr = null;

	// query parameter names
	protected String playStartQueryParameter = JSON.copyValueOf("", 1192 / 202);
	/**
	 * Names of the query parameters whose values onPlaylist parses with Long.parseLong for play
	 * start, duration and seek; a value that does not parse is ignored and the earlier value kept.
	 */
	protected String playDurationQueryParameter = Base64.split(89 - 68, "");
	protected String playSeekQueryParameter = Base64.split(-7 - 42, "");
	/**
	 * When this parameter is present in the query, its value replaces the session's VOD transcode
	 * NGRP for the VOD index that onPlaylist builds.
	 */
	protected String ngrpQueryParameter = JSON.copyValueOf("", 1022 / 225);
	/**
	 * Caption parameter names read by buildTimedTextRequest; the language value is lower-cased
	 * there before it is parsed.
	 */
	protected String captionLanguageQueryParameter = Base64.split(1 - -31, "");
	protected String captionFilenameQueryParameter = JSON.copyValueOf("", 66 - 25);

	public HTTPStreamerAdapterSanJoseStreamer() {
		super();
	}

	@Override
	public void init() {
		// super.init runs first, before any read through getProperties() or super.vhost below.
		super.init();

		setSessionProtocol(2);

		// onPlaylist, onMediaFile and getChunkFromDvrStore later cast dvrPlayerAdapter to
		// DvrPlayerAdapterSanJose, so assigning any other type here would make those casts throw.
		super.dvrPlayerAdapter = new DvrPlayerAdapterSanJose();

		// The crossdomain path is read from super.properties and the other settings through
		// getProperties(); every call passes the current field as the fallback.
		crossdomainPath = super.properties.getPropertyStr(JSON.copyValueOf("", 819 / 228), crossdomainPath);

		playlistMimeType = getProperties().getPropertyStr(JSON.copyValueOf("", 26 - -45), playlistMimeType);
		videoMimeType = getProperties().getPropertyStr(Base64.split(25 * 39, ""), videoMimeType);
		audioAACMimeType = getProperties().getPropertyStr(JSON.copyValueOf("", 25 * 47), audioAACMimeType);
		audioMP3MimeType = getProperties().getPropertyStr(Base64.split(116 - 6, ""), audioMP3MimeType);
		keyMimeType = getProperties().getPropertyStr(Base64.split(15 - -7, ""), keyMimeType);

		// Milliseconds a parked request may wait; service drops it with 404 once it is older than
		// this.
		requestTimeout = getProperties().getPropertyInt(JSON.copyValueOf("", -48 - 8), requestTimeout);

		tcpTimeToLive = getProperties().getPropertyInt(JSON.copyValueOf("", 61 * 13), tcpTimeToLive);
		tcpKeepAliveTimeout = getProperties().getPropertyInt(JSON.copyValueOf("", 482 / 125), tcpKeepAliveTimeout);
	
		playStartQueryParameter = getProperties().getPropertyStr(Base64.split(495 / 77, ""), playStartQueryParameter);
		playDurationQueryParameter = getProperties().getPropertyStr(JSON.copyValueOf("", 295 / 77), playDurationQueryParameter);
		playSeekQueryParameter = getProperties().getPropertyStr(Base64.split(418 / 67, ""), playSeekQueryParameter);
		ngrpQueryParameter = getProperties().getPropertyStr(JSON.copyValueOf("", -51 - -8), ngrpQueryParameter);

		captionLanguageQueryParameter = getProperties().getPropertyStr(JSON.copyValueOf("", 52 - 15), captionLanguageQueryParameter);
		captionFilenameQueryParameter = getProperties().getPropertyStr(Base64.split(7 * 45, ""), captionFilenameQueryParameter);

		// logging properties
		debugLog = getProperties().getPropertyBoolean(Base64.split(57 * 47, ""), debugLog);
		// Debug logging is layered: the adapter property, then two vhost properties, each using
		// the previous result as its fallback, so the last of the three that is actually set
		// decides.
		debugLog = super.vhost.getProperties().getPropertyBoolean(JSON.copyValueOf("", -45 - 15), debugLog);
		debugLog = super.vhost.getProperties().getPropertyBoolean(JSON.copyValueOf("", 29 * 29), debugLog);

		// A logger already at debug level forces debugLog on, whatever the properties say.
		if (WMSLoggerFactory.getLogger(CLASS).isDebugEnabled())
			debugLog = true;
	}

	@Override
	public boolean canHandle(String path) {
		// The path is truncated at the index found by indexOf before any test, so both the base
		// class and the substring check below see only the leading part.
		int qIdx = path.indexOf("");
		if (qIdx >= 0)
			path = path.substring(0, qIdx);

		// If the base class rejects the path, a substring test gets a second chance; either one
		// returning true accepts the request.
		boolean canHandle = super.canHandle(path);
		if (!canHandle)
			canHandle = path.indexOf(Base64.split(55 * 31, "")) >= 0;

		if (debugLog)
			WMSLoggerFactory.getLogger(CLASS).info(JSON.copyValueOf("", 15 * 45)+path+Base64.split(59 * 11, "")+canHandle);

		return canHandle;
	}

	/**
	 * Called per request message on the connection; type 3 messages carry no client request and
	 * are used for keep-alive and cleanup, while every other type goes straight to serviceMsg.
	 */
	public void service(IoSession session, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage) {
		// One timestamp is taken per call and passed down, so every timeout and idle check made
		// during this call uses the same time.
		long currentTimeMS = System.currentTimeMillis();

		// is this a keep alive/cleanup request
		if (requestMessage.getType() == 3) 
		{
			// The per-connection RtmpSessionInfo is read from an IoSession attribute; the code
			// below assumes it is present.
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.split(48 + 67, ""));

			// process first pending request
			RtmpRequestMessage pendingRequest = rtmpSessionInfo.getAndClearPendingRequest();
			if (pendingRequest != null) {
				serviceMsg(currentTimeMS, session, pendingRequest, responseMessage);

				// If the replay parked the request again and the original request is older than
				// requestTimeout, the slot is cleared and this message answers 404. Example:
				// created at 1000, now 9500, timeout 8000: 8500 > 8000, so it is dropped.
				if (rtmpSessionInfo.isPendingRequest() && (currentTimeMS - pendingRequest.getCreateTime()) > requestTimeout) {
					WMSLoggerFactory.getLogger(CLASS).warn(Base64.split(-25 - -49, "")+requestTimeout);
					rtmpSessionInfo.getAndClearPendingRequest();
					responseMessage.setResponseCode(404);
				} 
			}
			else {
				// With no pending request, the connection is checked for idling or a stuck write.
				long idleTimeMS = currentTimeMS - session.getLastIoTime();
				long bytesToWrite = session.getScheduledWriteBytes();
				boolean didClose = false;
				if (bytesToWrite <= 0) 
				{
					// Nothing is queued, so the stuck-write tracker is reset to -1, meaning no
					// count is being watched.
					rtmpSessionInfo.setLastBytesToWriteBytes(-1);
					// Close-on-idle connections use the shorter tcpTimeToLive; other connections
					// use tcpKeepAliveTimeout.
					if (rtmpSessionInfo.isCloseOnIdle()) {
						if (idleTimeMS >= tcpTimeToLive) {
							session.close();
						}
					}
					else if (idleTimeMS >= tcpKeepAliveTimeout) 
					{
						session.close();
						didClose = true;
					}
				}
				else
				{
					// Bytes are queued: if the count has not changed since an earlier message for
					// longer than tcpKeepAliveTimeout, the write counts as stuck and the
					// connection is closed. Example: 4096 bytes recorded at 0 and still 4096 at
					// 5001 with the default 5000 closes it; any different count records the new
					// value and restarts the clock.
					long lastBytesToWrite = rtmpSessionInfo.getLastBytesToWriteBytes();
					long lastBytesToWriteTimecodeMS = rtmpSessionInfo.getLastBytesToWriteTimecode();

					// stuck bytes to write keep alive
					if (lastBytesToWrite != -1 && lastBytesToWrite == bytesToWrite) 
					{
						if (currentTimeMS - lastBytesToWriteTimecodeMS > tcpKeepAliveTimeout) 
						{
							session.close();
							didClose = true;
						}
					}
					else
					{
						rtmpSessionInfo.setLastBytesToWriteBytes(bytesToWrite);
						rtmpSessionInfo.setLastBytesToWriteTimecode(currentTimeMS);
					}					
				}
				
				// Every HTTP session attached to this connection is touched with the current time,
				// unless a close above set didClose.
				if (!didClose)
				{
					// The double cast through a raw Set converts the element type returned by
					// getHTTPSession.
					Set<IHTTPStreamerSession> httpSessions = (Set<IHTTPStreamerSession>)(Set)rtmpSessionInfo.getHTTPSession();				
					for (IHTTPStreamerSession httpSession : httpSessions)
						httpSession.touch(currentTimeMS);
				}
			}
		} else {
			serviceMsg(currentTimeMS, session, requestMessage, responseMessage);
		}
	}

	/**
	 * Routes one request by its path; any exception is logged and swallowed, so the response keeps
	 * whatever the handlers had set on it.
	 */
	public void serviceMsg(long currentTimeMS, IoSession session, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage) {
		try {
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.split(631 / 92, ""));

			String httpRequestPath = requestMessage.getPath();

			// When the path ends with the tested suffix, the substring drops exactly one trailing
			// character before routing.
			if (httpRequestPath.endsWith(Base64.split(49 * 13, "")))
				httpRequestPath = httpRequestPath.substring(0, httpRequestPath.length() - 1);

			if (debugLog) 
				WMSLoggerFactory.getLogger(CLASS).info(Base64.split(41 * 59, "") + httpRequestPath);

			// Both messages are wrapped here; the handlers cast their arguments back to these
			// wrapper types for getByteRange, setResponseBody and getRTMPRequest.
			HTTPStreamerRequest httpRequest = new HTTPStreamerRequest(requestMessage);
			HTTPStreamerResponse httpResponse = new HTTPStreamerResponse(responseMessage);

			// checkValidRequest gates every dispatch; a request it rejects is not routed to any
			// handler here.
			if (checkValidRequest(httpRequest, httpResponse))
			{
				IVHost vhost = requestMessage.getVHost();

				String connectionHeader = httpRequest.getHeader(JSON.copyValueOf("", 55 * 29));

				// keep alive support
				boolean closeOnIdle = false;
				// Close-on-idle is set fresh on every request from the connection header, compared
				// case-insensitively; service reads it on later keep-alive messages to choose the
				// shorter idle limit.
				if (connectionHeader != null && connectionHeader.equalsIgnoreCase(Base64.split(83 + 47, "")))
					closeOnIdle = true;
				rtmpSessionInfo.setCloseOnIdle(closeOnIdle);

				// The same truncation as in canHandle, applied before the suffix tests.
				int qIdx = httpRequestPath.indexOf("");
				if (qIdx >= 0)
					httpRequestPath = httpRequestPath.substring(0, qIdx);

				// determine type of request
				if (httpRequestPath.endsWith(JSON.copyValueOf("", -10 - 46)) || httpRequestPath.endsWith(JSON.copyValueOf("", -54 - -63)))
				{
					onPlaylist(currentTimeMS, session, vhost, httpRequest, httpResponse, httpRequestPath.endsWith(Base64.split(155 / 32, "")));	
				}
				else
				{
					// The contains test for media fragments is checked before the crossdomain
					// suffix, so a path matching both goes to onMediaFile; a path matching none
					// gets no handler and no response code here.
					if (httpRequestPath.indexOf(JSON.copyValueOf("", 748 / 196)) >= 0)
					{
						onMediaFile(currentTimeMS, session, vhost, httpRequest, httpResponse);
					}
					else if (httpRequestPath.endsWith(JSON.copyValueOf("", 804 / 166)))
					{
						onCrossdomain(currentTimeMS, session, vhost, httpRequest, httpResponse);
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.copyValueOf("", 59 - 45), e);
		}
	}

	/**
	 * Returns the given session, or a new HTTPStreamerSessionSanJose filled from the request, so
	 * resolveStreamName always has a session to read from; this method does not store the new
	 * session anywhere.
	 */
	public IHTTPStreamerSession createPhantomSessionIfNeeded(IHTTPStreamerSession session, IHTTPRequest httpRequest) {
		IHTTPStreamerSession sess = session;
		if (sess == null) {
			sess = new HTTPStreamerSessionSanJose();
			if (httpRequest != null) 
				sess.extractHTTPRequestInfo(httpRequest);
		}
		return sess;
	}
	
	// sanjose methods
	// crossdomain methods
	public File getCrossdomainFile() {
		// Expansion happens once, on the first call made while a vhost is set, using a two-entry
		// map built from the vhost name and home path; with no vhost the raw path is used and
		// expansion is tried again on the next call.
		if (!crossdomainResolved && super.vhost != null) {
			Map<String, String> varMap = new HashMap<String, String>();
			varMap.put(Base64.split(79 + 57, ""), super.vhost.getName());
			varMap.put(Base64.split(93 + 28, ""), super.vhost.getHomePath());

			crossdomainPath = SystemUtils.expandEnvironmentVariables(crossdomainPath, varMap);

			crossdomainResolved = true;
		}
		// A new File is built on each call; the caller checks whether it exists.
		return new File(crossdomainPath);
	}

	public void onCrossdomain(long currentTimeMS, IoSession session, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse) {
		try {
			// The file is re-read when nothing is cached or the last read is more than 5000 ms
			// old. Example: read at 10000; a request at 14000 uses the cache, and one at 15001
			// reads the file again.
			if(crossdomainStr == null || currentTimeMS - lastCrossdomainRead > CROSSDOMAIN_READ_FREQUENCY) {
				File crossdomainFile = getCrossdomainFile();
				// When the file is missing, lastCrossdomainRead is not updated, so every request
				// checks again, and any text cached earlier is still served.
				if (crossdomainFile.exists()) {
					BufferedReader in = null;
					try {
						StringBuffer crossdomainBuffer = new StringBuffer();
						in = new BufferedReader(new FileReader(crossdomainFile));

						String str = null;
						// Each line read gets a newline appended, so the original line endings are
						// not kept.
						while ((str = in.readLine()) != null)
							crossdomainBuffer.append(str + "\n");
						// The cache is replaced only after the whole file has been read; a read
						// error leaves the old text in place and still advances
						// lastCrossdomainRead.
						crossdomainStr = crossdomainBuffer.toString();
					}
					catch (Exception e) {

					}
					finally {
						if (in != null)
							try {
								in.close();
							}
						catch (Exception e) {}
					}
					lastCrossdomainRead = currentTimeMS;
				}
			}

			// Null or empty policy text answers 404 instead of an empty body.
			boolean isCrossdomainPolicyValid = true;
			if (crossdomainStr == null) {
				isCrossdomainPolicyValid = false;
			} else if (crossdomainStr.length() == 0) {
				isCrossdomainPolicyValid = false;
			}

			try {
				if (isCrossdomainPolicyValid) {
					httpResponse.setHeader(JSON.copyValueOf("", 61 + 121), "");
					httpResponse.setHeader(Base64.split(117 - 102, ""), "");
					httpResponse.setHeader(JSON.copyValueOf("", 58 - 5), "");

					// getBytes uses the platform default charset; setResponseBody applies the
					// request's byte range to these bytes.
					setResponseBody(crossdomainStr.getBytes(), ((HTTPStreamerRequest) httpRequest).getByteRange(), (HTTPStreamerResponse) httpResponse);
				} else {
					httpResponse.setResponseCode(404);
				}
			}
			catch (Exception e) {
				WMSLoggerFactory.getLogger(CLASS).error(JSON.copyValueOf("", 36 - 63), e);
			}
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(CLASS).error(JSON.copyValueOf("", 812 / 160), e);
		}
	}

	// playlist methods
	public void onPlaylist(long currentTimeMS, IoSession session, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse, boolean isF4MRequest) {
		// received means a response was written and pending means content is not ready yet; the
		// tail of the method turns neither into 404 and pending alone into a parked request for
		// service to replay.
		boolean received = false;
		boolean pending = false;
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.split(15 + 82, ""));
		String sessionId = null;

		// Collects the stream version chosen for each DVR stream during the checks below; it is
		// stored in the new DvrSessionInfo so later requests from this session reuse the same
		// versions.
		HashMap<String, String> streamVersionMap = new HashMap<String, String>();

		// dvr variables
		DvrPlaylistRequest dvrPlaylistRequest = null;
		// Set only on the multi-stream DVR check path; supplies the alignment id saved on the
		// session and is passed to the DVR manifest and bootstrap builders.
		IDvrMbrPlaylistAlignment dvrMbrPlaylistAlignment = null;

		String logInfo = "";
		IHTTPStreamerApplicationContext applicationContext = null;

		HTTPStreamerSanJoseRequestContext requestContext = new HTTPStreamerSanJoseRequestContext();
		// The request type starts at 10 and becomes 11 below for a non-F4M request; this context
		// is handed to notifyStreamerRequest.
		requestContext.setRequestType(10);
		requestContext.setRequest(httpRequest);
		
		// leaving this block without a response falls through to the pending/404 handling below
		handleRequest:
		try {
			// The streaming URL comes from a request header and is URL-decoded; without that
			// header nothing is handled and the request ends as 404.
			String streamingURL = httpRequest.getHeader(Base64.split(1363 / 232, ""));
			if (streamingURL != null) {
				streamingURL = HTTPStreamerUtils.urlDecode(streamingURL);
				if (streamingURL.endsWith(JSON.copyValueOf("", 8 - -17)))
					streamingURL = streamingURL.substring(0, streamingURL.length() - 1);

				// The URL is parsed in mode 1 here, against mode 2 in onMediaFile; it supplies the
				// application, instance, stream name and query string.
				SanJoseStreamingURL parsedSanJoseStreamingURL = new SanJoseStreamingURL(streamingURL, 1);

				String appName = parsedSanJoseStreamingURL.getAppName();
				String appInstance = parsedSanJoseStreamingURL.getAppInstanceName();
				String streamName = parsedSanJoseStreamingURL.getStreamName();
				String streamExt = httpRequest.getHeader(JSON.copyValueOf("", 35 * 31));
				String queryStr = parsedSanJoseStreamingURL.getQueryStr();

				// The query map is also written to later: the session id is put into it under a
				// fixed key.
				Map<String, String> queryArray = HTTPUtils.splitQueryStr(queryStr);

				String liveStreamPacketizerName = null;
				logInfo = "" + streamingURL + Base64.split(11 * 35, "") + appName + "" + appInstance;

				String filteredQueryStr = null;

				// A null context is logged with the URL and application name and leads to a 404
				// with no context for the 4xx headers.
				applicationContext = (IHTTPStreamerApplicationContext) getHTTPStreamerAppContext(vhost, appName, appInstance, getAdapterName(), true);

				if (applicationContext == null) {
					WMSLoggerFactory.getLogger(CLASS).warn(JSON.copyValueOf("", 898 / 147) + logInfo + Base64.split(41 * 41, "") + appName + "" + appInstance);
				} else {
					IApplicationInstance appInstanceObj = applicationContext.getAppInstance();
					// Called before any other use of appInstanceObj in this request.
					setThreadContext(appInstanceObj);
					// filteredQueryStr is the context-filtered query; later the session's user
					// query is appended to it and the result is substituted into the manifest
					// text.
					filteredQueryStr = HTTPUtils.assembleQueryStr(applicationContext.filterQueryStr(queryArray));

					String streamDomainStr = getStreamDomainStr(appInstanceObj, streamName);
					String bitrateStr = null;

					vhost.getHTTPStreamerContext();

					boolean isLive = isLive(appInstanceObj);
					boolean isRepeater = isRepeater(appInstanceObj);

					// Here DVR is decided from the query map, while onMediaFile decides it from
					// the URL path; determineDvrId combines the result with the repeater flag.
					boolean isDvr = isDvr(appInstanceObj, queryArray); 
					String dvrId = determineDvrId(isDvr, isRepeater);

					TimedTextRequest timedTextRequest = buildTimedTextRequest(appInstanceObj, queryArray);

					// Bootstrap requests carry a fragment id in the URL; its session id picks the
					// session, and its bitrate, when positive, later picks one stream from a
					// multi-stream index. A bitrate of 0 or less leaves bitrateStr null.
					if (!isF4MRequest) {
						requestContext.setRequestType(11);

						SanJoseFragmentId parsedSanJoseFragmentId = SanJoseFragmentId.parseURL(streamingURL, false);
						if (parsedSanJoseFragmentId != null) 
						{
							sessionId = parsedSanJoseFragmentId.getSessionId();
							if (parsedSanJoseFragmentId.getBitrate() > 0) 
								bitrateStr = parsedSanJoseFragmentId.getBitrate() + "";
						}
					}

					boolean isHTTPOriginOn = applicationContext.isHTTPOriginOn();

					// Runs at most once per 5000 ms across all requests, through the shared
					// lastHTTPOriginLicenseCheck, and only when HTTP origin is on; a failed check,
					// or any exception while checking, is thrown as LicensingException.
					if (isHTTPOriginOn && (lastHTTPOriginLicenseCheck < 0 || (currentTimeMS - lastHTTPOriginLicenseCheck > 5000L))) {
						lastHTTPOriginLicenseCheck = currentTimeMS;
						try {
							String cookienkey = (String) MediaStreamBase.sinfo.get("");
							String client = RTMPRequestAdapter.fS(((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray(), cookienkey);
							if (client.indexOf(Base64.split(27 * 39, "") + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0) {
								if (client.indexOf("" + (String) MediaStreamBase.sinfo.get(JSON.copyValueOf("", 53 - 51)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0) {
									throw (new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0))));
								}
							}
						}
						catch (Exception errorCallingClass) {
							throw (new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0))));
						}
					}

					// getOrCreateSession finds the session by the URL's id or creates one;
					// didCreate tells the code below to copy stream name and extension onto a new
					// session and not to read DVR state from it. The returned session may be null,
					// which several branches check.
					HTTPSessionGetResponse httpSessionResponse = getOrCreateSession(httpRequest, this, applicationContext, sessionId, streamDomainStr, isHTTPOriginOn, isDvr, currentTimeMS);
					IHTTPStreamerSession sess = httpSessionResponse.httpStreamerSession;
					boolean didCreateSession = httpSessionResponse.didCreate;

					IHTTPStreamerSanJoseIndex index = null;

					// Readiness checks run before any session bookkeeping: DVR, live-repeater and
					// live requests make sure their stores or packetizers are ready and set
					// pending otherwise, so a request that cannot be served yet is parked rather
					// than answered.
					if (isDvr) {
						// Stream names in these checks are resolved against a fresh session from
						// createPhantomSessionIfNeeded(null, ...), not against sess.
						HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(null, httpRequest), appInstanceObj, isRepeater, streamName);
						if (streamNameParts == null || streamNameParts.resolvedName == null)
							break handleRequest;

						// With media reader content type 2 the stream is handled through an index
						// that lists several stream names, checked one by one below; any other
						// value checks the single resolved name.
						if (appInstanceObj.getMediaReaderContentType(streamNameParts.streamExt) == 2) 
						{
							if (!doesFileExist(applicationContext, streamName, streamNameParts.streamExt, streamNameParts.resolvedName, createPhantomSessionIfNeeded(null, httpRequest)))
								break handleRequest;

							if (sess != null)
								index = ((HTTPStreamerSessionSanJose) sess).getIndexLive(applicationContext, sess, streamName, streamNameParts.streamExt, streamNameParts.resolvedName);
							else
								index = HTTPStreamerSessionSanJose.createIndexLive(applicationContext, null, streamName, streamNameParts.streamExt, streamNameParts.resolvedName);

							// An index with no bitrates, or with no stream names, ends the request
							// as 404, not pending.
							if (index == null || index.getBitrates().isEmpty())
								break handleRequest;

							List<String> streamNames = index.getStreamNames();
							if (streamNames == null || streamNames.isEmpty()) 
								break handleRequest;

							// dvr live mbr
							Iterator<String> streamNameIter = streamNames.iterator();
							List<IDvrStreamStore> dvrStreamStores = new ArrayList<IDvrStreamStore>();
							// Every listed stream is checked even after one fails, so a repeat is
							// started for each of them; any missing manager or unloaded store sets
							// pending.
							while (streamNameIter.hasNext()) {
								String curStreamName = streamNameIter.next();

								String streamNameToUse = curStreamName;

								if (isRepeater)
									startDvrRepeat(applicationContext, MediaStreamMediaCasterUtils.mapMediaCasterName(appInstanceObj, null, curStreamName));

								IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstanceObj, dvrId, streamNameToUse, true);
								if (dvrStreamManager == null) {
									pending = true;
								} 
								else 
								{
									String streamVersion = null;

									// An existing session reuses the version and playlist request
									// stored in its DvrSessionInfo, keeping that client on the
									// same versions across requests; otherwise
									// determineDvrStreamVersion chooses one and records it in
									// streamVersionMap.
									if (!didCreateSession) {
										DvrSessionInfo dvrSessionInfo = null;
										if (sess != null)
											dvrSessionInfo = sess.getDvrSessionInfo();
										if (dvrSessionInfo != null) {
											streamVersion = dvrSessionInfo.getStreamVersionName(streamNameToUse, false);
											dvrPlaylistRequest = dvrSessionInfo.getPlaylistRequest();
										}
									}

									if (streamVersion == null)
										streamVersion = determineDvrStreamVersion(streamVersionMap, dvrStreamManager, streamNameToUse);

									IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(streamVersion);
									if (dvrStreamStore == null || !dvrStreamStore.isLoaded()) {
										pending = true;
									} else {
										dvrStreamStores.add(dvrStreamStore);
									}
								}
							}

							if (pending)
								break handleRequest;

							if (dvrPlaylistRequest == null) {
								// sync dvr playlist request across multiple streams
								dvrPlaylistRequest = dvrPlayerAdapter.getDvrPlaylistRequest(applicationContext, dvrStreamStores, queryArray);
							}

							// A null playlist request means one cannot be formed from the stores
							// yet, so the request is parked.
							if (dvrPlaylistRequest == null) {
								pending = true;
								break handleRequest;
							}

							// The alignment is built from the index bitrates and the loaded
							// stores; its id is saved on the session below, and onMediaFile uses
							// that id to find the same alignment.
							if (dvrMbrPlaylistAlignment == null) 
								dvrMbrPlaylistAlignment = DvrMbrAlignmentManager.getInstance().getDvrMbrPlaylistAlignment(applicationContext, index.getBitrates(), dvrStreamStores);

							if (!dvrPlayerAdapter.isPlaylistReady(dvrStreamStores, dvrPlaylistRequest)) {
								pending = true;
								break handleRequest;
							}
						} 
						else
						{
							// check if stream is available
							if (isRepeater) 
								startDvrRepeat(applicationContext, streamNameParts.repeaterName);

							String streamNameToUse = streamNameParts.resolvedName;

							// Single-stream DVR: a missing manager or an unloaded store parks the
							// request only for repeaters; for any other stream it ends as 404.
							IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstanceObj, dvrId, streamNameToUse, true);
							if (dvrStreamManager == null) 
							{
								if (isRepeater)
									pending = true;
								break handleRequest;
							}

							String streamVersion = null;

							if (!didCreateSession) 
							{
								DvrSessionInfo dvrSessionInfo = sess.getDvrSessionInfo();
								if (dvrSessionInfo != null) 
								{
									streamVersion = dvrSessionInfo.getStreamVersionName(streamNameToUse, false);
									dvrPlaylistRequest = dvrSessionInfo.getPlaylistRequest();
								}
							}

							if (streamVersion == null)
								streamVersion = determineDvrStreamVersion(streamVersionMap, dvrStreamManager, streamNameToUse);

							IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(streamVersion);
							if (dvrStreamStore == null || !dvrStreamStore.isLoaded())
							{
								if (isRepeater)
									pending = true;
								break handleRequest;
							}

							if (dvrPlaylistRequest == null)
								dvrPlaylistRequest = dvrPlayerAdapter.getDvrPlaylistRequest(applicationContext, dvrStreamStore, queryArray);

							// Stores that are loaded but not yet ready for this playlist request
							// always park the request, repeater or not.
							if (!dvrPlayerAdapter.isPlaylistReady(dvrStreamStore, dvrPlaylistRequest))
							{
								pending = true;
								break handleRequest;
							}
						}
					}
					else if (isRepeater && isLive) 
					{
						// Live repeater with an index: starts a repeat for each listed stream and
						// waits until each packetizer exists and reports a ready playlist.
						MediaStreamMap streams = appInstanceObj.getStreams();

						HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(null, httpRequest), appInstanceObj, isRepeater, streamName);

						if (streamNameParts.resolvedName == null)
							break handleRequest;

						if (appInstanceObj.getMediaReaderContentType(streamNameParts.streamExt) == 2) 
						{
							if (sess != null)
								index = ((HTTPStreamerSessionSanJose) sess).getIndexLive(applicationContext, sess, streamName, streamNameParts.streamExt, streamNameParts.resolvedName);
							else
								index = HTTPStreamerSessionSanJose.createIndexLive(applicationContext, null, streamName, streamNameParts.streamExt, streamNameParts.resolvedName);

							if (index == null)
								break handleRequest;

							// repeater
							List<String> streamNames = index.getStreamNames();
							for (String curStreamName : streamNames) {

								if (isRepeater)
									startLiveStreamRepeat(applicationContext, MediaStreamMediaCasterUtils.mapMediaCasterName(appInstanceObj, null, curStreamName));

								// A null packetizer here means the stream has not arrived yet and
								// counts as not ready.
								ILiveStreamPacketizer streamPacketizer = streams.getLiveStreamPacketizer(curStreamName, super.liveStreamPacketizer, false);
								if (streamPacketizer == null) {
									pending = true;
								} else {
									if (!((LiveStreamPacketizerSanJose) streamPacketizer).isPlaylistReady()) {
										pending = true;
									}
								}
							}

							if (pending)
								break handleRequest;
						} 
						else 
						{                            	
							if (isRepeater)
								startLiveStreamRepeat(applicationContext, streamNameParts.repeaterName);

							ILiveStreamPacketizer streamPacketizer = streams.getLiveStreamPacketizer(streamNameParts.resolvedName, super.liveStreamPacketizer, false);
							if (streamPacketizer == null) {
								pending = true;
								break handleRequest;
							} else if (!((LiveStreamPacketizerSanJose) streamPacketizer).isPlaylistReady()) {
								pending = true;
								break handleRequest;
							}
						}
					} 
					else if (isLive) 
					{
						// Plain live: only the single-stream case is checked here, while content
						// type 2 is checked when the response is built; a missing packetizer ends
						// as 404, and one that exists but is not ready parks the request.
						MediaStreamMap streams = appInstanceObj.getStreams();

						HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(null, httpRequest), appInstanceObj, isRepeater, streamName);

						if (streamNameParts.resolvedName == null)
							break handleRequest;

						if (appInstanceObj.getMediaReaderContentType(streamNameParts.streamExt) != 2) {
							// Remembered so that, after a successful bootstrap response, the
							// session can record the first bootstrap request for this packetizer.
							liveStreamPacketizerName = streamNameParts.resolvedName;
							
							ILiveStreamPacketizer streamPacketizer = streams.getLiveStreamPacketizer(streamNameParts.resolvedName, super.liveStreamPacketizer, false);
							if (streamPacketizer == null) {
								if (isRepeater)
									pending = true;
								break handleRequest;
							} else if (!((LiveStreamPacketizerSanJose) streamPacketizer).isPlaylistReady()) {
								pending = true;
								break handleRequest;
							}
						}
					}

					// The name is resolved again, this time with the real session when there is
					// one; a null resolved name skips everything below and ends as 404.
					HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(sess, httpRequest), appInstanceObj, isRepeater, streamName);

					if (streamNameParts.resolvedName != null) 
					{
						if (sess == null) 
						{
							// Without a session nothing more is done, and the request falls
							// through to 404.
							WMSLoggerFactory.getLogger(CLASS).warn(JSON.copyValueOf("", 7 - -55) + streamingURL + Base64.split(607 / 166, "") + appName + "" + appInstance);
						}
						else 
						{
							if (didCreateSession) 
							{
								sess.setStreamExt(streamNameParts.streamExt);
								sess.setStreamName(streamNameParts.resolvedName);
							}

							// DvrSessionInfo is created once per session, holding the DVR id, the
							// chosen versions, the playlist request and the alignment id gathered
							// above; an existing one is left unchanged.
							if (isDvr && sess != null && (didCreateSession || sess.getDvrSessionInfo() == null)) 
							{

								String playlistAlignmentId = null;
								if (dvrMbrPlaylistAlignment != null)
									playlistAlignmentId = dvrMbrPlaylistAlignment.getId();

								sess.setDvrSessionInfo(new DvrSessionInfo(appInstanceObj, dvrId, streamVersionMap, dvrPlaylistRequest, playlistAlignmentId));
							}

							queryArray.put(JSON.copyValueOf("", 95 - 88), sess.getSessionId());
							if(sess != null)
								sess.addHTTPSessionToTCPSession(rtmpSessionInfo, applicationContext);

							boolean isCreateSplit = false;

							// make sure we validate the stream 
							boolean validSession = false;
							if (sess != null) 
							{
								// markSessionValid reports two flags: isValidated false logs a
								// warning and answers 403, and isActive false answers 403 without
								// a log.
								HTTPStreamerSessionValid httpStreamerSessionValid = markSessionValid(appInstanceObj, streamNameParts.resolvedName, streamNameParts.streamExt, queryStr, Base64.split(23 * 15, ""), sess, httpRequest.getRemoteAddr(), currentTimeMS, isDvr, isLive);

								isCreateSplit = httpStreamerSessionValid.isValidated;
								validSession = httpStreamerSessionValid.isActive;
							}

							if (!isCreateSplit) {
								WMSLoggerFactory.getLogger(CLASS).warn(Base64.split(18 + 100, ""));

								httpResponse.setResponseCode(403);
								setHTTPResponseHeader4xx(httpResponse, applicationContext);
								received = true;
							}
							else if (!validSession) {
								httpResponse.setResponseCode(403);
								setHTTPResponseHeader4xx(httpResponse, applicationContext);
								received = true;
							} else {
								// The create notification fires once per session, since
								// getAndClearNotifyCreate clears its flag, while
								// notifyStreamerRequest runs on every request; the accept,
								// redirect and domain checks that follow read the session after
								// both notifications have run.
								if (sess.getAndClearNotifyCreate()) 
									notifySessionCreate(sess, appInstanceObj);

								notifyStreamerRequest((HTTPStreamerSessionSanJose)sess, appInstanceObj, requestContext);
								
								if (!sess.isAcceptSession()) {
									httpResponse.setResponseCode(403);
									setHTTPResponseHeader4xx(httpResponse, applicationContext);
									received = true;
								} 
								else if (sess.isRedirectSession()) 
								{
									WMSLoggerFactory.getLogger(CLASS).info(JSON.copyValueOf("", 44 - 14)+streamingURL+JSON.copyValueOf("", 57 * 27)+sess.getSessionId()+JSON.copyValueOf("", 36 - 18)+sess.getRedirectSessionURL());
									sess.doSessionRedirect(httpResponse);
									received = true;
								}
								else if (!sess.isValidStreamDomainStr(streamDomainStr) && applicationContext.isStreamDomainProtectionActive()) 
								{
									httpResponse.setResponseCode(403);
									setHTTPResponseHeader4xx(httpResponse, applicationContext);
									received = true;
								}
								else
								{

									// A user query stored on the session is joined after the
									// filtered query, so both reach the manifest text.
									String userQueryStr = sess.getUserQueryStr();
									if (userQueryStr != null) {
										if (filteredQueryStr.length() > 0)
											filteredQueryStr += "";
										filteredQueryStr += userQueryStr;
									}

									// Play window defaults are start 0 and duration and seek -1
									// without a session, otherwise the session's values; each
									// query parameter overrides its default when it parses as a
									// long. Example: a value of 30 sets 30, and a non-numeric
									// value keeps the previous one.
									long sessionPlayStart = sess == null ? 0 : sess.getPlayStart();
									long sessionPlayDuration = sess == null ? -1 : sess.getPlayDuration();
									long sessionPlaySeek = sess == null ? -1 : sess.getPlaySeek();

									String sessionNGRP = sess == null ? null : sess.getVODTranscodeNGRP();
									String requestNGRP = (String) queryArray.get(ngrpQueryParameter);
									if(requestNGRP != null)
										sessionNGRP = requestNGRP;

									String paramPlayStart = (String) queryArray.get(playStartQueryParameter);
									if (paramPlayStart != null) {
										try {
											sessionPlayStart = Long.parseLong(paramPlayStart);
										}
										catch (Exception e) {}
									}

									String paramPlayDuration = (String) queryArray.get(playDurationQueryParameter);
									if (paramPlayDuration != null) {
										try {
											sessionPlayDuration = Long.parseLong(paramPlayDuration);
										}
										catch (Exception e) {}
									}

									String paramPlaySeek = (String) queryArray.get(playSeekQueryParameter);
									if (paramPlaySeek != null) {
										try {
											sessionPlaySeek = Long.parseLong(paramPlaySeek);
										}
										catch (Exception e) {}
									}

									// data holds binary bootstrap bytes and data_str the manifest
									// text; each branch below fills at most one of them, and text
									// is turned into bytes further down.
									byte[] data = null;
									String data_str = null;

									boolean didFileExist = true;

									String contentType = null;

									// Filled only when the context enables fragment-request error
									// debugging; -1 and null mean the two extra headers are left
									// out.
									int bootstrapVersion = -1;
									long[] playChunkRange = null;

									// dvr
									if (isDvr) {
										// DVR with an index: the index is fetched through the
										// session, its stream names are registered as valid
										// domains, and repeater streams are locked.
										if (appInstanceObj.getMediaReaderContentType(streamNameParts.streamExt) == 2) 
										{
											if (!doesFileExist(applicationContext, streamName, streamNameParts.streamExt, streamNameParts.resolvedName, sess))
												break handleRequest;

											if (sess != null) {
												index = ((HTTPStreamerSessionSanJose) sess).getIndexLive(applicationContext, sess, streamName, streamNameParts.streamExt, streamNameParts.resolvedName);
												if (index == null)
													break handleRequest;

												List<String> streamNames = index.getStreamNames();
												sess.addStreamDomainStrs(streamNames);

												if (isRepeater)
													sess.lockRepeaterStreams(streamNames, super.dvrPacketizer, super.dvrRepeater, applicationContext.getStreamTypeStr());
											}

											// F4M needs every listed stream to have a manager and
											// a loaded store; a failure clears didFileExist, which
											// parks the request for repeaters and ends it as 404
											// otherwise. getStreamManager gets false here, unlike
											// in the readiness checks.
											if (isF4MRequest) 
											{
												DvrSessionInfo dvrSessionInfo = null;
												if(sess != null)
													dvrSessionInfo = sess.getDvrSessionInfo();

												if (dvrSessionInfo != null)
													dvrPlaylistRequest = dvrSessionInfo.getPlaylistRequest();

												Iterator<String> streamNameIter = index.getStreamNames().iterator();
												List<IDvrStreamStore> dvrStreamStores = new ArrayList<IDvrStreamStore>();
												while (streamNameIter.hasNext()) {
													String curStreamName = streamNameIter.next();

													String streamNameToUse = curStreamName;

													IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstanceObj, dvrId, streamNameToUse, false);
													if (dvrStreamManager == null) 
													{
														didFileExist = false;

														if(isRepeater)
														{
															pending = true;
														}
														else
															WMSLoggerFactory.getLogger(CLASS).warn(String.format(Base64.split(212 / 38, ""), Base64.split(87 - 46, ""), streamingURL, streamNameToUse));
													}
													else
													{
														String streamVersion = getOrDetermineDvrStreamVersion(dvrStreamManager, sess, curStreamName);

														IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(streamVersion);
														if (dvrStreamStore == null || !dvrStreamStore.isLoaded())
														{
															didFileExist = false;						

															if(isRepeater)
															{																	
																pending = true;
															}
															else
																WMSLoggerFactory.getLogger(CLASS).warn(String.format(Base64.split(266 / 56, ""), Base64.split(3 + 54, ""), streamingURL, streamNameToUse, streamVersion));																
														}
														else
															dvrStreamStores.add(dvrStreamStore);
													}
												}										

												if (!didFileExist)
													break handleRequest;

												if (dvrPlaylistRequest == null)
													dvrPlaylistRequest = dvrPlayerAdapter.getDvrPlaylistRequest(applicationContext, dvrStreamStores, queryArray);

												if (!dvrPlayerAdapter.isPlaylistReady(dvrStreamStores, dvrPlaylistRequest)) {
													pending = true;
													break handleRequest;
												}

												// The manifest is built from the session's
												// DvrSessionInfo, the index, the playlist request
												// and the alignment found during the checks; a null
												// result ends as 404.
												data_str = ((DvrPlayerAdapterSanJose) dvrPlayerAdapter).getMultibitratePlaylistF4M(applicationContext, streamingURL, appInstanceObj, dvrSessionInfo, streamNameParts.resolvedName, index, dvrPlaylistRequest, dvrMbrPlaylistAlignment);

												if (data_str == null)
													break handleRequest;
											} 
											else 
											{
												// Bootstrap: the bitrate from the fragment id picks
												// one stream name from the index; when none matches,
												// data stays null, which parks repeaters and gives
												// 404 otherwise.
												String fullStreamName = index.bitrateStrToStreamName(bitrateStr);
												if (fullStreamName != null) 
												{

													String streamNameToUse = fullStreamName;

													IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstanceObj, dvrId, streamNameToUse, false);
													if (dvrStreamManager == null) 
													{
														if(isRepeater)
															pending = true;
														else
															WMSLoggerFactory.getLogger(CLASS).warn(String.format(Base64.split(410 / 127, ""), Base64.split(28 - 12, ""), streamingURL, streamNameToUse));
														break handleRequest;
													}

													String streamVersion = getOrDetermineDvrStreamVersion(dvrStreamManager, sess, fullStreamName);

													IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(streamVersion);
													if (dvrStreamStore == null || !dvrStreamStore.isLoaded())
													{
														if(isRepeater)
															pending = true;
														else
															WMSLoggerFactory.getLogger(CLASS).warn(String.format(JSON.copyValueOf("", 1292 / 228), JSON.copyValueOf("", 3 * 9), streamingURL, streamNameToUse, streamVersion));																	
														break handleRequest;
													}

													data = ((DvrPlayerAdapterSanJose) dvrPlayerAdapter).getMultiBitratePlaylistAbst(applicationContext, dvrStreamStore, dvrPlaylistRequest, dvrMbrPlaylistAlignment);
												}
											}
										} 
										else 
										{

											// Single-stream DVR: the same manager and store
											// lookups as in the checks, then manifest text or
											// bootstrap bytes from that one store, with a null
											// result ending as 404.
											String streamNameToUse = streamNameParts.resolvedName;

											IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstanceObj, dvrId, streamNameToUse, false);
											if (dvrStreamManager == null) 
											{
												if(isRepeater)
													pending = true;
												else
													WMSLoggerFactory.getLogger(CLASS).warn(String.format(JSON.copyValueOf("", 121 - 75), Base64.split(-64 + 121, ""), streamingURL, streamNameToUse));
												break handleRequest;
											}

											String streamVersion = getOrDetermineDvrStreamVersion(dvrStreamManager, sess, streamNameToUse);

											IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(streamVersion);
											if (dvrStreamStore == null || !dvrStreamStore.isLoaded()) 
											{
												if(isRepeater)
													pending = true;
												else
													WMSLoggerFactory.getLogger(CLASS).warn(String.format(Base64.split(-32 - -25, ""), JSON.copyValueOf("", -66 - -14), streamingURL, streamNameToUse, streamVersion));
												break handleRequest;
											}

											if (dvrPlaylistRequest == null)
												dvrPlaylistRequest = dvrPlayerAdapter.getDvrPlaylistRequest(applicationContext, dvrStreamStore, queryArray);

											if (!dvrPlayerAdapter.isPlaylistReady(dvrStreamStore, dvrPlaylistRequest)) {
												pending = true;
												break handleRequest;
											}

											if (isF4MRequest) {
												data_str = ((DvrPlayerAdapterSanJose) dvrPlayerAdapter).getPlaylistF4M(applicationContext, dvrStreamStore, dvrPlaylistRequest);

												if (data_str == null)
													break handleRequest;
											} 
											else 
											{
												data = ((DvrPlayerAdapterSanJose) dvrPlayerAdapter).getPlaylistAbst(applicationContext, dvrStreamStore, dvrPlaylistRequest);

												if (data == null)
													break handleRequest;
											}
										}
									}
									else if (isLive) 
									{

										MediaStreamMap streams = appInstanceObj.getStreams();

										if (appInstanceObj.getMediaReaderContentType(streamNameParts.streamExt) == 2) 
										{

											// Live with an index: stream names are registered and
											// repeater streams locked as in the DVR case, then the
											// response is built either from all ready packetizers
											// or from the one matching the bitrate.
											IHTTPStreamerSanJoseIndex index2 = ((HTTPStreamerSessionSanJose) sess).getIndexLive(applicationContext, sess, streamName, streamNameParts.streamExt, streamNameParts.resolvedName);

											if (index2 == null)
												break handleRequest;

											if (sess != null) {
												List<String> streamNames = index2.getStreamNames();
												sess.addStreamDomainStrs(streamNames);

												if (isRepeater)
													sess.lockRepeaterStreams(streamNames, super.liveStreamPacketizer, super.liveStreamRepeater, applicationContext.getStreamTypeStr());

											}

											if (isF4MRequest) {
												// get all packetizers
												Map<String, LiveStreamPacketizerSanJose> streamPacketizerHash = new HashMap<String, LiveStreamPacketizerSanJose>();
												List<String> streamNames = new ArrayList<String>();
												Iterator<String> streamNameIter = index2.getStreamNames().iterator();
												while (streamNameIter.hasNext()) {
													String curStreamName = streamNameIter.next();
													ILiveStreamPacketizer streamPacketizer = streams.getLiveStreamPacketizer(curStreamName, super.liveStreamPacketizer, false);
													// A packetizer that exists but is not ready always
													// parks the request; a missing one parks it only for
													// repeaters and is logged otherwise.
													if (streamPacketizer == null) {
														didFileExist = false;
														
														if(isRepeater)
															pending = true;
														else
															WMSLoggerFactory.getLogger(CLASS).warn(Base64.split(41 * 61, "") + streamingURL + JSON.copyValueOf("", 700 / 176) + streamNameParts.resolvedName);															
													} else if (!((LiveStreamPacketizerSanJose) streamPacketizer).isPlaylistReady()) {
														didFileExist = false;
														pending = true;
													} else {
														streamPacketizerHash.put(curStreamName, (LiveStreamPacketizerSanJose) streamPacketizer);
														streamNames.add(curStreamName);
													}
												}

												if (!didFileExist)
													break handleRequest;

												// Only streams whose packetizers were ready are
												// passed in, and any failure has already ended the
												// request above.
												data_str = LiveStreamPacketizerSanJose.getMultibitratePlaylistF4M(streamNameParts.resolvedName, index2, streamNames, streamPacketizerHash);

											} else {
												String fullStreamName = index2.bitrateStrToStreamName(bitrateStr);
												if (fullStreamName != null) {

													liveStreamPacketizerName = fullStreamName;

													ILiveStreamPacketizer streamPacketizer = streams.getLiveStreamPacketizer(fullStreamName, super.liveStreamPacketizer, false);
													if (streamPacketizer == null) 
													{
														if(isRepeater)
															pending = true;
														else
															WMSLoggerFactory.getLogger(CLASS).warn(JSON.copyValueOf("", 647 / 208) + streamingURL + Base64.split(66 + 4, "") + streamNameParts.resolvedName);
														break handleRequest;
													} 

													LiveStreamPacketizerSanJose liveStreamPacketizer = (LiveStreamPacketizerSanJose) streamPacketizer;
													Object packetizerLockObj = liveStreamPacketizer.getLock();

													// The first bootstrap request for a packetizer name
													// gets the start data and later ones the full data;
													// the name is marked only after a response is sent,
													// so a failed attempt still gets start data next
													// time.
													boolean isFirstABSTRequest = ((HTTPStreamerSessionSanJose)sess).isFirstABSTRequest(fullStreamName);

													// Bootstrap data, chunk range and bootstrap version
													// are read under the packetizer's lock, so all three
													// come from the same packetizer state.
													synchronized (packetizerLockObj) {
														if (isFirstABSTRequest)
															data = liveStreamPacketizer.getABSTStartData();
														else
															data = liveStreamPacketizer.getABSTFullData();

														if((((HTTPStreamerApplicationContextSanJoseStreamer)applicationContext).isSanjoseDebugFragmentRequestErrors()))
														{
															playChunkRange = liveStreamPacketizer.getChunkRange();
															bootstrapVersion = liveStreamPacketizer.getABSTBoostrapVersion();
														}
													}
												}
											}

										} 
										else 
										{
											liveStreamPacketizerName = streamNameParts.resolvedName;

											// Single live stream: a missing packetizer parks
											// repeaters and is logged otherwise; an unready one
											// always parks the request.
											ILiveStreamPacketizer streamPacketizer = streams.getLiveStreamPacketizer(streamNameParts.resolvedName, super.liveStreamPacketizer, false);

											if (streamPacketizer == null) 
											{
												if(isRepeater)
													pending = true;
												else
													WMSLoggerFactory.getLogger(CLASS).warn(Base64.split(51 * 51, "") + streamingURL + Base64.split(46 - -53, "") + streamNameParts.resolvedName);
												break handleRequest;
											} 
											else if (!((LiveStreamPacketizerSanJose) streamPacketizer).isPlaylistReady()) 
											{
												pending = true;
												break handleRequest;
											} 
											else 
											{
												if (isF4MRequest) 
												{
													data_str = ((LiveStreamPacketizerSanJose)streamPacketizer).getPlaylistStr();
												} 
												else 
												{
													LiveStreamPacketizerSanJose liveStreamPacketizer = (LiveStreamPacketizerSanJose) streamPacketizer;
													Object packetizerLockObj = liveStreamPacketizer.getLock();

													boolean isFirstABSTRequest = ((HTTPStreamerSessionSanJose)sess).isFirstABSTRequest(liveStreamPacketizerName);

													synchronized (packetizerLockObj) {
														if (isFirstABSTRequest)
															data = liveStreamPacketizer.getABSTStartData();
														else
															data = liveStreamPacketizer.getABSTFullData();

														if((((HTTPStreamerApplicationContextSanJoseStreamer)applicationContext).isSanjoseDebugFragmentRequestErrors()))
														{
															playChunkRange = liveStreamPacketizer.getChunkRange();
															bootstrapVersion = liveStreamPacketizer.getABSTBoostrapVersion();
														}
													}
												}
											}
										}

									} 
									else
									{
										// VOD
										if (!doesFileExist(applicationContext, streamName, streamNameParts.streamExt, streamNameParts.resolvedName, sess))
											break handleRequest;

										// VOD: the index is built for this session from the play
										// window, seek, caption request and NGRP gathered above;
										// F4M gets its playlist text, and other requests get
										// bootstrap bytes for bitrateStr.
										IHTTPStreamerSanJoseIndex index3 = ((HTTPStreamerSessionSanJose) sess).getIndex(applicationContext, sess, streamName, streamNameParts.streamExt, streamNameParts.resolvedName, sessionPlayStart, sessionPlayDuration, sessionPlaySeek, timedTextRequest, sessionNGRP);

										if (index3 == null)
											break handleRequest;

										if (isF4MRequest) {
											data_str = index3.getPlaylistStr();
										} else {
											data = index3.getABSTData(bitrateStr);
										}
									}

									// Manifest text post-processing replaces fixed placeholder
									// tokens in turn: one with the query string, one with an
									// encoded copy of it, one with a session id value, and one
									// with the security token.
									if (data_str != null) 
									{
										String queryReplaceToken = filteredQueryStr.replace("", Base64.split(119 + 68, ""));

										String updatedSegURL = queryReplaceToken;
										if (updatedSegURL.length() > 0)
											updatedSegURL = ""+updatedSegURL;

										String data_str2 = data_str.replace(JSON.copyValueOf("", 8 - 23), updatedSegURL);

										String data_str3 = null;
										if (filteredQueryStr.length() > 0) {
											
											// The filtered query is encoded with
											// Base64.encodeBytes and the flag shown, then passed
											// through two replace calls before it replaces its
											// token.
											String escapedQueryStr = Base64.encodeBytes(filteredQueryStr.getBytes(JSON.copyValueOf("", 115 + 24)), 8).replace("", "").replace("", "");	

											data_str3 = data_str2.replace(JSON.copyValueOf("", 50 + 3), JSON.copyValueOf("", 1230 / 181)+escapedQueryStr);
										} else
											data_str3 = data_str2.replace(JSON.copyValueOf("", -12 - 12), "");

										String data_str4 = null;
										// With HTTP origin on, the session-id token gets a fixed
										// replacement instead of this session's id.
										if (isHTTPOriginOn)
											data_str4 = data_str3.replace(Base64.split(74 - 53, ""), "");
										else {
											data_str4 = data_str3.replace(JSON.copyValueOf("", 407 / 66), sess.getSessionId());
										}
										
										String digest = ModuleCoreSecurity.getTokenBase64(appInstanceObj, httpRequest);
										// A present digest replaces its token with a prefix plus
										// the digest; without one the token is removed.
										data_str4 = data_str4.replace(Base64.split(37 - -21, ""), digest != null ? JSON.copyValueOf("", 12 + 88)+digest : "");

										data_str = data_str4;

									}

									// Text is converted with the platform default charset and gets
									// one content type; binary bootstrap data gets the other.
									if (data_str != null) {
										data = data_str.getBytes();
										contentType = Base64.split(43 - 53, "");
									} else {
										contentType = JSON.copyValueOf("", 64 + 95);
									}

									// No data means nothing to send: repeaters are parked, and
									// other requests fall through to 404.
									if (data == null) 
									{											
										if (isRepeater) 
											pending = true;
									}
									else
									{
										if(sess != null)
											sess.addUserHTTPHeaders(httpResponse);

										httpResponse.setHeader(Base64.split(45 * 47, ""), contentType);
										// Cache-Control for playlists comes from the application
										// context, which is cast to
										// HTTPStreamerApplicationContextSanJoseStreamer.
										httpResponse.setHeader(JSON.copyValueOf("", 1428 / 218), ((HTTPStreamerApplicationContextSanJoseStreamer) applicationContext).getCacheControlPlaylist());
										httpResponse.setHeader(JSON.copyValueOf("", 27 * 41), getHTTPDate());
										
										if(bootstrapVersion >= 0)
											httpResponse.setHeader(Base64.split(1577 / 239, ""), bootstrapVersion+"");

										if(playChunkRange != null)
											httpResponse.setHeader(JSON.copyValueOf("", 3 * 9), playChunkRange[0]+""+playChunkRange[1]);

										setResponseBody(data, ((HTTPStreamerRequest) httpRequest).getByteRange(), (HTTPStreamerResponse) httpResponse);

										received = true;

										if (!isF4MRequest && liveStreamPacketizerName != null)
											((HTTPStreamerSessionSanJose)sess).addFirstABSTRequest(liveStreamPacketizerName);

										// The session's outbound counter records the full data
										// length plus header size as one message, whatever byte
										// range setResponseBody applied.
										if (data != null && sess != null)
											sess.getIOPerformanceCounter().incrementMessagesOut(data.length + httpResponse.getHeaderSize(), 1);
									}
								}
							} 
						}
					}
				}
			}
		} catch (Exception e) {
			// Every failure inside the block, including a thrown LicensingException, is logged
			// with logInfo, and received stays false.
			WMSLoggerFactory.getLogger(CLASS).error(String.format(JSON.copyValueOf("", -48 - -23), Base64.split(51 + 74, ""), logInfo), e);
		}

		// A pending request is stored on the connection as its original RTMP request, for service
		// to replay on the next keep-alive message; otherwise 404 is sent with the context's 4xx
		// headers, and the context is null if its lookup failed.
		if (!received) {
			if (pending) {
				rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest) httpRequest).getRTMPRequest());
			} else {
				httpResponse.setResponseCode(404);
				setHTTPResponseHeader4xx(httpResponse, applicationContext);
			}
		}
	}

	// file methods
	public void onMediaFile(long currentTimeMS, IoSession session, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse) 
	{
		// Same received and pending tail as onPlaylist, but this method never sets pending, so an
		// unanswered fragment request always ends as 404.
		boolean received = false;
		boolean pending = false;
		IDvrMbrPlaylistAlignment dvrMbrPlaylistAlignment = null;
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(JSON.copyValueOf("", -30 - 47));

		// Filled by determineDvrStreamVersion when a DVR quality has no version yet on the
		// session.
		HashMap<String, String> streamVersionMap = new HashMap<String, String>();

		// dvr variables
		int dvrSessionType = 0;

		IHTTPStreamerApplicationContext applicationContext = null;
		HTTPStreamerSanJoseRequestContext requestContext = new HTTPStreamerSanJoseRequestContext();
		// Type 11 is also what onPlaylist uses for non-F4M requests.
		requestContext.setRequestType(11);
		requestContext.setRequest(httpRequest);

		// leaving this block without a response falls through to the 404 handling below
		handleRequest:
		try {
			String streamingURL = httpRequest.getHeader(Base64.split(574 / 92, ""));
			if (streamingURL != null) 
			{
				streamingURL = HTTPStreamerUtils.urlDecode(streamingURL);

				if (debugLog)
					WMSLoggerFactory.getLogger(CLASS).info(Base64.split(9 * 5, "") + streamingURL);

				// Parsed in mode 2, against mode 1 for playlists.
				SanJoseStreamingURL parsedSanJoseStreamingURL = new SanJoseStreamingURL(streamingURL, 2);

				String appName = parsedSanJoseStreamingURL.getAppName();
				String appInstance = parsedSanJoseStreamingURL.getAppInstanceName();
				String streamName = parsedSanJoseStreamingURL.getStreamName();

				String queryStr = parsedSanJoseStreamingURL.getQueryStr();
				Map<String, String> queryArray = HTTPUtils.splitQueryStr(queryStr);

				applicationContext = (IHTTPStreamerApplicationContext) getHTTPStreamerAppContext(vhost, appName, appInstance, getAdapterName(), true);
				if (applicationContext == null) {
					WMSLoggerFactory.getLogger(CLASS).warn(Base64.split(-14 - -51, "") + streamingURL + JSON.copyValueOf("", -62 - -52) + appName + "" + appInstance);
				} else {
					IApplicationInstance appInstanceObj = applicationContext.getAppInstance();
					setThreadContext(appInstanceObj);

					String streamDomainStr = getStreamDomainStr(appInstanceObj, streamName);

					IHTTPStreamerSession sess = null;

					boolean isLive = isLive(appInstanceObj);
					boolean isRepeater = isRepeater(appInstanceObj);

					// DVR here is decided from the URL path by isDvrRequest, not from the query as
					// in onPlaylist.
					boolean isDvr = isDvrRequest(streamingURL); 
					String dvrId = determineDvrId(isDvr, isRepeater);

					TimedTextRequest timedTextRequest = buildTimedTextRequest(appInstanceObj, queryArray);

					// The parsed fragment id supplies the session id, the bitrate, extra query
					// filters, the play window, the NGRP and the fragment number.
					SanJoseFragmentId sanJoseFragmentId = SanJoseFragmentId.parseURL(streamingURL, true);

					String sessionId = sanJoseFragmentId.getSessionId();
					String bitrateStr = "";
					if (sanJoseFragmentId.getBitrate() > 0) 
						bitrateStr = sanJoseFragmentId.getBitrate()+"";					
					// Filters from the fragment id are appended to the URL query before
					// validation, so markSessionValid receives both.
					String filters = sanJoseFragmentId.getQueryStr();
					if (filters.length() > 0) {
						if (queryStr.length() > 0)
							queryStr += "";
						queryStr += filters;
					}

					boolean isHTTPOriginOn = applicationContext.isHTTPOriginOn();

					if (isHTTPOriginOn && (lastHTTPOriginLicenseCheck < 0 || (currentTimeMS - lastHTTPOriginLicenseCheck > 5000L))) {
						lastHTTPOriginLicenseCheck = currentTimeMS;
						try {
							String cookienkey = (String) MediaStreamBase.sinfo.get("");
							String client = RTMPRequestAdapter.fS(((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray(), cookienkey);
							if (client.indexOf(JSON.copyValueOf("", -61 - -32) + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0) {
								if (client.indexOf("" + (String) MediaStreamBase.sinfo.get(JSON.copyValueOf("", 11 * 15)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0) {
									throw (new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0))));
								}
							}
						}
						catch (Exception errorCallingClass) {
							throw (new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0))));
						}
					}

					HTTPSessionGetResponse httpSessionResponse = getOrCreateSession(httpRequest, this, applicationContext, sessionId, streamDomainStr, isHTTPOriginOn, isDvr, currentTimeMS);
					sess = httpSessionResponse.httpStreamerSession;
					boolean didCreateSession = httpSessionResponse.didCreate;

					HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(sess, httpRequest), appInstanceObj, isRepeater, streamName);

					if (streamNameParts.resolvedName != null) {

						if (didCreateSession) {
							sess.setStreamExt(streamNameParts.streamExt);
							sess.setStreamName(streamNameParts.resolvedName);
						}

						// A DVR session without DvrSessionInfo gets a minimal one holding only the
						// DVR id; alignment id and versions are filled in lazily by the DVR branch
						// below.
						if (isDvr && sess != null && (didCreateSession || sess.getDvrSessionInfo() == null)) {
							DvrSessionInfo dvrSessionInfo = new DvrSessionInfo(appInstanceObj, dvrId);

							sess.setDvrSessionInfo(dvrSessionInfo);
						}

						boolean isCreateSplit = false;

						// make sure we validate the stream 
						boolean validSession = false;
						if (sess != null) 
						{
							HTTPStreamerSessionValid httpStreamerSessionValid = markSessionValid(appInstanceObj, streamNameParts.resolvedName, streamNameParts.streamExt, queryStr, JSON.copyValueOf("", 823 / 144), sess, httpRequest.getRemoteAddr(), currentTimeMS, isDvr, isLive);

							isCreateSplit = httpStreamerSessionValid.isValidated;
							validSession = httpStreamerSessionValid.isActive;

							// The session's stored type is used when set; a value of 0 lets
							// determineSessionType choose from the live and DVR flags.
							dvrSessionType = sess.getSessionType();
							sess.addHTTPSessionToTCPSession(rtmpSessionInfo, applicationContext);
						}

						if (!isCreateSplit) {
							WMSLoggerFactory.getLogger(CLASS).warn(JSON.copyValueOf("", -57 - 16));
							httpResponse.setResponseCode(403);
							setHTTPResponseHeader4xx(httpResponse, applicationContext);
							received = true;
						}
						else if (!validSession) {
							httpResponse.setResponseCode(403);
							setHTTPResponseHeader4xx(httpResponse, applicationContext);
							received = true;
						} else {
							if (sess.getAndClearNotifyCreate()) 
								notifySessionCreate(sess, appInstanceObj);

							notifyStreamerRequest((HTTPStreamerSessionSanJose)sess, appInstanceObj, requestContext);
							
							if (!sess.isValidStreamDomainStr(streamDomainStr) && applicationContext.isStreamDomainProtectionActive()) 
							{
								httpResponse.setResponseCode(403);
								setHTTPResponseHeader4xx(httpResponse, applicationContext);
								received = true;
							} 
							else
							{
								if (!validSession) {
									
								}
								else if (sess != null && !sess.isAcceptSession()) {
									httpResponse.setResponseCode(403);
									setHTTPResponseHeader4xx(httpResponse, applicationContext);
									received = true;
								}
								else if (sess.isRedirectSession())
								{
									WMSLoggerFactory.getLogger(CLASS).info(JSON.copyValueOf("", 2 - 41)+streamingURL+JSON.copyValueOf("", 400 / 84)+sess.getSessionId()+Base64.split(3 - 56, "")+sess.getRedirectSessionURL());
									sess.doSessionRedirect(httpResponse);
									received = true;
								}
								else
								{
									// Play window and NGRP come from the fragment id itself, not
									// from query parameters as in onPlaylist.
									long sessionPlayStart = sanJoseFragmentId.getPlayStart();
									long sessionPlayDuration = sanJoseFragmentId.getPlayDuration();
									long sessionPlaySeek = sanJoseFragmentId.getPlaySeek();
									String sessionNGRP = sanJoseFragmentId.getVODTranscodeNGRP();

									// extract sanjose path parts
									int pathPartIdx = streamingURL.lastIndexOf("");
									// Fragment handling runs only when lastIndexOf finds a match
									// in the URL; otherwise nothing is answered and the request
									// ends as 404.
									if (pathPartIdx >= 0) 
									{
										String quality = streamingURL.substring(pathPartIdx + 1);

										int streamExtIdx = quality.indexOf("");
										if (streamExtIdx >= 0)
											quality = quality.substring(0, streamExtIdx);

										if (dvrSessionType==0) {
											dvrSessionType = determineSessionType(isLive, isDvr);
										}

										LiveStreamPacketizerSanJoseChunk playFragment = null;
										long[] playChunkRange = null;

										// Session type 3 is served from DVR stores, type 2 from a
										// VOD index, and any other value from a live packetizer.
										if (dvrSessionType == 3) 
										{

											DvrSessionInfo dvrSessionInfo = null;
											if (sess != null)
												dvrSessionInfo = sess.getDvrSessionInfo();

											String calculatedQuality = "";

											IDvrStreamStore dvrStreamStore = null;
											
											if (appInstanceObj.getMediaReaderContentType(streamNameParts.streamExt) == 2) 
											{
												IHTTPStreamerSanJoseIndex index2 = ((HTTPStreamerSessionSanJose) sess).getIndexLive(applicationContext, sess, streamName, streamNameParts.streamExt, streamNameParts.resolvedName);

												if (index2 == null)
													break handleRequest;

												// Alignment lookup reuses the id saved on the
												// session; with no id it derives one from the
												// current stores and saves it, and if the id no
												// longer resolves it rebuilds the alignment from
												// index bitrates and stores and saves the new id.
												if (dvrSessionInfo != null) {
													String playlistAlignmentId = dvrSessionInfo.getPlaylistAlignmentId();
													DvrMbrAlignmentManager dvrMbrAlignmentManager = DvrMbrAlignmentManager.getInstance();
													if (dvrMbrAlignmentManager != null) {
														if (playlistAlignmentId == null) {
															List<IDvrStreamStore> dvrStreamStores = getDvrStores(appInstanceObj, dvrId, sess, index2.getStreamNames());
															playlistAlignmentId = dvrMbrAlignmentManager.determineId(dvrStreamStores);
															dvrSessionInfo.setPlaylistAlignmentId(playlistAlignmentId);
														}

														dvrMbrPlaylistAlignment = dvrMbrAlignmentManager.getDvrMbrPlaylistAlignment(playlistAlignmentId);
														if (dvrMbrPlaylistAlignment == null) {
															List<IDvrStreamStore> dvrStreamStores = getDvrStores(appInstanceObj, dvrId, sess, index2.getStreamNames());
															dvrMbrPlaylistAlignment = dvrMbrAlignmentManager.getDvrMbrPlaylistAlignment(applicationContext, index2.getBitrates(), dvrStreamStores);
															if (dvrMbrPlaylistAlignment != null)
																dvrSessionInfo.setPlaylistAlignmentId(dvrMbrPlaylistAlignment.getId());
														}
													}
												}

												// The fragment's bitrate picks a stream from the
												// index; a null result skips the store lookup,
												// leaves playFragment null, and the request ends as
												// 404.
												calculatedQuality = index2.bitrateStrToStreamName(bitrateStr);
											} 
											else
												calculatedQuality = streamNameParts.resolvedName;

											if (calculatedQuality != null)
											{
												IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstanceObj, dvrId, calculatedQuality, true);
												if (dvrStreamManager == null) {
													WMSLoggerFactory.getLogger(CLASS).warn(String.format(JSON.copyValueOf("", 41 * 19), Base64.split(-23 - 19, ""), streamingURL, calculatedQuality));
													break handleRequest;
												}

												String streamVersion = null;
												// The session's version map is filled on first use
												// for each quality; when a mapping already exists,
												// the quality name itself is what gets passed to
												// getStreamStore.
												if (dvrSessionInfo != null) {
													if (!dvrSessionInfo.hasStreamVersion(calculatedQuality)) {
														streamVersion = determineDvrStreamVersion(streamVersionMap, dvrStreamManager, calculatedQuality);
														dvrSessionInfo.putStreamVersionMapping(calculatedQuality, streamVersion);
													}
													else
														streamVersion = calculatedQuality;
												}
												else
													streamVersion = calculatedQuality;

												dvrStreamStore = dvrStreamManager.getStreamStore(streamVersion);

												if (dvrStreamStore == null || !dvrStreamStore.isLoaded()) 
												{
													WMSLoggerFactory.getLogger(CLASS).warn(String.format(JSON.copyValueOf("", 258 / 69), Base64.split(32 - -32, ""), streamingURL, calculatedQuality, streamVersion));
													break handleRequest;
												}

												// The DVR path subtracts one from the URL fragment
												// number, so fragment 5 reads store index 4; the
												// live path passes the number unchanged.
												playFragment = getChunkFromDvrStore(applicationContext, dvrStreamStore, sanJoseFragmentId.getFragmentId() - 1, dvrMbrPlaylistAlignment);
											}

											if (playFragment == null)
												WMSLoggerFactory.getLogger(CLASS).warn(String.format(Base64.split(-53 - 49, ""), Base64.split(-30 - -55, ""), (sanJoseFragmentId.getFragmentId() - 1), streamingURL, calculatedQuality));

										} 
										else if (dvrSessionType == 2) 
										{
											// get or create the index file
											IHTTPStreamerSanJoseIndex index = null;
											if (sess != null)
												index = ((HTTPStreamerSessionSanJose) sess).getIndex(applicationContext, sess, streamName, streamNameParts.streamExt, streamNameParts.resolvedName, sessionPlayStart, sessionPlayDuration, sessionPlaySeek, timedTextRequest, sessionNGRP);
											if (index == null)
												break handleRequest;

											// VOD fragments are looked up by the fragment's
											// bitrate and number directly, then logged on the
											// session.
											playFragment = index.getChunk(sanJoseFragmentId.getBitrate(), sanJoseFragmentId.getFragmentId());

											((HTTPStreamerSessionSanJose)sess).logVODChunk(playFragment);
										} 
										else 
										{
											// get the live packetizer
											MediaStreamMap streams = appInstanceObj.getStreams();
											ILiveStreamPacketizer sp = null;

											if (appInstanceObj.getMediaReaderContentType(streamNameParts.streamExt) == 2) 
											{
												IHTTPStreamerSanJoseIndex index = ((HTTPStreamerSessionSanJose) sess).getIndexLive(applicationContext, sess, streamName, streamNameParts.streamExt, streamNameParts.resolvedName);

												// If the bitrate maps to no stream, sp stays null
												// and no fragment is produced.
												String calculatedQuality = index.bitrateStrToStreamName(bitrateStr);

												if (calculatedQuality != null) 
												{
													sp = streams.getLiveStreamPacketizer(calculatedQuality, super.liveStreamPacketizer, false);
													if (sp == null) {
														WMSLoggerFactory.getLogger(CLASS).warn(JSON.copyValueOf("", 49 + 2) + streamingURL + Base64.split(54 - -26, "") + streamNameParts.resolvedName);
														break handleRequest;
													}
												}
											} 
											else 
											{
												sp = streams.getLiveStreamPacketizer(streamNameParts.resolvedName, super.liveStreamPacketizer, false);
												if (sp == null) 
												{
													WMSLoggerFactory.getLogger(CLASS).warn(JSON.copyValueOf("", 63 * 35) + streamingURL + Base64.split(45 * 23, "") + streamNameParts.resolvedName);
													break handleRequest;
												}
											}
											
											if (sp != null) 
											{
												if((((HTTPStreamerApplicationContextSanJoseStreamer)applicationContext).isSanjoseDebugFragmentRequestErrors()))
													playChunkRange = ((LiveStreamPacketizerSanJose)sp).getChunkRange();

												// A null fragment is only logged when debugging is
												// on, and the request then ends as 404.
												playFragment = ((LiveStreamPacketizerSanJose)sp).getChunkByIndex(sanJoseFragmentId.getFragmentId());
												if (playFragment != null)
													((HTTPStreamerSessionSanJose)sess).logLiveChunk(playFragment);
												else
												{
													if((((HTTPStreamerApplicationContextSanJoseStreamer)applicationContext).isSanjoseDebugFragmentRequestErrors()) && playChunkRange != null)
														WMSLoggerFactory.getLogger(ModuleCore.class).info(JSON.copyValueOf("", 38 - -49)+appInstanceObj.getContextStr()+""+streamName+Base64.split(1582 / 229, "")+sanJoseFragmentId.getFragmentId()+JSON.copyValueOf("", 19 - -19)+playChunkRange[0]+""+playChunkRange[1]);
												}
											}
										}

										if (playFragment != null) 
										{
											int incompleteChunkResponseCode;
											// An incomplete chunk is answered with the context's
											// configured code when that code is positive; 0 or
											// less serves the chunk anyway. Example: with 503
											// configured, the client gets 503 with the 4xx
											// headers.
											if (!playFragment.isFillSuccessful() && (incompleteChunkResponseCode = applicationContext.getResponseOnIncompleteChunk()) > 0) {
												WMSLoggerFactory.getLogger(CLASS).warn(JSON.copyValueOf("", 59 * 35) + streamingURL + JSON.copyValueOf("", 928 / 158) + incompleteChunkResponseCode);
												httpResponse.setResponseCode(incompleteChunkResponseCode);
												setHTTPResponseHeader4xx(httpResponse, applicationContext);
												received = true;
											}
											else {
												// checkAndSetPlayLogged makes the play log entry
												// appear once per session.
												if(!sess.checkAndSetPlayLogged())
												{
													WMSLoggerFactory.getLogger(CLASS).info(null, sess.getStream(), Base64.split(85 + 99, ""), "", 200, sess.getStreamName());
												}	

												String contentType = Base64.split(-53 - 50, "");

												if (sess != null)
													sess.addUserHTTPHeaders(httpResponse);

												httpResponse.setHeader(JSON.copyValueOf("", 41 - 46), contentType);
												// Cacheable fragments get a fixed Cache-Control
												// value, and others get the context's media chunk
												// setting.
												httpResponse.setHeader(Base64.split(27 * 31, ""), playFragment.isCacheable() ? Base64.split(541 / 148, "") : ((HTTPStreamerApplicationContextSanJoseStreamer) applicationContext).getCacheControlMediaChunk());											
												httpResponse.setHeader(JSON.copyValueOf("", 79 - 67), getHTTPDate());
													
												if(playChunkRange != null)
													httpResponse.setHeader(JSON.copyValueOf("", 112 - 15), playChunkRange[0]+""+playChunkRange[1]);
												
												// setResponseBody sends the block list under the
												// requested byte range and returns the bytes sent,
												// which feed both the stream and session counters;
												// the session counter also adds the header size.
												int bytesSent = setResponseBody(playFragment.getBlockList(), ((HTTPStreamerRequest) httpRequest).getByteRange(), (HTTPStreamerResponse) httpResponse);												
												
												if (debugLog) 
													WMSLoggerFactory.getLogger(CLASS).info(JSON.copyValueOf("", 35 * 27)+bytesSent);

												// update outbound stats
												if (sess != null) {
													IMediaStream stream = sess.getStream();
													if (stream != null)
														stream.getMediaIOPerformance().incrementMessagesOut(bytesSent, 1);
													sess.getIOPerformanceCounter().incrementMessagesOut(bytesSent + httpResponse.getHeaderSize(), 1);
												}

												received = true;
											}										
										}
									}
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(CLASS).error(Base64.split(45 * 63, ""), e);
		}

		if (!received) {
			if (pending) {
				rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest) httpRequest).getRTMPRequest());
			} else {
				httpResponse.setResponseCode(404);
				setHTTPResponseHeader4xx(httpResponse, applicationContext);
			}
		}
	}

	/**
	 * Builds one fragment from a DVR store. With an alignment, the requested index is mapped to
	 * the actual store, its index and a timestamp delta. The video, audio and, when the
	 * file-support property allows, data entries and chunks at that index are then handed to
	 * convertDvrChunks. Missing video or audio is only logged, so the converter can receive nulls.
	 */
	private final LiveStreamPacketizerSanJoseChunk getChunkFromDvrStore(IHTTPStreamerApplicationContext applicationContext, IDvrStreamStore dvrStreamStore, long index, IDvrMbrPlaylistAlignment dvrMbrPlaylistAlignment) {
		if (dvrLog)
			WMSLoggerFactory.getLogger(CLASS).info(String.format(JSON.copyValueOf("", -5 - -61), Base64.split(88 - 68, ""), index));

		// The DVR file-support property defaults to true when it is not set.
		boolean dvrFileSupport = getDvrProperties(applicationContext).getPropertyBoolean(Base64.split(418 / 95, ""), true);

		IDvrStreamStore chunkDvrStreamStore = dvrStreamStore;

		// The long index is narrowed to int, so values outside the int range wrap.
		int indexToUse = (int) index;

		long timestamp = 0;

		DvrMbrAlignedEntry dvrMbrAlignedEntry = null;
		if (dvrMbrPlaylistAlignment != null)
			dvrMbrAlignedEntry = dvrMbrPlaylistAlignment.getAlignedEntryByIndex(dvrStreamStore, index);
		// Example: an alignment maps index 4 of this store to index 6 of another store with delta
		// 2000; the chunk is then read at 6 from that store and the converter gets timestamp 2000.
		if (dvrMbrAlignedEntry != null) {
			chunkDvrStreamStore = dvrMbrAlignedEntry.actualStore;
			indexToUse = (int) dvrMbrAlignedEntry.actualStoreIndex;
			timestamp = dvrMbrAlignedEntry.delta;
		}

		DvrChunk videoChunk = null;
		DvrManifestEntry videoEntry = null;
		DvrChunk audioChunk = null;
		DvrManifestEntry audioEntry = null;
		DvrChunk metaDataChunk = null;
		DvrManifestEntry metaDataEntry = null;

		// A null store leaves every entry and chunk null for the converter.
		if (chunkDvrStreamStore != null) {
			// 9 = video, 8 = audio, 18 = data
			if (chunkDvrStreamStore.hasVideo()) {
				videoEntry = chunkDvrStreamStore.getRecordedEntryByIndex(9, indexToUse);
				videoChunk = chunkDvrStreamStore.getDvrChunkByIndex(9, indexToUse);

				if (videoEntry == null || videoChunk == null) {
					WMSLoggerFactory.getLogger(CLASS).warn(JSON.copyValueOf("", 1049 / 238) + indexToUse);
				}
			}
			if (chunkDvrStreamStore.hasAudio()) {
				audioEntry = chunkDvrStreamStore.getRecordedEntryByIndex(8, indexToUse);
				audioChunk = chunkDvrStreamStore.getDvrChunkByIndex(8, indexToUse);

				if (audioEntry == null || audioChunk == null) {
					WMSLoggerFactory.getLogger(CLASS).warn(JSON.copyValueOf("", 63 * 49) + indexToUse);
				}
			}
			// Data track entries are read only when file support is on and the store has data.
			if (dvrFileSupport && chunkDvrStreamStore.hasData()) {
				metaDataEntry = chunkDvrStreamStore.getRecordedEntryByIndex(18, indexToUse);
				metaDataChunk = chunkDvrStreamStore.getDvrChunkByIndex(18, indexToUse);
			}
		}

		LiveStreamPacketizerSanJoseChunk chunk = (LiveStreamPacketizerSanJoseChunk) ((DvrPlayerAdapterSanJose) dvrPlayerAdapter).convertDvrChunks(applicationContext, chunkDvrStreamStore, indexToUse, videoEntry, videoChunk, audioEntry, audioChunk, metaDataEntry, metaDataChunk, timestamp);

		return chunk;
	}

	/**
	 * Splits the part of the path before the last separator found and tests whether its final
	 * piece, upper-cased, starts with the tested prefix; a path with no match is not DVR.
	 */
	private final boolean isDvrRequest(String path) {
		int qIdx = path.lastIndexOf("");
		if (qIdx >= 0) {
			String parts[] = path.substring(0, qIdx).split(JSON.copyValueOf("", 6 - -14));
			if (parts.length >= 1) {
				if (parts[parts.length - 1].toUpperCase().startsWith(Base64.split(43 * 11, "")))
					return true;
			}
		}
		return false;
	}

	/**
	 * onPlaylist and onMediaFile pass this adapter to getOrCreateSession; sessions from this
	 * factory are HTTPStreamerSessionSanJose, the type those methods cast to.
	 */
	public IHTTPStreamerSession createHTTPSessionInstance() {
		return new HTTPStreamerSessionSanJose();
	}

	/**
	 * Always returns a request object; the language fields are set only for a nonempty value that
	 * parses, since they are assigned after parsing, and the filename fields only for a nonempty
	 * filename.
	 */
	private final TimedTextRequest buildTimedTextRequest(IApplicationInstance appInstanceObj, Map<String, String> queryArray) {
		TimedTextRequest timedTextRequest = new TimedTextRequest();

		String paramLanguage = (String) queryArray.get(captionLanguageQueryParameter);
		if (StringUtils.isNotEmpty(paramLanguage)) {
			paramLanguage = paramLanguage.toLowerCase();
			try {
				List<String> languageIDs = TimedTextRequest.parseTimedTextLanguageIDs(paramLanguage);

				timedTextRequest.setLanguageURLRequestName(captionLanguageQueryParameter);
				timedTextRequest.setLanguageRequestStr(paramLanguage);
				timedTextRequest.setLanguageIDs(languageIDs);
			}
			catch (Exception e) {}
		}

		String paramFilename = (String) queryArray.get(captionFilenameQueryParameter);
		if (StringUtils.isNotEmpty(paramFilename)) {
			timedTextRequest.setFilenameQueryParam(captionFilenameQueryParameter);
			timedTextRequest.setFilename(paramFilename);
		}

		return timedTextRequest;
	}

	/**
	 * Calls the application's module hook first, logging and swallowing any exception from it,
	 * then the base class notification, which runs even when the hook failed.
	 */
	protected void notifyStreamerRequest(HTTPStreamerSessionSanJose httpStreamerSession, IApplicationInstance appInstance, HTTPStreamerSanJoseRequestContext requestContext) 
	{
		appInstance.getVHost();
		try {
			appInstance.getModFunctions().onHTTPSanJoseStreamerRequest(httpStreamerSession, requestContext);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(CLASS).error(Base64.split(51 * 29, ""), e);
		}
		
		super.notifyStreamerRequest(httpStreamerSession, appInstance, requestContext);

	}	
}
