/*
 * Serves MPEG-DASH manifests and media chunks over HTTP on top of a MINA IoSession, whose
 * RtmpSessionInfo attribute carries per-connection state. service either handles a type-3 message,
 * by replaying a parked request or closing idle and stalled connections, or passes the request to
 * serviceMsg, which sends it to onManifest or onMediaFile by path suffix. Both handlers parse the
 * origin URI and chunk filename, look up the application context, get or create an HTTP streamer
 * session and validate it. They end by writing a response, sending an error, or parking the
 * request on RtmpSessionInfo so a later type-3 message retries it until requestTimeout passes.
 * init loads the timeouts, query parameter names and redirect defaults that these paths read.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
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
import com.lanteza.wms.httpstreamer.mpegdashstreaming.file.IHTTPStreamerMPEGDashIndex;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.LiveStreamPacketizerMPEGDash;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.MPEGDashDashChunk;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashProfileManifest;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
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

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.mina.common.IoSession;

/**
 * MPEG-DASH adapter on the shared HTTP streamer base; as an IHTTPSessionFactory it passes itself
 * to getOrCreateSession, so new sessions come from createHTTPSessionInstance as
 * HTTPStreamerSessionMPEGDash, which the handlers later cast to.
 */
public class HTTPStreamerAdapterMPEGDashStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory {
    /**
     * Class handed to WMSLoggerFactory for every log call in this adapter, so all output shares
     * one logger.
     */
    private static final Class<HTTPStreamerAdapterMPEGDashStreamer> logClass = HTTPStreamerAdapterMPEGDashStreamer.class;
    /**
     * Gates the verbose debug and info traces; init sets it from three property reads and forces
     * it on when the logger itself is at debug level.
     */
    protected boolean debugLog = false;

    /**
     * Adapter-wide redirect defaults; onManifest reads per-application overrides over them only
     * when the app context is not an HTTP origin, and otherwise uses false, false and 307.
     */
    protected boolean httpRedirectEnabled = false;
    protected int httpRedirectDefaultStatusCode = 307;
    protected boolean httpRedirectDisableStatusCode302Override = false;

    /**
     * Longest age in milliseconds a parked request may reach; past it service drops the request
     * and answers 404.
     */
    protected int requestTimeout = 8000;
    /**
     * Idle time in milliseconds after which a connection marked close-on-idle is closed once
     * nothing is queued for writing.
     */
    protected int tcpTimeToLive = 500;
    /**
     * Idle time in milliseconds for keep-alive connections, and also how long a queued write byte
     * count may stay unchanged before the connection is treated as stalled and closed.
     */
    protected int tcpKeepAliveTimeout = 5000;

    /**
     * Names of query parameters that carry play start, duration, seek and the NGRP value, plus the
     * manifest MIME type; the field values are defaults that init may replace with configured
     * properties.
     */
    protected String playStartQueryParameter = Base64.split(19 * 47, "");
    protected String playDurationQueryParameter = Base64.split(-19 - 44, "");
    protected String playSeekQueryParameter = JSON.copyValueOf("", 8 - 2);
    protected String ngrpQueryParameter = JSON.copyValueOf("", 108 + 62);
    protected String playlistMimeType = Base64.split(615 / 131, "");
    /**
     * Query parameter holding the caption language list; createTimedTextRequest looks it up in the
     * query map.
     */
    protected String captionLanguageQueryParameter = Base64.split(24 - 43, "");

    /**
     * No work happens here; configuration is read in init, after the base class is set up.
     */
    public HTTPStreamerAdapterMPEGDashStreamer() {
    }

    @Override
    public void init() {
        // Base initialization comes first; the reads below go through getProperties() and
        // super.vhost, which the base class provides.
        super.init();
        // Passes protocol code 4 to the base class for the sessions this adapter creates.
        setSessionProtocol(4);
        // Each read passes the current field value as the fallback, so a missing property keeps
        // the default set in the field declaration.
        playlistMimeType = getProperties().getPropertyStr(JSON.copyValueOf("", 63 * 55), playlistMimeType);
        requestTimeout = getProperties().getPropertyInt(Base64.split(1 + 76, ""), requestTimeout);
        tcpTimeToLive = getProperties().getPropertyInt(Base64.split(39 * 49, ""), tcpTimeToLive);
        tcpKeepAliveTimeout = getProperties().getPropertyInt(Base64.split(34 - 2, ""), tcpKeepAliveTimeout);
        // The query parameter names can be renamed by configuration; onManifest and onMediaFile
        // look them up in the parsed query map under whatever names result here.
        playStartQueryParameter = getProperties().getPropertyStr(Base64.split(61 * 53, ""), playStartQueryParameter);
        playDurationQueryParameter = getProperties().getPropertyStr(Base64.split(-19 - 29, ""), playDurationQueryParameter);
        playSeekQueryParameter = getProperties().getPropertyStr(JSON.copyValueOf("", 61 - 34), playSeekQueryParameter);
        ngrpQueryParameter = getProperties().getPropertyStr(JSON.copyValueOf("", 32 + 43), ngrpQueryParameter);

        // Adapter-level redirect settings; onManifest uses them only as defaults for the
        // per-application lookups.
        httpRedirectEnabled = getProperties().getPropertyBoolean(Base64.split(334 / 58, ""), httpRedirectEnabled);
        httpRedirectDefaultStatusCode = getProperties().getPropertyInt(Base64.split(-24 - -17, ""), httpRedirectDefaultStatusCode);
        httpRedirectDisableStatusCode302Override = getProperties().getPropertyBoolean(JSON.copyValueOf("", 480 / 71), httpRedirectDisableStatusCode302Override);

        // Three reads are chained, each using the previous result as its default, so a property
        // found in a later source (the two vhost reads) wins over one found earlier.
        debugLog = getProperties().getPropertyBoolean(Base64.split(12 + 107, ""), debugLog);
        debugLog = super.vhost.getProperties().getPropertyBoolean(JSON.copyValueOf("", -14 - -38), debugLog);
        debugLog = super.vhost.getProperties().getPropertyBoolean(Base64.split(29 * 7, ""), debugLog);

        // A logger already at debug level turns tracing on whatever the properties say.
        if (WMSLoggerFactory.getLogger(logClass).isDebugEnabled())
            debugLog = true;
    }

    /**
     * Reads the chunk duration target from the application's HTTP streamer properties: 10000 if
     * neither key is set; the second key, when present, overrides the first. Example: first key
     * 6000 and second absent gives 6000; both set gives the second key's value.
     */
    public static int getChunkDurationTarget(IApplicationInstance appInstance) {
        WMSProperties props = appInstance.getHTTPStreamerProperties();
        int chunkDurationTarget = props.getPropertyInt(JSON.copyValueOf("", 1527 / 247), 10000);
        chunkDurationTarget = props.getPropertyInt(Base64.split(32 - 20, ""), chunkDurationTarget);
        return chunkDurationTarget;
    }

    @Override
    public boolean canHandle(String streamingPath) {
        int chunkSep = streamingPath.indexOf("");
        if (chunkSep >= 0)
            streamingPath = streamingPath.substring(0, chunkSep);

        boolean handle = super.canHandle(streamingPath);
        if (debugLog)
            WMSLoggerFactory.getLogger(logClass).debug(JSON.copyValueOf("", 62 - 49) + streamingPath + JSON.copyValueOf("", 23 * 9) + handle);
        return handle;
    }


    /**
     * Entry point for every message on the connection; timeNow is taken once so the timeout and
     * idle checks in one pass all compare against the same instant.
     */
    public void service(IoSession session, RtmpRequestMessage request, RtmpResponseMessage response) {
        long timeNow = System.currentTimeMillis();

        // Type-3 messages bring no request of their own here: the handler either replays the
        // parked request or runs connection housekeeping.
        if (request.getType() == 3) {
            // Per-connection state kept as a session attribute; this path assumes it is present.
            RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) session.getAttribute(JSON.copyValueOf("", -3 - -35));

            // The parked request is cleared before the retry; if the retry still cannot be served,
            // onManifest or onMediaFile parks it again, which is what isPendingRequest detects
            // right after.
            RtmpRequestMessage pendingMessage = rtmpSessionInfo.getAndClearPendingRequest();
            if (pendingMessage != null) {
                serviceMsg(timeNow, session, pendingMessage, response);
                if (rtmpSessionInfo.isPendingRequest()) {
                    // Age is measured from the original request's create time, not from this
                    // retry. Example: requestTimeout 8000, request created at t=0 and still
                    // pending at t=8001 gives 8001 > 8000, so it is dropped and answered with 404.
                    if (timeNow - pendingMessage.getCreateTime() > requestTimeout) {
                        WMSLoggerFactory.getLogger(logClass).warn(Base64.split(611 / 123, "") + requestTimeout);
                        rtmpSessionInfo.getAndClearPendingRequest();
                        response.setResponseCode(404);
                    }
                }
            } else {
                // teardown connections
                boolean tcpClosed = false;
                // Milliseconds since the last read or write on the MINA session.
                long tcpIdle = timeNow - session.getLastIoTime();
                long sessionWriteBytes = session.getScheduledWriteBytes();
                // Nothing queued: reset the stall tracker to -1 so the next burst of queued bytes
                // starts a fresh measurement.
                if (sessionWriteBytes <= 0) {
                    rtmpSessionInfo.setLastBytesToWriteBytes(-1);
                    // close-on-idle is set by serviceMsg from the Connection header; such
                    // connections get the shorter tcpTimeToLive, and tcpClosed stays false, so
                    // their sessions are still touched below.
                    if (rtmpSessionInfo.isCloseOnIdle()) {
                        if (tcpIdle >= tcpTimeToLive) {
                            session.close();
                        }
                    } else {
                        // Keep-alive connections are closed only after the longer
                        // tcpKeepAliveTimeout.
                        if (tcpIdle >= tcpKeepAliveTimeout) {
                            session.close();
                            tcpClosed = true;
                        }
                    }
                } else {
                    // Bytes are queued: watch whether the queued count moves. A new or changed
                    // count restarts the timer; the same count seen for longer than
                    // tcpKeepAliveTimeout means the client is not draining. Example: 4096 bytes
                    // recorded at t=1000 and still 4096 at t=7000 gives 6000 > 5000, so the
                    // connection is closed.
                    long lastBytesToWriteBytes = rtmpSessionInfo.getLastBytesToWriteBytes();
                    long lastBytesToWriteTimecode = rtmpSessionInfo.getLastBytesToWriteTimecode();
                    if (lastBytesToWriteBytes == -1 || lastBytesToWriteBytes != sessionWriteBytes) {
                        rtmpSessionInfo.setLastBytesToWriteBytes(sessionWriteBytes);
                        rtmpSessionInfo.setLastBytesToWriteTimecode(timeNow);
                    } else {
                        if (timeNow - lastBytesToWriteTimecode > tcpKeepAliveTimeout) {
                            session.close();
                            tcpClosed = true;
                        }
                    }
                }

                // While the TCP connection stays open, every HTTP session attached to it gets its
                // activity time refreshed, so a session does not expire while its connection is
                // alive.
                if (!tcpClosed) {
                    // update active time stamp of sessions
                    Set<IHTTPStreamerSession> sessions = rtmpSessionInfo.getHTTPSession();
                    for (IHTTPStreamerSession httpSession : sessions) {
                        httpSession.touch(timeNow);
                    }
                }
            }
        } else {
            // Ordinary requests go straight to dispatch without any timeout or idle handling.
            serviceMsg(timeNow, session, request, response);
        }
    }

    /**
     * Wraps the raw message in HTTPStreamerRequest and HTTPStreamerResponse, checks it with
     * checkValidRequest, then routes it by path suffix. Any exception is logged and swallowed, so
     * the response is left as it was when the exception was thrown.
     */
    public void serviceMsg(long timeNow, IoSession session, RtmpRequestMessage request, RtmpResponseMessage response) {
        try {
            // Same per-connection state that service reads; the manifest and media handlers fetch
            // it again to park requests and attach sessions.
            RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) session.getAttribute(JSON.copyValueOf("", 39 * 45));
            String path = request.getPath();

            if (debugLog)
                WMSLoggerFactory.getLogger(logClass).debug(JSON.copyValueOf("", 29 + 110) + path);

            HTTPStreamerRequest httpStreamerRequest = new HTTPStreamerRequest(request);
            HTTPStreamerResponse httpStreamerResponse = new HTTPStreamerResponse(response);

            // Requests that fail the base-class check are not routed; checkValidRequest receives
            // the response wrapper.
            if (checkValidRequest(httpStreamerRequest, httpStreamerResponse)) {
                IVHost vhost = request.getVHost();

                // Keep-alive stays on unless the Connection header matches the compared value
                // case-insensitively; a missing header keeps it on. The flag is reset on every
                // request, so it follows the latest request on the connection.
                boolean disableKeepAlive = false;
                String connectionHeader = httpStreamerRequest.getHeader(Base64.split(57 * 7, ""));
                if (connectionHeader != null) {
                    if (connectionHeader.equalsIgnoreCase(JSON.copyValueOf("", 1 + 75)))
                        disableKeepAlive = true;
                }
                rtmpSessionInfo.setCloseOnIdle(disableKeepAlive);

                int chunkSep = path.indexOf("");
                if (chunkSep >= 0)
                    path = path.substring(0, chunkSep);

                // Three suffixes select media chunk handling and a fourth selects manifest
                // handling; a path matching none of them gets nothing written by this method.
                if (path.endsWith(JSON.copyValueOf("", 16 - -7)) || path.endsWith(JSON.copyValueOf("", 84 + 70)) || path.endsWith(JSON.copyValueOf("", 120 + 110))) {
                    onMediaFile(timeNow, session, vhost, httpStreamerRequest, httpStreamerResponse);
                } else if (path.endsWith(Base64.split(213 / 34, ""))) {
                    onManifest(timeNow, session, vhost, httpStreamerRequest, httpStreamerResponse);
                }
            }
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(logClass).error(JSON.copyValueOf("", -53 - -12), e);
        }
    }


    /**
     * Returns the given session unchanged, or a new HTTPStreamerSessionMPEGDash filled from the
     * request when it is null; this method does not store the new one. It lets resolveStreamName
     * always receive a session.
     */
    public IHTTPStreamerSession createPhantomSessionIfNeeded(IHTTPStreamerSession httpStreamerSession, IHTTPRequest httpRequest) {
        if (httpStreamerSession == null) {
            httpStreamerSession = new HTTPStreamerSessionMPEGDash();

            if (httpRequest != null)
                httpStreamerSession.extractHTTPRequestInfo(httpRequest);
        }
        return httpStreamerSession;
    }

    /**
     * Builds the manifest for a stream. It first checks readiness for the DVR, live-repeater or
     * live case, then gets or validates the session, applies the accept, redirect and domain
     * rules, and finally fills placeholders in the manifest template. Any early exit through break
     * serve is turned into either a parked retry or a 404 by the block at the end.
     */
    public void onManifest(long timeNow, IoSession session, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse) {
        // isServed marks that a response, error or redirect was written; pendingRequest marks that
        // the content is not ready yet and the request should be retried later instead of getting
        // a 404.
        boolean isServed = false;
        boolean pendingRequest = false;

        RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.split(40 + 17, ""));
        String streamName;
        String streamExt = null;
        String playlist = null;
        // Raw map that determineDvrStreamVersion fills with the chosen stream versions; it is
        // stored in DvrSessionInfo for a new session so later requests stay on the same versions.
        HashMap streamVersionList = new HashMap<>();
        DvrPlaylistRequest playlistRequest = null;
        IDvrMbrPlaylistAlignment playlistAlignment = null;
        long mpegDashTimeSinceLicenseCheck = 0;
        IHTTPStreamerApplicationContext httpStreamerAppContext = null;
        HTTPStreamerApplicationContextMPEGDashStreamer httpStreamerMPEGDashAppContext = null;

        // Request type 30 marks a manifest request (onMediaFile uses 31); the context is handed to
        // module listeners through notifyStreamerRequest.
        HTTPStreamerMPEGDashRequestContext httpMPEGDashRequestContext = new HTTPStreamerMPEGDashRequestContext();
        httpMPEGDashRequestContext.setRequestType(30);
        httpMPEGDashRequestContext.setRequest(httpRequest);

        // Labelled block: every break serve jumps straight to the final outcome check below,
        // keeping whatever isServed and pendingRequest hold at that moment.
        serve: {
            try {
                // The original request URI comes from a request header; without it nothing in the
                // block runs and the request ends as 404.
                String originURI = httpRequest.getHeader(Base64.split(370 / 68, ""));
                if (originURI != null) {
                    originURI = HTTPStreamerUtils.urlDecode(originURI);
                    if (debugLog)
                        WMSLoggerFactory.getLogger(logClass).info(JSON.copyValueOf("", 63 - 5) + originURI);

                    String protocol = httpRequest.getProtocol();
                    // Splits the decoded URI into application, instance, stream name and query
                    // string.
                    MPEGDashStreamingURL mpegdashURL = new MPEGDashStreamingURL(originURI, true);

                    String appName = mpegdashURL.getAppName();
                    String appInstance = mpegdashURL.getAppInstanceName();
                    streamName = mpegdashURL.getStreamName();
                    String queryStr = mpegdashURL.getQueryStr();
                    String playlistFilename = extractFileName(originURI);
                    streamExt = null;

                    // Mutable map of the request query; consumed parameters are removed as
                    // processing goes on, and the remainder is filtered and embedded into the
                    // manifest filenames.
                    Map<String, String> queryStrMap = HTTPUtils.splitQueryStr(queryStr);

                    // The filename carries manifest profile and id, an optional session id and
                    // optional play start, duration and seek values.
                    MPEGDashChunkId mpegdashChunkId = MPEGDashChunkId.parseFilename(playlistFilename);
                    int mpegDashManifestProfile = mpegdashChunkId.getManifestProfile();
                    int mpegDashManifestId = mpegdashChunkId.getManifestId();

                    if (debugLog)
                        WMSLoggerFactory.getLogger(logClass).info(JSON.copyValueOf("", 815 / 191) + mpegdashChunkId.toManifestString());

                    // Composite URI and application text used only in warning messages.
                    String originURIinfo = "" + originURI + JSON.copyValueOf("", 816 / 125) + appName + "" + appInstance;

                    // get application instance
                    httpStreamerAppContext = getHTTPStreamerAppContext(vhost, appName, appInstance, getAdapterName(), true);
                    // With no application context nothing is served, and because pendingRequest is
                    // still false the request ends as 404.
                    if (httpStreamerAppContext == null) {
                        WMSLoggerFactory.getLogger(logClass).warn(Base64.split(74 - 40, "") + originURIinfo + JSON.copyValueOf("", 21 + 83));
                    } else {
                        // The context is assumed to be the MPEG-DASH subtype; host, cache-control
                        // and properties lookups below depend on that cast.
                        httpStreamerMPEGDashAppContext = (HTTPStreamerApplicationContextMPEGDashStreamer) httpStreamerAppContext;
                        // Base URL substituted into the manifest: the configured playlist host
                        // domain wins over the Host header, and with neither the value stays the
                        // empty string.
                        String hostDomainName = httpStreamerMPEGDashAppContext.getPlaylistHostDomain();
                        String hostHeader = httpRequest.getHeader(Base64.split(61 * 37, ""));
                        String hostEntryURL = "";
                        if (hostDomainName != null)
                            hostEntryURL = httpStreamerMPEGDashAppContext.getPlaylistHostProtocol() + hostDomainName;
                        else if (hostHeader != null)
                            hostEntryURL = httpStreamerMPEGDashAppContext.getPlaylistHostProtocol() + hostHeader;

                        IApplicationInstance appInstObj = httpStreamerAppContext.getAppInstance();
                        // Binds the application instance to the current thread before any stream
                        // or DVR lookups.
                        setThreadContext(appInstObj);

                        String streamDomainStr = getStreamDomainStr(appInstObj, streamName);

                        String resolvedStreamName = null;

                        // These three flags choose which readiness branch below runs; DVR wins
                        // over live-repeater, which wins over plain live.
                        boolean isLiveStreamPacketizerStream = isLive(appInstObj);
                        boolean isRepeater = isRepeater(appInstObj);
                        boolean isDvrEnabled = isDvr(appInstObj, queryStrMap);

                        String dvrAppURI = determineDvrId(isDvrEnabled, isRepeater);

                        TimedTextRequest timedTextRequest = createTimedTextRequest(appInstObj, queryStrMap);

                        // The session id from the filename is preferred; an empty one falls back
                        // to the query string, and a null parse result keeps the empty id.
                        String sessionId = mpegdashChunkId.getSessionId();
                        if (sessionId.length() <= 0) {
                            String parsedSessionId = parseSessionId(queryStr);
                            if (parsedSessionId != null)
                                sessionId = parsedSessionId;
                        }
                        // Drops this parameter from the query map so it is not carried into the
                        // filtered query re-embedded in the manifest.
                        queryStrMap.remove(JSON.copyValueOf("", 9 - -22));

                        boolean isHTTPOrigin = httpStreamerAppContext.isHTTPOriginOn();

                        //check license
                        if (isHTTPOrigin && (lastHTTPOriginLicenseCheck < 0 || timeNow - lastHTTPOriginLicenseCheck > 5000)) {
                            lastHTTPOriginLicenseCheck = timeNow;
                            // If neither indexOf lookup finds its expected substring, a
                            // LicensingException is thrown. Any other exception in the lookups is
                            // also turned into LicensingException, which the outer catch logs, so
                            // the request ends as 404.
                            try {
                                String verifiedKey = (String) MediaStreamBase.sinfo.get("");
                                String decryptedSinfoKey = RTMPRequestAdapter.fS(((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray(), verifiedKey);
                                if (decryptedSinfoKey.indexOf(JSON.copyValueOf("", 666 / 133) + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0) {
                                    if (decryptedSinfoKey.indexOf("" + ((String) MediaStreamBase.sinfo.get(JSON.copyValueOf("", 88 - 58))) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
                                        throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
                                }
                            } catch (Exception ex) {
                                throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
                            }
                        }

                        // Looks up the session by id or creates one through this factory;
                        // didCreate tells the later steps whether stream name and DVR info still
                        // need to be recorded on the session.
                        HTTPSessionGetResponse httpSessionResponse = getOrCreateSession(httpRequest, this, httpStreamerAppContext, sessionId, streamDomainStr, isHTTPOrigin, isDvrEnabled, timeNow);
                        IHTTPStreamerSession httpStreamerSession = httpSessionResponse.httpStreamerSession;
                        boolean isNewHTTPStreamerSession = httpSessionResponse.didCreate;

                        // Redirect settings start as off, no override and 307, and only non-origin
                        // contexts read the per-application overrides, so HTTP origin mode never
                        // redirects through the host-entry path below.
                        Boolean httpRedirectEnabledResolved = false;
                        Boolean httpRedirectDisableStatusCode302OverrideResolved = false;
                        int httpRedirectStatusCodeResolved = 307;
                        if (!isHTTPOrigin) {
                            Boolean httpRedirectEnabledDefault = this.httpRedirectEnabled;
                            Boolean httpRedirectDisableStatusCode302OverrideDefault = this.httpRedirectDisableStatusCode302Override;
                            int httpRedirectDefaultStatusCodeDefault = this.httpRedirectDefaultStatusCode;
                            httpRedirectEnabledResolved = httpStreamerMPEGDashAppContext.getProperties().getPropertyBoolean(Base64.split(15 * 13, ""), httpRedirectEnabledDefault);
                            httpRedirectDisableStatusCode302OverrideResolved = httpStreamerMPEGDashAppContext.getProperties().getPropertyBoolean(Base64.split(914 / 197, ""), httpRedirectDisableStatusCode302OverrideDefault);
                            httpRedirectStatusCodeResolved = httpStreamerMPEGDashAppContext.getProperties().getPropertyInt(Base64.split(52 - 5, ""), httpRedirectDefaultStatusCodeDefault);
                        }

                        // DVR readiness. The stream name is resolved against a throwaway session
                        // built from the request, not the request's own session; a name that
                        // cannot be resolved ends the request with 404.
                        if (isDvrEnabled) {
                            HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(null, httpRequest), appInstObj, isRepeater, streamName);
                            resolvedStreamName = streamNameParts.resolvedName;
                            streamExt = streamNameParts.streamExt;
                            if (resolvedStreamName == null)
                                break serve;

                            int streamType = appInstObj.getMediaReaderContentType(streamExt);
                            // Content type 2 goes through an index that expands the stream into
                            // several sub-streams, each of which needs a loaded DVR store before
                            // the manifest can be built.
                            if (streamType == 2) {

                                IHTTPStreamerMPEGDashIndex mpegDashMultiStreamInfo = null;

                                if (httpStreamerSession != null) {
                                    // With a real session the index comes from the session;
                                    // otherwise a free-standing live index is created without one.
                                    mpegDashMultiStreamInfo = ((HTTPStreamerSessionMPEGDash) httpStreamerSession).getIndexLive(httpStreamerAppContext, httpStreamerSession, streamName, streamExt, resolvedStreamName);
                                } else {
                                    mpegDashMultiStreamInfo = HTTPStreamerSessionMPEGDash.createIndexLive(httpStreamerAppContext, null, streamName, streamExt, resolvedStreamName);
                                }

                                // An index without bitrates cannot be described in a manifest, so
                                // the request ends as 404 rather than being parked.
                                if (mpegDashMultiStreamInfo == null || mpegDashMultiStreamInfo.getBitratesStrings().isEmpty())
                                    break serve;

                                List<String> streamNames = mpegDashMultiStreamInfo.getStreamNames();

                                List<IDvrStreamStore> dvrStreamStoreList = new ArrayList<IDvrStreamStore>();
                                // The loop goes on past a missing sub-stream (continue, not
                                // break), so every sub-stream still gets its repeater start and
                                // stream-manager lookup before the request is parked.
                                for (String subStreamName : streamNames) {
                                    if (isRepeater) {
                                        startDvrRepeat(httpStreamerAppContext, MediaStreamMediaCasterUtils.mapMediaCasterName(appInstObj, null, subStreamName));
                                    }

                                    IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstObj, dvrAppURI, subStreamName, true);
                                    if (dvrStreamManager == null) {
                                        pendingRequest = true;
                                        continue;
                                    }

                                    String dvrStreamVersionStr = null;

                                    // An existing session reuses the stream version and playlist
                                    // request recorded in its DvrSessionInfo, so the client keeps
                                    // seeing the same recording.
                                    if (!isNewHTTPStreamerSession) {
                                        DvrSessionInfo dvrSessionInfo = null;
                                        if (httpStreamerSession != null)
                                            dvrSessionInfo = httpStreamerSession.getDvrSessionInfo();

                                        if (dvrSessionInfo != null) {
                                            dvrStreamVersionStr = dvrSessionInfo.getStreamVersionName(subStreamName, false);
                                            playlistRequest = dvrSessionInfo.getPlaylistRequest();
                                        }
                                    }

                                    // No recorded version: choose one now and note it in
                                    // streamVersionList for the session info.
                                    if (dvrStreamVersionStr == null)
                                        dvrStreamVersionStr = determineDvrStreamVersion(streamVersionList, dvrStreamManager, subStreamName);

                                    IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(dvrStreamVersionStr);
                                    // Only loaded stores join the list; any store that is missing
                                    // or still loading makes the whole manifest wait.
                                    if (dvrStreamStore != null && dvrStreamStore.isLoaded())
                                        dvrStreamStoreList.add(dvrStreamStore);
                                    else
                                        pendingRequest = true;
                                }

                                if (pendingRequest)
                                    break serve;

                                // A playlist request kept in the session is reused; otherwise one
                                // is built from all the stores and the query, and failing that the
                                // request is parked.
                                if (playlistRequest == null)
                                    playlistRequest = dvrPlayerAdapter.getDvrPlaylistRequest(httpStreamerAppContext, dvrStreamStoreList, queryStrMap);
                                if (playlistRequest == null) {
                                    pendingRequest = true;
                                    break serve;
                                }

                                // Alignment across the bitrates of all sub-stream stores; its id
                                // is saved in the session's DvrSessionInfo further down.
                                if (playlistAlignment == null) {
                                    playlistAlignment = DvrMbrAlignmentManager.getInstance().getDvrMbrPlaylistAlignment(httpStreamerAppContext, mpegDashMultiStreamInfo.getBitratesLongs(), dvrStreamStoreList);
                                }

                                // Stores are loaded but the playlist is not ready yet, so the
                                // request is parked for retry.
                                if (!dvrPlayerAdapter.isPlaylistReady(dvrStreamStoreList, playlistRequest)) {
                                    pendingRequest = true;
                                    break serve;
                                }
                            } else {
                                // Single-stream DVR: the same steps as above for one resolved
                                // name, where each missing piece parks the request.
                                if (isRepeater)
                                    startDvrRepeat(httpStreamerAppContext, streamNameParts.repeaterName);

                                IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstObj, dvrAppURI, resolvedStreamName, true);
                                if (dvrStreamManager == null) {
                                    pendingRequest = true;
                                    break serve;
                                }

                                String dvrStreamVersionStr = null;

                                if (!isNewHTTPStreamerSession) {
                                    DvrSessionInfo dvrSessionInfo = httpStreamerSession.getDvrSessionInfo();
                                    if (dvrSessionInfo != null) {
                                        dvrStreamVersionStr = dvrSessionInfo.getStreamVersionName(resolvedStreamName, false);
                                        playlistRequest = dvrSessionInfo.getPlaylistRequest();
                                    }
                                }

                                if (dvrStreamVersionStr == null)
                                    dvrStreamVersionStr = determineDvrStreamVersion(streamVersionList, dvrStreamManager, resolvedStreamName);

                                IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(dvrStreamVersionStr);
                                if (dvrStreamStore == null || !dvrStreamStore.isLoaded()) {
                                    pendingRequest = true;
                                    break serve;
                                }

                                if (playlistRequest == null)
                                    playlistRequest = dvrPlayerAdapter.getDvrPlaylistRequest(httpStreamerAppContext, dvrStreamStore, queryStrMap);

                                if (!dvrPlayerAdapter.isPlaylistReady(dvrStreamStore, playlistRequest)) {
                                    pendingRequest = true;
                                    break serve;
                                }
                            }
                        } else if (isRepeater && isLiveStreamPacketizerStream) {
                            MediaStreamMap streammap = appInstObj.getStreams();

                            HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(null, httpRequest), appInstObj, isRepeater, streamName);
                            resolvedStreamName = streamNameParts.resolvedName;
                            streamExt = streamNameParts.streamExt;
                            if (resolvedStreamName == null)
                                break serve;

                            int streamType = appInstObj.getMediaReaderContentType(streamExt);
                            if (streamType == 2) {
                                // Content type 2 needs its source file to exist; otherwise 404.
                                if (!doesFileExist(httpStreamerMPEGDashAppContext, streamName, streamExt, resolvedStreamName, createPhantomSessionIfNeeded(null, httpRequest)))
                                    break serve;

                                IHTTPStreamerMPEGDashIndex mpegDashMultiStreamInfo = null;

                                if (httpStreamerSession != null) {
                                    mpegDashMultiStreamInfo = ((HTTPStreamerSessionMPEGDash) httpStreamerSession).getIndexLive(httpStreamerAppContext, httpStreamerSession, streamName, streamExt, resolvedStreamName);
                                } else {
                                    mpegDashMultiStreamInfo = HTTPStreamerSessionMPEGDash.createIndexLive(httpStreamerAppContext, null, streamName, streamExt, resolvedStreamName);
                                }
                                if (mpegDashMultiStreamInfo == null)
                                    break serve;

                                // Every sub-stream listed by the index is started and checked; one
                                // packetizer that is missing or not ready parks the whole request,
                                // after all of them have been tried.
                                for (String subStreamName : mpegDashMultiStreamInfo.getStreamNames()) {
                                    if (isRepeater)
                                        startLiveStreamRepeat(httpStreamerAppContext, MediaStreamMediaCasterUtils.mapMediaCasterName(appInstObj, null, subStreamName));

                                    // Looks up, without creating one, the packetizer of this
                                    // adapter's packetizer kind for the sub-stream.
                                    ILiveStreamPacketizer liveStreamPacketizer = streammap.getLiveStreamPacketizer(subStreamName, super.liveStreamPacketizer, false);
                                    if (liveStreamPacketizer == null) {
                                        pendingRequest = true;
                                        continue;
                                    }

                                    // Packetizers found for this adapter are assumed to be the
                                    // MPEG-DASH kind; isPlaylistReady tells whether enough chunks
                                    // exist to publish a manifest.
                                    LiveStreamPacketizerMPEGDash mpegdashLiveStreamPacketizer = (LiveStreamPacketizerMPEGDash) liveStreamPacketizer;
                                    if (!mpegdashLiveStreamPacketizer.isPlaylistReady())
                                        pendingRequest = true;
                                }

                                if (pendingRequest)
                                    break serve;
                            } else {
                                if (isRepeater)
                                    startLiveStreamRepeat(httpStreamerAppContext, streamNameParts.repeaterName);

                                ILiveStreamPacketizer liveStreamPacketizer = streammap.getLiveStreamPacketizer(resolvedStreamName, super.liveStreamPacketizer, false);
                                if (liveStreamPacketizer == null) {
                                    pendingRequest = true;
                                    break serve;
                                }
                                LiveStreamPacketizerMPEGDash mpegdashLiveStreamPacketizer = (LiveStreamPacketizerMPEGDash) liveStreamPacketizer;
                                if (!mpegdashLiveStreamPacketizer.isPlaylistReady()) {
                                    pendingRequest = true;
                                    break serve;
                                }
                            }
                        } else if (isLiveStreamPacketizerStream) {
                            MediaStreamMap streammap = appInstObj.getStreams();

                            HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(null, httpRequest), appInstObj, isRepeater, streamName);
                            resolvedStreamName = streamNameParts.resolvedName;
                            streamExt = streamNameParts.streamExt;
                            if (resolvedStreamName == null)
                                break serve;

                            int streamType = appInstObj.getMediaReaderContentType(streamExt);
                            if (streamType != 2) {
                                ILiveStreamPacketizer liveStreamPacketizer = streammap.getLiveStreamPacketizer(resolvedStreamName, super.liveStreamPacketizer, false);
                                if (liveStreamPacketizer == null) {
                                    if (isRepeater) {
                                        pendingRequest = true;
                                        break serve;
                                    } else {
                                        WMSLoggerFactory.getLogger(logClass).warn(JSON.copyValueOf("", 73 - 28) + originURI + Base64.split(79 - 16, "") + resolvedStreamName);
                                        break serve;
                                    }
                                }

                                LiveStreamPacketizerMPEGDash mpegdashLiveStreamPacketizer = (LiveStreamPacketizerMPEGDash) liveStreamPacketizer;
                                if (!mpegdashLiveStreamPacketizer.isPlaylistReady()) {
                                    pendingRequest = true;
                                    break serve;
                                }
                            }
                        }

                        if (debugLog)
                            WMSLoggerFactory.getLogger(logClass).info(Base64.split(39 * 31, "") + sessionId);

                        // Stream name resolved a second time, now with the request's own session
                        // when there is one, so the result can be stored on that session.
                        HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpStreamerSession, httpRequest), appInstObj, isRepeater, streamName);
                        resolvedStreamName = streamNameParts.resolvedName;
                        streamExt = streamNameParts.streamExt;
                        if (resolvedStreamName == null)
                            break serve;

                        // Without a session nothing is served, and unless a branch above already
                        // set pendingRequest the request ends as 404.
                        if (httpStreamerSession == null) {
                            WMSLoggerFactory.getLogger(logClass).warn(JSON.copyValueOf("", 31 * 33) + originURI + JSON.copyValueOf("", -6 - 49) + appName + "" + appInstance);
                        } else {

                            // A new session records the resolved stream name and extension;
                            // existing sessions keep what they already hold.
                            if (isNewHTTPStreamerSession) {
                                httpStreamerSession.setStreamExt(streamExt);
                                httpStreamerSession.setStreamName(resolvedStreamName);
                            }

                            // A new session, or one lacking DVR info, gets the versions, playlist
                            // request and alignment id gathered above, so its later manifest and
                            // chunk requests stay consistent.
                            if (isDvrEnabled && httpStreamerSession != null) {
                                if (isNewHTTPStreamerSession || httpStreamerSession.getDvrSessionInfo() == null) {
                                    String playlistAlignmentId = null;
                                    if (playlistAlignment != null) {
                                        playlistAlignmentId = playlistAlignment.getId();
                                    }
                                    httpStreamerSession.setDvrSessionInfo(new DvrSessionInfo(appInstObj, dvrAppURI, streamVersionList, playlistRequest, playlistAlignmentId));
                                }
                            }

                            // Attaching the HTTP session to the TCP connection lets service touch
                            // it on idle messages.
                            if (httpStreamerSession != null)
                                httpStreamerSession.addHTTPSessionToTCPSession(rtmpSessionInfo, httpStreamerAppContext);

                            // DVR repeater with a non-type-2 stream: the repeat is started and the
                            // stream manager and loaded store are checked again; a missing manager
                            // or an unloaded store parks the request.
                            if (isDvrEnabled && (isRepeater && appInstObj.getMediaReaderContentType(streamExt) != 2)) {
                                if (isRepeater)
                                    startDvrRepeat(httpStreamerAppContext, streamNameParts.repeaterName);

                                IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstObj, dvrAppURI, resolvedStreamName, true);
                                if (dvrStreamManager == null) {
                                    if (isRepeater) {
                                        pendingRequest = true;
                                        break serve;
                                    } else {
                                        WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.split(57 * 59, ""), JSON.copyValueOf("", 553 / 181), originURI, resolvedStreamName));
                                        break serve;
                                    }
                                }

                                // Takes the version stored on the session or picks one; it selects
                                // the store checked next.
                                String dvrStreamVersionStr = getOrDetermineDvrStreamVersion(dvrStreamManager, httpStreamerSession, resolvedStreamName);

                                IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(dvrStreamVersionStr);
                                if (dvrStreamStore == null || !dvrStreamStore.isLoaded()) {
                                    if (isRepeater) {
                                        pendingRequest = true;
                                        break serve;
                                    } else {
                                        WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.split(46 + 67, ""), Base64.split(3 * 31, ""), originURI, resolvedStreamName, dvrStreamVersionStr));
                                        break serve;
                                    }
                                }
                            } else if (isLiveStreamPacketizerStream && (isRepeater && appInstObj.getMediaReaderContentType(streamExt) != 2)) {
                                MediaStreamMap streammap = appInstObj.getStreams();

                                if (isRepeater)
                                    startLiveStreamRepeat(httpStreamerAppContext, streamNameParts.repeaterName);

                                ILiveStreamPacketizer liveStreamPacketizer = streammap.getLiveStreamPacketizer(resolvedStreamName, super.liveStreamPacketizer, false);

                                if (liveStreamPacketizer == null) {
                                    if (isRepeater) {
                                        pendingRequest = true;
                                        break serve;
                                    } else {
                                        WMSLoggerFactory.getLogger(logClass).warn(JSON.copyValueOf("", -21 - -56) + originURI + Base64.split(3 + 97, "") + resolvedStreamName);
                                        break serve;
                                    }
                                }
                            }


                            // Both flags start false, so with no session the request fails
                            // validation and gets 403.
                            boolean isValidated = false;
                            boolean isActive = false;
                            if (httpStreamerSession != null) {
                                HTTPStreamerSessionValid validReturn = markSessionValid(appInstObj, resolvedStreamName, streamExt, queryStr, Base64.split(21 - 60, ""), httpStreamerSession, httpRequest.getRemoteAddr(), timeNow, isDvrEnabled, isLiveStreamPacketizerStream);

                                isValidated = validReturn.isValidated;
                                isActive = validReturn.isActive;
                            }

                            // Validation failure is logged, active-check failure is not; both
                            // answer 403 and count as served, so neither is retried.
                            if (!isValidated) {
                                WMSLoggerFactory.getLogger(logClass).warn(Base64.split(103 - 30, "") + originURI + Base64.split(529 / 138, ""));
                                sendErrorResponse(httpResponse, 403, httpStreamerAppContext);
                                isServed = true;
                            } else if (!isActive) {
                                sendErrorResponse(httpResponse, 403, httpStreamerAppContext);
                                isServed = true;
                            } else {
                                // The create notification fires once per session, because the flag
                                // is read and cleared together.
                                if (httpStreamerSession.getAndClearNotifyCreate())
                                    notifySessionCreate(httpStreamerSession, appInstObj);

                                notifyStreamerRequest((HTTPStreamerSessionMPEGDash) httpStreamerSession, appInstObj, httpMPEGDashRequestContext);

                                // An NGRP value in the query overrides the session's.
                                String vodTranscodeNGRP = httpStreamerSession == null ? null : httpStreamerSession.getVODTranscodeNGRP();
                                String qVodTranscodeNGRP = (String) queryStrMap.get(ngrpQueryParameter);
                                if (qVodTranscodeNGRP != null)
                                    vodTranscodeNGRP = qVodTranscodeNGRP;

                                // Precedence for play start, duration and seek: session value,
                                // then the filename value if above 0, then the query parameter.
                                // Example: session playStart 0, filename 5000, query 12000 gives
                                // 12000. A query value that fails to parse is ignored and stays in
                                // the map, so it is re-embedded; only parsed ones are removed.
                                long playStart = httpStreamerSession == null ? 0 : httpStreamerSession.getPlayStart();
                                long playDuration = httpStreamerSession == null ? -1 : httpStreamerSession.getPlayDuration();
                                long playSeek = httpStreamerSession == null ? -1 : httpStreamerSession.getPlaySeek();

                                if (mpegdashChunkId.getPlayStart() > 0)
                                    playStart = mpegdashChunkId.getPlayStart();
                                if (mpegdashChunkId.getPlayDuration() > 0)
                                    playDuration = mpegdashChunkId.getPlayDuration();
                                if (mpegdashChunkId.getPlaySeek() > 0)
                                    playSeek = mpegdashChunkId.getPlaySeek();

                                String qPlayStart = queryStrMap.get(playStartQueryParameter);
                                if (qPlayStart != null) {
                                    try {
                                        playStart = Long.parseLong(qPlayStart);
                                        queryStrMap.remove(playStartQueryParameter);
                                    } catch (Exception ex) {
                                    }
                                }

                                String qPlayDuration = queryStrMap.get(playDurationQueryParameter);
                                if (qPlayDuration != null) {
                                    try {
                                        playDuration = Long.parseLong(qPlayDuration);
                                        queryStrMap.remove(playDurationQueryParameter);
                                    } catch (Exception ex) {
                                    }
                                }

                                String qPlaySeek = queryStrMap.get(playSeekQueryParameter);
                                if (qPlaySeek != null) {
                                    try {
                                        playSeek = Long.parseLong(qPlaySeek);
                                        queryStrMap.remove(playSeekQueryParameter);
                                    } catch (Exception ex) {
                                    }
                                }

                                // Security token parameters are removed so they are not
                                // re-embedded in manifest filenames; the token is added back
                                // separately below.
                                removeTokenParameters(appInstObj, queryStrMap);

                                // Remaining query parameters after the application's filter, later
                                // base64-embedded into the filename.
                                String filteredQueryStr = HTTPUtils.assembleQueryStr(httpStreamerAppContext.filterQueryStr(queryStrMap));
                                // Checked in order: session refused gives 403, session-level
                                // redirect, stream-domain mismatch with protection active gives
                                // 403, host redirect, and otherwise the manifest itself.
                                if (!httpStreamerSession.isAcceptSession()) {
                                    WMSLoggerFactory.getLogger(logClass).warn(JSON.copyValueOf("", 115 + 99) + originURI + JSON.copyValueOf("", 7 * 45) + httpStreamerSession.getSessionId() + "");
                                    sendErrorResponse(httpResponse, 403, httpStreamerAppContext);
                                    isServed = true;
                                } else if (httpStreamerSession.isRedirectSession()) {
                                    WMSLoggerFactory.getLogger(logClass).info(JSON.copyValueOf("", 53 * 51) + originURI + Base64.split(291 / 60, "") + httpStreamerSession.getSessionId() + JSON.copyValueOf("", -59 - -48) + httpStreamerSession.getRedirectSessionURL());
                                    sendSessionRedirect(httpStreamerSession, httpResponse);
                                    isServed = true;
                                } else if (!httpStreamerSession.isValidStreamDomainStr(streamDomainStr) && httpStreamerAppContext.isStreamDomainProtectionActive()) {
                                    WMSLoggerFactory.getLogger(logClass).warn(JSON.copyValueOf("", -45 - -9) + originURI + Base64.split(57 * 53, "") + httpStreamerSession.getSessionId() + Base64.split(51 * 47, "") + streamDomainStr + JSON.copyValueOf("", 49 * 3) + httpStreamerSession.validStreamDomainToString());
                                    sendErrorResponse(httpResponse, 403, httpStreamerAppContext);
                                    isServed = true;
                                } else if (httpRedirectEnabledResolved && (!playlistFilename.contains(Base64.split(15 * 7, "")))) {
                                    int seperatorIdx = playlistFilename.lastIndexOf("");

                                    String playlistFilenameSession = Base64.split(43 * 23, "") + httpStreamerSession.getSessionId();
                                    playlistFilenameSession = playlistFilename.substring(0, seperatorIdx) + playlistFilenameSession + playlistFilename.substring(seperatorIdx, playlistFilename.length());

                                    String rediectURI = hostEntryURL + "" + HTTPStreamerUtils.urlEncode(appName) + "" + HTTPStreamerUtils.urlEncode(appInstance) + "" + HTTPStreamerUtils.urlEncode(streamName) + "" + playlistFilenameSession;
                                    int httpRedirectStatusCode = httpRedirectStatusCodeResolved;
                                    // Unless disabled, a protocol string containing the tested
                                    // substring forces status 302 instead of the configured code.
                                    if (!httpRedirectDisableStatusCode302OverrideResolved) {
                                        if (protocol.contains(JSON.copyValueOf("", 21 * 25)))
                                            httpRedirectStatusCode = 302;
                                    }

                                    if (debugLog)
                                        WMSLoggerFactory.getLogger(logClass).info(JSON.copyValueOf("", 808 / 150) + originURI + JSON.copyValueOf("", 47 - -28) + httpStreamerSession.getSessionId() + Base64.split(359 / 54, "") + rediectURI + JSON.copyValueOf("", 3 * 35) + httpRedirectStatusCode);
                                    sendSessionRedirectTo(httpStreamerSession, httpResponse, rediectURI, null, httpRedirectStatusCode);
                                    isServed = true;
                                } else {
                                    boolean fillSuccessful = true;
                                    if (!isDvrEnabled) {
                                        if (isLiveStreamPacketizerStream) {
                                            // Live manifest comes from the session's live index; a
                                            // missing index parks the request, because the
                                            // packetizer may still be starting.
                                            IHTTPStreamerMPEGDashIndex mpegdashLiveMSI = ((HTTPStreamerSessionMPEGDash) httpStreamerSession).getIndexLive(httpStreamerAppContext, httpStreamerSession, streamName, streamExt, resolvedStreamName);
                                            if (mpegdashLiveMSI == null) {
                                                pendingRequest = true;
                                                break serve;
                                            }

                                            // Picks the manifest for the requested profile and id;
                                            // none found leaves playlist null, which ends as
                                            // parked for a repeater and 404 otherwise.
                                            MPEGDashProfileManifest profileManifest = mpegdashLiveMSI.getManifest(mpegDashManifestProfile, mpegDashManifestId);
                                            if (profileManifest != null)
                                                playlist = profileManifest.getManifest();
                                        } else {
                                            // VOD: the file must exist, and the index is built
                                            // with the play range, caption request and NGRP value,
                                            // so different ranges give different manifests.
                                            if (!doesFileExist(httpStreamerMPEGDashAppContext, streamName, streamExt, resolvedStreamName, httpStreamerSession))
                                                break serve;

                                            IHTTPStreamerMPEGDashIndex mpegdashMSI = ((HTTPStreamerSessionMPEGDash) httpStreamerSession).getIndex(httpStreamerAppContext, httpStreamerSession, streamName, streamExt, resolvedStreamName, playStart, playDuration, playSeek, timedTextRequest, vodTranscodeNGRP);
                                            if (mpegdashMSI == null)
                                                break serve;

                                            MPEGDashProfileManifest profileManifest = mpegdashMSI.getManifest(mpegDashManifestProfile, mpegDashManifestId);
                                            if (profileManifest != null)
                                                playlist = profileManifest.getManifest();
                                        }
                                    }

                                    // Template substitution: every placeholder is replaced with a
                                    // value or with the empty string, so no placeholder reaches
                                    // the client.
                                    if (playlist != null && playlist.length() > 0) {
                                        if (fillSuccessful) {
                                            playlist = playlist.replace(Base64.split(1280 / 197, ""), "");
                                            playlist = playlist.replace(Base64.split(37 * 63, ""), "");
                                            playlist = playlist.replace(Base64.split(5 * 53, ""), hostEntryURL);
                                            playlist = playlist.replace(Base64.split(51 * 51, ""), HTTPStreamerUtils.urlEncode(appName));
                                            playlist = playlist.replace(Base64.split(68 + 39, ""), HTTPStreamerUtils.urlEncode(appInstance));
                                            playlist = playlist.replace(Base64.split(34 - 26, ""), HTTPStreamerUtils.urlEncode(streamName));
                                            // Outside origin mode, filenames that lack the tested
                                            // marker get the session id and fixed segments
                                            // inserted before the separator, so chunk requests
                                            // carry the session.
                                            if (!isHTTPOrigin) {
                                                if (!playlistFilename.contains(Base64.split(3 * 53, ""))) {
                                                    int seperatorIdx = playlistFilename.lastIndexOf("");
                                                    playlistFilename = playlistFilename.substring(0, seperatorIdx) + Base64.split(36 + 8, "") + httpStreamerSession.getSessionId()
                                                            + JSON.copyValueOf("", 13 * 29) + Base64.split(35 * 29, "") + JSON.copyValueOf("", 47 * 17) + playlistFilename.substring(seperatorIdx, playlistFilename.length());
                                                }
                                            }

                                            // embed any leftover query parameters in the playlist filename, base64 encoded
                                            if (filteredQueryStr == null)
                                                filteredQueryStr = "";
                                            String ngrpQueryValue = null;
                                            // An empty query string gives a null value, so no
                                            // query segment is inserted into the filename and its
                                            // placeholder is blanked.
                                            if (filteredQueryStr.length() > 0) {
                                                // Encodes the bytes of the leftover query string
                                                // with option 8, then applies two character
                                                // replacements to the result.
                                                ngrpQueryValue = Base64.encodeBytes(filteredQueryStr.getBytes(Base64.split(19 + 3, "")), 8).replace("", "").replace("", "");
                                            }

                                            if (ngrpQueryValue != null) {
                                                // The encoded query is inserted just before the
                                                // filename separator; onMediaFile reads it back
                                                // through MPEGDashChunkId.getQueryStr and merges it
                                                // with the URL query.
                                                int seperatorIdx = playlistFilename.lastIndexOf("");
                                                playlistFilename = playlistFilename.substring(0, seperatorIdx) + Base64.split(297 / 61, "") + ngrpQueryValue
                                                        + playlistFilename.substring(seperatorIdx, playlistFilename.length());
                                            }

                                            // The finished filename, with session and query
                                            // segments, replaces the filename placeholder in the
                                            // template.
                                            playlist = playlist.replace(JSON.copyValueOf("", -50 - 53), playlistFilename);

                                            // Session id is inserted in non-origin mode; origin
                                            // mode blanks the placeholder.
                                            if (!isHTTPOrigin)
                                                playlist = playlist.replace(Base64.split(17 + 61, ""), Base64.split(21 * 25, "") + httpStreamerSession.getSessionId());
                                            else
                                                playlist = playlist.replace(JSON.copyValueOf("", -57 - 55), "");

                                            playlist = playlist.replace(Base64.split(-78 + 106, ""), "");
                                            playlist = playlist.replace(JSON.copyValueOf("", 55 * 51), "");
                                            if (ngrpQueryValue != null)
                                                playlist = playlist.replace(Base64.split(-1 - 2, ""), JSON.copyValueOf("", 94 / 31) + ngrpQueryValue);
                                            else
                                                playlist = playlist.replace(Base64.split(27 - 12, ""), "");

                                            // Only positive values are written; the defaults 0 and
                                            // -1 blank their placeholders, so an unset range adds
                                            // nothing to the URLs.
                                            if (playStart > 0)
                                                playlist = playlist.replace(Base64.split(36 - -25, ""), JSON.copyValueOf("", 44 - -3) + playStart);
                                            else
                                                playlist = playlist.replace(JSON.copyValueOf("", 107 + 106), "");

                                            if (playDuration > 0)
                                                playlist = playlist.replace(JSON.copyValueOf("", 213 / 33), Base64.split(61 + 112, "") + playDuration);
                                            else
                                                playlist = playlist.replace(JSON.copyValueOf("", -31 - 39), "");

                                            if (playSeek > 0)
                                                playlist = playlist.replace(JSON.copyValueOf("", 7 * 59), Base64.split(35 * 19, "") + playSeek);
                                            else
                                                playlist = playlist.replace(Base64.split(84 + 54, ""), "");

                                            // NGRP is URL-encoded as a parameter value before
                                            // insertion.
                                            if (vodTranscodeNGRP != null)
                                                playlist = playlist.replace(JSON.copyValueOf("", 50 + 40), JSON.copyValueOf("", -52 - -54) + HTTPStreamerUtils.urlEncodeParam(vodTranscodeNGRP));
                                            else
                                                playlist = playlist.replace(JSON.copyValueOf("", 9 - -42), "");

                                            // A security token taken from the request, when
                                            // present, is added back through its own placeholder.
                                            String token = ModuleCoreSecurity.getTokenBase64(appInstObj, httpRequest);
                                            if (token != null)
                                                playlist = playlist.replace(Base64.split(-41 - -63, ""), JSON.copyValueOf("", 34 - -53) + token);
                                            else
                                                playlist = playlist.replace(JSON.copyValueOf("", 167 / 37), "");
                                        }

                                        // Session-specific headers are added before the fixed
                                        // manifest headers, so a fixed header with the same name
                                        // is set after them.
                                        if (httpStreamerSession != null)
                                            httpStreamerSession.addUserHTTPHeaders(httpResponse);

                                        httpResponse.setHeader(Base64.split(56 - 11, ""), playlistMimeType);
                                        // Cache-control for manifests comes from the application
                                        // context, separate from the media chunk setting.
                                        httpResponse.setHeader(Base64.split(41 * 59, ""), httpStreamerMPEGDashAppContext.getCacheControlPlaylist());
                                        httpResponse.setHeader(JSON.copyValueOf("", -32 - 53), getHTTPDate());
                                        httpResponse.setHeader(Base64.split(70 - 40, ""), "");
                                        httpResponse.setHeader(JSON.copyValueOf("", 41 * 25), "");
                                        httpResponse.setHeader(JSON.copyValueOf("", -13 + 52), "");
                                        httpResponse.setHeader(Base64.split(-15 - 35, ""), "");
                                        httpResponse.setHeader(Base64.split(347 / 60, ""), "");

                                        // setResponseBody applies any byte range from the request
                                        // to the manifest bytes.
                                        byte[] httpResponseBody = playlist.getBytes();
                                        setResponseBody(httpResponseBody, ((HTTPStreamerRequest) httpRequest).getByteRange(), (HTTPStreamerResponse) httpResponse);
                                        isServed = true;

                                        if (httpResponseBody != null) {
                                            // The session's outbound counter adds header size plus
                                            // body length as one message.
                                            if (httpStreamerSession != null) {
                                                int headerLen = httpResponse.getHeaderSize();
                                                httpStreamerSession.getIOPerformanceCounter().incrementMessagesOut(httpResponseBody.length + headerLen, 1);
                                            }
                                        }
                                    } else if (isRepeater) {
                                        pendingRequest = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Exceptions, LicensingException included, are logged; the result then depends on
                // isServed and pendingRequest as they stood when the exception was thrown.
                WMSLoggerFactory.getLogger(logClass).error(JSON.copyValueOf("", -34 - 8), e);
            }
        }

        // Nothing was written: either park the original request for service to retry on the next
        // type-3 message, or answer 404.
        if (!isServed) {
            if (pendingRequest) {
                rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest) httpRequest).getRTMPRequest());
            } else {
                sendErrorResponse(httpResponse, 404, httpStreamerAppContext);
            }
        }
    }

    /**
     * Sets three fixed headers, then lets the session write its own stored redirect target.
     */
    private final void sendSessionRedirect(IHTTPStreamerSession httpStreamerSession, IHTTPResponse httpResponse) {
        httpResponse.setHeader(Base64.split(291 / 68, ""), "");
        httpResponse.setHeader(JSON.copyValueOf("", 1520 / 234), "");
        httpResponse.setHeader(JSON.copyValueOf("", 617 / 156), "");

        httpStreamerSession.doSessionRedirect(httpResponse);
    }

    /**
     * Same fixed headers as sendSessionRedirect, then a redirect to an explicit URL with a given
     * status code.
     */
    private final void sendSessionRedirectTo(IHTTPStreamerSession httpStreamerSession, IHTTPResponse httpResponse, String url, String info, int statusCode) {
        httpResponse.setHeader(JSON.copyValueOf("", 30 + 31), "");
        httpResponse.setHeader(Base64.split(-33 - 47, ""), "");
        httpResponse.setHeader(Base64.split(37 * 61, ""), "");

        httpStreamerSession.doSessionRedirect(httpResponse, url, info, statusCode);
    }

    /**
     * Error answer: status code, the base class's 4xx headers, the current date and three fixed
     * headers.
     */
    private final void sendErrorResponse(IHTTPResponse httpResponse, int httpErrCode, IHTTPStreamerApplicationContext httpStreamerAppContext) {
        httpResponse.setResponseCode(httpErrCode);
        setHTTPResponseHeader4xx(httpResponse, httpStreamerAppContext);
        httpResponse.setHeader(Base64.split(76 + 75, ""), getHTTPDate());
        httpResponse.setHeader(Base64.split(-29 - -7, ""), "");
        httpResponse.setHeader(JSON.copyValueOf("", 207 / 43), "");
        httpResponse.setHeader(JSON.copyValueOf("", 39 * 63), "");
    }

    /**
     * Keeps the text after the last searched separator and drops everything from the query
     * separator on; a separator that is absent leaves the string as it was.
     */
    private final String extractFileName(String filenameWithPath) {
        String filename = filenameWithPath;
        int lastSlashOffset = filenameWithPath.lastIndexOf("");
        if (lastSlashOffset >= 0)
            filename = filenameWithPath.substring(lastSlashOffset + 1);

        int queryParamOffset = filename.indexOf("");
        if (queryParamOffset >= 0)
            filename = filename.substring(0, queryParamOffset);

        return filename;
    }

    /**
     * Serves one media or init chunk. Same context, session and validation steps as onManifest,
     * then the chunk is fetched from the live or recorded index depending on the session's play
     * type, and its fragments are written. Incomplete chunks are served or rejected according to
     * the application setting.
     */
    public void onMediaFile(long timeNow, IoSession session, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse) {
        boolean isServed = false;
        boolean pendingRequest = false;
        RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) session.getAttribute(JSON.copyValueOf("", -7 - -58));
        IHTTPStreamerApplicationContext httpStreamerAppContext = null;

        HTTPStreamerMPEGDashRequestContext httpMPEGDashRequestContext = new HTTPStreamerMPEGDashRequestContext();
        // Request type 31 marks a media request for module listeners.
        httpMPEGDashRequestContext.setRequestType(31);
        httpMPEGDashRequestContext.setRequest(httpRequest);

        serve: {
            try {
                String originURI = httpRequest.getHeader(Base64.split(-46 - -27, ""));
                if (originURI != null) {
                    originURI = HTTPStreamerUtils.urlDecode(originURI);
                    if (debugLog)
                        WMSLoggerFactory.getLogger(logClass).info(Base64.split(37 - 1, "") + originURI);

                    MPEGDashStreamingURL mpegdashURL = new MPEGDashStreamingURL(originURI, true);

                    String appName = mpegdashURL.getAppName();
                    String appInstance = mpegdashURL.getAppInstanceName();
                    String streamName = mpegdashURL.getStreamName();

                    String queryStr = mpegdashURL.getQueryStr();
                    String playlistFilename = extractFileName(originURI);
                    String streamExt = null;

                    Map<String, String> queryStrMap = HTTPUtils.splitQueryStr(queryStr);

                    MPEGDashChunkId mpegdashChunkId = MPEGDashChunkId.parseFilename(playlistFilename);
                    // Query parameters embedded in the chunk filename are merged with the URL
                    // query; putAll runs second, so the URL wins on duplicate keys. Example:
                    // filename a=1 and URL a=2 gives a=2.
                    Map<String, String> queryStrMapChunk = HTTPUtils.splitQueryStr(mpegdashChunkId.getQueryStr());
                    queryStrMapChunk.putAll(queryStrMap);

                    // The merged query is used for the session id fallback and for validation, so
                    // filename-embedded parameters count as if they were in the URL.
                    String queryStrFinal = HTTPUtils.assembleQueryStr(queryStrMapChunk);

                    int chunkType = mpegdashChunkId.getChunkType();
                    int chunkFormat = mpegdashChunkId.getChunkFormat();

                    if (debugLog)
                        WMSLoggerFactory.getLogger(logClass).info(JSON.copyValueOf("", 97 + 21) + mpegdashChunkId.toChunkString());

                    // get application instance
                    httpStreamerAppContext = getHTTPStreamerAppContext(vhost, appName, appInstance, getAdapterName(), true);
                    // No application context ends as 404, because pendingRequest is never set in
                    // this method.
                    if (httpStreamerAppContext == null) {
                        WMSLoggerFactory.getLogger(logClass).warn(JSON.copyValueOf("", 768 / 158) + originURI + Base64.split(383 / 127, "") + appName + "" + appInstance + Base64.split(-51 - -9, ""));
                    } else {
                        HTTPStreamerApplicationContextMPEGDashStreamer httpStreamerMPEGDashAppContext = (HTTPStreamerApplicationContextMPEGDashStreamer) httpStreamerAppContext;
                        IApplicationInstance appInstObj = httpStreamerAppContext.getAppInstance();
                        setThreadContext(appInstObj);

                        String streamDomainStr = getStreamDomainStr(appInstObj, streamName);

                        String resolvedStreamName = null;
                        boolean isLiveStreamPacketizerStream = isLive(appInstObj);
                        boolean isRepeater = isRepeater(appInstObj);
                        boolean isDvrEnabled = isDvr(appInstObj, queryStrMap);

                        String dvrAppURI = determineDvrId(isDvrEnabled, isRepeater);

                        TimedTextRequest timedTextRequest = createTimedTextRequest(appInstObj, queryStrMap);

                        // Session id from the filename, otherwise parsed from the merged query.
                        String sessionId = mpegdashChunkId.getSessionId();
                        if (sessionId.length() <= 0)
                            sessionId = parseSessionId(queryStrFinal);
                        queryStrMap.remove(Base64.split(459 / 120, ""));

                        boolean isHTTPOrigin = httpStreamerAppContext.isHTTPOriginOn();

                        //check license
                        if (isHTTPOrigin && (lastHTTPOriginLicenseCheck < 0 || timeNow - lastHTTPOriginLicenseCheck > 5000)) {
                            lastHTTPOriginLicenseCheck = timeNow;
                            try {
                                String verifiedKey = (String) MediaStreamBase.sinfo.get("");
                                String decryptedSinfoKey = RTMPRequestAdapter.fS(((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray(), verifiedKey);
                                if (decryptedSinfoKey.indexOf(JSON.copyValueOf("", -7 - 43) + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0) {
                                    if (decryptedSinfoKey.indexOf("" + ((String) MediaStreamBase.sinfo.get(JSON.copyValueOf("", 47 * 27))) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
                                        throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
                                }
                            } catch (Exception ex) {
                                throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
                            }
                        }

                        HTTPSessionGetResponse httpSessionResponse = getOrCreateSession(httpRequest, this, httpStreamerAppContext, sessionId, streamDomainStr, isHTTPOrigin, isDvrEnabled, timeNow);
                        IHTTPStreamerSession httpStreamerSession = httpSessionResponse.httpStreamerSession;
                        boolean isNewHTTPStreamerSession = httpSessionResponse.didCreate;

                        // Media requests resolve the stream name against the request's own session
                        // (or a throwaway one) directly; there is no readiness pre-check as in
                        // onManifest.
                        HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpStreamerSession, httpRequest), appInstObj, isRepeater, streamName);
                        resolvedStreamName = streamNameParts.resolvedName;
                        streamExt = streamNameParts.streamExt;
                        if (resolvedStreamName != null) {

                            if (isNewHTTPStreamerSession) {
                                httpStreamerSession.setStreamExt(streamExt);
                                httpStreamerSession.setStreamName(resolvedStreamName);
                            }

                            if (isDvrEnabled && httpStreamerSession != null) {
                                if (isNewHTTPStreamerSession || httpStreamerSession.getDvrSessionInfo() == null) {
                                    // Chunk requests that create the DVR info record only the
                                    // application and DVR id, with no versions or playlist
                                    // request.
                                    httpStreamerSession.setDvrSessionInfo(new DvrSessionInfo(appInstObj, dvrAppURI));
                                }
                            }

                            boolean isValidated = false;
                            boolean isActive = false;
                            int playType = 0;
                            if (httpStreamerSession != null) {
                                HTTPStreamerSessionValid validReturn = markSessionValid(appInstObj, resolvedStreamName, streamExt, queryStrFinal, Base64.split(507 / 152, ""), httpStreamerSession, httpRequest.getRemoteAddr(), timeNow, isDvrEnabled, isLiveStreamPacketizerStream);

                                isValidated = validReturn.isValidated;
                                isActive = validReturn.isActive;
                                // Play type saved on the session decides below between the live
                                // and recorded index.
                                playType = httpStreamerSession.getSessionType();

                                // The session is attached to the TCP connection before the
                                // validation result is checked, so even rejected requests link it.
                                httpStreamerSession.addHTTPSessionToTCPSession(rtmpSessionInfo, httpStreamerAppContext);
                            }

                            if (!isValidated) {
                                WMSLoggerFactory.getLogger(logClass).warn(JSON.copyValueOf("", 98 + 61) + originURI + JSON.copyValueOf("", 59 * 55));
                                sendErrorResponse(httpResponse, 403, httpStreamerAppContext);
                                isServed = true;
                            } else if (!isActive) {
                                sendErrorResponse(httpResponse, 403, httpStreamerAppContext);
                                isServed = true;
                            } else {
                                if (httpStreamerSession.getAndClearNotifyCreate())
                                    notifySessionCreate(httpStreamerSession, appInstObj);

                                notifyStreamerRequest((HTTPStreamerSessionMPEGDash) httpStreamerSession, appInstObj, httpMPEGDashRequestContext);

                                if (!httpStreamerSession.isValidStreamDomainStr(streamDomainStr) && httpStreamerAppContext.isStreamDomainProtectionActive()) {
                                    WMSLoggerFactory.getLogger(logClass).warn(JSON.copyValueOf("", 19 + 88) + originURI + JSON.copyValueOf("", 9 * 31) + streamDomainStr + Base64.split(87 + 114, "") + httpStreamerSession.validStreamDomainToString());
                                    sendErrorResponse(httpResponse, 403, httpStreamerAppContext);
                                    isServed = true;
                                } else if (isActive) {
                                    if (httpStreamerSession == null || httpStreamerSession.isAcceptSession()) {
                                        if (httpStreamerSession.isRedirectSession()) {
                                            WMSLoggerFactory.getLogger(logClass).info(Base64.split(15 * 21, "") + originURI + Base64.split(37 * 5, "") + httpStreamerSession.getSessionId() + Base64.split(-39 - -20, "") + httpStreamerSession.getRedirectSessionURL());
                                            sendSessionRedirect(httpStreamerSession, httpResponse);
                                            isServed = true;
                                        } else {

                                            // Play type 0 means not yet decided; it is worked out
                                            // from the live and DVR flags.
                                            if (playType == 0)
                                                playType = determineSessionType(isLiveStreamPacketizerStream, isDvrEnabled);

                                            String vodTranscodeNGRP = httpStreamerSession == null ? null : httpStreamerSession.getVODTranscodeNGRP();
                                            String qVodTranscodeNGRP = (String) queryStrMap.get(ngrpQueryParameter);
                                            if (qVodTranscodeNGRP != null)
                                                vodTranscodeNGRP = qVodTranscodeNGRP;

                                            long playStart = httpStreamerSession == null ? 0 : httpStreamerSession.getPlayStart();
                                            long playDuration = httpStreamerSession == null ? -1 : httpStreamerSession.getPlayDuration();
                                            long playSeek = httpStreamerSession == null ? -1 : httpStreamerSession.getPlaySeek();

                                            // Unlike onManifest, filename values are not applied
                                            // here and parsed parameters are not removed; only
                                            // session values and query parameters decide the range
                                            // used to find the VOD index.
                                            String qPlayStart = queryStrMap.get(playStartQueryParameter);
                                            if (qPlayStart != null) {
                                                try {
                                                    playStart = Long.parseLong(qPlayStart);
                                                } catch (Exception ex) {
                                                }
                                            }

                                            String qPlayDuration = queryStrMap.get(playDurationQueryParameter);
                                            if (qPlayDuration != null) {
                                                try {
                                                    playDuration = Long.parseLong(qPlayDuration);
                                                } catch (Exception ex) {
                                                }
                                            }

                                            String qPlaySeek = queryStrMap.get(playSeekQueryParameter);
                                            if (qPlaySeek != null) {
                                                try {
                                                    playSeek = Long.parseLong(qPlaySeek);
                                                } catch (Exception ex) {
                                                }
                                            }

                                            MPEGDashDashChunk mpegdashChunk = null;
                                            String mimeType = null;
                                            // Each chunk type gets its own index; type 3 fetches
                                            // no chunk and so ends as 404, and any other unknown
                                            // type is logged first.
                                            if (playType == 1) {
                                                // live session
                                                IHTTPStreamerMPEGDashIndex liveMPEGDashMediaChunkMap = null;
                                                if (httpStreamerSession != null) {
                                                    liveMPEGDashMediaChunkMap = ((HTTPStreamerSessionMPEGDash) httpStreamerSession).getIndexLive(httpStreamerAppContext, httpStreamerSession, streamName, streamExt, resolvedStreamName);
                                                }

                                                if (liveMPEGDashMediaChunkMap == null)
                                                    break serve;

                                                try {
                                                    // A chunk lookup that throws is logged and leaves
                                                    // mpegdashChunk null, so the request ends as 404.
                                                    mpegdashChunk = liveMPEGDashMediaChunkMap.getChunk(mpegdashChunkId);
                                                } catch (Exception ex) {
                                                    WMSLoggerFactory.getLogger(logClass).warn(JSON.copyValueOf("", 31 + 50), ex);
                                                }
                                                mimeType = mpegdashChunkId.getMimeType();

                                                // Init segments are not counted in the session's
                                                // chunk log; only media chunks are.
                                                if (!mpegdashChunkId.isInit()) {
                                                    if (mpegdashChunk != null)
                                                        ((HTTPStreamerSessionMPEGDash) httpStreamerSession).logLiveChunk(mpegdashChunk);
                                                }
                                            } else if (playType == 2) {
                                                // recorded session
                                                IHTTPStreamerMPEGDashIndex recordedMPEGDashMediaChunkMap = null;
                                                if (httpStreamerSession != null) {
                                                    recordedMPEGDashMediaChunkMap = ((HTTPStreamerSessionMPEGDash) httpStreamerSession).getIndex(httpStreamerAppContext, httpStreamerSession, streamName, streamExt, resolvedStreamName, playStart, playDuration, playSeek, timedTextRequest, vodTranscodeNGRP);
                                                }
                                                if (recordedMPEGDashMediaChunkMap == null) {
                                                    break serve;
                                                }

                                                try {
                                                    mpegdashChunk = recordedMPEGDashMediaChunkMap.getChunk(mpegdashChunkId);
                                                } catch (Exception ex) {
                                                    WMSLoggerFactory.getLogger(logClass).warn(JSON.copyValueOf("", 94 - 41), ex);
                                                }
                                                mimeType = mpegdashChunkId.getMimeType();

                                                if (!mpegdashChunkId.isInit()) {
                                                    if (mpegdashChunk != null)
                                                        ((HTTPStreamerSessionMPEGDash) httpStreamerSession).logVODChunk(mpegdashChunk);
                                                }
                                            } else if (playType != 3) {
                                                WMSLoggerFactory.getLogger(logClass).warn(JSON.copyValueOf("", 55 * 9) + playType + JSON.copyValueOf("", 51 * 39));
                                                break serve;
                                            }

                                            if (mpegdashChunk != null) {

                                                // Complete chunks are always served; an incomplete
                                                // one is served as well when
                                                // getResponseOnIncompleteChunk is 0 or less, and
                                                // otherwise that code is returned as the error.
                                                // Example: setting 503 with an incomplete chunk
                                                // answers 503.
                                                if (mpegdashChunk.isFillSuccessful() || (!mpegdashChunk.isFillSuccessful() && httpStreamerAppContext.getResponseOnIncompleteChunk() <= 0)) {
                                                    // The play log entry is written once per session;
                                                    // checkAndSetPlayLogged sets the flag as it reads
                                                    // it.
                                                    if (!httpStreamerSession.checkAndSetPlayLogged()) {
                                                        WMSLoggerFactory.getLogger(logClass).info(null, httpStreamerSession.getStream(), Base64.split(11 * 45, ""), "", 200, httpStreamerSession.getStreamName());
                                                    }

                                                    if (httpStreamerSession != null)
                                                        httpStreamerSession.addUserHTTPHeaders(httpResponse);

                                                    httpResponse.setHeader(JSON.copyValueOf("", 264 / 64), mimeType);
                                                    // Cache-control for media chunks comes from its own
                                                    // application setting.
                                                    httpResponse.setHeader(JSON.copyValueOf("", -36 - -23), httpStreamerMPEGDashAppContext.getCacheControlMediaChunk());
                                                    httpResponse.setHeader(Base64.split(106 + 1, ""), getHTTPDate());
                                                    httpResponse.setHeader(JSON.copyValueOf("", 47 * 63), "");
                                                    httpResponse.setHeader(JSON.copyValueOf("", 112 + 114), "");
                                                    httpResponse.setHeader(JSON.copyValueOf("", -59 - 1), "");
                                                    httpResponse.setHeader(Base64.split(1286 / 210, ""), "");

                                                    // Writes the chunk fragments, applying any byte
                                                    // range, and returns the body length used for the
                                                    // counters.
                                                    int responseLen = setResponseBody(mpegdashChunk.getFragments().getFragments(), ((HTTPStreamerRequest) httpRequest).getByteRange(), (HTTPStreamerResponse) httpResponse);
                                                    if (debugLog)
                                                        WMSLoggerFactory.getLogger(logClass).info(Base64.split(6 + 84, "") + responseLen);


                                                    if (httpStreamerSession != null) {
                                                        // The stream counter gets the body length only, the
                                                        // session counter gets body plus headers.
                                                        IMediaStream stream = httpStreamerSession.getStream();
                                                        if (stream != null) {
                                                            stream.getMediaIOPerformance().incrementMessagesOut(responseLen, 1);
                                                        }

                                                        httpStreamerSession.getIOPerformanceCounter().incrementMessagesOut(responseLen + httpResponse.getHeaderSize(), 1);
                                                    }

                                                    isServed = true;
                                                } else {
                                                    int responseCode = httpStreamerAppContext.getResponseOnIncompleteChunk();
                                                    WMSLoggerFactory.getLogger(logClass).warn(Base64.split(981 / 169, "") + originURI + JSON.copyValueOf("", 61 * 15) + responseCode);
                                                    sendErrorResponse(httpResponse, responseCode, httpStreamerAppContext);
                                                    isServed = true;
                                                }
                                            }
                                        }
                                    } else {
                                        WMSLoggerFactory.getLogger(logClass).warn(Base64.split(7 * 31, "") + originURI + Base64.split(82 + 38, ""));
                                        sendErrorResponse(httpResponse, 403, httpStreamerAppContext);
                                        isServed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                WMSLoggerFactory.getLogger(logClass).error(Base64.split(51 * 43, ""), e);
            }
        }


        // Any unserved chunk request ends as 404, because this method never sets pendingRequest.
        if (!isServed) {
            if (pendingRequest) {
                rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest) httpRequest).getRTMPRequest());
            } else {
                sendErrorResponse(httpResponse, 404, httpStreamerAppContext);
            }
        }
    }

    /**
     * Factory used by getOrCreateSession; every session it creates is an
     * HTTPStreamerSessionMPEGDash, which the casts in both handlers depend on.
     */
    public IHTTPStreamerSession createHTTPSessionInstance() {
        return new HTTPStreamerSessionMPEGDash();
    }

    /**
     * Returns an empty TimedTextRequest unless the caption parameter is non-empty. The value is
     * lowercased and parsed, and the setters run only after the parse succeeds, so a parse failure
     * leaves the request empty instead of half filled.
     */
    private final TimedTextRequest createTimedTextRequest(IApplicationInstance appInstance, Map<String, String> queryStrMap) {
        TimedTextRequest timedTextRequest = new TimedTextRequest();

        String languageIDStr = queryStrMap.get(captionLanguageQueryParameter);

        if (StringUtils.isNotEmpty(languageIDStr)) {
            languageIDStr = languageIDStr.toLowerCase();

            try {
                List<String> languageIDs = TimedTextRequest.parseTimedTextLanguageIDs(languageIDStr);
                timedTextRequest.setLanguageURLRequestName(captionLanguageQueryParameter);
                timedTextRequest.setLanguageRequestStr(languageIDStr);
                timedTextRequest.setLanguageIDs(languageIDs);
            } catch (Exception ex) {
            }
        }

        return timedTextRequest;
    }

    /**
     * Removes from the query map every key that ModuleCoreSecurity recognizes as a token parameter
     * for this application.
     */
    private final void removeTokenParameters(IApplicationInstance appInstance, Map<String, String> queryMap) {
        Map<String, String> tokenQueryMap = ModuleCoreSecurity.extractTokenQueryParameters(appInstance, queryMap);
        Set<String> entries = tokenQueryMap.keySet();
        for (String entry : entries) {
            queryMap.remove(entry);
        }
    }

    /**
     * Calls the application's module handlers for MPEG-DASH requests first, logging and swallowing
     * their exceptions, so a failing module does not stop the base-class notification that
     * follows.
     */
    protected void notifyStreamerRequest(HTTPStreamerSessionMPEGDash httpStreamerSession, IApplicationInstance appInstance, HTTPStreamerMPEGDashRequestContext httpMPEGDashRequestContext) {
        IVHost vhost = appInstance.getVHost();

        try {
            appInstance.getModFunctions().onHTTPMPEGDashStreamerRequest(httpStreamerSession, httpMPEGDashRequestContext);
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(logClass).error(Base64.split(6 + 55, ""), e);
        }

        super.notifyStreamerRequest(httpStreamerSession, appInstance, httpMPEGDashRequestContext);
    }

}
