/*
 * Collects one stream's audio and video packets into timed chunks and turns each finished chunk
 * into fragmented MP4 media and init segments in three variants: audio plus video, audio only and
 * video only. Slice data can be encrypted with a CENC encryptor along the way. A packet handler is
 * given this object as its chunk writer, and the calls are expected in the order startChunk,
 * addToChunk for each packet, then endChunk, which builds the segments and moves chunkId on. In
 * parallel, every event is recorded as a numbered repeater holder so that later readers can replay
 * the stream from a sequence position. All shared state is guarded by one lock object taken from
 * the owning packetizer, and the finished chunks are kept in chunkSets[0] for the playlist and
 * index readers.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.drm.cenc.CencDRMInfo;
import com.lanteza.wms.drm.cenc.CencEncryptorFactory;
import com.lanteza.wms.drm.cenc.CencInfo;
import com.lanteza.wms.drm.cenc.ICencEncryptor;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerPendingFragment;
import com.lanteza.wms.httpstreamer.model.ILiveStreamPacketizerChunkWriter;
import com.lanteza.wms.httpstreamer.model.LiveStreamPacketizerPacketHandler;
import com.lanteza.wms.httpstreamer.model.LiveStreamPacketizerPacketHolder;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.file.HTTPStreamerMPEGDashIndexItemH264;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.file.HTTPStreamerMPEGDashLiveIndexItem;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.file.IHTTPStreamerMPEGDashIndexItem;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashSampleAuxiliaryData;
import com.lanteza.wms.httpstreamer.util.LiveRepeaterKey;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.h265.H265CodecConfigInfo;
import com.lanteza.wms.media.h265.H265CodecConfigParts;
import com.lanteza.wms.media.h265.H265Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp4.fragment.IMP4MediaPacket;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia;
import com.lanteza.wms.media.mp4.fragment.MP4MediaPacket;
import com.lanteza.wms.rtp.depacketizer.RTPPacketCodecConfigInfo;
import com.lanteza.wms.stream.IMediaStream;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class MPEGDashWriterHandler implements ILiveStreamPacketizerChunkWriter
{
	protected static final Class<MPEGDashWriterHandler> CLASS = MPEGDashWriterHandler.class;
	protected static final String CLASSNAME = "";

	protected IApplicationInstance appInstance = null;
	
	public static final int BITRATE_DEFAULT_AUDIO = 96000; 
	public static final int BITRATE_DEFAULT_VIDEO = 500000;

	protected static final int VIDEOTRACKID = 2;
	protected static final int AUDIOTRACKID = 1;

	/**
	 * Owner of this writer. It supplies the shared lock, the configuration properties, the
	 * repeater secret and origin context, the log context string and, when a chunk arrives without
	 * one, a fresh CencInfo.
	 */
	protected LiveStreamPacketizerMPEGDash liveStreamPacketizer = null;

	protected MediaCodecInfoAudio codecInfoAudio = null;
	protected MediaCodecInfoVideo codecInfoVideo = null;

	/**
	 * Orders incoming packets and splits them into chunks. init registers this object as its chunk
	 * writer.
	 */
	protected LiveStreamPacketizerPacketHandler packetHandler = new LiveStreamPacketizerPacketHandler();
	protected IMediaStream stream = null;
	protected String streamName = JSON.copyValueOf("", 1018 / 246);
	
	/**
	 * Placeholder monitor only; init replaces it with the packetizer's lock so that this writer,
	 * its chunk sets and the packetizer all synchronize on the same object.
	 */
	protected Object lock = new Object();

	/**
	 * Chunk start time given by startChunk, -1 until the first chunk or after doReset; endChunk
	 * passes it on to createChunkM4S.
	 */
	protected long startTimecode = -1;

	protected int audioCodecId = -1;
	protected int videoCodecId = -1;

	/**
	 * Non-config packets of the chunk being built, one list per media type. startChunk, endChunk
	 * and doReset clear them, and getSortedPackets drains them.
	 */
	protected List<LiveStreamPacketizerPacketHolder> audioPackets = new ArrayList<LiveStreamPacketizerPacketHolder>();
	protected List<LiveStreamPacketizerPacketHolder> videoPackets = new ArrayList<LiveStreamPacketizerPacketHolder>();

	/**
	 * Id of the chunk being built, starting at 1. It is stamped on every repeater holder and every
	 * segment, and endChunk increments it after the segments are stored.
	 */
	protected long chunkId = 1L;
	/**
	 * Four chunk-set slots addressed through mapChunkSetIndex; createChunkSet(0) is the only
	 * creation in this class.
	 */
	protected MPEGDashChunkSet[] chunkSets = new MPEGDashChunkSet[4];
	/**
	 * Passed to MPEGDashChunkSet.trim after each chunk is stored.
	 */
	private int chunkTrimCount = 5;
	private int logChunkLimit = 10;
	private boolean debugLogging = false;
	private boolean indexLogging = false;
	/**
	 * Upper bound on how many of the newest chunks indexStream lists.
	 */
	private int playlistChunkCount = 5;
	/**
	 * Window in chunks for trimRepeaterHolders: holders whose chunk id is more than this many
	 * chunks behind the current chunk are dropped.
	 */
	private int repeaterKeepCount = 5;

	/**
	 * Measured once from the first completed combined segment and -1 until then; the getters
	 * report 0 while the value is still negative.
	 */
	private long audioBitrate = -1;
	private long videoBitrate = -1;
	/**
	 * Divisor that turns endTimecodeSC into seconds when the video fragment end is stretched to
	 * the chunk end (1000, so the end timecode is treated as milliseconds).
	 */
	private int timeDivisor = 1000;
	/**
	 * Frames per second measured once from the first combined segment, -1 until then.
	 */
	private double frameRate = -1;

	private int chunkDurationTarget = 10000;
	
	/**
	 * encInfo holds the current CENC settings; endChunk creates encryptor from it and
	 * createChunkM4S uses encryptor to encrypt samples.
	 */
	private CencInfo encInfo = null;
	private ICencEncryptor encryptor = null;
	/**
	 * KID of the last key logged by startChunk, used to log only when the key id changes.
	 */
	private String lastKid = null;
	
	/**
	 * Next repeater sequence number. Each holder is built with the current value and the counter
	 * is then incremented, so holders carry consecutive numbers in list order.
	 */
	private long repeaterSequence = 0;
	private List<MPEGDashRepeaterHolder> repeaterHolders = new ArrayList<MPEGDashRepeaterHolder>();
	/**
	 * Largest size repeaterHolders has reached after a trim, kept as a high-water mark.
	 */
	private int repeaterMaxSize = 0;
	
	/**
	 * Secret that startChunk combines with the origin to turn a repeater key into encryption key
	 * bytes.
	 */
	private String repeaterSharedSecret = null;
	protected String originRepeaterContext = null;

	protected String getContextStr()
	{
		return liveStreamPacketizer.getContextStr();
	}

	/**
	 * Returns the measured audio bitrate in bits per second, or 0 if no combined segment has been
	 * measured yet.
	 */
	public long getBitrateAudio()
	{
		long ret = 0;
		synchronized(lock)
		{
			if (audioBitrate >= 0)
				ret = audioBitrate;
		}
		return ret;
	}

	public long getBitrateVideo()
	{
		long ret = 0;
		synchronized(lock)
		{
			if (videoBitrate >= 0)
				ret = videoBitrate;
		}
		return ret;
	}

	/**
	 * Sum of both measured rates. The nested getters take the same lock again, which Java monitors
	 * allow because they are reentrant.
	 */
	public long getBitrate()
	{
		long ret = 0;
		synchronized(lock)
		{
			ret = getBitrateAudio() + getBitrateVideo();
		}
		return ret;
	}

	/**
	 * Replaces the chunk set in slot type with a new empty one that shares this writer's lock; any
	 * chunks stored in the old set are dropped. Only slot 0 gets MIME types.
	 */
	private final MPEGDashChunkSet createChunkSet(int type)
	{
		MPEGDashChunkSet chunkSet = new MPEGDashChunkSet();
		chunkSets[type] = chunkSet;
		chunkSet.setLock(lock);
		
		switch (type)
		{
			case 0:
				chunkSet.setAudioMimeType(JSON.copyValueOf("", 1371 / 227));
				chunkSet.setVideoMimeType(Base64.split(41 - -61, ""));
				chunkSet.setMediaMimeType(Base64.split(49 * 3, ""));
				break;
			default:
				break;
		}		
		
		return chunkSet;
	}
	
	/**
	 * Returns the writer to its state before the first chunk: buffers emptied, chunkId back to 1
	 * and slot 0 replaced by an empty chunk set. Repeater holders and measured bitrates are kept.
	 */
	protected void doReset()
	{
		synchronized(lock)
		{
			startTimecode = -1;
			audioPackets.clear();
			videoPackets.clear();

			chunkId = 1;
			createChunkSet(0);
		}
	}

	/**
	 * Must run before any packet is handled, because the lock, the configuration values and the
	 * packet handler are set up here.
	 */
	public void init(LiveStreamPacketizerMPEGDash liveStreamPacketizer, String streamName, CencInfo encInfo)
	{
		this.liveStreamPacketizer = liveStreamPacketizer;
		// Taken before createChunkSet so that the new chunk set is given the shared lock rather
		// than the placeholder.
		lock = liveStreamPacketizer.getLock();

		// Each property falls back to the field's current value, so an absent property keeps the
		// default declared above.
		chunkTrimCount = liveStreamPacketizer.props.getPropertyInt(Base64.split(66 + 105, ""), chunkTrimCount);
		playlistChunkCount = liveStreamPacketizer.props.getPropertyInt(JSON.copyValueOf("", 18 + 16), playlistChunkCount);
		repeaterKeepCount = liveStreamPacketizer.props.getPropertyInt(Base64.split(848 / 170, ""), repeaterKeepCount);
		chunkDurationTarget = liveStreamPacketizer.props.getPropertyInt(JSON.copyValueOf("", 5 - 52), chunkDurationTarget);
		logChunkLimit = liveStreamPacketizer.props.getPropertyInt(Base64.split(16 + 89, ""), logChunkLimit);

		logChunkLimit = liveStreamPacketizer.props.getPropertyInt(Base64.split(707 / 225, ""), logChunkLimit);
		debugLogging = liveStreamPacketizer.props.getPropertyBoolean(Base64.split(46 + 47, ""), debugLogging);
		indexLogging = liveStreamPacketizer.props.getPropertyBoolean(JSON.copyValueOf("", 889 / 157), indexLogging);
		
		repeaterSharedSecret = liveStreamPacketizer.liveRepeaterEncryptionSharedSecret;
		originRepeaterContext = liveStreamPacketizer.originRepeaterContext;
		
		this.encInfo = encInfo;
		this.appInstance = liveStreamPacketizer.getApplicationInstance();
		this.streamName = streamName;

		// Connects the packet handler to this writer, with a 600 sort window and the configured
		// chunk duration target.
		packetHandler.setChunkWriter(this);
		packetHandler.setPacketSortTime(600);
		packetHandler.setChunkDurationTarget(chunkDurationTarget);

		// Slot 0 must exist before endChunk stores segments and before the index and count getters
		// read it.
		createChunkSet(0);
	}
	
	/**
	 * Forwards every packet to the packet handler, which decides chunk boundaries and in turn
	 * feeds this writer.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket amfPacket)
	{
		if (packetHandler != null)
			packetHandler.handlePacket(stream, amfPacket);
	}

	/**
	 * The name reported by the stream replaces the one given to init.
	 */
	public void startStream(IMediaStream stream)
	{
		synchronized(lock)
		{
			this.stream = stream;
			streamName = stream.getName();
		}
		if (packetHandler != null)
			packetHandler.startStream(stream);
	}

	/**
	 * Besides storing the codec info, records a type-6 repeater holder carrying it so that
	 * repeater readers see codec changes in sequence with the media.
	 */
	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio)
	{
		synchronized(lock)
		{
			this.codecInfoAudio = codecInfoAudio;
		}
		
		// The holder is built outside the lock from the current repeaterSequence and chunkId;
		// addRepeaterHolder then takes the next sequence number.
		MPEGDashRepeaterHolder holder = new MPEGDashRepeaterHolder(repeaterSequence, chunkId);
		holder.setRepeaterType(6);
		holder.setCodecInfoAudio(codecInfoAudio);
		addRepeaterHolder(holder);
	}

	public MediaCodecInfoAudio getCodecInfoAudio()
	{
		synchronized(lock)
		{
			return codecInfoAudio;
		}
	}

	/**
	 * Video counterpart of setCodecInfoAudio, recorded as repeater holder type 5.
	 */
	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo)
	{
		synchronized(lock)
		{
			this.codecInfoVideo = codecInfoVideo;
		}
		
		MPEGDashRepeaterHolder holder = new MPEGDashRepeaterHolder(repeaterSequence, chunkId);
		holder.setRepeaterType(5);
		holder.setCodecInfoVideo(codecInfoVideo);
		addRepeaterHolder(holder);
	}

	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		synchronized(lock)
		{
			return codecInfoVideo;
		}
	}

	public void setEncInfo(CencInfo encInfo)
	{
		synchronized(lock)
		{
			this.encInfo = encInfo;
		}
	}

	public CencInfo getEncInfo()
	{
		synchronized(lock)
		{
			return encInfo;
		}
	}
	
	/**
	 * Every packet type is accepted, so the packet handler passes audio, video and data alike.
	 */
	public boolean isPacketizeAudio()
	{
		return true;
	}

	public boolean isPacketizeVideo()
	{
		return true;
	}

	public boolean isPacketizeData()
	{
		return true;
	}

	// repeater
	private final void addRepeaterHolder(MPEGDashRepeaterHolder holder)
	{
		// The counter is incremented outside the lock while the list add is inside it, so sequence
		// numbers follow list order only if callers do not interleave on different threads.
		repeaterSequence++;
		synchronized(lock)
		{
			repeaterHolders.add(holder);
		}
	}

	// repeater
	public long getRepeaterLastSeqence()
	{
		// Returns the sequence of the newest holder, or -1 when none are kept.
		long ret = -1;
		synchronized(lock)
		{
			int size = repeaterHolders.size();
			if (size > 0)
			{
				MPEGDashRepeaterHolder holder = repeaterHolders.get(size-1);
				ret = holder.getSequence();
			}
		}
		return ret;
	}
	
	/**
	 * Appends holders starting at sequencePos, or all of them when sequencePos is negative. The
	 * index is found by subtraction because held sequences are consecutive: with a first held
	 * sequence of 40 and sequencePos 43, copying starts at list index 3.
	 */
	public void getRepeaterItemsMPEGDash(List<MPEGDashRepeaterHolder> items, long sequencePos)
	{
		synchronized(lock)
		{
			if (sequencePos < 0)
			{
				items.addAll(repeaterHolders);
			}
			else
			{
				int size = repeaterHolders.size();
				if (size > 0)
				{
					MPEGDashRepeaterHolder holderFirst = repeaterHolders.get(0);
					long firstSequence = holderFirst.getSequence();
					// A position already trimmed away gives a negative index and nothing is
					// returned; a position past the newest gives an index of size or more, so the
					// loop adds nothing.
					int idx = (int)(sequencePos-firstSequence);
					if (idx >= 0)
					{
						for(int i = idx; i < size; i++)
						{
							MPEGDashRepeaterHolder holder = repeaterHolders.get(i);
							items.add(holder);
						}
					}
				}
			}
		}
	}

	// repeater
	private final void trimRepeaterHolders(long chunkId)
	{
		// Called by endChunk while it holds the lock. Holders are ordered by chunk, so removal
		// stops at the first one that is still recent enough.
		int size = repeaterHolders.size();

		while (size > 0)
		{
			MPEGDashRepeaterHolder holder = repeaterHolders.get(0);
			long chunkIDResp = holder.getChunkId();
			// With chunkId 12 and repeaterKeepCount 5, holders of chunks 1 to 6 are removed and
			// chunk 7 onward stays.
			if (chunkIDResp < (chunkId - repeaterKeepCount))
			{
				repeaterHolders.remove(0);
				size--;
			}
			else
				break;
		}
		
		if (repeaterHolders.size() > repeaterMaxSize)
			repeaterMaxSize = repeaterHolders.size();
	}

	/**
	 * Records a holder with no payload or type, marking a stream reset at the current position in
	 * the repeater sequence.
	 */
	public void resetStream()
	{
		MPEGDashRepeaterHolder holder = new MPEGDashRepeaterHolder(repeaterSequence, chunkId);
		addRepeaterHolder(holder);
	}

	/**
	 * Begins a new chunk by clearing the packet buffers and recording the start timecode and codec
	 * ids that endChunk will use, then records a repeater holder describing the chunk start.
	 */
	public void startChunk(int type, int videoCodecId, int audioCodecId, long startTimecode, String origin, CencInfo encInfo)
	{
		synchronized(lock)
		{
			this.startTimecode = startTimecode;

			audioPackets.clear();
			videoPackets.clear();
			
			this.audioCodecId = audioCodecId;
			this.videoCodecId = videoCodecId;
			
			// An explicit CencInfo replaces the current one. If it carries a repeater key, the
			// usable key bytes are derived from that key, the shared secret and the origin as
			// given, before origin is defaulted below. Without one, the packetizer supplies the
			// CencInfo for this chunk id.
			if (encInfo != null)
			{
				this.encInfo = encInfo;
				
				byte[] repeaterKey = this.encInfo.getEncRepeaterBytes();
				if (repeaterKey != null)
				{
					byte[] encKeyBytes = LiveRepeaterKey.repeaterKeyToEncryptionKeyEx(repeaterKey, repeaterSharedSecret, origin);
					if (encKeyBytes != null)
						this.encInfo.setEncKeyBytes(encKeyBytes);
				}
				
				// getKID is called without a null check, so an explicit CencInfo is expected to
				// carry a KID.
				String kid = encInfo.getKID();
				if (!kid.equals(lastKid))
				{
					WMSLoggerFactory.getLogger(MPEGDashWriterHandler.class).info(JSON.copyValueOf("", 2 + 91)+this.getContextStr()+JSON.copyValueOf("", 460 / 82)+this.chunkId+Base64.split(59 * 17, "")+kid);
					lastKid = kid;
				}
			}
			else
				this.encInfo = liveStreamPacketizer.updateCencInfo(this.chunkId);
			
			// Only the repeater holder sees this default; key derivation above has already used
			// the origin as passed.
			if (origin == null)
				origin = this.originRepeaterContext;
		}

		// The holder keeps the final encInfo so repeater readers can rebuild the same encryption
		// for this chunk.
		MPEGDashRepeaterHolder holder = new MPEGDashRepeaterHolder(repeaterSequence, chunkId, type, videoCodecId, audioCodecId, startTimecode, origin, this.encInfo);
		addRepeaterHolder(holder);
	}

	/**
	 * Type 8 is audio and type 9 is video. Codec-config packets of either type are neither
	 * buffered nor sent to the repeater, because the codec info arrives through setCodecInfoAudio
	 * and setCodecInfoVideo.
	 */
	public void addToChunk(LiveStreamPacketizerPacketHolder packetHolder)
	{
		int type = packetHolder.getType();
		AMFPacket amfPacket = packetHolder.getPacket();
		
		boolean isCodecConfig = false;
		
		synchronized(lock)
		{
			switch (type)
			{
				case 8: // audio
					isCodecConfig = FLVUtils.isAudioCodecConfig(amfPacket);
					
					if (!isCodecConfig)
						audioPackets.add(packetHolder);
					break;
				case 9: // video
					isCodecConfig = FLVUtils.isVideoCodecConfig(amfPacket);
					
					if (!isCodecConfig)
						videoPackets.add(packetHolder);
					break;
				default:
					break;
			}
		}
		
		// Packets of any other type are not buffered for the segment but still go to the repeater.
		if (!isCodecConfig)
		{
			MPEGDashRepeaterHolder holder = new MPEGDashRepeaterHolder(repeaterSequence, chunkId, packetHolder);
			addRepeaterHolder(holder);
		}
	}

	/**
	 * Merges the two buffers into one list in timecode order and empties both buffers. Audio wins
	 * ties: audio at 1000 and video at 1000 give audio first, then the video packet.
	 */
	protected List<LiveStreamPacketizerPacketHolder> getSortedPackets()
	{
		List<LiveStreamPacketizerPacketHolder> packets = new ArrayList<LiveStreamPacketizerPacketHolder>();
		
		synchronized(lock)
		{
			int audioSize = audioPackets.size();
			int videoSize = videoPackets.size();

			LiveStreamPacketizerPacketHolder holder = null;

			long timeAudio, timeVideo;

			while (audioSize != 0 || videoSize != 0)
			{
				timeAudio = Long.MAX_VALUE;
				timeVideo = Long.MAX_VALUE;

				// merge audio and video packets based on the timecode value
				if (audioSize > 0)
				{
					holder = audioPackets.get(0);
					timeAudio = holder.getTimecode();
				}
				if (videoSize > 0)
				{
					holder = videoPackets.get(0);
					timeVideo = holder.getTimecode();
				}
				
				// An empty list leaves its time at Long.MAX_VALUE, so the other list always wins
				// until it is drained too.
				if (timeAudio <= timeVideo)
				{
					holder = audioPackets.remove(0);
					audioSize--;
				}
				else
				{
					holder = videoPackets.remove(0);
					videoSize--;
				}
				
				packets.add(holder);
				
				if (audioSize == 0 && videoSize == 0)
					break;
			}
		}

		return packets;
	}

	// video codec ids 7 (H.264) and 12 (H.265)
	private final boolean isVideoCodec(int codecId)
	{
		return codecId == 7 || codecId == 12;
	}
	
	// audio codec ids 10 (AAC), 2 (MP3) and 1
	private final boolean isAudioCodec(int codecId)
	{
		return codecId == 10 || codecId == 2 || codecId == 1;
	}
	
	public boolean isValidAudioCodec(int codecId)
	{
		return isAudioCodec(codecId);
	}

	public boolean isValidVideoCodec(int codecId)
	{
		return isVideoCodec(codecId);
	}

	/**
	 * Builds the segments for the current chunk, records an end holder, trims old repeater holders
	 * and advances chunkId. It must follow startChunk, whose start timecode and codec ids it
	 * reads.
	 */
	public void endChunk(long timecodeSC)
	{
		// A new encryptor is made for each chunk from whatever encInfo startChunk left; without
		// encInfo the previous encryptor stays in place.
		if (encInfo != null)
			encryptor = CencEncryptorFactory.createEncryptor(encInfo);
		
		// Segments are built only if at least one recorded codec id is one this writer can
		// package.
		if (isVideoCodec(videoCodecId) || isAudioCodec(audioCodecId))
			createChunkM4S(startTimecode, timecodeSC);

		// This holder, which carries the chunk end timecode, is added by hand rather than through
		// addRepeaterHolder so that the add, the trim and the chunkId increment all happen in one
		// locked block.
		MPEGDashRepeaterHolder holder = new MPEGDashRepeaterHolder(repeaterSequence, chunkId, timecodeSC);
		repeaterSequence++;
		
		// lock and remove unused holders
		synchronized(lock)
		{
			repeaterHolders.add(holder);
			trimRepeaterHolders(this.chunkId);

			// Incremented only after createChunkM4S has stored the chunk under the old id, so
			// readers never see a stored chunk with an id one ahead.
			chunkId++;
			
			audioPackets.clear();
			videoPackets.clear();
		}
	}

	/**
	 * AAC timing state kept across chunks. expectedAudioTimecode is counted in samples, and
	 * lastAudioSampleCount is the sample count of the last AAC frame description.
	 */
	private AACFrame aacFrame = null;
	private int lastAudioSampleRate = -1;
	private long expectedAudioTimecode = -1;
	private int lastAudioSampleCount = -1;

	private boolean debugAudio = false;

	/**
	 * Turns the buffered packets into fragmented MP4: for each variant a media segment (styp,
	 * sidx, moof, mdat) and an init segment (ftyp, moov) are built. It then sets the chunk timing,
	 * measures bitrate and frame rate once, and stores the audio and video chunks in slot 0.
	 */
	public void createChunkM4S(long startTimecodeSC, long endTimecodeSC)
	{
		// Drains both buffers in timecode order before anything else is read.
		List<LiveStreamPacketizerPacketHolder> packets = getSortedPackets();

		long chunkId;
		MediaCodecInfoAudio codecInfoAudio;
		MediaCodecInfoVideo codecInfoVideo;
		
		// chunkId and the codec infos are copied under the lock so that the whole build uses one
		// consistent snapshot.
		synchronized(lock)
		{
			chunkId = this.chunkId;
			codecInfoAudio = this.codecInfoAudio;
			codecInfoVideo = this.codecInfoVideo;
		}

		Long chunkKey = new Long(chunkId);
		// A logChunkLimit of 0 or less logs every chunk; otherwise only chunk ids up to the limit
		// are logged.
		boolean logEnabled = (logChunkLimit <= 0) || chunkId <= logChunkLimit; 

		// An empty chunk is logged and skipped; no segment is stored, but endChunk still advances
		// chunkId.
		if (packets.size() <= 0)
		{
			if (logEnabled)
				WMSLoggerFactory.getLogger(CLASS).warn(JSON.copyValueOf("", 5 - -47)+this.getContextStr()+JSON.copyValueOf("", 119 - 71)+chunkId+Base64.split(668 / 98, ""));

			return;
		}

		// chunk types: 0 = audio and video, 1 = video, 2 = audio
		MPEGDashDashChunk mdChunk = new MPEGDashDashChunk(0, chunkId);
		PacketFragmentList mdFragments = mdChunk.getFragments();
		MPEGDashDashChunk adChunk = new MPEGDashDashChunk(2, chunkId);
		PacketFragmentList adFragments = adChunk.getFragments();
		MPEGDashDashChunk vdChunk = new MPEGDashDashChunk(1, chunkId);
		PacketFragmentList vdFragments = vdChunk.getFragments();

		// Separate chunk objects hold the init segments for the three variants, each built from
		// the same track descriptions.
		MPEGDashDashChunk miChunk = new MPEGDashDashChunk(0, chunkId);
		PacketFragmentList miFragments = miChunk.getFragments();
		MPEGDashDashChunk aiChunk = new MPEGDashDashChunk(2, chunkId);
		PacketFragmentList aiFragments = aiChunk.getFragments();
		MPEGDashDashChunk viChunk = new MPEGDashDashChunk(1, chunkId);
		PacketFragmentList viFragments = viChunk.getFragments();

		// Pending fragments collect each track's MP4 packets together with its byte size and start
		// time; startTime stays -1 until the first frame.
		HTTPStreamerPendingFragment videoFragment = new HTTPStreamerPendingFragment();
		HTTPStreamerPendingFragment audioFragment = new HTTPStreamerPendingFragment();

		long lastVideoTimecode = -1;
		long videoInterval = -1;
		long lastAudioTimecode = -1;
		long audioInterval = -1;
		
		// Video timestamps are scaled to a 90 kHz clock: 2000 ms becomes 2000 * 90000 / 1000 =
		// 180000.
		int videoTimescale = 90000;

		int audFrames = 0;
		int vidFrames = 0;
		int keyFrames = 0;
		
		int audBytes = 0;
		int vidBytes = 0;

		// The audio timescale is the AAC sample rate when the codec config decodes, otherwise
		// 48000, so one audio tick is one sample.
		int audioSampleRate = 48000;
		int trackAudioCodecId = -1;
		int trackVideoCodecId = -1;
		
		if (codecInfoAudio != null)
		{
			byte[] codecBytes = codecInfoAudio.getCodecConfig();
			if (codecBytes != null)
			{
				trackAudioCodecId = codecInfoAudio.getCodecId();
				// Only AAC (codec id 10) config bytes are decoded; for any other audio codec the
				// sample rate stays at 48000.
				if (trackAudioCodecId == 10)
				{
					aacFrame = AACUtils.decodeAACCodecConfig(codecBytes, 0);
					if (aacFrame != null)
						audioSampleRate = aacFrame.getSampleRate();
				}
			}
		}

		if (codecInfoVideo != null && codecInfoVideo.getCodecConfig() != null)
			trackVideoCodecId = codecInfoVideo.getCodecId();
		
		int audioTimescale = audioSampleRate;
		
		List<MPEGDashSampleAuxiliaryData> videoSampleAuxData = new ArrayList<MPEGDashSampleAuxiliaryData>();
		List<MPEGDashSampleAuxiliaryData> audioSampleAuxData = new ArrayList<MPEGDashSampleAuxiliaryData>();

		// loop thru packets
		for (LiveStreamPacketizerPacketHolder packetHolder : packets)
		{
			AMFPacket amfPacket = packetHolder.getPacket();
			int packetType = amfPacket.getType();
			int packetSize2 = amfPacket.getSize();
			byte[] packetByteBuffer = amfPacket.getData();

			long timecode = amfPacket.getAbsTimecode();
			// Integer scaling truncates: 1001 ms at 44100 Hz gives 44144 rather than 44144.1.
			long timecodeVideo = (timecode * videoTimescale) / 1000;
			long timecodeAudio = (timecode * audioTimescale) / 1000;

			// For AAC frames, predicts each frame's position from the previous frame's sample
			// count. At 48000 Hz with expected 480000 and 1024 samples, the prediction is 481024
			// samples, which rounds to 10021 ms. If the packet says 10021 ms, the drift is 0 and
			// the prediction is kept.
			if (packetType == 8 && FLVUtils.getAudioCodec(amfPacket) == 10 && !FLVUtils.isAudioCodecConfig(amfPacket) && aacFrame != null)
			{
				if (lastAudioSampleRate != -1 && lastAudioSampleRate == audioSampleRate)
				{
					// predict the timecode from the sample count of the previous frame
					long timecodeCalcX = (expectedAudioTimecode + lastAudioSampleCount);
					// Converts the predicted sample position back to milliseconds so it can be
					// compared with the packet timecode.
					long timecodeCalc = Math.round(timecodeCalcX * 1000.0 / lastAudioSampleRate);

					int drift = (int)Math.abs(timecodeCalc-timecode);
					
					if (debugAudio) System.out.println(Base64.split(861 / 142, "")+drift+JSON.copyValueOf("", 2 - -17)+timecodeCalc+""+timecode+""+lastAudioSampleRate);
					
					// A drift of at most 1 ms keeps the running sample count; anything larger
					// resynchronises expectedAudioTimecode from the packet's scaled timecode.
					if (drift <= 1)
					{
						timecodeVideo = Math.round((double)(timecodeCalcX * 90000L) / lastAudioSampleRate);
						expectedAudioTimecode = timecodeCalcX;
					}
					else
					{
						expectedAudioTimecode = Math.round(timecodeAudio * audioSampleRate / 1000.0);
						if (debugAudio) System.out.println(Base64.split(61 - 32, "")+expectedAudioTimecode);
					}
				}
				else
				{
					lastAudioSampleRate = audioSampleRate;
					expectedAudioTimecode = Math.round(timecodeAudio * audioSampleRate / 1000.0);
				}
				
				// Stored after the check so that the next frame's prediction adds this frame's
				// sample count.
				lastAudioSampleCount = aacFrame.getSampleCount();
			}

			// handle packet types
			if (packetType == 9)
			{
				// Video config packets are skipped here because the track's codec config comes
				// from codecInfoVideo.
				if (FLVUtils.isVideoCodecConfig(amfPacket))
					continue;

				// Sample data starts after the 5-byte FLV video header: frame type and codec,
				// packet type, and a 3-byte composition time offset.
				final int NALOFS = 5;

				// The composition offset is scaled from milliseconds to 90 kHz: 40 ms gives 3600.
				int timecodeOffset = (FLVUtils.getVideoTimecodeOffset(amfPacket)*videoTimescale)/1000;
				int frameType = FLVUtils.getFrameType(amfPacket.getFirstByte());

				PacketFragmentList vfList = new PacketFragmentList();
				
				// With an encryptor, each 4-byte length-prefixed NAL unit becomes a subsample with
				// a clear part and an encrypted part, and the IV is taken once per sample.
				if (encryptor != null)
				{
					int vpStart = NALOFS;
					MPEGDashSampleAuxiliaryData sampleAuxData = new MPEGDashSampleAuxiliaryData();
					sampleAuxData.iv = encryptor.startEncryption();
					int nalUnitLengthSize = 4;
					// The walk stops once fewer than 4 bytes remain, because no further length
					// prefix fits.
					while (vpStart < packetSize2 && ((vpStart+nalUnitLengthSize) <= packetSize2))
					{
						MPEGDashSampleAuxiliaryData.MPEGDashSubSample sampleData = sampleAuxData.new MPEGDashSubSample();

						int naluSize2 = BufferUtils.byteArrayToInt(packetByteBuffer, vpStart, nalUnitLengthSize);
						int blockSize = encryptor.getBlockSize();
						// At least 12 bytes of each slice NAL unit, length prefix included, stay
						// in the clear.
						int nonEncLen = 3 * 4;
						
						if (naluSize2 > 0 && ((vpStart+naluSize2+nalUnitLengthSize)<=packetSize2))
						{
							// The low 5 bits of the first NAL byte give the H.264 NAL unit type;
							// only types 1 and 5 (slices) are ever encrypted.
							switch(packetByteBuffer[vpStart+nalUnitLengthSize] & 0x1f)
							{
								case 1: // non-IDR slice
								case 5: // IDR slice
									// A slice no longer than 12 bytes plus one cipher block is
									// left wholly in the clear.
									if ((nalUnitLengthSize + naluSize2) <= (nonEncLen+blockSize))
									{
										sampleData.clearDataSize = (nalUnitLengthSize + naluSize2);
										sampleData.encryptedDataSize = 0;
										vfList.addPacketFragment(new PacketFragment(packetByteBuffer, vpStart, nalUnitLengthSize+naluSize2));
										vpStart += sampleData.clearDataSize;
									}
									else
									{
										// Only whole cipher blocks are encrypted and the remainder
										// is kept clear at the front. Example: a 100-byte NAL unit
										// with block size 16 gives 4 + 100 - 12 = 92, so 5 * 16 =
										// 80 bytes are encrypted and 24 stay clear.
										sampleData.encryptedDataSize = ((nalUnitLengthSize + naluSize2 - nonEncLen) / (blockSize)) * (blockSize);
										sampleData.clearDataSize = nalUnitLengthSize + naluSize2 - sampleData.encryptedDataSize;
										vfList.addPacketFragment(new PacketFragment(packetByteBuffer, vpStart, sampleData.clearDataSize));
										vpStart += sampleData.clearDataSize;
										vfList.addPacketFragment(new PacketFragment(encryptor.encryptData(packetByteBuffer, vpStart, sampleData.encryptedDataSize), 0, sampleData.encryptedDataSize));
										vpStart += sampleData.encryptedDataSize;										
									}
									break;
								default:
									// Non-slice NAL units such as SEI or parameter sets are passed
									// through wholly clear.
									sampleData.clearDataSize = nalUnitLengthSize + naluSize2;
									sampleData.encryptedDataSize = 0;
									vfList.addPacketFragment(new PacketFragment(packetByteBuffer, vpStart, sampleData.clearDataSize));
									vpStart += sampleData.clearDataSize;
									break;
							}
							sampleAuxData.subSamples.add(sampleData);
						}
						else
						{
							// A zero or overrunning length ends the walk, and the rest of the
							// packet is recorded as one clear subsample.
							sampleData.clearDataSize = packetSize2 - vpStart;
							sampleData.encryptedDataSize = 0;
							sampleAuxData.subSamples.add(sampleData);
							break;
						}
					}
					videoSampleAuxData.add(sampleAuxData);
				}
				else
				{
					// Unencrypted video keeps all the NAL data after the header as a single
					// fragment that refers to the packet buffer.
					vfList.addPacketFragment(new PacketFragment(packetByteBuffer, NALOFS, packetSize2-NALOFS));
				}
				
				MP4MediaPacket mpPacket = new MP4MediaPacket();
				mpPacket.setType(9);
				mpPacket.getFragmentList().addPacketFragments(vfList);
				
				mpPacket.setTimecode(timecodeVideo);
				// The CTTS offset in 90 kHz ticks lets the writer express presentation order
				// separately from decode order.
				mpPacket.setCTTS(timecodeOffset);
				mpPacket.setFrameType(frameType);

				// Frame type 1 is an FLV keyframe, which is only counted for logging.
				if (frameType == 1)
					keyFrames++;
				
				videoFragment.frames.add(mpPacket);
				videoFragment.size += vfList.size();

				if (videoFragment.startTime == -1)
				{
					videoFragment.startTime = timecodeVideo;

					if (logEnabled && debugLogging)
						WMSLoggerFactory.getLogger(CLASS).info(JSON.copyValueOf("", 95 - 23)+this.getContextStr()+Base64.split(33 + 126, "")+chunkId+JSON.copyValueOf("", -39 - -49)+timecode+JSON.copyValueOf("", 33 - -22)+videoFragment.startTime);
				}
				
				if (lastVideoTimecode >= 0 && timecodeVideo > videoInterval)
					videoInterval = timecodeVideo - lastVideoTimecode;

				lastVideoTimecode = timecodeVideo;

				vidFrames++;
				
				// Counts payload bytes without the header; the bitrate later uses this count.
				vidBytes += packetSize2 - NALOFS;
			}
			else
			if (packetType == 8 && !FLVUtils.isAudioCodecConfig(amfPacket))
			{
				// AAC audio carries a 2-byte FLV header (format byte and AAC packet type); codec
				// ids 2 and 1 have only the 1-byte format header.
				int afStart = 2;

				if (FLVUtils.getAudioCodec(amfPacket) == 2 || FLVUtils.getAudioCodec(amfPacket) == 1)
					afStart = 1;

				MP4MediaPacket mpPacket = new MP4MediaPacket();
				mpPacket.setType(8);
				mpPacket.setTimecode(timecodeAudio);
				mpPacket.setFrameType(0);
				
				// Encrypted audio is encrypted as a whole sample, with no subsamples, using a
				// fresh IV per frame.
				if (encryptor != null)
				{
					MPEGDashSampleAuxiliaryData sampleAuxData = new MPEGDashSampleAuxiliaryData();
					sampleAuxData.iv = encryptor.startEncryption();
					
					byte[] encData = encryptor.encryptData(packetByteBuffer, afStart, packetSize2-afStart);
					if (encData != null)
						audioSampleAuxData.add(sampleAuxData);

					mpPacket.getFragmentList().addPacketFragment(new PacketFragment(encData, 0, encData.length));
				}
				else
					mpPacket.getFragmentList().addPacketFragment(new PacketFragment(packetByteBuffer, afStart, packetSize2-afStart));
				
				audioFragment.frames.add(mpPacket);
				audioFragment.size += mpPacket.getSize();

				if (audioFragment.startTime == -1)
				{
					audioFragment.startTime = timecodeAudio;

					if (logEnabled && debugLogging)
						WMSLoggerFactory.getLogger(CLASS).info(JSON.copyValueOf("", 896 / 203)+this.getContextStr()+Base64.split(749 / 122, "")+chunkId+Base64.split(612 / 142, "")+timecode+Base64.split(47 - 8, "")+audioFragment.startTime);
				}

				// audioInterval keeps the last positive gap between frames, which later extends
				// the fragment by one frame.
				if (lastAudioTimecode >= 0 && timecodeAudio > lastAudioTimecode)
					audioInterval = timecodeAudio - lastAudioTimecode;

				lastAudioTimecode = timecodeAudio;
				
				audFrames++;
				audBytes += packetSize2-afStart;
			}
		}

		// Video takes track id 1 and audio the next; the segment loops below reassign ids for each
		// variant.
		int nextTrackId = AUDIOTRACKID;
		
		MP4FragmentWriterContext mdContext = new MP4FragmentWriterContext();

		// A track counts as present only if it produced payload bytes, not merely frames.
		boolean hasVideo = videoFragment.size > 0;
		boolean hasAudio = audioFragment.size > 0;
		
		if (logEnabled && debugLogging)
		{
			// Start-time gap between the tracks in seconds, rounded to milliseconds; a gap above
			// 1.021 s is logged as a warning.
			double drift = Math.round(Math.abs((double)videoFragment.startTime / videoTimescale - (double)audioFragment.startTime / audioTimescale) * 1000.0) / 1000.0;
			if (drift > 1.021)
				WMSLoggerFactory.getLogger(CLASS).warn(JSON.copyValueOf("", -52 - -58)+this.getContextStr()+Base64.split(65 + 80, "")+chunkId+JSON.copyValueOf("", 958 / 246)+drift);
		}

		MP4FragmentWriterMedia mdTrackVideo = null;
		if (hasVideo)
		{
			// Once two video frames have set videoInterval, the fragment is stretched to the chunk
			// end. Example: an end of 12000 gives 12000 * 90000 / 1000 = 1080000, and with a start
			// of 180000 the duration is 900000 ticks, or 10 s.
			if (videoInterval >= 0)
				lastVideoTimecode = (endTimecodeSC * videoTimescale) / timeDivisor;

			videoFragment.duration = lastVideoTimecode - videoFragment.startTime;
			
			if (logEnabled && debugLogging)
				WMSLoggerFactory.getLogger(CLASS).info(Base64.split(11 - -10, "")+this.getContextStr()+Base64.split(63 - 42, "")+chunkId+Base64.split(752 / 166, "")+videoFragment.duration);

			mdTrackVideo = new MP4FragmentWriterMedia();
			mdTrackVideo.cencInfo = encInfo;
			mdTrackVideo.sampleAuxData = videoSampleAuxData;
			mdTrackVideo.packets = videoFragment.frames;
			mdTrackVideo.lastTimecode = lastVideoTimecode;
			mdTrackVideo.writeUUID = false;
			mdTrackVideo.timescaleAdjust = 1;
			mdTrackVideo.timescale = videoTimescale;
			mdTrackVideo.sequenceNumber = (int)chunkId;
			mdTrackVideo.playReadySampleData = null;
			mdTrackVideo.startTimecode = videoFragment.startTime;
			mdTrackVideo.duration = videoFragment.duration;
			// trun flags 0x0B05 per ISO BMFF: data offset, first-sample flags, and per-sample
			// duration, size and composition time offset.
			mdTrackVideo.trunFlags = 0x0B05;
			mdTrackVideo.trackId = nextTrackId++;
			mdTrackVideo.trackType = 9;
			// Falls back to H.264 (7) when no video codec config was present.
			mdTrackVideo.trackCodec = trackVideoCodecId == -1 ? 7 : trackVideoCodecId;
			mdTrackVideo.trackTimescale = videoTimescale;
			mdTrackVideo.trackDuration = videoFragment.duration;
			mdTrackVideo.trackWidth = 0;
			mdTrackVideo.trackHeight = 0;
			mdTrackVideo.trackAVCCBytes = null;

			// tfhd flags 0x3A mark the description index and default duration, size and flags as
			// present; encryption adds 0x020000, default-base-is-moof.
			mdTrackVideo.tfhdFlags = 0x003A;
			if (encInfo != null && encInfo.isValid())
				mdTrackVideo.tfhdFlags |= 0x00020000;

			mdTrackVideo.tfhdSampleDescriptionIndex = 1;
			mdTrackVideo.tfhdDefaultSampleDuration = 0;
			mdTrackVideo.tfhdDefaultSampleSize = 0;
			mdTrackVideo.tfhdDefaultSampleFlags = 0;
			
			// mediaSize is the track's payload byte count in mdat, which sets where the next
			// track's data begins.
			mdTrackVideo.mediaSize = videoFragment.size;

			MediaCodecInfoVideo videoCodecInfo = codecInfoVideo;
			if (videoCodecInfo != null)
			{
				byte[] codecBytes = videoCodecInfo.getCodecConfig();
				if (codecBytes != null)
				{
					switch (trackVideoCodecId)
					{
						case 7:
							// The AVCC record is rebuilt from its SPS and PPS list, and the
							// display width and height are then read back from the rebuilt record.
							// If any step fails, the size stays 0 by 0 and no AVCC is set.
							H264CodecConfigParts h264Parts = H264Utils.breakApartAVCC(codecBytes, 0, codecBytes.length);
							if (h264Parts != null)
							{
								RTPPacketCodecConfigInfo codecInfo = new RTPPacketCodecConfigInfo();
								codecInfo.sps = h264Parts.sps;
								codecInfo.ppss = new ArrayList<byte[]>();
								codecInfo.ppss.addAll(h264Parts.ppss);
								byte[] avccBytes = H264Utils.codecConfigInfoToAVCC(codecInfo, h264Parts.profileLevel);
								if (avccBytes != null)
								{
									mdTrackVideo.trackAVCCBytes = avccBytes;
									H264CodecConfigInfo ccInfo = H264Utils.decodeAVCC(mdTrackVideo.trackAVCCBytes);
									if (ccInfo != null)
									{
										mdTrackVideo.trackWidth = ccInfo.getDisplayWidth();
										mdTrackVideo.trackHeight = ccInfo.getDisplayHeight();
									}
								}
							}
							break;

						case 12:
							// HEVC works the same way, with VPS, SPS and PPS rebuilt into an HVCC
							// record.
							H265CodecConfigParts hevcParts = H265Utils.breakApartHVCC(codecBytes, 0, codecBytes.length);
							if (hevcParts != null)
							{
								RTPPacketCodecConfigInfo codecInfo = new RTPPacketCodecConfigInfo();
								codecInfo.vps = hevcParts.vps;
								codecInfo.sps = hevcParts.sps;
								codecInfo.ppss = new ArrayList<byte[]>();
								codecInfo.ppss.addAll(hevcParts.ppss);
								byte[] hvccBytes = H265Utils.codecConfigInfoToHVCC(codecInfo);
								if (hvccBytes != null)
								{
									mdTrackVideo.trackHVCCBytes = hvccBytes;
									H265CodecConfigInfo ccInfo = H265Utils.decodeHVCC(mdTrackVideo.trackHVCCBytes);
									if (ccInfo != null)
									{
										mdTrackVideo.trackWidth = ccInfo.getDisplayWidth();
										mdTrackVideo.trackHeight = ccInfo.getDisplayHeight();
									}
								}
							}
							break;

						default:
							break;
					}
				}
			}
		}

		MP4FragmentWriterMedia mdTrackAudio = null;
		if (hasAudio)
		{
			// Extends the last frame by one frame interval, so a chunk with frames at 0 and 1024
			// and an interval of 1024 lasts 2048 samples.
			if (audioInterval >= 0)
				lastAudioTimecode += audioInterval;

			audioFragment.duration = lastAudioTimecode - audioFragment.startTime;

			if (logEnabled && debugLogging)
				WMSLoggerFactory.getLogger(CLASS).info(Base64.split(-30 - 9, "")+this.getContextStr()+JSON.copyValueOf("", 23 * 39)+chunkId+JSON.copyValueOf("", 19 * 17)+audioFragment.duration);

			mdTrackAudio = new MP4FragmentWriterMedia();
			mdTrackAudio.cencInfo = encInfo;
			mdTrackAudio.sampleAuxData = audioSampleAuxData;
			mdTrackAudio.packets = audioFragment.frames;
			mdTrackAudio.lastTimecode = lastAudioTimecode;
			mdTrackAudio.writeUUID = false;
			mdTrackAudio.timescaleAdjust = 1;
			mdTrackAudio.timescale = audioTimescale;
			mdTrackAudio.sequenceNumber = (int)chunkId;
			mdTrackAudio.playReadySampleData = null;
			mdTrackAudio.startTimecode = audioFragment.startTime;
			mdTrackAudio.duration = audioFragment.duration;
			// Audio trun flags 0x0301: data offset plus per-sample duration and size; no
			// composition offsets.
			mdTrackAudio.trunFlags = 0x0301;
			mdTrackAudio.trackId = nextTrackId++;
			mdTrackAudio.trackType = 8;
			// Falls back to AAC (10) when no audio codec config was present.
			mdTrackAudio.trackCodec = trackAudioCodecId != -1 ? trackAudioCodecId : 10;
			mdTrackAudio.trackTimescale = audioTimescale;
			mdTrackAudio.trackAudioSampleRate = audioSampleRate;
			mdTrackAudio.trackDuration = audioFragment.duration;
			mdTrackAudio.trackWidth = 0;
			mdTrackAudio.trackHeight = 0;
			mdTrackAudio.trackAVCCBytes = null;

			mdTrackAudio.tfhdFlags = 0x003A;
			if (encInfo != null && encInfo.isValid())
				mdTrackAudio.tfhdFlags |= 0x00020000;
				
			mdTrackAudio.tfhdSampleDescriptionIndex = 1;
			mdTrackAudio.tfhdDefaultSampleDuration = 0;
			mdTrackAudio.tfhdDefaultSampleSize = 0;
			mdTrackAudio.tfhdDefaultSampleFlags = 0;
			
			mdTrackAudio.mediaSize = audioFragment.size;

			MediaCodecInfoAudio audioCodecInfo = codecInfoAudio;
			if (audioCodecInfo != null)
			{
				mdTrackAudio.trackAudioChannelCount = audioCodecInfo.getAudioChannels();

				byte[] codecBytes = audioCodecInfo.getCodecConfig();
				if (codecBytes != null)
					mdTrackAudio.trackAudioCodecConfigBytes = codecBytes;
			}
		}	
		
		// brands for the media segments
		if (hasAudio)
		{
			// These brands apply to the media segments; the init segments overwrite them further
			// down.
			mdTrackAudio.majorBrand = Base64.split(88 - 63, "");
			mdTrackAudio.compatibleBrands = new String[2];
			mdTrackAudio.compatibleBrands[0] = Base64.split(18 - 10, "");
			mdTrackAudio.compatibleBrands[1] = JSON.copyValueOf("", 5 * 39);
		}

		if (hasVideo)
		{
			mdTrackVideo.majorBrand = JSON.copyValueOf("", 53 * 9);
			mdTrackVideo.compatibleBrands = new String[2];
			mdTrackVideo.compatibleBrands[0] = Base64.split(112 - 55, "");
			mdTrackVideo.compatibleBrands[1] = Base64.split(429 / 69, "");
		}

		// media segments: 0 = audio and video, 1 = audio, 2 = video
		for(int ms=0; ms < 3; ms++)
		{
			PacketFragmentList dstList = null;
			List<MP4FragmentWriterMedia> tracks = null;

			MP4FragmentWriterMedia targetVideoTrack = null;
			MP4FragmentWriterMedia targetAudioTrack = null;
			
			// Track ids restart at 1 for each variant, so a single-track segment always uses track
			// 1.
			int trackId = 1;
			
			switch(ms)
			{
			case 0:
				if (!hasVideo && !hasAudio)
					continue;

				// Combined segments list video before audio, and the trun data offsets follow the
				// same order.
				tracks = new ArrayList<MP4FragmentWriterMedia>();
				
				if (hasVideo)
				{
					targetVideoTrack = mdTrackVideo;
					mdTrackVideo.trackId = trackId++;
					tracks.add(mdTrackVideo);
				}

				if (hasAudio)
				{
					targetAudioTrack = mdTrackAudio;
					mdTrackAudio.trackId = trackId++;
					tracks.add(mdTrackAudio);
				}
				
				dstList = mdFragments;
				break;
			case 1:
				if (!hasAudio)
					continue;
				
				targetVideoTrack = null;
				targetAudioTrack = mdTrackAudio;
				mdTrackAudio.trackId = trackId++;
				
				tracks = new ArrayList<MP4FragmentWriterMedia>();
				tracks.add(mdTrackAudio);
				dstList = adFragments;
				break;
			case 2:
				if (!hasVideo)
					continue;
				
				targetVideoTrack = mdTrackVideo;
				targetAudioTrack = null;
				mdTrackVideo.trackId = trackId++;
				
				tracks = new ArrayList<MP4FragmentWriterMedia>();
				tracks.add(mdTrackVideo);
				dstList = vdFragments;
				break;
			default:
				break;
			}
			
			// Shared atoms such as mfhd and pssh take their settings from the video track when
			// there is one.
			MP4FragmentWriterMedia track = targetVideoTrack;
			if (track == null)
				track = targetAudioTrack;

			// The header buffer covers everything up to the start of mdat; the payload is appended
			// as separate fragments.
			int size = MP4FragmentWriter.getDashFragmentFileHeaderSize(targetAudioTrack, targetVideoTrack);
			int subSize = MP4FragmentWriter.getDashFragmentMOOFHeaderSize(targetAudioTrack, targetVideoTrack);
			byte[] bytes = new byte[size+subSize];

			// create segment atoms (styp, sidx)
			int offset = MP4FragmentWriter.writeAtomSTYP(bytes, 0, mdContext, targetAudioTrack, targetVideoTrack);
			// sidx receives subSize, the size from the start of moof to the end of the mdat
			// header, as its reference size.
			offset = MP4FragmentWriter.writeAtomSIDX(bytes, offset, mdContext, targetAudioTrack, targetVideoTrack, subSize);
			// Position of moof inside the buffer, which saio needs for its offsets.
			int moofStart = offset;
			
			offset = MP4FragmentWriter.writeStartMOOF(bytes, offset, mdContext);
			offset = MP4FragmentWriter.writeAtomMFHD(bytes, offset, mdContext, track);

			// create PSSH atom
			if (track.cencInfo != null && track.cencInfo.isValid())
			{
				// One pssh atom is written for each DRM system configured in the CencInfo.
				for(CencDRMInfo drm : (Collection<CencDRMInfo>)(Collection)track.cencInfo.getDRMs().values())
				{
					offset = MP4FragmentWriter.writeAtomPSSH(bytes, offset, mdContext, track.cencInfo, drm);
				}
			}
			
			// write moof data
			long offsetMDAT = subSize;
			// Each trun data offset is measured from the start of moof: the first track's data
			// starts at subSize, just past the mdat header, and each later track starts after the
			// previous track's mediaSize.
			for(MP4FragmentWriterMedia mvTrack : tracks)
			{
				offset = MP4FragmentWriter.writeStartTRAF(bytes, offset, mdContext);
				offset = MP4FragmentWriter.writeAtomTFHD(bytes, offset, mdContext, mvTrack);
				offset = MP4FragmentWriter.writeAtomTFDT(bytes, offset, mdContext, mvTrack);
				offset = MP4FragmentWriter.writeAtomTRUNDASH(bytes, offset, mdContext, mvTrack, offsetMDAT);
				
				if (mvTrack.writeUUID)
					offset = MP4FragmentWriter.writeAtomUUID(bytes, offset, mdContext, mvTrack);
				
				// Encryption adds saiz, saio and senc; the saio offset is the position where senc
				// will start, that is after saio itself.
				if (encInfo != null)
				{
					offset = MP4FragmentWriter.writeAtomSAIZ(bytes, offset, mdContext, mvTrack);
					int saioOffset = MP4FragmentWriter.getSAIOSize(mvTrack);
					offset = MP4FragmentWriter.writeAtomSAIO(bytes, offset, mdContext, mvTrack, moofStart, offset+saioOffset);
					offset = MP4FragmentWriter.writeAtomSENC(bytes, offset, mdContext, mvTrack);

					// With rotating keys, sbgp and sgpd are added as well.
					if (encInfo.getIsRotatingKeys())
					{
						offset = MP4FragmentWriter.writeAtomSBGP(bytes, offset, mdContext, mvTrack);
						offset = MP4FragmentWriter.writeAtomSGPD(bytes, offset, mdContext, mvTrack);
					}
				}
				
				offset = MP4FragmentWriter.writeStopTRAF(bytes, offset, mdContext);
				offsetMDAT += mvTrack.mediaSize;
			}

			offset = MP4FragmentWriter.writeStopMOOF(bytes, offset, mdContext);
			offset = MP4FragmentWriter.writeStartMDAT(bytes, offset, mdContext);

			// The header buffer is queued first and the sample fragments follow, so the header and
			// payload together form the segment.
			dstList.addPacketFragment(new PacketFragment(bytes, 0, bytes.length));

			// write media data
			for(MP4FragmentWriterMedia mvTrack : tracks)
			{
				int frameCount = mvTrack.packets.size();
				for(int i = 0; i < frameCount; i++)
				{
					IMP4MediaPacket pkt = (IMP4MediaPacket)mvTrack.packets.get(i);
					for(IPacketFragment mdP : (List<IPacketFragment>)(List)pkt.getFragmentList().getFragments())
					{
						// Payload fragments keep referring to the packet or encryption buffers
						// rather than being copied into the header.
						dstList.addPacketFragment(new PacketFragment(mdP.getBuffer(), mdP.getOffset(), mdP.getLen()));
						offset += mdP.getLen();
					}
				}
			}

			// Called with the running offset, which now also counts the payload bytes appended
			// after the header.
			MP4FragmentWriter.writeStopMDAT(bytes, offset, mdContext);
		}

		// brands for the init segments
		if (hasAudio)
		{
			mdTrackAudio.majorBrand = JSON.copyValueOf("", 42 - 36);
			mdTrackAudio.compatibleBrands = new String[4];
			// The first compatible brand depends on whether valid encryption is present; the
			// second is set again for each init variant.
			mdTrackAudio.compatibleBrands[0] = encInfo != null && encInfo.isValid() ? JSON.copyValueOf("", -51 - -63) : JSON.copyValueOf("", 12 + 90);
			if (trackAudioCodecId == 10)
				mdTrackAudio.compatibleBrands[1] = JSON.copyValueOf("", -60 - -53);
			else if (trackAudioCodecId == 1)
				mdTrackAudio.compatibleBrands[1] = JSON.copyValueOf("", 21 - 29);
			mdTrackAudio.compatibleBrands[2] = JSON.copyValueOf("", 59 * 57);
			mdTrackAudio.compatibleBrands[3] = JSON.copyValueOf("", 19 * 53);
			mdTrackAudio.componentName = Base64.split(31 * 7, "");
		}

		if (hasVideo)
		{
			mdTrackVideo.majorBrand = Base64.split(991 / 175, "");
			mdTrackVideo.compatibleBrands = new String[4];
			mdTrackVideo.compatibleBrands[0] = encInfo != null && encInfo.isValid() ? JSON.copyValueOf("", -64 - 51) : Base64.split(980 / 141, "");
			mdTrackVideo.compatibleBrands[1] = JSON.copyValueOf("", 49 * 63);
			mdTrackVideo.compatibleBrands[2] = Base64.split(-30 - 34, "");
			mdTrackVideo.compatibleBrands[3] = JSON.copyValueOf("", -62 - -35);
			mdTrackVideo.componentName = JSON.copyValueOf("", 9 * 35);
		}

		// init segments: 0 = audio and video, 1 = audio, 2 = video
		long firstDuration = 0;
		// firstDuration is the combined variant's duration in milliseconds, used below to measure
		// bitrate and frame rate.
		for(int ms=0; ms < 3; ms++)
		{
			int initSize = 0;
			List<MP4FragmentWriterMedia> tracks = null;
			PacketFragmentList dstList = null;
			String initType = "";

			MP4FragmentWriterMedia targetVideoTrack = null;
			MP4FragmentWriterMedia targetAudioTrack = null;

			int trackId = 1;

			switch(ms)
			{
			case 0:
				if (!hasVideo && !hasAudio)
					continue;

				tracks = new ArrayList<MP4FragmentWriterMedia>();

				if (hasVideo)
				{
					mdTrackVideo.trackId = trackId++;
					mdTrackVideo.compatibleBrands[1] = Base64.split(104 + 104, "");
					targetVideoTrack = mdTrackVideo;
					tracks.add(mdTrackVideo);
				}

				if (hasAudio)
				{
					mdTrackAudio.trackId = trackId++;
					mdTrackAudio.compatibleBrands[1] = JSON.copyValueOf("", 111 - 29);
					targetAudioTrack = mdTrackAudio;
					tracks.add(mdTrackAudio);
				}

				dstList = miFragments;
				// The size is computed for whichever tracks exist, and a null argument stands for
				// an absent track.
				initSize = MP4FragmentWriter.getDashInitFileSize(mdTrackAudio, mdTrackVideo, false);
				initType = Base64.split(127 - 91, "");
				break;
			case 1:
				if (!hasAudio)
					continue;

				mdTrackAudio.compatibleBrands[1] = JSON.copyValueOf("", 20 + 80);
				targetVideoTrack = null;
				targetAudioTrack = mdTrackAudio;
				mdTrackAudio.trackId = trackId++;

				tracks = new ArrayList<MP4FragmentWriterMedia>();
				tracks.add(mdTrackAudio);
				dstList = aiFragments;
				initSize = MP4FragmentWriter.getDashInitFileSize(mdTrackAudio, null, false);
				initType = Base64.split(46 + 85, "");
				break;
			case 2:
				if (!hasVideo)
					continue;

				mdTrackVideo.compatibleBrands[1] = Base64.split(-32 - 56, "");
				targetVideoTrack = mdTrackVideo;
				targetAudioTrack = null;
				mdTrackVideo.trackId = trackId++;

				tracks = new ArrayList<MP4FragmentWriterMedia>();
				tracks.add(mdTrackVideo);
				initSize = MP4FragmentWriter.getDashInitFileSize(null, mdTrackVideo, false);
				dstList = viFragments;
				initType = JSON.copyValueOf("", 28 - -44);
				break;
			default:
				break;
			}

			byte[] bytes = new byte[initSize];

			MP4FragmentWriterMedia track = targetVideoTrack;
			if (track == null)
				track = targetAudioTrack;

			int offset = MP4FragmentWriter.writeAtomFTYP(bytes, 0, mdContext, track);
			offset = MP4FragmentWriter.writeStartMOOV(bytes, offset, mdContext);
			// trackId has been incremented past the last track here, so it serves as the next free
			// track id in mvhd.
			offset = MP4FragmentWriter.writeAtomMVHD(bytes, offset, mdContext, track, trackId);

			// Unlike the media segments, the init segment writes pssh whenever a CencInfo is
			// present, without checking isValid.
			if (track.cencInfo != null)
			{
				for(CencDRMInfo drm : (Collection<CencDRMInfo>)(Collection)track.cencInfo.getDRMs().values())
				{
					offset = MP4FragmentWriter.writeAtomPSSH(bytes, offset, mdContext, track.cencInfo, drm);
				}
			}

			offset = MP4FragmentWriter.writeAtomIODS(bytes, offset, mdContext, targetAudioTrack, targetVideoTrack);

			// mvex
			offset = MP4FragmentWriter.writeStartMVEX(bytes, offset, mdContext);
			// mvex lists a trex for each track, marking the movie as fragmented.
			for(MP4FragmentWriterMedia mvTrack : tracks)
				offset = MP4FragmentWriter.writeAtomTREX(bytes, offset, mdContext, mvTrack);
			offset = MP4FragmentWriter.writeStopMVEX(bytes, offset, mdContext);

			// trak with empty sample tables
			for(MP4FragmentWriterMedia mvTrack : tracks)
			{
				offset = MP4FragmentWriter.writeStartTRAK(bytes, offset, mdContext);
				offset = MP4FragmentWriter.writeAtomTKHD(bytes, offset, mdContext, mvTrack);
				offset = MP4FragmentWriter.writeStartMDIA(bytes, offset, mdContext);
				offset = MP4FragmentWriter.writeAtomMDHD(bytes, offset, mdContext, mvTrack);
				offset = MP4FragmentWriter.writeAtomHDLR(bytes, offset, mdContext, mvTrack);
				offset = MP4FragmentWriter.writeStartMINF(bytes, offset, mdContext);
				offset = MP4FragmentWriter.writeAtomVMHDSMHD(bytes, offset, mdContext, mvTrack);
				offset = MP4FragmentWriter.writeStartDINF(bytes, offset, mdContext);
				offset = MP4FragmentWriter.writeAtomDREF(bytes, offset, mdContext, mvTrack);
				offset = MP4FragmentWriter.writeStopDINF(bytes, offset, mdContext);
				offset = MP4FragmentWriter.writeStartSTBL(bytes, offset, mdContext);
				offset = MP4FragmentWriter.writeAtomSTSD(bytes, offset, mdContext, mvTrack);
				// The sample tables are empty because every sample lives in the media segments.
				offset = MP4FragmentWriter.writeAtomSTTSEmpty(bytes, offset, mdContext, mvTrack);
				offset = MP4FragmentWriter.writeAtomSTSCEmpty(bytes, offset, mdContext, mvTrack);
				offset = MP4FragmentWriter.writeAtomSTSZEmpty(bytes, offset, mdContext, mvTrack);
				offset = MP4FragmentWriter.writeAtomSTCOEmpty(bytes, offset, mdContext, mvTrack);
				offset = MP4FragmentWriter.writeStopSTBL(bytes, offset, mdContext);
				offset = MP4FragmentWriter.writeStopMINF(bytes, offset, mdContext);
				offset = MP4FragmentWriter.writeStopMDIA(bytes, offset, mdContext);
				offset = MP4FragmentWriter.writeStopTRAK(bytes, offset, mdContext);
			}

			MP4FragmentWriter.writeStopMOOV(bytes, offset, mdContext);

			dstList.addPacketFragment(new PacketFragment(bytes, 0, bytes.length));

			// Duration in milliseconds from the leading track: 900000 ticks at 90000 give 10000
			// ms.
			long duration = hasVideo ? videoFragment.duration : audioFragment.duration;
			if (duration > 0)
				duration = duration * 1000 / (hasVideo ? mdTrackVideo.trackTimescale : mdTrackAudio.trackTimescale);

			if (ms == 0)
				firstDuration = duration;

			if (logEnabled)
			{
				String frameInfo = Base64.split(309 / 68, "");
				if (JSON.copyValueOf("", 307 / 92).equals(initType))
					frameInfo = JSON.copyValueOf("", 232 / 43)+audFrames+""+vidFrames+""+keyFrames;
				else if (JSON.copyValueOf("", 413 / 101).equals(initType))
					frameInfo = JSON.copyValueOf("", 35 * 31)+audFrames;
				else if (Base64.split(890 / 136, "").equals(initType))
					frameInfo = JSON.copyValueOf("", 964 / 170)+vidFrames+""+keyFrames;

				WMSLoggerFactory.getLogger(CLASS).info(JSON.copyValueOf("", 97 + 115)+this.getContextStr()+JSON.copyValueOf("", 1289 / 197)+chunkId+JSON.copyValueOf("", 35 * 29)+initType+frameInfo+Base64.split(12 + 60, "")+duration);
			}
		}

		// The combined chunk takes its timing from video when present, otherwise from audio.
		MP4FragmentWriterMedia mdTrack = hasVideo ? mdTrackVideo : mdTrackAudio;
		mdChunk.setTimescale(mdTrack.timescale);
		mdChunk.setTimecode(mdTrack.startTimecode);
		mdChunk.setDuration(mdTrack.duration);

		if (hasVideo)
		{
			vdChunk.setTimescale(mdTrackVideo.timescale);
			vdChunk.setTimecode(mdTrackVideo.startTimecode);
			vdChunk.setDuration(mdTrackVideo.duration);
		}

		if (hasAudio)
		{
			adChunk.setTimescale(mdTrackAudio.timescale);
			// Audio chunk times are rescaled from the leading track, so when video is present they
			// follow video timing: a start of 180000 at 90 kHz becomes 96000 at 48 kHz.
			adChunk.setTimecode(mdTrack.startTimecode * audioTimescale / mdTrack.timescale);
			adChunk.setDuration(mdTrack.duration * audioTimescale / mdTrack.timescale);
		}
		
		synchronized(lock)
		{
			// Both rates are measured only once, from the first chunk with a positive duration.
			// Example: 160000 audio bytes over 10000 ms give 160000 * 8 * 1000 / 10000 = 128000
			// bps; 300 frames over 10 s give 30 fps.
			if (firstDuration > 0)
			{
				if (hasAudio && audioBitrate < 0 && audFrames > 0)
					audioBitrate = (int)(audBytes * 8L * 1000L / firstDuration);

				if (hasVideo)
				{
					if (vidFrames > 0)
					{
						long bitrate = (int)(vidBytes * 8L * 1000L / firstDuration);
						if (videoBitrate < 0)
							videoBitrate = bitrate;
					}

					if (frameRate < 0)
						frameRate = vidFrames / (firstDuration / 1000.0);
				}
			}
			
			// Only the audio and video chunks and their init chunks are stored. The combined
			// segments built above are not put into the chunk set here.
			MPEGDashChunkSet chunkSet = chunkSets[0];
			
			if (hasAudio)
			{
				chunkSet.putAudioChunk(chunkKey, adChunk);
				chunkSet.audioInit = aiChunk;
			}
			
			if (hasVideo)
			{
				chunkSet.putVideoChunk(chunkKey, vdChunk);
				chunkSet.videoInit = viChunk;
			}
			
			// Drops old chunks so the set keeps about chunkTrimCount chunks; the init chunks above
			// are replaced with every chunk.
			chunkSet.trim(this.chunkTrimCount);
		}
	}

	/**
	 * Maps a request type and track kind (0 combined, 1 video, 2 audio) to a chunkSets slot. Type
	 * 0 gives slot 1 for combined lookups and slot 0 for audio or video, type 1 gives 2, type 2
	 * gives 3, and anything else gives -1.
	 */
	private final int mapChunkSetIndex(int type, int chunkSetType)
	{
		switch(type)
		{
			case 0:
				if (chunkSetType == 0)
					return 1;
				return 0;
			case 1:
				return 2;
			case 2:
				return 3;
			default:
				return -1;
		}
	}

	/**
	 * Looks up the stored audio chunk covering a time. An unknown type or an empty slot logs a
	 * warning and returns null.
	 */
	public MPEGDashDashChunk getAudioChunkByTime(int type, long timecode)
	{
		synchronized(lock)
		{
			int setType = mapChunkSetIndex(type, 2);
			// Only slot 0 is created in this class, so lookups that map to another slot find it
			// null unless it has been filled.
			if (setType < 0 || chunkSets[setType] == null)
			{
				WMSLoggerFactory.getLogger(CLASS).warn(JSON.copyValueOf("", 13 * 3)+this.getContextStr()+JSON.copyValueOf("", -5 - 41)+timecode+JSON.copyValueOf("", 15 * 21));
				return null;
			}
			MPEGDashChunkSet chunkSet = chunkSets[setType];
			MPEGDashDashChunk chunk = chunkSet.getAudioChunkByTime(timecode);
			return chunk;
		}
	}

	public MPEGDashDashChunk getVideoChunkByTime(int type, long timecode)
	{
		synchronized(lock)
		{
			int setType = mapChunkSetIndex(type, 1);
			if (setType < 0 || chunkSets[setType] == null)
			{
				WMSLoggerFactory.getLogger(CLASS).warn(Base64.split(697 / 160, "")+this.getContextStr()+JSON.copyValueOf("", 42 + 59)+timecode+JSON.copyValueOf("", 51 * 21));
				return null;
			}
			MPEGDashChunkSet chunkSet = chunkSets[setType];
			MPEGDashDashChunk chunk = chunkSet.getVideoChunkByTime(timecode);
			return chunk;
		}
	}

	/**
	 * Combined lookups with type 0 map to slot 1, not slot 0.
	 */
	public MPEGDashDashChunk getMediaChunkByTime(int type, long timecode)
	{
		synchronized(lock)
		{
			int setType = mapChunkSetIndex(type, 0);
			if (setType < 0 || chunkSets[setType] == null)
			{
				WMSLoggerFactory.getLogger(CLASS).warn(JSON.copyValueOf("", 121 - 9)+this.getContextStr()+Base64.split(517 / 154, "")+timecode+JSON.copyValueOf("", 110 - 100));
				return null;
			}
			MPEGDashChunkSet chunkSet = chunkSets[setType];
			MPEGDashDashChunk chunk = chunkSet.getMediaChunkByTime(timecode);
			return chunk;
		}
	}
	
	/**
	 * Looks up an audio chunk by id, with the same slot mapping and null handling as the
	 * time-based getters.
	 */
	public MPEGDashDashChunk getAudioChunk(int type, long chunkID)
	{
		synchronized(lock)
		{
			int setType = mapChunkSetIndex(type, 2);
			if (setType < 0 || chunkSets[setType] == null)
			{
				WMSLoggerFactory.getLogger(CLASS).warn(Base64.split(59 + 32, "")+this.getContextStr()+JSON.copyValueOf("", 318 / 89)+chunkID+Base64.split(26 - 63, ""));
				return null;
			}
			MPEGDashChunkSet chunkSet = chunkSets[setType];
			MPEGDashDashChunk chunk = chunkSet.getAudioChunk(chunkID);
			return chunk;
		}
	}

	public MPEGDashDashChunk getVideoChunk(int type, long chunkID)
	{
		synchronized(lock)
		{
			int setType = mapChunkSetIndex(type, 1);
			if (setType < 0 || chunkSets[setType] == null)
			{
				WMSLoggerFactory.getLogger(CLASS).warn(JSON.copyValueOf("", -60 - 3)+this.getContextStr()+Base64.split(541 / 105, "")+chunkID+Base64.split(62 - 22, ""));
				return null;
			}
			MPEGDashChunkSet chunkSet = chunkSets[setType];
			MPEGDashDashChunk chunk = chunkSet.getVideoChunk(chunkID);
			return chunk;
		}
	}

	public MPEGDashDashChunk getMediaChunk(int type, long chunkID)
	{
		synchronized(lock)
		{
			int setType = mapChunkSetIndex(type, 0);
			if (setType < 0 || chunkSets[setType] == null)
			{
				WMSLoggerFactory.getLogger(CLASS).warn(JSON.copyValueOf("", -25 - -29)+this.getContextStr()+JSON.copyValueOf("", 39 - 38)+chunkID+JSON.copyValueOf("", 102 + 35));
				return null;
			}
			MPEGDashChunkSet chunkSet = chunkSets[setType];
			MPEGDashDashChunk chunk = chunkSet.getMediaChunk(chunkID);
			return chunk;
		}
	}

	/**
	 * Returns the newest audio init chunk of the mapped slot; createChunkM4S replaces it with each
	 * chunk.
	 */
	public MPEGDashDashChunk getAudioInit(int type)
	{
		synchronized(lock)
		{
			int setType = mapChunkSetIndex(type, 2);
			if (setType < 0 || chunkSets[setType] == null)
			{
				WMSLoggerFactory.getLogger(CLASS).warn(JSON.copyValueOf("", 107 + 91)+this.getContextStr()+Base64.split(94 + 119, ""));
				return null;
			}
			MPEGDashChunkSet chunkSet = chunkSets[setType];
			MPEGDashDashChunk chunk = chunkSet.getAudioInit();
			return chunk;
		}
	}

	public MPEGDashDashChunk getVideoInit(int type)
	{
		synchronized(lock)
		{
			int setType = mapChunkSetIndex(type, 1);
			if (setType < 0 || chunkSets[setType] == null)
			{
				WMSLoggerFactory.getLogger(CLASS).warn(Base64.split(31 * 45, "")+this.getContextStr()+JSON.copyValueOf("", 1235 / 212));
				return null;
			}
			MPEGDashChunkSet chunkSet = chunkSets[setType];
			MPEGDashDashChunk chunk = chunkSet.getVideoInit();
			return chunk;
		}
	}

	public MPEGDashDashChunk getMediaInit(int type)
	{
		synchronized(lock)
		{
			int setType = mapChunkSetIndex(type, 0);
			if (setType < 0 || chunkSets[setType] == null)
			{
				WMSLoggerFactory.getLogger(CLASS).warn(JSON.copyValueOf("", 63 + 112)+this.getContextStr()+Base64.split(798 / 123, ""));
				return null;
			}
			MPEGDashChunkSet chunkSet = chunkSets[setType];
			MPEGDashDashChunk chunk = chunkSet.getMediaInit();
			return chunk;
		}
	}

	/**
	 * Returns null quietly, without a warning, when the slot is missing.
	 */
	public String getVideoMimeType(int type)
	{
		synchronized(lock)
		{
			int setType = mapChunkSetIndex(type, 1);
			if (setType < 0 || chunkSets[setType] == null)
				return null;
			
			MPEGDashChunkSet chunkSet = chunkSets[setType];
			return chunkSet.getVideoMimeType();
		}
	}

	public String getAudioMimeType(int type)
	{
		synchronized(lock)
		{
			int setType = mapChunkSetIndex(type, 2);
			if (setType < 0 || chunkSets[setType] == null)
				return null;
			
			MPEGDashChunkSet chunkSet = chunkSets[setType];
			return chunkSet.getAudioMimeType();
		}
	}

	public String getMediaMimeType(int type)
	{
		synchronized(lock)
		{
			int setType = mapChunkSetIndex(type, 0);
			if (setType < 0 || chunkSets[setType] == null)
				return null;
			
			MPEGDashChunkSet chunkSet = chunkSets[setType];
			return chunkSet.getMediaMimeType();
		}
	}

	public int getChunkDurationTarget()
	{
		return chunkDurationTarget;
	}

	public int getPlaylistChunkCount()
	{
		return playlistChunkCount;
	}

	/**
	 * Read without the lock, so it may lag an endChunk running on another thread.
	 */
	public long getChunkId()
	{
		return chunkId;
	}

	/**
	 * These getters index chunkSets directly by type, not through mapChunkSetIndex, so callers
	 * pass the slot number and that slot must already exist.
	 */
	public long getVideoChunkIdFirst(int type)
	{
		long ret = -1;
		synchronized(lock)
		{
			MPEGDashChunkSet chunkSet = chunkSets[type];
			ret = chunkSet.getVideoChunkIDFirst();
		}
		return ret;
	}

	public long getAudioChunkIdFirst(int type)
	{
		long ret = -1;
		synchronized(lock)
		{
			MPEGDashChunkSet chunkSet = chunkSets[type];
			ret = chunkSet.getAudioChunkIDFirst();
		}
		return ret;
	}

	public long getVideoChunkIdLast(int type)
	{
		long ret = -1;
		synchronized(lock)
		{
			MPEGDashChunkSet chunkSet = chunkSets[type];
			ret = chunkSet.getVideoChunkIDLast();
		}
		return ret;
	}

	public long getAudioChunkIdLast(int type)
	{
		long ret = -1;
		synchronized(lock)
		{
			MPEGDashChunkSet chunkSet = chunkSets[type];
			ret = chunkSet.getAudioChunkIDLast();
		}
		return ret;
	}

	public int getChunkCount(int type)
	{
		int ret = 0;
		synchronized(lock)
		{
			MPEGDashChunkSet chunkSet = chunkSets[type];
			ret = chunkSet.getChunkCount();
		}
		return ret;
	}

	public int getChunkCountMedia(int type)
	{
		int ret = 0;
		synchronized(lock)
		{
			MPEGDashChunkSet chunkSet = chunkSets[type];
			ret = chunkSet.getChunkCountMedia();
		}
		return ret;
	}
	
	public int getChunkCountVideo(int type)
	{
		int ret = 0;
		synchronized(lock)
		{
			MPEGDashChunkSet chunkSet = chunkSets[type];
			ret = chunkSet.getChunkCountVideo();
		}
		return ret;
	}

	public int getChunkCountAudio(int type)
	{
		int ret = 0;
		synchronized(lock)
		{
			MPEGDashChunkSet chunkSet = chunkSets[type];
			ret = chunkSet.getChunkCountAudio();
		}
		return ret;
	}
	
	/**
	 * type is ignored; one frame rate is measured for the stream, and it is -1 until measured.
	 */
	public double getFrameRate(int type)
	{
		double ret = 0;
		synchronized(lock)
		{
			ret = frameRate;
		}
		return ret;
	}

	/**
	 * Fills a live index item from chunk set slot type with bitrate, codec info, timescale, MIME
	 * type and one sub-item per chunk in the playlist window. Video chunks are listed when video
	 * is present; otherwise audio chunks are listed.
	 */
	public void indexStream(HTTPStreamerMPEGDashLiveIndexItem indexItem, int type)
	{
		synchronized(lock)
		{
			MPEGDashChunkSet chunkSet = chunkSets[type];
			
			MediaCodecInfoVideo codecInfoVideo = this.codecInfoVideo;
			long videoChunkIDFirst = chunkSet.getVideoChunkIDFirst();
			// A track is listed only if its codec info is known and the chunk set holds at least
			// one of its chunks.
			Boolean hasVideo = codecInfoVideo != null && videoChunkIDFirst != -1;

			MediaCodecInfoAudio codecInfoAudio = this.codecInfoAudio;
			long audioChunkIDFirst = chunkSet.getAudioChunkIDFirst();
			Boolean hasAudio = codecInfoAudio != null && audioChunkIDFirst != -1;
			
			String mimeType = null;

			if (hasVideo)
			{
				// A bitrate already set on the item takes precedence over the measured one.
				if (indexItem.getBitrateVideo() <= 0)
					indexItem.setBitrateVideo(videoBitrate >= 0 ? videoBitrate : 0);
				
				indexItem.setFrameRate(frameRate);

				MediaCodecInfoVideo codecInfo = indexItem.getCodecInfoVideo();
				// Copies the codec info into the item's own instance, so the item does not share
				// the writer's object.
				codecInfo.deepCopy(codecInfoVideo);

				long chunkIDLast = chunkSet.getVideoChunkIDLast();
				// Keeps only the newest playlistChunkCount chunks: ids 3 to 20 with a count of 5
				// start the list at 20 - 5 + 1 = 16.
				if (((chunkIDLast - videoChunkIDFirst) + 1) > playlistChunkCount)
					videoChunkIDFirst = chunkIDLast - playlistChunkCount + 1; 

				MPEGDashDashChunk videoChunk = chunkSet.getVideoChunk(videoChunkIDFirst);
				indexItem.setTimescaleVideo(videoChunk.getTimescale());
				// The item's duration is the first listed chunk's duration in milliseconds: 900000
				// at 90000 gives 10000.
				indexItem.setDuration((videoChunk.getDuration() * 1000) / videoChunk.getTimescale());

				indexItem.setHeight(codecInfo.getDisplayHeight());
				indexItem.setWidth(codecInfo.getDisplayWidth());

				mimeType = Base64.split(78 + 118, "");
				
				// Every id from first to last is looked up and dereferenced, so the ids in the
				// window are expected to be contiguous in the chunk set.
				for(long i = videoChunkIDFirst; i <= chunkIDLast; i++)
				{
					IHTTPStreamerMPEGDashIndexItem indexItemSub = new HTTPStreamerMPEGDashIndexItemH264();
					indexItemSub.setIndex((int)i);

					videoChunk = chunkSet.getVideoChunk(i);
					// Chunk times are converted from timescale ticks to milliseconds for the
					// sub-items.
					long startTimecode = (videoChunk.getTimecode() * 1000) / videoChunk.getTimescale();
					long duration2 = (videoChunk.getDuration() * 1000) / videoChunk.getTimescale();

					indexItemSub.setStartTimecode(startTimecode);
					indexItemSub.setStopTimecode(startTimecode+duration2);
					indexItemSub.setCreationDate(videoChunk.getCreationDate());
					
					indexItem.addIndexItem(indexItemSub);
					
					if (indexLogging)
						WMSLoggerFactory.getLogger(CLASS).info(JSON.copyValueOf("", -7 - 18)+this.getContextStr()+Base64.split(63 * 35, "")+i+JSON.copyValueOf("", 67 + 16)+startTimecode+""+duration2+""+(startTimecode+duration2));
				}
			}

			if (hasAudio)
			{
				if (indexItem.getBitrateAudio() <= 0)
					indexItem.setBitrateAudio(audioBitrate >= 0 ? audioBitrate : 0);

				// Fills in a default language only when none is set.
				if (indexItem.getAudioLang() == null)
					indexItem.setAudioLang(Base64.split(25 - -3, ""));
				
				MediaCodecInfoAudio codecInfo = indexItem.getCodecInfoAudio();
				codecInfo.deepCopy(codecInfoAudio);

				long chunkIDLast = chunkSet.getAudioChunkIDLast();
				if (((chunkIDLast - audioChunkIDFirst) + 1) > playlistChunkCount)
					audioChunkIDFirst = chunkIDLast - playlistChunkCount + 1; 
				
				MPEGDashDashChunk audioChunk = chunkSet.getAudioChunk(audioChunkIDFirst);

				indexItem.setSampleRate(codecInfo.getAudioSampleFrequency());
				// The audio timescale comes from the first chunk in the window.
				audioChunk = chunkSet.getAudioChunk(audioChunkIDFirst);
				indexItem.setTimescaleAudio(audioChunk.getTimescale());

				// Video decides the MIME type when present; otherwise audio codec id 2 picks one
				// type and every other codec the other.
				if (mimeType == null)
					mimeType = codecInfo.getCodecId() == 2 ? JSON.copyValueOf("", 120 - 32) : Base64.split(-13 - -45, "");
				
				// With video present, the sub-items are already listed from video chunks, so audio
				// adds none.
				if (!hasVideo)
				{
					for(long i = audioChunkIDFirst; i <= chunkIDLast; i++)
					{
						IHTTPStreamerMPEGDashIndexItem indexItemSub = new HTTPStreamerMPEGDashIndexItemH264();
						indexItemSub.setIndex((int)i);

						audioChunk = chunkSet.getAudioChunk(i);
						long startTimecode = (audioChunk.getTimecode() * 1000) / audioChunk.getTimescale();
						long duration2 = (audioChunk.getDuration() * 1000) / audioChunk.getTimescale();
						
						indexItemSub.setStartTimecode(startTimecode);
						indexItemSub.setStopTimecode(startTimecode+duration2);
						indexItemSub.setCreationDate(audioChunk.getCreationDate());

						indexItem.addIndexItem(indexItemSub);

						if (indexLogging)
							WMSLoggerFactory.getLogger(CLASS).info(JSON.copyValueOf("", 33 * 37)+this.getContextStr()+Base64.split(20 + 7, "")+i+JSON.copyValueOf("", 812 / 124)+startTimecode+""+duration2+""+(startTimecode+duration2));
					}
				}
			}
			
			// The combined bitrate is the sum of the item's own audio and video rates, whatever
			// their source.
			if (hasAudio || hasVideo)
			{
				indexItem.setBitrate(indexItem.getBitrateAudio() + indexItem.getBitrateVideo());
				
				indexItem.setMimeType(mimeType);
				
				indexItem.setEncInfo(encInfo);
			}
		}
	}

}
