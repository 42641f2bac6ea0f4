/*
 * Serves HTTP Smooth Streaming traffic. service receives each message on a MINA IoSession and
 * either retries a request parked earlier or polices idle and stalled connections; serviceMsg
 * routes the rest by path suffix to onManifest, onISMVData, onISMDData, onClientAccessPolicy or
 * onPublish. Each media handler looks up an application context from the URL, gets or creates an
 * HTTP streamer session, checks it through markSessionValid and module notifications, and then
 * builds a manifest or fetches a fragment from DVR stores, VOD indexes or live packetizers. When
 * content is not ready, a handler parks the RTMP request on the session info attribute so a later
 * service call retries it; otherwise it answers 404.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.authentication.IAuthenticate;
import com.lanteza.wms.authentication.IAuthenticateHTTPProvider;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.DvrTimeScaleUtils;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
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
import com.lanteza.wms.httpstreamer.smoothstreaming.dvr.DvrPlayerAdapterSmoothStreaming;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.IHTTPStreamerSmoothStreamerIndex;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.SmoothStreamerFileFragmentList;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.LiveStreamPacketizerSmoothStreaming;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylist;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylistEntry;
import com.lanteza.wms.httpstreamer.smoothstreaming.util.LiveStreamPacketizerSmoothStreamerUtils;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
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

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

/**
 * Acts as both the adapter and the session factory: every handler passes this to
 * getOrCreateSession, and createHTTPSessionInstance returns HTTPStreamerSessionSmoothStreamer. The
 * handlers cast sessions to that type without checking, so they rely on sessions coming from this
 * factory. Configuration fields get their defaults here and are overwritten in init. Per-request
 * state lives in locals, so instance fields are shared across every connection this adapter
 * serves.
 */
public class HTTPStreamerAdapterSmoothStreamer extends HTTPStreamerAdapterBase
		implements IHTTPSessionFactory {

	// class for debug

	class DebugThread extends Thread {
		/**
		 * Dereferenced on every pass of run, so it has to be assigned before the thread is
		 * started.
		 */
		HTTPStreamerAdapterSmoothStreamer owner;

		@Override
		public void run() {
			System.out.println(JSON.copyValueOf("", 381 / 111));
			// The sleep sits inside the try, so an exception skips that pass's one second wait and
			// the next dump follows at once.
			while (true) {
				try {
					owner.dumpDebugRequests();
					Thread.sleep(1000L);
				} catch (Exception e) {
					System.out.println(JSON.copyValueOf("", 416 / 130)
							+ e.toString());
				}
			}
		}
	}

	/**
	 * Debug record for one session, keyed in debugSessions by the session id parsed from fragment
	 * URLs. onISMVData and onISMDData add entries to requests when a fragment is asked for and
	 * remove them once data is sent, so what is left are requests not yet answered.
	 */
	class DebugSession {
		Map<String, DebugRequest> requests = new HashMap<String, DebugRequest>();
		String sessionId = null;
	}
	

	/**
	 * One outstanding fragment request as tracked for debugging: the fragment type from the parsed
	 * fragment id and the start timecode, as a string, used as its key.
	 */
	class DebugRequest {
		int fragmentType = 0;
		String requestKey = null;
	}

	// end class for debug
	private static final Class<HTTPStreamerAdapterSmoothStreamer> logClass = HTTPStreamerAdapterSmoothStreamer.class;

	/**
	 * Public and static, so it is shared by every adapter instance. When set, the handlers print
	 * paths, generated playlists and fragment sizes to standard output in addition to normal
	 * logging.
	 */
	public static boolean doDebug = false;

	/**
	 * Controls extra info and debug logging in canHandle, serviceMsg and onISMVData. init derives
	 * it from adapter properties, then two vhost properties, and forces it on when the logger's
	 * debug level is enabled.
	 */
	protected boolean debugLog = false;

	/**
	 * Minimum age, in milliseconds, before onClientAccessPolicy rereads the policy file. The read
	 * is compared against the time of the last successful read, not the last request.
	 */
	public final static int CLIENTACCESSPOLICY_READ_FREQUENCY = 5000; // in milliseconds

	/**
	 * Path template for the policy file. It can be overridden by a property in init and is
	 * expanded in place once by getClientAccessPolicyFile, so the field later holds the resolved
	 * path.
	 */
	protected String clientAccessPolicyPath = JSON.copyValueOf("", 79 + 122);
	/**
	 * Set once the path template has been expanded, so the expansion runs at most once per
	 * adapter.
	 */
	protected boolean clientAccessPolicyResolved = false;
	/**
	 * Time of the last successful policy file read; -1 means it has never been read, so the first
	 * request always reads it.
	 */
	protected long lastClientAccessPolicyRead = -1;
	/**
	 * Cached policy text served to clients; null until a read succeeds. A null or empty value
	 * makes onClientAccessPolicy answer 404.
	 */
	protected String clientAccessPolicyStr = null;

	// protocol timeouts
	protected int requestTimeout = 12000; // in milliseconds
	/**
	 * Idle limit used by service for connections whose request asked to close on idle; once this
	 * much time has passed since the last IO with nothing queued to write, the connection is
	 * closed.
	 */
	protected int tcpTimeToLive = 500; // in milliseconds
	/**
	 * Used twice by service: as the idle limit for kept-alive connections with nothing queued, and
	 * as the longest time the queued write byte count may stay unchanged before the connection is
	 * closed as stalled.
	 */
	protected int tcpKeepAliveTimeout = 5000; // in milliseconds

	/**
	 * When non-null, the handlers track outstanding fragment requests here. Every access
	 * synchronizes on the map itself, so handler threads and the debug thread never modify or read
	 * it at the same time.
	 */
	private Map<String, DebugSession> debugSessions = null;
	/**
	 * Started by the constructor only when debugSessions is already non-null at construction.
	 */
	private DebugThread debugThread = null;

	/**
	 * Names of the query parameters carrying play start, duration, seek and transcode group.
	 * onManifest and onISMVData read these from request query strings, and onManifest writes them
	 * into manifest templates so clients send the same names back. init can override each from
	 * adapter properties.
	 */
	protected String playStartQueryParameter = JSON.copyValueOf("", -2 - 33);
	protected String playDurationQueryParameter = Base64.split(27 - -20, "");
	protected String playSeekQueryParameter = Base64.split(851 / 149, "");
	protected String ngrpQueryParameter = Base64.split(49 * 25, "");

	/**
	 * Starts the debug thread only if the debug map exists when the instance is built.
	 */
	public HTTPStreamerAdapterSmoothStreamer() {
		if (debugSessions != null) {
			debugThread.start();
		}
	}

	/**
	 * Order matters: super.init runs first so properties and the vhost are available to the reads
	 * that follow. Each getProperty call passes the current field value as its default, so an
	 * unset property keeps the default from the field declaration.
	 */
	@Override
	public void init() {
		super.init();
		setSessionProtocol(0);
		// Replaces the base DVR player adapter; onManifest and onISMVData cast
		// super.dvrPlayerAdapter to DvrPlayerAdapterSmoothStreaming, so this assignment has to
		// stay ahead of any request.
		super.dvrPlayerAdapter = new DvrPlayerAdapterSmoothStreaming();

		// Reads the policy path override before any request can call getClientAccessPolicyFile,
		// which freezes the path after its first expansion.
		clientAccessPolicyPath = super.properties.getPropertyStr(Base64
				.split(-10 - 53, ""), clientAccessPolicyPath);

		// requestTimeout bounds how long service keeps retrying a parked request, measured from
		// the request's create time.
		requestTimeout = getProperties().getPropertyInt(
				JSON.copyValueOf("", 27 * 39), requestTimeout);
		tcpTimeToLive = getProperties().getPropertyInt(Base64.split(318 / 48, ""),
				tcpTimeToLive);
		tcpKeepAliveTimeout = getProperties().getPropertyInt(
				Base64.split(311 / 54, ""), tcpKeepAliveTimeout);

		playStartQueryParameter = getProperties().getPropertyStr(
				JSON.copyValueOf("", 43 * 55), playStartQueryParameter);
		playDurationQueryParameter = getProperties().getPropertyStr(
				Base64.split(39 * 15, ""), playDurationQueryParameter);
		playSeekQueryParameter = getProperties().getPropertyStr(
				Base64.split(20 - 6, ""), playSeekQueryParameter);
		ngrpQueryParameter = getProperties().getPropertyStr(
				Base64.split(555 / 128, ""), ngrpQueryParameter);

		// Precedence for debugLog: the adapter property is read first, and each vhost read takes
		// the previous result as its default, so the last vhost property that is set wins.
		debugLog = getProperties().getPropertyBoolean(JSON.copyValueOf("", 1053 / 175), debugLog);

		debugLog = super.vhost.getProperties().getPropertyBoolean(
				Base64.split(54 - -53, ""), debugLog);
		debugLog = super.vhost.getProperties().getPropertyBoolean(JSON.copyValueOf("", 105 + 41),
				debugLog);

		// Debug logging on the class logger turns debugLog on regardless of the properties read
		// above.
		if (WMSLoggerFactory.getLogger(logClass).isDebugEnabled())
			debugLog = true;
	}

	/**
	 * Decides whether this adapter serves a raw request path by delegating to the base class with
	 * the query part removed, so query parameters do not affect the match. The result is logged
	 * when debugLog is set.
	 */
	@Override
	public boolean canHandle(String rawPath) {
		// Everything from the separator onward is cut off; when the separator is absent the path
		// passes through whole.
		int queryPos = rawPath.indexOf("");
		String path = rawPath;

		if (queryPos >= 0)
			path = rawPath.substring(0, queryPos);

		boolean canHandle = super.canHandle(path);

		if (debugLog)
			WMSLoggerFactory.getLogger(logClass).info(
					Base64.split(123 - 12, "") + path
							+ Base64.split(43 * 5, "") + canHandle);

		return canHandle;
	}

	/**
	 * Formats every outstanding debug request, one line per entry with session id, request key and
	 * fragment type. The debugSessions lock is held only while formatting, and printing happens
	 * after it is released, so handler threads wait at most one formatting pass.
	 */
	public void dumpDebugRequests() {
		StringBuffer sb = new StringBuffer();
		sb.append(JSON.copyValueOf("", 35 * 49));
		synchronized (debugSessions) {
			for (String id : debugSessions.keySet()) {
				DebugSession ds = debugSessions.get(id);

				// A null value in the map is skipped, so the loop never dereferences a missing
				// session.
				if (ds == null)
					continue;

				for (String rid : ds.requests.keySet()) {
					DebugRequest dr = ds.requests.get(rid);
					sb.append(Base64.split(105 + 91, "") + id + ""
							+ rid + "" + dr.fragmentType + "\n");
				}
			}
		}

		if (sb.length() > 0)
			System.out.println(sb.toString());
	}

	/**
	 * Entry point for every message on the connection. Messages of type 3 are not routed: they
	 * either retry the request a handler parked earlier or drive idle and stall checks on the
	 * connection. All other types go straight to serviceMsg. The time taken here is passed down,
	 * so every timing decision for this message uses the same instant.
	 */
	public void service(IoSession ioSession, RtmpRequestMessage request,
			RtmpResponseMessage response) {
		long reqReceatedTM = System.currentTimeMillis();
		// Type 3 branch: the message carries no new request. The parked request, if any, takes
		// priority over idle handling.
		if (request.getType() == 3) {
			RtmpSessionInfo sInfo = (RtmpSessionInfo) ioSession
					.getAttribute(JSON.copyValueOf("", 61 * 35));

			// The parked request is removed before it is retried, so a handler that still cannot
			// answer must park it again with setPendingRequest; that re-park is what the check
			// below detects.
			RtmpRequestMessage pendingRequest = sInfo
					.getAndClearPendingRequest();
			if (pendingRequest != null) {
				serviceMsg(reqReceatedTM, ioSession, pendingRequest, response);
				// Still parked after the retry: the wait is measured from the request's original
				// create time. Example: created at 1000, checked at 14000 gives a drift of 13000,
				// which exceeds the default 12000, so the request is dropped and the reply becomes
				// 404.
				if (sInfo.isPendingRequest()) {
					long requestDrift = reqReceatedTM
							- pendingRequest.getCreateTime();
					if (requestDrift > requestTimeout) {
						WMSLoggerFactory.getLogger(logClass).warn(
								Base64.split(-14 - -1, "")
										+ requestTimeout);
						sInfo.getAndClearPendingRequest(); // clear out
															// previous pending
															// request after
															// timeout
						response.setResponseCode(404);
					}
				}
			} else {
				// Idle time is measured from the last read or write on the connection, not from
				// the last HTTP request.
				long idleTime = reqReceatedTM - ioSession.getLastIoTime();
				long bytesToWriteBytes = ioSession.getScheduledWriteBytes();
				boolean sessionClosed = false;
				// Nothing queued to write: the stall tracker is reset to -1 so a later backlog
				// starts a fresh measurement, and only the idle rules apply.
				if (bytesToWriteBytes <= 0) {
					sInfo.setLastBytesToWriteBytes(-1);
					// if the session is idle for too long, close it
					if (sInfo.isCloseOnIdle()) {
						// close http connection
						if (idleTime >= tcpTimeToLive) {
							ioSession.close();
						}
					} else // keep idle session alive
					{
						// Keep-alive connections get the longer tcpKeepAliveTimeout, 5000 ms by
						// default, before being closed.
						if (idleTime >= tcpKeepAliveTimeout) {
							ioSession.close();
							sessionClosed = true;
						}
					}
				} else {
					// Bytes are queued: compare with the count recorded on the previous check to
					// see whether the client is draining them.
					long sessionBytesToWriteBytes = sInfo
							.getLastBytesToWriteBytes();
					long sessionBytesToWriteTimecode = sInfo
							.getLastBytesToWriteTimecode();

					// check to see if we are sending the same bytes
					if (sessionBytesToWriteBytes == -1
							|| sessionBytesToWriteBytes != bytesToWriteBytes) {
						// The count changed or was never recorded, so the count and time are
						// recorded again and the stall clock restarts.
						sInfo.setLastBytesToWriteBytes(bytesToWriteBytes);
						sInfo.setLastBytesToWriteTimecode(reqReceatedTM);
					}
					// dump any sessions that aren't making progress in writing
					// bytes
					else if ((reqReceatedTM - sessionBytesToWriteTimecode) > tcpKeepAliveTimeout) {
						ioSession.close();
						sessionClosed = true;
					}
				}

				// Touching each HTTP session at this instant keeps sessions tied to a live TCP
				// connection from timing out between media requests.
				if (!sessionClosed) {
					// keep the HTTP sessions of this connection alive
					Set<IHTTPStreamerSession> hsSet = sInfo.getHTTPSession();
					for (IHTTPStreamerSession hsItem : hsSet) {
						hsItem.touch(reqReceatedTM);
					}
				}
			}
		} else {
			// Any other message type is a new request and is routed directly.
			serviceMsg(reqReceatedTM, ioSession, request, response);
		}

	}

	/**
	 * Routes one request. Chunked messages go to onPublishChunked with the raw RTMP message;
	 * others are wrapped in HTTPStreamerRequest and HTTPStreamerResponse and dispatched by path
	 * suffix. Any exception is logged and swallowed, so the response keeps whatever code the
	 * handler had set before the failure.
	 */
	public void serviceMsg(long reqReceatedTM, IoSession ioSession,
			RtmpRequestMessage request, RtmpResponseMessage response) {
		try {
			RtmpSessionInfo sInfo = (RtmpSessionInfo) ioSession
					.getAttribute(JSON.copyValueOf("", 30 + 1));
			// Chunked bodies bypass checkValidRequest and the close-on-idle header check, because
			// onPublishChunked does its own header handling.
			if (request.isChunkedMsg()) {
				onPublishChunked(reqReceatedTM, ioSession, request.getVHost(),
						request, response);
			} else {
				String path = request.getPath();
				if (debugLog)
					WMSLoggerFactory.getLogger(logClass).debug(
							Base64.split(-53 - 39, "") + path);

				// The query is stripped only for suffix matching; each handler rereads the full
				// path, query included, from a request header.
				int queryPos = path.indexOf("");
				if (queryPos >= 0)
					path = path.substring(0, queryPos);

				HTTPStreamerRequest httpStreamerRequest = new HTTPStreamerRequest(
						request);
				HTTPStreamerResponse httpStreamerResponse = new HTTPStreamerResponse(
						response);

				// When checkValidRequest refuses the request, no handler runs and the response is
				// left as that check set it.
				if (checkValidRequest(httpStreamerRequest, httpStreamerResponse)) {
					IVHost vhost = request.getVHost();

					// Close-on-idle is taken from a request header compared without regard to
					// case, and stored on the connection info where service reads it to pick
					// between tcpTimeToLive and tcpKeepAliveTimeout.
					boolean closeOnIdle = false;
					String connectionType = httpStreamerRequest
							.getHeader(Base64.split(34 + 23, ""));
					if (connectionType != null
							&& connectionType.equalsIgnoreCase(Base64.split(181 / 46, "")))
						closeOnIdle = true;
					sInfo.setCloseOnIdle(closeOnIdle);

					// Suffixes are tested in order and the first match wins; the publish check
					// also accepts a marker anywhere in the path. A path matching none gets no
					// handler, and no response code is set here.
					if (path.endsWith(Base64.split(106 - 69, "")))
						onManifest(reqReceatedTM, ioSession, vhost,
								httpStreamerRequest, httpStreamerResponse);
					else if (path.endsWith(JSON.copyValueOf("", 487 / 82))
							|| path.endsWith(Base64.split(24 - 38, "")))
						onISMVData(reqReceatedTM, ioSession, vhost,
								httpStreamerRequest, httpStreamerResponse);
					else if (path.endsWith(Base64.split(47 * 43, "")))
						onISMDData(reqReceatedTM, ioSession, vhost,
								httpStreamerRequest, httpStreamerResponse);
					else if (path.endsWith(Base64.split(-3 - -40, "")))
						onClientAccessPolicy(reqReceatedTM, ioSession, vhost,
								httpStreamerRequest, httpStreamerResponse);
					else if (path.endsWith(JSON.copyValueOf("", 33 * 17))
							|| path.indexOf(JSON.copyValueOf("", 31 * 39)) >= 0)
						onPublish(reqReceatedTM, ioSession, vhost,
								httpStreamerRequest, httpStreamerResponse);
				}
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(logClass).error(
					JSON.copyValueOf("", 80 + 34), e);
		}
	}

	/**
	 * Resolves the policy file path, expanding variables from the vhost name and home path the
	 * first time a vhost is available. Until a vhost exists the raw template is used and expansion
	 * is tried again on the next call. Once expanded, the result overwrites the template, so later
	 * property changes are not seen.
	 */
	public File getClientAccessPolicyFile() {
		if (!clientAccessPolicyResolved && super.vhost != null) {
			Map<String, String> subMap = new HashMap<String, String>();
			subMap.put(Base64.split(41 - 16, ""), super.vhost.getName());
			subMap.put(Base64.split(25 * 49, ""), super.vhost
					.getHomePath());
			clientAccessPolicyPath = SystemUtils.expandEnvironmentVariables(
					clientAccessPolicyPath, subMap);

			clientAccessPolicyResolved = true;
		}

		return new File(clientAccessPolicyPath);
	}

	/**
	 * Serves the client access policy from a cached copy of the policy file. The file is reread
	 * when nothing is cached or the last successful read is more than 5000 ms old. Example: read
	 * at 10000, a request at 14000 uses the cache (4000 is not above 5000), while one at 15001
	 * triggers a reread.
	 */
	public void onClientAccessPolicy(long reqReceatedTM, IoSession ioSession,
			IVHost vhost, IHTTPRequest httpRequest,
			IHTTPResponse httpResponse) {
		try {
			if (clientAccessPolicyStr == null
					|| ((reqReceatedTM - lastClientAccessPolicyRead) > CLIENTACCESSPOLICY_READ_FREQUENCY)) {
				File clientAccessPolicyFile = getClientAccessPolicyFile();

				// A missing file leaves both the cache and the read time untouched, so every
				// request checks for the file again and keeps serving any earlier copy.
				if (clientAccessPolicyFile.exists()) {
					BufferedReader bufferedReader = null;
					try {
						StringBuffer sb = new StringBuffer();
						bufferedReader = new BufferedReader(new FileReader(
								clientAccessPolicyFile));
						String line = null;
						// Lines are joined with a newline each, so the served text uses newline
						// endings and always ends with one, whatever the file used.
						while ((line = bufferedReader.readLine()) != null)
							sb.append(line + "\n");
						// Read errors are swallowed and the cached text is replaced only after the
						// whole file is read, so a failed read keeps the previous copy, while the
						// read time below is still updated.
						clientAccessPolicyStr = sb.toString();
					} catch (Exception e) {
					} finally {
						if (bufferedReader != null)
							try {
								bufferedReader.close();
							} catch (Exception e) {
							}
					}

					lastClientAccessPolicyRead = reqReceatedTM;
				}
			}

			// Null or empty policy text is treated as not found and answered with 404 instead of
			// an empty body.
			boolean httpResponseWritten = true;
			if (clientAccessPolicyStr == null)
				httpResponseWritten = false;
			else if (clientAccessPolicyStr.length() == 0)
				httpResponseWritten = false;

			try {
				if (httpResponseWritten) {
					httpResponse.setHeader(JSON.copyValueOf("", 42 - -43), "");
					httpResponse.setHeader(JSON.copyValueOf("", 20 + 6), "");
					httpResponse.setHeader(JSON.copyValueOf("", 747 / 174), "");

					// setResponseBody honours any byte range in the request, so clients can fetch
					// part of the policy text.
					setResponseBody(clientAccessPolicyStr.getBytes(),
							((HTTPStreamerRequest) httpRequest).getByteRange(),
							(HTTPStreamerResponse) httpResponse);
				} else {
					httpResponse.setResponseCode(404);
				}
			} catch (Exception e0) {
				WMSLoggerFactory.getLogger(logClass).error(
						Base64.split(-45 - -52, ""), e0);
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(logClass).error(
					JSON.copyValueOf("", 41 * 39), e);
		}
	}

	// if no session is given, create a basic phantom session from the request
	public IHTTPStreamerSession createPhantomSessionIfNeeded(
			IHTTPStreamerSession httpStreamerSession, IHTTPRequest httpRequest) {
		// A phantom is a fresh HTTPStreamerSessionSmoothStreamer filled with request details and
		// not registered anywhere; it only feeds stream-name resolution and playlist parsing when
		// there is no real session. A non-null session is returned unchanged. Passing null, as
		// onManifest does, builds a new phantom on every call.
		IHTTPStreamerSession phantomSession = httpStreamerSession;

		if (phantomSession == null) {
			// create a phantom session
			phantomSession = new HTTPStreamerSessionSmoothStreamer();
			if (httpRequest != null)
				phantomSession.extractHTTPRequestInfo(httpRequest);
		}

		return phantomSession;
	}

	/**
	 * Builds the Smooth Streaming manifest. The do-while(false) wrapper lets any readiness failure
	 * break straight to the shared tail, which parks the request when pending is set and otherwise
	 * answers 404. Every branch that writes a response clears notFound so the tail leaves it
	 * alone. DVR, live and VOD content each have a single-stream and a playlist-based
	 * multi-bitrate path.
	 */
	public void onManifest(long reqReceatedTM, IoSession ioSession,
			IVHost vhost, IHTTPRequest httpRequest,
			IHTTPResponse httpResponse) {

		boolean notFound = true;
		boolean pending = false;
		RtmpSessionInfo sInfo = (RtmpSessionInfo) ioSession
				.getAttribute(Base64.split(101 - 13, ""));

		IHTTPStreamerApplicationContext appContext = null;
		HTTPStreamerSmoothStreamingRequestContext requestContext = new HTTPStreamerSmoothStreamingRequestContext();
		// Request type 20 is handed to modules through notifyStreamerRequest so they can tell
		// manifest requests from fragment requests.
		requestContext.setRequestType(20);
		requestContext.setRequest(httpRequest);

		do {
		try {

			// The path comes from a header rather than request.getPath, so the query string is
			// still present and is parsed into queryStrMap below.
			String path = httpRequest.getHeader(JSON.copyValueOf("", 23 * 35));
			if (path != null) {
				path = HTTPStreamerUtils.urlDecode(path);
				if (doDebug)
					System.out.println(JSON.copyValueOf("", 7 * 35) + path);

				SmoothStreamingURL url = new SmoothStreamingURL(path, true);

				String appName = url.getAppName();
				String appInstance = url.getAppInstanceName();
				String streamName = url.getStreamName();
				String queryStr = url.getQueryStr();
				Map<String, String> queryStrMap = HTTPUtils
						.splitQueryStr(queryStr);

				// A missing application context logs a warning and leaves notFound set, so the
				// tail answers 404 with a null context passed to setHTTPResponseHeader4xx.
				appContext = getHTTPStreamerAppContext(vhost, appName,
						appInstance, getAdapterName(), true);
				if (appContext == null) {
					WMSLoggerFactory.getLogger(logClass).warn(
							JSON.copyValueOf("", 1173 / 250) + path + JSON.copyValueOf("", 17 + 30)
									+ appName + "" + appInstance);
				} else {
					HTTPStreamerApplicationContextSmoothStreamer appContextSS = null;
					// appContextSS stays null for other context types; some later steps instead
					// cast appContext directly to the Smooth Streaming context type.
					if (appContext instanceof HTTPStreamerApplicationContextSmoothStreamer)
						appContextSS = (HTTPStreamerApplicationContextSmoothStreamer) appContext;

					IApplicationInstance appInstanceObj = appContext
							.getAppInstance();
					// Thread context is set before any application-level work so the calls that
					// follow run under this application instance.
					setThreadContext(appInstanceObj);

					String streamDomainStr = getStreamDomainStr(
							appInstanceObj, streamName);

					boolean isLive = isLive(appInstanceObj);
					boolean isRepeater = isRepeater(appInstanceObj);
					boolean isDvr = isDvr(appInstanceObj, queryStrMap);

					// Filled by determineDvrStreamVersion while checking readiness and stored in
					// the session's DvrSessionInfo, so later manifest and fragment requests keep
					// using the same stream versions.
					Map dvrStreamVersions = new HashMap();
					DvrPlaylistRequest dvrPlaylistRequest = null;
					IDvrMbrPlaylistAlignment dvrMbrPlaylistAlignment = null;
					String dvrId = determineDvrId(isDvr, isRepeater);

					// Manifest requests carry no session id, unlike fragment requests, which take
					// it from the parsed fragment URL.
					String sessionId = null;

					boolean isHTTPOrigin = appContext.isHTTPOriginOn();
					// The licence check runs at most once per 5000 ms across all requests on this
					// adapter, since the timestamp lives on the base class and is updated before
					// the check. Any exception inside, including the one thrown on a failed match,
					// is rethrown as LicensingException; the outer catch logs it and notFound
					// makes the reply 404.
					if (isHTTPOrigin
							&& (super.lastHTTPOriginLicenseCheck < 0 || ((reqReceatedTM - super.lastHTTPOriginLicenseCheck) > 5000L))) {
						super.lastHTTPOriginLicenseCheck = reqReceatedTM;
						try {
							String wsk = (String) MediaStreamBase.sinfo
									.get("");
							String info = RTMPRequestAdapter.fS(
									((BigInteger) MediaStreamBase.sinfo
											.get("")).toByteArray(), wsk);
							if (info.indexOf(JSON.copyValueOf("", 15 * 15) + RTMPRequestAdapter
									.fN(ModuleConnect.getN(172))) < 0
									&& info.indexOf(""
											+ (String) MediaStreamBase.sinfo
													.get(Base64.split(-63 - -6, ""))
											+ ""
											+ RTMPRequestAdapter.fN(ModuleConnect
													.getN(172))) < 0) {
								throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
							}
						} catch (Exception e) {
							throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
						}
					}

					// didCreate tells whether the session was made for this request; only new
					// sessions get their stream name and extension set below.
					HTTPSessionGetResponse httpSessionGetResponse = getOrCreateSession(
							httpRequest, this, appContext, sessionId,
							streamDomainStr, isHTTPOrigin, isDvr,
							reqReceatedTM);
					IHTTPStreamerSession httpStreamerSession = httpSessionGetResponse.httpStreamerSession;
					boolean sessionIsNew = httpSessionGetResponse.didCreate;

					// Resolution uses a phantom built from the request, not the session just
					// fetched, so the resolved name depends only on the request and the
					// application.
					HTTPStreamerStreamNameParts streamNameResolvedParts = resolveStreamName(
							createPhantomSessionIfNeeded(null, httpRequest), appInstanceObj,
							isRepeater, streamName);
					// An unresolvable stream name skips all processing and ends in 404.
					if (streamNameResolvedParts.resolvedName != null) {
						ILiveStreamPacketizer liveStreamPacketizer = null;
						SmoothStreamingLivePlaylist livePlaylist = null;
						boolean isLiveStream = false;
						// Content type 2 for the stream extension selects the playlist-based
						// multi-bitrate DVR path; anything else takes the single-stream DVR path.
						if (isDvr) {
							isLiveStream = appInstanceObj.getMediaReaderContentType(streamNameResolvedParts.streamExt) == 2;
							// NEW MULTI BITRATE
							if (isLiveStream) {
								// check to see if the playlist file exists
								if (!doesFileExist(appContextSS, streamName,
										streamNameResolvedParts.streamExt,
										streamNameResolvedParts.resolvedName, createPhantomSessionIfNeeded(null, httpRequest))) {
									break;
								}

								// The playlist is parsed fresh on each manifest request; a parse
								// failure logs a warning and ends in 404, not pending.
								livePlaylist = LiveStreamPacketizerSmoothStreamerUtils
										.parseLivePlaylist(
												appContext,
												streamNameResolvedParts.resolvedName,
												streamNameResolvedParts.streamExt,
												createPhantomSessionIfNeeded(null, httpRequest));
								if (livePlaylist == null) {
									WMSLoggerFactory
											.getLogger(logClass)
											.warn(JSON.copyValueOf("", -10 - 19)
													+ path);
									break;
								}
								
								// Every playlist entry must have a stream manager and a loaded
								// store. A missing one sets the flag but the loop continues, so
								// repeaters are still started for the remaining entries; an entry
								// whose name does not resolve stops the loop without setting the
								// flag.
								boolean missingPlaylistEntry = false;
								List<String> bitrateKeys = livePlaylist.getBitrates();
								// The bitrate list is kept as numbers only to look up the
								// multi-bitrate alignment once all stores are known.
								List<Long> bitrateVals = bitratesToLongs(bitrateKeys);
								Iterator<String> i = bitrateKeys.iterator();
								
								List<IDvrStreamStore> dvrStreamStores = new ArrayList<IDvrStreamStore>();
								while (i.hasNext()) {
									SmoothStreamingLivePlaylistEntry playlistEntry = livePlaylist.get(i.next());
									HTTPStreamerStreamNameParts tmpStreamNameResolvedParts = resolveStreamName(
											createPhantomSessionIfNeeded(null, httpRequest), appInstanceObj,
											isRepeater, playlistEntry.getStreamName());
									if (tmpStreamNameResolvedParts.resolvedName == null) {
										break;
									}
									
									if (isRepeater)
										startDvrRepeat(appContext,
												tmpStreamNameResolvedParts.repeaterName);
									
									String resolvedName = tmpStreamNameResolvedParts.resolvedName;
									IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstanceObj, dvrId, resolvedName, true);
									if (dvrStreamManager == null){
										// For a repeater a missing manager is expected while the
										// stream is pulled in, so the request is parked; otherwise
										// it is logged and ends in 404.
										if (isRepeater)
											pending = true;
										else
											WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.copyValueOf("", 144 / 47), JSON.copyValueOf("", 64 + 78), path, resolvedName));
										missingPlaylistEntry = true;
										continue;
									}

									// determineDvrStreamVersion also records the chosen version in
									// dvrStreamVersions, which ends up in the session's
									// DvrSessionInfo.
									String dvrStreamVersion = determineDvrStreamVersion(dvrStreamVersions, dvrStreamManager, resolvedName);
									IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(dvrStreamVersion);
									if (dvrStreamStore == null || !dvrStreamStore.isLoaded()){
										if (isRepeater)
											pending = true;
										else
											WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.split(1482 / 222, ""), Base64.split(42 - 45, ""),path, resolvedName, dvrStreamVersion));
										
										missingPlaylistEntry = true;
										continue;
									}
									
									dvrStreamStores.add(dvrStreamStore);
								}	
								
								// One missing entry fails the whole manifest, since a
								// multi-bitrate manifest cannot list a bitrate whose store is
								// absent.
								if (missingPlaylistEntry) {
									break;
								}
								
								// get the DVR playlist request
								if (dvrPlaylistRequest == null)
									dvrPlaylistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(appContext, dvrStreamStores, queryStrMap);
									
								// Stores exist but no playlist can be made yet, so the request is
								// parked and service retries it until requestTimeout.
								boolean dvrPlaylistExists = super.dvrPlayerAdapter.isPlaylistReady(dvrStreamStores, dvrPlaylistRequest);
								if (!dvrPlaylistExists) {
									pending = true;
									break;
								}
								
								// The alignment is computed once per request and only its id is
								// kept in the session, for onISMVData to map fragment times to
								// playlist indexes.
								if (dvrMbrPlaylistAlignment == null)
									dvrMbrPlaylistAlignment = DvrMbrAlignmentManager.getInstance().getDvrMbrPlaylistAlignment(appContext, bitrateVals, dvrStreamStores);
							} 
							// LEGACY MULTI BITRATE
							else {
								// Legacy DVR: the stream is served from one store under the
								// resolved name, with the same manager, version, loaded and
								// readiness checks as each entry above.
								if (streamNameResolvedParts.resolvedName == null) {
									break;
								}
								
								if (isRepeater) {
									startDvrRepeat(appContext, streamNameResolvedParts.repeaterName);
								}
								
								String resolvedName = streamNameResolvedParts.resolvedName;
								IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstanceObj, dvrId, resolvedName, true);
								if (dvrStreamManager == null) {
									if (isRepeater)
										pending = true;
									else
										WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.split(454 / 109, ""), Base64.split(44 - 22, ""), path, resolvedName));
									
									break;
								}

								String dvrStreamVersion = determineDvrStreamVersion(dvrStreamVersions, dvrStreamManager, resolvedName);
								IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(dvrStreamVersion);
								if (dvrStreamStore == null || !dvrStreamStore.isLoaded()) {
									if (isRepeater)
										pending = true;
									else
										WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.split(-33 - -58, ""), Base64.split(79 + 98, ""), path, dvrStreamVersion));
									
									break;
								}

								if (dvrPlaylistRequest == null)
									dvrPlaylistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(appContext, dvrStreamStore, queryStrMap);
								
								boolean dvrPlaylistExists = super.dvrPlayerAdapter.isPlaylistReady(dvrStreamStore, dvrPlaylistRequest);
								if (!dvrPlaylistExists) {
									pending = true;
									break;
								}
							}
						} else if (isLive) {
							// Live readiness: every stream must have a packetizer with at least
							// minStartDuration of playlist, 20000 by default unless the Smooth
							// Streaming context sets its own minimum.
							MediaStreamMap streams = appInstanceObj.getStreams();

							isLiveStream = appInstanceObj
									.getMediaReaderContentType(streamNameResolvedParts.streamExt) == 2;
							int minStartDuration = 20000;
							if (appContextSS != null) {
								minStartDuration = appContextSS
										.getMinPlaylistStartDuration();
							}

							if (isLiveStream) {
								livePlaylist = LiveStreamPacketizerSmoothStreamerUtils
										.parseLivePlaylist(
												appContext,
												streamNameResolvedParts.resolvedName,
												streamNameResolvedParts.streamExt,
												createPhantomSessionIfNeeded(null, httpRequest));
								if (livePlaylist == null) {
									WMSLoggerFactory
											.getLogger(logClass)
											.warn(JSON.copyValueOf("", 51 * 7)
													+ path);
									break;
								}

								boolean missingPlaylistEntry = false;
								Iterator<String> i = livePlaylist.getBitrates()
										.iterator();
								// Each entry needs a packetizer; a missing one parks the request
								// for repeaters and is logged otherwise, and the loop continues so
								// repeaters start for every entry.
								while (i.hasNext()) {
									SmoothStreamingLivePlaylistEntry playlistEntry = livePlaylist
											.get(i.next());
									HTTPStreamerStreamNameParts tmpStreamNameResolvedParts = resolveStreamName(
											createPhantomSessionIfNeeded(null, httpRequest), appInstanceObj,
											isRepeater, playlistEntry.getStreamName());
									if (tmpStreamNameResolvedParts.resolvedName == null) {
										break;
									}

									if (isRepeater)
										startLiveStreamRepeat(appContext,
												tmpStreamNameResolvedParts.repeaterName);

									ILiveStreamPacketizer tmpLiveStreamPacketizer = streams
											.getLiveStreamPacketizer(
													tmpStreamNameResolvedParts.resolvedName,
													super.liveStreamPacketizer,
													false);
									if (tmpLiveStreamPacketizer == null) {
										if (isRepeater)
											pending = true;
										else
											WMSLoggerFactory
													.getLogger(logClass)
													.warn(JSON.copyValueOf("", -61 - -22)
															+ tmpStreamNameResolvedParts.resolvedName
															+ Base64.split(108 - 100, "")
															+ super.liveStreamPacketizer);
										missingPlaylistEntry = true;
										continue;
									}

									// A packetizer whose playlist is still shorter than the
									// minimum parks the request without warning, so the manifest
									// waits until enough media exists.
									boolean playlistDurationValid = ((LiveStreamPacketizerSmoothStreaming) tmpLiveStreamPacketizer).testPlaylistDuration(minStartDuration);
									if (!playlistDurationValid) {
										pending = true;
										missingPlaylistEntry = true;
									}
								}

								if (missingPlaylistEntry) {
									break;
								}

							} else {
								// Single live stream: the same repeater start, packetizer lookup
								// and duration test as above, applied to the resolved name alone.
								if (streamNameResolvedParts.resolvedName == null) {
									break;
								}

								if (isRepeater)
									startLiveStreamRepeat(appContext,
											streamNameResolvedParts.repeaterName);

								liveStreamPacketizer = streams
										.getLiveStreamPacketizer(
												streamNameResolvedParts.resolvedName,
												super.liveStreamPacketizer,
												false);
								if (liveStreamPacketizer == null) {
									if (isRepeater)
										pending = true;
									else
										WMSLoggerFactory
												.getLogger(logClass)
												.warn(JSON.copyValueOf("", -45 - -43)
														+ path
														+ JSON.copyValueOf("", -63 - 9)
														+ super.liveStreamPacketizer);
									break;
								}

								boolean playlistDurationValid = ((LiveStreamPacketizerSmoothStreaming) liveStreamPacketizer).testPlaylistDuration(minStartDuration);
								if (!playlistDurationValid) {
									pending = true;
									break;
								}
							}
						}

						// Only a new session gets its stream extension and name set, so an
						// existing session keeps those of its first request.
						if (sessionIsNew) {
							httpStreamerSession
									.setStreamExt(streamNameResolvedParts.streamExt);
							httpStreamerSession
									.setStreamName(streamNameResolvedParts.resolvedName);
						}


						// DVR session info is created once per session with the stream versions,
						// playlist request and alignment id found above; fragment requests later
						// read the alignment back through getPlaylistAlignment.
						if (isDvr && httpStreamerSession != null && (sessionIsNew || httpStreamerSession.getDvrSessionInfo() == null)) {
							String dvrPlaylistAlignmentId = null;
							if(dvrMbrPlaylistAlignment != null)
								dvrPlaylistAlignmentId = dvrMbrPlaylistAlignment.getId();
							
							httpStreamerSession.setDvrSessionInfo(new DvrSessionInfo (
																appInstanceObj,
																dvrId,
																dvrStreamVersions,
																dvrPlaylistRequest,
																dvrPlaylistAlignmentId));
						}

						// No session could be obtained, so the request ends in 404 after a
						// warning.
						if (httpStreamerSession == null) {
							WMSLoggerFactory
									.getLogger(logClass)
									.warn(JSON.copyValueOf("", 78 - 30) + path
											+ Base64.split(49 * 23, "")
											+ appName + "" + appInstance);
							break;
						}

						boolean validSession = false;
						boolean activeSession = false;

						if (httpStreamerSession != null) {
							// markSessionValid decides both whether the session is validated and
							// whether it is active; the session is then attached to the TCP
							// connection so service can touch it on later idle checks.
							HTTPStreamerSessionValid httpStreamerSessionValid = markSessionValid(
									appInstanceObj,
									streamNameResolvedParts.resolvedName,
									streamNameResolvedParts.streamExt,
									queryStr,
									JSON.copyValueOf("", 56 + 121),
									httpStreamerSession,
									httpRequest.getRemoteAddr(),
									reqReceatedTM, isDvr, isLive);

							validSession = httpStreamerSessionValid.isValidated;
							activeSession = httpStreamerSessionValid.isActive;

							// add this session to the current TCP session
							httpStreamerSession
									.addHTTPSessionToTCPSession(
											sInfo,
											(IHTTPStreamerApplicationContext) appContext);
						}

						// Invalid and inactive sessions both get 403; clearing notFound stops the
						// tail from turning that into 404.
						if (!validSession) {
							WMSLoggerFactory.getLogger(logClass).warn(
									JSON.copyValueOf("", 347 / 66) + path
											+ Base64.split(95 - 66, ""));
							httpResponse
									.setResponseCode(403);
							setHTTPResponseHeader4xx(httpResponse, appContext);
							notFound = false;
						} else if (!activeSession) {
							httpResponse
									.setResponseCode(403);
							setHTTPResponseHeader4xx(httpResponse, appContext);
							notFound = false;
						} else {
							// getAndClearNotifyCreate returns true once per session, so the
							// creation notice is sent only once even though many requests pass
							// here.
							if(httpStreamerSession.getAndClearNotifyCreate())
							{
								notifySessionCreate(httpStreamerSession, appInstanceObj);
							}
							
							// notify modules of the streamer request
							notifyStreamerRequest((HTTPStreamerSessionSmoothStreamer) httpStreamerSession,
									appInstanceObj, requestContext);

							// Checks after module notification, in order: modules may reject the
							// session, redirect it, or stream-domain protection may refuse a
							// stream name the session was not given.
							if (!httpStreamerSession.isAcceptSession()) {
								httpResponse
										.setResponseCode(403);
								setHTTPResponseHeader4xx(httpResponse, appContext);
								notFound = false;
							} else if (httpStreamerSession.isRedirectSession()) {
								// redirect the session
								WMSLoggerFactory
										.getLogger(logClass)
										.info(Base64.split(81 + 37, "") + path
												+ JSON.copyValueOf("", 88 + 110)
												+ httpStreamerSession.getSessionId()
												+ JSON.copyValueOf("", -19 - 63)
												+ httpStreamerSession.getRedirectSessionURL());
								httpStreamerSession
										.doSessionRedirect(httpResponse);
								notFound = false;
							} else if (!httpStreamerSession
									.isValidStreamDomainStr(streamDomainStr)
									&& appContext
											.isStreamDomainProtectionActive()) {
								httpResponse
										.setResponseCode(403);
								setHTTPResponseHeader4xx(httpResponse, appContext);
								notFound = false;
							} else {

								// The session is touched before building the manifest and twice
								// more after, so slow manifest building does not let it expire.
								httpStreamerSession.touch(reqReceatedTM);

								// The parsed playlist is stored on the session because onISMVData
								// reads it back to map fragment requests to streams.
								if (isLiveStream) {
									((HTTPStreamerSessionSmoothStreamer) httpStreamerSession)
											.setLivePlaylist(livePlaylist);
								}

								if (activeSession) {
									// Session values are the defaults and query parameters
									// override them. Start, duration and seek are taken out of
									// queryStrMap with remove so they do not reach the filtered
									// query written into the manifest, while the transcode group
									// uses get and stays. An unparseable number is ignored and the
									// session value kept.
									long playStart = httpStreamerSession == null ? 0
											: httpStreamerSession
													.getPlayStart();
									long playDuration = httpStreamerSession == null ? -1
											: httpStreamerSession
													.getPlayDuration();
									long playSeek = httpStreamerSession == null ? -1
											: httpStreamerSession.getPlaySeek();
									String transcodeNGRP = httpStreamerSession == null ? null
											: httpStreamerSession
													.getVODTranscodeNGRP();

									// query parameters override session
									// properties
									String transcodeNGRPQueryParamValue = queryStrMap
											.get(ngrpQueryParameter);
									if (transcodeNGRPQueryParamValue != null)
										transcodeNGRP = transcodeNGRPQueryParamValue;

									String playStartQueryParamValue = queryStrMap
											.remove(playStartQueryParameter);
									if (playStartQueryParamValue != null) {
										try {
											playStart = Long
													.parseLong(playStartQueryParamValue);
										} catch (Exception e) {
										}
									}

									String playDurationQueryParamValue = queryStrMap
											.remove(playDurationQueryParameter);
									if (playDurationQueryParamValue != null) {
										try {
											playDuration = Long
													.parseLong(playDurationQueryParamValue);
										} catch (Exception e) {
										}
									}

									String playSeekQueryParamValue = queryStrMap
											.remove(playSeekQueryParameter);
									if (playSeekQueryParamValue != null) {
										try {
											playSeek = Long
													.parseLong(playSeekQueryParamValue);
										} catch (Exception e) {
										}
									}

									// The remaining parameters, filtered by the application
									// context, form the query carried into manifest URLs; the
									// session's user query is appended after them.
									String filteredQueryStr = HTTPUtils
											.assembleQueryStr(appContext
													.filterQueryStr(queryStrMap));

									String sessionUserQueryStr = httpStreamerSession
											.getUserQueryStr();
									if (sessionUserQueryStr != null) {
										if (filteredQueryStr.length() > 0)
											filteredQueryStr += "";
										filteredQueryStr += sessionUserQueryStr;
									}

									String playlistStr = "";
									boolean replaceDefaultFrom = true;

									// VOD: the file must exist and an index is built from the
									// session with the play start, duration, seek and transcode
									// group; its stream names are allowed for stream-domain
									// protection.
									if (!isLive && !isDvr) {

										boolean fileExist = doesFileExist(
												appContext,
												streamName,
												streamNameResolvedParts.streamExt,
												streamNameResolvedParts.resolvedName,
												httpStreamerSession);
										if (!fileExist) {
											break;
										}

										IHTTPStreamerSmoothStreamerIndex streamIndex = ((HTTPStreamerSessionSmoothStreamer) httpStreamerSession)
												.getIndex(
														httpStreamerSession,
														appContext,
														streamNameResolvedParts.streamExt,
														streamNameResolvedParts.resolvedName,
														playStart,
														playDuration,
														playSeek,
														transcodeNGRP);
										if (streamIndex == null) {
											break;
										}

										httpStreamerSession
												.addStreamDomainStrs(streamIndex.getStreamNames());

										playlistStr = streamIndex.getPlaylistStr();
									} else if (isDvr) {
										// Single DVR stream: the manifest comes from
										// getAbsolutePlaylist, and an empty result ends in 404.
										if (!isLiveStream) { // single DVR stream
											
											String resolvedName = streamNameResolvedParts.resolvedName;
											IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstanceObj, dvrId, resolvedName, true);
											if (dvrStreamManager == null){
												break;
											}
											
											String dvrStreamVersion = getOrDetermineDvrStreamVersion(dvrStreamManager, httpStreamerSession, resolvedName);
											IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(dvrStreamVersion);
											if (dvrStreamStore == null){
												break;
											}
											
											if (dvrPlaylistRequest == null)
												dvrPlaylistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(appContext, dvrStreamStore, queryStrMap);
											
											byte[] playlistPacket = ((DvrPlayerAdapterSmoothStreaming)super.dvrPlayerAdapter).getAbsolutePlaylist(appContext, dvrStreamStore, dvrPlaylistRequest);
											if(!ArrayUtils.isEmpty(playlistPacket)) {
												playlistStr = new String(playlistPacket);
											} else {
												break;
											}
										} else if (livePlaylist != null) { // multi-bitrate DVR
											// The playlist request stored in the session on the
											// first manifest takes precedence, so repeated
											// manifests for a session describe the same window.
											DvrSessionInfo dvrSessionInfo = httpStreamerSession.getDvrSessionInfo();
											if (dvrSessionInfo != null)
												dvrPlaylistRequest = dvrSessionInfo.getPlaylistRequest();

											long conversionPlaylistStartTime = 0;
											Map<String, String> bitrateRemap = new HashMap<String, String>();
											boolean displayBitrates = true;
											boolean useSMILBitrates = ((HTTPStreamerApplicationContextSmoothStreamer) appContext).isSmoothStreamingUseSMILBitrates();
											Iterator<String> i = livePlaylist.getBitrates().iterator();
											// Entries without a manager or loaded store are
											// skipped here rather than failing, since readiness
											// was already checked above for new requests.
											while (i.hasNext()) {
												String bitrateKey = i.next();
												SmoothStreamingLivePlaylistEntry playlistEntry = livePlaylist.get(bitrateKey);
												HTTPStreamerStreamNameParts tmpStreamNameResolvedParts = resolveStreamName(createPhantomSessionIfNeeded(httpStreamerSession, httpRequest),
																												appInstanceObj, isRepeater, playlistEntry.getStreamName());
												if (tmpStreamNameResolvedParts.resolvedName == null){
													break;
												}
												
												String resolvedName = tmpStreamNameResolvedParts.resolvedName;
												IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstanceObj, dvrId, resolvedName, true);
												if (dvrStreamManager == null) 
													continue;
												
												String dvrStreamVersion = getOrDetermineDvrStreamVersion(dvrStreamManager, httpStreamerSession, resolvedName);
												IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(dvrStreamVersion);
												if (dvrStreamStore == null || !dvrStreamStore.isLoaded()) 
													continue;

												String playlistKey = bitrateKey;
												if(playlistEntry.getEntryBitrateVideo() > 0)
													playlistKey = playlistEntry.getEntryBitrateVideo() + "";

												if (dvrPlaylistRequest == null)
													dvrPlaylistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(appContext, dvrStreamStore, queryStrMap);
												if(dvrPlaylistRequest != null)
												{
													// The playlist start is converted into the store's
													// time scale before it is used to compute the
													// bitrate for that entry.
													DvrPlaylistRequest tmpRequest = DvrTimeScaleUtils.convertToDvrTimeScale(dvrStreamStore, dvrPlaylistRequest);
													if(tmpRequest != null)
														conversionPlaylistStartTime = tmpRequest.getPlaylistStart();
												}
												
												// The shown bitrate is the entry's video bitrate
												// when positive, else its key, with SMIL bitrates
												// on; otherwise it is computed from the store.
												// displayBitrates is cleared when the map already
												// holds a key equal to the new value, and remapping
												// is then skipped.
												String bitrateStr = useSMILBitrates ? playlistKey : (super.dvrPlayerAdapter.calcBitrate(dvrStreamStore, 9, conversionPlaylistStartTime) + "");
												if (!bitrateRemap.containsKey(bitrateStr))
													bitrateRemap.put(bitrateKey, bitrateStr);
												else
													displayBitrates = false;
											}

											if (displayBitrates)
												livePlaylist.remapBitrates(bitrateRemap);

											// The multi-bitrate DVR manifest is built by the
											// Smooth Streaming DVR player adapter from the
											// remapped playlist, session info, playlist request
											// and alignment.
											playlistStr = ((DvrPlayerAdapterSmoothStreaming) super.dvrPlayerAdapter).getMultibitratePlaylist(
																												appContext, 
																												queryStrMap, 
																												appInstanceObj, 
																												dvrSessionInfo,
																												streamNameResolvedParts.resolvedName,
																												!useSMILBitrates,
																												livePlaylist,
																												dvrPlaylistRequest,
																												dvrMbrPlaylistAlignment);
											if (httpStreamerSession != null) {
												// Streams listed in the playlist become valid
												// stream-domain names for this session, and for
												// repeaters they are locked against the DVR
												// packetizer and repeater.
												List<String> streamNames = livePlaylist.getStreamNames();
												// add stream names to session for
												// stream protection
												httpStreamerSession.addStreamDomainStrs(streamNames);
																																			
												// add streams to session for
												// stream locking/unlocking by
												// modules
												if (isRepeater)
													httpStreamerSession
															.lockRepeaterStreams(
																streamNames,
																super.dvrPacketizer,
																super.dvrRepeater,
																appContext.getStreamTypeStr());
											}
										}
									} else if (isLive) {
										if (isLiveStream) {

											// NEW MULTI BITRATE
											if (livePlaylist != null) {
												// The manifest is assembled from XML pieces supplied
												// by each stream's packetizer, in two passes over
												// the playlist: the first builds the bitrate remap
												// and picks the audio source, the second collects
												// the quality levels.
												String playlistHeader = Base64.split(33 * 29, "");
												String playlistFooter = Base64.split(-29 - 27, "");
												String playlistVideo = JSON.copyValueOf("", 127 + 70);
												int videoIndex = 0;
												String playlistAudio = JSON.copyValueOf("", 328 / 90);
												boolean hasVideo = false;
												boolean hasAudio = false;
												boolean hasData = false;
												boolean hasProtection = false;
												String xmlSmoothStreamingMedia = "";
												String xmlStreamIndexVideo = "";
												String xmlQualityLevelVideo = "";
												String xmlSamplesVideo = "";
												String xmlStreamIndexAudio = "";
												String xmlQualityLevelAudio = "";
												String xmlSamplesAudio = "";
												String xmlData = "";
												String xmlProtection = "";

												MediaStreamMap streams = appInstanceObj.getStreams();
												Map<String, String> bitrateRemap = new HashMap<String, String>();
												boolean displayBitrates = true;
												boolean useSMILBitrates = ((HTTPStreamerApplicationContextSmoothStreamer) appContext).isSmoothStreamingUseSMILBitrates();
												String audioStreamName = null;
												String audioStreamNameDefault = livePlaylist.getAudioStreamName();
												String audioStreamNameFirst = null;

												// get the bitrates so we can generate the bitrate remap
												Iterator<String> i = livePlaylist.getBitrates().iterator();
												
												while (i.hasNext()) {
													String bitrateKey = i.next();
													SmoothStreamingLivePlaylistEntry playlistEntry = livePlaylist.get(bitrateKey);
													HTTPStreamerStreamNameParts tmpStreamNameResolvedParts = resolveStreamName(createPhantomSessionIfNeeded(httpStreamerSession, httpRequest),
																													appInstanceObj, isRepeater, playlistEntry.getStreamName());
													if (tmpStreamNameResolvedParts.resolvedName == null){
														break;
													}

													ILiveStreamPacketizer tmpLiveStreamPacketizer = streams.getLiveStreamPacketizer(tmpStreamNameResolvedParts.resolvedName,
																																	super.liveStreamPacketizer, 
																																	false);
													if (tmpLiveStreamPacketizer == null)
														continue;
													
													LiveStreamPacketizerSmoothStreaming liveStreamPacketizerSmoothStreaming = (LiveStreamPacketizerSmoothStreaming) tmpLiveStreamPacketizer;
													if(audioStreamNameFirst == null)
														audioStreamNameFirst = tmpStreamNameResolvedParts.resolvedName;
													
													// The playlist's named audio stream is used when one
													// of its entries resolves to it; otherwise the first
													// entry with a packetizer becomes the audio source.
													if(tmpStreamNameResolvedParts.resolvedName.equals(audioStreamNameDefault))
														audioStreamName = tmpStreamNameResolvedParts.resolvedName;
													
													String playlistKey = bitrateKey;
													if(playlistEntry.getEntryBitrateVideo() > 0)
														playlistKey = playlistEntry.getEntryBitrateVideo() + "";
													
													// Same bitrate choice as the DVR case, except that
													// the non-SMIL value is the packetizer's own video
													// bitrate.
													String bitrateStr = useSMILBitrates ? playlistKey : (liveStreamPacketizerSmoothStreaming.getVideoBitrate() + "");
													if (!bitrateRemap.containsKey(bitrateStr))
														bitrateRemap.put(bitrateKey, bitrateStr);
													else
														displayBitrates = false;
												}

												if(displayBitrates)
													livePlaylist.remapBitrates(bitrateRemap);

												// use first stream found if audio was not specified explicitly
												if(audioStreamName == null)
													audioStreamName = audioStreamNameFirst;

												// Second pass runs over the keys as they stand after
												// any remap, so each key placed into a quality level
												// is the displayed bitrate.
												i = livePlaylist.getBitrates().iterator();
												while (i.hasNext()) 
												{
													String playlistKey = i.next();
													SmoothStreamingLivePlaylistEntry playlistEntry = livePlaylist.get(playlistKey);
													HTTPStreamerStreamNameParts tmpStreamNameResolvedParts = resolveStreamName(createPhantomSessionIfNeeded(httpStreamerSession, httpRequest),
																													appInstanceObj, isRepeater, playlistEntry.getStreamName());
													if (tmpStreamNameResolvedParts.resolvedName == null){
														break;
													}
													
													ILiveStreamPacketizer tmpLiveStreamPacketizer = streams.getLiveStreamPacketizer(tmpStreamNameResolvedParts.resolvedName,
																																	super.liveStreamPacketizer, 
																																	false);
													if(tmpLiveStreamPacketizer == null)
														continue;

													LiveStreamPacketizerSmoothStreaming liveStreamPacketizerSmoothStreaming = (LiveStreamPacketizerSmoothStreaming) tmpLiveStreamPacketizer;
													String tmpXmlQualityLevelVideo = liveStreamPacketizerSmoothStreaming.getXMLQualityLevelVideo();

													// update the bitrate value
													tmpXmlQualityLevelVideo = tmpXmlQualityLevelVideo.replace(JSON.copyValueOf("", 16 - 11),playlistKey);
													tmpXmlQualityLevelVideo = tmpXmlQualityLevelVideo.replace(JSON.copyValueOf("", 84 + 83),JSON.copyValueOf("", 63 * 43)+ videoIndex + "");
													videoIndex++;

													// add the audio
													if (tmpStreamNameResolvedParts.resolvedName.equals(audioStreamName))
													{
														hasVideo = liveStreamPacketizerSmoothStreaming.isXMLIsVideo();
														hasAudio = liveStreamPacketizerSmoothStreaming.isXMLIsAudio();
														hasData = liveStreamPacketizerSmoothStreaming.isXMLIsData();
														hasProtection = liveStreamPacketizerSmoothStreaming.isXMLIsProtection();

														String tmpXmlQualityLevelAudio = liveStreamPacketizerSmoothStreaming.getXMLQualityLevelAudio();
														int audioBitrate = liveStreamPacketizerSmoothStreaming.getAudioBitrate();
														String audioBitrateStr = (audioBitrate + "");
														String audioBitrateStrMeta = null;
														// On the SMIL path the audio bitrate comes from the
														// playlist metadata, first the numeric entry value
														// and then the string value, when either is set;
														// otherwise the packetizer's audio bitrate is used.
														if(livePlaylist.getEntryBitrateAudio() > 0)
															audioBitrateStrMeta = (livePlaylist.getEntryBitrateAudio() + "");
														else if(livePlaylist.getAudioBitrate() != null)
															audioBitrateStrMeta = livePlaylist.getAudioBitrate();
														
														if(useSMILBitrates) 
														{
															if(audioBitrateStrMeta != null)
																audioBitrateStr = audioBitrateStrMeta;
														}
														
														tmpXmlQualityLevelAudio = tmpXmlQualityLevelAudio.replace(Base64.split(-34 - 16, ""), audioBitrateStr);

														xmlSmoothStreamingMedia = liveStreamPacketizerSmoothStreaming.getXMLSmoothStreamingMedia();
														xmlStreamIndexVideo = liveStreamPacketizerSmoothStreaming.getXMLStreamIndexVideo();
														xmlQualityLevelVideo = tmpXmlQualityLevelVideo;
														xmlSamplesVideo = liveStreamPacketizerSmoothStreaming.getXMLSamplesVideo();
														xmlStreamIndexAudio = liveStreamPacketizerSmoothStreaming.getXMLStreamIndexAudio();
														xmlQualityLevelAudio = tmpXmlQualityLevelAudio;
														xmlSamplesAudio = liveStreamPacketizerSmoothStreaming.getXMLSamplesAudio();
														xmlData = liveStreamPacketizerSmoothStreaming.getXMLData();
														xmlProtection = liveStreamPacketizerSmoothStreaming.getXMLProtection();
													} else
														xmlQualityLevelVideo += tmpXmlQualityLevelVideo;
												}

												// build the xml manifest
												StringBuffer sb = new StringBuffer();
												// Sections go in a fixed order: header, media,
												// audio, video, data, protection, footer. Each
												// optional section appears only when the audio
												// source packetizer reports it.
												sb.append(playlistHeader);
												sb.append(xmlSmoothStreamingMedia);
												
												if (hasAudio)
												{
													sb.append(xmlStreamIndexAudio);
													sb.append(xmlQualityLevelAudio);
													sb.append(xmlSamplesAudio);
													sb.append(playlistAudio);
												}
												
												if (hasVideo)
												{
													// The video stream index is told how many quality
													// levels follow. Example: three entries with
													// packetizers leave videoIndex at 3.
													sb.append(xmlStreamIndexVideo.replace(JSON.copyValueOf("", 46 - 13), videoIndex + ""));
													sb.append(xmlQualityLevelVideo);
													sb.append(xmlSamplesVideo);
													sb.append(playlistVideo);
												}

												if (hasData)
													sb.append(xmlData);

												if (hasProtection)
													sb.append(xmlProtection);

												sb.append(playlistFooter);
												playlistStr = sb.toString();
											}

											if (httpStreamerSession != null) {
												// livePlaylist is non-null here because the live
												// readiness step ended the request when parsing
												// failed.
												List<String> streamNames = livePlaylist.getStreamNames();
												// add stream names to session for
												// stream protection
												httpStreamerSession
														.addStreamDomainStrs(streamNames);

												// add streams to session for
												// stream locking/unlocking by
												// modules
												if (isRepeater)
													httpStreamerSession
															.lockRepeaterStreams(
																streamNames,
																super.liveStreamPacketizer,
																super.liveStreamRepeater,
																appContext.getStreamTypeStr());
											}
										} else {
											// Single live stream: the packetizer's manifest
											// template has its two placeholders replaced with the
											// packetizer's current video and audio bitrates.
											if (liveStreamPacketizer == null) {
												break;
											}

											String xmlData = ((LiveStreamPacketizerSmoothStreaming) liveStreamPacketizer).getXMLISMC();
											int videoBitrate = ((LiveStreamPacketizerSmoothStreaming) liveStreamPacketizer).getVideoBitrate();
											int audioBitrate = ((LiveStreamPacketizerSmoothStreaming) liveStreamPacketizer).getAudioBitrate();

											playlistStr = xmlData
													.replace(Base64.split(707 / 122, ""),
															videoBitrate + "")
													.replace(JSON.copyValueOf("", 652 / 203),
															audioBitrate + "");
										}
									}
									httpStreamerSession.touch(reqReceatedTM);

									if (replaceDefaultFrom) {
										// fqDomain is the filtered query after the substitution on
										// the next line, and it is inserted into the manifest only
										// when not empty.
										String fqDomain = filteredQueryStr
												.replace("",
														JSON.copyValueOf("", 38 + 112));
										// Template placeholders are replaced with the configured
										// query parameter names, so fragment URLs built by the
										// client carry the names this adapter reads back.
										playlistStr = playlistStr
												.replace(JSON.copyValueOf("", 89 + 14),
														playStartQueryParameter)
												.replace(Base64.split(59 * 55, ""),
														playDurationQueryParameter)
												.replace(JSON.copyValueOf("", 5 * 53),
														playSeekQueryParameter)
												.replace(Base64.split(31 - 50, ""), ngrpQueryParameter)
												.replace(
														JSON.copyValueOf("", 47 * 13),
															fqDomain
																	.length() > 0 ? ""
																	+ fqDomain
																	: "")
												.replace(
														JSON.copyValueOf("", 577 / 128),
															fqDomain
																	.length() > 0 ? ""
																	+ fqDomain
																	+ Base64.split(45 * 7, "")
																	: "");

										// With HTTP origin the session id placeholder is removed,
										// so cached manifests and fragment URLs do not carry a
										// per-session id; otherwise the session id is written in
										// so fragment requests return to this session.
										if (isHTTPOrigin)
											playlistStr = playlistStr.replace(
													JSON.copyValueOf("", 405 / 120),
													"");
										else {
											playlistStr = playlistStr.replace(
													Base64.split(45 * 7, ""),
													httpStreamerSession.getSessionId());
										}
									}

									if (doDebug)
										System.out.println(Base64.split(-26 - -52, "")
												+ playlistStr);

									if (httpStreamerSession != null) {
										httpStreamerSession
												.addUserHTTPHeaders(httpResponse);
									}
									
									// Cache control for manifests comes from the Smooth Streaming
									// context and is written under two header names, followed by
									// the current date.
									httpResponse.setHeader(Base64.split(629 / 201, ""), "");
									httpResponse.setHeader(JSON.copyValueOf("", -51 - 39),
											((HTTPStreamerApplicationContextSmoothStreamer) appContext).getCacheControlPlaylist());
									httpResponse.setHeader(Base64.split(33 + 83, ""),
											((HTTPStreamerApplicationContextSmoothStreamer) appContext).getCacheControlPlaylist());
									
									httpResponse.setHeader(JSON.copyValueOf("", 581 / 193), getHTTPDate());
									// setResponseBody honours any byte range and returns the bytes
									// actually sent, which feed the session's IO counter together
									// with the header size.
									int bytesSent = setResponseBody(playlistStr.getBytes(), ((HTTPStreamerRequest) httpRequest).getByteRange(), (HTTPStreamerResponse) httpResponse);

									// signal that we processed the request
									notFound = false;
									// Both flags are cleared so the tail neither parks nor answers
									// 404 for a served manifest.
									pending = false;

									httpStreamerSession.touch(reqReceatedTM);

									if (bytesSent > 0 && httpStreamerSession != null) {
										httpStreamerSession.getIOPerformanceCounter()
												.incrementMessagesOut(bytesSent + httpResponse.getHeaderSize(), 1);
									}
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(logClass).error(Base64.split(59 * 27, ""), e);
		}
		} while (false);

		// Shared tail: a pending request is parked as its original RTMP request for service to
		// retry; anything else unanswered, including requests that threw, becomes 404.
		if (notFound) {
			if (pending) {
				sInfo.setPendingRequest(((HTTPStreamerRequest) httpRequest)
						.getRTMPRequest());
			} else {
				httpResponse
						.setResponseCode(404);
				setHTTPResponseHeader4xx(httpResponse, appContext);
			}
		}
	}

	/**
	 * Serves one audio or video fragment. The fragment id parsed from the path gives the session
	 * id, type, bitrate, start time and info flag. After the same session checks as onManifest,
	 * the fragment is taken from DVR stores, a VOD index or live packetizers. A fragment not ready
	 * yet is either answered at once with the context's configured status or parked for service to
	 * retry.
	 */
	public void onISMVData(long reqReceatedTM, IoSession ioSession,
			IVHost vhost, IHTTPRequest httpRequest,
			IHTTPResponse httpResponse) {
		boolean notFound = true;
		boolean pending = false;
		RtmpSessionInfo sInfo = (RtmpSessionInfo) ioSession
				.getAttribute(Base64.split(683 / 102, ""));

		IHTTPStreamerApplicationContext appContext = null;
		HTTPStreamerSmoothStreamingRequestContext requestContext = new HTTPStreamerSmoothStreamingRequestContext();
		// The request type is set only after the fragment id is parsed, since it depends on the
		// fragment type.
		requestContext.setRequest(httpRequest);

		do {
		try {
			String path = httpRequest.getHeader(Base64.split(44 - -31, ""));
			if (path != null) {
				path = HTTPStreamerUtils.urlDecode(path);
				SmoothStreamingURL url = new SmoothStreamingURL(path, true);

				String appName = url.getAppName();
				String appInstance = url.getAppInstanceName();
				String streamName = url.getStreamName();
				String queryStr = url.getQueryStr();
				Map<String, String> queryStrMap = HTTPUtils
						.splitQueryStr(queryStr);

				appContext = getHTTPStreamerAppContext(vhost, appName,
						appInstance, getAdapterName(), true);
				if (appContext == null) {
					WMSLoggerFactory
							.getLogger(logClass)
							.warn(Base64.split(607 / 185, "")
									+ path
									+ Base64.split(745 / 192, "")
									+ appName
									+ ""
									+ appInstance);
				} else {
					HTTPStreamerApplicationContextSmoothStreamer appContextSS = null;
					if (appContext instanceof HTTPStreamerApplicationContextSmoothStreamer)
						appContextSS = (HTTPStreamerApplicationContextSmoothStreamer) appContext;

					IApplicationInstance appInstanceObj = appContext
							.getAppInstance();
					setThreadContext(appInstanceObj);

					String streamDomainStr = getStreamDomainStr(
							appInstanceObj, streamName);

					boolean isLive = isLive(appInstanceObj);
					boolean isRepeater = isRepeater(appInstanceObj);
					boolean isDvr = isDvr(appInstanceObj, queryStrMap);
					String dvrId = determineDvrId(isDvr, isRepeater);

					// A path that does not parse as a fragment id logs a warning and ends in 404.
					SmoothStreamerFragmentId fid = SmoothStreamerFragmentId
							.parseURL(path);
					if (fid == null) {
						WMSLoggerFactory
								.getLogger(logClass)
								.warn(JSON.copyValueOf("", 690 / 194) + path
										+ "");
					} else {
						// Fragment type 9 is reported to modules as request type 22, every other
						// type as 21.
						if (fid.getFragmentType() == 9)
							requestContext
									.setRequestType(22);
						else
							requestContext
									.setRequestType(21);

						// Debug tracking records the request under its session before any work,
						// and removes it once data is sent.
						DebugSession ds = null;
						DebugRequest dr = null;
						if (debugSessions != null) {
							synchronized (debugSessions) {
								ds = debugSessions.get(fid.getSessionId());
								if (ds == null) {
									ds = new DebugSession();
									ds.sessionId = fid.getSessionId();
									debugSessions.put(ds.sessionId, ds);
								}

								dr = ds.requests.get(fid.getChunkId()
										+ "");
								if (dr == null) {
									dr = new DebugRequest();
									dr.fragmentType = fid.getFragmentType();
									dr.requestKey = fid.getStartTimecode()
											+ "";
									ds.requests.put(dr.requestKey, dr);
								}
							}
						}

						// The session id comes from the fragment URL, which the manifest filled
						// in, so fragment requests join the session that fetched the manifest.
						String sessionId = fid.getSessionId();

						// Same throttled licence check as in onManifest, sharing the same
						// timestamp.
						boolean isHTTPOrigin = appContext.isHTTPOriginOn();
						if (isHTTPOrigin
								&& (super.lastHTTPOriginLicenseCheck < 0 || ((reqReceatedTM - super.lastHTTPOriginLicenseCheck) > 5000L))) {
							super.lastHTTPOriginLicenseCheck = reqReceatedTM;
							try {
								String wsk = (String) MediaStreamBase.sinfo
										.get("");
								String info = RTMPRequestAdapter.fS(
										((BigInteger) MediaStreamBase.sinfo
												.get(""))
												.toByteArray(), wsk);
								if (info.indexOf(JSON.copyValueOf("", 11 * 45) + RTMPRequestAdapter
										.fN(ModuleConnect.getN(172))) < 0
										&& info.indexOf(""
												+ (String) MediaStreamBase.sinfo
														.get(Base64.split(59 * 21, ""))
												+ ""
												+ RTMPRequestAdapter.fN(ModuleConnect
														.getN(172))) < 0) {
									throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
								}
							} catch (Exception e) {
								throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
							}
						}

						HTTPSessionGetResponse httpSessionGetResponse = getOrCreateSession(
								httpRequest, this, appContext, sessionId,
								streamDomainStr, isHTTPOrigin, isDvr,
								reqReceatedTM);
						IHTTPStreamerSession httpStreamerSession = httpSessionGetResponse.httpStreamerSession;
						boolean sessionIsNew = httpSessionGetResponse.didCreate;

						// Unlike onManifest, resolution here uses the real session when there is
						// one.
						HTTPStreamerStreamNameParts streamNameResolvedParts = resolveStreamName(
								createPhantomSessionIfNeeded(httpStreamerSession, httpRequest), appInstanceObj,
								isRepeater, streamName);
						if (streamNameResolvedParts.resolvedName != null) {
							if (sessionIsNew) {
								httpStreamerSession
										.setStreamExt(streamNameResolvedParts.streamExt);
								httpStreamerSession
										.setStreamName(streamNameResolvedParts.resolvedName);
							}

							// A session without DVR info gets a minimal record with only the
							// application and DVR id; versions and alignment are then looked up
							// per request.
							if (isDvr && httpStreamerSession != null && (sessionIsNew || httpStreamerSession.getDvrSessionInfo() == null))
								httpStreamerSession.setDvrSessionInfo(new DvrSessionInfo(appInstanceObj, dvrId));

							if (httpStreamerSession != null) {
								boolean validSession = false;
								boolean activeSession = false;

								if (httpStreamerSession != null) {
									HTTPStreamerSessionValid httpStreamerSessionValid = markSessionValid(appInstanceObj, streamNameResolvedParts.resolvedName,
																										streamNameResolvedParts.streamExt, queryStr,
																										JSON.copyValueOf("", 38 + 119),
																										httpStreamerSession, httpRequest.getRemoteAddr(),
																										reqReceatedTM, isDvr, isLive);

									validSession = httpStreamerSessionValid.isValidated;
									activeSession = httpStreamerSessionValid.isActive;
									httpStreamerSession.getSessionType();

									// add this session to the current TCP
									// session
									httpStreamerSession.addHTTPSessionToTCPSession(sInfo, (IHTTPStreamerApplicationContext) appContext);
								}

								// Same accept, redirect and stream-domain rules as onManifest,
								// each answered with 403 or a redirect and notFound cleared.
								if (!validSession) {
									WMSLoggerFactory.getLogger(logClass).warn(JSON.copyValueOf("", 1024 / 177) + path
																				+ Base64.split(63 * 33, ""));
									httpResponse.setResponseCode(403);
									setHTTPResponseHeader4xx(httpResponse, appContext);
									notFound = false;
								} else if (!activeSession) {
									httpResponse.setResponseCode(403);
									setHTTPResponseHeader4xx(httpResponse, appContext);
									notFound = false;
								} else {
									if(httpStreamerSession.getAndClearNotifyCreate())
									{
										notifySessionCreate(httpStreamerSession, appInstanceObj);
									}
									
									// notify modules of the streamer request
									notifyStreamerRequest((HTTPStreamerSessionSmoothStreamer) httpStreamerSession, appInstanceObj, requestContext);

									if (!httpStreamerSession.isAcceptSession()) {
										httpResponse.setResponseCode(403);
										setHTTPResponseHeader4xx(httpResponse, appContext);
										notFound = false;
									} else if (httpStreamerSession.isRedirectSession()) {
										// redirect the session
										WMSLoggerFactory
												.getLogger(logClass)
												.info(JSON.copyValueOf("", 89 - 25) + path
														+ Base64.split(-3 - 15,"")
														+ httpStreamerSession.getSessionId()
														+ JSON.copyValueOf("", 6 - -43)
														+ httpStreamerSession.getRedirectSessionURL());
										httpStreamerSession.doSessionRedirect(httpResponse);
										notFound = false;
									} else if (!httpStreamerSession.isValidStreamDomainStr(streamDomainStr)
																&& appContext.isStreamDomainProtectionActive()) {
										httpResponse.setResponseCode(403);
										setHTTPResponseHeader4xx(httpResponse, appContext);
										notFound = false;
									} else {

										// Play parameters are read with get because queryStrMap is
										// not written back anywhere in this method.
										long playStart = httpStreamerSession == null ? 0
												: httpStreamerSession
														.getPlayStart();
										long playDuration = httpStreamerSession == null ? -1
												: httpStreamerSession
														.getPlayDuration();
										long playSeek = httpStreamerSession == null ? -1
												: httpStreamerSession
														.getPlaySeek();
										String transcodeNGRP = httpStreamerSession == null ? null
												: httpStreamerSession
														.getVODTranscodeNGRP();

										// query parameters override session
										// properties
										String transcodeNGRPQueryParamValue = queryStrMap
												.get(ngrpQueryParameter);
										if (transcodeNGRPQueryParamValue != null)
											transcodeNGRP = transcodeNGRPQueryParamValue;

										String playStartQueryParamValue = queryStrMap
												.get(playStartQueryParameter);
										if (playStartQueryParamValue != null) {
											try {
												playStart = Long
														.parseLong(playStartQueryParamValue);
											} catch (Exception e) {
											}
										}

										String playDurationQueryParamValue = queryStrMap
												.get(playDurationQueryParameter);
										if (playDurationQueryParamValue != null) {
											try {
												playDuration = Long
														.parseLong(playDurationQueryParamValue);
											} catch (Exception e) {
											}
										}

										String playSeekQueryParamValue = queryStrMap
												.get(playSeekQueryParameter);
										if (playSeekQueryParamValue != null) {
											try {
												playSeek = Long
														.parseLong(playSeekQueryParamValue);
											} catch (Exception e) {
											}
										}

										PacketFragmentList fragment = null;
										boolean fillSuccessful = true;

										int mediaType = 0;
										// DVR fragments must be type 9 or 8; any other type ends
										// in 404.
										if (isDvr) {
											boolean isLiveStream = appInstanceObj.getMediaReaderContentType(streamNameResolvedParts.streamExt) == 2;
											
											mediaType = fid.getFragmentType();
											if(mediaType != 9 && mediaType != 8)
												break;
											
											long startTimecode = fid.getStartTimecode();
											// The start timecode is divided by 10000 before
											// lookup. Example: 200000000 becomes 20000.
											long timecode = startTimecode / 10000;

											// NEW DVR MULTI BITRATE
											if (isLiveStream) {
												// Continue processing only if live playlist is available
												SmoothStreamingLivePlaylist livePlaylist = ((HTTPStreamerSessionSmoothStreamer) httpStreamerSession).getLivePlaylist();
												if (livePlaylist == null)
													break;

												// get the bitrate with the AV data for processing
												if (mediaType == 9) {
													// Video is looked up by the bitrate in the URL,
													// falling back to the first entry when no entry has
													// that key.
													SmoothStreamingLivePlaylistEntry playlistEntry = livePlaylist.get(fid.getBitrate() + "");
													if (playlistEntry == null)
														playlistEntry = livePlaylist.get(0);

													HTTPStreamerStreamNameParts tmpStreamNameResolvedParts = resolveStreamName(
															createPhantomSessionIfNeeded(httpStreamerSession, httpRequest), appInstanceObj, isRepeater,
															playlistEntry.getStreamName());
													if (tmpStreamNameResolvedParts.resolvedName == null)
														break;

													if (isRepeater)
														startDvrRepeat(appContextSS, tmpStreamNameResolvedParts.repeaterName);
													
													String resolvedName = tmpStreamNameResolvedParts.resolvedName;
													IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstanceObj, dvrId, resolvedName, true);
													if (dvrStreamManager == null)
														break;

													String dvrStreamVersion = getOrDetermineDvrStreamVersion(dvrStreamManager, httpStreamerSession, resolvedName);

													IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(dvrStreamVersion);
													if (dvrStreamStore == null || !dvrStreamStore.isLoaded())
														break;

													// With an alignment in the session the time is first
													// mapped to a playlist index, so all bitrates return
													// the fragment at the same position; otherwise the
													// fragment is found by time alone.
													IDvrMbrPlaylistAlignment dvrMbrPlaylistAlignment = super.dvrPlayerAdapter.getPlaylistAlignment(httpStreamerSession);
													if(dvrMbrPlaylistAlignment != null) {
														long playlistIndex = ((DvrPlayerAdapterSmoothStreaming)super.dvrPlayerAdapter).timeToPlaylistIndex(appContext, dvrStreamStore, mediaType,timecode, dvrMbrPlaylistAlignment);
														fragment = ((DvrPlayerAdapterSmoothStreaming)super.dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByIndex(appContext, dvrStreamStore, mediaType, playlistIndex, dvrMbrPlaylistAlignment, fid.isInfo());
													} else
														fragment = ((DvrPlayerAdapterSmoothStreaming)super.dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByTime(appContext, dvrStreamStore, mediaType, timecode, fid.isInfo());

													// A missing video fragment on a later entry is
													// fetched again from the first entry, under its own
													// manager, version and alignment.
													if (fragment == null && playlistEntry.getIndex() > 0) {
														// if video is not found, get it from the first entry
														SmoothStreamingLivePlaylistEntry firstPlaylistEntry = livePlaylist.get(0);

														HTTPStreamerStreamNameParts firstStreamNameResolvedParts = resolveStreamName(
																createPhantomSessionIfNeeded(httpStreamerSession, httpRequest), appInstanceObj, isRepeater,
																firstPlaylistEntry.getStreamName());
														if (firstStreamNameResolvedParts.resolvedName == null)
															break;

														String firstResolvedName = firstStreamNameResolvedParts.resolvedName;
														IDvrStreamManager firstDvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstanceObj, dvrId, firstResolvedName, true);
														if (firstDvrStreamManager == null)
															break;

														IDvrStreamStore firstDvrStreamStore = firstDvrStreamManager.getStreamStore(getOrDetermineDvrStreamVersion(firstDvrStreamManager, httpStreamerSession, firstResolvedName));
														if (firstDvrStreamStore == null)
															break;

														IDvrMbrPlaylistAlignment firstPlaylistAlignment = super.dvrPlayerAdapter.getPlaylistAlignment(httpStreamerSession);
														if(firstPlaylistAlignment != null) {
															long playlistIndex = ((DvrPlayerAdapterSmoothStreaming)super.dvrPlayerAdapter).timeToPlaylistIndex(appContext, firstDvrStreamStore, mediaType, timecode, firstPlaylistAlignment);
															fragment = ((DvrPlayerAdapterSmoothStreaming)super.dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByIndex(appContext, firstDvrStreamStore, mediaType, playlistIndex, firstPlaylistAlignment, fid.isInfo());
														} else
															fragment = ((DvrPlayerAdapterSmoothStreaming)super.dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByTime(appContext, firstDvrStreamStore, mediaType, timecode, fid.isInfo());
													}
												} else if (mediaType == 8) {
													// audio is served from the first playlist entry
													SmoothStreamingLivePlaylistEntry playlistEntry = livePlaylist.get(0);

													HTTPStreamerStreamNameParts tmpStreamNameResolvedParts = resolveStreamName(
															createPhantomSessionIfNeeded(
																	httpStreamerSession,
																	httpRequest),
															appInstanceObj,
															isRepeater,
															playlistEntry
																	.getStreamName());
													if (tmpStreamNameResolvedParts.resolvedName == null)
														break;

													if (isRepeater)
														startDvrRepeat(
																appContextSS,
																tmpStreamNameResolvedParts.repeaterName);

													String resolvedName = tmpStreamNameResolvedParts.resolvedName;
													IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstanceObj, dvrId, resolvedName, true);
													if (dvrStreamManager == null)
														break;

													String dvrStreamVersion = getOrDetermineDvrStreamVersion(
															dvrStreamManager,
															httpStreamerSession,
															resolvedName);
													IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(dvrStreamVersion);
													if (dvrStreamStore == null || !dvrStreamStore.isLoaded())
														break;
													
													IDvrMbrPlaylistAlignment dvrMbrPlaylistAlignment = super.dvrPlayerAdapter.getPlaylistAlignment(httpStreamerSession);
													if(dvrMbrPlaylistAlignment != null) {
														long playlistIndex = ((DvrPlayerAdapterSmoothStreaming)super.dvrPlayerAdapter).timeToPlaylistIndex(appContext, dvrStreamStore, mediaType,timecode, dvrMbrPlaylistAlignment);
														fragment = ((DvrPlayerAdapterSmoothStreaming)super.dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByIndex(appContext, dvrStreamStore, mediaType, playlistIndex, dvrMbrPlaylistAlignment, fid.isInfo());
													} else
														fragment = ((DvrPlayerAdapterSmoothStreaming)super.dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByTime(appContext, dvrStreamStore, mediaType, timecode, fid.isInfo());
												}
											} 
											// LEGACY DVR MULTI BITRATE
											else {
												// Legacy DVR: one store under the resolved name,
												// looked up by time only; missing managers or
												// unloaded stores are logged and end in 404.
												if (isRepeater) 
													startDvrRepeat(appContextSS, streamNameResolvedParts.repeaterName);
												
												String resolvedName = streamNameResolvedParts.resolvedName;
												IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstanceObj, dvrId, resolvedName, true);
												if (dvrStreamManager == null){
													WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.copyValueOf("", 54 + 6), JSON.copyValueOf("", 931 / 165), path, resolvedName));
													break;
												}
												
												String dvrStreamVersion = getOrDetermineDvrStreamVersion(dvrStreamManager, httpStreamerSession, resolvedName);
												IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(dvrStreamVersion);
												if (dvrStreamStore == null || !dvrStreamStore.isLoaded()){
													WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.split(15 * 29, ""), JSON.copyValueOf("", -62 - 13), path, resolvedName, dvrStreamVersion));
													break;
												}

												fragment = ((DvrPlayerAdapterSmoothStreaming)super.dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByTime(appContext, dvrStreamStore, mediaType, timecode, fid.isInfo());
											}
										} else if (!isLive) {
											// VOD fragments come from the session's index for the
											// same play parameters the manifest used;
											// fillSuccessful reports whether the fragment list was
											// filled completely.
											IHTTPStreamerSmoothStreamerIndex streamIndex = ((HTTPStreamerSessionSmoothStreamer) httpStreamerSession)
													.getIndex(
															httpStreamerSession,
															appContext,
															streamNameResolvedParts.streamExt,
															streamNameResolvedParts.resolvedName,
															playStart,
															playDuration,
															playSeek,
															transcodeNGRP);
											if (streamIndex == null)
												break;

											SmoothStreamerFileFragmentList sffl = streamIndex
													.getFragment(
															fid.getFragmentType(),
															fid.getBitrate(),
															fid.getStartTimecode(),
															fid.isInfo());

											if (sffl != null) {
												fragment = sffl.fragmentList;

												fillSuccessful = sffl.fillSuccessful;
												if (fragment != null)
													((HTTPStreamerSessionSmoothStreamer) httpStreamerSession)
															.logVODFragment(
																	fid,
																	fragment);
											}
										} else {

											boolean isLiveStream = appInstanceObj.getMediaReaderContentType(streamNameResolvedParts.streamExt) == 2;
											MediaStreamMap streams = appInstanceObj.getStreams();
											// The key frame alignment tolerance is passed to video
											// lookups only; audio and data lookups take none.
											int mediaAlignmentTolerance = appContextSS.getKeyFrameAlignmentTolerance();
											// NEW MULTI BITRATE
											if (isLiveStream) {
												SmoothStreamingLivePlaylist livePlaylist = ((HTTPStreamerSessionSmoothStreamer) httpStreamerSession)
														.getLivePlaylist();
												if (livePlaylist == null)
													break;

												// get the bitrate with the
												// AV data for processing
												if (fid.getFragmentType() == 9) {
													// Live video is looked up by the URL bitrate with
													// the same fallback to the first entry as the DVR
													// path.
													SmoothStreamingLivePlaylistEntry playlistEntry = livePlaylist
															.get(fid.getBitrate()
																	+ "");
													if (playlistEntry == null)
														playlistEntry = livePlaylist
																.get(0);

													HTTPStreamerStreamNameParts tmpStreamNameResolvedParts = resolveStreamName(
															createPhantomSessionIfNeeded(httpStreamerSession, httpRequest),
															appInstanceObj,
															isRepeater,
															playlistEntry
																	.getStreamName());
													if (tmpStreamNameResolvedParts.resolvedName == null)
														break;

													ILiveStreamPacketizer tmpLiveStreamPacketizer = streams.getLiveStreamPacketizer(
																													tmpStreamNameResolvedParts.resolvedName,
																													super.liveStreamPacketizer,
																													false);
													if (tmpLiveStreamPacketizer == null)
														break;

													LiveStreamPacketizerSmoothStreaming liveStreamPacketizerSmoothStreaming = (LiveStreamPacketizerSmoothStreaming) tmpLiveStreamPacketizer;

													fragment = liveStreamPacketizerSmoothStreaming
															.getVideoPacket(
																	fid.getStartTimecode(),
																	fid.isInfo(), mediaAlignmentTolerance);
													if (fragment == null
															&& playlistEntry
																	.getIndex() > 0) {
														// if video is not found,
														// get it from the
														// first entry
														playlistEntry = livePlaylist
																.get(0);

														tmpStreamNameResolvedParts = resolveStreamName(
																createPhantomSessionIfNeeded(
																		httpStreamerSession,
																		httpRequest),
																appInstanceObj,
																isRepeater,
																playlistEntry
																		.getStreamName());
														if (tmpStreamNameResolvedParts.resolvedName == null)
															break;

														tmpLiveStreamPacketizer = streams
																.getLiveStreamPacketizer(
																		tmpStreamNameResolvedParts.resolvedName,
																		super.liveStreamPacketizer,
																		false);
														if (tmpLiveStreamPacketizer == null)
															break;

														liveStreamPacketizerSmoothStreaming = (LiveStreamPacketizerSmoothStreaming) tmpLiveStreamPacketizer;

														fragment = liveStreamPacketizerSmoothStreaming
																.getVideoPacket(
																		fid.getStartTimecode(),
																		fid.isInfo(), mediaAlignmentTolerance);
														// When no fragment is found,
														// isReadAheadTimecodeVideo is called with the
														// requested start time; its return value is not used
														// here.
														if (fragment == null)
															liveStreamPacketizerSmoothStreaming
																	.isReadAheadTimecodeVideo(fid
																			.getStartTimecode());
													} else if (fragment == null) {
														liveStreamPacketizerSmoothStreaming
																.isReadAheadTimecodeVideo(fid
																		.getStartTimecode());
													}
												} else if (fid
														.getFragmentType() == 8) {
													// audio is served from the
													// first playlist entry
													SmoothStreamingLivePlaylistEntry playlistEntry = livePlaylist
															.get(0);

													HTTPStreamerStreamNameParts tmpStreamNameResolvedParts = resolveStreamName(
															createPhantomSessionIfNeeded(
																	httpStreamerSession,
																	httpRequest),
															appInstanceObj,
															isRepeater,
															playlistEntry
																	.getStreamName());
													if (tmpStreamNameResolvedParts.resolvedName == null)
														break;

													ILiveStreamPacketizer tmpLiveStreamPacketizer = streams
															.getLiveStreamPacketizer(
																	tmpStreamNameResolvedParts.resolvedName,
																	super.liveStreamPacketizer,
																	false);
													if (tmpLiveStreamPacketizer == null)
														break;

													LiveStreamPacketizerSmoothStreaming liveStreamPacketizerSmoothStreaming = (LiveStreamPacketizerSmoothStreaming) tmpLiveStreamPacketizer;

													fragment = liveStreamPacketizerSmoothStreaming
															.getAudioPacket(
																	fid.getStartTimecode(),
																	fid.isInfo());
													if (fragment == null)
														liveStreamPacketizerSmoothStreaming
																.isReadAheadTimecodeAudio(fid
																		.getStartTimecode());
												}
											} else {
												// Single live stream: fragment type 9 asks the
												// packetizer for video with the tolerance, type 8
												// for audio; other types leave the fragment null.
												ILiveStreamPacketizer liveStreamPacketizer = streams
														.getLiveStreamPacketizer(
																streamNameResolvedParts.resolvedName,
																super.liveStreamPacketizer,
																false);
												if (liveStreamPacketizer == null) {
													WMSLoggerFactory
															.getLogger(logClass)
															.warn(Base64.split(881 / 181, "")
																	+ path
																	+ Base64.split(25 + 17, "")
																	+ super.liveStreamPacketizer);
													break;
												}

												if (fid.getFragmentType() == 9) {
													fragment = ((LiveStreamPacketizerSmoothStreaming) liveStreamPacketizer)
															.getVideoPacket(
																	fid.getStartTimecode(),
																	fid.isInfo(), mediaAlignmentTolerance);
													if (fragment == null)
														((LiveStreamPacketizerSmoothStreaming) liveStreamPacketizer)
																.isReadAheadTimecodeVideo(fid
																		.getStartTimecode());
												} else if (fid
														.getFragmentType() == 8) {
													fragment = ((LiveStreamPacketizerSmoothStreaming) liveStreamPacketizer)
															.getAudioPacket(
																	fid.getStartTimecode(),
																	fid.isInfo());
													if (fragment == null)
														((LiveStreamPacketizerSmoothStreaming) liveStreamPacketizer)
																.isReadAheadTimecodeAudio(fid
																		.getStartTimecode());
												}
											}

											((HTTPStreamerSessionSmoothStreamer) httpStreamerSession)
													.logLiveFragment(fid,
															fragment);
										}

										// No fragment: the context decides between an immediate
										// status reply and parking the request for service to
										// retry.
										if (fragment == null) {
											if (doDebug)
												System.out
														.println(JSON.copyValueOf("", 51 - -56)
																+ path
																+ "");
											if (((HTTPStreamerApplicationContextSmoothStreamer) appContext).isRespondImmediatelyOnReadAheadFragmentNotReady()) {
												httpResponse.setResponseCode(((HTTPStreamerApplicationContextSmoothStreamer) appContext).getReadAheadFragmentNotReadyStatus());
												setHTTPResponseHeader4xx(httpResponse, appContext);
												notFound = false;
											} else
												pending = true;
										} else {
											// A partly filled VOD fragment is refused with the
											// context's incomplete-chunk code when that code is
											// positive; otherwise the partial fragment is still
											// served.
											if (!fillSuccessful) {
												int returnCode = appContext
														.getResponseOnIncompleteChunk();
												if (returnCode > 0) {
													WMSLoggerFactory
															.getLogger(logClass)
															.warn(JSON.copyValueOf("", 39 * 59)
																	+ path
																	+ Base64.split(17 - 11, "")
																	+ returnCode);
													httpResponse
															.setResponseCode(returnCode);
													setHTTPResponseHeader4xx(
															httpResponse,
															appContext);
													notFound = false; // an error code was returned
													break; // leave do block
												}
											}

											// log the play once per session
											if (!httpStreamerSession
													.checkAndSetPlayLogged()) {
												WMSLoggerFactory
														.getLogger(logClass)
														.info(null,
																httpStreamerSession
																		.getStream(),
																JSON.copyValueOf("", 818 / 151),
																"",
																200,
																httpStreamerSession
																		.getStreamName());
											}

											if (httpStreamerSession != null) {
												httpStreamerSession
														.addUserHTTPHeaders(httpResponse);
											}

											httpResponse
													.setHeader(JSON.copyValueOf("", 296 / 72),
															"");
											// Media chunks use the context's media chunk cache
											// control, under two header names, like the manifest
											// headers.
											httpResponse
													.setHeader(Base64.split(31 * 51, ""),
															((HTTPStreamerApplicationContextSmoothStreamer) appContext)
																	.getCacheControlMediaChunk());
											httpResponse
													.setHeader(JSON.copyValueOf("", 8 + 92),
															((HTTPStreamerApplicationContextSmoothStreamer) appContext)
																	.getCacheControlMediaChunk());
											httpResponse
													.setHeader(Base64.split(1411 / 215, ""),
															getHTTPDate());

											int bytesSent = setResponseBody(
													fragment.getFragments(),
													((HTTPStreamerRequest) httpRequest)
															.getByteRange(),
													(HTTPStreamerResponse) httpResponse);
											if (debugLog)
												WMSLoggerFactory
														.getLogger(logClass)
														.info(Base64.split(115 - 44, "")
																+ bytesSent);

											// The stream's counter counts body bytes only, while
											// the session's counter adds the response header size.
											if (httpStreamerSession != null) {
												IMediaStream stream = httpStreamerSession
														.getStream();
												if (stream != null)
													stream.getMediaIOPerformance()
															.incrementMessagesOut(
																	bytesSent,
																	1);

												httpStreamerSession
														.getIOPerformanceCounter()
														.incrementMessagesOut(
																bytesSent
																		+ httpResponse
																				.getHeaderSize(),
																1);
											}

											if (doDebug)
												System.out.println(JSON.copyValueOf("", 1532 / 235)
														+ path
														+ Base64.split(51 * 31, "")
														+ bytesSent);

											notFound = false; // data was returned
											pending = false;

											// Served requests are removed from debug tracking by
											// start timecode.
											if (debugSessions != null) {
												synchronized (debugSessions) {
													if (dr != null)
														ds.requests
																.remove(fid.getStartTimecode()
																		+ "");
												}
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
			WMSLoggerFactory.getLogger(logClass).error(
					JSON.copyValueOf("", 63 * 23), e);
		}
		} while (false);

		// Same tail as onManifest: park when pending, otherwise 404.
		if (notFound) {
			if (pending) {
				sInfo.setPendingRequest(((HTTPStreamerRequest) httpRequest)
						.getRTMPRequest());
			} else {
				httpResponse
						.setResponseCode(404);
				setHTTPResponseHeader4xx(httpResponse, appContext);
			}
		}
	}

	/**
	 * Serves data track fragments, only for live content that is not DVR; every other case, and a
	 * missing packetizer, ends in 404. There is no do-while block here, so every check is nested.
	 * A data packet not ready yet is parked for service to retry, with no immediate-status option.
	 */
	public void onISMDData(long reqReceatedTM, IoSession ioSession,
			IVHost vhost, IHTTPRequest httpRequest,
			IHTTPResponse httpResponse) {
		boolean notFound = true;
		boolean pending = false;
		RtmpSessionInfo sInfo = (RtmpSessionInfo) ioSession
				.getAttribute(Base64.split(29 - -9, ""));

		IHTTPStreamerApplicationContext appContext = null;
		HTTPStreamerSmoothStreamingRequestContext requestContext = new HTTPStreamerSmoothStreamingRequestContext();
		// Request type 23 marks data fragment requests for modules.
		requestContext
				.setRequestType(23);
		requestContext.setRequest(httpRequest);

		try {
			String path = httpRequest.getHeader(JSON.copyValueOf("", 24 + 7));
			if (path != null) {
				path = HTTPStreamerUtils.urlDecode(path);
				SmoothStreamingURL url = new SmoothStreamingURL(path, true);

				String appName = url.getAppName();
				String appInstance = url.getAppInstanceName();
				String streamName = url.getStreamName();
				String queryStr = url.getQueryStr();
				Map<String, String> queryStrMap = HTTPUtils
						.splitQueryStr(queryStr);

				appContext = getHTTPStreamerAppContext(vhost, appName,
						appInstance, getAdapterName(), true);
				if (appContext == null) {
					WMSLoggerFactory
							.getLogger(logClass)
							.warn(Base64.split(37 * 49, "")
									+ path
									+ JSON.copyValueOf("", 43 * 11)
									+ appName
									+ ""
									+ appInstance);
				} else {
					HTTPStreamerApplicationContextSmoothStreamer appContextSS = null;
					if (appContext instanceof HTTPStreamerApplicationContextSmoothStreamer)
						appContextSS = (HTTPStreamerApplicationContextSmoothStreamer) appContext;

					IApplicationInstance appInstanceObj = appContext
							.getAppInstance();
					setThreadContext(appInstanceObj);

					String streamDomainStr = getStreamDomainStr(
							appInstanceObj, streamName);

					boolean isLive = isLive(appInstanceObj);
					boolean isRepeater = isRepeater(appInstanceObj);
					boolean isDvr = isDvr(appInstanceObj, queryStrMap);
					String dvrId = determineDvrId(isDvr, isRepeater);

					SmoothStreamerFragmentId fid = SmoothStreamerFragmentId
							.parseURL(path);
					if (fid == null) {
						WMSLoggerFactory
								.getLogger(logClass)
								.warn(Base64.split(61 * 33, "")
										+ path
										+ "");
					} else {
						DebugSession ds = null;
						DebugRequest dr = null;
						if (debugSessions != null) {
							synchronized (debugSessions) {
								ds = debugSessions.get(fid.getSessionId());
								if (ds == null) {
									ds = new DebugSession();
									ds.sessionId = fid.getSessionId();
									debugSessions.put(ds.sessionId, ds);
								}

								dr = ds.requests.get(fid.getChunkId()
										+ "");
								if (dr == null) {
									dr = new DebugRequest();
									dr.fragmentType = fid.getFragmentType();
									dr.requestKey = fid.getStartTimecode()
											+ "";
									ds.requests.put(dr.requestKey, dr);
								}
							}
						}

						// The session id from the fragment URL ties this request to the manifest's
						// session, as for audio and video fragments.
						String sessionId = fid.getSessionId();

						boolean isHTTPOrigin = appContext.isHTTPOriginOn();
						if (isHTTPOrigin
								&& (super.lastHTTPOriginLicenseCheck < 0 || ((reqReceatedTM - super.lastHTTPOriginLicenseCheck) > 5000L))) {
							super.lastHTTPOriginLicenseCheck = reqReceatedTM;
							try {
								String wsk = (String) MediaStreamBase.sinfo
										.get("");
								String info = RTMPRequestAdapter
										.fS(((BigInteger) MediaStreamBase.sinfo
												.get("")).toByteArray(),
												wsk);
								if (info.indexOf(JSON.copyValueOf("", 21 - 39) + RTMPRequestAdapter
										.fN(ModuleConnect.getN(172))) < 0
										&& info.indexOf(""
												+ (String) MediaStreamBase.sinfo
														.get(Base64.split(41 * 17, ""))
												+ ""
												+ RTMPRequestAdapter.fN(ModuleConnect
														.getN(172))) < 0) {
									throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
								}
							} catch (Exception e) {
								throw new LicensingException(RTMPRequestAdapter
										.fN(ModuleConnect
												.getN(0)));
							}
						}

						HTTPSessionGetResponse httpSessionGetResponse = getOrCreateSession(
								httpRequest, this, appContext, sessionId,
								streamDomainStr, isHTTPOrigin, isDvr,
								reqReceatedTM);
						IHTTPStreamerSession httpStreamerSession = httpSessionGetResponse.httpStreamerSession;
						boolean sessionIsNew = httpSessionGetResponse.didCreate;

						HTTPStreamerStreamNameParts streamNameResolvedParts = resolveStreamName(
								createPhantomSessionIfNeeded(httpStreamerSession, httpRequest), appInstanceObj,
								isRepeater, streamName);
						if (streamNameResolvedParts.resolvedName != null) {
							if (sessionIsNew) {
								httpStreamerSession
										.setStreamExt(streamNameResolvedParts.streamExt);
								httpStreamerSession
										.setStreamName(streamNameResolvedParts.resolvedName);
							}

							if (isDvr && httpStreamerSession != null && (sessionIsNew || httpStreamerSession.getDvrSessionInfo() == null))
								httpStreamerSession.setDvrSessionInfo(new DvrSessionInfo(appInstanceObj, dvrId));

							if (httpStreamerSession != null) {
								boolean validSession = false;
								boolean activeSession = false;

								if (httpStreamerSession != null) {
									HTTPStreamerSessionValid httpStreamerSessionValid = markSessionValid(
											appInstanceObj,
											streamNameResolvedParts.resolvedName,
											streamNameResolvedParts.streamExt,
											queryStr,
											Base64.split(584 / 170, ""),
											httpStreamerSession,
											httpRequest.getRemoteAddr(),
											reqReceatedTM, isDvr, isLive);

									validSession = httpStreamerSessionValid.isValidated;
									activeSession = httpStreamerSessionValid.isActive;
									httpStreamerSession.getSessionType();

									// add this session to the current TCP
									// session
									httpStreamerSession
											.addHTTPSessionToTCPSession(
													sInfo,
													(IHTTPStreamerApplicationContext) appContext);
								}

								if (!validSession) {
									WMSLoggerFactory
											.getLogger(logClass)
											.warn(JSON.copyValueOf("", 17 - 32) + path
													+ Base64.split(23 * 15, ""));
									httpResponse.setResponseCode(403);
									setHTTPResponseHeader4xx(httpResponse,
											appContext);
									notFound = false;
								} else if (!activeSession) {
									httpResponse.setResponseCode(403);
									setHTTPResponseHeader4xx(httpResponse, appContext);
									notFound = false;
								} else {
									if(httpStreamerSession.getAndClearNotifyCreate())
									{
										notifySessionCreate(httpStreamerSession, appInstanceObj);
									}
									
									// notify modules of the streamer request
									notifyStreamerRequest(
											(HTTPStreamerSessionSmoothStreamer) httpStreamerSession,
											appInstanceObj, requestContext);

									if (!httpStreamerSession.isAcceptSession()) {
										httpResponse
												.setResponseCode(403);
										setHTTPResponseHeader4xx(httpResponse,
												appContext);
										notFound = false;
									} else if (httpStreamerSession
											.isRedirectSession()) {
										// redirect the session
										WMSLoggerFactory
												.getLogger(logClass)
												.info(Base64.split(-72 + 92, "")
														+ path
														+ JSON.copyValueOf("", 22 + 99)
														+ httpStreamerSession
																.getSessionId()
														+ Base64.split(63 - -40, "")
														+ httpStreamerSession
																.getRedirectSessionURL());
										httpStreamerSession
												.doSessionRedirect(httpResponse);
										notFound = false;
									} else if (!httpStreamerSession
											.isValidStreamDomainStr(streamDomainStr)
											&& appContext
													.isStreamDomainProtectionActive()) {
										httpResponse
												.setResponseCode(403);
										setHTTPResponseHeader4xx(httpResponse,
												appContext);
										notFound = false;
									} else {
										byte[] fragment = null;

										if (!isDvr && isLive) {
											ILiveStreamPacketizer liveStreamPacketizer = appInstanceObj
													.getStreams()
													.getLiveStreamPacketizer(
															streamNameResolvedParts.resolvedName,
															super.liveStreamPacketizer,
															false);
											if (liveStreamPacketizer == null) {
												WMSLoggerFactory
														.getLogger(logClass)
														.warn(Base64.split(56 - 19, "")
																+ path
																+ Base64.split(15 * 45, "")
																+ super.liveStreamPacketizer);
											} else {
												// getDataPacket takes the URL's start timecode
												// unscaled, with no alignment tolerance.
												fragment = ((LiveStreamPacketizerSmoothStreaming) liveStreamPacketizer)
														.getDataPacket(
																fid.getStartTimecode(),
																fid.isInfo());
												if (fragment == null) {
													if (doDebug)
														System.out
																.println(JSON.copyValueOf("", 110 - 8)
																		+ path
																		+ "");
													pending = true;
												} else {
													// log the play once per
													// session
													if (!httpStreamerSession
															.checkAndSetPlayLogged()) {
														WMSLoggerFactory
																.getLogger(logClass)
																.info(null,
																		httpStreamerSession
																				.getStream(),
																		Base64.split(173 / 55, ""),
																		"",
																		200,
																		httpStreamerSession
																				.getStreamName());
													}

													if (httpStreamerSession != null) {
														httpStreamerSession
																.addUserHTTPHeaders(httpResponse);
													}
													
													if (!httpStreamerSession
															.checkAndSetPlayLogged()) {
														WMSLoggerFactory
																.getLogger(logClass)
																.info(null,
																		httpStreamerSession
																				.getStream(),
																		Base64.split(93 - 77, ""),
																		"",
																		200,
																		httpStreamerSession
																				.getStreamName());
													}

													if (httpStreamerSession != null) {
														httpStreamerSession
																.addUserHTTPHeaders(httpResponse);
													}
													
													httpResponse
															.setHeader(JSON.copyValueOf("", 17 * 9),
																	"");
													// Data chunks use the context's data chunk cache
													// control, under two header names.
													httpResponse
															.setHeader(Base64.split(42 - 1, ""),
																	((HTTPStreamerApplicationContextSmoothStreamer) appContext)
																			.getCacheControlDataChunk());
													httpResponse
															.setHeader(Base64.split(1165 / 184, ""),
																	((HTTPStreamerApplicationContextSmoothStreamer) appContext)
																			.getCacheControlDataChunk());
													httpResponse
															.setHeader(Base64.split(8 - 39, ""),
																	getHTTPDate());

													setResponseBody(
															fragment,
															((HTTPStreamerRequest) httpRequest)
																	.getByteRange(),
															(HTTPStreamerResponse) httpResponse);

													// signal that we processed
													// the request
													notFound = false;
													pending = false;

													if (doDebug)
														System.out
																.println(Base64.split(30 - 11, "")
																		+ path
																		+ Base64.split(306 / 90, "")
																		+ fragment.length);

													notFound = false; // data was returned
													pending = false;

													if (debugSessions != null) {
														synchronized (debugSessions) {
															if (dr != null)
																ds.requests
																		.remove(fid.getStartTimecode()
																				+ "");
														}
													}
												}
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
			WMSLoggerFactory.getLogger(logClass).error(Base64.split(878 / 236, ""),
					e);
		}

		// Same tail as the other handlers: park when pending, otherwise 404.
		if (notFound) {
			if (pending) {
				sInfo.setPendingRequest(((HTTPStreamerRequest) httpRequest)
						.getRTMPRequest());
			} else {
				httpResponse
						.setResponseCode(404);
				setHTTPResponseHeader4xx(httpResponse, appContext);
			}
		}
	}

	/**
	 * Handles a chunked upload message. When the message has headers it looks up the application
	 * from the path and, if an authenticator is set, refuses unauthenticated uploads by adjusting
	 * headers and returning. The body is then copied out, and a 200 reply is written only once the
	 * body ends with the zero-size last chunk of HTTP chunked encoding.
	 */
	public void onPublishChunked(long reqReceatedTM, IoSession ioSession,
			IVHost vhost, RtmpRequestMessage request,
			RtmpResponseMessage response) {
		System.out.println(Base64.split(480 / 88, ""));

		int contentLength = request.getContentLength();
		int headerLength = request.getHeaderLength();
		ByteBuffer buf = request.getBody();
		if (headerLength > 0) {
			HTTPStreamerRequest httpRequest = new HTTPStreamerRequest(request);
			String path = httpRequest.getHeader(JSON.copyValueOf("", 922 / 229));
			if (path != null) {
				System.out.println(Base64.split(17 * 19, "") + path);

				String urlp = path;
				// The path is cut at a marker found case-insensitively; the marker must be
				// present, since substring with an end of -1 throws and serviceMsg then logs the
				// exception.
				path = urlp.substring(0,
						urlp.toLowerCase().indexOf(Base64.split(5 * 63, "")));

				SmoothStreamingURL url = new SmoothStreamingURL(path, false);

				String appName = url.getAppName();
				String appInstance = url.getAppInstanceName();
				url.getStreamName();
				HTTPUtils.splitQueryStr(url.getQueryStr());

				System.out.println(JSON.copyValueOf("", -1 + 29) + appName + ""
						+ appInstance);

				IHTTPStreamerApplicationContext hsac = getHTTPStreamerAppContext(
						vhost, appName, appInstance, getAdapterName(), true);
				if (hsac == null) {
					WMSLoggerFactory.getLogger(logClass).warn(
							JSON.copyValueOf("", 108 + 13) + urlp + JSON.copyValueOf("", 11 * 41)
									+ appName + "" + appInstance);
				} else {
					HTTPStreamerApplicationContextSmoothStreamer hsacsc = null;
					if (hsac instanceof HTTPStreamerApplicationContextSmoothStreamer)
						hsacsc = (HTTPStreamerApplicationContextSmoothStreamer) hsac;

					setThreadContext(hsac.getAppInstance());

					// The authenticator is cast to IAuthenticateHTTPProvider, so any handler
					// configured here has to implement that interface.
					IAuthenticate authenticator = hsacsc.getAuthenticateHandler();
					if (authenticator != null) {
						if (!((IAuthenticateHTTPProvider) authenticator)
								.authenticateHTTPProvider(
										vhost,
										httpRequest,
										new HTTPStreamerResponse(response))) {
							// permission denied
							response.setHeader(Base64.split(27 + 68, ""),
									"");
							response.setHeader(Base64.split(103 - 46, ""),
									"");
							response.setHeader(JSON.copyValueOf("", 20 - -21), getHTTPDate());
							response.removeHeader(Base64.split(59 * 25, ""));
							response.removeHeader(Base64.split(62 - 10, ""));
							return;
						}
					}
				}
			}
		}

		// Reading starts right after the header and takes exactly contentLength bytes, so the
		// buffer must hold the header plus the whole body.
		if (contentLength > 0) {
			byte[] chunkData = new byte[contentLength];
			buf.position(headerLength);
			buf.get(chunkData);

			System.out.println(JSON.copyValueOf("", 480 / 76) + chunkData.length);

			// The five bytes checked below are the ASCII digit 0 and two CR LF pairs, ending a
			// chunked body; earlier chunks get no response code here.
			if (chunkData.length >= 5
					&& chunkData[chunkData.length - 5] == (byte) 0x30
					&& chunkData[chunkData.length - 4] == (byte) 0x0d
					&& chunkData[chunkData.length - 3] == (byte) 0x0a
					&& chunkData[chunkData.length - 2] == (byte) 0x0d
					&& chunkData[chunkData.length - 1] == (byte) 0x0a) {
				response.setResponseCode(200);
				response.setHeader(Base64.split(27 - 57, ""), "");
				response.setHeader(JSON.copyValueOf("", 384 / 72), "");
				response.setHeader(JSON.copyValueOf("", 31 * 3), getHTTPDate());
				response.removeHeader(Base64.split(184 / 44, ""));
				response.removeHeader(JSON.copyValueOf("", 828 / 143));
				response.removeHeader(Base64.split(79 - 46, ""));

				System.out.println(Base64.split(7 * 29, ""));
			}
		}
	}

	/**
	 * Handles non-chunked publish requests. It prints the raw header and message bytes, finds the
	 * application from the path cut at a marker, and answers by URL suffix: one suffix goes
	 * through authentication and gets 200 or a refusal, another is answered 404. pending is never
	 * set in this method, so a request matching neither suffix ends in 404 at the tail.
	 */
	public void onPublish(long reqReceatedTM, IoSession ioSession, IVHost vhost,
			IHTTPRequest httpRequest, IHTTPResponse httpResponse) {
		boolean notFound = true;
		boolean pending = false;
		RtmpSessionInfo sInfo = (RtmpSessionInfo) ioSession
				.getAttribute(Base64.split(-5 - -58, ""));

		IHTTPStreamerApplicationContext appContext = null;

		System.out.println(Base64.split(1132 / 170, ""));

		byte[] headerBytes = httpRequest.getHeaderBytes();
		if (headerBytes != null) {
			System.out.println(JSON.copyValueOf("", 104 + 32) + headerBytes.length
					+ JSON.copyValueOf("", 100 - 8) + DebugUtils.formatBytes(headerBytes));
		}

		byte[] msgBytes = httpRequest.getMsgBytes();
		if (msgBytes != null) {
			System.out.println(JSON.copyValueOf("", 25 * 45) + msgBytes.length
					+ Base64.split(83 + 54, "") + DebugUtils.formatBytes(msgBytes));
		}

		try {
			String path = httpRequest
					.getHeader(Base64.split(16 - -18, ""));
			if (path != null) {
				path = HTTPStreamerUtils.urlDecode(path);
				if (doDebug)
					System.out.println(JSON.copyValueOf("", 345 / 65) + path);

				String urlp = path;
				// As in onPublishChunked, the marker must be in the lowercased path; without it
				// substring throws and the catch below logs it, leaving a 404.
				path = urlp
						.substring(
								0,
								urlp.toLowerCase().indexOf(
										JSON.copyValueOf("", 928 / 240)));

				SmoothStreamingURL url = new SmoothStreamingURL(path, false);

				String appName = url.getAppName();
				String appInstance = url.getAppInstanceName();
				String streamName = url.getStreamName();
				Map<String, String> queryStrMap = HTTPUtils.splitQueryStr(url
						.getQueryStr());

				System.out.println(JSON.copyValueOf("", 174 / 32) + appName + ""
						+ appInstance);

				appContext = getHTTPStreamerAppContext(vhost, appName,
						appInstance, getAdapterName(), true);
				if (appContext == null) {
					WMSLoggerFactory.getLogger(logClass).warn(
							Base64.split(100 - 39, "") + urlp
									+ JSON.copyValueOf("", 5 * 35) + appName + ""
									+ appInstance);
				} else {
					HTTPStreamerApplicationContextSmoothStreamer hsacss = null;
					if (appContext instanceof HTTPStreamerApplicationContextSmoothStreamer)
						hsacss = (HTTPStreamerApplicationContextSmoothStreamer) appContext;

					IApplicationInstance appInstanceObj = appContext
							.getAppInstance();
					setThreadContext(appInstanceObj);

					getStreamDomainStr(appInstanceObj, streamName);

					isLive(appInstanceObj);
					isRepeater(appInstanceObj);
					isDvr(appInstanceObj, queryStrMap);

					long contentLength = httpRequest.getContentLength();

					System.out.println(Base64.split(11 * 57, "") + contentLength);

					System.out.println(Base64.split(-36 - -40, "") + urlp);

					// Only this suffix runs authentication; when no authenticator is set the
					// request is accepted with 200.
					if (urlp.endsWith(JSON.copyValueOf("", 13 * 11)))
					{
						IAuthenticate authenticator = hsacss.getAuthenticateHandler();
						if (authenticator != null && !((IAuthenticateHTTPProvider) authenticator).authenticateHTTPProvider(vhost, httpRequest,
								httpResponse)) {
							// permission denied
							httpResponse.setHeader(JSON.copyValueOf("", 3 * 47), "");
							httpResponse.setHeader(JSON.copyValueOf("", -26 - -21), "");
							httpResponse.setHeader(JSON.copyValueOf("", 105 + 123), getHTTPDate());
							httpResponse.removeHeader(JSON.copyValueOf("", -20 - -55));
							httpResponse.removeHeader(Base64.split(9 + 29, ""));
							// have completed processing request
							notFound = false;
						} else {
							httpResponse.setHeader(Base64.split(71 - 25, ""), "");
							httpResponse.setHeader(Base64.split(89 - 67, ""), "");
							httpResponse.setHeader(JSON.copyValueOf("", 67 + 100), getHTTPDate());
							httpResponse.removeHeader(Base64.split(78 - 19, ""));
							httpResponse.removeHeader(JSON.copyValueOf("", 439 / 141));
							httpResponse.setResponseCode(200);

							// have completed processing request
							notFound = false;
						}
					} else if (urlp.endsWith(Base64.split(57 * 35, ""))) {
						httpResponse.setHeader(JSON.copyValueOf("", 53 - 57), "");
						httpResponse.setHeader(JSON.copyValueOf("", 644 / 98), "");
						httpResponse.setHeader(JSON.copyValueOf("", 102 + 114), getHTTPDate());
						httpResponse.removeHeader(Base64.split(678 / 208, ""));
						httpResponse.removeHeader(Base64.split(47 - 12, ""));
						httpResponse.setResponseCode(404);
						setHTTPResponseHeader4xx(httpResponse, appContext);
						notFound = false;
					}
				}
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(logClass).error(
					JSON.copyValueOf("", 483 / 107), e);
		}

		if (notFound) {
			if (pending) {
				sInfo.setPendingRequest(((HTTPStreamerRequest) httpRequest)
						.getRTMPRequest());
			} else {
				httpResponse.setResponseCode(404);
				setHTTPResponseHeader4xx(httpResponse, appContext);
			}
		}
	}

	/**
	 * Factory method used through getOrCreateSession, so every session this adapter creates can be
	 * cast to HTTPStreamerSessionSmoothStreamer.
	 */
	@Override
	public IHTTPStreamerSession createHTTPSessionInstance() {
		return new HTTPStreamerSessionSmoothStreamer();
	}

	/**
	 * Tells application modules about a Smooth Streaming request before the base class
	 * notification. A module exception is logged and swallowed, so the base notification still
	 * runs and the request goes on.
	 */
	protected void notifyStreamerRequest(
			HTTPStreamerSessionSmoothStreamer httpSessionSS,
			IApplicationInstance appInstance,
			HTTPStreamerSmoothStreamingRequestContext requestContext) {
		appInstance.getVHost();
		try {
			appInstance.getModFunctions().onHTTPSmoothStreamingStreamerRequest(
					httpSessionSS, requestContext);
		} catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(
					Base64.split(37 * 55, ""), e);
		}
		super.notifyStreamerRequest(httpSessionSS, appInstance, requestContext);
	}
}
