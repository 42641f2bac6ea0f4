/*
 * Turns a live media stream into short, numbered segments and the rolling playlists that list
 * them. A packet handler buffers incoming packets and calls back into this class, its default
 * chunk writer, in a fixed order: startChunk, then addToChunk for each packet, then endChunk. Each
 * packet is converted for up to three renditions: combined audio-video, audio-only and video-only.
 * Each rendition has its own packetizer, optional encryptor and pending-holder slot. Finished
 * chunks go into sorted maps under chunkLock, while the rebuilt playlist text is published under
 * playlistLock and encryption state lives under encLock. Every chunk write is also appended to a
 * sequence-numbered repeater list that other readers can poll.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncryptorFactory;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoTransportStreamUtils;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.httpstreamer.util.LiveRepeaterKey;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.timedtext.live.model.ILiveTimedTextProvider;
import com.lanteza.wms.timedtext.model.TimedTextConversionUtils;
import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.webvtt.ITimedTextProviderWebVTT;
import com.lanteza.wms.timedtext.webvtt.TimedTextWebVTT;
import com.lanteza.wms.timedtext.webvtt.TimedTextWebVTTDataSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Acts both as the live packetizer and, unless replaced through setChunkWriter, as the chunk
 * writer that its own packet handler calls. One instance serves one stream and keeps the currently
 * open chunk for each rendition plus a bounded history of finished ones.
 */
public class LiveStreamPacketizerCupertino extends LiveStreamPacketizerBase implements ICupertinoChunkWriter
{
	/**
	 * Defaults for settings that init may override from properties. Caption output defaults to
	 * CEA-608 rather than WebVTT, and the audio-only rendition is off.
	 */
	public static final boolean DEFAULT_ENABLEWEBVTTCAPTIONS = false;
	public static final boolean DEFAULT_CREATEAUDIOONLYRENDITION = false;
	public static final boolean DEFAULT_ALWAYSSENDZEROPACKETLEN = false;
	
	/**
	 * Container modes chosen per chunk. Mode 1 is a transport stream; modes 2 to 4 are raw audio
	 * streams, handled by the MP3, AAC and AC3 converters in addToChunk.
	 */
	public static final int STREAMMODE_TS = 1;
	public static final int STREAMMODE_MP3 = 2;
	public static final int STREAMMODE_AAC = 3;
	public static final int STREAMMODE_AC3 = 4;

	public static final String STREAMMODE_TS_FILEEXTENSION = "";
	public static final String STREAMMODE_MP3_FILEEXTENSION = "";
	public static final String STREAMMODE_AAC_FILEEXTENSION = "";
	public static final String STREAMMODE_AC3_FILEEXTENSION = "";

	/**
	 * Built-in defaults, with durations in milliseconds. Chunks are held up to MAXCHUNKCOUNT deep,
	 * playlists show the newest PLAYLISTCHUNKCOUNT of them, and repeater items are kept for about
	 * REPEATERCHUNKCOUNT chunks back.
	 */
	public static final int MAXCHUNKCOUNT = 10;
	public static final int MAXCHUNKLOGCOUNT = 10;
	public static final int PLAYLISTCHUNKCOUNT = 3;
	public static final int REPEATERCHUNKCOUNT = 3;
	public static final int CHUNKDURATIONTARGET = 10000;
	public static final int KEYFRAMEONLYDURATIONTARGET = 2000;
	public static final int CHUNKDURATIONTOLERANCE = 500;
	public static final int PLAYSTARTTOLERANCE = 500;
	public static final int AUDIOGROUPCOUNT = 3;
	public static final int WAITFORCODECTIME = 8000;

	/**
	 * Working copies of the defaults. Each may be overridden once in init, before
	 * configurePacketHandler copies the chunking values into the packet handler.
	 */
	private int maxChunkCount = MAXCHUNKCOUNT;
	private int maxChunkLogCount = MAXCHUNKLOGCOUNT;
	private int playlistChunkCount = PLAYLISTCHUNKCOUNT;
	/**
	 * Used only by the isEmpty*Playlist checks. When it is greater than 1, a playlist counts as
	 * empty until at least this many chunks are held.
	 */
	private int minChunkCount = 1;
	private int repeaterChunkCount = REPEATERCHUNKCOUNT;
	private int chunkDurationTarget = CHUNKDURATIONTARGET;
	private int chunkDurationTolerance = CHUNKDURATIONTOLERANCE;
	private int audioGroupCount = AUDIOGROUPCOUNT;
	private int waitForCodecTime = WAITFORCODECTIME;
	
	
	private boolean forceH264BaselineProfile = false;
	/**
	 * Rendition switches. Each enabled one gets its own chunk map, packetizer, encryptor and
	 * playlist, and startChunk, addToChunk and endChunk check each switch on every call.
	 */
	private boolean audioOnlyRendition = DEFAULT_CREATEAUDIOONLYRENDITION;
	private boolean videoOnlyRendition = false;
	private boolean audioVideoRendition = true;
	/**
	 * A negative value means no AAC profile is forced. Any value of zero or more is passed to all
	 * three packetizers and logged in init.
	 */
	private int forceAACProfile = -1;
	private boolean debugAACTimecodes = false;
	private boolean debugMP3Timecodes = false;
	/**
	 * Limits and flags used only by the packet handler. They are copied to it in
	 * configurePacketHandler, so changing them later has no effect until that method runs again.
	 */
	private int maxSaveHolderSize = 500;
	private int maxChunkKeyCount = 50;
	private int maxChunkAudioCount = 1000;
	private boolean chunkBreakOnPTS = true;
	private int packetSortTime = 0;

	private String encUrlPrefix = null;
	private boolean encryptionFromModule = false;
	private String repeaterKey = null;
	private String repeaterKeyEx = null;
	private boolean discontinuityTags = true;
	private boolean logChunkBitrates = false;
	private String titleStr = "";
	private boolean cacheable = false;
	private boolean enableDataEvents = true;
	private boolean assumeStreamHasVideo = false;
	private boolean packetizeAllStreamsAsTS = false;
	private boolean onChunkStartResetCounter = true;
	/**
	 * When set and no chunk id handler is loaded, a chunk's public id becomes its start timecode
	 * divided by chunkDurationTarget. For example, 35000 ms with a 10000 ms target gives id 3.
	 */
	private boolean chunkIdFromTimecode = false;
	private IHTTPStreamerCupertinoLiveStreamPacketizerChunkIdHandler chunkIdHandler = null;
	private boolean alwaysResetDuration = false;

	/**
	 * Guards the four chunk maps, the three id-by-time maps while they are rebuilt, and
	 * repeaterItems. The build*Playlist methods read the chunk maps without their own lock, so
	 * they must be called while holding this one.
	 */
	private Object chunkLock = new Object();
	/**
	 * Keyed by the internal chunk index taken from chunkCounter. The sorted order makes firstKey
	 * the oldest chunk, which is what the trim methods remove first.
	 */
	private SortedMap<Integer, LiveStreamPacketizerCupertinoChunk> chunks = new TreeMap<Integer, LiveStreamPacketizerCupertinoChunk>();
	private SortedMap<Integer, LiveStreamPacketizerCupertinoChunk> audioChunks = new TreeMap<Integer, LiveStreamPacketizerCupertinoChunk>();
	private SortedMap<Integer, LiveStreamPacketizerCupertinoChunk> videoChunks = new TreeMap<Integer, LiveStreamPacketizerCupertinoChunk>();
	private SortedMap<Integer, LiveStreamPacketizerWebVTTChunk> subtitleChunks = new TreeMap<Integer, LiveStreamPacketizerWebVTTChunk>();
	/**
	 * Maps a custom chunk id (from computeChunkId) back to the internal index. These maps are
	 * rebuilt from the retained chunks after every trim and consulted by the get*ByFilename
	 * lookups.
	 */
	private Map<Long, Integer> chunkIdsByTime = new HashMap<Long, Integer>();
	private Map<Long, Integer> audioChunkIdsByTime = new HashMap<Long, Integer>();
	private Map<Long, Integer> videoChunkIdsByTime = new HashMap<Long, Integer>();
	/**
	 * Incremented at the top of startChunk, so the first chunk has index 1. resetStream does not
	 * reset it, so indices keep rising across stream resets.
	 */
	private int chunkCounter = 0;
	private int tsLogCount = 0;
	private int audioLogCount = 0;
	private int videoLogCount = 0;
	private int chunkEndCount = 0;

	/**
	 * Playlist text and codec strings are replaced as whole references by the build methods under
	 * playlistLock; the getters copy the reference under the same lock. The initial values come
	 * from helper calls and are compared against fixed strings in the isEmpty*Playlist checks.
	 */
	String playlistStr = JSON.copyValueOf("", 1171 / 200);
	String playlistAudioStr = JSON.copyValueOf("", 363 / 75);
	String playlistVideoStr = Base64.split(44 - -58, "");
	String unusedPlaylistStr = Base64.split(-49 - -28, "");

	String codecsStr = null;
	String resolutionStr = null;
	String codecsAudioStr = null;
	String codecsVideoStr = null;
	private Object playlistLock = new Object();
	private boolean unusedFlag = false;

	/**
	 * One packetizer per rendition, so each keeps its own continuity counters, codec configuration
	 * and sample encryptor. They all share the same PIDs and flags set in init.
	 */
	private CupertinoPacketizerLive audioVideoPacketizer = new CupertinoPacketizerLive();
	private CupertinoPacketizerLive audioOnlyPacketizer = new CupertinoPacketizerLive();
	private CupertinoPacketizerLive videoOnlyPacketizer = new CupertinoPacketizerLive();
	private CupertinoPacketHandler packetHandler = new CupertinoPacketHandler();
	/**
	 * Transport stream PIDs 0x100 (256), 0x101 and 0x102 unless overridden in init. The same three
	 * values are pushed into every packetizer.
	 */
	private int videoPID = 0x100;
	private int audioPID = 0x101;
	private int dataPID = 0x102;
	/**
	 * Next repeater sequence number. It is assigned to each new repeater item and then
	 * incremented, so items in repeaterItems carry rising numbers that getRepeaterItems turns into
	 * list offsets.
	 */
	private long repeaterSequence = 0;
	private List<CupertinoRepeaterHolder> repeaterItems = new ArrayList<CupertinoRepeaterHolder>();
	
	/**
	 * These hold -1 until the first startChunk. A codec id of -1 also makes sortTS pass holders
	 * through without interleaving audio and video.
	 */
	private int streamMode = -1;
	private int audioOnlyStreamMode = -1;
	private int videoStreamMode = -1;
	private int videoCodecId = -1;
	private int audioCodecId = -1;
	
	/**
	 * The chunk currently being filled for each rendition, or null between chunks. The
	 * addToChunk*TS methods write nothing into a null chunk.
	 */
	private LiveStreamPacketizerCupertinoChunk tsChunk = null;
	private LiveStreamPacketizerCupertinoChunk audioChunk = null;
	private LiveStreamPacketizerCupertinoChunk videoChunk = null;
	private LiveStreamPacketizerWebVTTChunk subtitleChunk = null;
	
	/**
	 * Codec info of the previous finished chunk per rendition. The end methods compare it with the
	 * new chunk's codec info to flag a codec change.
	 */
	private MediaCodecInfoVideo lastVideoCodecInfo = null;
	private MediaCodecInfoAudio lastAudioCodecInfo = null;
	private MediaCodecInfoAudio lastAudioOnlyCodecInfo = null;	// used in audio only rendition
	private MediaCodecInfoVideo lastVideoOnlyCodecInfo = null;	// used in video only rendition

	/**
	 * Guards encInfo and the three encryptors. It is taken briefly around every read or swap so
	 * module callbacks and key lookups can run outside it.
	 */
	private Object encLock = new Object();
	private CupertinoEncInfo encInfo = null;
	private ICupertinoEncryptor audioVideoEncryptor = null;
	private ICupertinoEncryptor audioOnlyEncryptor = null;
	private ICupertinoEncryptor videoOnlyEncryptor = null;

	/**
	 * One pending holder per rendition. Each holder is written only when the next one arrives or a
	 * flush passes null, which lets a chunk encryptor know which block is the final one.
	 */
	private CupertinoTSHolder tsHolder = null;
	private CupertinoTSHolder audioTsHolder = null;
	private CupertinoTSHolder videoTsHolder = null;
	/**
	 * Per-chunk queues that sortTS uses to merge audio and video holders into timecode order once
	 * both codecs are known.
	 */
	private List<CupertinoTSHolder> audioHolders = new ArrayList<CupertinoTSHolder>();
	private List<CupertinoTSHolder> videoHolders = new ArrayList<CupertinoTSHolder>();
	
	/**
	 * Rolling bitrate over the last three finished chunks. Sizes and durations are kept in a
	 * three-slot ring, and the sums are adjusted as slots are overwritten.
	 */
	class BitrateCalculator
	{
		long bitrate = -1;
		int count = 0;
		long sizeSum = 0;
		long durationSum = 0;
		int sizes[] = new int[3];
		long durations[] = new long[3];
		
		/**
		 * Replaces the oldest slot once the ring is full. For example, sizes 100000, 200000 and
		 * 300000 bytes at 10000 ms each give 600000*8*1000/30000 = 160000 bps. A fourth chunk of
		 * 400000 bytes drops the first, giving 900000*8000/30000 = 240000 bps.
		 */
		public void addChunk(int size, long duration)
		{
			if (count >= sizes.length)
			{
				// Once count reaches the ring size, the slot at count modulo the size is the
				// oldest one. Its values are subtracted before being overwritten.
				sizeSum -= sizes[count % sizes.length];
				durationSum -= durations[count % sizes.length];
			}
			sizeSum += size;
			durationSum += duration;
			sizes[count % sizes.length] = size;
			durations[count % sizes.length] = duration;
			
		    // A zero total duration, such as chunks that all end at their start timecode, yields 1
		    // instead of dividing by zero.
		    if (durationSum > 0)
		    	bitrate = ((sizeSum * 8) * 1000) / durationSum;
		    else
		    	bitrate = 1;
		    
			count++;
		}
		
		public long getBitrate()
		{
			return bitrate;
		}
	}
	
	/**
	 * One calculator per rendition. They are updated in the matching end method and read by
	 * getCalculated*Bitrate, both under chunkLock.
	 */
	private BitrateCalculator tsBitrate = new BitrateCalculator();
	private BitrateCalculator audioBitrate = new BitrateCalculator();
	private BitrateCalculator videoBitrate = new BitrateCalculator();
	
	/**
	 * ID3 frames written at the start (header) or end (footer) of every chunk of each rendition.
	 * This happens only when data events are enabled and the frames are not empty, and callers
	 * reach them through the getID3Frames* getters.
	 */
	private ID3Frames headerId3 = new ID3Frames();
	private ID3Frames footerId3 = new ID3Frames();
	private ID3Frames headerAudioId3 = new ID3Frames();
	private ID3Frames footerAudioId3 = new ID3Frames();
	private ID3Frames headerVideoId3 = new ID3Frames();
	private ID3Frames footerVideoId3 = new ID3Frames();
	/**
	 * Handed to the packet handler in configurePacketHandler. Replacing it through setChunkWriter
	 * takes effect only the next time that method runs, in init or internalResetStream.
	 */
	private ICupertinoChunkWriter chunkWriter = this;
	private IHTTPStreamerCupertinoLivePacketizerDataHandler dataHandler = null;
	
	/**
	 * Largest chunk duration seen in each playlist window, in milliseconds, and the basis of the
	 * target-duration tag. It starts at -1 so the first build resets it to chunkDurationTarget.
	 */
	private long maxTsDuration = -1;
	private long maxAudioDuration = -1;
	private long maxVideoDuration = -1;

	private IHTTPStreamerApplicationContext appContext = null;
	private String sessionIdStr = JSON.copyValueOf("", -36 - -26);
	private int unusedCounter = 1;
	
	class FlushResults
	{
		
	}
	
	private boolean captionTargetWebVTT = DEFAULT_ENABLEWEBVTTCAPTIONS;			// true = WebVTT, false = CEA608
	
	/**
	 * Random session text made in init. originRepeaterContext combines the server GUID with the
	 * context string and is the extra input for the Ex form of repeater key derivation.
	 */
	protected String randomSessionStr = null;
	protected String originRepeaterContext = null;
	
	/**
	 * Time span covered by WebVTT subtitle chunks. Each new subtitle chunk starts where the
	 * previous one ended, and -1 means no subtitle chunk has ended yet.
	 */
	private long maxSubtitleDuration = -1;
	private long subtitleStartTimecode = -1;
	private long subtitleEndTimecode = -1;

	/**
	 * Resolves the chunk duration for a stream without creating a packetizer. Each lookup takes
	 * the value found so far as its default, so a later lookup overrides an earlier one only when
	 * its key is present. Application properties are read after stream properties and so win.
	 */
	public static int getChunkDurationTarget(IApplicationInstance appInstance, String streamName)
	{
		WMSProperties appProperties = appInstance.getLiveStreamPacketizerProperties();
		
		WMSProperties streamProperties = null;
		LiveStreamPacketizerItem liveStreamPacketizerItem = appInstance.getVHost().getLiveStreamPacketizerList().getLiveStreamPacketizerDef(streamName);
		if (liveStreamPacketizerItem != null)
			streamProperties = liveStreamPacketizerItem.getProperties();
		
		int chunkDurationTarget = CHUNKDURATIONTARGET;
		int chunkDuration = chunkDurationTarget;
		
		if (streamProperties != null)
			chunkDuration = streamProperties.getPropertyInt(JSON.copyValueOf("", 10 + 79), chunkDuration);
		
		chunkDuration = appProperties.getPropertyInt(Base64.split(37 * 19, ""), chunkDuration);
		
		if (streamProperties != null)
			chunkDuration = streamProperties.getPropertyInt(JSON.copyValueOf("", 5 * 29), chunkDuration);
		
		chunkDuration = appProperties.getPropertyInt(JSON.copyValueOf("", 38 + 66), chunkDuration);
		
		return chunkDuration;
	}
	
	/**
	 * Reads all settings, configures the packet handler and packetizers, picks an encryption
	 * source and sets up captions. It must run before any packet arrives, because those paths use
	 * appContext, the packetizer settings and the encryption info.
	 */
	@Override
	public void init(String streamName, String baseDir, IApplicationInstance appInstance, LiveStreamPacketizerItem packetizerItem)
	{
		super.init(streamName, baseDir, appInstance, packetizerItem);
		
		// Eight random characters. They are combined into sessionIdStr when caption renditions are
		// on and are exposed through getRandomSessionStr.
		randomSessionStr = HTTPStreamerUtils.getRandomString(8);
		appContext = appInstance.getHTTPStreamerApplicationContext(JSON.copyValueOf("", 19 + 27), true);
		originRepeaterContext = LiveRepeaterKey.getServerGUID() + "" + getContextStr();
		
		// Load the properties
		WMSProperties props = getProperties();
		WMSProperties appProperties = appInstance.getProperties();
		WMSProperties httpProperties = appInstance.getHTTPStreamerProperties();
		WMSProperties timedTextProperties = appInstance.getTimedTextProperties();
		
		// Every setting below follows the same pattern: the current value is passed as the
		// default, so each later lookup wins only when its key exists. For discontinuityTags the
		// HTTP streamer properties are read last and so take priority.
		titleStr = props.getPropertyStr(Base64.split(21 - 43, ""), titleStr);
		discontinuityTags = props.getPropertyBoolean(JSON.copyValueOf("", 6 + 121), discontinuityTags);
		discontinuityTags = props.getPropertyBoolean(JSON.copyValueOf("", 91 - 48), discontinuityTags);
		discontinuityTags = appProperties.getPropertyBoolean(JSON.copyValueOf("", 108 + 92), discontinuityTags);
		discontinuityTags = appProperties.getPropertyBoolean(Base64.split(105 + 124, ""), discontinuityTags);
		discontinuityTags = httpProperties.getPropertyBoolean(Base64.split(51 - 50, ""), discontinuityTags);
		discontinuityTags = httpProperties.getPropertyBoolean(Base64.split(25 - -10, ""), discontinuityTags);
		// Each pair reads two alternative keys from the packetizer properties. The second key wins
		// when both are present.
		maxChunkCount = props.getPropertyInt(Base64.split(727 / 183, ""), maxChunkCount); 
		maxChunkCount = props.getPropertyInt(Base64.split(1062 / 192, ""), maxChunkCount); 
		maxChunkLogCount = props.getPropertyInt(JSON.copyValueOf("", 110 - 15), maxChunkLogCount); 
		maxChunkLogCount = props.getPropertyInt(JSON.copyValueOf("", 63 * 55), maxChunkLogCount); 
		playlistChunkCount = props.getPropertyInt(Base64.split(728 / 173, ""), playlistChunkCount); 
		playlistChunkCount = props.getPropertyInt(Base64.split(722 / 136, ""), playlistChunkCount); 
		minChunkCount = props.getPropertyInt(JSON.copyValueOf("", -63 - -59), minChunkCount); 
		repeaterChunkCount = props.getPropertyInt(JSON.copyValueOf("", 100 - 50), repeaterChunkCount); 
		repeaterChunkCount = props.getPropertyInt(Base64.split(53 * 15, ""), repeaterChunkCount); 
		chunkDurationTarget = props.getPropertyInt(JSON.copyValueOf("", 3 * 61), chunkDurationTarget); 
		chunkDurationTarget = props.getPropertyInt(Base64.split(15 * 35, ""), chunkDurationTarget); 
		chunkDurationTolerance = props.getPropertyInt(Base64.split(25 * 5, ""), chunkDurationTolerance); 
		chunkDurationTolerance = props.getPropertyInt(JSON.copyValueOf("", 941 / 150), chunkDurationTolerance); 
		waitForCodecTime = props.getPropertyInt(Base64.split(81 + 89, ""), waitForCodecTime); 
		waitForCodecTime = props.getPropertyInt(Base64.split(6 + 55, ""), waitForCodecTime); 
		maxSaveHolderSize = props.getPropertyInt(Base64.split(25 - -16, ""), maxSaveHolderSize);
		maxSaveHolderSize = props.getPropertyInt(JSON.copyValueOf("", 20 + 120), maxSaveHolderSize);
		maxChunkKeyCount = props.getPropertyInt(Base64.split(-13 - 18, ""), maxChunkKeyCount);
		maxChunkKeyCount = props.getPropertyInt(Base64.split(436 / 145, ""), maxChunkKeyCount);
		maxChunkAudioCount = props.getPropertyInt(JSON.copyValueOf("", 11 + 32), maxChunkAudioCount);
		maxChunkAudioCount = props.getPropertyInt(JSON.copyValueOf("", 6 - 29), maxChunkAudioCount);
		chunkBreakOnPTS = props.getPropertyBoolean(JSON.copyValueOf("", 435 / 116), chunkBreakOnPTS);
		chunkBreakOnPTS = props.getPropertyBoolean(JSON.copyValueOf("", 19 - 29), chunkBreakOnPTS);
		assumeStreamHasVideo = props.getPropertyBoolean(JSON.copyValueOf("", 45 - 36), assumeStreamHasVideo);
		packetizeAllStreamsAsTS = props.getPropertyBoolean(JSON.copyValueOf("", 33 * 5), packetizeAllStreamsAsTS);
		packetSortTime = props.getPropertyInt(JSON.copyValueOf("", 1 + 26), packetSortTime);
		packetSortTime = props.getPropertyInt(Base64.split(47 * 49, ""), packetSortTime);

		forceH264BaselineProfile = props.getPropertyBoolean(Base64.split(59 - 11, ""), forceH264BaselineProfile);
		forceH264BaselineProfile = props.getPropertyBoolean(Base64.split(18 - -11, ""), forceH264BaselineProfile);
		forceH264BaselineProfile = httpProperties.getPropertyBoolean(Base64.split(923 / 142, ""), forceH264BaselineProfile);
		forceH264BaselineProfile = httpProperties.getPropertyBoolean(JSON.copyValueOf("", 15 * 5), forceH264BaselineProfile);

		// Rendition switches are read from packetizer properties first and HTTP streamer
		// properties second, so HTTP streamer settings take priority.
		audioOnlyRendition = props.getPropertyBoolean(Base64.split(1002 / 177, ""), audioOnlyRendition);
		audioOnlyRendition = httpProperties.getPropertyBoolean(JSON.copyValueOf("", 64 - 28), audioOnlyRendition);
		videoOnlyRendition = props.getPropertyBoolean(JSON.copyValueOf("", -18 + 57), videoOnlyRendition);
		videoOnlyRendition = httpProperties.getPropertyBoolean(Base64.split(-52 - 9, ""), videoOnlyRendition);
		audioVideoRendition = props.getPropertyBoolean(Base64.split(19 * 51, ""), audioVideoRendition);
		audioVideoRendition = httpProperties.getPropertyBoolean(JSON.copyValueOf("", 17 * 33), audioVideoRendition);

		forceAACProfile = props.getPropertyInt(JSON.copyValueOf("", -44 - 45), forceAACProfile);
		forceAACProfile = props.getPropertyInt(JSON.copyValueOf("", 20 - 5), forceAACProfile);

		debugAACTimecodes = props.getPropertyBoolean(Base64.split(61 + 72, ""), debugAACTimecodes);
		debugAACTimecodes = props.getPropertyBoolean(Base64.split(17 * 55, ""), debugAACTimecodes);

		debugMP3Timecodes = props.getPropertyBoolean(JSON.copyValueOf("", 61 - -4), debugMP3Timecodes);
		debugMP3Timecodes = props.getPropertyBoolean(Base64.split(81 - 65, ""), debugMP3Timecodes);

		logChunkBitrates = props.getPropertyBoolean(Base64.split(79 + 103, ""), logChunkBitrates);
		
		cacheable = props.getPropertyBoolean(Base64.split(34 - -46, ""), cacheable);
		cacheable = props.getPropertyBoolean(Base64.split(-54 + 126, ""), cacheable);

		audioGroupCount = props.getPropertyInt(Base64.split(61 * 9, ""), audioGroupCount); 
		audioGroupCount = props.getPropertyInt(Base64.split(700 / 175, ""), audioGroupCount); 
		
		// Encryption settings let application properties override packetizer properties.
		// repeaterKey, when set, later takes priority over repeaterKeyEx in every key derivation.
		encUrlPrefix = props.getPropertyStr(Base64.split(58 - 55, ""), encUrlPrefix);
		encUrlPrefix = appProperties.getPropertyStr(JSON.copyValueOf("", 27 * 21), encUrlPrefix);
		
		encryptionFromModule = props.getPropertyBoolean(JSON.copyValueOf("", 61 * 13), encryptionFromModule);
		encryptionFromModule = appProperties.getPropertyBoolean(JSON.copyValueOf("", 13 * 39), encryptionFromModule);
		
		repeaterKey = props.getPropertyStr(JSON.copyValueOf("", -37 - 54), repeaterKey);
		repeaterKey = appProperties.getPropertyStr(Base64.split(273 / 48, ""), repeaterKey);
		
		repeaterKeyEx = props.getPropertyStr(Base64.split(104 + 118, ""), repeaterKeyEx);
		repeaterKeyEx = appProperties.getPropertyStr(Base64.split(-25 - 36, ""), repeaterKeyEx);

		enableDataEvents = props.getPropertyBoolean(Base64.split(42 + 76, ""), enableDataEvents);
		enableDataEvents = appProperties.getPropertyBoolean(Base64.split(908 / 185, ""), enableDataEvents);
		
		onChunkStartResetCounter = props.getPropertyBoolean(JSON.copyValueOf("", 43 * 41), onChunkStartResetCounter);
		onChunkStartResetCounter = appProperties.getPropertyBoolean(JSON.copyValueOf("", -8 - 3), onChunkStartResetCounter);
		
		chunkIdFromTimecode = props.getPropertyBoolean(JSON.copyValueOf("", -68 + 110), chunkIdFromTimecode);
		chunkIdFromTimecode = appProperties.getPropertyBoolean(JSON.copyValueOf("", -34 - 38), chunkIdFromTimecode);
		
		// The zero-packet-length flag is applied only to the audio-video packetizer. The other two
		// keep whatever their own default is.
		audioVideoPacketizer.setAlwaysSendZeroPacketLen(props.getPropertyBoolean(Base64.split(365 / 59, ""), audioVideoPacketizer.getAlwaysSendZeroPacketLen()));
		audioVideoPacketizer.setAlwaysSendZeroPacketLen(appProperties.getPropertyBoolean(JSON.copyValueOf("", 10 + 74), audioVideoPacketizer.getAlwaysSendZeroPacketLen()));
		alwaysResetDuration = appProperties.getPropertyBoolean(JSON.copyValueOf("", 67 + 42), alwaysResetDuration);

		// An optional chunk id handler is loaded by class name through its no-argument constructor
		// and handed this packetizer. Load or init failures are caught and logged, so startup
		// continues.
		String chunkIdHandlerClass = props.getPropertyStr(JSON.copyValueOf("", -21 - 45), null);
		if (chunkIdHandlerClass != null)
		{
			try
			{
				Class<?> handlerClass = Class.forName(chunkIdHandlerClass);
				if (handlerClass != null)
				{
					chunkIdHandler = (IHTTPStreamerCupertinoLiveStreamPacketizerChunkIdHandler)handlerClass.newInstance();
					if (chunkIdHandler != null)
						chunkIdHandler.init(this);
				}
				else
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(JSON.copyValueOf("", 55 * 55) + getContextStr() + Base64.split(13 * 33, "") + chunkIdHandlerClass);					
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(JSON.copyValueOf("", 306 / 66) + getContextStr() + JSON.copyValueOf("", 100 + 12) + chunkIdHandlerClass, e);				
			}
		}
		
		videoPID = props.getPropertyInt(JSON.copyValueOf("", 869 / 155), videoPID);
		audioPID = props.getPropertyInt(JSON.copyValueOf("", 19 - 17), audioPID);
		dataPID = props.getPropertyInt(Base64.split(587 / 148, ""), dataPID);

		// Caption renditions are switched on from either property set. When they are on,
		// sessionIdStr gets a fixed prefix plus the random session text, and the playlist builders
		// later substitute it into segment names.
		boolean rendCaptions = false;
		
		rendCaptions = props.getPropertyBoolean(Base64.split(26 - 4, ""), rendCaptions);
		rendCaptions = appProperties.getPropertyBoolean(Base64.split(887 / 195, ""), rendCaptions);
		rendCaptions = props.getPropertyBoolean(JSON.copyValueOf("", 42 - 28), rendCaptions);
		rendCaptions = appProperties.getPropertyBoolean(Base64.split(-37 - -23, ""), rendCaptions);

		if (rendCaptions)
			sessionIdStr = Base64.split(1002 / 234, "") + randomSessionStr;
		
		// Must follow the property reads and the chunk id handler load, because it copies their
		// values, including useCustomChunkId, into the packet handler.
		configurePacketHandler();

		// same for all packetizers
		
		audioVideoPacketizer.setForceH264BaselineProfile(forceH264BaselineProfile);
		audioVideoPacketizer.setForceAACProfile(forceAACProfile);
		audioVideoPacketizer.setEnableDataEvents(enableDataEvents);
		audioVideoPacketizer.setVideoPID(videoPID);
		audioVideoPacketizer.setAudioPID(audioPID);
		audioVideoPacketizer.setDataPID(dataPID);
		
		audioOnlyPacketizer.setForceH264BaselineProfile(forceH264BaselineProfile);
		audioOnlyPacketizer.setForceAACProfile(forceAACProfile);
		audioOnlyPacketizer.setEnableDataEvents(enableDataEvents);
		audioOnlyPacketizer.setVideoPID(videoPID);
		audioOnlyPacketizer.setAudioPID(audioPID);
		audioOnlyPacketizer.setDataPID(dataPID);

		videoOnlyPacketizer.setForceH264BaselineProfile(forceH264BaselineProfile);
		videoOnlyPacketizer.setForceAACProfile(forceAACProfile);
		videoOnlyPacketizer.setEnableDataEvents(enableDataEvents);
		videoOnlyPacketizer.setVideoPID(videoPID);
		videoOnlyPacketizer.setAudioPID(audioPID);
		videoOnlyPacketizer.setDataPID(dataPID);
		
		// Logs the effective chunking settings once per stream, plus the forced profiles and
		// caption session when they apply.
		String logContext = getContextStr();
		
		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.copyValueOf("", 555 / 169) + logContext + Base64.split(569 / 124, "") + chunkDurationTarget);
		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.copyValueOf("", 73 + 98) + logContext + JSON.copyValueOf("", -38 - -34) + audioGroupCount);
		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.copyValueOf("", 84 - 3) + logContext + Base64.split(1303 / 230, "") + playlistChunkCount);
		if (forceH264BaselineProfile)
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.split(31 - -52, "") + logContext + JSON.copyValueOf("", 51 - 17));
		if (forceAACProfile >= 0)
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.copyValueOf("", 946 / 233) + logContext + JSON.copyValueOf("", 24 - -29) + AACUtils.profileObjectTypeToString(forceAACProfile));
		
		if (rendCaptions)
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.split(61 * 25, "") + logContext + Base64.split(55 * 33, "") + sessionIdStr);
		
		// Picks exactly one encryption source. A module callback is tried first, with chunk index
		// -1 at startup; otherwise a key from the HTTP streamer context is used when a URL prefix
		// is configured; otherwise the shared utility lookup. A source that yields nothing leaves
		// encInfo null, which disables encryption.
		if (encryptionFromModule)
		{
			CupertinoEncInfo tempEncInfo = new CupertinoEncInfo();
			
			appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyLiveChunk(this, streamName, tempEncInfo, -1, 1);

			synchronized(encLock)
			{
				// Only valid info from the module is accepted; if no method was given, a default
				// method is filled in.
				if (tempEncInfo.isValid())
				{
					tempEncInfo.setEncMethodIfNotSet();
					encInfo = tempEncInfo;
				}				
			}
		}
		else if (encUrlPrefix != null)
		{
			// With a URL prefix configured but no key returned, no encryption info is created and
			// chunks go out unencrypted.
			byte[] encKeyBytes = appInstance.getVHost().getHTTPStreamerContext().getEncKey(appInstance, streamName);
			if (encKeyBytes != null)
			{
				appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyCreateLive(appInstance, streamName, encKeyBytes);
				
				String tempEncUrlPrefix = encUrlPrefix;
				
				if (!tempEncUrlPrefix.endsWith(""))
					tempEncUrlPrefix += "";
				
				// The key URL is built from the prefix, the application and instance names, the
				// URL-encoded stream name and fixed parts.
				String encUrl = tempEncUrlPrefix + appInstance.getApplication().getName() + "" + appInstance.getName() + "" + HTTPStreamerUtils.urlEncode(streamName)
						+ Base64.split(53 * 21, "") + Base64.split(41 * 61, "") + Base64.split(19 + 9, "") + Base64.split(29 + 103, "")
				        + Base64.split(1057 / 157, "") + JSON.copyValueOf("", 33 * 53);
				
				synchronized (encLock)
				{
					// The key is stored both as bytes and as hex text, and marked internal because
					// it came from the server's own key store.
					encInfo = new CupertinoEncInfo(BufferUtils.encodeHexString(encKeyBytes), encKeyBytes, encUrl);
					encInfo.setInternal(true);					
				}
			}
		}
		else
		{
			CupertinoEncInfo tempEncInfo = LiveStreamPacketizerCupertinoUtils.getEncInfo(appInstance, streamName);
			
			if (tempEncInfo != null)
			{
				synchronized (encLock)
				{
					encInfo = tempEncInfo;
				}				
			}
		}
		
		// Takes a snapshot under the lock so the decision below uses a stable reference.
		CupertinoEncInfo encInfoReport = null;
		
		synchronized(encLock)
		{
			if (encInfo != null)
				encInfoReport = encInfo;
		}
		
		if (encInfoReport != null)
		{
			// Derives the repeater form of the key so that chunk start items can carry it.
			updateRepeaterKey();
			
			if (encInfo.getEncKey() != null && encInfo.getEncUrl() != null)
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.split(126 - 11, "") + logContext + Base64.split(1315 / 212, "") + encInfo.getEncKey().substring(28) + Base64.split(41 - 8, "") + encInfo.getEncUrl());
			else if (encInfo.getEncMethod() == 100 || encInfo.getEncMethod() == 101)
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.split(107 - 44, "") + logContext + Base64.split(111 - 9, "") + CupertinoEncInfo.encMethodToString(encInfo.getEncMethod()));
		}
		
		// Timed text properties are read after the packetizer properties, so they decide both the
		// caption format and the grouping and language settings.
		captionTargetWebVTT = props.getPropertyBoolean(Base64.split(31 - -7, ""), captionTargetWebVTT);
		captionTargetWebVTT = timedTextProperties.getPropertyBoolean(JSON.copyValueOf("", 15 + 32), captionTargetWebVTT);
		
		super.captionUseStreamNameGroups = props.getPropertyBoolean(Base64.split(74 + 78, ""), super.captionUseStreamNameGroups);
		super.captionUseStreamNameGroups = timedTextProperties.getPropertyBoolean(Base64.split(45 - -25, ""), super.captionUseStreamNameGroups);
		super.captionDefaultLanguages = props.getPropertyStr(Base64.split(31 - 48, ""), super.captionDefaultLanguages);
		super.captionDefaultLanguages = timedTextProperties.getPropertyStr(JSON.copyValueOf("", 40 - 14), super.captionDefaultLanguages);
		super.captionIngestType = props.getPropertyStr(JSON.copyValueOf("", 107 + 52), super.captionIngestType);
		super.captionIngestType = timedTextProperties.getPropertyStr(JSON.copyValueOf("", 957 / 250), super.captionIngestType);

		// when the CEA-608 ingest module is installed, use a default ingest type
		if (isCEA608IngestModuleInstalled() && StringUtils.isEmpty(super.captionIngestType))
			super.captionIngestType = Base64.split(35 * 17, "");
		
		// Any non-empty ingest type, whether configured or defaulted above, turns captions on and
		// triggers the caption ingestor setup.
		if (!StringUtils.isEmpty(super.captionIngestType))
			super.captionsEnabled = true;
		
		if (super.captionsEnabled)
			initLiveCaptionIngestor(streamName, appInstance);

		if (super.captionsEnabled)
			initLiveCaptionIngestor(streamName, appInstance);

	}
	
	/**
	 * Wraps the current encryption key into repeater bytes. repeaterKey is used when set;
	 * otherwise the Ex form is used with originRepeaterContext. Both callers have already checked
	 * that encInfo is non-null, and a null result leaves the previous repeater bytes in place.
	 */
	private final void updateRepeaterKey()
	{	
		synchronized (encLock)
		{
			byte[] encRepeaterBytes = null;
			if (repeaterKey != null)
				encRepeaterBytes = LiveRepeaterKey.encryptionKeyToRepeaterKey(encInfo.getEncKeyBytes(), repeaterKey);
			else
				encRepeaterBytes = LiveRepeaterKey.encryptionKeyToRepeaterKeyEx(encInfo.getEncKeyBytes(), repeaterKeyEx, originRepeaterContext);
			if (encRepeaterBytes != null)
				encInfo.setEncRepeaterBytes(encRepeaterBytes);
		}
	}
	
	/**
	 * Encryptors live for a single chunk. This runs at every endChunk and at resetStream, closing
	 * and dropping all three so the next startChunk builds fresh ones.
	 */
	private final void closeEncryptors()
	{
		synchronized (encLock)
		{
			if (audioVideoEncryptor != null)
				audioVideoEncryptor.close();
			audioVideoEncryptor = null;
			
			if (audioOnlyEncryptor != null)
				audioOnlyEncryptor.close();
			audioOnlyEncryptor = null;
			
			if (videoOnlyEncryptor != null)
				videoOnlyEncryptor.close();
			videoOnlyEncryptor = null;
		}		
	}
	
	/**
	 * Builds a fresh encryptor for each enabled rendition, seeded with the chunk's public id.
	 * Sample encryptors are attached to the packetizer, which encrypts inside each packet.
	 * Otherwise the packetizer gets null and whole-chunk encryption happens later in the
	 * encrypt*TS methods.
	 */
	private final void initEncryptors(long chunkIndex, long chunkId)
	{
		synchronized (encLock)
		{
			if (encInfo != null && encInfo.isValid())
			{
				encInfo.setEncMethodIfNotSet();
				
				if (audioVideoRendition)
				{
					this.audioVideoEncryptor = CupertinoEncryptorFactory.createEncryptor(encInfo);
					audioVideoEncryptor.init(encInfo, chunkId);
					if (audioVideoEncryptor.isSampleEncryptor())
						audioVideoPacketizer.setEncryptor(audioVideoEncryptor);
					else
						audioVideoPacketizer.setEncryptor(null);
				}
				if (audioOnlyRendition)
				{
					this.audioOnlyEncryptor = CupertinoEncryptorFactory.createEncryptor(encInfo);
					audioOnlyEncryptor.init(encInfo, chunkId);
					if (audioOnlyEncryptor.isSampleEncryptor())
						audioOnlyPacketizer.setEncryptor(audioOnlyEncryptor);
					else
						audioOnlyPacketizer.setEncryptor(null);
				}
				if (videoOnlyRendition)
				{
					this.videoOnlyEncryptor = CupertinoEncryptorFactory.createEncryptor(encInfo);
					videoOnlyEncryptor.init(encInfo, chunkId);
					if (videoOnlyEncryptor.isSampleEncryptor())
						videoOnlyPacketizer.setEncryptor(videoOnlyEncryptor);
					else
						videoOnlyPacketizer.setEncryptor(null);
				}
			}
		}
	}
	
	/**
	 * Gives the encryption module a chance to change keys before each chunk. The module is called
	 * with a clone, outside the lock. encInfo is swapped, and the repeater key rebuilt, only when
	 * the result is valid and differs from the current info.
	 */
	private final void refreshEncInfo(long chunkIndex)
	{
		if (encryptionFromModule)
		{
			CupertinoEncInfo tempEncInfo = null;
						
			synchronized(encLock)
			{
				if (encInfo == null)
					tempEncInfo = new CupertinoEncInfo();
				else
					tempEncInfo = encInfo.clone();				
			}
			
			// Called with the new chunk index and mode 3, whereas init uses index -1 and mode 1.
			super.appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyLiveChunk(this, streamName, tempEncInfo, chunkIndex, 3);

			synchronized (encLock)
			{
				if (tempEncInfo.isValid())
				{
					tempEncInfo.setEncMethodIfNotSet();
					
					if (!tempEncInfo.equals(encInfo))
					{
						encInfo = tempEncInfo;
						updateRepeaterKey();
					}
				}				
			}
		}
	}
	
	/**
	 * Copies every packet-handler setting from this packetizer. It must run again whenever a new
	 * CupertinoPacketHandler is created, as in internalResetStream.
	 */
	private final void configurePacketHandler()
	{
		packetHandler.setChunkWriter(chunkWriter);
		packetHandler.setAudioGroupCount(audioGroupCount);
		packetHandler.setWaitForCodecTime(waitForCodecTime);
		packetHandler.setChunkDurationTarget(chunkDurationTarget);
		packetHandler.setChunkDurationTolerance(chunkDurationTolerance);
		packetHandler.setDebugAACTimecodes(debugAACTimecodes);
		packetHandler.setDebugMP3Timecodes(debugMP3Timecodes);
		packetHandler.setMaxSaveHolderSize(maxSaveHolderSize);
		packetHandler.setMaxChunkKeyCount(maxChunkKeyCount);
		packetHandler.setMaxChunkAudioCount(maxChunkAudioCount);
		packetHandler.setPacketSortTime(packetSortTime);
		packetHandler.setChunkBreakOnPTS(chunkBreakOnPTS);
		packetHandler.setEnableDataEvents(enableDataEvents);
		packetHandler.setAssumeStreamHasVideo(assumeStreamHasVideo);
		packetHandler.setCustomChunkId(useCustomChunkId());
	}

	/**
	 * Returns the current encryption info, or null when encryption is off, reading the reference
	 * under encLock.
	 */
	public CupertinoEncInfo getEncryptionInfo()
	{
		CupertinoEncInfo encInfoReport = null;
		
		synchronized(encLock)
		{
			if (encInfo != null)
				encInfoReport = encInfo;
		}
		
		return encInfoReport;
	}

	public void internalStartStream(IMediaStream stream)
	{
		packetHandler.startStream(stream);
	}

	/**
	 * Discards all state buffered in the old packet handler by creating and configuring a new one,
	 * then clears this packetizer's chunks through resetStream.
	 */
	public void internalResetStream(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.copyValueOf("", 1373 / 221) + stream.getContextStr() + "");
		packetHandler = new CupertinoPacketHandler();
		configurePacketHandler();
		resetStream();
	}

	/**
	 * Drops every open chunk, pending holder, codec memory and subtitle span, and closes the
	 * encryptors. Stored chunks are cleared and the main playlist is rebuilt empty. chunkCounter
	 * keeps running, so chunks made after the reset get new, higher indices.
	 */
	@Override
	public void resetStream()
	{
		tsChunk = null;
		audioChunk = null;
		videoChunk = null;
		subtitleChunk = null;
		tsHolder = null;
		audioTsHolder = null;
		videoTsHolder = null;
		audioHolders.clear();
		videoHolders.clear();
		lastVideoCodecInfo = null;
		lastAudioCodecInfo = null;
		lastAudioOnlyCodecInfo = null;
		lastVideoOnlyCodecInfo = null;
		tsLogCount = 0;
		audioLogCount = 0;
		videoLogCount = 0;
		subtitleStartTimecode = -1;
		subtitleEndTimecode = -1;

		closeEncryptors();
		
		synchronized (chunkLock)
		{
			chunks.clear();
			audioChunks.clear();
			videoChunks.clear();
			subtitleChunks.clear();
			// With no chunks left, buildPlaylist publishes only its initial buffer and sets
			// codecsStr to null.
			buildPlaylist();
		}
		
		synchronized (chunkLock)
		{
			// A reset marker is appended to the repeater list unless the newest item already has
			// type 4, so back-to-back resets add only one marker.
			boolean addRepeaterReset = true;
			int repeaterItemSize = repeaterItems.size(); 
			if (repeaterItemSize > 0)
			{
				CupertinoRepeaterHolder lastRepeater = repeaterItems.get(repeaterItemSize - 1);
				if (lastRepeater.getRepeaterType() == 4)
					addRepeaterReset = false;
			}
			
			if (addRepeaterReset)
			{
				CupertinoRepeaterHolder repeaterItem = new CupertinoRepeaterHolder(repeaterSequence);
				repeaterSequence++;
				repeaterItems.add(repeaterItem);
			}
		}
		
	}

	/**
	 * Records the packet time through touch and hands the packet to the packet handler. The
	 * handler decides when to call startChunk, addToChunk and endChunk.
	 */
	public void internalHandlePacket(IMediaStream stream, AMFPacket packet)
	{
		touch(System.currentTimeMillis());
		packetHandler.handlePacket(stream, packet);
	}

	/**
	 * Maps a stream mode to a name used only in chunk log lines. Unknown modes, including -1, keep
	 * the default name.
	 */
	private final String getStreamModeName(int streamMode)
	{
		String streamModeName = JSON.copyValueOf("", 878 / 139);

		switch (streamMode)
		{
			case STREAMMODE_TS:
				streamModeName = JSON.copyValueOf("", 975 / 225);
				break;
				
			case STREAMMODE_MP3:
				streamModeName = Base64.split(-55 - 27, "");
				break;
				
			case STREAMMODE_AAC:
				streamModeName = JSON.copyValueOf("", 77 + 85);
				break;
				
			case STREAMMODE_AC3:
				streamModeName = Base64.split(780 / 217, "");
				break;
		}

		return streamModeName;
	}
	
	/**
	 * True when chunk ids come from a handler or from the timecode. This switches on the
	 * id-by-time maps, setChunkIndexByTime on new chunks, and the extra id in log lines.
	 */
	private final boolean useCustomChunkId()
	{
		boolean customChunkId = false;
		if (chunkIdHandler != null || chunkIdFromTimecode)
			customChunkId = true;
		return customChunkId;
	}
	
	/**
	 * Returns the public id for a chunk. It defaults to chunkCounter; a loaded handler has first
	 * say, and otherwise timecode-based ids use integer division, so 29999 ms with a 10000 ms
	 * target gives 2.
	 */
	private final long computeChunkId(long chunkIndex, long timecode)
	{
		long chunkId = (long)chunkCounter;
		
		if (chunkIdHandler != null)
		{
			HTTPStreamerCupertinoLiveStreamPacketizerChunkIdContext chunkIdContext = new HTTPStreamerCupertinoLiveStreamPacketizerChunkIdContext();
			chunkIdContext.setChunkIndex(chunkIndex);
			chunkIdContext.setTimecode(timecode);
			chunkId = chunkIdHandler.onAssignChunkId(chunkIdContext);
		}
		else if (chunkIdFromTimecode)
			chunkId = timecode / chunkDurationTarget;
		
		return chunkId;
	}
	
	/*
	 * Push methods
	 */

	@Override
	public void startChunk(int streamMode, int videoCodecId, MediaCodecInfoVideo codecInfoVideo, int audioCodecId, MediaCodecInfoAudio codecInfoAudio, long timecode, long rawTimecode)
	{
		chunkCounter += 1;

		// The default header flags are 7. When all streams are forced to transport stream and the
		// source mode is not TS, the video codec id is used as the flags instead.
		int videoHeaderFlags = 7;
		if (packetizeAllStreamsAsTS)
		{
			if (streamMode != STREAMMODE_TS)
				videoHeaderFlags = videoCodecId;
			streamMode = STREAMMODE_TS;
		}

		this.streamMode = streamMode;
		this.videoStreamMode = streamMode;
		this.videoCodecId = videoCodecId;
		this.audioCodecId = audioCodecId;
		
		// Picks the audio-only container from the audio codec id: 1 gives AC3, 2 gives MP3, 10 and
		// any other id give AAC. Forcing transport stream overrides all of these.
		if (audioOnlyRendition)
		{
			this.audioOnlyStreamMode = STREAMMODE_AAC;
			switch (audioCodecId)
			{
				case 1:
					this.audioOnlyStreamMode = STREAMMODE_AC3;
					break;
					
				case 2:
					this.audioOnlyStreamMode = STREAMMODE_MP3;
					break;
					
				case 10:
					this.audioOnlyStreamMode = STREAMMODE_AAC;
					break;
			}
			if (packetizeAllStreamsAsTS)
				audioOnlyStreamMode = STREAMMODE_TS;
		}

		// Runs before the snapshot below so a key change from the module applies to this chunk.
		refreshEncInfo(chunkCounter);
		
		// update the chunk lists and repeater before we write the sample data
		
		String chunkEncUrl = "";
		byte[] chunkEncRepeaterBytes = null; 
		int chunkEncMethod = 0;
		byte[] chunkEncIVBytes = null;
		String chunkEncKeyFormat = null;
		String chunkEncKeyFormatVersion = null;
		String chunkEncPlayReadyHeader = null;

		// The snapshot makes all renditions of this chunk share identical key settings, even if
		// encInfo changes while the chunk is open.
		synchronized (encLock)
		{
			if (encInfo != null)
			{
				chunkEncUrl = encInfo.getEncUrl();
				chunkEncRepeaterBytes = encInfo.getEncRepeaterBytes();
				chunkEncMethod = encInfo.getEncMethod();
				chunkEncIVBytes = encInfo.getEncIVBytes();
				chunkEncKeyFormat = encInfo.getEncKeyFormat();
				chunkEncKeyFormatVersion = encInfo.getEncKeyFormatVersion();
				chunkEncPlayReadyHeader = encInfo.getEncPlayReadyHeader();
			}
		}

		if (audioVideoRendition)
		{
			startChunkTS(chunkCounter, false, streamMode, videoCodecId, audioCodecId, timecode, chunkEncMethod, chunkEncUrl, chunkEncRepeaterBytes, chunkEncIVBytes, chunkEncKeyFormat, chunkEncKeyFormatVersion, chunkEncPlayReadyHeader, originRepeaterContext);
		}
		
		if (audioOnlyRendition)
		{
			int audioRenditionStreamMode = STREAMMODE_AAC;
			switch (this.audioCodecId)
			{
				case 1:
					audioRenditionStreamMode = STREAMMODE_AC3;
					break;
					
				case 2:
					audioRenditionStreamMode = STREAMMODE_MP3;
					break;
					
				case 10:
					audioRenditionStreamMode = STREAMMODE_AAC;
					break;
			}
			if (packetizeAllStreamsAsTS)
				audioRenditionStreamMode = STREAMMODE_TS;

			startChunkAudioTS(chunkCounter, false, audioRenditionStreamMode, videoCodecId, audioCodecId, timecode, chunkEncMethod, chunkEncUrl, chunkEncRepeaterBytes, chunkEncIVBytes, chunkEncKeyFormat, chunkEncKeyFormatVersion, chunkEncPlayReadyHeader, originRepeaterContext);
		}

		if (videoOnlyRendition)
		{
			startChunkVideoTS(chunkCounter, false, this.videoStreamMode, videoCodecId, audioCodecId, timecode, chunkEncMethod, chunkEncUrl, chunkEncRepeaterBytes, chunkEncIVBytes, chunkEncKeyFormat, chunkEncKeyFormatVersion, chunkEncPlayReadyHeader, originRepeaterContext);
		}

		// Init the encryption context
		
		initEncryptors(chunkCounter, computeChunkId(chunkCounter, timecode));
		// True only when the audio-video encryptor exists and encrypts samples. The same value is
		// passed to every header built below.
		boolean useSampleEncryption = false;
		if (audioVideoEncryptor != null && audioVideoEncryptor.isSampleEncryptor())
			useSampleEncryption = true;

		// write the chunk header records first; later records are added to the chunk sorted by timecode
		
		if (audioVideoRendition)
		{
			if (streamMode == STREAMMODE_TS)
			{
				if (onChunkStartResetCounter)
					audioVideoPacketizer.resetCounters();
				
				// The header holder has type 18 and codec -1. Its second timecode is milliseconds
				// times 90, a 90 kHz clock, so 1000 ms becomes 90000. In sortTS, type 18 skips the
				// audio and video queues, so headers are written ahead of queued media.
				byte[] packetHeaderBuffer = audioVideoPacketizer.getTSHeader(videoHeaderFlags, codecInfoVideo, this.audioCodecId, codecInfoAudio, useSampleEncryption);
				CupertinoTSHolder holder = new CupertinoTSHolder(18, -1, packetHeaderBuffer, 0, packetHeaderBuffer.length, timecode, timecode * 90);
				sortTS(holder, false);
			}
			else if (streamMode == STREAMMODE_AAC || streamMode == STREAMMODE_MP3 || streamMode == STREAMMODE_AC3)
			{
				// Raw audio modes start with an ID3 tag header instead of transport stream tables.
				// The audio-video rendition stamps it with rawTimecode, while the audio-only
				// branch below uses timecode times 90.
				byte[] packetHeaderBuffer = CupertinoTransportStreamUtils.getAudioID3TagHeader(rawTimecode, audioCodecId, codecInfoAudio, useSampleEncryption);
				CupertinoTSHolder holder = new CupertinoTSHolder(18, -1, packetHeaderBuffer, 0, packetHeaderBuffer.length, timecode, timecode * 90);
				sortTS(holder, false);
			}
			
			if (enableDataEvents && !headerId3.isEmpty())
			{
				byte[] id3Bytes = headerId3.serialize(true, true, 0);
				CupertinoTSHolder holder = new CupertinoTSHolder(18, -1, id3Bytes, 0, id3Bytes.length, timecode, timecode * 90);
				sortTS(holder, false);
			}
		}
		
		if (audioOnlyRendition)
		{
			if (audioOnlyStreamMode == STREAMMODE_TS)
			{
				if (onChunkStartResetCounter)
					audioOnlyPacketizer.resetCounters();
				
				byte[] packetHeaderBuffer = audioOnlyPacketizer.getTSHeader(-1, null, audioCodecId, codecInfoAudio, useSampleEncryption);
				CupertinoTSHolder holder = new CupertinoTSHolder(18, -1, packetHeaderBuffer, 0, packetHeaderBuffer.length, timecode, timecode * 90);
				sortAudioTS(holder, false);
			}
			else // AAC, MP3, AC3
			{
				byte[] packetHeaderBuffer = CupertinoTransportStreamUtils.getAudioID3TagHeader(timecode * 90, audioCodecId, codecInfoAudio, useSampleEncryption);
				CupertinoTSHolder holder = new CupertinoTSHolder(18, -1, packetHeaderBuffer, 0, packetHeaderBuffer.length, timecode, timecode * 90);
				sortAudioTS(holder, false);
			}
			
			if (enableDataEvents && !headerAudioId3.isEmpty())
			{
				byte[] id3Bytes = headerAudioId3.serialize(true, true, 0);
				CupertinoTSHolder holder = new CupertinoTSHolder(18, -1, id3Bytes, 0, id3Bytes.length, timecode, timecode * 90);
				sortAudioTS(holder, false);
			}
		}

		if (videoOnlyRendition)
		{
			if (this.videoStreamMode == STREAMMODE_TS)
			{
				if (onChunkStartResetCounter)
					videoOnlyPacketizer.resetCounters();
				
				byte[] packetHeaderBuffer = videoOnlyPacketizer.getTSHeader(videoHeaderFlags, codecInfoVideo, -1, null, useSampleEncryption);
				CupertinoTSHolder holder = new CupertinoTSHolder(18, -1, packetHeaderBuffer, 0, packetHeaderBuffer.length, timecode, timecode * 90);
				sortVideoTS(holder, false);
			}

			if (enableDataEvents && !headerVideoId3.isEmpty())
			{
				byte[] id3Bytes = headerVideoId3.serialize(true, true, 0);
				CupertinoTSHolder holder = new CupertinoTSHolder(18, -1, id3Bytes, 0, id3Bytes.length, timecode, timecode * 90);
				sortVideoTS(holder, false);
			}
		}
		
		// WebVTT caption chunks follow the same chunk boundaries as the media chunks.
		if (isCaptionTargetWebVTT())
			startSubtitleChunk(chunkCounter, timecode);		
	}

	/**
	 * Closes the chunk in a fixed order. Footers are queued first, then the queues and pending
	 * holders are flushed, so the last block is encrypted as final and everything lands in the
	 * open chunks. Only then are the chunks stored and the playlists rebuilt. Encryptors are
	 * closed last because the flush still needs them.
	 */
	@Override
	public void endChunk(long timecode)
	{
		if (enableDataEvents && audioVideoRendition && !footerId3.isEmpty())
		{
			byte[] id3Bytes = footerId3.serialize(true, true, 0);
			CupertinoTSHolder holder = new CupertinoTSHolder(18, -1, id3Bytes, 0, id3Bytes.length, timecode, timecode * 90);
			sortTS(holder, false);
		}

		if (enableDataEvents && audioOnlyRendition && !footerAudioId3.isEmpty())
		{
			byte[] id3Bytes = footerAudioId3.serialize(true, true, 0);
			CupertinoTSHolder holder = new CupertinoTSHolder(18, -1, id3Bytes, 0, id3Bytes.length, timecode, timecode * 90);
			sortAudioTS(holder, false);
		}

		if (enableDataEvents && videoOnlyRendition && !footerVideoId3.isEmpty())
		{
			byte[] id3Bytes = footerVideoId3.serialize(true, true, 0);
			CupertinoTSHolder holder = new CupertinoTSHolder(18, -1, id3Bytes, 0, id3Bytes.length, timecode, timecode * 90);
			sortVideoTS(holder, false);
		}
	
		if (audioVideoRendition)
			sortTS(null, true);
		if (audioOnlyRendition)
			sortAudioTS(null, true);
		if (videoOnlyRendition)
			sortVideoTS(null, true);

		if (audioVideoRendition)
			endChunkTS(timecode);
		if (audioOnlyRendition)
			endChunkAudioTS(timecode);
		if (videoOnlyRendition)
			endChunkVideoTS(timecode);

		if (isCaptionTargetWebVTT())
			endChunkSubtitles(timecode);
		
		closeEncryptors();
	}
	
	/**
	 * Audio-only and video-only output needs no interleaving, so holders go straight to the
	 * pending slot. A flush passes null to release the last held holder as the final block.
	 */
	public void sortAudioTS(CupertinoTSHolder holder, boolean flush)
	{
		if (holder != null)
			encryptAudioTS(holder);

		if (flush)
			encryptAudioTS(null);
	}

	public void sortVideoTS(CupertinoTSHolder holder, boolean flush)
	{
		if (holder != null)
			encryptVideoTS(holder);

		if (flush)
			encryptVideoTS(null);
	}

	/**
	 * Until both codec ids are known, holders pass straight through. After that, audio (type 8)
	 * and video (type 9) holders are queued and merged by timecode, and other types such as
	 * headers and data go out at once. Without a flush, merging stops when either queue empties,
	 * so a later holder from the other track can still sort ahead.
	 */
	public void sortTS(CupertinoTSHolder holder, boolean flush)
	{
		if (videoCodecId == -1 || audioCodecId == -1)
		{
			// Until both codecs are known pass-thru all holders unsorted
			
			if (holder != null)
				encryptTS(holder);
		}
		else
		{
			if (holder != null)
			{
				switch (holder.getType())
				{
					case 8:
						audioHolders.add(holder);
						break;
						
					case 9:
						videoHolders.add(holder);
						break;					
						
					default:
						encryptTS(holder);
						break;
				}
			}
	
			boolean flushAudioVideo = false;
			
			if (flush)
			{
				if (audioHolders.size() > 0 || videoHolders.size() > 0)
					flushAudioVideo = true;
			}
			else
			{
				if (audioHolders.size() > 0 && videoHolders.size() > 0)
					flushAudioVideo = true;				
			}
			
			// write the earliest holder until audio or video runs out (both when flushing)
			while (flushAudioVideo)
			{
				long audioTimecode = Long.MAX_VALUE;
				long videoTimecode = Long.MAX_VALUE;
						
				if (audioHolders.size() > 0)
					audioTimecode = audioHolders.get(0).getTimecode();
				if (videoHolders.size() > 0)
					videoTimecode = videoHolders.get(0).getTimecode();
						
				// The earlier timecode goes first, and ties go to audio. For example, with audio
				// queued at 100 and 120 and video at 110, audio 100 goes out, then video 110, and
				// audio 120 waits for the next video holder.
				if (videoTimecode < audioTimecode)
					encryptTS(videoHolders.remove(0));
				else
					encryptTS(audioHolders.remove(0));
				
				if (flush)
				{
					if (audioHolders.size() <= 0 && videoHolders.size() <= 0)
						flushAudioVideo = false;
				}
				else
				{
					if (audioHolders.size() <= 0 || videoHolders.size() <= 0)
						flushAudioVideo = false;					
				}						
			}
		}
		
		// After the queues drain, a null is pushed so the pending holder is written and, with a
		// chunk encryptor, encrypted as the final block.
		if (flush)
			encryptTS(null);
	}

	/**
	 * Delays every holder by one call. The previous holder is encrypted and stored when the next
	 * one arrives, and a null argument marks the previous one as the last block. If encryptChunk
	 * returns null, the original bytes are kept.
	 */
	public void encryptTS(CupertinoTSHolder holder)
	{
		if (tsHolder != null)
		{
			// encrypt the pending holder when a chunk encryptor is in use; a null holder marks the last block
			
			synchronized (encLock)
			{
				if (audioVideoEncryptor != null && audioVideoEncryptor.isChunkEncryptor())
				{
					int chunkBytesLen = tsHolder.getLen();
					int chunkBytesOffset = tsHolder.getOffset();
					int tableBytesLen = chunkBytesLen;
					int tableBytesOffset = chunkBytesOffset;
					byte[] tableBytes = tsHolder.getBlock();
					boolean lastChunk = false;
					if (holder == null)
						lastChunk = true;
					byte[] encryptedBytes = audioVideoEncryptor.encryptChunk(tableBytes, tableBytesOffset, tableBytesLen, lastChunk);
					if (encryptedBytes != null)
					{
						// Encrypted output may differ in length, so the block is replaced and its
						// offset and length reset to cover the new array.
						tsHolder.setBlock(encryptedBytes);
						tsHolder.setOffset(0);
						tsHolder.setLen(encryptedBytes.length);
					}
				}
			}

			addToChunkTS(tsHolder);
			tsHolder = null;
		}

		tsHolder = holder;
	}
	
	public void encryptAudioTS(CupertinoTSHolder holder)
	{
		if (audioTsHolder != null)
		{
			// encrypt the pending holder when a chunk encryptor is in use; a null holder marks the last block
			
			synchronized (encLock)
			{
				if (audioOnlyEncryptor != null && audioOnlyEncryptor.isChunkEncryptor())
				{
					int chunkBytesLen = audioTsHolder.getLen();
					int chunkBytesOffset = audioTsHolder.getOffset();
					int tableBytesLen = chunkBytesLen;
					int tableBytesOffset = chunkBytesOffset;
					byte[] tableBytes = audioTsHolder.getBlock();
					boolean lastChunk = false;
					if (holder == null)
						lastChunk = true;
					byte[] encryptedBytes = audioOnlyEncryptor.encryptChunk(tableBytes, tableBytesOffset, tableBytesLen, lastChunk);
					if (encryptedBytes != null)
					{
						audioTsHolder.setBlock(encryptedBytes);
						audioTsHolder.setOffset(0);
						audioTsHolder.setLen(encryptedBytes.length);
					}
				}
			}

			addToChunkAudioTS(audioTsHolder);
			audioTsHolder = null;
		}

		audioTsHolder = holder;
	}
	
	public void encryptVideoTS(CupertinoTSHolder holder)
	{
		if (videoTsHolder != null)
		{
			// encrypt the pending holder when a chunk encryptor is in use; a null holder marks the last block
			
			synchronized (encLock)
			{
				if (videoOnlyEncryptor != null && videoOnlyEncryptor.isChunkEncryptor())
				{
					int chunkBytesLen = videoTsHolder.getLen();
					int chunkBytesOffset = videoTsHolder.getOffset();
					int tableBytesLen = chunkBytesLen;
					int tableBytesOffset = chunkBytesOffset;
					byte[] tableBytes = videoTsHolder.getBlock();
					boolean lastChunk = false;
					if (holder == null)
						lastChunk = true;
					byte[] encryptedBytes = videoOnlyEncryptor.encryptChunk(tableBytes, tableBytesOffset, tableBytesLen, lastChunk);
					if (encryptedBytes != null)
					{
						videoTsHolder.setBlock(encryptedBytes);
						videoTsHolder.setOffset(0);
						videoTsHolder.setLen(encryptedBytes.length);
					}
				}
			}

			addToChunkVideoTS(videoTsHolder);
			videoTsHolder = null;
		}

		videoTsHolder = holder;
	}

	/**
	 * Converts one buffered packet holder into container bytes for each enabled rendition and
	 * queues the results. Audio is type 8, video type 9, and data types 18 or 15; other types are
	 * ignored. Video codec configuration packets only update the packetizers and produce no bytes,
	 * and the video-only rendition receives no audio.
	 */
	@Override
	public void addToChunk(CupertinoPacketHolder holder)
	{
		CupertinoTSHolder chunkTSHolder = null;
		CupertinoTSHolder chunkAudioTSHolder = null;
		CupertinoTSHolder chunkVideoTSHolder = null;

		if (holder.getType() == 8)
		{			
			if (audioVideoRendition)
			{
				// The chunk's stream mode picks the converter; any mode other than MP3, AAC or AC3
				// falls back to transport stream.
				int renditionStreamMode = streamMode;
				byte[] ts = null;
				if (renditionStreamMode == STREAMMODE_MP3)
					ts = audioVideoPacketizer.audioPacketsToMP3(holder.getHolders());
				else if (renditionStreamMode == STREAMMODE_AAC)
					ts = audioVideoPacketizer.audioPacketsToAAC(holder.getHolders());
				else if (renditionStreamMode == STREAMMODE_AC3)
					ts = audioVideoPacketizer.audioPacketsToAC3(holder.getHolders());
				else
					ts = audioVideoPacketizer.audioPacketsToTS(holder.getHolders());

				if (ts != null)
				{
					chunkTSHolder = new CupertinoTSHolder(8, holder.getCodec(), ts, 0, ts.length, holder.getTimecode(), holder.getTimecode90());
					chunkTSHolder.setDataLen(holder.getDataLen());
				}
			}
			
			if (audioOnlyRendition)
			{
				int renditionStreamMode = audioOnlyStreamMode;
				byte[] ts = null;
				if (renditionStreamMode == STREAMMODE_MP3)
					ts = audioOnlyPacketizer.audioPacketsToMP3(holder.getHolders());
				else if (renditionStreamMode == STREAMMODE_AAC)
					ts = audioOnlyPacketizer.audioPacketsToAAC(holder.getHolders());
				else if (renditionStreamMode == STREAMMODE_AC3)
					ts = audioOnlyPacketizer.audioPacketsToAC3(holder.getHolders());
				else
					ts = audioOnlyPacketizer.audioPacketsToTS(holder.getHolders());

				if (ts != null)
				{
					chunkAudioTSHolder = new CupertinoTSHolder(8, holder.getCodec(), ts, 0, ts.length, holder.getTimecode(), holder.getTimecode90());
					chunkAudioTSHolder.setDataLen(holder.getDataLen());						
				}
			}
									
			// The timed text provider sees every audio and video packet, whether or not a
			// rendition produced bytes for it.
			if (liveTimedTextProvider != null)
				liveTimedTextProvider.onIngestAVPacket(holder.getPacket());
		}
		else if (holder.getType() == 9)
		{			
			if (audioVideoRendition)
			{
				if (holder.isCodecConfig())
				{
					audioVideoPacketizer.videoCodecConfigIngest(holder.getPacket());
				}
				else
				{
					byte[] ts = audioVideoPacketizer.videoPacketToTS(holder);
					if (ts != null)
					{
						chunkTSHolder = new CupertinoTSHolder(9, holder.getCodec(), ts, 0, ts.length, holder.getTimecode(), holder.getTimecode90());
						chunkTSHolder.setDataLen(holder.getDataLen());
						chunkTSHolder.setKey(holder.isKey());
					}
				}
			}
			
			if (videoOnlyRendition)
			{
				if (holder.isCodecConfig())
				{
					videoOnlyPacketizer.videoCodecConfigIngest(holder.getPacket());
				}
				else
				{
					byte[] ts = videoOnlyPacketizer.videoPacketToTS(holder);
					if (ts != null)
					{
						chunkVideoTSHolder = new CupertinoTSHolder(9, holder.getCodec(), ts, 0, ts.length, holder.getTimecode(), holder.getTimecode90());
						chunkVideoTSHolder.setDataLen(holder.getDataLen());
						chunkVideoTSHolder.setKey(holder.isKey());
					}
				}
			}
			
			if (liveTimedTextProvider != null)
				liveTimedTextProvider.onIngestAVPacket(holder.getPacket());
		}
		else if (holder.getType() == 18 || holder.getType() == 15)
		{
			if (enableDataEvents)
			{
				ID3Frames id3 = null;
				// Read once into a local so a concurrent setDataHandler cannot change it partway
				// through this packet.
				IHTTPStreamerCupertinoLivePacketizerDataHandler currentDataHandler = dataHandler;
				if (currentDataHandler != null)
				{
					id3 = new ID3Frames();
					currentDataHandler.onFillChunkDataPacket(holder, holder.getPacket(), id3);
					// A handler that fills no frames suppresses the data packet entirely for all
					// renditions.
					if (id3.getSize() <= 0)
						id3 = null;
				}
	
				if (id3 != null)
				{
					if (audioVideoRendition)
					{
						int renditionStreamMode = streamMode;
						byte[] ts = null;
						if (renditionStreamMode == STREAMMODE_MP3)
							ts = audioVideoPacketizer.dataPacketsToMP3(id3);
						else if (renditionStreamMode == STREAMMODE_AAC)
							ts = audioVideoPacketizer.dataPacketsToAAC(id3);
						else if (renditionStreamMode == STREAMMODE_AC3)
							ts = audioVideoPacketizer.dataPacketsToAC3(id3);
						else
							ts = audioVideoPacketizer.dataPacketsToTS(id3, holder.getTimecode90());
		
						if (ts != null)
						{
							chunkTSHolder = new CupertinoTSHolder(18, holder.getCodec(), ts, 0, ts.length, holder.getTimecode(), holder.getTimecode90());
							chunkTSHolder.setDataLen(holder.getDataLen());
						}
					}
					
					if (audioOnlyRendition)
					{
						int renditionStreamMode = audioOnlyStreamMode;
						byte[] ts = null;
						if (renditionStreamMode == STREAMMODE_MP3)
							ts = audioOnlyPacketizer.dataPacketsToMP3(id3);
						else if (renditionStreamMode == STREAMMODE_AAC)
							ts = audioOnlyPacketizer.dataPacketsToAAC(id3);
						else if (renditionStreamMode == STREAMMODE_AC3)
							ts = audioOnlyPacketizer.dataPacketsToAC3(id3);
						else
							ts = audioOnlyPacketizer.dataPacketsToTS(id3, holder.getTimecode90());
		
						if (ts != null)
						{
							chunkAudioTSHolder = new CupertinoTSHolder(18, holder.getCodec(), ts, 0, ts.length, holder.getTimecode(), holder.getTimecode90());
							chunkAudioTSHolder.setDataLen(holder.getDataLen());						
						}
					}
					
					if (videoOnlyRendition)
					{
						// The video-only rendition always carries data as transport stream, using
						// the holder's 90 kHz timecode.
						byte[] ts = videoOnlyPacketizer.dataPacketsToTS(id3, holder.getTimecode90());
			
						if (ts != null)
						{
							chunkVideoTSHolder = new CupertinoTSHolder(18, holder.getCodec(), ts, 0, ts.length, holder.getTimecode(), holder.getTimecode90());
							chunkVideoTSHolder.setDataLen(holder.getDataLen());						
						}
					}
				}
			}
			if (liveTimedTextProvider != null)
				liveTimedTextProvider.onIngestDataPacket(holder.getPacket());
		}
		
		// Results are queued only after every conversion for this packet is done, in a fixed
		// order: audio-video, then audio-only, then video-only.
		if (chunkTSHolder != null)
			sortTS(chunkTSHolder, false);
		if (chunkAudioTSHolder != null)
			sortAudioTS(chunkAudioTSHolder, false);
		if (chunkVideoTSHolder != null)
			sortVideoTS(chunkVideoTSHolder, false);

	}
	
	/**
	 * Attaches new audio codec info to every open chunk and appends a type 6 repeater item
	 * carrying it. The video variant below uses type 5.
	 */
	@Override
	public void setCodecInfoAudio(MediaCodecInfoAudio mediaCodecInfoAudio)
	{
		touch(System.currentTimeMillis());
		if (audioChunk != null)
			audioChunk.setCodecInfoAudio(mediaCodecInfoAudio);
		if (videoChunk != null)
			videoChunk.setCodecInfoAudio(mediaCodecInfoAudio);
		if (tsChunk != null)
			tsChunk.setCodecInfoAudio(mediaCodecInfoAudio);
		
		CupertinoRepeaterHolder repeaterItem = new CupertinoRepeaterHolder(repeaterSequence);
		repeaterItem.setRepeaterType(6);
		repeaterItem.setCodecInfoAudio(mediaCodecInfoAudio);
		repeaterSequence++;
		synchronized (chunkLock)
		{
			repeaterItems.add(repeaterItem);
		}
	}

	@Override
	public void setCodecInfoVideo(MediaCodecInfoVideo mediaCodecInfoVideo)
	{
		touch(System.currentTimeMillis());
		if (audioChunk != null)
			audioChunk.setCodecInfoVideo(mediaCodecInfoVideo);
		if (videoChunk != null)
			videoChunk.setCodecInfoVideo(mediaCodecInfoVideo);
		if (tsChunk != null)
			tsChunk.setCodecInfoVideo(mediaCodecInfoVideo);
		
		CupertinoRepeaterHolder repeaterItem = new CupertinoRepeaterHolder(repeaterSequence);
		repeaterItem.setRepeaterType(5);
		repeaterItem.setCodecInfoVideo(mediaCodecInfoVideo);
		repeaterSequence++;
		synchronized (chunkLock)
		{
			repeaterItems.add(repeaterItem);
		}
	}

	/**
	 * Opens the audio-only chunk with the key settings passed in and records all of them in a type
	 * 11 repeater item. When readLocalKeys is true and both repeater bytes and encInfo exist, the
	 * encryption key is first recovered from the repeater bytes and written into encInfo.
	 * startChunk always passes false.
	 */
	public void startChunkAudioTS(int chunkIndex, boolean readLocalKeys, int streamMode, int videoCodecId, int audioCodecId, long audioTimecode, int encMethod, String encUrl, byte[] encRepeaterBytes, byte[] encIVBytes, String encKeyFormat, String encKeyFormatVersion, String encPlayReadyHeader, String repeaterOriginContext)
	{
		touch(System.currentTimeMillis());
		
		if (readLocalKeys)
		{
			synchronized(encLock)
			{
				if (encRepeaterBytes != null && encInfo != null)
				{
					byte[] encKeyBytes = null;
					if (repeaterKey != null)
						encKeyBytes = LiveRepeaterKey.repeaterKeyToEncryptionKey(encRepeaterBytes, repeaterKey);
					else
						encKeyBytes = LiveRepeaterKey.repeaterKeyToEncryptionKeyEx(encRepeaterBytes, repeaterKeyEx, repeaterOriginContext);
					if (encKeyBytes != null)
					{
						encInfo.setEncKeyBytes(encKeyBytes);
						encInfo.setEncKey(BufferUtils.encodeHexString(encKeyBytes));
						encInfo.setEncRepeaterBytes(encRepeaterBytes);
					}					
				}
			}
		}
		
		audioChunk = new LiveStreamPacketizerCupertinoChunk(chunkIndex);
		audioChunk.setStartTimecode(audioTimecode);
		audioChunk.setCacheable(cacheable);
		audioChunk.setEncMethod(encMethod);
		audioChunk.setEncIVBytes(encIVBytes);
		audioChunk.setEncKeyFormat(encKeyFormat);
		audioChunk.setEncKeyFormatVersion(encKeyFormatVersion);
		audioChunk.setEncPlayReadyHeader(encPlayReadyHeader);
		audioChunk.setEncUrl(encUrl);
		audioChunk.setEncRepeaterBytes(encRepeaterBytes);
		audioChunk.setStreamMode(streamMode);
		// With custom ids, the public id is computed from this chunk's own start timecode and
		// later indexed by trimAudioChunks.
		if (useCustomChunkId())
		{
			long chunkId = computeChunkId(chunkIndex, audioTimecode);				
			audioChunk.setChunkIndexByTime(chunkId);
		}
		
		CupertinoRepeaterHolder repeaterItem = new CupertinoRepeaterHolder(repeaterSequence, chunkIndex, streamMode, videoCodecId, audioCodecId, audioTimecode, encMethod, encUrl, encRepeaterBytes, encIVBytes, encKeyFormat, encKeyFormatVersion, encPlayReadyHeader, repeaterOriginContext);
		repeaterItem.setRepeaterType(11);
		repeaterSequence++;
		synchronized (chunkLock)
		{
			repeaterItems.add(repeaterItem);
		}
	}

	/**
	 * Same as startChunkAudioTS but for the video-only chunk; its repeater item is type 14.
	 */
	public void startChunkVideoTS(int chunkIndex, boolean readLocalKeys, int streamMode, int videoCodecId, int audioCodecId, long videoTimecode, int encMethod, String encUrl, byte[] encRepeaterBytes, byte[] encIVBytes, String encKeyFormat, String encKeyFormatVersion, String encPlayReadyHeader, String repeaterOriginContext)
	{
		touch(System.currentTimeMillis());
		
		if (readLocalKeys)
		{
			synchronized(encLock)
			{
				if (encRepeaterBytes != null && encInfo != null)
				{
					byte[] encKeyBytes = null;
					if (repeaterKey != null)
						encKeyBytes = LiveRepeaterKey.repeaterKeyToEncryptionKey(encRepeaterBytes, repeaterKey);
					else
						encKeyBytes = LiveRepeaterKey.repeaterKeyToEncryptionKeyEx(encRepeaterBytes, repeaterKeyEx, repeaterOriginContext);
					if (encKeyBytes != null)
					{
						encInfo.setEncKeyBytes(encKeyBytes);
						encInfo.setEncKey(BufferUtils.encodeHexString(encKeyBytes));
						encInfo.setEncRepeaterBytes(encRepeaterBytes);
					}					
				}
			}
		}
		
		videoChunk = new LiveStreamPacketizerCupertinoChunk(chunkIndex);
		videoChunk.setStartTimecode(videoTimecode);
		videoChunk.setCacheable(cacheable);
		videoChunk.setEncMethod(encMethod);
		videoChunk.setEncIVBytes(encIVBytes);
		videoChunk.setEncKeyFormat(encKeyFormat);
		videoChunk.setEncKeyFormatVersion(encKeyFormatVersion);
		videoChunk.setEncPlayReadyHeader(encPlayReadyHeader);
		videoChunk.setEncUrl(encUrl);
		videoChunk.setEncRepeaterBytes(encRepeaterBytes);
		videoChunk.setStreamMode(streamMode);
		if (useCustomChunkId())
		{
			long chunkId = computeChunkId(chunkIndex, videoTimecode);				
			videoChunk.setChunkIndexByTime(chunkId);
		}
		
		CupertinoRepeaterHolder repeaterItem = new CupertinoRepeaterHolder(repeaterSequence, chunkIndex, streamMode, videoCodecId, audioCodecId, videoTimecode, encMethod, encUrl, encRepeaterBytes, encIVBytes, encKeyFormat, encKeyFormatVersion, encPlayReadyHeader, repeaterOriginContext);
		repeaterItem.setRepeaterType(14);
		repeaterSequence++;
		synchronized (chunkLock)
		{
			repeaterItems.add(repeaterItem);
		}
	}

	/**
	 * Same as startChunkAudioTS for the combined audio-video chunk. Its repeater item keeps the
	 * type the constructor assigns.
	 */
	public void startChunkTS(int chunkIndex, boolean readLocalKeys, int streamMode, int videoCodecId, int audioCodecId, long chunkTimecode, int encMethod, String encUrl, byte[] encRepeaterBytes, byte[] encIVBytes, String encKeyFormat, String encKeyFormatVersion, String encPlayReadyHeader, String repeaterOriginContext)
	{
		touch(System.currentTimeMillis());
		
		if (readLocalKeys)
		{
			synchronized(encLock)
			{
				if (encRepeaterBytes != null && encInfo != null)
				{
					byte[] encKeyBytes = null;
					if (repeaterKey != null)
						encKeyBytes = LiveRepeaterKey.repeaterKeyToEncryptionKey(encRepeaterBytes, repeaterKey);
					else
						encKeyBytes = LiveRepeaterKey.repeaterKeyToEncryptionKeyEx(encRepeaterBytes, repeaterKeyEx, repeaterOriginContext);
					if (encKeyBytes != null)
					{
						encInfo.setEncKeyBytes(encKeyBytes);
						encInfo.setEncKey(BufferUtils.encodeHexString(encKeyBytes));
						encInfo.setEncRepeaterBytes(encRepeaterBytes);
					}					
				}
			}
		}
		
		tsChunk = new LiveStreamPacketizerCupertinoChunk(chunkIndex);
		tsChunk.setStartTimecode(chunkTimecode);
		tsChunk.setCacheable(cacheable);
		tsChunk.setEncMethod(encMethod);
		tsChunk.setEncIVBytes(encIVBytes);
		tsChunk.setEncKeyFormat(encKeyFormat);
		tsChunk.setEncKeyFormatVersion(encKeyFormatVersion);
		tsChunk.setEncPlayReadyHeader(encPlayReadyHeader);
		tsChunk.setEncUrl(encUrl);
		tsChunk.setEncRepeaterBytes(encRepeaterBytes);
		tsChunk.setStreamMode(streamMode);
		if (useCustomChunkId())
		{
			long chunkId = computeChunkId(chunkIndex, chunkTimecode);				
			tsChunk.setChunkIndexByTime(chunkId);
		}
		
		CupertinoRepeaterHolder repeaterItem = new CupertinoRepeaterHolder(repeaterSequence, chunkIndex, streamMode, videoCodecId, audioCodecId, chunkTimecode, encMethod, encUrl, encRepeaterBytes, encIVBytes, encKeyFormat, encKeyFormatVersion, encPlayReadyHeader, repeaterOriginContext);
		repeaterSequence++;
		synchronized (chunkLock)
		{
			repeaterItems.add(repeaterItem);
		}
	}

	/**
	 * Starts the subtitle span where the previous one ended, so consecutive subtitle chunks cover
	 * time without gaps. If the previous one ended at 25000 ms, the next starts at 25000 ms
	 * whatever the media chunk's start.
	 */
	private final void startSubtitleChunk(int chunkIndex, long chunkTimecode)
	{
		touch(System.currentTimeMillis());

		if (subtitleEndTimecode == -1)
			subtitleStartTimecode = chunkTimecode;
		else
			subtitleStartTimecode = subtitleEndTimecode;
		
		subtitleChunk = new LiveStreamPacketizerWebVTTChunk(chunkIndex);
		subtitleChunk.setStartTimecode(subtitleStartTimecode);
	}

	/**
	 * Finishes the audio-only chunk in three separately guarded steps: the repeater end item (type
	 * 12), duration and logging, then storage. A failure in one step is logged without skipping
	 * the others, and the open chunk is always cleared at the end.
	 */
	public void endChunkAudioTS(long audioTimecode)
	{
		touch(System.currentTimeMillis());
		
		// only try to add repeater end chunk item if we added a repeater start chunk item
		
		try
		{
			if (audioChunk != null)
			{
				CupertinoRepeaterHolder repeaterItem = new CupertinoRepeaterHolder(repeaterSequence, audioChunk.getChunkIndex(), audioTimecode);
				repeaterItem.setRepeaterType(12);
				repeaterSequence++;
				synchronized (chunkLock)
				{
					repeaterItems.add(repeaterItem);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(JSON.copyValueOf("", 51 + 102) + getContextStr() + Base64.split(453 / 87, ""), e);
		}
		
		long duration = 0;
		
		try
		{	
			if (audioChunk != null)
			{
				// Duration is end timecode minus start timecode in milliseconds, for example 30000
				// - 20000 = 10000.
				duration = audioTimecode - audioChunk.getStartTimecode();
	
				// Track codec changes level to detect the change in the playlist with a discontinuity
				
				boolean codecChange = false;
				// A codec change is flagged only when both the previous and the current codec info
				// exist and differ, so the first chunk is never flagged.
				if (lastAudioOnlyCodecInfo != null)
					if (audioChunk.getCodecInfoAudio() != null)
						if (!lastAudioOnlyCodecInfo.equals(audioChunk.getCodecInfoAudio()))
							codecChange = true;
				
				lastAudioOnlyCodecInfo = audioChunk.getCodecInfoAudio();
				audioChunk.setNewCodecInfo(codecChange);
				
				audioChunk.setDuration(duration);
					
				// A negative maxChunkLogCount turns logging off and zero logs every chunk.
				// Otherwise logging stops once the counter passes the limit, so a limit of 10 logs
				// counts 0 to 10, which is eleven chunks.
				if (maxChunkLogCount < 0 || (maxChunkLogCount != 0 && audioLogCount > maxChunkLogCount))
				{
					// do nothing we are done logging and there is no reason to compute values for the log
				}
				else
				{
					String streamModeStr = getStreamModeName(audioOnlyStreamMode);
					if (audioOnlyStreamMode == STREAMMODE_TS)
					{
						String audioCodecStr;
						if (audioCodecId == -1)
							audioCodecStr = JSON.copyValueOf("", -60 - -48);
						else
							audioCodecStr = FLVUtils.audioCodecToString(audioCodecId);
						streamModeStr += "" + audioCodecStr + "";
					}
					
					String chunkIdStr = "" + audioChunk.getChunkIndex();
					if (useCustomChunkId())
						chunkIdStr += "" + audioChunk.getChunkIndexForPlaylist() + "";
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.split(23 * 31, "") + getContextStr() + Base64.split(29 * 25, "") + JSON.copyValueOf("", -8 - 26) + chunkIdStr + Base64.split(861 / 199, "") + streamModeStr + JSON.copyValueOf("", 615 / 106) + audioChunk.getAudioCount() + JSON.copyValueOf("", -52 - 55) + duration);
				}
				audioLogCount += 1;
				
				if (logChunkBitrates)
				{
					long chunkSize = 0;
					long dataSize = audioChunk.getDataSize();
					
					for (LiveStreamingCupertinoBlock block : audioChunk.getBlockList())
						chunkSize += block.getLen();
		
					// Container overhead as a percentage of payload, truncated to two decimals by
					// integer arithmetic. Chunk bytes 110000 against payload 100000 gives
					// 10000*10000/100000 = 1000, shown as 10.0.
					double percent = (double)(10000 * (chunkSize - dataSize) / dataSize) / 100.0;
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.split(975 / 212, "") + getContextStr() + Base64.split(1106 / 165, "") + audioChunk.getChunkIndex() + (useCustomChunkId() ? "" + audioChunk.getChunkIndexForPlaylist() + "" : "") + JSON.copyValueOf("", -45 - -56) + chunkSize + "" + dataSize + JSON.copyValueOf("", 686 / 103) + percent + "");
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.split(458 / 79, "") + getContextStr() + JSON.copyValueOf("", 971 / 239), e);
		}

		try
		{
			// Falls back to the current counter when no chunk is open, so trimming and the
			// playlist rebuild still run.
			int chunkIndex = chunkCounter;
			
			synchronized (chunkLock)
			{
				if (audioChunk != null)
				{
					audioBitrate.addChunk(audioChunk.getSize(), duration);
					audioChunks.put(new Integer(audioChunk.getChunkIndex()), audioChunk);
					chunkIndex = audioChunk.getChunkIndex();
				}
				trimAudioChunks(chunkIndex);
				buildAudioPlaylist();
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(JSON.copyValueOf("", 758 / 197) + getContextStr() + JSON.copyValueOf("", 108 + 118), e);
		}
		
		audioChunk = null;

	}

	/**
	 * Video-only counterpart of endChunkAudioTS, with repeater end type 15 and the video codec
	 * compared for the change flag.
	 */
	public void endChunkVideoTS(long chunkTimecode)
	{
		touch(System.currentTimeMillis());
		
		try
		{
			if (videoChunk != null)
			{
				CupertinoRepeaterHolder repeaterItem = new CupertinoRepeaterHolder(repeaterSequence, videoChunk.getChunkIndex(), chunkTimecode);
				repeaterItem.setRepeaterType(15);
				repeaterSequence++;
				synchronized (chunkLock)
				{
					repeaterItems.add(repeaterItem);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.split(119 - 15, "") + getContextStr() + Base64.split(98 - 10, ""), e);
		}
		
		long duration = 0;
				
		try
		{
			if (videoChunk != null)
			{
				duration = chunkTimecode - videoChunk.getStartTimecode();

				// Track codec changes level to detect the change in the playlist with a discontinuity
				
				boolean codecChange = false;
				if (lastVideoOnlyCodecInfo != null)
					if (videoChunk.getCodecInfoVideo() != null)
						if (!lastVideoOnlyCodecInfo.equals(videoChunk.getCodecInfoVideo()))
							codecChange = true;
				
				lastVideoOnlyCodecInfo = videoChunk.getCodecInfoVideo();
				videoChunk.setNewCodecInfo(codecChange);
				
				videoChunk.setDuration(duration);
	
				if (maxChunkLogCount < 0 || (maxChunkLogCount != 0 && videoLogCount > maxChunkLogCount))
				{
					// do nothing we are done logging and there is no reason to compute values for the log
				}
				else
				{
					String streamModeStr = getStreamModeName(videoStreamMode);
					if (streamMode == STREAMMODE_TS)
					{
						String videoCodecStr;
						if (videoCodecId == -1)
							videoCodecStr = Base64.split(65 + 12, "");
						else
							videoCodecStr = FLVUtils.videoCodecToString(videoCodecId);
						streamModeStr += "" + videoCodecStr + "";
					}
					
					String chunkIdStr = "" + videoChunk.getChunkIndex();
					if (useCustomChunkId())
						chunkIdStr += "" + videoChunk.getChunkIndexForPlaylist() + "";
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.copyValueOf("", 77 + 57) + getContextStr() + JSON.copyValueOf("", 344 / 60) + JSON.copyValueOf("", 61 * 27) + chunkIdStr + JSON.copyValueOf("", 26 + 14) + streamModeStr + JSON.copyValueOf("", 57 * 31) + videoChunk.getVideoCount() + "" + videoChunk.getVideoKeyCount() + Base64.split(9 * 23, "") + duration);
				}
				videoLogCount += 1;
				
				if (logChunkBitrates)
				{
					long chunkSize = 0;
					long dataSize = videoChunk.getDataSize();
				
					for (LiveStreamingCupertinoBlock block : videoChunk.getBlockList())
						chunkSize += block.getLen();
		
					double percent = (double)(10000 * (chunkSize - dataSize) / dataSize) / 100.0;
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.copyValueOf("", -8 - 14) + getContextStr() + Base64.split(47 * 5, "") + videoChunk.getChunkIndex() + (useCustomChunkId() ? "" + videoChunk.getChunkIndexForPlaylist() + "" : "") + Base64.split(-39 - -18, "") + chunkSize + "" + dataSize + Base64.split(16 - 56, "") + percent + "");
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(JSON.copyValueOf("", 3 + 73) + getContextStr() + Base64.split(339 / 108, ""), e);
		}

		try
		{
			int chunkIndex = chunkCounter;
			
			synchronized (chunkLock)
			{
				if (videoChunk != null)
				{
					videoBitrate.addChunk(videoChunk.getSize(), duration);
					videoChunks.put(new Integer(videoChunk.getChunkIndex()), videoChunk);
					chunkIndex = videoChunk.getChunkIndex();
				}
				trimVideoChunks(chunkIndex);
				buildVideoPlaylist();
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(JSON.copyValueOf("", 697 / 119) + getContextStr() + Base64.split(190 / 61, ""), e);
		}
		
		videoChunk = null;

	}

	/**
	 * Combined-rendition counterpart. A change in either the audio or the video codec flags the
	 * chunk, which buildPlaylist then marks. chunkEndCount counts every call.
	 */
	public void endChunkTS(long chunkTimecode)
	{
		touch(System.currentTimeMillis());
		
		try
		{
			if (tsChunk != null)
			{
				CupertinoRepeaterHolder repeaterItem = new CupertinoRepeaterHolder(repeaterSequence, tsChunk.getChunkIndex(), chunkTimecode);
				repeaterSequence++;
				synchronized (chunkLock)
				{
					repeaterItems.add(repeaterItem);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(JSON.copyValueOf("", 13 * 39) + getContextStr() + JSON.copyValueOf("", 341 / 63), e);
		}
		
		long duration = 0;
		
		try
		{
			if (tsChunk != null)
			{
				duration = chunkTimecode - tsChunk.getStartTimecode();

				// Track codec changes level to detect the change in the playlist with a discontinuity
				
				boolean codecChange = false;
				if (lastAudioCodecInfo != null)
					if (tsChunk.getCodecInfoAudio() != null)
						if (!lastAudioCodecInfo.equals(tsChunk.getCodecInfoAudio()))
							codecChange = true;
				if (lastVideoCodecInfo != null)
					if (tsChunk.getCodecInfoVideo() != null)
						if (!lastVideoCodecInfo.equals(tsChunk.getCodecInfoVideo()))
							codecChange = true;
				
				lastAudioCodecInfo = tsChunk.getCodecInfoAudio();
				lastVideoCodecInfo = tsChunk.getCodecInfoVideo();
				tsChunk.setNewCodecInfo(codecChange);
				
				tsChunk.setDuration(duration);

				if (maxChunkLogCount < 0 || (maxChunkLogCount != 0 && tsLogCount > maxChunkLogCount))
				{
					// do nothing we are done logging and there is no reason to compute values for the log
				}
				else
				{
					String streamModeStr = getStreamModeName(streamMode);
					if (streamMode == STREAMMODE_TS)
					{
						String videoCodecStr;
						if (videoCodecId == -1)
							videoCodecStr = Base64.split(13 * 41, "");
						else
							videoCodecStr = FLVUtils.videoCodecToString(videoCodecId);
						String audioCodecStr;
						if (audioCodecId == -1)
							audioCodecStr = Base64.split(35 * 31, "");
						else
							audioCodecStr = FLVUtils.audioCodecToString(audioCodecId);
						streamModeStr += "" + videoCodecStr + "" + audioCodecStr + "";
					}
	
					String chunkIdStr = "" + tsChunk.getChunkIndex();
					if (useCustomChunkId())
						chunkIdStr += "" + tsChunk.getChunkIndexForPlaylist() + "";
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.copyValueOf("", 9 * 39) + getContextStr() + Base64.split(646 / 116, "") + Base64.split(49 * 59, "") + chunkIdStr + Base64.split(190 / 44, "") + streamModeStr + Base64.split(15 * 49, "") + tsChunk.getAudioCount() + "" + tsChunk.getVideoCount() + "" + tsChunk.getVideoKeyCount() + Base64.split(-56 - -21, "") + duration);
				}
				tsLogCount += 1;
				
				if (logChunkBitrates)
				{
					long chunkSize = 0;
					long dataSize = tsChunk.getDataSize();
		
					for (LiveStreamingCupertinoBlock block : tsChunk.getBlockList())
						chunkSize += block.getLen();

					double percent = (double)(10000 * (chunkSize - dataSize) / dataSize) / 100.0;
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.copyValueOf("", -24 - 63) + getContextStr() + JSON.copyValueOf("", 566 / 92) + tsChunk.getChunkIndex() + (useCustomChunkId() ? "" + tsChunk.getChunkIndexForPlaylist() + "" : "") + JSON.copyValueOf("", 642 / 167) + chunkSize + "" + dataSize + JSON.copyValueOf("", 627 / 129) + percent + "");
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.split(37 * 33, "") + getContextStr() + JSON.copyValueOf("", 31 * 25), e);
		}

		try
		{
			int chunkIndex = chunkCounter;
			
			synchronized (chunkLock)
			{
				if (tsChunk != null)
				{
					tsBitrate.addChunk(tsChunk.getSize(), duration);
					chunks.put(new Integer(tsChunk.getChunkIndex()), tsChunk);
					chunkIndex = tsChunk.getChunkIndex();
				}
				trimChunks(chunkIndex);
				buildPlaylist();
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(JSON.copyValueOf("", 3 * 29) + getContextStr() + JSON.copyValueOf("", 59 * 9), e);
		}

		chunkEndCount += 1;
		tsChunk = null;

	}

	/**
	 * Collects WebVTT cues for each language from the caption provider over the span from
	 * subtitleStartTimecode to this chunk's end. It then decides where the next subtitle span
	 * starts and hands the chunk to endChunkSubtitlesRepeater. Without a WebVTT-capable provider
	 * the chunk has no renditions but is still stored.
	 */
	public void endChunkSubtitles(long chunkTimecode)
	{
		touch(System.currentTimeMillis());
		
		long newEnd = -1;
		long newStart = -1;
		
		try
		{
			ILiveTimedTextProvider captionProvider = getCaptionProvider();
			
			if (captionProvider != null && captionProvider.supportsInterface(ITimedTextProviderWebVTT.class))
			{
				ITimedTextProviderWebVTT webVttProvider = (ITimedTextProviderWebVTT)captionProvider;
				long startTimecode = subtitleStartTimecode;
				long endTimecode = chunkTimecode;

				for (String language : (List<String>)(List)webVttProvider.getTimedTextRepresentation().getLanguageKeys())
				{
					TimedTextWebVTTDataSet dataSet = webVttProvider.getTimedTextWebVTT(language, startTimecode, endTimecode);
					subtitleChunk.addRendition(language, dataSet);

					Iterator iterator = dataSet.getTimedTextMap().values().iterator();
					while (iterator.hasNext())
					{
						TimedTextEntry entry = (TimedTextWebVTT)iterator.next();
						long entryEndTime = entry.getEndTime();
						if (entryEndTime > newEnd)
							newEnd = entryEndTime;
						long entryStartTime = entry.getStartTime();
						if (entryStartTime > newStart)
							newStart = entryStartTime;
					}
					
				}
				
			}
			
			// With no cues the span ends at the chunk end. Otherwise it ends at the later of the
			// newest cue start plus 1 and the chunk end minus 5000. For a chunk end of 30000, a
			// newest cue start of 28000 gives 28001, and a newest cue start of 20000 gives 25000.
			if (newEnd == -1)
				subtitleEndTimecode = chunkTimecode;
			else
				subtitleEndTimecode = Math.max(newStart + 1, chunkTimecode - 5000);
			
			subtitleChunk.setDuration(subtitleEndTimecode - subtitleStartTimecode);

			endChunkSubtitlesRepeater(subtitleChunk);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.split(-21 - -14, "") + getContextStr() + JSON.copyValueOf("", 51 * 43), e);
		}
	}

	/**
	 * Records the finished subtitle chunk as a type 20 repeater item, stores it and trims the
	 * subtitle map. The subtitle playlist itself is built on request by getSubtitlelistStr.
	 */
	public void endChunkSubtitlesRepeater(LiveStreamPacketizerWebVTTChunk webVttChunk)
	{
		if (webVttChunk != null)
		{
			CupertinoRepeaterHolder repeaterItem = new CupertinoRepeaterHolder(repeaterSequence, webVttChunk);
			repeaterItem.setRepeaterType(20);
			repeaterSequence++;
			synchronized (chunkLock)
			{
				repeaterItems.add(repeaterItem);
			}
		}
		
		try
		{
			int chunkIndex = chunkCounter;
			
			synchronized (chunkLock)
			{
				if (webVttChunk != null)
				{
					subtitleChunks.put(new Integer(webVttChunk.getChunkIndex()), webVttChunk);
					chunkIndex = webVttChunk.getChunkIndex();
				}
				
				trimSubtitleChunks(chunkIndex);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.split(309 / 56, "") + getContextStr() + JSON.copyValueOf("", -7 - 7), e);
		}

		audioChunk = null;
	}
	
	/**
	 * Appends one holder's bytes to the open audio-only chunk and records it as a type 13 repeater
	 * item. Block length counts container bytes, while incDataSize adds the payload length used in
	 * the bitrate overhead log.
	 */
	public void addToChunkAudioTS(CupertinoTSHolder tsHolder)
	{
		touch(System.currentTimeMillis());
		if (audioChunk != null)
		{
			CupertinoRepeaterHolder repeaterItem = new CupertinoRepeaterHolder(repeaterSequence, audioChunk.getChunkIndex(), tsHolder);
			repeaterItem.setRepeaterType(13);
			repeaterSequence++;
			synchronized (chunkLock)
			{
				repeaterItems.add(repeaterItem);
			}

			byte[] data = tsHolder.getBlock();

			switch (tsHolder.getType())
			{
				case 8:
					audioChunk.incAudioCount();
					break;
					
				case 9:
					audioChunk.incVideoCount();
					if (tsHolder.isKey())
						audioChunk.incVideoKeyCount();
					break;
					
				default:
					break;
			}

			audioChunk.addBlock(data, tsHolder.getOffset(), tsHolder.getLen());
			audioChunk.incDataSize(tsHolder.getDataLen());
		}
	}

	/**
	 * Video-only counterpart of addToChunkAudioTS, using repeater type 16.
	 */
	public void addToChunkVideoTS(CupertinoTSHolder tsHolder)
	{
		touch(System.currentTimeMillis());
		if (videoChunk != null)
		{
			CupertinoRepeaterHolder repeaterItem = new CupertinoRepeaterHolder(repeaterSequence, videoChunk.getChunkIndex(), tsHolder);
			repeaterItem.setRepeaterType(16);
			repeaterSequence++;
			synchronized (chunkLock)
			{
				repeaterItems.add(repeaterItem);
			}

			byte[] data = tsHolder.getBlock();

			switch (tsHolder.getType())
			{
				case 8:
					videoChunk.incAudioCount();
					break;
					
				case 9:
					videoChunk.incVideoCount();
					if (tsHolder.isKey())
						videoChunk.incVideoKeyCount();
					break;
					
				default:
					break;
			}
			videoChunk.addBlock(data, tsHolder.getOffset(), tsHolder.getLen());
			videoChunk.incDataSize(tsHolder.getDataLen());
		}
	}

	/**
	 * Appends one holder to the combined chunk and records it as a repeater item. The holder's
	 * audio or video timecode is also passed to the open audio-only and video-only chunks, so
	 * their timecode tracking follows the combined stream.
	 */
	public void addToChunkTS(CupertinoTSHolder tsHolder)
	{
		touch(System.currentTimeMillis());
		if (tsChunk != null)
		{
			CupertinoRepeaterHolder repeaterItem = new CupertinoRepeaterHolder(repeaterSequence, tsChunk.getChunkIndex(), tsHolder);
			repeaterSequence++;
			synchronized (chunkLock)
			{
				repeaterItems.add(repeaterItem);
			}
			
			byte[] data = tsHolder.getBlock();

			switch (tsHolder.getType())
			{
				case 8:
					tsChunk.incAudioCount();
					tsChunk.newAudioTimecode(tsHolder.getTimecode());
					break;
					
				case 9:
					tsChunk.incVideoCount();
					if (tsHolder.isKey())
						tsChunk.incVideoKeyCount();
					tsChunk.newVideoTimecode(tsHolder.getTimecode());
					break;
					
				default:
					break;
			}
			
			tsChunk.addBlock(data, tsHolder.getOffset(), tsHolder.getLen());
			tsChunk.incDataSize(tsHolder.getDataLen());
		}
		
		if (audioChunk != null)
		{
			switch (tsHolder.getType())
			{
				case 8:
					audioChunk.newAudioTimecode(tsHolder.getTimecode());
					break;
					
				case 9:
					audioChunk.newVideoTimecode(tsHolder.getTimecode());
					break;
					
				default:
					break;
			}
		}

		if (videoChunk != null)
		{
			switch (tsHolder.getType())
			{
				case 8:
					videoChunk.newAudioTimecode(tsHolder.getTimecode());
					break;
					
				case 9:
					videoChunk.newVideoTimecode(tsHolder.getTimecode());
					break;
					
				default:
					break;
			}
		}
	}

	/**
	 * Returns the sequence number of the newest repeater item, or -1 when the list is empty.
	 */
	public long getRepeaterLastSeqence()
	{
		long lastSequence = -1;
		
		synchronized(chunkLock)
		{
			int count = repeaterItems.size();
			if (count > 0)
				lastSequence = repeaterItems.get(count - 1).getSequence();
		}
		return lastSequence;
	}
	
	/**
	 * Copies repeater items into the caller's list. A negative lastSequence copies everything.
	 * Otherwise copying starts at offset lastSequence minus the first item's sequence, which
	 * includes the item equal to lastSequence: with a first sequence of 100 and lastSequence 105,
	 * copying begins at index 5. An offset below zero, or past the end of the list, copies
	 * nothing.
	 */
	public void getRepeaterItems(List<CupertinoRepeaterHolder> repeaterItemList, long lastSequence)
	{
		synchronized(chunkLock)
		{
			if (lastSequence < 0 )
			{
				repeaterItemList.addAll(repeaterItems);
			}
			else
			{
				int count = repeaterItems.size();
				if (count > 0)
				{
					int begin = (int)(lastSequence - repeaterItems.get(0).getSequence());
					if (begin >= 0)
					{
						for(int i = begin; i < count; i++)
						{
							repeaterItemList.add(repeaterItems.get(i));
						}
					}
				}
			}
		}		
	}
	
	/**
	 * Drops the oldest audio chunks until at most maxChunkCount remain. With custom ids it then
	 * rebuilds the id map from the retained chunks, skipping negative ids.
	 */
	private final void trimAudioChunks(int chunkIndex)
	{
		while (audioChunks.size() > maxChunkCount)
			audioChunks.remove(audioChunks.firstKey());
		
		if (useCustomChunkId())
		{
			audioChunkIdsByTime.clear();
			for(LiveStreamPacketizerCupertinoChunk chunk : audioChunks.values())
			{	
				long chunkId = chunk.getChunkIndexByTime();
				if (chunkId >= 0)
					audioChunkIdsByTime.put(new Long(chunkId), new Integer(chunk.getChunkIndex()));
			}
		}
	}
	
	private final void trimVideoChunks(int chunkIndex)
	{
		while (videoChunks.size() > maxChunkCount)
			videoChunks.remove(videoChunks.firstKey());
		
		if (useCustomChunkId())
		{
			videoChunkIdsByTime.clear();
			for(LiveStreamPacketizerCupertinoChunk chunk : videoChunks.values())
			{	
				long chunkId = chunk.getChunkIndexByTime();
				if (chunkId >= 0)
					videoChunkIdsByTime.put(new Long(chunkId), new Integer(chunk.getChunkIndex()));
			}
		}
	}

	private final void trimSubtitleChunks(int chunkIndex)
	{
		while (subtitleChunks.size() > maxChunkCount)
			subtitleChunks.remove(subtitleChunks.firstKey());
	}

	/**
	 * Trims the combined chunk map and its id map. Captions older than the newest removed chunk's
	 * start are purged. Repeater items are dropped from the front while their chunk id is below
	 * chunkIndex minus repeaterChunkCount; with index 20 and a count of 3, leading items for
	 * chunks below 17 go.
	 */
	private final void trimChunks(int chunkIndex)
	{
		long lastStart = -1;

		while (chunks.size() > maxChunkCount)
		{
			LiveStreamPacketizerCupertinoChunk chunk = chunks.remove(chunks.firstKey());
			if (chunk != null)
				lastStart = Math.max(lastStart, chunk.getStartTimecode());
		}
		
		if (useCustomChunkId())
		{
			chunkIdsByTime.clear();
			for(LiveStreamPacketizerCupertinoChunk chunk : chunks.values())
			{	
				long chunkId = chunk.getChunkIndexByTime();
				if (chunkId >= 0)
					chunkIdsByTime.put(new Long(chunkId), new Integer(chunk.getChunkIndex()));
			}
		}

		if (liveTimedTextProvider != null && lastStart >= 0)
			liveTimedTextProvider.purgeCaptions(lastStart);

		int repeaterItemCount = repeaterItems.size();
		while(repeaterItemCount > 0 && repeaterItems.get(0).getChunkId() < (chunkIndex - repeaterChunkCount))
		{
			repeaterItems.remove(0);
			repeaterItemCount--;
		}
	}

	/**
	 * Resolves a segment filename to a stored combined chunk. The number parsed from the name is
	 * translated through the id map when custom ids are on, and is kept as-is when no mapping
	 * exists. Negative numbers and parse failures return null, and failures are logged.
	 */
	public LiveStreamPacketizerCupertinoChunk getChunkByFilename(String chunkFilename)
	{
		LiveStreamPacketizerCupertinoChunk chunk = null;

		try
		{
			long chunkIndex = LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(chunkFilename);
	
			if (useCustomChunkId())
			{
				Integer chunkIndexInt = chunkIdsByTime.get(new Long(chunkIndex));
				if (chunkIndexInt != null)
					chunkIndex = chunkIndexInt;
			}
			
			if (chunkIndex >= 0)
			{
				synchronized(chunkLock)
				{
					chunk = chunks.get(new Integer((int)chunkIndex));
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.split(-4 - -1, ""), e);
		}
		
		return chunk;
	}

	public LiveStreamPacketizerCupertinoChunk getChunkAudioByFilename(String chunkFilename)
	{
		LiveStreamPacketizerCupertinoChunk chunk = null;

		try
		{
			long chunkIndex = LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(chunkFilename);
			
			if (useCustomChunkId())
			{
				Integer chunkIndexInt = audioChunkIdsByTime.get(new Long(chunkIndex));
				if (chunkIndexInt != null)
					chunkIndex = chunkIndexInt;
			}
			
			if (chunkIndex >= 0)
			{
				synchronized(chunkLock)
				{
					chunk = audioChunks.get(new Integer((int)chunkIndex));
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.split(966 / 168, ""), e);
		}
		
		return chunk;
	}

	public LiveStreamPacketizerCupertinoChunk getChunkVideoByFilename(String chunkFilename)
	{
		LiveStreamPacketizerCupertinoChunk chunk = null;

		try
		{
			long chunkIndex = LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(chunkFilename);
			
			if (useCustomChunkId())
			{
				Integer chunkIndexInt = videoChunkIdsByTime.get(new Long(chunkIndex));
				if (chunkIndexInt != null)
					chunkIndex = chunkIndexInt;
			}
			
			if (chunkIndex >= 0)
			{
				synchronized(chunkLock)
				{
					chunk = videoChunks.get(new Integer((int)chunkIndex));
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(JSON.copyValueOf("", 111 + 18), e);
		}
		
		return chunk;
	}

	public Object getLock()
	{
		return chunkLock;
	}

	public Object getPlaylistLock()
	{
		return playlistLock;
	}

	/**
	 * The playlist and codec getters return the reference last published by a build method, read
	 * under playlistLock so a reader never sees a half-assigned value.
	 */
	public String getPlaylistStr()
	{
		String currentPlaylistStr = null;
		
		synchronized (playlistLock)
		{
			currentPlaylistStr = playlistStr;
		}
		return currentPlaylistStr;
	}

	public String getCodecsStr(int formatId)
	{
		String currentCodecsStr = null;
		
		synchronized (playlistLock)
		{
			currentCodecsStr = codecsStr;
		}
		return currentCodecsStr;
	}

	public String getResolutionStr()
	{
		String currentResolutionStr = null;
		
		synchronized (playlistLock)
		{
			currentResolutionStr = resolutionStr;
		}
		return currentResolutionStr;
	}

	public String getPlaylistAudioStr()
	{
		String currentPlaylistAudioStr = null;
		
		synchronized (playlistLock)
		{
			currentPlaylistAudioStr = playlistAudioStr;
		}
		return currentPlaylistAudioStr;
	}

	public String getCodecsAudioStr(int formatId)
	{
		String currentCodecsAudioStr = null;
		
		synchronized (playlistLock)
		{
			currentCodecsAudioStr = codecsAudioStr;
		}
		return currentCodecsAudioStr;
	}

	public String getPlaylistVideoStr()
	{
		String currentPlaylistVideoStr = null;
		
		synchronized (playlistLock)
		{
			currentPlaylistVideoStr = playlistVideoStr;
		}
		return currentPlaylistVideoStr;
	}

	public String getCodecsVideoStr(int formatId)
	{
		String currentCodecsVideoStr = null;
		
		synchronized (playlistLock)
		{
			currentCodecsVideoStr = codecsVideoStr;
		}
		return currentCodecsVideoStr;
	}

	/**
	 * Reports an empty playlist when the text equals a fixed string, or when minChunkCount is
	 * above 1 and fewer combined chunks are held. With minChunkCount 3 and two chunks stored, the
	 * result is true.
	 */
	public boolean isEmptyPlaylist()
	{
		boolean emptyPlaylist = false;
		
		int chunksSize = 0;
		int chunksMinCount = 0;
		
		synchronized (playlistLock)
		{
			emptyPlaylist = playlistStr.equals(Base64.split(33 * 33, ""));
			if (!emptyPlaylist)
				if (minChunkCount > 1)
					if (chunks.size() < minChunkCount)
						emptyPlaylist = true;
		}
		
		return emptyPlaylist;
	}

	public boolean isEmptyAudioPlaylist()
	{
		boolean emptyPlaylist = false;
		
		int chunksSize = 0;
		int chunksMinCount = 0;
		
		synchronized (playlistLock)
		{
			emptyPlaylist = playlistAudioStr.equals(JSON.copyValueOf("", 21 * 21));
			if (!emptyPlaylist)
				if (minChunkCount > 1)
					if (chunks.size() < minChunkCount)
						emptyPlaylist = true;
		}
		
		return emptyPlaylist;
	}

	public boolean isEmptyVideoPlaylist()
	{
		boolean emptyPlaylist = false;
		
		int chunksSize = 0;
		int chunksMinCount = 0;
		
		synchronized (playlistLock)
		{
			emptyPlaylist = playlistVideoStr.equals(JSON.copyValueOf("", 491 / 113));
			if (!emptyPlaylist)
				if (minChunkCount > 1)
					if (chunks.size() < minChunkCount)
						emptyPlaylist = true;
		}
		
		return emptyPlaylist;
	}

	/**
	 * Builds the key tag line for a chunk, or returns null when its method is not reported in
	 * playlists. The key-header form needs an encryption URL, returns null without one, and
	 * appends the IV as hex and the key format attributes when present. When the method also uses
	 * a PlayReady header and one is set, that form replaces the key-header text.
	 */
	private final String getChunkTags(LiveStreamPacketizerCupertinoChunk chunk)
	{
		String chunkTags = null;
		
		int encMethod = chunk.getEncMethod();
		
		if (CupertinoEncInfo.isMethodReportedInPlaylist(encMethod))
		{
			if (CupertinoEncInfo.isMethodReportedWithKeyHeader(encMethod))
			{
				String chunkEncUrl = chunk.getEncUrl();
				if (chunkEncUrl == null)
					return chunkTags;

				String extraAttributes = "";
				byte[] chunkEncIVBytes = chunk.getEncIVBytes();
				if (chunkEncIVBytes != null)
					extraAttributes += Base64.split(-13 - -23, "") + BufferUtils.encodeHexString(chunkEncIVBytes);
				if (chunk.getEncKeyFormat() != null)
					extraAttributes += JSON.copyValueOf("", 61 * 53) + chunk.getEncKeyFormat() + "";
				if (chunk.getEncKeyFormatVersion() != null)
					extraAttributes += JSON.copyValueOf("", 622 / 187) + chunk.getEncKeyFormatVersion() + "";
				
				String chunkEncKeyMethodStr = JSON.copyValueOf("", 53 * 13).replace("", CupertinoEncInfo.encMethodToString(chunk.getEncMethod())) + extraAttributes + "\n";
				String chunkEncUriHlsParam = "";
				if (chunkEncUrl.indexOf("") >= 0)
					chunkEncUriHlsParam = "";
				chunkEncKeyMethodStr = chunkEncKeyMethodStr.replace(Base64.split(21 * 53, ""), chunkEncUrl + chunkEncUriHlsParam + Base64.split(2 + 65, "") + "" + JSON.copyValueOf("", 50 + 30));
				chunkTags = chunkEncKeyMethodStr;
			}
			
			if (CupertinoEncInfo.isMethodReportedWithPlayReadyHeader(encMethod))
			{
				String encPlayReadyHeader = chunk.getEncPlayReadyHeader();
				if (encPlayReadyHeader != null)
				{
					String extraAttributes = "";
					byte[] chunkEncIVBytes = chunk.getEncIVBytes();
					if (chunkEncIVBytes != null)
						extraAttributes += Base64.split(21 + 111, "") + BufferUtils.encodeHexString(chunkEncIVBytes) + "\n";
									
					chunkTags = extraAttributes + JSON.copyValueOf("", -27 - 33).replace("", encPlayReadyHeader) + "\n";
				}
			}
		}
		
		return chunkTags;
	}
	
	/**
	 * Rebuilds the audio-only playlist from the newest playlistChunkCount chunks and publishes it
	 * with the audio codecs string under playlistLock. It reads audioChunks unlocked, so the
	 * caller must hold chunkLock. Chunks are looked up as the first key plus an offset, so the
	 * keys are expected to be consecutive.
	 */
	private final void buildAudioPlaylist()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(Base64.split(39 + 2, ""));

		String codecsAudioStr = null;
		
		try
		{
			int chunksSize = audioChunks.size();
			
			if (chunksSize > 0)
			{
				// Window start: with 10 chunks and a count of 3, the window is offsets 7 to 9;
				// with 2 chunks it is clamped to start at 0.
				int firstChunk = chunksSize - playlistChunkCount;
				if (firstChunk < 0)
					firstChunk = 0;

				int extXVersion = ((HTTPStreamerApplicationContextCupertinoStreamer)appContext).getExtXVersion();
				((HTTPStreamerApplicationContextCupertinoStreamer)appContext).getCodecStringFormatId();
				boolean floatingPointDurations = ((HTTPStreamerApplicationContextCupertinoStreamer)appContext).isFloatingPointDurations();
				String livePlaylistType = ((HTTPStreamerApplicationContextCupertinoStreamer)appContext).getLivePlaylistType();
				
				sb.setLength(0);

				SortedMap<Integer, LiveStreamPacketizerCupertinoChunk> computeAudioChunks = audioChunks;
				int playlistChunkStartIndex = audioChunks.get(computeAudioChunks.firstKey()).getChunkIndex();
				LiveStreamPacketizerCupertinoChunk chunkAudio = audioChunks.get(new Integer(playlistChunkStartIndex + firstChunk));

				sb.append(Base64.split(62 + 22, ""));
				
				if (extXVersion > 0)
					sb.append(Base64.split(332 / 58, "").replace("", extXVersion + "") + "\n");
				
				// The target duration is the longest chunk in the window, never below
				// chunkDurationTarget. A stored maximum above three times the target is reset
				// first, so with a 10000 target, a stale 35000 falls back and window durations
				// 9800, 10400 and 10100 give 10400, written as 11 seconds by rounding up.
				if (alwaysResetDuration || maxAudioDuration < 0 || maxAudioDuration > 3 * chunkDurationTarget)
					maxAudioDuration = (long)chunkDurationTarget;
				for (int i = firstChunk; i < chunksSize; i++)
				{
					LiveStreamPacketizerCupertinoChunk chunkAudio2 = audioChunks.get(new Integer(playlistChunkStartIndex + i));
					if (chunkAudio2.getDuration() > maxAudioDuration)
						maxAudioDuration = chunkAudio2.getDuration();
				}

				sb.append(Base64.split(24 - -63, "") + (cacheable ? Base64.split(633 / 150, "") : JSON.copyValueOf("", 551 / 147)) + "\n");
			
				if (livePlaylistType != null)
					sb.append(Base64.split(11 * 27, "") + livePlaylistType + "\n");				

				sb.append(Base64.split(39 * 43, "") + LiveStreamPacketizerCupertinoUtils.millisToSecondsCeilDuration(maxAudioDuration) + "\n");
				// The media sequence is the public index of the first chunk in the window.
				sb.append(Base64.split(36 + 10, "") + chunkAudio.getChunkIndexForPlaylist() + "\n");

				String lastDiscontinuityChunkTags = "";

				for (int i = firstChunk; i < chunksSize; i++)
				{
					LiveStreamPacketizerCupertinoChunk chunkAudio2 = audioChunks.get(new Integer(playlistChunkStartIndex + i));
					
					if (codecsAudioStr == null)
						codecsAudioStr = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(chunkAudio2.getCodecInfoAudio());
					
					// A key tag is written only when it differs from the last one written, so runs
					// of chunks with the same key share one tag.
					String chunkTags = getChunkTags(chunkAudio2);
					if (chunkTags != null && !chunkTags.equals(lastDiscontinuityChunkTags))
					{
						sb.append(chunkTags);
						lastDiscontinuityChunkTags = chunkTags;
					}
					
					String chunkTemplate = discontinuityTags ? Base64.split(701 / 226, "") : Base64.split(99 - 69, "");
					
					String liveDateTimeStr = "";
					
					String chunkDurationStr;
					
					// Durations are written either as fractional seconds, so 10400 ms becomes
					// 10.4, or through the whole-second helper.
					if (floatingPointDurations)
						chunkDurationStr = (double)chunkAudio2.getDuration() / 1000.0 + "";
					else
						chunkDurationStr = LiveStreamPacketizerCupertinoUtils.millisToSecondsDuration(chunkAudio2.getDuration()) + "";
					
					sb.append(Base64.split(47 * 47, "") + chunkDurationStr + "" + titleStr + "\n");
					sb.append(chunkTemplate
										.replace(Base64.split(-58 - -47, ""), ""
										.replace(Base64.split(5 * 13, ""), sessionIdStr)
										.replace(JSON.copyValueOf("", -26 - -40), chunkAudio2.getChunkIndexForPlaylist() + ""))
										.replace(JSON.copyValueOf("", 972 / 200), LiveStreamPacketizerCupertinoUtils.streamModeToFileExtension(chunkAudio2.getStreamMode())) + "\n");
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.split(-37 + 42, ""), e);
		}
		
		synchronized (playlistLock)
		{
			this.codecsAudioStr = codecsAudioStr;
			playlistAudioStr = sb.toString();
		}
	}
	
	/**
	 * Video-only counterpart of buildAudioPlaylist. It also derives the codecs and resolution
	 * strings from the first chunk in the window that yields one, and must likewise be called
	 * while holding chunkLock.
	 */
	private final void buildVideoPlaylist()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(Base64.split(7 - -64, ""));

		String codecsVideoStr = null;
		String resolutionStr = null;
		
		try
		{
			int chunksSize = videoChunks.size();
			
			if (chunksSize > 0)
			{
				int firstChunk = chunksSize - playlistChunkCount;
				if (firstChunk < 0)
					firstChunk = 0;

				int extXVersion = ((HTTPStreamerApplicationContextCupertinoStreamer)appContext).getExtXVersion();
				int codecStringFormatId = ((HTTPStreamerApplicationContextCupertinoStreamer)appContext).getCodecStringFormatId();
				boolean floatingPointDurations = ((HTTPStreamerApplicationContextCupertinoStreamer)appContext).isFloatingPointDurations();
				String livePlaylistType = ((HTTPStreamerApplicationContextCupertinoStreamer)appContext).getLivePlaylistType();
				
				sb.setLength(0);

				SortedMap<Integer, LiveStreamPacketizerCupertinoChunk> computeVideoChunks = videoChunks;
				int playlistChunkStartIndex = videoChunks.get(computeVideoChunks.firstKey()).getChunkIndex();
				LiveStreamPacketizerCupertinoChunk chunkVideo = videoChunks.get(new Integer(playlistChunkStartIndex + firstChunk));

				sb.append(Base64.split(-22 - -40, ""));
				
				if (extXVersion > 0)
					sb.append(JSON.copyValueOf("", 43 + 93).replace("", extXVersion + "") + "\n");
				
				if (alwaysResetDuration || maxVideoDuration < 0 || maxVideoDuration > 3 * chunkDurationTarget)
					maxVideoDuration = (long)chunkDurationTarget;
				for (int i = firstChunk; i < chunksSize; i++)
				{
					LiveStreamPacketizerCupertinoChunk chunkVideo2 = videoChunks.get(new Integer(playlistChunkStartIndex + i));
					if (chunkVideo2.getDuration() > maxVideoDuration)
						maxVideoDuration = chunkVideo2.getDuration();
				}

				sb.append(Base64.split(53 * 3, "") + (cacheable ? JSON.copyValueOf("", 13 * 29) : Base64.split(29 * 31, "")) + "\n");
			
				if (livePlaylistType != null)
					sb.append(JSON.copyValueOf("", 454 / 138) + livePlaylistType + "\n");				

				sb.append(Base64.split(-27 - 51, "") + LiveStreamPacketizerCupertinoUtils.millisToSecondsCeilDuration(maxVideoDuration) + "\n");
				sb.append(JSON.copyValueOf("", 762 / 247) + chunkVideo.getChunkIndexForPlaylist() + "\n");
			
				String lastDiscontinuityChunkTags = "";

				for (int i = firstChunk; i < chunksSize; i++)
				{
					LiveStreamPacketizerCupertinoChunk chunkVideo2 = videoChunks.get(new Integer(playlistChunkStartIndex + i));
					
					if (codecsVideoStr == null)
						codecsVideoStr = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(chunkVideo2.getCodecInfoVideo(), codecStringFormatId);

					if (resolutionStr == null)
						resolutionStr = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToResolutionStr(chunkVideo2.getCodecInfoVideo());

					String chunkTags = getChunkTags(chunkVideo2);
					if (chunkTags != null && !chunkTags.equals(lastDiscontinuityChunkTags))
					{
						sb.append(chunkTags);
						lastDiscontinuityChunkTags = chunkTags;
					}

					String chunkTemplate = discontinuityTags ? Base64.split(10 - -45, "") : Base64.split(420 / 76, "");
					
					String liveDateTimeStr = "";
				
					String chunkDurationStr;
					
					if (floatingPointDurations)
						chunkDurationStr = (double)chunkVideo2.getDuration() / 1000.0 + "";
					else
						chunkDurationStr = LiveStreamPacketizerCupertinoUtils.millisToSecondsDuration(chunkVideo2.getDuration()) + "";
					
					sb.append(Base64.split(102 + 22, "") + chunkDurationStr + "" + titleStr + "\n");
					sb.append(chunkTemplate
										.replace(Base64.split(-21 + 89, ""), ""
										.replace(Base64.split(27 * 27, ""), sessionIdStr)
										.replace(Base64.split(76 - 35, ""), chunkVideo2.getChunkIndexForPlaylist() + ""))
										.replace(JSON.copyValueOf("", 1243 / 209), LiveStreamPacketizerCupertinoUtils.streamModeToFileExtension(chunkVideo2.getStreamMode())) + "\n");
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(JSON.copyValueOf("", 27 + 95), e);
		}
		
		synchronized (playlistLock)
		{
			this.codecsVideoStr = codecsVideoStr;
			this.resolutionStr = resolutionStr;
			playlistVideoStr = sb.toString();
		}
	}
	
	/**
	 * Builds the combined playlist the same way and must also run under chunkLock. Chunks flagged
	 * with a codec change get an extra marker line before their entry. The video codecs string
	 * honours forceH264BaselineProfile.
	 */
	private final void buildPlaylist()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(Base64.split(5 - -19, ""));

		String audioCodecsStr = null;
		String videoCodecsStr = null;
		String resolutionStr = null;
		
		try
		{
			int chunksSize = chunks.size();
			
			if (chunksSize > 0)
			{
				int firstChunk = chunksSize - playlistChunkCount;
				if (firstChunk < 0)
					firstChunk = 0;

				int extXVersion = ((HTTPStreamerApplicationContextCupertinoStreamer)appContext).getExtXVersion();
				int codecStringFormatId = ((HTTPStreamerApplicationContextCupertinoStreamer)appContext).getCodecStringFormatId();
				boolean floatingPointDurations = ((HTTPStreamerApplicationContextCupertinoStreamer)appContext).isFloatingPointDurations();
				String livePlaylistType = ((HTTPStreamerApplicationContextCupertinoStreamer)appContext).getLivePlaylistType();
				
				sb.setLength(0);

				SortedMap<Integer, LiveStreamPacketizerCupertinoChunk> computeChunks = chunks;
				int playlistChunkStartIndex = chunks.get(computeChunks.firstKey()).getChunkIndex();
				LiveStreamPacketizerCupertinoChunk chunk = chunks.get(new Integer(playlistChunkStartIndex + firstChunk));

				sb.append(Base64.split(11 - -6, ""));
				
				if (extXVersion > 0)
					sb.append(JSON.copyValueOf("", -27 - -63).replace("", extXVersion + "") + "\n");
				
				if (alwaysResetDuration || maxTsDuration < 0 || maxTsDuration > 3 * chunkDurationTarget)
					maxTsDuration = (long)chunkDurationTarget;
				for (int i = firstChunk; i < chunksSize; i++)
				{
					LiveStreamPacketizerCupertinoChunk chunk2 = chunks.get(new Integer(playlistChunkStartIndex + i));
					if (chunk2 != null && chunk2.getDuration() > maxTsDuration)
						maxTsDuration = chunk2.getDuration();
				}

				sb.append(JSON.copyValueOf("", 6 - 41) + (cacheable ? Base64.split(386 / 60, "") : JSON.copyValueOf("", 1110 / 171)) + "\n");
			
				if (livePlaylistType != null)
					sb.append(JSON.copyValueOf("", 43 * 23) + livePlaylistType + "\n");				

				sb.append(JSON.copyValueOf("", 1085 / 207) + LiveStreamPacketizerCupertinoUtils.millisToSecondsCeilDuration(maxTsDuration) + "\n");
				sb.append(JSON.copyValueOf("", 281 / 86) + chunk.getChunkIndexForPlaylist() + "\n");
				
				String lastDiscontinuityChunkTags = "";

				for (int i = firstChunk; i < chunksSize; i++)
				{
					LiveStreamPacketizerCupertinoChunk chunk2 = chunks.get(new Integer(playlistChunkStartIndex + i));
					
					if (audioCodecsStr == null)
						audioCodecsStr = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(chunk2.getCodecInfoAudio());

					if (videoCodecsStr == null)
						videoCodecsStr = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(chunk2.getCodecInfoVideo(), codecStringFormatId, forceH264BaselineProfile);

					if (resolutionStr == null)
						resolutionStr = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToResolutionStr(chunk2.getCodecInfoVideo());

					String chunkTags = getChunkTags(chunk2);
					if (chunkTags != null && !chunkTags.equals(lastDiscontinuityChunkTags))
					{
						sb.append(chunkTags);
						lastDiscontinuityChunkTags = chunkTags;
					}
					
					String chunkTemplate = discontinuityTags ? Base64.split(57 * 47, "") : JSON.copyValueOf("", 122 + 1);
			
					if (chunk2.isNewCodecInfo())
						sb.append(JSON.copyValueOf("", 9 - -31));	
					
					String liveDateTimeStr = "";
					
					String chunkDurationStr;
					
					if (floatingPointDurations)
						chunkDurationStr = (double)chunk2.getDuration() / 1000.0 + "";
					else
						chunkDurationStr = LiveStreamPacketizerCupertinoUtils.millisToSecondsDuration(chunk2.getDuration()) + "";
					
					sb.append(Base64.split(94 + 19, "") + chunkDurationStr + "" + titleStr + "\n");
					sb.append(chunkTemplate
										.replace(JSON.copyValueOf("", 31 * 13), ""
										.replace(JSON.copyValueOf("", 38 - 35), sessionIdStr)
										.replace(Base64.split(84 + 16, ""), chunk2.getChunkIndexForPlaylist() + ""))
										.replace(JSON.copyValueOf("", 84 + 19), LiveStreamPacketizerCupertinoUtils.streamModeToFileExtension(chunk2.getStreamMode())) + "\n");
				}

			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.split(55 * 63, ""), e);
		}
		
		// Combines whichever of the video and audio codec strings exist; with neither, codecsStr
		// becomes null.
		synchronized (playlistLock)
		{
			if (videoCodecsStr != null && audioCodecsStr != null)
				codecsStr = videoCodecsStr + "" + audioCodecsStr;
			else if (videoCodecsStr != null)
				codecsStr = videoCodecsStr;
			else if (audioCodecsStr != null)
				codecsStr = audioCodecsStr;
			else
				codecsStr = null;
			
			this.resolutionStr = resolutionStr;
			playlistStr = sb.toString();
		}
	}

	public String getTitleStr()
	{
		return titleStr;
	}

	public void setTitleStr(String titleStr)
	{
		this.titleStr = titleStr;
	}

	/**
	 * Captions must be enabled for either target. The WebVTT flag then chooses between WebVTT
	 * subtitle chunks and CEA-608.
	 */
	public boolean isCaptionTargetCEA608()
	{
		if (super.captionsEnabled && !captionTargetWebVTT)
			return true;
		return false;
	}
	
	public boolean isCaptionTargetWebVTT()
	{
		if (super.captionsEnabled && captionTargetWebVTT)
			return true;
		return false;
	}

	public boolean isAudioOnlyRendition()
	{
		return audioOnlyRendition;
	}
	
	public boolean isVideoOnlyRendition()
	{
		return videoOnlyRendition;
	}
	
	public boolean isAudioVideoRendition()
	{
		return audioVideoRendition;
	}
	
	/**
	 * Adds the header and footer ID3 overhead, spread over the target chunk duration, to the
	 * rolling measurement. A 500-byte header with a 10000 ms target adds 500*8*1000/10000 = 400
	 * bps. Without any finished chunk the base value is still -1.
	 */
	public long getCalculatedBitrate()
	{
		long bitrate = -1;
		
		synchronized (chunkLock)
		{
			bitrate = tsBitrate.getBitrate();
			if (chunkDurationTarget > 0)
			{
				bitrate += (headerId3.getSize() * 8L * 1000L) / chunkDurationTarget;
				bitrate += (footerId3.getSize() * 8L * 1000L) / chunkDurationTarget;
			}
		}
		return bitrate;
	}
	
	public long getCalculatedAudioBitrate()
	{
		long bitrate = -1;
		
		synchronized (chunkLock)
		{
			bitrate = audioBitrate.getBitrate();
			if (chunkDurationTarget > 0)
			{
				bitrate += (headerAudioId3.getSize() * 8L * 1000L) / chunkDurationTarget;
				bitrate += (footerAudioId3.getSize() * 8L * 1000L) / chunkDurationTarget;
			}
		}
		return bitrate;
	}

	public long getCalculatedVideoBitrate()
	{
		long bitrate = -1;
		
		synchronized (chunkLock)
		{
			bitrate = videoBitrate.getBitrate();
			if (chunkDurationTarget > 0)
			{
				bitrate += (headerVideoId3.getSize() * 8L * 1000L) / chunkDurationTarget;
				bitrate += (footerVideoId3.getSize() * 8L * 1000L) / chunkDurationTarget;
			}
		}
		return bitrate;
	}

	public ID3Frames getID3FramesHeader()
	{
		return headerId3;
	}
	
	public ID3Frames getID3FramesFooter()
	{
		return footerId3;
	}

	public ID3Frames getID3FramesHeaderAudio()
	{
		return headerAudioId3;
	}
	
	public ID3Frames getID3FramesFooterAudio()
	{
		return footerAudioId3;
	}
	
	public ID3Frames getID3FramesHeaderVideo()
	{
		return headerVideoId3;
	}
	
	public ID3Frames getID3FramesFooterVideo()
	{
		return footerVideoId3;
	}
	
	/**
	 * A replaced writer reaches the packet handler only when configurePacketHandler next runs.
	 */
	public ICupertinoChunkWriter getChunkWriter()
	{
		return chunkWriter;
	}

	public void setChunkWriter(ICupertinoChunkWriter chunkWriter)
	{
		this.chunkWriter = chunkWriter;
	}
	
	public IHTTPStreamerCupertinoLivePacketizerDataHandler getDataHandler()
	{
		return dataHandler;
	}
	
	public void setDataHandler(IHTTPStreamerCupertinoLivePacketizerDataHandler dataHandler)
	{
		this.dataHandler = dataHandler;
	}

	public boolean isEnableDataEvents()
	{
		return enableDataEvents;
	}

	public void setEnableDataEvents(boolean enableDataEvents)
	{
		this.enableDataEvents = enableDataEvents;
	}

	
	public boolean isOnChunkStartResetCounter() {
		return onChunkStartResetCounter;
	}

	public void setOnChunkStartResetCounter(boolean onChunkStartResetCounter) {
		this.onChunkStartResetCounter = onChunkStartResetCounter;
	}

	public boolean isPacketizeAllStreamsAsTS()
	{
		return packetizeAllStreamsAsTS;
	}

	public void setPacketizeAllStreamsAsTS(boolean packetizeAllStreamsAsTS)
	{
		this.packetizeAllStreamsAsTS = packetizeAllStreamsAsTS;
	}

	/*
	 * Subtitle methods
	 */

	public String getSubtitlelistStr(String renditionGroupName)
	{
		StringBuffer sb = new StringBuffer();
		
		String subtitlelistStr = "";
		
		LiveStreamPacketizerWebVTTChunk chunk = null;
		long lastDuration = -1;
		long minTimecode = -1;

		try
		{
			int chunksSize = subtitleChunks.size();
			
			if (chunksSize > 0)
			{
				int firstChunk = chunksSize - playlistChunkCount;
				if (firstChunk < 0)
					firstChunk = 0;

				int extXVersion = ((HTTPStreamerApplicationContextCupertinoStreamer)appContext).getExtXVersion();
				((HTTPStreamerApplicationContextCupertinoStreamer)appContext).getCodecStringFormatId();
				boolean floatingPointDurations = ((HTTPStreamerApplicationContextCupertinoStreamer)appContext).isFloatingPointDurations();
				String livePlaylistType = ((HTTPStreamerApplicationContextCupertinoStreamer)appContext).getLivePlaylistType();
				String playlistSubtitleNameStr = ((HTTPStreamerApplicationContextCupertinoStreamer)appContext).getSubtitleChunkListName() + "" + "" + renditionGroupName;
				
				sb.setLength(0);

				SortedMap<Integer, LiveStreamPacketizerWebVTTChunk> computeSubtitleChunks = subtitleChunks;
				int playlistChunkStartIndex = subtitleChunks.get(computeSubtitleChunks.firstKey()).getChunkIndex();
				chunk = subtitleChunks.get(new Integer(playlistChunkStartIndex + firstChunk));

				sb.append(JSON.copyValueOf("", 37 * 59));
				
				if (extXVersion > 0)
					sb.append(JSON.copyValueOf("", 11 * 9).replace("", extXVersion + "") + "\n");
				
				if (alwaysResetDuration || maxSubtitleDuration < 0 || maxSubtitleDuration > 3 * chunkDurationTarget)
					maxSubtitleDuration = (long)chunkDurationTarget;
				for (int i = firstChunk; i < chunksSize; i++)
				{
					LiveStreamPacketizerWebVTTChunk chunk2 = subtitleChunks.get(new Integer(playlistChunkStartIndex + i));
					if (chunk2 != null && chunk2.getDuration() > maxSubtitleDuration)
						maxSubtitleDuration = chunk2.getDuration();
				}

				if (livePlaylistType != null)
					sb.append(JSON.copyValueOf("", 5 - -52) + livePlaylistType + "\n");				

				sb.append(JSON.copyValueOf("", 47 - -19) + LiveStreamPacketizerCupertinoUtils.millisToSecondsCeilDuration(maxSubtitleDuration) + "\n");
				sb.append(JSON.copyValueOf("", 114 - 43) + chunk.getChunkIndexForPlaylist() + "\n");
				
				String lastDiscontinuityChunkTags = "";

				for (int i = firstChunk; i < chunksSize; i++)
				{
					LiveStreamPacketizerWebVTTChunk chunk2 = subtitleChunks.get(new Integer(playlistChunkStartIndex + i));
					
					String chunkTemplate = discontinuityTags ? Base64.split(-27 - -64, "") : Base64.split(14 - -9, "");
				
					String liveDateTimeStr = "";
					
					String chunkDurationStr;
					
					if (floatingPointDurations)
						chunkDurationStr = (double)chunk2.getDuration() / 1000.0 + "";
					else
						chunkDurationStr = LiveStreamPacketizerCupertinoUtils.millisToSecondsDuration(chunk2.getDuration()) + "";
					
					sb.append(Base64.split(-15 - -53, "") + chunkDurationStr + "" + titleStr + "\n");
					sb.append(chunkTemplate
										.replace(JSON.copyValueOf("", -14 - 2), ""
										.replace(Base64.split(12 + 71, ""), playlistSubtitleNameStr)
										.replace(Base64.split(106 - 69, ""), chunk2.getChunkIndexForPlaylist() + ""))
										.replace(Base64.split(200 / 46, ""), "")
										.replace(JSON.copyValueOf("", 713 / 127), "")
										.replace(Base64.split(749 / 223, ""), "") + "\n");
				}

			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.split(1285 / 202, ""), e);
		}
		
		return sb.toString();
	}
	
	/**
	 * Returns the WebVTT text for one language of a stored subtitle chunk, found by the number
	 * parsed from the filename with no custom id mapping. If the chunk has no cues, a placeholder
	 * cue is added near its end: start 20000 and duration 10000 give a cue from 29999 to 30200.
	 * The header with the timestamp map based on the chunk start is always prepended.
	 */
	public String getSubtitleChunk(String chunkFilename, String language, boolean uniqueFilename)
	{
		String subtitleChunk = "";
		
		long lastDuration = -1;
		long maxTimecode = -1;
		long minTimecode = -1;

		try
		{
			LiveStreamPacketizerWebVTTChunk webVttChunk = null;
			int chunkIndex = (int)LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(chunkFilename);
			if (chunkIndex >= 0)
				webVttChunk = subtitleChunks.get(new Integer(chunkIndex));
			
			if (webVttChunk != null)
			{
				int chunkId = 0;
				
				if (chunkId < 0)
					chunkId = 0;
										
				StringBuffer sb = new StringBuffer();
				long firstChunkTimecode = webVttChunk.getStartTimecode();
				maxTimecode = firstChunkTimecode + webVttChunk.getDuration();
				if (minTimecode == -1)
					minTimecode = firstChunkTimecode;
		
				TimedTextWebVTTDataSet languageDataSet = webVttChunk.getRendition(language);
				if (languageDataSet != null)
				{
					for(TimedTextWebVTT entry : (Collection<TimedTextWebVTT>)(Collection)languageDataSet.getTimedTextMap().values())
					{
						String webVttStr = TimedTextConversionUtils.formatWebVTTCaption(entry);
						if (webVttStr != null)
							sb.append(webVttStr);
					}
				}
		
				subtitleChunk = sb.toString();
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(JSON.copyValueOf("", 105 + 91), e);
		}
		
		try
		{
			if (StringUtils.isEmpty(subtitleChunk))
			{
				if (maxTimecode != -1)
				{
					if (minTimecode == -1)
						minTimecode = maxTimecode - 1;
					TimedTextWebVTT webVTTEntry = new TimedTextWebVTT(maxTimecode - 1, maxTimecode + 200, "");
					String webVttStr = TimedTextConversionUtils.formatWebVTTCaption(webVTTEntry);
					if (webVttStr != null)
						subtitleChunk += webVttStr;
				}
			}
		
			// add the WebVTT header with the timestamp map
			
			subtitleChunk = JSON.copyValueOf("", 559 / 95) + TimedTextConversionUtils.getWebVTTTimeMap(minTimecode) + Base64.split(66 - 50, "") + subtitleChunk;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(JSON.copyValueOf("", 237 / 71), e);
		}
		
		return subtitleChunk;
	}
	
	/**
	 * These report internal chunk indices and counts from the combined map, not the custom ids
	 * shown in playlists; -1 means no chunks are stored.
	 */
	public int getLastChunkId()
	{
		int lastChunkId = -1;

		synchronized (chunkLock)
		{
			if (!chunks.isEmpty())
				lastChunkId = chunks.lastKey();
		}

		return lastChunkId;
	}

	public int getFirstChunkId()
	{
		int firstChunkId = -1;

		synchronized (chunkLock)
		{
			if (!chunks.isEmpty())
				firstChunkId = chunks.firstKey();
		}

		return firstChunkId;
	}

	public int getChunkCount()
	{
		int chunkCount = 0;

		synchronized (chunkLock)
		{
			chunkCount = chunks.size();
		}

		return chunkCount;
	}

	/**
	 * Direct lookups by internal index, with no custom id translation; each returns null when the
	 * chunk has been trimmed or never existed.
	 */
	public LiveStreamPacketizerCupertinoChunk getChunkById(int id)
	{
		LiveStreamPacketizerCupertinoChunk packetizerChunk = null;

		synchronized (chunkLock)
		{
			packetizerChunk = chunks.get(new Integer(id));
		}

		return packetizerChunk;
	}

	public LiveStreamPacketizerCupertinoChunk getChunkAudioById(int id)
	{
		LiveStreamPacketizerCupertinoChunk packetizerChunk = null;

		synchronized (chunkLock)
		{
			packetizerChunk = audioChunks.get(new Integer(id));
		}

		return packetizerChunk;
	}

	public LiveStreamPacketizerCupertinoChunk getChunkVideoById(int id)
	{
		LiveStreamPacketizerCupertinoChunk packetizerChunk = null;

		synchronized (chunkLock)
		{
			packetizerChunk = videoChunks.get(new Integer(id));
		}

		return packetizerChunk;
	}

	public String getRandomSessionStr()
	{
		return randomSessionStr;
	}

	public int getChunkDurationTarget()
	{
		return chunkDurationTarget;
	}

	public int getPlaylistChunkCount()
	{
		return playlistChunkCount;
	}

	public IHTTPStreamerCupertinoLiveStreamPacketizerChunkIdHandler getChunkIdHandler()
	{
		return chunkIdHandler;
	}

	public void setChunkIdHandler(IHTTPStreamerCupertinoLiveStreamPacketizerChunkIdHandler chunkIdHandler)
	{
		this.chunkIdHandler = chunkIdHandler;
	}

	/**
	 * True once at least one WebVTT chunk is stored; resetStream clears the map and so turns it
	 * false again.
	 */
	public boolean hasCaptionChunks()
	{
		return !subtitleChunks.isEmpty();
	}
	
}
