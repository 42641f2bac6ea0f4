/*
 * Turns one live stream's incoming packets into Smooth Streaming fragments and keeps the manifest
 * text for them up to date. A SmoothStreamingPacketHandler receives each packet and calls back
 * into the fragment methods here in a fixed order: start, add media packets, end, then set the
 * header. The header step moves a pending fragment into the audio or video fragment list, trims
 * that list and rebuilds the manifest. Each of those steps also records a holder in the matching
 * repeater list, and all of those holders share one sequence counter. Manifest strings are built
 * outside ismcXMLLock but are published under it, so the getters always read a matching set.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerPendingFragment;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerApplicationContextSmoothStreamer;
import com.lanteza.wms.httpstreamer.smoothstreaming.model.SmoothStreamingDataTrack;
import com.lanteza.wms.httpstreamer.smoothstreaming.model.SmoothStreamingDataTrackQualityLevel;
import com.lanteza.wms.httpstreamer.smoothstreaming.model.SmoothStreamingDataTracks;
import com.lanteza.wms.httpstreamer.smoothstreaming.util.LiveStreamPacketizerSmoothStreamerUtils;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mp4.fragment.IMP4MediaPacket;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class LiveStreamPacketizerSmoothStreaming extends LiveStreamPacketizerBase
{
	/**
	 * Fragment-list and repeater defaults. The durations are in milliseconds and the counts are
	 * numbers of fragments.
	 */
	public final static int DEFAULT_SMOOTHFRAGMENTTARGETAUDIODURATION = 2000;
	public final static int DEFAULT_SMOOTHREPEATERMINFRAGMENTCOUNT = 4;
	public final static int DEFAULT_SMOOTHREPEATERTARGETDURATION = 24000;
	public final static int DEFAULT_SMOOTHMANIFESTMINFRAGMENTCOUNT = 4;
	public final static int DEFAULT_SMOOTHMANIFESTTARGETDURATION = 24000;
	public final static int DEFAULT_SMOOTHBUFFERMINFRAGMENTCOUNT = 4;
	public final static boolean DEFAULT_ALIGNAUDIOWITHVIDEO = false;
	public final static int DEFAULT_PACKETSORTTIME = 0;
	/**
	 * Multiplies milliseconds into the timescale the fragments use, in which one second is
	 * SECONDSTOSILVERLIGHT (10,000,000) units. For example, 24000 ms becomes 240,000,000.
	 */
	public final static int MILLISTOSILVERLIGHT = 10000;
	public final static long SECONDSTOSILVERLIGHT = 10000000L;
	public static final long MAXTIMECODE_BIGINTEGER = 922337203685L;
	/**
	 * Default cap on how many read-ahead timecodes each of the two lists keeps.
	 */
	public static final int MAX_READAHEAD_TIMECODES = 100;

	/**
	 * Completed fragments per track, keyed by start timecode. The constructor argument is also the
	 * type value that this class puts on the matching repeater holders (9 for video, 8 for audio).
	 */
	protected SmoothStreamingFragments videoFragments = new SmoothStreamingFragments(9);
	protected SmoothStreamingFragments audioFragments = new SmoothStreamingFragments(8);
	/**
	 * Fragments that have started but have no header yet, keyed by their start timecode. An entry
	 * is created by startFragment and removed by setFragmentHeader.
	 */
	protected Map<Long, SmoothStreamingPendingFragment> pendingVideoFragments = new HashMap<Long, SmoothStreamingPendingFragment>();
	protected Map<Long, SmoothStreamingPendingFragment> pendingAudioFragments = new HashMap<Long, SmoothStreamingPendingFragment>();
	/**
	 * Timecodes recorded as read ahead, oldest first, each list capped at maxReadAheadTimecodes.
	 * Each list is also used as its own lock.
	 */
	protected List<Long> readAheadTimecodesVideo = new ArrayList<Long>();
	protected List<Long> readAheadTimecodesAudio = new ArrayList<Long>();

	/**
	 * The full manifest, rebuilt by updateISMCXML. The xml* fields below are the separate pieces
	 * of the same build.
	 */
	protected String xmlISMC = JSON.copyValueOf("", -57 - 3);
	protected String xmlSmoothStreamingMedia = "";
	protected boolean xmlIsVideo = false;
	protected String xmlStreamIndexVideo = "";
	protected String xmlQualityLevelVideo = "";
	protected String xmlSamplesVideo = "";
	protected boolean xmlIsAudio = false;
	protected String xmlStreamIndexAudio = "";
	protected String xmlQualityLevelAudio = "";
	protected String xmlSamplesAudio = "";
	protected boolean xmlIsData = false;
	protected String xmlData = "";
	protected boolean xmlIsProtection = false;
	protected String xmlProtection = "";
	/**
	 * Guards every xml* field. It is also handed to dataTracks, so data-track updates take the
	 * same lock as manifest publication.
	 */
	protected Object ismcXMLLock = new Object();

	protected SmoothStreamingPacketHandler packetHandler = new SmoothStreamingPacketHandler();

	/**
	 * Written into the manifest's top-level element on every rebuild.
	 */
	protected int readAheadSize = 2;
	protected int smoothStreamingMediaMajorVersion = 2;
	protected int smoothStreamingMediaMinorVersion = 1;
	protected int smoothBufferTargetDuration = 50000;
	protected int smoothMinimumVideoFragmentDuration = 0;
	/**
	 * Limits passed on to all three fragment lists in init, and used for manifest windowing and
	 * repeater trimming.
	 */
	protected int smoothBufferMinFragmentCount = LiveStreamPacketizerSmoothStreaming.DEFAULT_SMOOTHBUFFERMINFRAGMENTCOUNT;
	protected int smoothManifestTargetDuration = LiveStreamPacketizerSmoothStreaming.DEFAULT_SMOOTHMANIFESTTARGETDURATION;
	protected int smoothManifestMinFragmentCount = LiveStreamPacketizerSmoothStreaming.DEFAULT_SMOOTHMANIFESTMINFRAGMENTCOUNT;
	protected int smoothRepeaterTargetDuration = LiveStreamPacketizerSmoothStreaming.DEFAULT_SMOOTHREPEATERTARGETDURATION;
	protected int smoothRepeaterMinFragmentCount = LiveStreamPacketizerSmoothStreaming.DEFAULT_SMOOTHREPEATERMINFRAGMENTCOUNT;
	/**
	 * Read from properties in init. Callers choose the clear size through the three-argument
	 * getVideoPacket.
	 */
	protected int smoothPlayReadyH264ClearSize = 5;
	protected int smoothFragmentTargetAudioDuration = DEFAULT_SMOOTHFRAGMENTTARGETAUDIODURATION;
	protected int smoothFragmentMaximumAudioDuration = 20000;
	/**
	 * Ids count up from zero for each track and are never reset, not even by clearFragmentAudio or
	 * clearFragmentVideo.
	 */
	protected long nextFragmentIdVideo = 0;
	protected long nextFragmentIdAudio = 0;
	/**
	 * Negative turns fragment logging off, 0 logs every fragment, and a positive value logs only
	 * fragment ids up to and including it.
	 */
	protected int maxChunkLogCount = 10;
	protected int packetSortTime = DEFAULT_PACKETSORTTIME;
	protected boolean alignAudioWithVideo = DEFAULT_ALIGNAUDIOWITHVIDEO;

	/**
	 * One lock for both repeater lists, repeaterSeq and the PlayReady key and encryptors.
	 */
	protected Object reapeaterItemsLock = new Object();
	/**
	 * Counts every holder added to either repeater list, so readers can tell whether anything new
	 * arrived on any track.
	 */
	protected long repeaterSeq = 0;
	protected SmoothStreamingRepeaterList repeaterListAudio = null;
	protected SmoothStreamingRepeaterList repeaterListVideo = null;

	protected SmoothStreamingDataTracks dataTracks = new SmoothStreamingDataTracks(ismcXMLLock);

	protected PlayReadyKeyInfo playReadyKeyInfo = null;
	protected PlayReadyEncryptor playReadyEncryptorAudio = null;
	protected PlayReadyEncryptor playReadyEncryptorVideo = null;
	protected String contextStr = "";

	protected IHTTPStreamerApplicationContext appContext = null;

	/**
	 * Data fragments use the same list type, with 18 passed as their type.
	 */
	protected SmoothStreamingFragments dataFragments = new SmoothStreamingFragments(18);
	protected long nextFragmentIdData = 0;
	protected boolean xmlIsLiveData = false;
	protected boolean enableDataEvents = false;
	protected int dataEventFrequency = 2000;

	private IHTTPStreamerSmoothLivePacketizerDataHandler dataHandler = null;
	private IHTTPStreamerSmoothLivePacketizerDataTrackHandler dataTrackHandler = null;

	/**
	 * Empty unless DVR is enabled in init. It is inserted into the stream-index elements of the
	 * manifest.
	 */
	private String randomString = "";
	/**
	 * Kept in milliseconds. It is scaled by MILLISTOSILVERLIGHT when written into the manifest
	 * header.
	 */
	private long dvrWindowLength = 0;
	private int maxReadAheadTimecodes = MAX_READAHEAD_TIMECODES;

	public LiveStreamPacketizerSmoothStreaming()
	{
		super();
		// Both lists get reapeaterItemsLock, so the one synchronized block in
		// addAudioRepeaterHolder and addVideoRepeaterHolder also covers that list's own work.
		repeaterListAudio = new SmoothStreamingRepeaterList(reapeaterItemsLock, 8);
		repeaterListVideo = new SmoothStreamingRepeaterList(reapeaterItemsLock, 9);
	}

	/**
	 * Exposes ismcXMLLock so outside code can read several manifest getters as one consistent set.
	 */
	public Object getManifestLock()
	{
		return ismcXMLLock;
	}

	@Override
	public void init(String streamName, String streamType, IApplicationInstance appInstance, LiveStreamPacketizerItem streamItem)
	{
		// The base class must be initialised first, because getProperties() below reads the
		// settings it set up.
		super.init(streamName, streamType, appInstance, streamItem);

		appContext = appInstance.getHTTPStreamerApplicationContext(Base64.split(412/66, ""), true);
		// Passed to all three fragment lists and used as the log prefix.
		contextStr = appInstance.getContextStr() + "" + streamName;

		WMSProperties props = getProperties();
		WMSProperties instanceProps = appInstance.getProperties();

		// Each tuning value is looked up in the packetizer properties with the field's current
		// value as the default, so a missing key keeps the built-in value.
		readAheadSize = props.getPropertyInt(JSON.copyValueOf("", 51*53), readAheadSize);
		smoothBufferTargetDuration = props.getPropertyInt(Base64.split(-58 - -13, ""), smoothBufferTargetDuration);
		smoothMinimumVideoFragmentDuration = props.getPropertyInt(Base64.split(42+94, ""), smoothMinimumVideoFragmentDuration);
		smoothManifestTargetDuration = props.getPropertyInt(JSON.copyValueOf("", 71+1), smoothManifestTargetDuration);
		smoothRepeaterTargetDuration = props.getPropertyInt(Base64.split(9*27, ""), smoothRepeaterTargetDuration);
		smoothBufferMinFragmentCount = props.getPropertyInt(Base64.split(124-95, ""), smoothBufferMinFragmentCount);
		smoothManifestMinFragmentCount = props.getPropertyInt(Base64.split(108-89, ""), smoothManifestMinFragmentCount);
		smoothRepeaterMinFragmentCount = props.getPropertyInt(JSON.copyValueOf("", 39*53), smoothRepeaterMinFragmentCount);
		dvrWindowLength = props.getPropertyLong(Base64.split(60-41, ""), dvrWindowLength);
		smoothPlayReadyH264ClearSize = props.getPropertyInt(Base64.split(21*5, ""), smoothPlayReadyH264ClearSize);
		smoothFragmentTargetAudioDuration = props.getPropertyInt(Base64.split(3-49, ""), smoothFragmentTargetAudioDuration);
		smoothFragmentMaximumAudioDuration = props.getPropertyInt(Base64.split(537/152, ""), smoothFragmentMaximumAudioDuration);
		alignAudioWithVideo = props.getPropertyBoolean(Base64.split(37+22, ""), alignAudioWithVideo);

		// Two keys are read in turn for the same field. The second lookup defaults to the first
		// result, so the second key wins when both are set.
		maxChunkLogCount = props.getPropertyInt(JSON.copyValueOf("", 620/193), maxChunkLogCount);
		maxChunkLogCount = props.getPropertyInt(Base64.split(7+52, ""), maxChunkLogCount);

		packetSortTime = props.getPropertyInt(Base64.split(13*33, ""), packetSortTime);
		packetSortTime = props.getPropertyInt(Base64.split(44 - -56, ""), packetSortTime);

		// The application-instance properties are read last and override the packetizer
		// properties. For example, if the packetizer setting is true and the instance setting is
		// false, the result is false.
		enableDataEvents = props.getPropertyBoolean(Base64.split(8-31, ""), enableDataEvents);
		enableDataEvents = instanceProps.getPropertyBoolean(JSON.copyValueOf("", 43+55), enableDataEvents);

		dataEventFrequency = props.getPropertyInt(JSON.copyValueOf("", 1160/220), dataEventFrequency);
		dataEventFrequency = instanceProps.getPropertyInt(JSON.copyValueOf("", 107-95), dataEventFrequency);

		// All three fragment lists get identical limits, so audio, video and data are trimmed and
		// windowed alike.
		videoFragments.setSmoothBufferTargetDuration(smoothBufferTargetDuration);
		videoFragments.setSmoothManifestTargetDuration(smoothManifestTargetDuration);
		videoFragments.setSmoothBufferMinFragmentCount(smoothBufferMinFragmentCount);
		videoFragments.setSmoothManifestMinFragmentCount(smoothManifestMinFragmentCount);
		videoFragments.setContextStr(contextStr);

		audioFragments.setSmoothBufferTargetDuration(smoothBufferTargetDuration);
		audioFragments.setSmoothManifestTargetDuration(smoothManifestTargetDuration);
		audioFragments.setSmoothBufferMinFragmentCount(smoothBufferMinFragmentCount);
		audioFragments.setSmoothManifestMinFragmentCount(smoothManifestMinFragmentCount);
		audioFragments.setContextStr(contextStr);

		dataFragments.setSmoothBufferTargetDuration(smoothBufferTargetDuration);
		dataFragments.setSmoothManifestTargetDuration(smoothManifestTargetDuration);
		dataFragments.setSmoothBufferMinFragmentCount(smoothBufferMinFragmentCount);
		dataFragments.setSmoothManifestMinFragmentCount(smoothManifestMinFragmentCount);
		dataFragments.setContextStr(contextStr);

		// Manifest version numbers follow the same order: packetizer properties first, then
		// instance properties, which win.
		smoothStreamingMediaMajorVersion = props.getPropertyInt(JSON.copyValueOf("", 107-54), smoothStreamingMediaMajorVersion);
		smoothStreamingMediaMinorVersion = props.getPropertyInt(JSON.copyValueOf("", 31*55), smoothStreamingMediaMinorVersion);

		smoothStreamingMediaMajorVersion = instanceProps.getPropertyInt(JSON.copyValueOf("", 43 - -51), smoothStreamingMediaMajorVersion);
		smoothStreamingMediaMinorVersion = instanceProps.getPropertyInt(JSON.copyValueOf("", 661/210), smoothStreamingMediaMinorVersion);

		// DVR can be switched on through four lookups. Each one uses the previous result as its
		// default, so the last key that is present decides.
		boolean enableDVR = props.getPropertyBoolean(JSON.copyValueOf("", 33*27), false);
		enableDVR = instanceProps.getPropertyBoolean(JSON.copyValueOf("", 951/159), enableDVR);

		enableDVR = props.getPropertyBoolean(Base64.split(125+49, ""), enableDVR);
		enableDVR = instanceProps.getPropertyBoolean(Base64.split(15+9, ""), enableDVR);

		if (enableDVR)
			randomString = Base64.split(43 - -41, "") + HTTPStreamerUtils.getRandomString(8) + "";

		// A missing key info is replaced with an empty one so that the module hook can still fill
		// it in.
		PlayReadyKeyInfo secureTransportInfo = LiveStreamPacketizerSmoothStreamerUtils.getEncInfo(appInstance, streamName);
		if (secureTransportInfo == null)
			secureTransportInfo = new PlayReadyKeyInfo();

		appInstance.getModFunctions().onHTTPSmoothStreamingPlayReadyCreateLive(appInstance, streamName, secureTransportInfo);

		// Only a complete key info is kept. Otherwise no encryptors are created and no protection
		// section appears in the manifest.
		if(!secureTransportInfo.isComplete())
			secureTransportInfo = null;

		if (secureTransportInfo != null)
			setPlayReadKeyInfo(secureTransportInfo);

		// The handler is initialised last, after every setting it may read from this packetizer is
		// in place.
		packetHandler.init(this);
	}

	/**
	 * Builds separate audio and video encryptors from the same key info, or clears both when given
	 * null. The key and both encryptors change together under reapeaterItemsLock. Logging happens
	 * after the lock is released.
	 */
	public void setPlayReadKeyInfo(PlayReadyKeyInfo user)
	{
		synchronized(reapeaterItemsLock)
		{
			playReadyKeyInfo = user;
			if (user != null)
			{
				playReadyEncryptorAudio = new PlayReadyEncryptor();
				playReadyEncryptorAudio.init(user);
				playReadyEncryptorVideo = new PlayReadyEncryptor();
				playReadyEncryptorVideo.init(user);
			}
			else
			{
				playReadyEncryptorAudio = null;
				playReadyEncryptorVideo = null;
			}
		}

		if (user != null)
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(JSON.copyValueOf("", 105+21) + contextStr + JSON.copyValueOf("", 896/205) + PlayReadyUtils.algorithmIdToString(user.getAlgorithmId()) + Base64.split(53*41, "") + user.getKeyIdAsString());
	}

	public PlayReadyKeyInfo getPlayReadKeyInfo()
	{
		synchronized(reapeaterItemsLock)
		{
			return playReadyKeyInfo;
		}
	}

	/**
	 * Stream start is passed straight to the current packet handler.
	 */
	public void internalStartStream(IMediaStream stream)
	{
		packetHandler.startStream(stream);
	}

	/**
	 * Replaces the packet handler with a fresh one, then empties the audio and video fragments.
	 * Both clear calls add a clear holder to their repeater list. Data fragments and the fragment
	 * id counters are left as they are.
	 */
	public void internalResetStream(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(Base64.split(11*61, "") + stream.getContextStr() + "");
		packetHandler = new SmoothStreamingPacketHandler();
		packetHandler.init(this);

		clearFragmentAudio();
		clearFragmentVideo();
	}

	public void internalHandlePacket(IMediaStream stream, AMFPacket amfPacket)
	{
		// Takes the wall-clock time once. It is used both for touch() and as the handler's time
		// for this packet.
		long nTC = System.currentTimeMillis();
		touch(nTC);
		packetHandler.handlePacket(nTC, stream, amfPacket);
	}

	public long getRepeaterAudioLastSeqence()
	{
		return repeaterListAudio.getRepeaterLastSeqence();
	}

	public void getRepeaterAudioItems(List<SmoothStreamingRepeaterHolder> holderList, long currentSeqence)
	{
		repeaterListAudio.getRepeaterItems(holderList, currentSeqence);
	}

	public long getRepeaterVideoLastSeqence()
	{
		return repeaterListVideo.getRepeaterLastSeqence();
	}

	/**
	 * Returns the shared counter for both tracks, unlike the per-list last sequences above.
	 */
	public long getRepeaterLastSeqence()
	{
		long ret = -1;
		synchronized(reapeaterItemsLock)
		{
			ret = repeaterSeq;
		}
		return ret;
	}

	public void getRepeaterVideoItems(List<SmoothStreamingRepeaterHolder> holderList, long currentSeqence)
	{
		repeaterListVideo.getRepeaterItems(holderList, currentSeqence);
	}

	/**
	 * Adds the holder and bumps repeaterSeq in one locked step. It trims only when asked to, which
	 * happens only for end-of-fragment holders. The trim keeps at least
	 * smoothRepeaterMinFragmentCount fragments and a span of smoothRepeaterTargetDuration,
	 * measured from the oldest last fragment start across audio and video.
	 */
	private final void addAudioRepeaterHolder(SmoothStreamingRepeaterHolder repeaterHolder, boolean bTrimAudio)
	{
		synchronized (reapeaterItemsLock)
		{
			repeaterListAudio.addRepeaterItem(repeaterHolder);
			repeaterSeq++;
			if (bTrimAudio)
				repeaterListAudio.trim(smoothRepeaterMinFragmentCount, smoothRepeaterTargetDuration, getLastFragmentStartTimecode());
		}
	}

	/**
	 * Same as addAudioRepeaterHolder but for the video list. It uses the same trim limits and the
	 * same shared counter.
	 */
	private final void addVideoRepeaterHolder(SmoothStreamingRepeaterHolder repeaterHolder, boolean bTrimVideo)
	{
		synchronized (reapeaterItemsLock)
		{
			repeaterListVideo.addRepeaterItem(repeaterHolder);
			repeaterSeq++;
			if (bTrimVideo)
				repeaterListVideo.trim(smoothRepeaterMinFragmentCount, smoothRepeaterTargetDuration, getLastFragmentStartTimecode());
		}
	}

	/**
	 * Turns a pending fragment into a stored one. Its stop timecode is start plus duration, and
	 * its body is the header data followed by each frame's packet fragments in arrival order. It
	 * is stored under its start timecode, the list is trimmed to trimTimecode, and the manifest is
	 * rebuilt, so every completed fragment triggers a rebuild.
	 */
	private final void addCompletedFragment(SmoothStreamingFragments fragmentNew, SmoothStreamingPendingFragment fragmentPending, SmoothStreamingFragmentHeader fragmentHeader, long trimTimecode)
	{
		SmoothStreamingFragment fragment = new SmoothStreamingFragment();
		fragment.setStartTimecode(fragmentPending.startTime);
		fragment.setStopTimecode(fragmentPending.startTime + fragmentPending.duration);
		fragment.setMediaInfoAudio(fragmentPending.mediaInfoAudio);
		fragment.setMediaInfoVideo(fragmentPending.mediaInfoVideo);
		fragment.setDuration(fragmentPending.duration);

		PacketFragmentList fragmentList = fragment.getFragmentList();

		fragmentList.addPacketFragment(fragmentHeader.getHeaderData());

		// The frames list is cast through a raw List to read its entries as IMP4MediaPacket.
		for (IMP4MediaPacket frame : (List<IMP4MediaPacket>) (List) fragmentPending.frames)
			fragmentList.addPacketFragments(frame.getFragmentList());

		fragmentNew.addFragment(fragment.getStartTimecode(), fragment);
		fragmentNew.trim(trimTimecode);

		updateISMCXML();
	}

	/**
	 * Drops both pending and completed audio. When audio, video and data are then all empty,
	 * updateISMCXML builds nothing, so the previous manifest strings stay as they were. A repeater
	 * holder of type 5 with no fragment id marks the clear.
	 */
	public void clearFragmentAudio()
	{
		pendingAudioFragments.clear();
		audioFragments.clear();
		updateISMCXML();

		SmoothStreamingRepeaterHolder repeaterHolder = new SmoothStreamingRepeaterHolder();
		repeaterHolder.setType(8);
		repeaterHolder.setRepeaterType(5);
		addAudioRepeaterHolder(repeaterHolder, false);
	}

	/**
	 * Opens a pending fragment keyed by its start timecode and gives it the next audio id. A
	 * second start at the same timecode replaces the earlier pending entry, but still uses up a
	 * new id. A repeater holder of type 1 records the start.
	 */
	public void startFragmentAudio(long fragmentTC)
	{
		SmoothStreamingPendingFragment fragmentNew = new SmoothStreamingPendingFragment();

		fragmentNew.startTime = fragmentTC;
		fragmentNew.fragmentId = nextFragmentIdAudio++;
		pendingAudioFragments.put(new Long(fragmentTC), fragmentNew);

		SmoothStreamingRepeaterHolder repeaterHolder = new SmoothStreamingRepeaterHolder();
		repeaterHolder.setFragmentId(fragmentNew.fragmentId);
		repeaterHolder.setType(8);
		repeaterHolder.setRepeaterType(1);
		repeaterHolder.setStartTime(fragmentTC);
		addAudioRepeaterHolder(repeaterHolder, false);
	}

	/**
	 * A null packet is ignored without a log. A packet whose timecode has no pending fragment is
	 * only logged as a warning. Each accepted packet is also sent to repeaters as a type 2 holder.
	 */
	public void addFragmentAudioMediaPacket(long fragmentTC, SmoothStreamingMediaPacket mediaPacket)
	{
		if (mediaPacket != null)
		{
			SmoothStreamingPendingFragment fragment = pendingAudioFragments.get(new Long(fragmentTC));
			if(fragment != null)
			{
				fragment.frames.add(mediaPacket);

				SmoothStreamingRepeaterHolder repeaterHolder = new SmoothStreamingRepeaterHolder();
				repeaterHolder.setFragmentId(fragment.fragmentId);
				repeaterHolder.setType(8);
				repeaterHolder.setRepeaterType(2);
				repeaterHolder.setStartTime(fragmentTC);
				repeaterHolder.setMediaPacket(mediaPacket);
				addAudioRepeaterHolder(repeaterHolder, false);
			}
			else
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(JSON.copyValueOf("", 508/135) + getContextStr() + JSON.copyValueOf("", 106+34) + fragmentTC);
		}
	}

	/**
	 * Returns the earlier of the last audio and video fragment starts. A value of zero or below
	 * counts as absent, and -1 is returned when neither track has one. For example, audio 500 and
	 * video 480 give 480, while audio 500 and video 0 give 500.
	 */
	private final long getLastFragmentStartTimecode()
	{
		long lastAudioStartTC = audioFragments.getLastStartTimecode();
		long lastVideoStartTC = videoFragments.getLastStartTimecode();

		if (lastAudioStartTC > 0 && lastVideoStartTC > 0)
		{
			return Math.min(lastAudioStartTC, lastVideoStartTC);
		}
		else if (lastAudioStartTC > 0)
		{
			return lastAudioStartTC;
		}
		else if (lastVideoStartTC > 0)
		{
			return lastVideoStartTC;
		}
		return -1;
	}

	/**
	 * Completes an audio fragment. It must follow endFragmentAudio, because the duration set there
	 * becomes the stored stop timecode. Removing the pending entry first means a repeated call for
	 * the same timecode does nothing.
	 */
	public void setFragmentAudioHeader(long fragmentTC, SmoothStreamingFragmentHeader fragmentHeader, SmoothStreamingMediaInfoAudio mediaInfo)
	{
		SmoothStreamingPendingFragment fragment = pendingAudioFragments.remove(new Long(fragmentTC));
		if(fragment != null)
		{
			fragment.mediaInfoAudio = mediaInfo;

			long lastFragmentStartTC = getLastFragmentStartTimecode();
			// The trim point is taken before this fragment is added, so it is based on the
			// fragments already stored.
			addCompletedFragment(audioFragments, fragment, fragmentHeader, lastFragmentStartTC);

			SmoothStreamingRepeaterHolder repeaterHolder = new SmoothStreamingRepeaterHolder();
			repeaterHolder.setFragmentId(fragment.fragmentId);
			repeaterHolder.setType(8);
			repeaterHolder.setRepeaterType(3);
			repeaterHolder.setStartTime(fragmentTC);
			repeaterHolder.setFragmentHeader(fragmentHeader);
			repeaterHolder.setMediaInfoAudio(mediaInfo);
			addAudioRepeaterHolder(repeaterHolder, false);

			if (maxChunkLogCount >= 0)
			{
				// With maxChunkLogCount 10, ids 0 through 10 are logged, which is eleven
				// fragments. The duration is logged divided by MILLISTOSILVERLIGHT, that is in
				// milliseconds.
				if (maxChunkLogCount == 0 || fragment.fragmentId <= maxChunkLogCount)
					WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(JSON.copyValueOf("", 122/32) + getContextStr() + JSON.copyValueOf("", 53*39) + fragment.fragmentId + Base64.split(1455/242, "") + fragment.frames.size() + Base64.split(19*55, "") + fragment.duration / MILLISTOSILVERLIGHT);
			}
		}
	}

	/**
	 * Adds up the gaps between frame timecodes, plus the gap from the last frame to
	 * currentFragment. A negative gap is replaced by the last non-negative one. For example,
	 * frames at 0, 400, 800 and 700 with currentFragment 1100 give 400 + 400 + 400 + 400 = 1600.
	 * An empty frame list gives 0.
	 */
	public long recalculateDuration(SmoothStreamingPendingFragment fragmentPending, long currentFragment)
	{
		long fragmentDuration = 0;
		long frameDuration = 0;
		long lastFrameDuration = 0;
		long lastTime = -1;
		long time = 0;
		for (IMP4MediaPacket frame : (List<IMP4MediaPacket>) (List) fragmentPending.frames)
		{
			time = frame.getTimecode();
			if (lastTime >= 0)
			{
				// out-of-order timecodes reuse the last valid frame duration
				frameDuration = (time - lastTime);
				if (frameDuration < 0)
					frameDuration = lastFrameDuration;
				else
					lastFrameDuration = frameDuration;

				fragmentDuration += frameDuration;
			}
			lastTime = time;
		}
		if (lastTime >= 0)
		{
			frameDuration = (currentFragment-lastTime);
			if (frameDuration < 0)
				frameDuration = lastFrameDuration;

			fragmentDuration += frameDuration;
		}
		return fragmentDuration;
	}

	/**
	 * Sets the duration from the fragment's start to currentFragment. When that is negative, it
	 * falls back to the sum of the frame gaps. The pending entry is kept so that
	 * setFragmentAudioHeader can find it. This is the only audio step that trims the repeater
	 * list.
	 */
	public void endFragmentAudio(long fragmentTC, long currentFragment)
	{
		SmoothStreamingPendingFragment fragment = pendingAudioFragments.get(new Long(fragmentTC));
		if(fragment != null)
		{
			fragment.duration = currentFragment - fragmentTC;
			if (fragment.duration < 0)
				fragment.duration = recalculateDuration(fragment, currentFragment);

			SmoothStreamingRepeaterHolder repeaterHolder = new SmoothStreamingRepeaterHolder();
			repeaterHolder.setFragmentId(fragment.fragmentId);
			repeaterHolder.setType(8);
			repeaterHolder.setRepeaterType(4);
			repeaterHolder.setStartTime(fragmentTC);
			repeaterHolder.setEndTime(currentFragment);
			addAudioRepeaterHolder(repeaterHolder, true);
		}
		else
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(Base64.split(97+100, "") + getContextStr() + JSON.copyValueOf("", 85-77) + fragmentTC);
	}

	/**
	 * Video counterpart of clearFragmentAudio. It has the same effect on pending fragments,
	 * completed fragments, the manifest and repeater type 5.
	 */
	public void clearFragmentVideo()
	{
		pendingVideoFragments.clear();
		videoFragments.clear();
		updateISMCXML();

		SmoothStreamingRepeaterHolder repeaterHolder = new SmoothStreamingRepeaterHolder();
		repeaterHolder.setType(9);
		repeaterHolder.setRepeaterType(5);
		addVideoRepeaterHolder(repeaterHolder, false);
	}

	/**
	 * Video counterpart of startFragmentAudio. The start timecode is the key and the id comes from
	 * nextFragmentIdVideo.
	 */
	public void startFragmentVideo(long fragmentTC)
	{
		SmoothStreamingPendingFragment fragmentNew = new SmoothStreamingPendingFragment();
		fragmentNew.startTime = fragmentTC;
		fragmentNew.fragmentId = nextFragmentIdVideo++;

		pendingVideoFragments.put(new Long(fragmentTC), fragmentNew);

		SmoothStreamingRepeaterHolder repeaterHolder = new SmoothStreamingRepeaterHolder();
		repeaterHolder.setFragmentId(fragmentNew.fragmentId);
		repeaterHolder.setType(9);
		repeaterHolder.setRepeaterType(1);
		repeaterHolder.setStartTime(fragmentTC);
		addVideoRepeaterHolder(repeaterHolder, false);
	}

	/**
	 * Video counterpart of addFragmentAudioMediaPacket. Null packets are ignored and packets for
	 * an unknown fragment are only logged.
	 */
	public void addFragmentVideoMediaPacket(long fragmentTC, SmoothStreamingMediaPacket mediaPacket)
	{
		if (mediaPacket != null)
		{
			SmoothStreamingPendingFragment fragment = pendingVideoFragments.get(new Long(fragmentTC));
			if(fragment != null)
			{
				fragment.frames.add(mediaPacket);

				SmoothStreamingRepeaterHolder repeaterHolder = new SmoothStreamingRepeaterHolder();
				repeaterHolder.setFragmentId(fragment.fragmentId);
				repeaterHolder.setType(9);
				repeaterHolder.setRepeaterType(2);
				repeaterHolder.setStartTime(fragmentTC);
				repeaterHolder.setMediaPacket(mediaPacket);
				addVideoRepeaterHolder(repeaterHolder, false);
			}
			else
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(JSON.copyValueOf("", 1044/166) + getContextStr() + JSON.copyValueOf("", 52-14) + fragmentTC);
		}
	}

	/**
	 * Completes a video fragment in the same way as setFragmentAudioHeader. The trim point is
	 * computed before the fragment is stored.
	 */
	public void setFragmentVideoHeader(long fragmentTC, SmoothStreamingFragmentHeader fragmentHeader, SmoothStreamingMediaInfoVideo mediaInfo)
	{
		SmoothStreamingPendingFragment fragment = pendingVideoFragments.remove(new Long(fragmentTC));
		if(fragment != null)
		{
			fragment.mediaInfoVideo = mediaInfo;
			long lastFragmentStartTC = getLastFragmentStartTimecode();
			addCompletedFragment(videoFragments, fragment, fragmentHeader, lastFragmentStartTC);
			SmoothStreamingRepeaterHolder repeaterHolder = new SmoothStreamingRepeaterHolder();
			repeaterHolder.setFragmentId(fragment.fragmentId);
			repeaterHolder.setType(9);
			repeaterHolder.setRepeaterType(3);
			repeaterHolder.setStartTime(fragmentTC);
			repeaterHolder.setFragmentHeader(fragmentHeader);
			repeaterHolder.setMediaInfoVideo(mediaInfo);
			addVideoRepeaterHolder(repeaterHolder, false);
			if (maxChunkLogCount >= 0)
			{
				if (maxChunkLogCount == 0 || fragment.fragmentId <= maxChunkLogCount)
					WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(JSON.copyValueOf("", -22-(-29)) + getContextStr() + Base64.split(49*23, "") + fragment.fragmentId + JSON.copyValueOf("", 7*19) + fragment.frames.size() + Base64.split(24+121, "") + fragment.duration / MILLISTOSILVERLIGHT);
			}
		}
	}

	/**
	 * Video counterpart of endFragmentAudio, including the fallback to recalculateDuration when
	 * the duration is negative and the repeater trim.
	 */
	public void endFragmentVideo(long fragmentTC, long currentFragment)
	{
		SmoothStreamingPendingFragment fragment = pendingVideoFragments.get(new Long(fragmentTC));
		if(fragment != null)
		{
			fragment.duration = currentFragment - fragmentTC;
			if (fragment.duration < 0)
				fragment.duration = recalculateDuration(fragment, currentFragment);

			SmoothStreamingRepeaterHolder repeaterHolder = new SmoothStreamingRepeaterHolder();
			repeaterHolder.setFragmentId(fragment.fragmentId);
			repeaterHolder.setType(9);
			repeaterHolder.setRepeaterType(4);
			repeaterHolder.setStartTime(fragmentTC);
			repeaterHolder.setEndTime(currentFragment);
			addVideoRepeaterHolder(repeaterHolder, true);
		}
		else
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(Base64.split(21*15, "") + getContextStr() + JSON.copyValueOf("", 1281/205) + fragmentTC);
	}

	/**
	 * Rebuilds the manifest from the current fragment lists. It first picks a time window shared
	 * by audio and video, then lists each track's fragment start times inside that window. All
	 * parts are built into local variables that share the fields' names, and are copied to the
	 * fields under ismcXMLLock at the end. Any exception is logged and leaves the previous
	 * manifest in place.
	 */
	public void updateISMCXML()
	{
		try
		{
			int nVideoElements = videoFragments.size();
			int nAudioElements = audioFragments.size();
			int nDataElements = dataFragments.size();
			if (nVideoElements > 0 || nAudioElements > 0 || nDataElements > 0)
			{
				String xmlStreamIndexVideo = "";
				String xmlQualityLevelVideo = "";
				StringBuffer xmlSamplesVideo = new StringBuffer();
				String xmlStreamIndexAudio = "";
				String xmlQualityLevelAudio = "";
				StringBuffer xmlSamplesAudio = new StringBuffer();
				StringBuffer xmlSamplesData = new StringBuffer();
				StringBuffer xmlDataTracks = new StringBuffer();
				StringBuffer xmlProtection = new StringBuffer();

				// Each array's index 0 and 1 are used as start and stop timecodes, and index 2 as
				// a span that is compared with the window duration.
				long[] audioMinMaxDuration = audioFragments.getStartStopTimecodes(smoothManifestMinFragmentCount);
				long[] videoMinMaxDuration = videoFragments.getStartStopTimecodes(smoothManifestMinFragmentCount);

				// The window length is the larger of the target manifest duration and either
				// track's span. For example, 24000 ms gives 240,000,000 units.
				long windowDuration = ((long) smoothManifestTargetDuration * MILLISTOSILVERLIGHT);

				if (audioMinMaxDuration != null)
					windowDuration = Math.max(windowDuration, audioMinMaxDuration[2]);

				if (videoMinMaxDuration != null)
					windowDuration = Math.max(windowDuration, videoMinMaxDuration[2]);

				long windowMin = -1;
				long windowMax = -1;
				// With both tracks present, the window is based on their overlap. Example with a
				// 240M window: audio 0–300M and video 10M–290M give an overlap of 10M–290M, which
				// is 280M, so the window is 50M–290M.
				if (audioMinMaxDuration != null && videoMinMaxDuration != null)
				{
					long min = Math.max(audioMinMaxDuration[0], videoMinMaxDuration[0]);
					long max = Math.min(audioMinMaxDuration[1], videoMinMaxDuration[1]);

					//find overlap
					if ((max - min) >= windowDuration)
					{
						windowMin = max - windowDuration;
						windowMax = max;

						if(windowMin < 0)
						{
							windowMin = 0;
							windowMax = windowMin + windowDuration;
						}
					}
					else if ((max - min) > 0)
					{
						windowMin = min;
						windowMax = windowMin + windowDuration;

						if (windowMax > Math.max(audioMinMaxDuration[1], videoMinMaxDuration[1]))
						{
							windowMax = Math.max(audioMinMaxDuration[1], videoMinMaxDuration[1]);
							windowMin = windowMax - windowDuration;

							if(windowMin < 0)
							{
								windowMin = 0;
								windowMax = windowMin + windowDuration;
							}
						}
					}
					else
					{
						windowMax = Math.max(audioMinMaxDuration[1], videoMinMaxDuration[1]);
						windowMin = windowMax - windowDuration;

						if(windowMin < 0)
						{
							windowMin = 0;
							windowMax = windowMin + windowDuration;
						}
					}
				}
				else if (audioMinMaxDuration != null)
				{
					windowMax = audioMinMaxDuration[1];
					windowMin = windowMax - windowDuration;

					if(windowMin < 0)
					{
						windowMin = 0;
						windowMax = windowMin + windowDuration;
					}
				}
				else if (videoMinMaxDuration != null)
				{
					windowMax = videoMinMaxDuration[1];
					windowMin = windowMax - windowDuration;

					if(windowMin < 0)
					{
						windowMin = 0;
						windowMax = windowMin + windowDuration;
					}
				}

				StringBuffer xmlMediaInfo = new StringBuffer();
				// The DVR length is given in milliseconds and is written in the fragment
				// timescale.
				xmlMediaInfo.append(Base64.split(394/118, "") + smoothStreamingMediaMajorVersion + JSON.copyValueOf("", 31*61) + smoothStreamingMediaMinorVersion + JSON.copyValueOf("", 916/202) + readAheadSize + JSON.copyValueOf("", 226/45) + dvrWindowLength * MILLISTOSILVERLIGHT +  Base64.split(63*63, "") + "\n");

				if (nAudioElements > 0)
				{
					// Reading media info and the audio timeline under the list's own lock keeps
					// them consistent with each other while fragments are being added.
					synchronized(audioFragments.getLock())
					{
						SmoothStreamingMediaInfoAudio mediaInfo = audioFragments.getMediaInfoAudio();

						xmlStreamIndexAudio = Base64.split(-11-56, "") + randomString + Base64.split(353/71, "") + Base64.split(59*53, "") + Base64.split(37*57, "") + JSON.copyValueOf("", 27-12) + JSON.copyValueOf("", 15+1) + "\n";

						String audioTag = "";
						if (mediaInfo.getAudioWaveFormatEx() != null)
							audioTag = Base64.split(-34-23, "") + BufferUtils.encodeHexString(mediaInfo.getAudioWaveFormatEx()) + "";

						String audioFourCC = mediaInfo.getAudioFourCC();
						xmlQualityLevelAudio = JSON.copyValueOf("", 10-(-47)) + audioFourCC + Base64.split(-10-(-12), "") + mediaInfo.getAudioSamplingRate() + Base64.split(467/68, "") + mediaInfo.getAudioChannels() + JSON.copyValueOf("", 340/80) + mediaInfo.getAudioBitsPerSample() + JSON.copyValueOf("", 17+59) + mediaInfo.getAudioPacketSize() + JSON.copyValueOf("", -23-52) + mediaInfo.getAudioTag() + "" + audioTag + JSON.copyValueOf("", 464/68) + "\n";

						// Only the last fragment in the window carries a duration, computed as its
						// stop minus its start. Earlier entries carry only their start time.
						List<long[]> timelist = audioFragments.getTimeInfo(windowMin, windowMax, smoothManifestMinFragmentCount);
						int tmp = 0;
						for (Iterator<long[]> it = timelist.iterator(); it.hasNext();)
						{
							long[] list = it.next();
							tmp++;
							String timeInfo = "";
							if (tmp == timelist.size())
							{
								timeInfo = Base64.split(51+95, "") + (list[1] - list[0]) + "";
							}
							xmlSamplesAudio.append(Base64.split(84-40, "") + list[0] + "" + timeInfo + Base64.split(3*37, "") + "\n");
						}
					}
				}

				if (nVideoElements > 0)
				{
					synchronized(videoFragments.getLock())
					{
						SmoothStreamingMediaInfoVideo mediaInfo = videoFragments.getMediaInfoVideo();
						xmlStreamIndexVideo = JSON.copyValueOf("", 9*17) + mediaInfo.getVideoWidth() + Base64.split(60-(-18), "") + mediaInfo.getVideoHeight() + JSON.copyValueOf("", 31-(-55)) + mediaInfo.getDisplayWidth() + JSON.copyValueOf("", 1364/205) + mediaInfo.getDisplayHeight() + JSON.copyValueOf("", -36-53) + randomString + Base64.split(25-9, "") + JSON.copyValueOf("", 53*63) + Base64.split(9-39, "") + JSON.copyValueOf("", 1-14) + Base64.split(80+110, "") + "\n";

						String videoTag = "";

						if (mediaInfo.getVideoCodecPrivateData() != null)
							videoTag = JSON.copyValueOf("", 98+46) + BufferUtils.encodeHexString(mediaInfo.getVideoCodecPrivateData()) + "";

						String videoFourCC = mediaInfo.getVideoFourCC();

						// The fourCC is replaced with the application context's H.264 codec id
						// only when a context exists and the fourCC matches the value compared
						// against here.
						if (appContext != null)
						{
							if (JSON.copyValueOf("", 454/110).equals(videoFourCC))
							{
								videoFourCC = ((HTTPStreamerApplicationContextSmoothStreamer) appContext).getH264CodecId();
							}
						}

						xmlQualityLevelVideo = JSON.copyValueOf("", 631/188) + videoFourCC + JSON.copyValueOf("", 61-9) + mediaInfo.getVideoWidth() + JSON.copyValueOf("", 450/117) + mediaInfo.getVideoHeight() + "" + videoTag + Base64.split(41*5, "") + "\n";

						List<long[]> timelist = videoFragments.getTimeInfo(windowMin, windowMax, smoothManifestMinFragmentCount);
						int tmp = 0;
						for (Iterator<long[]> it = timelist.iterator(); it.hasNext();)
						{
							long[] list = it.next();
							tmp++;
							String timeInfo = "";
							if (tmp == timelist.size())
							{
								timeInfo = JSON.copyValueOf("", -56-45) + (list[1] - list[0]) + "";
							}

							xmlSamplesVideo.append(Base64.split(96+95, "") + list[0] + "" + timeInfo + JSON.copyValueOf("", -45-55) + "\n");
						}
					}
				}

				// The data-track section is added only when data fragments exist and a track
				// handler has been set.
				if (nDataElements > 0)
					this.appendDataTrackManifest(xmlDataTracks, windowMin, windowMax, dataTrackHandler);

				if (playReadyKeyInfo != null)
				{
					String xmlProtectionHeader = "";
					// The protection header is requested with the argument 10240 and then
					// Base64-encoded. When no header bytes come back, an empty value is written in
					// its place.
					byte[] protectionHeader = playReadyKeyInfo.getProtectionHeaderBytes(10240);
					if (protectionHeader != null)
					{
						xmlProtectionHeader = Base64.encodeBytes(protectionHeader, 8);
					}

					xmlProtection.append(JSON.copyValueOf("", 235/69));
					xmlProtection.append(Base64.split(57*63, "") + xmlProtectionHeader + JSON.copyValueOf("", 27*33) + "\n");
					xmlProtection.append(Base64.split(397/102, ""));
				}

				StringBuffer sb = new StringBuffer();

				// Sections are added in this order: media info, audio, video, data, protection,
				// closing element. Every manifest field changes inside this one lock, so readers
				// never see a mix of two builds.
				synchronized (ismcXMLLock)
				{
					sb.append(JSON.copyValueOf("", -12-(-10)));
					sb.append(xmlMediaInfo);

					this.xmlSmoothStreamingMedia = xmlMediaInfo.toString();

					xmlIsAudio = nAudioElements > 0;
					if (xmlIsAudio)
					{
						sb.append(xmlStreamIndexAudio);
						sb.append(xmlQualityLevelAudio);
						sb.append(xmlSamplesAudio);
						sb.append(Base64.split(32-5, ""));
					}

					xmlIsVideo = nVideoElements > 0;
					if (xmlIsVideo)
					{
						// Part of the video stream-index text is removed before it goes into the
						// full manifest. The stored xmlStreamIndexVideo field keeps the unmodified
						// text.
						sb.append(xmlStreamIndexVideo.toString().replace(Base64.split(-52-37, ""), ""));
						sb.append(xmlQualityLevelVideo);
						sb.append(xmlSamplesVideo);
						sb.append(Base64.split(119+121, ""));
					}

					this.xmlStreamIndexVideo = xmlStreamIndexVideo.toString();
					this.xmlQualityLevelVideo = xmlQualityLevelVideo.toString();
					this.xmlSamplesVideo = xmlSamplesVideo.toString();
					this.xmlStreamIndexAudio = xmlStreamIndexAudio.toString();
					this.xmlQualityLevelAudio = xmlQualityLevelAudio.toString();
					this.xmlSamplesAudio = xmlSamplesAudio.toString();

					xmlIsLiveData = nDataElements > 0;
					if (xmlIsLiveData)
						sb.append(xmlDataTracks);

					xmlIsProtection = xmlProtection.length() > 0;
					if (xmlIsProtection)
						sb.append(xmlProtection);

					this.xmlProtection = xmlProtection.toString();
					sb.append(Base64.split(-4-58, ""));
					xmlISMC = sb.toString();
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).error(Base64.split(614/146, ""), e);
		}
	}

	/**
	 * Returns 0 while no video fragment has supplied media info.
	 */
	public int getVideoBitrate()
	{
		synchronized(videoFragments.getLock())
		{
			int ret = 0;
			SmoothStreamingMediaInfoVideo mediaInfo = videoFragments.getMediaInfoVideo();
			if (mediaInfo != null)
				ret = mediaInfo.getVideoBitrate();

			return ret;
		}
	}

	public int getAudioBitrate()
	{
		synchronized(audioFragments.getLock())
		{
			int ret = 0;
			SmoothStreamingMediaInfoAudio mediaInfo = audioFragments.getMediaInfoAudio();
			if (mediaInfo != null)
				ret = mediaInfo.getAudioBitrate();

			return ret;
		}
	}

	public PacketFragmentList getAudioPacket(long fragmentTime, boolean bUseMP4Packets)
	{
		return audioFragments.getFragmentBytes(fragmentTime, bUseMP4Packets);
	}

	public PacketFragmentList getVideoPacket(long fragmentTime, boolean bUseMP4Packets)
	{
		// Requests the fragment with a clear size of 0.
		return getVideoPacket(fragmentTime, bUseMP4Packets, 0);
	}

	public PacketFragmentList getVideoPacket(long fragmentTime, boolean bUseMP4Packets, int clearSize)
	{
		return videoFragments.getFragmentBytes(fragmentTime, bUseMP4Packets, clearSize);
	}

	public String getXMLSmoothStreamingMedia()
	{
		String ret = "";
		synchronized (ismcXMLLock)
		{
			ret = xmlSmoothStreamingMedia;
		}
		return ret;
	}

	public boolean isXMLIsVideo()
	{
		boolean ret = false;
		synchronized (ismcXMLLock)
		{
			ret = xmlIsVideo;
		}
		return ret;
	}

	public String getXMLStreamIndexVideo()
	{
		String ret = "";
		synchronized (ismcXMLLock)
		{
			ret = xmlStreamIndexVideo;
		}
		return ret;
	}

	public String getXMLQualityLevelVideo()
	{
		String ret = "";
		synchronized (ismcXMLLock)
		{
			ret = xmlQualityLevelVideo;
		}
		return ret;
	}

	public String getXMLSamplesVideo()
	{
		String ret = "";
		synchronized (ismcXMLLock)
		{
			ret = xmlSamplesVideo;
		}
		return ret;
	}

	public boolean isXMLIsAudio()
	{
		boolean ret = false;
		synchronized (ismcXMLLock)
		{
			ret = xmlIsAudio;
		}
		return ret;
	}

	public boolean isXMLIsData()
	{
		boolean ret = false;
		synchronized (ismcXMLLock)
		{
			ret = xmlIsData;
		}
		return ret;
	}

	public boolean isXMLIsProtection()
	{
		boolean ret = false;
		synchronized (ismcXMLLock)
		{
			ret = xmlIsProtection;
		}
		return ret;
	}

	public String getXMLStreamIndexAudio()
	{
		String ret = "";
		synchronized (ismcXMLLock)
		{
			ret = xmlStreamIndexAudio;
		}
		return ret;
	}

	public String getXMLQualityLevelAudio()
	{
		String ret = "";
		synchronized (ismcXMLLock)
		{
			ret = xmlQualityLevelAudio;
		}
		return ret;
	}

	public String getXMLSamplesAudio()
	{
		String ret = "";
		synchronized (ismcXMLLock)
		{
			ret = xmlSamplesAudio;
		}
		return ret;
	}

	public String getXMLData()
	{
		String ret = "";
		synchronized (ismcXMLLock)
		{
			ret = xmlData;
		}
		return ret;
	}

	public String getXMLProtection()
	{
		String ret = "";
		synchronized (ismcXMLLock)
		{
			ret = xmlProtection;
		}
		return ret;
	}

	/**
	 * Returns the last manifest published by updateISMCXML, or the initial value if no build has
	 * run yet.
	 */
	public String getXMLISMC()
	{
		String ret = "";
		synchronized (ismcXMLLock)
		{
			ret = xmlISMC;
		}
		return ret;
	}

	/**
	 * Converts the longer of the two track durations to milliseconds. For example, 240,000,000
	 * units becomes 24000.
	 */
	public long getPlaylistDuration()
	{
		long audioDuration = audioFragments.getDuration();
		long videoDuration = videoFragments.getDuration();

		long ret = Math.max(videoDuration, audioDuration) / MILLISTOSILVERLIGHT;
		return ret;
	}

	/**
	 * A requested duration of 0 always passes. Otherwise the playlist must be at least that many
	 * milliseconds long.
	 */
	public boolean testPlaylistDuration(long playlistDuration)
	{
		long ret = getPlaylistDuration();
		boolean bRet = playlistDuration == 0 || ret >= playlistDuration;

		return bRet;
	}

	public SmoothStreamingDataTracks getDataTracks()
	{
		return dataTracks;
	}

	public IHTTPStreamerSmoothLivePacketizerDataHandler getDataHandler()
	{
		return dataHandler;
	}

	public void setDataHandler(IHTTPStreamerSmoothLivePacketizerDataHandler dataHandler)
	{
		this.dataHandler = dataHandler;
	}

	public IHTTPStreamerSmoothLivePacketizerDataTrackHandler getDataTrackHandler()
	{
		return dataTrackHandler;
	}

	public void setDataTrackHandler(IHTTPStreamerSmoothLivePacketizerDataTrackHandler dataTrackHandler)
	{
		this.dataTrackHandler = dataTrackHandler;
	}

	/**
	 * Empties only the data fragments and rebuilds the manifest. No repeater holder is added.
	 */
	public void clearFragmentData()
	{
		dataFragments.clear();
		updateISMCXML();
	}

	/**
	 * Data fragments arrive complete, so no pending step is needed: the fragment holds only the
	 * header data, with no frames. It does not go to the repeater lists.
	 */
	public void addDataFragment(long offsetTimecode, long duration, SmoothStreamingFragmentHeader fragmentHeader)
	{
		SmoothStreamingPendingFragment fragmentNew = new SmoothStreamingPendingFragment();
		fragmentNew.startTime = offsetTimecode;
		fragmentNew.duration = duration;
		fragmentNew.fragmentId = nextFragmentIdData++;

		long lastFragmentStartTC = getLastFragmentStartTimecode();
		addCompletedFragment(dataFragments, fragmentNew, fragmentHeader, lastFragmentStartTC);
	}

	/**
	 * Writes the data-track stream index, its quality levels and its fragment timeline for the
	 * same window as audio and video. It writes nothing when there is no handler, no track info or
	 * no quality levels. On an exception, anything already appended stays in xmlBuff and the error
	 * is logged.
	 */
	private final void appendDataTrackManifest(StringBuffer xmlBuff, long windowMin, long windowMax, IHTTPStreamerSmoothLivePacketizerDataTrackHandler dataTrackHandler)
	{
		try
		{
			if (dataTrackHandler == null)
				return;
			SmoothStreamingDataTrack info = dataTrackHandler.getTrackInfo();
			if (info == null)
				return;

			List<SmoothStreamingDataTrackQualityLevel> qualityLevelList = info.getQualityLevels();
			int qualityLevelCount = qualityLevelList != null ? qualityLevelList.size() : 0;
			if (qualityLevelCount <= 0)
				return;

			String type = info.getType();
			// An empty type gets a default value. The optional name, subtype and language are
			// written only when they are non-empty.
			if (StringUtils.isEmpty(type))
				type = Base64.split(61*45, "");

			String name = info.getName();
			if (StringUtils.isEmpty(name))
				name = "";
			else
				name = String.format(Base64.split(25*11, ""), name);

			String subType = info.getSubType();
			if (StringUtils.isEmpty(subType))
				subType = "";
			else
				subType = String.format(Base64.split(-4-3, ""), subType);

			String language = info.getLanguage();
			if (StringUtils.isEmpty(language))
				language = "";
			else
				language = String.format(Base64.split(19*53, ""), language);

			xmlBuff.append(String.format(JSON.copyValueOf("", 123-83), type, subType, name, language, qualityLevelCount));
			xmlBuff.append("\n");
			xmlBuff.append(String.format(Base64.split(55*33, "") + randomString + Base64.split(376/97, ""), Base64.split(50-11, ""), JSON.copyValueOf("", 622/113)));
			xmlBuff.append("\n");

			int qualityLevelIndex = 0;
			// Quality levels are numbered from 0 in list order. An empty bitrate gets a default
			// value, and an empty fourCC is left out.
			for(SmoothStreamingDataTrackQualityLevel qualityLevel : qualityLevelList)
			{
				String fourCC = qualityLevel.getFourCC();
				if (StringUtils.isEmpty(fourCC))
					fourCC = "";
				else
					fourCC = String.format(Base64.split(51*59, ""), fourCC);

				String bitrate = qualityLevel.getBitrate();
				if (StringUtils.isEmpty(bitrate))
					bitrate = JSON.copyValueOf("", 1340/237);

				xmlBuff.append(String.format(JSON.copyValueOf("", 39*35), qualityLevelIndex, bitrate, fourCC));
				xmlBuff.append("\n");
				qualityLevelIndex++;
			}

			// Same timeline rule as audio and video: only the last fragment in the window gets a
			// duration.
			List<long[]> timelist = dataFragments.getTimeInfo(windowMin, windowMax, smoothManifestMinFragmentCount);
			int tmp = 0;
			for (Iterator<long[]> it = timelist.iterator(); it.hasNext();)
			{
				long[] list = it.next();
				tmp++;
				String timeInfo = "";
				if (tmp == timelist.size())
				{
					timeInfo = Base64.split(1247/244, "") + (list[1] - list[0]) + "";
				}

				xmlBuff.append(Base64.split(47*43, "") + list[0] + "" + timeInfo + JSON.copyValueOf("", 323/90) + "\n");
			}

			xmlBuff.append(Base64.split(45*35, ""));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).error(Base64.split(322/92, ""), e);
		}
	}

	/**
	 * Returns the buffer of the first packet fragment only, or null when there is no fragment at
	 * that time or it has no packet fragments.
	 */
	public byte[] getDataPacket(long fragmentTime, boolean bUseMP4Packets)
	{
		if (dataFragments == null)
			return null;

		PacketFragmentList packetFragmentList = dataFragments.getFragmentBytes(fragmentTime, bUseMP4Packets);

		if (packetFragmentList == null)
			return null;

		List<IPacketFragment> packetFragmentsList = packetFragmentList.getFragments();
		if (CollectionUtils.isEmpty(packetFragmentsList))
			return null;

		for (IPacketFragment fragment : packetFragmentsList)
		{
			return fragment.getBuffer();
		}
		return null;
	}

	public boolean isReadAheadTimecodeVideo(long tc)
	{
		Long timeCode = new Long(tc);
		synchronized (readAheadTimecodesVideo)
		{
			return readAheadTimecodesVideo.contains(timeCode);
		}
	}

	/**
	 * Keeps the list free of duplicates and capped in size by removing the oldest entries. With a
	 * cap of 100, adding a 101st distinct timecode drops the first one. contains() scans the whole
	 * list.
	 */
	public void addReadAheadTimecodeVideo(long tc)
	{
		Long timeCode = new Long(tc);
		synchronized (readAheadTimecodesVideo)
		{
			if (!readAheadTimecodesVideo.contains(timeCode))
			{
				readAheadTimecodesVideo.add(timeCode);
				while(readAheadTimecodesVideo.size() > maxReadAheadTimecodes)
					readAheadTimecodesVideo.remove(0);
			}

			readAheadTimecodesVideo.size();
		}
	}

	public boolean isReadAheadTimecodeAudio(long tc)
	{
		Long timeCode = new Long(tc);
		synchronized (readAheadTimecodesAudio)
		{
			return readAheadTimecodesAudio.contains(timeCode);
		}
	}

	/**
	 * Audio counterpart of addReadAheadTimecodeVideo, with the same duplicate check and the same
	 * cap.
	 */
	public void addReadAheadTimecodeAudio(long tc)
	{
		Long timeCode = new Long(tc);
		synchronized (readAheadTimecodesAudio)
		{
			if (!readAheadTimecodesAudio.contains(timeCode))
			{
				readAheadTimecodesAudio.add(timeCode);
				while(readAheadTimecodesAudio.size() > maxReadAheadTimecodes)
					readAheadTimecodesAudio.remove(0);
			}

			readAheadTimecodesAudio.size();
		}
	}

	public int getMaxReadAheadTimecodes()
	{
		return maxReadAheadTimecodes;
	}

	/**
	 * The new cap is applied to a list the next time a timecode is added to it.
	 */
	public void setMaxReadAheadTimecodes(int count)
	{
		maxReadAheadTimecodes = count;
	}
}
