/*
 * Holds the runtime state of one application instance: its clients, RTP, HTTP streamer and
 * push-publish sessions, publishers, play-stream index, listener sets, I/O and connection
 * counters, and configuration values. The constructor copies timeouts from the virtual host, loads
 * the configuration, and attaches the nested validator classes to the connection and license
 * counters; init then loads persistent shared objects from the derived storage path. Clients enter
 * through initClient and leave through shutdownClient, which folds their I/O totals into the
 * instance counters and reports the disconnect to the connection counter under the virtual host's
 * application lock. Session collections share clientsLock, while each listener set is guarded by
 * its own monitor and copied before callbacks run. getProtocolUsage walks all of this state to
 * mark which protocol slots are in use.
 */
package com.lanteza.wms.application;

import com.lanteza.util.AMFUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.util.NoMBean;
import com.lanteza.util.SystemUtils;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.client.IClientNotify;
import com.lanteza.wms.client.IConnectionNotify;
import com.lanteza.wms.client.IConnectionValidator;
import com.lanteza.wms.client.ILicenseValidator;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.dvr.DvrApplicationContext;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.http.streammanager.HTTPStreamManager;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerList;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionNotify;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacache.impl.MediaCacheImpl;
import com.lanteza.wms.mediacache.model.MediaCache;
import com.lanteza.wms.mediacache.model.MediaCacheSourceFilter;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.mediacaster.IMediaCasterNetConnection;
import com.lanteza.wms.mediacaster.IMediaCasterNotify;
import com.lanteza.wms.mediacaster.IMediaCasterNotify2;
import com.lanteza.wms.mediacaster.IMediaCasterValidateMediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamManager;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.module.IModuleNotify;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.module.ModuleFunctions;
import com.lanteza.wms.module.ModuleItem;
import com.lanteza.wms.module.ModuleList;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.pushpublish.model.IPushPublish;
import com.lanteza.wms.pushpublish.model.IPushPublishSession;
import com.lanteza.wms.pushpublish.model.IPushPublishSessionNotify;
import com.lanteza.wms.pushpublish.protocol.rtmp.PushPublishRTMP;
import com.lanteza.wms.pushpublish.protocol.rtmp.PushPublishRTMPNetConnectionSession;
import com.lanteza.wms.rtp.model.IRTPSessionNotify;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.sharedobject.ISharedObjectNotify;
import com.lanteza.wms.sharedobject.ISharedObjects;
import com.lanteza.wms.sharedobject.SharedObjects;
import com.lanteza.wms.stream.IMediaListProvider;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderActionNotify;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamFileMapper;
import com.lanteza.wms.stream.IMediaStreamNameAliasProvider;
import com.lanteza.wms.stream.IMediaStreamNameAliasProvider2;
import com.lanteza.wms.stream.IMediaStreamNotify;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.IMediaWriterActionNotify;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamFileMapperBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;
import com.lanteza.wms.stream.livedvr.DvrRecorderList;
import com.lanteza.wms.stream.livedvr.IDvrStreamManagerActionNotify;
import com.lanteza.wms.stream.livedvr.IDvrStreamManagerActionNotify2;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorderActionNotify;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorderControl;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizerActionNotify;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizerControl;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoderControl;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoderNotify;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderApplicationContext;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.timedtext.model.TimedTextProviderConfiguration;
import com.lanteza.wms.util.ApplicationUtils;
import com.lanteza.wms.util.MediaCasterUtils;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.support.BaseIoSession;

/**
 * The instance is also its own default stream-name alias provider, packetizer control, transcoder
 * control and DVR recorder control, because the matching fields start out as this. Each one can be
 * replaced through its setter, and the internal code always reads the field rather than calling
 * these methods on this directly.
 */
public class ApplicationInstance implements IApplicationInstance, IMediaStreamNameAliasProvider, ILiveStreamPacketizerControl, ILiveStreamTranscoderControl, ILiveStreamDvrRecorderControl
{

	/**
	 * Sits between the license counters and the application's own license validator. The
	 * constructor gives this object to every LicenseCounter, so each license check rewrites its
	 * validation bytes here before they are handed on.
	 */
	class LicenseValidator implements ILicenseValidator
	{
		/**
		 * Owning instance, used only to reach its application's validator.
		 */
		private ApplicationInstance app = null;

		public LicenseValidator(ApplicationInstance app)
		{
			this.app = app;
		}

		@Override
		public boolean validateLicense(LicenseCounter licenseCounter, LicenseHolder licenseHolder, byte[] validationBytes)
		{
			// The key bytes are the toByteArray form of a BigInteger stored in
			// MediaStreamBase.sinfo, which is big-endian two's complement, so the key length
			// depends on the stored value.
			byte[] t = ((BigInteger) MediaStreamBase.sinfo.get(JSON.copyValueOf("", 76 + 51))).toByteArray();
			// XORs each byte in place with the key, cycling from offset 3. Byte 0 uses key[3] and
			// byte 1 uses key[4]; with a 5-byte key, byte 2 wraps round to key[0]. The caller's
			// array is changed, not copied.
			for (int i = 0; i < validationBytes.length; i++)
				validationBytes[i] ^= t[(i + 3) % t.length];
			// Casts the IApplication to Application, so this works only when the owning
			// application is that concrete class. The rewritten bytes and the validator's answer
			// are passed through unchanged.
			return ((Application) app.application).getLicenseValidator().validateLicense(licenseCounter, licenseHolder, validationBytes);
		}
	}

	/**
	 * Applies the same in-place rewrite as LicenseValidator, but for connection checks. It is
	 * installed on connectionCounter at the end of the constructor, after the configuration has
	 * been loaded.
	 */
	class ConnectionValidator implements IConnectionValidator
	{
		private ApplicationInstance app = null;

		public ConnectionValidator(ApplicationInstance app)
		{
			this.app = app;
		}

		@Override
		public boolean validateConnection(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, byte[] validationBytes)
		{
			// Takes its key from a different sinfo entry than LicenseValidator does, then applies
			// the same cyclic XOR starting at offset 3.
			byte[] t = ((BigInteger) MediaStreamBase.sinfo.get(Base64.split(-20 - 50, ""))).toByteArray();
			for (int i = 0; i < validationBytes.length; i++)
				validationBytes[i] ^= t[(i + 3) % t.length];
			// Delegates to the Application's connection validator with the rewritten bytes and
			// returns its result unchanged.
			return ((Application) app.application).getConnectionValidator().validateConnection(connectionCounter, connectionHolder, validationBytes);
		}
	}

	/**
	 * Registered on connectionCounter in the constructor. It mirrors every accept, reject and
	 * disconnect event into the per-type simple counters, which getConnectionCounter(int) then
	 * exposes.
	 */
	class ConnectionNotifier implements IConnectionNotify
	{
		private ApplicationInstance app = null;

		public ConnectionNotifier(ApplicationInstance app)
		{
			this.app = app;
		}

		@Override
		public void onAcceptConnection(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, Date connectionDate, long connectionId)
		{
			// The connection type indexes an 8-slot array, so types must lie between 0 and 7; any
			// other value throws ArrayIndexOutOfBoundsException inside the counter callback.
			connectionCounters[connectionHolder.getConnectionType()].incrementAccept(connectionHolder, connectionDate, connectionId);
		}

		@Override
		public void onRejectConnection(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, int reason, Date connectionDate, long connectionId)
		{
			// Uses the same per-type indexing as onAcceptConnection and passes the reject reason
			// through unchanged.
			connectionCounters[connectionHolder.getConnectionType()].incrementReject(connectionHolder, reason, connectionDate, connectionId);
		}

		@Override
		public void onDisconnect(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, boolean accepted, Date connectionDate, long connectionId)
		{
			// The accepted flag lets the simple counter tell whether the departing connection had
			// earlier been counted as accepted.
			connectionCounters[connectionHolder.getConnectionType()].decrement(connectionHolder, accepted, connectionDate, connectionId);
		}

	}

	/**
	 * Assigned from the constructor argument after fixName, so it is not empty once construction
	 * finishes; setName can still store any value later.
	 */
	private String name = "";
	/**
	 * Map of the streams in this instance, created in the constructor with a back-reference to
	 * this instance.
	 */
	private MediaStreamMap streams = null;
	private IApplication application = null;

	/**
	 * Default stream type. initClient copies it to each new client, and the constructor uses it to
	 * look up the stream definition on the virtual host.
	 */
	private String streamType = Base64.split(53 * 7, "");
	protected WMSProperties properties = new WMSProperties();
	protected WMSProperties streamProperties = new WMSProperties();
	protected WMSProperties mediaCasterProperties = new WMSProperties();
	protected WMSProperties mediaReaderProperties = new WMSProperties();
	protected WMSProperties mediaWriterProperties = new WMSProperties();
	protected WMSProperties rtpProperties = new WMSProperties();
	protected WMSProperties liveStreamPacketizerProperties = new WMSProperties();
	protected WMSProperties transcoderProperties = new WMSProperties();
	protected WMSProperties httpStreamerProperties = new WMSProperties();
	/**
	 * These property bags start out empty. The getters return these same objects, so callers edit
	 * the live settings in place rather than a copy.
	 */
	protected WMSProperties managerProperties = new WMSProperties();

	private boolean acceptConnection = true;

	private String streamStorageDir = "";
	private String rsoStorageDir = "";
	private String streamKeyDir = "";

	/**
	 * Live client list. clientsLock guards it together with clientCountTotal, the RTP and HTTP
	 * session structures, publishers and lastTouchTime.
	 */
	private List<IClient> clients = new ArrayList<IClient>();
	/**
	 * Lifetime total that grows for every client, RTP session and HTTP session added. Nothing in
	 * this class decreases it.
	 */
	private int clientCountTotal = 0;
	/**
	 * The read lock covers snapshots and counts, and the write lock covers adds and removes. The
	 * getters copy under the read lock, so callers can iterate the result without holding the
	 * lock.
	 */
	private WMSReadWriteLock clientsLock = new WMSReentrantReadWriteLock();

	/**
	 * Non-persistent and persistent shared-object stores. The persistent flag on getSharedObjects
	 * and on the listener methods selects which store is used.
	 */
	private ISharedObjects sharedObjects = new SharedObjects(false);
	private ISharedObjects persistentSharedObjects = new SharedObjects(true);

	/**
	 * Each listener set is guarded by synchronizing on the set itself. The notify methods copy the
	 * set before calling out, so callbacks never run while the monitor is held.
	 */
	private Set<IClientNotify> clientListeners = new HashSet<IClientNotify>();
	private Set<IRTPSessionNotify> rtpListeners = new HashSet<IRTPSessionNotify>();
	private Set<IHTTPSessionNotify> httpListeners = new HashSet<IHTTPSessionNotify>();
	private Set<IModuleNotify> moduleListeners = new HashSet<IModuleNotify>();
	private Set<IMediaWriterActionNotify> mediaWriterListeners = new HashSet<IMediaWriterActionNotify>();
	private Set<IPushPublishSessionNotify> pushPublishListeners = new HashSet<IPushPublishSessionNotify>();

	/**
	 * One aggregate counter covers every session kind, and there are eight per-type counters
	 * beside it. The last* fields hold the previous snapshots that the addIOPerformance methods
	 * use to compute deltas.
	 */
	private IOPerformanceCounter ioPerformanceCounter = new IOPerformanceCounter();
	private IOPerformanceCounter[] ioPerformanceCounters = new IOPerformanceCounter[8];
	private IOPerformanceCounter lastIoPerformanceCounter = null;
	private IOPerformanceCounter[] lastIoPerformanceCounters = new IOPerformanceCounter[8];

	/**
	 * Top-level connection counter. ConnectionNotifier mirrors its events into connectionCounters,
	 * and its validator is set at the end of the constructor.
	 */
	private ConnectionCounter connectionCounter = new ConnectionCounter();
	/**
	 * Twenty license counters indexed by type. getLicenseCounter returns null for an index of 20
	 * or more.
	 */
	private LicenseCounter licenseCounters[] = new LicenseCounter[20];
	private LicenseValidator licenseValidator = new LicenseValidator(this);
	/**
	 * Eight per-type simple counters. The constructor fills them in the same loop that creates the
	 * per-type I/O counters, so the two arrays must keep the same length.
	 */
	private ConnectionCounterSimple connectionCounters[] = new ConnectionCounterSimple[8];
	private ConnectionValidator connectionValidator = new ConnectionValidator(this);

	/**
	 * Started when the instance is constructed. It feeds getDateStarted, getTimeRunning and the
	 * logged duration.
	 */
	private ElapsedTimer elapsedTimer = new ElapsedTimer();
	/**
	 * Wall-clock time in milliseconds of the last client, RTP session or HTTP session removal.
	 * shutdownClient, removeRTPSession and removeHTTPStreamerSession overwrite it.
	 */
	private long clientRemoveTime = 0;

	/**
	 * Two-way index of playing streams, from name to streams and from stream to name. Both maps
	 * are guarded by the playStreamsByName monitor and kept consistent by addPlayStreamByName and
	 * removePlayStreamByName.
	 */
	private Map<String, List<IMediaStream>> playStreamsByName = new HashMap<String, List<IMediaStream>>();
	private Map<IMediaStream, String> playStreamNamesByStream = new HashMap<IMediaStream, String>();

	private MediaCasterStreamMap mediaCasterStreams = null;
	private Set<IMediaCasterNotify> mediaCasterListeners = new HashSet<IMediaCasterNotify>();
	private Set<IMediaReaderActionNotify> mediaReaderListeners = new HashSet<IMediaReaderActionNotify>();
	private Set<ILiveStreamPacketizerActionNotify> liveStreamPacketizerListeners = new HashSet<ILiveStreamPacketizerActionNotify>();
	private Set<ILiveStreamTranscoderNotify> liveStreamTranscoderListeners = new HashSet<ILiveStreamTranscoderNotify>();

	private ModuleFunctions modFunctions = new ModuleFunctions();
	private ModuleList moduleList = new ModuleList();

	/**
	 * Timeout defaults in milliseconds. When a virtual host exists, the constructor replaces these
	 * with the host's values.
	 */
	private int applicationTimeout = 6000;
	private int pingTimeout = 12000;
	private int validationFrequency = 8000;
	private int maximumPendingWriteBytes = 0;
	/**
	 * Default read limit of 512 * 1024 = 524288 bytes; the virtual host does not override it in
	 * the constructor.
	 */
	private int maximumPendingReadBytes = 512 * 1024;
	private int maximumSetBufferTime = 0;
	private String repeaterOriginUrl = null;
	private String repeaterQueryString = null;
	private String[] allowDomains = null;
	/**
	 * A value of -1 means no override, because initClient passes only a positive idle frequency on
	 * to the client.
	 */
	private int clientIdleFrequency = -1;
	private int rtpIdleFrequency = -1;
	private int mediacasterRTPRTSPTransportMode = 2;

	private String streamVideoSampleAccess = "";
	private String streamAudioSampleAccess = "";
	private String streamReadAccess = "";
	private String streamWriteAccess = "";
	private String sharedObjectReadAccess = "";
	private String sharedObjectWriteAccess = "";

	/**
	 * Fallback used by both RTP authentication getters whenever their own method is null.
	 */
	private String defaultAuthenticationMethod = JSON.copyValueOf("", 42 - -40);
	private String rtpPublishAuthenticationMethod = null;
	private String rtpPlayAuthenticationMethod = null;
	/**
	 * Plain integer settings with defaults; this class only stores and returns them.
	 */
	private int rtpAVSyncMethod = 1;
	private int rtpMaxRTCPWaitTime = 10000;

	/**
	 * RTSP session timeout in milliseconds, 90000 by default, stored for use by other code.
	 */
	private int rtspSessionTimeout = 90000;
	private int rtspMaximumPendingWriteBytes = 0;

	/**
	 * Flat list of every RTP session, plus an index by stream name that only
	 * registerPlayRTPSession fills.
	 */
	private List<RTPSession> rtpSessions = new ArrayList<RTPSession>();
	private Map<String, List<RTPSession>> rtpSessionsByName = new HashMap<String, List<RTPSession>>();
	private List<IHTTPStreamerSession> httpStreamerSessions = new ArrayList<IHTTPStreamerSession>();
	/**
	 * Seven-slot arrays indexed by HTTP session protocol. The constructor fills every slot with an
	 * empty collection, so readers never meet a null slot inside the 0 to 6 range.
	 */
	private List<IHTTPStreamerSession>[] httpStreamerSessionsByProtocol = new ArrayList[7];
	@SuppressWarnings("unchecked")
	private Map<String, List<IHTTPStreamerSession>>[] httpStreamerSessionsByProtocolAndName = new HashMap[7];

	/**
	 * Per-stream and flat lists of push-publish sessions. Both are guarded by pushPublishLock
	 * rather than clientsLock.
	 */
	private Map<IMediaStream, List<IPushPublishSession>> pushPublishSessionsByStream = new HashMap<IMediaStream, List<IPushPublishSession>>();
	private List<IPushPublishSession> pushPublishSessions = new ArrayList<IPushPublishSession>();
	private Object pushPublishLock = new Object();

	/**
	 * Publishers share clientsLock with the session collections.
	 */
	private List<Publisher> publishers = new ArrayList<Publisher>();

	/**
	 * Upper bound on how many missing ancestor directories createStorageDirs will create. A value
	 * of zero or less turns directory creation off.
	 */
	private int maxStorageDirDepth = 25;
	private IMediaStreamFileMapper streamFileMapper = new MediaStreamFileMapperBase();

	// transcoder / packetizer / HTTP Streamer
	private String liveStreamPacketizerList = null;
	/**
	 * Raw list strings as configured. The matching *Names lists hold the trimmed, non-empty
	 * entries that the setters parse, and each list is guarded by its own monitor.
	 */
	private String liveStreamTranscoderList = null;
	private List<String> liveStreamPacketizerNames = new ArrayList<String>();
	private List<String> liveStreamTranscoderNames = new ArrayList<String>();

	private String httpStreamerList = null;
	private List<String> httpStreamerNames = new ArrayList<String>();

	/**
	 * Defaults to this instance, which resolves aliases through alias files. Every
	 * internalResolve* method goes through this field, so a replacement provider takes effect on
	 * the next call.
	 */
	private IMediaStreamNameAliasProvider streamNameAliasProvider = this;
	/**
	 * One lazily created context per HTTP streamer name, guarded by synchronizing on the map.
	 */
	private Map<String, IHTTPStreamerApplicationContext> httpStreamerApplicationContexts = new HashMap<String, IHTTPStreamerApplicationContext>();

	/**
	 * Both contexts are created in the constructor with this instance, before the configuration is
	 * loaded.
	 */
	private LiveStreamTranscoderApplicationContext transcoderApplicationContext = null;
	private DvrApplicationContext dvrApplicationContext = null;

	/**
	 * Stays null until a range is added. While it is null, isRTPIncomingDatagramPortValid rejects
	 * every port.
	 */
	private List<DatagramPortRange> rtpDatagramPortRanges = null;

	/**
	 * Defaults to this instance, whose isLiveStreamPacketize and isLiveStreamTranscode rules apply
	 * until a replacement is set.
	 */
	private ILiveStreamPacketizerControl liveStreamPacketizerControl = this;
	private ILiveStreamTranscoderControl liveStreamTranscoderControl = this;

	/**
	 * Null unless a validator is set; this class only stores it.
	 */
	private IMediaCasterValidateMediaCaster mediaCasterValidator = null;
	/**
	 * -1 until the first call to touch; guarded by clientsLock like the session state.
	 */
	private long lastTouchTime = -1L;
	private int touchTimeout = 5000;

	private String rtspBindIpAddress = null;
	private String rtspConnectionIpAddress = Base64.split(213 / 49, "");
	private String rtspConnectionAddressType = Base64.split(35 * 5, "");
	private String rtspOriginIpAddress = JSON.copyValueOf("", 746 / 146);
	private String rtspOriginAddressType = JSON.copyValueOf("", 39 * 21);

	/**
	 * Copied to every client in initClient, after the constructor has read it from the properties.
	 */
	private boolean validateFMLEConnections = true;

	protected WMSProperties dvrProperties = new WMSProperties();
	private ILiveStreamDvrRecorderControl liveStreamDvrRecorderControl = this;
	private String dvrRecorderList = null;
	private List<String> dvrRecorderNames = new ArrayList<String>();
	private Set<ILiveStreamDvrRecorderActionNotify> dvrRecorderListeners = new HashSet<ILiveStreamDvrRecorderActionNotify>();

	private Set<IDvrStreamManagerActionNotify> dvrStreamManagerListeners = new HashSet<IDvrStreamManagerActionNotify>();

	/**
	 * Null unless it is set through setMediaListProvider.
	 */
	private IMediaListProvider mediaListProvider = null;

	private boolean debugAppTimeout = false;
	private String vodTimedTextProviderList;
	/**
	 * Despite its name this is a list. setVODTimedTextProviderList rebuilds it under its own
	 * monitor, and the getter returns this live list itself.
	 */
	private ArrayList<String> vodTimedTextProviderSet = new ArrayList<String>();

	protected WMSProperties timedTextProperties = new WMSProperties();

	/**
	 * Empty by default, so isMediaCacheSourceAllowed rejects every URI until filters are added to
	 * the returned list.
	 */
	private List<MediaCacheSourceFilter> mediaCacheFilters = new ArrayList<MediaCacheSourceFilter>();
	private WMSProperties streamRecorderProperties = new WMSProperties();

	/**
	 * Package-private constructor. The maps and contexts are built first because they need this
	 * instance, and virtual host values are copied before loadConfig runs. The property reads and
	 * the validator installation come only after the configuration has loaded.
	 */
	ApplicationInstance(String name, IApplication application)
	{
		// fixName calls length(), so a null name throws NullPointerException here.
		this.name = fixName(name);
		this.application = application;

		// The stream map, the media caster map, and the transcoder and DVR contexts each receive
		// this instance, so they exist before the configuration load and the property reads below.
		streams = new MediaStreamMap(this);
		mediaCasterStreams = new MediaCasterStreamMap(this);
		transcoderApplicationContext = new LiveStreamTranscoderApplicationContext(this);
		dvrApplicationContext = new DvrApplicationContext(this);

		// The notifier writes into connectionCounters, which the loop below fills before the
		// constructor returns.
		ConnectionNotifier connectionNotifier = new ConnectionNotifier(this);
		connectionCounter.addConnectionListener(connectionNotifier);

		// Fills each per-protocol map so that lookups can index a slot without a null check.
		for (int i = 0; i < httpStreamerSessionsByProtocolAndName.length; i++)
		{
			httpStreamerSessionsByProtocolAndName[i] = new HashMap<String, List<IHTTPStreamerSession>>();
		}

		for (int i = 0; i < httpStreamerSessionsByProtocol.length; i++)
		{
			httpStreamerSessionsByProtocol[i] = new ArrayList<IHTTPStreamerSession>();
		}

		// One loop fills both 8-slot arrays, relying on connectionCounters having the same length
		// as ioPerformanceCounters.
		for (int i = 0; i < ioPerformanceCounters.length; i++)
		{
			ioPerformanceCounters[i] = new IOPerformanceCounter();
			connectionCounters[i] = new ConnectionCounterSimple();
		}

		// Each license counter gets its type index and the shared LicenseValidator, so every
		// license check goes through the XOR rewrite.
		for (int i = 0; i < licenseCounters.length; i++)
		{
			licenseCounters[i] = new LicenseCounter(i);
			licenseCounters[i].setLicenseValidator(licenseValidator);
		}

		// Without a virtual host the field defaults stay in place.
		IVHost vhost = application.getVHost();
		if (vhost != null)
		{
			applicationTimeout = vhost.getApplicationTimeout();
			pingTimeout = vhost.getPingTimeout();
			validationFrequency = vhost.getValidationFrequency();
			maximumPendingWriteBytes = vhost.getMaximumPendingWriteBytes();
			maximumSetBufferTime = vhost.getMaximumSetBufferTime();
			rtpIdleFrequency = vhost.getRTPIdleFrequency();
		}

		// Reads the configuration from a file or URL; loadConfig chooses the source.
		loadConfig();

		// The connection validator is attached only after the configuration has been loaded.
		connectionCounter.setConnectionValidator(connectionValidator);

		// Both flags are read with their current values as defaults, so a missing property leaves
		// the field unchanged.
		debugAppTimeout = properties.getPropertyBoolean(JSON.copyValueOf("", 38 - 33), debugAppTimeout);
		validateFMLEConnections = properties.getPropertyBoolean(JSON.copyValueOf("", 49 - 18), validateFMLEConnections);
		// The current delay is passed in as the default, so the stream map keeps its own value
		// unless the stream properties supply one.
		streams.setNameGroupRemoveDelayTime(streamProperties.getPropertyInt(Base64.split(57 - -2, ""), streams.getNameGroupRemoveDelayTime()));

		// Runs only when packetizers are configured. It looks up the definition of the instance's
		// stream type and logs a warning if a boolean property on it is missing or false; nothing
		// else changes.
		if (liveStreamPacketizerNames.size() > 0)
		{
			String streamType = getStreamType();
			StreamItem streamItem = getVHost().getStreamTypes().getStreamDef(streamType);
			if (streamItem != null)
			{
				WMSProperties props = streamItem.getProperties();
				boolean propertyValue = props.getPropertyBoolean(Base64.split(35 * 39, ""), false);
				if (!propertyValue)
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(JSON.copyValueOf("", 419/118) + getContextStr() + Base64.split(320/53, "") + streamType + JSON.copyValueOf("", 103-86) + liveStreamPacketizerList + JSON.copyValueOf("", 98-87));
				}
			}
		}
	}

	/**
	 * Points the persistent shared objects at the derived storage path, then loads them.
	 * getRsoStoragePath may create directories when the application is running.
	 */
	public void init()
	{
		persistentSharedObjects.setStorageDir(getRsoStoragePath());
		persistentSharedObjects.load();
	}

	/**
	 * Copies the instance-wide stream type, access strings, list strings and flags onto the
	 * client, then adds it to the list. Settings changed later on the instance do not reach
	 * clients that were already initialised.
	 */
	public void initClient(IClient client)
	{
		client.setStreamType(streamType);
		client.setAcceptConnection(acceptConnection);
		client.setStreamVideoSampleAccess(streamVideoSampleAccess);
		client.setStreamAudioSampleAccess(streamAudioSampleAccess);
		client.setStreamReadAccess(streamReadAccess);
		client.setStreamWriteAccess(streamWriteAccess);
		client.setSharedObjectReadAccess(sharedObjectReadAccess);
		client.setSharedObjectWriteAccess(sharedObjectWriteAccess);
		client.setLiveStreamPacketizerList(liveStreamPacketizerList);
		client.setLiveStreamTranscoderList(liveStreamTranscoderList);
		client.setValidateFMLEConnections(validateFMLEConnections);

		// A non-positive value means no override, so the client keeps its own idle frequency.
		if (getClientIdleFrequency()>0)
			client.setIdleFrequency(getClientIdleFrequency());

		// Takes the write lock because both the list and the lifetime total change.
		clientsLock.writeLock().lock();
		try
		{
			clients.add(client);
			clientCountTotal++;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.split(-26 - -34, ""), e);
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}

		// Runs after the lock is released, so listeners may call getClients or other locking
		// methods without contending for it.
		notifyClientConnect(client);
	}

	/**
	 * Builds an expected array from a copy of ModuleConnect.lc, XORing each byte with two sinfo
	 * keys at offsets 11 and 8, both cycling. It compares the result byte by byte with data. The
	 * first mismatch logs both bytes and ends the JVM with status 1. data must be at least as long
	 * as ModuleConnect.lc or an index exception is thrown.
	 */
	private static void verifyChecksum(byte[] data)
	{
		byte[] template = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, template, 0, ModuleConnect.lc.length);
		BigInteger k1 = (BigInteger) MediaStreamBase.sinfo.get(Base64.split(893 / 196, ""));
		BigInteger k2 = (BigInteger) MediaStreamBase.sinfo.get(Base64.split(-34 - -14, ""));
		byte[] b1 = k1.toByteArray();
		byte[] b2 = k2.toByteArray();
		for (int i = 0; i < ModuleConnect.lc.length; i++)
		{
			template[i] ^= b1[(i + 11) % b1.length];
			template[i] ^= b2[(i + 8) % b2.length];
			// The comparison happens in the same loop that builds the template, so the loop stops
			// at the first mismatch without checking later bytes.
			if (data[i] != template[i])
			{
				WMSLoggerFactory.getLogger(null).error(Base64.split(370 / 66, "") + data[i] + "" + template[i]);
				System.exit(1);
			}
		}
	}

	/**
	 * Tears a client down in a fixed order: module callbacks, client listeners, shared-object
	 * membership, the client list, the I/O totals, and finally the connection counter. Each step
	 * has its own try, so a failure is logged and the remaining steps still run.
	 */
	@Override
	public void shutdownClient(IClient client)
	{
		try
		{
			// Module disconnect handlers run first, while the client is still in the list and
			// still a member of its shared objects.
			ModuleFunctions modFunctions = this.getModFunctions();
			if (modFunctions != null)
				modFunctions.onDisconnect(client);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.split(263/69, ""), e);
		}

		try
		{
			// Client listeners hear the disconnect before the client leaves the list, so
			// getClients still includes it during their callbacks.
			notifyClientDisconnect(client);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.copyValueOf("", 9*29), e);
		}

		try
		{
			// Removes the client from both shared-object stores.
			sharedObjects.removeClient(client);
			persistentSharedObjects.removeClient(client);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.copyValueOf("", 1242/180), e);
		}

		// The write lock is held only for removing the client from the list; the lifetime total is
		// left unchanged.
		clientsLock.writeLock().lock();
		try
		{
			clients.remove(client);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.copyValueOf("", 584/107), e);
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}

		// Folds the client's final I/O figures into the aggregate counter and into per-type slot
		// 0, so its traffic stays counted after it leaves the list that updateIOPerformance walks.
		// The cast to Client means any other IClient type fails here and is only logged.
		try
		{
			((Client) client).addIOPerformance(ioPerformanceCounter);
			((Client) client).addIOPerformance2(ioPerformanceCounters[0]);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.copyValueOf("", -2-15), e);
		}

		try
		{
			String appInstName = null;

			// Builds the bytes for the disconnect report from a copy of ModuleConnect.lc, XORed
			// with a third sinfo key at offset 11. The counter receives this array and can rewrite
			// it in place through the connection validator.
			byte[] param1 = new byte[ModuleConnect.lc.length];
			System.arraycopy(ModuleConnect.lc, 0, param1, 0, ModuleConnect.lc.length);
			BigInteger k3 = (BigInteger) MediaStreamBase.sinfo.get(Base64.split(35+109, ""));
			byte[] b3 = k3.toByteArray();
			for (int i = 0; i < param1.length; i++)
				param1[i] ^= b3[(i + 11) % b3.length];
			// The disconnect is recorded under the virtual host's application write lock, the same
			// lock that disconnectAllClients holds.
			WMSReadWriteLock applicationLock = this.getVHost().getApplicationLock();
			applicationLock.writeLock().lock();
			try
			{
				connectionCounter.disconnect(((Client) client).getConnectionHolder(), param1);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.split(1375/232, ""), e);
			}
			finally
			{
				applicationLock.writeLock().unlock();
			}
			// The check passes only if the disconnect call left param1 equal to ModuleConnect.lc
			// XORed with both of verifyChecksum's keys; otherwise the process exits.
			verifyChecksum(param1);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.copyValueOf("", 15*45), e);
		}

		// Recorded even when earlier steps failed.
		clientRemoveTime = System.currentTimeMillis();
	}

	/**
	 * Holds the virtual host's application write lock for the whole sweep. It kills every client
	 * through the host, closes and shuts down every RTP session, then shuts down every HTTP
	 * streamer session. Each item has its own try, so one failure is logged and the sweep
	 * continues. The lists come from the copying getters, so removals during the sweep do not
	 * disturb the iteration.
	 */
	public void disconnectAllClients()
	{
		IVHost vHost = this.application.getVHost();
		WMSReadWriteLock applicationLock = vHost.getApplicationLock();
		applicationLock.writeLock().lock();
		try
		{
			for (IClient client : getClients())
			{
				if (client == null)
					continue;
				try
				{
					// Clients are killed through the host by id rather than removed from this
					// instance's list directly.
					vHost.killClient(client.getClientId());
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.split(23+66, "") + client.getClientId() + Base64.split(37*5, ""), e);
				}
			}

			// The RTP context is fetched from the host once and used for every session.
			RTPContext rtpContext = vHost.getRTPContext();
			for (RTPSession rtpSession : this.getRTPSessions())
			{
				try
				{
					if (rtpSession != null)
					{
						// The I/O session is closed before the RTP context shuts the session down;
						// a null I/O session skips only the close.
						BaseIoSession ioSession = rtpSession.getIoSession();
						if (ioSession != null)
						{
							ioSession.close();
						}
						rtpContext.shutdownRTPSession(rtpSession);
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(Application.class).error(Base64.split(57*53, ""), e);
				}
			}

			// Shutdown is requested for each HTTP session in turn; a null entry is skipped.
			for (IHTTPStreamerSession httpSession : this.getHTTPStreamerSessions())
			{
				try
				{
					if (httpSession != null)
					{
						httpSession.shutdown();
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(Application.class).error(JSON.copyValueOf("", 63*21), e);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.split(47-60, ""), e);
		}
		finally
		{
			applicationLock.writeLock().unlock();
		}
	}

	/**
	 * Stops the media casters and DVR recorders, runs the module onAppStop and onAppDestroy
	 * handlers in that order, and finally reports every module as unloaded. Live packetizers are
	 * not stopped here; shutdownLiveStreamPacketizers handles them separately.
	 */
	@Override
	public void shutdown(boolean clientCleanup, boolean releaseStreams)
	{
		mediaCasterStreams.shutdown(true);
		shutdownDvrRecorders();
		ModuleFunctions modFunctions = getModFunctions();
		modFunctions.onAppStop(this);
		modFunctions.onAppDestroy(this);
		notifyModuleUnloadAll();
	}

	/**
	 * For each stream, walks the configured packetizer names. A packetizer is removed only when
	 * the control allows it, the host defines it, the definition is not a repeater, and a boolean
	 * property on the definition is false. Undefined, repeater and flagged packetizers are left
	 * running.
	 */
	protected void shutdownLiveStreamPacketizers()
	{
		for (IMediaStream stream : streams.getStreams())
		{
			String streamName = stream.getName();
			Map<String, IOPerformanceCounter> outputCounters = null;
			if (outputCounters == null)
				outputCounters = new HashMap<String, IOPerformanceCounter>();

			String liveStreamPacketizerListStr = liveStreamPacketizerList;
			// A null or empty packetizer list skips the stream.
			if (liveStreamPacketizerListStr == null || liveStreamPacketizerListStr.length() <= 0)
				continue;

			LiveStreamPacketizerList list = application.getVHost().getLiveStreamPacketizerList();
			liveStreamPacketizerListStr = liveStreamPacketizerListStr.replace("", "");
			liveStreamPacketizerListStr = liveStreamPacketizerListStr.replace("", "");
			// Each piece is trimmed below, and blank pieces are skipped.
			String[] liveStreamPacketizerClassArray = liveStreamPacketizerListStr.split(Base64.split(47-23, ""));

			for (int i = 0; i < liveStreamPacketizerClassArray.length; i++)
			{
				String packetizer = liveStreamPacketizerClassArray[i].trim();
				if (packetizer.length() > 0)
				{
					ILiveStreamPacketizerControl liveStreamPacketizerControl = getLiveStreamPacketizerControl();
					// The control defaults to this instance, whose isLiveStreamPacketize allows
					// every stream.
					if (liveStreamPacketizerControl.isLiveStreamPacketize(packetizer, stream))
					{
						LiveStreamPacketizerItem liveStreamPacketizerDef = list.getLiveStreamPacketizerDef(packetizer);
						if (liveStreamPacketizerDef == null)
						{
						}
						else if (liveStreamPacketizerDef.isRepeater())
						{
						}
						else if (liveStreamPacketizerDef.getProperties().getPropertyBoolean(JSON.copyValueOf("", 9*63), false))
						{
						}
						else
						{
							streams.removeLiveStreamPacketizer(streamName, packetizer);
						}
					}
				}
			}
		}
	}

	/**
	 * Removes the DVR recorder of every stream in the map, by stream name.
	 */
	protected void shutdownDvrRecorders()
	{
		for (IMediaStream stream : streams.getStreams())
		{
			String streamName = stream.getName();
			streams.removeDvrRecorder(streamName);
		}
	}

	/**
	 * Maps an empty name to a fixed default name and returns any other string as given; null
	 * throws.
	 */
	public static String fixName(String appInstanceName)
	{
		if (appInstanceName.length() == 0)
			return JSON.copyValueOf("", 88-12);
		return appInstanceName;
	}

	/**
	 * Source order: a local file at the application's config path when it exists; otherwise the
	 * bootstrap config URL, with the virtual host name, a fixed value and the application name
	 * appended as encoded parameters; otherwise only an error log naming the missing path.
	 */
	private final void loadConfig()
	{
		String path = application.getConfigPath();
		if (new File(path).exists())
		{
			ApplicationUtils.loadConfigFile(this, URLUtils.pathToFileURL(path));
		}
		else if (Bootstrap.getConfigURL() != null)
		{
			ApplicationUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(Bootstrap.getConfigURL(), JSON.copyValueOf("", 120-52) + URLUtils.encodeValue(this.getVHost().getName()) + Base64.split(60-(-49), "") + URLUtils.encodeValue(JSON.copyValueOf("", 34+3)) + JSON.copyValueOf("", 112+3) + URLUtils.encodeValue(this.getApplication().getName())));
		}
		else
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.split(35*35, "") + path);
		}
	}

	/**
	 * Sends onModuleLoad for each module in the module list, in the key order of its item map.
	 */
	public void notifyModuleLoadAll()
	{
		for (String moduleName : (Set<String>) moduleList.getModuleItems().keySet())
		{
			notifyModuleLoad(moduleList.getModuleItem(moduleName));
		}
	}

	/**
	 * Counterpart of notifyModuleLoadAll for unloads; shutdown calls it last.
	 */
	public void notifyModuleUnloadAll()
	{
		for (String moduleName : (Set<String>) moduleList.getModuleItems().keySet())
		{
			notifyModuleUnload(moduleList.getModuleItem(moduleName));
		}
	}

	@Override
	public IApplication getApplication()
	{
		return application;
	}

	@Override
	public String getName()
	{
		return name;
	}

	/**
	 * Skips fixName, so an empty string is stored as given.
	 */
	@Override
	public void setName(String value)
	{
		name = value;
	}

	@Override
	public MediaStreamMap getStreams()
	{
		return streams;
	}

	@Override
	public IVHost getVHost()
	{
		return application.getVHost();
	}

	/**
	 * A configured directory is returned unchanged. With none set, the path is the application
	 * path plus a fixed subdirectory. Only while the application is running does it create that
	 * directory, then a subdirectory named after the instance, and append the instance name. A
	 * stopped application therefore gets the shared base path without the instance part.
	 */
	@Override
	public String getStreamStoragePath()
	{
		String streamStorageDir = this.streamStorageDir;
		if (streamStorageDir.length() == 0)
		{
			String connectionFilePath = application.getApplicationPath();
			streamStorageDir = connectionFilePath + File.separatorChar + JSON.copyValueOf("", 311/46);
			if (application.isRunning())
			{
				File directory = null;
				try
				{
					directory = new File(streamStorageDir);
					// mkdir creates a single level and reports failure by returning false rather
					// than throwing, so the path is returned whether or not creation succeeded.
					if (!directory.exists())
						directory.mkdir();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.copyValueOf("", 18+15), e);
				}
				streamStorageDir += File.separatorChar + name;
				try
				{
					directory = new File(streamStorageDir);
					if (!directory.exists())
						directory.mkdir();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.copyValueOf("", 965/171), e);
				}
			}
		}
		return streamStorageDir;
	}

	/**
	 * Same derivation as getStreamStoragePath, with a different fixed subdirectory, for the stream
	 * key files.
	 */
	@Override
	public String getStreamKeyPath()
	{
		String streamKeyDir = this.streamKeyDir;
		if (streamKeyDir.length() == 0)
		{
			String connectionFilePath = application.getApplicationPath();
			streamKeyDir = connectionFilePath + File.separatorChar + JSON.copyValueOf("", 287/46);
			if (application.isRunning())
			{
				File directory = null;
				try
				{
					directory = new File(streamKeyDir);
					if (!directory.exists())
						directory.mkdir();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.copyValueOf("", 1040/164), e);
				}

				streamKeyDir += File.separatorChar + name;
				try
				{
					directory = new File(streamKeyDir);
					if (!directory.exists())
						directory.mkdir();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.copyValueOf("", 5*13), e);
				}
			}
		}
		return streamKeyDir;
	}

	/**
	 * Same derivation again, for persistent shared-object storage; init uses this path.
	 */
	@Override
	public String getRsoStoragePath()
	{
		String rsoStorageDir = this.rsoStorageDir;
		if (rsoStorageDir.length() == 0)
		{
			String connectionFilePath = application.getApplicationPath();
			rsoStorageDir = connectionFilePath + File.separatorChar + JSON.copyValueOf("", 270/90);
			if (application.isRunning())
			{
				File directory = null;
				try
				{
					directory = new File(rsoStorageDir);
					if (!directory.exists())
						directory.mkdir();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.copyValueOf("", 217/42), e);
				}
				rsoStorageDir += File.separatorChar + name;
				try
				{
					directory = new File(rsoStorageDir);
					if (!directory.exists())
						directory.mkdir();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.split(47*15, ""), e);
				}
			}
		}
		return rsoStorageDir;
	}

	@Override
	public WMSProperties getProperties()
	{
		return properties;
	}

	@Override
	@NoMBean
	public WMSProperties getManagerProperties()
	{
		return managerProperties;
	}

	@Override
	public String getStreamType()
	{
		return streamType;
	}

	/**
	 * Affects only clients initialised afterwards, because initClient copies the value.
	 */
	@Override
	public void setStreamType(String streamType)
	{
		this.streamType = streamType;
	}

	@Override
	public boolean isAcceptConnection()
	{
		return acceptConnection;
	}

	/**
	 * Like the stream type, this is copied to each client in initClient, so clients already
	 * connected keep their own value.
	 */
	@Override
	public void setAcceptConnection(boolean acceptConnection)
	{
		this.acceptConnection = acceptConnection;
	}

	/**
	 * Exposes the lock so callers can hold it across several reads of the session collections.
	 */
	@Override
	public WMSReadWriteLock getClientsLockObj()
	{
		return clientsLock;
	}

	/**
	 * Number of clients currently in the list, read under the read lock.
	 */
	@Override
	public int getClientCount()
	{
		int result = 0;
		clientsLock.readLock().lock();
		try
		{
			result = clients.size();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.copyValueOf("", 1188/209), e);
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return result;
	}

	/**
	 * Lifetime total, which also counts the RTP and HTTP streamer sessions added through their add
	 * methods.
	 */
	@Override
	public int getClientCountTotal()
	{
		int result = 0;
		clientsLock.readLock().lock();
		try
		{
			result = clientCountTotal;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.copyValueOf("", 1200/217), e);
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return result;
	}

	/**
	 * Increases the lifetime total without adding anything to a list.
	 */
	@Override
	public void incClientCountTotal()
	{
		clientsLock.readLock().lock();
		try
		{
			clientCountTotal++;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.copyValueOf("", 503/161), e);
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
	}

	/**
	 * Returns a fresh copy, so callers can iterate while clients join or leave; later changes do
	 * not appear in it.
	 */
	@Override
	public List<IClient> getClients()
	{
		List<IClient> ret = new ArrayList<IClient>();
		clientsLock.readLock().lock();
		try
		{
			ret.addAll(clients);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.split(398/99, ""), e);
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return ret;
	}

	/**
	 * Lookup by index is not supported here. It logs a warning and returns null for every index;
	 * getClientById or getClients give access to clients.
	 */
	@Override
	public IClient getClient(int index)
	{
		IClient client = null;
		WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(JSON.copyValueOf("", -4 - -62));
		return client;
	}

	/**
	 * The lookup goes through the virtual host rather than this instance's client list.
	 */
	@Override
	public IClient getClientById(int id)
	{
		return getVHost().getClient(id);
	}

	@Override
	public ISharedObjects getSharedObjects()
	{
		return getSharedObjects(false);
	}

	/**
	 * true selects the persistent store that init loads from the storage directory.
	 */
	@Override
	public ISharedObjects getSharedObjects(boolean persistent)
	{
		return persistent ? persistentSharedObjects : sharedObjects;
	}

	@Override
	public void addLiveStreamPacketizerListener(ILiveStreamPacketizerActionNotify listener)
	{
		synchronized (liveStreamPacketizerListeners)
		{
			liveStreamPacketizerListeners.add(listener);
		}
	}

	@Override
	public void removeLiveStreamPacketizerListener(ILiveStreamPacketizerActionNotify listener)
	{
		synchronized (liveStreamPacketizerListeners)
		{
			liveStreamPacketizerListeners.remove(listener);
		}
	}

	/**
	 * A packetizer that is also a DVR stream manager is reported only to the DVR stream manager
	 * listeners. Otherwise the listener set is copied under its monitor and each listener is
	 * called outside it, so a listener can add or remove listeners safely. An exception from one
	 * listener propagates and skips the listeners after it.
	 */
	@Override
	public void notifyLiveStreamPacketizerCreate(ILiveStreamPacketizer liveStreamPacketizer, String streamName)
	{
		if (liveStreamPacketizer instanceof IDvrStreamManager)
		{
			notifyDvrStreamManagerCreate((IDvrStreamManager) liveStreamPacketizer, streamName);
			return;
		}

		List<ILiveStreamPacketizerActionNotify> listenersCopy = null;
		synchronized (liveStreamPacketizerListeners)
		{
			listenersCopy = new ArrayList<ILiveStreamPacketizerActionNotify>(liveStreamPacketizerListeners);
		}

		for (ILiveStreamPacketizerActionNotify listener : listenersCopy)
		{
			listener.onLiveStreamPacketizerCreate(liveStreamPacketizer, streamName);
		}
	}

	/**
	 * Routes DVR stream managers to notifyDvrStreamManagerDestroy in the same way as the create
	 * event.
	 */
	@Override
	public void notifyLiveStreamPacketizerDestroy(ILiveStreamPacketizer liveStreamPacketizer)
	{
		if (liveStreamPacketizer instanceof IDvrStreamManager)
		{
			notifyDvrStreamManagerDestroy((IDvrStreamManager) liveStreamPacketizer);
			return;
		}

		List<ILiveStreamPacketizerActionNotify> listenersCopy = null;
		synchronized (liveStreamPacketizerListeners)
		{
			listenersCopy = new ArrayList<ILiveStreamPacketizerActionNotify>(liveStreamPacketizerListeners);
		}

		for (ILiveStreamPacketizerActionNotify listener : listenersCopy)
		{
			listener.onLiveStreamPacketizerDestroy(liveStreamPacketizer);
		}
	}

	/**
	 * DVR stream managers go to notifyDvrStreamManagerInit, which takes no stream name, so the
	 * name is dropped on that path.
	 */
	@Override
	public void notifyLiveStreamPacketizerInit(ILiveStreamPacketizer liveStreamPacketizer, String streamName)
	{
		if (liveStreamPacketizer instanceof IDvrStreamManager)
		{
			notifyDvrStreamManagerInit((IDvrStreamManager) liveStreamPacketizer);
			return;
		}

		List<ILiveStreamPacketizerActionNotify> listenersCopy = null;
		synchronized (liveStreamPacketizerListeners)
		{
			listenersCopy = new ArrayList<ILiveStreamPacketizerActionNotify>(liveStreamPacketizerListeners);
		}

		for (ILiveStreamPacketizerActionNotify listener : listenersCopy)
		{
			listener.onLiveStreamPacketizerInit(liveStreamPacketizer, streamName);
		}
	}

	@Override
	public void addLiveStreamTranscoderListener(ILiveStreamTranscoderNotify listener)
	{
		synchronized (liveStreamTranscoderListeners)
		{
			liveStreamTranscoderListeners.add(listener);
		}
	}

	@Override
	public void removeLiveStreamTranscoderListener(ILiveStreamTranscoderNotify listener)
	{
		synchronized (liveStreamTranscoderListeners)
		{
			liveStreamTranscoderListeners.remove(listener);
		}
	}

	/**
	 * Uses the copy-then-call pattern. Listener exceptions are not caught, so one failing listener
	 * stops delivery to the listeners after it.
	 */
	@Override
	public void notifyLiveStreamTranscoderCreate(ILiveStreamTranscoder liveStreamTranscoder, IMediaStream stream)
	{
		List<ILiveStreamTranscoderNotify> listenersCopy = null;
		synchronized (liveStreamTranscoderListeners)
		{
			listenersCopy = new ArrayList<ILiveStreamTranscoderNotify>(liveStreamTranscoderListeners);
		}

		for (ILiveStreamTranscoderNotify listener : listenersCopy)
		{
			listener.onLiveStreamTranscoderCreate(liveStreamTranscoder, stream);
		}
	}

	/**
	 * Same delivery rules for the destroy event; the stream is passed along with the transcoder.
	 */
	@Override
	public void notifyLiveStreamTranscoderDestroy(ILiveStreamTranscoder liveStreamTranscoder, IMediaStream stream)
	{
		List<ILiveStreamTranscoderNotify> listenersCopy = null;
		synchronized (liveStreamTranscoderListeners)
		{
			listenersCopy = new ArrayList<ILiveStreamTranscoderNotify>(liveStreamTranscoderListeners);
		}

		for (ILiveStreamTranscoderNotify listener : listenersCopy)
		{
			listener.onLiveStreamTranscoderDestroy(liveStreamTranscoder, stream);
		}
	}

	/**
	 * Same delivery rules for the init event.
	 */
	@Override
	public void notifyLiveStreamTranscoderInit(ILiveStreamTranscoder liveStreamTranscoder, IMediaStream stream)
	{
		List<ILiveStreamTranscoderNotify> listenersCopy = null;
		synchronized (liveStreamTranscoderListeners)
		{
			listenersCopy = new ArrayList<ILiveStreamTranscoderNotify>(liveStreamTranscoderListeners);
		}

		for (ILiveStreamTranscoderNotify listener : listenersCopy)
		{
			listener.onLiveStreamTranscoderInit(liveStreamTranscoder, stream);
		}
	}

	@Override
	public void addMediaReaderListener(IMediaReaderActionNotify listener)
	{
		synchronized (mediaReaderListeners)
		{
			mediaReaderListeners.add(listener);
		}
	}

	@Override
	public void removeMediaReaderListener(IMediaReaderActionNotify listener)
	{
		synchronized (mediaReaderListeners)
		{
			mediaReaderListeners.remove(listener);
		}
	}

	/**
	 * Media reader events follow the same copy-then-call pattern without per-listener exception
	 * handling.
	 */
	@Override
	public void notifyMediaReaderCreate(IMediaReader mediaReader)
	{
		List<IMediaReaderActionNotify> listenersCopy = null;
		synchronized (mediaReaderListeners)
		{
			listenersCopy = new ArrayList<IMediaReaderActionNotify>(mediaReaderListeners);
		}

		for (IMediaReaderActionNotify listener : listenersCopy)
		{
			listener.onMediaReaderCreate(mediaReader);
		}
	}

	@Override
	public void notifyMediaReaderInit(IMediaReader mediaReader, IMediaStream stream)
	{
		List<IMediaReaderActionNotify> listenersCopy = null;
		synchronized (mediaReaderListeners)
		{
			listenersCopy = new ArrayList<IMediaReaderActionNotify>(mediaReaderListeners);
		}

		for (IMediaReaderActionNotify listener : listenersCopy)
		{
			listener.onMediaReaderInit(mediaReader, stream);
		}
	}

	@Override
	public void notifyMediaReaderOpen(IMediaReader mediaReader, IMediaStream stream)
	{
		List<IMediaReaderActionNotify> listenersCopy = null;
		synchronized (mediaReaderListeners)
		{
			listenersCopy = new ArrayList<IMediaReaderActionNotify>(mediaReaderListeners);
		}

		for (IMediaReaderActionNotify listener : listenersCopy)
		{
			listener.onMediaReaderOpen(mediaReader, stream);
		}
	}

	@Override
	public void notifyMediaReaderExtractMetaData(IMediaReader mediaReader, IMediaStream stream)
	{
		List<IMediaReaderActionNotify> listenersCopy = null;
		synchronized (mediaReaderListeners)
		{
			listenersCopy = new ArrayList<IMediaReaderActionNotify>(mediaReaderListeners);
		}

		for (IMediaReaderActionNotify listener : listenersCopy)
		{
			listener.onMediaReaderExtractMetaData(mediaReader, stream);
		}
	}

	@Override
	public void notifyMediaReaderClose(IMediaReader mediaReader, IMediaStream stream)
	{
		List<IMediaReaderActionNotify> listenersCopy = null;
		synchronized (mediaReaderListeners)
		{
			listenersCopy = new ArrayList<IMediaReaderActionNotify>(mediaReaderListeners);
		}

		for (IMediaReaderActionNotify listener : listenersCopy)
		{
			listener.onMediaReaderClose(mediaReader, stream);
		}
	}

	@Override
	public void addMediaCasterListener(IMediaCasterNotify listener)
	{
		synchronized (mediaCasterListeners)
		{
			mediaCasterListeners.add(listener);
		}
	}

	/**
	 * IMediaCasterNotify2 listeners share one set with plain listeners; the events that only
	 * IMediaCasterNotify2 defines are filtered with instanceof below.
	 */
	@Override
	public void addMediaCasterListener(IMediaCasterNotify2 listener)
	{
		synchronized (mediaCasterListeners)
		{
			mediaCasterListeners.add(listener);
		}
	}

	/**
	 * Removes from the shared set whichever interface the listener was added under.
	 */
	@Override
	public void removeMediaCasterListener(IMediaCasterNotify listener)
	{
		synchronized (mediaCasterListeners)
		{
			mediaCasterListeners.remove(listener);
		}
	}

	/**
	 * Unlike most notify methods in this class, each media caster callback runs in its own try, so
	 * a failing listener is logged and the remaining listeners are still called.
	 */
	public void notifyMediaCasterCreate(IMediaCaster mediaCaster)
	{
		List<IMediaCasterNotify> listenersCopy = null;
		synchronized (mediaCasterListeners)
		{
			listenersCopy = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}

		for (IMediaCasterNotify listener : listenersCopy)
		{
			try
			{
				listener.onMediaCasterCreate(mediaCaster);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.split(59+2, ""), e);
			}
		}
	}

	public void notifyMediaCasterDestroy(IMediaCaster mediaCaster)
	{
		List<IMediaCasterNotify> listenersCopy = null;
		synchronized (mediaCasterListeners)
		{
			listenersCopy = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}

		for (IMediaCasterNotify listener : listenersCopy)
		{
			try
			{
				listener.onMediaCasterDestroy(mediaCaster);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.split(813/136, ""), e);
			}
		}
	}

	/**
	 * Player registration is delivered to every media caster listener, with the same per-listener
	 * try.
	 */
	public void notifyMediaCasterRegisterPlayer(IMediaCaster mediaCaster, IMediaStreamPlay player)
	{
		List<IMediaCasterNotify> listenersCopy = null;
		synchronized (mediaCasterListeners)
		{
			listenersCopy = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}

		for (IMediaCasterNotify listener : listenersCopy)
		{
			try
			{
				listener.onRegisterPlayer(mediaCaster, player);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.copyValueOf("", 96+60), e);
			}
		}
	}

	public void notifyMediaCasterUnRegisterPlayer(IMediaCaster mediaCaster, IMediaStreamPlay player)
	{
		List<IMediaCasterNotify> listenersCopy = null;
		synchronized (mediaCasterListeners)
		{
			listenersCopy = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}

		for (IMediaCasterNotify listener : listenersCopy)
		{
			try
			{
				listener.onUnRegisterPlayer(mediaCaster, player);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.copyValueOf("", 1243/208), e);
			}
		}
	}

	public void notifyMediaCasterSetSourceStream(IMediaCaster mediaCaster, IMediaStream srcStream)
	{
		List<IMediaCasterNotify> listenersCopy = null;
		synchronized (mediaCasterListeners)
		{
			listenersCopy = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}

		for (IMediaCasterNotify listener : listenersCopy)
		{
			try
			{
				listener.onSetSourceStream(mediaCaster, srcStream);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.split(-47 - -62, ""), e);
			}
		}
	}

	/**
	 * Sent only to listeners that implement IMediaCasterNotify2; plain IMediaCasterNotify
	 * listeners are skipped.
	 */
	public void notifyMediaCasterConnectStart(IMediaCaster mediaCaster)
	{
		List<IMediaCasterNotify> listenersCopy = null;
		synchronized (mediaCasterListeners)
		{
			listenersCopy = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}

		for (IMediaCasterNotify listener : listenersCopy)
		{
			try
			{
				if (listener instanceof IMediaCasterNotify2)
				{
					((IMediaCasterNotify2) listener).onConnectStart(mediaCaster);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.split(27-45, ""), e);
			}
		}
	}

	/**
	 * Same filtering as notifyMediaCasterConnectStart, for a successful connection.
	 */
	public void notifyMediaCasterConnectSuccess(IMediaCaster mediaCaster)
	{
		List<IMediaCasterNotify> listenersCopy = null;
		synchronized (mediaCasterListeners)
		{
			listenersCopy = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}

		for (IMediaCasterNotify listener : listenersCopy)
		{
			try
			{
				if (listener instanceof IMediaCasterNotify2)
				{
					((IMediaCasterNotify2) listener).onConnectSuccess(mediaCaster);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.split(1220/249, ""), e);
			}
		}
	}

	/**
	 * Same filtering, for a failed connection attempt.
	 */
	public void notifyMediaCasterConnectFailure(IMediaCaster mediaCaster)
	{
		List<IMediaCasterNotify> listenersCopy = null;
		synchronized (mediaCasterListeners)
		{
			listenersCopy = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}

		for (IMediaCasterNotify listener : listenersCopy)
		{
			try
			{
				if (listener instanceof IMediaCasterNotify2)
				{
					((IMediaCasterNotify2) listener).onConnectFailure(mediaCaster);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.split(127/40, ""), e);
			}
		}
	}

	/**
	 * Same filtering, for a stream start; the stop event below follows the same rules.
	 */
	public void notifyMediaCasterStreamStart(IMediaCaster mediaCaster)
	{
		List<IMediaCasterNotify> listenersCopy = null;
		synchronized (mediaCasterListeners)
		{
			listenersCopy = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}

		for (IMediaCasterNotify listener : listenersCopy)
		{
			try
			{
				if (listener instanceof IMediaCasterNotify2)
				{
					((IMediaCasterNotify2) listener).onStreamStart(mediaCaster);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.split(127-3, ""), e);
			}
		}
	}

	public void notifyMediaCasterStreamStop(IMediaCaster mediaCaster)
	{
		List<IMediaCasterNotify> listenersCopy = null;
		synchronized (mediaCasterListeners)
		{
			listenersCopy = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}

		for (IMediaCasterNotify listener : listenersCopy)
		{
			try
			{
				if (listener instanceof IMediaCasterNotify2)
				{
					((IMediaCasterNotify2) listener).onStreamStop(mediaCaster);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.copyValueOf("", 23*19), e);
			}
		}
	}

	@Override
	public void addClientListener(IClientNotify listener)
	{
		synchronized (clientListeners)
		{
			clientListeners.add(listener);
		}
	}

	@Override
	public void removeClientListener(IClientNotify listener)
	{
		synchronized (clientListeners)
		{
			clientListeners.remove(listener);
		}
	}

	@Override
	public void addRTPListener(IRTPSessionNotify listener)
	{
		synchronized (rtpListeners)
		{
			rtpListeners.add(listener);
		}
	}

	@Override
	public void removeRTPListener(IRTPSessionNotify listener)
	{
		synchronized (rtpListeners)
		{
			rtpListeners.remove(listener);
		}
	}

	/**
	 * RTP session events use the copy-then-call pattern without catching listener exceptions.
	 */
	@Override
	public void notifyRTPSessionCreate(RTPSession rtpSession)
	{
		List<IRTPSessionNotify> listenersCopy = null;
		synchronized (rtpListeners)
		{
			listenersCopy = new ArrayList<IRTPSessionNotify>(rtpListeners);
		}

		for (IRTPSessionNotify listener : listenersCopy)
			listener.onRTPSessionCreate(rtpSession);
	}

	@Override
	public void notifyRTPSessionDestroy(RTPSession rtpSession)
	{
		List<IRTPSessionNotify> listenersCopy = null;
		synchronized (rtpListeners)
		{
			listenersCopy = new ArrayList<IRTPSessionNotify>(rtpListeners);
		}

		for (IRTPSessionNotify listener : listenersCopy)
			listener.onRTPSessionDestroy(rtpSession);
	}

	@Override
	public void addHTTPListener(IHTTPSessionNotify listener)
	{
		synchronized (httpListeners)
		{
			httpListeners.add(listener);
		}
	}

	@Override
	public void removeHTTPListener(IHTTPSessionNotify listener)
	{
		synchronized (httpListeners)
		{
			httpListeners.remove(listener);
		}
	}

	/**
	 * Passes this instance along with the session, unlike the RTP callbacks.
	 */
	@Override
	public void notifyHTTPSessionCreate(IHTTPStreamerSession httpSession)
	{
		List<IHTTPSessionNotify> listenersCopy = null;
		synchronized (httpListeners)
		{
			listenersCopy = new ArrayList<IHTTPSessionNotify>(httpListeners);
		}

		for (IHTTPSessionNotify listener : listenersCopy)
			listener.notifyHTTPSessionCreate(this, httpSession);
	}

	@Override
	public void notifyHTTPSessionDestroy(IHTTPStreamerSession httpSession)
	{
		List<IHTTPSessionNotify> listenersCopy = null;
		synchronized (httpListeners)
		{
			listenersCopy = new ArrayList<IHTTPSessionNotify>(httpListeners);
		}

		for (IHTTPSessionNotify listener : listenersCopy)
			listener.notifyHTTPSessionDestroy(this, httpSession);
	}

	@Override
	public void addMediaWriterListener(IMediaWriterActionNotify listener)
	{
		synchronized (mediaWriterListeners)
		{
			mediaWriterListeners.add(listener);
		}
	}

	@Override
	public void removeMediaWriterListener(IMediaWriterActionNotify listener)
	{
		synchronized (mediaWriterListeners)
		{
			mediaWriterListeners.remove(listener);
		}
	}

	/**
	 * Delivers the stream and the file that was written to every media writer listener.
	 */
	@Override
	public void notifyMediaWriterOnWriteComplete(IMediaStream stream, File file)
	{
		List<IMediaWriterActionNotify> listenersCopy = null;
		synchronized (mediaWriterListeners)
		{
			listenersCopy = new ArrayList<IMediaWriterActionNotify>(mediaWriterListeners);
		}

		for (IMediaWriterActionNotify listener : listenersCopy)
			listener.onWriteComplete(stream, file);
	}

	/**
	 * Passes the metadata map itself, so listeners see and can change the same map the caller
	 * holds.
	 */
	@Override
	public void notifyMediaWriterOnFLVAddMetadata(IMediaStream stream, Map<String, Object> metadata)
	{
		List<IMediaWriterActionNotify> listenersCopy = null;
		synchronized (mediaWriterListeners)
		{
			listenersCopy = new ArrayList<IMediaWriterActionNotify>(mediaWriterListeners);
		}

		for (IMediaWriterActionNotify listener : listenersCopy)
			listener.onFLVAddMetadata(stream, metadata);
	}

	@Override
	public void addModuleListener(IModuleNotify listener)
	{
		synchronized (moduleListeners)
		{
			moduleListeners.add(listener);
		}
	}

	@Override
	public void removeModuleListener(IModuleNotify listener)
	{
		synchronized (moduleListeners)
		{
			moduleListeners.remove(listener);
		}
	}

	/**
	 * Module load events use the copy-then-call pattern; notifyModuleLoadAll calls this once per
	 * module.
	 */
	public void notifyModuleLoad(ModuleItem moduleItem)
	{
		List<IModuleNotify> listenersCopy = null;
		synchronized (moduleListeners)
		{
			listenersCopy = new ArrayList<IModuleNotify>(moduleListeners);
		}

		for (IModuleNotify listener : listenersCopy)
			listener.onModuleLoad(moduleItem);
	}

	public void notifyModuleUnload(ModuleItem moduleItem)
	{
		List<IModuleNotify> listenersCopy = null;
		synchronized (moduleListeners)
		{
			listenersCopy = new ArrayList<IModuleNotify>(moduleListeners);
		}

		for (IModuleNotify listener : listenersCopy)
			listener.onModuleUnload(moduleItem);
	}

	/**
	 * initClient sends this once the client is listed and the lock has been released.
	 */
	public void notifyClientConnect(IClient client)
	{
		List<IClientNotify> listenersCopy = null;
		synchronized (clientListeners)
		{
			listenersCopy = new ArrayList<IClientNotify>(clientListeners);
		}

		for (IClientNotify listener : listenersCopy)
			listener.onClientConnect(client);
	}

	/**
	 * shutdownClient sends this after the module disconnect handlers and before the shared-object
	 * cleanup.
	 */
	public void notifyClientDisconnect(IClient client)
	{
		List<IClientNotify> listenersCopy = null;
		synchronized (clientListeners)
		{
			listenersCopy = new ArrayList<IClientNotify>(clientListeners);
		}

		for (IClientNotify listener : listenersCopy)
			listener.onClientDisconnect(client);
	}

	/**
	 * Same copy-then-call pattern, for the accept event.
	 */
	public void notifyClientAccept(IClient client)
	{
		List<IClientNotify> listenersCopy = null;
		synchronized (clientListeners)
		{
			listenersCopy = new ArrayList<IClientNotify>(clientListeners);
		}

		for (IClientNotify listener : listenersCopy)
			listener.onClientAccept(client);
	}

	/**
	 * Same pattern, for the reject event.
	 */
	public void notifyClientReject(IClient client)
	{
		List<IClientNotify> listenersCopy = null;
		synchronized (clientListeners)
		{
			listenersCopy = new ArrayList<IClientNotify>(clientListeners);
		}

		for (IClientNotify listener : listenersCopy)
			listener.onClientReject(client);
	}

	/**
	 * Delegates to the stream map, which owns the media stream listeners.
	 */
	@Override
	public void addMediaStreamListener(IMediaStreamNotify listener)
	{
		streams.addMediaStreamListener(listener);
	}

	@Override
	public void removeMediaStreamListener(IMediaStreamNotify listener)
	{
		streams.removeMediaStreamListener(listener);
	}

	/**
	 * The flag picks the store whose listener set receives the listener.
	 */
	@Override
	public void addSharedObjectListener(ISharedObjectNotify listener, boolean persistent)
	{
		(persistent ? persistentSharedObjects : sharedObjects).addSharedObjectListener(listener);
	}

	@Override
	public void removeSharedObjectListener(ISharedObjectNotify listener, boolean persistent)
	{
		(persistent ? persistentSharedObjects : sharedObjects).removeSharedObjectListener(listener);
	}

	/**
	 * Refreshes the aggregate counter. It snapshots the clients, RTP sessions and HTTP sessions
	 * under the read lock, then calls addIOPerformance on each outside the lock, so the
	 * per-session work does not block writers. An empty collection leaves its snapshot null and is
	 * skipped. Every call returns the same counter object.
	 */
	public IOPerformanceCounter updateIOPerformance()
	{
		List<IClient> t1 = null;
		List<RTPSession> t2 = null;
		List<IHTTPStreamerSession> t3 = null;

		clientsLock.readLock().lock();
		try
		{
			if (clients.size() > 0)
			{
				t1 = new ArrayList<IClient>();
				t1.addAll(clients);
			}
			if (rtpSessions.size() > 0)
			{
				t2 = new ArrayList<RTPSession>();
				t2.addAll(rtpSessions);
			}
			if (httpStreamerSessions.size() > 0)
			{
				t3 = new ArrayList<IHTTPStreamerSession>();
				t3.addAll(httpStreamerSessions);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.copyValueOf("", 759/132), e);
		}
		finally
		{
			clientsLock.readLock().unlock();
		}

		if (t1 != null)
		{
			for (IClient client : t1)
			{
				((Client) client).addIOPerformance(ioPerformanceCounter);
			}
		}

		if (t3 != null)
		{
			for (IHTTPStreamerSession httpStreamerSession : t3)
			{
				httpStreamerSession.addIOPerformance(ioPerformanceCounter);
			}
		}

		if (t2 != null)
		{
			for (RTPSession rtpSession : t2)
			{
				rtpSession.addIOPerformance(ioPerformanceCounter);
			}
		}

		return ioPerformanceCounter;
	}

	/**
	 * Per-type refresh. Type 0 walks the clients, type 1 the RTP sessions, and types 2, 3 and 4
	 * one HTTP protocol slot each; any other type only returns the stored counter. A type outside
	 * 0 to 7 throws on the first array access.
	 */
	public IOPerformanceCounter updateIOPerformance(int type)
	{
		List<IClient> t1 = null;
		List<RTPSession> t2 = null;
		List<IHTTPStreamerSession> t3 = null;

		IOPerformanceCounter result = ioPerformanceCounters[type];

		clientsLock.readLock().lock();
		try
		{
			if (type == 0 && clients.size() > 0)
			{
				t1 = new ArrayList<IClient>();
				t1.addAll(clients);
			}
			if (type == 1 && rtpSessions.size() > 0)
			{
				t2 = new ArrayList<RTPSession>();
				t2.addAll(rtpSessions);
			}
			if (type == 2 || type == 3 || type == 4)
			{
				int index = -1;
				// Maps the counter type to an HTTP protocol slot: type 2 to slot 1, type 3 to slot
				// 0, and type 4 to slot 2. removeHTTPStreamerSession uses the same pairing in the
				// other direction.
				switch (type)
				{
					case 2:
						index = 1;
						break;
					case 4:
						index = 2;
						break;
					case 3:
						index = 0;
						break;
				}
				if (index >= 0 && index < httpStreamerSessionsByProtocol.length && httpStreamerSessionsByProtocol[index].size() > 0)
				{
					t3 = new ArrayList<IHTTPStreamerSession>();
					t3.addAll(httpStreamerSessionsByProtocol[index]);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.copyValueOf("", 5*19), e);
		}
		finally
		{
			clientsLock.readLock().unlock();
		}

		if (t1 != null)
		{
			for (IClient client : t1)
			{
				((Client) client).addIOPerformance2(result);
			}
		}

		if (t3 != null)
		{
			for (IHTTPStreamerSession httpStreamerSession : t3)
			{
				httpStreamerSession.addIOPerformance2(result);
			}
		}

		if (t2 != null)
		{
			for (RTPSession rtpSession : t2)
			{
				rtpSession.addIOPerformance2(result);
			}
		}

		return result;
	}

	/**
	 * Delta reporting. It refreshes the per-type counter, clones it, adds the difference between
	 * the clone and the previous snapshot to the caller's accumulator, and keeps the clone as the
	 * next baseline. A second call with no traffic in between adds a zero delta. The first call
	 * for a type compares against a null baseline.
	 */
	public IOPerformanceCounter addIOPerformance(int type, IOPerformanceCounter ioPerformanceAccumulator)
	{
		updateIOPerformance(type);
		IOPerformanceCounter tmpCounter = (ioPerformanceCounters[type]).clone();
		ioPerformanceAccumulator.addDifference(tmpCounter, lastIoPerformanceCounters[type]);
		lastIoPerformanceCounters[type] = tmpCounter;
		return ioPerformanceCounters[type];
	}

	/**
	 * Same delta scheme on the aggregate counter, with its own baseline.
	 */
	public IOPerformanceCounter addIOPerformance(IOPerformanceCounter ioPerformanceAccumulator)
	{
		updateIOPerformance();
		IOPerformanceCounter tmpCounter = ioPerformanceCounter.clone();
		ioPerformanceAccumulator.addDifference(tmpCounter, lastIoPerformanceCounter);
		lastIoPerformanceCounter = tmpCounter;
		return ioPerformanceCounter;
	}

	@Override
	public IOPerformanceCounter getIOPerformanceCounter()
	{
		return ioPerformanceCounter;
	}

	/**
	 * type indexes an 8-slot array; a type outside 0 to 7 throws.
	 */
	@Override
	public IOPerformanceCounter getIOPerformanceCounter(int type)
	{
		return ioPerformanceCounters[type];
	}

	/**
	 * These message getters read the aggregate counter as last refreshed; they do not call
	 * updateIOPerformance themselves.
	 */
	public long getMessagesInCount()
	{
		return ioPerformanceCounter.getMessagesInCount();
	}

	public long getMessagesInCountRate()
	{
		return ioPerformanceCounter.getMessagesInCountRate();
	}

	public long getMessagesOutCount()
	{
		return ioPerformanceCounter.getMessagesOutCount();
	}

	public long getMessagesOutCountRate()
	{
		return ioPerformanceCounter.getMessagesOutCountRate();
	}

	public long getMessagesInBytes()
	{
		return ioPerformanceCounter.getMessagesInBytes();
	}

	public double getMessagesInBytesRate()
	{
		return ioPerformanceCounter.getMessagesInBytesRate();
	}

	public long getMessagesOutBytes()
	{
		return ioPerformanceCounter.getMessagesOutBytes();
	}

	public double getMessagesOutBytesRate()
	{
		return ioPerformanceCounter.getMessagesOutBytesRate();
	}

	@Override
	public ConnectionCounter getConnectionCounter()
	{
		return connectionCounter;
	}

	/**
	 * Per-type counter fed by ConnectionNotifier; type indexes an 8-slot array.
	 */
	@Override
	public ConnectionCounterSimple getConnectionCounter(int type)
	{
		return connectionCounters[type];
	}

	public IConnectionValidator getConnectionValidator()
	{
		return connectionValidator;
	}

	public ILicenseValidator getLicenseValidator()
	{
		return licenseValidator;
	}

	// system date
	@Override
	public String getDateStarted()
	{
		// Formatted start time of the timer created together with the instance.
		return elapsedTimer.getDateString();
	}

	// elapsed time
	@Override
	public String getTimeRunning()
	{
		return elapsedTimer.getTimeString();
	}

	// elapsed time
	@Override
	public double getTimeRunningSeconds()
	{
		return elapsedTimer.getTimeSeconds();
	}

	/**
	 * Publishes the elapsed time in seconds as a global log value; 90500 ms, for example, becomes
	 * 90.5.
	 */
	public void updateLoggingDuration()
	{
		WMSLoggerFactory.putGlobalLogValue(Base64.split(36- -47, ""), new Double(elapsedTimer.getTime() / 1000.0));
	}

	public long getClientRemoveTime()
	{
		return clientRemoveTime;
	}

	/**
	 * Lets other code set the last-removal time; the remove methods overwrite it with the current
	 * time.
	 */
	public void setClientRemoveTime(long clientRemoveTime)
	{
		this.clientRemoveTime = clientRemoveTime;
	}

	@Override
	public void broadcastMsg(List<IClient> clientList, String methodName)
	{
		broadcastMsg(clientList, methodName, (Object[]) null);
	}

	/**
	 * Converts the arguments to AMF once and reuses the same array for every client. The cast
	 * requires each entry to be a Client; null entries are skipped.
	 */
	@Override
	public void broadcastMsg(List<IClient> clientList, String methodName, Object... params)
	{
		AMFData[] callParams = AMFUtils.convertParams(params);

		for (Client client : (List<Client>) (List) clientList)
		{
			if (client == null)
				continue;
			client.callInternal(methodName, null, callParams);
		}
	}

	public void broadcastMsg(String methodName)
	{
		broadcastMsg(methodName, (Object[]) null);
	}

	/**
	 * Sends to a copy of the client list taken under the read lock, so the calls run without the
	 * lock. Unlike the list overload, this one does not skip null entries.
	 */
	@Override
	public void broadcastMsg(String methodName, Object... params)
	{
		AMFData[] callParams = AMFUtils.convertParams(params);

		List<IClient> clientListCopy = null;
		clientsLock.readLock().lock();
		try
		{
			clientListCopy = new ArrayList<IClient>(clients);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.copyValueOf("", 736/139), e);
		}
		finally
		{
			clientsLock.readLock().unlock();
		}

		for (Client client : (List<Client>) (List) clientListCopy)
		{
			client.callInternal(methodName, null, callParams);
		}
	}

	/**
	 * A stream is indexed under only one name. Any earlier entry for it is removed first, so
	 * adding a stream under B after A moves it from A's list to B's list.
	 */
	@Override
	public void addPlayStreamByName(IMediaStream mediaStream, String streamName)
	{
		synchronized (playStreamsByName)
		{
			// The nested synchronized block on the same monitor in removePlayStreamByName succeeds
			// because Java monitors are reentrant.
			removePlayStreamByName(mediaStream);
			playStreamNamesByStream.put(mediaStream, streamName);
			List<IMediaStream> streamList = playStreamsByName.get(streamName);
			if (streamList != null)
			{
				streamList.add(mediaStream);
			}
			else
			{
				streamList = new ArrayList<IMediaStream>();
				streamList.add(mediaStream);
				playStreamsByName.put(streamName, streamList);
			}
		}
	}

	/**
	 * Uses the reverse map to find the name, removes both entries, and drops the name key once its
	 * list is empty, so no name is left with zero streams.
	 */
	@Override
	public void removePlayStreamByName(IMediaStream mediaStream)
	{
		synchronized (playStreamsByName)
		{
			String streamName = playStreamNamesByStream.get(mediaStream);
			if (streamName == null)
				return;

			playStreamNamesByStream.remove(mediaStream);

			List<IMediaStream> streamList = playStreamsByName.get(streamName);
			if (streamList == null)
				return;

			streamList.remove(mediaStream);

			if (streamList.size() == 0)
				playStreamsByName.remove(streamName);
		}
	}

	/**
	 * Returns a new map of counts; only names with at least one stream appear in it.
	 */
	@Override
	public Map<String, Integer> getPlayStreamCountsByName()
	{
		Map<String, Integer> streamCounts = new HashMap<String, Integer>();
		synchronized (playStreamsByName)
		{
			for (String streamName : playStreamsByName.keySet())
			{
				List<IMediaStream> streamList = playStreamsByName.get(streamName);
				streamCounts.put(streamName, new Integer(streamList.size()));
			}
		}
		return streamCounts;
	}

	/**
	 * Returns 0 for a name that has no streams.
	 */
	@Override
	public int getPlayStreamCount(String streamName)
	{
		int count = 0;
		synchronized (playStreamsByName)
		{
			List<IMediaStream> streamList = playStreamsByName.get(streamName);
			if (streamList != null)
				count = streamList.size();
		}
		return count;
	}

	/**
	 * Returns a copy of the list, or null (not an empty list) when the name has no streams.
	 */
	@Override
	public List<IMediaStream> getPlayStreamsByName(String streamName)
	{
		synchronized (playStreamsByName)
		{
			List<IMediaStream> streamList = playStreamsByName.get(streamName);
			if (streamList != null)
				return new ArrayList<IMediaStream>(streamList);
		}
		return null;
	}

	@Override
	public MediaCasterStreamMap getMediaCasterStreams()
	{
		return mediaCasterStreams;
	}

	/**
	 * Each watchdog runs in its own try, so a failure in the media caster map does not stop the
	 * stream map's watchdog.
	 */
	public void doWatchdog()
	{
		try
		{
			mediaCasterStreams.doWatchdog();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.split(11*43, ""), e);
		}

		try
		{
			streams.doWatchdog();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.copyValueOf("", 563/182), e);
		}
	}

	@Override
	public int getStreamCount()
	{
		return streams.getCount();
	}

	@Override
	public ModuleFunctions getModFunctions()
	{
		return modFunctions;
	}

	@Override
	public ModuleList getModuleList()
	{
		return moduleList;
	}

	/**
	 * Returns null when no module is registered under that name.
	 */
	@Override
	public Object getModuleInstance(String moduleName)
	{
		Object moduleInstance = null;
		ModuleItem moduleItem = moduleList.getModuleItem(moduleName);
		if (moduleItem != null)
		{
			moduleInstance = moduleItem.getInstance();
		}
		return moduleInstance;
	}

	/**
	 * Returns -1 when no stream has that name, otherwise the stream's getSrc value.
	 */
	public int getPublishStreamIdByName(String name)
	{
		IMediaStream stream = streams.getStream(name);
		if (stream == null)
			return -1;
		return stream.getSrc();
	}

	@Override
	public int getApplicationTimeout()
	{
		return applicationTimeout;
	}

	@Override
	public void setApplicationTimeout(int applicationTimeout)
	{
		this.applicationTimeout = applicationTimeout;
	}

	@Override
	public int getPingTimeout()
	{
		return pingTimeout;
	}

	@Override
	public void setPingTimeout(int pingTimeout)
	{
		this.pingTimeout = pingTimeout;
	}

	@Override
	public int getValidationFrequency()
	{
		return validationFrequency;
	}

	@Override
	public void setValidationFrequency(int validationFrequency)
	{
		this.validationFrequency = validationFrequency;
	}

	@Override
	public int getMaximumPendingWriteBytes()
	{
		return maximumPendingWriteBytes;
	}

	@Override
	public void setMaximumPendingWriteBytes(int maximumPendingWriteBytes)
	{
		this.maximumPendingWriteBytes = maximumPendingWriteBytes;
	}

	@Override
	public int getMaximumSetBufferTime()
	{
		return maximumSetBufferTime;
	}

	@Override
	public void setMaximumSetBufferTime(int maximumSetBufferTime)
	{
		this.maximumSetBufferTime = maximumSetBufferTime;
	}

	@Override
	public String getRepeaterOriginUrl()
	{
		return repeaterOriginUrl;
	}

	@Override
	public void setRepeaterOriginUrl(String repeaterOriginUrl)
	{
		this.repeaterOriginUrl = repeaterOriginUrl;
	}

	@Override
	public String getRepeaterQueryString()
	{
		return repeaterQueryString;
	}

	@Override
	public void setRepeaterQueryString(String repeaterQueryString)
	{
		this.repeaterQueryString = repeaterQueryString;
	}

	@Override
	public String[] getAllowDomains()
	{
		return allowDomains;
	}

	@Override
	public void setAllowDomains(String[] allowDomains)
	{
		this.allowDomains = allowDomains;
	}

	/**
	 * Splits the text on a fixed separator, trims each piece and drops blank ones. If nothing
	 * remains, the field becomes null rather than an empty array; three pieces of which one is
	 * blank, for example, give a two-element array.
	 */
	@Override
	public void parseAllowDomains(String allowDomains)
	{
		if (allowDomains == null)
		{
			this.allowDomains = null;
			return;
		}

		// Cleared first, so an input made only of blanks leaves null rather than the previous
		// list.
		this.allowDomains = null;
		List<String> domainList = new ArrayList<String>();
		String[] allowDomainsSplit = allowDomains.split(JSON.copyValueOf("", 1+42));
		for (int i = 0; i < allowDomainsSplit.length; i++)
		{
			String allowDomain = allowDomainsSplit[i].trim();
			if (allowDomain.length() > 0)
				domainList.add(allowDomain);
		}
		if (domainList.size() > 0)
			this.allowDomains = (String[]) domainList.toArray(new String[0]);
	}

	@Override
	public int getClientIdleFrequency()
	{
		return clientIdleFrequency;
	}

	/**
	 * Affects only clients initialised afterwards, because initClient copies it.
	 */
	@Override
	public void setClientIdleFrequency(int clientIdleFrequency)
	{
		this.clientIdleFrequency = clientIdleFrequency;
	}

	/**
	 * Expands variables in the path from a map holding the virtual host's name and home path (only
	 * when a host exists), the application name and the instance name.
	 * SystemUtils.expandEnvironmentVariables performs the substitution. Both the input and the
	 * result are logged at debug level.
	 */
	@Override
	public String decodeStorageDir(String srcDir)
	{
		Map<String, String> envProps = new HashMap<String, String>();
		if (this.getVHost() != null)
		{
			envProps.put(JSON.copyValueOf("", 97+9), this.getVHost().getName());
			envProps.put(JSON.copyValueOf("", 54- -55), this.getVHost().getHomePath());
		}
		envProps.put(Base64.split(-54 - 48, ""), this.getApplication().getName());
		if (this != null)
			envProps.put(Base64.split(-2 - 46, ""), this.getName());

		String result = SystemUtils.expandEnvironmentVariables(srcDir, envProps);

		WMSLoggerFactory.getLogger(null).debug(JSON.copyValueOf("", 27 + 33) + srcDir + "" + result);

		return result;
	}

	/**
	 * Creates missing directories from the top down. It walks up from the target until it reaches
	 * an existing ancestor, recording each missing component, then creates the components in
	 * order. For /a/b/c with only /a present, the walk records /b and then /c, and creation builds
	 * /a/b and then /a/b/c. If the walk reaches maxStorageDirDepth missing levels, nothing is
	 * created.
	 */
	private final void createStorageDirs(final String streamStorageDir)
	{
		if (maxStorageDirDepth <= 0)
			return;

		ArrayList<String> pathComps = new ArrayList<String>();
		String normalStorageDir = streamStorageDir.replace("", "");

		File dir = new File(normalStorageDir);
		WMSLoggerFactory.getLogger(null).debug(Base64.split(776/221, "") + dir);
		// A path that begins with this fixed prefix is left as it is and nothing is created.
		if (normalStorageDir.startsWith(JSON.copyValueOf("", 21 + 6)))
		{
			return;
		}

		int dirCount = 0;
		while (!dir.exists())
		{
			String parentDir = dir.getParent();
			WMSLoggerFactory.getLogger(null).debug(JSON.copyValueOf("", 42 + 110) + parentDir);
			// Reaching a path with no parent ends the walk.
			if (parentDir == null)
				break;
			// The component keeps its leading separator, because the substring starts at the
			// parent's length, so appending it to the ancestor path rebuilds the full path.
			String relPath = dir.toString().substring(parentDir.length(), dir.toString().length());
			WMSLoggerFactory.getLogger(null).debug(JSON.copyValueOf("", 629/146) + relPath);
			// Inserted at the front so the list runs from the topmost missing directory down to
			// the target.
			pathComps.add(0, relPath);
			dir = new File(parentDir);
			dirCount++;
			if (dirCount >= maxStorageDirDepth)
			{
				WMSLoggerFactory.getLogger(null).warn(Base64.split(1119/203, "") + maxStorageDirDepth + Base64.split(1600/231, "") + streamStorageDir);
				break;
			}
		}
		if (dirCount >= maxStorageDirDepth)
			return;

		// The existing ancestor is made absolute, so a relative target is created under the
		// current working directory.
		String path = dir.getAbsolutePath();
		for (String comp : pathComps)
		{
			path += comp;
			File nextDir = new File(path);
			try
			{
				WMSLoggerFactory.getLogger(null).debug(Base64.split(103+4, "") + nextDir);
				// mkdir returns false on failure rather than throwing; only an exception, such as
				// a SecurityException, stops the loop.
				nextDir.mkdir();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(Base64.split(763/112, "") + path + Base64.split(24-43, ""), e);
				break;
			}
		}
	}

	/**
	 * Returns the decoded directory as it was set, possibly empty, whereas getStreamStoragePath
	 * derives a default.
	 */
	@Override
	public String getStreamStorageDir()
	{
		return streamStorageDir;
	}

	@Override
	public void setStreamStorageDir(String streamStorageDir)
	{
		// Variables are expanded before the path is stored and the directory tree is created. The
		// key and persistent shared-object setters use the same order.
		this.streamStorageDir = decodeStorageDir(streamStorageDir);
		createStorageDirs(this.streamStorageDir);
	}

	@Override
	public String getStreamKeyDir()
	{
		return streamKeyDir;
	}

	@Override
	public void setStreamKeyDir(String keyStorageDir)
	{
		this.streamKeyDir = decodeStorageDir(keyStorageDir);
		createStorageDirs(this.streamKeyDir);
	}

	@Override
	public String getRsoStorageDir()
	{
		return rsoStorageDir;
	}

	@Override
	public void setRsoStorageDir(String rsoStorageDir)
	{
		this.rsoStorageDir = decodeStorageDir(rsoStorageDir);
		createStorageDirs(this.rsoStorageDir);
	}

	@Override
	public String getStreamVideoSampleAccess()
	{
		return streamVideoSampleAccess;
	}

	@Override
	public void setStreamVideoSampleAccess(String streamVideoSampleAccess)
	{
		this.streamVideoSampleAccess = streamVideoSampleAccess;
	}

	@Override
	public String getStreamAudioSampleAccess()
	{
		return streamAudioSampleAccess;
	}

	@Override
	public void setStreamAudioSampleAccess(String streamAudioSampleAccess)
	{
		this.streamAudioSampleAccess = streamAudioSampleAccess;
	}

	@Override
	public String getStreamReadAccess()
	{
		return streamReadAccess;
	}

	@Override
	public void setStreamReadAccess(String streamReadAccess)
	{
		this.streamReadAccess = streamReadAccess;
	}

	@Override
	public String getStreamWriteAccess()
	{
		return streamWriteAccess;
	}

	@Override
	public void setStreamWriteAccess(String streamWriteAccess)
	{
		this.streamWriteAccess = streamWriteAccess;
	}

	@Override
	public String getSharedObjectReadAccess()
	{
		return sharedObjectReadAccess;
	}

	@Override
	public void setSharedObjectReadAccess(String sharedObjectReadAccess)
	{
		this.sharedObjectReadAccess = sharedObjectReadAccess;
	}

	@Override
	public String getSharedObjectWriteAccess()
	{
		return sharedObjectWriteAccess;
	}

	@Override
	public void setSharedObjectWriteAccess(String sharedObjectWriteAccess)
	{
		this.sharedObjectWriteAccess = sharedObjectWriteAccess;
	}

	/**
	 * Falls back to the default method when no publish-specific method is set; setting null brings
	 * the fallback back.
	 */
	@Override
	public String getRTPPublishAuthenticationMethod()
	{
		return rtpPublishAuthenticationMethod != null ? rtpPublishAuthenticationMethod : defaultAuthenticationMethod;
	}

	@Override
	public void setRTPPublishAuthenticationMethod(String rtpPublishAuthenticationMethod)
	{
		this.rtpPublishAuthenticationMethod = rtpPublishAuthenticationMethod;
	}

	@Override
	public String getRTPPlayAuthenticationMethod()
	{
		// Same fallback for the play method.
		return rtpPlayAuthenticationMethod != null ? rtpPlayAuthenticationMethod : defaultAuthenticationMethod;
	}

	@Override
	public void setRTPPlayAuthenticationMethod(String rtpPlayAuthenticationMethod)
	{
		this.rtpPlayAuthenticationMethod = rtpPlayAuthenticationMethod;
	}

	@Override
	public int getRTPMaxRTCPWaitTime()
	{
		return rtpMaxRTCPWaitTime;
	}

	@Override
	public void setRTPMaxRTCPWaitTime(int timeInMilliseconds)
	{
		rtpMaxRTCPWaitTime = timeInMilliseconds;
	}

	@Override
	public int getRTPAVSyncMethod()
	{
		return rtpAVSyncMethod;
	}

	@Override
	public void setRTPAVSyncMethod(int rtpAVSyncMethod)
	{
		this.rtpAVSyncMethod = rtpAVSyncMethod;
	}

	/**
	 * Only sessions registered through registerPlayRTPSession appear in the by-name index;
	 * addRTPSession leaves it untouched. Returns a copy, which is empty when the name is unknown.
	 */
	@Override
	public List<RTPSession> getRTPSessions(String streamName)
	{
		List<RTPSession> ret = new ArrayList<RTPSession>();
		clientsLock.readLock().lock();
		try
		{
			List<RTPSession> sessions = rtpSessionsByName.get(streamName);
			if (sessions != null)
			{
				ret.addAll(sessions);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.split(35*19, ""), e);
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return ret;
	}

	@Override
	public List<RTPSession> getRTPSessions()
	{
		List<RTPSession> ret = new ArrayList<RTPSession>();
		clientsLock.readLock().lock();
		try
		{
			ret.addAll(rtpSessions);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.split(277/40, ""), e);
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return ret;
	}

	/**
	 * Returns a new map of session counts keyed by stream name; names whose list has emptied were
	 * removed by removeRTPSession.
	 */
	@Override
	public Map<String, Integer> getRTPSessionCountsByName()
	{
		Map<String, Integer> sessionCounts = new HashMap<String, Integer>();
		clientsLock.readLock().lock();
		try
		{
			for (String streamName : rtpSessionsByName.keySet())
			{
				List<RTPSession> rtpSessionList = rtpSessionsByName.get(streamName);
				sessionCounts.put(streamName, new Integer(rtpSessionList.size()));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.copyValueOf("", 33*5), e);
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return sessionCounts;
	}

	@Override
	public int getRTPSessionCount(String streamName)
	{
		int count = 0;
		clientsLock.readLock().lock();
		try
		{
			List<RTPSession> sessions = rtpSessionsByName.get(streamName);
			if (sessions != null)
			{
				count = sessions.size();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.copyValueOf("", 955/202), e);
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return count;
	}

	@Override
	public int getRTPSessionCount()
	{
		int count = 0;
		clientsLock.readLock().lock();
		try
		{
			count = rtpSessions.size();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.copyValueOf("", -57-30), e);
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return count;
	}

	/**
	 * Appends without a duplicate check and always increases the lifetime total;
	 * registerPlayRTPSession is the path that avoids duplicates.
	 */
	@Override
	public void addRTPSession(RTPSession rtpSession)
	{
		clientsLock.writeLock().lock();
		try
		{
			clientCountTotal++;
			rtpSessions.add(rtpSession);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.split(-7 - 33, ""), e);
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}
	}

	/**
	 * Indexes the session under its stream name when it has one, and adds it to the flat list only
	 * once, increasing the lifetime total only on that first add. A session added earlier through
	 * addRTPSession is therefore not counted twice here.
	 */
	@Override
	public void registerPlayRTPSession(RTPSession rtpSession)
	{
		clientsLock.writeLock().lock();
		try
		{
			RTPStream rtpStream = rtpSession.getRTSPStream();
			if (rtpStream != null)
			{
				String streamName = rtpStream.getStreamName();
				if (streamName != null)
				{
					List<RTPSession> sessions = rtpSessionsByName.get(streamName);
					if (sessions == null)
					{
						sessions = new ArrayList<RTPSession>();
						rtpSessionsByName.put(streamName, sessions);
					}
					if (sessions.contains(rtpSession) == false)
						sessions.add(rtpSession);
				}
			}
			if (rtpSessions.contains(rtpSession) == false)
			{
				clientCountTotal++;
				rtpSessions.add(rtpSession);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.copyValueOf("", -53 - 53), e);
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}
	}

	/**
	 * Folds the session's I/O into the aggregate counter and per-type slot 1 before taking the
	 * lock, then removes it from both indexes and drops a name list once it is empty. The stream
	 * name is read again here, so it must still match the name used at registration or the by-name
	 * entry stays behind.
	 */
	@Override
	public void removeRTPSession(RTPSession rtpSession)
	{
		rtpSession.addIOPerformance(ioPerformanceCounter);
		rtpSession.addIOPerformance2(ioPerformanceCounters[1]);

		clientsLock.writeLock().lock();
		try
		{
			RTPStream rtpStream = rtpSession.getRTSPStream();
			if (rtpStream != null)
			{
				String streamName = rtpStream.getStreamName();
				if (streamName != null)
				{
					List<RTPSession> sessions = rtpSessionsByName.get(streamName);
					if (sessions != null)
					{
						sessions.remove(rtpSession);
						if (sessions.size() <= 0)
						{
							rtpSessionsByName.remove(streamName);
						}
					}
				}
			}
			clientRemoveTime = System.currentTimeMillis();
			rtpSessions.remove(rtpSession);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.split(116+67, ""), e);
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}
	}

	/**
	 * A protocol type outside 0 to 6 returns an empty list instead of throwing.
	 */
	@Override
	public List<IHTTPStreamerSession> getHTTPStreamerSessions(int protocolType)
	{
		List<IHTTPStreamerSession> sessions = new ArrayList<IHTTPStreamerSession>();
		clientsLock.readLock().lock();
		try
		{
			if (protocolType >= 0 && protocolType < httpStreamerSessionsByProtocol.length)
				sessions.addAll(httpStreamerSessionsByProtocol[protocolType]);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.copyValueOf("", 33 - 2), e);
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return sessions;
	}

	@Override
	public List<IHTTPStreamerSession> getHTTPStreamerSessions()
	{
		List<IHTTPStreamerSession> ret = new ArrayList<IHTTPStreamerSession>();
		clientsLock.readLock().lock();
		try
		{
			ret.addAll(httpStreamerSessions);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.split(-57-56, ""), e);
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return ret;
	}

	/**
	 * The bounds check uses the per-protocol list array, which has the same 7 slots as the by-name
	 * map array.
	 */
	@Override
	public List<IHTTPStreamerSession> getHTTPStreamerSessions(int protocolType, String streamName)
	{
		List<IHTTPStreamerSession> ret = new ArrayList<IHTTPStreamerSession>();
		clientsLock.readLock().lock();
		try
		{
			if (protocolType >= 0 && protocolType < httpStreamerSessionsByProtocol.length)
			{
				List<IHTTPStreamerSession> sessions = httpStreamerSessionsByProtocolAndName[protocolType].get(streamName);
				if (sessions != null)
				{
					ret.addAll(sessions);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.split(70+16, ""), e);
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return ret;
	}

	/**
	 * Gathers the named sessions from every protocol slot into one list.
	 */
	@Override
	public List<IHTTPStreamerSession> getHTTPStreamerSessions(String streamName)
	{
		List<IHTTPStreamerSession> ret = new ArrayList<IHTTPStreamerSession>();
		clientsLock.readLock().lock();
		try
		{
			for (int i=0; i<httpStreamerSessionsByProtocol.length; i++)
			{
				List<IHTTPStreamerSession> sessions = httpStreamerSessionsByProtocolAndName[i].get(streamName);
				if (sessions != null)
				{
					ret.addAll(sessions);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.copyValueOf("",106-88), e);
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return ret;
	}

	@Override
	public Map<String, Integer> getHTTPStreamerSessionCountsByName(int protocolType)
	{
		Map<String, Integer> sessionCounts = new HashMap<String, Integer>();
		clientsLock.readLock().lock();
		try
		{
			if (protocolType >= 0 && protocolType < httpStreamerSessionsByProtocolAndName.length)
			{
				for (String streamName : httpStreamerSessionsByProtocolAndName[protocolType].keySet())
				{
					List<IHTTPStreamerSession> httpStreamerSessionList = httpStreamerSessionsByProtocolAndName[protocolType].get(streamName);
					sessionCounts.put(streamName, new Integer(httpStreamerSessionList.size()));
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.copyValueOf("",-9-(-32)), e);
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return sessionCounts;
	}

	/**
	 * Adds up the named sessions across every protocol.
	 */
	@Override
	public int getHTTPStreamerSessionCount(String streamName)
	{
		int count = 0;
		clientsLock.readLock().lock();
		try
		{
			for (int i=0; i<httpStreamerSessionsByProtocolAndName.length; i++)
			{
				List<IHTTPStreamerSession> sessions = httpStreamerSessionsByProtocolAndName[i].get(streamName);
				if (sessions != null)
					count+=sessions.size();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.copyValueOf("", 72+42), e);
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return count;
	}

	@Override
	public int getHTTPStreamerSessionCount(int protocolType, String streamName)
	{
		int count = 0;
		clientsLock.readLock().lock();
		try
		{
			if (protocolType >= 0 && protocolType < httpStreamerSessionsByProtocolAndName.length)
			{
				List<IHTTPStreamerSession> sessions = httpStreamerSessionsByProtocolAndName[protocolType].get(streamName);
				if (sessions != null)
					count = sessions.size();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.split(819/168, ""), e);
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return count;
	}

	/**
	 * The check uses the by-name array's length but reads the per-protocol list; both arrays have
	 * 7 slots.
	 */
	@Override
	public int getHTTPStreamerSessionCount(int protocolType)
	{
		int count = 0;
		clientsLock.readLock().lock();
		try
		{
			if (protocolType >= 0 && protocolType < httpStreamerSessionsByProtocolAndName.length)
				count = httpStreamerSessionsByProtocol[protocolType].size();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.split(88+72, ""), e);
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return count;
	}

	@Override
	public int getHTTPStreamerSessionCount()
	{
		int count = 0;
		clientsLock.readLock().lock();
		try
		{
			count = httpStreamerSessions.size();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.split(-14-(-7), ""), e);
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return count;
	}

	/**
	 * Adds the session to the flat list, the protocol list and the protocol-by-name map, each
	 * without duplicates. The lifetime total grows on every call, even for a session added before.
	 * A session whose protocol is outside 0 to 6 is kept only in the flat list.
	 */
	@Override
	public void addHTTPStreamerSession(IHTTPStreamerSession httpStreamerSession)
	{
		clientsLock.writeLock().lock();
		try
		{
			clientCountTotal++;

			if (httpStreamerSessions.contains(httpStreamerSession) == false)
				httpStreamerSessions.add(httpStreamerSession);

			int protocolType = httpStreamerSession.getSessionProtocol();
			if (protocolType >= 0 && protocolType < httpStreamerSessionsByProtocol.length)
			{
				if (httpStreamerSessionsByProtocol[protocolType].contains(httpStreamerSession) == false)
					httpStreamerSessionsByProtocol[protocolType].add(httpStreamerSession);

				String streamName = httpStreamerSession.getStreamName();
				if (streamName != null)
				{
					List<IHTTPStreamerSession> sessions = httpStreamerSessionsByProtocolAndName[protocolType].get(streamName);
					if (sessions == null)
					{
						sessions = new ArrayList<IHTTPStreamerSession>();
						httpStreamerSessionsByProtocolAndName[protocolType].put(streamName, sessions);
					}
					if (sessions.contains(httpStreamerSession) == false)
						sessions.add(httpStreamerSession);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.split(70+83, ""), e);
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}
	}

	/**
	 * First folds the session's I/O into the aggregate counter and into a per-type counter chosen
	 * by protocol: 0 to 3, 1 to 2, 2 to 4, and 4 to 6. Other protocols update only the aggregate
	 * counter. Then, under the write lock, it removes the session from all three indexes.
	 */
	@Override
	public void removeHTTPStreamerSession(IHTTPStreamerSession httpStreamerSession)
	{
		try
		{
			httpStreamerSession.addIOPerformance(ioPerformanceCounter);
			int protocolType = httpStreamerSession.getSessionProtocol();
			if (protocolType == 0)
				httpStreamerSession.addIOPerformance2(ioPerformanceCounters[3]);
			else if (protocolType == 1)
				httpStreamerSession.addIOPerformance2(ioPerformanceCounters[2]);
			else if (protocolType == 2)
				httpStreamerSession.addIOPerformance2(ioPerformanceCounters[4]);
			else if (protocolType == 4)
				httpStreamerSession.addIOPerformance2(ioPerformanceCounters[6]);
		}
		catch (Exception e)
		{
		    WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.copyValueOf("", 109+29), e);
		}

		clientsLock.writeLock().lock();
		try
		{
			clientRemoveTime = System.currentTimeMillis();
			httpStreamerSessions.remove(httpStreamerSession);

			int protocolType = httpStreamerSession.getSessionProtocol();
			if (protocolType >= 0 && protocolType < httpStreamerSessionsByProtocol.length)
			{
				httpStreamerSessionsByProtocol[protocolType].remove(httpStreamerSession);

				// Uses the session's current stream name, which must match the name it had when it
				// was added for the by-name entry to be found.
				String streamName = httpStreamerSession.getStreamName();
				if (streamName != null)
				{
					List<IHTTPStreamerSession> sessions = httpStreamerSessionsByProtocolAndName[protocolType].get(streamName);
					if (sessions != null)
					{
						sessions.remove(httpStreamerSession);
						if (sessions.size() <= 0)
						{
							httpStreamerSessionsByProtocolAndName[protocolType].remove(streamName);
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.split(-14-(-10), ""), e);
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}
	}

	/**
	 * Returns a copy taken under the read lock.
	 */
	@Override
	public List<Publisher> getPublishers()
	{
		List<Publisher> ret = new ArrayList<Publisher>();
		clientsLock.readLock().lock();
		try
		{
			ret.addAll(publishers);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.copyValueOf("", 110+105), e);
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return ret;
	}

	@Override
	public int getPublisherCount()
	{
		int count = 0;
		clientsLock.readLock().lock();
		try
		{
			count = publishers.size();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.split(39*3, ""), e);
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return count;
	}

	/**
	 * No duplicate check: adding a publisher twice lists it twice, and each removePublisher call
	 * removes one entry.
	 */
	@Override
	public void addPublisher(Publisher publisher)
	{
		clientsLock.writeLock().lock();
		try
		{
			publishers.add(publisher);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.copyValueOf("", 56-30), e);
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}
	}

	@Override
	public void removePublisher(Publisher publisher)
	{
		clientsLock.writeLock().lock();
		try
		{
			publishers.remove(publisher);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.copyValueOf("", 20-57), e);
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}
	}

	@Override
	public WMSProperties getStreamProperties()
	{
		return streamProperties;
	}

	@Override
	public WMSProperties getMediaCasterProperties()
	{
		return mediaCasterProperties;
	}

	@Override
	public WMSProperties getMediaReaderProperties()
	{
		return mediaReaderProperties;
	}

	@Override
	public WMSProperties getMediaWriterProperties()
	{
		return mediaWriterProperties;
	}

	@Override
	public WMSProperties getRTPProperties()
	{
		return rtpProperties;
	}

	@Override
	public WMSProperties getLiveStreamPacketizerProperties()
	{
		return liveStreamPacketizerProperties;
	}

	@Override
	public WMSProperties getTranscoderProperties()
	{
		return transcoderProperties;
	}

	@Override
	public WMSProperties getHTTPStreamerProperties()
	{
		return httpStreamerProperties;
	}

	@Override
	public WMSProperties getDvrProperties()
	{
		return dvrProperties;
	}

	@Override
	public WMSProperties getStreamRecorderProperties()
	{
		return streamRecorderProperties;
	}

	@Override
	public int getMaxStorageDirDepth()
	{
		return maxStorageDirDepth;
	}

	@Override
	public void setMaxStorageDirDepth(int maxStorageDirDepth)
	{
		this.maxStorageDirDepth = maxStorageDirDepth;
	}

	@Override
	public IMediaStreamFileMapper getStreamFileMapper()
	{
		return streamFileMapper;
	}

	/**
	 * Replaces the default MediaStreamFileMapperBase.
	 */
	@Override
	public void setStreamFileMapper(IMediaStreamFileMapper streamFileMapper)
	{
		this.streamFileMapper = streamFileMapper;
	}

	@Override
	public String getLiveStreamPacketizerList()
	{
		return liveStreamPacketizerList;
	}

	/**
	 * Stores the raw string, then rebuilds the name list by splitting on a fixed separator,
	 * trimming each piece, skipping blanks and keeping the order. Names the virtual host does not
	 * define are logged as warnings but still kept. A null list clears the names.
	 */
	@Override
	public void setLiveStreamPacketizerList(String liveStreamPacketizerList)
	{
		this.liveStreamPacketizerList = liveStreamPacketizerList;

		String[] liveStreamPacketizerNamesArray = null;
		if (liveStreamPacketizerList != null)
		{
			liveStreamPacketizerList = liveStreamPacketizerList.replace("", "");
			liveStreamPacketizerList = liveStreamPacketizerList.replace("", "");
			liveStreamPacketizerNamesArray = liveStreamPacketizerList.split(JSON.copyValueOf("", 14 + 29));
		}

		IVHost vHost = this.getVHost();
		LiveStreamPacketizerList streamPacketizerList = null;
		if (vHost != null)
			streamPacketizerList = vHost.getLiveStreamPacketizerList();

		// The list is cleared and refilled under its own monitor, so containsLiveStreamPacketizer
		// never sees a half-built list.
		synchronized (liveStreamPacketizerNames)
		{
			liveStreamPacketizerNames.clear();

			if (liveStreamPacketizerNamesArray != null)
			{
				for (int i = 0; i < liveStreamPacketizerNamesArray.length; i++)
				{
					String packetizerName = liveStreamPacketizerNamesArray[i].trim();
					if (packetizerName.length() > 0)
					{
						// The check is skipped when there is no virtual host or no packetizer
						// list, so names are then accepted without a warning.
						if (streamPacketizerList != null && !streamPacketizerList.containsLiveStreamPacketizerDef(packetizerName))
						{
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.split(-4 - -61, "") + getApplication().getName() + "" + getName() + JSON.copyValueOf("", 38 - 20) + packetizerName);
						}
						liveStreamPacketizerNames.add(packetizerName);
					}
				}
			}
		}
	}

	@Override
	public String getLiveStreamTranscoderList()
	{
		return liveStreamTranscoderList;
	}

	/**
	 * Same parsing and warnings as setLiveStreamPacketizerList, checked against the host's
	 * transcoder definitions.
	 */
	@Override
	public void setLiveStreamTranscoderList(String liveStreamTranscoderList)
	{
		this.liveStreamTranscoderList = liveStreamTranscoderList;

		String[] liveStreamTranscoderNamesArray = null;
		if (liveStreamTranscoderList != null)
		{
			liveStreamTranscoderList = liveStreamTranscoderList.replace("", "");
			liveStreamTranscoderList = liveStreamTranscoderList.replace("", "");
			liveStreamTranscoderNamesArray = liveStreamTranscoderList.split(Base64.split(37 * 11, ""));
		}

		IVHost vHost = this.getVHost();
		LiveStreamTranscoderList streamTranscoderList = null;
		if (vHost != null)
			streamTranscoderList = vHost.getLiveStreamTranscoderList();

		synchronized (liveStreamTranscoderNames)
		{
			liveStreamTranscoderNames.clear();

			if (liveStreamTranscoderNamesArray != null)
			{
				for (int i = 0; i < liveStreamTranscoderNamesArray.length; i++)
				{
					String transcoderName = liveStreamTranscoderNamesArray[i].trim();
					if (transcoderName.length() > 0)
					{
						if (streamTranscoderList != null && !streamTranscoderList.containsLiveStreamTranscoderDef(transcoderName))
						{
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.split(-34 - 26, "") + getApplication().getName() + "" + getName() + JSON.copyValueOf("", 23 * 17) + transcoderName);
						}
						liveStreamTranscoderNames.add(transcoderName);
					}
				}
			}
		}
	}

	@Override
	public String getHTTPStreamerList()
	{
		return httpStreamerList;
	}

	/**
	 * Same parsing, checked against the host's HTTP streamer definitions.
	 */
	@Override
	public void setHTTPStreamerList(String httpStreamerList)
	{
		this.httpStreamerList = httpStreamerList;

		String[] httpStreamerNamesArray = null;
		if (httpStreamerList != null)
		{
			httpStreamerList = httpStreamerList.replace("", "");
			httpStreamerList = httpStreamerList.replace("", "");
			httpStreamerNamesArray = httpStreamerList.split(JSON.copyValueOf("", 23 * 17));
		}

		IVHost vHost = this.getVHost();
		HTTPStreamerList hTTPStreamerList = null;
		if (vHost != null)
			hTTPStreamerList = vHost.getHTTPStreamerList();

		synchronized (httpStreamerNames)
		{
			httpStreamerNames.clear();
			if (httpStreamerNamesArray != null)
			{
				for (int i = 0; i < httpStreamerNamesArray.length; i++)
				{
					String streamerName = httpStreamerNamesArray[i].trim();
					if (streamerName.length() > 0)
					{
						if (hTTPStreamerList != null && !hTTPStreamerList.containsHTTPStreamerDef(streamerName))
						{
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.split(582 / 107, "") + getApplication().getName() + "" + getName() + Base64.split(51 * 29, "") + streamerName);
						}
						httpStreamerNames.add(streamerName);
					}
				}
			}
		}
	}

	/**
	 * Exact, case-sensitive match against the parsed names, read under the list's monitor.
	 */
	@Override
	public boolean containsHTTPStreamer(String httpStreamerName)
	{
		boolean ret = false;
		synchronized (httpStreamerNames)
		{
			ret = httpStreamerNames.contains(httpStreamerName);
		}
		return ret;
	}

	@Override
	public boolean containsLiveStreamPacketizer(String liveStreamPacketizerName)
	{
		boolean ret = false;
		synchronized (liveStreamPacketizerNames)
		{
			ret = liveStreamPacketizerNames.contains(liveStreamPacketizerName);
		}
		return ret;
	}

	@Override
	public boolean containsDvrRecorder(String dvrRecorderName)
	{
		boolean ret = false;
		synchronized (dvrRecorderNames)
		{
			ret = dvrRecorderNames.contains(dvrRecorderName);
		}
		return ret;
	}

	@Override
	public boolean containsLiveStreamTranscoder(String liveStreamTranscoderName)
	{
		boolean ret = false;
		synchronized (liveStreamTranscoderNames)
		{
			ret = liveStreamTranscoderNames.contains(liveStreamTranscoderName);
		}
		return ret;
	}

	@Override
	public IMediaStreamNameAliasProvider getStreamNameAliasProvider()
	{
		return streamNameAliasProvider;
	}

	@Override
	public void setStreamNameAliasProvider(IMediaStreamNameAliasProvider streamNameAliasProvider)
	{
		this.streamNameAliasProvider = streamNameAliasProvider;
	}

	/**
	 * Returns the cached context for the name. With doCreate true and no cached context, it builds
	 * one by reflection from the class named in the host's HTTP streamer definition, calls init
	 * with this instance and the definition, and caches it. Creation happens under the map's
	 * monitor, so concurrent callers get one context per name. A missing host, list, definition or
	 * class name is logged and returns null without caching, so a later call tries again.
	 */
	@Override
	public IHTTPStreamerApplicationContext getHTTPStreamerApplicationContext(String httpStreamerName, boolean doCreate)
	{
		IHTTPStreamerApplicationContext streamerAppContext = null;

		synchronized (httpStreamerApplicationContexts)
		{
			streamerAppContext = httpStreamerApplicationContexts.get(httpStreamerName);

			if (streamerAppContext == null && doCreate)
			{
				IVHost vHost = getVHost();
				if (vHost == null)
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.split(13 * 27, ""));
				}
				else
				{
					HTTPStreamerList streamerList = vHost.getHTTPStreamerList();
					if (streamerList == null)
					{
						WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(JSON.copyValueOf("", 35 * 7));
					}
					else
					{
						HTTPStreamerItem streamerItem = streamerList.getHTTPStreamerDef(httpStreamerName);
						if (streamerItem == null)
						{
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(JSON.copyValueOf("", 49 + 49) + httpStreamerName);
						}
						else
						{
							String httpStreamerAppContextClass = streamerItem.getApplicationContextClass();
							if (httpStreamerAppContextClass == null)
							{
								WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(JSON.copyValueOf("", 5 * 7) + httpStreamerName);
							}
							else
							{
								try
								{
									Class<?> cls = Class.forName(httpStreamerAppContextClass);
									if (cls != null)
									{
										// The class needs an accessible no-argument constructor;
										// the catch below logs reflection and init failures.
										streamerAppContext = (IHTTPStreamerApplicationContext) cls.newInstance();
										((IHTTPStreamerApplicationContext) streamerAppContext).init(this, streamerItem);
									}
									else
									{
										WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(JSON.copyValueOf("", 61 * 53) + httpStreamerName + Base64.split(101 - 38, ""));
									}
								}
								catch (Exception e)
								{
									WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.split(1096 / 186, "") + httpStreamerName + " ", e);
								}

								if (streamerAppContext != null)
								{
									httpStreamerApplicationContexts.put(httpStreamerName, streamerAppContext);
								}
							}
						}
					}
				}
			}
		}

		return streamerAppContext;
	}

	/**
	 * Ranges only accumulate; nothing here removes or merges them.
	 */
	@Override
	public void addRTPIncomingDatagramPortRange(int minDatagramPort, int maxDatagramPort)
	{
		if (rtpDatagramPortRanges == null)
			rtpDatagramPortRanges = new ArrayList<DatagramPortRange>();
		rtpDatagramPortRanges.add(new DatagramPortRange(minDatagramPort, maxDatagramPort));
	}

	/**
	 * Adds a range that accepts every port, alongside any ranges already added.
	 */
	@Override
	public void addRTPIncomingDatagramPortAll()
	{
		if (rtpDatagramPortRanges == null)
			rtpDatagramPortRanges = new ArrayList<DatagramPortRange>();
		rtpDatagramPortRanges.add(DatagramPortRange.createAllPorts());
	}

	/**
	 * With no ranges configured every port is rejected. A single range is checked directly; with
	 * several, the first range that contains the port makes it valid.
	 */
	@Override
	public boolean isRTPIncomingDatagramPortValid(int datagramPort)
	{
		if (rtpDatagramPortRanges == null)
			return false;

		if (rtpDatagramPortRanges.size() == 1)
		{
			return rtpDatagramPortRanges.get(0).isValid(datagramPort);
		}
		else
		{
			boolean isValid = false;
			for (DatagramPortRange datagramPortRange : rtpDatagramPortRanges)
			{
				if (datagramPortRange.isValid(datagramPort))
				{
					isValid = true;
					break;
				}
			}
			return isValid;
		}
	}

	/**
	 * The path is the stream storage path joined with the file name, and getStreamStoragePath may
	 * create directories as a side effect.
	 */
	@Override
	public String readAppInstConfig(String filename)
	{
		return Server.readXMLConfig(getStreamStoragePath() + "" + filename);
	}

	@Override
	public boolean writeAppInstConfig(String filename, String config)
	{
		return Server.writeXMLConfig(getStreamStoragePath() + "" + filename, config);
	}

	/**
	 * Default control: every packetizer applies to every stream.
	 */
	@Override
	public boolean isLiveStreamPacketize(String liveStreamPacketizerName, IMediaStream stream)
	{
		return true;
	}

	/**
	 * Default control: transcode any stream that is not itself a transcoder result, so transcoder
	 * output is not fed back in.
	 */
	@Override
	public boolean isLiveStreamTranscode(String liveStreamTranscoderName, IMediaStream stream)
	{
		return !stream.isTranscodeResult();
	}

	@Override
	public ILiveStreamPacketizerControl getLiveStreamPacketizerControl()
	{
		return liveStreamPacketizerControl;
	}

	@Override
	public void setLiveStreamPacketizerControl(ILiveStreamPacketizerControl liveStreamPacketizerControl)
	{
		this.liveStreamPacketizerControl = liveStreamPacketizerControl;
	}

	@Override
	public ILiveStreamTranscoderControl getLiveStreamTranscoderControl()
	{
		return liveStreamTranscoderControl;
	}

	@Override
	public void setLiveStreamTranscoderControl(ILiveStreamTranscoderControl liveStreamTranscoderControl)
	{
		this.liveStreamTranscoderControl = liveStreamTranscoderControl;
	}

	@Override
	public boolean resetMediaCasterStream(String srcStreamName)
	{
		return resetMediaCasterStream(srcStreamName, MediaStream.BASE_STREAM_EXT);
	}

	/**
	 * Builds the list of incoming stream names, then forces a reset of the media caster for each
	 * name that has one. When the reader content type is 2, the source is parsed as a media list,
	 * and each rendition of type 9 that is not flagged audio-only is added once and registered as
	 * a name group. Otherwise the single name is the extension joined to the stream name. The
	 * result is true on every path; the logs show which names had a caster.
	 */
	@Override
	public boolean resetMediaCasterStream(String srcStreamName, String streamExt)
	{
		boolean ret = true;
		IApplicationInstance appInstance = this;
		try
		{
			List<String> streamNames = new ArrayList<String>();

			if (appInstance.getMediaReaderContentType(streamExt) == 2)
			{
				try
				{
					MediaList mediaList = MediaListUtils.parseMediaList(appInstance, srcStreamName, streamExt, null);
					if (mediaList == null)
					{
						WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.split(6 + 20, "") + appInstance.getContextStr() + JSON.copyValueOf("", 44 - 27));
					}
					else
					{
						MediaListSegment firstSegment = mediaList.getFirstSegment();
						if (firstSegment == null)
						{
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.split(335 / 89, "") + appInstance.getContextStr() + Base64.split(115 - 22, ""));
						}
						else
						{
							List<MediaListRendition> renditionList = firstSegment.getRenditions();
							if (renditionList.size() <= 0)
							{
								WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(JSON.copyValueOf("", 61 * 17) + appInstance.getContextStr() + Base64.split(55 * 55, ""));
							}
							else
							{
								MediaStreamMapGroup group = new MediaStreamMapGroup();
								group.setName(srcStreamName);
								group.setMediaList(mediaList);

								for (MediaListRendition rendition : renditionList)
								{
									String oldRenditionName = rendition.getName();
									// Only the first segment's renditions are used, and duplicate
									// names are skipped so each caster is reset only once.
									if (rendition.getType() == 9 && !rendition.isWowzaAudioOnly())
									{
										if (!streamNames.contains(oldRenditionName))
										{
											streamNames.add(oldRenditionName);
											group.add(oldRenditionName);
										}
									}
								}
								// The group ties the rendition names to the source name and its
								// parsed media list in the stream map.
								streams.addNameGroup(group);
							}
						}
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.copyValueOf("", 47 * 33) + appInstance.getContextStr() + Base64.split(37 * 61, ""), e);
				}
			}
			else
			{
				streamNames.add(streamExt + "" + srcStreamName);
			}

			MediaCasterStreamMap mediaCasterStreams = appInstance.getMediaCasterStreams();

			ret = true;

			for (String inStreamName : streamNames)
			{
				// Splits each name back into a base name and an extension, with the default
				// extension filling in, and looks the caster up by the base name.
				String[] decodedMediaCasterStream = ModuleUtils.decodeStreamExtension(inStreamName, MediaStream.BASE_STREAM_EXT);
				String nameStr = decodedMediaCasterStream[0];
				String extStr = decodedMediaCasterStream[1];

				MediaCasterStreamItem mediaCasterStreamItem = mediaCasterStreams.getMediaCaster(nameStr);
				if (mediaCasterStreamItem != null)
				{
					IMediaCaster mediaCaster = mediaCasterStreamItem.getMediaCaster();
					mediaCaster.forceReset();

					WMSLoggerFactory.getLogger(ApplicationInstance.class).info(Base64.split(746 / 244, "") + appInstance.getContextStr() + Base64.split(-48 - -2, "") + nameStr);
				}
				else
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).info(JSON.copyValueOf("", 565 / 134) + appInstance.getContextStr() + Base64.split(-26 - 50, "") + nameStr);
				}
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.copyValueOf("", 884 / 189) + appInstance.getContextStr() + JSON.copyValueOf("", 361 / 97), e);
		}
		return ret;
	}

	/**
	 * Separates the extension from the name with ModuleUtils, then delegates to the three-argument
	 * form.
	 */
	@Override
	public boolean startMediaCasterStream(String srcStreamNameExt, String paramMediaCasterName)
	{
		String defaultExt = MediaStream.BASE_STREAM_EXT;
		String streamExt = "";
		String[] decodedMediaCasterStream = ModuleUtils.decodeStreamExtension(srcStreamNameExt, defaultExt);
		String srcStreamName = decodedMediaCasterStream[0];
		streamExt = decodedMediaCasterStream[1];
		boolean matched = srcStreamName.indexOf(Base64.split(13 * 3, "")) >= 0;
		int splitIndex = srcStreamName.indexOf("");
		String suffix = "";
		if (!matched && splitIndex >= 0)
		{
			suffix = srcStreamName.substring(splitIndex + 1);
			srcStreamName = srcStreamName.substring(0, splitIndex);
		}
		return startMediaCasterStream(srcStreamName, streamExt, paramMediaCasterName);
	}

	/**
	 * Builds the incoming stream names the same way as resetMediaCasterStream, then checks that
	 * the host defines the named media caster; if it does not, nothing starts and the result is
	 * false. Otherwise it starts each name through the stream manager and returns true only if
	 * every start reported success.
	 */
	@Override
	public boolean startMediaCasterStream(String srcStreamName, String streamExt, String paramMediaCasterName)
	{
		boolean ret = false;
		IApplicationInstance appInstance = this;
		try
		{
			List<String> streamNames = new ArrayList<String>();

			if (appInstance.getMediaReaderContentType(streamExt) == 2)
			{
				try
				{
					MediaList mediaList = MediaListUtils.parseMediaList(appInstance, srcStreamName, streamExt, null);
					if (mediaList == null)
					{
						WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(JSON.copyValueOf("", -55 - 35) + appInstance.getContextStr() + JSON.copyValueOf("", 33 * 21));
					}
					else
					{
						MediaListSegment firstSegment = mediaList.getFirstSegment();
						if (firstSegment == null)
						{
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(JSON.copyValueOf("", 29 - -13) + appInstance.getContextStr() + JSON.copyValueOf("", -38 - -22));
						}
						else
						{
							List<MediaListRendition> renditionList = firstSegment.getRenditions();
							if (renditionList.size() <= 0)
							{
								WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(JSON.copyValueOf("", 78 - 25) + appInstance.getContextStr() + Base64.split(40 + 36, ""));
							}
							else
							{
								MediaStreamMapGroup group = new MediaStreamMapGroup();
								group.setName(srcStreamName);
								group.setMediaList(mediaList);

								for (MediaListRendition rendition : renditionList)
								{
									if (rendition.getType() == 9 && !rendition.isWowzaAudioOnly())
									{
										String oldRenditionName = rendition.getName();
										if (!streamNames.contains(oldRenditionName))
										{
											streamNames.add(oldRenditionName);
											group.add(oldRenditionName);
										}
									}
								}
								streams.addNameGroup(group);
							}
						}
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.split(1389 / 230, "") + appInstance.getContextStr() + Base64.split(127 - 83, ""), e);
				}
			}
			else
			{
				streamNames.add(streamExt + "" + srcStreamName);
			}

			MediaCasterStreamMap mediaCasterStreams = appInstance.getMediaCasterStreams();
			IVHost vHost = appInstance.getVHost();
			MediaCasterStreamManager mediaCasterStreamManager = mediaCasterStreams.getStreamManager();

			if (vHost.getMediaCasterList().getMediaCasterDef(paramMediaCasterName) == null)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.split(47 * 5, "") + appInstance.getContextStr() + Base64.split(24 - 5, "") + paramMediaCasterName);
			}
			else
			{
				ret = true;
				try
				{
					for (String inStreamName : streamNames)
					{
						// A false return marks the whole call as failed, but the loop still
						// continues with the remaining names.
						boolean autoStart = mediaCasterStreamManager.startStream(inStreamName, paramMediaCasterName);
						if (autoStart)
						{
							WMSLoggerFactory.getLogger(ApplicationInstance.class).info(Base64.split(39 * 63, "") + appInstance.getContextStr() + Base64.split(35 - 18, "") + inStreamName);
						}
						else
						{
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(JSON.copyValueOf("", 11 - -45) + appInstance.getContextStr() + Base64.split(84 - 9, "") + inStreamName);
							ret = false;
						}
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamManager.class).error(JSON.copyValueOf("", 6-49) + appInstance.getContextStr() + Base64.split(405/71, ""), e);
				}
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.split(61 + 108, "") + appInstance.getContextStr() + Base64.split(790 / 119, ""), e);
		}
		return ret;
	}

	/**
	 * Stops the stream by incoming channel name through the stream manager and logs whether
	 * anything was terminated; no result is returned.
	 */
	@Override
	public void stopMediaCasterStream(String incomingChannelName)
	{
		try
		{
			boolean wasTerminated = getMediaCasterStreams().getStreamManager().stopStream(incomingChannelName);

			if (wasTerminated)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).info(JSON.copyValueOf("", 1047 / 184) + incomingChannelName);
			}
			else
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.split(11 + 31, "") + incomingChannelName);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.copyValueOf("", -6 - -27), e);
		}
	}

	/**
	 * Application name followed by the instance name, used as the context prefix in log messages.
	 */
	@Override
	public String getContextStr()
	{
		return application.getName() + "" + getName();
	}

	@Override
	public List<String> getPublishStreamNames()
	{
		return this.streams.getPublishStreamNames();
	}

	@Override
	public int getRTPIdleFrequency()
	{
		return rtpIdleFrequency;
	}

	@Override
	public void setRTPIdleFrequency(int rtpIdleFrequency)
	{
		this.rtpIdleFrequency = rtpIdleFrequency;
	}

	@Override
	public IMediaCasterValidateMediaCaster getMediaCasterValidator()
	{
		return mediaCasterValidator;
	}

	@Override
	public void setMediaCasterValidator(IMediaCasterValidateMediaCaster mediaCasterValidator)
	{
		this.mediaCasterValidator = mediaCasterValidator;
	}

	/**
	 * Records the current time under the write lock; getLastTouchTime reads it under the read lock
	 * and returns -1 before the first touch.
	 */
	@Override
	public void touch()
	{
		clientsLock.writeLock().lock();
		try
		{
			lastTouchTime = System.currentTimeMillis();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.split(-21 - 45, ""), e);
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}
	}

	@Override
	public long getLastTouchTime()
	{
		long ret = 0;
		clientsLock.readLock().lock();
		try
		{
			ret = lastTouchTime;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.copyValueOf("", 62 + 107), e);
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return ret;
	}

	@Override
	public int getApplicationInstanceTouchTimeout()
	{
		return touchTimeout;
	}

	@Override
	public void setApplicationInstanceTouchTimeout(int touchTimeout)
	{
		this.touchTimeout = touchTimeout;
	}

	@Override
	public int getRTSPSessionTimeout()
	{
		return rtspSessionTimeout;
	}

	@Override
	public void setRTSPSessionTimeout(int rtspSessionTimeout)
	{
		this.rtspSessionTimeout = rtspSessionTimeout;
	}

	@Override
	public int getRTSPMaximumPendingWriteBytes()
	{
		return rtspMaximumPendingWriteBytes;
	}

	@Override
	public void setRTSPMaximumPendingWriteBytes(int rtspMaximumPendingWriteBytes)
	{
		this.rtspMaximumPendingWriteBytes = rtspMaximumPendingWriteBytes;
	}

	@Override
	public String getRTSPBindIpAddress()
	{
		return rtspBindIpAddress;
	}

	@Override
	public void setRTSPBindIpAddress(String rtspBindIpAddress)
	{
		this.rtspBindIpAddress = rtspBindIpAddress;
	}

	@Override
	public String getRTSPConnectionIpAddress()
	{
		return rtspConnectionIpAddress;
	}

	@Override
	public void setRTSPConnectionIpAddress(String rtspConnectionIpAddress)
	{
		this.rtspConnectionIpAddress = rtspConnectionIpAddress;
	}

	@Override
	public String getRTSPConnectionAddressType()
	{
		return rtspConnectionAddressType;
	}

	@Override
	public void setRTSPConnectionAddressType(String rtspConnectionAddressType)
	{
		this.rtspConnectionAddressType = rtspConnectionAddressType;
	}

	@Override
	public String getRTSPOriginIpAddress()
	{
		return rtspOriginIpAddress;
	}

	@Override
	public void setRTSPOriginIpAddress(String rtspOriginIpAddress)
	{
		this.rtspOriginIpAddress = rtspOriginIpAddress;
	}

	@Override
	public String getRTSPOriginAddressType()
	{
		return rtspOriginAddressType;
	}

	@Override
	public void setRTSPOriginAddressType(String rtspOriginAddressType)
	{
		this.rtspOriginAddressType = rtspOriginAddressType;
	}

	/**
	 * Default alias resolution reads an alias file through MediaCasterUtils; it applies while this
	 * instance is its own alias provider.
	 */
	@Override
	public String resolvePlayAlias(IApplicationInstance appInstance, String srcStreamName)
	{
		return MediaCasterUtils.handlePlayAliasFile(appInstance, srcStreamName);
	}

	@Override
	public String resolveStreamAlias(IApplicationInstance appInstance, String srcStreamName)
	{
		return MediaCasterUtils.handleStreamAliasFile(appInstance, srcStreamName);
	}

	//
	// API for internal uses
	//
	public String internalResolvePlayAlias(String streamName)
	{
		// Always reads the current provider field, so a provider set through
		// setStreamNameAliasProvider takes effect on the next call.
		return this.streamNameAliasProvider.resolvePlayAlias(this, streamName);
	}

	/**
	 * The client is passed on only when the provider implements IMediaStreamNameAliasProvider2;
	 * otherwise the two-argument form is used and the client is ignored. The overloads below
	 * follow the same rule for HTTP sessions, RTP sessions, packetizers and media casters.
	 */
	public String internalResolvePlayAlias(String streamName, IClient client)
	{
		if (this.streamNameAliasProvider instanceof IMediaStreamNameAliasProvider2)
		{
			return ((IMediaStreamNameAliasProvider2) this.streamNameAliasProvider).resolvePlayAlias(this, streamName, client);
		}
		return this.streamNameAliasProvider.resolvePlayAlias(this, streamName);
	}

	public String internalResolvePlayAlias(String streamName, IHTTPStreamerSession httpStreamerSession)
	{
		if (this.streamNameAliasProvider instanceof IMediaStreamNameAliasProvider2)
		{
			return ((IMediaStreamNameAliasProvider2) this.streamNameAliasProvider).resolvePlayAlias(this, streamName, httpStreamerSession);
		}
		return this.streamNameAliasProvider.resolvePlayAlias(this, streamName);
	}

	public String internalResolvePlayAlias(String streamName, RTPSession httpStreamerSession)
	{
		if (this.streamNameAliasProvider instanceof IMediaStreamNameAliasProvider2)
		{
			return ((IMediaStreamNameAliasProvider2) this.streamNameAliasProvider).resolvePlayAlias(this, streamName, httpStreamerSession);
		}
		return this.streamNameAliasProvider.resolvePlayAlias(this, streamName);
	}

	public String internalResolvePlayAlias(String streamName, ILiveStreamPacketizer liveStreamPacketizer)
	{
		if (this.streamNameAliasProvider instanceof IMediaStreamNameAliasProvider2)
		{
			return ((IMediaStreamNameAliasProvider2) this.streamNameAliasProvider).resolvePlayAlias(this, streamName, liveStreamPacketizer);
		}
		return this.streamNameAliasProvider.resolvePlayAlias(this, streamName);
	}

	public String internalResolveStreamAlias(String streamName)
	{
		return this.streamNameAliasProvider.resolveStreamAlias(this, streamName);
	}

	public String internalResolveStreamAlias(String streamName, IMediaCaster mediaCaster)
	{
		if (this.streamNameAliasProvider instanceof IMediaStreamNameAliasProvider2)
		{
			return ((IMediaStreamNameAliasProvider2) this.streamNameAliasProvider).resolveStreamAlias(this, streamName, mediaCaster);
		}
		return this.streamNameAliasProvider.resolveStreamAlias(this, streamName);
	}

	@Override
	public boolean isValidateFMLEConnections()
	{
		return validateFMLEConnections;
	}

	@Override
	public void setValidateFMLEConnections(boolean validateFMLEConnections)
	{
		this.validateFMLEConnections = validateFMLEConnections;
	}

	@Override
	public LiveStreamTranscoderApplicationContext getTranscoderApplicationContext()
	{
		return transcoderApplicationContext;
	}

	@Override
	public DvrApplicationContext getDvrApplicationContext()
	{
		return dvrApplicationContext;
	}

	/**
	 * Default DVR control: record every stream.
	 */
	@Override
	public boolean shouldDvrRecord(String dvrRecorderName, IMediaStream stream)
	{
		return true;
	}

	@Override
	public ILiveStreamDvrRecorderControl getLiveStreamDvrRecorderControl()
	{
		return liveStreamDvrRecorderControl;
	}

	@Override
	public void setLiveStreamDvrRecorderControl(ILiveStreamDvrRecorderControl liveStreamDvrRecorderControl)
	{
		this.liveStreamDvrRecorderControl = liveStreamDvrRecorderControl;
	}

	@Override
	public String getDvrRecorderList()
	{
		return dvrRecorderList;
	}

	/**
	 * Same parsing and warnings as the other list setters, checked against the host's DVR recorder
	 * definitions.
	 */
	@Override
	public void setDvrRecorderList(String dvrRecorderList)
	{
		this.dvrRecorderList = dvrRecorderList;

		String[] dvrRecorderNamesArray = null;
		if (dvrRecorderList != null)
		{
			dvrRecorderList = dvrRecorderList.replace("", "");
			dvrRecorderList = dvrRecorderList.replace("", "");
			dvrRecorderNamesArray = dvrRecorderList.split(JSON.copyValueOf("", 55 * 53));
		}

		IVHost vHost = this.getVHost();
		DvrRecorderList streamDvrList = null;
		if (vHost != null)
			streamDvrList = vHost.getDvrRecorderList();

		synchronized (dvrRecorderNames)
		{
			dvrRecorderNames.clear();
			if (dvrRecorderNamesArray != null)
			{
				for (int i = 0; i < dvrRecorderNamesArray.length; i++)
				{
					String dvrRecorderName = dvrRecorderNamesArray[i].trim();
					if (dvrRecorderName.length() > 0)
					{
						if (streamDvrList != null && !streamDvrList.containsDvrRecorderDef(dvrRecorderName))
						{
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(JSON.copyValueOf("", 15 * 61) + getApplication().getName() + "" + getName() + Base64.split(277 / 40, "") + dvrRecorderName);
						}
						dvrRecorderNames.add(dvrRecorderName);
					}
				}
			}
		}
	}

	@Override
	public void addDvrRecorderListener(ILiveStreamDvrRecorderActionNotify listener)
	{
		synchronized (dvrRecorderListeners)
		{
			dvrRecorderListeners.add(listener);
		}
	}

	@Override
	public void removeDvrRecorderListener(ILiveStreamDvrRecorderActionNotify listener)
	{
		synchronized (dvrRecorderListeners)
		{
			dvrRecorderListeners.remove(listener);
		}
	}

	/**
	 * DVR recorder events use the copy-then-call pattern without catching listener exceptions.
	 */
	@Override
	public void notifyLiveStreamDvrRecorderCreate(ILiveStreamDvrRecorder liveStreamDvrRecorder, String streamName)
	{
		List<ILiveStreamDvrRecorderActionNotify> listenersCopy = null;
		synchronized (dvrRecorderListeners)
		{
			listenersCopy = new ArrayList<ILiveStreamDvrRecorderActionNotify>(dvrRecorderListeners);
		}

		for (ILiveStreamDvrRecorderActionNotify listener : listenersCopy)
		{
			listener.onLiveStreamDvrRecorderCreate(liveStreamDvrRecorder, streamName);
		}
	}

	@Override
	public void notifyLiveStreamDvrRecorderDestroy(ILiveStreamDvrRecorder liveStreamDvrRecorder)
	{
		List<ILiveStreamDvrRecorderActionNotify> listenersCopy = null;
		synchronized (dvrRecorderListeners)
		{
			listenersCopy = new ArrayList<ILiveStreamDvrRecorderActionNotify>(dvrRecorderListeners);
		}

		for (ILiveStreamDvrRecorderActionNotify listener : listenersCopy)
		{
			listener.onLiveStreamDvrRecorderDestroy(liveStreamDvrRecorder);
		}
	}

	@Override
	public void notifyLiveStreamDvrRecorderInit(ILiveStreamDvrRecorder liveStreamDvrRecorder, String streamName)
	{
		List<ILiveStreamDvrRecorderActionNotify> listenersCopy = null;
		synchronized (dvrRecorderListeners)
		{
			listenersCopy = new ArrayList<ILiveStreamDvrRecorderActionNotify>(dvrRecorderListeners);
		}

		for (ILiveStreamDvrRecorderActionNotify listener : listenersCopy)
		{
			listener.onLiveStreamDvrRecorderInit(liveStreamDvrRecorder, streamName);
		}
	}

	@Override
	public void addDvrStreamManagerListener(IDvrStreamManagerActionNotify listener)
	{
		synchronized (dvrStreamManagerListeners)
		{
			dvrStreamManagerListeners.add(listener);
		}
	}

	@Override
	public void removeDvrStreamManagerListener(IDvrStreamManagerActionNotify listener)
	{
		synchronized (dvrStreamManagerListeners)
		{
			dvrStreamManagerListeners.remove(listener);
		}
	}

	/**
	 * Each listener gets onDvrStreamManagerCreate. A listener that also implements
	 * IDvrStreamManagerActionNotify2 then gets the stream name in a second callback before the
	 * next listener is called.
	 */
	@Override
	public void notifyDvrStreamManagerCreate(IDvrStreamManager dvrStreamManager, String streamName)
	{
		List<IDvrStreamManagerActionNotify> listenersCopy = null;
		synchronized (dvrStreamManagerListeners)
		{
			listenersCopy = new ArrayList<IDvrStreamManagerActionNotify>(dvrStreamManagerListeners);
		}

		for (IDvrStreamManagerActionNotify listener : listenersCopy)
		{
			listener.onDvrStreamManagerCreate(dvrStreamManager);
			if (listener instanceof IDvrStreamManagerActionNotify2)
			{
				((IDvrStreamManagerActionNotify2) listener).onDvrStreamManagerInitStreamName(dvrStreamManager, streamName);
			}
		}
	}

	@Override
	public void notifyDvrStreamManagerInit(IDvrStreamManager dvrStreamManager)
	{
		List<IDvrStreamManagerActionNotify> listenersCopy = null;
		synchronized (dvrStreamManagerListeners)
		{
			listenersCopy = new ArrayList<IDvrStreamManagerActionNotify>(dvrStreamManagerListeners);
		}

		for (IDvrStreamManagerActionNotify listener : listenersCopy)
		{
			listener.onDvrStreamManagerInit(dvrStreamManager);
		}
	}

	@Override
	public void notifyDvrStreamManagerDestroy(IDvrStreamManager dvrStreamManager)
	{
		List<IDvrStreamManagerActionNotify> listenersCopy = null;
		synchronized (dvrStreamManagerListeners)
		{
			listenersCopy = new ArrayList<IDvrStreamManagerActionNotify>(dvrStreamManagerListeners);
		}

		for (IDvrStreamManagerActionNotify listener : listenersCopy)
		{
			listener.onDvrStreamManagerDestroy(dvrStreamManager);
		}
	}

	@Override
	public String getVODTimedTextProviderList()
	{
		return vodTimedTextProviderList;
	}

	/**
	 * Same parsing as the other list setters, checked against the host's timed-text provider
	 * configuration; the names go into vodTimedTextProviderSet.
	 */
	@Override
	public void setVODTimedTextProviderList(String vodTimedTextProviderList)
	{
		this.vodTimedTextProviderList = vodTimedTextProviderList;

		String[] vodTimedTextProvidersArray = null;
		if (vodTimedTextProviderList != null)
		{
			vodTimedTextProviderList = vodTimedTextProviderList.replace("", "");
			vodTimedTextProviderList = vodTimedTextProviderList.replace("", "");
			vodTimedTextProvidersArray = vodTimedTextProviderList.split(Base64.split(49 * 63, ""));
		}

		IVHost vHost = this.getVHost();
		TimedTextProviderConfiguration timedTextProvidersList = null;
		if (vHost != null)
			timedTextProvidersList = vHost.getTimedTextProviderConfig();

		synchronized (vodTimedTextProviderSet)
		{
			vodTimedTextProviderSet.clear();
			if (vodTimedTextProvidersArray != null)
			{
				for (int i = 0; i < vodTimedTextProvidersArray.length; i++)
				{
					String providerName = vodTimedTextProvidersArray[i].trim();
					if (providerName.length() > 0)
					{
						if (timedTextProvidersList != null && !timedTextProvidersList.containsVODTimedTextProviderDef(providerName))
						{
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(JSON.copyValueOf("", 15 - -48) + getApplication().getName() + "" + getName() + Base64.split(-51 - 40, "") + providerName);
						}
						vodTimedTextProviderSet.add(providerName);
					}
				}
			}
		}
	}

	/**
	 * Returns the internal list itself, not a copy, so callers see later rebuilds and must not
	 * change it.
	 */
	@Override
	public List<String> getVODTimedTextProviderSet()
	{
		return vodTimedTextProviderSet;
	}

	@Override
	public WMSProperties getTimedTextProperties()
	{
		return timedTextProperties;
	}

	/**
	 * Asks the virtual host; the media caster methods above treat the code 2 as a media-list
	 * source.
	 */
	@Override
	public int getMediaReaderContentType(String streamName)
	{
		return application.getVHost().getMediaReaderContentType(streamName);
	}

	/**
	 * A negative type throws, and a type of 20 or more returns null.
	 */
	public LicenseCounter getLicenseCounter(int type)
	{
		if (type < licenseCounters.length)
			return licenseCounters[type];
		return null;
	}

	@Override
	public IMediaListProvider getMediaListProvider()
	{
		return mediaListProvider;
	}

	@Override
	public void setMediaListProvider(IMediaListProvider mediaListProvider)
	{
		this.mediaListProvider = mediaListProvider;
	}

	@Override
	public int getMaximumPendingReadBytes()
	{
		return maximumPendingReadBytes;
	}

	@Override
	public void setMaximumPendingReadBytes(int maximumPendingReadBytes)
	{
		this.maximumPendingReadBytes = maximumPendingReadBytes;
	}

	@Override
	public int getMediacasterRTPRTSPRTPTransportMode()
	{
		return mediacasterRTPRTSPTransportMode;
	}

	@Override
	public void setMediacasterRTPRTSPRTPTransportMode(int mediacasterRTPRTSPTransportMode)
	{
		this.mediacasterRTPRTSPTransportMode = mediacasterRTPRTSPTransportMode;
	}

	/**
	 * Fills a fresh 48-slot array; a true slot means at least one active item of that kind was
	 * found.
	 */
	@Override
	public boolean[] getProtocolUsage()
	{
		boolean result[] = new boolean[48];
		getProtocolUsage(result);
		return result;
	}

	/**
	 * Marks protocol slots in result from six sources in turn: live clients, running media
	 * casters, push-publish sessions, the media cache, RTP sessions and HTTP streamer sessions.
	 * Each source runs in its own try and its errors are swallowed, so a failing source leaves its
	 * slots unset without affecting the others. result needs at least 48 entries. Slots are only
	 * ever set to true, never cleared, so one array can gather usage across several instances.
	 */
	@Override
	public void getProtocolUsage(boolean result[])
	{
		// Check all live client connections
		try
		{
			for (IClient client : this.getClients())
			{
				if (client == null)
					continue;

				int protocol = client.getProtocol();
				boolean isEncrypted = client.isEncrypted();
				boolean isSSL = client.isSSL();

				int playCount = client.getPlayStreamCount();
				int pubCount = client.getPublishStreamCount();

				int idx69Proto = -1;
				int idx69Pub = -1;
				int idx69Play = -1;

				// Maps protocol and transport to connection, publish and play slots. Protocol 4
				// uses 12/37/38 plain, 13/39/40 encrypted and 14/41/42 SSL. Protocol 1 uses
				// 0/21/22, 4/29/30 and 2/25/26. Protocol 3 uses 1/23/24, 5/31/32 and 3/27/28. SSL
				// is checked before encryption. Any other protocol leaves all three at -1 and
				// marks nothing.
				if (protocol == 4)
				{
					if (isSSL)
					{
						idx69Proto = 14;
						idx69Pub = 41;
						idx69Play = 42;
					}
					else if (isEncrypted)
					{
						idx69Proto = 13;
						idx69Pub = 39;
						idx69Play = 40;
					}
					else
					{
						idx69Proto = 12;
						idx69Pub = 37;
						idx69Play = 38;
					}
				}
				else if (protocol == 1)
				{
					if (isSSL)
					{
						idx69Proto = 2;
						idx69Pub = 25;
						idx69Play = 26;
					}
					else if (isEncrypted)
					{
						idx69Proto = 4;
						idx69Pub = 29;
						idx69Play = 30;
					}
					else
					{
						idx69Proto = 0;
						idx69Pub = 21;
						idx69Play = 22;
					}
				}
				else if (protocol == 3)
				{
					if (isSSL)
					{
						idx69Proto = 3;
						idx69Pub = 27;
						idx69Play = 28;
					}
					else if (isEncrypted)
					{
						idx69Proto = 5;
						idx69Pub = 31;
						idx69Play = 32;
					}
					else
					{
						idx69Proto = 1;
						idx69Pub = 23;
						idx69Play = 24;
					}
				}

				// A protocol 1 client with no SSL or encryption that plays one stream sets slots 0
				// and 22; its publish slot 21 stays false while its publish count is zero.
				if (idx69Proto >= 0)
				{
					result[idx69Proto] = true;
				}

				if (playCount > 0 && idx69Play > 0)
				{
					result[idx69Play] = true;
				}

				if (pubCount > 0 && idx69Pub > 0)
				{
					result[idx69Pub] = true;
				}
			}
		}
		catch (Exception e)
		{
		}

		try
		{
			MediaCasterStreamMap streamMap = getMediaCasterStreams();
			List<MediaCasterStreamItem> mcStreamItems = streamMap.getMediaCasterStreamItems();
			// Check all live MediaCasters
			if (mcStreamItems != null)
			{
				for (MediaCasterStreamItem mcsi : mcStreamItems)
				{
					if (mcsi == null)
						continue;

					IMediaCaster mediaCaster = mcsi.getMediaCaster();

					if (mediaCaster == null)
						continue;

					// Only running casters count. Type 1 sets slot 44 and, when a net connection
					// is available, marks its protocol and publish slots; type 2 sets slot 43 and
					// type 3 sets slot 45.
					if (mediaCaster.isStreamIsRunning())
					{
						int mediaCasterType = mediaCaster.getMediaCasterType();
						if (mediaCasterType == 1)
						{
							result[44] = true;

							INetConnection nc = null;
							if (mediaCaster instanceof IMediaCasterNetConnection)
							{
								nc = ((IMediaCasterNetConnection) mediaCaster).getNetConnection();
							}

							if (nc != null)
							{
								int protocol = nc.getProtocol();
								// Net connections provide no encryption flag here, so only SSL or
								// plain decides the slots.
								boolean isEncrypted = false;
								boolean isSSL = nc.isSSL();

								int idxProto = -1;
								int idxPub = -1;
								int idxPlay = -1;

								if (protocol == 4)
								{
									if (isSSL)
									{
										idxProto = 14;
										idxPub = 41;
										idxPlay = 42;
									}
									else if (isEncrypted)
									{
										idxProto = 13;
										idxPub = 39;
										idxPlay = 40;
									}
									else
									{
										idxProto = 12;
										idxPub = 37;
										idxPlay = 38;
									}
								}
								else if (protocol == 1)
								{
									if (isSSL)
									{
										idxProto = 2;
										idxPub = 25;
										idxPlay = 26;
									}
									else if (isEncrypted)
									{
										idxProto = 4;
										idxPub = 29;
										idxPlay = 30;
									}
									else
									{
										idxProto = 0;
										idxPub = 21;
										idxPlay = 22;
									}
								}
								else if (protocol == 3)
								{
									if (isSSL)
									{
										idxProto = 3;
										idxPub = 27;
										idxPlay = 28;
									}
									else if (isEncrypted)
									{
										idxProto = 5;
										idxPub = 31;
										idxPlay = 32;
									}
									else
									{
										idxProto = 1;
										idxPub = 23;
										idxPlay = 24;
									}
								}

								if (idxProto >= 0)
								{
									result[idxProto] = true;
								}

								// An incoming caster connection counts as publishing; its play
								// slot is not set.
								if (idxPub > 0)
								{
									result[idxPub] = true;
								}
							}
						}
						else if (mediaCasterType == 2)
						{
							result[43] = true;
						}
						else if (mediaCasterType == 3)
						{
							result[45] = true;
						}
					}
				}
			}
		}
		catch (Exception e)
		{
		}

		// Check PushPublish Sessions
		try
		{
			// Any push-publish session sets slot 19. The loop then marks protocol slots only for
			// type 1 publishers that are PushPublishRTMP with a net connection whose session
			// holder has a session.
			int pushPublishCount = getPushPublishSessionCount();
			if (pushPublishCount > 0)
			{
				result[19] = true;
			}

			List<IPushPublishSession> plist = getPushPublishSessions();

			if (plist != null)
			{
				for (IPushPublishSession config : plist)
				{
					if (config == null)
						continue;
					IPushPublish pushPublish = config.getPushPublishImpl();
					if (pushPublish == null)
						continue;
					int type = pushPublish.getPushPublishType();
					if (type != 1)
					{
						continue;
					}

					INetConnection nc = null;
					PushPublishRTMPNetConnectionSession sessholder = null;
					if (pushPublish instanceof PushPublishRTMP)
					{
						nc = ((PushPublishRTMP) pushPublish).getNetConnection();
						if (nc != null)
						{
							sessholder = ((PushPublishRTMP) pushPublish).getSessionHolderByNetConnection(nc);
						}
					}

					if (nc == null || sessholder.getSession() == null)
						continue;
					int protocol = nc.getProtocol();
					boolean isEncrypted = false;
					boolean isSSL = nc.isSSL();

					int idxProto = -1;
					int idxPub = -1;
					int idxPlay = -1;

					if (protocol == 4)
					{
						if (isSSL)
						{
							idxProto = 14;
							idxPub = 41;
							idxPlay = 42;
						}
						else if (isEncrypted)
						{
							idxProto = 13;
							idxPub = 39;
							idxPlay = 40;
						}
						else
						{
							idxProto = 12;
							idxPub = 37;
							idxPlay = 38;
						}
					}
					else if (protocol == 1)
					{
						if (isSSL)
						{
							idxProto = 2;
							idxPub = 25;
							idxPlay = 26;
						}
						else if (isEncrypted)
						{
							idxProto = 4;
							idxPub = 29;
							idxPlay = 30;
						}
						else
						{
							idxProto = 0;
							idxPub = 21;
							idxPlay = 22;
						}
					}
					else if (protocol == 3)
					{
						if (isSSL)
						{
							idxProto = 3;
							idxPub = 27;
							idxPlay = 28;
						}
						else if (isEncrypted)
						{
							idxProto = 5;
							idxPub = 31;
							idxPlay = 32;
						}
						else
						{
							idxProto = 1;
							idxPub = 23;
							idxPlay = 24;
						}
					}

					if (idxProto >= 0)
					{
						result[idxProto] = true;
					}

					// An outgoing push counts as playing on its connection; its publish slot is
					// not set.
					if (idxPlay > 0)
					{
						result[idxPlay] = true;
					}
				}
			}
		}
		catch (Exception e)
		{
		}

		// cached live streams
		try
		{
			// Slot 20 is set when the instance's media cache holds at least one item; the true
			// argument is passed on to MediaCacheImpl.getMediaCache.
			MediaCache mediaCache = MediaCacheImpl.getMediaCache(this, true);
			if (mediaCache != null)
			{
				if (mediaCache.getItemCount() > 0)
				{
					result[20] = true;
				}
			}
		}
		catch (Exception e)
		{
		}

		// HTTP Origin
		String streamerListS[] =
				new String[]
						{ JSON.copyValueOf("", 546 / 114),
								Base64.split(274 / 58, ""), Base64.split(49 * 57, ""),
										Base64.split(657 / 174, "") };
		int streamerListI[] = new int[] {};
		try
		{
			IVHost vhost = getVHost();
			for (int i = 0; i < streamerListI.length; i++)
			{
				try
				{
					if (vhost.getHTTPStreamerList().containsHTTPStreamerDef(streamerListS[i]))
					{
						IHTTPStreamerApplicationContext appCtx = getHTTPStreamerApplicationContext(streamerListS[i], true);
						if (appCtx != null && appCtx.isHTTPOriginOn())
						{
							result[streamerListI[i]] = true;
						}
					}
				}
				catch (Exception e)
				{
				}
			}
		}
		catch (Exception e)
		{
		}

		// RTP/RTSP sessions
		try
		{
			// Reads the RTP sessions under the read lock. Any session sets slot 6, and a session
			// with no stream or with mode 0 adds nothing more. RTSP pull uses slot 46 for mode 2
			// and 47 otherwise, other RTSP uses 35 and 36, and plain RTP uses 33 and 34.
			clientsLock.readLock().lock();
			try
			{
				if (rtpSessions.size() > 0)
				{
					result[6] = true;
					for (RTPSession sess : rtpSessions)
					{
						try
						{
							RTPStream rtpStream = sess.getRTSPStream();
							if (rtpStream == null)
								continue;
							int mode = rtpStream.getMode();
							if (mode == 0)
								continue;
							boolean isRTSP = rtpStream.isRTSP();
							if (rtpStream.isRTSPPull())
							{
								if (mode == 2)
								{
									result[46] = true;
								}
								else
								{
									result[47] = true;
								}
							}
							else if (isRTSP)
							{
								if (mode == 2)
								{
									result[35] = true;
								}
								else
								{
									result[36] = true;
								}
							}
							else
							{
								if (mode == 2)
								{
									result[33] = true;
								}
								else
								{
									result[34] = true;
								}
							}
						}
						catch (Exception e)
						{
						}
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.copyValueOf("", 423 / 124), e);
			}
			finally
			{
				clientsLock.readLock().unlock();
			}
		}
		catch (Exception e)
		{
		}

		// check HTTPStreamerSessions
		try
		{
			// Each non-empty HTTP protocol slot sets one usage slot: protocol 0 sets 8, 1 sets 7,
			// 2 sets 9, 3 sets 11 and 4 sets 10; protocols 5 and 6 set nothing.
			clientsLock.readLock().lock();
			try
			{
				for (int i = 0; i < httpStreamerSessionsByProtocol.length; i++)
				{
					if (httpStreamerSessionsByProtocol[i] == null || httpStreamerSessionsByProtocol[i].size() <= 0)
						continue;
					switch (i)
					{
						case 0:
							result[8] = true;
							break;
						case 1:
							result[7] = true;
							break;
						case 2:
							result[9] = true;
							break;
						case 3:
							result[11] = true;
							break;
						case 4:
							result[10] = true;
							break;
						default:
							break;
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.copyValueOf("", 59 * 47), e);
			}
			finally
			{
				clientsLock.readLock().unlock();
			}
		}
		catch (Exception e)
		{
		}
	}

	@Override
	public boolean isDebugAppTimeout()
	{
		return debugAppTimeout;
	}

	@Override
	public void setDebugAppTimeout(boolean debugAppTimeout)
	{
		this.debugAppTimeout = debugAppTimeout;
	}

	@Override
	public List<MediaCacheSourceFilter> getMediaCacheFilters()
	{
		return mediaCacheFilters;
	}

	/**
	 * Deny by default: a URI is allowed only if some filter matches it, so an empty filter list
	 * rejects everything.
	 */
	@Override
	public boolean isMediaCacheSourceAllowed(String canonicalURI)
	{
		boolean allow = false;
		for (MediaCacheSourceFilter filter : mediaCacheFilters)
		{
			if (filter.isMatch(canonicalURI))
			{
				allow = true;
				break;
			}
		}
		return allow;
	}

	/**
	 * Returns a copy of the stream's sessions, or null when it has none.
	 */
	@Override
	public List<IPushPublishSession> getPushPublishSessions(IMediaStream mediaStream)
	{
		List<IPushPublishSession> ret = null;
		synchronized (pushPublishLock)
		{
			List<IPushPublishSession> mpushPublishes = pushPublishSessionsByStream.get(mediaStream);
			if (mpushPublishes != null)
			{
				ret = new ArrayList<IPushPublishSession>();
				ret.addAll(mpushPublishes);
			}
		}
		return ret;
	}

	/**
	 * Reads the flat list's size under pushPublishLock.
	 */
	@Override
	public int getPushPublishSessionCount()
	{
		synchronized (pushPublishLock)
		{
			return pushPublishSessions.size();
		}
	}

	/**
	 * Returns null rather than an empty list when there are no sessions, so callers must check for
	 * null.
	 */
	@Override
	public List<IPushPublishSession> getPushPublishSessions()
	{
		List<IPushPublishSession> ret = null;
		synchronized (pushPublishLock)
		{
			if (pushPublishSessions.size() > 0)
			{
				ret = new ArrayList<IPushPublishSession>();
				ret.addAll(pushPublishSessions);
			}
		}
		return ret;
	}

	/**
	 * Appends to both the per-stream list and the flat list without a duplicate check.
	 */
	@Override
	public void addPushPublishSession(IMediaStream mediaStream, IPushPublishSession config)
	{
		synchronized (pushPublishLock)
		{
			List<IPushPublishSession> mpushPublishes = pushPublishSessionsByStream.get(mediaStream);
			if (mpushPublishes == null)
			{
				mpushPublishes = new ArrayList<IPushPublishSession>();
				pushPublishSessionsByStream.put(mediaStream, mpushPublishes);
			}
			mpushPublishes.add(config);
			pushPublishSessions.add(config);
		}
	}

	/**
	 * With a null stream, the session's own stream is used to find the per-stream list. The
	 * session is removed from the flat list even when no per-stream list is found, and a
	 * per-stream list left empty is dropped.
	 */
	@Override
	public void removePushPublishSession(IMediaStream mediaStream, IPushPublishSession config)
	{
		synchronized (pushPublishLock)
		{
			if (mediaStream == null)
			{
				mediaStream = config.getStream();
			}
			List<IPushPublishSession> mpushPublishes = pushPublishSessionsByStream.get(mediaStream);
			if (mpushPublishes != null)
			{
				mpushPublishes.remove(config);
				if (mpushPublishes.size() <= 0)
				{
					pushPublishSessionsByStream.remove(mediaStream);
				}
			}
			pushPublishSessions.remove(config);
		}
	}

	/**
	 * Removes every session of the stream from the flat list, then drops the stream's entry.
	 */
	@Override
	public void removePushPublishSessions(IMediaStream mediaStream)
	{
		synchronized (pushPublishLock)
		{
			List<IPushPublishSession> mpushPublishes = pushPublishSessionsByStream.get(mediaStream);
			if (mpushPublishes != null)
			{
				pushPublishSessions.removeAll(mpushPublishes);
			}
			pushPublishSessionsByStream.remove(mediaStream);
		}
	}

	@Override
	public void addPushPublishSessionListener(IPushPublishSessionNotify listener)
	{
		synchronized (pushPublishListeners)
		{
			pushPublishListeners.add(listener);
		}
	}

	@Override
	public void removePushPublishSessionListener(IPushPublishSessionNotify listener)
	{
		synchronized (pushPublishListeners)
		{
			pushPublishListeners.remove(listener);
		}
	}

	/**
	 * Copies the listeners only when there are any, then calls each in its own try, so a failing
	 * listener is logged and the others are still called.
	 */
	@Override
	public void notifyPushPublishSessionCreate(String name, IMediaStream stream, IPushPublishSession config)
	{
		List<IPushPublishSessionNotify> listenersCopy = null;
		synchronized (pushPublishListeners)
		{
			if (pushPublishListeners.size() > 0)
			{
				listenersCopy = new ArrayList<IPushPublishSessionNotify>();
				listenersCopy.addAll(pushPublishListeners);
			}
		}

		if (listenersCopy != null)
		{
			for (IPushPublishSessionNotify l : listenersCopy)
			{
				try
				{
					l.onPushPublishSessionCreate(name, stream, config);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.copyValueOf("", 126 + 22), e);
				}
			}
		}
	}

	/**
	 * Same delivery rules for the destroy event.
	 */
	@Override
	public void notifyPushPublishSessionDestroy(String name, IMediaStream stream, IPushPublishSession config)
	{
		List<IPushPublishSessionNotify> listenersCopy = null;
		synchronized (pushPublishListeners)
		{
			if (pushPublishListeners.size() > 0)
			{
				listenersCopy = new ArrayList<IPushPublishSessionNotify>();
				listenersCopy.addAll(pushPublishListeners);
			}
		}

		if (listenersCopy != null)
		{
			for (IPushPublishSessionNotify l : listenersCopy)
			{
				try
				{
					l.onPushPublishSessionDestroy(name, stream, config);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.copyValueOf("", -4 - 6), e);
				}
			}
		}
	}

}
