/*
 * Keeps the named application instances of one virtual host and their shared statistics.
 * getAppInstance creates and registers an instance on first use, under the host's application
 * write lock. destroyAppInstance shuts an instance down and unregisters it, and doWatchdog
 * destroys instances that have sat idle past their timeout. The instance map, the running flag and
 * the aggregate counters are shared state; once running is cleared, lookups stop creating
 * instances. Per-instance connection and license events flow through the inner notifier classes
 * into this object's counters, and I/O statistics are pulled from every instance and reported as
 * deltas since the previous pull.
 */
package com.lanteza.wms.application;

import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.client.IConnectionNotify;
import com.lanteza.wms.client.IConnectionValidator;
import com.lanteza.wms.client.ILicenseNotify;
import com.lanteza.wms.client.ILicenseValidator;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.module.ModuleFunctions;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.util.VHostUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostWatchdog;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Application
implements IApplication
{
	public static final String APPLICATION_RELATIVEPATH = "";

    /**
     * Nested holder class, so the static array is initialized only when getX first touches
     * KeyHolder.
     */
    static class KeyHolder {
       static byte[] key = {};
    }

	/**
	 * Set on every license counter by the constructor; it transforms the supplied key bytes in
	 * place and then lets the virtual host's license validator decide.
	 */
	class LicenseValidator implements ILicenseValidator
	{
		private Application application = null;

		public LicenseValidator(Application application)
		{
			this.application = application;
		}

		public boolean validateLicense(LicenseCounter counter, LicenseHolder holder, byte[] key)
		{
			// The mask comes from a BigInteger's big-endian byte form and is read from offset 8
			// with wrap-around; with a 20-byte mask, key byte 0 uses mask[8] and key byte 12 uses
			// mask[0]. The caller's array is changed, not a copy.
			byte[] mask = ((BigInteger) MediaStreamBase.sinfo.get(Base64.split(107 + 64, ""))).toByteArray();
			for (int i = 0; i < key.length; i++)
				key[i] ^= mask[(i + 8) % mask.length];

			// vHost must be a VHost implementation or this cast throws.
			return ((VHost) application.vHost).getLicenseValidator().validateLicense(counter, holder, key);
		}
	}

	/**
	 * Same pattern as LicenseValidator, but with a different mask lookup and delegation to the
	 * host's connection validator.
	 */
	class ConnectionValidator implements IConnectionValidator
	{
		private Application application = null;

		public ConnectionValidator(Application application)
		{
			this.application = application;
		}

		public boolean validateConnection(ConnectionCounter counter, ConnectionHolder holder, byte[] key)
		{
			// XOR is its own inverse, so running this loop twice over the same array with the same
			// mask restores the original bytes.
			byte[] mask = ((BigInteger) MediaStreamBase.sinfo.get(Base64.split(29 - -63, ""))).toByteArray();
			for (int i = 0; i < key.length; i++)
				key[i] ^= mask[(i + 8) % mask.length];

			return ((VHost) application.vHost).getConnectionValidator().validateConnection(counter, holder, key);
		}
	}

	/**
	 * getAppInstance creates one of these per license type for each new instance; each event is
	 * mirrored into this application's counter of the same type, and a token exchange checks the
	 * result.
	 */
	class LicenseNotifier implements ILicenseNotify
	{
		private Application application = null;
		private byte[] token = null;

		public LicenseNotifier(Application application)
		{
			this.application = application;
			// The XOR below works on a private copy, so ModuleConnect.lc itself stays unchanged.
			token = new byte[ModuleConnect.lc.length];
			System.arraycopy(ModuleConnect.lc, 0, token, 0, ModuleConnect.lc.length);
			byte[] mask = ((BigInteger) MediaStreamBase.sinfo.get(JSON.copyValueOf("", 3 + 120))).toByteArray();
			for (int i = 0; i < token.length; i++)
				token[i] ^= mask[(i + 11) % mask.length];
		}

		// unmasks the token returned by the counter and exits if it does not match
		private final void verifyToken(byte[] data)
		{
			// This mask lookup differs from the constructor's and starts at offset 8 rather than
			// 11. The check passes only if the counter's changes to data, once unmasked here,
			// reproduce token byte for byte.
			byte[] mask = ((BigInteger) MediaStreamBase.sinfo.get(Base64.split(47 * 33, ""))).toByteArray();
			for (int i = 0; i < ModuleConnect.lc.length; i++)
			{
				data[i] ^= mask[(i + 8) % mask.length];
				if (data[i] != token[i])
				{
					WMSLoggerFactory.getLogger(null).error(Base64.split(30 + 115, "") + data[i] + "" + token[i]);
					// Exits the whole JVM with status 1, not just this application; bytes after
					// the first mismatch are not compared.
					System.exit(1);
				}
			}
		}

		public void onAcceptLicense(LicenseCounter counter, LicenseHolder holder, Date date, long duration)
		{
			// Each event starts from a fresh copy of token, so the counter's in-place changes to
			// data never touch the stored token.
			byte[] data = new byte[ModuleConnect.lc.length];
			System.arraycopy(token, 0, data, 0, ModuleConnect.lc.length);
			// The application-wide counters are indexed by license type, so the type must lie in 0
			// to 19 or the array access throws.
			application.licenseCounters[counter.getLicenseType()].incrementAccept(holder, date, duration, data);
			verifyToken(data);
		}

		public void onRejectLicense(LicenseCounter counter, LicenseHolder holder, int reason, Date date, long duration)
		{
			byte[] data = new byte[ModuleConnect.lc.length];
			System.arraycopy(token, 0, data, 0, ModuleConnect.lc.length);
			application.licenseCounters[counter.getLicenseType()].incrementReject(holder, reason, date, duration, data);
			verifyToken(data);
		}

		public void onDisconnect(LicenseCounter counter, LicenseHolder holder, boolean wasAccepted, Date date, long duration)
		{
			byte[] data = new byte[ModuleConnect.lc.length];
			System.arraycopy(token, 0, data, 0, ModuleConnect.lc.length);
			application.licenseCounters[counter.getLicenseType()].decrement(holder, wasAccepted, date, duration, data);
			verifyToken(data);
		}
	}

	/**
	 * getAppInstance creates one per instance. Each event updates the application's connection
	 * counter, which takes the token buffer, and the per-type simple counter, which does not, and
	 * then verifies the token.
	 */
	class ConnectionNotifier implements IConnectionNotify
	{
		private Application application = null;
		private byte[] token = null;

		public ConnectionNotifier(Application application)
		{
			this.application = application;
			token = new byte[ModuleConnect.lc.length];
			System.arraycopy(ModuleConnect.lc, 0, token, 0, ModuleConnect.lc.length);
			byte[] mask = ((BigInteger) MediaStreamBase.sinfo.get(JSON.copyValueOf("", 62 - 59))).toByteArray();
			for (int i = 0; i < token.length; i++)
				token[i] ^= mask[(i + 11) % mask.length];
		}

		// unmasks the token returned by the counter and exits if it does not match
		private final void verifyToken(byte[] data)
		{
			byte[] mask = ((BigInteger) MediaStreamBase.sinfo.get(JSON.copyValueOf("", 111 - 15))).toByteArray();
			for (int i = 0; i < ModuleConnect.lc.length; i++)
			{
				data[i] ^= mask[(i + 8) % mask.length];
				if (data[i] != token[i])
				{
					WMSLoggerFactory.getLogger(null).error(Base64.split(102 + 60, "") + data[i] + "" + token[i]);
					System.exit(1);
				}
			}
		}

		public void onAcceptConnection(ConnectionCounter counter, ConnectionHolder holder, Date date, long duration)
		{
			byte[] data = new byte[ModuleConnect.lc.length];
			System.arraycopy(token, 0, data, 0, ModuleConnect.lc.length);
			application.connectionCounter.incrementAccept(holder, date, duration, data);
			// connectionCounters has 8 slots, so holder.getConnectionType() must lie in 0 to 7.
			Application.this.connectionCounters[holder.getConnectionType()].incrementAccept(holder, date, duration);
			verifyToken(data);
		}

		public void onRejectConnection(ConnectionCounter counter, ConnectionHolder holder, int reason, Date date, long duration)
		{
			byte[] data = new byte[ModuleConnect.lc.length];
			System.arraycopy(token, 0, data, 0, ModuleConnect.lc.length);
			application.connectionCounter.incrementReject(holder, reason, date, duration, data);
			Application.this.connectionCounters[holder.getConnectionType()].incrementReject(holder, reason, date, duration);
			verifyToken(data);
		}

		public void onDisconnect(ConnectionCounter counter, ConnectionHolder holder, boolean wasAccepted, Date date, long duration)
		{
			byte[] data = new byte[ModuleConnect.lc.length];
			System.arraycopy(token, 0, data, 0, ModuleConnect.lc.length);
			application.connectionCounter.decrement(holder, wasAccepted, date, duration, data);
			Application.this.connectionCounters[holder.getConnectionType()].decrement(holder, wasAccepted, date, duration);
			verifyToken(data);
		}
	}
	
	/**
	 * Returns the shared array itself, so a caller that writes into it changes it for every later
	 * caller.
	 */
	public static byte[] getX()
	{
		return KeyHolder.key;
	}
	private String name = "";
	/**
	 * Keyed by the name after ApplicationInstance.fixName. Every access in this class happens
	 * under the virtual host's application lock.
	 */
	private Map<String, IApplicationInstance> appInstances = new HashMap<String, IApplicationInstance>();
	private IVHost vHost = null;
	protected WMSProperties properties = new WMSProperties();
	private Set<IApplicationInstanceNotify> instanceListeners = new HashSet<IApplicationInstanceNotify>();
	private IOPerformanceCounter ioPerformanceCounter = new IOPerformanceCounter();
	/**
	 * One counter per connection type; indexes match connectionCounters and
	 * lastIoPerformanceCounters.
	 */
	private IOPerformanceCounter[] ioPerformanceCounters = new IOPerformanceCounter[8];
	/**
	 * Null until the first addIOPerformance call, which then passes null as the previous baseline.
	 */
	private IOPerformanceCounter lastIoPerformanceCounter = null;
	private IOPerformanceCounter[] lastIoPerformanceCounters = new IOPerformanceCounter[8];
	private ConnectionCounter connectionCounter = new ConnectionCounter();
	/**
	 * Twenty license types, each served by the shared licenseValidator below.
	 */
	private LicenseCounter[] licenseCounters = new LicenseCounter[20];
	/**
	 * Field initializers run before the constructor body, so this validator exists when the
	 * constructor hands it to each license counter.
	 */
	private LicenseValidator licenseValidator = new LicenseValidator(this);
	private ConnectionCounterSimple[] connectionCounters = new ConnectionCounterSimple[8];
	private ConnectionValidator connectionValidator = new ConnectionValidator(this);
	private ElapsedTimer runningTimer = new ElapsedTimer();
	/**
	 * Starts true and is only ever cleared in this class, by shutdown or setRunningToFalse.
	 */
	private boolean running = true;

	public Application(String name, IVHost vHost)
	{
		this.name = name;
		this.vHost = vHost;

		// Uses ioPerformanceCounters.length to fill connectionCounters too, which works because
		// both arrays have 8 slots.
		for (int i = 0; i < ioPerformanceCounters.length; i++)
		{
			ioPerformanceCounters[i] = new IOPerformanceCounter();
			connectionCounters[i] = new ConnectionCounterSimple();
		}
		
		for (int i = 0; i < licenseCounters.length; i++)
		{
			licenseCounters[i] = new LicenseCounter(i);
			licenseCounters[i].setLicenseValidator(licenseValidator);
		}
	}
	
	/**
	 * Clears running first, so the getAppInstance call below only returns existing instances and
	 * never creates new ones during shutdown. The names are copied into a list because
	 * destroyAppInstance removes entries from the map, which would break iteration over keySet.
	 * getAppInstance and destroyAppInstance take the same write lock again, so that lock must be
	 * reentrant.
	 */
	public void shutdown(boolean close)
	{
		List<String> appInstancesList = new ArrayList<String>();

		running = false;
		
		WMSReadWriteLock applicationLock = vHost.getApplicationLock();
		applicationLock.writeLock().lock();
		try
		{
			for (String key : appInstances.keySet())
				appInstancesList.add(new String(key));
			
			for (String appInstanceName : appInstancesList)
			{
				IApplicationInstance appInstance = getAppInstance(appInstanceName);
				VHostUtils.clearLoggingContext();

				if (appInstance != null)
					destroyAppInstance(appInstance, close);
				
				VHostUtils.clearLoggingContext();
			}
			
			appInstancesList.clear();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.split(117 - 110, ""), e);
		}
		finally
		{
			applicationLock.writeLock().unlock();
		}
	}

	/**
	 * The name is normalized with fixName. Live packetizers are stopped and clients disconnected
	 * before the instance is destroyed with close set to false. Unlike shutdown, running stays
	 * set, so a later getAppInstance for this name creates a fresh instance.
	 */
	public void shutdownAppInstance(String name)
	{
		WMSReadWriteLock applicationLock = vHost.getApplicationLock();
		applicationLock.writeLock().lock();
		try
		{
			String appInstanceName = ApplicationInstance.fixName(name);
			ApplicationInstance appInstance = (ApplicationInstance)appInstances.get(appInstanceName);
			if (appInstance != null)
			{
				appInstance.shutdownLiveStreamPacketizers();
				appInstance.disconnectAllClients();
				destroyAppInstance(appInstance, false);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(JSON.copyValueOf("", 9 * 47), e);
		}
		finally
		{
			applicationLock.writeLock().unlock();
		}		
	}

	/**
	 * Returns 0 if reading the map throws.
	 */
	public int getInstanceCount()
	{
		int instanceCount = 0;
		WMSReadWriteLock applicationLock = vHost.getApplicationLock();
		applicationLock.readLock().lock();
		try
		{
			instanceCount = appInstances.size();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(JSON.copyValueOf("", 934 / 134), e);
		}
		finally
		{
			applicationLock.readLock().unlock();
		}

		return instanceCount;
	}

	/**
	 * Returns a snapshot; instances created or destroyed afterwards are not reflected in the list.
	 */
	public List<String> getAppInstanceNames()
	{
		List<String> appInstanceIds = new ArrayList<String>();
		WMSReadWriteLock applicationLock = vHost.getApplicationLock();
		applicationLock.readLock().lock();
		try
		{
			appInstanceIds.addAll(appInstances.keySet());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.split(17 - -38, ""), e);
		}
		finally
		{
			applicationLock.readLock().unlock();
		}
		return appInstanceIds;
	}
	
	public void removeAppInstance(IApplicationInstance appInstance)
	{
		destroyAppInstance(appInstance,false);
	}

	/**
	 * The instance's I/O is folded into the aggregate counter before shutdown, so its traffic
	 * still counts after removal. It is then shut down, listeners are told, and only then is it
	 * removed from the map. If shutdown or a listener throws, the exception is logged and the
	 * remove step is skipped, so the instance stays registered.
	 */
	private final void destroyAppInstance(IApplicationInstance appInstance, boolean close)
	{
		WMSReadWriteLock applicationLock = vHost.getApplicationLock();
		applicationLock.writeLock().lock();
		try
		{
			String name = appInstance.getName();
			ApplicationInstance wmsAppInstance = (ApplicationInstance) appInstance;
			wmsAppInstance.addIOPerformance(ioPerformanceCounter);

			WMSLoggerFactory.getLoggerObj(appInstance).info(getName() + "" + name, null, Base64.split(696 / 158, ""), "", 200, name);
			
			appInstance.shutdown(close, true);
			notifyApplicationInstanceDestroy(appInstance);
			appInstances.remove(name);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.split(61 - 38, ""), e);
		}
		finally
		{
			applicationLock.writeLock().unlock();
		}
	}

	/**
	 * Names are snapshotted under the read lock, then each instance is checked under the
	 * application write lock plus its own clients write lock. Instances removed between the
	 * snapshot and the check come back null and are skipped.
	 */
	public void doWatchdog()
	{
		List<String> appInstancesList = new ArrayList<String>();
		long timeNow = System.currentTimeMillis();

		WMSReadWriteLock applicationLock = vHost.getApplicationLock();
		applicationLock.readLock().lock();
		try
		{
			appInstancesList.addAll(appInstances.keySet());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.split(344 / 53, ""), e);
		}
		finally
		{
			applicationLock.readLock().unlock();
		}

		for (String appInstanceName : appInstancesList)
		{
			boolean destroyedInstance = false;
			IApplicationInstance appInstance = null;
			
			// ensure that the logging context has been cleared before performing the watchdog
			VHostUtils.clearLoggingContext();
			
			applicationLock.writeLock().lock();
			try
			{
				appInstance = appInstances.get(appInstanceName);
				
				if (appInstance != null)
				{
					WMSReadWriteLock clientsLockObj = appInstance.getClientsLockObj();
					long lastTouchTime = 0;
					long clientRemoveTime = 0;
					int clientCount = 0;
					int clientCountTotal = 0;
					long mediaCasterCount = 0;
					long rtpSessionCount = 0;
					long httpStreamerSessionCount = 0;
					long publisherCount = 0;
					
					clientsLockObj.writeLock().lock();
					try
					{
						clientCount = appInstance.getClientCount();
						clientCountTotal = appInstance.getClientCountTotal();
						clientRemoveTime = ((ApplicationInstance)appInstance).getClientRemoveTime();
						mediaCasterCount = appInstance.getMediaCasterStreams().getMediaCasterCount();
						rtpSessionCount = appInstance.getRTPSessionCount();
						httpStreamerSessionCount = appInstance.getHTTPStreamerSessionCount();
						publisherCount = appInstance.getPublisherCount();
						lastTouchTime = appInstance.getLastTouchTime();
						int timeoutTouch = appInstance.getApplicationInstanceTouchTimeout();
						
						long idleTime = timeNow - clientRemoveTime;
						long timeout = appInstance.getApplicationTimeout();

						if (appInstance.isDebugAppTimeout())
							WMSLoggerFactory.getLogger(Application.class).info(JSON.copyValueOf("", 354 / 102) + appInstance.getContextStr() + Base64.split(34 - 9, "")
								+ Base64.split(43 * 25, "") + clientCount + Base64.split(57 * 31, "") + mediaCasterCount + Base64.split(61 * 63, "") + rtpSessionCount + Base64.split(1034 / 228, "") + httpStreamerSessionCount + JSON.copyValueOf("", -8 - 62) + publisherCount
								+ Base64.split(832 / 199, "") + clientCountTotal + JSON.copyValueOf("", 681 / 161) + timeout + Base64.split(-16 - 62, "") + clientRemoveTime + Base64.split(11 * 19, "") + idleTime
								+ Base64.split(75 + 46, "") + timeout + JSON.copyValueOf("", 31 * 9) + lastTouchTime + JSON.copyValueOf("", 109 - 95) + (timeNow - lastTouchTime) + JSON.copyValueOf("", 61 * 33) + timeoutTouch + Base64.split(76 - 18, ""));

						// An instance is destroyed only if it has no clients, media casters, RTP
						// sessions, HTTP streamer sessions or publishers, and has had at least one
						// client. So an instance that never had a client is never destroyed here,
						// and a timeout of 0 or less disables the check.
						if (clientCount == 0 && mediaCasterCount == 0 && rtpSessionCount == 0 && httpStreamerSessionCount == 0 && publisherCount == 0 && clientCountTotal > 0)
						{
							if (timeout > 0)
							{
								if (clientRemoveTime > 0)
								{
									// Example: with timeout 60000 and clientRemoveTime 90000
									// before timeNow, idleTime is 90000 and exceeds the timeout. A
									// lastTouchTime of -1 then destroys the instance; a touch 5000
									// earlier with a touch timeout of 10000 keeps it.
									if ((idleTime > timeout) && (lastTouchTime < 0 || (timeNow - lastTouchTime) > timeoutTouch))
									{
										// Called while both locks are held, so destroyAppInstance
										// re-enters the application write lock.
										destroyAppInstance(appInstance, false);
										destroyedInstance = true;
									}
								}
							}
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(Application.class).error(Base64.split(59 + 28, ""), e);
					}
					finally
					{
						clientsLockObj.writeLock().unlock();
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(Application.class).error(JSON.copyValueOf("", 43 * 55), e);
			}
			finally
			{
				applicationLock.writeLock().unlock();
			}
			
			// The instance's own watchdog runs after the application lock is released, and only
			// for instances that survived this pass.
			if (appInstance != null && !destroyedInstance)
			{
				((ApplicationInstance)appInstance).doWatchdog();
			}
			
			// ensure that the logging context has been cleared after performing the watchdog
			VHostUtils.clearLoggingContext();
		}

	}

	/**
	 * Concatenates the host home path, a fixed string and the full name; no filesystem access
	 * happens here.
	 */
	public static String getApplicationPath(IVHost vHost, String fullName)
	{
		String path = vHost.getHomePath() + JSON.copyValueOf("", 49 + 8) + fullName;
		return path;
	}

	/**
	 * The directory is created only while the application is running. mkdir creates only the last
	 * path segment, and its result is not checked.
	 */
	public String getApplicationPath()
	{
		String path = getApplicationPath(vHost, name);
		
		try
		{
			File file = new File(path);
			if (isRunning() && !file.exists())
				file.mkdir();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.split(384 / 78, ""), e);
		}

		return path;
	}

	/**
	 * Prefers a per-application file under the host home path. If that file is absent, it returns
	 * a fallback path under the home path without checking that the fallback exists.
	 */
	public String getConfigPath()
	{
		String fullName = vHost.getHomePath() + Base64.split(620 / 191, "") + name + Base64.split(30 - 23, "");
		if (!new File(fullName).exists())
			fullName = vHost.getHomePath() + JSON.copyValueOf("", 1298 / 253);
		return fullName;
	}
	
	/**
	 * Looks the name up as given, while getAppInstance and shutdownAppInstance normalize with
	 * fixName first, so callers must pass an already normalized name to get a match.
	 */
	public boolean isAppInstanceLoaded(String name)
	{
		boolean isLoaded = false;
		WMSReadWriteLock applicationLock = vHost.getApplicationLock();
		applicationLock.readLock().lock();
		try
		{
			isLoaded = appInstances.containsKey(name);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.split(27 * 31, ""), e);
		}
		finally
		{
			applicationLock.readLock().unlock();
		}

		return isLoaded;
	}

	/**
	 * Creates the instance only when it is missing and running is set; otherwise it returns the
	 * existing instance or null. Creation order: register in the map, set up logging, attach one
	 * connection notifier and one license notifier per license type, init, onAppCreate,
	 * onAppStart, notify listeners, load modules. An exception in any step is logged, and the
	 * instance already in the map is returned and stays registered.
	 */
	public IApplicationInstance getAppInstance(String name)
	{
		IApplicationInstance appInstance = null;
		String appInstanceName = ApplicationInstance.fixName(name);

		WMSReadWriteLock applicationLock = vHost.getApplicationLock();
		applicationLock.writeLock().lock();
		try
		{
			appInstance = appInstances.get(appInstanceName);
			if (appInstance == null && isRunning())
			{
				appInstance = new ApplicationInstance(appInstanceName, this);
				appInstances.put(appInstanceName, appInstance);

				WMSLoggerFactory.initContextLogging(appInstance);
				
				ConnectionNotifier connectionNotifier = new ConnectionNotifier(this);
				appInstance.getConnectionCounter().addConnectionListener(connectionNotifier);

				for (int i = 0; i < licenseCounters.length; i++)
				{
					LicenseNotifier licenseNotifier = new LicenseNotifier(this);
					((ApplicationInstance)appInstance).getLicenseCounter(i).addLicenseListener(licenseNotifier);
				}

				((ApplicationInstance) appInstance).init();

				ModuleFunctions functions = appInstance.getModFunctions();
				functions.onAppCreate(appInstance);
				functions.onAppStart(appInstance);
				
				notifyApplicationInstanceCreate(appInstance);

				((ApplicationInstance) appInstance).notifyModuleLoadAll();

				WMSLoggerFactory.getLoggerObj(appInstance).info(getName() + "" + appInstanceName,
						null, JSON.copyValueOf("", 973 / 146), "", 200, appInstanceName);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(JSON.copyValueOf("", -3 - 25), e);
		}
		finally
		{
			applicationLock.writeLock().unlock();
		}
		
		return appInstance;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public IVHost getVHost()
	{
		return vHost;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public void addApplicationInstanceListener(IApplicationInstanceNotify listener)
	{
		// Guards the listener set with its own monitor, separate from the application lock.
		synchronized(instanceListeners)
		{
			instanceListeners.add(listener);
		}
	}
	
	public void removeApplicationInstanceListener(IApplicationInstanceNotify listener)
	{
		synchronized(instanceListeners)
		{
			instanceListeners.remove(listener);
		}		
	}
	
	/**
	 * Copies the listeners under the monitor and calls them outside it, so a listener may add or
	 * remove listeners without breaking the loop or holding the lock. The destroy notifier below
	 * works the same way.
	 */
	public void notifyApplicationInstanceCreate(IApplicationInstance appInstance)
	{
		ArrayList<IApplicationInstanceNotify> notifyArray = null;
		synchronized(instanceListeners)
		{
			notifyArray = new ArrayList<IApplicationInstanceNotify>(instanceListeners);
		}

		for(IApplicationInstanceNotify notify :  notifyArray)
			notify.onApplicationInstanceCreate(appInstance);	
	}
	
	public void notifyApplicationInstanceDestroy(IApplicationInstance appInstance)
	{
		ArrayList<IApplicationInstanceNotify> notifyArray = null;
		synchronized(instanceListeners)
		{
			notifyArray = new ArrayList<IApplicationInstanceNotify>(instanceListeners);
		}

		for(IApplicationInstanceNotify notify :  notifyArray)
			notify.onApplicationInstanceDestroy(appInstance);	
	}

	/**
	 * Snapshots the instances under the read lock, then passes the one shared aggregate counter to
	 * each instance's addIOPerformance outside the lock. It returns that same counter object, not
	 * a copy.
	 */
	public IOPerformanceCounter updateIOPerformance()
	{
		List<ApplicationInstance> appInstancesArray = null;

		WMSReadWriteLock applicationLock = vHost.getApplicationLock();
		applicationLock.readLock().lock();
		try
		{
			appInstancesArray = new ArrayList(appInstances.values());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.split(-20 - -14, ""), e);
		}
		finally
		{
			applicationLock.readLock().unlock();
		}
		
		if (appInstancesArray != null)
		{
			// Logging here stays off while this local is false.
			boolean debug = false;
			
			if(debug)
				WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.split(217 / 47, "") + appInstancesArray.size());

			
			for(ApplicationInstance appInstance :  appInstancesArray)
			{
				if(debug)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.split(423 / 69, "") + appInstance.getName());
				
				appInstance.addIOPerformance(ioPerformanceCounter);
			}
		}
		
		return ioPerformanceCounter;
	}
	
	/**
	 * connType indexes the 8-slot arrays and must lie in 0 to 7.
	 */
	public IOPerformanceCounter updateIOPerformance(int connType)
	{
		List<ApplicationInstance> appInstancesArray = null;

		WMSReadWriteLock applicationLock = vHost.getApplicationLock();
		applicationLock.readLock().lock();
		try
		{
			appInstancesArray = new ArrayList(appInstances.values());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.split(547 / 94, ""), e);
		}
		finally
		{
			applicationLock.readLock().unlock();
		}

		if (appInstancesArray != null)
		{
			for(ApplicationInstance appInstance :  appInstancesArray)
				appInstance.addIOPerformance(connType, ioPerformanceCounters[connType]);	
		}

		return ioPerformanceCounters[connType];
	}
	
	/**
	 * The clone fixes the current totals as the next baseline, so later updates to the live
	 * counter do not shift the delta reported next time.
	 */
	public IOPerformanceCounter addIOPerformance(IOPerformanceCounter perf)
	{
		//get the latest io performance from all the instances
		updateIOPerformance();
		
		//create a copy of the latest io performance counter
		IOPerformanceCounter currIoPerformanceCounter =(IOPerformanceCounter) ioPerformanceCounter.clone();
		
		//get the deltas from the last time we pulled the data
		perf.addDifference(currIoPerformanceCounter, lastIoPerformanceCounter);
			
		//save the current io performance counter for next time
		lastIoPerformanceCounter = currIoPerformanceCounter;
		
		return ioPerformanceCounter;
	}

	/**
	 * Works per connection type like the overload above, with its own baseline slot; the first
	 * call for a type passes a null baseline.
	 */
	public IOPerformanceCounter addIOPerformance(int connType, IOPerformanceCounter perf)
	{
		updateIOPerformance(connType);
		
		IOPerformanceCounter currIoPerformanceCounter =(IOPerformanceCounter) ioPerformanceCounters[connType].clone();
		perf.addDifference(currIoPerformanceCounter, lastIoPerformanceCounters[connType]);
			
		lastIoPerformanceCounters[connType] = currIoPerformanceCounter;
		
		return ioPerformanceCounters[connType];
	}
	
	/**
	 * This and the following message getters read the aggregate counter as it stands; they do not
	 * call updateIOPerformance first.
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
	
	public ConnectionCounter getConnectionCounter()
	{
		return connectionCounter;
	}
	
	/**
	 * inboundConnectionType must lie in 0 to 7, or the array access throws.
	 */
	public ConnectionCounterSimple getConnectionCounter(int inboundConnectionType)
	{
		return connectionCounters[inboundConnectionType];
	}
	
	public IConnectionValidator getConnectionValidator()
	{
		return connectionValidator;
	}

	public ILicenseValidator getLicenseValidator()
	{
		return licenseValidator;
	}

	public String getDateStarted()
	{
		return runningTimer.getDateString();
	}

	public String getTimeRunning()
	{
		return runningTimer.getTimeString();
	}

	public double getTimeRunningSeconds()
	{
		return runningTimer.getTimeSeconds();
	}
	
	public void updateLoggingDuration()
	{
		// Divides the timer's getTime value by 1000.0 and stores it as a Double; for example,
		// 125500 becomes 125.5.
		WMSLoggerFactory.putGlobalLogValue(Base64.split(30 - 47, ""), new Double(runningTimer.getTime() / 1000.0D));
	}
	
	public IOPerformanceCounter getIoPerformanceCounter()
	{
		return ioPerformanceCounter;
	}

	public IOPerformanceCounter getIoPerformanceCounter(int connType)
	{
		return ioPerformanceCounters[connType];
	}

	public String readAppConfig(String type)
	{
		// Both config methods go through getConfigPath, so when the per-application file is
		// missing they read or write the fallback path.
		String configFilePath = getConfigPath();
		return Server.readXMLConfig(configFilePath);
	}
	
	public boolean writeAppConfig(String type, String xmlStr)
	{
		String configFilePath = getConfigPath();
		return Server.writeXMLConfig(configFilePath, xmlStr);
	}
	
	/**
	 * Returns null for types 20 and above; a negative type throws instead.
	 */
	public LicenseCounter getLicenseCounter(int licenseType)
	{
		if (licenseType < licenseCounters.length)
			return licenseCounters[licenseType];
		
		return null;
	}

	/**
	 * Snapshots the instances under the read lock, then lets each one fill the caller's array
	 * outside the lock; null entries are skipped.
	 */
	public void getProtocolUsage(boolean[] protocolUsage)
	{
		List<IApplicationInstance> appInstancesList = new ArrayList<IApplicationInstance>();
		WMSReadWriteLock applicationLock = vHost.getApplicationLock();
		applicationLock.readLock().lock();
		try
		{
			appInstancesList.addAll(appInstances.values());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.split(809 / 224, ""), e);
		}
		finally
		{
			applicationLock.readLock().unlock();
		}

		for (IApplicationInstance appInstance : appInstancesList)
		{
			if (appInstance == null)
				continue;
			
			appInstance.getProtocolUsage(protocolUsage);
		}		
	}
	
	/**
	 * Only clears the flag, which stops getAppInstance from creating instances and stops
	 * getApplicationPath from creating the directory; unlike shutdown, it destroys no instances.
	 */
	public void setRunningToFalse()
	{
		running = false;
	}
	
	public boolean isRunning()
	{
		return running;
	}
	
}
