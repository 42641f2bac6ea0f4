/*
 * Packages one live stream into DASH segments by handing nearly all work to one
 * MPEGDashWriterHandler, which it creates, replaces and queries. init reads its settings from the
 * packetizer and application properties. When a valid CencInfo is found, init also wraps that key
 * for repeaters. The internal* methods take stream starts, resets and packets, and starting or
 * resetting installs a fresh handler. Every query passes to the current handler, or returns null,
 * 0 or -1 when there is none yet. The lock object guards the current stream, the codec ids and the
 * handler swap in resetStream, and getLock hands it to other code.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.cenc.CencInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.LiveStreamPacketizerPacketHolder;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.file.HTTPStreamerMPEGDashLiveIndexItem;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashUtils;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.httpstreamer.util.LiveRepeaterKey;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;

import java.util.Arrays;
import java.util.List;

public class LiveStreamPacketizerMPEGDash extends LiveStreamPacketizerBase
{
	public static final int STREAMMODE_TS = 1;
	public static final int STREAMMODE_MP3 = 2;
	public static final int STREAMMODE_AAC = 3;

	public static final int MAXCHUNKLOGCOUNT = 10;
	public static final int CHUNKDURATIONTOLERANCE = 500;
	public static final int PLAYSTARTTOLERANCE = 500;

	public static final int AUDIOGROUPCOUNT = 3;

	public static final int WAITFORCODECTIME = 8000;

	protected static final Class<LiveStreamPacketizerMPEGDash> CLASS = LiveStreamPacketizerMPEGDash.class;
	protected static final String CLASSNAME = "";
	
	/**
	 * Packetizer-level and application-level property sets; several settings below are read from
	 * both, with the later lookup winning.
	 */
	protected WMSProperties props = null;
	protected WMSProperties appProps = null;

	/**
	 * Current handler that owns the segments. It stays null until startWriter, resetStream or
	 * startChunk creates one, which is why every accessor checks it first.
	 */
	private MPEGDashWriterHandler writerHandler = null;
	/**
	 * Keeps the handler replaced by resetStream reachable until repeaterItemsMPEGDashflushed
	 * clears it.
	 */
	private MPEGDashWriterHandler previousWriterHandler = null;
	/**
	 * Monitor shared with callers through getLock, so outside code can synchronize on the same
	 * object as resetStream and the repeater queries.
	 */
	private Object lock = new Object();

	private IMediaStream currentStream = null;

    private int audioCodec = -1;
	private int videoCodec = -1;
	
	protected String randomSessionStr = null;
	private boolean randomizeMediaName = false;
	
	protected String liveRepeaterEncryptionSharedSecret = null;
	protected String originRepeaterContext = null;
	private IHTTPStreamerApplicationContext httpStreamerAppContext = null;

    /**
     * Current content-key info; replaced by init, updateCencInfo and startChunk, and may be null
     * when no key applies.
     */
    private CencInfo cencInfo = null;

	/**
	 * Keeps -1 unless a property supplies a value in init.
	 */
	private long minimumUpdatePeriod = -1L;
	private boolean mpdPublishTime = false;
	private boolean strictSpecComplianceForAST = false;
	private boolean hbbtvLiveProfileEnabled = false;
	private String additionalLiveProfiles = null;
	
	public void init(String streamName, String packetizerName, IApplicationInstance appInstance, LiveStreamPacketizerItem packetizerDef)
	{
		super.init(streamName, packetizerName, appInstance, packetizerDef);

		this.props = getProperties();
		this.appProps = appInstance.getProperties();
		this.httpStreamerAppContext = appInstance.getHTTPStreamerApplicationContext(Base64.split(101 + 118, ""), true);

		// Each setting passes the field's current value as the default, so an absent property
		// leaves the initializer in place; for example minimumUpdatePeriod stays -1.
		this.minimumUpdatePeriod = props.getPropertyLong(JSON.copyValueOf("", 55 * 39), this.minimumUpdatePeriod);
		this.mpdPublishTime = props.getPropertyBoolean(Base64.split(-5 - -24, ""), this.mpdPublishTime);
		this.strictSpecComplianceForAST = props.getPropertyBoolean(JSON.copyValueOf("", 27 * 17), this.strictSpecComplianceForAST);
		this.hbbtvLiveProfileEnabled = props.getPropertyBoolean(Base64.split(59 * 61, ""), this.hbbtvLiveProfileEnabled);
		this.additionalLiveProfiles = props.getPropertyStr(JSON.copyValueOf("", 102 + 119), this.additionalLiveProfiles);
		
		// Eight random characters drawn once per init and exposed unchanged through
		// getRandomSessionStr.
		randomSessionStr = HTTPStreamerUtils.getRandomString(8);
        // Four chained lookups, each using the previous result as its default. The last property
        // actually present wins, so the application values read later can override the packetizer
        // ones.
        this.randomizeMediaName = props.getPropertyBoolean(Base64.split(74 + 109, ""), this.randomizeMediaName);
        this.randomizeMediaName = appProps.getPropertyBoolean(Base64.split(-30 - 20, ""), this.randomizeMediaName);
        this.randomizeMediaName = props.getPropertyBoolean(Base64.split(395 / 71, ""), this.randomizeMediaName);
        this.randomizeMediaName = appProps.getPropertyBoolean(JSON.copyValueOf("", 23 * 45), this.randomizeMediaName);

		// Same chaining for the repeater shared secret: an application property, when present,
		// overrides the packetizer value.
		liveRepeaterEncryptionSharedSecret = props.getPropertyStr(JSON.copyValueOf("", 1092 / 225), liveRepeaterEncryptionSharedSecret);
		liveRepeaterEncryptionSharedSecret = appProps.getPropertyStr(JSON.copyValueOf("", 14 - 12), liveRepeaterEncryptionSharedSecret);

        // Ties the wrapped repeater key to this server and this packetizer's context string;
        // applyRepeaterKey uses it together with the shared secret.
        originRepeaterContext = LiveRepeaterKey.getServerGUID()+""+getContextStr();

		// Timecode -1 and no previous info ask for the starting key info. The key is wrapped and
		// logged only when the result exists and isValid.
		this.cencInfo = MPEGDashUtils.getCencInfo(appInstance, streamName, this, -1, null);
		if (this.cencInfo != null && this.cencInfo.isValid())
		{
			applyRepeaterKey();
			WMSLoggerFactory.getLogger(CLASS).info(Base64.split(57 * 55, "") + this.getContextStr() + JSON.copyValueOf("", -51 - 3) + this.cencInfo.getKID());
		}
	}

    /**
     * Wraps the current content key with the shared secret and origin context and stores the
     * result on cencInfo. A null result leaves any earlier repeater bytes in place. Callers check
     * first that cencInfo is non-null and valid, because this dereferences it directly.
     */
    private final void applyRepeaterKey()
	{
		byte[] encRepeaterBytes = null;
		encRepeaterBytes = LiveRepeaterKey.encryptionKeyToRepeaterKeyEx(cencInfo.getEncKeyBytes(), liveRepeaterEncryptionSharedSecret, originRepeaterContext);
		if (encRepeaterBytes != null)
		{
			this.cencInfo.setEncRepeaterBytes(encRepeaterBytes);
		}
	}

	/**
	 * Fetches key info for timecode, passing the current info along. The repeater key is
	 * re-wrapped and the change logged only when the key bytes differ from before. Returns the new
	 * info, which may be null.
	 */
	public CencInfo updateCencInfo(long timecode)
	{
		byte[] oldEncryptionKeyBytes = null;
		if (this.cencInfo != null && this.cencInfo.isValid())
		{
			// Cloned so the comparison below still sees the old bytes even if the returned info
			// reuses or changes the same array.
			oldEncryptionKeyBytes = this.cencInfo.getEncKeyBytes().clone();
		}
		
		this.cencInfo = MPEGDashUtils.getCencInfo(super.appInstance, super.streamName, this, timecode, this.cencInfo);
		// When there was no valid key before, the old array is null and Arrays.equals is false, so
		// a key appearing for the first time is also wrapped and logged.
		if (this.cencInfo != null && this.cencInfo.isValid() && !Arrays.equals(this.cencInfo.getEncKeyBytes(), oldEncryptionKeyBytes))
		{
			applyRepeaterKey();
			WMSLoggerFactory.getLogger(CLASS).info(JSON.copyValueOf("", -43 - -16) + this.getContextStr() + Base64.split(-8 - 41, "") + timecode + Base64.split(1419 / 206, "") + this.cencInfo.getKID());
		}
		
		return this.cencInfo;
	}


	public Object getLock()
	{
		return lock;
	}

	/**
	 * Records activity with the wall-clock time before forwarding. Packets arriving while no
	 * handler exists are dropped after the touch.
	 */
	public void internalHandlePacket(IMediaStream stream, AMFPacket packet)
	{
        touch(System.currentTimeMillis());
		if (writerHandler != null)
			writerHandler.handlePacket(stream, packet);
	}

	
	/**
	 * startWriter must run first so that startStream reaches the newly created handler rather than
	 * the one it replaces.
	 */
	public void internalStartStream(IMediaStream stream)
	{
		startWriter(stream);
		if (writerHandler != null)
			writerHandler.startStream(stream);
	}

	/**
	 * A reset logs and swaps in a fresh handler but, unlike internalStartStream, does not call
	 * startStream on it.
	 */
	public void internalResetStream(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(CLASS).info(Base64.split(652 / 119, "") + stream.getContextStr() + "");
		startWriter(stream);
	}


	/**
	 * The new handler receives the cencInfo value current at this moment.
	 */
	private final void createWriterHandler()
	{
		writerHandler = new MPEGDashWriterHandler();
		writerHandler.init(this, streamName, cencInfo);
	}

	/**
	 * Only the currentStream assignment is synchronized; the handler itself is replaced before the
	 * lock is taken.
	 */
	private final void startWriter(IMediaStream stream)
	{
		createWriterHandler();
		synchronized (lock)
		{
			currentStream = stream;
		}
	}

	/**
	 * Indexing, and the count and frame-rate queries below, always address index 0 of the handler.
	 */
	public void indexStream(HTTPStreamerMPEGDashLiveIndexItem item)
	{
		if (writerHandler != null)
		{
			writerHandler.indexStream(item, 0);
		}
	}

	public int getChunkCount()
	{
		int ret = 0;
		if (writerHandler != null)
			ret = writerHandler.getChunkCount(0);
		return ret;
	}
	
	public int getChunkCountMedia()
	{
		int ret = 0;
		if (writerHandler != null)
			ret = writerHandler.getChunkCountMedia(0);
		return ret;
	}

	public int getChunkCountVideo()
	{
		int ret = 0;
		if (writerHandler != null)
			ret = writerHandler.getChunkCountVideo(0);
		return ret;
	}

	public int getChunkCountAudio()
	{
		int ret = 0;
		if (writerHandler != null)
			ret = writerHandler.getChunkCountAudio(0);
		return ret;
	}
	
	public double getFrameRate()
	{
		double ret = 0.0;
		if (writerHandler != null)
			ret = writerHandler.getFrameRate(0);
		return ret;
	}
	
    /**
     * Codec ids are written under the shared lock so that code holding the lock sees a consistent
     * value.
     */
    public void setAudioCodec(int audioCodec)
     {
         synchronized (lock)
         {
             this.audioCodec = audioCodec;
         }
     }

	public void setVideoCodec(int videoCodec)
	{
		synchronized (lock)
		{
			this.videoCodec = videoCodec;
		}
	}

    /**
     * Time-based lookups pass streamIndex and timecode through unchanged and give null when no
     * handler exists.
     */
    public MPEGDashDashChunk getAudioChunkByTime(int streamIndex, long timecode)
    {
        if(writerHandler != null)
            return writerHandler.getAudioChunkByTime(streamIndex, timecode);
        return null;
    }
	
	public MPEGDashDashChunk getVideoChunkByTime(int streamIndex, long timecode)
	{
        if(writerHandler != null)
            return writerHandler.getVideoChunkByTime(streamIndex, timecode);
		return null;
	}

	public MPEGDashDashChunk getMediaChunkByTime(int streamIndex, long timecode)
	{
		if (writerHandler != null)
			return writerHandler.getMediaChunkByTime(streamIndex, timecode);
		return null;
	}

	public MPEGDashDashChunk getAudioChunk(int streamIndex, long timecode)
	{
		if (writerHandler != null)
			return writerHandler.getAudioChunk(streamIndex, timecode);
		return null;
	}
	
	public MPEGDashDashChunk getVideoChunk(int streamIndex, long timecode)
	{
		if (writerHandler != null)
			return writerHandler.getVideoChunk(streamIndex, timecode);
		return null;
	}

	public MPEGDashDashChunk getMediaChunk(int streamIndex, long timecode)
	{
		if (writerHandler != null)
			return writerHandler.getMediaChunk(streamIndex, timecode);
		return null;
	}

	public MPEGDashDashChunk getAudioInit(int streamIndex)
	{
		if (writerHandler != null)
			return writerHandler.getAudioInit(streamIndex);
		return null;
	}
	
	public MPEGDashDashChunk getVideoInit(int streamIndex)
	{
		if (writerHandler != null)
			return writerHandler.getVideoInit(streamIndex);
		return null;
	}

	public MPEGDashDashChunk getMediaInit(int streamIndex)
	{
		if (writerHandler != null)
			return writerHandler.getMediaInit(streamIndex);
		return null;
	}

    /**
     * MIME types come from the handler; each is null until a handler exists.
     */
    public String getVideoMimeType(int streamIndex)
    {
    	if(writerHandler != null)
    		return writerHandler.getVideoMimeType(streamIndex);
    	return null;
    }

	public String getAudioMimeType(int streamIndex)
	{
		if (writerHandler != null)
			return writerHandler.getAudioMimeType(streamIndex);
		return null;
	}

	public String getMediaMimeType(int streamIndex)
	{
		if (writerHandler != null)
			return writerHandler.getMediaMimeType(streamIndex);
		return null;
	}

	/**
	 * Bitrates read 0 until a handler exists.
	 */
	public long getBitrateAudio()
	{
		if (writerHandler != null)
			return writerHandler.getBitrateAudio();
		return 0;
	}

	public long getBitrateVideo()
	{
		if (writerHandler != null)
			return writerHandler.getBitrateVideo();
		return 0;
	}

	public long getBitrate()
	{
		if (writerHandler != null)
			return writerHandler.getBitrate();
		return 0;
	}

	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		if (writerHandler != null)
			return writerHandler.getCodecInfoVideo();
		return null;
	}

	/**
	 * Codec info set while no handler exists is discarded, and a later handler swap starts without
	 * it.
	 */
	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo)
	{
		if (writerHandler != null)
			writerHandler.setCodecInfoVideo(codecInfoVideo);
	}

	public MediaCodecInfoAudio getCodecInfoAudio()
	{
		if (writerHandler != null)
			return writerHandler.getCodecInfoAudio();
		return null;
	}

	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio)
	{
		if (writerHandler != null)
			writerHandler.setCodecInfoAudio(codecInfoAudio);
	}
	
	/**
	 * Unlike the other forwarders, this creates a handler on demand, so chunks can be built
	 * without internalStartStream. A handler created here is built with the previous cencInfo. The
	 * supplied encInfo then becomes the field value and is passed into this startChunk call.
	 */
	public void startChunk(int streamIndex, int chunkIndex, int packetIndex, long timecode, String segmentName, CencInfo encInfo)
	{
		if (writerHandler == null)
			createWriterHandler();

		if (writerHandler != null)
		{
			this.cencInfo = encInfo;
			writerHandler.startChunk(streamIndex, chunkIndex, packetIndex, timecode, segmentName, this.cencInfo);	
		}
	}
	
	public void endChunk(long timecode)
	{
		if (writerHandler != null)
		{
			writerHandler.endChunk(timecode);
		}
	}

	public void addToChunk(LiveStreamPacketizerPacketHolder packetHolder)
	{
		if (writerHandler != null)
		{
			writerHandler.addToChunk(packetHolder);
		}
	}
	
	/**
	 * Under the lock, the old handler is kept in previousWriterHandler and reset, then a new
	 * handler is installed. With no handler, nothing happens and none is created.
	 */
	public void resetStream()
	{
		synchronized (lock)
		{
			if (writerHandler != null)
			{
		        previousWriterHandler = writerHandler;
				writerHandler.resetStream();
				createWriterHandler();
			}
		}
	}
	
	/**
	 * Drops the reference that resetStream kept once the caller reports that repeater items have
	 * been flushed.
	 */
	public void repeaterItemsMPEGDashflushed()
    {
        if (previousWriterHandler != null)
        {
        	previousWriterHandler = null;
        }
    }

	/**
	 * Returns -1 with no handler. The read holds the lock so it does not interleave with the swap
	 * in resetStream.
	 */
	public long getRepeaterLastSeqence()
	{
		long ret = -1;

		synchronized (lock)
	 	{
	 		if (writerHandler != null)
				ret = writerHandler.getRepeaterLastSeqence();
		}

		return ret;
	}
	
	/**
	 * Appends to the caller's list under the lock and passes prevSequence to the handler. With no
	 * handler, arr is left untouched.
	 */
	public void getRepeaterItemsMPEGDash(List<MPEGDashRepeaterHolder> arr, long prevSequence)
	{
		synchronized (lock)
	 	{
	 		if (writerHandler != null)
				writerHandler.getRepeaterItemsMPEGDash(arr, prevSequence);
		}
	}

	public boolean isRandomizeMediaName()
	{
		return randomizeMediaName;
	}

	public void setRandomizeMediaName(boolean randomizeMediaName)
	{
		this.randomizeMediaName = randomizeMediaName;
	}

	/**
	 * With a single chunk the count is 1 and this is false; with no handler the count is 0, so it
	 * is also false.
	 */
	public boolean isPlaylistReady()
	{
		// at least 2 segments are needed before the playlist is ready
		return getChunkCount() > 1;
	}
	
	/**
	 * First and last chunk ids at index 0, or -1 when no handler exists; all four are read under
	 * the lock.
	 */
	public long getVideoChunkIdFirst()
	{
		long ret = -1;
		synchronized (lock)
		{
			if (writerHandler != null)
				ret = writerHandler.getVideoChunkIdFirst(0);
		}
		return ret;
	}

	public long getAudioChunkIdFirst()
	{
		long ret = -1;
		synchronized (lock)
		{
			if (writerHandler != null)
				ret = writerHandler.getAudioChunkIdFirst(0);
		}
		return ret;
	}
	
	public long getVideoChunkIdLast()
	{
		long ret = -1;
		synchronized (lock)
		{
			if (writerHandler != null)
				ret = writerHandler.getVideoChunkIdLast(0);
		}
		return ret;
	}

	public long getAudioChunkIdLast()
	{
		long ret = -1;
		synchronized (lock)
		{
			if (writerHandler != null)
				ret = writerHandler.getAudioChunkIdLast(0);
		}
		return ret;
	}

	public String getRandomSessionStr()
	{
		return randomSessionStr;
	}

	/**
	 * Both playlist settings read -1 when no handler exists.
	 */
	public int getChunkDurationTarget()
	{
		int ret = -1;
		synchronized (lock)
		{
			if (writerHandler != null)
				ret = writerHandler.getChunkDurationTarget();
		}
		return ret;
	}

	public int getPlaylistChunkCount()
	{
		int ret = -1;
		synchronized (lock)
		{
			if (writerHandler != null)
				ret = writerHandler.getPlaylistChunkCount();
		}
		return ret;
	}

	/**
	 * Starts at 10000 and chains five lookups, each using the previous value as its default: a
	 * stream-level key, an application key, a second stream-level key and a second application
	 * key. The last one present wins. Stream-level keys apply only when the virtual host has a
	 * packetizer definition for streamName. Example: with nothing set the result is 10000; with
	 * only the first stream-level key set to 6000 it is 6000.
	 */
	public static int getChunkDurationTarget(IApplicationInstance appInstance, String streamName)
	{
		WMSProperties props = appInstance.getLiveStreamPacketizerProperties();
		WMSProperties streamProps = null;
		LiveStreamPacketizerItem streamPacketizerDef = appInstance.getVHost().getLiveStreamPacketizerList().getLiveStreamPacketizerDef(streamName);
		if (streamPacketizerDef != null)
			streamProps = streamPacketizerDef.getProperties();

		int defaultVal = 10000;
		if (streamProps != null)
			defaultVal = streamProps.getPropertyInt(JSON.copyValueOf("", 1163 / 221), defaultVal);
		int val = props.getPropertyInt(Base64.split(33 - 17, ""), defaultVal);
		if (streamProps != null)
			val = streamProps.getPropertyInt(Base64.split(92 + 37, ""), val);
		val = props.getPropertyInt(Base64.split(644 / 109, ""), val);
		return val;
	}

	public long getMinimumUpdatePeriod()
	{
		return minimumUpdatePeriod;
	}

	public boolean getMpdPublishTime()
	{
		return mpdPublishTime;
	}

	public boolean isStrictSpecComplianceForAST()
	{
		return strictSpecComplianceForAST;
	}
	
	public boolean isHbbtvLiveProfileEnabled()
	{
		return hbbtvLiveProfileEnabled;
	}
	
	public String getAdditionalLiveProfiles()
	{
		return additionalLiveProfiles;
	}
	
	/**
	 * May be null, and startChunk or updateCencInfo can replace it between calls.
	 */
	public CencInfo getEncInfo()
	{
		return cencInfo;
	}
}
