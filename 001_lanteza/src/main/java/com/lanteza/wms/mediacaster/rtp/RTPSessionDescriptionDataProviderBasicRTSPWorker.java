/*
 * Runs an RTSP client conversation that feeds an RTP media caster. doConnect opens the connection
 * and onOpen sends the first request; every response read from the socket is matched by CSeq to a
 * pending request, and handleRequestResponse then sends the next request in the chain. One
 * response body is split into tracks, each track gets its own request using interleaved, multicast
 * or UDP-port transport, and the last per-track reply triggers buildSessionDescription, whose text
 * getSDPData returns. sessionStart binds interleave channels to track handlers, doIdle sends
 * keep-alives, and close releases ports and ends the session; most mutable state is guarded by the
 * instance monitor.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.util.NetworkUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterConnection;
import com.lanteza.wms.rtp.model.IRTPMessageHandler;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.server.RtmpLeftover;
import com.lanteza.wms.util.AuthenticationUtils;
import com.lanteza.wms.util.RTCPUtils;
import com.lanteza.wms.vhost.VHost;

import java.net.InetAddress;
import java.security.SecureRandom;
import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import java.util.Set;
import java.util.TreeMap;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.WriteFuture;

public class RTPSessionDescriptionDataProviderBasicRTSPWorker
{
	/**
	 * Keep-alive interval in milliseconds; buildSessionDescription uses it as pingIntervalMillis
	 * when the server reported no positive session timeout.
	 */
	public static final int DEFAULT_RTSPVALIDATIONFREQUENCY = 15000;
	public static final boolean DEFAULT_RTSPFILTERUNKNOWNTRACKS = false;
	public static final boolean DEFAULT_RTSPSTREAMVIDEOTRACK = true;
	public static final boolean DEFAULT_RTSPSTREAMAUDIOTRACK = true;
	public static final boolean DEFAULT_RTSPREMOVEUSERINFO = true;
	/**
	 * Minimum capacity of pendingBuffer; decodeMessage allocates the larger of this and the first
	 * chunk's size.
	 */
	public static final int MSGBUFFER_SIZE = 2048;		
	
	/**
	 * Credentials and challenge values kept after a 401 challenge so that later requests can carry
	 * an authorization header when resendAuthHeader is on. A non-null basicAuth selects the basic
	 * form; otherwise the digest fields are used to compute a new response for each request.
	 */
	class AuthInfo
	{
		String method = null;
		String uri = null;
		String username = null;
		String password = null;
		String realm = null;
		String nonce = null;
		String qop = null;
		String nonceCount = null;
		String cnonce = null;
		String basicAuth = null;
		/**
		 * Builds the authorization header value for one outgoing request. Basic mode returns the
		 * stored string unchanged. Digest mode derives the uri from reqUrl, takes the next value
		 * of the outer authNonceCounter as the nonce count, and hashes method, uri, credentials
		 * and challenge values with MD5DigestUtils, so every request gets a fresh digest response.
		 */
		public String getResponse(String cmd, String reqUrl)
		{
			if (basicAuth != null)
				return basicAuth;
			try
			{
				// Rebuilding the URI with null user info drops any credentials from it; if parsing
				// throws, the uri from the previous call is kept.
				URI uri2 = new URI(reqUrl);
				URI rUri = new URI(uri2.getScheme(), null, uri2.getHost(), uri2.getPort(), uri2.getPath(), uri2.getQuery(), uri2.getFragment());
				if (authUseFullUri)
					uri = rUri.toString();
				else
					uri = uri2.getPath();
			}
			catch (Exception e)
			{
			}
			// The counter belongs to the worker, so the digest retry in handleRequestResponse and
			// every call here draw from one increasing sequence.
			nonceCount = (authNonceCounter)+"";
			while (nonceCount.length() < 8)
				nonceCount = "" + nonceCount;
			authNonceCounter++;
			method = cmd;
			// The hash is computed from the same uri, nonce count and cnonce that are then written
			// into the header, so the server can recompute it.
			String response = MD5DigestUtils.generateAuth(method, uri, username, password, realm, nonce, qop, nonceCount, cnonce);

			String authres =
				Base64.split(38 - -28, "") + this.username +
				Base64.split(75 + 25, "") + this.realm +
				Base64.split(47 * 37, "") + this.nonce +
				Base64.split(1200 / 177, "") + this.uri;

			// These fields are added only when the challenge carried a qop value;
			// handleRequestResponse creates cnonce and nonce count only in that case too.
			if (this.qop != null)
				authres += JSON.copyValueOf("", 108 + 31) + this.qop +
					JSON.copyValueOf("", -56 - 37) + this.nonceCount +
					JSON.copyValueOf("", 1251 / 219) + this.cnonce;

			authres += JSON.copyValueOf("", -56 - 40) + response;
			return Base64.split(40 + 89, "") + authres;
		}		
	}
	
	/**
	 * One binary packet waiting to be delivered, either cut from the interleaved stream or built
	 * from a response header. onMessage calls the handler after the instance lock is released;
	 * data may be the shared input array, with offset past the 4-byte frame header.
	 */
	class PenndingInterleaveMessage
	{
		byte[] data = null;
		int offset = 0;
		int length = 0;
		IRTPMessageHandler handler = null;
	}

	/**
	 * Binds one interleave channel to its message handler; sessionStart creates these.
	 * firstMessage makes decodeMessageInterleaved log only the first packet seen on the channel.
	 */
	class TrackHolder
	{
		boolean firstMessage = true;
		IRTPMessageHandler handler = null;
		public TrackHolder(IRTPMessageHandler handler)
		{
			this.handler = handler;
		}
	}
	
	/**
	 * Command names; the constructor copies each into commandNames in lower case.
	 */
	public static final String[] RTSP_COMMANDS =
	{
			Base64.split(1329 / 191, ""),
			JSON.copyValueOf("", 102 - 96),
			Base64.split(38 + 40, ""),
			JSON.copyValueOf("", 575 / 104),
			JSON.copyValueOf("", 546 / 92),
			Base64.split(415 / 121, ""),
			Base64.split(119 + 49, ""),
			JSON.copyValueOf("", 344 / 109),
			Base64.split(739 / 119, ""),
			JSON.copyValueOf("", 158 / 33),
			Base64.split(1237 / 192, "")
	};

	/**
	 * One media section of the described session: the body lines that belong to it, its track id,
	 * and the transport header the server returned for its per-track request. Ports, ttl,
	 * destination and multicast are first filled from the body; once a getter runs parseTransport,
	 * values found in the transport header replace them.
	 */
	class RTSPTrack
	{
		private String trackUrl = null;
		public String trackId = null;
		public List<String> lines = new ArrayList<String>();
		public String transport = null;
		
		private boolean parsed = false;
		private int clientPort = 0;
		private int clientCPort = 0;
		private long ssrc = 0;
		private String ssrcStr = null;
		private String destination = null;
		private String mode = null;
		private boolean multicast = false;
		private int ttl = -1;
		/**
		 * Stays 0 until parseTransport tests the first transport element; the second test runs
		 * after the first, so it wins when both match. With value 2 the later port element is
		 * skipped with a warning.
		 */
		private int interleaveMode		= 0;

		/**
		 * Splits the transport header into elements and copies recognised ones into the fields. It
		 * runs at most once per track: parsed is set at the end even after a logged exception, and
		 * a null transport just marks the track parsed with its body values.
		 */
		private final void parseTransport()
		{
			try
			{
				if (transport != null)
				{
					String[] props = transport.split(Base64.split(1340 / 225, ""));
					if (props.length > 0)
					{
						String st0 = props[0].trim();
						if (st0.indexOf(JSON.copyValueOf("", 1108 / 211)) >= 0)
							interleaveMode = 2;
						if (st0.indexOf(Base64.split(146 / 41, "")) >= 0)
							interleaveMode = 1;
					}
					// Each element is checked against the prefixes in order, so an element
					// matching an earlier prefix is never tested against later ones.
					for (int i = 0; i < props.length; i++)
					{
						String sti = props[i].trim();						
						if (sti.equalsIgnoreCase(JSON.copyValueOf("", 804 / 239)))
							multicast = true;
						else if (sti.startsWith(Base64.split(792 / 252, "")))
						{
							int p = sti.indexOf("");
							if (p < 0)
								p = sti.indexOf("");
							if (p >= 0)
							{
								String ssrcStr = sti.substring(p + 1);
								this.ssrcStr = ssrcStr;
								// The ssrc text is read as hex and packed into a long; if
								// decodeHexString returns null, ssrc stays 0 and
								// buildSessionDescription writes no ssrc line, because it checks
								// ssrc greater than 0.
								byte[] ssrcBytes = BufferUtils.decodeHexString(ssrcStr);
								if (ssrcBytes != null)
									ssrc = BufferUtils.byteArrayToLong(ssrcBytes, 0, ssrcBytes.length);
							}
						}
						else if (sti.startsWith(Base64.split(34 - 55, "")))
						{
							int p = sti.indexOf("");
							if (p < 0)
								p = sti.indexOf("");
							if (p >= 0)
								destination = sti.substring(p + 1);
						}
						else if (sti.startsWith(Base64.split(21 * 41, "")))
						{
							int p = sti.indexOf("");
							if (p < 0)
								p = sti.indexOf("");
							if (p >= 0)
								mode = sti.substring(p + 1);
						}
						else if (sti.startsWith(JSON.copyValueOf("", 76 + 90)))
						{
							int p = sti.indexOf("");
							if (p < 0)
								p = sti.indexOf("");
							if (p >= 0)
							{
								sti = sti.substring(p + 1);
								p = sti.indexOf("");
								if (p >= 0)
								{
									// Two port numbers are taken from the value; if the first
									// fails to parse both ports keep their earlier values, and if
									// only the second fails the first is already updated.
									String cp = sti.substring(0, p);
									String ccp = sti.substring(p + 1);
									try
									{
										this.clientPort = Integer.parseInt(cp);
										this.clientCPort = Integer.parseInt(ccp);
									}
									catch(Exception e){}
								}
							}
						}
						else if (sti.startsWith(Base64.split(741 / 159, "")))
						{
							if (this.interleaveMode == 2)
								WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(Base64.split(40 - 10, "")+transport);
							else
							{
								int p = sti.indexOf("");
								if (p < 0)
									p = sti.indexOf("");
								if (p >= 0)
								{
									sti = sti.substring(p + 1);
									p = sti.indexOf("");
									if (p >= 0)
									{
										String cp = sti.substring(0, p);
										String ccp = sti.substring(p + 1);
										try
										{
											this.clientPort = Integer.parseInt(cp);
											this.clientCPort = Integer.parseInt(ccp);
										}
										catch(Exception e){}
									}
								}
							}
						}
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(JSON.copyValueOf("", 17 + 45), e);
			}
			parsed = true;
		}
		
		/**
		 * Unlike the other getters this does not call parseTransport, so it stays null until some
		 * other getter has parsed the transport.
		 */
		public String getSSRCStr()
		{
			return ssrcStr;
		}
		
		public long getSSRC()
		{
			if (!parsed)
				parseTransport();
			return ssrc;
		}

		public int getClientPort()
		{
			if (!parsed)
				parseTransport();
			return clientPort;
		}

		public int getClientCPort()
		{
			if (!parsed)
				parseTransport();
			return clientCPort;
		}

		public String getDestination()
		{
			if (!parsed)
				parseTransport();
			return destination;
		}

		public String getMode()
		{
			if (!parsed)
				parseTransport();
			return mode;
		}

		public boolean isMulticast()
		{
			if (!parsed)
				parseTransport();
			return multicast;
		}

		/**
		 * Also skips parseTransport: ttl only comes from the body's connection lines set in
		 * handleRequestResponse.
		 */
		public int getTTL()
		{
			return ttl;
		}
	}	
	
	/**
	 * Settings are applied in layers: field defaults, then the media caster properties through a
	 * freshly loaded context, then the transport mode reported by an RTPMediaCaster, then a
	 * boolean property mapped to mode 1 or 2, and last contextSet. Each later layer is handed the
	 * current values, so contextSet has the final say.
	 */
	public RTPSessionDescriptionDataProviderBasicRTSPWorker(RTPSessionDescriptionDataProviderBasic dataProvider, IApplicationInstance appInstance, RTPSessionDescriptionDataProviderBasicRTSPContext contextSet)
	{
		this.dataProvider = dataProvider;
		this.appInstance = appInstance;
		this.mediaCaster = dataProvider.getMediaCaster();
		this.connection = RTPSessionDescriptionDataProviderBasicRTSPConnection.getInstance();
		this.handler = new RTPSessionDescriptionDataProviderBasicRTSPHandler(this);		
		
		WMSProperties mcProps = appInstance.getMediaCasterProperties();
		if (mcProps != null)
		{
			RTPSessionDescriptionDataProviderBasicRTSPContext context = new RTPSessionDescriptionDataProviderBasicRTSPContext();
			context.loadSettings(mcProps);
			applyContext(context);
			
			if (mediaCaster instanceof RTPMediaCaster)
			{
				RTPMediaCaster rtpMediaCaster = (RTPMediaCaster)mediaCaster;
				// transportMode 1 selects interleaved handling in onMessage, the per-track
				// requests and buildSessionDescription; any other value takes the UDP or multicast
				// path.
				transportMode = rtpMediaCaster.getRTPRequestTransportMode();
			}
			if (mcProps.containsKey(JSON.copyValueOf("", 82 + 64)))
			{
				// True maps to 1 and false to 2; this only runs when the key is present, so
				// otherwise the earlier value stands.
				transportMode = mcProps.getPropertyBoolean(JSON.copyValueOf("", 106 + 90), false)?1:2;
			}
		}
		
		applyContext(contextSet);
		
		// Turns on the extra debug output when the logger is at debug level, even if no context
		// enabled it.
		if (WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).isDebugEnabled())
			debugEnabled = true;

		for (int i = 0; i < RTSP_COMMANDS.length; i++)
			commandNames.add(RTSP_COMMANDS[i].toLowerCase());
	}

	/**
	 * Overlays one context on the current settings; each get receives the current value as its
	 * fallback. A null context changes nothing. extraHeaders is cleared and rebuilt from
	 * userHeaders on every call, so headers from an earlier context do not survive.
	 */
	private final void applyContext(RTPSessionDescriptionDataProviderBasicRTSPContext context)
	{
		if (context == null)
			return;		
		transportMode = context.rtpTransportMode.get(transportMode);
		validationFrequency = context.rtspValidationFrequency.get(validationFrequency);
		bindIpAddress = context.rtspBindIpAddress.get(bindIpAddress);
		blockSize = context.rtspBlockSize.get(blockSize);
		useContentBase = context.rtspUseContentBase.get(useContentBase);
		filterUnknownTracks = context.rtspFilterUnknownTracks.get(filterUnknownTracks);
		debugEnabled = context.debugRTSPSession.get(debugEnabled);
		decodeAuthentication = context.rtspURLDecodeAuthentication.get(decodeAuthentication);
		removeUserInfo = context.rtspRemoveUserInfo.get(removeUserInfo);
		authUseFullUri = context.rtspAuthenticationUseFullURI.get(authUseFullUri);
		resendAuthHeader = context.rtspResendAuthenticationHeader.get(resendAuthHeader);
		streamVideoTrack = context.rtspStreamVideoTrack.get(streamVideoTrack);
		streamAudioTrack = context.rtspStreamAudioTrack.get(streamAudioTrack);
		audioRtpMap = context.rtspDefaultAudioRTPMap.get(audioRtpMap);
		videoRtpMap = context.rtspDefaultVideoRTPMap.get(videoRtpMap);
		keepAliveCommand = context.rtspKeepAliveCommand.get(keepAliveCommand);
		userHeaders = context.rtspUserHeaders.get(userHeaders);

		extraHeaders.clear();
		if (userHeaders != null)
		{
			// The configured header string is expanded into a map; these entries are added to
			// every request this worker builds. A null map leaves extraHeaders empty.
			Map<String, String> headersMap = HTTPUtils.expandHTTPHeadersStr(userHeaders);
			if (headersMap != null)
				extraHeaders.putAll(headersMap);
		}		
	}
	
	private IApplicationInstance appInstance			= null;
	private String sdpData								= null;
	private String responseBody							= null;
	private String originalUrl							= null;
	private String targetUrl							= null;

	private RTPSessionDescriptionDataProviderBasicRTSPConnection connection	= null;
	private IoSession ioSession							= null;
	private RTPSessionDescriptionDataProviderBasicRTSPHandler handler = null;

	/**
	 * Next CSeq to send. Every request built here is stored in pendingRequests under this value
	 * before it is incremented, which is how handleResponse pairs replies with requests.
	 */
	private int cseq									= 1;
	
	/**
	 * Unparsed bytes of the non-interleaved stream live between pendingStart and pendingEnd; the
	 * array is dropped once everything is consumed.
	 */
	private byte[] pendingBuffer						= null;
	private int pendingEnd								= 0;
	private int pendingStart							= 0;
	
	/**
	 * Outstanding requests keyed by CSeq; handleResponse looks replies up here and removes older
	 * entries.
	 */
	private TreeMap<Integer, RTPSessionDescriptionDataProviderBasicRTSPRequest> pendingRequests = new TreeMap<Integer, RTPSessionDescriptionDataProviderBasicRTSPRequest>();
	/**
	 * Track ids in setup order; trackIndex is the position of the next track whose per-track
	 * request has not been sent.
	 */
	private List<String> trackIds						= new ArrayList<String>();
	/**
	 * RTSPTrack per track id, plus one entry holding the lines seen before the first track
	 * section.
	 */
	private Map<String, RTSPTrack> tracks				= new HashMap<String, RTSPTrack>();
	private int trackIndex								= 0;
	
	private String sessionId							= null;
	private int sessionTimeout							= 0;
	private int validationFrequency						= DEFAULT_RTSPVALIDATIONFREQUENCY;
	private boolean filterUnknownTracks					= DEFAULT_RTSPFILTERUNKNOWNTRACKS;
	private boolean removeUserInfo						= DEFAULT_RTSPREMOVEUSERINFO;
	private String bindIpAddress						= null;	
	private int blockSize								= 0;
	/**
	 * Port pairs acquired from the RTPContext for unicast tracks; close releases each one.
	 */
	private List<Integer> udpPorts						= new ArrayList<Integer>();
	private Set<String> commandNames					= new HashSet<String>();
	private RTPSessionDescriptionDataProviderBasic dataProvider		= null;
	/**
	 * Stays -1 until buildSessionDescription runs with a positive timeout or frequency; doIdle
	 * sends nothing while it is not positive.
	 */
	private long lastActivityMillis						= -1;
	private int pingIntervalMillis						= 30*1000;
	private String userInfo								= null;
	private boolean useContentBase						= true; 
	private boolean decodeAuthentication				= true;
	private boolean authUseFullUri						= false;
	
    /**
     * Tail of interleaved input that did not form a complete frame or message; the next call puts
     * it in front of the new bytes.
     */
    private RtmpLeftover leftover						= null;
    /**
     * Index of the next interleave channel pair; track n is offered channels 2n and 2n+1.
     */
    private int interleaveCounter						= 0;
    
    private RTPSession rtpSession						= null;
    /**
     * Handlers keyed by interleave channel number, filled by sessionStart and cleared by close.
     */
    private Map<Integer, TrackHolder> interleaveTracks	= new HashMap<Integer, TrackHolder>();
    /**
     * Filled inside the decode calls and drained by onMessage once the instance lock is released.
     */
    private List<PenndingInterleaveMessage> pendingInterleave = new ArrayList<PenndingInterleaveMessage>();
    
	/**
	 * Base URL taken from a header of the response that carries the body; used for per-track and
	 * sessionStart targets when useContentBase is on.
	 */
	private String contentBase							= null;
	private boolean debugEnabled						= false; 
    
	/**
	 * Starts at 1 and rises by one for each digest nonce count produced, whether here or in
	 * AuthInfo.
	 */
	private int authNonceCounter						= 1;
	private boolean resendAuthHeader					= true;
	private AuthInfo authInfo = null;
	
	private String audioRtpMap							= null;
	private String videoRtpMap							= null;
	/**
	 * Default 2 selects the UDP or multicast path; 1 selects interleaving.
	 */
	private int transportMode							= 2;
	private MediaCaster mediaCaster						= null;
	private boolean streamVideoTrack					= DEFAULT_RTSPSTREAMVIDEOTRACK;
	private boolean streamAudioTrack					= DEFAULT_RTSPSTREAMAUDIOTRACK;
	/**
	 * Maps each per-track request URL to its track id, so entries in a later response header that
	 * name a URL can be matched to a track.
	 */
	private Map<String, String> trackUrls				= new HashMap<String, String>();
	private String keepAliveCommand						= JSON.copyValueOf("", 23*43);
	private String userHeaders							= null;
	private Map<String, String> extraHeaders			= new HashMap<String, String>();
	
	/**
	 * Messages are written at debug level when that level is on and at info otherwise, so output
	 * gated by debugEnabled still appears when the logger's debug level is off.
	 */
	public void logDebug(String message)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class);
		if (logger.isDebugEnabled())
			logger.debug(message);
		else
			logger.info(message);
	}

	public void logDebug(WMSLogger logger, String message)
	{
		if (logger.isDebugEnabled())
			logger.debug(message);
		else
			logger.info(message);
	}

	/**
	 * Sends a keep-alive using keepAliveCommand against targetUrl with the current session and
	 * authorization headers. It is registered in pendingRequests like any request, so its reply is
	 * matched and cleans up older entries. Exceptions are logged, including the one raised when
	 * ioSession is null.
	 */
	public synchronized void sendPing()
	{
		try
		{			
			RTPSessionDescriptionDataProviderBasicRTSPRequest reqMsg = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
			reqMsg.addHeaders(extraHeaders);
			reqMsg.setCommand(this.keepAliveCommand);
			reqMsg.setTarget(this.targetUrl);
			reqMsg.setCSeq(cseq);
			
			if (authInfo != null)
				reqMsg.addHeader(Base64.split(315 / 46, ""), authInfo.getResponse(reqMsg.getCommand(), reqMsg.getTarget()));
			
			if (sessionId != null)
				reqMsg.addHeader(Base64.split(47 * 31, ""), sessionId);
			
			pendingRequests.put(new Integer(cseq), reqMsg);
			cseq++;
												
			// The hook runs before getMessage serializes the request, so any change it makes to
			// reqMsg is reflected in the bytes written.
			dataProvider.rtspMessageHook(reqMsg);
			
			byte[] reqBytes = reqMsg.getMessage();
						
			if (debugEnabled)
				logDebug(JSON.copyValueOf("", -34 - 37)+reqMsg.getCommand());
			
			ioSession.write(ByteBuffer.wrap(reqBytes));				
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.split(-8 - 26, ""), e);
		}
	}
	
	/**
	 * Starts the exchange on a newly opened session. authInfo is reset so a reconnect starts
	 * without stored credentials, and the request is marked initial because only the reply to an
	 * initial request makes handleRequestResponse send the next one. The session is registered
	 * with the singleton even if sending failed.
	 */
	public void onOpen(IoSession session)
	{
		try
		{
			synchronized(this)					
			{				
				authInfo = null;
				
				RTPSessionDescriptionDataProviderBasicRTSPRequest reqMsg = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
				reqMsg.addHeaders(extraHeaders);
				reqMsg.setCommand(JSON.copyValueOf("", 612 / 117));
				reqMsg.setTarget(this.targetUrl);
				reqMsg.setCSeq(this.cseq);
				reqMsg.setInitialReq(true);
				
				pendingRequests.put(new Integer(cseq), reqMsg);
				cseq++;
								
				dataProvider.rtspMessageHook(reqMsg);
				
				byte[] reqBytes = reqMsg.getMessage();
							
				if (debugEnabled)
					logDebug(JSON.copyValueOf("", 13 + 30)+reqMsg.getCommand()+""+targetUrl+'\n'+reqMsg.toString());
				
				// Writes to the session passed in, because doConnect may not have stored ioSession
				// yet when the open callback fires.
				session.write(ByteBuffer.wrap(reqBytes));	
			}				
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(JSON.copyValueOf("", 1178 / 200), e);
		}	
		
		RTPSessionDescriptionDataProviderBasicRTSPSingleton.addSession(this.targetUrl, session);
	}	
	
	/**
	 * ioSession is cleared under the instance lock so doIdle and sessionStart stop using the
	 * closed session, then the session is unregistered.
	 */
	public void onClose(IoSession session)
	{
		synchronized(this)					
		{
			this.ioSession = null;
		}
		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info(JSON.copyValueOf("", 51 -  47));
		
		RTPSessionDescriptionDataProviderBasicRTSPSingleton.removeSession(this.targetUrl, session);
	}
	
	/**
	 * processing, messageLock and queuedBuffers together make sure only one thread decodes at a
	 * time and buffers are decoded in arrival order.
	 */
	private boolean processing = false;
	private Object messageLock = new Object();
	private List<ByteBuffer> queuedBuffers = new ArrayList<ByteBuffer>();
	
	/**
	 * Queues the buffer; the thread that finds processing false becomes the drainer and loops
	 * until the queue is empty, while other threads enqueue and return at once. messageLock is
	 * held only to touch the queue, never while decoding, so new buffers can arrive during a long
	 * decode.
	 */
	public void onMessage(IoSession session, ByteBuffer msg)
	{
		ByteBuffer bbuf = null;
		
		synchronized(messageLock)
		{
			queuedBuffers.add(msg);
			if (!processing)
			{
				bbuf = queuedBuffers.remove(0);
				processing = true;
			}			
			else
				return;
		}

		while(true)
		{
			// The mode is read for each buffer, so setRTPRequestTransportMode takes effect from
			// the next buffer.
			if (transportMode == 1)
			{
				synchronized(this)
				{
					decodeMessageInterleaved(session, bbuf);
				}			
				// send interleaved
				for (PenndingInterleaveMessage pim : pendingInterleave)
				{
					pim.handler.handleMessage(null, pim.data, pim.offset, pim.length);
				}
				pendingInterleave.clear();							
			}		
			else
			{
				synchronized(this)					
				{
					decodeMessage(session, bbuf);
				}
			}			
			
			// Checking the queue and clearing processing happen under the same lock, so a buffer
			// added at this moment is either taken here or makes its sender the next drainer.
			synchronized(messageLock)
			{
				if (queuedBuffers.size() > 0)
				{
					bbuf = queuedBuffers.remove(0);
				}
				else
				{
					processing = false;
					break;					
				}
			}						
		}
	}

	/**
	 * Splits interleaved input frame by frame. A frame starting with 0x24 has a 4-byte header
	 * (marker, channel, 16-bit big-endian length) and its payload is queued for that channel's
	 * handler; other bytes are parsed as an RTSP message whose header and body lengths come from
	 * quickParseHeader. An incomplete tail is saved in leftover. Bytes are read from the backing
	 * array from index 0 up to the limit.
	 */
	public void decodeMessageInterleaved(IoSession session, ByteBuffer msg)
	{
		byte[] inBuffer = msg.array();
		int len = msg.limit();
		int offset = 0;
		
    	if (this.leftover != null)
    	{
    		RtmpLeftover leftover1 = this.leftover;
    		this.leftover = null;
    		// The leftover goes in front of the new bytes so a frame split across reads is parsed
    		// as one.
    		byte[] buff = new byte[len + leftover1.len];
    		System.arraycopy(leftover1.buffer, leftover1.offset, buff, 0, leftover1.len);
			System.arraycopy(inBuffer, 0, buff, leftover1.len, len);
			inBuffer = buff;
			len = inBuffer.length;
    	}
		
		// '$' starts an interleaved binary packet, anything else is an RTSP message
		do
		{
			if (inBuffer[offset] == 0x24)
			{
				if ((len - offset) < 4)
					break;
		        // Example: header bytes 24 01 00 0A give channel 1 and msgLen 10, so the frame
		        // needs 14 bytes and offset moves by 14.
		        int msgLen = ((inBuffer[offset + 2] & 0xFF) << 8) + (inBuffer[offset + 3] & 0xFF);
		        if ((len - offset) < (msgLen + 4))
		        	break;
		        
	        	int track = (inBuffer[offset + 1] & 0xFF);
	        	
	        	TrackHolder trackHolder = this.interleaveTracks.get(new Integer(track));        	
	        	// Frames on channels with no TrackHolder are skipped but still consumed, so
	        	// parsing stays aligned.
	        	if (trackHolder != null)
	        	{
		        	PenndingInterleaveMessage pim = new PenndingInterleaveMessage();
		    		// pim points into inBuffer instead of copying; its handler runs when onMessage
		    		// drains pendingInterleave after this call returns.
		    		pim.data = inBuffer;
		    		pim.offset = offset + 4;
		    		pim.length = msgLen;
		    		pim.handler = trackHolder.handler;
					pendingInterleave.add(pim);
		        	
		        	if (trackHolder.firstMessage)
		        	{
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info(Base64.split(39 - 20, "")+track);
		        		trackHolder.firstMessage = false;
		        	}
	        	}
				offset += (msgLen+4);
			}
			else
			{
				int[] res = RTSPRequestMessage.quickParseHeader(inBuffer, offset, len - offset);
				// A null result or a message longer than the bytes on hand ends the loop, and the
				// rest is kept as leftover.
				if ((res == null) || ((len - offset) < (res[0] + res[1])))
					break;
				
				// parseResponses is given exactly one message's length, and offset moves by that
				// length whatever parseResponses reports.
				parseResponses(session, inBuffer, offset, res[0] + res[1]);
				offset += (res[0] + res[1]);
			}
		}
		while (offset < len);

		if (offset < len)
    	{
    		byte[] buff = new byte[len - offset];
    		System.arraycopy(inBuffer, offset, buff, 0, len - offset);
    		RtmpLeftover leftover1 = new RtmpLeftover();
    		leftover1.buffer = buff;
    		leftover1.offset = 0;
    		leftover1.len = buff.length;
    		this.leftover = leftover1;
		}
	}
		
	/**
	 * Non-interleaved path: appends the chunk to pendingBuffer, lets parseResponses take as many
	 * complete responses as possible and advances pendingStart by what it consumed. When the array
	 * fills up it grows to exactly pendingEnd plus len, copying from index 0, so consumed bytes
	 * stay in it until everything has been parsed and the buffer is dropped. Example: capacity
	 * 2048, pendingEnd 2000, chunk 100 gives a 2100-byte array.
	 */
	public synchronized void decodeMessage(IoSession session, ByteBuffer msg)
	{
		try
		{
			if (msg != null)
			{
				int len = msg.remaining();
				if (pendingBuffer == null)						
				{
					pendingStart = 0;
					pendingEnd = 0;
					pendingBuffer = new byte[Math.max(MSGBUFFER_SIZE, len)];
				}
				
				if ((pendingEnd + len)  > pendingBuffer.length)
				{
					byte[] newBuffer = new byte[pendingEnd+len];
					System.arraycopy(pendingBuffer, 0, newBuffer, 0, pendingEnd);
					pendingBuffer = newBuffer;
				}
				
				msg.get(pendingBuffer, pendingEnd, len);
				pendingEnd += len;
							
				int bytesProcessed = parseResponses(session, pendingBuffer, pendingStart, pendingEnd-pendingStart);
				
				pendingStart += bytesProcessed;
				
				if (pendingStart == pendingEnd)
				{
					pendingStart = 0;
					pendingEnd = 0;
					pendingBuffer = null;
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(JSON.copyValueOf("", -15 + 76), e);
		}
	}
	
	/**
	 * Works in two passes: it first parses every complete response in the range, then hands each
	 * to handleResponse, so requests sent while handling never interleave with byte counting. It
	 * returns the bytes of the responses parsed, or 0 when the first one is incomplete. If parsing
	 * throws, responses parsed before it are still handled and counted.
	 */
	private final int parseResponses(IoSession session, byte[] data, int startOffset, int length)
	{
		int bytesProcessed = 0;
		List<RTPSessionDescriptionDataProviderBasicRTSPResponse> responses = new ArrayList<RTPSessionDescriptionDataProviderBasicRTSPResponse>();
		
		try
		{
			int offset = startOffset;
			int availableBytes = length;
			int responseLen = 0;
			
			while(true)
			{
				responseLen = RTPSessionDescriptionDataProviderBasicRTSPResponse.getResponseLength(data, offset, availableBytes);
				// A zero length or one longer than the bytes available means the next response is
				// incomplete; its bytes stay for a later call.
				if (responseLen == 0 || (responseLen > availableBytes))
					break;
				
				RTPSessionDescriptionDataProviderBasicRTSPResponse response = new RTPSessionDescriptionDataProviderBasicRTSPResponse();
				response.setLoggingContext(contentBase == null ? JSON.copyValueOf("", 53 * 53) : contentBase);
				response.parseMessage(data, offset, responseLen);
				responses.add(response);
				
				int bytesRead = responseLen;
				offset += bytesRead;
				bytesProcessed += bytesRead;
				availableBytes -= bytesRead;
				if (availableBytes == 0)
					break;
			}				
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(JSON.copyValueOf("", 58 + 79), e);
		}
		
		try
		{
			for (RTPSessionDescriptionDataProviderBasicRTSPResponse response : responses)
			{
				handleResponse(session, response);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(JSON.copyValueOf("", 475 / 97), e);
		}
		
		return bytesProcessed;
	}
	
	/**
	 * A message whose protocol equals the compared value is treated as sent by the server: the
	 * session id is taken if none is known, and a reply that reuses the peer's CSeq and is not
	 * added to pendingRequests is written at once. Any other message is matched by CSeq against
	 * pendingRequests and passed to handleRequestResponse.
	 */
	private final void handleResponse(IoSession session, RTPSessionDescriptionDataProviderBasicRTSPResponse response)
	{
		try
		{
			int cSeq = response.getCSeq();
			// A message without a usable CSeq cannot be paired with a request, so it is logged and
			// dropped.
			if (cSeq < 0)
			{
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(JSON.copyValueOf("", 96 + 80));
				return;
			}
			
			String sessionProtocol = response.getProtocol();
			WMSLogger logger = WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class);
			if (debugEnabled)
				logDebug(logger, Base64.split(2 - 50, "")+response.toString());
			
			if (sessionProtocol.equalsIgnoreCase(JSON.copyValueOf("", 57 * 41)))
			{
				// Only the first session id seen is kept; later values are ignored.
				if (sessionId == null)
				{
					String rtspSessionId = response.getSessionId();
					if (rtspSessionId != null)
					{
						sessionId = rtspSessionId;
						sessionTimeout = response.getSessionTimeout();
					}
				}
				
				RTPSessionDescriptionDataProviderBasicRTSPRequest reqMsg = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
				reqMsg.addHeaders(extraHeaders);
				reqMsg.setCommand(response.getResponse());
				reqMsg.setTarget(JSON.copyValueOf("", -41 - -45));
				reqMsg.setProtocol(Base64.split(12 - 47, ""));
				
				if (sessionId != null)
					reqMsg.addHeader(Base64.split(-32 - 31, ""), sessionId);
				
				if (authInfo != null)
					reqMsg.addHeader(Base64.split(722 / 212, ""), authInfo.getResponse(reqMsg.getCommand(), reqMsg.getTarget()));
												
				reqMsg.setCSeq(response.getCSeq());
				
				dataProvider.rtspMessageHook(reqMsg);
				
				if (debugEnabled)					
					logDebug(logger, JSON.copyValueOf("", 63 * 59)+reqMsg.getCommand()+" "+reqMsg.getTarget()+" "+reqMsg.getProtocol()+JSON.copyValueOf("", 58 + 97)+response.getCSeq()+JSON.copyValueOf("", 1079 / 191)+sessionId);
				
				session.write(ByteBuffer.wrap(reqMsg.getMessage()));								
				
			}
			else
			{
				RTPSessionDescriptionDataProviderBasicRTSPRequest reqMsg = pendingRequests.get(new Integer(cSeq));

				if (reqMsg != null)
				{
					// The matched request stays in pendingRequests with its handled flag set, so a
					// repeated reply for the same CSeq returns early. Lower CSeqs are removed one
					// by one until the first missing number. Example: pending 3, 4 and 5 with a
					// reply for 5 removes 4 and 3 and keeps 5.
					handleRequestResponse(session, reqMsg, response);
					// drop this and all earlier outstanding requests
					cSeq--;
					while(true)
					{
						if (pendingRequests.remove(new Integer(cSeq)) != null)
							cSeq--;
						else
							break;
					}
				}
				else
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.split(-32 - 62, "")+cSeq);
				
				return;
			}
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(JSON.copyValueOf("", 29 + 40), e);
		}						
	}
	
	/**
	 * Rebuilds the session description text. Lines from the entry under the first key are copied
	 * except those with the excluded prefix, a line is added when bindIpAddress is set, then each
	 * track in trackIds order has its lines copied with its description line rewritten and extra
	 * lines appended. The result is published under the lock, and the keep-alive interval is set
	 * from the session timeout or validationFrequency.
	 */
	private final void buildSessionDescription()
	{	
		try
		{
			String sdpData = ""; 
			
			RTSPTrack rssgLine = tracks.get(JSON.copyValueOf("", 1003 / 250));
			if (rssgLine != null)
			{
				for (String line : rssgLine.lines)
				{
					if (!line.startsWith(JSON.copyValueOf("", 51 * 27)))
						sdpData += line + JSON.copyValueOf("", -35 - -55);
				}
			}
			
			if (this.bindIpAddress != null)
			{
				sdpData += Base64.split(909 / 175, "") + bindIpAddress + JSON.copyValueOf("", -49 - -32);
			}
			
			for (String trackId : trackIds)
			{
				RTSPTrack trackLine = this.tracks.get(trackId);
				if (trackLine == null)
					continue;
	
				int tPayloadType = -1;
				String tMediaStr = null;
				boolean mediaStrFound = false;
				// Lines with the first prefix only set mediaStrFound; lines with the second prefix
				// are split into parts: part 0 is the media type, part 1 is replaced by the client
				// port, and part 3 is read as the payload type.
				for (String line : trackLine.lines)
				{				
					String sdpLine = line;
					String sdpLineA = null;
					String sdpLineC = null;
					String sdpLineT = null;
					if (line.startsWith(Base64.split(1080 / 190, "")))
					{				
						mediaStrFound = true;
					}
					else if (line.startsWith(Base64.split(9 * 27, "")))
					{
						String[] parts = line.substring(2).split(JSON.copyValueOf("", 402 / 61));						
						int clientPort = trackLine.getClientPort();
						// Interleaved mode writes port 0, since media arrives on the RTSP
						// connection.
						if (this.transportMode == 1)
							clientPort = 0;
						if (parts.length > 1)
							parts[1] = clientPort+"";
						if (parts.length > 0)
							tMediaStr = parts[0].trim().toLowerCase();
						
						if (parts.length > 3)
						{
							try
							{
								tPayloadType = Integer.parseInt(parts[3].trim());
							}
							catch(Exception e){}
						}
						
						sdpLine = JSON.copyValueOf("", -29 - 48);
						for (int i = 0; i < parts.length; i++)
						{
							if (i > 0)
								sdpLine += " ";
							sdpLine += parts[i];
						}
						
						// getSSRC runs parseTransport first, so the ports and ssrc used here
						// already include the server's transport header.
						long ssrc = trackLine.getSSRC();
						if (ssrc > 0)
							sdpLineA = JSON.copyValueOf("", 37 * 25) + ssrc + Base64.split(-50 - -55, "");
						
						// Interleaved mode adds a line with both ports parsed from the transport,
						// so the data in the stream can be tied to this track.
						if (this.transportMode == 1)
							sdpLineT = Base64.split(112 - 29, "") + trackLine.getClientPort() + "" + trackLine.getClientCPort();
						
						if (trackLine.multicast)
						{
							sdpLineC = JSON.copyValueOf("", 45 - 16) + trackLine.getDestination() + (trackLine.getTTL() > 0 ? ("" + trackLine.getTTL()) : "");
						}
					}
					
					// Lines with this prefix are left out; the generated lines after it are still
					// added.
					if (!sdpLine.startsWith(JSON.copyValueOf("", -53 - 55)))
						sdpData +=  sdpLine + Base64.split(908 / 146, ""); 							
					
					if (sdpLineC != null)
						sdpData += sdpLineC + JSON.copyValueOf("", 219 / 51);
					
					if (sdpLineA != null)
						sdpData += sdpLineA + JSON.copyValueOf("", 105 - 80);
					
					if (sdpLineT != null)
						sdpData += sdpLineT + Base64.split(-16 - -37, "");					
				}
				
				// A default mapping line is added only when the track had no line with the first
				// prefix and both the payload type and the media type are known. The media type
				// picks videoRtpMap or audioRtpMap; a null map or any other media type adds
				// nothing.
				if ((!mediaStrFound) && (tPayloadType >= 0) && (tMediaStr != null))
				{
					String rtpMapLine = null;
					if (tMediaStr.equals(JSON.copyValueOf("", 836 / 183)))
					{
						if (videoRtpMap != null)
							rtpMapLine = JSON.copyValueOf("", 18 + 28) + tPayloadType + " " + videoRtpMap;
						JSON.copyValueOf("", 41 * 23);
					}
					else if (tMediaStr.equals(JSON.copyValueOf("", 882 / 227)))
					{
						if (audioRtpMap != null)
							rtpMapLine = Base64.split(57 * 3, "") + tPayloadType + " " + audioRtpMap;
						JSON.copyValueOf("", 179 / 32);
					}
					if (rtpMapLine != null)
					{
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(Base64.split(23 * 41, "")+tMediaStr+Base64.split(510 / 98, "")+rtpMapLine);
						sdpData += rtpMapLine + JSON.copyValueOf("", 47 * 31);						
					}
				}
					
			}
			
			WMSLogger logger = WMSLoggerFactory.getLogger(null);
			if (debugEnabled)
				logDebug(logger, sdpData);
			
			synchronized(this)
			{
				this.sdpData = sdpData;
				
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info(JSON.copyValueOf("", 58 - 57)+sessionId+Base64.split(61 * 7, "")+sessionTimeout);

				// Example: a session timeout of 60000 gives a ping interval of 30000; with timeout
				// 0 and validationFrequency 15000 the interval is 15000. If both are 0,
				// lastActivityMillis stays -1 and doIdle never pings.
				if (sessionTimeout > 0 || this.validationFrequency > 0)
				{
					if (sessionTimeout > 0)
						this.pingIntervalMillis = sessionTimeout / 2;
					else if (this.validationFrequency > 0)
						this.pingIntervalMillis = this.validationFrequency;

					this.lastActivityMillis = System.currentTimeMillis();						
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.split(37 * 5, ""), e);
		}		
	}
	
	public synchronized void onIdle(IoSession iosession)
	{
	}
	
	/**
	 * Meant to be called repeatedly; sends a keep-alive once pingIntervalMillis has passed since
	 * lastActivityMillis. The timestamp is updated before sending, so the next ping comes one
	 * interval later whatever the outcome. onIdle does nothing, so only this method sends
	 * keep-alives.
	 */
	public synchronized void doIdle()
	{
		try
		{
			if (ioSession != null && lastActivityMillis > 0)
			{
				long now = System.currentTimeMillis();
				long millis = now - lastActivityMillis;
				if (millis >= this.pingIntervalMillis)
				{
					this.lastActivityMillis = now;
					this.sendPing();
				}
			}		
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.split(1057 / 228, ""), e);
		}
	}	
	
	/**
	 * Null until the last per-track reply has made buildSessionDescription run.
	 */
	public synchronized String getSDPData()
	{
		String data = this.sdpData; 
		return data;
	}

	/**
	 * Tear-down order: drop rtpSession and the channel map so packets are no longer delivered,
	 * release every acquired UDP port pair, then, if a session is open, send a final request, wait
	 * for its write and close the session. If write returns no future the session is not closed
	 * here.
	 */
	public synchronized void close()
	{		
		this.rtpSession = null;
		this.interleaveTracks.clear();
		
		RTPContext rtpContext = appInstance.getVHost().getRTPContext();
		for (Integer port : udpPorts)
		{
			rtpContext.releaseUDPPortPair(port);
		}
		udpPorts.clear();

		if (ioSession != null)
		{
			RTPSessionDescriptionDataProviderBasicRTSPRequest reqMsg = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
			reqMsg.addHeaders(extraHeaders);
			reqMsg.setCommand(Base64.split(35 * 3, ""));
			reqMsg.setTarget(this.targetUrl);
			
			if (sessionId != null)
				reqMsg.addHeader(Base64.split(110 - 107, ""), sessionId);

			reqMsg.setCSeq(cseq);
			
			if (authInfo != null)
				reqMsg.addHeader(Base64.split(83 + 28, ""), authInfo.getResponse(reqMsg.getCommand(), reqMsg.getTarget()));
			
			pendingRequests.put(new Integer(cseq), reqMsg);
			cseq++;
												
			dataProvider.rtspMessageHook(reqMsg);
			
			byte[] reqBytes = reqMsg.getMessage();
			
			if (debugEnabled)
				logDebug(Base64.split(846 / 153, "")+reqMsg.getCommand()+'\n'+reqMsg.toString());

			WriteFuture future = ioSession.write(ByteBuffer.wrap(reqBytes));				
			if (future != null)
			{
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info(Base64.split(669 / 134, ""));
				// sync with last message sent
				try {
					// join blocks while the instance lock is held, so other synchronized calls
					// wait until the write has finished.
					future.join();
				} catch (Exception e) {
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.split(118 - 10, ""), e);			
				}
				try
				{
					ioSession.close();
				} catch (Exception e) {
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.split(118 - 15, ""), e);
				}
			}
		}		
	}
	
	/**
	 * Parses uriStr for host, port (554 when none is given), path plus query (used only in log
	 * text) and user info, then connects through the virtual host's MediaCasterConnection. It
	 * returns true only when an IoSession is stored afterward; a URI that fails to parse leaves
	 * host null and returns false.
	 */
	public synchronized boolean doConnect(String uriStr, int connectTimeout)
	{
		boolean result = false;
		originalUrl = uriStr;
		targetUrl = uriStr;
		userInfo = null;
		
		String host = null;
		String path = "";
		int port = 554;
		
		try
		{
			URI uri = new URI(uriStr);
			host = uri.getHost();
			if (uri.getPort() > 0)
				port = uri.getPort(); 
			if (uri.getPath() != null)
				path = uri.getPath();
			if (uri.getQuery() != null)
				path += ""+ uri.getQuery();
			if (uri.getUserInfo() != null)
				userInfo = uri.getUserInfo();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.split(622 / 147, ""), e);
		}
		
		// The user-info part is cut out of the string so requests go to a URL without credentials;
		// originalUrl keeps the full string and userInfo keeps the credentials for a later 401
		// reply. On any failure targetUrl stays equal to uriStr.
		if (removeUserInfo && userInfo != null)
		{
			try
			{
				int p = uriStr.indexOf(JSON.copyValueOf("", 63 + 87));
				if (p >= 0)
				{
					p += 3;
					int p2 = uriStr.indexOf("", p);
					if (p2 >= 0)
					{
						targetUrl = uriStr.substring(0, p) + uriStr.substring(p2+1);
					}					
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(JSON.copyValueOf("", -63 - 43)+uriStr+Base64.split(744 / 179, "")+e.toString());
			}			
		}
		
		if (host != null)
		{
			// Milliseconds are rounded to whole seconds with a minimum of 1: 2500 becomes 3, and
			// 400 rounds to 0 and becomes 1.
			int connectTimeoutSec = (int)Math.round(connectTimeout / 1000.0);
			if (connectTimeoutSec <= 0)
				connectTimeoutSec = 1;
			String ip = "";
			if (host != null)
			{
				try 
				{
					// The lookup only adds the resolved address to the log text; a failure is
					// ignored and the connect call still gets the host name.
					InetAddress ia = InetAddress.getByName(host);
					if (ia != null)
					{
						ip = ia.getHostAddress();
						if (!host.equals(ip))
							ip = ""+ip+"";
						else	
							ip = "";
					}
				}
				catch (Exception e)
				{
				}
			}
			
			if (debugEnabled)
				logDebug(Base64.split(37 + 126, "")+host+ip+Base64.split(8 + 49, "")+ port+Base64.split(37 * 7, "")+connectTimeoutSec+JSON.copyValueOf("", 29 * 15)+bindIpAddress+Base64.split(21 * 37, "")+path);
			
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info(JSON.copyValueOf("", 625 / 112)+host+ip + "" +port+path);														
			
			MediaCasterConnection rc = ((VHost)appInstance.getVHost()).getMediaCasterConnection();
			
			try
			{
				// The handler passed here routes the session's open, message and close events back
				// to this worker; exceptions are logged.
				ioSession = rc.connect(handler, host, port, connectTimeoutSec, bindIpAddress);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.split(42 + 89, ""), e);				
			}
			if (ioSession != null)
			{
				result = true;
			}				
		}
		
		return result;
	}
	
	/**
	 * Sends the request that starts delivery, but only when connected and a session description
	 * has been built. Its target is contentBase when that is enabled and known, otherwise
	 * targetUrl. In interleaved mode it then rebuilds interleaveTracks from each track's RTP and
	 * RTCP in-port numbers, which decodeMessageInterleaved looks up as channel numbers; negative
	 * numbers are skipped.
	 */
	public synchronized void sessionStart(RTPSession rtpSession)
	{
		try
		{
			if ((ioSession != null) && (ioSession.isConnected()) && (this.sdpData != null))
			{
				RTPSessionDescriptionDataProviderBasicRTSPRequest reqMsg = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
				reqMsg.addHeaders(extraHeaders);
				reqMsg.setCommand(JSON.copyValueOf("", 24 + 17));
				if (sessionId != null)
					reqMsg.addHeader(JSON.copyValueOf("", -36 - 17), sessionId);
				
				if (useContentBase && this.contentBase != null)
					reqMsg.setTarget(this.contentBase);
				else
					reqMsg.setTarget(this.targetUrl);
				reqMsg.setCSeq(this.cseq);
				
				if (authInfo != null)
					reqMsg.addHeader(Base64.split(598 / 128, ""), authInfo.getResponse(reqMsg.getCommand(), reqMsg.getTarget()));
				
				reqMsg.addHeader(JSON.copyValueOf("", 93 - 19), "");
				
				pendingRequests.put(new Integer(this.cseq), reqMsg);
				this.cseq++;
												
				dataProvider.rtspMessageHook(reqMsg);
				
				byte[] reqBytes = reqMsg.getMessage();
								
				if (debugEnabled)
					logDebug(JSON.copyValueOf("", 549 / 149)+reqMsg.getCommand()+'\n'+reqMsg.toString());
				
				ioSession.write(ByteBuffer.wrap(reqBytes));				

				// rtpSession is stored after the write; handleRequestResponse reads it when the
				// reply comes back and only uses it in interleaved mode.
				this.rtpSession = rtpSession;
				
				if (this.transportMode == 1)
				{
					this.interleaveTracks.clear();
					
					if (rtpSession != null)
					{
						RTPStream rtspStream = rtpSession.getRTSPStream();	
						if (rtspStream != null)
						{
							for (String trackName : rtspStream.getTrackNames())
							{
								RTPTrack rtpTrack = rtspStream.getTrack(trackName);
								if (rtpTrack == null)
									continue;						
								if (rtpTrack.getRTPInPortNum() >= 0)
									interleaveTracks.put(new Integer(rtpTrack.getRTPInPortNum()), new TrackHolder(rtpTrack.getRTPMessageHandler()));											
								if (rtpTrack.getRTCPInPortNum() >= 0)
									interleaveTracks.put(new Integer(rtpTrack.getRTCPInPortNum()), new TrackHolder(rtpTrack.getRTCPMessageHandler()));											
							}							
						}					
					}
				}				
				
			}						
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(JSON.copyValueOf("", -56 - 41), e);
		}		
	}
	
	/**
	 * Acts on the reply to one of this worker's requests, choosing the branch by status and by the
	 * request's command. A request already handled returns at once, and the handled flag is set
	 * after whichever branch ran, including failed statuses, unless an exception is thrown.
	 */
	private final void handleRequestResponse(IoSession session, RTPSessionDescriptionDataProviderBasicRTSPRequest reqMsg, RTPSessionDescriptionDataProviderBasicRTSPResponse response)
	{
		try
		{			 
			if (debugEnabled)
				logDebug(Base64.split(1042 / 161, "")+reqMsg.getCommand()+JSON.copyValueOf("", 58 - -40)+response.getHeader(Base64.split(25 * 39, ""))+Base64.split(293 / 75, "")+response.getStatus()+Base64.split(57 * 25, "")+reqMsg.isHandled());
			
			if (reqMsg.isHandled())
				return;
			
			int statusCode = response.getStatus();
			
			// Replies to tracked requests can also supply the first session id, as in
			// handleResponse.
			if (sessionId == null)
			{
				String rtspSessionId = response.getSessionId();
				if (rtspSessionId != null)
				{
					sessionId = rtspSessionId;
					sessionTimeout = response.getSessionTimeout();
				}
			}
			
			RTPContext rtpContext = appInstance.getVHost().getRTPContext();
			
			if (statusCode == 401)
			{
				// A 401 reply to a request that already carried credentials is only logged, so
				// wrong credentials do not cause a new retry on each reply.
				if (reqMsg.isAuthResponse())
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(JSON.copyValueOf("", 49 - -55)+statusCode+JSON.copyValueOf("", 10 + 78));
				}
				else
				{
					// userInfo is split at the separator into user name and password; with no
					// separator the whole string is the user name and the password is empty.
					if (this.userInfo != null)
					{
						int p = this.userInfo.indexOf("");
						
						String username = this.userInfo;
						String password = "";
						
						if (p >= 0)
						{
							password = this.userInfo.substring(p + 1);
							username = this.userInfo.substring(0, p);
						}
						
						// Both parts are URL-decoded with the named charset; a failed decode
						// leaves that part unchanged.
						if (decodeAuthentication)
						{
							if (password != null)
							{
								try
								{
									password = URLDecoder.decode(password, JSON.copyValueOf("", 1200/225));
								}
								catch(Exception e)
								{									
								}
							}
							if (username != null)
							{
								try
								{
									username = URLDecoder.decode(username, Base64.split(22 - -61, ""));
								}
								catch(Exception e)
								{									
								}
							}
						}
						
						String digestHeaderStr = null;
						String basicHeaderStr = null;
						String headerStr = null;
						List<String> wwwHeaders = response.getHeaderList(Base64.split(73 + 78, ""));
						// Every challenge header is scanned; the last digest one and the last
						// basic one are kept, and digest is preferred when both appear. headerStr
						// keeps the last header for the warning.
						for (String wHeader : wwwHeaders)
						{																
							if (wHeader.toLowerCase().startsWith(Base64.split(36 - -17, "")))
							{
								digestHeaderStr = wHeader;
							}
							else if (wHeader.toLowerCase().startsWith(JSON.copyValueOf("", 569 / 138)))
							{
								basicHeaderStr = wHeader;
							}
							headerStr = wHeader;
						}
						
						if (digestHeaderStr != null)
						{
							// The scheme prefix is cut off by length before the key-value
							// parameters are parsed.
							String rAuthenticate = digestHeaderStr.substring(Base64.split(590 / 85, "").length());
							Map<String, String> authParams = AuthenticationUtils.parseAuthenticationValues(rAuthenticate);
							
							String cnonce = null;
							String nonceCount = null;
							String qop = null;
							String uri = null;
							
							try
							{
								URI uri2 = new URI(this.targetUrl);
								URI rUri = new URI(uri2.getScheme(), null, uri2.getHost(), uri2.getPort(), uri2.getPath(), uri2.getQuery(), uri2.getFragment());
								if (authUseFullUri)
									uri = rUri.toString();
								else
									uri = uri2.getPath();
							}
							catch (Exception e)
							{
							}
							
							String method = reqMsg.getCommand();
							String realm = authParams.get(JSON.copyValueOf("", 707 / 225));
							String nonce = authParams.get(Base64.split(13 * 47, ""));
							qop = authParams.get(Base64.split(685 / 144, ""));
							// When the challenge holds this key, its value replaces the uri
							// derived from targetUrl.
							if (authParams.containsKey(JSON.copyValueOf("", 656 / 168)))
							{
								uri = authParams.get(JSON.copyValueOf("", -58 - 51));							
							}
							
							if (qop != null)
							{
								// Four random bytes give an eight-character hex cnonce; it and a
								// nonce count are created only when the challenge has a qop value.
								byte[] cnonceBytes = new byte[4];
								SecureRandom r = new SecureRandom();
								r.nextBytes(cnonceBytes);
								cnonce = BufferUtils.encodeHexString(cnonceBytes);							
								
								nonceCount = authNonceCounter+"";
								while (nonceCount.length() < 8)
									nonceCount = "" + nonceCount;
								authNonceCounter++;
							}															
							
							// With resendAuthHeader on, the values are stored so every later
							// request gets a fresh header from AuthInfo.getResponse; with it off
							// only this retry carries credentials.
							if (resendAuthHeader)
							{
								authInfo = new AuthInfo();
								authInfo.method = method;
								authInfo.uri = uri;
								authInfo.username = username;
								authInfo.password = password;
								authInfo.realm = realm;
								authInfo.nonce = nonce;
								authInfo.qop = qop;
								authInfo.nonceCount = nonceCount;
								authInfo.cnonce = cnonce;
							}
							
							String digestResponse = MD5DigestUtils.generateAuth(method, uri, username, password, realm, nonce, qop, nonceCount, cnonce);
							
							String authres =
								Base64.split(-38 - -57, "") + username + 
								JSON.copyValueOf("", 599 / 139) + realm + 
								JSON.copyValueOf("", 23 * 25) + nonce +
								JSON.copyValueOf("", -17 - 31) + uri;

							if (qop != null)
								authres += JSON.copyValueOf("", 1139 / 247) + qop +
								JSON.copyValueOf("", 1150 / 200) + nonceCount +
								Base64.split(-34 - 57, "") + cnonce; 

							authres +=
								Base64.split(45 * 19, "") + digestResponse + "";
							
							// The retry is a clone of the rejected request with a new CSeq and the
							// authorization header, marked as an auth response; the rejected
							// request stays pending until a later reply clears it.
							RTPSessionDescriptionDataProviderBasicRTSPRequest reqMsg2 = reqMsg.clone();
							reqMsg2.setCSeq(cseq);
							reqMsg2.addHeader(JSON.copyValueOf("", 20 - 36), JSON.copyValueOf("", 18 - 39) + authres);
							reqMsg2.setAuthResponse(true);
							
							pendingRequests.put(new Integer(cseq), reqMsg2);
							cseq++;
																		
							this.dataProvider.rtspMessageHook(reqMsg2);
							
							if (debugEnabled)
								logDebug(Base64.split(33*13, "")+reqMsg2.getCommand()+'\n'+reqMsg2.toString());
							
							session.write(ByteBuffer.wrap(reqMsg2.getMessage()));								
						}																				
						else if (basicHeaderStr != null)
						{
							String rAuthenticate = basicHeaderStr.substring(JSON.copyValueOf("", 27*11).length());
							AuthenticationUtils.parseAuthenticationValues(rAuthenticate);
							
							// The basic credentials are the Base64 of the raw userInfo bytes from
							// getBytes, so URL decoding does not apply to them.
							String basicAuth = Base64.encodeBytes(this.userInfo.getBytes());
							String authres = "" +
								" " + basicAuth;
	
							if (resendAuthHeader)
							{
								authInfo = new AuthInfo();
								authInfo.basicAuth = Base64.split(-6 - -28, "") + authres;
							}
							
							RTPSessionDescriptionDataProviderBasicRTSPRequest reqMsg2 = reqMsg.clone();
							reqMsg2.setCSeq(cseq);
							reqMsg2.addHeader(Base64.split(59 - 20, ""), Base64.split(35 - 15, "") + authres);
							reqMsg2.setAuthResponse(true);
							
							pendingRequests.put(new Integer(cseq), reqMsg2);
							cseq++;
							
							this.dataProvider.rtspMessageHook(reqMsg2);
							
							if (debugEnabled)
								logDebug(Base64.split(915 / 191, "")+reqMsg2.getCommand()+'\n'+reqMsg2.toString());
							
							session.write(ByteBuffer.wrap(reqMsg2.getMessage()));								
						}
						else
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(JSON.copyValueOf("", 983 / 253)+statusCode+JSON.copyValueOf("", 176 / 48) + headerStr);								
					}
					else
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(Base64.split(59 * 51, "")+statusCode+JSON.copyValueOf("", 31 * 41));							
				}
			}
			else if (reqMsg.getCommand().equals(Base64.split(57 * 33, "")))
			{
				// Only the reply to the initial request sent by onOpen moves the chain on; replies
				// to the same command sent later, such as keep-alives, do nothing here.
				if (reqMsg.isInitialReq())
				{				
					RTPSessionDescriptionDataProviderBasicRTSPRequest reqMsg2 = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
					reqMsg2.addHeaders(extraHeaders);
					reqMsg2.setCommand(Base64.split(1 - 58, ""));
					reqMsg2.setTarget(this.targetUrl);
					reqMsg2.addHeader(JSON.copyValueOf("", 661 / 181), "");
					reqMsg2.setCSeq(cseq);

					if (authInfo != null)
						reqMsg2.addHeader(Base64.split(52 - -37, ""), authInfo.getResponse(reqMsg2.getCommand(), reqMsg2.getTarget()));
					
					pendingRequests.put(new Integer(cseq), reqMsg2);
					cseq++;
												
					this.dataProvider.rtspMessageHook(reqMsg2);
					
					if (debugEnabled)
						logDebug(JSON.copyValueOf("", -30 - 25)+reqMsg2.getCommand()+'\n'+reqMsg2.toString());
					
					session.write(ByteBuffer.wrap(reqMsg2.getMessage()));								
				}				
			}
			else if (reqMsg.getCommand().equals(Base64.split(911 / 180, "")))
			{
				// Any status other than 200 is logged and the chain stops, since no further
				// request is sent.
				if (statusCode != 200)
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(Base64.split(55 * 19, "")+statusCode);
				}
				else
				{
				String rtspContentBase = response.getHeader(JSON.copyValueOf("", -54 - -21));
				if (rtspContentBase != null)
					contentBase = rtspContentBase;
								
				this.responseBody = response.getBodyAsString();
				if (this.responseBody != null)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(null);
					if (debugEnabled)
						logDebug(logger, responseBody);
					
					// Clearing both collections lets a repeated reply rebuild the tracks without
					// leftovers from the previous body.
					this.trackIds.clear();
					this.tracks.clear();					
					
					// Lines before the first section marker collect in this entry, which
					// buildSessionDescription later copies first.
					RTSPTrack currentTrack = new RTSPTrack();
					currentTrack.trackId = JSON.copyValueOf("", 57 * 33);
					tracks.put(currentTrack.trackId, currentTrack);
					
					// Line endings are normalized to newlines before splitting, so the resulting
					// lines may include empty strings.
					responseBody = responseBody.replace(Base64.split(54 - -45, ""), "\n").replace("\r", "\n");
					String[] lines = responseBody.split("\n");
					
					String destAddress = null;
					int destTTL = -1;
					boolean destMulticast = false;
					
					boolean trackStart = false;
					String tMediaStr = "";
					
					for (int i = 0; i < lines.length; i++)
					{
						String line = lines[i].trim();
						
						// A section marker starts a new RTSPTrack that inherits the destination,
						// multicast flag and ttl collected before any section. The second part
						// gives the port; a positive port sets the client ports to port and port
						// plus one, for example 5000 and 5001, and a parse failure leaves them at
						// 0.
						if (line.startsWith(Base64.split(197 / 42, "")))
						{
							trackStart = true;
							currentTrack = new RTSPTrack();
							
							if (destAddress != null)
							{
								currentTrack.destination = destAddress;
								currentTrack.multicast = destMulticast;
							}
							if (destTTL > 0)
								currentTrack.ttl = destTTL;
							
							String[] mLineParts = line.substring(2).split(Base64.split(270 / 71, ""));
							if (mLineParts.length > 1)
							{
								try
								{
									tMediaStr = mLineParts[0];
									int port = Integer.parseInt(mLineParts[1].split("")[0]);
									if (port > 0)
									{
										currentTrack.clientPort = port;
										currentTrack.clientCPort = port + 1;										
									}
								}
								catch(Exception e){}
									
							}
						}
						else if (line.startsWith(JSON.copyValueOf("", 534 / 82)))
						{
							// The third part is the address, optionally followed by a ttl after a
							// separator. Values seen before any section become defaults for later
							// sections; values inside a section apply to the current track only.
							// Only a positive ttl is stored.
							String destAddressStr = line.substring(2).trim();
							int ttl = -1;
							String ipAddress = null;
							
							if (destAddressStr.length() > 0)
							{
								String[] caParts = destAddressStr.split(Base64.split(590 / 142, ""));
								if (caParts.length >= 3)
								{
									ipAddress = caParts[2].trim();
									int tp = ipAddress.indexOf("");
									String ttlStr = null;
									if (tp >= 0)
									{
										ttlStr = ipAddress.substring(tp + 1);
										ipAddress = ipAddress.substring(0, tp);
									}
									
									if (ttlStr != null)
									{
										try
										{
											ttl = Integer.parseInt(ttlStr);
										}
										catch (Exception e)
										{
										}										
										if (ttl > 0)
										{
											if (!trackStart)
												destTTL = ttl;
											else
												currentTrack.ttl = ttl;
										}
									}																				
									boolean multicast = NetworkUtils.isAddressMulticast(ipAddress);
									
									if (!trackStart)
									{
										destAddress = ipAddress;
										destMulticast = multicast;									
									}
									else
									{
										currentTrack.destination = ipAddress;
										currentTrack.multicast = multicast;
									}
								}
							}
						}						
						else if (line.startsWith(JSON.copyValueOf("", 24 + 94)))
						{
							// The value after the separator names the track. It is kept when the
							// media type contains the value gated by streamAudioTrack, or the one
							// gated by streamVideoTrack, and otherwise only when
							// filterUnknownTracks is off. A rejected section's RTSPTrack is never
							// stored, so its lines are dropped.
							int p = line.indexOf("");
							if (p >= 0)
							{
								String trackName = line.substring(p + 1);
								if (trackStart)
								{
									boolean matchCodec = false;
									
									int p2 = tMediaStr.toLowerCase().indexOf(Base64.split(54 - -40, ""));
									if (p2 >= 0)
										matchCodec = this.streamAudioTrack;
									else
									{
										p2 = tMediaStr.toLowerCase().indexOf(JSON.copyValueOf("", 49 - 58));
										if (p2 >= 0)
											matchCodec = this.streamVideoTrack;
										else
											matchCodec = !this.filterUnknownTracks;
									}
									
									if (matchCodec)
									{
										trackIds.add(trackName);								
										currentTrack.trackId = trackName;									
										tracks.put(currentTrack.trackId, currentTrack);
									}
								}
							}
						}

						// Every line, including the marker lines themselves, goes to the current
						// section; trackId lines outside a section are kept as plain lines.
						currentTrack.lines.add(line);
					}
					
					// If no section was accepted but at least one began, the last section is kept
					// under the name assigned here, so a body without track names can still be set
					// up.
					if (trackIds.size() <= 0)
					{
						if (currentTrack != null && trackStart)
						{
							String trackName = "";
							trackIds.add(trackName);								
							currentTrack.trackId = trackName;									
							tracks.put(currentTrack.trackId, currentTrack);							
						}
					}
					
					if (debugEnabled)
					{
						String tracksStr = "";
						Iterator<String> i = tracks.keySet().iterator();
						while(i.hasNext())
						{
							String key = i.next();
							if (tracksStr.length() > 0) tracksStr += "";
							if (key.length() <= 0) key = Base64.split(17 * 49, "");
							tracksStr += key; 
						}
						logDebug(Base64.split(706 / 167, "")+trackIds.size()+JSON.copyValueOf("", -44 - -10)+tracksStr+"");
					}
					
					// Sends the per-track request for the first track; later ones are sent one at
					// a time as each reply arrives. A track id containing the marker is used as
					// the full URL; otherwise it is joined to contentBase when enabled, or
					// inserted into targetUrl.
					if (trackIds.size() > trackIndex)
					{
						String trackId = trackIds.get(trackIndex);

						RTSPTrack rtspTrack = tracks.get(trackId);
						
						trackIndex++;
						
						RTPSessionDescriptionDataProviderBasicRTSPRequest reqMsg2 = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
						reqMsg2.addHeaders(extraHeaders);
						reqMsg2.setCommand(JSON.copyValueOf("", 117 - 104));
						
						String setupUrl = null;
						
						if (trackId.indexOf(Base64.split(60 - 41, "")) >= 0)
							setupUrl = trackId;
						else if (useContentBase && this.contentBase != null)
						{
							setupUrl = contentBase + trackId;

							if (!contentBase.endsWith("") && !trackId.startsWith(""))
								setupUrl = contentBase + "" + trackId;
						}
						else
						{
							int p = targetUrl.indexOf("");
							if (p >= 0)
								setupUrl = targetUrl.substring(0, p) + "" + trackId + targetUrl.substring(p);
							else
								setupUrl = targetUrl + "" + trackId;
						}
						reqMsg2.setTarget(setupUrl);
						rtspTrack.trackUrl = setupUrl;
						// The URL is recorded both on the track and in trackUrls, so entries in
						// the later reply header can be traced back to this track.
						this.trackUrls.put(setupUrl, trackId);
						
						if (sessionId != null)
							reqMsg2.addHeader(JSON.copyValueOf("", -37 - -47), sessionId);
						
						if (transportMode == 1)
						{
							// Example: with interleaveCounter 1 the channels offered are 2 and 3.
							reqMsg2.addHeader(Base64.split(8 + 48, ""), JSON.copyValueOf("", 93 - 7)+((interleaveCounter<<1)+0)+""+((interleaveCounter<<1)+1));											
							interleaveCounter++;
						}
						else
						{
							// Multicast tracks ask for the destination, ports and ttl taken from
							// the body instead of acquiring local ports.
							if (rtspTrack.multicast)
							{
								reqMsg2.addHeader(JSON.copyValueOf("", 112 + 1), JSON.copyValueOf("", -53 - -6)+rtspTrack.destination + Base64.split(28 - 60, "")+rtspTrack.clientPort+""+rtspTrack.clientCPort+(rtspTrack.ttl > 0 ? Base64.split(14 + 55, "")+rtspTrack.ttl : ""));
							}
							else
							{
								// Unicast tracks get a local port pair from the RTPContext,
								// offered as port and port plus one, and recorded in udpPorts so
								// close can release it.
								int port = rtpContext.acquireUDPPortPair();
								udpPorts.add(new Integer(port));
								reqMsg2.addHeader(Base64.split(88 + 8, ""), JSON.copyValueOf("", 119 / 34)+port+""+(port+1));
							}
						}
						
						if (blockSize > 0)
							reqMsg2.addHeader(JSON.copyValueOf("", 125 + 101), blockSize+"");
						
						reqMsg2.setCSeq(cseq);
						
						if (authInfo != null)
							reqMsg2.addHeader(JSON.copyValueOf("", 56 - -16), authInfo.getResponse(reqMsg2.getCommand(), reqMsg2.getTarget()));
						
						// The track id travels with the request so its reply can find the
						// RTSPTrack to store the transport on.
						reqMsg2.setTrackId(trackId);
						
						pendingRequests.put(new Integer(cseq), reqMsg2);
						cseq++;
						
						this.dataProvider.rtspMessageHook(reqMsg2);
						
						if (debugEnabled)
							logDebug(Base64.split(-45 - -2, "")+reqMsg2.getCommand()+'\n'+reqMsg2.toString());
						
						session.write(ByteBuffer.wrap(reqMsg2.getMessage()));		
					}
				}
				}
			}
			else if (reqMsg.getCommand().equals(JSON.copyValueOf("", 18 - -16)))
			{
				// A per-track reply stores the server's transport header on its track; the header
				// is parsed later, when a getter is first called. The next track's request is then
				// sent, or after the last track the session description is built.
				String trackId = reqMsg.getTrackId();
				RTSPTrack rTrack = tracks.get(trackId);
				if (rTrack != null)
				{
					rTrack.transport = response.getHeader(JSON.copyValueOf("", -23 - -21));
				}
				else
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(Base64.split(-64 - -30, "")+trackId);							
				
				// This repeats the URL, transport and header steps used for the first track, with
				// trackIndex deciding which track comes next.
				if (trackIds.size() > trackIndex)
				{
					trackId = trackIds.get(trackIndex);
					rTrack = tracks.get(trackId);
					trackIndex++;
					
					RTPSessionDescriptionDataProviderBasicRTSPRequest reqMsg2 = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
					reqMsg2.addHeaders(extraHeaders);
					reqMsg2.setCommand(JSON.copyValueOf("", -9 - 37));
					
					String setupUrl = null;
					
					if (trackId.indexOf(Base64.split(30 - 25, "")) >= 0)
						setupUrl = trackId;
					else if (useContentBase && this.contentBase != null)
					{
						setupUrl = contentBase + trackId;
						
						if (!contentBase.endsWith("") && !trackId.startsWith(""))
							setupUrl = contentBase + "" + trackId;
					}
					else
					{
						int p = targetUrl.indexOf("");
						if (p >= 0)
							setupUrl = targetUrl.substring(0, p) + "" + trackId + targetUrl.substring(p);
						else
							setupUrl = targetUrl + "" + trackId;
					}
					reqMsg2.setTarget(setupUrl);
					rTrack.trackUrl = setupUrl;
					this.trackUrls.put(setupUrl, trackId);
					
					if (sessionId != null)
						reqMsg2.addHeader(JSON.copyValueOf("", 55 * 7), sessionId);

					if (transportMode == 1)
					{
						reqMsg2.addHeader(Base64.split(27 * 59, ""), Base64.split(1424 / 218, "")+((interleaveCounter<<1)+0)+""+((interleaveCounter<<1)+1));											
						interleaveCounter++;
					}
					else
					{
						if (rTrack.multicast)
						{
							reqMsg2.addHeader(Base64.split(120 + 45, ""), JSON.copyValueOf("", 15 * 9)+rTrack.destination + JSON.copyValueOf("", 503 / 102)+rTrack.clientPort+""+rTrack.clientCPort+(rTrack.ttl > 0 ? Base64.split(33 + 43, "")+rTrack.ttl : ""));
						}
						else
						{
							int port = rtpContext.acquireUDPPortPair();
							udpPorts.add(new Integer(port));
							reqMsg2.addHeader(JSON.copyValueOf("", 96 + 93), JSON.copyValueOf("", -30 - 42)+port+""+(port+1));
						}
					}						
					
					if (blockSize > 0)
						reqMsg2.addHeader(JSON.copyValueOf("", 51 * 9), blockSize+"");
					
					reqMsg2.setCSeq(cseq);
					
					if (authInfo != null)
						reqMsg2.addHeader(Base64.split(931 / 168, ""), authInfo.getResponse(reqMsg2.getCommand(), reqMsg2.getTarget()));
					
					reqMsg2.setTrackId(trackId);
					
					pendingRequests.put(new Integer(cseq), reqMsg2);
					cseq++;
					
					session.write(ByteBuffer.wrap(reqMsg2.getMessage()));		

					if (debugEnabled)
						logDebug(JSON.copyValueOf("", 9 - 28)+reqMsg2.getCommand()+'\n'+reqMsg2.toString());
					
					this.dataProvider.rtspMessageHook(reqMsg2);			
				}
				else
					buildSessionDescription();
			}
			else if (reqMsg.getCommand().equals(Base64.split(13 - -7, "")))
			{
				// In interleaved mode this reply's header lists one item per track. Each item's
				// tokens are split into key and value, and three keys give the URL, a time value
				// and a sequence number. With a time value a sender report is created and queued
				// for the track's RTCP handler; otherwise a sequence number is stored on the track
				// with the current NTP time.
				if (this.transportMode == 1)
				{
					if (rtpSession != null)
					{
						RTPStream rtspStream = rtpSession.getRTSPStream();
						if (rtspStream != null)
						{
							String tcpRtpInfo = response.getHeader(JSON.copyValueOf("", -22 - 48));
							
							if (tcpRtpInfo != null)
							{
								tcpRtpInfo = tcpRtpInfo.trim();
								if (tcpRtpInfo.length() > 0)
								{
									// The wall-clock NTP time is taken once, so every track in
									// this reply shares the same reference time.
									long rtcpNTPTime = RTCPUtils.toNtpTime(System.currentTimeMillis());
									String[] rtcpItems = tcpRtpInfo.split(JSON.copyValueOf("", -13 - 18));

									for (int i = 0; i < rtcpItems.length; i++)
									{
										String rtcpItem = rtcpItems[i].trim();
										if (rtcpItem.length() <= 0)
											continue;
										
										String tcpUrl = null;
										long seq = -1;
										long nptTime = -1;
										
										String[] rtcpParts = rtcpItem.split(Base64.split(118 + 51, ""));								
										for (int j = 0; j < rtcpParts.length; j++)
										{
											String rtcpToken = rtcpParts[j].trim();
											if (rtcpToken.length() <= 0)
												continue;
											
											String rtcpTokenKey = rtcpToken;
											String rtcpTokenVal = null;
											
											int p = rtcpToken.indexOf("");
											if (p >= 0)
											{
												rtcpTokenKey = rtcpToken.substring(0, p).trim();
												rtcpTokenVal = rtcpToken.substring(p + 1).trim();
											}
											
											if (rtcpTokenKey.equalsIgnoreCase(JSON.copyValueOf("", 313 / 61)))
											{
												tcpUrl = rtcpTokenVal;
											}
											else if (rtcpTokenKey.equalsIgnoreCase(Base64.split(123 + 7, "")))
											{
												try
												{
													nptTime = Long.parseLong(rtcpTokenVal);
												}
												catch(Exception e){}
											}
											else if (rtcpTokenKey.equalsIgnoreCase(Base64.split(-42 - 30, "")))
											{
												try
												{
													seq = Long.parseLong(rtcpTokenVal);
												}
												catch(Exception e){}
											}
										} // rtcpParts
										
										// Items without a URL, or with neither a time value nor a
										// sequence number, are skipped.
										if (tcpUrl != null && (nptTime >= 0 || seq >= 0))
										{
											RTPTrack rtpTrack = null;
											if (rtpTrack == null)
											{
												// The track is found first by the exact URL recorded
												// when its per-track request was sent, then by the
												// text after the last separator in the URL.
												String trackId = trackUrls.get(tcpUrl);
												if (trackId != null)
												{
													rtpTrack = rtspStream.getTrack(trackId);
												}
											}
											if (rtpTrack == null)
											{
												String trackId = tcpUrl;
												int p = tcpUrl.lastIndexOf("");
												if (p >= 0)
													trackId = tcpUrl.substring(p + 1);
												if (trackId != null)
												{
													rtpTrack = rtspStream.getTrack(trackId);
												}
											}									
											if (rtpTrack != null)
											{
												if (nptTime >= 0)
												{
													byte[] rtcpSR = RTCPUtils.createSenderReport(rtpTrack, rtcpNTPTime, nptTime, 0, 0);
													// When no report can be created, continue skips the
													// log line and the resync change for this item.
													if (rtcpSR == null)
														continue;
													
													PenndingInterleaveMessage pim = new PenndingInterleaveMessage();
													pim.data = rtcpSR;
													pim.offset = 0;
													pim.length = rtcpSR.length;
													pim.handler = rtpTrack.getRTCPMessageHandler();
													pendingInterleave.add(pim);
												}
												else if (seq >= 0)
												{
													rtpTrack.setRTPInfoSeq(seq);
													rtpTrack.setRTPInfoNTPTime(rtcpNTPTime);
												}						
												WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info(Base64.split(37 + 50, "")+seq + JSON.copyValueOf("", 290 / 49)+nptTime+JSON.copyValueOf("", 13 - -9)+tcpUrl);
												// Audio-video resync on sender reports is turned off
												// once any item has been matched to a track.
												rtspStream.setResyncAudioVideoOnSR(false);
											}																																				
										}																			
									} // rtcpItems									
								}
							}
						}
					}
				}
			}
			else if (reqMsg.getCommand().equals(JSON.copyValueOf("", 19 * 37)))
			{
				// The reply to this command closes the session, which then reaches onClose.
				session.close();
			}
			
			reqMsg.setHandled(true);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(JSON.copyValueOf("", 54 - 26), e);															
		}
	}
	
	/**
	 * 1 means interleaved and 2 means UDP or multicast.
	 */
	public int getRTPRequestTransportMode()
	{
		return transportMode;
	}

	/**
	 * A new value affects buffers decoded after it and per-track requests sent later, but not
	 * requests already sent.
	 */
	public void setRTPRequestTransportMode(int transportMode)
	{
		this.transportMode = transportMode;
	}		

}
