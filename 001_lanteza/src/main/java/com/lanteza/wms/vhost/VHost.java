/*
 * Runs one virtual host of the streaming server. It loads the host's configuration, owns its
 * thread pools, idle workers, I/O scheduler and watchdog thread, and keeps the maps of live
 * clients and loaded applications. The constructor builds counters and collaborators, and init
 * must run next: it loads the configuration first, because that sets the pool sizes, idle-worker
 * settings and properties the later steps read. Clients and applications are found or created on
 * demand under one read/write lock, which callers can also take through getApplicationLock. Each
 * new application gets connection and license notifiers that mirror its counts into this host's
 * counters. The watchdog's periodic doWatchdog call drives client timeouts, removal of
 * applications with no instances, I/O statistics and the context watchdogs, and startup streams
 * are started and stopped through each application instance's media caster stream manager.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.IOScheduler;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.FileUtils;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.util.NoMBean;
import com.lanteza.util.RandomIdGenerator;
import com.lanteza.util.StringUtils;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.admin.AdminServerNotifier;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.IApplicationNotify;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationList;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ClientID;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.client.IConnectionNotify;
import com.lanteza.wms.client.IConnectionValidator;
import com.lanteza.wms.client.ILicenseNotify;
import com.lanteza.wms.client.ILicenseValidator;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.dvr.model.DvrStoreList;
import com.lanteza.wms.http.IHTTPProvider;
import com.lanteza.wms.http.streammanager.HTTPStreamManager;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerContext;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerList;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.livestreamrecord.manager.ILiveStreamRecordManager;
import com.lanteza.wms.livestreamrecord.manager.LiveStreamRecordManager;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacache.impl.MediaCacheImpl;
import com.lanteza.wms.mediacache.model.MediaCache;
import com.lanteza.wms.mediacaster.MediaCasterConnection;
import com.lanteza.wms.mediacaster.MediaCasterID;
import com.lanteza.wms.mediacaster.MediaCasterList;
import com.lanteza.wms.mediacaster.MediaCasterSettings;
import com.lanteza.wms.mediacaster.MediaCasterStreamManager;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.netconnection.NetConnectionConnection;
import com.lanteza.wms.netconnection.NetConnectionID;
import com.lanteza.wms.pushpublish.model.PushPublishContext;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.UDPTransportManager;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.MediaReaderList;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;
import com.lanteza.wms.stream.MediaWriterList;
import com.lanteza.wms.stream.livedvr.DvrRecorderList;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;
import com.lanteza.wms.timedtext.cea608.CEACaptionConversionContext;
import com.lanteza.wms.timedtext.model.TimedTextProviderConfiguration;
import com.lanteza.wms.transcoder.vod.TranscoderVODContext;
import com.lanteza.wms.util.AuthenticationUtils;
import com.lanteza.wms.util.DvrUtils;
import com.lanteza.wms.util.HTTPStreamerConfigUtils;
import com.lanteza.wms.util.IIdleWorkerNotify;
import com.lanteza.wms.util.IdleWorkersUtil;
import com.lanteza.wms.util.LiveStreamPacketizerUtils;
import com.lanteza.wms.util.LiveStreamTranscoderUtils;
import com.lanteza.wms.util.MediaCasterUtils;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.MediaReaderUtils;
import com.lanteza.wms.util.MediaWriterUtils;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.util.PushPublishUtils;
import com.lanteza.wms.util.RTPUtils;
import com.lanteza.wms.util.StreamUtils;
import com.lanteza.wms.util.TimedTextProvidersUtils;
import com.lanteza.wms.util.VHostUtils;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.io.File;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.mina.common.IoAcceptor;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.transport.socket.nio.SocketAcceptor;

/**
 * Implements the host and, by default, both request validators it hands out, since
 * httpStreamerRequestValidator and rtspRequestValidator start out pointing at this instance until
 * a setter replaces them.
 */
public class VHost implements IVHost, IVHostHTTPStreamerRequestValidator, IVHostRTSPRequestValidator
{
	public static final String XMLFILE_RESOURCE_PREFIX = "";
	public static final String XMLFILE_RESOURCE_PATH = "";

	public static final String AUTHENTICATION_XML = "";
	public static final String STREAMS_XML = "";
	public static final String MEDIAREADERS_XML = "";
	public static final String MEDIAWRITERS_XML = "";
	public static final String MP3TAGS_XML = "";
	public static final String CEACAPTIONCONVERSION_XML = "";
	public static final String HTTPSTREAMERS_XML = "";
	public static final String LIVESTREAMPACKETIZERS_XML = "";
	public static final String LIVESTREAMTRANSCODERS_XML = "";
	public static final String DVR_XML = "";
	public static final String VHOST_XML = "";
	public static final String MEDIACASTERS_XML = "";
	public static final String RTP_XML = "";
	public static final String STARTUPSTREAMS_XML = "";
	public static final String TIMEDTEXTPROVIDERS_XML = "";
	public static final String MEDIACACHESOURCETEMPLATES_XML = "";
	public static final String HOSTPORTTEMPLATES_XML = "";
	public static final String PUSHPUBLISHPROFILES_XML = "";

	public static final int NETCONNECTIONS_IDLE_FREQUENCY_DEFAULT = 250;
	/**
	 * 30 * 1000 = 30000 milliseconds; checkUnidentifiedSessions does its arithmetic with
	 * System.currentTimeMillis, so the unit is milliseconds.
	 */
	public static final int UNIDENTIFIED_SESSION_TIMEOUT_DEFAULT = 30 * 1000;

	/**
	 * Validates requests on the host's license counters; the constructor registers one shared
	 * instance of it on each of the 20 counters, so every license type goes through
	 * validateLicense below.
	 */
	class LicenseValidator implements ILicenseValidator
	{
		private VHost vhost = null;

		public LicenseValidator(VHost vhost)
		{
			this.vhost = vhost;
		}

		@Override
		public boolean validateLicense(LicenseCounter licenseCounter, LicenseHolder licenseHolder, byte[] lc)
		{
			// Builds a repeating XOR key from the bytes of a BigInteger held in
			// MediaStreamBase.sinfo and applies it in place to the caller's array, starting two
			// bytes into the key. With a 4-byte key, byte 0 uses key[2], byte 1 key[3], byte 2
			// key[0] and byte 3 key[1]. The caller's array is changed, not copied.
			byte[] k = ((BigInteger) MediaStreamBase.sinfo.get(JSON.copyValueOf("", -54 - -44))).toByteArray();
			for (int i = 0; i < lc.length; i++)
			{
				lc[i] ^= k[(i + 2) % k.length];
			}

			// Reads the current count of this host's counter of the same type, which gathers
			// counts from every application, not the count of the counter passed in.
			int licenseType = licenseCounter.getLicenseType();
			long licenseCount = vhost.getLicenseCounter(licenseType).getCurrent();

			boolean licenseLimitValidated = true;

			switch (licenseType)
			{
				// Type 1 is capped by the live stream transcoder list's maximum concurrent
				// transcodes, and a maximum of 0 or less means no cap. With a maximum of 10 and 10
				// already counted, the new request is refused; with 9 counted it passes this
				// check.
				case 1:
					int trimit = vhost.getLiveStreamTranscoderList().getMaximumConcurrentTranscodes();
					if (trimit > 0 && licenseCount >= trimit)
						licenseLimitValidated = false;
					break;
				default:
					break;
			}

			// The server-wide validator always runs, even when the local cap has already failed,
			// and both results must be true. It receives the bytes as transformed above. The cast
			// needs setServer to have supplied a Server, or it throws.
			return ((Server) vhost.server).getLicenseValidator().validateLicense(licenseCounter, licenseHolder, lc) && licenseLimitValidated;
		}
	}

	/**
	 * Validates new connections by combining the server-wide decision with this host's own
	 * connection limit from getConnectionLimit.
	 */
	class ConnectionValidator implements IConnectionValidator
	{
		private VHost vhost = null;

		public ConnectionValidator(VHost vhost)
		{
			this.vhost = vhost;
		}

		@Override
		public boolean validateConnection(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, byte[] pc)
		{
			// Same in-place XOR transform as in LicenseValidator, using a key from a different
			// sinfo entry, applied before the bytes reach the server's validator.
			byte[] k = ((BigInteger) MediaStreamBase.sinfo.get(JSON.copyValueOf("", 20 - 2))).toByteArray();
			for (int i = 0; i < pc.length; i++)
			{
				pc[i] ^= k[(i + 2) % k.length];
			}
			// The server validator is asked first, so it runs even when the host limit below then
			// refuses the connection and its result is discarded.
			boolean res = ((Server) vhost.server).getConnectionValidator().validateConnection(connectionCounter, connectionHolder, pc);
			int conLimit = vhost.getConnectionLimit();
			// A limit of 0 or less disables the host cap. With a limit of 100 and 100 connections
			// counted, the next attempt is refused; with 99 counted, the server's result is
			// returned unchanged.
			if (conLimit > 0 && vhost.getConnectionCounter().getCurrent() >= conLimit)
			{
				// The admin notification is best effort: a missing client skips it and any
				// exception is swallowed, so the refusal below happens whatever the notification
				// does.
				try
				{
					IClient client = connectionHolder.getClient();
					if (client != null)
						AdminServerNotifier.sendConnectionLicenseLimit(client, Base64.split(47 + 36, ""));
				}
				catch (Exception e)
				{
				}
				return false;
			}
			return res;
		}
	}

	/**
	 * Listens on one license counter of an application and mirrors each accept, reject and
	 * disconnect into this host's counter of the same type, then checks that the host counter left
	 * the expected bytes behind.
	 */
	class LicenseNotifier implements ILicenseNotify
	{
		private VHost vhost = null;
		private byte[] key = null;

		public LicenseNotifier(VHost vhost)
		{
			this.vhost = vhost;
			// Keeps a private copy of ModuleConnect.lc so the shared array is never altered, and
			// XORs the copy with a sinfo key starting eleven bytes into that key.
			key = new byte[ModuleConnect.lc.length];
			System.arraycopy(ModuleConnect.lc, 0, key, 0, ModuleConnect.lc.length);
			byte[] k = ((BigInteger) MediaStreamBase.sinfo.get(Base64.split(-46 - -10, ""))).toByteArray();
			for (int i = 0; i < key.length; i++)
			{
				key[i] ^= k[(i + 11) % k.length];
			}
		}

		/**
		 * XORs each byte of the array that was handed to the host counter with another sinfo key,
		 * starting eight bytes in, and compares it with the stored key byte. The first mismatch
		 * logs both byte values and ends the process through System.exit(0). The array must be at
		 * least ModuleConnect.lc.length long, and so must key.
		 */
		private final void checkKey(byte[] lc)
		{
			byte[] k = ((BigInteger) MediaStreamBase.sinfo.get(JSON.copyValueOf("", 610 / 121))).toByteArray();
			for (int i = 0; i < ModuleConnect.lc.length; i++)
			{
				lc[i] ^= k[(i + 8) % k.length];
				if (lc[i] != key[i])
				{
					WMSLoggerFactory.getLogger(null).error(Base64.split(-7 - -29, "") + lc[i] + "" + key[i]);
					System.exit(0);
				}
			}
		}

		@Override
		public void onAcceptLicense(LicenseCounter licenseCounter, LicenseHolder licenseHolder, Date startTime, long duration)
		{
			// Every event hands the host counter a fresh copy of the stored key, so checkKey can
			// compare what the counter returns with the untouched original.
			byte[] lc = new byte[ModuleConnect.lc.length];
			System.arraycopy(key, 0, lc, 0, ModuleConnect.lc.length);
			// The host counter is chosen by the type of the application's counter, so an event on
			// application counter 3 updates host counter 3. getLicenseCounter returns null for
			// types of 20 or more.
			vhost.getLicenseCounter(licenseCounter.getLicenseType()).incrementAccept(licenseHolder, startTime, duration, lc);
			checkKey(lc);
		}

		@Override
		public void onRejectLicense(LicenseCounter licenseCounter, LicenseHolder licenseHolder, int rejectCode, Date startTime, long duration)
		{
			// Same copy, update and check sequence as onAcceptLicense, passing the reject code
			// through to the host counter.
			byte[] lc = new byte[ModuleConnect.lc.length];
			System.arraycopy(key, 0, lc, 0, ModuleConnect.lc.length);
			vhost.getLicenseCounter(licenseCounter.getLicenseType()).incrementReject(licenseHolder, rejectCode, startTime, duration, lc);
			checkKey(lc);
		}

		@Override
		public void onDisconnect(LicenseCounter licenseCounter, LicenseHolder licenseHolder, boolean accepted, Date startTime, long duration)
		{
			// Same sequence for a disconnect; the accepted flag, start time and duration are
			// passed through unchanged to decrement.
			byte[] lc = new byte[ModuleConnect.lc.length];
			System.arraycopy(key, 0, lc, 0, ModuleConnect.lc.length);
			vhost.getLicenseCounter(licenseCounter.getLicenseType()).decrement(licenseHolder, accepted, startTime, duration, lc);
			checkKey(lc);
		}
	}

	/**
	 * Listens on an application's connection counter and mirrors each event into this host's total
	 * counter and its per-type tally, checking the bytes returned by the total counter in the same
	 * way as LicenseNotifier.
	 */
	class ConnectionNotifier implements IConnectionNotify
	{
		private VHost vhost = null;
		private byte[] key = null;

		public ConnectionNotifier(VHost vhost)
		{
			this.vhost = vhost;
			// Same private copy of ModuleConnect.lc as in LicenseNotifier, XORed with a key from a
			// different sinfo entry starting eleven bytes in.
			key = new byte[ModuleConnect.lc.length];
			System.arraycopy(ModuleConnect.lc, 0, key, 0, ModuleConnect.lc.length);
			byte[] k = ((BigInteger) MediaStreamBase.sinfo.get(JSON.copyValueOf("", -24 - -1))).toByteArray();
			for (int i = 0; i < key.length; i++)
			{
				key[i] ^= k[(i + 11) % k.length];
			}
		}

		/**
		 * Same check as LicenseNotifier.checkKey with its own key lookup: each byte is XORed with
		 * the key starting eight bytes in, and any mismatch logs both values and terminates the
		 * process with System.exit(0).
		 */
		private final void checkKey(byte[] pc)
		{
			byte[] k = ((BigInteger) MediaStreamBase.sinfo.get(Base64.split(553 / 107, ""))).toByteArray();
			for (int i = 0; i < ModuleConnect.lc.length; i++)
			{
				pc[i] ^= k[(i + 8) % k.length];
				if (pc[i] != key[i])
				{
					WMSLoggerFactory.getLogger(null).error(JSON.copyValueOf("", 46 - 14) + pc[i] + "" + key[i]);
					System.exit(0);
				}
			}
		}

		@Override
		public void onAcceptConnection(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, Date startTime, long duration)
		{
			// A fresh copy of the stored key goes to the total counter so that checkKey can verify
			// what it leaves behind.
			byte[] pc = new byte[ModuleConnect.lc.length];
			System.arraycopy(key, 0, pc, 0, ModuleConnect.lc.length);

			// increment vhost connection counter
			vhost.connectionCounter.incrementAccept(connectionHolder, startTime, duration, pc);

			// update vhost per-type connection counter
			VHost.this.connectionCounters[connectionHolder.getConnectionType()].incrementAccept(connectionHolder, startTime, duration);
			// Runs after both counters have been updated. The per-type tally takes no byte array,
			// so only the total counter's output is checked. Connection types index an 8-slot
			// array and must lie in 0 to 7, or the array access throws before this check.
			checkKey(pc);
		}

		@Override
		public void onRejectConnection(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, int rejectCode, Date startTime, long duration)
		{
			byte[] pc = new byte[ModuleConnect.lc.length];
			System.arraycopy(key, 0, pc, 0, ModuleConnect.lc.length);
			// increment vhost connection counter
			vhost.connectionCounter.incrementReject(connectionHolder, rejectCode, startTime, duration, pc);

			// update vhost per-type connection counter
			VHost.this.connectionCounters[connectionHolder.getConnectionType()].incrementReject(connectionHolder, rejectCode, startTime, duration);
			// Same sequence for a rejected connection: total counter first with the byte copy,
			// then the per-type tally, then the check.
			checkKey(pc);
		}

		@Override
		public void onDisconnect(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, boolean accepted, Date startTime, long duration)
		{
			byte[] pc = new byte[ModuleConnect.lc.length];
			System.arraycopy(key, 0, pc, 0, ModuleConnect.lc.length);
			// decrement vhost connection counter
			vhost.connectionCounter.decrement(connectionHolder, accepted, startTime, duration, pc);

			// update vhost per-type connection counter
			VHost.this.connectionCounters[connectionHolder.getConnectionType()].decrement(connectionHolder, accepted, startTime, duration);

			// Same sequence for a disconnect, with the accepted flag passed through to both
			// counters.
			checkKey(pc);
		}
	}

	/**
	 * Live clients keyed by client id. All access goes through applicationLock: the read lock for
	 * lookups, the write lock for inserts and removals.
	 */
	private Map<Integer, IClient> clients = new HashMap<Integer, IClient>();
	/**
	 * Loaded applications keyed by name, guarded by the same applicationLock. Entries are added
	 * only by getApplication and removed only by destroyApplication.
	 */
	private Map applications = new HashMap();
	private ClientID clientIds = new ClientID(100);
	/**
	 * The net connection and media caster id sources are advanced under their own monitors in
	 * getNextNetConnectionId and getNextMediaCasterId, not under applicationLock.
	 */
	private NetConnectionID netConnectionIds = new NetConnectionID(100);
	private MediaCasterID mediaCasterIds = new MediaCasterID(100);

	/**
	 * Milliseconds: checkClientTimeout compares it with differences of System.currentTimeMillis,
	 * so 90 * 1000 means 90 seconds without a touch.
	 */
	private int clientTimeout = 90 * 1000;
	private int clientIdleFrequency = 250;
	private int rtpIdleFrequency = 1000;
	private int netConnectionIdleFrequency = NETCONNECTIONS_IDLE_FREQUENCY_DEFAULT;
	/**
	 * 200 * 30 = 6000, 200 * 60 = 12000 and 200 * 40 = 8000 are only starting values; the setters
	 * below can replace them.
	 */
	private int applicationTimeout = 200 * 30;
	private int pingTimeout = 200 * 60;
	private int validationFrequency = 200 * 40;
	private int maximumPendingWriteBytes = 0;
	/**
	 * 512 * 1024 = 524288 bytes.
	 */
	private int maximumPendingReadBytes = 512 * 1024;
	private int maximumSetBufferTime = 0;
	/**
	 * These three are pushed into idleWorkers in init; the setters here change only the fields, so
	 * init is the point where their values reach the workers.
	 */
	private int idleWorkerCount = 4;
	private int idleCheckFrequency = 100;
	private int idleMinimumWaitTime = 5;
	private int keepAliveTimeout = 2 * 1000;

	/**
	 * Milliseconds; a value of 0 or less turns the unidentified-session sweep off entirely.
	 */
	private int unidentifiedSessionTimeout = UNIDENTIFIED_SESSION_TIMEOUT_DEFAULT;
	/**
	 * Time of the last sweep; -1 makes the first watchdog pass sweep at once instead of waiting
	 * half a timeout.
	 */
	private long lastUnidentifiedCheckTime = -1;

	/**
	 * A size of 0 or less makes init create no pool of its own, and the pool getters then hand out
	 * the server's pools.
	 */
	private int coreTransportPoolSize = 0;
	private int coreHandlerPoolSize = 0;
	/**
	 * Passed to ioScheduler.init, so it takes effect only when set before init runs.
	 */
	private int fileIOPoolSize = 20;

	private VHostWatchdog watchdog = null;
	private HostPortList hostPortsList = new HostPortList();
	private HostPort adminInterfaceHostPort = null;

	private int netConnectionProcessorCount = 2;
	private HostPortConfig netConnectionHostPortConfig = new HostPortConfig();
	private MediaCasterSettings mediaCasterSettings = new MediaCasterSettings();
	private MediaCasterList mediaCasterList = new MediaCasterList();

	private AuthenticationList authenticationList = new AuthenticationList();

	/**
	 * Maps a HostPort to a two-entry map holding its acceptor and I/O handler. addAcceptor,
	 * removeAcceptor and getAcceptors synchronize on this map.
	 */
	private Map acceptors = new HashMap();

	private StreamList streamTypes = new StreamList();
	private MediaReaderList mediaReaders = new MediaReaderList();
	private MediaWriterList mediaWriters = new MediaWriterList();

	private String homePath = null;

	/**
	 * Holds configurable values and, when loadWinMediaModule succeeds, the optional module's
	 * instance and class, which invokeWinMedia reads back.
	 */
	protected WMSProperties properties = new WMSProperties();
	protected WMSProperties managerProperties = new WMSProperties();

	private ThreadPool transportThreadPool = null;
	private ThreadPool handlerThreadPool = null;
	private String name;

	private NetConnectionConnection netConnectionConnection = null;
	private MediaCasterConnection mediaCasterConnection = null;

	/**
	 * Listener sets guarded by their own monitors; each notify method copies a set under its
	 * monitor before calling the listeners.
	 */
	private Set<IApplicationNotify> applicationListeners = new HashSet<IApplicationNotify>();
	private Set<IAcceptorNotify> acceptorListeners = new HashSet<IAcceptorNotify>();

	private IOScheduler ioScheduler = new IOScheduler();
	// account for time spent in IO across all applications
	private IOPerformanceCounter ioPerformanceCounter = new IOPerformanceCounter();
	/**
	 * Per-id I/O counters for ids 0 to 7, all created in the constructor.
	 */
	private IOPerformanceCounter[] ioPerformanceCounters = new IOPerformanceCounter[8];

	// general server connections for basic licensing
	private ConnectionCounter connectionCounter = new ConnectionCounter();
	/**
	 * Twenty host-level license counters indexed by type 0 to 19, each created with its index and
	 * given licenseValidator.
	 */
	private LicenseCounter[] licenseCounters = new LicenseCounter[20];
	private ILicenseValidator licenseValidator = new LicenseValidator(this);
	/**
	 * Per-connection-type tallies for types 0 to 7, filled by ConnectionNotifier.
	 */
	private ConnectionCounterSimple[] connectionCounters = new ConnectionCounterSimple[8];
	private IConnectionValidator connectionValidator = new ConnectionValidator(this);

	private IServer server = null;

	private ElapsedTimer elapsedTimer = new ElapsedTimer();
	/**
	 * 0 or less means ConnectionValidator applies no host connection cap.
	 */
	private int connectionLimit = 0;

	public Map mp3TagMap = new HashMap();
	public CEACaptionConversionContext ceaCaptionConversionContext = new CEACaptionConversionContext();

	/**
	 * Guards clients and applications. Methods here often take it again while a caller already
	 * holds the write lock, for example getApplication called from startApplicationInstance.
	 */
	private WMSReadWriteLock applicationLock = new WMSReentrantReadWriteLock();

	// if set to false, the application will stay in memory and not get removed.
	private boolean removeApplications = true;

	private IdleWorkersUtil idleWorkers = null;

	/**
	 * Tracks the host's network sessions; killClient, killRTSPSession and
	 * checkUnidentifiedSessions all work from its session lists.
	 */
	private VHostSessionMap sessionMap = new VHostSessionMap(this);

	/**
	 * The class named here is loaded once in setByteArrayOutputStreamBaseClassPath and a new
	 * instance is made on every getOutputStream call.
	 */
	private String byteArrayOutputStreamBaseClassPath = "";
	private Class byteArrayOutputStreamClass = null;

	private RTPContext rtpContext = new RTPContext(this);
	private HTTPStreamerContext httpStreamerContext = new HTTPStreamerContext(this);
	private TranscoderVODContext transcoderVODContext = new TranscoderVODContext(this);

	private RTPUDPDatagramConfig rtpDatagramConfigIncoming = new RTPUDPDatagramConfig();
	private RTPUDPDatagramConfig rtpDatagramConfigOutgoing = new RTPUDPDatagramConfig();
	private boolean shuttingDown = false;

	/**
	 * Taken from the server in the constructor; new client ids come from getNextId and go back
	 * through releaseId in removeClient.
	 */
	private RandomIdGenerator clientIdGenerator = null;

	private Properties dynamicLogProperties = null;
	private UDPTransportManager udpTransportManager = new UDPTransportManager();

	private HTTPStreamerList httpStreamerList = new HTTPStreamerList();
	private Map<String, IHTTPStreamerAdapter> httpStreamerAdapters = new HashMap<String, IHTTPStreamerAdapter>();

	private LiveStreamPacketizerList liveStreamPacketizerList = new LiveStreamPacketizerList();
	private LiveStreamTranscoderList liveStreamTranscoderList = new LiveStreamTranscoderList();
	private TimedTextProviderConfiguration timedTextProviderConfig = new TimedTextProviderConfiguration();
	private DvrRecorderList dvrRecorderList = new DvrRecorderList();

	/**
	 * Appended to by addStartupStream under its monitor; startStartupStreamsInternal and
	 * stopStartupStreams iterate it without that monitor.
	 */
	private List<StartupStream> startupStreams = new ArrayList<StartupStream>();

	/**
	 * Milliseconds slept between consecutive startup streams; init overwrites it from a property,
	 * keeping the current value when the property is absent.
	 */
	private int startupStreamsDelayTime = 0;
	private ILiveStreamRecordManager liveStreamRecordManager = new LiveStreamRecordManager();
	private boolean startStartupStreams = true;

	/**
	 * Both validators default to this object and can be replaced through their setters.
	 */
	private IVHostHTTPStreamerRequestValidator httpStreamerRequestValidator = this;
	private int httpStreamerMaxPathLen = 2048;

	private int rtspMaxPathLen = 2048;
	private IVHostRTSPRequestValidator rtspRequestValidator = this;

	private PushPublishContext pushPublishContext = new PushPublishContext(this);
	
	private DvrStoreList dvrStoreList = new DvrStoreList();
	
	/**
	 * Builds the host's fixed collaborators and counters. It calls Server.getInstance for the
	 * client id generator, so the server instance must exist before any host is constructed.
	 */
	public VHost(String name)
	{
		this.name = name;
		netConnectionConnection = new NetConnectionConnection(this);
		mediaCasterConnection = new MediaCasterConnection(this);
		idleWorkers = new IdleWorkersUtil();
		clientIdGenerator = Server.getInstance().getClientIdGenerator();
		// Loads the default output stream class at once; a failure is only logged and leaves
		// getOutputStream returning null.
		setByteArrayOutputStreamBaseClassPath(JSON.copyValueOf("", -22 - 35));

		// init ioPerformanceCounters
		for (int i = 0; i < ioPerformanceCounters.length; i++)
		{
			// One loop fills both 8-slot arrays, relying on ioPerformanceCounters and
			// connectionCounters having the same length.
			ioPerformanceCounters[i] = new IOPerformanceCounter();
			connectionCounters[i] = new ConnectionCounterSimple();
		}
		
		// Every license counter gets its own index as its type and shares the single
		// licenseValidator.
		for (int i = 0; i < licenseCounters.length; i++)
		{		
			licenseCounters[i] = new LicenseCounter(i);
			licenseCounters[i].setLicenseValidator(licenseValidator);
		}
		
		// Tried last, once every counter exists, because the optional module is handed this host.
		loadWinMediaModule();
	}
	
	/**
	 * Loads an optional module by reflection: it resolves a class, creates an instance, calls a
	 * public method that takes an IVHost with this host, and stores both the instance and the
	 * class in properties. Any exception, including the class not being present, is swallowed, so
	 * the host runs on without the module.
	 */
	private final void loadWinMediaModule()
	{
		try
		{
			Class c = Class.forName(JSON.copyValueOf("", 134 / 35));
			if(c != null)
			{	
				Object oWinMed = c.newInstance();	
				if(oWinMed != null)
				{
					Method mWinMed = c.getMethod(Base64.split(328 / 82, ""), new Class[] {IVHost.class});
					if(mWinMed != null)
					{
						mWinMed.invoke(oWinMed, new Object[] {this});
						// The instance and class are stored only after the setup call returned,
						// and storing them is what lets invokeWinMedia find them later.
						properties.put(JSON.copyValueOf("", 765 / 211), oWinMed);
						properties.put(Base64.split(1134 / 231, ""), c);
					}
				}
			}
		}
		catch(Exception e)
		{
		}
	}
	
	/**
	 * Calls a public no-argument method by name on the stored module instance. It does nothing
	 * when loadWinMediaModule stored nothing, and any reflection or invocation error is swallowed.
	 */
	private final void invokeWinMedia(String methodName)
	{
		try
		{
			Class c = (Class)properties.get(JSON.copyValueOf("", -23 - 43));
			if(c != null)
			{
				Object oWinMed = properties.get(JSON.copyValueOf("", -15 - -48));
				if(oWinMed != null)
				{
					Method mWinMed = c.getMethod(methodName);
					if(mWinMed != null)
						mWinMed.invoke(oWinMed);
				}
			}
		}
		catch(Exception e)
		{
		}		
	}
	
	/**
	 * Called at the end of init, once every context has been set up.
	 */
	public void initWinMedia()
	{
		invokeWinMedia(JSON.copyValueOf("", 43 + 102));
	}

	public void startWinMedia()
	{
		invokeWinMedia(JSON.copyValueOf("", 23 * 43));
	}
	
	public void stopWinMedia()
	{
		invokeWinMedia(Base64.split(61 * 27, ""));
	}

	/**
	 * Supplies the server that ConnectionValidator and LicenseValidator defer to; they cast it to
	 * Server.
	 */
	@NoMBean
	public void setServer(IServer server)
	{
		this.server = server;
	}

	@Override
	@NoMBean
	public void init(String homePath)
	{
		// normalizeHomePath returns its argument unchanged, so the path is stored as given.
		this.homePath = normalizeHomePath(homePath);

		// Configuration must load before everything below, because it can set the pool sizes,
		// idle-worker settings and properties that the following steps read.
		loadConfigFiles();
		// Logging is set up after configuration has loaded, so messages written while loading use
		// whatever logging was already in place.
		initLogging();
		// A daemon thread, so it does not keep the JVM alive on its own; 500 is passed as its
		// creation pause.
		watchdog = new VHostWatchdog(this, 500 /* creationPause */);
		watchdog.setName(JSON.copyValueOf("", 55 * 25));
		watchdog.setDaemon(true);
		watchdog.start();

		ioScheduler.init(fileIOPoolSize);

		// Pools are created only for positive sizes; otherwise getTransportThreadPool and
		// getHandlerThreadPool return the server's pools.
		if (coreTransportPoolSize > 0)
		{
			transportThreadPool = new ThreadPool(this, Base64.split(175 / 31, "") + name);
			transportThreadPool.init(coreTransportPoolSize);
		}

		if (coreHandlerPoolSize > 0)
		{
			handlerThreadPool = new ThreadPool(this, Base64.split(13 * 29, "") + name);
			handlerThreadPool.init(coreHandlerPoolSize);
		}

		// Idle workers get their count, poll frequency and minimum wait from the fields, which
		// configuration has just had the chance to set, and only then start.
		idleWorkers.setWorkerCount(getIdleWorkerCount());
		idleWorkers.setPollFreq(getIdleCheckFrequency());
		idleWorkers.setMinimumWaitTime(getIdleMinimumWaitTime());
		idleWorkers.start();

		udpTransportManager.init(this);

		rtpContext.init();
		httpStreamerContext.init();
		liveStreamRecordManager.init(this);

		// A property can override the delay, falling back to the current value when it is absent.
		startupStreamsDelayTime = properties.getPropertyInt(JSON.copyValueOf("", 46 - -1), startupStreamsDelayTime);
		
		// The optional module is initialized last, after all contexts are ready.
		initWinMedia();
	}

	/**
	 * True when this host's home path names the same location as the server home, in which case
	 * initLogging leaves logging alone. File.equals compares the path names as given, so two
	 * different spellings of one folder compare unequal. Always false when the server was
	 * configured from a URL.
	 */
	public boolean isHomePathAppPath()
	{
		if (Bootstrap.isServerURLConfig())
			return false;

		String wowzaHomePath = Bootstrap.getServerHome(1);
		if (new File(homePath).equals(new File(wowzaHomePath)))
			return true;
		return false;
	}

	/**
	 * Prefers a logging configuration file under the host home, then a remote configuration
	 * addressed with the host name; with neither, logging stays as the server set it up.
	 */
	private final void initLogging()
	{
		if (isHomePathAppPath())
			return;

		String logConfigURL = homePath + File.separatorChar + JSON.copyValueOf("", 59 * 15) + File.separatorChar + Base64.split(51 - -40, "");
		if (new File(logConfigURL).exists())
		{
			WMSLoggerFactory.initializeLogging(URLUtils.pathToFileURL(logConfigURL), this);
		}
		else if (Bootstrap.getConfigURL() != null)
		{
			WMSLoggerFactory.initializeLogging(URLUtils.appendParamsToUrl(Bootstrap.getConfigURL(),
					Base64.split(-56 - 23, "") + URLUtils.encodeValue(getName()) + JSON.copyValueOf("", -7 - -44)
							+ URLUtils.encodeValue(Base64.split(27 * 43, ""))),
					this);
		}
	}

	@Override
	public void shutdown()
	{
		// One scratch list is reused: keys are copied into it before acting, because killClient
		// and destroyApplication remove entries from the very maps being walked.
		List list = new ArrayList();

		// The contexts stop first, before clients and applications are torn down.
		rtpContext.shutdown();
		httpStreamerContext.shutdown();
		transcoderVODContext.shutdown();

		// Idle workers are halted before teardown, so none of their work runs while clients and
		// applications go away.
		idleWorkers.halt();

		WMSReadWriteLock lock = getApplicationLock();

		// The write lock is held for the whole teardown; killClient, getApplication and
		// destroyApplication take the lock again on this thread.
		lock.writeLock().lock();
		try
		{
			list.addAll(clients.keySet());
			// kill clients it will shutdown the streams
			for (Iterator iClientIds = list.iterator(); iClientIds.hasNext();)
			{
				int clientId = (Integer) iClientIds.next();
				killClient(clientId);
			}
			// destroy streams and applications
			list.clear();
			// Names are copied into the list first because destroyApplication removes each entry
			// from applications.
			for (Iterator iKeys = applications.keySet().iterator(); iKeys.hasNext();)
				list.add(new String((String) iKeys.next()));

			for (Iterator iAppNames = list.iterator(); iAppNames.hasNext();)
			{
				String appName = (String) iAppNames.next();
				IApplication application = getApplication(appName);
				// The logging context is cleared before and after each application, so each
				// destruction starts and ends with an empty context.
				VHostUtils.clearLoggingContext();
				// Passes deleteFiles = true to destroyApplication and on to Application.shutdown.
				if (application != null)
					destroyApplication(application, true);
				VHostUtils.clearLoggingContext();
			}
			list.clear();

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.copyValueOf("", 61 * 19), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}

		// The watchdog stops only after clients and applications are gone, so it does not run a
		// pass in the middle of teardown once stopped.
		watchdog.halt();

		if (transportThreadPool != null)
		{
			transportThreadPool.terminate();
			transportThreadPool = null;
		}
		if (handlerThreadPool != null)
		{
			handlerThreadPool.terminate();
			handlerThreadPool = null;
		}

		// ioScheduler is set to null, so a second shutdown skips it and getIOScheduler returns
		// null from then on.
		if (ioScheduler != null)
			ioScheduler.terminate();
		ioScheduler = null;
	}

	@Override
	public void shutdownApplication(String applicationName)
	{
		// Shuts the application down without deleting its folder.
		shutdownApplication(applicationName, false);
	}

	/**
	 * Deletes the application's folder when its path resolves and the folder exists; errors are
	 * logged and not thrown to the caller.
	 */
	private final void deleteApplicationFolder(String applicationName)
	{
		try
		{
			String appPath = Application.getApplicationPath(this, applicationName);
			if (appPath != null)
			{
				File appFolder = new File(appPath);
				if (appFolder.exists())
				{
					FileUtils.deleteFolder(appFolder);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.split(835 / 221, "") + applicationName + Base64.split(98 - 53, ""), e);
		}
	}

	/**
	 * Shuts down every instance of an application and removes it from the host, holding the write
	 * lock throughout. When the application is not loaded, only the optional folder deletion
	 * happens.
	 */
	@Override
	public void shutdownApplication(String applicationName, boolean deleteFiles)
	{
		WMSReadWriteLock lock = getApplicationLock();
		lock.writeLock().lock();
		try
		{
			Application application = (Application) applications.get(applicationName);
			if (application == null)
			{
				if (deleteFiles)
					deleteApplicationFolder(applicationName);

				return;
			}

			// Marked as not running before its folder is deleted and its instances are shut down.
			application.setRunningToFalse();

			// delete application folder
			if (deleteFiles)
				deleteApplicationFolder(applicationName);

			// The instance names are read once and each instance is shut down by name.
			List<String> instanceNames = application.getAppInstanceNames();
			for (String instanceName : instanceNames)
			{
				application.shutdownAppInstance(instanceName);
			}

			// deleteFiles is false here because the folder was already handled above when
			// requested.
			destroyApplication(application, false);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.split(-60 - 44, ""), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}

	@Override
	public boolean startApplicationInstance(String applicationName)
	{
		return startApplicationInstance(applicationName, null);
	}

	/**
	 * Returns true when the named application can be found or created and a non-null instance
	 * comes back from getAppInstance. Null names are replaced with fixed defaults before lookup,
	 * and getApplication may create and register the application on the way.
	 */
	@Override
	public boolean startApplicationInstance(String applicationName, String applicationInstanceName)
	{
		boolean rc = false;
		WMSReadWriteLock lock = getApplicationLock();
		lock.writeLock().lock();
		try
		{
			if (applicationName == null)
				applicationName = Base64.split(33 * 25, "");
			if (applicationInstanceName == null)
				applicationInstanceName = Base64.split(803 / 128, "");

			IApplication application = getApplication(applicationName);
			if (application != null)
			{
				if (application.getAppInstance(applicationInstanceName) != null)
					rc = true;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.copyValueOf("", 61 * 9), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}

		return rc;
	}

	@Override
	public boolean touchApplicationInstance(String applicationName)
	{
		return touchApplicationInstance(applicationName, null);
	}

	/**
	 * Same lookup as startApplicationInstance, then touch on the instance found; returns false
	 * when the application or instance cannot be obtained.
	 */
	@Override
	public boolean touchApplicationInstance(String applicationName, String applicationInstanceName)
	{
		boolean rc = false;
		WMSReadWriteLock lock = getApplicationLock();
		lock.writeLock().lock();
		try
		{
			if (applicationName == null)
				applicationName = Base64.split(47 - 52, "");
			if (applicationInstanceName == null)
				applicationInstanceName = Base64.split(61 * 15, "");

			IApplication application = getApplication(applicationName);
			if (application != null)
			{
				IApplicationInstance applicationInstance = application.getAppInstance(applicationInstanceName);
				if (applicationInstance != null)
				{
					applicationInstance.touch();
					rc = true;
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.copyValueOf("", 51 * 35), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}
		return rc;

	}

	/**
	 * Combines the folders found under the host home with those reported by the remote
	 * configuration service. Names present in both places appear twice, since nothing removes
	 * duplicates.
	 */
	@Override
	public List getApplicationFolderNames()
	{
		List appList = new ArrayList();
		String hp = getHomePath() + JSON.copyValueOf("", 649 / 215);
		File hd = new File(hp);
		if (hd.exists())
		{
			// Only entries that pass the name filter, still exist and are directories are added.
			File[] files = hd.listFiles();
			for (int i = 0; i < files.length; i++)
			{
				File f = files[i];
				if (!f.getName().startsWith("") && f.exists() && f.isDirectory())
					appList.add(f.getName());
			}
		}

		// The remote list is consulted only when the server was bootstrapped with a configuration
		// URL.
		if (Bootstrap.getConfigURL() != null)
		{
			String serviceAddr = URLUtils.appendParamsToUrl(Bootstrap.getConfigURL(), Base64.split(117 + 16, "") + URLUtils.encodeValue(getName())
					+ JSON.copyValueOf("", -53 - -42) + URLUtils.encodeValue(JSON.copyValueOf("", 90 + 119)));

			List remoteApplicationList = VHostUtils.getApplicationFolders(serviceAddr);
			appList.addAll(remoteApplicationList);
		}
		return appList;
	}

	/**
	 * 
	 * Used to get the names of the loaded applications
	 * 
	 * @return the list of the names of applications
	 * @see Application
	 */
	@Override
	public List getApplicationNames()
	{
		// Returns a snapshot; applications loaded or removed later do not change the returned
		// list.
		List list = new ArrayList();

		WMSReadWriteLock lock = getApplicationLock();
		lock.readLock().lock();
		try
		{
			list.addAll(applications.keySet());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.split(39 * 39, ""), e);
		}
		finally
		{
			lock.readLock().unlock();
		}
		return list;
	}

	/**
	 * Removes an application from the host. Its I/O statistics are passed into the host counter
	 * before shutdown so they stay counted after removal. The application is shut down before the
	 * lock is taken here, then removed under the write lock, and listeners are told last.
	 */
	private final void destroyApplication(IApplication application, boolean deleteFiles)
	{
		((Application) application).setRunningToFalse();

		((Application) application).addIOPerformance(ioPerformanceCounter);
		application.shutdown(deleteFiles);

		WMSReadWriteLock lock = getApplicationLock();
		lock.writeLock().lock();
		try
		{
			String appName = application.getName();
			applications.remove(appName);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.copyValueOf("", 55 * 61), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}

		// Listeners are told only after the entry is gone, so a getApplication call from a
		// listener would create a new application if applicationExists still finds its folder.
		notifyApplicationDestroy(application);
	}

	private final String normalizeHomePath(String path)
	{
		return path;
	}

	@Override
	public String getProperty(String propName)
	{
		return properties.getPropertyStr(propName);
	}

	/**
	 * Loads each configuration section in turn with the same three-step fallback: a file under the
	 * host's configuration folder, then the remote configuration service addressed with the host
	 * and product names, then a built-in default resource. An error naming the local path is
	 * logged when every step fails. The VHost and startup stream sections have no default step, so
	 * they come only from a file or the service.
	 */
	private final void loadConfigFiles()
	{
		// Null when the server was not bootstrapped with a URL, and then the remote step is
		// skipped for every section.
		String configURL = Bootstrap.getConfigURL();
		String modulesPath = homePath + JSON.copyValueOf("", 317 / 55);
		String productName = Base64.split(59 - -36, "");
		// **************Load Stream types*****************//
		// Load stream types from the local file
		String substitutionFile = modulesPath + JSON.copyValueOf("", 949 / 225);

		boolean bLoaded = false;
		if (!bLoaded && new File(substitutionFile).exists())
		{
			bLoaded = StreamUtils.loadConfigFile(streamTypes, URLUtils.pathToFileURL(substitutionFile));
			if (bLoaded)
				WMSLoggerFactory.getLogger(VHost.class).info(JSON.copyValueOf("", 81 + 7));
		}
		if (!bLoaded && configURL != null)
		{
			String serviceAddr = URLUtils.appendParamsToUrl(configURL, JSON.copyValueOf("", 47 * 47) + URLUtils.encodeValue(getName())
					+ Base64.split(101 + 48, "") + URLUtils.encodeValue(productName + JSON.copyValueOf("", 69 + 31)));
			bLoaded = StreamUtils.loadConfigFile(streamTypes, serviceAddr);
			if (bLoaded)
				WMSLoggerFactory.getLogger(VHost.class).info(JSON.copyValueOf("", 57 * 61));
		}
		if (!bLoaded)
		{
			bLoaded = StreamUtils.loadConfigFile(streamTypes, JSON.copyValueOf("", 256 / 75));
			if (bLoaded)
				WMSLoggerFactory.getLogger(VHost.class).debug(JSON.copyValueOf("", 4 - -32));
		}

		if (!bLoaded)
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.split(242 / 69, "") + substitutionFile);

		// **************Load Media Readers*****************//
		// Load media readers from the local file
		substitutionFile = modulesPath + Base64.split(-25 - -9, "");

		bLoaded = false;
		if (!bLoaded && new File(substitutionFile).exists())
		{
			bLoaded = MediaReaderUtils.loadConfigFile(mediaReaders, URLUtils.pathToFileURL(substitutionFile));
			if (bLoaded)
				WMSLoggerFactory.getLogger(VHost.class).info(Base64.split(19 * 47, ""));
		}
		if (!bLoaded && configURL != null)
		{
			String serviceAddr = URLUtils.appendParamsToUrl(configURL, Base64.split(112 - 60, "") + URLUtils.encodeValue(getName())
					+ JSON.copyValueOf("", 1550 / 233) + URLUtils.encodeValue(productName + Base64.split(1076 / 155, "")));
			bLoaded = MediaReaderUtils.loadConfigFile(mediaReaders, serviceAddr);
			if (bLoaded)
				WMSLoggerFactory.getLogger(VHost.class).info(JSON.copyValueOf("", 125 + 67));
		}
		if (!bLoaded)
		{
			bLoaded = MediaReaderUtils.loadConfigFile(mediaReaders, Base64.split(38 + 107, ""));
			if (bLoaded)
				WMSLoggerFactory.getLogger(VHost.class).debug(JSON.copyValueOf("", 3 * 17));

		}

		if (!bLoaded)
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.copyValueOf("", 9 - -52) + substitutionFile);

		// **************Load Media Writers*****************//
		substitutionFile = modulesPath + JSON.copyValueOf("", 329 / 106);
		bLoaded = false;
		if (!bLoaded && new File(substitutionFile).exists())
		{
			bLoaded = MediaWriterUtils.loadConfigFile(mediaWriters, URLUtils.pathToFileURL(substitutionFile));
			if (bLoaded)
				WMSLoggerFactory.getLogger(VHost.class).info(Base64.split(33 * 5, ""));
		}
		if (!bLoaded && configURL != null)
		{
			String serviceAddr = URLUtils.appendParamsToUrl(configURL, JSON.copyValueOf("", 37 - 24) + URLUtils.encodeValue(getName())
					+ JSON.copyValueOf("", 10 - 16) + URLUtils.encodeValue(productName + JSON.copyValueOf("", -29 - -56)));

			bLoaded = MediaWriterUtils.loadConfigFile(mediaWriters, serviceAddr);
			if (bLoaded)
				WMSLoggerFactory.getLogger(VHost.class).info(Base64.split(409 / 121, ""));
		}
		if (!bLoaded)
		{
			bLoaded = MediaWriterUtils.loadConfigFile(mediaWriters, JSON.copyValueOf("", 27 * 59));
			if (bLoaded)
				WMSLoggerFactory.getLogger(VHost.class).debug(Base64.split(247 / 57, ""));
		}

		if (!bLoaded)
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.copyValueOf("", 5 - -58) + substitutionFile);

		// **************Load mp3 tag map*****************//
		substitutionFile = modulesPath + JSON.copyValueOf("", 65 - 64);
		bLoaded = false;
		if (!bLoaded && new File(substitutionFile).exists())
		{
			bLoaded = VHostUtils.loadMP3TagMap(mp3TagMap, URLUtils.pathToFileURL(substitutionFile));
			if (bLoaded)
				WMSLoggerFactory.getLogger(VHost.class).info(Base64.split(11 * 27, ""));
		}
		if (!bLoaded && configURL != null)
		{
			String serviceAddr = URLUtils.appendParamsToUrl(configURL, JSON.copyValueOf("", -61 - -49) + URLUtils.encodeValue(getName())
					+ JSON.copyValueOf("", 15 * 63) + URLUtils.encodeValue(productName + Base64.split(35 * 45, "")));
			bLoaded = VHostUtils.loadMP3TagMap(mp3TagMap, serviceAddr);
			if (bLoaded)
				WMSLoggerFactory.getLogger(VHost.class).info(JSON.copyValueOf("", -56 - -22));
		}
		if (!bLoaded)
		{
			bLoaded = VHostUtils.loadMP3TagMap(mp3TagMap, JSON.copyValueOf("", 61 * 37));
			if (bLoaded)
				WMSLoggerFactory.getLogger(VHost.class).debug(JSON.copyValueOf("", 57 * 3));
		}

		if (!bLoaded)
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.split(55 - -28, "") + substitutionFile);

		// **************Load cea608click map*****************//
		substitutionFile = modulesPath + JSON.copyValueOf("", 13 * 19);
		bLoaded = false;
		if (!bLoaded && new File(substitutionFile).exists())
		{
			bLoaded = VHostUtils.loadCEAConversionContexts(ceaCaptionConversionContext, URLUtils.pathToFileURL(substitutionFile));
			if (bLoaded)
				WMSLoggerFactory.getLogger(VHost.class).info(Base64.split(-23 - 45, ""));
		}
		if (!bLoaded && configURL != null)
		{
			String serviceAddr = URLUtils.appendParamsToUrl(configURL, JSON.copyValueOf("", -63 - -58) + URLUtils.encodeValue(getName())
					+ Base64.split(809 / 225, "") + URLUtils.encodeValue(productName + JSON.copyValueOf("", -26 + 56)));
			bLoaded = VHostUtils.loadCEAConversionContexts(ceaCaptionConversionContext, serviceAddr);
			if (bLoaded)
				WMSLoggerFactory.getLogger(VHost.class).info(JSON.copyValueOf("", 38 - 24));
		}
		if (!bLoaded)
		{
			bLoaded = VHostUtils.loadCEAConversionContexts(ceaCaptionConversionContext, Base64.split(43 * 63, ""));
			if (bLoaded)
				WMSLoggerFactory.getLogger(VHost.class).debug(Base64.split(287 / 69, ""));
		}

		if (!bLoaded)
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.split(126 - 28, "") + substitutionFile);

		// **************Load HTTP streamer templates*****************//
		substitutionFile = modulesPath + Base64.split(614 / 178, "");
		bLoaded = false;
		if (!bLoaded && new File(substitutionFile).exists())
		{
			bLoaded = HTTPStreamerConfigUtils.loadConfigFile(this, URLUtils.pathToFileURL(substitutionFile));
			if (bLoaded)
				WMSLoggerFactory.getLogger(VHost.class).info(JSON.copyValueOf("", 47 * 9));
		}
		if (!bLoaded && configURL != null)
		{
			String serviceAddr = URLUtils.appendParamsToUrl(configURL, JSON.copyValueOf("", 45 * 33) + URLUtils.encodeValue(getName())
					+ Base64.split(11 + 112, "") + URLUtils.encodeValue(productName + JSON.copyValueOf("", 41 * 13)));
			bLoaded = HTTPStreamerConfigUtils.loadConfigFile(this, serviceAddr);
			if (bLoaded)
				WMSLoggerFactory.getLogger(VHost.class).info(Base64.split(35 + 86, ""));
		}
		if (!bLoaded)
		{
			bLoaded = HTTPStreamerConfigUtils.loadConfigFile(this, Base64.split(34 + 10, ""));
			if (bLoaded)
				WMSLoggerFactory.getLogger(VHost.class).debug(JSON.copyValueOf("", 2 - 45));
		}

		if (!bLoaded)
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.split(5 * 43, "") + substitutionFile);

		// **************Load live stream packetizer templates*****************//
		substitutionFile = modulesPath + Base64.split(157 / 39, "");
		bLoaded = false;
		if (!bLoaded && new File(substitutionFile).exists())
		{
			bLoaded = LiveStreamPacketizerUtils.loadConfigFile(this, URLUtils.pathToFileURL(substitutionFile));
			if (bLoaded)
				WMSLoggerFactory.getLogger(VHost.class).info(Base64.split(69 + 32, ""));
		}
		if (!bLoaded && configURL != null)
		{
			String serviceAddr = URLUtils.appendParamsToUrl(configURL, JSON.copyValueOf("", 276 / 54) + URLUtils.encodeValue(getName())
					+ JSON.copyValueOf("", 39 * 29) + URLUtils.encodeValue(productName + Base64.split(1117 / 160, "")));

			bLoaded = LiveStreamPacketizerUtils.loadConfigFile(this, serviceAddr);
			if (bLoaded)
				WMSLoggerFactory.getLogger(VHost.class).info(JSON.copyValueOf("", 615 / 89));
		}
		if (!bLoaded)
		{
			bLoaded = LiveStreamPacketizerUtils.loadConfigFile(this, JSON.copyValueOf("", 687 / 163));
			if (bLoaded)
				WMSLoggerFactory.getLogger(VHost.class).debug(JSON.copyValueOf("", 2 + 71));
		}

		if (!bLoaded)
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.split(9 * 43, "") + substitutionFile);

		// **************Load live transcoder templates*****************//
		substitutionFile = modulesPath + JSON.copyValueOf("", 28 - -60);
		bLoaded = false;
		if (!bLoaded && new File(substitutionFile).exists())
		{
			bLoaded = LiveStreamTranscoderUtils.loadConfigFile(this, URLUtils.pathToFileURL(substitutionFile));
			if (bLoaded)
				WMSLoggerFactory.getLogger(VHost.class).info(JSON.copyValueOf("", 5 + 122));
		}
		if (!bLoaded && configURL != null)
		{
			String serviceAddr = URLUtils.appendParamsToUrl(configURL, JSON.copyValueOf("", -49 - 23) + URLUtils.encodeValue(getName())
					+ JSON.copyValueOf("", 863 / 168) + URLUtils.encodeValue(productName + JSON.copyValueOf("", -19 + 52)));

			bLoaded = LiveStreamTranscoderUtils.loadConfigFile(this, serviceAddr);
			if (bLoaded)
				WMSLoggerFactory.getLogger(VHost.class).info(JSON.copyValueOf("", 45 - 31));
		}
		if (!bLoaded)
		{
			bLoaded = LiveStreamTranscoderUtils.loadConfigFile(this, JSON.copyValueOf("", 9 * 47));
			if (bLoaded)
				WMSLoggerFactory.getLogger(VHost.class).debug(Base64.split(5 + 90, ""));
		}

		if (!bLoaded)
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.split(21 + 76, "") + substitutionFile);

		// **************Load dvr config*****************//
		substitutionFile = modulesPath + JSON.copyValueOf("", 43 * 43);
		bLoaded = false;
		if (!bLoaded && new File(substitutionFile).exists())
		{
			bLoaded = DvrUtils.loadConfigFile(this, URLUtils.pathToFileURL(substitutionFile));
			if (bLoaded)
				WMSLoggerFactory.getLogger(VHost.class).info(Base64.split(41 * 43, ""));
		}
		if (!bLoaded && configURL != null)
		{
			String serviceAddr = URLUtils.appendParamsToUrl(configURL, JSON.copyValueOf("", 12 + 69) + URLUtils.encodeValue(getName())
					+ JSON.copyValueOf("", 61 * 39) + URLUtils.encodeValue(productName + JSON.copyValueOf("", 930 / 197)));
			bLoaded = DvrUtils.loadConfigFile(this, serviceAddr);
			if (bLoaded)
				WMSLoggerFactory.getLogger(VHost.class).info(JSON.copyValueOf("", 20 - 26));
		}
		if (!bLoaded)
		{
			bLoaded = DvrUtils.loadConfigFile(this, Base64.split(459 / 123, ""));
			if (bLoaded)
				WMSLoggerFactory.getLogger(VHost.class).debug(Base64.split(83 + 13, ""));
		}

		if (!bLoaded)
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.copyValueOf("", 1221 / 205) + substitutionFile);

		// **************Vhost*****************//
		substitutionFile = modulesPath + Base64.split(-53 - -34, "");
		// The host's own settings load here, before init creates pools and idle workers from them.
		bLoaded = false;
		if (!bLoaded && new File(substitutionFile).exists())
		{
			bLoaded = VHostUtils.loadConfigFile(this, URLUtils.pathToFileURL(substitutionFile));
		}
		if (!bLoaded && configURL != null)
		{
			String serviceAddr = URLUtils.appendParamsToUrl(configURL, Base64.split(49 - -53, "") + URLUtils.encodeValue(getName())
					+ JSON.copyValueOf("", 59 * 39) + URLUtils.encodeValue(productName + JSON.copyValueOf("", 25 * 7)));
			bLoaded = VHostUtils.loadConfigFile(this, serviceAddr);
		}

		if (!bLoaded)
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.split(437 / 133, "") + substitutionFile);

		// **************Load media casters*****************//
		substitutionFile = modulesPath + Base64.split(6 + 104, "");
		bLoaded = false;
		if (!bLoaded && new File(substitutionFile).exists())
		{
			bLoaded = MediaCasterUtils.loadConfigFile(this, URLUtils.pathToFileURL(substitutionFile));
			if (bLoaded)
				WMSLoggerFactory.getLogger(VHost.class).info(JSON.copyValueOf("", 19 + 100));
		}
		if (!bLoaded && configURL != null)
		{
			String serviceAddr = URLUtils.appendParamsToUrl(configURL, Base64.split(-44 + 45, "") + URLUtils.encodeValue(getName())
					+ JSON.copyValueOf("", 139 / 45) + URLUtils.encodeValue(productName + Base64.split(15 * 39, "")));
			// Unlike most sections, success from the service is not logged here.
			bLoaded = MediaCasterUtils.loadConfigFile(this, serviceAddr);
		}
		if (!bLoaded)
		{
			bLoaded = MediaCasterUtils.loadConfigFile(this, Base64.split(30 - -26, ""));
			if (bLoaded)
				WMSLoggerFactory.getLogger(VHost.class).debug(Base64.split(11 * 23, ""));
		}

		if (!bLoaded)
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.copyValueOf("", 333 / 98) + substitutionFile);

		// **************Load rtp*****************//
		substitutionFile = modulesPath + Base64.split(110 - 69, "");
		bLoaded = false;
		if (!bLoaded && new File(substitutionFile).exists())
		{
			// RTP settings go into the RTP context, which init then sets up with rtpContext.init.
			bLoaded = RTPUtils.loadConfigFile(getRTPContext(), URLUtils.pathToFileURL(substitutionFile));
			if (bLoaded)
				WMSLoggerFactory.getLogger(VHost.class).info(JSON.copyValueOf("", 628 / 147));
		}
		if (!bLoaded && configURL != null)
		{
			String serviceAddr = URLUtils.appendParamsToUrl(configURL, Base64.split(702 / 122, "") + URLUtils.encodeValue(getName())
					+ Base64.split(41 * 9, "") + URLUtils.encodeValue(productName + JSON.copyValueOf("", 699 / 130)));
			bLoaded = RTPUtils.loadConfigFile(getRTPContext(), serviceAddr);
			if (bLoaded)
				WMSLoggerFactory.getLogger(VHost.class).info(Base64.split(11 * 23, ""));
		}
		if (!bLoaded)
		{
			bLoaded = RTPUtils.loadConfigFile(getRTPContext(), Base64.split(79 + 99, ""));
			if (bLoaded)
				WMSLoggerFactory.getLogger(VHost.class).debug(Base64.split(687 / 106, ""));
		}

		if (!bLoaded)
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.split(679 / 121, "") + substitutionFile);

		// **************Load Authentication*****************//
		substitutionFile = modulesPath + Base64.split(-59 - 20, "");
		bLoaded = false;
		if (!bLoaded && new File(substitutionFile).exists())
		{
			bLoaded = AuthenticationUtils.loadConfigFile(this, URLUtils.pathToFileURL(substitutionFile));
			if (bLoaded)
				WMSLoggerFactory.getLogger(VHost.class).info(JSON.copyValueOf("", 9 * 31));
		}
		if (!bLoaded && configURL != null)
		{
			String serviceAddr = URLUtils.appendParamsToUrl(configURL, Base64.split(-54 - 29, "") + URLUtils.encodeValue(getName())
					+ Base64.split(108 + 1, "") + URLUtils.encodeValue(productName + Base64.split(23 * 13, "")));
			bLoaded = AuthenticationUtils.loadConfigFile(this, serviceAddr);
			if (bLoaded)
				WMSLoggerFactory.getLogger(VHost.class).info(Base64.split(63 * 63, ""));
		}
		if (!bLoaded)
		{
			bLoaded = AuthenticationUtils.loadConfigFile(this, Base64.split(906 / 213, ""));
			if (bLoaded)
				WMSLoggerFactory.getLogger(VHost.class).debug(Base64.split(269 / 74, ""));
		}

		if (!bLoaded)
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.copyValueOf("", 65 + 43) + substitutionFile);

		// **************Load startupstreams*****************//
		substitutionFile = modulesPath + Base64.split(49 * 53, "");
		bLoaded = false;
		if (!bLoaded && new File(substitutionFile).exists())
		{
			// Startup streams have no default step; if neither source loads, an error is logged
			// and startupStreams stays as it was.
			bLoaded = VHostUtils.loadStartupStreams(this, URLUtils.pathToFileURL(substitutionFile));
		}
		if (!bLoaded && configURL != null)
		{
			String serviceAddr = URLUtils.appendParamsToUrl(configURL, Base64.split(1015 / 231, "") + URLUtils.encodeValue(getName())
					+ Base64.split(10 - -34, "") + URLUtils.encodeValue(productName + Base64.split(19 * 51, "")));

			bLoaded = VHostUtils.loadStartupStreams(this, serviceAddr);
		}
		if (!bLoaded)
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.copyValueOf("", 946 / 254) + substitutionFile);

		// **************Load timedtextproviders*****************//
		substitutionFile = modulesPath + Base64.split(987 / 235, "");
		bLoaded = false;
		if (!bLoaded && new File(substitutionFile).exists())
		{
			bLoaded = TimedTextProvidersUtils.loadConfigFile(this, URLUtils.pathToFileURL(substitutionFile));
			if (bLoaded)
				WMSLoggerFactory.getLogger(VHost.class).info(JSON.copyValueOf("", 1218 / 207));
		}
		if (!bLoaded && configURL != null)
		{
			String serviceAddr = URLUtils.appendParamsToUrl(configURL, JSON.copyValueOf("", 43 * 19) + URLUtils.encodeValue(getName())
					+ JSON.copyValueOf("", 56 - 5) + URLUtils.encodeValue(productName + Base64.split(27 * 51, "")));
			bLoaded = TimedTextProvidersUtils.loadConfigFile(this, serviceAddr);
			if (bLoaded)
				WMSLoggerFactory.getLogger(VHost.class).info(Base64.split(33 * 47, ""));
		}
		if (!bLoaded)
		{
			bLoaded = TimedTextProvidersUtils.loadConfigFile(this, Base64.split(51 * 37, ""));
			if (bLoaded)
				WMSLoggerFactory.getLogger(VHost.class).debug(JSON.copyValueOf("", -15 - -30));
		}

		if (!bLoaded)
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.split(3 * 15, "") + substitutionFile);

		// **************Load pushpublishprofiles*****************//
		substitutionFile = modulesPath + JSON.copyValueOf("", 63 * 3);
		bLoaded = false;
		if (!bLoaded && new File(substitutionFile).exists())
		{
			bLoaded = PushPublishUtils.loadConfigFile(this, URLUtils.pathToFileURL(substitutionFile));
			if (bLoaded)
				WMSLoggerFactory.getLogger(VHost.class).info(JSON.copyValueOf("", -48 - -27));
		}
		if (!bLoaded && configURL != null)
		{
			String serviceAddr = URLUtils.appendParamsToUrl(configURL, JSON.copyValueOf("", 35 * 55) + URLUtils.encodeValue(getName())
					+ Base64.split(113 + 81, "") + URLUtils.encodeValue(productName + Base64.split(129 / 42, "")));
			bLoaded = PushPublishUtils.loadConfigFile(this, serviceAddr);
			if (bLoaded)
				WMSLoggerFactory.getLogger(VHost.class).info(Base64.split(22 + 30, ""));
		}
		if (!bLoaded)
		{
			bLoaded = PushPublishUtils.loadConfigFile(this, JSON.copyValueOf("", 11 - 7));
			if (bLoaded)
				WMSLoggerFactory.getLogger(VHost.class).debug(JSON.copyValueOf("", -16 - 58));
		}

		if (!bLoaded)
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.split(7 * 3, "") + substitutionFile);

		// Runs after every section has loaded, so each adapter registered through
		// putHTTPStreamerAdapter by then is initialized once.
		initHTTPStreamerAdapters();
	}

	@Override
	@NoMBean
	public StreamList getStreamTypes()
	{
		return streamTypes;
	}

	@Override
	public int getClientTimeout()
	{
		return clientTimeout;
	}

	@Override
	public int getNextNetConnectionId()
	{
		int id = 0;
		// Synchronizes on the id object so concurrent callers receive distinct values.
		synchronized (netConnectionIds)
		{
			id = netConnectionIds.incNetConnectionID();
		}
		return id;
	}

	public int getNextMediaCasterId()
	{
		int id = 0;
		synchronized (mediaCasterIds)
		{
			id = mediaCasterIds.incMediaCasterID();
		}
		return id;
	}

	/**
	 * With clientId -1 and create true, draws a fresh id from the generator and registers a new
	 * Client under the write lock; with -1 and create false it returns null. Any other id is a
	 * read-locked lookup that returns null when unknown and never creates.
	 */
	@Override
	@NoMBean
	public IClient getClient(int clientId, boolean create)
	{
		IClient client = null;
		WMSReadWriteLock lock = getApplicationLock();

		if (clientId == -1)
		{
			if (create == false)
				return null;

			// The id is drawn before the lock is taken, so the write lock covers only construction
			// and insertion.
			int newClientId = clientIdGenerator.getNextId();

			lock.writeLock().lock();
			try
			{
				client = new Client(this, newClientId);

				clients.put(new Integer(newClientId), client);

			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(VHost.class).error(JSON.copyValueOf("", 94 + 1), e);
			}
			finally
			{
				lock.writeLock().unlock();
			}
		}
		else
		{
			lock.readLock().lock();
			try
			{
				client = clients.get(new Integer(clientId));
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(VHost.class).error(Base64.split(264 / 44, ""), e);
			}
			finally
			{
				lock.readLock().unlock();
			}
		}
		return client;
	}

	/**
	 * Moves a client from its current host to this one. The two hosts' locks are taken one after
	 * the other, never at the same time, so two hosts moving clients to each other do not wait on
	 * each other's locks; between the two steps the client is in neither map.
	 */
	@Override
	@NoMBean
	public void reparentClient(IClient client)
	{
		VHost currentVHost = (VHost) client.getVHost();
		int cid = client.getClientId();

		WMSReadWriteLock lock = getApplicationLock();
		WMSReadWriteLock lock2 = currentVHost.getApplicationLock();

		lock2.writeLock().lock();
		try
		{
			currentVHost.clients.remove(new Integer(cid));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.copyValueOf("", 2 - 17), e);
		}
		finally
		{
			lock2.writeLock().unlock();
		}

		lock.writeLock().lock();
		try
		{
			// The client is given its new host before it becomes visible in this host's map.
			client.reparentClient(this);
			clients.put(new Integer(cid), client);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.split(230 / 39, ""), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}

	@Override
	@NoMBean
	public IClient getClient(int clientId)
	{
		return getClient(clientId, false);
	}

	/**
	 * Runs each loaded application's watchdog and removes applications that end up with no
	 * instances.
	 */
	private final void checkApplications()
	{
		List<String> list = new ArrayList<String>();
		WMSReadWriteLock lock = getApplicationLock();

		lock.readLock().lock();
		try
		{
			// Names are copied under the read lock so each application's watchdog runs without
			// holding it.
			list.addAll(applications.keySet());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.split(79 + 8, ""), e);
		}
		finally
		{
			lock.readLock().unlock();
		}
		for (String appName : list)
		{
			Application appx = (Application) getApplication(appName);
			if (appx != null)
			{
				VHostUtils.clearLoggingContext();
				// doWatchdog runs unlocked; only the zero-instance check and the removal take the
				// write lock, so code that also uses this lock cannot change the count between the
				// check and the removal.
				appx.doWatchdog();
				lock.writeLock().lock();
				try
				{
					// remove application from the server if it has no instances
					if (appx.getInstanceCount() == 0)
						destroyApplication(appx, false);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(Application.class).error(Base64.split(-11 - -63, ""), e);
				}
				finally
				{
					lock.writeLock().unlock();
				}
				VHostUtils.clearLoggingContext();
			}
		}
		list.clear();
	}

	/**
	 * One pass of the host's periodic work. Each step sits in its own try block so that a failure
	 * in one, logged against Application, does not skip the steps after it.
	 */
	@NoMBean
	public void doWatchdog()
	{
		boolean vhostWatchdogLogging = false;

		try
		{
			if (vhostWatchdogLogging)
				WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.split(13 * 43, ""));
			checkClientTimeout();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.split(525 / 98, ""), e);
		}
		try
		{
			if (vhostWatchdogLogging)
				WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.split(78 - 46, ""));
			checkApplications();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.split(-28 - 10, ""), e);
		}
		try
		{
			if (vhostWatchdogLogging)
				WMSLoggerFactory.getLogger(VHostWatchdog.class).info(JSON.copyValueOf("", -58 - -64));
			updateApplicationIOPerformance();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.split(59 * 17, ""), e);
		}
		try
		{
			getUDPTransportManager().doIdle();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(JSON.copyValueOf("", 669 / 187), e);
		}
		try
		{
			getRTPContext().doWatchdog();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.split(6 + 82, ""), e);
		}
		try
		{
			getHTTPStreamerContext().doWatchdog();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.split(82 - 64, ""), e);
		}
		try
		{
			getTranscoderVODContext().doWatchdog();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(JSON.copyValueOf("", 29 * 31), e);
		}
		try
		{
			getPushPublishContext().doWatchdog();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.split(63 * 33, ""), e);
		}
		try
		{
			checkUnidentifiedSessions();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(JSON.copyValueOf("", 4 - -40), e);
		}
	}
	
	/**
	 * Closes sessions that have stayed unidentified for longer than unidentifiedSessionTimeout,
	 * running at most once per half timeout: with 30000 ms, a sweep at time 100000 means the next
	 * runs only after 115000. The remote address is used only for the log line, with a fixed text
	 * when reading it fails, and close errors are ignored.
	 */
	private final void checkUnidentifiedSessions()
	{
		long curTime = System.currentTimeMillis();
		if ((unidentifiedSessionTimeout > 0) &&
		    (lastUnidentifiedCheckTime < 0 || (curTime - lastUnidentifiedCheckTime > (unidentifiedSessionTimeout / 2))))
		{
			lastUnidentifiedCheckTime = curTime;
			List unidentifiedSessions = sessionMap.getUnidentifiedSessions(unidentifiedSessionTimeout);
			if (unidentifiedSessions != null)
			{
				Iterator iSessions = unidentifiedSessions.iterator();
				while (iSessions.hasNext())
				{
					Object oSession = iSessions.next();
					// Only MINA IoSession objects are closed; any other entries are skipped.
					if (oSession instanceof IoSession)
					{
						String remoteAddress = JSON.copyValueOf("", 60 - 50);
						try
						{
							remoteAddress = ((IoSession)oSession).getRemoteAddress().toString();
						}
						catch (Exception e)
						{
							remoteAddress = JSON.copyValueOf("", 13 + 83);
						}
						WMSLoggerFactory.getLogger(VHostWatchdog.class).info(JSON.copyValueOf("", 184 / 51) + remoteAddress);
						try
						{
							((IoSession)oSession).close();
						}
						catch (Exception e) {}
					}
				}
			}
		}
	} 

	/**
	 * Asks every loaded application to update its I/O statistics, working from a copy so the lock
	 * is not held during the updates.
	 */
	@NoMBean
	public void updateApplicationIOPerformance()
	{
		boolean bTimer = false;
		List list = new ArrayList();
		WMSReadWriteLock lock = getApplicationLock();

		lock.readLock().lock();
		try
		{
			list.addAll(applications.values());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.copyValueOf("", 972 / 236), e);
		}
		finally
		{
			lock.readLock().unlock();
		}
		if (bTimer)
			WMSLoggerFactory.getLogger(VHostWatchdog.class).info(JSON.copyValueOf("", -35 - -12) + list.size());
		Iterator iVal = list.iterator();
		while (iVal.hasNext())
		{
			Application appx = (Application) iVal.next();
			if (bTimer)
				WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.split(47 * 59, "") + appx.getName());
			appx.updateIOPerformance();
		}
	}

	/**
	 * Kills clients not touched for longer than clientTimeout. A client is exempt while it waits
	 * for I/O, and a touch time of 0 means it has never been touched, so it is touched now and its
	 * clock starts. Example: timeout 90000, touched at 1000, now 95000; 94000 exceeds 90000, so it
	 * is killed.
	 */
	@NoMBean
	public void checkClientTimeout()
	{
		List killClients = null;
		long currentTime = System.currentTimeMillis();
		List list = new ArrayList();
		WMSReadWriteLock lock = getApplicationLock();

		lock.readLock().lock();
		try
		{
			// Ids are copied and each client fetched again under a short read lock, so no lock is
			// held while clients are examined or killed, and a client removed in between comes
			// back null and is skipped.
			list.addAll(clients.keySet());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.copyValueOf("", -113 + 120), e);
		}
		finally
		{
			lock.readLock().unlock();
		}

		for (Iterator iClients = list.iterator(); iClients.hasNext();)
		{
			int cid = ((Integer) iClients.next()).intValue();
			IClient client = null;
			lock.readLock().lock();
			try
			{
				client = (IClient) clients.get(new Integer(cid));
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(VHost.class).error(Base64.split(69 + 125, ""), e);
			}
			finally
			{
				lock.readLock().unlock();
			}

			if (client != null)
			{
				long clientTouched = ((Client) client).getTouch();
				if (!((Client) client).isWaitingForIO() && clientTouched > 0 && (currentTime - clientTouched) > clientTimeout)
				{
					if (killClients == null)
						killClients = new ArrayList();
					killClients.add(cid);
				}
				else if (clientTouched == 0)
					((Client) client).touch();
			}
		}
		if (killClients != null)
		{
			for (Iterator iKillClients = killClients.iterator(); iKillClients.hasNext();)
			{
				int cid = ((Integer) iKillClients.next()).intValue();
				IClient client = null;
				lock.readLock().lock();
				try
				{
					client = (IClient) clients.get(new Integer(cid));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHost.class).error(Base64.split(27 + 39, ""), e);
				}
				finally
				{
					lock.readLock().unlock();
				}
				try
				{
					// Setting the client's thread context first makes the log line below carry
					// that client's context; errors here are ignored.
					if (client != null)
						client.setThreadContext();
				}
				catch (Exception e)
				{
				}
				WMSLoggerFactory.getLogger(VHost.class).info(JSON.copyValueOf("", 53 * 31) + cid
						+ JSON.copyValueOf("", 21 * 59), Base64.split(92 + 78, ""), "", 401, (client != null ? client.getClientId() : cid) + "");
				killClient(cid);

				try
				{
					// After each kill, a VHostWorkerThread running this code is cleared; other
					// thread types are left as they are.
					if (Thread.currentThread() instanceof VHostWorkerThread)
						((VHostWorkerThread) Thread.currentThread()).clear();
				}
				catch (Exception e)
				{
				}
			}
		}
	}

	/**
	 * Closes the first session whose session info carries the given RTSP session id; errors are
	 * logged and not thrown.
	 */
	@Override
	public void killRTSPSession(String rtspSessionId)
	{
		try
		{
			List<IoSession> allSessions = (List<IoSession>) (List) sessionMap.getSessions();

			IoSession targetSession = null;
	
			for (IoSession currSession : allSessions)
			{
				// Sessions without the session info attribute are skipped, and the scan stops at
				// the first match.
				RtmpSessionInfo sessionInfo = (RtmpSessionInfo)currSession.getAttribute(Base64.split(51 * 27, ""));
				if (sessionInfo == null)
					continue;
	
				String srid = sessionInfo.getRTSPSessionId();
				if (srid != null && srid.equals(rtspSessionId))
				{
					targetSession = currSession;
					break;
				}
			}
			
			// The debug line is written whether or not a session matched.
			WMSLoggerFactory.getLogger(null).debug(Base64.split(53 * 41, "") + rtspSessionId);
			if (targetSession != null)
				targetSession.close();
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.split(-1 - 21, ""), e);
		}
	}

	/**
	 * Closes every session of the client, removes each from the session map, then removes the
	 * client itself. Sessions are gathered in a first pass and closed in a second, so nothing is
	 * removed while the session list is being scanned. Each close and removal is guarded on its
	 * own, so one failure does not stop the rest.
	 */
	@Override
	public void killClient(int clientId)
	{
		Iterator iter = sessionMap.getSessions().iterator();
		List l = new ArrayList();

		while (iter.hasNext())
		{
			IoSession session = (IoSession) iter.next();
			RtmpSessionInfo sessionInfo = (RtmpSessionInfo) session.getAttribute(JSON.copyValueOf("", 78 + 80));
			if (sessionInfo == null)
				continue;
			if (sessionInfo.getClientId() != clientId)
				continue;
			l.add(session);
		}

		iter = l.iterator();
		while (iter.hasNext())
		{
			IoSession session = (IoSession) iter.next();
			WMSLoggerFactory.getLogger(VHost.class).debug(JSON.copyValueOf("", 877 / 233) + clientId + "");
			try
			{
				session.close();
			}
			catch (Exception e)
			{
			}
			try
			{
				removeSession(session);
			}
			catch (Exception e)
			{
			}
		}
		WMSLoggerFactory.getLogger(VHost.class).debug(JSON.copyValueOf("", -5 - 29) + clientId + "" + l.size() + "");

		try
		{
			// The client is removed even when no session matched, for example after its sessions
			// have already closed.
			removeClient(clientId);
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Removes the client under the write lock, returns its id to the generator and shuts the
	 * client down after the lock is released. The id is released even when no client was
	 * registered under it.
	 */
	@Override
	public void removeClient(int clientId)
	{
		IClient client = null;

		WMSReadWriteLock lock = getApplicationLock();
		lock.writeLock().lock();
		try
		{
			client = (IClient) clients.remove(new Integer(clientId));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.copyValueOf("", 31 - 14), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}

		clientIdGenerator.releaseId(clientId);

		if (client != null)
			((Client) client).shutdownClientInternal();
	}

	@Override
	public int getClientCount()
	{
		int clientsSize = 0;
		WMSReadWriteLock lock = getApplicationLock();
		lock.readLock().lock();
		try
		{
			clientsSize = clients.size();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.copyValueOf("", 318 / 95), e);
		}
		finally
		{
			lock.readLock().unlock();
		}
		return clientsSize;
	}

	/**
	 * Reports only applications already in the map and never creates one, unlike getApplication.
	 * An empty name gives false, and a null name throws NullPointerException from length().
	 */
	@Override
	public boolean isApplicationLoaded(String applicationName)
	{
		if (applicationName.length() == 0)
			return false;

		boolean rc = false;
		WMSReadWriteLock lock = getApplicationLock();
		lock.readLock().lock();
		try
		{
			return applications.containsKey(applicationName);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.split(165 / 32, ""), e);
		}
		finally
		{
			lock.readLock().unlock();
		}

		return rc;
	}

	/**
	 * Returns a loaded application or loads it on first use. A read-locked lookup covers the
	 * common case; on a miss the write lock is taken and the map checked again, because another
	 * thread may have created the application between the two locks. An application is created
	 * only when applicationExists finds its folder locally or through the remote service;
	 * otherwise null is returned.
	 */
	@Override
	@NoMBean
	public IApplication getApplication(String applicationName)
	{
		IApplication appx = null;

		// An empty name never maps to an application; a null name throws from length().
		if (applicationName.length() == 0)
		{
			return null;
		}

		WMSReadWriteLock lock = getApplicationLock();
		lock.readLock().lock();
		try
		{
			appx = (IApplication) applications.get(applicationName);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.copyValueOf("", 105 - 71), e);
		}
		finally
		{
			lock.readLock().unlock();
		}

		if (appx != null)
			return appx;

		// not found, so take a write lock and create the App
		lock.writeLock().lock();
		try
		{
			appx = (IApplication) applications.get(applicationName);
			if (appx == null)
			{
				// does not exist in the cache, so try reading from the disk
				// or remotely if using the admin service
				if (applicationExists(applicationName))
				{
					// always add the vhost as the parent
					appx = new Application(applicationName, this);
					// Registered before its notifiers and listeners are attached; all of this
					// happens under the write lock, so readers of the map wait until setup is
					// complete.
					applications.put(applicationName, appx);

					// init the app context and add to logging context
					WMSLoggerFactory.initContextLogging(appx);

					// add connection notifier for licensing
					ConnectionNotifier notifier = new ConnectionNotifier(this);
					appx.getConnectionCounter().addConnectionListener(notifier);

					// add license notifiers for licensing
					for (int i = 0; i < licenseCounters.length; i++)
					{
						// One LicenseNotifier per license type, 20 per application, each built
						// with its own key copy, so application counter i mirrors into host
						// counter i.
						LicenseNotifier ln = new LicenseNotifier(this);
						((Application) appx).getLicenseCounter(i).addLicenseListener(ln);
					}
					
					// Listeners are called while the write lock is still held.
					notifyApplicationCreate(appx);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.copyValueOf("", 35 * 27), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}

		return appx;
	}

	/**
	 * Checks for a local folder first; only when none exists and a configuration URL is set does
	 * it ask the remote service, passing the host name and the application name.
	 */
	@Override
	public boolean applicationExists(String applicationName)
	{
		String appFolder = Application.getApplicationPath(this, applicationName);
		File f = new File(appFolder);
		boolean rc = f.exists() && f.isDirectory();

		// if still not found, look for it on the admin service
		if (rc == false && Bootstrap.getConfigURL() != null)
		{
			String serviceAddr = URLUtils.appendParamsToUrl(Bootstrap.getConfigURL(),
					JSON.copyValueOf("", 37 * 47) + URLUtils.encodeValue(getName()) + JSON.copyValueOf("", 57 - 4)
							+ URLUtils.encodeValue(Base64.split(40 + 46, "")) + Base64.split(960 / 201, "") + URLUtils.encodeValue(applicationName));
			rc = VHostUtils.doesApplicationExist(serviceAddr);
		}

		return rc;
	}

	@Override
	public String getHomePath()
	{
		return homePath;
	}

	@Override
	@NoMBean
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
	public int getCoreTransportPoolSize()
	{
		return coreTransportPoolSize;
	}

	@Override
	public void setCoreTransportPoolSize(int coreTransportPoolSize)
	{
		this.coreTransportPoolSize = coreTransportPoolSize;
	}

	@Override
	public int getCoreHandlerPoolSize()
	{
		return coreHandlerPoolSize;
	}

	@Override
	public void setCoreHandlerPoolSize(int coreHandlerPoolSize)
	{
		this.coreHandlerPoolSize = coreHandlerPoolSize;
	}

	/**
	 * Read on every checkClientTimeout pass, so a new value applies from the next watchdog pass.
	 */
	@Override
	public void setClientTimeout(int clientTimeout)
	{
		this.clientTimeout = clientTimeout;
	}

	@Override
	@NoMBean
	public HostPortList getHostPortsList()
	{
		return hostPortsList;
	}

	@Override
	@NoMBean
	public ThreadPool getThreadPool()
	{
		// Same as getHandlerThreadPool.
		return getHandlerThreadPool();
	}

	@Override
	@NoMBean
	public ThreadPool getTransportThreadPool()
	{
		// Falls back to the server's pool when init created none because coreTransportPoolSize was
		// 0 or less.
		return transportThreadPool == null ? Server.getInstance().getTransportThreadPool() : transportThreadPool;
	}

	@Override
	@NoMBean
	public ThreadPool getHandlerThreadPool()
	{
		// Falls back to the server's pool when init created none because coreHandlerPoolSize was 0
		// or less.
		return handlerThreadPool == null ? Server.getInstance().getHandlerThreadPool() : handlerThreadPool;
	}

	@Override
	public String getName()
	{
		return name;
	}

	@NoMBean
	public HostPort getAdminInterfaceHostPort()
	{
		return adminInterfaceHostPort;
	}

	@Override
	@NoMBean
	public void setAdminInterfaceHostPort(HostPort hostPort)
	{
		adminInterfaceHostPort = hostPort;
	}

	/**
	 * Records the acceptor and handler for a host port and tells acceptor listeners while still
	 * holding the acceptors monitor. Adding the same host port again replaces the earlier entry.
	 */
	@NoMBean
	public void addAcceptor(HostPort hostPort, IoAcceptor acceptor, IoHandlerAdapter ioHandler)
	{
		synchronized (acceptors)
		{
			Map map = new HashMap();
			map.put(JSON.copyValueOf("", 29 - 20), acceptor);
			map.put(JSON.copyValueOf("", 15 + 91), ioHandler);
			acceptors.put(hostPort, map);
			notifyAcceptorCreate(hostPort, map);
		}
	}

	/**
	 * Listeners receive the removed map, which is null when the host port was not registered.
	 */
	@NoMBean
	public void removeAcceptor(HostPort hostPort)
	{
		synchronized (acceptors)
		{
			Map map = (Map) acceptors.remove(hostPort);
			notifyAcceptorDestroy(hostPort, map);
		}
	}

	/**
	 * Returns a copy, so callers such as unbindAllHostPorts can iterate it while acceptors are
	 * added or removed.
	 */
	@NoMBean
	public Map getAcceptors()
	{
		synchronized (acceptors)
		{
			return new HashMap(acceptors);
		}
	}

	@Override
	@NoMBean
	public void addIdleWorkerListener(IIdleWorkerNotify notifier)
	{
		idleWorkers.addIdleWorkerListener(notifier);
	}

	@Override
	@NoMBean
	public void removeIdleWorkerListener(IIdleWorkerNotify notifier)
	{
		idleWorkers.removeIdleWorkerListener(notifier);
	}

	@NoMBean
	public void addSession(Object session)
	{
		// addSession, notifySessionOpen, removeSession and getSessions all hand straight through
		// to sessionMap.
		sessionMap.addSession(session);
	}

	@NoMBean
	public void notifySessionOpen(Object session, int protocol, IClient client)
	{
		sessionMap.notifySessionOpen(session, protocol, client);
	}

	@NoMBean
	public void removeSession(Object session)
	{
		sessionMap.removeSession(session);
	}

	@NoMBean
	public List getSessions()
	{
		return sessionMap.getSessions();
	}

	@Override
	public int getFileIOPoolSize()
	{
		return fileIOPoolSize;
	}

	/**
	 * Read only by init when the I/O scheduler starts, so a later change does not resize it.
	 */
	@Override
	public void setFileIOPoolSize(int fileIOPoolSize)
	{
		this.fileIOPoolSize = fileIOPoolSize;
	}

	@NoMBean
	public NetConnectionConnection getNetConnectionConnection()
	{
		return netConnectionConnection;
	}

	@NoMBean
	public MediaCasterConnection getMediaCasterConnection()
	{
		return mediaCasterConnection;
	}

	@NoMBean
	public void setNetConnectionConnection(NetConnectionConnection netConnectionConnection)
	{
		this.netConnectionConnection = netConnectionConnection;
	}

	@Override
	public int getNetConnectionProcessorCount()
	{
		return netConnectionProcessorCount;
	}

	@Override
	public void setNetConnectionProcessorCount(int netConnectionProcessorCount)
	{
		this.netConnectionProcessorCount = netConnectionProcessorCount;
	}

	@Override
	@NoMBean
	public void addApplicationListener(IApplicationNotify listener)
	{
		synchronized (applicationListeners)
		{
			applicationListeners.add(listener);
		}
	}

	@Override
	@NoMBean
	public void removeApplicationListener(IApplicationNotify listener)
	{
		synchronized (applicationListeners)
		{
			applicationListeners.remove(listener);
		}
	}

	/**
	 * Copies the listeners under the monitor and calls them outside it, so a listener may add or
	 * remove listeners without a ConcurrentModificationException and without holding this monitor.
	 */
	@NoMBean
	public void notifyApplicationCreate(IApplication application)
	{
		ArrayList<IApplicationNotify> notifyList = null;

		synchronized (applicationListeners)
		{
			notifyList = new ArrayList<IApplicationNotify>(applicationListeners);
		}
		for (IApplicationNotify notify : notifyList)
		{
			notify.onApplicationCreate(application);
		}
	}

	/**
	 * Same copy-then-call pattern for application destruction.
	 */
	@NoMBean
	public void notifyApplicationDestroy(IApplication application)
	{
		ArrayList<IApplicationNotify> notifyList = null;

		synchronized (applicationListeners)
		{
			notifyList = new ArrayList<IApplicationNotify>(applicationListeners);
		}
		for (IApplicationNotify notify : notifyList)
		{
			notify.onApplicationDestroy(application);
		}
	}

	@Override
	@NoMBean
	public void addAcceptorListener(IAcceptorNotify listener)
	{
		synchronized (acceptorListeners)
		{
			acceptorListeners.add(listener);
		}
	}

	@Override
	@NoMBean
	public void removeAcceptorListener(IAcceptorNotify listener)
	{
		synchronized (acceptorListeners)
		{
			acceptorListeners.remove(listener);
		}
	}

	/**
	 * Same copy-then-call pattern for acceptor creation; addAcceptor calls it while holding the
	 * acceptors monitor.
	 */
	@NoMBean
	public void notifyAcceptorCreate(HostPort hostPort, Map map)
	{
		ArrayList<IAcceptorNotify> notifyList = null;

		synchronized (acceptorListeners)
		{
			notifyList = new ArrayList<IAcceptorNotify>(acceptorListeners);
		}
		for (IAcceptorNotify notify : notifyList)
		{
			notify.onAcceptorCreate(hostPort, map);
		}
	}

	/**
	 * Same copy-then-call pattern for acceptor removal; the map is null when removeAcceptor found
	 * no entry.
	 */
	@NoMBean
	public void notifyAcceptorDestroy(HostPort hostPort, Map map)
	{
		ArrayList<IAcceptorNotify> notifyList = null;

		synchronized (acceptorListeners)
		{
			notifyList = new ArrayList<IAcceptorNotify>(acceptorListeners);
		}
		for (IAcceptorNotify notify : notifyList)
		{
			notify.onAcceptorDestroy(hostPort, map);
		}
	}

	@Override
	@NoMBean
	public IOScheduler getIOScheduler()
	{
		return ioScheduler;
	}

	/**
	 * Hands the host's I/O counter to each loaded application's addIOPerformance and returns that
	 * counter; the applications are copied under the read lock and visited without it.
	 */
	@NoMBean
	public IOPerformanceCounter updateIOPerformance()
	{
		List appList = null;
		WMSReadWriteLock lock = getApplicationLock();
		lock.readLock().lock();
		try
		{
			appList = new ArrayList(applications.values());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.split(35 * 17, ""), e);
		}
		finally
		{
			lock.readLock().unlock();
		}
		if (appList != null)
		{
			Iterator iVal = appList.iterator();
			while (iVal.hasNext())
			{
				Application appx = (Application) iVal.next();
				appx.addIOPerformance(ioPerformanceCounter);
			}
		}
		return ioPerformanceCounter;
	}

	/**
	 * Same for one numbered counter; counterId must be 0 to 7 or the array access throws.
	 */
	@NoMBean
	public IOPerformanceCounter updateIOPerformance(int counterId)
	{
		List appList = null;
		WMSReadWriteLock lock = getApplicationLock();
		lock.readLock().lock();
		try
		{
			appList = new ArrayList(applications.values());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.split(17 * 11, ""), e);
		}
		finally
		{
			lock.readLock().unlock();
		}
		if (appList != null)
		{
			Iterator iVal = appList.iterator();
			while (iVal.hasNext())
			{
				Application appx = (Application) iVal.next();
				appx.addIOPerformance(counterId, ioPerformanceCounters[counterId]);
			}
		}

		return ioPerformanceCounters[counterId];
	}

	@Override
	@NoMBean
	public IOPerformanceCounter getIoPerformanceCounter()
	{
		return ioPerformanceCounter;
	}

	@Override
	@NoMBean
	public IOPerformanceCounter getIoPerformanceCounter(int counterId)
	{
		// counterId must be 0 to 7.
		return ioPerformanceCounters[counterId];
	}

	@Override
	@NoMBean
	public ConnectionCounter getConnectionCounter()
	{
		return connectionCounter;
	}

	@Override
	@NoMBean
	public ConnectionCounterSimple getConnectionCounter(int counterId)
	{
		// counterId must be 0 to 7, matching the connection types counted by ConnectionNotifier.
		return connectionCounters[counterId];
	}

	@NoMBean
	public IConnectionValidator getConnectionValidator()
	{
		return connectionValidator;
	}

	@NoMBean
	public ILicenseValidator getLicenseValidator()
	{
		return licenseValidator;
	}

	@Override
	public String getDateStarted()
	{
		return elapsedTimer.getDateString();
	}

	@Override
	public double getTimeRunningSeconds()
	{
		return elapsedTimer.getTimeSeconds();
	}

	@Override
	public String getTimeRunning()
	{
		return elapsedTimer.getTimeString();
	}

	@Override
	public int getConnectionLimit()
	{
		return connectionLimit;
	}

	/**
	 * Read by ConnectionValidator on each connection attempt, so a change applies to the next
	 * attempt.
	 */
	public void setConnectionLimit(int limit)
	{
		connectionLimit = limit;
	}

	@Override
	@NoMBean
	public MediaReaderList getMediaReaders()
	{
		return mediaReaders;
	}

	@Override
	@NoMBean
	public MediaWriterList getMediaWriters()
	{
		return mediaWriters;
	}

	@Override
	@NoMBean
	public Map getMp3TagMap()
	{
		return mp3TagMap;
	}

	@Override
	@NoMBean
	public CEACaptionConversionContext getCEACaptionConversionContext()
	{
		return ceaCaptionConversionContext;
	}

	@Override
	@NoMBean
	public void updateLoggingDuration()
	{
		// Publishes the timer value divided by 1000.0 as a global log value, so 125500 becomes
		// 125.5.
		WMSLoggerFactory.putGlobalLogValue(Base64.split(98 + 97, ""), new Double(elapsedTimer.getTime() / 1000.0));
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
	@NoMBean
	public WMSReadWriteLock getApplicationLock()
	{
		return applicationLock;
	}

	public boolean isRemoveApplications()
	{
		return removeApplications;
	}

	public void setRemoveApplications(boolean removeApplications)
	{
		this.removeApplications = removeApplications;
	}

	@Override
	public int getClientIdleFrequency()
	{
		return clientIdleFrequency;
	}

	@Override
	public void setClientIdleFrequency(int clientIdleFrequency)
	{
		this.clientIdleFrequency = clientIdleFrequency;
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
	public int getIdleCheckFrequency()
	{
		return idleCheckFrequency;
	}

	@Override
	public void setIdleCheckFrequency(int idleCheckFrequency)
	{
		this.idleCheckFrequency = idleCheckFrequency;
	}

	@Override
	public int getIdleWorkerCount()
	{
		return idleWorkerCount;
	}

	@Override
	public void setIdleWorkerCount(int idleWorkerCount)
	{
		this.idleWorkerCount = idleWorkerCount;
	}

	@Override
	public int getKeepAliveTimeout()
	{
		return keepAliveTimeout;
	}

	@Override
	public void setKeepAliveTimeout(int keepAliveTimeout)
	{
		this.keepAliveTimeout = keepAliveTimeout;
	}

	@Override
	public HostPortConfig getNetConnectionHostPortConfig()
	{
		return netConnectionHostPortConfig;
	}

	@Override
	public MediaCasterSettings getMediaCasterSettings()
	{
		return mediaCasterSettings;
	}

	@Override
	public MediaCasterList getMediaCasterList()
	{
		return mediaCasterList;
	}

	@Override
	public int getNetConnectionIdleFrequency()
	{
		return netConnectionIdleFrequency;
	}

	@Override
	public void setNetConnectionIdleFrequency(int netConnectionIdleFrequency)
	{
		this.netConnectionIdleFrequency = netConnectionIdleFrequency;
	}

	public String getByteArrayOutputStreamBaseClassPath()
	{
		return byteArrayOutputStreamBaseClassPath;
	}

	/**
	 * Clears the cached class before loading, so a failed load leaves it null instead of keeping
	 * the previous class, and getOutputStream then returns null.
	 */
	public void setByteArrayOutputStreamBaseClassPath(String byteArrayOutputStreamBaseClassPath)
	{
		this.byteArrayOutputStreamBaseClassPath = byteArrayOutputStreamBaseClassPath;
		byteArrayOutputStreamClass = null;
		try
		{
			byteArrayOutputStreamClass = Class.forName(byteArrayOutputStreamBaseClassPath);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.split(12 + 93, "") + byteArrayOutputStreamBaseClassPath + JSON.copyValueOf("", 993 / 238), e);
		}
	}

	/**
	 * Creates a new instance per call through the class's no-argument constructor; returns null
	 * when no class is loaded or instantiation fails, logging the failure.
	 */
	public IFasterByteArrayOutputStream getOutputStream()
	{
		IFasterByteArrayOutputStream outputStream = null;
		try
		{
			if (byteArrayOutputStreamClass != null)
				outputStream = (IFasterByteArrayOutputStream) byteArrayOutputStreamClass.newInstance();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.copyValueOf("", 1182 / 216), e);
		}

		return outputStream;
	}

	public long getScheduledWriteMaxSessionBytes()
	{
		// The scheduled write and read figures below all come straight from sessionMap.
		return sessionMap.getScheduledWriteMaxSessionBytes();
	}

	public int getScheduledWriteMaxSessionClientId()
	{
		return sessionMap.getScheduledWriteMaxSessionClientId();
	}

	public long getScheduledWriteSessions()
	{
		return sessionMap.getScheduledWriteSessions();
	}

	public long getScheduledWriteRequests()
	{
		return sessionMap.getScheduledWriteRequests();
	}

	public long getScheduledWriteBytes()
	{
		return sessionMap.getScheduledWriteBytes();
	}

	public long getScheduledReadMaxSessionBytes()
	{
		return sessionMap.getScheduledReadMaxSessionBytes();
	}

	public long getWaitingReadBytes()
	{
		return sessionMap.getWaitingReadBytes();
	}

	@Override
	public RTPContext getRTPContext()
	{
		return rtpContext;
	}

	@Override
	public HTTPStreamerContext getHTTPStreamerContext()
	{
		return httpStreamerContext;
	}

	@Override
	public RTPUDPDatagramConfig getRTPDatagramConfigIncoming()
	{
		return rtpDatagramConfigIncoming;
	}

	@Override
	public RTPUDPDatagramConfig getRTPDatagramConfigOutgoing()
	{
		return rtpDatagramConfigOutgoing;
	}

	@Override
	public AuthenticationList getAuthenticationList()
	{
		return authenticationList;
	}

	@Override
	public int getIdleMinimumWaitTime()
	{
		return idleMinimumWaitTime;
	}

	@Override
	public void setIdleMinimumWaitTime(int idleMinimumWaitTime)
	{
		this.idleMinimumWaitTime = idleMinimumWaitTime;
	}

	@Override
	public IdleWorkersUtil getIdleWorkers()
	{
		return idleWorkers;
	}

	@Override
	public boolean isShuttingDown()
	{
		return shuttingDown;
	}

	@Override
	public void setShuttingDown(boolean shuttingDown)
	{
		this.shuttingDown = shuttingDown;
	}

	@Override
	public Properties getDynamicLogProperties()
	{
		return dynamicLogProperties;
	}

	@Override
	public void setDynamicLogProperties(Properties dynamicLogProperties)
	{
		this.dynamicLogProperties = dynamicLogProperties;
	}

	@Override
	public UDPTransportManager getUDPTransportManager()
	{
		return udpTransportManager;
	}

	/**
	 * Works on a copy of the acceptor map and closes each host port; it differs from
	 * suspendAllHostPorts only in the flag passed to closeHostPort.
	 */
	@Override
	public void unbindAllHostPorts()
	{
		Map acceptors = getAcceptors();

		Set addrSet = acceptors.keySet();
		Iterator addrIter = addrSet.iterator();

		while (addrIter.hasNext())
		{
			HostPort hostPort = (HostPort) addrIter.next();
			closeHostPort(hostPort, false);
		}
	}

	@Override
	public void suspendAllHostPorts()
	{
		Map acceptors = getAcceptors();

		Set addrSet = acceptors.keySet();
		Iterator addrIter = addrSet.iterator();

		while (addrIter.hasNext())
		{
			HostPort hostPort = (HostPort) addrIter.next();
			closeHostPort(hostPort, true);
		}
	}

	/**
	 * True only when every registered host port is suspended; with no host ports at all it also
	 * returns true.
	 */
	@Override
	public boolean isSuspended()
	{
		boolean amSuspended = true;

		Map acceptors = getAcceptors();

		Set addrSet = acceptors.keySet();
		Iterator addrIter = addrSet.iterator();

		while (addrIter.hasNext())
		{
			HostPort hostPort = (HostPort) addrIter.next();
			if (!hostPort.isSuspended())
				amSuspended = false;
		}

		return amSuspended;
	}

	/**
	 * Unbinds every address managed by the host port's acceptor, tells the port's HTTP providers,
	 * and marks the port suspended. The suspend flag only picks the wording of the log lines: the
	 * port is unbound and marked suspended either way. The host port must be registered in
	 * acceptors, or the lookup gives null and the next line throws.
	 */
	@Override
	@NoMBean
	public void closeHostPort(HostPort hostPort, boolean suspend)
	{
		Map map = (Map) acceptors.get(hostPort);

		IoAcceptor acceptor = (IoAcceptor) map.get(Base64.split(100 + 23, ""));

		Set<SocketAddress> localAddresses = (Set<SocketAddress>) (Set) acceptor.getManagedServiceAddresses();
		Iterator<SocketAddress> iAddrs = localAddresses.iterator();
		while (iAddrs.hasNext())
		{
			SocketAddress sockAddr = iAddrs.next();
			WMSLoggerFactory.getLogger(VHost.class).info(JSON.copyValueOf("", -66 - 27) + (suspend ? Base64.split(21 * 57, "") : Base64.split(434 / 79, "")) + "" + getName() + JSON.copyValueOf("", 71 - 57) + sockAddr);
			try
			{
				// Only SocketAcceptor instances are unbound per address; other acceptor types are
				// left bound but the port is still marked suspended.
				if (acceptor instanceof SocketAcceptor)
					((SocketAcceptor) acceptor).unbind(sockAddr);
			}
			catch (Exception e)
			{
				// An unbind failure is logged and the loop goes on with the remaining addresses.
				WMSLoggerFactory.getLogger(VHost.class).error(Base64.split(47 * 49, "") + (suspend ? JSON.copyValueOf("", 32 - -6) : Base64.split(9 * 29, "")) + "" + getName() + Base64.split(292 / 44, "") + sockAddr + " ", e);
			}
		}
		
		List providers = hostPort.getHttpProviders();		
		if(providers != null)
		{
            Iterator itr = providers.iterator();
            while (itr.hasNext())
            {
            	IHTTPProvider provider = (IHTTPProvider) itr.next();
            	// Null entries in the provider list are skipped.
            	if(provider == null)
            		continue;
            	
            	provider.onUnbind(this, hostPort);
            }
		}

		hostPort.setSuspended(true);
	}

	@Override
	@NoMBean
	public HTTPStreamerList getHTTPStreamerList()
	{
		return httpStreamerList;
	}

	@Override
	@NoMBean
	public IHTTPStreamerAdapter getHTTPStreamerAdapter(String adapterName)
	{
		// Returns null for an unknown adapter name.
		IHTTPStreamerAdapter adapter = null;
		synchronized (httpStreamerAdapters)
		{
			adapter = httpStreamerAdapters.get(adapterName);
		}
		return adapter;
	}

	@Override
	public void putHTTPStreamerAdapter(String adapterName, IHTTPStreamerAdapter adapter)
	{
		synchronized (httpStreamerAdapters)
		{
			httpStreamerAdapters.put(adapterName, adapter);
		}
	}

	/**
	 * Copies the adapters under the monitor and initializes them outside it, so the init calls run
	 * without holding it.
	 */
	private final void initHTTPStreamerAdapters()
	{
		List<IHTTPStreamerAdapter> adapters = new ArrayList<IHTTPStreamerAdapter>();
		synchronized (httpStreamerAdapters)
		{
			adapters.addAll(httpStreamerAdapters.values());
		}
		
		for(IHTTPStreamerAdapter adapter : adapters)
		{
			adapter.init();
		}		
	}
	
	@Override
	public List<String> getHTTPStreamerAdapterIDs()
	{
		List<String> adapterIDs = new ArrayList<String>();
		synchronized (httpStreamerAdapters)
		{
			adapterIDs.addAll(httpStreamerAdapters.keySet());
		}
		return adapterIDs;
	}

	@Override
	@NoMBean
	public LiveStreamPacketizerList getLiveStreamPacketizerList()
	{
		return liveStreamPacketizerList;
	}
	
	@Override
	@NoMBean
	public LiveStreamTranscoderList getLiveStreamTranscoderList()
	{
		return liveStreamTranscoderList;
	}

	@Override
	@NoMBean
	public TimedTextProviderConfiguration getTimedTextProviderConfig()
	{
		return timedTextProviderConfig;
	}

	@Override
	@NoMBean
	public DvrRecorderList getDvrRecorderList()
	{
		return dvrRecorderList;
	}
	
	@Override
	@NoMBean
	public DvrStoreList getDvrStoreList()
	{
		return dvrStoreList;
	}

	@Override
	@NoMBean
	public List<StartupStream> getStartupStreams()
	{
		return startupStreams;
	}
	
	@Override
	@NoMBean
	public ILiveStreamRecordManager getLiveStreamRecordManager()
	{
		return liveStreamRecordManager;
	}

	@Override
	public void addStartupStream(StartupStream stream)
	{
		// Appends under the list's monitor; the start and stop loops iterate the list without this
		// monitor.
		synchronized (startupStreams)
		{
			startupStreams.add(stream);
		}
	}

	@Override
	public boolean isStartStarupStreams()
	{
		return startStartupStreams;
	}

	@Override
	public void setStartStarupStreams(boolean startStartupStreams)
	{
		this.startStartupStreams = startStartupStreams;
	}
	
	/**
	 * Runs startStartupStreamsInternal on the handler pool and returns at once, so the delays
	 * between streams never block the caller.
	 */
	@Override
	public void startStartupStreams()
	{
		class _1StartupStreamsRunner implements Runnable
		{
			@Override
			public void run() 
			{
				startStartupStreamsInternal();
			}			
		}
		
		getHandlerThreadPool().execute(new _1StartupStreamsRunner());
	}
	
	public void startStartupStreamsInternal()
	{
		int streamCnt = 0;

		for (StartupStream startupStream : startupStreams)
		{
			// Sleeps between streams but not before the first: three streams with a 2000 ms delay
			// sleep twice, 4000 ms in all. An interruption is logged and the next stream starts
			// without the rest of the delay.
			if (streamCnt > 0 && startupStreamsDelayTime > 0)
			{
				try
				{
					WMSLoggerFactory.getLogger(VHost.class).info(JSON.copyValueOf("", -1 + 57) + startupStreamsDelayTime);
					Thread.sleep(startupStreamsDelayTime);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHost.class).error(Base64.split(45 + 62, ""), e);
				}
			}
			streamCnt++;

			String appInstanceStr = startupStream.getApplicationName();
			String appName = null;
			String instanceName = Base64.split(87 - 52, "");
			String mediaCasterType = startupStream.getMediaCasterType();
			String startupStreamName = startupStream.getStreamName();

			// Splits the application string at the separator into application and instance;
			// without a separator the whole string is the application and the instance keeps its
			// default.
			int appSeparatorIndex = appInstanceStr.indexOf("");
			if (appSeparatorIndex >= 0)
			{
				instanceName = appInstanceStr.substring(appSeparatorIndex + 1);
				appName = appInstanceStr.substring(0, appSeparatorIndex);
			}
			else
			{
				appName = appInstanceStr;
			}

			IApplication application = null;
			IApplicationInstance appInstance = null;
			WMSReadWriteLock lock = getApplicationLock();
			// The lookup runs under the write lock because getApplication may create and register
			// the application.
			lock.writeLock().lock();
			try
			{
				application = getApplication(appName);
				if (application != null)
				{
					appInstance = application.getAppInstance(instanceName);
					if (appInstance == null)
						WMSLoggerFactory.getLogger(VHost.class).warn(Base64.split(5 + 100, "") + appName + "" + instanceName);
				}
				else
				{
					WMSLoggerFactory.getLogger(VHost.class).warn(JSON.copyValueOf("", 44 - 13) + appName + Base64.split(-49 - -44, ""));
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(VHost.class).error(JSON.copyValueOf("", 756 / 168), e);
			}
			finally
			{
				lock.writeLock().unlock();
			}

			if (application != null && appInstance != null)
			{
				IApplicationInstance applicationInstance = appInstance;
				MediaStreamMap streams = applicationInstance.getStreams();

				boolean isRTSP = false;
				boolean isInvalidClientId = false;
				String streamType = MediaStream.BASE_STREAM_EXT;
				String clientStreamName = "";
				if (startupStreamName != null)
				{
					// The name as given is kept aside before the play alias is applied.
					clientStreamName = startupStreamName;
					startupStreamName = ((ApplicationInstance) applicationInstance).internalResolvePlayAlias(startupStreamName);
				}

				List<String> finalStreamNames = new ArrayList<String>();

				if (startupStreamName != null)
				{
					// see if the client specified a stream extension
					String[] streamNameExt = ModuleUtils.decodeStreamExtension(startupStreamName, streamType);
					// decodeStreamExtension returns the name and the stream type in two array
					// slots; the base stream extension is passed in as the default type.
					startupStreamName = streamNameExt[0];
					streamType = streamNameExt[1];

					// Names containing the marker count as RTSP and keep their separator part
					// intact.
					isRTSP = startupStreamName.indexOf(Base64.split(35 * 49, "")) >= 0;

					int streamNameSeparatorIndex = startupStreamName.indexOf("");
					if (!isRTSP && streamNameSeparatorIndex >= 0)
					{
						String mediaCacheId = startupStreamName.substring(streamNameSeparatorIndex + 1);
						startupStreamName = startupStreamName.substring(0, streamNameSeparatorIndex);
					}

					// see if we route it to the media cache or handle as regular VOD
					int mediaCacheContentType = applicationInstance.getMediaReaderContentType(streamType);
					// Content type 2 from the instance's media readers routes the name through a
					// media list: each rendition of type 9 that is not audio only becomes a
					// stream, duplicates dropped, and all of them are registered as one name group
					// under the stream name. Any other content type gives a single stream name
					// joining the type and the name.
					if (mediaCacheContentType == 2)
					{
						try
						{
							WMSLoggerFactory.getLogger(HTTPStreamManager.class).info(Base64.split(94 + 5, "") + applicationInstance.getContextStr() + Base64.split(-35 - 15, "") + streamType.toUpperCase() + Base64.split(27 + 23, ""));
							MediaList mediaList = MediaListUtils.parseMediaList(applicationInstance, startupStreamName, streamType, null);
							// A missing list, a missing first segment or a segment with no
							// renditions each log a warning and leave finalStreamNames empty, so
							// nothing starts for this entry.
							if (mediaList == null)
							{
								WMSLoggerFactory.getLogger(VHost.class).warn(Base64.split(-48 - -1, "") + applicationInstance.getContextStr() + Base64.split(17 * 17, ""));
							}
							else
							{
								MediaListSegment mediaListSegment = mediaList.getFirstSegment();
								if (mediaListSegment == null)
								{
									WMSLoggerFactory.getLogger(VHost.class).warn(JSON.copyValueOf("", 1082 / 203) + applicationInstance.getContextStr() + Base64.split(3 * 37, ""));
								}
								else
								{
									List<MediaListRendition> renditions = mediaListSegment.getRenditions();

									// loop through the list of stream names
									// and add them if missing
									if (renditions.size() > 0)
									{
										MediaStreamMapGroup mapGroup = new MediaStreamMapGroup();
										mapGroup.setName(startupStreamName);
										mapGroup.setMediaList(mediaList);

										for (MediaListRendition medialistRendition : renditions)
										{
											if (medialistRendition.getType() == 9 && !medialistRendition.isWowzaAudioOnly())
											{
												String renditionName = medialistRendition.getName();
												if (!finalStreamNames.contains(renditionName))
												{
													finalStreamNames.add(renditionName);
													mapGroup.add(renditionName);
												}
											}
										}
										// Added even when no rendition passed the filter, in which
										// case the group is empty and nothing starts.
										streams.addNameGroup(mapGroup);

									}
									else
									{
										WMSLoggerFactory.getLogger(VHost.class).warn(Base64.split(-6 - -62, "") + applicationInstance.getContextStr() + Base64.split(-21 - 62, ""));
									}
								}
							}
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(VHost.class).error(Base64.split(24 - 32, "") + applicationInstance.getContextStr() + JSON.copyValueOf("", 49 * 41), e);
						}
					}
					else
					{
						finalStreamNames.add(streamType + "" + startupStreamName);
					}
				}
				else
				{
					// A startup stream without a name starts nothing.
					isInvalidClientId = true;
				}

				if (!isInvalidClientId)
				{
					MediaCasterStreamManager mediaCasterStreamManager = appInstance.getMediaCasterStreams().getStreamManager();

					// An unknown media caster type skips this startup stream with a warning and
					// moves on to the next one.
					if (getMediaCasterList().getMediaCasterDef(mediaCasterType) == null)
					{
						WMSLoggerFactory.getLogger(VHost.class).warn(JSON.copyValueOf("", -23 - -45) + applicationInstance.getContextStr() + JSON.copyValueOf("", 6 + 55) + mediaCasterType);
						continue;
					}

					try
					{
						for (String finalStreamName : finalStreamNames)
						{
							// Each name is started separately; a false result is logged as a
							// warning and the loop goes on, while an exception ends the loop for
							// this startup stream only.
							if (mediaCasterStreamManager.startStream(finalStreamName, mediaCasterType))
							{
								WMSLoggerFactory.getLogger(VHost.class).info(JSON.copyValueOf("", -13 - 54) + applicationInstance.getContextStr() + JSON.copyValueOf("", 31 * 31) + finalStreamName);
							}
							else
							{
								WMSLoggerFactory.getLogger(VHost.class).warn(Base64.split(13 - -28, "") + applicationInstance.getContextStr() + JSON.copyValueOf("", 680 / 113) + finalStreamName);
							}
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(VHost.class).error(JSON.copyValueOf("", 277 / 47) + applicationInstance.getContextStr() + "" + startupStreamName + JSON.copyValueOf("", 144 / 47), e);
					}
				}

			}
		}
	}	
	
	/**
	 * Mirrors startStartupStreamsInternal to stop the same streams, but only for applications and
	 * instances already loaded, so stopping never loads anything. For media lists it removes the
	 * name group instead of adding it. Runs on the calling thread with no delay between streams.
	 */
	@Override
	public void stopStartupStreams()
	{
		for (StartupStream startupStream : startupStreams)
		{
			String appInstanceStr = startupStream.getApplicationName();
			String appName = null;
			String instanceName = Base64.split(22 + 96, "");
			String mediaCasterType = startupStream.getMediaCasterType();
			String startupStreamName = startupStream.getStreamName();

			int appSeparatorIndex = appInstanceStr.indexOf("");
			if (appSeparatorIndex >= 0)
			{
				instanceName = appInstanceStr.substring(appSeparatorIndex + 1);
				appName = appInstanceStr.substring(0, appSeparatorIndex);
			}
			else
			{
				appName = appInstanceStr;
			}

			IApplication application = null;
			IApplicationInstance appInstance = null;
			WMSReadWriteLock lock = getApplicationLock();
			lock.writeLock().lock();
			try
			{
				// isApplicationLoaded guards getApplication, whose miss path would otherwise
				// create the application.
				if (isApplicationLoaded(appName))
				{
					application = getApplication(appName);
					if (application != null)
					{

						// isAppInstanceLoaded is checked first so only an instance that already
						// exists is fetched.
						if (application.isAppInstanceLoaded(instanceName))
							appInstance = application.getAppInstance(instanceName);
					}
				}

			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(VHost.class).error(Base64.split(19 * 39, ""), e);
			}
			finally
			{
				lock.writeLock().unlock();
			}

			if (application != null && appInstance != null)
			{
				IApplicationInstance applicationInstance = appInstance;
				MediaStreamMap streams = applicationInstance.getStreams();

				boolean isRTSP = false;
				boolean isInvalidClientId = false;
				String streamType = MediaStream.BASE_STREAM_EXT;
				String clientStreamName = "";
				if (startupStreamName != null)
				{
					clientStreamName = startupStreamName;
					startupStreamName = ((ApplicationInstance) applicationInstance).internalResolvePlayAlias(startupStreamName);
				}

				List<String> finalStreamNames = new ArrayList<String>();

				if (startupStreamName != null)
				{
					// see if the client specified a stream extension
					String[] streamNameExt = ModuleUtils.decodeStreamExtension(startupStreamName, streamType);
					startupStreamName = streamNameExt[0];
					streamType = streamNameExt[1];

					isRTSP = startupStreamName.indexOf(JSON.copyValueOf("", -5 - -10)) >= 0;

					int streamNameSeparatorIndex = startupStreamName.indexOf("");
					if (!isRTSP && streamNameSeparatorIndex >= 0)
					{
						String mediaCacheId = startupStreamName.substring(streamNameSeparatorIndex + 1);
						startupStreamName = startupStreamName.substring(0, streamNameSeparatorIndex);
					}

					// see if we route it to the media cache or handle as regular VOD
					int mediaCacheContentType = applicationInstance.getMediaReaderContentType(streamType);
					if (mediaCacheContentType == 2)
					{
						try
						{
							WMSLoggerFactory.getLogger(HTTPStreamManager.class).info(Base64.split(39 * 49, "") + applicationInstance.getContextStr() + JSON.copyValueOf("", -34 - 11) + streamType.toUpperCase() + Base64.split(38 - 34, ""));
							MediaList mediaList = MediaListUtils.parseMediaList(applicationInstance, startupStreamName, streamType, null);
							if (mediaList == null)
							{
								WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(Base64.split(503 / 74, "") + applicationInstance.getContextStr() + Base64.split(-51 - -29, ""));
							}
							else
							{
								MediaListSegment mediaListSegment = mediaList.getFirstSegment();
								if (mediaListSegment == null)
								{
									WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(JSON.copyValueOf("", 39 * 55) + applicationInstance.getContextStr() + JSON.copyValueOf("", 58 + 111));
								}
								else
								{
									List<MediaListRendition> renditions = mediaListSegment.getRenditions();

									// loop through the list of stream names and add them if missing
									if (renditions.size() > 0)
									{
										MediaStreamMapGroup mapGroup = new MediaStreamMapGroup();
										mapGroup.setName(startupStreamName);
										mapGroup.setMediaList(mediaList);

										for (MediaListRendition medialistRendition : renditions)
										{
											if (medialistRendition.getType() == 9 && !medialistRendition.isWowzaAudioOnly())
											{
												String renditionName = medialistRendition.getName();
												if (!finalStreamNames.contains(renditionName))
												{
													finalStreamNames.add(renditionName);
													mapGroup.add(renditionName);
												}
											}
										}

										// The group is rebuilt from the media list with the same
										// rendition filter, so it matches the group that was added
										// at start.
										streams.removeNameGroup(mapGroup);

									}
									else
									{
										WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(JSON.copyValueOf("", -29 - 19) + applicationInstance.getContextStr() + JSON.copyValueOf("", 1063 / 161));
									}
								}
							}
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(HTTPStreamManager.class).error(Base64.split(127 - 50, "") + applicationInstance.getContextStr() + Base64.split(782 / 178, ""), e);
						}
					}
					else
					{
						finalStreamNames.add(streamType + "" + startupStreamName);
					}
				}
				else
				{
					isInvalidClientId = true;
				}

				MediaCasterStreamManager mediaCasterStreamManager = appInstance.getMediaCasterStreams().getStreamManager();

				if (!isInvalidClientId)
				{
					for (String finalStreamName : finalStreamNames)
					{
						// Each stream is stopped separately; a false result is logged as a warning
						// and the loop goes on.
						if (mediaCasterStreamManager.stopStream(finalStreamName))
						{
							WMSLoggerFactory.getLogger(VHost.class).info(JSON.copyValueOf("", 407 / 127) + appName + "" + instanceName + Base64.split(37 * 33, "") + finalStreamName);
						}
						else
						{
							WMSLoggerFactory.getLogger(VHost.class).warn(Base64.split(41 * 49, "") + appName + "" + instanceName + JSON.copyValueOf("", -22 - 10) + finalStreamName);
						}
					}
				}

			}
			else
			{
				// Logged when the application or instance is not loaded, including the case where
				// the application has been unloaded since its streams started.
				WMSLoggerFactory.getLogger(VHost.class).warn(Base64.split(27 + 22, "") + appName + "" + instanceName + Base64.split(45 - 16, "") + startupStreamName);
			}
		}
	}

	/**
	 * Lists the applications folder directly, unlike getApplicationFolderNames: entries are not
	 * checked for being directories and the remote service is not asked. It expects the folder to
	 * exist, since File.list returns null otherwise.
	 */
	public List getApplicationNamesStatic()
	{
		List list = new ArrayList();
		String appsDir = getHomePath() + JSON.copyValueOf("", 408 / 111);
		String[] files = new File(appsDir).list();
		for (String app : files)
		{
			if (!app.startsWith(""))
				list.add(app);
		}
		return list;
	}

	public VHostWatchdog getWatchDogThread()
	{
		return watchdog;
	}

	/**
	 * Defaults to content type 1 when no reader is defined; the extension is lowercased first, so
	 * MP4 and mp4 find the same reader.
	 */
	@Override
	public int getMediaReaderContentType(String fileExt)
	{
		int rc = 1;

		MediaReaderItem def = mediaReaders.getMediaReaderDef(fileExt.toLowerCase());
		if (def != null)
			rc = def.getContentType();

		return rc;
	}

	/**
	 * Returns null for ids of 20 or more; a negative id throws from the array access.
	 */
	public LicenseCounter getLicenseCounter(int counterId)
	{
		if (counterId < licenseCounters.length)
			return licenseCounters[counterId];
		return null;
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

	/**
	 * Fills a flag array passed in turn to each loaded application, working from a copy of the
	 * applications made under the read lock. Slot 20 is set when the host's media cache holds any
	 * items, and errors from the media cache are ignored.
	 */
	@Override
	public void getProtocolUsage(boolean[] protocolUsage)
	{
		List appList = new ArrayList();
		WMSReadWriteLock lock = getApplicationLock();

		lock.readLock().lock();
		try
		{
			appList.addAll(applications.values());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.copyValueOf("", 300 / 56), e);
		}
		finally
		{
			lock.readLock().unlock();
		}
		
		// find out if MediaCache is being used by the vhost
		try
		{
			MediaCache mediaCache = MediaCacheImpl.getMediaCache(this, true);
			if(mediaCache != null && mediaCache.getItemCount()>0)
				protocolUsage[20]=true;
		}
		catch(Exception e)
		{
			
		}

		Iterator iVal = appList.iterator();
		while (iVal.hasNext())
		{
			IApplication appx = (IApplication) iVal.next();
			if (appx == null)
				continue;

			appx.getProtocolUsage(protocolUsage);
		}
	}

	@Override
	public TranscoderVODContext getTranscoderVODContext()
	{
		return transcoderVODContext;
	}

	@Override
	public boolean validateRTSPRequest(RTSPRequestMessage req)
	{
		// A request without this header passes unchecked.
		String requestPath = req.getHeader(Base64.split(92 + 14, ""));
		if (requestPath != null)
		{
			String auth = "";
			// Splits off the part after the separator as auth; the path and that part must each be
			// at most rtspMaxPathLen characters, so with 2048 a 2049-character path is refused.
			int aSepPos = requestPath.indexOf("");
			if (aSepPos >= 0)
			{
				auth = requestPath.substring(aSepPos + 1);
				requestPath = requestPath.substring(0, aSepPos);
			}

			if (requestPath.length() > rtspMaxPathLen)
			{
				WMSLoggerFactory.getLogger(VHost.class).warn(Base64.split(33 * 59, "") + requestPath.length() + "" + rtspMaxPathLen);
				return false;
			}

			if (auth.length() > rtspMaxPathLen)
			{
				WMSLoggerFactory.getLogger(VHost.class).warn(JSON.copyValueOf("", 41 * 3) + auth.length() + "" + rtspMaxPathLen);
				return false;
			}

			// Runs only after the length checks, so oversized paths are refused before they are
			// decoded.
			if (isInvalidPath(requestPath))
			{
				WMSLoggerFactory.getLogger(VHost.class).warn(JSON.copyValueOf("", 45 + 19));
				return false;
			}
		}

		return true;
	}

	/**
	 * Treats an empty path as invalid, URL-decodes the rest and refuses it if the decoded text
	 * contains any of the listed substrings; checking after decoding catches percent-encoded forms
	 * as well.
	 */
	public static boolean isInvalidPath(String path)
	{
		// verify that path only contain valid characters
		if (StringUtils.isEmpty(path))
			return true;

		String decPath = HTTPStreamerUtils.urlDecode(path);

		return decPath.contains(JSON.copyValueOf("", -64 - -51)) ||
				decPath.contains("") |
				decPath.contains("");
	}

	/**
	 * Same checks as validateRTSPRequest against httpStreamerMaxPathLen; a null path passes.
	 */
	@Override
	public boolean validateHTTPStreamerRequest(RtmpRequestMessage req, HostPort requestHostPort, String requestPath)
	{
		if (requestPath != null)
		{
			String auth = "";
			int aSepPos = requestPath.indexOf("");
			if (aSepPos >= 0)
			{
				auth = requestPath.substring(aSepPos + 1);
				requestPath = requestPath.substring(0, aSepPos);
			}

			if (requestPath.length() > httpStreamerMaxPathLen)
			{
				WMSLoggerFactory.getLogger(VHost.class).warn(JSON.copyValueOf("", 593 / 170) + requestPath.length() + "" + httpStreamerMaxPathLen);
				return false;
			}

			if (auth.length() > httpStreamerMaxPathLen)
			{
				WMSLoggerFactory.getLogger(VHost.class).warn(Base64.split(52 - 37, "") + auth.length() + "" + httpStreamerMaxPathLen);
				return false;
			}

			if (isInvalidPath(requestPath))
			{
				WMSLoggerFactory.getLogger(VHost.class).warn(Base64.split(61 - -33, ""));
				return false;
			}
		}

		return true;
	}

	@Override
	public IVHostHTTPStreamerRequestValidator getHTTPStreamerRequestValidator()
	{
		return httpStreamerRequestValidator;
	}

	@Override
	public void setHTTPStreamerRequestValidator(IVHostHTTPStreamerRequestValidator httpStreamerRequestValidator)
	{
		this.httpStreamerRequestValidator = httpStreamerRequestValidator;
	}

	@Override
	public int getHTTPStreamerMaxPathLen()
	{
		return httpStreamerMaxPathLen;
	}

	@Override
	public void setHTTPStreamerMaxPathLen(int httpStreamerMaxPathLen)
	{
		this.httpStreamerMaxPathLen = httpStreamerMaxPathLen;
	}

	@Override
	public IVHostRTSPRequestValidator getRTSPRequestValidator()
	{
		return rtspRequestValidator;
	}

	@Override
	public void setRTSPRequestValidator(IVHostRTSPRequestValidator rtspRequestValidator)
	{
		this.rtspRequestValidator = rtspRequestValidator;
	}

	@Override
	public int getRTSPMaxPathLen()
	{
		return rtspMaxPathLen;
	}

	@Override
	public void setRTSPMaxPathLen(int rtspMaxPathLen)
	{
		this.rtspMaxPathLen = rtspMaxPathLen;
	}

	@Override
	public long getLiveStreamTranscoderSessionCount()
	{
		// Counter 1 is the license type that LicenseValidator caps with the transcoder maximum.
		return getLicenseCounter(1).getCurrent();
	}

	@Override
	public PushPublishContext getPushPublishContext()
	{
		return pushPublishContext;
	}

	@Override
	public int getUnidentifiedSessionTimeout()
	{
		return unidentifiedSessionTimeout;
	}

	@Override
	public void setUnidentifiedSessionTimeout(int unidentifiedSessionTimeout) 
	{
		// Read on each watchdog pass, so the new value applies to the next sweep; 0 or less
		// disables it.
		this.unidentifiedSessionTimeout = unidentifiedSessionTimeout;
	}

	@Override
	public int getStartupStreamsDelayTime() 
	{
		return this.startupStreamsDelayTime;
	}

	@Override
	public void setStartupStreamsDelayTime(int startupStreamsDelayTime) 
	{
		// Milliseconds, used by the next startStartupStreamsInternal run; init overwrites it from
		// a property when one is set.
		this.startupStreamsDelayTime = startupStreamsDelayTime;
	}
}
