/*
 * Looks up a PlayReady key for each stream through a key cache and writes it into the encryption
 * info that the Cupertino, Smooth Streaming and MPEG-DASH streamers pass in, for both VOD sessions
 * and live packetizers. onAppStart reads the settings from the application properties, picks a key
 * source (a configured class or a stream map file), builds the key cache and starts a daemon
 * worker thread; doWork trims the cache. Each of the six encryption callbacks first checks its
 * format flag and isSetupGood, then calls keyCache.lookupKey and switches on the response status.
 * Status 1 notifies the registered listeners, copies the key in and adds a stream license;
 * statuses 3 and 5 fill in random keys only when ifFailFakeKey is set. keyCache, appInstance and
 * drmKey are only assigned in onAppStart, so that method must run before any callback.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.cenc.CencDRMInfoPlayready;
import com.lanteza.wms.drm.cenc.CencInfo;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.file.IHTTPStreamerMPEGDashIndex;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer.HTTPStreamerSessionMPEGDash;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.io.File;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * Holds per-application configuration plus a listener set shared between callback threads; the
 * listener set is guarded by synchronizing on the set itself.
 */
public class ModuleDRMBuyDRM extends ModuleBase
{
	public static final String DEFAULT_DRMBUYDRMSTREAMNAMEMAPFILE = "";
	public static final String BUYDRM_SERVICEURL = "";

	public static final String CR = "\n";
	
	/**
	 * Replaced by the application property in onAppStart, with this value as the default;
	 * isSetupGood needs it to be non-null.
	 */
	private String serviceUrl = Base64.split(70 + 57, "");
	/**
	 * Starts as null, so unless the property is set, isSetupGood stays false and every callback
	 * returns after logging a warning.
	 */
	private String userKey = null;
	private String serverKey = Base64.split(24 - 2, "");
	/**
	 * Put at the front of the MD5 input in keyIdGenSharedSecret(); it may stay null when the
	 * property is absent.
	 */
	private String keyIdGenSharedSecret = null;
	/**
	 * Appended to a fixed prefix in onAppStart to build drmKey, the name under which PlayReady
	 * entries are stored in a CencInfo.
	 */
	private String drmKeySuffix = JSON.copyValueOf("", 39 - 5);
	private IApplicationInstance appInstance = null;
	
	/**
	 * Filled in onAppStart with the vhost, application and instance names; copyEnvMap hands out
	 * copies, while getEnvMap returns this live map.
	 */
	private Map<String, String> envMap = new HashMap<String, String>();
	
	/**
	 * Set only when no key-info class is configured and the map file property is non-empty; it
	 * counts as a key source in isSetupGood.
	 */
	private File streamMapFilePtr = null;
	
	private boolean debugLog = false;
	private String pathDelimiter = "";
	private String nameDelimiter = "";
	
	/**
	 * Exposed through getLock; isServerAvailable briefly synchronizes on it.
	 */
	private Object lock = new Object();

	private BuyDRMWorker worker = null;
	/**
	 * Passed to worker.setInterval in onAppStart, so a later setWorkInterval call does not reach
	 * an already running worker.
	 */
	private int workInterval = 250;
	
	/**
	 * 30*60*1000 = 1,800,000; it can be overridden by a property and is exposed through
	 * getCacheTimeout.
	 */
	private int cacheTimeout = 30*60*1000;
	private BuyDRMKeyCache keyCache = null;
		
	/**
	 * When true, lookup statuses 3 and 5 get random key material with failLicenseURL instead of
	 * leaving the encryption info unchanged.
	 */
	private boolean ifFailFakeKey = false;
	private String failLicenseURL = JSON.copyValueOf("", 39 * 51); 

	/**
	 * Read from a property in onAppStart and exposed through getRequestTimeout.
	 */
	private int requestTimeout = 5000;

	private int connectTimeout = 5000;
	
	/**
	 * Set when a key-info class is configured; in that case no stream map file is loaded.
	 */
	private IBuyDRMStreamNameToKeyInfo streamNameToKeyInfo = null;

	/**
	 * Assigned in the constructor only after the license checks pass; keyIdGenRandom draws from
	 * it.
	 */
	private Random random = null;
	
	/**
	 * A HashSet, so adding the same listener object twice keeps one entry, and notification order
	 * is not registration order.
	 */
	private Set<IBuyDRMStreamActionNotify> actionNotifiers = new HashSet<IBuyDRMStreamActionNotify>();
	
	/**
	 * Defaults to true: on a status-1 lookup every callback builds and logs a multi-field line
	 * with vhost, context, stream, key ID, content ID and media ID.
	 */
	private boolean verboseLog = true;
	
	/**
	 * All three format flags default to false, so each callback returns at once until its flag is
	 * enabled in the properties.
	 */
	private boolean smoothStreamingEnabled = false;
	private boolean cupertinoEnabled = false;
	private boolean mpegDashEnabled = false;
    
	public ModuleDRMBuyDRM() throws LicensingException
	{
		// the module only loads with a matching server license
		try
		{
			// Reads the token and a BigInteger from the shared MediaStreamBase.sinfo map and
			// combines them into a license text.
			String token = (String)MediaStreamBase.sinfo.get("");
			
			String licenseInfo = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), token);
			// Both lookups must be found in the license text; a missing one throws
			// LicensingException, and the module cannot be constructed.
			if (licenseInfo.indexOf(""+(String)MediaStreamBase.sinfo.get(Base64.split(21 * 33, ""))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(69+64))) < 0)
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
			if (licenseInfo.indexOf(""+(String)MediaStreamBase.sinfo.get(Base64.split(1121 / 234, ""))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(6+133))) < 0)
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
		catch (Exception e)
		{
			// Any failure in the checks, such as a missing map entry or a wrong type, becomes the
			// same LicensingException.
			throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
		
		this.random = new SecureRandom();
	}

	public void onAppStart(IApplicationInstance appInstance)
	{
		// Stored first because the rest of this method, and every later callback, logs the
		// instance's context string.
		this.appInstance = appInstance;

		getLogger().info(JSON.copyValueOf("", 32 - -40)+appInstance.getContextStr()+"");
		
		// Each setting below reads a property with the field's current value as its default, so an
		// unset property keeps the field initializer.
		WMSProperties props = appInstance.getProperties();

		serviceUrl = props.getPropertyStr(JSON.copyValueOf("", 1401 / 236), serviceUrl);
		userKey = props.getPropertyStr(Base64.split(506 / 147, ""), userKey);
		serverKey = props.getPropertyStr(Base64.split(1280 / 218, ""), serverKey);
		
		debugLog = props.getPropertyBoolean(Base64.split(-56 - 56, ""), debugLog);
		verboseLog = props.getPropertyBoolean(Base64.split(1672 / 239, ""), verboseLog);
		pathDelimiter = props.getPropertyStr(Base64.split(23 * 49, ""), pathDelimiter);
		nameDelimiter = props.getPropertyStr(JSON.copyValueOf("", 19 * 39), nameDelimiter);
		
		workInterval = props.getPropertyInt(Base64.split(94 + 106, ""), workInterval);
		
		cacheTimeout = props.getPropertyInt(JSON.copyValueOf("", 36 - 12), cacheTimeout);
		
		ifFailFakeKey = props.getPropertyBoolean(Base64.split(-28 - 48, ""), ifFailFakeKey);
		failLicenseURL = props.getPropertyStr(Base64.split(23 + 81, ""), failLicenseURL);
		
		requestTimeout = props.getPropertyInt(Base64.split(41 * 5, ""), requestTimeout);
		connectTimeout = props.getPropertyInt(JSON.copyValueOf("", 43 - 5), connectTimeout);
		
		keyIdGenSharedSecret = props.getPropertyStr(Base64.split(510 / 73, ""), keyIdGenSharedSecret);
		drmKeySuffix = props.getPropertyStr(JSON.copyValueOf("", 57 * 39), drmKeySuffix);
		// drmKey is rebuilt on each start from a fixed prefix plus drmKeySuffix; hasPlayReadyDrm
		// and applyCencDrmInfo both key on it.
		drmKey = JSON.copyValueOf("", 445 / 111)+drmKeySuffix;
		
		smoothStreamingEnabled = props.getPropertyBoolean(Base64.split(797 / 236, ""), smoothStreamingEnabled);
		cupertinoEnabled = props.getPropertyBoolean(Base64.split(11 * 9, ""), cupertinoEnabled);
		mpegDashEnabled = props.getPropertyBoolean(Base64.split(-43 - 13, ""), mpegDashEnabled);
		
		// Splits the optional listener list, trims each item and skips empty ones; each remaining
		// class name is loaded by addActionListener(String).
		String actionNotifyList = props.getPropertyStr(JSON.copyValueOf("", 21 - -14), null);
		if (actionNotifyList != null)
		{
			String[] items = actionNotifyList.split("");
			for(int i=0; i<items.length; i++)
			{
				String item = items[i].trim();
				if (item.length() > 0)
					addActionListener(item);
			}
		}
	    
	    // Hands the delimiter to the shared map-file holder before any map file is loaded.
	    BuyDRMStreamNameMapFiles.setNameDelimeter(nameDelimiter);
	    
		// A missing userKey is only logged; start-up continues, but isSetupGood stays false.
		if (userKey == null)
			getLogger().error(Base64.split(31 - 4, ""));
	    
		BuyDRMStreamNameMapFiles.setNameDelimeter(nameDelimiter);
		
		// Vhost name, vhost home path, application name and instance name; used only to expand
		// variables in the map file path.
		Map<String, String> dsMap = new HashMap<String, String>();
		dsMap.put(Base64.split(101 + 89, ""), appInstance.getVHost().getName());
		dsMap.put(Base64.split(-65 - 35, ""), appInstance.getVHost().getHomePath());
		dsMap.put(Base64.split(35 * 47, ""), appInstance.getApplication().getName());
		dsMap.put(JSON.copyValueOf("", 59 * 37), appInstance.getName());

		// A configured class takes precedence over the map file: it is loaded by name, built with
		// its no-arg constructor and given init(appInstance).
		String streamNameToKeyIdClass = props.getPropertyStr(JSON.copyValueOf("", 94 - 9));
		if (streamNameToKeyIdClass != null)
		{
			try
			{
				Class streamNameToKeyInfoClassPtr = Class.forName(streamNameToKeyIdClass);
				if (streamNameToKeyInfoClassPtr != null)
				{
					streamNameToKeyInfo = (IBuyDRMStreamNameToKeyInfo)streamNameToKeyInfoClassPtr.newInstance();
					if (streamNameToKeyInfo != null)
						streamNameToKeyInfo.init(appInstance);
				}
				else
					getLogger().warn(Base64.split(56 - 22, "")+streamNameToKeyIdClass);
			}
			catch(Exception e)
			{
				// Failures are logged without rethrowing; if the class could not be built, the
				// field stays null and no map file is read, so isSetupGood returns false.
				getLogger().error(JSON.copyValueOf("", 69 + 78), e);
			}
		}
		else
		{
			// Defaults to the empty string; empty or null leads to the warning below, and there is
			// no key source.
			String mapFilePath = props.getPropertyStr(JSON.copyValueOf("", 24 - 15), "");
			if (mapFilePath!=null && !mapFilePath.isEmpty())
			{
			    // Variables in the path are expanded from dsMap before the File is created.
			    mapFilePath = SystemUtils.expandEnvironmentVariables(mapFilePath, dsMap);
			    streamMapFilePtr = new File(mapFilePath);
			    if (debugLog)
			    	getLogger().info(JSON.copyValueOf("", -34 - -14)+streamMapFilePtr.getAbsolutePath());
			}
			else
				getLogger().warn(Base64.split(44 - 31, ""));
		}

	    // Loads the map file into the shared BuyDRMStreamNameMapFiles instance; the return value
	    // is not kept here.
	    if (streamMapFilePtr != null)
	    	BuyDRMStreamNameMapFiles.getInstance().getMapFile(streamMapFilePtr);
	    
	    // Two of these entries are set to the same instance name under different keys.
	    envMap.put(Base64.split(7 * 41, ""), appInstance.getVHost().getName());
	    envMap.put(Base64.split(551 / 136, ""), appInstance.getApplication().getName());
	    envMap.put(Base64.split(35 * 59, ""), appInstance.getName());
	    envMap.put(Base64.split(49 - -41, ""), appInstance.getName());
	    
	    // initilalize key cache
	    keyCache = new BuyDRMKeyCache(this); 
	    
		// A daemon thread does not keep the JVM alive; onAppStop stops it and drops the reference.
		worker = new BuyDRMWorker(this);
		worker.setInterval(workInterval);
		worker.setDaemon(true);
		worker.setName(JSON.copyValueOf("", 117 - 4));
		worker.start();
	}
	
	/**
	 * Builds the key ID from secret + vhost name + context string + stream name, takes the MD5
	 * digest and copies its first 16 bytes. The same inputs always give the same key ID, while a
	 * different vhost or context gives a different one; a null secret joins the input as the text
	 * "null".
	 */
	protected byte[] keyIdGenSharedSecret(IApplicationInstance appInstance, String streamName)
	{
		String keyIdStr = getKeyIdGenSharedSecret()+""+appInstance.getVHost().getName()+""+appInstance.getContextStr()+""+streamName;
		
		byte[] digest = MD5DigestUtils.generateHashBytes(keyIdStr);
		byte[] keyId = new byte[16];
		System.arraycopy(digest,0,keyId,0,keyId.length);
		return keyId;
	}
	
	/**
	 * Ignores both arguments and returns 16 bytes from the SecureRandom, so each call gives a new
	 * key ID.
	 */
	protected byte[] keyIdGenRandom(IApplicationInstance appInstance, String streamName)
	{
		byte[] keyId = new byte[16];
		random.nextBytes(keyId);
		return keyId;
	}
	
	/**
	 * True only when serviceUrl, userKey and serverKey are all non-null and at least one key
	 * source exists (a map file or a key-info class).
	 */
	public boolean isSetupGood()
	{
		if (serviceUrl != null && userKey != null && serverKey != null)
			return (streamMapFilePtr != null || streamNameToKeyInfo != null);
		return false;
	}

	/**
	 * Shallow copy: callers can add or change entries without touching envMap, but the String
	 * values are shared.
	 */
	public Map<String, String> copyEnvMap()
	{
		Map<String, String> newMap = new HashMap<String, String>();
		newMap.putAll(envMap);
		return newMap;
	}
	
	/**
	 * Creates a PlayReadyKeyInfo on the Cupertino info when it has none, sets the method value
	 * 101, then copies the key ID, content key, checksum, license URL, WRMDSID and custom
	 * attributes from the cache response.
	 */
	private final void applyCupertinoKeyInfo(CupertinoEncInfo cupertinoEncInfo, BuyDRMKeyCacheResponse keyCacheResponse)
	{
		PlayReadyKeyInfo playReadyKeyInfo = cupertinoEncInfo.getPlayReadyKeyInfo();
		if (playReadyKeyInfo == null)
		{
			playReadyKeyInfo = new PlayReadyKeyInfo();
			cupertinoEncInfo.setPlayReadyKeyInfo(playReadyKeyInfo);
		}
		
		// setFakeKey(CupertinoEncInfo) sets the same method value, so real and random keys are
		// signalled the same way.
		cupertinoEncInfo.setEncMethod(101);
		
		playReadyKeyInfo.setChecksum(keyCacheResponse.getKeyInfo().getChecksum());
		playReadyKeyInfo.setKeyId(keyCacheResponse.getKeyInfo().getKeyId());
		playReadyKeyInfo.setContentKey(keyCacheResponse.getKeyInfo().getContentKey());
		playReadyKeyInfo.setLicenseURL(keyCacheResponse.getKeyInfo().getLicenseURL());
		playReadyKeyInfo.setWRMDSID(keyCacheResponse.getKeyInfo().getWRMDSID());
		playReadyKeyInfo.addWRMCustomAttributes(keyCacheResponse.getKeyInfo().getWRMCustomAttributes());
	}
	
	/**
	 * Copies the same six values as applyCupertinoKeyInfo into an existing PlayReadyKeyInfo,
	 * without creating it or touching any method setting.
	 */
	private final void applyKeyInfo(PlayReadyKeyInfo playReadyKeyInfo, BuyDRMKeyCacheResponse keyCacheResponse)
	{
		playReadyKeyInfo.setChecksum(keyCacheResponse.getKeyInfo().getChecksum());
		playReadyKeyInfo.setKeyId(keyCacheResponse.getKeyInfo().getKeyId());
		playReadyKeyInfo.setContentKey(keyCacheResponse.getKeyInfo().getContentKey());
		playReadyKeyInfo.setLicenseURL(keyCacheResponse.getKeyInfo().getLicenseURL());
		playReadyKeyInfo.setWRMDSID(keyCacheResponse.getKeyInfo().getWRMDSID());
		playReadyKeyInfo.addWRMCustomAttributes(keyCacheResponse.getKeyInfo().getWRMCustomAttributes());
	}
	
	/**
	 * Draws a 16-byte key ID, a 16-byte content key and an 8-byte checksum from a new
	 * SecureRandom, and uses failLicenseURL as the license URL. WRMDSID and custom attributes are
	 * not set, so any values already on the object stay.
	 */
	protected void setFakeKey(CupertinoEncInfo cupertinoEncInfo)
	{
	    Random randomizer = new SecureRandom();
	    
	    byte[] randomKeyId = new byte[16];
	    byte[] randomContentKey = new byte[16];
	    byte[] randomChecksum = new byte[8];
	    randomizer.nextBytes(randomKeyId);
	    randomizer.nextBytes(randomContentKey);
	    randomizer.nextBytes(randomChecksum);
		
		PlayReadyKeyInfo playReadyKeyInfo = cupertinoEncInfo.getPlayReadyKeyInfo();
		if (playReadyKeyInfo == null)
		{
			playReadyKeyInfo = new PlayReadyKeyInfo();
			cupertinoEncInfo.setPlayReadyKeyInfo(playReadyKeyInfo);
		}
		
		cupertinoEncInfo.setEncMethod(101);
		
		playReadyKeyInfo.setKeyId(randomKeyId);
		playReadyKeyInfo.setContentKey(randomContentKey);
		playReadyKeyInfo.setChecksum(randomChecksum);
		playReadyKeyInfo.setLicenseURL(failLicenseURL);
	}
	
	/**
	 * Same random fill as the Cupertino overload, written straight into the given
	 * PlayReadyKeyInfo.
	 */
	protected void setFakeKey(PlayReadyKeyInfo playReadyKeyInfo)
	{
	    Random randomizer = new SecureRandom();
	    
	    byte[] randomKeyId = new byte[16];
	    byte[] randomContentKey = new byte[16];
	    byte[] randomChecksum = new byte[8];
	    randomizer.nextBytes(randomKeyId);
	    randomizer.nextBytes(randomContentKey);
	    randomizer.nextBytes(randomChecksum);
		
		playReadyKeyInfo.setKeyId(randomKeyId);
		playReadyKeyInfo.setContentKey(randomContentKey);
		playReadyKeyInfo.setChecksum(randomChecksum);
		playReadyKeyInfo.setLicenseURL(failLicenseURL);
	}

	/**
	 * VOD Cupertino path: sessions without a stream name are skipped silently, while a bad setup
	 * or a null cache response is logged and skipped.
	 */
	public void onHTTPCupertinoEncryptionKeyVODChunk(HTTPStreamerSessionCupertino httpSession, IHTTPStreamerCupertinoIndex cupertinoIndexFile, CupertinoEncInfo cupertinoEncInfo, long audioStartTime, int audioCodecBytes)
	{
		if (!cupertinoEnabled)
			return;
		
		String streamName = httpSession.getStreamName();
		if (streamName == null)
			return;
		
		if (!isSetupGood())
		{
			getLogger().warn(JSON.copyValueOf("", 490 / 153)+appInstance.getContextStr()+""+streamName+JSON.copyValueOf("", 654 / 120));
			return;
		}
		
		// Passes the session and its properties, but no CencInfo, to the cache.
		BuyDRMKeyCacheResponse keyCacheResponse = keyCache.lookupKey(appInstance, streamName, httpSession, httpSession.getProperties(), null, Base64.split(7 - 44, ""));
		if (keyCacheResponse == null)
		{
			getLogger().warn(JSON.copyValueOf("", 68 - 28)+appInstance.getContextStr()+""+streamName+Base64.split(107 + 85, ""));
			return;
		}

		boolean notifyLicenseAdded = false;

		BuyDRMKeyInfo buyDRMKeyInfo = null;
		
		// Only statuses 0, 1, 2, 3 and 5 are handled; any other value leaves cupertinoEncInfo
		// unchanged and adds no license.
		switch(keyCacheResponse.getStatus())
		{
			// Status 0 only logs; the encryption info is left as the streamer supplied it.
			case 0:
				getLogger().warn(Base64.split(76 + 54, "")+appInstance.getContextStr()+""+streamName+Base64.split(15 * 39, ""));
				break;
				
			case 1:
				if (debugLog)
					getLogger().info(JSON.copyValueOf("", 92 + 4)+appInstance.getContextStr()+""+streamName+JSON.copyValueOf("", 548 / 86)); 
				
				// Listeners receive the key ID string and the content and media IDs before the key
				// is written into cupertinoEncInfo.
				buyDRMKeyInfo = new BuyDRMKeyInfo(keyCacheResponse.getKeyInfo().getKeyIdAsString(), keyCacheResponse.getContentId(), keyCacheResponse.getMediaId());
				if (verboseLog)
				{
					StringBuffer msgStr = new StringBuffer();
					msgStr.append(Base64.split(31 * 15, ""));
					msgStr.append(JSON.copyValueOf("", 29 - 58)+appInstance.getVHost().getName()+JSON.copyValueOf("", 46 + 119));
					msgStr.append(Base64.split(63 + 48, "")+appInstance.getContextStr()+JSON.copyValueOf("", 3 * 31));
					msgStr.append(Base64.split(27 - 18, "")+streamName+Base64.split(1136 / 214, ""));
					msgStr.append(Base64.split(1355 / 210, "")+httpSession.getSessionId()+JSON.copyValueOf("", 1106 / 223));
					msgStr.append(Base64.split(78 - 8, "")+buyDRMKeyInfo.getKeyId()+JSON.copyValueOf("", 495 / 73));
					msgStr.append(JSON.copyValueOf("", 1486 / 253)+buyDRMKeyInfo.getContentId()+JSON.copyValueOf("", 57 * 35));
					msgStr.append(Base64.split(-27 - -12, "")+buyDRMKeyInfo.getMediaId()+"");
					msgStr.append("");
					getLogger().info(msgStr.toString());
				}
				
				notifyBuyDRMHTTPCupertinoStreamingPlayReadyCreateVOD(appInstance, httpSession, buyDRMKeyInfo);
				applyCupertinoKeyInfo(cupertinoEncInfo, keyCacheResponse);
				notifyLicenseAdded = true;
				break;
				
			// Status 2 logs only when debugLog is set and changes nothing.
			case 2:
				if (debugLog)
					getLogger().info(Base64.split(49 - 42, "")+appInstance.getContextStr()+""+streamName+Base64.split(55 * 9, "")); 
				break;
				
			// Statuses 3 and 5 log the status string; a random key is applied only if
			// ifFailFakeKey is set, and no license is added in either case.
			case 3:
				getLogger().warn(Base64.split(24 - 10, "")+appInstance.getContextStr()+""+streamName+JSON.copyValueOf("", 43 - 44)+keyCacheResponse.getStatusStr()); 
				if (ifFailFakeKey)
					setFakeKey(cupertinoEncInfo);
				break;
				
			case 5:
				getLogger().warn(JSON.copyValueOf("", 54 - -8)+appInstance.getContextStr()+""+streamName+JSON.copyValueOf("", 1129 / 254)+keyCacheResponse.getStatusStr()); 
				if (ifFailFakeKey)
					setFakeKey(cupertinoEncInfo);
				break;
		}
		
		// A license is added only after a status-1 key; VOD paths pass 10 and take the stream from
		// the session, while live paths pass 9.
		if (notifyLicenseAdded)
		{
			IMediaStream stream = httpSession.getStream();
			if (stream != null)
				stream.getStreams().addLicense(stream, 10);
		}
	}
	
	/**
	 * Smooth Streaming VOD: same flow as the Cupertino VOD path, but the cache gets null
	 * properties and the caller's keyInfo is filled in place.
	 */
	public void onHTTPSmoothStreamingPlayReadyCreateVOD(HTTPStreamerSessionSmoothStreamer httpSession, PlayReadyKeyInfo keyInfo)
	{
		if (!smoothStreamingEnabled)
			return;
		
		String streamName = httpSession.getStreamName();
		if (streamName == null)
			return;
		
		if (!isSetupGood())
		{
			getLogger().warn(Base64.split(92 + 39, "")+appInstance.getContextStr()+""+streamName+Base64.split(4 + 1, ""));
			return;
		}
		
		BuyDRMKeyCacheResponse keyCacheResponse = keyCache.lookupKey(appInstance, streamName, httpSession, null, null, JSON.copyValueOf("", 7 * 43));
		if (keyCacheResponse == null)
		{
			getLogger().warn(Base64.split(115 - 14, "")+appInstance.getContextStr()+""+streamName+Base64.split(1 + 55, ""));
			return;
		}

		boolean notifyLicenseAdded = false;

		BuyDRMKeyInfo buyDRMKeyInfo = null;
		
		switch(keyCacheResponse.getStatus())
		{
			case 0:
				getLogger().warn(JSON.copyValueOf("", 111 + 75)+appInstance.getContextStr()+""+streamName+JSON.copyValueOf("", 27 * 53));
				break;
				
			case 1:
				if (debugLog)
					getLogger().info(Base64.split(-14 - -39, "")+appInstance.getContextStr()+""+streamName+JSON.copyValueOf("", -39 - 33)); 
				
				buyDRMKeyInfo = new BuyDRMKeyInfo(keyCacheResponse.getKeyInfo().getKeyIdAsString(), keyCacheResponse.getContentId(), keyCacheResponse.getMediaId());
				if (verboseLog)
				{
					StringBuffer msgStr = new StringBuffer();
					msgStr.append(JSON.copyValueOf("", 178 / 51));
					msgStr.append(JSON.copyValueOf("", 35 * 5)+appInstance.getVHost().getName()+JSON.copyValueOf("", 51 - 13));
					msgStr.append(JSON.copyValueOf("", -13 - -28)+appInstance.getContextStr()+Base64.split(38 - 36, ""));
					msgStr.append(JSON.copyValueOf("", 53 * 59)+streamName+JSON.copyValueOf("", 49 * 53));
					msgStr.append(JSON.copyValueOf("", 55 * 41)+httpSession.getSessionId()+JSON.copyValueOf("", 287 / 54));
					msgStr.append(JSON.copyValueOf("", 203 / 38)+buyDRMKeyInfo.getKeyId()+Base64.split(1217 / 224, ""));
					msgStr.append(JSON.copyValueOf("", 338 / 71)+buyDRMKeyInfo.getContentId()+JSON.copyValueOf("", 39 * 19));
					msgStr.append(Base64.split(32 + 6, "")+buyDRMKeyInfo.getMediaId()+"");
					msgStr.append("");
					getLogger().info(msgStr.toString());
				}
				
				notifyBuyDRMHTTPSmoothStreamingPlayReadyCreateVOD(appInstance, httpSession, buyDRMKeyInfo);
				applyKeyInfo(keyInfo, keyCacheResponse);
				notifyLicenseAdded = true;
				break;
				
			case 2:
				if (debugLog)
					getLogger().info(Base64.split(-33 + 75, "")+appInstance.getContextStr()+""+streamName+JSON.copyValueOf("", 11 * 19)); 
				break;
				
			case 3:
				getLogger().warn(Base64.split(53 * 21, "")+appInstance.getContextStr()+""+streamName+JSON.copyValueOf("", -5 - 11)+keyCacheResponse.getStatusStr()); 
				if (ifFailFakeKey)
					setFakeKey(keyInfo);
				break;
				
			case 5:
				getLogger().warn(Base64.split(728 / 163, "")+appInstance.getContextStr()+""+streamName+Base64.split(-22 - -25, "")+keyCacheResponse.getStatusStr()); 
				if (ifFailFakeKey)
					setFakeKey(keyInfo);
				break;
		}
		
		if (notifyLicenseAdded)
		{
			IMediaStream stream = httpSession.getStream();
			if (stream != null)
				stream.getStreams().addLicense(stream, 10);
		}
	}
	
	/**
	 * The first PlayReady key on a CencInfo (KID still null) also sets algorithm 1, the content
	 * key bytes and the KID; later keys only add a DRM entry under drmKey.
	 */
	private final void applyCencDrmInfo(PlayReadyKeyInfo playReadyKeyInfo, CencInfo cencInfo)
	{
		// the first key also sets the algorithm, content key and KID
		if (cencInfo.getKID() == null)
		{
			CencDRMInfoPlayready cencDrmInfo = new CencDRMInfoPlayready();
			cencDrmInfo.setPlayReadyKeyInfo(playReadyKeyInfo);
			cencInfo.addDRM(drmKey, cencDrmInfo);
			cencInfo.setAlgorithm(1);
			cencInfo.setEncKeyBytes(playReadyKeyInfo.getContentKey());
			cencInfo.setKID(playReadyKeyInfo.getKeyIdAsString());
		}
		else
		{
			CencDRMInfoPlayready cencDrmInfo = new CencDRMInfoPlayready();
			cencDrmInfo.setPlayReadyKeyInfo(playReadyKeyInfo);
			cencInfo.addDRM(drmKey, cencDrmInfo);
		}
	}
	
	/**
	 * True only when a KID is already set and a DRM entry is stored under drmKey; it scans every
	 * DRM key and stops at the first match.
	 */
	private final boolean hasPlayReadyDrm(CencInfo cencInfo)
	{
		boolean r = false;
		if (cencInfo.getKID() != null)
		{
	        Iterator<String> keyIter = cencInfo.getDRMs().keySet().iterator();
	        while(keyIter.hasNext())
	        {
	            String k = keyIter.next();
	            if (k.equals(drmKey))
	            {
	            	r = true;
	            	break;
	            }
	        }
		}
		
		return r;
	}
	
	/**
	 * MPEG-DASH VOD: once a CencInfo carries a PlayReady entry, later calls for it return before
	 * any cache lookup.
	 */
	public void onHTTPMPEGDashEncryptionKeyVODChunk(HTTPStreamerSessionMPEGDash httpSession, IHTTPStreamerMPEGDashIndex mpdIndexFile, CencInfo cencInfo, long startTime)
	{
		if (!mpegDashEnabled)
			return;
		
		String streamName = httpSession.getStreamName();
		if (streamName == null)
			return;
		
		if (!isSetupGood())
		{
			getLogger().warn(Base64.split(25 * 57, "")+appInstance.getContextStr()+""+streamName+Base64.split(9 * 37, ""));
			return;
		}
		
		if (hasPlayReadyDrm(cencInfo))
			return;
		
		// Unlike the live DASH path, this passes the CencInfo itself to lookupKey along with the
		// session properties.
		BuyDRMKeyCacheResponse keyCacheResponse = keyCache.lookupKey(appInstance, streamName, httpSession, httpSession.getProperties(), cencInfo, JSON.copyValueOf("", 71 + 21));
		if (keyCacheResponse == null)
		{
			getLogger().warn(JSON.copyValueOf("", 23 + 53)+appInstance.getContextStr()+""+streamName+Base64.split(68 + 111, ""));
			return;
		}

		boolean notifyLicenseAdded = false;

		BuyDRMKeyInfo buyDRMKeyInfo = null;
		
		switch(keyCacheResponse.getStatus())
		{
			case 0:
				getLogger().warn(Base64.split(-27 - 52, "")+appInstance.getContextStr()+""+streamName+Base64.split(21 + 103, ""));
				break;
				
			case 1:
				if (debugLog)
					getLogger().info(JSON.copyValueOf("", -19 - 4)+appInstance.getContextStr()+""+streamName+JSON.copyValueOf("", 74 + 97)); 
				
				buyDRMKeyInfo = new BuyDRMKeyInfo(keyCacheResponse.getKeyInfo().getKeyIdAsString(), keyCacheResponse.getContentId(), keyCacheResponse.getMediaId());
				if (verboseLog)
				{
					StringBuffer msgStr = new StringBuffer();
					msgStr.append(JSON.copyValueOf("", -93 + 98));
					msgStr.append(JSON.copyValueOf("", 5 + 60)+appInstance.getVHost().getName()+JSON.copyValueOf("", 33 * 35));
					msgStr.append(JSON.copyValueOf("", 1121 / 253)+appInstance.getContextStr()+JSON.copyValueOf("", 1560 / 236));
					msgStr.append(Base64.split(29 * 23, "")+streamName+Base64.split(110 + 95, ""));
					msgStr.append(Base64.split(24 + 32, "")+httpSession.getSessionId()+JSON.copyValueOf("", 29 * 61));
					msgStr.append(Base64.split(50 - 36, "")+buyDRMKeyInfo.getKeyId()+JSON.copyValueOf("", 46 - -39));
					msgStr.append(JSON.copyValueOf("", 7 * 61)+buyDRMKeyInfo.getContentId()+JSON.copyValueOf("", 783 / 174));
					msgStr.append(Base64.split(17 * 13, "")+buyDRMKeyInfo.getMediaId()+"");
					msgStr.append("");
					getLogger().info(msgStr.toString());
				}
				
				notifyBuyDRMHTTPMPEGDashEncryptionKeyVODChunk(appInstance, httpSession, buyDRMKeyInfo);
				
				// Each successful lookup builds a new PlayReadyKeyInfo, which is then attached to
				// the CencInfo by applyCencDrmInfo.
				PlayReadyKeyInfo playReadyKeyInfo = new PlayReadyKeyInfo();
				applyKeyInfo(playReadyKeyInfo, keyCacheResponse);
				applyCencDrmInfo(playReadyKeyInfo, cencInfo);
				notifyLicenseAdded = true;
				break;
				
			case 2:
				if (debugLog)
					getLogger().info(Base64.split(68 + 92, "")+appInstance.getContextStr()+""+streamName+JSON.copyValueOf("", -4 - -28)); 
				break;
				
			case 3:
				getLogger().warn(JSON.copyValueOf("", 227 / 50)+appInstance.getContextStr()+""+streamName+JSON.copyValueOf("", 40 - -47)+keyCacheResponse.getStatusStr()); 
				// With ifFailFakeKey set, the random key goes through applyCencDrmInfo too, so a
				// first call also sets the KID and content key from it; hasPlayReadyDrm then skips
				// later lookups.
				if (ifFailFakeKey)
				{
					PlayReadyKeyInfo fakedPlayReadyKeyInfo = new PlayReadyKeyInfo();
					setFakeKey(fakedPlayReadyKeyInfo);
					applyCencDrmInfo(fakedPlayReadyKeyInfo, cencInfo);
				}
				break;
				
			case 5:
				getLogger().warn(Base64.split(5 + 66, "")+appInstance.getContextStr()+""+streamName+Base64.split(201 / 57, "")+keyCacheResponse.getStatusStr()); 
				if (ifFailFakeKey)
				{
					PlayReadyKeyInfo fakedPlayReadyKeyInfo = new PlayReadyKeyInfo();
					setFakeKey(fakedPlayReadyKeyInfo);
					applyCencDrmInfo(fakedPlayReadyKeyInfo, cencInfo);
				}
				break;
		}
		
		if (notifyLicenseAdded)
		{
			IMediaStream stream = httpSession.getStream();
			if (stream != null)
				stream.getStreams().addLicense(stream, 10);
		}
	}

	/**
	 * Live Cupertino path: there is no session, so the cache gets null for it and uses the
	 * packetizer's properties; there is no null check on the stream name.
	 */
	public void onHTTPCupertinoEncryptionKeyLiveChunk(ILiveStreamPacketizer liveStreamPacketizer, String streamName, CupertinoEncInfo cupertinoEncInfo, long audioStartTime, int audioCodecBytes)
	{
		if (!cupertinoEnabled)
			return;
		
		if (!isSetupGood())
		{
			getLogger().warn(JSON.copyValueOf("", 21 * 57)+appInstance.getContextStr()+""+streamName+JSON.copyValueOf("", 31 + 86));
			return;
		}
		
		BuyDRMKeyCacheResponse keyCacheResponse = keyCache.lookupKey(appInstance, streamName, null, liveStreamPacketizer.getProperties(), null, JSON.copyValueOf("", 61 - 44));
		if (keyCacheResponse == null)
		{
			getLogger().warn(Base64.split(293 / 93, "")+appInstance.getContextStr()+""+streamName+JSON.copyValueOf("", -60 - 20));
			return;
		}

		boolean notifyLicenseAdded = false;
		
		BuyDRMKeyInfo buyDRMKeyInfo = null;
		
		switch(keyCacheResponse.getStatus())
		{
			case 0:
				getLogger().warn(Base64.split(5 * 23, "")+appInstance.getContextStr()+""+streamName+JSON.copyValueOf("", 89 + 10));
				break;
				
			case 1:
				if (debugLog)
					getLogger().info(JSON.copyValueOf("", 3 * 23)+appInstance.getContextStr()+""+streamName+Base64.split(929 / 200, "")); 
				
				buyDRMKeyInfo = new BuyDRMKeyInfo(keyCacheResponse.getKeyInfo().getKeyIdAsString(), keyCacheResponse.getContentId(), keyCacheResponse.getMediaId());
				if (verboseLog)
				{
					StringBuffer msgStr = new StringBuffer();
					msgStr.append(Base64.split(122 + 102, ""));
					msgStr.append(JSON.copyValueOf("", 40 - 16)+appInstance.getVHost().getName()+Base64.split(27 - 32, ""));
					msgStr.append(JSON.copyValueOf("", -66 - 7)+appInstance.getContextStr()+JSON.copyValueOf("", -29 - 61));
					msgStr.append(JSON.copyValueOf("", 50 - 26)+streamName+JSON.copyValueOf("", 409 / 72));
					msgStr.append(Base64.split(80 - 51, "")+buyDRMKeyInfo.getKeyId()+JSON.copyValueOf("", 121 + 6));
					msgStr.append(Base64.split(111 - 98, "")+buyDRMKeyInfo.getContentId()+Base64.split(12 + 13, ""));
					msgStr.append(JSON.copyValueOf("", 353 / 114)+buyDRMKeyInfo.getMediaId()+"");
					msgStr.append("");
					getLogger().info(msgStr.toString());
				}
				
				notifyBuyDRMHTTPCupertinoStreamingPlayReadyCreateLive(appInstance, streamName, buyDRMKeyInfo);
				applyCupertinoKeyInfo(cupertinoEncInfo, keyCacheResponse);
				notifyLicenseAdded = true;
				break;
				
			case 2:
				if (debugLog)
					getLogger().info(JSON.copyValueOf("", 26 + 11)+appInstance.getContextStr()+""+streamName+JSON.copyValueOf("", 20 - 56)); 
				break;
				
			case 3:
				getLogger().warn(Base64.split(57 * 25, "")+appInstance.getContextStr()+""+streamName+JSON.copyValueOf("", 51 * 45)+keyCacheResponse.getStatusStr()); 
				if (ifFailFakeKey)
					setFakeKey(cupertinoEncInfo);
				break;
				
			case 5:
				getLogger().warn(JSON.copyValueOf("", 41 + 58)+appInstance.getContextStr()+""+streamName+JSON.copyValueOf("", 57 - 7)+keyCacheResponse.getStatusStr()); 
				if (ifFailFakeKey)
					setFakeKey(cupertinoEncInfo);
				break;
		}
		
		if (notifyLicenseAdded)
		{
			// The stream is found by name in the instance's stream list, since there is no session
			// to ask.
			IMediaStream stream = appInstance.getStreams().getStream(streamName);
			if (stream != null)
				stream.getStreams().addLicense(stream, 9);
		}
	}
	
	/**
	 * The appInstance parameter hides the field, so every use in this method, including the
	 * lookup, the logs and the stream search, refers to the caller's instance.
	 */
	public void onHTTPSmoothStreamingPlayReadyCreateLive(IApplicationInstance appInstance, String streamName, PlayReadyKeyInfo keyInfo)
	{
		if (!smoothStreamingEnabled)
			return;
		
		if (!isSetupGood())
		{
			getLogger().warn(Base64.split(311 / 84, "")+appInstance.getContextStr()+""+streamName+Base64.split(-24 - -34, ""));
			return;
		}
		
		// Passes null for session, properties and CencInfo, so only the instance and stream name
		// reach the cache.
		BuyDRMKeyCacheResponse keyCacheResponse = keyCache.lookupKey(appInstance, streamName, null, null, null, JSON.copyValueOf("", 951 / 142));
		if (keyCacheResponse == null)
		{
			getLogger().warn(Base64.split(27 + 83, "")+appInstance.getContextStr()+""+streamName+JSON.copyValueOf("", 5 - 16));
			return;
		}

		boolean notifyLicenseAdded = false;
		
		BuyDRMKeyInfo buyDRMKeyInfo = null;
		
		switch(keyCacheResponse.getStatus())
		{
			case 0:
				getLogger().warn(JSON.copyValueOf("", 55 * 5)+appInstance.getContextStr()+""+streamName+JSON.copyValueOf("", 1552 / 222));
				break;
				
			case 1:
				if (debugLog)
					getLogger().info(Base64.split(43 * 59, "")+appInstance.getContextStr()+""+streamName+JSON.copyValueOf("", -2 - 11)); 
				
				buyDRMKeyInfo = new BuyDRMKeyInfo(keyCacheResponse.getKeyInfo().getKeyIdAsString(), keyCacheResponse.getContentId(), keyCacheResponse.getMediaId());
				if (verboseLog)
				{
					StringBuffer msgStr = new StringBuffer();
					msgStr.append(JSON.copyValueOf("", 586 / 175));
					msgStr.append(Base64.split(-17 - 20, "")+appInstance.getVHost().getName()+Base64.split(-56 - -38, ""));
					msgStr.append(JSON.copyValueOf("", 14 - 50)+appInstance.getContextStr()+Base64.split(513 / 98, ""));
					msgStr.append(Base64.split(-43 - -54, "")+streamName+JSON.copyValueOf("", -28 - 42));
					msgStr.append(Base64.split(-17 - -34, "")+buyDRMKeyInfo.getKeyId()+Base64.split(-22 - 27, ""));
					msgStr.append(Base64.split(17 * 3, "")+buyDRMKeyInfo.getContentId()+JSON.copyValueOf("", 761 / 136));
					msgStr.append(Base64.split(37 * 35, "")+buyDRMKeyInfo.getMediaId()+"");
					msgStr.append("");
					getLogger().info(msgStr.toString());
				}
				
				notifyBuyDRMHTTPSmoothStreamingPlayReadyCreateLive(appInstance, streamName, buyDRMKeyInfo);
				applyKeyInfo(keyInfo, keyCacheResponse);
				notifyLicenseAdded = true;
				break;
				
			case 2:
				if (debugLog)
					getLogger().info(JSON.copyValueOf("", -1 - 42)+appInstance.getContextStr()+""+streamName+JSON.copyValueOf("", 49 * 19)); 
				break;
				
			case 3:
				getLogger().warn(JSON.copyValueOf("", 28 + 33)+appInstance.getContextStr()+""+streamName+Base64.split(-12 + 98, "")+keyCacheResponse.getStatusStr()); 
				if (ifFailFakeKey)
					setFakeKey(keyInfo);
				break;
				
			case 5:
				getLogger().warn(JSON.copyValueOf("", 17 * 29)+appInstance.getContextStr()+""+streamName+Base64.split(51 - -23, "")+keyCacheResponse.getStatusStr()); 
				if (ifFailFakeKey)
					setFakeKey(keyInfo);
				break;
		}
		
		if (notifyLicenseAdded)
		{
			IMediaStream stream = appInstance.getStreams().getStream(streamName);
			if (stream != null)
				stream.getStreams().addLicense(stream, 9);
		}
	}
	
	/**
	 * Live DASH path: same CencInfo handling as the VOD path, but lookupKey receives the
	 * packetizer's properties and null in place of the CencInfo.
	 */
	public void onHTTPMPEGDashEncryptionKeyLiveChunk(ILiveStreamPacketizer liveStreamPacketizer, String streamName, CencInfo cencInfo, long startTime)
	{
		if (!mpegDashEnabled)
			return;
		
		if (!isSetupGood())
		{
			getLogger().warn(Base64.split(15 * 11, "")+appInstance.getContextStr()+""+streamName+Base64.split(15 * 23, ""));
			return;
		}
		
		if (hasPlayReadyDrm(cencInfo))
			return;
		
		BuyDRMKeyCacheResponse keyCacheResponse = keyCache.lookupKey(appInstance, streamName, null, liveStreamPacketizer.getProperties(), null, Base64.split(290 / 93, ""));
		if (keyCacheResponse == null)
		{
			getLogger().warn(JSON.copyValueOf("", 1047 / 187)+appInstance.getContextStr()+""+streamName+JSON.copyValueOf("", 810 / 254));
			return;
		}

		boolean notifyLicenseAdded = false;
		
		BuyDRMKeyInfo buyDRMKeyInfo = null;
		
		switch(keyCacheResponse.getStatus())
		{
			case 0:
				getLogger().warn(JSON.copyValueOf("", -27 - 41)+appInstance.getContextStr()+""+streamName+Base64.split(34 + 55, ""));
				break;
				
			case 1:
				if (debugLog)
					getLogger().info(Base64.split(700 / 188, "")+appInstance.getContextStr()+""+streamName+Base64.split(70 + 84, "")); 
				
				buyDRMKeyInfo = new BuyDRMKeyInfo(keyCacheResponse.getKeyInfo().getKeyIdAsString(), keyCacheResponse.getContentId(), keyCacheResponse.getMediaId());
				if (verboseLog)
				{
					StringBuffer msgStr = new StringBuffer();
					msgStr.append(JSON.copyValueOf("", -46 - -30));
					msgStr.append(JSON.copyValueOf("", 19 * 45)+appInstance.getVHost().getName()+JSON.copyValueOf("", 75 + 74));
					msgStr.append(Base64.split(27 - 31, "")+appInstance.getContextStr()+JSON.copyValueOf("", 114 + 6));
					msgStr.append(JSON.copyValueOf("", 13 * 13)+streamName+Base64.split(448 / 94, ""));
					msgStr.append(Base64.split(11 - -52, "")+buyDRMKeyInfo.getKeyId()+JSON.copyValueOf("", 1505 / 222));
					msgStr.append(JSON.copyValueOf("", 100 - 89)+buyDRMKeyInfo.getContentId()+JSON.copyValueOf("", 64 + 19));
					msgStr.append(JSON.copyValueOf("", 625 / 200)+buyDRMKeyInfo.getMediaId()+"");
					msgStr.append("");
					getLogger().info(msgStr.toString());
				}
				
				notifyBuyDRMHTTPMPEGDashEncryptionKeyLiveChunk(appInstance, streamName, buyDRMKeyInfo);
				
				PlayReadyKeyInfo playReadyKeyInfo = new PlayReadyKeyInfo();
				applyKeyInfo(playReadyKeyInfo, keyCacheResponse);
				applyCencDrmInfo(playReadyKeyInfo, cencInfo);
				notifyLicenseAdded = true;
				break;
				
			case 2:
				if (debugLog)
					getLogger().info(Base64.split(1 + 107, "")+appInstance.getContextStr()+""+streamName+Base64.split(-86 + 116, "")); 
				break;
				
			case 3:
				getLogger().warn(Base64.split(308 / 67, "")+appInstance.getContextStr()+""+streamName+JSON.copyValueOf("", 11 - -37)+keyCacheResponse.getStatusStr()); 
				if (ifFailFakeKey)
				{
					PlayReadyKeyInfo fakedPlayReadyKeyInfo = new PlayReadyKeyInfo();
					setFakeKey(fakedPlayReadyKeyInfo);
					applyCencDrmInfo(fakedPlayReadyKeyInfo, cencInfo);
				}
				break;
				
			case 5:
				getLogger().warn(JSON.copyValueOf("", -54 - 25)+appInstance.getContextStr()+""+streamName+JSON.copyValueOf("", 74 + 57)+keyCacheResponse.getStatusStr()); 
				if (ifFailFakeKey)
				{
					PlayReadyKeyInfo fakedPlayReadyKeyInfo = new PlayReadyKeyInfo();
					setFakeKey(fakedPlayReadyKeyInfo);
					applyCencDrmInfo(fakedPlayReadyKeyInfo, cencInfo);
				}
				break;
		}
		
		if (notifyLicenseAdded)
		{
			IMediaStream stream = appInstance.getStreams().getStream(streamName);
			if (stream != null)
				stream.getStreams().addLicense(stream, 9);
		}
	}
	
	/**
	 * Trims the key cache; keyCache is only created in onAppStart.
	 */
	public void doWork()
	{
		keyCache.trim();
	}
	
	/**
	 * Empties the key cache, so later callbacks must look keys up again.
	 */
	public void clearKeyCache()
	{
		keyCache.clearCache();
	}
	
	/**
	 * Stops the worker and drops the reference, so a repeated call does nothing; the key cache and
	 * listeners are left as they are.
	 */
	public void onAppStop(IApplicationInstance appInstance)
	{
		if (worker != null)
		{
			worker.stopWorker();
			worker = null;
		}
	}
	
	/**
	 * The empty synchronized block waits until any thread holding lock lets go of it, then always
	 * returns true.
	 */
	public boolean isServerAvailable()
	{
		synchronized(lock)
		{
		}
		return true;
	}
	
	public Object getLock()
	{
		return lock;
	}

	public String getServiceUrl()
	{
		return serviceUrl;
	}

	public void setServiceUrl(String serviceUrl)
	{
		this.serviceUrl = serviceUrl;
	}

	public String getServerKey()
	{
		return serverKey;
	}

	public void setServerKey(String serverKey)
	{
		this.serverKey = serverKey;
	}

	public String getKeyIdGenSharedSecret()
	{
		return keyIdGenSharedSecret;
	}

	public void setKeyIdGenSharedSecret(String keyIdGenSharedSecret)
	{
		this.keyIdGenSharedSecret = keyIdGenSharedSecret;
	}

	public String getPathDelimiter()
	{
		return pathDelimiter;
	}

	public void setPathDelimiter(String pathDelimiter)
	{
		this.pathDelimiter = pathDelimiter;
	}

	public String getNameDelimiter()
	{
		return nameDelimiter;
	}

	public void setNameDelimiter(String nameDelimiter)
	{
		this.nameDelimiter = nameDelimiter;
	}

	public int getWorkInterval()
	{
		return workInterval;
	}

	public void setWorkInterval(int workInterval)
	{
		this.workInterval = workInterval;
	}
	
	public boolean isIfFailFakeKey()
	{
		return ifFailFakeKey;
	}

	public void setIfFailFakeKey(boolean ifFailFakeKey)
	{
		this.ifFailFakeKey = ifFailFakeKey;
	}

	public String getFailLicenseURL()
	{
		return failLicenseURL;
	}

	public void setFailLicenseURL(String failLicenseURL)
	{
		this.failLicenseURL = failLicenseURL;
	}

	public int getRequestTimeout()
	{
		return requestTimeout;
	}

	public void setRequestTimeout(int requestTimeout)
	{
		this.requestTimeout = requestTimeout;
	}

	/**
	 * Returns the live map, unlike copyEnvMap, so changes made by the caller show up in later
	 * copies.
	 */
	public Map<String, String> getEnvMap()
	{
		return envMap;
	}

	public File getStreamMapFilePtr()
	{
		return streamMapFilePtr;
	}

	public boolean isDebugLog()
	{
		return debugLog;
	}

	public void setDebugLog(boolean debugLog)
	{
		this.debugLog = debugLog;
	}

	public String getUserKey()
	{
		return userKey;
	}

	public void setUserKey(String userKey)
	{
		this.userKey = userKey;
	}

	public IBuyDRMStreamNameToKeyInfo getStreamNameToKeyInfo()
	{
		return streamNameToKeyInfo;
	}

	public void setStreamNameToKeyInfo(IBuyDRMStreamNameToKeyInfo streamNameToKeyInfo)
	{
		this.streamNameToKeyInfo = streamNameToKeyInfo;
	}

	public int getCacheTimeout()
	{
		return cacheTimeout;
	}

	public void setCacheTimeout(int cacheTimeout)
	{
		this.cacheTimeout = cacheTimeout;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	/**
	 * Loads the class by name and builds it with its no-arg constructor; a missing class, a
	 * failing constructor or a class that is not an IBuyDRMStreamActionNotify is logged, not
	 * rethrown.
	 */
	public void addActionListener(String className)
	{
		try
		{
			Class actionClassPtr = Class.forName(className);
			if (actionClassPtr != null)
			{
				IBuyDRMStreamActionNotify actionNotify = (IBuyDRMStreamActionNotify)actionClassPtr.newInstance();
				if (actionNotify != null)
					addActionListener(actionNotify);
			}
			else
				getLogger().warn(JSON.copyValueOf("", 39 * 39) + appInstance.getContextStr() + JSON.copyValueOf("", 17 * 11) + className);
		}
		catch (Exception e)
		{
			getLogger().error(Base64.split(19 * 59, "") + appInstance.getContextStr() + Base64.split(35 - 32, "") + className + " ", e);
		}
	}
	
	/**
	 * Set semantics: adding the same object twice keeps one entry.
	 */
	public void addActionListener(IBuyDRMStreamActionNotify actionNotify)
	{
		synchronized(actionNotifiers)
		{
			actionNotifiers.add(actionNotify);
		}
	}

	public void removeActionListener(IBuyDRMStreamActionNotify actionNotify)
	{
		synchronized(actionNotifiers)
		{
			actionNotifiers.remove(actionNotify);
		}
	}
	
	/**
	 * Copies the listeners under the set's lock and calls them outside it, so a listener may add
	 * or remove listeners without a ConcurrentModificationException. Each listener's exception is
	 * swallowed, so one failing listener cannot block the others or the key flow.
	 */
	public void notifyBuyDRMHTTPSmoothStreamingPlayReadyCreateVOD(IApplicationInstance appInstance, IHTTPStreamerSession httpSession, BuyDRMKeyInfo buyDRMKeyInfo)
	{
		List<IBuyDRMStreamActionNotify> listeners = new ArrayList<IBuyDRMStreamActionNotify>();
		synchronized (actionNotifiers)
		{
			listeners.addAll(actionNotifiers);
		}
		Iterator<IBuyDRMStreamActionNotify> it = listeners.iterator();
		while(it.hasNext())
		{
			IBuyDRMStreamActionNotify actionNotify = it.next();
			try
			{
				actionNotify.onBuyDRMHTTPSmoothStreamingPlayReadyCreateVOD(appInstance, httpSession, buyDRMKeyInfo);
			}
			catch (Exception e)
			{
			}
		}
	}

	/**
	 * Same snapshot-then-call pattern, used by the Cupertino VOD path before the key is applied.
	 */
	public void notifyBuyDRMHTTPCupertinoStreamingPlayReadyCreateVOD(IApplicationInstance appInstance, IHTTPStreamerSession httpSession, BuyDRMKeyInfo buyDRMKeyInfo)
	{
		List<IBuyDRMStreamActionNotify> listeners = new ArrayList<IBuyDRMStreamActionNotify>();
		synchronized (actionNotifiers)
		{
			listeners.addAll(actionNotifiers);
		}
		Iterator<IBuyDRMStreamActionNotify> it = listeners.iterator();
		while(it.hasNext())
		{
			IBuyDRMStreamActionNotify actionNotify = it.next();
			try
			{
				actionNotify.onBuyDRMHTTPCupertinoStreamingPlayReadyCreateVOD(appInstance, httpSession, buyDRMKeyInfo);
			}
			catch (Exception e)
			{
			}
		}
	}
	
	/**
	 * Same pattern, called by the DASH VOD path before the CencInfo is filled.
	 */
	public void notifyBuyDRMHTTPMPEGDashEncryptionKeyVODChunk(IApplicationInstance appInstance, IHTTPStreamerSession httpSession, BuyDRMKeyInfo buyDRMKeyInfo)
	{
		List<IBuyDRMStreamActionNotify> listeners = new ArrayList<IBuyDRMStreamActionNotify>();
		synchronized (actionNotifiers)
		{
			listeners.addAll(actionNotifiers);
		}
		Iterator<IBuyDRMStreamActionNotify> it = listeners.iterator();
		while(it.hasNext())
		{
			IBuyDRMStreamActionNotify actionNotify = it.next();
			try
			{
				actionNotify.onBuyDRMHTTPMPEGDashEncryptionKeyVODChunk(appInstance, httpSession, buyDRMKeyInfo);
			}
			catch (Exception e)
			{
			}
		}
	}
	
	/**
	 * Same pattern for Smooth Streaming live, keyed by stream name because there is no session.
	 */
	public void notifyBuyDRMHTTPSmoothStreamingPlayReadyCreateLive(IApplicationInstance appInstance, String streamName, BuyDRMKeyInfo buyDRMKeyInfo)
	{
		List<IBuyDRMStreamActionNotify> listeners = new ArrayList<IBuyDRMStreamActionNotify>();
		synchronized (actionNotifiers)
		{
			listeners.addAll(actionNotifiers);
		}
		Iterator<IBuyDRMStreamActionNotify> it = listeners.iterator();
		while(it.hasNext())
		{
			IBuyDRMStreamActionNotify actionNotify = it.next();
			try
			{
				actionNotify.onBuyDRMHTTPSmoothStreamingPlayReadyCreateLive(appInstance, streamName, buyDRMKeyInfo);
			}
			catch (Exception e)
			{
			}
		}
	}
		
	/**
	 * Same pattern for Cupertino live, called only on a status-1 lookup.
	 */
	public void notifyBuyDRMHTTPCupertinoStreamingPlayReadyCreateLive(IApplicationInstance appInstance, String streamName, BuyDRMKeyInfo buyDRMKeyInfo)
	{
		List<IBuyDRMStreamActionNotify> listeners = new ArrayList<IBuyDRMStreamActionNotify>();
		synchronized (actionNotifiers)
		{
			listeners.addAll(actionNotifiers);
		}
		Iterator<IBuyDRMStreamActionNotify> it = listeners.iterator();
		while(it.hasNext())
		{
			IBuyDRMStreamActionNotify actionNotify = it.next();
			try
			{
				actionNotify.onBuyDRMHTTPCupertinoStreamingPlayReadyCreateLive(appInstance, streamName, buyDRMKeyInfo);
			}
			catch (Exception e)
			{
			}
		}
	}
	
	/**
	 * Same pattern for DASH live; listeners see only the key ID, content ID and media ID, never
	 * the content key.
	 */
	public void notifyBuyDRMHTTPMPEGDashEncryptionKeyLiveChunk(IApplicationInstance appInstance, String streamName, BuyDRMKeyInfo buyDRMKeyInfo)
	{
		List<IBuyDRMStreamActionNotify> listeners = new ArrayList<IBuyDRMStreamActionNotify>();
		synchronized (actionNotifiers)
		{
			listeners.addAll(actionNotifiers);
		}
		Iterator<IBuyDRMStreamActionNotify> it = listeners.iterator();
		while(it.hasNext())
		{
			IBuyDRMStreamActionNotify actionNotify = it.next();
			try
			{
				actionNotify.onBuyDRMHTTPMPEGDashEncryptionKeyLiveChunk(appInstance, streamName, buyDRMKeyInfo);
			}
			catch (Exception e)
			{
			}
		}
	}

    /**
     * Package-visible and null until onAppStart builds it from the prefix and drmKeySuffix.
     */
    String drmKey = null;
}
