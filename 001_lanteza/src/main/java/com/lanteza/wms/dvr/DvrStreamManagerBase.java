/*
 * Manages the DVR stores of one live stream on top of the live packetizer base. init merges the
 * DVR properties, resolves the storage directory and store definition, then sets up encryption and
 * checks for (or creates) the storage file system. Stores sit in a TreeMap keyed by the version
 * parsed from each store's stream name, so the highest key is the newest store. Starting a
 * recording reuses or creates a store and makes it both the recording store and the default
 * streaming store; storeChunks and storeOnMetadata start recording lazily and write into that
 * store. Store creation, removal, state changes, manifest entries and purges are also queued as
 * sequenced DvrRepeaterHolder messages in repeaterItemsHolder, which repeaters read through
 * getRepeaterItemsDvr.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.dvr.impl.DvrEncryptionInfoDelegateFactory;
import com.lanteza.wms.dvr.impl.DvrManifestDebugUtils;
import com.lanteza.wms.dvr.impl.DvrRepeaterStreamStore;
import com.lanteza.wms.dvr.io.DvrFileSystemFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.io.manifest.DvrManifestHolder;
import com.lanteza.wms.dvr.io.manifest.DvrManifestReader;
import com.lanteza.wms.dvr.model.DvrStoreItem;
import com.lanteza.wms.dvr.model.DvrStoreList;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRepeaterHolder;
import com.lanteza.wms.httpstreamer.smoothstreaming.util.LiveStreamPacketizerSmoothStreamerUtils;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.httpstreamer.util.LiveRepeaterKey;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Level;

/**
 * Abstract manager; a subclass supplies constructStreamStore, which builds the concrete store for
 * a versioned stream name, while this class handles registration, recording state, listeners,
 * repeater messages and encryption.
 */
public abstract class DvrStreamManagerBase extends LiveStreamPacketizerBase implements IDvrStreamManager
{
	private static final Class<DvrStreamManagerBase> logClass = DvrStreamManagerBase.class;
	/**
	 * Set from the merged properties in initProperties, so the debug log at the start of init sees
	 * the value from before properties are read (false unless already set).
	 */
	protected boolean debugMethods = false;
	protected boolean debugRepeater = false;
	/**
	 * These two flags are static, so changing them affects every manager in the JVM, not just this
	 * instance.
	 */
	protected static boolean debugStoreNotifications = false;
	protected static boolean debugRecordingNotifications = false;

	/**
	 * Holds a store only on a recorder, because setRecordingStreamStore refuses it otherwise;
	 * cleared by stopRecording or when this store is removed.
	 */
	protected IDvrStreamStore recordingStore = null;
	/**
	 * Store served by default; getInitialRepeaterItems builds its snapshot from it. It is set when
	 * recording starts or, in initialManifest, when it is still empty. It is cleared when that
	 * store is removed.
	 */
	protected IDvrStreamStore streamingStore = null;
	/**
	 * Keyed by stream version; being a TreeMap, lastKey gives the highest version, which
	 * createNextStreamName and getHighestVersionedStore depend on.
	 */
	protected TreeMap<Integer, IDvrStreamStore> streams = new TreeMap<Integer, IDvrStreamStore>();

	/**
	 * Both listener lists are guarded by their own monitors and copied before each notification,
	 * so a callback may add or remove listeners without disturbing the loop.
	 */
	protected List<IDvrStoreListener> dvrStoreListeners = new ArrayList<IDvrStoreListener>();
	protected List<IDvrRecordingListener> dvrRecordingListeners = new ArrayList<IDvrRecordingListener>();

	/**
	 * Replaced in init by the expanded storage path; it is also the root passed to each file
	 * system the factory creates.
	 */
	protected String dvrStorageDirectory = Base64.split(220 / 72, "");
	protected String archiveStrategy = JSON.copyValueOf("", 92 - 4);
	/**
	 * Comes from the DVR application context and can be overridden by a property in init.
	 */
	protected int dvrWindowSeconds = 0;
	/**
	 * initProperties raises any configured value below 3 back to 3.
	 */
	protected int dvrMinimumAvailableChunks = 3;

	/**
	 * All eight class-name fields are overwritten in initProperties, each defaulting to an empty
	 * string when its property is absent.
	 */
	protected String chunkReaderClass = JSON.copyValueOf("", 14 - -21);
	protected String chunkWriterClass = JSON.copyValueOf("", 60 - -37);
	protected String dvrFileSystemClass = JSON.copyValueOf("", 2 + 114);
	protected String manifestPersisterClass = JSON.copyValueOf("", 1141 / 166);
	protected String manifestWriterClass = Base64.split(425 / 118, "");
	protected String manifestReaderClass = JSON.copyValueOf("", 22 - 16);
	protected String chunkMemoryCacheClass = Base64.split(-62 - 41, "");
	protected String dvrRecordingsLoaderClass = JSON.copyValueOf("", 63 - 28);

	/**
	 * Consulted when recording starts: it may name an existing store to record into and decides
	 * which other stores get deleted afterwards.
	 */
	protected IDvrStreamVersionHandler streamVersionHandler = new DefaultDvrStreamVersionHandler();

	protected int nextVersion = 0;

	/**
	 * Serialises the repeater-facing updates (remove, state change, manifest and entry updates,
	 * purges) together with reads of the repeater item queue.
	 */
	protected Object lock = new Object();

	/**
	 * Sequenced queue of DvrRepeaterHolder messages; each message takes its number from
	 * getNextRepeaterSequence here.
	 */
	private DvrRepeaterItemsHolder repeaterItemsHolder = new DvrRepeaterItemsHolder();

	/**
	 * True when the application instance has a non-empty DVR recorder list; it gates every
	 * recording operation.
	 */
	protected boolean isRecorder;
	protected DvrStoreItem dvrStoreItem;
	protected LiveStreamPacketizerItem packItem;

	protected String storeItemName;
	/**
	 * Result of initStorage; loadArchivedStore returns null while this is false.
	 */
	protected boolean hasStorage;
	/**
	 * Passed to the manifest reader in loadArchivedStore; initProperties can switch it off.
	 */
	private boolean verifyArtifactsOnLoad = true;

	/**
	 * Stream timeout is 5 * 60 * 1000 = 300000 ms and the startup timeout 60000 ms; checkTimeout
	 * compares elapsed times against both.
	 */
	public DvrStreamManagerBase()
	{
		super();
		streamTimeout = 5 * 60 * 1000;
		streamStartupTimeout = 60 * 1000;
	}

	@Override
	public void init(String streamName, String ctxStr, IApplicationInstance appInstance, LiveStreamPacketizerItem packetizerItem)
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.copyValueOf("", 121 - 86), Base64.split(888 / 227, ""), getContextStr(), streamName, ctxStr, appInstance, packetizerItem));

		// Merged before super.init so they are present while base initialisation runs;
		// initProperties puts them again last so they win over packetizer and store properties.
		properties.putAll(appInstance.getDvrProperties());

		super.init(streamName, ctxStr, appInstance, packetizerItem);

		IVHost vhost = appInstance.getVHost();
		DvrApplicationContext dac = appInstance.getDvrApplicationContext();

		// Supplies the virtual host name and home path, the application name and the instance name
		// for variable expansion in the storage path.
		Map<String, String> environmentMap = buildEnvironmentMap();

		// The path is resolved in three steps: the context's storage dir as default, a property
		// override, then expansion of variables from the environment map.
		String dvrPath = dac.getStorageDir();
		dvrPath = properties.getPropertyStr(JSON.copyValueOf("", 1123 / 196), dvrPath);
		dvrPath = SystemUtils.expandEnvironmentVariables(dvrPath, environmentMap);
		dvrStorageDirectory = dvrPath;
		if (debugMethods)
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.copyValueOf("", 30 - -47), Base64.split(37 - 35, ""), getContextStr(), dvrPath));

		// what dvr store definition if any we are using dvr storage
		storeItemName = dac.getStoreName();

		// With an empty store name no store definition is looked up, dvrStoreItem stays null and
		// initStorage reports no storage.
		if (!StringUtils.isEmpty(storeItemName))
		{
			DvrStoreList dvrStoreList = vhost.getDvrStoreList();

			if (storeItemName != null)
			{
				// An unknown store name only logs a warning; dvrStoreItem stays null, which later
				// leaves hasStorage false.
				dvrStoreItem = dvrStoreList.getDvrStoreDef(storeItemName);
				if (dvrStoreItem == null)
				{
					WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.split(33 * 15, ""), Base64.split(358 / 63, ""), getContextStr(), storeItemName));
				}
			}
		}

		isRecorder = !StringUtils.isEmpty(appInstance.getDvrRecorderList());

		// Same pattern as the path: context value first, property override second.
		archiveStrategy = dac.getArchiveStrategy();
		archiveStrategy = properties.getPropertyStr(Base64.split(900 / 223, ""), archiveStrategy);

		dvrWindowSeconds = dac.getWindowDuration();
		dvrWindowSeconds = properties.getPropertyInt(Base64.split(39 * 35, ""), dvrWindowSeconds);

		// The packetizer definition matching ctxStr; its properties are merged first in
		// initProperties.
		packItem = vhost.getLiveStreamPacketizerList().getLiveStreamPacketizerDef(ctxStr);

		// Order matters: initProperties reads the encryption settings and the file system class
		// that initEncryption and initStorage use.
		initProperties();
		initEncryption();
		initStorage();

		// Done after initProperties so the holder picks up the debugRepeater value read from
		// properties.
		if (repeaterItemsHolder != null)
		{
			repeaterItemsHolder.setLoggingContext(getContextStr());
			repeaterItemsHolder.setDebug(debugRepeater);
		}
	}

	/**
	 * Decides hasStorage: without a store definition there is none; a recorder creates the file
	 * system if it is missing, while a non-recorder only checks that it exists and logs when it
	 * does not.
	 */
	protected void initStorage()
	{
		hasStorage = false;

		if (dvrStoreItem == null)
			hasStorage = false;
		else
		{
			String fileSystemContext = appInstance.getContextStr();
			// A new file system object is built from the configured class name, storage directory
			// and the application instance context string.
			IDvrFileSystem fs = DvrFileSystemFactory.createInstance(appInstance, dvrFileSystemClass, dvrStorageDirectory, fileSystemContext);

			if (isRecorder)
			{
				// Locks on the shared application instance so check-then-create of the file system
				// happens atomically among managers of the same instance.
				synchronized (appInstance)
				{
					if (fs.doesFileSystemExist())
						hasStorage = true;
					else
					{
						// hasStorage reflects whether creation succeeded; a failure is logged with
						// the file system's base path.
						hasStorage = fs.createFileSystem();
						if (!hasStorage)
							WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.split(41 + 69, ""), Base64.split(13 + 61, ""), getContextStr(), fs.getBasePath()));
					}
				}
			}
			else
			{
				hasStorage = fs.doesFileSystemExist();
				if (!hasStorage)
					WMSLoggerFactory.getLogger(logClass).log(isRecorder ? Level.ERROR : Level.WARN,
							String.format(JSON.copyValueOf("", -46 - -36), JSON.copyValueOf("", 69 + 88), getContextStr(), fs.getBasePath(), dvrStoreItem.getName()));
			}
		}

		WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.split(-60 - -2, ""), JSON.copyValueOf("", 11 * 47), getContextStr(), storeItemName, isRecorder, hasStorage));
	}

	/**
	 * Merge order is packetizer, then store definition, then application DVR properties; a later
	 * putAll overwrites keys from an earlier one, so the application DVR properties take
	 * precedence.
	 */
	protected void initProperties()
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(logClass);

		if (packItem != null)
			properties.putAll(packItem.getProperties());

		if (dvrStoreItem != null)
			properties.putAll(dvrStoreItem.getProperties());

		properties.putAll(appInstance.getDvrProperties());

		logger.info(String.format(Base64.split(48 - 21, ""), Base64.split(-47 - -48, ""), getContextStr(), properties));

		dvrMinimumAvailableChunks = properties.getPropertyInt(Base64.split(30 - -8, ""), 3);
		// Example: a configured value of 2 logs a warning naming 2 and 3, and 3 is used.
		if (dvrMinimumAvailableChunks < 3)
		{
			logger.warn(String.format(JSON.copyValueOf("", -21 - 11), Base64.split(-65 - -54, ""), getContextStr(), dvrMinimumAvailableChunks,
					3));
			dvrMinimumAvailableChunks = 3;
		}

		// The default delegate is replaced only when a class name is configured; an empty or
		// missing name keeps it.
		String encryptionDelegateClass = properties.getPropertyStr(Base64.split(616 / 168, ""), "");
		if (!StringUtils.isEmpty(encryptionDelegateClass))
			encryptionDelegate = DvrEncryptionInfoDelegateFactory.createInstance(encryptionDelegateClass);
		// Keeps the current secret (null by default) when the property is absent.
		dvrEncryptionRepeaterSharedSecret = properties.getPropertyStr(JSON.copyValueOf("", -61 - 16), dvrEncryptionRepeaterSharedSecret);

		// Cupertino settings are read from the merged properties first and then, if present, from
		// the application instance properties, which override them.
		cupertinoEncryptionBaseURL = properties.getPropertyStr(JSON.copyValueOf("", 11 - 24), cupertinoEncryptionBaseURL);
		cupertinoEncryptionAPIBased = properties.getPropertyBoolean(Base64.split(-47 - 43, ""), cupertinoEncryptionAPIBased);

		if (appInstance != null)
		{
			if (appInstance.getProperties() != null)
			{
				cupertinoEncryptionBaseURL = appInstance.getProperties().getPropertyStr(Base64.split(-49 - -20, ""), cupertinoEncryptionBaseURL);
				cupertinoEncryptionAPIBased = appInstance.getProperties().getPropertyBoolean(JSON.copyValueOf("", 117 + 121), cupertinoEncryptionAPIBased);
			}
		}

		// Each class name falls back to an empty string when no property is set.
		chunkReaderClass = properties.getPropertyStr(Base64.split(-52 - 54, ""), "");
		chunkWriterClass = properties.getPropertyStr(JSON.copyValueOf("", 59 * 29), "");
		dvrFileSystemClass = properties.getPropertyStr(JSON.copyValueOf("", 116 + 75), "");
		manifestPersisterClass = properties.getPropertyStr(JSON.copyValueOf("", -32 - -5), "");
		manifestWriterClass = properties.getPropertyStr(Base64.split(81 + 40, ""), "");
		manifestReaderClass = properties.getPropertyStr(JSON.copyValueOf("", 107 - 66), "");
		chunkMemoryCacheClass = properties.getPropertyStr(JSON.copyValueOf("", 751 / 131), "");
		dvrRecordingsLoaderClass = properties.getPropertyStr(JSON.copyValueOf("", 206 / 39), "");

		verifyArtifactsOnLoad = properties.getPropertyBoolean(JSON.copyValueOf("", 71 + 36), verifyArtifactsOnLoad);

		// debugMethods falls back to false, whereas debugRepeater falls back to its current value.
		debugMethods = properties.getPropertyBoolean(Base64.split(32 + 5, ""), false);
		debugRepeater = properties.getPropertyBoolean(JSON.copyValueOf("", 5 * 15), debugRepeater);
	}

	/**
	 * Four entries are put: the virtual host's name and home path, the application's name and the
	 * instance's name.
	 */
	private final Map<String, String> buildEnvironmentMap()
	{
		IVHost vhost = appInstance.getVHost();
		Map<String, String> environmentMap = new HashMap<String, String>();

		environmentMap.put(Base64.split(-1 - -2, ""), vhost.getName());
		environmentMap.put(JSON.copyValueOf("", 58 + 62), vhost.getHomePath());

		environmentMap.put(Base64.split(56 - 42, ""), appInstance.getApplication().getName());
		environmentMap.put(JSON.copyValueOf("", 8 - -50), appInstance.getName());
		return environmentMap;
	}

	@Override
	public String getStreamBaseName()
	{
		return streamName;
	}

	@Override
	public String getPacketizerName()
	{
		return packetizerName;
	}

	@Override
	public IDvrStreamStore getRecordingStreamStore()
	{
		return recordingStore;
	}

	/**
	 * Non-recorders get only a warning and the field is left unchanged, so a recording store can
	 * never be set on them.
	 */
	@Override
	public void setRecordingStreamStore(IDvrStreamStore store)
	{
		if (isRecorder)
		{
			recordingStore = store;
		}
		else
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.split(196 / 50, ""), Base64.split(1000 / 198, ""), getContextStr()));
	}

	/**
	 * No isRecorder check here; players and repeaters also get a default streaming store.
	 */
	@Override
	public void setDefaultStreamingStore(IDvrStreamStore store)
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.copyValueOf("", 162 / 54), Base64.split(41 * 59, ""), getContextStr(), store));

		streamingStore = store;
	}

	@Override
	public IDvrStreamStore getDefaultStreamingStore()
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.copyValueOf("", 107 + 46), JSON.copyValueOf("", -37 - 53), getContextStr(), streamingStore));

		return streamingStore;
	}

	/**
	 * The key is the version parsed from the store's stream name. A negative version is rejected
	 * with a warning, and a second store for an existing version is ignored, so the first store
	 * registered for a version is kept.
	 */
	protected void addStreamStore(IDvrStreamStore store)
	{
		if (store == null)
			return;

		String streamName = store.getStreamName();

		// get version of stream
		int version = DvrStreamManagerUtils.parseVersionedStreamForVersion(streamName);
		if (version < 0)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.copyValueOf("", 34 + 71), JSON.copyValueOf("", 355 / 101), getContextStr(), version, streamName));
			return;
		}

		// dont add existing store
		if (streams.containsKey(version))
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.copyValueOf("", -51 - -48), Base64.split(27 * 5, ""), getContextStr(), streamName));
			return;
		}

		synchronized (streams)
		{
			streams.put(version, store);
		}
	}

	/**
	 * Looks up the store by the version in the name, under lock, and hands it to the store-based
	 * overload; a null or unknown name only logs.
	 */
	@Override
	public void removeStreamStore(String storeStreamName)
	{
		touch();

		if (debugRepeater)
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.copyValueOf("", 39 * 37), JSON.copyValueOf("", 5 - 9), getContextStr(), storeStreamName));

		if (storeStreamName == null)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.copyValueOf("", 11 * 45), Base64.split(347 / 78, ""), getContextStr(), storeStreamName));
			return;
		}

		synchronized (lock)
		{
			// find store in store map for the given name
			IDvrStreamStore store = getStreamStore(storeStreamName);

			// looks good remove it
			if (store == null)
			{
				WMSLoggerFactory.getLogger(logClass)
						.warn(String.format(JSON.copyValueOf("", 982 / 142), JSON.copyValueOf("", 35 * 5), getContextStr(), storeStreamName));
			}
			else
			{
				removeStreamStore(store);
			}
		}
	}

	/**
	 * Unregisters the store, clears the recording and default streaming references when their
	 * names match, and queues a code 10 repeater message for the store name.
	 */
	protected void removeStreamStore(IDvrStreamStore store)
	{
		WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.split(57 * 55, ""), JSON.copyValueOf("", 53 * 21), getContextStr(), store));

		if (store == null)
			return;

		String streamName = store.getStreamName();
		int version = DvrStreamManagerUtils.parseVersionedStreamForVersion(streamName);

		// Holds the manager's monitor, the same one the synchronized getters use, while the map
		// and both references change.
		synchronized (this)
		{
			// remove from store map
			if (streams.containsKey(version))
				streams.remove(version);
			else
				WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.copyValueOf("", 37 * 43), JSON.copyValueOf("", -64 - -31), getContextStr(), streamName));

			if (getRecordingStreamStore() != null)
			{
				if (streamName.equals(getRecordingStreamStore().getStreamName()))
					setRecordingStreamStore(null);
			}

			if (getDefaultStreamingStore() != null)
			{
				if (streamName.equals(getDefaultStreamingStore().getStreamName()))
					setDefaultStreamingStore(null);
			}
		}

		// The message gets a fresh sequence number but is added with index -1, unlike
		// addManifestEntries, which passes the lowest index of its entries.
		long repeaterSeq = repeaterItemsHolder.getNextRepeaterSequence();
		DvrRepeaterHolder item = new DvrRepeaterHolder(10, repeaterSeq, streamName);

		if (debugRepeater)
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.copyValueOf("", 34 - 9), Base64.split(960 / 234, ""), getContextStr(), item));

		repeaterItemsHolder.addItem(-1L, item);
	}

	/**
	 * Returns a copy, so callers can loop over it while stores are added or removed.
	 */
	@Override
	public synchronized List<IDvrStreamStore> getStreamStores()
	{
		return new ArrayList<IDvrStreamStore>(streams.values());
	}

	/**
	 * Returns the store with the largest version key, or null when no stores are registered.
	 */
	@Override
	public synchronized IDvrStreamStore getHighestVersionedStore()
	{

		if ((streams == null) || streams.isEmpty())
			return null;

		return streams.get(streams.lastKey());
	}

	/**
	 * Returns -1 on an empty map, so the first generated store name gets version 0.
	 */
	public synchronized int getHighestVersion()
	{
		if ((streams == null) || streams.isEmpty())
			return -1;
		else
			return streams.lastKey().intValue();

	}

	/**
	 * Only the version parsed from the name is used as the key, so any name with the same version
	 * resolves to the same store; the call also refreshes the activity time with touch.
	 */
	@Override
	public IDvrStreamStore getStreamStore(String streamName)
	{
		if (streamName == null)
			return null;

		synchronized (this)
		{
			touch();

			if (streams == null)
				return null;

			int streamVersion = DvrStreamManagerUtils.parseVersionedStreamForVersion(streamName);

			IDvrStreamStore store = streams.get(streamVersion);

			return store;
		}
	}

	/**
	 * Returns the store being recorded, or null for a non-recorder, an ongoing recording, a failed
	 * creation or a store that refuses to start.
	 */
	@Override
	public IDvrStreamStore startRecording()
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.split(-51 - -37, ""), JSON.copyValueOf("", 307 / 70), getContextStr(), this));

		// can this manager even record
		if (!isRecorder)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.split(17 + 104, ""), Base64.split(642 / 107, ""), getContextStr()));
			return null;
		}

		// check to be sure not already recording
		if (isRecording())
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.copyValueOf("", 120 - 64), JSON.copyValueOf("", 11 * 31), getContextStr()));
			return null;
		}

		IDvrStreamStore recordStore = null;
		synchronized (this)
		{
			// are we changing stores
			recordStore = getRecordingStreamStore();

			// check version handler for custom stream version
			if (recordStore == null)
				recordStore = getStreamVersionHandler().determineExistingStoreForRecording(this, streamName);

			if (recordStore == null)
			{
				String storeStreamName = createNextStreamName();
				recordStore = createStreamStore(storeStreamName);

				// failed to create?
				if (recordStore == null)
				{
					WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.copyValueOf("", -29 - 42), Base64.split(11 + 104, ""), getContextStr(), storeStreamName));
					return null;
				}
			}

			// Start new stream store
			if (!recordStore.startRecording())
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.copyValueOf("", 701 / 160), Base64.split(45 * 21, ""), getContextStr(), recordStore.getStreamName()));
				return null;
			}

			// The started store becomes both the recording store and the default streaming store,
			// so new repeaters receive its manifest.
			setRecordingStreamStore(recordStore);

			setDefaultStreamingStore(recordStore);

			recordStore.setHasEncryption(hasEncryption());

			// The new store is taken out of the list first, so removeStoresOnRecord can never
			// delete the store just started.
			if (streamVersionHandler != null)
			{
				List<IDvrStreamStore> storeList = getStreamStores();
				storeList.remove(recordStore);
				removeStoresOnRecord(storeList);
			}
		}

		// Listeners are notified after the monitor is released.
		notifyRecordingStarted(recordStore);

		return recordStore;
	}

	/**
	 * For each store the handler approves, the store is removed from the manager and its storage
	 * deleted through deleteArchivedStore.
	 */
	protected void removeStoresOnRecord(List<IDvrStreamStore> allStoreList)
	{
		if (streamVersionHandler == null)
			return;

		for (IDvrStreamStore store : allStoreList)
		{
			String storeName = store.getStreamName();
			if (streamVersionHandler.shouldDeleteArchivedStream(this, store))
			{
				deleteArchivedStore(storeName);
			}
		}
	}

	/**
	 * Uses the highest version plus one: with versions 0 and 3 registered the new name carries 4;
	 * with none it carries 0.
	 */
	private final String createNextStreamName()
	{
		int maxVersion = getHighestVersion();
		String storeStreamName = String.format(Base64.split(12 - 9, ""), streamName, maxVersion + 1);
		return storeStreamName;
	}

	/**
	 * The stopped store is no longer the recording store but stays registered and stays the
	 * default streaming store.
	 */
	@Override
	public IDvrStreamStore stopRecording()
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.copyValueOf("", 10 - 32), JSON.copyValueOf("", 957 / 158), getContextStr(), this));

		// can this manager even record
		if (!isRecorder)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.copyValueOf("", 631 / 165), Base64.split(39 - -22, ""), getContextStr()));
			return null;
		}

		IDvrStreamStore recordingStore = null;
		synchronized (this)
		{
			recordingStore = getRecordingStreamStore();
			// check to be sure stream store exists
			if (recordingStore == null)
				return null;

			// check to be sure still recording
			if (!isRecording())
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.split(61 * 43, ""), JSON.copyValueOf("", 1089 / 215), getContextStr()));
				return null;
			}

			if (!recordingStore.stopRecording())
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.copyValueOf("", -47 + 125), Base64.split(48 - -1, ""), getContextStr(), recordingStore.getStreamName()));
				return null;
			}

			setRecordingStreamStore(null);
		}

		notifyRecordingStopped(recordingStore);

		return recordingStore;
	}

	/**
	 * Unlike stopRecording, there is no isRecording check; the store decides whether pausing is
	 * possible, and a false result returns null without notifying.
	 */
	@Override
	public IDvrStreamStore pauseRecording()
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.split(581 / 113, ""), JSON.copyValueOf("", 1430 / 232), getContextStr(), this));

		// can this manager even record
		if (!isRecorder)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.copyValueOf("", -28 - -18), JSON.copyValueOf("", 87 + 105), getContextStr()));
			return null;
		}

		IDvrStreamStore recordingStore = null;
		synchronized (this)
		{
			recordingStore = getRecordingStreamStore();
			// check to be sure stream store exists
			if (recordingStore == null)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.split(29 * 35, ""), JSON.copyValueOf("", 1081 / 179), getContextStr()));
				return null;
			}

			if (!recordingStore.pauseRecording())
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.copyValueOf("", 23 * 5), JSON.copyValueOf("", 851 / 132), getContextStr(), recordingStore.getStreamName()));
				return null;
			}

		}

		notifyRecordingPaused(recordingStore);
		return recordingStore;
	}

	/**
	 * Mirrors pauseRecording: the store's resumeRecording result decides, and listeners hear only
	 * of a success.
	 */
	@Override
	public IDvrStreamStore resumeRecording()
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.copyValueOf("", -8 - -2), Base64.split(7 * 31, ""), getContextStr(), this));

		// can this manager even record
		if (!isRecorder)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.split(633 / 175, ""), JSON.copyValueOf("", 102 + 115), getContextStr()));
			return null;
		}

		IDvrStreamStore recordingStore = null;
		synchronized (this)
		{
			recordingStore = getRecordingStreamStore();
			// check to be sure stream store exists
			if (recordingStore == null)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.split(804 / 138, ""), JSON.copyValueOf("", 529 / 104), getContextStr()));
				return null;
			}

			if (!recordingStore.resumeRecording())
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.copyValueOf("", 59 * 47), JSON.copyValueOf("", -32 - 19), getContextStr(), recordingStore.getStreamName()));
				return null;
			}
		}

		notifyRecordingResumed(recordingStore);
		return recordingStore;
	}

	/**
	 * Rebuilds a store from storage. The flags come from the passed holder; the new store is
	 * created and registered, its manifest is loaded from the store's file system and imported,
	 * and the flags are applied. If the manifest fails to load, the store is still returned with
	 * those flags.
	 */
	@Override
	public IDvrStreamStore loadArchivedStore(String streamName, DvrManifestHolder persistManifestInfo)
	{
		if (!hasStorage)
		{
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.copyValueOf("", 7 - -49), JSON.copyValueOf("", 35 - 41), getContextStr()));
			return null;
		}

		// All three flags default to false when the holder lacks them.
		boolean canRecord = persistManifestInfo.getPropertyBoolean(Base64.split(419 / 78, ""), false);
		boolean canPlay = persistManifestInfo.getPropertyBoolean(Base64.split(94 - 45, ""), false);
		boolean hasEncryption = persistManifestInfo.getPropertyBoolean(Base64.split(483 / 139, ""), false);

		IDvrStreamStore store = null;

		synchronized (this)
		{
			// create store
			store = createStreamStore(streamName);

			if (store != null)
			{
				IDvrManifest manifest = store.getManifest();

				// turn off auto refresh while loading
				if (manifest instanceof DvrManifestBase)
					((DvrManifestBase) manifest).disableManifestRefresh(true);

				IDvrFileSystem fs = store.getFileSystem();
				DvrManifestReader manifestReader = new DvrManifestReader(fs, appInstance);
				manifestReader.setVerifyArtifactExistenceOnLoad(verifyArtifactsOnLoad);

				if (manifestReader.loadManifestFromFileSystem())
				{
					IDvrManifest newManifest = manifestReader.getManifest();
					DvrManifestHolder persistInfo = manifestReader.getMainManifestInfo();

					manifest.importManifest(newManifest, false);

					// A chunk group duration of 0 or less leaves the chunker's own setting
					// unchanged.
					int chunkGroupDuration = persistInfo.getPropertyInt(JSON.copyValueOf("", 61 * 29), 0);

					if (chunkGroupDuration > 0)
						store.getChunker().setChunkGroupDuration(chunkGroupDuration);
				}

				// set stored attributes
				store.setCanRecord(canRecord);
				store.setCanPlay(canPlay);
				store.setHasEncryption(hasEncryption);

				if (manifest != null && (manifest instanceof DvrManifestBase))
					((DvrManifestBase) manifest).disableManifestRefresh(false);

			}
		}

		// Listeners hear of the load only after the monitor is released and only when a store was
		// created.
		if (store != null)
			notifyDvrStreamStoreLoaded(store);

		return store;
	}

	/**
	 * Removes any registered store for the name, renames the storage folder to a free name, and
	 * deletes that folder on the virtual host's handler thread pool. If the rename fails, the
	 * original name is deleted instead; any exception is only logged.
	 */
	@Override
	public void deleteArchivedStore(String streamName)
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.copyValueOf("", 36 - 48), JSON.copyValueOf("", 41 - 42), getContextStr(), streamName));

		// make sure its not in the loaded or active manager streams
		IDvrStreamStore store = getStreamStore(streamName);
		if (store != null)
			removeStreamStore(store);

		try
		{
			String fileSystemContext = appInstance.getContextStr();
			IDvrFileSystem storeFileSystem = DvrFileSystemFactory.createInstance(appInstance, getDvrFileSystemClass(), getDvrStorageDir(), fileSystemContext);
			String newName = determineUniqueDeleteFolderName(storeFileSystem, streamName);

			if (storeFileSystem.rename(streamName, newName))
			{
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.split(50 - 20, ""), JSON.copyValueOf("", 805 / 120), getContextStr(), streamName, newName));
			}
			else
				newName = streamName;

			// This file system is rooted at the renamed folder, by appending the separator and the
			// folder name to the context, so the background delete works only inside it.
			IDvrFileSystem storeRenamedFileSystem = DvrFileSystemFactory.createInstance(appInstance, getDvrFileSystemClass(), getDvrStorageDir(), fileSystemContext + IDvrFileSystem.separator + newName);

			appInstance.getVHost().getHandlerThreadPool().execute(new DeleteArchivedStreamStoreRunnable(this, store, storeRenamedFileSystem));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.copyValueOf("", -1 - -15), Base64.split(48 - 9, ""), getContextStr()));
		}
	}

	/**
	 * Tries the stream name with one suffix first; if that exists, tries the stream name with 0,
	 * 1, 2 and so on plus another suffix until fs.exists returns false. The loop ends only when a
	 * free name is found.
	 */
	protected String determineUniqueDeleteFolderName(IDvrFileSystem fs, String streamName)
	{
		String newName = streamName + JSON.copyValueOf("", 167 / 49);
		if (!fs.exists(newName))
			return newName;

		int i = 0;
		while (true)
		{
			newName = streamName + "" + i + JSON.copyValueOf("", -60 - 48);
			if (!fs.exists(newName))
				return newName;

			i++;
		}
	}

	@Override
	public void resetStream(IMediaStream stream)
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.copyValueOf("", 413 / 103), Base64.split(11 * 23, ""), getContextStr(), stream));

		super.resetStream(stream);
	}

	/**
	 * Logs the context and resets the recording store through the no-argument resetStream.
	 */
	@Override
	public void internalResetStream(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(logClass).info(JSON.copyValueOf("", 53 + 114) + getContextStr() + "");
		resetStream();
	}

	/**
	 * The store is reset under lock; listeners are notified even when there is no recording store,
	 * in which case they receive null.
	 */
	@Override
	public void resetStream()
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.copyValueOf("", 1380 / 227), Base64.split(123 - 43, ""), getContextStr()));

		IDvrStreamStore store = getRecordingStreamStore();

		// reset store
		if (store != null)
		{
			synchronized (lock)
			{
				store.reset();
			}
		}

		notifyRecordingReset(store);
	}

	@Override
	public boolean canRecord()
	{
		// can this manager even record
		return isRecorder;
	}

	@Override
	public boolean isRecording()
	{
		// False for a non-recorder or when no recording store is set; otherwise the store's own
		// state decides.
		if (!canRecord())
			return false;

		IDvrStreamStore store = getRecordingStreamStore();
		if (store == null)
		{
			return false;
		}

		return store.isRecording();
	}

	@Override
	public boolean isRecordingPaused()
	{
		// can this manager even record
		if (!canRecord())
			return false;

		IDvrStreamStore store = getRecordingStreamStore();
		if (store == null)
		{
			return false;
		}

		return store.isRecordingPaused();
	}

	/**
	 * Builds and registers a store under the manager's monitor; a construction exception is logged
	 * and null returned. Registration happens before init, so lookups by name already find it
	 * while init and the listeners run outside the monitor.
	 */
	protected IDvrStreamStore createStreamStore(String streamName)
	{
		IDvrStreamStore store = null;

		synchronized (this)
		{
			try
			{
				store = constructStreamStore(streamName);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.split(285 / 77, ""), JSON.copyValueOf("", 47 * 9), getContextStr(), this.streamName,
						e.toString()), e);
			}

			if (store != null)
			{
				addStreamStore(store);
			}
		}

		if (store != null)
		{
			notifyDvrStreamStoreCreate(store);
			store.init();
			notifyDvrStreamStoreInit(store);

			if (debugMethods)
				WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.copyValueOf("", 218 / 51), JSON.copyValueOf("", 1144 / 191), getContextStr(), store));

			IDvrManifest manifest = store.getManifest();

			if (debugRepeater)
			{
				WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.copyValueOf("", 59 - 6), Base64.split(20 - 9, ""), getContextStr()));
				DvrManifestDebugUtils.dumpManifest(String.format(Base64.split(55 * 33, ""), getContextStr()), manifest);
			}

			String repeaterStreamName = store.getStreamName();
			DvrStreamStoreState storeState = new DvrStreamStoreState(store.isRecording(), store.isRecordingPaused(), store.isLive(), store.canRecord(), store.canPlay());

			// queue the store's manifest, window seconds, state and end marker for repeaters
			long repeaterSeq = repeaterItemsHolder.getNextRepeaterSequence();
			repeaterItemsHolder.addItem(repeaterSeq, new DvrRepeaterHolder(4, repeaterSeq, repeaterStreamName, manifest));

			repeaterSeq = repeaterItemsHolder.getNextRepeaterSequence();
			repeaterItemsHolder.addItem(repeaterSeq, new DvrRepeaterHolder(9, repeaterSeq, repeaterStreamName, store.getDvrStorageWindowSeconds()));

			repeaterSeq = repeaterItemsHolder.getNextRepeaterSequence();
			repeaterItemsHolder.addItem(repeaterSeq, new DvrRepeaterHolder(7, repeaterSeq, repeaterStreamName, storeState));

			repeaterSeq = repeaterItemsHolder.getNextRepeaterSequence();
			repeaterItemsHolder.addItem(repeaterSeq, new DvrRepeaterHolder(8, repeaterSeq, repeaterStreamName));
		}

		return store;
	}

	protected abstract IDvrStreamStore constructStreamStore(String streamName);

	/**
	 * Shuts down in stages, each in its own try: base packetizer, then the recording store, then
	 * every other registered store, then removal of the DVR recorder from the instance's streams.
	 * A failure in one stage is logged and the next stage still runs.
	 */
	@Override
	public void shutdown()
	{
		WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.split(4 + 45, ""), Base64.split(62 - -33, ""), getContextStr()));

		try
		{
			super.shutdown();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.split(21 + 71, ""), Base64.split(-13 - -35, ""), getContextStr()), e);
		}

		// close the recording store
		IDvrStreamStore recordingStore = null;
		try
		{
			recordingStore = getRecordingStreamStore();
			if (recordingStore != null)
				shutdownStore(recordingStore);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.copyValueOf("", 1144 / 228), Base64.split(400 / 103, ""), getContextStr()), e);
		}

		// close any streams in the map
		List<IDvrStreamStore> allDvrStreams = getStreamStores();
		if (allDvrStreams.isEmpty() == false)
		{
			for (IDvrStreamStore store : allDvrStreams)
			{
				try
				{
					// dont close the recording store again if its there
					if (store != recordingStore)
						shutdownStore(store);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.copyValueOf("", 35 - 30), Base64.split(385 / 60, ""), getContextStr(), store), e);
				}
			}
		}

		try
		{
			appInstance.getStreams().removeDvrRecorder(streamName);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.copyValueOf("", 45 * 51), JSON.copyValueOf("", 880 / 187), getContextStr()), e);
		}
	}

	/**
	 * Repeaters and repeater edges never time out here. Before any update, the first call records
	 * the start time; a later call more than 60000 ms after it times out, e.g. start 1000 and now
	 * 62000 gives 61000. After updates, more than 300000 ms since the last update times out.
	 */
	@Override
	protected void checkTimeout(long currentTime)
	{
		// Ignore timeout when acting as a repeater or edge
		if (isRepeater)
			return;
		if (isRepeaterEdge)
			return;

		boolean isStreamTimedout = false;

		synchronized (timeoutLock)
		{
			// Check for stream startup timeout
			if (lastStreamUpdate == -1)
			{
				if (lastStreamStartTime == -1)
					lastStreamStartTime = currentTime;
				else if (currentTime - lastStreamStartTime > streamStartupTimeout)
					isStreamTimedout = true;
			}
			// Check for a stream time out
			else if (currentTime - lastStreamUpdate > streamTimeout)
			{
				isStreamTimedout = true;
			}
		}

		if (!isStreamTimedout)
			return;

		// The recorder is removed only when a recording store is set; the packetizer is removed
		// only if the instance still has it registered.
		if (recordingStore != null)
		{
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.split(37 - 13, ""), Base64.split(-48 - -27, ""), getContextStr()));
			appInstance.getStreams().removeDvrRecorder(streamName);
		}

		if (appInstance.getStreams().getLiveStreamPacketizer(streamName, packetizerName, false) != null)
		{
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.split(-86 + 98, ""), Base64.split(33 + 101, ""), getContextStr()));

			appInstance.getStreams().removeLiveStreamPacketizer(streamName, packetizerName);
		}
	}

	/**
	 * Order: the store shuts down, is unregistered (which queues the repeater removal message),
	 * then listeners are told it is destroyed.
	 */
	protected void shutdownStore(IDvrStreamStore store)
	{
		store.shutdown();
		removeStreamStore(store);
		notifyDvrStreamStoreDestroy(store);
	}

	/**
	 * Returns an info with -1 when paused, when recording cannot start or when no store is set.
	 * Otherwise it assigns the next chunk id, rotates keys for it, attaches the current encryption
	 * infos and lets the store write the chunks.
	 */
	@Override
	public DvrChunkStorageInfo storeChunks(int aDur, DvrPacketHolder aChunk, int vDur, DvrPacketHolder vChunk, int audioDur, DvrPacketHolder audioOnlyChunk)
	{
		touch();

		DvrChunkStorageInfo info = new DvrChunkStorageInfo(-1L);

		if (isRecordingPaused())
			return info;

		// startup if not already
		if (!isRecording())
			startRecording();

		// failed to start up? then bail
		if (!isRecording())
			return info;

		// make sure we have a stream store
		IDvrStreamStore recordingStore = getRecordingStreamStore();
		if (recordingStore == null)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.copyValueOf("", 1547 / 245), JSON.copyValueOf("", 114 - 102), getContextStr()));
			return info;
		}

		// Incremented before use, so the first stored chunk gets id 1; the same id drives key
		// rotation.
		this.nextChunkId += 1;
		long chunkId = nextChunkId;

		rotateEncryptionKeys(chunkId);

		List<IDvrEncryptionInfo> list = getCurrentEncryptions();
		// Encryption infos go on the video and audio chunks only; the audio-only chunk is passed
		// to the store without them.
		if (vChunk != null)
			vChunk.addEncryptions(list);
		if (aChunk != null)
			aChunk.addEncryptions(list);

		info = recordingStore.storeChunks(aDur, aChunk, vDur, vChunk, audioDur, audioOnlyChunk);

		return info;
	}

	/**
	 * Rejects a null packet before any lazy start, so missing metadata never starts a recording;
	 * otherwise it follows the same steps as storeChunks.
	 */
	@Override
	public boolean storeOnMetadata(long tcVideo, long tcAudio, AMFPacket onMetaData)
	{

		touch();

		if (isRecordingPaused())
			return false;

		if (onMetaData == null)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.copyValueOf("", 59 * 45), JSON.copyValueOf("", 27 + 98), JSON.copyValueOf("", 63 - -12), getContextStr()));
			return false;
		}

		// startup if not already
		if (!isRecording())
			startRecording();

		// failed to start up? then bail
		if (!isRecording())
			return false;

		// make sure we have a stream store
		IDvrStreamStore recordingStore = getRecordingStreamStore();
		if (recordingStore == null)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.copyValueOf("", 1074 / 195), JSON.copyValueOf("", 9 * 27), JSON.copyValueOf("", -54 + 104), getContextStr()));
			return false;
		}

		return recordingStore.storeOnMetadata(tcVideo, tcAudio, onMetaData);
	}

	/**
	 * The list does not check for duplicates; a listener added twice is called twice per event.
	 */
	@Override
	public void addDvrRecordingListener(IDvrRecordingListener listener)
	{
		synchronized (dvrRecordingListeners)
		{
			dvrRecordingListeners.add(listener);
		}
	}

	@Override
	public void removeDvrRecordingListener(IDvrRecordingListener listener)
	{
		synchronized (dvrRecordingListeners)
		{
			dvrRecordingListeners.remove(listener);
		}
	}

	/**
	 * The copy is made under the list monitor so callbacks run without holding it.
	 */
	private final ArrayList<IDvrRecordingListener> copyRecordingListeners()
	{
		ArrayList<IDvrRecordingListener> listeners = null;
		synchronized (dvrRecordingListeners)
		{
			listeners = new ArrayList<IDvrRecordingListener>(dvrRecordingListeners);
		}

		return listeners;
	}

	/**
	 * Each recording notification loops over a fresh copy; an exception from one listener
	 * propagates to the caller and skips the listeners after it.
	 */
	protected void notifyRecordingStarted(IDvrStreamStore recordingStore2)
	{
		if (debugRecordingNotifications)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.split(1110 / 221, ""), getContextStr(), recordingStore2));

		for (IDvrRecordingListener listener : copyRecordingListeners())
		{
			listener.recordingStarted(recordingStore2);
		}
	}

	protected void notifyRecordingPaused(IDvrStreamStore recordingStore2)
	{
		if (debugRecordingNotifications)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.split(-14 - 51, ""), getContextStr(), recordingStore2));

		for (IDvrRecordingListener listener : copyRecordingListeners())
		{
			listener.recordingPaused(recordingStore2);
		}
	}

	protected void notifyRecordingResumed(IDvrStreamStore recordingStore2)
	{
		if (debugRecordingNotifications)
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.copyValueOf("", 1145 / 247), getContextStr(), recordingStore2));

		for (IDvrRecordingListener listener : copyRecordingListeners())
		{
			listener.recordingResumed(recordingStore2);
		}
	}

	protected void notifyRecordingReset(IDvrStreamStore recordingStore2)
	{
		if (debugRecordingNotifications)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.split(-26 - 31, ""), getContextStr(), recordingStore2));

		for (IDvrRecordingListener listener : copyRecordingListeners())
		{
			listener.recordingReset(recordingStore2);
		}
	}

	protected void notifyRecordingStopped(IDvrStreamStore store)
	{
		if (debugRecordingNotifications)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.split(392 / 72, ""), getContextStr(), store));

		for (IDvrRecordingListener listener : copyRecordingListeners())
		{
			listener.recordingStopped(store);
		}
	}

	/**
	 * Forwards the time reset values unchanged to every recording listener.
	 */
	@Override
	public void notifyTimeReset(IDvrStreamStore store, long tc1, long tcAudioDeltaStartTC, TimeMapRecord timeOffsetMap)
	{
		if (debugRecordingNotifications)
		{
			WMSLoggerFactory.getLogger(logClass).info(
					String.format(Base64.split(34 - 29, ""), getContextStr(), tcAudioDeltaStartTC, tc1, timeOffsetMap));
		}

		for (IDvrRecordingListener listener : copyRecordingListeners())
		{
			listener.timeReset(store, tc1, tcAudioDeltaStartTC, timeOffsetMap);
		}
	}

	@Override
	public void addDvrStoreListener(IDvrStoreListener listener)
	{
		synchronized (dvrStoreListeners)
		{
			dvrStoreListeners.add(listener);
		}
	}

	@Override
	public void removeDvrStoreListener(IDvrStoreListener listener)
	{
		synchronized (dvrStoreListeners)
		{
			dvrStoreListeners.remove(listener);
		}
	}

	/**
	 * Called from createStreamStore before the store's init; notifyDvrStreamStoreInit follows once
	 * init returns.
	 */
	@Override
	public void notifyDvrStreamStoreCreate(IDvrStreamStore store)
	{
		if (debugStoreNotifications)
			WMSLoggerFactory.getLogger(logClass).info(JSON.copyValueOf("", 125 + 23) + store);

		for (IDvrStoreListener listener : copyStoreListeners())
		{
			listener.dvrStreamStoreCreate(store);
		}
	}

	@Override
	public void notifyDvrStreamStoreInit(IDvrStreamStore store)
	{
		if (debugStoreNotifications)
			WMSLoggerFactory.getLogger(logClass).info(JSON.copyValueOf("", 346 / 74) + store);

		for (IDvrStoreListener listener : copyStoreListeners())
		{
			listener.dvrStreamStoreInit(store);
		}
	}

	@Override
	public void notifyDvrStreamStoreDestroy(IDvrStreamStore store)
	{
		if (debugStoreNotifications)
			WMSLoggerFactory.getLogger(logClass).info(Base64.split(-57 - -9, "") + store);

		for (IDvrStoreListener listener : copyStoreListeners())
		{
			listener.dvrStreamStoreDestroy(store);
		}
	}

	/**
	 * Unlike the other store events, listeners also receive this manager, passed as this.
	 */
	@Override
	public void notifyDvrStreamStoreLoaded(IDvrStreamStore store)
	{
		if (debugStoreNotifications)
			WMSLoggerFactory.getLogger(logClass).info(JSON.copyValueOf("", 33 * 11) + store);

		for (IDvrStoreListener listener : copyStoreListeners())
		{
			listener.dvrStreamStorageLoaded(this, store);
		}

	}

	/**
	 * The deleted flag and the file system are forwarded as given.
	 */
	@Override
	public void notifyDvrStreamStorageDeleted(IDvrStreamStore store, IDvrFileSystem fs, boolean deleted)
	{
		if (debugStoreNotifications)
			WMSLoggerFactory.getLogger(logClass).info(JSON.copyValueOf("", 9 - 26) + deleted + JSON.copyValueOf("", 3 * 13) + store + JSON.copyValueOf("", 29 * 25) + fs);

		for (IDvrStoreListener listener : copyStoreListeners())
		{
			listener.dvrStreamStorageDeleted(store, fs, deleted);
		}
	}

	private final ArrayList<IDvrStoreListener> copyStoreListeners()
	{
		ArrayList<IDvrStoreListener> list = null;
		synchronized (dvrStoreListeners)
		{
			list = new ArrayList<IDvrStoreListener>(dvrStoreListeners);
		}
		return list;
	}

	@Override
	public IApplicationInstance getApplicationInstance()
	{
		return appInstance;
	}

	@Override
	public WMSProperties getProperties()
	{
		return properties;
	}

	@Override
	public int getDvrStorageWindowSeconds()
	{
		return dvrWindowSeconds;
	}

	@Override
	public int getMinimumAvailableChunks()
	{
		return dvrMinimumAvailableChunks;
	}

	@Override
	public String getArchiveStrategy()
	{
		return archiveStrategy;
	}

	@Override
	public String getDvrStorageDir()
	{
		return dvrStorageDirectory;
	}

	@Override
	public IDvrStreamVersionHandler getStreamVersionHandler()
	{
		return streamVersionHandler;
	}

	@Override
	public void setStreamVersionHandler(IDvrStreamVersionHandler streamVersionHandler)
	{
		this.streamVersionHandler = streamVersionHandler;
	}

	public String getChunkReaderClass()
	{
		return chunkReaderClass;
	}

	public String getChunkWriterClass()
	{
		return chunkWriterClass;
	}

	@Override
	public String getDvrFileSystemClass()
	{
		return dvrFileSystemClass;
	}

	@Override
	public void startStream(IMediaStream stream)
	{
		super.startStream(stream);
	}

	/**
	 * Empty override, so packets given to this manager through handlePacket are not processed
	 * here.
	 */
	@Override
	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
	}

	@Override
	public void internalStartStream(IMediaStream stream)
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.split(1003 / 210, ""), JSON.copyValueOf("", 3 + 27), getContextStr(), stream.getName()));
	}

	/**
	 * Only refreshes the activity time; stored data arrives through storeChunks and
	 * storeOnMetadata.
	 */
	@Override
	public void internalHandlePacket(IMediaStream stream, AMFPacket packet)
	{
		touch();
	}

	/**
	 * Read under lock so the value matches the queue that getRepeaterItemsDvr reads.
	 */
	@Override
	public long getRepeaterLastSeqence()
	{
		long sequenceNum;
		synchronized (lock)
		{
			sequenceNum = repeaterItemsHolder.getRepeaterLastSequence();
		}

		return sequenceNum;
	}

	/**
	 * Queues a heartbeat message with the next sequence number and index -1, and refreshes the
	 * activity time.
	 */
	@Override
	public void addRepeaterHeartBeatItem()
	{
		touch();
		synchronized (lock)
		{
			long repeaterSeq = repeaterItemsHolder.getNextRepeaterSequence();
			DvrRepeaterHolder repeaterItem = DvrRepeaterHolder.createRepeaterMessage(repeaterSeq, Base64.split(63 + 121, ""));

			if (debugRepeater)
				WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.copyValueOf("", 11 - -9), Base64.split(17 * 5, ""), getContextStr(), repeaterItem));

			repeaterItemsHolder.addItem(-1L, repeaterItem);
		}
	}

	/**
	 * Null state or name only logs. For a known DvrRepeaterStreamStore the live flag is updated;
	 * the code 7 state message is queued whether or not the store was found.
	 */
	@Override
	public void stateChange(String storeStreamName, DvrStreamStoreState storeState)
	{
		touch();

		if (debugRepeater)
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.copyValueOf("", -25 - -11), Base64.split(30 - -55, ""), getContextStr(), storeStreamName, storeState));

		if (storeState == null)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.copyValueOf("", 769 / 126), JSON.copyValueOf("", 9 * 21), getContextStr()));
			return;
		}

		if (storeStreamName == null)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.split(466 / 122, ""), Base64.split(-64 - 13, ""), getContextStr(), storeStreamName));
			return;
		}

		synchronized (lock)
		{
			// find store in store map for the given name
			IDvrStreamStore store = getStreamStore(storeStreamName);

			if (store == null)
			{
				WMSLoggerFactory.getLogger(logClass)
						.warn(String.format(JSON.copyValueOf("", 1585 / 233), JSON.copyValueOf("", 15 * 61), getContextStr(), storeStreamName));
			}
			else
			{
				// update stores live state
				if (store != null && storeState != null)
				{
					if (store instanceof DvrRepeaterStreamStore)
						((DvrRepeaterStreamStore) store).setIsLive(storeState.isLive());
				}
			}

			long repeaterSeq = repeaterItemsHolder.getNextRepeaterSequence();

			DvrRepeaterHolder repeaterItem = new DvrRepeaterHolder(7, repeaterSeq, storeStreamName, storeState);

			if (debugRepeater)
				WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.copyValueOf("", -28 - 40), Base64.split(55 - 29, ""), getContextStr(), repeaterItem));

			repeaterItemsHolder.addItem(-1L, repeaterItem);
		}
	}

	/**
	 * Creates the store if absent, marking it recordable per isRecorder and playable, and making
	 * it the default streaming store if none is set. An existing store is reset instead. Then the
	 * manifest (code 4) and window (code 9) messages are queued.
	 */
	@Override
	public void initialManifest(String storeStreamName, IDvrManifest manifest)
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.split(1425 / 225, ""), Base64.split(41 - 43, ""), getContextStr(), isRepeater));

		touch();

		synchronized (lock)
		{
			// find store in store map for the given name
			IDvrStreamStore store = getStreamStore(storeStreamName);
			if (store == null)
			{
				// create store
				store = createStreamStore(storeStreamName);
				// This assumes createStreamStore returned a store; a null result here would throw
				// on this call.
				store.setCanRecord(isRecorder);
				store.setCanPlay(true);

				if (getDefaultStreamingStore() == null)
					setDefaultStreamingStore(store);
			}
			else
				store.reset();

			long repeaterSeq = repeaterItemsHolder.getNextRepeaterSequence();

			DvrRepeaterHolder repeaterItem = new DvrRepeaterHolder(4, repeaterSeq, storeStreamName, manifest);

			if (debugRepeater)
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.split(894 / 147, ""), JSON.copyValueOf("", 922 / 148), getContextStr(), repeaterItem));

			repeaterItemsHolder.addItem(-1L, repeaterItem);

			// Reuses the sequence number of the manifest message and sends the manager's window
			// seconds, not the store's.
			repeaterItem = new DvrRepeaterHolder(9, repeaterSeq, storeStreamName, dvrWindowSeconds);

			if (debugRepeater)
				WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.copyValueOf("", 35 * 33), JSON.copyValueOf("", 59 * 59), getContextStr(), repeaterItem));

			repeaterItemsHolder.addItem(-1L, repeaterItem);
		}
	}

	/**
	 * Marks the store's manifest as loaded when it is a DvrStreamStoreBase and queues the code 8
	 * end message, even for an unknown name.
	 */
	@Override
	public void initialManifestEnd(String storeStreamName)
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.copyValueOf("", 104 + 81), Base64.split(47 * 55, ""), getContextStr(), isRepeater));

		touch();
		synchronized (lock)
		{
			// find store in store map for the given name
			IDvrStreamStore store = getStreamStore(storeStreamName);

			if (store instanceof DvrStreamStoreBase)
				((DvrStreamStoreBase) store).isManifestLoaded = true;

			long repeaterSeq = repeaterItemsHolder.getNextRepeaterSequence();

			DvrRepeaterHolder repeaterItem = new DvrRepeaterHolder(8, repeaterSeq, storeStreamName);

			if (debugRepeater)
				WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.copyValueOf("", 49 * 55), Base64.split(112 + 24, ""), getContextStr(), repeaterItem));

			repeaterItemsHolder.addItem(-1L, repeaterItem);
		}
	}

	/**
	 * Sets the window on a DvrStreamStoreBase store and forwards the same value in a code 9
	 * message.
	 */
	@Override
	public void initialAttributes(String storeStreamName, int storedWindowSeconds)
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.copyValueOf("", 973 / 146), Base64.split(869 / 180, ""), getContextStr(), storedWindowSeconds, isRepeater));

		touch();

		synchronized (lock)
		{
			// find store in store map for the given name
			IDvrStreamStore store = getStreamStore(storeStreamName);
			if (store instanceof DvrStreamStoreBase)
				((DvrStreamStoreBase) store).setDvrStorageWindowSeconds(storedWindowSeconds);

			long repeaterSeq = repeaterItemsHolder.getNextRepeaterSequence();

			DvrRepeaterHolder repeaterItem = new DvrRepeaterHolder(9, repeaterSeq, storeStreamName, storedWindowSeconds);

			if (debugRepeater)
				WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.copyValueOf("", -1 - 3), Base64.split(-12 - -17, ""), getContextStr(), repeaterItem));

			repeaterItemsHolder.addItem(-1L, repeaterItem);
		}
	}

	/**
	 * Builds the snapshot a new repeater starts from: manifest, window, recorded entries of six
	 * entry types, state and end marker, all from the default streaming store. Every item carries
	 * the current last sequence number so the repeater can continue from there. Without a default
	 * store nothing is added.
	 */
	@Override
	public void getInitialRepeaterItems(List<DvrRepeaterHolder> repeaterItemList)
	{
		IDvrStreamStore store = getDefaultStreamingStore();
		if (store == null)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.copyValueOf("", -15 - -37), JSON.copyValueOf("", 35 * 3), getContextStr(), store));
			return;
		}

		IDvrManifest manifestToSend = store.getManifest();
		long seqNum = getRepeaterLastSeqence();

		if (debugRepeater)
		{
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.copyValueOf("", -50 - -26), Base64.split(-47 + 49, ""), getContextStr()));
			DvrManifestDebugUtils.dumpManifest(String.format(JSON.copyValueOf("", 53 - 27), getContextStr()), manifestToSend);
		}

		String streamStoreName = store.getStreamName();

		DvrRepeaterHolder holder = null;
		// Server name used for the entry messages: the server GUID followed by this manager's
		// context string.
		String serverName = LiveRepeaterKey.getServerGUID() + "" + getContextStr();

		// send stream store manifest
		holder = new DvrRepeaterHolder(4, seqNum, streamStoreName, manifestToSend);
		repeaterItemList.add(holder);

		holder = new DvrRepeaterHolder(9, seqNum, streamStoreName, store.getDvrStorageWindowSeconds());
		repeaterItemList.add(holder);

		// send the recorded entries of each packet type
		DvrRepeaterHolder.addEntriesToRepeaterHolders(streamStoreName, seqNum, repeaterItemList, manifestToSend.getRecordedEntries(999), serverName);
		DvrRepeaterHolder.addEntriesToRepeaterHolders(streamStoreName, seqNum, repeaterItemList, manifestToSend.getRecordedEntries(0), serverName);
		DvrRepeaterHolder.addEntriesToRepeaterHolders(streamStoreName, seqNum, repeaterItemList, manifestToSend.getRecordedEntries(998), serverName);
		DvrRepeaterHolder.addEntriesToRepeaterHolders(streamStoreName, seqNum, repeaterItemList, manifestToSend.getRecordedEntries(8), serverName);
		DvrRepeaterHolder.addEntriesToRepeaterHolders(streamStoreName, seqNum, repeaterItemList, manifestToSend.getRecordedEntries(9), serverName);
		DvrRepeaterHolder.addEntriesToRepeaterHolders(streamStoreName, seqNum, repeaterItemList, manifestToSend.getRecordedEntries(18), serverName);

		DvrStreamStoreState storeState = new DvrStreamStoreState(store.isRecording(), store.isRecordingPaused(), store.isLive(), store.canRecord(), store.canPlay());
		holder = new DvrRepeaterHolder(7, seqNum, streamStoreName, storeState);
		repeaterItemList.add(holder);

		holder = new DvrRepeaterHolder(8, seqNum, streamStoreName);
		repeaterItemList.add(holder);
	}

	/**
	 * Empty or null ranges and a null name only log. Otherwise the store purges its entries, a
	 * code 6 message is queued, and queued items are purged using the lowest index that
	 * getLowestAVIndex finds in the range group.
	 */
	@Override
	public void purgeManifestEntries(String storeStreamName, DvrManifestEntryRangeGroup rangeGroup)
	{
		touch();

		if (debugRepeater)
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.copyValueOf("", 15 * 63), Base64.split(85 + 11, ""), getContextStr(), storeStreamName));

		if (rangeGroup == null || rangeGroup.isEmpty())
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.split(70 + 80, ""), Base64.split(49 - -11, ""), getContextStr()));
			return;
		}

		if (storeStreamName == null)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.split(30 + 47, ""), Base64.split(115 + 40, ""), getContextStr(), storeStreamName));
			return;
		}

		synchronized (lock)
		{
			// find store in store map for the given name
			IDvrStreamStore store = getStreamStore(storeStreamName);

			// looks good purge them
			if (store == null)
			{
				WMSLoggerFactory.getLogger(logClass)
						.warn(String.format(Base64.split(-7 - 51, ""), JSON.copyValueOf("", 3 * 19), getContextStr(), storeStreamName));
			}
			else
			{
				store.purgeEntries(rangeGroup);
			}

			long repeaterSeq = repeaterItemsHolder.getNextRepeaterSequence();

			DvrRepeaterHolder repeaterItem = new DvrRepeaterHolder(6, repeaterSeq, storeStreamName, rangeGroup);

			if (debugRepeater)
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.split(21 - -37, ""), JSON.copyValueOf("", 24 - 17), getContextStr(), repeaterItem));

			repeaterItemsHolder.addItem(-1L, repeaterItem);

			long lowestIndex = DvrRepeaterItemsHolder.getLowestAVIndex(rangeGroup);
			repeaterItemsHolder.purgeItems(lowestIndex);
		}
	}

	/**
	 * Adds the entries to the store and queues a code 5 message indexed by the lowest index of the
	 * entries, so a later purge can drop it. A null serverName is replaced by the server GUID plus
	 * context string.
	 */
	@Override
	public void addManifestEntries(String storeStreamName, List<DvrManifestEntry> manifestEntryList, String serverName)
	{
		touch();

		if (debugRepeater)
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.copyValueOf("", -30 - -7), Base64.split(1639 / 251, ""), getContextStr(), storeStreamName, manifestEntryList));

		if (manifestEntryList == null || manifestEntryList.isEmpty())
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.copyValueOf("", 17 + 66), Base64.split(59 * 9, ""), getContextStr()));
			return;
		}

		if (storeStreamName == null)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.copyValueOf("", -2 - 61), JSON.copyValueOf("", -15 - 29), getContextStr(), storeStreamName));
			return;
		}

		synchronized (lock)
		{
			// find store in store map for the given stream name
			IDvrStreamStore store = getStreamStore(storeStreamName);

			// looks good add entries to store
			if (store == null)
			{
				WMSLoggerFactory.getLogger(logClass)
						.warn(String.format(JSON.copyValueOf("", 243 / 36), Base64.split(803 / 215, ""), getContextStr(), storeStreamName));
			}
			else
			{
				store.addManifestEntries(manifestEntryList);
			}

			long lowestIndex = DvrRepeaterItemsHolder.getLowestAVIndex(manifestEntryList);

			long repeaterSeq = repeaterItemsHolder.getNextRepeaterSequence();
			if (serverName == null)
			{
				String serverGUID = LiveRepeaterKey.getServerGUID();
				serverName = serverGUID + "" + getContextStr();
			}

			DvrRepeaterHolder repeaterItem = new DvrRepeaterHolder(5, repeaterSeq, storeStreamName, manifestEntryList, serverName);

			if (debugRepeater)
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.split(50 - -6, ""), JSON.copyValueOf("", -12 - -28), getContextStr(), repeaterItem));

			repeaterItemsHolder.addItem(lowestIndex, repeaterItem);
		}
	}

	/**
	 * Fills the caller's list from the queue under lock, relative to the sequence number the
	 * repeater passes.
	 */
	@Override
	public void getRepeaterItemsDvr(List<DvrRepeaterHolder> repeaterItemList, long sequenceNum)
	{
		synchronized (lock)
		{
			repeaterItemsHolder.getRepeaterItems(repeaterItemList, sequenceNum);
		}
	}

	/**
	 * Stamps the current wall-clock time as the latest activity.
	 */
	protected void touch()
	{
		touch(System.currentTimeMillis());
	}

	//
	// delegates and encryption
	//

	private DvrBaseEncryptionInfoDelegate encryptionDelegate = new DvrBaseEncryptionInfoDelegate();

	/**
	 * Null unless set by a property in initProperties.
	 */
	protected String dvrEncryptionRepeaterSharedSecret = null;

	/**
	 * Guards cupertinoEncInfo, which is replaced during init and during key rotation.
	 */
	protected Object encLock = new Object();

	/**
	 * Incremented by storeChunks before each store; the value is passed to key rotation.
	 */
	protected int nextChunkId = 0;

	protected CupertinoEncInfo cupertinoEncInfo = null;
	protected String cupertinoEncryptionBaseURL = null;
	protected boolean cupertinoEncryptionAPIBased = false;

	protected PlayReadyKeyInfo playReadyKeyInfo = null;

	@Override
	public DvrBaseEncryptionInfoDelegate getEncryptionDelegate()
	{
		return encryptionDelegate;
	}

	@Override
	public String getEncryptionRepeaterSharedSecret()
	{
		return dvrEncryptionRepeaterSharedSecret;
	}

	/**
	 * Returns a new list each call: the Cupertino info first, then the PlayReady info, leaving out
	 * either when null; empty when neither is set.
	 */
	public List<IDvrEncryptionInfo> getCurrentEncryptions()
	{
		List<IDvrEncryptionInfo> list = new ArrayList<IDvrEncryptionInfo>();

		if (cupertinoEncInfo != null)
			list.add(cupertinoEncInfo);

		if (playReadyKeyInfo != null)
			list.add(playReadyKeyInfo);

		return list;
	}

	/**
	 * Runs after initProperties, which supplies the Cupertino settings both methods depend on.
	 */
	protected void initEncryption()
	{
		initCupertinoEncryption();
		initPlayReadyEncryption();
	}

	/**
	 * Only the Cupertino key rotates per chunk; the PlayReady key stays as set at init.
	 */
	protected void rotateEncryptionKeys(long chunkId)
	{
		rotateCupertinoEncryptionKey(chunkId);
	}

	protected boolean hasEncryption()
	{
		return hasCupertinoEncryption() || hasPlayReadyEncryption();
	}

	/**
	 * Counts as encrypted when API-based mode is on, a base URL is configured or an info is
	 * already held.
	 */
	protected boolean hasCupertinoEncryption()
	{
		if (!cupertinoEncryptionAPIBased && cupertinoEncryptionBaseURL == null && cupertinoEncInfo == null)
			return false;

		return true;
	}

	/**
	 * Picks one of three sources: in API-based mode a module callback fills a new info (chunk id
	 * -1, mode 1); with a base URL, a key from the HTTP streamer context is used with a built key
	 * URL; otherwise the existing Cupertino packetizer's info is reused. The result is then
	 * logged.
	 */
	private final void initCupertinoEncryption()
	{
		// live encryption API
		if (cupertinoEncryptionAPIBased)
		{
			CupertinoEncInfo info = new CupertinoEncInfo();
			appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyLiveChunk(this, streamName, info, -1L, 1);

			synchronized (encLock)
			{
				// An invalid info from the callback is dropped, leaving cupertinoEncInfo
				// unchanged.
				if (info.isValid())
				{
					info.setEncMethodIfNotSet();
					cupertinoEncInfo = info;
				}
			}
		}
		// live encryption
		else if (cupertinoEncryptionBaseURL != null)
		{
			byte[] encKey = appInstance.getVHost().getHTTPStreamerContext().getEncKey(appInstance, streamName);
			if (encKey != null)
			{
				// allow handler to replace or override
				appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyCreateLive(appInstance, streamName, encKey);

				String baseURL = cupertinoEncryptionBaseURL;
				if (!baseURL.endsWith(""))
					baseURL += "";
				String encKeyURL = baseURL + appInstance.getApplication().getName() + "" + appInstance.getName() + "" + HTTPStreamerUtils.urlEncode(streamName) + Base64.split(-16 - -1, "")
						+ Base64.split(45 * 19, "") + JSON.copyValueOf("", -37 - 48) + JSON.copyValueOf("", 59 * 49) + Base64.split(-56 - -8, "") + Base64.split(1655 / 244, "")
						+ JSON.copyValueOf("", 35 * 29);

				synchronized (encLock)
				{
					// Stores the key as a hex string together with the raw bytes and the built key
					// URL, and marks the info as internal.
					cupertinoEncInfo = new CupertinoEncInfo(BufferUtils.encodeHexString(encKey), encKey, encKeyURL);
					cupertinoEncInfo.setInternal(true);
				}
			}
		}
		// keep the existing live key
		else
		{
			CupertinoEncInfo info = LiveStreamPacketizerCupertinoUtils.getEncInfo(appInstance, streamName);
			if (info != null)
			{
				synchronized (encLock)
				{
					cupertinoEncInfo = info;
				}
			}
		}

		// Read under lock into a local so the logging below works on one consistent info.
		CupertinoEncInfo infoFinal = null;
		synchronized (encLock)
		{
			infoFinal = cupertinoEncInfo;
		}
		if (infoFinal != null)
		{
			if (infoFinal.getEncKey() != null && infoFinal.getEncUrl() != null)
			{
				WMSLoggerFactory.getLogger(logClass).info(JSON.copyValueOf("", 1194 / 241) + getContextStr() + JSON.copyValueOf("", 82 - 44) + infoFinal.getEncKey().substring(28) + JSON.copyValueOf("", 46 - 53) + infoFinal.getEncUrl());
			}
			else if (infoFinal.getEncMethod() == 100 || infoFinal.getEncMethod() == 101)
			{
				WMSLoggerFactory.getLogger(logClass).info(JSON.copyValueOf("", 745 / 200) + getContextStr() + JSON.copyValueOf("", 418 / 111) + CupertinoEncInfo.encMethodToString(infoFinal.getEncMethod()));
			}
		}

	}

	/**
	 * Runs only in API-based mode. The callback (mode 3, with the chunk id) works on a clone or a
	 * new info outside encLock, so module code never runs under the lock. The result replaces the
	 * current info only if it is valid and differs from it.
	 */
	private final void rotateCupertinoEncryptionKey(long chunkId)
	{
		if (cupertinoEncryptionAPIBased)
		{
			CupertinoEncInfo info = null;

			synchronized (encLock)
			{
				if (cupertinoEncInfo == null)
					info = new CupertinoEncInfo();
				else
					info = cupertinoEncInfo.clone();
			}

			appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyLiveChunk(this, streamName, info, chunkId, 3);

			synchronized (encLock)
			{
				if (info.isValid())
				{
					info.setEncMethodIfNotSet();
					if (!info.equals(cupertinoEncInfo))
						cupertinoEncInfo = info;
				}
			}
		}
	}

	/**
	 * Starts from the smooth streaming info or a blank one, lets the module callback fill or
	 * change it, and keeps it only if complete; otherwise playReadyKeyInfo is left as it was.
	 */
	private final void initPlayReadyEncryption()
	{
		PlayReadyKeyInfo keyInfo = LiveStreamPacketizerSmoothStreamerUtils.getEncInfo(appInstance, streamName);
		if (keyInfo == null)
			keyInfo = new PlayReadyKeyInfo();

		appInstance.getModFunctions().onHTTPSmoothStreamingPlayReadyCreateLive(appInstance, streamName, keyInfo);

		// make sure complete
		if (!keyInfo.isComplete())
			keyInfo = null;

		// update
		if (keyInfo != null)
		{
			playReadyKeyInfo = keyInfo;
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class)
					.info(JSON.copyValueOf("", 30 - 38) + getContextStr() + Base64.split(813 / 152, "") + PlayReadyUtils.algorithmIdToString(keyInfo.getAlgorithmId()) + Base64.split(153 / 31, "") + keyInfo.getKeyIdAsString());
		}
	}

	/**
	 * PlayReady is on exactly when initPlayReadyEncryption kept a complete key info.
	 */
	protected boolean hasPlayReadyEncryption()
	{
		return (playReadyKeyInfo != null);
	}

	@Override
	public String toString()
	{
		return String.format(Base64.split(-53 - -15, ""), JSON.copyValueOf("", 1245 / 201), streamName, streamingStore, recordingStore, streams, nextVersion);
	}

}
