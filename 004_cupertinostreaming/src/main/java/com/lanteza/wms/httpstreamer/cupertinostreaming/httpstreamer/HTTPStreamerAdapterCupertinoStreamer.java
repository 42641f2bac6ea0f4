/*
 * service turns keep alive messages into session touches and passes every other valid request to
 * onRequest. onRequest resolves the application, session and stream, runs the periodic license
 * check, validates the session, notifies modules, then hands off to respond. respond takes the VOD
 * index or the live packetizer and writes a chunk, a chunk list, or a master playlist built by
 * getMasterPlaylist. A received flag in onRequest links these steps: any request not answered,
 * including one that threw, ends as a 404.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamingCupertinoBlock;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.HTTPSessionGetResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionValid;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerStreamNameParts;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionFactory;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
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
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.vhost.IVHost;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.mina.common.IoSession;

/**
 * The HLS streamer adapter: answers an HLS player's requests for the master playlist, the chunk list and the media
 * chunks of a VOD file (through its index) or of a live stream (through its packetizer). It also holds the HLS
 * streamer's settings that other parts read, and the parts of an HLS request that its playlists depend on.
 */
public class HTTPStreamerAdapterCupertinoStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory
{
	/**
	 * The class that every log message in the adapter is filed under.
	 */
	private static final Class<HTTPStreamerAdapterCupertinoStreamer> CLASS = HTTPStreamerAdapterCupertinoStreamer.class;

	// the request types that the modules see (HTTPStreamerCupertinoRequestContext)
	public static final int REQUEST_PLAYLIST = 1;
	public static final int REQUEST_CHUNKLIST = 2;
	public static final int REQUEST_CHUNK = 3;

	/**
	 * The rendition, language and title that a request asks for
	 */
	public static class RequestInfo
	{
		/**
		 * Starts as a fresh rendition, so readers get a non-null value unless it is reassigned.
		 */
		public CupertinoStreamingRendition rendition = new CupertinoStreamingRendition();
		public String languageStr = null;
		public String titleStr = null;
	}

	/**
	 * The target duration in milliseconds of the chunks of the application's VOD streams
	 */
	public static int getChunkDurationTarget(IApplicationInstance appInstance)
	{
		WMSProperties props = appInstance.getHTTPStreamerProperties();
		// First reads one property, defaulting to the packetizer's CHUNKDURATIONTARGET.
		int chunkDurationTarget = props.getPropertyInt(JSON.copyValueOf("", 31*37), LiveStreamPacketizerCupertino.CHUNKDURATIONTARGET);
		// A second property then defaults to the first result, so it wins when both are set; with
		// neither set the packetizer default comes back.
		chunkDurationTarget = props.getPropertyInt(Base64.split(564/98, ""), chunkDurationTarget);
		return chunkDurationTarget;
	}

	@Override
	public void init()
	{
		super.init();
		// Done after the base init, with the same protocol number that each new
		// HTTPStreamerSessionCupertino sets on itself.
		setSessionProtocol(1);
	}

	@Override
	public IHTTPStreamerSession createHTTPSessionInstance()
	{
		// onRequest and respond cast sessions to HTTPStreamerSessionCupertino, which relies on
		// this factory creating every session.
		return new HTTPStreamerSessionCupertino();
	}

	@Override
	public void service(IoSession session, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage)
	{
		// One timestamp serves the whole request: session touches, the license check interval,
		// session lookup and validation.
		long currentTimeMS = System.currentTimeMillis();
		// Can be null; both the keep alive branch and onRequest check it before use.
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.split(48 + 67, ""));

		// a keep alive request: the HTTP sessions of the connection stay alive
		if (requestMessage.getType() == 3)
		{
			if (rtmpSessionInfo != null)
			{
				// The raw Set cast lets the connection's session set be read as HLS sessions
				// without a typed accessor.
				Set<IHTTPStreamerSession> httpSessions = (Set<IHTTPStreamerSession>)(Set)rtmpSessionInfo.getHTTPSession();
				for (IHTTPStreamerSession httpSession : httpSessions)
					httpSession.touch(currentTimeMS);
			}
			// A keep alive only touches sessions; no response code or body is set here.
			return;
		}

		HTTPStreamerRequest httpRequest = new HTTPStreamerRequest(requestMessage);
		HTTPStreamerResponse httpResponse = new HTTPStreamerResponse(responseMessage);
		// Only requests that checkValidRequest accepts reach onRequest.
		if (checkValidRequest(httpRequest, httpResponse))
			onRequest(currentTimeMS, rtmpSessionInfo, requestMessage.getVHost(), httpRequest, httpResponse);
	}

	/**
	 * Finds the application, the session and the stream of a request and answers it; 404 where the stream or the chunk
	 * isn't there, 403 where the session is refused
	 */
	public void onRequest(long currentTimeMS, RtmpSessionInfo rtmpSessionInfo, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
	{
		// Set true only once a response has been written; still false at the end, whether the
		// request fell through or threw, means 404.
		boolean received = false;
		HTTPStreamerApplicationContextCupertinoStreamer appContext = null;

		try
		{
			// The request URL comes from a request header; without it nothing is resolved and the
			// request answers 404.
			String streamingURL = httpRequest.getHeader(Base64.split(1363 / 232, ""));
			if (streamingURL != null)
			{
				// The URL is decoded before it is parsed into app, instance, stream and file
				// names.
				CupertinoStreamingURL url = new CupertinoStreamingURL(HTTPStreamerUtils.urlDecode(streamingURL), true);
				String fileName = url.getFileName();

				appContext = (HTTPStreamerApplicationContextCupertinoStreamer)getHTTPStreamerAppContext(vhost, url.getAppName(), url.getAppInstanceName(), getAdapterName(), true);
				if (appContext != null && fileName != null)
				{
					IApplicationInstance appInstance = appContext.getAppInstance();
					// Set before any later step uses the application instance.
					setThreadContext(appInstance);

					String streamName = url.getStreamName();
					String streamDomainStr = getStreamDomainStr(appInstance, streamName);
					boolean isLive = isLive(appInstance);

					boolean isHTTPOriginOn = appContext.isHTTPOriginOn();
					// Runs at most once every 5000 ms while HTTP origin is on; a negative value
					// means no check yet. For example, after a check at 10000 the next one runs on
					// the first request after 15000.
					if (isHTTPOriginOn && (lastHTTPOriginLicenseCheck < 0 || (currentTimeMS - lastHTTPOriginLicenseCheck > 5000L)))
					{
						// Stored before checking, so a failing check also waits out the 5000 ms
						// before running again.
						lastHTTPOriginLicenseCheck = currentTimeMS;
						try
						{
							String cookienkey = (String) MediaStreamBase.sinfo.get("");
							String client = RTMPRequestAdapter.fS(((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray(), cookienkey);
							// The license passes if the derived client string contains either of
							// two expected values; neither present throws.
							if (client.indexOf(Base64.split(27 * 39, "") + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
							{
								if (client.indexOf("" + (String) MediaStreamBase.sinfo.get(JSON.copyValueOf("", 53 - 51)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
									throw (new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0))));
							}
						}
						catch (Exception errorCallingClass)
						{
							// Any error while checking, including the throw above, becomes a
							// LicensingException.
							throw (new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0))));
						}
					}

					// Looks up the session by the session id in the URL, or creates one.
					HTTPSessionGetResponse sessionResponse = getOrCreateSession(httpRequest, this, appContext, url.getWowzaSessionId(), streamDomainStr, isHTTPOriginOn, false, currentTimeMS);
					IHTTPStreamerSession sess = sessionResponse.httpStreamerSession;
					HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(sess, appInstance, isLive, streamName);

					// An unresolved stream name or a missing session falls through to 404.
					if (sess != null && streamNameParts.resolvedName != null)
					{
						// Stream extension and name are set only on a newly created session; later
						// requests don't change them.
						if (sessionResponse.didCreate)
						{
							sess.setStreamExt(streamNameParts.streamExt);
							sess.setStreamName(streamNameParts.resolvedName);
						}
						if (rtmpSessionInfo != null)
							sess.addHTTPSessionToTCPSession(rtmpSessionInfo, appContext);

						HTTPStreamerSessionValid sessionValid = markSessionValid(appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, url.getQueryStr(), getAdapterName(), sess, httpRequest.getRemoteAddr(), currentTimeMS, false, isLive);

						// A file name that maps to a chunk index of 0 or more is a chunk request.
						// Otherwise the URL decides between chunk list and master playlist. For
						// example, a name mapping to index 3 gives REQUEST_CHUNK, and a name
						// mapping to -1 on a non-chunk-list URL gives REQUEST_PLAYLIST.
						int requestType = LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(fileName) >= 0 ? REQUEST_CHUNK : (url.isChunkList() ? REQUEST_CHUNKLIST : REQUEST_PLAYLIST);
						HTTPStreamerCupertinoRequestContext requestContext = new HTTPStreamerCupertinoRequestContext(httpRequest, requestType, appContext.isRelativePlaylistItems(), appContext.isRelativePlaylistPlaylists());

						// An invalid or inactive session gets 403 before any module is notified.
						if (!sessionValid.isValidated || !sessionValid.isActive)
						{
							httpResponse.setResponseCode(403);
							setHTTPResponseHeader4xx(httpResponse, appContext);
							received = true;
						}
						else
						{
							// The flag is cleared by the call, so the create notification is sent
							// once per session.
							if (sess.getAndClearNotifyCreate())
								notifySessionCreate(sess, appInstance);
							notifyStreamerRequest((HTTPStreamerSessionCupertino)sess, appInstance, requestContext);

							// A refused session gets 403, as does a stream domain mismatch, but
							// the mismatch counts only while domain protection is active.
							if (!sess.isAcceptSession() || (!sess.isValidStreamDomainStr(streamDomainStr) && appContext.isStreamDomainProtectionActive()))
							{
								httpResponse.setResponseCode(403);
								setHTTPResponseHeader4xx(httpResponse, appContext);
								received = true;
							}
							else if (sess.isRedirectSession())
							{
								sess.doSessionRedirect(httpResponse);
								received = true;
							}
							else
							{
								IHTTPStreamerCupertinoIndex index = null;
								LiveStreamPacketizerCupertino packetizer = null;
								if (isLive)
								{
									// A packetizer of another type leaves packetizer null, so
									// respond returns false and the request answers 404.
									ILiveStreamPacketizer sp = appInstance.getStreams().getLiveStreamPacketizer(streamNameParts.resolvedName, super.liveStreamPacketizer, false);
									if (sp instanceof LiveStreamPacketizerCupertino)
										packetizer = (LiveStreamPacketizerCupertino)sp;
								}
								else if (doesFileExist(appContext, streamName, streamNameParts.streamExt, streamNameParts.resolvedName, sess))
									index = ((HTTPStreamerSessionCupertino)sess).getIndex(appContext, streamNameParts.streamExt, streamNameParts.resolvedName);

								// The rendition comes from the audio only, video only and key
								// frame only flags in the URL.
								CupertinoStreamingRendition rendition = new CupertinoStreamingRendition(url.isAudioOnly(), url.isVideoOnly(), url.isKeyFrameOnly());
								received = respond(appContext, sess, index, packetizer, requestType, fileName, rendition, httpRequest, httpResponse);
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			// The error is logged and received keeps its value, so a request that threw before
			// responding answers 404.
			WMSLoggerFactory.getLogger(CLASS).error("onRequest", e);
		}

		if (!received)
		{
			httpResponse.setResponseCode(404);
			setHTTPResponseHeader4xx(httpResponse, appContext);
		}
	}

	/**
	 * Writes the master playlist, the chunk list or the chunk that a validated session asks for, from the VOD index or
	 * else the live packetizer; false where there is neither or the chunk isn't there
	 */
	protected boolean respond(HTTPStreamerApplicationContextCupertinoStreamer appContext, IHTTPStreamerSession sess, IHTTPStreamerCupertinoIndex index, LiveStreamPacketizerCupertino packetizer, int requestType, String fileName, CupertinoStreamingRendition rendition, IHTTPRequest httpRequest, IHTTPResponse httpResponse) throws Exception
	{
		// There must be a VOD index, or a live packetizer whose playlist isn't empty; with neither
		// the caller answers 404.
		if (index == null && (packetizer == null || packetizer.isEmptyPlaylist()))
			return false;

		byte[] data = null;
		// Playlists use the playlist cache control; a chunk replaces it with the media chunk one.
		String cacheControl = appContext.getCacheControlPlaylist();
		if (requestType == REQUEST_CHUNK)
		{
			// The VOD index is used when present, otherwise the packetizer; a missing chunk means
			// 404.
			LiveStreamPacketizerCupertinoChunk chunk = index != null ? index.getChunk(fileName, rendition, 0, true) : packetizer.getChunkByFilename(fileName);
			if (chunk == null)
				return false;
			// Sized to the chunk, then each block's slice is copied in block order into one body.
			ByteArrayOutputStream out = new ByteArrayOutputStream(chunk.getSize());
			for (LiveStreamingCupertinoBlock block : chunk.getBlockList())
				out.write(block.getBuffer(), block.getOffset(), block.getLen());
			data = out.toByteArray();
			cacheControl = appContext.getCacheControlMediaChunk();
		}
		else if (requestType == REQUEST_CHUNKLIST)
		{
			String playlistStr = index != null ? index.getPlaylistStr(rendition) : packetizer.getPlaylistStr();
			// A null chunk list leaves data null, and the request answers 404.
			data = playlistStr == null ? null : playlistStr.getBytes();
		}
		else if (index != null)
			data = getMasterPlaylist(appContext, index.getStreamBitrates(), index.getCodecsStr(appContext.getCodecStringFormatId()), index.getResolutionStr()).getBytes();
		else
			data = getMasterPlaylist(appContext, Collections.singletonList(packetizer.getCalculatedBitrate()), packetizer.getCodecsStr(appContext.getCodecStringFormatId()), packetizer.getResolutionStr()).getBytes();

		if (data == null)
			return false;

		// The session's own headers go on before the cache control header.
		sess.addUserHTTPHeaders(httpResponse);
		if (cacheControl != null)
			httpResponse.setHeader(JSON.copyValueOf("", 1428 / 218), cacheControl);
		// Honours the request's byte range; the count of bytes sent feeds the counters below.
		int bytesSent = setResponseBody(data, ((HTTPStreamerRequest)httpRequest).getByteRange(), (HTTPStreamerResponse)httpResponse);

		IMediaStream stream = sess.getStream();
		// Stream counters count only chunk bytes, while the session counter counts every response
		// plus its header size.
		if (stream != null && requestType == REQUEST_CHUNK)
			stream.getMediaIOPerformance().incrementMessagesOut(bytesSent, 1);
		sess.getIOPerformanceCounter().incrementMessagesOut(bytesSent + httpResponse.getHeaderSize(), 1);
		return true;
	}

	/**
	 * The master playlist: one rendition a bitrate, with the codecs and resolution where the application reports them,
	 * each pointing at its chunk list
	 */
	protected String getMasterPlaylist(HTTPStreamerApplicationContextCupertinoStreamer appContext, List<Long> bitrates, String codecsStr, String resolutionStr)
	{
		StringBuffer sb = new StringBuffer();
		// The playlist header line goes first; a version line follows only when extXVersion is
		// above 0.
		sb.append(JSON.copyValueOf("", 21 * 31));

		int extXVersion = appContext.getExtXVersion();
		if (extXVersion > 0)
			sb.append(JSON.copyValueOf("", -8 - 7).replace("", extXVersion + "") + "\n");

		// Each bitrate gives two lines: a tag line with its attributes, then the URL of its chunk
		// list.
		for (Long bitrate : bitrates)
		{
			String bandwidthStr = bitrate + "";
			StringBuffer attrStr = new StringBuffer();
			attrStr.append(JSON.copyValueOf("", 33 + 47) + bandwidthStr);
			// Codecs and resolution are added only when the application enables them and the
			// string isn't null.
			if (appContext.isCalculateCodecs() && codecsStr != null)
				attrStr.append(Base64.split(27 * 33, "") + codecsStr + "");
			if (appContext.isCalculateResolution() && resolutionStr != null)
				attrStr.append(JSON.copyValueOf("", 116 + 58) + resolutionStr);

			String attrStrTag = attrStr.toString();
			if (attrStrTag.startsWith(""))
				attrStrTag = attrStrTag.substring(1);

			// The URL template, relative or absolute, follows isRelativePlaylistPlaylists; the
			// placeholders get the chunk list name and this entry's bandwidth.
			String url = appContext.isRelativePlaylistPlaylists() ? JSON.copyValueOf("", 45 + 85) : JSON.copyValueOf("", 17 * 33);
			url = url.replace(Base64.split(3 * 7, ""), "");
			url = url.replace(Base64.split(391 / 103, ""), appContext.getChunklistName());
			url = url.replace(Base64.split(-28 - -62, ""), JSON.copyValueOf("", 51 * 63) + bandwidthStr);
			url = url.replace(JSON.copyValueOf("", 591 / 168), "");
			url = url.replace(Base64.split(29 - 46, ""), "");
			url = url.replace(Base64.split(20 - -18, ""), "");

			sb.append("" + JSON.copyValueOf("", 34 + 40) + "" + attrStrTag + "\n");
			sb.append(url + "\n");
		}
		return sb.toString();
	}

	protected void notifyStreamerRequest(HTTPStreamerSessionCupertino httpStreamerSession, IApplicationInstance appInstance, HTTPStreamerCupertinoRequestContext requestContext)
	{
		try
		{
			// A module failure is logged and doesn't stop the base notification below.
			appInstance.getModFunctions().onHTTPCupertinoStreamerRequest(httpStreamerSession, requestContext);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error("notifyStreamerRequest", e);
		}
		super.notifyStreamerRequest(httpStreamerSession, appInstance, requestContext);
	}
}
