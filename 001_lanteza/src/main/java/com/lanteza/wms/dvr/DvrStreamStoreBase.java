package com.lanteza.wms.dvr;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.impl.DvrChunkUtcDelegateFactory;
import com.lanteza.wms.dvr.impl.DvrDebugUtils;
import com.lanteza.wms.dvr.impl.DvrMemoryCacheFactory;
import com.lanteza.wms.dvr.impl.DvrPacketConverter;
import com.lanteza.wms.dvr.impl.HTTPDvrRawChunkReader;
import com.lanteza.wms.dvr.io.DvrChunkWriterUtils;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.io.IDvrManifestPersister;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRawChunkBlock;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRawChunksHolder;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Level;

public abstract class DvrStreamStoreBase implements IDvrStreamStore
{
	private static final Class<DvrStreamStoreBase> logClass = DvrStreamStoreBase.class;

	private boolean logStateChanges = false;
	private boolean logRetrievals = false;
	private boolean logFailedRetrievals = false;

	protected IDvrManifest manifest;
	protected IDvrPacketConverter packetConverter;
	private DvrTimeMapper timeMapper;

	protected int allowableAVPacketDelta = 2000;
	protected int allowableMaximumChunkDuration = 120000;

	protected boolean logInvalidChunkDetails = false;
	protected int maxInvalidChunksLogged = 10;
	protected int numInvalidChunksLogged = 0;

	protected boolean logValidChunkDetails = false;
	protected int maxValidChunksLogged = 10;
	protected int numValidChunksLogged = 0;

	protected int packetDeltaToTriggerTimeReset = 200;
	protected int packetDeltaToNotify = 200;
	protected long maxRecordingLengthSeconds = 3600L * 30L; // 30 hours max

	protected IDvrChunkUtcDelegate utcDelegate = null;

	protected WMSProperties properties = new WMSProperties();

	protected String streamName;

	protected int chunkGroupingSeconds = 600;
	protected String chunkMemoryCacheClass = JSON.copyValueOf("", 4 - -31);
	protected IDvrChunkMemoryCache chunkCache;

	protected String purgeControlClass = JSON.copyValueOf("", 548 / 94);
	protected IDvrPurgeController purgeController;

	protected DvrArtifactChunker chunker;
	protected IDvrFileSystem fileSystem;
	protected IDvrManifestPersister manifestWriter;
	protected String manifestPersisterClass;

	protected boolean canRecord = true;
	protected boolean canPlay = true;
	protected boolean hasEncryption = false;
	protected boolean isRecordingPaused = false;
	protected boolean isRecording = false;
	protected boolean isLive = false;
	protected boolean isManifestLoaded = false;

	protected String contextString = "";

	protected IDvrStreamManager dvrManager;

	protected String repeaterChunkOriginUrl;
	private boolean repeaterWarningLogged = false;
	private boolean mediaCacheWarningLogged = false;

	protected List<IDvrStoreChunkListener> dvrChunkListeners = new ArrayList<IDvrStoreChunkListener>();

	// Used to handle packet stream time resets.
	protected long vNextExpectedPacketTime = -1;
	protected long aNextExpectedPacketTime = -1;

	// configurable options
	private boolean utcFromVideo = true;
	private boolean useAmfUtcTime = false;
	private boolean useMediaCache = false;
	private String randomAccessReaderClass = JSON.copyValueOf("", 41 * 39);

	// Cupertino+
	String cupertinoMediaName = JSON.copyValueOf("", 17 * 15);
	// Smooth+
	String smoothRandomString = "";
	// San Jose+
	String sanJoseRandomString = "";
	// PIDs
	private int videoPID = 0x100;
	private int audioPID = 0x101;
	private int dataPID = 0x102;

	protected int dvrWindowSeconds = 0;

	// encryption
	private String encryptionSharedSecret = null;
	private String encryptionKey = null;

	public DvrStreamStoreBase(IDvrStreamManager manager, String name)
	{
		dvrManager = manager;
		this.streamName = name;
	}

	/**
	 * Initialize the underlying stream store.
	 */
	@Override
	public void init()
	{
		synchronized (this)
		{
			contextString = dvrManager.getContextStr() + "" + streamName;

			logState(Base64.split(41 * 5, ""));

			initProperties();
			initializeStorageSystem();
			initChunkCaching();
			initPacketConverter();
			initPurgeController();

			// now create the chunker that is responsible for managing artifacts
			this.chunker = new DvrArtifactChunker(this, chunkGroupingSeconds);

			// now create the manifest that will be used to track the artifacts
			// for this stream store
			createManifest();

			// Initialize the time mapper by setting the next index
			long nextDvrTime = getNextDvrTimeFromManifest();
			this.timeMapper = new DvrTimeMapper(nextDvrTime);

		}
	}

	/**
	 * Called during {@link #init()} to initialize the storage system associated
	 * with this instance.
	 */
	protected abstract void initializeStorageSystem();

	/**
	 * Initializes the purge controller to manage removing old artifacts. This
	 * is called after {@link #initializeStorageSystem()} so that implementors
	 * can assume that the storage system is initialized.
	 */
	protected abstract void initPurgeController();

	/**
	 * Called during {@link #init()} to initialize the packet converter that
	 * will be used to translate AMF packets into {@link DvrChunk}
	 * instances.
	 */
	protected void initPacketConverter()
	{
		this.packetConverter = new DvrPacketConverter();
	}

	/**
	 * Called during {@link #init()} to initialize the memory cache that will be
	 * used to cache {@link DvrChunk} instances.
	 */
	protected void initChunkCaching()
	{
		this.chunkCache = DvrMemoryCacheFactory.createInstance(this, chunkMemoryCacheClass);
	}

	/**
	 * Initialize all the properties for this store.
	 */
	protected void initProperties()
	{
		final DvrApplicationContext appConfig = getApplicationContext();

		// Save the extracted properties for later use.
		final WMSProperties extractedProps = new WMSProperties();
		extractedProps.putAll(properties);

		// Now override with the relevant properties
		this.properties.clear();
		this.properties.putAll(dvrManager.getProperties());
		// Override with the explicitly configured properties
		this.properties.putAll(extractedProps);

		this.chunkGroupingSeconds = properties.getPropertyInt(Base64.split(55 - -32, ""), 600);
		this.allowableAVPacketDelta = properties.getPropertyInt(JSON.copyValueOf("", 119 - 16), 2000);
		this.allowableMaximumChunkDuration = properties.getPropertyInt(Base64.split(55 * 59, ""), 120000);
		this.packetDeltaToTriggerTimeReset = properties.getPropertyInt(Base64.split(26 - 14, ""), 200);
		this.packetDeltaToNotify = properties.getPropertyInt(JSON.copyValueOf("", 9 * 7), 200);

		this.maxInvalidChunksLogged = properties.getPropertyInt(Base64.split(32 + 19, ""), 10);
		this.logInvalidChunkDetails = properties.getPropertyBoolean(Base64.split(62 + 125, ""),
				logInvalidChunkDetails);
		String pattern = properties.getPropertyStr(JSON.copyValueOf("", -25 - 3), null);
		if (logInvalidChunkDetails && !StringUtils.isEmpty(pattern))
			logInvalidChunkDetails = matchesLogFilter(dvrManager.getStreamBaseName(), pattern);

		this.maxValidChunksLogged = properties.getPropertyInt(Base64.split(-25 - -62, ""), 10);
		this.logValidChunkDetails = properties.getPropertyBoolean(JSON.copyValueOf("", 792 / 199),
				logValidChunkDetails);
		pattern = properties.getPropertyStr(JSON.copyValueOf("", 63 * 31), null);
		if (logValidChunkDetails && !StringUtils.isEmpty(pattern))
			logValidChunkDetails = matchesLogFilter(dvrManager.getStreamBaseName(), pattern);

		this.repeaterChunkOriginUrl = appConfig.getRepeaterChunkOriginUrl();
		if (this.repeaterChunkOriginUrl == null || this.repeaterChunkOriginUrl.equals(""))
		{
			this.repeaterChunkOriginUrl = dvrManager.getApplicationInstance().getRepeaterOriginUrl();
		}

		this.chunkMemoryCacheClass = properties.getPropertyStr(JSON.copyValueOf("", 17 * 33), "");
		this.manifestPersisterClass = properties.getPropertyStr(JSON.copyValueOf("", 501 / 93), "");

		this.utcFromVideo = properties.getPropertyBoolean(Base64.split(-53 - -61, ""), utcFromVideo);
		this.useAmfUtcTime = properties.getPropertyBoolean(JSON.copyValueOf("", 1100 / 199), useAmfUtcTime);

		String className = properties.getPropertyStr(JSON.copyValueOf("", 408 / 91), "");
		if (!StringUtils.isEmpty(className))
		{
			this.utcDelegate = DvrChunkUtcDelegateFactory.createInstance(this, className);
		}

		this.useMediaCache = properties.getPropertyBoolean(JSON.copyValueOf("", 10 - -8), useMediaCache);
		this.randomAccessReaderClass = properties.getPropertyStr(JSON.copyValueOf("", 779 / 118),
				randomAccessReaderClass);

		this.logStateChanges = properties.getPropertyBoolean(Base64.split(9 * 7, ""), logStateChanges);
		this.logRetrievals = properties.getPropertyBoolean(Base64.split(1745 / 251, ""), logRetrievals);
		this.logFailedRetrievals = properties.getPropertyBoolean(Base64.split(47 * 33, ""),
				logFailedRetrievals);

		// allow the stream name level to override the application configuration
		this.dvrWindowSeconds = dvrManager.getDvrStorageWindowSeconds();
		this.dvrWindowSeconds = properties.getPropertyInt(JSON.copyValueOf("", -61 - 62), dvrWindowSeconds);
		this.maxRecordingLengthSeconds = properties.getPropertyLong(JSON.copyValueOf("", 7 * 41),
				maxRecordingLengthSeconds);

		boolean cupertinoAutoPlus = properties.getPropertyBoolean(Base64.split(1477 / 224, ""), false);
		boolean cupertinoRandomPlus = properties.getPropertyBoolean(Base64.split(319 / 70, ""),
		                                                      cupertinoAutoPlus);
		if (cupertinoRandomPlus)
			cupertinoMediaName = Base64.split(3 * 23, "") + HTTPStreamerUtils.getRandomString(8);
		videoPID = properties.getPropertyInt(JSON.copyValueOf("", 55 * 63), videoPID);
		audioPID = properties.getPropertyInt(Base64.split(55 + 90, ""), audioPID);
		dataPID = properties.getPropertyInt(Base64.split(-57 - 21, ""), dataPID);

		boolean smoothAutoPlus = properties.getPropertyBoolean(JSON.copyValueOf("", 1108 / 240), false);
		boolean smoothRandomPlus = properties.getPropertyBoolean(Base64.split(-4 - 37, ""), smoothAutoPlus);
		if (smoothRandomPlus)
			smoothRandomString = JSON.copyValueOf("", -35 - 36) + HTTPStreamerUtils.getRandomString(8) + "";

		boolean sanJoseAutoPlus = properties.getPropertyBoolean(Base64.split(44 - 22, ""), false);
		boolean sanJoseRandomPlus = properties.getPropertyBoolean(JSON.copyValueOf("", 76 - 29),
		                                                    sanJoseAutoPlus);
		if (sanJoseRandomPlus)
			sanJoseRandomString = Base64.split(52 - -59, "") + HTTPStreamerUtils.getRandomString(8);

		this.encryptionSharedSecret = dvrManager.getEncryptionRepeaterSharedSecret();
		if (dvrManager.getApplicationInstance() != null && dvrManager.getApplicationInstance().getProperties() != null)
			this.encryptionKey = dvrManager.getApplicationInstance().getProperties()
			                               .getPropertyStr(Base64.split(43 * 61, ""), null);

		WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
		if (repeaterChunkOriginUrl != null)
		{
			// ensure this is logged as info level (configuration) event
			logger.info(String.format(JSON.copyValueOf("", 9 * 39), Base64.split(1735 / 248, ""), getContextStr(),
			                          repeaterChunkOriginUrl));
		}

		if (logger.isInfoEnabled())
		{

			// ensure we get this at info level for the configuration details
			List<String> informationalMessages = new ArrayList<String>();
			informationalMessages.add(String.format(JSON.copyValueOf("", 90 - 75), Base64.split(29 * 29, ""),
			                                        dvrWindowSeconds));
			informationalMessages
			          .add(String.format(Base64.split(1030 / 206, ""), Base64.split(61 + 107, ""), chunkGroupingSeconds));
			informationalMessages.add(String.format(Base64.split(283 / 70, ""), Base64.split(963 / 193, ""),
			                                        allowableAVPacketDelta));
			informationalMessages.add(String.format(Base64.split(58 - 45, ""), JSON.copyValueOf("", -43 - -57),
			                                        packetDeltaToTriggerTimeReset));
			informationalMessages.add(String.format(Base64.split(1365 / 209, ""), JSON.copyValueOf("", 39 * 47),
			                                        packetDeltaToNotify));

			if (cupertinoRandomPlus)
			{
				informationalMessages.add(String.format(JSON.copyValueOf("", 3 * 33), cupertinoMediaName));
			}

			if (smoothRandomPlus)
			{
				informationalMessages.add(String.format(Base64.split(-35 - -5, ""), smoothRandomString));
			}

			if (sanJoseRandomPlus)
			{
				informationalMessages.add(String.format(Base64.split(55 * 23, ""), sanJoseRandomString));
			}

			logger.info(String.format(Base64.split(48 - 45, ""), Base64.split(15 + 65, ""), getContextStr(),
			                          informationalMessages));
		}
	}

	private final boolean matchesLogFilter(String streamName, String pattern)
	{
		if (StringUtils.isEmpty(pattern))
			return true;
		if (pattern.equals(streamName))
			return true;
		try
		{
			if (streamName.matches(pattern))
				return true;
		}
		catch (Exception e)
		{
			// ignore invalid pattern
		}
		return false;
	}

	private final DvrApplicationContext getApplicationContext()
	{
		IApplicationInstance appInstance = getAppInstance();
		if (appInstance == null)
			// return an empty context to prevent NPEs
			return new DvrApplicationContext(null);
		else
			return appInstance.getDvrApplicationContext();
	}

	/**
	 * Invoked to notify the store that the stream is being shutdown.
	 */
	@Override
	public void shutdown()
	{
	}

	/**
	 * Return the top of the DVR manifest.
	 * 
	 * @return the next DVR time based upon the manifest.
	 */
	protected long getNextDvrTimeFromManifest()
	{
		long audioDvrTime = 0;
		long videoDvrTime = 0;
		long nextDvrTime = 0;
		if (manifest != null)
		{
			DvrChannelManifest audioChanMan = manifest.getManifestChannel(8);
			if (audioChanMan != null)
				audioDvrTime = audioChanMan.getDvrTime();
			DvrChannelManifest videoChanMan = manifest.getManifestChannel(9);
			if (videoChanMan != null)
				videoDvrTime = videoChanMan.getDvrTime();
		}

		// get the larger
		nextDvrTime = videoDvrTime;
		if (audioDvrTime > videoDvrTime)
			nextDvrTime = audioDvrTime;
		return nextDvrTime;

	}

	/**
	 * Create the manifest that tracks the artifacts of this store.
	 */
	public abstract void createManifest();

	/**
	 * Normalize a stream name to be used for persistence
	 * 
	 * @param name
	 *            stream name
	 * @return normalized stream name.
	 */
	protected String normalizeStreamName(String name)
	{
		return name.replaceAll(Base64.split(57 + 116, ""), "");
	}

	@Override
	public boolean hasVideo()
	{
		if (manifest != null)
			return manifest.hasVideo();
		return false;
	}

	@Override
	public boolean hasAudio()
	{
		if (manifest != null)
			return manifest.hasAudio();
		return false;
	}

	@Override
	public boolean hasData()
	{
		if (manifest != null)
			return manifest.hasData();
		return false;
	}

	@Override
	public boolean hasOnMetadata()
	{
		if (manifest != null)
			return manifest.hasOnMetadata();
		return false;
	}

	/**
	 * Determine if this store can record
	 * 
	 * @return true if can be recorded false if not recordable
	 */
	@Override
	public boolean canRecord()
	{
		return this.canRecord;
	}

	/**
	 * Set whether or not a store can record override how it was configured
	 * 
	 * @param canRecord
	 */
	@Override
	public void setCanRecord(boolean canRecord)
	{
		// we only allow change if not actively recording
		if (!isRecording())
		{
			this.canRecord = canRecord;
			manifest.refreshManifest();
		}
		else
		{
			WMSLoggerFactory.getLogger(logClass).warn(
			                                          String.format(Base64.split(-38 - 48, ""),
			                                                        JSON.copyValueOf("", 21 * 55), getContextStr()));
		}
		logState(JSON.copyValueOf("", 15 + 81));
	}

	/**
	 * determine if the stream store can be played
	 * 
	 * @return
	 */
	@Override
	public boolean canPlay()
	{
		return this.canPlay;
	}

	/**
	 * set whether or not the store stores can be played back
	 * 
	 * @param canPlay
	 */
	@Override
	public void setCanPlay(boolean canPlay)
	{
		this.canPlay = canPlay;
		manifest.refreshManifest();
		logState(Base64.split(108 + 67, ""));
	}

	/**
	 * Return true if manifest is encrypted
	 * 
	 * @return true if encrypted false if not
	 */
	@Override
	public boolean hasEncryption()
	{
		return this.hasEncryption;
	}

	/**
	 * Mark manifest has having encryption
	 * 
	 * @param hasEncryption
	 *            true means manifest is encrypted.
	 */
	@Override
	public void setHasEncryption(boolean hasEncryption)
	{
		this.hasEncryption = hasEncryption;
		manifest.refreshManifest();
		logState(Base64.split(57 - 42, ""));
	}

	/**
	 * Determine if recording is paused.
	 * 
	 * @return true if recording paused
	 */
	@Override
	public boolean isRecordingPaused()
	{
		return this.isRecordingPaused;
	}

	/**
	 * Determine if recording was active
	 * 
	 * @return
	 */
	@Override
	public boolean isRecording()
	{
		return this.isRecording;
	}

	/**
	 * Determine if stream is recording live
	 * 
	 * @return true for live and false if not recording
	 */
	@Override
	public boolean isLive()
	{
		return this.isLive;
	}

	/**
	 * Determine whether manifest is loaded
	 * 
	 * @return true is loaded false if not
	 */
	@Override
	public boolean isLoaded()
	{
		return this.isManifestLoaded;
	}

	/**
	 * Start recording if it is able
	 */
	@Override
	public boolean startRecording()
	{
		boolean succeeded = false;
		if (canRecord() && !isRecording())
		{
			this.isRecording = true;
			this.isLive = true;
			notifyStateChange();
			succeeded = true;
		}
		else
		{
			if (!canRecord())
			{
				WMSLoggerFactory.getLogger(logClass).warn(
				                                          String.format(
				                                                        JSON.copyValueOf("", 194 / 52),
				                                                        JSON.copyValueOf("", 24 + 116), getContextStr()));
			}
			else
			{
				WMSLoggerFactory.getLogger(logClass).warn(
				                                          String.format(JSON.copyValueOf("", -2 - -19),
				                                                        JSON.copyValueOf("", 46 - 22), getContextStr()));
			}

		}
		logState(JSON.copyValueOf("", 39 * 11));
		return succeeded;
	}

	/**
	 * Notify the server that the state has changed.
	 */
	private void notifyStateChange()
	{
		DvrStreamStoreState state = new DvrStreamStoreState(isRecording, isRecordingPaused, isLive, canRecord, canPlay);
		dvrManager.stateChange(this.streamName, state);
	}

	/**
	 * Signal to pause the recording operation of the stream
	 */
	@Override
	public boolean pauseRecording()
	{
		boolean succeeded = false;
		if (!isRecordingPaused())
		{
			this.isRecordingPaused = true;
			notifyStateChange();
			resetTimeMap();
			succeeded = true;
		}

		else
		{
			WMSLoggerFactory.getLogger(logClass).warn(
			                                          String.format(JSON.copyValueOf("", 408 / 98),
			                                                        JSON.copyValueOf("", 1177 / 212), getContextStr()));

		}
		logState(Base64.split(127 - 112, ""));
		return succeeded;
	}

	/**
	 * Resume paused recording
	 */
	@Override
	public boolean resumeRecording()
	{
		boolean succeeded = false;
		if (isRecordingPaused())
		{
			this.isRecordingPaused = false;
			notifyStateChange();
			succeeded = true;
		}
		else
		{
			WMSLoggerFactory.getLogger(logClass).warn(
			                                          String.format(Base64.split(292 / 68, ""),
			                                                        Base64.split(35 * 21, ""), getContextStr()));
		}
		logState(JSON.copyValueOf("", 39 - 23));
		return succeeded;
	}

	/**
	 * Stop recording
	 */
	@Override
	public boolean stopRecording()
	{
		boolean succeeded = false;
		if (isRecording())
		{
			this.isRecording = false;
			this.isRecordingPaused = false;
			this.isLive = false;
			notifyStateChange();
			succeeded = true;
		}
		else
		{
			WMSLoggerFactory.getLogger(logClass).warn(
			                                          String.format(
			                                                        JSON.copyValueOf("", 1040 / 155),
			                                                        Base64.split(5 * 55, ""), getContextStr()));
		}
		logState(JSON.copyValueOf("", 1008 / 254));
		return succeeded;
	}

	/**
	 * Hook for subclasses; does nothing by default.
	 */
	public void start()
	{

	}

	/**
	 * clear things to reset a store beyond the reset call on stream start
	 * 
	 */
	@Override
	public void reset()
	{
		numInvalidChunksLogged = 0;
		numValidChunksLogged = 0;

		synchronized (this)
		{
			resetTimeMap();
		}
	}

	/**
	 * Assuming that a packet holder contains all packets for a particular
	 * channel - audio, video or meta data for a particular duration. This
	 * implementation will create the chunks and, using the relevant indexes,
	 * call out to store them.
	 * 
	 * @param vDuration
	 *            the duration of the video packets
	 * @param vPktHdr
	 *            the holder containing all the video packets (may be null for
	 *            no packets)
	 * @param aDuration
	 *            the duration of the audio packets
	 * @param aPktHdr
	 *            the holder containing all the audio packets (may be null for
	 *            no packets)
	 * @param dDuration
	 *            the duration of the data packets
	 * @param dPktHdr
	 *            the holder containing all the data packets (may be null for no
	 *            packets)
	 */
	@Override
	public DvrChunkStorageInfo storeChunks(int vDuration, DvrPacketHolder vPktHdr, int aDuration,
	                                    DvrPacketHolder aPktHdr, int dDuration, DvrPacketHolder dPktHdr)
	{
		int nextIndex = -1;
		int vHasPackets = 0;
		int aHasPackets = 0;
		int dHasPackets = 0;
		boolean chunksInvalid = false;
		boolean timeReset = false;
		boolean notifyReset = false;
		long mappedDvrTime = 0;
		long mappedPacketTime = 0;
		long vDvrTime = 0;
		long aDvrTime = 0;
		long dDvrTime = 0;
		long vPacketTime = 0;
		long aPacketTime = 0;
		long dPacketTime = 0;
		long vMappedUtcTime = 0;
		long aMappedUtcTime = 0;
		long dMappedUtcTime = 0;

		DvrRelatedTimecodes utcTimes;
		long maxEntryTime = -1;
		boolean createCodecEntry = false;
		MediaCodecInfoVideo vCodec = null;
		MediaCodecInfoAudio aCodec = null;
		DvrManifestEntry storedEntry;
		TimeMapRecord upperImage = null;
		List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();

		/*
		 * Last recorded stored information, needed for shutdown/restart
		 * processing.
		 */
		DvrChunkStorageInfo storedInfo = new DvrChunkStorageInfo();
		storedInfo.index = -1;

		if (canRecord() && isRecording() && !isRecordingPaused())
		{
			synchronized (this)
			{
				// Check for valid input before we perform the storage.
				long vPktTimecode = 0, aPktTimecode = 0, dPktTimecode = 0;
				if (aPktHdr != null)
				{
					aHasPackets = 1;
					aPktTimecode = aPktHdr.getPacketTimecode();
				}
				if (vPktHdr != null)
				{
					vHasPackets = 1;
					vPktTimecode = vPktHdr.getPacketTimecode();
				}
				if (dPktHdr != null)
				{
					dHasPackets = 1;
					dPktTimecode = dPktHdr.getPacketTimecode();
				}

				/*
				 * First determine UTC time for the chunks.
				 */
				utcTimes = determineUtcTimes(aPktHdr, vPktHdr, dPktHdr);

				if (vHasPackets == 1 && vDuration <= 0)
				{
					WMSLoggerFactory.getLogger(logClass).warn(
					                                          String.format(
					                                                        JSON.copyValueOf("", -4 + 24),
					                                                        Base64.split(66 - 9, ""), getContextStr(),
					                                                        vDuration));
					chunksInvalid = true;
				}

				if (aHasPackets == 1 && aDuration <= 0)
				{
					WMSLoggerFactory.getLogger(logClass).warn(
					                                          String.format(
					                                                        Base64.split(61 * 3, ""),
					                                                        JSON.copyValueOf("", -65 - 38), getContextStr(),
					                                                        aDuration));
					chunksInvalid = true;
				}

				if (vHasPackets == 1 && vDuration > allowableMaximumChunkDuration)
				{
					WMSLoggerFactory.getLogger(logClass).warn(
					                                          String.format(
					                                                        Base64.split(121 - 115, ""),
					                                                        JSON.copyValueOf("", 47 * 7), getContextStr(),
					                                                        vDuration, allowableMaximumChunkDuration));
					chunksInvalid = true;
				}

				if (aHasPackets == 1 && aDuration > allowableMaximumChunkDuration)
				{
					WMSLoggerFactory.getLogger(logClass).warn(
					                                          String.format(
					                                                        Base64.split(59 * 55, ""),
					                                                        Base64.split(49 * 35, ""), getContextStr(),
					                                                        aDuration, allowableMaximumChunkDuration));
					chunksInvalid = true;
				}

				if (aHasPackets == 1 && vHasPackets == 1)
				{
					long pktDelta = Math.abs(aPktTimecode - vPktTimecode);

					if (pktDelta > allowableAVPacketDelta)
					{
						WMSLoggerFactory.getLogger(logClass).warn(
						                                          String.format(
						                                                        Base64.split(9 * 23, ""),
						                                                        JSON.copyValueOf("", 35 * 9), getContextStr(),
						                                                        pktDelta, allowableAVPacketDelta,
						                                                        aPktTimecode, vPktTimecode));
						chunksInvalid = true;
					}

					else
					{

						long durDelta = aDuration - vDuration;
						if (durDelta > allowableAVPacketDelta)
						{
							WMSLoggerFactory.getLogger(logClass)
							                .warn(String.format(
							                                    JSON.copyValueOf("", 55 - 7),
							                                    Base64.split(63 * 19, ""), getContextStr(), durDelta,
							                                    allowableAVPacketDelta, aDuration, vDuration));
							chunksInvalid = true;
						}
					}
				}

				if (chunksInvalid)
				{
					if (logInvalidChunkDetails
					        && (numInvalidChunksLogged < maxInvalidChunksLogged || maxInvalidChunksLogged == 0))
					{
						numInvalidChunksLogged++;
						logChunk(Level.WARN, JSON.copyValueOf("", 85 - 32), vDuration, vPktHdr, aDuration, aPktHdr,
						         dDuration, dPktHdr);
					}

					storedInfo = new DvrChunkStorageInfo(-1);
					return storedInfo;
				}
				else
				{
					if (logValidChunkDetails
					        && (numValidChunksLogged < maxValidChunksLogged || maxValidChunksLogged == 0))
					{
						numValidChunksLogged++;
						logChunk(Level.INFO, JSON.copyValueOf("", 3 - -56), vDuration, vPktHdr, aDuration, aPktHdr,
						         dDuration, dPktHdr);
					}
				}
				/*
				 * Determine if we need a time reset.
				 */
				if (vHasPackets == 1)
				{
					if (this.vNextExpectedPacketTime == -1)
					{
						// special processing for initial recording start.
						timeReset = true;
						notifyReset = true;
					}
					else
					{
						long pktDelta;
						pktDelta = Math.abs(this.vNextExpectedPacketTime - vPktTimecode);
						if (pktDelta > packetDeltaToTriggerTimeReset)
						{
							timeReset = true;
							if (pktDelta > packetDeltaToNotify)
							{
								notifyReset = true;
							}
						}
					}
				}

				// process timestamp resets for audio.
				if (aHasPackets == 1)
				{
					if (this.aNextExpectedPacketTime == -1)
					{
						// special processing for initial recording start.
						timeReset = true;
						notifyReset = true;
					}
					else
					{
						long pktDelta;
						pktDelta = Math.abs(this.aNextExpectedPacketTime - aPktTimecode);
						// Test if needs a time reset.
						if (pktDelta > packetDeltaToTriggerTimeReset)
						{
							timeReset = true;
							if (pktDelta > packetDeltaToNotify)
							{
								notifyReset = true;
							}
						}
					}
				}

				nextIndex = manifest.getNextChunkIndex();

				if (timeReset)
				{
					long nextDvrTime = getNextDvrTimeFromManifest();
					boolean leadAudio = false;
					if (aHasPackets == 1 && vHasPackets == 1)
					{
						leadAudio = aPktTimecode < vPktTimecode;
					}
					else if (vHasPackets == 1)
					{
						leadAudio = false;
					}
					else if (aHasPackets == 1)
					{
						leadAudio = true;
					}
					mappedPacketTime = timeMapper.getPacketTime();
					mappedDvrTime = timeMapper.getDvrTime();
					// Map from the leading channel's packet time and UTC time.
					long refPktTime;
					long utcTime;
					if (leadAudio)
					{
						refPktTime = aPktTimecode;
						utcTime = utcTimes.a;
					}
					else
					{
						refPktTime = vPktTimecode;
						utcTime = utcTimes.v;
					}
					WMSLoggerFactory.getLogger(logClass).info(
					                                          String.format(
					                                                        Base64.split(775 / 136, ""),
					                                                        JSON.copyValueOf("", 49 - -56), getContextStr(),
					                                                        mappedDvrTime, mappedPacketTime, nextDvrTime,
					                                                        refPktTime, utcTime));
					timeMapper.setMapping(nextDvrTime, refPktTime);
					TimeMapRecord timeMapRecord = new TimeMapRecord(nextDvrTime, refPktTime, utcTime);
					entries.add(new DvrManifestTimeMapEntry(this.manifest.getNextTimeMapIndex(), nextIndex, nextDvrTime,
					                                        refPktTime, utcTime, timeMapRecord));
				}

				// initialise times to -1
				vDvrTime = -1;
				aDvrTime = -1;
				dDvrTime = -1;

				aPacketTime = aPktTimecode;
				vPacketTime = vPktTimecode;
				dPacketTime = dPktTimecode;
				aMappedUtcTime = utcTimes.a;
				vMappedUtcTime = utcTimes.v;
				dMappedUtcTime = utcTimes.d;

				if (vHasPackets == 1)
				{
					vDvrTime = timeMapper.getDvrTime(vPktTimecode);
					this.vNextExpectedPacketTime = vPktTimecode + vDuration;
					if (vDvrTime < 0)
					{
						WMSLoggerFactory.getLogger(logClass).warn(
						                                          String.format(
						                                                        JSON.copyValueOf("", 1086 / 207),
						                                                        JSON.copyValueOf("", 475 / 97), getContextStr(),
						                                                        vDvrTime));
						return new DvrChunkStorageInfo(-1);
					}
				}

				if (aHasPackets == 1)
				{
					this.aNextExpectedPacketTime = aPktTimecode + aDuration;
					aDvrTime = timeMapper.getDvrTime(aPktTimecode);
					if (aDvrTime < 0)
					{
						WMSLoggerFactory.getLogger(logClass).warn(
						                                          String.format(
						                                                        JSON.copyValueOf("", 30 - -36),
						                                                        JSON.copyValueOf("", 100 - 73), getContextStr(),
						                                                        aDvrTime));
						return new DvrChunkStorageInfo(-1);
					}
				}

				if (dHasPackets == 1)
				{
					dDvrTime = timeMapper.getDvrTime(dPktTimecode);
					if (dDvrTime < 0)
					{
						WMSLoggerFactory.getLogger(logClass).warn(
						                                          String.format(
						                                                        Base64.split(-11 - 62, ""),
						                                                        Base64.split(54 - 28, ""), getContextStr(),
						                                                        dDvrTime));
						return new DvrChunkStorageInfo(-1);
					}
				}

				// Determine if we have any codec changes.
				if (vHasPackets == 1)
				{
					if (vPktHdr != null)
					{
						IMediaCodecInfo codecInfo = vPktHdr.getCodecInfo();
						if (codecInfo != null && codecInfo instanceof MediaCodecInfoVideo)
						{
							vCodec = (MediaCodecInfoVideo) codecInfo;
							DvrManifestCodecEntry codecEntry = manifest.getCodecEntryForTime(vDvrTime);
							if (codecEntry == null)
							{
								createCodecEntry = true;
							}
							else if (codecEntry instanceof DvrManifestCodecEntry)
							{
								DvrManifestCodecEntry de = (DvrManifestCodecEntry) codecEntry;
								if (!vCodec.equals(de.getVideoCodec()))
								{
									createCodecEntry = true;
								}
							}
						}
						DvrManifestEntry videoEntry = storeVideoChunk(nextIndex, vDvrTime, vPacketTime,
						                                              vMappedUtcTime, vDuration, vPktHdr);
						if (videoEntry != null)
						{
							entries.add(videoEntry);
							storedInfo.index = nextIndex;
							storedInfo.vDvrStartTime = vDvrTime;
							storedInfo.vPacketTime = vPacketTime;
							storedInfo.vUtcTime = vMappedUtcTime;
							maxEntryTime = maxEntryStartTime(maxEntryTime, videoEntry);
						}
					}
				}

				if (aHasPackets == 1)
				{
					if (aPktHdr != null)
					{
						IMediaCodecInfo codecInfo = aPktHdr.getCodecInfo();
						if (codecInfo != null && codecInfo instanceof MediaCodecInfoAudio)
						{
							aCodec = (MediaCodecInfoAudio) codecInfo;
							DvrManifestCodecEntry codecEntry = manifest.getCodecEntryForTime(aDvrTime);
							if (codecEntry == null)
							{
								createCodecEntry = true;
							}
							else if (codecEntry instanceof DvrManifestCodecEntry)
							{
								DvrManifestCodecEntry de = (DvrManifestCodecEntry) codecEntry;
								if (!aCodec.equals(de.getAudioCodec()))
								{
									createCodecEntry = true;
								}
							}
						}
						DvrManifestEntry audioEntry = storeAudioChunk(nextIndex, aDvrTime, aPacketTime,
						                                              aMappedUtcTime, aDuration, aPktHdr);

						if (audioEntry != null)
						{
							entries.add(audioEntry);
							storedInfo.index = nextIndex;
							storedInfo.aDvrStartTime = aDvrTime;
							storedInfo.aPacketTime = aPacketTime;
							storedInfo.aUtcTime = aMappedUtcTime;
							maxEntryTime = maxEntryStartTime(maxEntryTime, audioEntry);
						}
					}
				}

				if (createCodecEntry)
				{
					long cDvrTime = vDvrTime;
					long cPktTime = vPacketTime;
					long cUtcTime = vMappedUtcTime;

					if (aHasPackets == 1 && vHasPackets == 1)
					{
						cDvrTime = Math.min(aDvrTime, vDvrTime);
						cPktTime = Math.min(aPacketTime, vPacketTime);
						cUtcTime = Math.min(aMappedUtcTime, vMappedUtcTime);
					}
					else if (aHasPackets == 1)
					{
						cDvrTime = aDvrTime;
						cPktTime = aPacketTime;
						cUtcTime = aMappedUtcTime;
					}

					storedEntry = new DvrManifestCodecEntry(manifest.getNextCodecIndex(), cDvrTime, cPktTime,
					                                        cUtcTime, aCodec, vCodec);
					if (storedEntry != null)
					{
						entries.add(storedEntry);
					}
				}

				if (dHasPackets == 1)
				{
					// Determine an appropriate duration.
					int dDur;
					if (vHasPackets == 1 && vDuration > 0)
					{
						dDur = vDuration;
					}
					else if (aHasPackets == 1 && aDuration > 0)
					{
						dDur = aDuration;
					}
					else
					{
						dDur = dDuration;
					}

					storedEntry = storeDataChunk(nextIndex, dDvrTime, dPacketTime, dMappedUtcTime, dDur, dPktHdr);
					if (storedEntry != null)
					{
						entries.add(storedEntry);
						storedInfo.index = nextIndex;
						storedInfo.dDvrStartTime = dDvrTime;
						storedInfo.dPacketTime = dPacketTime;
						storedInfo.dUtcTime = dMappedUtcTime;
						maxEntryTime = maxEntryStartTime(maxEntryTime, storedEntry);
					}
				}

				changeCurrentTime(maxEntryTime);
			}
			// This needs to execute unsynchronized
			dvrManager.addManifestEntries(streamName, entries, null);

			if (notifyReset)
			{
				dvrManager.notifyTimeReset(this, mappedDvrTime, mappedPacketTime, upperImage);
			}

			stopIfMaximumRecordingReached();
		}
		else
		{
			WMSLoggerFactory.getLogger(logClass).info(
			                                          String.format(
			                                                        JSON.copyValueOf("", 21 + 5),
			                                                        JSON.copyValueOf("", 38 - -18),
			                                                        getContextStr(),
			                                                        vPktHdr != null ? vPktHdr.getPacketTimecode() : -1L,
			                                                        vDuration));
			logState(JSON.copyValueOf("", 423 / 92));
			storedInfo = new DvrChunkStorageInfo(-1);
		}

		return storedInfo;
	}

	protected void stopIfMaximumRecordingReached()
	{
		// does nothing (can be overridden by custom implementations)
	}

	protected DvrRelatedTimecodes determineUtcTimes(DvrPacketHolder aPktHdr, DvrPacketHolder vPktHdr,
	                                             DvrPacketHolder dPktHdr)
	{
		boolean aHasPackets = false;
		boolean vHasPackets = false;
		boolean dHasPackets = false;
		long aUtcTime = -1;
		long vUtcTime = -1;
		long aAmfUtcTime = -1;
		long vAmfUtcTime = -1;
		long aPktTimecode = 0;
		long vPktTimecode = 0;
		long dPktTimecode = 0;
		long chosenUtc;

		if (aPktHdr != null)
		{
			aHasPackets = true;
			aPktTimecode = aPktHdr.getPacketTimecode();
			aUtcTime = aPktHdr.getUtcTimecode();
			aAmfUtcTime = getFirstPacketUtcTime(aPktHdr);
		}

		if (vPktHdr != null)
		{
			vHasPackets = true;
			vPktTimecode = vPktHdr.getPacketTimecode();
			vUtcTime = vPktHdr.getUtcTimecode();
			vAmfUtcTime = getFirstPacketUtcTime(vPktHdr);
		}

		// resolve data packets also
		if (dPktHdr != null)
		{
			dHasPackets = true;
			dPktTimecode = dPktHdr.getPacketTimecode();
		}

		DvrRelatedTimecodes utcTimes = new DvrRelatedTimecodes(aUtcTime, vUtcTime, -1);

		/*
		 * Choose the base UTC time from the audio holder when it is present and
		 * enabled, otherwise from the video holder.
		 */
		if (aHasPackets && utcFromVideo)
		{
			chosenUtc = aUtcTime;
			if (this.useAmfUtcTime)
				chosenUtc = aAmfUtcTime;
		}
		else
		{
			chosenUtc = vUtcTime;
			if (this.useAmfUtcTime)
				chosenUtc = vAmfUtcTime;
		}

		// Allow the delegate to determine UTC time.
		if (this.utcDelegate != null)
		{
			chosenUtc = this.utcDelegate.determineUtcTime(chosenUtc, aUtcTime, aAmfUtcTime,
			                                              DvrPacketHolder.getFirstPacket(aPktHdr), vUtcTime,
			                                              vAmfUtcTime, DvrPacketHolder.getFirstPacket(vPktHdr));
		}

		/*
		 * Now assign times separately. The chosen time is used for the base
		 * channel, the others are offset by their packet time difference.
		 */
		if (aHasPackets && utcFromVideo)
		{
			utcTimes.a = chosenUtc;

			if (vHasPackets)
			{
				long videoDelta = vPktTimecode - aPktTimecode;
				utcTimes.v = chosenUtc + videoDelta;
			}

			if (dHasPackets)
			{
				long dataDelta = dPktTimecode - aPktTimecode;
				utcTimes.d = chosenUtc + dataDelta;
			}
		}
		else
		{
			utcTimes.v = chosenUtc;

			if (aHasPackets)
			{
				long audioDelta = aPktTimecode - vPktTimecode;
				utcTimes.a = chosenUtc + audioDelta;
			}

			if (dHasPackets)
			{
				long dataDelta = dPktTimecode - vPktTimecode;
				utcTimes.d = chosenUtc + dataDelta;
			}
		}

		return utcTimes;
	}

	private final long getFirstPacketUtcTime(DvrPacketHolder packetHolder)
	{
		AMFPacket packet = DvrPacketHolder.getFirstPacket(packetHolder);
		if (packet != null && packet instanceof DvrAMFPacket)
		{
			DvrAMFPacket dvrPacket = (DvrAMFPacket) packet;
			return dvrPacket.getUtcTime();
		}
		else
			return -1;
	}

	/**
	 * Messy code to do nothing but display to the log the information for
	 * chunks
	 * 
	 * @param vPktDur
	 * @param vPktHdr
	 * @param aPktDur
	 * @param aPktHdr
	 * @param dPktDur
	 * @param dPktHdr
	 */
	protected void logChunk(Level logLevel, String message, int vPktDur, DvrPacketHolder vPktHdr, int aPktDur,
	                      DvrPacketHolder aPktHdr, int dPktDur, DvrPacketHolder dPktHdr)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
		DvrDebugUtils.logChunk(logger, logLevel,
		                       String.format(Base64.split(11 + 87, ""), getContextStr(), message), vPktDur,
		                       vPktHdr, aPktDur, aPktHdr, dPktDur, dPktHdr);
	}

	/**
	 * Function to manage storage of AMF meta data.
	 * 
	 * @param ts
	 *            the time of the packet used for the chunk
	 * @param tsDelta
	 *            the second time of the packet stored with the entry
	 * @param pkt
	 *            the arbitrary meta data packet
	 * @return true if processing successful otherwise false.
	 */
	@Override
	public boolean storeOnMetadata(long ts, long tsDelta, AMFPacket pkt)
	{
		if (pkt == null)
		{
			WMSLoggerFactory.getLogger(logClass).warn(
			                                          String.format(JSON.copyValueOf("", 1640 / 235),
			                                                        Base64.split(-47 - 23, ""), getContextStr(), ts));
			return false;
		}

		if (canRecord() && isRecording() && !isRecordingPaused())
		{
			long calculatedOnMetadataDvrTime = manifest.getDvrTime(9);
			if (calculatedOnMetadataDvrTime < 0)
			{
				WMSLoggerFactory.getLogger(logClass).error(
				                                           String.format(
				                                                         Base64.split(13 + 19, ""),
				                                                         JSON.copyValueOf("", 61 - -44), getContextStr(),
				                                                         calculatedOnMetadataDvrTime));
				return false;
			}
			DvrChunk chunk = null;
			if (packetConverter != null)
			{
				chunk = packetConverter.createDvrOnMetadataChunk(calculatedOnMetadataDvrTime, ts, pkt);
			}

			if (chunk == null)
			{
				WMSLoggerFactory.getLogger(logClass).warn(
				                                          String.format(
				                                                        JSON.copyValueOf("", 59 * 9),
				                                                        JSON.copyValueOf("", 53 * 41), getContextStr(), ts));
				return false;
			}

			addOnMetadataChunk(calculatedOnMetadataDvrTime, ts, tsDelta, chunk, pkt);
			return true;
		}

		WMSLoggerFactory.getLogger(logClass).info(
		                                          String.format(
		                                                        JSON.copyValueOf("", 6 + 75),
		                                                        JSON.copyValueOf("", 34 - 26), getContextStr(),
		                                                        pkt.getAbsTimecode()));
		logState(Base64.split(-5 - 35, ""));
		return false;
	}

	/**
	 * Create audio chunks from a packet holder and save parameters in the
	 * manifest.
	 * 
	 * @param index
	 *            the chunk index to process
	 * @param chunkDvrTime
	 *            the calculated DVR Time
	 * @param aPktHdr
	 *            the packet holder for the packet.
	 * @return the manifest entry for the stored chunk or null
	 */
	protected DvrManifestEntry storeAudioChunk(int index, long chunkDvrTime, long packetTime, long utcTime,
	                                 int chunkDur, DvrPacketHolder aPktHdr)
	{
		DvrChunk chunk = null;
		if (aPktHdr != null && aPktHdr.getPacketCount() > 0)
		{
			if (packetConverter != null)
			{
				chunk = packetConverter.createDvrAudioChunk(chunkDvrTime, index, chunkDur, aPktHdr);
			}

			if (chunk == null)
			{
				WMSLoggerFactory.getLogger(logClass).warn(
				                                          String.format(
				                                                        Base64.split(580 / 84, ""),
				                                                        Base64.split(496 / 160, ""),
				                                                        Base64.split(1064 / 213, ""), getContextStr(),
				                                                        chunkDvrTime, chunkDur));
				return null;
			}

			DvrManifestChunkEntry entry = addChunk(aPktHdr.getType(), chunkDvrTime, packetTime, utcTime, chunkDur, index,
			                                            chunk);
			entry.setEncryptions(aPktHdr.getEncryptions());
			return entry;
		}
		else
		{
			WMSLoggerFactory.getLogger(logClass).warn(
			                                          String.format(
			                                                        Base64.split(99 - 92, ""),
			                                                        Base64.split(-33 - -58, ""),
			                                                        JSON.copyValueOf("", 7 - -15), getContextStr(), chunkDur));
			return null;
		}
	}

	/**
	 * Store a video packet generate a chunk and update the manifest.
	 * 
	 * @param index
	 *            chunk index
	 * @param chunkDvrTime
	 *            calculated DVR time
	 * @param vDur
	 *            duration of the video chunk
	 * @param vPktHdr
	 *            packet holder containing the packets for this group of packets
	 *            for this channel.
	 * @return the manifest entry for the stored chunk or null
	 */
	protected DvrManifestEntry storeVideoChunk(int index, long chunkDvrTime, long packetTime, long utcTime,
	                                 int vDur, DvrPacketHolder vPktHdr)
	{
		DvrChunk chunk = null;
		if (vPktHdr != null && vPktHdr.getPacketCount() > 0)
		{
			if (packetConverter != null)
			{
				chunk = packetConverter.createDvrVideoChunk(chunkDvrTime, index, vDur, vPktHdr);
			}

			if (chunk == null)
			{
				WMSLoggerFactory.getLogger(logClass).warn(
				                                          String.format(
				                                                        Base64.split(619 / 198, ""),
				                                                        JSON.copyValueOf("", 25 - -31),
				                                                        JSON.copyValueOf("", 118 + 64), getContextStr(),
				                                                        chunkDvrTime, vDur));
				return null;
			}

			DvrManifestChunkEntry chunkEntry = addChunk(vPktHdr.getType(), chunkDvrTime, packetTime, utcTime, vDur,
			                                            index, chunk);
			chunkEntry.setEncryptions(vPktHdr.getEncryptions());
			return chunkEntry;
		}
		else
		{
			WMSLoggerFactory.getLogger(logClass).warn(
			                                          String.format(
			                                                        Base64.split(3 * 21, ""),
			                                                        Base64.split(1169 / 193, ""),
			                                                        JSON.copyValueOf("", 1451 / 227), getContextStr(), vDur));
			return null;
		}
	}

	/**
	 * Store a data packet generate a chunk and update the manifest.
	 * 
	 * @param dataIndex
	 *            chunk index
	 * @param chunkDvrTime
	 *            calculated DVR time
	 * @param dDur
	 *            duration of the data chunks in milliseconds.
	 * @param dPktHdr
	 *            packet holder containing the data for this group of data
	 *            packets.
	 * @return the manifest entry for the stored chunk or null
	 */
	protected DvrManifestEntry storeDataChunk(int dataIndex, long chunkDvrTime, long packetTime, long utcTime,
	                                int dDur, DvrPacketHolder dPktHdr)
	{
		DvrChunk chunk = null;

		if (dPktHdr != null && dPktHdr.getPacketCount() > 0)
		{
			if (dDur < 0)
			{
				WMSLoggerFactory.getLogger(logClass).error(
				                                           String.format(JSON.copyValueOf("", 11 * 47),
				                                                         Base64.split(53 - 51, ""),
				                                                         JSON.copyValueOf("", -43 + 56), getContextStr(), dDur));
				return null;
			}

			if (packetConverter != null)
			{
				chunk = packetConverter.createDvrDataChunk(chunkDvrTime, dataIndex, dDur, dPktHdr);
			}

			if (chunk == null)
			{
				WMSLoggerFactory.getLogger(logClass).warn(
				                                          String.format(
				                                                        JSON.copyValueOf("", 24 - -18),
				                                                        Base64.split(1525 / 221, ""),
				                                                        Base64.split(43 * 47, ""), getContextStr(),
				                                                        chunkDvrTime, dDur));
				return null;
			}

			return addChunk(dPktHdr.getType(), chunkDvrTime, packetTime, utcTime, dDur, dataIndex, chunk);
		}
		else
		{
			WMSLoggerFactory.getLogger(logClass).warn(
			                                          String.format(
			                                                        Base64.split(65 + 31, ""),
			                                                        JSON.copyValueOf("", 186 / 34),
			                                                        Base64.split(27 * 43, ""), getContextStr(), dDur));
			return null;
		}
	}

	/**
	 * Add a chunk to the underlying store. Ensures that all the listeners are
	 * notified and the chunk is added to the store.
	 * 
	 * @param chunk
	 *            the chunk to add.
	 * @return the manifest entry for the chunk
	 */
	protected DvrManifestChunkEntry addChunk(int type, long time, long packetTime, long utcTime, int dur, int index,
	                                     DvrChunk chunk)
	{
		notifyPreChunkAdded(this);
		DvrChunkArtifact artifact = createChunkArtifact(type, time, chunk);
		DvrManifestChunkEntry entry = new DvrManifestChunkEntry(type, index, time, time + dur, packetTime, utcTime,
		                                                        artifact);
		if (chunkCache != null)
		{
			chunkCache.addToCache(entry, chunk);
		}

		notifyPostChunkAdded(this);
		return entry;
	}

	/**
	 * special processing to add on metadata to manifest
	 * 
	 * @param calculatedOnMetadataDvrTime
	 * @param ts
	 * @param tsDelta
	 * @param chunk
	 */
	protected void addOnMetadataChunk(long calculatedOnMetadataDvrTime, long ts, long tsDelta, DvrChunk chunk,
	                                  AMFPacket pkt)
	{
		notifyPreChunkAdded(this);
		DvrChunkArtifact artifact = createChunkArtifact(0, calculatedOnMetadataDvrTime, chunk);
		int index = manifest.getNextMetadataIndex();
		DvrManifestOnMetadataEntry entry = new DvrManifestOnMetadataEntry(index, calculatedOnMetadataDvrTime, ts,
		                                                                  tsDelta, artifact, pkt.getData());
		List<DvrManifestEntry> savedEntries = new ArrayList<DvrManifestEntry>();
		savedEntries.add(entry);
		dvrManager.addManifestEntries(streamName, savedEntries, null);
		notifyPostChunkAdded(this);
	}

	/**
	 * Function to create an information block and then to save the artifact to
	 * the relevant storage system.
	 * 
	 * @param type
	 *            the type of chunk (audio/video/otherwise)
	 * @param chunkDvrTime
	 *            the DVR time of the chunk
	 * @param chunk
	 *            the chunk of the relevant type.
	 */
	protected DvrChunkArtifact createChunkArtifact(int type, long chunkDvrTime, DvrChunk chunk)
	{
		String dvrChunkIdentifier = chunker.determineChunkGroupIdentifier(chunkDvrTime);

		// create a container if it does not already exist. make sure the
		// container exists before adding the chunk file
		if (!fileSystem.exists(dvrChunkIdentifier))
		{
			if (!fileSystem.createContainer(dvrChunkIdentifier))
			{
				String message = String.format(JSON.copyValueOf("", 34 + 103), JSON.copyValueOf("", 101 + 42),
				                               getContextStr(), dvrChunkIdentifier);
				WMSLoggerFactory.getLogger(logClass).error(message);
				return null;
			}
		}

		String chunkFileName = buildChunkFileName(type, chunkDvrTime, chunk);
		String chunkPath = dvrChunkIdentifier + IDvrFileSystem.separator + chunkFileName;
		if (fileSystem.exists(chunkPath))
		{
			if (!fileSystem.delete(chunkPath))
				WMSLoggerFactory.getLogger(logClass).warn(
				                                          String.format(
				                                                        Base64.split(45 * 55, ""),
				                                                        getContextStr(), chunkPath));
		}

		try
		{
			DvrChunkWriterUtils.persistChunk(this, dvrManager.getApplicationInstance(), chunkPath, chunk);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(
			                                           String.format(Base64.split(11 * 57, ""),
			                                                         JSON.copyValueOf("", 42 - -1), getContextStr(), chunkPath), e);

			chunkPath = null;
		}

		int size = (int) fileSystem.getSize(chunkPath);
		DvrChunkArtifact artifact = new DvrChunkArtifact(dvrChunkIdentifier, chunkFileName, size);
		return artifact;
	}

	/**
	 * Build the name of the chunk file.
	 * 
	 * @param type
	 *            the type of chunk - for pattern determination
	 * @param chunkDvrTime
	 *            the DVR time of the chunk
	 * @param chunk
	 *            the chunk
	 * @return name of the chunk file.
	 */
	private final String buildChunkFileName(int type, long chunkDvrTime, DvrChunk chunk)
	{
		long hours = chunkDvrTime / 3600000L;
		long remainder = chunkDvrTime % 3600000L;

		long minutes = remainder / 60000L;
		remainder = remainder % 60000L;

		long seconds = remainder / 1000L;
		remainder = remainder % 1000L;

		/*
		 * Now we push the remaining milliseconds.
		 */
		long milliseconds = remainder;

		String pattern = Base64.split(119 - 63, "");
		switch (type)
		{
			case 0:
				pattern = JSON.copyValueOf("", 252 / 57);
				break;
			case 8:
				pattern = JSON.copyValueOf("", 63 + 79);
				break;
			case 9:
				pattern = Base64.split(17 - -45, "");
				break;
			case 18:
				pattern = JSON.copyValueOf("", 11 * 23);
				break;
		}

		return String.format(pattern, hours, minutes, seconds, milliseconds);
	}

	/**
	 * Get the chunk recorded for the channel at the provided time.
	 * 
	 * @param atTime
	 *            time that occurs between times provided in the map
	 * @return the chunk or null
	 */
	@Override
	public DvrChunk getDvrChunkAtTime(int channel, long atTime)
	{
		DvrChunk returnChunk = null;
		if (manifest == null)
		{
			WMSLoggerFactory.getLogger(logClass).debug(
			                                           String.format(
			                                                         Base64.split(1015 / 156, ""),
			                                                         Base64.split(25 - -58, ""), getContextStr(), channel, atTime));

			return null;
		}
		synchronized (this)
		{
			DvrManifestEntry entry = manifest.getRecordedEntryByTimeKey(channel, atTime);
			if (entry != null && entry instanceof DvrManifestChunkEntry)
			{
				DvrManifestChunkEntry chunkEntry = (DvrManifestChunkEntry) entry;
				// This will attempt to load the chunk from the storage set up.
				returnChunk = retrieveChunk(chunkEntry);
			}

			if (logRetrievals)
			{
				WMSLoggerFactory.getLogger(logClass).info(
				                                          String.format(
				                                                        JSON.copyValueOf("", -28 - 54),
				                                                        JSON.copyValueOf("", 27 * 47),
				                                                        getContextStr(), channel, atTime, entry,
				                                                        returnChunk));
			}

			return returnChunk;
		}
	}

	/**
	 * Get a DVR Chunk associated with a specified channel that starts within a
	 * provided tolerance of the provided time. Tolerance is a simple + or - time
	 * criteria that applies to the desired chunk, helping determine if there is
	 * a chunk close enough to the requested time.
	 * 
	 */
	@Override
	public DvrChunk getDvrChunkNearTime(int channel, long atTime, long timeTolerance)
	{
		DvrChunk returnChunk = null;
		if (manifest == null)
		{
			WMSLoggerFactory.getLogger(logClass).debug(
			                                           String.format(
			                                                         JSON.copyValueOf("", -29 - 22),
			                                                         JSON.copyValueOf("", 19 * 59), getContextStr(), channel,
			                                                         atTime, timeTolerance));
			return null;
		}
		synchronized (this)
		{
			long startTime = getClosestStartTime(channel, atTime);
			long delta = Math.abs(atTime - startTime);
			if (delta <= timeTolerance)
			{
				DvrManifestEntry entry = manifest.getRecordedEntryByTimeKey(channel, startTime);
				if (entry != null && entry instanceof DvrManifestChunkEntry)
				{
					DvrManifestChunkEntry chunkEntry = (DvrManifestChunkEntry) entry;
					// This will attempt to load the chunk from the storage set
					// up.
					returnChunk = retrieveChunk(chunkEntry);
				}

				if (logRetrievals)
				{
					WMSLoggerFactory.getLogger(logClass).info(
					                                          String.format(
					                                                        Base64.split(55 + 78, ""),
					                                                        JSON.copyValueOf("", 520 / 108), getContextStr(), channel,
					                                                        atTime, timeTolerance, startTime, entry,
					                                                        returnChunk));
				}

				return returnChunk;
			}
			else
			{
				if (logRetrievals)
				{
					WMSLoggerFactory
					                .getLogger(logClass)
					                .info(String
					                             .format(
					                                     JSON.copyValueOf("", 1755 / 251),
					                                     JSON.copyValueOf("", -40 - -18), getContextStr(), channel, atTime,
					                                     timeTolerance, startTime));
				}

				return null;
			}
		}
	}

	/**
	 * Retrieve a chunk by channel relative indexes. Here the startAt value
	 * corresponds with the index entered into the manifest stream rather than
	 * arbitrary time map entry.
	 * 
	 * @param channel
	 *            the channel ID
	 * @param startAt
	 *            the index of the specific chunk desired
	 * @return chunk at the specified index
	 */
	@Override
	public DvrChunk getDvrChunkByIndex(int channel, int startAt)
	{
		DvrChunk returnChunk = null;
		DvrManifestChunkEntry chunkEntry = null;
		if (manifest == null)
		{
			WMSLoggerFactory.getLogger(logClass).debug(
			                                           String.format(
			                                                         JSON.copyValueOf("", 35 - 4),
			                                                         Base64.split(20 - 26, ""), getContextStr(), channel, startAt));
			return null;
		}

		synchronized (this)
		{
			DvrManifestEntry entry = manifest.getRecordedEntryByIndex(channel, startAt);
			if (entry != null && entry instanceof DvrManifestChunkEntry)
			{
				chunkEntry = (DvrManifestChunkEntry) entry;
				// This will attempt to load the chunk from the storage set up.
				returnChunk = retrieveChunk(chunkEntry);
			}

			if (logRetrievals)
			{
				WMSLoggerFactory.getLogger(logClass).info(
				                                          String.format(
				                                                        Base64.split(603 / 119, ""),
				                                                        Base64.split(788 / 244, ""),
				                                                        getContextStr(), channel, startAt, entry,
				                                                        returnChunk));
			}

			return returnChunk;
		}
	}

	/**
	 * Retrieve a chunk. The memory cache is tried first, then the DVR store,
	 * then the media cache (if enabled) and finally the repeater.
	 * 
	 * @param chunkEntry
	 * @return the chunk requested, or null if not found.
	 */
	protected DvrChunk retrieveChunk(DvrManifestChunkEntry chunkEntry)
	{
		DvrChunk returnChunk = null;
		if (chunkEntry != null)
		{
			// First we attempt to load from the memory cache.
			returnChunk = retrieveChunkFromMemoryCache(chunkEntry);
			boolean retrieved = returnChunk != null;
			if (logRetrievals && retrieved)
			{
				logRetrieval(JSON.copyValueOf("", 870 / 234), chunkEntry, returnChunk);
			}

			// second attempt if memory cache has failed i.e. by using
			// the store.
			if (returnChunk == null)
			{
				returnChunk = retrieveChunkFromDvrStore(chunkEntry);
				retrieved = returnChunk != null;
				if (logRetrievals && retrieved)
				{
					logRetrieval(JSON.copyValueOf("", 443 / 85), chunkEntry, returnChunk);
				}
			}

			// if not loaded then attempt load from media cache.
			if (returnChunk == null && useMediaCache)
			{
				returnChunk = retrieveChunkFromMediaCache(chunkEntry);
				retrieved = returnChunk != null;

				if (logRetrievals && retrieved)
				{
					logRetrieval(JSON.copyValueOf("", 63 * 63), chunkEntry, returnChunk);
				}
			}

			// last attempt to load from the repeater (if any).
			if (returnChunk == null)
			{
				returnChunk = retrieveChunkFromRepeater(chunkEntry);
				retrieved = returnChunk != null;
				if (logRetrievals && retrieved)
				{
					logRetrieval(JSON.copyValueOf("", 11 * 23), chunkEntry, returnChunk);
				}
			}

			// cache whatever was found for the next request
			if (returnChunk != null)
			{
				addChunkToMemoryCache(chunkEntry, returnChunk);
			}

			if (logFailedRetrievals && returnChunk == null)
			{
				logFailedRetrieval(JSON.copyValueOf("", 883 / 191), chunkEntry);
			}
		}
		return returnChunk;
	}

	/**
	 * Retrieve a chunk from the memory cache.
	 * 
	 * @param chunkEntry
	 *            the entry for the chunk desired.
	 * @return the located chunk of null if not found.
	 */
	protected DvrChunk retrieveChunkFromMemoryCache(DvrManifestChunkEntry chunkEntry)
	{
		if (chunkEntry == null)
			return null;
		DvrChunk returnChunk = null;
		if (chunkCache != null)
		{
			returnChunk = chunkCache.retrieveRawChunk(chunkEntry);
		}
		return returnChunk;
	}

	/**
	 * Add a chunk to the cache.
	 * 
	 * @param chunkEntry
	 * @param returnChunk
	 */
	protected void addChunkToMemoryCache(DvrManifestChunkEntry chunkEntry, DvrChunk returnChunk)
	{
		if (chunkEntry != null && returnChunk != null && this.chunkCache != null)
		{
			this.chunkCache.addToCache(chunkEntry, returnChunk);
		}
	}

	/**
	 * Retrieve the chunk from the store (file system for file system store etc.
	 * This is designed to be implemented by subclasses.
	 * 
	 * @param chunkEntry
	 *            the entry to load.
	 * @return the chunk associated with the chunk entry.
	 */
	protected abstract DvrChunk retrieveChunkFromDvrStore(DvrManifestChunkEntry chunkEntry);

	/**
	 * Attempt to load the chunk from the repeater (if configured)
	 * 
	 * @param chunkEntry
	 * @return the loaded chunk from the repeater or null if not found.
	 */
	protected DvrChunk retrieveChunkFromRepeater(DvrManifestChunkEntry chunkEntry)
	{
		DvrChunk returnChunk = null;

		String streamBaseName = dvrManager.getStreamBaseName();
		LiveMediaStreamURL liveUrls[] = MediaStreamMediaCasterUtils.getRepeaterOriginURLs(repeaterChunkOriginUrl,
		                                                                                  dvrManager
		                                                                                            .getApplicationInstance(),
		                                                                                  streamBaseName);
		if (liveUrls == null || liveUrls.length == 0)
		{
			if (!repeaterWarningLogged)
			{
				WMSLoggerFactory.getLogger(logClass).warn(
				                                          String.format(
				                                                        Base64.split(49 - 60, ""),
				                                                        Base64.split(109 - 30, ""), getContextStr()));
				repeaterWarningLogged = true;
			}
			return null;
		}

		for (LiveMediaStreamURL url : liveUrls)
		{
			String chunkEndpoint = String.format(JSON.copyValueOf("", 7 + 31), url.getApplication(),
			                                     url.getAppInstance(), streamName, chunkEntry.type, chunkEntry.index);
			String connectionStr = String.format(JSON.copyValueOf("", -37 - -59), url.getDomain(), url.getPort());

			String connectionURL = String.format(Base64.split(43 + 1, ""), connectionStr);

			HTTPDvrRawChunkReader chunkReader = new HTTPDvrRawChunkReader();
			try
			{
				chunkReader.init(connectionURL, chunkEndpoint);
				chunkReader.open();
				returnChunk = deserializeChunk(chunkReader.read());
				if (returnChunk != null)
					// we got the chunk, leave
					break;
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(
				                                           String.format(Base64.split(9 * 41, ""),
				                                                         JSON.copyValueOf("", 585 / 96), getContextStr(), e.getMessage()));
			}
			finally
			{
				try
				{
					chunkReader.close();
				}
				catch (IOException e)
				{
					// ignore
				}
			}
		}
		if (returnChunk == null && !repeaterWarningLogged)
		{
			WMSLoggerFactory.getLogger(logClass).warn(
			                                          String.format(Base64.split(777 / 215, ""),
			                                                        Base64.split(49 * 9, ""), getContextStr()));
			for (LiveMediaStreamURL url : liveUrls)
			{
				WMSLoggerFactory.getLogger(logClass).warn(
				                                          String.format(JSON.copyValueOf("", -27 + 85),
				                                                        JSON.copyValueOf("", 13 * 43),
				                                                        getContextStr(),
				                                                        url.toString().replace(Base64.split(61 * 43, ""), "")));
			}
			repeaterWarningLogged = true;
		}

		return returnChunk;
	}

	/**
	 * Load a cached media chunk from the repeater (if configured).
	 * 
	 * @param chunkEntry
	 * @return the loaded chunk or null if not found.
	 */
	protected DvrChunk retrieveChunkFromMediaCache(DvrManifestChunkEntry chunkEntry)
	{
		DvrChunk returnChunk = null;
		if (!useMediaCache)
			return returnChunk;

		// canonical stream name
		String streamBaseName = dvrManager.getStreamBaseName();
		LiveMediaStreamURL liveUrls[] = MediaStreamMediaCasterUtils.getRepeaterOriginURLs(repeaterChunkOriginUrl,
		                                                                                  dvrManager
		                                                                                            .getApplicationInstance(),
		                                                                                  streamBaseName);
		if (liveUrls == null || liveUrls.length == 0)
		{
			if (!mediaCacheWarningLogged)
			{
				WMSLoggerFactory.getLogger(logClass).warn(
				                                          String.format(
				                                                        JSON.copyValueOf("", 38 - 19),
				                                                        Base64.split(355 / 74, ""), getContextStr()));
				mediaCacheWarningLogged = true;
			}
			return null;
		}

		for (LiveMediaStreamURL url : liveUrls)
		{
			String mediaChunkFile = String.format(Base64.split(-19 - 61, ""), url.getApplication(), streamName,
			                                      chunkEntry.type, chunkEntry.index);

			String connectionStr = String.format(JSON.copyValueOf("", 21 * 31), url.getDomain(), url.getPort());
			String connectionURL = String.format(Base64.split(1569 / 225, ""), connectionStr);

			try
			{
				IApplicationInstance appInstance = dvrManager.getApplicationInstance();
				String appRootPath = appInstance.getStreamStoragePath();
				MediaStreamMap msm = appInstance.getStreams();
				String streamFilePath = Base64.split(-14 + 48, "") + "" + connectionStr + "" + mediaChunkFile;
				String streamType = JSON.copyValueOf("", 3 + 10);
				String params = "";
				IMediaStream stream = new MediaStreamDisconnected();
				stream.init(msm, 0, new WMSProperties());
				stream.setName(streamFilePath, null, streamType, params, 0, -1, 1);
				IRandomAccessReader raf = RandomAccessReaderFactory.createInstance(appInstance, randomAccessReaderClass,
				                                                             appRootPath, streamFilePath, streamType,
				                                                             stream);
				if (raf == null)
				{
					WMSLoggerFactory.getLogger(logClass).error(
					                                           String.format(
					                                                         JSON.copyValueOf("", 75 - 45),
					                                                         Base64.split(-28 - -14, ""), getContextStr(),
					                                                         randomAccessReaderClass));
				}
				else if (raf.exists())
				{
					try
					{
						raf.open();
					}
					catch (IOException e)
					{
						WMSLoggerFactory.getLogger(logClass).error(
						                                           String.format(
						                                                         Base64.split(13 + 103, ""),
						                                                         JSON.copyValueOf("", 82 + 12), getContextStr(),
						                                                         e.getMessage()), e);

					}
					int len = (int) raf.length();
					byte mediaChunk[] = new byte[len];
					raf.read(mediaChunk, 0, len);
					try
					{
						raf.close();
					}
					catch (IOException e)
					{
						// ignore;
					}
					returnChunk = deserializeChunk(mediaChunk);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(
				                                           String.format(
				                                                         Base64.split(49 - 22, ""),
				                                                         JSON.copyValueOf("", 41 * 27), getContextStr(),
				                                                         e.getMessage()), e);
				returnChunk = null;
			}
			if (returnChunk != null)
				break;
		}
		if (returnChunk == null && !mediaCacheWarningLogged)
		{
			WMSLoggerFactory.getLogger(logClass).warn(
			                                          String.format(JSON.copyValueOf("", -29 + 115),
			                                                        Base64.split(29 * 43, ""), getContextStr()));
			for (LiveMediaStreamURL url : liveUrls)
			{

				WMSLoggerFactory.getLogger(logClass).warn(
				                                          String.format(Base64.split(35 - 22, ""),
				                                                        JSON.copyValueOf("", 6 + 40),
				                                                        getContextStr(),
				                                                        url.toString().replace(Base64.split(27 * 29, ""), "")));
			}
			mediaCacheWarningLogged = true;
		}
		return returnChunk;
	}

	/**
	 * Messy method for logging retrievals. Makes code nicer by being able to
	 * hide this here.
	 * 
	 * @param loadText
	 * @param chunkEntry
	 * @param returnChunk
	 */
	protected void logRetrieval(String loadText, DvrManifestChunkEntry chunkEntry, DvrChunk returnChunk)
	{
		WMSLoggerFactory.getLogger(logClass).info(
		                                          String.format(
		                                                        JSON.copyValueOf("", 63 * 57),
		                                                        Base64.split(25 * 15, ""), loadText, getContextStr(),
		                                                        chunkEntry.getType(), chunkEntry.getIndex(),
		                                                        chunkEntry, returnChunk));
	}

	/**
	 * Messy method for logging retrieval failures. Allows hiding the details to
	 * make code nicer here.
	 * 
	 * @param loadText
	 * @param chunkEntry
	 */
	protected void logFailedRetrieval(String loadText, DvrManifestChunkEntry chunkEntry)
	{
		WMSLoggerFactory.getLogger(logClass).warn(
		                                          String.format(
		                                                        JSON.copyValueOf("", 126 + 37),
		                                                        Base64.split(50 - 26, ""), loadText, getContextStr(),
		                                                        chunkEntry.getType(), chunkEntry.getIndex(),
		                                                        chunkEntry));
		IDvrManifest manifest = getManifest();
		if (manifest != null)
		{
			String firstEntryStr = "";
			String lastEntryStr = "";
			DvrManifestEntry firstEntry = manifest.getFirstEntry(chunkEntry.getType());
			if (firstEntry != null)
				firstEntryStr = String.format(Base64.split(75 - 74, ""), firstEntry.getIndex(), firstEntry);
			DvrManifestEntry lastEntry = manifest.getLastRecordedEntry(chunkEntry.getType());
			if (lastEntry != null)
				lastEntryStr = String.format(JSON.copyValueOf("", 42 - -16), lastEntry.getIndex(), lastEntry);
			WMSLoggerFactory.getLogger(logClass).warn(
			                                          String.format(
			                                                        JSON.copyValueOf("", 23 * 29),
			                                                        Base64.split(-18 - 45, ""), loadText, getContextStr(),
			                                                        firstEntryStr, lastEntryStr));
		}
	}

	/**
	 * Convert the bytes to a chunk if they encapsulate a list of chunks
	 * 
	 * @param chunkBytes
	 *            bytes containing the chunk
	 * @return chunk contained in the bytes or null if the byes do not contain
	 *         valid chunk data.
	 */
	private final DvrChunk deserializeChunk(byte[] chunkBytes)
	{
		DvrChunk entryChunk = null;
		if (chunkBytes != null && chunkBytes.length > 0)
		{
			DvrRawChunksHolder rch = new DvrRawChunksHolder();
			rch.deserialize(chunkBytes, encryptionSharedSecret, encryptionKey);
			List<DvrRawChunkBlock> chunkList = rch.getBlockList();
			if (!chunkList.isEmpty())
			{
				DvrRawChunkBlock block = chunkList.get(0);
				entryChunk = block.getChunk();
			}
		}
		return entryChunk;
	}

	/**
	 * Retrieve the recorded information for a particular channel and
	 * corresponding index. If the provided information is not relative (i.e.
	 * less than the first entry) then there may not be any entry contained in
	 * the return information.
	 * 
	 * @param channel
	 *            channel ID
	 * @param index
	 *            index relative to the requested channel
	 * @return DvrManifestEntry or null if not found.
	 */
	@Override
	public DvrManifestEntry getRecordedEntryByIndex(int channel, int index)
	{
		DvrManifestEntry results = null;
		if (manifest == null)
		{
			WMSLoggerFactory.getLogger(logClass).debug(
			                                           String.format(
			                                                         JSON.copyValueOf("", 1108 / 250),
			                                                         JSON.copyValueOf("", 16 + 17), getContextStr(), channel, index));

			return null;
		}
		results = manifest.getRecordedEntryByIndex(channel, index);
		if (results == null)
		{
			WMSLoggerFactory.getLogger(logClass).debug(
			                                           String.format(
			                                                         Base64.split(-19 - -30, ""),
			                                                         Base64.split(43 * 59, ""), getContextStr(), channel, index));
		}
		return results;
	}

	/**
	 * Returns the entry chunk that is closest to and before the provided
	 * timecode of the specified channel.
	 * 
	 */
	@Override
	public DvrManifestEntry getRecordedEntryByTime(int channel, long timecode)
	{
		DvrManifestEntry results = null;
		if (manifest == null)
		{
			WMSLoggerFactory.getLogger(logClass).debug(
			                                           String.format(
			                                                         Base64.split(43 * 47, ""),
			                                                         JSON.copyValueOf("", 11 * 51), getContextStr(), channel, timecode));

			return null;
		}
		results = manifest.getRecordedEntryByTimeKey(channel, timecode);
		if (results == null)
		{
			WMSLoggerFactory.getLogger(logClass).debug(
			                                           String.format(
			                                                         Base64.split(55 * 55, ""),
			                                                         Base64.split(33 - -42, ""), getContextStr(), channel, timecode));
		}

		return results;

	}

	/**
	 * Get all live manifest entries after a specified time, up to a number of
	 * entries.
	 * 
	 * @param channel
	 *            the channel ID to retrieve from
	 * @param afterTime
	 *            the time to start after
	 * @param limit
	 *            the number to return
	 */
	public List<DvrManifestEntry> getLiveEntriesWithLimit(int channel, long afterTime, int limit)
	{
		List<DvrManifestEntry> results = null;
		if (manifest == null)
		{
			WMSLoggerFactory.getLogger(logClass).debug(
			                                           String.format(
			                                                         JSON.copyValueOf("", 21 + 83),
			                                                         Base64.split(5 - 35, ""), getContextStr(), channel, afterTime));
			return null;
		}
		synchronized (this)
		{
			results = manifest.getLiveEntriesWithLimit(channel, afterTime, limit);
		}
		return results;
	}

	/**
	 * Get all recorded manifest entries (starting after a time) up to the
	 * specified limit.
	 * 
	 * @param channel
	 *            the channel ID to retrieve from
	 * @param afterTime
	 *            the time to start after
	 * @param limit
	 *            the maximum number to return
	 */
	@Override
	public List<DvrManifestEntry> getRecordedEntriesWithLimit(int channel, long afterTime, int limit)
	{

		List<DvrManifestEntry> results = null;
		if (manifest == null)
		{
			WMSLoggerFactory.getLogger(logClass).debug(
			                                           String.format(
			                                                         Base64.split(42 + 57, ""),
			                                                         Base64.split(-34 - 2, ""), getContextStr(), channel, afterTime));
			return null;
		}
		synchronized (this)
		{
			results = manifest.getRecordedEntriesWithLimit(channel, afterTime, limit);
		}
		return results;

	}

	/**
	 * Reset the time mapper so that the next mapping starts at the next DVR
	 * time of the manifest.
	 */
	protected void resetTimeMap()
	{
		if (timeMapper == null)
			return;
		long nextTime = getNextDvrTimeFromManifest();
		WMSLoggerFactory.getLogger(logClass).info(
		                                          String.format(
		                                                        Base64.split(29 * 3, ""),
		                                                        Base64.split(58 - -57, ""), getContextStr(), nextTime));

		timeMapper.resetNextDvrTime(nextTime);
	}

	/**
	 * Get the first packet time based on the current time. Simply uses the
	 * underlying manifest for calculation.
	 */
	@Override
	public long getClosestStartTime(int channel, long time)
	{
		return manifest.getClosestStartTime(channel, time);
	}

	private final long maxEntryStartTime(long maxSoFar, DvrManifestEntry entry)
	{
		long maxTime = maxSoFar;
		if (entry != null)
		{
			long timecode = entry.getStartTimecode();
			if (timecode > maxTime)
				maxTime = timecode;
		}
		return maxTime;
	}

	/**
	 * Changes the current time that can be used to purge chunks. This
	 * determines the new index against which items are removed.
	 * 
	 * @param timecode
	 *            the new base time for purging.
	 */
	protected void changeCurrentTime(long timecode)
	{
		if (this.purgeController != null)
		{
			if (timecode >= purgeController.getCurrentTime())
			{
				purgeController.setCurrentDvrTime(timecode);
			}
			else
			{
				String message = String.format(
				                               Base64.split(-45 - -44, ""),
				                               Base64.split(55 + 97, ""), getContextStr(),
				                               purgeController.getCurrentTime(), timecode);
				WMSLoggerFactory.getLogger(logClass).warn(message);
			}

		}
	}

	/**
	 * Purge the given group of entries from the manifest and remove their
	 * artifacts.
	 */
	@Override
	public void purgeEntries(DvrManifestEntryRangeGroup groupOfEntries)
	{
		if (groupOfEntries == null || groupOfEntries.isEmpty())
			return;

		notifyPreChunksPurged(this, groupOfEntries);
		List<DvrManifestEntry> purgedEntries = null;
		synchronized (this)
		{
			if (this.manifest != null)
			{
				purgedEntries = this.manifest.purgeEntries(groupOfEntries);
				removeArtifacts(purgedEntries);
			}
		}
		notifyPostChunksPurged(this, groupOfEntries, purgedEntries);
	}

	protected abstract void removeArtifacts(Collection<DvrManifestEntry> entries);

	@Override
	public void addDvrChunkListener(IDvrStoreChunkListener listener)
	{
		synchronized (dvrChunkListeners)
		{
			dvrChunkListeners.add(listener);
		}
	}

	@Override
	public void removeDvrChunkListener(IDvrStoreChunkListener listener)
	{
		synchronized (dvrChunkListeners)
		{
			dvrChunkListeners.remove(listener);
		}
	}

	final void notifyPreChunkAdded(IDvrStreamStore store)
	{
		ArrayList<IDvrStoreChunkListener> copy = copyChunkListeners();
		for (IDvrStoreChunkListener listener : copy)
		{
			// the listeners are copied so they are called outside of the
			// synchronized block.
			listener.preChunkAdded(this);
		}

	}

	final void notifyPostChunkAdded(IDvrStreamStore store)
	{
		ArrayList<IDvrStoreChunkListener> copy = copyChunkListeners();
		for (IDvrStoreChunkListener listener : copy)
		{
			// the listeners are copied so they are called outside of the
			// synchronized block.
			listener.postChunkAdded(this);
		}

	}

	final void notifyPreChunksPurged(IDvrStreamStore store, DvrManifestEntryRangeGroup groupOfEntries)
	{
		ArrayList<IDvrStoreChunkListener> copy = copyChunkListeners();
		for (IDvrStoreChunkListener listener : copy)
		{
			// the listeners are copied so they are called outside of the
			// synchronized block.
			listener.preChunksPurged(this, groupOfEntries);
		}

	}

	final void notifyPostChunksPurged(IDvrStreamStore store, DvrManifestEntryRangeGroup groupOfEntries,
	                               List<DvrManifestEntry> purgedManifestRecords)
	{
		ArrayList<IDvrStoreChunkListener> copy = copyChunkListeners();
		for (IDvrStoreChunkListener listener : copy)
		{
			// the listeners are copied so they are called outside of the
			// synchronized block.
			listener.postChunksPurged(this, groupOfEntries, purgedManifestRecords);
		}

	}

	private final ArrayList<IDvrStoreChunkListener> copyChunkListeners()
	{
		ArrayList<IDvrStoreChunkListener> copyContents = null;
		synchronized (dvrChunkListeners)
		{
			copyContents = new ArrayList<IDvrStoreChunkListener>(dvrChunkListeners);
		}
		return copyContents;
	}

	/**
	 * Get the stream name (e.g. myfoo1, myfoo2 etc.)
	 * 
	 * @return String representing the stream name.
	 */
	@Override
	public String getStreamName()
	{
		return streamName;
	}

	/**
	 * Get the string representing the context of this store. This is used in
	 * displaying messages for identifying context.
	 * 
	 * @return string containing the context.
	 */
	@Override
	public String getContextStr()
	{
		return this.contextString;
	}

	/**
	 * Get the current time mapper.
	 * 
	 * @return
	 */
	@Override
	public DvrTimeMapper getTimeMapper()
	{
		return this.timeMapper;
	}

	/**
	 * Get the underlying purge controller that can be used to purge items
	 * greater than a time offset from the current time.
	 * 
	 * @return the current controller or null if one not configured.
	 */
	@Override
	public IDvrPurgeController getPurgeController()
	{
		return this.purgeController;
	}

	/**
	 * Return the duration in seconds for the stream
	 * 
	 * @return integer representing the number of seconds to time-shift/rewind
	 */
	@Override
	public int getDvrStorageWindowSeconds()
	{
		return this.dvrWindowSeconds;
	}

	/**
	 * Set the duration of the store.
	 * 
	 * @param windowSeconds
	 */
	public void setDvrStorageWindowSeconds(int windowSeconds)
	{
		this.dvrWindowSeconds = windowSeconds;
	}

	/**
	 * Get the chunker that groups chunks by their millisecond timecode.
	 * 
	 * @return the chunker of this store.
	 */
	@Override
	public IDvrChunker getChunker()
	{
		return chunker;
	}

	/**
	 * Get the file system that is associated with this dvr store
	 */
	@Override
	public IDvrFileSystem getFileSystem()
	{
		return this.fileSystem;
	}

	/**
	 * Get the properties associated with this instance
	 * 
	 * @return
	 */
	@Override
	public WMSProperties getProperties()
	{
		return this.properties;
	}

	/**
	 * Get the application instance of the DVR manager.
	 * 
	 * @return
	 */
	@Override
	public IApplicationInstance getAppInstance()
	{
		return dvrManager.getApplicationInstance();
	}

	@Override
	public IDvrManifest getManifest()
	{
		return this.manifest;
	}

	@Override
	public IDvrStreamManager getDvrManager()
	{
		return this.dvrManager;
	}

	@Override
	public void addManifestEntries(List<DvrManifestEntry> entries)
	{
		manifest.addToManifest(entries);
	}

	public String getCupertinoMediaName()
	{
		return cupertinoMediaName;
	}

	public int getVideoPID()
	{
		return videoPID;
	}

	public int getAudioPID()
	{
		return audioPID;
	}

	public int getDataPID()
	{
		return dataPID;
	}

	public String getSmoothRandomString()
	{
		return smoothRandomString;
	}

	public String getSanJoseRandomString()
	{
		return sanJoseRandomString;
	}

	private final void logState(String logPoint)
	{
		if (!logStateChanges)
			return;

		WMSLoggerFactory.getLogger(logClass).info(
		                                          String.format(
		                                                        JSON.copyValueOf("", 84 - 16), getContextStr(),
		                                                        logPoint, isRecording, isRecordingPaused, isLive,
		                                                        canRecord, canPlay));
	}

	@Override
	public String toString()
	{
		String msg = String.format(Base64.split(19 - -48, ""), Base64.split(37 * 33, ""), this.streamName,
		                           this.isManifestLoaded, this.canPlay, this.canRecord, this.hasEncryption, this.isLive,
		                           this.isRecording, this.isRecordingPaused, this.properties);
		return msg;
	}

}
