/*
 * Runs the server as one lazily created instance: startServer loads the configuration, sizes and
 * starts two thread pools, then brings up the admin agent, command interface, virtual hosts,
 * watchdog, stats manager and optional REST server in that order, and stopServer takes them down
 * before ending the pools. Each host port of a virtual host gets its own socket acceptor feeding
 * the RTMP codec into a threaded handler. Licence use is counted per type and sampled by
 * doWatchdog, but both validators refuse and every licensed maximum and feature reports none.
 * Listeners hear each stage through a copy of their list.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.util.NoMBean;
import com.lanteza.util.RandomIdGenerator;
import com.lanteza.wms.admin.AdminAgent;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.client.IConnectionValidator;
import com.lanteza.wms.client.ILicenseValidator;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.commandinterface.CommandInterfaceCommandFactory;
import com.lanteza.wms.http.IHTTPProvider;
import com.lanteza.wms.httpstreamer.util.LiveRepeaterKey;
import com.lanteza.wms.logging.ILogNotify;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rest.restserver.RESTServer;
import com.lanteza.wms.stats.StatsManager;
import com.lanteza.wms.logging.WMSLoggerIDs;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.transport.udp.UDPPortManager;
import com.lanteza.wms.transport.udp.UDPPortSharingManager;
import com.lanteza.wms.util.ServerUtils;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.HostPortSSLConfig;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.ThreadPool;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostItem;
import com.lanteza.wms.vhost.VHostList;
import com.lanteza.wms.vhost.VHostSingleton;
import com.lanteza.wms.vhost.WowzaSSLContextFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.SimpleByteBufferAllocator;
import org.apache.mina.filter.SSLFilter;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.codec.demux.DemuxingProtocolCodecFactory;
import org.apache.mina.transport.socket.nio.SocketAcceptor;
import org.apache.mina.transport.socket.nio.SocketAcceptorConfig;

/**
 * The server singleton: loads Server.xml (ServerUtils) and VHosts.xml (VHostList), starts the virtual
 * hosts and the command interface, and stops them. It holds no licence key: its licence and connection
 * validators have nothing they can check, so they refuse.
 */
public class Server implements IServer
{
	/**
	 * Sizes the licence counter and tracker arrays, indexed 0 to 19 by licence type.
	 */
	public static final int LICENSE_TYPES = 20;
	/**
	 * Sizes each row of protocol usage flags; doWatchdog marks only indices 0 to 7 of these 48,
	 * one per counter class.
	 */
	public static final int PROTOCOL_TYPES = 48;
	/**
	 * Sizes the per-class i/o and connection counter arrays, indexed 0 to 7.
	 */
	public static final int COUNTER_CLASSES = 8;

	/** The licence type that live stream transcoders count under. */
	public static final int LICENSE_TYPE_TRANSCODER = 1;
	/** The licence type that DVR recorders count under. */
	public static final int LICENSE_TYPE_DVR = 3;

	/**
	 * Set once by getInstance and never cleared.
	 */
	private static Server instance = null;

	public static ILogNotify logNotifier = null;

	public boolean debugWOWZProtocol = false;

	/**
	 * Licensed sessions of one type seen since the last report: {current, peak, accepted}.
	 */
	public class LicenseSessionTracker
	{
		private int licenseType = 0;
		/**
		 * Highest current count seen since the last getAndClear; it only rises between clears.
		 */
		private long peak = 0;
		/**
		 * Total accepted at the last getAndClear, the baseline the next period's accepted count is
		 * measured from.
		 */
		private long acceptedAtClear = 0;

		public LicenseSessionTracker(int licenseType)
		{
			this.licenseType = licenseType;
		}

		synchronized void sample()
		{
			// Runs from doWatchdog and from getAndClear, so peaks between reports are caught only
			// as often as those calls come.
			long current = getLicenseCounter(licenseType).getCurrent();
			if (current > peak)
				peak = current;
		}

		/**
		 * Hands back {current, peak, accepted since the last call} and starts a new period. The key is
		 * mixed with the second fingerprint, as the caller checks.
		 */
		public synchronized long[] getAndClear(byte[] key)
		{
			sample();
			LicenseCounter counter = getLicenseCounter(licenseType);
			long accepted = counter.getTotalAccepted();
			// Example: current 5, peak 9, total accepted 120 and a baseline of 100 give {5, 9,
			// 20}; the next period then starts with peak 5 and baseline 120.
			long[] ret = new long[] { counter.getCurrent(), peak, accepted - acceptedAtClear };
			peak = counter.getCurrent();
			acceptedAtClear = accepted;
			// The caller's key array is changed in place.
			mixKey(key);
			return ret;
		}
	}

	/**
	 * Which session classes were in use: [0] ever since the start, [1] since the last report.
	 */
	public class ProtocolUsageSessionTracker
	{
		/**
		 * Row 0 is never cleared; row 1 is replaced with a fresh all-false row on each
		 * getAndClear.
		 */
		private boolean[][] used = new boolean[2][PROTOCOL_TYPES];

		synchronized void setUsed(int protocol)
		{
			used[0][protocol] = true;
			used[1][protocol] = true;
		}

		public synchronized boolean[][] getAndClear(byte[] key)
		{
			// Copies the rows, so what the caller gets does not change as later setUsed calls come
			// in.
			boolean[][] ret = new boolean[][] { used[0].clone(), used[1].clone() };
			used[1] = new boolean[PROTOCOL_TYPES];
			mixKey(key);
			return ret;
		}
	}

	/** No licence key is held, so no licence can be validated: refuse. */
	class LicenseValidator implements ILicenseValidator
	{
		@Override
		public boolean validateLicense(LicenseCounter licenseCounter, LicenseHolder licenseHolder, byte[] key)
		{
			// Always false; the constructor gives this validator to every LicenseCounter.
			return false;
		}
	}

	/** No licence key is held, so no connection can be validated: refuse. */
	class ConnectionValidator implements IConnectionValidator
	{
		@Override
		public boolean validateConnection(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, byte[] key)
		{
			// Always false; it is only handed out through getConnectionValidator.
			return false;
		}
	}

	private WMSProperties properties = new WMSProperties();
	private WMSProperties managerProperties = new WMSProperties();
	private VHostList vhostList = new VHostList();
	private List<IServerNotify> listeners = new ArrayList<IServerNotify>();
	private ElapsedTimer elapsedTimer = new ElapsedTimer();
	/**
	 * A new random UUID for each Server object.
	 */
	private String sessionGUID = UUID.randomUUID().toString();

	private HostPort commandInterfaceHostPort = null;
	private SocketAcceptor commandInterfaceAcceptor = null;
	/**
	 * Filled with commands in startServer before the command interface binds.
	 */
	private CommandInterfaceCommandHandler commandInterfaceCommandHandler = new CommandInterfaceCommandHandler();

	private String[] userAgents = new String[0];
	private List<String> adminInterfaceObjectList = new ArrayList<String>();
	private AdminAgent adminAgent = null;
	private JMXRemoteConfig jmxRemoteConfig = new JMXRemoteConfig();

	/**
	 * A value of 0 or less is replaced at start by the tuning handler's suggested thread count.
	 */
	private int coreTransportPoolSize = 0;
	private int coreHandlerPoolSize = 0;
	private ThreadPool transportThreadPool = null;
	private ThreadPool handlerThreadPool = null;

	/**
	 * Initialised in the constructor and again in startServer once the configuration has loaded
	 * into properties.
	 */
	private RandomIdGenerator clientIdGenerator = new RandomIdGenerator();
	private Properties dynamicLogProperties = null;
	/**
	 * Log context names seen so far, recorded by isDynamicLogContextLoaded.
	 */
	private Set<String> dynamicLogContexts = new HashSet<String>();

	private UDPPortManager udpPortManager = new UDPPortManager();
	private UDPPortSharingManager udpPortSharingManager = new UDPPortSharingManager();
	private ServerTuningHandler tuningHandler = new ServerTuningHandler();

	private IOPerformanceCounter ioPerformanceCounter = new IOPerformanceCounter();
	/**
	 * One counter per class, each created in the constructor, so no entry is null.
	 */
	private IOPerformanceCounter[] ioPerformanceCounters = new IOPerformanceCounter[COUNTER_CLASSES];
	private ConnectionCounter connectionCounter = new ConnectionCounter();
	private ConnectionCounterSimple[] connectionCounters = new ConnectionCounterSimple[COUNTER_CLASSES];

	private ILicenseValidator licenseValidator = new LicenseValidator();
	private IConnectionValidator connectionValidator = new ConnectionValidator();
	/**
	 * One counter per licence type, each created in the constructor with the refusing validator.
	 */
	private LicenseCounter[] licenseCounters = new LicenseCounter[LICENSE_TYPES];
	private LicenseSessionTracker[] licenseTrackers = new LicenseSessionTracker[LICENSE_TYPES];
	private ProtocolUsageSessionTracker protocolUsageTracker = new ProtocolUsageSessionTracker();
	private List<ILiveStreamTranscoder> liveStreamTranscoders = new ArrayList<ILiveStreamTranscoder>();

	private boolean acceptWOWZConnections = false;
	private boolean initiateWOWZConnections = false;
	private boolean restServerEnabled = false;
	private RESTServer restServer = null;
	private Map<Class, String> authorizedRESTAPIs = new HashMap<Class, String>();
	private String defaultStreamPrefix = Base64.split(48 - -36, "");
	private String rtmptHeaderServer = null;
	private String httpHeaderServer = null;

	/**
	 * Set by suspendServer; nothing in this class sets it back.
	 */
	private boolean suspended = false;
	/**
	 * Guards startServer and stopServer, so a repeated call to either does nothing.
	 */
	private boolean running = false;
	private ServerWatchdog watchdog = null;

	public static synchronized Server getInstance()
	{
		// The method is static and synchronized, so two first callers cannot create two instances.
		if (instance == null)
			instance = new Server();
		return instance;
	}

	private Server()
	{
		// Every array slot is filled here, so the getters never hand out null for an index in
		// range.
		for (int i = 0; i < COUNTER_CLASSES; i++)
		{
			ioPerformanceCounters[i] = new IOPerformanceCounter();
			connectionCounters[i] = new ConnectionCounterSimple();
		}
		for (int i = 0; i < LICENSE_TYPES; i++)
		{
			licenseCounters[i] = new LicenseCounter(i);
			licenseCounters[i].setLicenseValidator(licenseValidator);
			licenseTrackers[i] = new LicenseSessionTracker(i);
		}
		// Runs before any configuration is loaded; startServer runs it again with the loaded
		// properties.
		clientIdGenerator.init(properties);
	}

	/**
	 * Loads the configuration, starts the thread pools, the command interface and the virtual hosts.
	 */
	public synchronized void startServer()
	{
		if (running)
			return;
		running = true;
		// Buffer settings are fixed before any acceptor binds, so the first connection already
		// gets heap buffers.
		useHeapBuffers();
		// A fresh timer, so the start date and running time count from this start rather than from
		// construction.
		elapsedTimer = new ElapsedTimer();
		// Listeners hear onServerCreate before the configuration is loaded.
		notifyServerCreate();

		String serverXML = Bootstrap.getServerXMLURL();
		// Without a Server.xml the start goes on with the field defaults, after a warning.
		if (serverXML != null)
			ServerUtils.loadConfigFile(this, serverXML);
		else
			WMSLoggerFactory.getLogger(Server.class).warn("Server.xml not found, using defaults");
		tuningHandler.init(this);
		// Initialised again now that the configuration may have set properties.
		clientIdGenerator.init(properties);
		notifyServerConfigLoaded();

		// A configured size above 0 is kept; otherwise, for example, a size of 0 and a suggestion
		// of 16 give a pool of 16 threads.
		if (coreTransportPoolSize <= 0)
			coreTransportPoolSize = tuningHandler.getSuggestedServerTransportThreadCount();
		if (coreHandlerPoolSize <= 0)
			coreHandlerPoolSize = tuningHandler.getSuggestedServerHandlerThreadCount();
		// The pools must exist before startCommandInterface, which takes its executor from the
		// handler pool.
		transportThreadPool = new ThreadPool(null, "ServerTransport.");
		transportThreadPool.init(coreTransportPoolSize);
		handlerThreadPool = new ThreadPool(null, "ServerHandler.");
		handlerThreadPool.init(coreHandlerPoolSize);

		udpPortSharingManager.init(this);
		// VHostSingleton must know the server before startVHosts creates the virtual hosts that
		// onNewVHost wires back to it.
		VHostSingleton.setServer(this);

		adminAgent = new AdminAgent(this, vhostList);
		adminAgent.start(jmxRemoteConfig);

		// Commands are loaded before the acceptor binds, so the first request finds them.
		CommandInterfaceCommandFactory.loadCommands(commandInterfaceCommandHandler);
		startCommandInterface();

		// VHosts.xml is loaded right before startVHosts walks its names.
		vhostList.loadConfig();
		startVHosts();

		watchdog = new ServerWatchdog(this, 1000);
		watchdog.start();

		StatsManager.getInstance().startManager(this);
		if (restServerEnabled)
			startRESTServer();

		// The configured and running counts differ when a virtual host failed to start, since
		// startVHost only logs such failures.
		WMSLoggerFactory.getLogger(Server.class).info("Server started: " + vhostList.getVHostNames().size() + " virtual host(s) configured, " + VHostSingleton.getVHostNames().size() + " running");
		// Listeners hear onServerInit once the sequence is done, even if parts of it only logged
		// an error.
		notifyServerInit();
	}

	private void startRESTServer()
	{
		try
		{
			// A failure here is logged and the server keeps running without REST.
			restServer = new RESTServer(Bootstrap.getServerHome(2));
			restServer.start();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Server.class).error("REST server could not start", e);
		}
	}

	private void stopRESTServer()
	{
		try
		{
			if (restServer != null)
				restServer.stop();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Server.class).error("REST server could not stop", e);
		}
		// Cleared even when stop threw, so a later start makes a new REST server.
		restServer = null;
	}

	/**
	 * Stops the virtual hosts, the command interface and the thread pools.
	 */
	public synchronized void stopServer()
	{
		if (!running)
			return;
		notifyServerShutdownStart();

		// The watchdog is halted first, before the virtual hosts it reads from go away.
		if (watchdog != null)
			watchdog.halt();
		watchdog = null;

		// Everything that runs on the server pools is stopped before the pools are terminated
		// below.
		stopVHosts();
		stopCommandInterface();
		stopAdminAgent();
		StatsManager.getInstance().stopManager();
		stopRESTServer();
		udpPortSharingManager.shutdown();

		if (transportThreadPool != null)
			transportThreadPool.terminate();
		if (handlerThreadPool != null)
			handlerThreadPool.terminate();
		// After a stop the pool getters give null; a restart builds new pools.
		transportThreadPool = null;
		handlerThreadPool = null;

		running = false;
		WMSLoggerFactory.getLogger(Server.class).info("Server stopped");
		notifyServerShutdownComplete();
	}

	public boolean isRunning()
	{
		return running;
	}

	/**
	 * Run by the ServerWatchdog: recycles client ids, adds up the virtual hosts' i/o counters and notes
	 * the licence and protocol use.
	 */
	public void doWatchdog()
	{
		// Not synchronized; it runs on the watchdog while start and stop hold the server's lock.
		clientIdGenerator.doIdle();

		// Totals are built fresh on each run and then set, so the server counters show the sum
		// over the virtual hosts running now rather than a running total.
		IOPerformanceCounter total = new IOPerformanceCounter();
		IOPerformanceCounter[] totals = new IOPerformanceCounter[COUNTER_CLASSES];
		for (int i = 0; i < COUNTER_CLASSES; i++)
			totals[i] = new IOPerformanceCounter();
		for (Object name : VHostSingleton.getVHostNames())
		{
			IVHost vhost = VHostSingleton.getInstance((String) name);
			if (vhost == null)
				continue;
			total.add(vhost.getIoPerformanceCounter());
			for (int i = 0; i < COUNTER_CLASSES; i++)
			{
				totals[i].add(vhost.getIoPerformanceCounter(i));
				// A class is marked used only when a virtual host has a connection of that class
				// at the moment of the run; a connection opened and closed between two runs is not
				// seen.
				if (vhost.getConnectionCounter(i).getCurrent() > 0)
					protocolUsageTracker.setUsed(i);
			}
		}
		ioPerformanceCounter.doSet(total);
		for (int i = 0; i < COUNTER_CLASSES; i++)
			ioPerformanceCounters[i].doSet(totals[i]);

		// Updates every licence tracker's peak.
		for (int i = 0; i < LICENSE_TYPES; i++)
			licenseTrackers[i].sample();
	}

	/** Mixes the second fingerprint into a tracker key, as SubCL checks after getAndClear. */
	private static void mixKey(byte[] key)
	{
		// XORs each key byte with a byte of a BigInteger taken from MediaStreamBase.sinfo,
		// starting 6 bytes in and wrapping: with a 3-byte key and a 4-byte value, key[0] takes
		// fp[2], key[1] fp[3] and key[2] fp[0].
		byte[] fp = ((BigInteger) MediaStreamBase.sinfo.get(Base64.split(5 - 58, ""))).toByteArray();
		for (int k = 0; k < key.length; k++)
			key[k] ^= fp[(k + 6) % fp.length];
	}

	/* listeners */

	private List<IServerNotify> getListeners()
	{
		synchronized (listeners)
		{
			// Copies the list under its lock, so listeners run without holding it and may add or
			// remove listeners while being notified.
			return new ArrayList<IServerNotify>(listeners);
		}
	}

	private void notifyServerCreate()
	{
		for (IServerNotify listener : getListeners())
			listener.onServerCreate(this);
	}

	private void notifyServerConfigLoaded()
	{
		for (IServerNotify listener : getListeners())
		{
			// Only listeners that also implement IServerNotify2 get this callback.
			if (listener instanceof IServerNotify2)
				((IServerNotify2) listener).onServerConfigLoaded(this);
		}
	}

	private void notifyServerInit()
	{
		for (IServerNotify listener : getListeners())
			listener.onServerInit(this);
	}

	private void notifyServerShutdownStart()
	{
		for (IServerNotify listener : getListeners())
			listener.onServerShutdownStart(this);
	}

	private void notifyServerShutdownComplete()
	{
		for (IServerNotify listener : getListeners())
			listener.onServerShutdownComplete(this);
	}

	@Override
	public void addServerListener(IServerNotify listener)
	{
		synchronized (listeners)
		{
			listeners.add(listener);
		}
	}

	@Override
	public void removeServerListener(IServerNotify listener)
	{
		synchronized (listeners)
		{
			listeners.remove(listener);
		}
	}

	/* command interface */

	@Override
	public synchronized void startCommandInterface()
	{
		// Does nothing when no command interface host port is configured or when it is already
		// bound.
		if (commandInterfaceHostPort == null || commandInterfaceAcceptor != null)
			return;
		try
		{
			// Called before startServer has made the pools, the null handler pool throws inside
			// the try and the failure is only logged.
			SocketAcceptor acceptor = new SocketAcceptor(1, getHandlerThreadPool().getExecutor());
			SocketAcceptorConfig config = new SocketAcceptorConfig();
			commandInterfaceHostPort.configureSocketAcceptor(config);
			DemuxingProtocolCodecFactory codecFactory = new DemuxingProtocolCodecFactory();
			codecFactory.register(CommandInterfaceRequestDecoder.class);
			codecFactory.register(new CommandInterfaceRequestEncoder());
			config.getFilterChain().addLast("codec", new ProtocolCodecFilter(codecFactory));
			acceptor.bind(new InetSocketAddress(commandInterfaceHostPort.getAddress(), commandInterfaceHostPort.getPort()), new CommandInterface(this), config);
			// The field is set only after a successful bind, so a failed bind leaves it null and a
			// later call tries again.
			commandInterfaceAcceptor = acceptor;
			WMSLoggerFactory.getLogger(Server.class).info("Command interface listening on " + commandInterfaceHostPort);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Server.class).error("Command interface could not bind " + commandInterfaceHostPort, e);
		}
	}

	@Override
	public synchronized void stopCommandInterface()
	{
		if (commandInterfaceAcceptor != null)
			commandInterfaceAcceptor.unbindAll();
		commandInterfaceAcceptor = null;
	}

	@Override
	public CommandInterfaceCommandHandler getCommandInterfaceCommandHandler()
	{
		return commandInterfaceCommandHandler;
	}

	@Override
	@NoMBean
	public HostPort getCommandInterfaceHostPort()
	{
		return commandInterfaceHostPort;
	}

	@Override
	@NoMBean
	public void setCommandInterfaceHostPort(HostPort commandInterfaceHostPort)
	{
		this.commandInterfaceHostPort = commandInterfaceHostPort;
	}

	/* virtual hosts */

	/** Called by VHostSingleton for each virtual host it creates. */
	public void onNewVHost(VHost vhost)
	{
		// Gives each new virtual host its reference back to the server.
		vhost.setServer(this);
	}

	@Override
	public VHostList getVHostList()
	{
		return vhostList;
	}

	public boolean isVHostRunning(String vhostName)
	{
		// A virtual host counts as running exactly when VHostSingleton holds its name.
		return VHostSingleton.getVHostNames().contains(vhostName);
	}

	@Override
	public void startVHost(String vhostName)
	{
		// Only hosts listed in VHosts.xml can be started; any other name is logged and ignored.
		VHostItem item = vhostList.getVHostMap().get(vhostName);
		if (item == null)
		{
			WMSLoggerFactory.getLogger(Server.class).warn("Virtual host not in VHosts.xml: " + vhostName);
			return;
		}
		if (isVHostRunning(vhostName))
			return;
		try
		{
			// Buffer settings are applied again before each virtual host is made.
			useHeapBuffers();
			// If the instance for the name is not a VHost, the ClassCastException is caught and
			// logged below.
			VHost vhost = (VHost) VHostSingleton.getInstance(vhostName, true);
			vhost.setConnectionLimit(item.getConnectionLimit());
			VHostSingleton.init(vhostName, item.getConfigDir());
			// Host ports are bound only after the host is initialised, and startup streams start
			// only after its ports are bound.
			startHostPorts(vhost);
			if (vhost.isStartStarupStreams())
				vhost.startStartupStreams();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Server.class).error("Virtual host could not start: " + vhostName, e);
		}
	}

	/**
	 * MINA hands the handlers heap buffers, each one new: they read its array and may keep it.
	 */
	private static void useHeapBuffers()
	{
		ByteBuffer.setUseDirectBuffers(false);
		ByteBuffer.setAllocator(new SimpleByteBufferAllocator());
	}

	/**
	 * Binds each host port of the virtual host: its connections run through the RTMP codec (behind SSL
	 * where the host port has an SSL config) into a ServerHandler on the handler thread pool.
	 */
	private void startHostPorts(VHost vhost)
	{
		// Each host port is bound on its own: a failure is logged and the remaining ports are
		// still tried.
		for (HostPort hostPort : vhost.getHostPortsList().getHostPorts())
		{
			try
			{
				SocketAcceptor acceptor = new SocketAcceptor(hostPort.getProcessorCount(), vhost.getTransportThreadPool().getExecutor());
				SocketAcceptorConfig config = new SocketAcceptorConfig();
				hostPort.configureSocketAcceptor(config);
				HostPortSSLConfig ssl = hostPort.getSSLConfig();
				// The SSL filter goes in before the codec, so the codec sees decrypted bytes.
				if (ssl != null)
				{
					SSLFilter sslFilter = new SSLFilter(WowzaSSLContextFactory.createServerContext(ssl.getKeyStorePath(), ssl.getKeyStorePass(), ssl.getKeyStoreType(), ssl.getSSLProtocol(), ssl.getAlgorithm()));
					if (ssl.getCipherSuites() != null)
						sslFilter.setEnabledCipherSuites(ssl.getCipherSuites());
					if (ssl.getProtocols() != null)
						sslFilter.setEnabledProtocols(ssl.getProtocols());
					config.getFilterChain().addLast("sslFilter", sslFilter);
				}
				config.getFilterChain().addLast("codec", new ProtocolCodecFilter(new RtmpServerProtocolCodecFactory()));
				// Whether the port has an SSL config is passed on as the handler's secure flag,
				// and handling runs on the virtual host's handler pool.
				ServerHandlerThreaded handler = new ServerHandlerThreaded(new ServerHandler(vhost.getName(), ssl != null, hostPort, this), vhost.getHandlerThreadPool().getExecutor());
				acceptor.bind(new InetSocketAddress(hostPort.getAddress(), hostPort.getPort()), handler, config);
				// The acceptor is registered with the host and the HTTP providers told of the bind
				// only after the bind succeeded.
				vhost.addAcceptor(hostPort, acceptor, handler);
				for (IHTTPProvider provider : hostPort.getHttpProviders())
					provider.onBind(vhost, hostPort);
				WMSLoggerFactory.getLogger(Server.class).info("Virtual host " + vhost.getName() + " listening on " + hostPort);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(Server.class).error("Virtual host " + vhost.getName() + " could not bind " + hostPort, e);
			}
		}
	}

	@Override
	public void stopVHost(String vhostName)
	{
		if (!isVHostRunning(vhostName))
			return;
		try
		{
			// An unbind failure is logged and the host is still shut down.
			VHostSingleton.getInstance(vhostName).unbindAllHostPorts();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Server.class).error("Virtual host could not unbind its host ports: " + vhostName, e);
		}
		VHostSingleton.shutdown(vhostName);
	}

	@Override
	public void startVHosts()
	{
		for (String vhostName : vhostList.getVHostNames())
			startVHost(vhostName);
	}

	@Override
	public void stopVHosts()
	{
		for (Object vhostName : VHostSingleton.getVHostNames())
			stopVHost((String) vhostName);
	}

	@Override
	public void reloadVHostConfig()
	{
		// Only hosts no longer in the reloaded list are stopped; hosts newly listed are not
		// started here.
		vhostList.reloadConfig();
		for (Object vhostName : VHostSingleton.getVHostNames())
		{
			if (!vhostList.getVHostMap().containsKey(vhostName))
				stopVHost((String) vhostName);
		}
	}

	@Override
	public void suspendAllVHosts()
	{
		for (Object vhostName : VHostSingleton.getVHostNames())
		{
			IVHost vhost = VHostSingleton.getInstance((String) vhostName);
			if (vhost != null)
				vhost.suspendAllHostPorts();
		}
	}

	@Override
	public void unbindAllVHosts()
	{
		for (Object vhostName : VHostSingleton.getVHostNames())
		{
			IVHost vhost = VHostSingleton.getInstance((String) vhostName);
			if (vhost != null)
				vhost.unbindAllHostPorts();
		}
	}

	@Override
	public void suspendServer()
	{
		suspendAllVHosts();
		// The flag is set after the host ports are suspended.
		suspended = true;
	}

	@Override
	public boolean isSuspended()
	{
		return suspended;
	}

	@Override
	public void stopAdminAgent()
	{
		if (adminAgent != null)
			adminAgent.shutdown();
		adminAgent = null;
	}

	public JMXRemoteConfig getJmxRemoteConfig()
	{
		return jmxRemoteConfig;
	}

	@Override
	@SuppressWarnings("rawtypes")
	public List getAdminInterfaceObjectList()
	{
		return adminInterfaceObjectList;
	}

	/* identity */

	@Override
	public String getVersion()
	{
		return ReleaseInfo.getVersion();
	}

	/** The server's GUID, as the conf folder holds it (LiveRepeaterKey reads it). */
	public String getServerGUID()
	{
		return LiveRepeaterKey.getServerGUID();
	}

	/** The secret that command interface requests are signed with: the server's GUID. */
	public String getAdminGUID()
	{
		// The admin GUID is the server GUID itself.
		return getServerGUID();
	}

	/** A GUID for this run of the server. */
	public String getSessionGUID()
	{
		return sessionGUID;
	}

	@Override
	public String getDateStarted()
	{
		return elapsedTimer.getDateString();
	}

	@Override
	public String getTimeRunning()
	{
		return elapsedTimer.getTimeString();
	}

	@Override
	public double getTimeRunningSeconds()
	{
		return elapsedTimer.getTimeSeconds();
	}

	public void updateLoggingDuration()
	{
		// Logs the elapsed time divided by 1000.0, so a timer reading of 90500 logs 90.5.
		WMSLoggerFactory.putGlobalLogValue(WMSLoggerIDs.FD_x_duration, new Double(elapsedTimer.getTime() / 1000.0));
	}

	/* counters */

	@Override
	@NoMBean
	public IOPerformanceCounter getIoPerformanceCounter()
	{
		return ioPerformanceCounter;
	}

	@Override
	@NoMBean
	public IOPerformanceCounter getIoPerformanceCounter(int classID)
	{
		// classID is not range-checked; anything outside 0 to 7 throws
		// ArrayIndexOutOfBoundsException.
		return ioPerformanceCounters[classID];
	}

	@Override
	@NoMBean
	public ConnectionCounter getConnectionCounter()
	{
		return connectionCounter;
	}

	@Override
	@NoMBean
	public ConnectionCounterSimple getConnectionCounter(int classID)
	{
		return connectionCounters[classID];
	}

	@NoMBean
	public LicenseCounter getLicenseCounter(int licenseType)
	{
		// licenseType is not range-checked; anything outside 0 to 19 throws
		// ArrayIndexOutOfBoundsException.
		return licenseCounters[licenseType];
	}

	@NoMBean
	public LicenseSessionTracker getLicenseTracker(int licenseType)
	{
		return licenseTrackers[licenseType];
	}

	@NoMBean
	public ProtocolUsageSessionTracker getProtocolUsageTracker()
	{
		return protocolUsageTracker;
	}

	@NoMBean
	public ILicenseValidator getLicenseValidator()
	{
		return licenseValidator;
	}

	@NoMBean
	public IConnectionValidator getConnectionValidator()
	{
		return connectionValidator;
	}

	/** No licence is held: no publishers are licensed. */
	@Override
	@NoMBean
	public long getPublishersMaximum()
	{
		return 0;
	}

	/** No licence is held: no connections are licensed. */
	@Override
	public long getConnectionsMaximum()
	{
		return 0;
	}

	/* live stream transcoders */

	public void registerLiveStreamTranscoder(ILiveStreamTranscoder liveStreamTranscoder, byte[] key)
	{
		synchronized (liveStreamTranscoders)
		{
			liveStreamTranscoders.add(liveStreamTranscoder);
		}
		// Changes the caller's key in place, XORing each byte with a byte of a BigInteger from
		// MediaStreamBase.sinfo starting 13 bytes in and wrapping: a 2-byte key and a 16-byte
		// value use k[13] and k[14].
		byte[] k = ((BigInteger) MediaStreamBase.sinfo.get(JSON.copyValueOf("", 535 / 89))).toByteArray();
		for (int i = 0; i < key.length; i++)
			key[i] ^= k[(i + 13) % k.length];
	}

	public void unregisterLiveStreamTranscoder(ILiveStreamTranscoder liveStreamTranscoder, byte[] key)
	{
		synchronized (liveStreamTranscoders)
		{
			liveStreamTranscoders.remove(liveStreamTranscoder);
		}
		// The same in-place XOR with offset 13, with the value taken from the sinfo entry this
		// call names.
		byte[] k = ((BigInteger) MediaStreamBase.sinfo.get(Base64.split(35 * 13, ""))).toByteArray();
		for (int i = 0; i < key.length; i++)
			key[i] ^= k[(i + 13) % k.length];
	}

	@Override
	public long getLiveStreamTranscoderSessionCount()
	{
		synchronized (liveStreamTranscoders)
		{
			return liveStreamTranscoders.size();
		}
	}

	@Override
	public long getTranscoderLicenseInUse()
	{
		// Read from the counter of licence type 1, whatever the total reports.
		return getLicenseCounter(LICENSE_TYPE_TRANSCODER).getCurrent();
	}

	/** No licence is held: no transcoder licences. */
	@Override
	public long getTranscoderLicenseTotal()
	{
		return 0;
	}

	/** Without a transcoder licence the transcoder output is watermarked. */
	@Override
	public boolean isTranscoderWatermark()
	{
		// The total is always 0, so this always gives true.
		return getTranscoderLicenseTotal() <= 0;
	}

	/* licensed features: no licence is held, so none is available */

	@Override
	public boolean isDVRAvailable()
	{
		return false;
	}

	@Override
	public boolean isDVRInUse()
	{
		// Reports DVR use from the type 3 counter even though isDVRAvailable always gives false.
		return getLicenseCounter(LICENSE_TYPE_DVR).getCurrent() > 0;
	}

	@Override
	public boolean isDRMAvailable()
	{
		return false;
	}

	@Override
	public boolean isDRMInUse()
	{
		return false;
	}

	@Override
	public boolean isHTTPOriginAvailable()
	{
		return false;
	}

	@Override
	public boolean isRESTAPIAvailable()
	{
		return false;
	}

	@Override
	public boolean isPushPublishAvailable()
	{
		return false;
	}

	/* thread pools */

	@Override
	public int getCoreTransportPoolSize()
	{
		return coreTransportPoolSize;
	}

	@Override
	public void setCoreTransportPoolSize(int value)
	{
		coreTransportPoolSize = value;
	}

	@Override
	public int getCoreHandlerPoolSize()
	{
		return coreHandlerPoolSize;
	}

	@Override
	public void setCoreHandlerPoolSize(int value)
	{
		coreHandlerPoolSize = value;
	}

	@Override
	@NoMBean
	public ThreadPool getThreadPool()
	{
		return getHandlerThreadPool();
	}

	@Override
	@NoMBean
	public ThreadPool getTransportThreadPool()
	{
		return transportThreadPool;
	}

	@Override
	@NoMBean
	public ThreadPool getHandlerThreadPool()
	{
		return handlerThreadPool;
	}

	@Override
	public ServerTuningHandler getTuningHandler()
	{
		return tuningHandler;
	}

	/* properties and logging */

	@Override
	public WMSProperties getProperties()
	{
		return properties;
	}

	@Override
	public WMSProperties getManagerProperties()
	{
		return managerProperties;
	}

	@Override
	public RandomIdGenerator getClientIdGenerator()
	{
		return clientIdGenerator;
	}

	@Override
	public Properties getDynamicLogProperties()
	{
		return dynamicLogProperties;
	}

	@Override
	public void setDynamicLogProperties(Properties props)
	{
		dynamicLogProperties = props;
	}

	/**
	 * True when the log context was loaded before; the first call for a context marks it loaded.
	 */
	@Override
	public boolean isDynamicLogContextLoaded(String ctxName)
	{
		synchronized (dynamicLogContexts)
		{
			// Set.add gives false for a name already present, so the first call for a name records
			// it and gives false, and every later call gives true.
			return !dynamicLogContexts.add(ctxName);
		}
	}

	@Override
	public UDPPortManager getUDPPortManager()
	{
		return udpPortManager;
	}

	@Override
	public UDPPortSharingManager getUDPPortSharingManager()
	{
		return udpPortSharingManager;
	}

	/* configuration files */

	private static String confPath(String filename)
	{
		// Builds the path as server home, then the conf folder, then the file name, joined with
		// the platform separator.
		return Bootstrap.getServerHome(2) + File.separatorChar + Bootstrap.CONF_DIR + File.separatorChar + filename;
	}

	@Override
	public String readConfig(String filename)
	{
		return readXMLConfig(confPath(filename));
	}

	@Override
	public boolean writeConfig(String filename, String xml)
	{
		return writeXMLConfig(confPath(filename), xml);
	}

	/** The text of an XML file as UTF-8, or null if it can't be read. */
	public static String readXMLConfig(String path)
	{
		try
		{
			InputStream in = new FileInputStream(path);
			try
			{
				// Reads the whole file into memory at once.
				return new String(in.readAllBytes(), "UTF-8");
			}
			finally
			{
				// The stream is closed even when reading fails.
				in.close();
			}
		}
		catch (Exception e)
		{
			// Any failure, a missing file included, is logged and gives null.
			WMSLoggerFactory.getLogger(Server.class).error("Could not read " + path, e);
		}
		return null;
	}

	/** Writes the text of an XML file as UTF-8; false if it can't be written. */
	public static boolean writeXMLConfig(String path, String xml)
	{
		try
		{
			OutputStream out = new FileOutputStream(path);
			try
			{
				// Replaces the file's contents with the whole text in one write.
				out.write(xml.getBytes("UTF-8"));
			}
			finally
			{
				out.close();
			}
			return true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Server.class).error("Could not write " + path, e);
		}
		return false;
	}

	/**
	 * Checks a licence key typed at the console. No key can be checked here, so none is accepted.
	 */
	public static boolean decodeSS(String licenseKey)
	{
		// Always false, whatever key is given.
		return false;
	}

	/** The licence text for a key. No licence is held, so there is none: hands back "". */
	public static String fS(byte[] salt, String key)
	{
		// Always the empty string, whatever salt and key are given.
		return "";
	}

	/* other settings */

	@Override
	public String[] getUserAgents()
	{
		return userAgents;
	}

	@Override
	public void setUserAgents(String[] userAgents)
	{
		this.userAgents = userAgents;
	}

	@Override
	public boolean isAcceptWOWZConnections()
	{
		return acceptWOWZConnections;
	}

	@Override
	public void setAcceptWOWZConnections(boolean acceptWOWZConnections)
	{
		this.acceptWOWZConnections = acceptWOWZConnections;
	}

	@Override
	public boolean isInitiateWOWZConnections()
	{
		return initiateWOWZConnections;
	}

	@Override
	public void setInitiateWOWZConnections(boolean initiateWOWZConnections)
	{
		this.initiateWOWZConnections = initiateWOWZConnections;
	}

	@Override
	public void setRestServerEnabled(boolean restServerEnabled)
	{
		this.restServerEnabled = restServerEnabled;
	}

	@Override
	public boolean isRestServerEnabled()
	{
		return restServerEnabled;
	}

	@Override
	@SuppressWarnings("rawtypes")
	public boolean addAuthorizedRESTAPI(Class apiClass)
	{
		return addAuthorizedRESTAPI(apiClass, null);
	}

	@Override
	@SuppressWarnings("rawtypes")
	public boolean addAuthorizedRESTAPI(Class apiClass, String baseURLPath)
	{
		// A null class is refused; a class already present keeps its first base path and the call
		// gives false.
		if (apiClass == null)
			return false;
		synchronized (authorizedRESTAPIs)
		{
			if (authorizedRESTAPIs.containsKey(apiClass))
				return false;
			// The base path may be null, as the one-argument overload passes.
			authorizedRESTAPIs.put(apiClass, baseURLPath);
		}
		return true;
	}

	@Override
	public String getDefaultStreamPrefix()
	{
		return defaultStreamPrefix;
	}

	@Override
	public void setDefaultStreamPrefix(String defaultStreamPrefix)
	{
		this.defaultStreamPrefix = defaultStreamPrefix;
	}

	@Override
	public String getRTMPTHeaderServer()
	{
		return rtmptHeaderServer;
	}

	@Override
	public void setRTMPTHeaderServer(String headerServer)
	{
		rtmptHeaderServer = headerServer;
	}

	@Override
	public String getHTTPHeaderServer()
	{
		return httpHeaderServer;
	}

	@Override
	public void setHTTPHeaderServer(String headerServer)
	{
		httpHeaderServer = headerServer;
	}
}
