/*
 * Publishes a live MPEG-DASH stream to a remote HTTP ingest server. createOutputItem picks the
 * init segments and the newest media chunks from the packetizer. sendOutput PUTs each chunk,
 * records it in per-track playlists through createPlaylistEntry, rebuilds and PUTs an MPD
 * manifest, then DELETEs entries that have fallen out of the window. createGroupPlaylist builds
 * the manifest from one or more instances' playlist state, and it locks each instance's
 * playlistMap, the same lock that sendOutput and createPlaylistEntry hold while they change that
 * state. connect must run before sendAdaptiveGroupPlaylist, because that method reads the pusher's
 * retry count.
 */
package com.lanteza.wms.pushpublish.protocol.mpegdash;

import com.lanteza.io.HTTPByteReader;
import com.lanteza.io.HTTPByteReaderResult;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.cenc.CencDRMInfo;
import com.lanteza.wms.drm.cenc.CencInfo;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer.HTTPStreamerApplicationContextMPEGDashStreamer;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.LiveStreamPacketizerMPEGDash;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.MPEGDashDashChunk;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.ac3.AC3Frame;
import com.lanteza.wms.media.ac3.AC3Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.pushpublish.model.IPushPublishHTTPAdaptiveGroup;
import com.lanteza.wms.pushpublish.model.IPushPublishHTTPOutputBuilder;
import com.lanteza.wms.pushpublish.model.PushPublishContext;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPAkamaiBase;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPOutputItem;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPOutputItemChunk;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPPlaylistList;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPPlaylistMap;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPPusher;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.time.FastDateFormat;

/**
 * Serves both as an output builder for its own stream and as a member of an adaptive group. Its
 * playlists, init entries and packetizer can therefore be read by another instance's
 * createGroupPlaylist to describe several renditions in one manifest.
 */
public class PushPublishHTTPMPEGDashAkamai extends PushPublishHTTPAkamaiBase implements IPushPublishHTTPAdaptiveGroup, IPushPublishHTTPOutputBuilder
{
	public static final Class<PushPublishHTTPMPEGDashAkamai> CLASS = PushPublishHTTPMPEGDashAkamai.class;
	public static final String CLASSNAME = "";

	public static final String LIVESTREAMPACKETIZER_NAME = "";
	public static final String HTTPADAPTER_NAME = "";
	public static final String PLAYLISTNAME = "";
	
	public static final int NONE = -1;
	public static final int VIDEO = 0;
	public static final int AUDIO = 1;
	
	public static final String TYPEPLACEHOLDER = ""; 
	public static final String BITRATEKBPSPLACHOLDER = "";
	public static final String BITRATEKBPSSTRING = "";
	public static final String REPRESENTATIONID = "";
	public static final String STARTTIMEPLACHOLDER = "";
	public static final String INITCHUNKFILENAMETEMPLATE = "";
	public static final String INITCHUNKFILENAME = "";
	public static final String MEDIACHUNKFILENAMETEMPLATE = "";
	public static final String MEDIACHUNKFILENAME = "";
	/**
	 * Expected packetizer chunk duration in milliseconds. createOutputItem only logs a warning
	 * when the packetizer target differs from it. The value also seeds the per-instance duration
	 * written into the manifest.
	 */
	public static final int AKAMAIMPEGDASHCHUNKDURATION = 6000;
	public static final String DATEFORMAT = "";
	
	// these bitrates are used in the manifest if the packetizer reports no bitrate
	public static final int BITRATE_DEFAULT_AUDIO = 96000;
	public static final int BITRATE_DEFAULT_VIDEO = 500000;

	/**
	 * Formats manifest dates in GMT with a US locale. FastDateFormat instances are thread-safe, so
	 * this one instance is shared by every manifest build.
	 */
	protected FastDateFormat fastDateFormat = FastDateFormat.getInstance(JSON.copyValueOf("", 53 + 36), SystemUtils.gmtTimeZone, Locale.US);
	
    /**
     * Chunk duration in milliseconds that createGroupPlaylist converts to a duration string for
     * the manifest.
     */
    private int akamaiChunkDuration = AKAMAIMPEGDASHCHUNKDURATION;
	/**
	 * Created by connect and cleared by disconnect. sendAdaptiveGroupPlaylist reads its retry
	 * count, so it may only run between those two calls.
	 */
	private PushPublishHTTPPusher pusher = null;
	/**
	 * When true, sendOutput sends an HTTP DELETE for each playlist entry marked for deletion and
	 * removes that entry from the front of its playlist.
	 */
	private boolean deleteSentChunks = true;
	/**
	 * Attempt and success counters for chunk PUTs, chunk DELETEs and playlist PUTs. Success means
	 * a 2xx status, or the faked 200 used when fakePosts is on. disconnect logs all of them.
	 */
	private int chunkPostCount = 0;
	private int chunkPostSuccessCount = 0;
	private int chunkDeleteCount = 0;
	private int chunkDeleteSuccessCount = 0;
	private int playlistPostCount = 0;
	private int playlistPostSuccessCount = 0;
	/**
	 * Sum of chunk payload sizes and manifest string lengths, counted only for uploads that got a
	 * 2xx.
	 */
	private long bytesSent = 0;
	/**
	 * Remembers which track getLastChunkId last found a chunk id on, so that later calls read that
	 * track first and only switch once it reports none.
	 */
	private int lastChunkIdType = NONE;

	/**
	 * Held while sendOutput builds its single-member manifest and while resetNewPacketizer changes
	 * the playlist count, so those two never interleave.
	 */
	private Object groupPlaylistLock = new Object();	// synchronize for group playlist

	// used instead of the bitrate based id when set
	private String representationId = null;

	// Manifest Video Pieces (ChunkIndex, Timecode, Duration and Path of chunk) 
    protected PushPublishHTTPPlaylistList playlistVideo = null;

    //  Manifest Audio Pieces (Same as video by type)
    protected PushPublishHTTPPlaylistList playlistAudio = null;

	// Init chunks for audio and video 
    protected PushPublishHTTPMPEGDashPlaylistEntry initVideo = null;
    /**
     * Set by createPlaylistEntry when an init segment arrives. EntryInfo and createGroupPlaylist
     * treat a track as absent until its init entry exists.
     */
    protected PushPublishHTTPMPEGDashPlaylistEntry initAudio = null;
	
    /**
     * Packetizer of the latest output item, assigned at the start of sendOutput. Manifest building
     * reads codec info, bitrates, encryption info and manifest options from it.
     */
    protected LiveStreamPacketizerMPEGDash playlistPacketizer = null;
	
    /**
     * Sets the cross-session playlist name, the playlist name and the protocol name before
     * delegating to the base init. Application properties may then override the ingress domain
     * suffix, the ingress and playback domain overrides, and redundancy-manifest support.
     */
    @Override
    public void init(IApplicationInstance appInstance, String streamName, IMediaStream stream, HashMap<String, String> cupertinoPushConfig, HashMap<String, String> propertyMap, boolean mimeTypeNoExt)
    {
    	playlistCrossName = JSON.copyValueOf("", 78 - 46)+appInstance.getContextStr()+""+streamName;
    	playlistName = JSON.copyValueOf("", 46 + 31);
    	akamaiProtocolName = Base64.split(672 / 146, "");
    	
    	// The three names above are assigned first, so they are already in place while the base
    	// initialization runs.
    	super.init(appInstance, streamName, stream, cupertinoPushConfig, propertyMap, mimeTypeNoExt);
    	
		WMSProperties props = appInstance.getProperties();
		httpIngressDomainSuffix            = props.getPropertyStr(Base64.split(5 * 25, ""), httpIngressDomainSuffix);
		// Two property keys feed the same suffix, and each lookup uses the current value as its
		// default. The second key wins when both are set, and the first key's value is kept when
		// only it is set.
		httpIngressDomainSuffix            = props.getPropertyStr(Base64.split(55 * 59, ""), httpIngressDomainSuffix);
		httpIngressDomainOverride          = props.getPropertyStr(JSON.copyValueOf("", 1056 / 216), httpIngressDomainOverride);
		httpPlaybackDomainOverride         = props.getPropertyStr(JSON.copyValueOf("", 24 - 51), httpPlaybackDomainOverride);
		this.supportRedundancyManifests    = props.getPropertyBoolean(JSON.copyValueOf("", -41 - -45), this.supportRedundancyManifests);
    }

    // returns true if in any of the listed groups the playlist was updated after sentTimestamp
    @Override
    public Boolean groupPlaylistNeedsUpdating(long sentTimestamp, List<List<IPushPublishHTTPAdaptiveGroup>> all, List<List<IPushPublishHTTPAdaptiveGroup>> groupLists)
	{
    	// Stays false unless some member's playlist is newer than sentTimestamp. The break only
    	// ends the scan of the current inner list; later lists are still visited but cannot reset
    	// the result.
    	Boolean needsUpdate = false;
    	
    	if (groupLists.size() <= 0)
        	return false;

        for (List<IPushPublishHTTPAdaptiveGroup> l : groupLists)
        {
        	if (l.size() <= 0)
        		continue;

        	for (IPushPublishHTTPAdaptiveGroup m : l)
        	{
        		PushPublishHTTPMPEGDashAkamai pushPublishHTTPMPEGDash = (PushPublishHTTPMPEGDashAkamai)m;
				synchronized(pushPublishHTTPMPEGDash.playlistMap)
				{
					// createPlaylistEntry stamps lastUpdate with the wall clock only when a media
					// chunk is added, never for an init segment. An init-only change therefore
					// does not request a new group playlist.
					if (pushPublishHTTPMPEGDash.playlistMap.lastUpdate > sentTimestamp)
					{
						needsUpdate = true;
						break;
					}
				}
        	}
    	}
    	
    	return needsUpdate;
    }
    
    /**
     * Snapshot of one member's playlist window, taken under that member's playlistMap lock. It
     * holds the first kept entry and the last entry per track with their list indexes, plus the
     * packetizer used to describe them. Null entry fields mean that track is not active.
     */
    class EntryInfo
    {
    	protected PushPublishHTTPMPEGDashPlaylistEntry firstEntryVideo = null;
    	protected PushPublishHTTPMPEGDashPlaylistEntry firstEntryAudio = null;
    	protected PushPublishHTTPMPEGDashPlaylistEntry lastEntryVideo = null;
    	protected PushPublishHTTPMPEGDashPlaylistEntry lastEntryAudio = null;
    	protected int firstChunkIndexVideo = 0;
    	protected int firstChunkIndexAudio = 0;
    	protected int lastChunkIndexVideo = 0;
    	protected int lastChunkIndexAudio = 0;
    	LiveStreamPacketizerMPEGDash packetizer = null;
    	
    	public EntryInfo(PushPublishHTTPMPEGDashAkamai pushPublishHTTPMPEGDash)
    	{
			synchronized(pushPublishHTTPMPEGDash.playlistMap)
			{
				packetizer = pushPublishHTTPMPEGDash.playlistPacketizer;

	    		// A track is active only when it has a non-empty playlist, an init entry and codec
	    		// info from the packetizer. createGroupPlaylist repeats the same test when
	    		// deciding which adaptation sets to write.
	    		Boolean hasVideo = pushPublishHTTPMPEGDash.playlistVideo != null && 
						           !pushPublishHTTPMPEGDash.playlistVideo.entries.isEmpty() && 
						           pushPublishHTTPMPEGDash.initVideo != null &&
						           packetizer.getCodecInfoVideo() != null;
	    		Boolean hasAudio = pushPublishHTTPMPEGDash.playlistAudio != null && 
						           !pushPublishHTTPMPEGDash.playlistAudio.entries.isEmpty() && 
						           pushPublishHTTPMPEGDash.initAudio != null &&
						           packetizer.getCodecInfoAudio() != null;

	    		if (!hasVideo && !hasAudio)		// this isn't configured or is inactive 
	    			return;

				if (hasVideo)
				{
					List pl = pushPublishHTTPMPEGDash.playlistVideo.entries;
		            // Leading entries already marked for deletion are skipped, because sendOutput
		            // builds the manifest before it removes them. Example: entries [marked,
		            // marked, kept, kept] give a first index of 2 and a last index of 3.
		            while (firstChunkIndexVideo <= pl.size() - 1 && ((PushPublishHTTPMPEGDashPlaylistEntry)pl.get(firstChunkIndexVideo)).delete)
		            	firstChunkIndexVideo++;
		     
					lastChunkIndexVideo = pl.size() - 1;
					firstEntryVideo		= (PushPublishHTTPMPEGDashPlaylistEntry)pl.get(firstChunkIndexVideo);
					lastEntryVideo 		= (PushPublishHTTPMPEGDashPlaylistEntry)pl.get(lastChunkIndexVideo);
				}

				if (hasAudio)
				{
					List pl = pushPublishHTTPMPEGDash.playlistAudio.entries;
					while (firstChunkIndexAudio <= pl.size() - 1 && ((PushPublishHTTPMPEGDashPlaylistEntry)pl.get(firstChunkIndexAudio)).delete)
		            	firstChunkIndexAudio++;

					lastChunkIndexAudio = pl.size() - 1;
					firstEntryAudio 	= (PushPublishHTTPMPEGDashPlaylistEntry)pl.get(firstChunkIndexAudio);
					lastEntryAudio		= (PushPublishHTTPMPEGDashPlaylistEntry)pl.get(lastChunkIndexAudio);
				}
			}
    	}
    }
    

    // generate a group playlist from the current group playlist information
    // groupLists is a list of lists of groups that are related
    @Override
    public String createGroupPlaylist(String sessionId, List<List<IPushPublishHTTPAdaptiveGroup>> all, List<List<IPushPublishHTTPAdaptiveGroup>> groupLists)
    {
        // Builds the MPD manifest text. Any exception is logged and whatever was appended up to
        // that point is returned, so a caller can receive an incomplete manifest.
        StringBuffer sb = new StringBuffer();
        PushPublishHTTPMPEGDashAkamai pushPublishHTTPMPEGDash = null;
        
        try
        {
        	// Empty group lists, or an empty first group, produce an empty string.
        	if (groupLists.size() <= 0)
        		return sb.toString();
        	
        	List<IPushPublishHTTPAdaptiveGroup> l = groupLists.get(0);
        	
        	if (l.size() <= 0)
        		return sb.toString();
            
        	// More than one member in the first group means alternate renditions. That adds a base
        	// URL to the manifest and a base URL to each video and audio representation.
        	Boolean hasAltRenditions = l.size() > 1; 

        	// Presentation-wide timing comes from the first member of the first group. Video
        	// entries are preferred, and audio is used only when that member has no active video.
        	pushPublishHTTPMPEGDash = (PushPublishHTTPMPEGDashAkamai)l.get(0);
        	
			EntryInfo info = new EntryInfo(pushPublishHTTPMPEGDash);
        	PushPublishHTTPMPEGDashPlaylistEntry firstEntry = info.firstEntryVideo != null ? info.firstEntryVideo : info.firstEntryAudio;
        	PushPublishHTTPMPEGDashPlaylistEntry lastEntry = info.lastEntryVideo != null ? info.lastEntryVideo : info.lastEntryAudio;
			
			// Returns an empty string when the first member has neither an active video track nor
			// an active audio track.
			if (firstEntry == null || firstEntry.chunk == null || lastEntry == null || lastEntry.chunk == null)
				return sb.toString();

			MPEGDashDashChunk firstChunk = firstEntry.chunk;
			MPEGDashDashChunk lastChunk = lastEntry.chunk;
			
			// Each term is divided by the timescale separately. Example at timescale 90000: a
			// first timecode of 900000 gives a 10000 ms offset. A last chunk at 1440000 lasting
			// 540000 then gives 16000 + 6000 - 10000 = 12000 ms of duration.
			long presentationTimeOffsetMs = firstChunk.getTimecode() * 1000 / firstChunk.getTimescale();
			long mediaPresentationDurationMs = lastChunk.getTimecode() * 1000 / lastChunk.getTimescale() +
					lastChunk.getDuration() * 1000 / lastChunk.getTimescale() - presentationTimeOffsetMs;
			
			int startNumber = 0;
			long pto = 0;
			long ast = 0;
			
			// Availability start is the first chunk's creation time minus its duration, and strict
			// mode also subtracts the offset. Example: a chunk created at T with a 6000 ms
			// duration and a 10000 ms offset gives T - 6000, or T - 16000 in strict mode.
			if (info.packetizer.isStrictSpecComplianceForAST())
			{
				if (startNumber == 0)
					pto = 0;
				else
					pto = presentationTimeOffsetMs;

				ast = firstChunk.getCreationDate().getTime() - 
						(firstChunk.getDuration() * 1000 / firstChunk.getTimescale()) -
						presentationTimeOffsetMs;
			}
			else
			{
				pto = 0;
				ast = firstChunk.getCreationDate().getTime() -
						(firstChunk.getDuration() * 1000 / firstChunk.getTimescale());						
			}
			
			Date availabilityStartTime = new Date(ast);

			int chunkDurationTarget = info.packetizer.getChunkDurationTarget();
			// Time until the next chunk should exist, plus a one-second margin. Example: a last
			// chunk created 2000 ms ago with a 6000 ms target gives 6000 + 1000 - 2000 = 5000 ms.
			// If it was created 8000 ms ago, the result of -1000 is raised to 1000.
			long minimumUpdatePeriodMs = lastChunk.getCreationDate().getTime() + chunkDurationTarget + 1000 - new Date().getTime();  
			
			if (minimumUpdatePeriodMs <= 0)
				minimumUpdatePeriodMs = 1000;
			
			// Any packetizer value other than -1 replaces the computed period outright.
			long minimumUpdateStrPeriod = info.packetizer.getMinimumUpdatePeriod();
			if (minimumUpdateStrPeriod != -1)
				minimumUpdatePeriodMs = minimumUpdateStrPeriod;

			boolean mpdPublishTime = info.packetizer.getMpdPublishTime();
			boolean hbbtvLiveProfileEnabled = info.packetizer.isHbbtvLiveProfileEnabled();
			String additionalLiveProfiles = info.packetizer.getAdditionalLiveProfiles();
			// One and a half chunk targets, e.g. 9000 ms for a 6000 ms target, computed in integer
			// arithmetic.
			int suggestedPresentationDelay = chunkDurationTarget * 3 / 2;

			sb.append(JSON.copyValueOf("", 11 * 47));	
			sb.append(Base64.split(16 - 4, ""));
			sb.append(JSON.copyValueOf("", 112 - 86));
			sb.append(Base64.split(2 - 50, ""));
		
			// DRM namespace declarations are written only when the packetizer has valid encryption
			// info. DRMs that return a null namespace are skipped.
			CencInfo encInfo = info.packetizer.getEncInfo();
			if (encInfo != null && encInfo.isValid())
			{
				sb.append(Base64.split(51 * 33, ""));

				Map drms = encInfo.getDRMs();
				if (drms != null)
				{
					for(CencDRMInfo drm : (Collection<CencDRMInfo>)drms.values())
					{
						String nameSpace = drm.getNameSpaceString();
						if (nameSpace != null)
							sb.append(Base64.split(-7 - 57, "`abcd")+nameSpace+"\n");
					}
				}
			}

			sb.append(Base64.split(430 / 69, ""));
			
			// When startNumber is not 2, the HbbTV live profile is used if the packetizer enables
			// it, otherwise the default profile. Each comma-free entry of the packetizer's
			// additional profiles is trimmed and appended.
			String profiles;
			if (startNumber == 2)
				profiles = Base64.split(-16 - 15, "");
			else if (hbbtvLiveProfileEnabled)
				profiles = Base64.split(600 / 146, "");
			else
				profiles = JSON.copyValueOf("", 39 * 25);
			if (!StringUtils.isEmpty(additionalLiveProfiles))
			{
				String[] profileArray = additionalLiveProfiles.split("");
				for (String s : profileArray)
				{
					profiles += "" + s.trim();
				}
			}
			
			sb.append(JSON.copyValueOf("", 5 + 28) + profiles + "" + "\n");
			sb.append(JSON.copyValueOf("", 62 - 45));
			sb.append(JSON.copyValueOf("", -52 - -9) + MPEGDashUtils.millisToDurationStr(minimumUpdatePeriodMs) + JSON.copyValueOf("", 786 / 214) + "\n");
			
			// The publish time attribute uses the current time, and it is only written when the
			// packetizer asks for it.
			if (mpdPublishTime)
				sb.append(JSON.copyValueOf("", 66 + 73) + fastDateFormat.format(new Date()) + Base64.split(55 * 33, "") + "\n");

			sb.append(Base64.split(-61 - 48, "")   + fastDateFormat.format(availabilityStartTime) + JSON.copyValueOf("", 550 / 89) + "\n");
			sb.append(Base64.split(-2 + 14, "") + MPEGDashUtils.millisToDurationStr(mediaPresentationDurationMs) + "" + "\n");
			sb.append(JSON.copyValueOf("", -38 - -15) + MPEGDashUtils.millisToDurationStr(suggestedPresentationDelay) + Base64.split(-47 - -42, "") + "\n");
			sb.append(Base64.split(15 * 7, "")  + MPEGDashUtils.millisToDurationStr(this.akamaiChunkDuration) + Base64.split(70 + 7, "") + "\n");
			sb.append(Base64.split(19 * 45, ""));
			// A null sessionId, which is what sendOutput passes, makes the manifest id fall back
			// to the destination stream name.
			sb.append(JSON.copyValueOf("", 22 - 10) + (sessionId == null ? pushPublishHTTPMPEGDash.getDstStreamName() : sessionId) + Base64.split(101 - 24, "") + "\n");
			sb.append(Base64.split(-15 - -56, ""));
			
			if (hasAltRenditions)
			{
				// The base URL is taken from the playback URL, cut at the position where the
				// destination stream name is found in it.
				String httpPlaybackURL = pushPublishHTTPMPEGDash.getAkamaiPlaybackURL();
				int i = httpPlaybackURL.indexOf(""+pushPublishHTTPMPEGDash.getDstStreamName()+"");
				String baseURL = httpPlaybackURL.substring(0, i+1);
				
				sb.append(JSON.copyValueOf("", -4 - 62)+baseURL+JSON.copyValueOf("", 55 * 11)+"\n");	
			}
			
			sb.append(Base64.split(119 - 48, "") + 0 + JSON.copyValueOf("", 3 + 109) + MPEGDashUtils.millisToDurationStr(pto) + JSON.copyValueOf("", 824 / 133) + "\n");

			// Adaptation set ids count up from 0 through the pre-increment. Every video set is
			// numbered before any audio set because the video pass runs first.
			int adaptationSetId = -1;

			// video adaptation sets
			for(List<IPushPublishHTTPAdaptiveGroup> variantGroup : groupLists)
			{
				// A variant group gets a video adaptation set only if at least one of its members
				// has an active video track. The loop stops at the first such member.
				Boolean hasVideo = false;
				for(IPushPublishHTTPAdaptiveGroup adaptiveGroup : variantGroup)
				{
					PushPublishHTTPMPEGDashAkamai member = (PushPublishHTTPMPEGDashAkamai)adaptiveGroup;

					synchronized(member.playlistMap)
					{
						MediaCodecInfoVideo codecInfoVideo = member.playlistPacketizer.getCodecInfoVideo();
						hasVideo |= member.playlistVideo != null && 
								    !member.playlistVideo.entries.isEmpty() && 
								    member.initVideo != null &&
								    codecInfoVideo != null;
						if (hasVideo)				// one active member is enough
							break;
					}
				}

				if (!hasVideo)
					continue;

				String adaptationSetType = JSON.copyValueOf("", 67 - 33);
				sb.append(JSON.copyValueOf("", 74 + 99) + ++adaptationSetId + Base64.split(876 / 173, "") + adaptationSetType + Base64.split(88 + 23, "") + "\n");

				// The largest width, height and frame rate over the members go on the adaptation
				// set. The Differs flags record whether any member deviates, which decides below
				// whether per-representation values are kept.
				int maxWidth = 0;
				int maxHeight = 0;
				double maxFrameRate = 0.0;
				boolean widthDiffers = false;
				boolean heightDiffers = false;
				boolean frameRateDiffers = false;
				int memberIndex = -1;
				List<String> representationKeys = new ArrayList<String>();

				for(IPushPublishHTTPAdaptiveGroup adaptiveGroup : variantGroup)
				{
					PushPublishHTTPMPEGDashAkamai member = (PushPublishHTTPMPEGDashAkamai)adaptiveGroup;
					EntryInfo memberInfo = new EntryInfo(member);
					memberIndex++;

					synchronized(member.playlistMap)
					{
						LiveStreamPacketizerMPEGDash memberPacketizer = memberInfo.packetizer;
						MediaCodecInfoVideo codecInfoVideo = memberPacketizer.getCodecInfoVideo();

						// Content protection is written from the first member's encryption info
						// only, so every representation in the set is described with that key id
						// and those DRMs.
						if (memberIndex == 0)
						{
							CencInfo memberEncInfo = memberPacketizer.getEncInfo();
							if (memberEncInfo != null && memberEncInfo.isValid())
							{
								sb.append(JSON.copyValueOf("", 37 * 7) + memberEncInfo.getAlgorithmString() + Base64.split(55 * 29, "") + memberEncInfo.getKID() + Base64.split(18 + 101, "") + "\n");

								Map memberDrms = memberEncInfo.getDRMs();
								if (memberDrms != null)
								{
									for(CencDRMInfo drm : (Collection<CencDRMInfo>)memberDrms.values())
									{
										String contentProtection = drm.getMPEGDashCPString(Base64.split(-39 - 53, "$%&'()*+"), memberEncInfo.getIsRotatingKeys());
										if (contentProtection != null)
											sb.append(contentProtection);
									}
								}
							}
						}

						String sessionAttribute = "";
						if (memberPacketizer.isRandomizeMediaName())
							sessionAttribute = JSON.copyValueOf("", 515 / 119) + memberPacketizer.getRandomSessionStr();

						long bitrateVideo = memberPacketizer.getBitrateVideo();
						// Bandwidth is the packetizer bitrate truncated to whole kbps, or the
						// default when no bitrate is reported. Example: 1234567 becomes 1234000,
						// and 0 becomes 500000.
						long bandwidth = bitrateVideo > 0 ? bitrateVideo / 1000 * 1000 : BITRATE_DEFAULT_VIDEO;
						String streamPath = appInstance.getContextStr() + "" + member.dstStreamName;
						// Timescale is taken from this member's first kept video entry, which
						// EntryInfo guarantees exists because the set passed the activity test.
						long timescale = memberInfo.firstEntryVideo.chunk.getTimescale();

						// Frame rate is rounded to three decimals, e.g. 29.97002997 becomes 29.97.
						// The first member never sets the differs flag, because the maximum starts
						// at 0.0.
						double frameRate = Math.round(memberPacketizer.getFrameRate() * 1000.0) / 1000.0;
						frameRateDiffers |= frameRate != maxFrameRate && maxFrameRate != 0.0;
						maxFrameRate = Math.max(maxFrameRate, frameRate);

						String codecs = MPEGDashUtils.videoCodecIdToString(codecInfoVideo.getCodecId(), codecInfoVideo);
						int displayWidth = codecInfoVideo.getDisplayWidth();
						int displayHeight = codecInfoVideo.getDisplayHeight();
						String sizeAttributes = Base64.split(445 / 99, "") + displayWidth + JSON.copyValueOf("", 49 - 18) + displayHeight + Base64.split(11 * 35, "") + MPEGDashUtils.frameRateToFrString(frameRate) + JSON.copyValueOf("", 36 + 13);

						widthDiffers |= displayWidth != maxWidth && maxWidth != 0;
						heightDiffers |= displayHeight != maxHeight && maxHeight != 0;
						maxWidth = Math.max(maxWidth, displayWidth);
						maxHeight = Math.max(maxHeight, displayHeight);

						// Uses the id given to setRepresentationId, or otherwise one derived from
						// the playlist bitrate in kbps (2500000 gives 2500). This is the same
						// derivation createPlaylistEntry uses for uploaded chunk names, so the
						// templates resolve to the uploaded files.
						String rid = member.representationId;
						if (rid == null)
							rid = JSON.copyValueOf("", 29 - 13).replace("", member.playlistVideo.bitrate / 1000 + "");

						String mediaTemplate = Base64.split(47 * 55, "").replace("", JSON.copyValueOf("", 7 * 13)).replace(JSON.copyValueOf("", 1186 / 172), rid);
						String initTemplate = JSON.copyValueOf("", 1155 / 200).replace("", Base64.split(-34 - -37, "")).replace(Base64.split(97 + 100, ""), rid);
						String adaptationSetHeader = Base64.split(57 * 51, "");

						if (startNumber == 0)
						{
							// the segment timeline is written once per adaptation set
							if (memberIndex == 0)
							{
								sb.append(adaptationSetHeader);
								// The timeline is built from the first member's chunks only. Its
								// first entry carries both the start timecode and the duration,
								// and later entries carry only a duration, following the DASH rule
								// that an entry without a time continues from the previous one.
								for(int chunkIndex = memberInfo.firstChunkIndexVideo; chunkIndex <= memberInfo.lastChunkIndexVideo; chunkIndex++)
								{
									MPEGDashDashChunk chunk = ((PushPublishHTTPMPEGDashPlaylistEntry)member.playlistVideo.entries.get(chunkIndex)).chunk;
									long timecode = chunk.getTimecode();
									long duration = chunk.getDuration();
									long endTimecode = duration + timecode;

									if (chunkIndex == memberInfo.firstChunkIndexVideo)
									{
										sb.append(JSON.copyValueOf("", 6 - 32) + timescale + Base64.split(-21 - 44, "") + initTemplate + JSON.copyValueOf("", -6 - 13) + mediaTemplate + Base64.split(75 - 66, "") + "\n");
										sb.append(Base64.split(-4 + 51, ""));
										sb.append(JSON.copyValueOf("", 61 + 45) + timecode + JSON.copyValueOf("", 29 * 15) + duration + Base64.split(1285 / 246, "") + "\n");
									}
									else
									{
										sb.append(JSON.copyValueOf("", -49 - -11) + duration + Base64.split(43 - 28, "") + "\n");
									}
								}
								sb.append(Base64.split(617 / 205, ""));
								sb.append(JSON.copyValueOf("", -126 + 127));
							}

							// Representations are de-duplicated within a set by bandwidth plus
							// codecs. Example: members at 1234567 and 1234999 bps with the same
							// codec both map to 1234000, so only the first is written.
							String representationKey = bandwidth + "" + codecs;
							if (!representationKeys.contains(representationKey))
							{
								// With alternate renditions each representation is closed
								// separately and gets its own base URL, built from the member's
								// destination stream name and session string.
								if (hasAltRenditions)
								{
									sb.append(Base64.split(1055 / 246, "") + rid + Base64.split(322 / 60, "") + codecs + JSON.copyValueOf("", 58 - 36) + sizeAttributes + Base64.split(41 + 33, "") + bandwidth + Base64.split(-22 - -9, "") + "\n");
									sb.append(JSON.copyValueOf("", 462 / 89) + member.getDstStreamName() + "" + memberPacketizer.getRandomSessionStr() + "" + Base64.split(-54 - 12, "") + "\n");
									sb.append(JSON.copyValueOf("", 701 / 146));
								}
								else
								{
									sb.append(Base64.split(99 - 50, "") + rid + JSON.copyValueOf("", 21 * 21) + codecs + Base64.split(44 - 52, "") + sizeAttributes + JSON.copyValueOf("", 14 + 106) + bandwidth + JSON.copyValueOf("", 122 + 76) + "\n");
								}
								representationKeys.add(representationKey);
							}
						}
					}
				}

				// After the set is closed, its header placeholders are filled with the collected
				// maximum height, width, aspect ratio and frame rate. Each value is prefixed
				// according to whether the members differed.
				sb.append(Base64.split(56 - -43, ""));

				// fill in the adaptation set attributes collected over all representations
				String heightAttribute = (heightDiffers ? Base64.split(44 + 116, "") : Base64.split(788 / 240, "")) + Base64.split(509 / 124, "") + maxHeight + "";
				int heightIndex = sb.indexOf(Base64.split(3 * 33, ""));
				sb.replace(heightIndex, heightIndex + JSON.copyValueOf("", 7 - -64).length(), heightAttribute);

				String widthAttribute = (widthDiffers ? Base64.split(114 + 4, "") : Base64.split(43 * 25, "")) + Base64.split(-54 - -51, "") + maxWidth + "";
				int widthIndex = sb.indexOf(JSON.copyValueOf("", 109 + 94));
				sb.replace(widthIndex, widthIndex + Base64.split(25 * 29, "").length(), widthAttribute);

				String aspectRatio = MPEGDashUtils.frameSizeToArString(maxWidth, maxHeight);
				// When no aspect ratio can be derived from the maximum size, the placeholder is
				// replaced by a single space.
				String aspectRatioAttribute = aspectRatio == null ? " " : Base64.split(21 * 31, "") + aspectRatio + Base64.split(25 * 27, "");
				int aspectRatioIndex = sb.indexOf(JSON.copyValueOf("", 827 / 245));
				sb.replace(aspectRatioIndex, aspectRatioIndex + JSON.copyValueOf("", 70 + 55).length(), aspectRatioAttribute);

				String frameRateAttribute = (frameRateDiffers ? JSON.copyValueOf("", 515 / 152) : JSON.copyValueOf("", 2 - -38)) + JSON.copyValueOf("", 41 * 33) + MPEGDashUtils.frameRateToFrString(maxFrameRate) + "";
				int frameRateIndex = sb.indexOf(JSON.copyValueOf("", -39 - -13));
				sb.replace(frameRateIndex, frameRateIndex + JSON.copyValueOf("", 206 / 57).length(), frameRateAttribute);

				// per representation attributes are kept only if they differ
				int widthFrom = 0;
				int widthPos;
				// When widths differ, each per-representation width marker is rewritten and the
				// scan continues past it. Otherwise each marker is removed together with the text
				// up to and including the next space.
				while ((widthPos = sb.indexOf(Base64.split(51 - 28, ""), widthFrom)) != -1)
				{
					if (widthDiffers)
					{
						widthFrom = widthPos + Base64.split(41 * 55, "").length();
						sb.replace(widthPos, widthFrom, Base64.split(21 * 47, ""));
						continue;
					}
					widthFrom = sb.indexOf(" ", widthPos + 1);
					sb.replace(widthPos, widthFrom + 1, "");
				}

				int heightFrom = 0;
				int heightPos;
				// Height markers get the same keep-or-remove treatment, driven by heightDiffers.
				while ((heightPos = sb.indexOf(Base64.split(-14 - -4, ""), heightFrom)) != -1)
				{
					if (heightDiffers)
					{
						heightFrom = heightPos + Base64.split(54 + 86, "").length();
						sb.replace(heightPos, heightFrom, Base64.split(2 - -59, ""));
						continue;
					}
					heightFrom = sb.indexOf(" ", heightPos + 1);
					sb.replace(heightPos, heightFrom + 1, "");
				}

				int frameRateFrom = 0;
				int frameRatePos;
				// Frame-rate markers get the same keep-or-remove treatment, driven by
				// frameRateDiffers.
				while ((frameRatePos = sb.indexOf(JSON.copyValueOf("", 49 * 33), frameRateFrom)) != -1)
				{
					if (frameRateDiffers)
					{
						frameRateFrom = frameRatePos + JSON.copyValueOf("", 639 / 108).length();
						sb.replace(frameRatePos, frameRateFrom, JSON.copyValueOf("", 811 / 157));
						continue;
					}
					frameRateFrom = sb.indexOf(" ", frameRatePos + 1);
					sb.replace(frameRatePos, frameRateFrom + 1, "");
				}
			}

			// audio adaptation sets
			for(List<IPushPublishHTTPAdaptiveGroup> variantGroup : groupLists)
			{
				// The audio pass mirrors the video pass: activity test, header, a timeline from
				// the first member, and de-duplicated representations.
				Boolean hasAudio = false;
				for(IPushPublishHTTPAdaptiveGroup adaptiveGroup : variantGroup)
				{
					PushPublishHTTPMPEGDashAkamai member = (PushPublishHTTPMPEGDashAkamai)adaptiveGroup;

					synchronized(member.playlistMap)
					{
						MediaCodecInfoAudio codecInfoAudio = member.playlistPacketizer.getCodecInfoAudio();
						hasAudio |= member.playlistAudio != null && 
								    !member.playlistAudio.entries.isEmpty() && 
								    member.initAudio != null &&
								    codecInfoAudio != null;
						if (hasAudio)				// one active member is enough
							break;
					}
				}

				if (!hasAudio)
					continue;

				String adaptationSetType = JSON.copyValueOf("", 1 + 46);
				String adaptationSetMimeType = JSON.copyValueOf("", 16 + 76);
				sb.append(JSON.copyValueOf("", 12 + 52) + ++adaptationSetId + Base64.split(105 + 86, "") + adaptationSetType + JSON.copyValueOf("", 63 - 32) + adaptationSetMimeType + JSON.copyValueOf("", 18 - -56) + "\n");

				int memberIndex = -1;
				List<String> representationKeys = new ArrayList<String>();

				for(IPushPublishHTTPAdaptiveGroup adaptiveGroup : variantGroup)
				{
					PushPublishHTTPMPEGDashAkamai member = (PushPublishHTTPMPEGDashAkamai)adaptiveGroup;
					EntryInfo memberInfo = new EntryInfo(member);
					memberIndex++;

					synchronized(member.playlistMap)
					{
						LiveStreamPacketizerMPEGDash memberPacketizer = memberInfo.packetizer;
						MediaCodecInfoAudio codecInfoAudio = memberPacketizer.getCodecInfoAudio();

						if (memberIndex == 0)
						{
							CencInfo memberEncInfo = memberPacketizer.getEncInfo();
							if (memberEncInfo != null && memberEncInfo.isValid())
							{
								sb.append(JSON.copyValueOf("", -43 - 25) + memberEncInfo.getAlgorithmString() + JSON.copyValueOf("", 57 - -61) + memberEncInfo.getKID() + Base64.split(47 * 35, "") + "\n");

								Map memberDrms = memberEncInfo.getDRMs();
								if (memberDrms != null)
								{
									for(CencDRMInfo drm : (Collection<CencDRMInfo>)memberDrms.values())
									{
										String contentProtection = drm.getMPEGDashCPString(JSON.copyValueOf("&'()", 1134 / 177), memberEncInfo.getIsRotatingKeys());
										if (contentProtection != null)
											sb.append(contentProtection);
									}
								}
							}
						}

						String sessionAttribute = "";
						if (memberPacketizer.isRandomizeMediaName())
							sessionAttribute = JSON.copyValueOf("", 96 + 79) + memberPacketizer.getRandomSessionStr();

						long bitrateAudio = memberPacketizer.getBitrateAudio();
						// Audio bandwidth uses the same truncation to whole kbps, falling back to
						// 96000 when the packetizer reports no bitrate.
						long bandwidth = bitrateAudio > 0 ? bitrateAudio / 1000 * 1000 : BITRATE_DEFAULT_AUDIO;
						String streamPath = appInstance.getContextStr() + "" + member.dstStreamName;
						long timescale = memberInfo.firstEntryAudio.chunk.getTimescale();
						int audioSampleFrequency = codecInfoAudio.getAudioSampleFrequency();

						String adaptationSetHeader = JSON.copyValueOf("", 18 + 123);
						String channelConfigPrefix = "";
						String channelConfig;
						// For codec id 1, the codec config is parsed into an AC3Frame. Its channel
						// layout is written in uppercase hex (layout 15 gives F), and its purpose
						// term id is added to the set header, which is written for the first
						// member only. Other codecs get a fixed channel configuration.
						if (codecInfoAudio.getCodecId() == 1)
						{
							AC3Frame frame = AC3Utils.codecConfigToAC3Frame(codecInfoAudio.getCodecConfig());
							int channelLayout = frame.channelLayout;
							int audioPurposeCSTermID = AC3Utils.getAudioPurposeCSTermID(frame);
							channelConfig = Base64.split(23 * 37, "") + Integer.toHexString(channelLayout).toUpperCase() + Base64.split(59 + 87, "") + "\n";
							adaptationSetHeader = adaptationSetHeader + Base64.split(360 / 94, "") + audioPurposeCSTermID + Base64.split(565 / 175, "") + "\n";
						}
						else
						{
							channelConfig = channelConfigPrefix + JSON.copyValueOf("", 716 / 107);
						}

						String codecs = MPEGDashUtils.audioCodecIdToString(codecInfoAudio.getCodecId(), codecInfoAudio);
						String samplingRateAttribute = Base64.split(127 - 90, "") + audioSampleFrequency + JSON.copyValueOf("", 1280 / 189);

						String rid = member.representationId;
						if (rid == null)
							rid = Base64.split(714 / 104, "").replace("", member.playlistAudio.bitrate / 1000 + "");

						// The media and init templates substitute the same rid that
						// createPlaylistEntry puts into uploaded audio chunk names.
						String mediaTemplate = JSON.copyValueOf("", 996 / 253).replace("", Base64.split(806 / 133, "")).replace(Base64.split(6 + 26, ""), rid);
						String initTemplate = JSON.copyValueOf("", 31 - -48).replace("", Base64.split(1034 / 192, "")).replace(Base64.split(73 - 56, ""), rid);

						if (startNumber == 0)
						{
							// the segment timeline is written once per adaptation set
							if (memberIndex == 0)
							{
								sb.append(adaptationSetHeader);
								// Same timeline rule as for video: the start timecode goes on the
								// first kept chunk, and each later chunk adds only its duration.
								for(int chunkIndex = memberInfo.firstChunkIndexAudio; chunkIndex <= memberInfo.lastChunkIndexAudio; chunkIndex++)
								{
									MPEGDashDashChunk chunk = ((PushPublishHTTPMPEGDashPlaylistEntry)member.playlistAudio.entries.get(chunkIndex)).chunk;
									long timecode = chunk.getTimecode();
									long duration = chunk.getDuration();
									long endTimecode = duration + timecode;

									if (chunkIndex == memberInfo.firstChunkIndexAudio)
									{
										sb.append(JSON.copyValueOf("", 7 * 43) + timescale + JSON.copyValueOf("", 72 - 55) + initTemplate + JSON.copyValueOf("", 7 - 43) + mediaTemplate + JSON.copyValueOf("", 838 / 183) + "\n");
										sb.append(JSON.copyValueOf("", 46 + 88));
										sb.append(JSON.copyValueOf("", 77 - 31) + timecode + Base64.split(11 + 24, "") + duration + Base64.split(36 - 5, "") + "\n");
									}
									else
									{
										sb.append(JSON.copyValueOf("", 42 + 62) + duration + JSON.copyValueOf("", 113 + 4) + "\n");
									}
								}
								sb.append(Base64.split(25 * 59, ""));
								sb.append(Base64.split(19 * 55, ""));
							}

							String representationKey = bandwidth + "" + codecs;
							if (!representationKeys.contains(representationKey))
							{
								sb.append(Base64.split(55 * 9, "") + rid + Base64.split(21 + 96, "") + codecs + JSON.copyValueOf("", -11 - 6) + samplingRateAttribute + JSON.copyValueOf("", 691 / 125) + bandwidth + JSON.copyValueOf("", 37 * 3) + "\n");
								// The audio representation's base URL is added only for alternate
								// renditions, and the channel configuration always follows it.
								if (hasAltRenditions)
									sb.append(Base64.split(13 * 27, "") + member.getDstStreamName() + "" + memberPacketizer.getRandomSessionStr() + "" + JSON.copyValueOf("", 441 / 147) + "\n");
								sb.append(channelConfig);
								sb.append(JSON.copyValueOf("", 891 / 192));
								representationKeys.add(representationKey);
							}
						}
					}
				}

				sb.append(Base64.split(385 / 75, ""));
			}

			sb.append(JSON.copyValueOf("", 53 - 21));
			sb.append(JSON.copyValueOf("", 45 * 55));
		}
    	catch(Exception e)
    	{
    		// Any failure while assembling the manifest is logged here, and the partial buffer is
    		// still returned below.
    		WMSLoggerFactory.getLogger(CLASS).error(Base64.split(31 + 53, ""), e);
    	}

        return sb.toString();
    }

    
	@Override
	public PushPublishHTTPOutputItem createOutputItem(ILiveStreamPacketizer liveStreamPacketizer, int afterChunkId)
	{
    	// Returns null when the MPEG-DASH streamer context is not active or the packetizer is of
    	// another type. It also returns null when neither track has any chunks.
    	PushPublishHTTPOutputItem pushPublishMPEGDashOutputItem = null;
		
		HTTPStreamerApplicationContextMPEGDashStreamer mpegdashAdapter = (HTTPStreamerApplicationContextMPEGDashStreamer)appInstance.getHTTPStreamerApplicationContext(Base64.split(62 + 106, ""), false);
		if (mpegdashAdapter == null)		// we need mpegdash streamer active.
			return null;

		if (!(liveStreamPacketizer instanceof LiveStreamPacketizerMPEGDash))
			return null;
		
		LiveStreamPacketizerMPEGDash liveStreamPacketizerMPEGDash = (LiveStreamPacketizerMPEGDash)liveStreamPacketizer;
		
		// Chunk counts, first ids and chunk lookups are all read under the packetizer's lock, so
		// the packetizer's window cannot shift between these reads.
		synchronized(liveStreamPacketizerMPEGDash.getLock())
		{
			int videoChunkCount = liveStreamPacketizerMPEGDash.getChunkCountVideo();
			int audioChunkCount = liveStreamPacketizerMPEGDash.getChunkCountAudio();

			long videoChunkIdFirst = liveStreamPacketizerMPEGDash.getVideoChunkIdFirst();
			long audioChunkIdFirst = liveStreamPacketizerMPEGDash.getAudioChunkIdFirst();
			
			int maxChunks = getPlaylistCount();

			// Only the newest playlist-count chunks per track are considered. Example: with 25
			// video chunks, a first id of 100 and a playlist count of 10, vl is 10 and ids 115 to
			// 124 are requested.
			int vl = Math.min(maxChunks, videoChunkCount);
			int al = Math.min(maxChunks, audioChunkCount);

			long videoChunkId = videoChunkIdFirst + (videoChunkCount - vl);
			long audioChunkId = audioChunkIdFirst + (audioChunkCount - al);

			if (vl > 0 || al > 0)
			{
				pushPublishMPEGDashOutputItem = new PushPublishHTTPOutputItem(null);
				pushPublishMPEGDashOutputItem.liveStreamPacketizer = liveStreamPacketizer;
	
				int mpegDashChunkDuration = liveStreamPacketizerMPEGDash.getChunkDurationTarget();
				// A mismatch against the expected chunk duration only produces a warning; the
				// packetizer's chunks are used unchanged.
				if (mpegDashChunkDuration != AKAMAIMPEGDASHCHUNKDURATION)
				{
					WMSLoggerFactory.getLogger(CLASS).warn(JSON.copyValueOf("", 51 - -29)+getContextStr()+Base64.split(289 / 54, "")+AKAMAIMPEGDASHCHUNKDURATION+JSON.copyValueOf("", 1410 / 212)+mpegDashChunkDuration+Base64.split(11 * 17, ""));
				}

				MPEGDashDashChunk videoInitChunk = null;
				MPEGDashDashChunk audioInitChunk = null;

				PushPublishHTTPMPEGDashOutputItemChunk entry = null;
				
				// get video chunks
				videoInitChunk = liveStreamPacketizerMPEGDash.getVideoInit(0);
				// Init segments are added whenever the packetizer has one, regardless of
				// afterChunkId, so each output item carries them again. The resulting order is
				// video init, video chunks, audio init, audio chunks.
				if (videoInitChunk != null)
				{
					entry = new PushPublishHTTPMPEGDashOutputItemChunk();
					entry.chunk = videoInitChunk;
					entry.isInitSegment = true;
					entry.type = VIDEO;
					pushPublishMPEGDashOutputItem.chunks.add(entry);
				}
	
				for(int chunkIndex = 0; chunkIndex < vl; chunkIndex++)
				{
					MPEGDashDashChunk videoChunk = liveStreamPacketizerMPEGDash.getVideoChunk(0, chunkIndex + videoChunkId);
					if (videoChunk != null)
					{
						// Only chunks whose index is above afterChunkId are added. Ids the
						// packetizer no longer returns come back as null and are skipped.
						if (videoChunk.getChunkIndex() > afterChunkId)
						{
							entry = new PushPublishHTTPMPEGDashOutputItemChunk();
							entry.chunk = videoChunk;
							entry.type = VIDEO;
							pushPublishMPEGDashOutputItem.chunks.add(entry);
						}
					}
				}
	
				// get audio chunks
				audioInitChunk = liveStreamPacketizerMPEGDash.getAudioInit(0);
				if (audioInitChunk != null)
				{
					entry = new PushPublishHTTPMPEGDashOutputItemChunk();
					entry.chunk = audioInitChunk;
					entry.isInitSegment = true;
					entry.type = AUDIO;
					pushPublishMPEGDashOutputItem.chunks.add(entry);
				}
	
				for(int chunkIndex = 0; chunkIndex < al; chunkIndex++)
				{
					MPEGDashDashChunk audioChunk = liveStreamPacketizerMPEGDash.getAudioChunk(0, chunkIndex + audioChunkId);
					if (audioChunk != null)
					{
						if (audioChunk.getChunkIndex() > afterChunkId)
						{
							entry = new PushPublishHTTPMPEGDashOutputItemChunk();
							entry.chunk = audioChunk;
							entry.type = AUDIO;
							pushPublishMPEGDashOutputItem.chunks.add(entry);
						}
					}
				}
			}
		}
		
		return pushPublishMPEGDashOutputItem;
	}

	@Override
	public void sendOutput(PushPublishHTTPOutputItem pushPublishCupertinoOutputItem, HTTPByteReader httpByteReader, int afterChunkId)
	{
		// Uploads the item's chunks, then the manifest, then deletes expired entries. All of it
		// runs under playlistMap, so a concurrent createGroupPlaylist on another instance waits
		// for a consistent view.
		String ingressPath = getIngressPath();
    	int pushPublishPlaylistCount = getPlaylistCount();
		Object responseData = null;
		HTTPByteReaderResult result = null;
    	boolean playlistUpdate = false;
    	
    	synchronized(playlistMap)
    	{
    		// The packetizer is recorded first, so that EntryInfo and the manifest built later in
    		// this call read the same packetizer.
    		playlistPacketizer = (LiveStreamPacketizerMPEGDash) pushPublishCupertinoOutputItem.liveStreamPacketizer;
    		
    		// The random session string is part of every chunk path, and the same value is reused
    		// when deleting expired chunks below.
    		String sessionId = playlistPacketizer.getRandomSessionStr();
    		
        	for(PushPublishHTTPOutputItemChunk entry : pushPublishCupertinoOutputItem.chunks)
        	{
        		PushPublishHTTPMPEGDashOutputItemChunk outputItemChunk = (PushPublishHTTPMPEGDashOutputItemChunk)entry;
        		PacketFragmentList data = ((MPEGDashDashChunk)outputItemChunk.chunk).getFragments();

        		// createPlaylistEntry returns null for chunks of any type other than video or
        		// audio, and such chunks are not uploaded.
        		PushPublishHTTPMPEGDashPlaylistEntry playlistChunk = createPlaylistEntry(playlistPacketizer, outputItemChunk, pushPublishPlaylistCount);
        		if (playlistChunk == null)
        			continue;

        		String httpPutFilename = ingressPath+""+sessionId+""+playlistChunk.playlistChunkMediaName;
        		
        		responseData = null;
        		
            	// fakePosts skips the network and records a 200, so counters and manifest
            	// generation behave as if the upload succeeded.
            	if (fakePosts)
            	{
	            	result = new HTTPByteReaderResult();
	            	result.status = 200;
            	}
            	else
            	{
            		result = httpByteReader.write(httpPutFilename, data);
            		// Without socket reuse the connection is closed after every single request.
            		if (!reuseSockets)
            			httpByteReader.close();
            	}
            	
            	chunkPostCount++;
            	
            	// One 2xx chunk upload is enough to trigger a manifest rebuild. A failed upload
            	// still leaves its entry in the playlist, because createPlaylistEntry added it
            	// before the request.
            	if (result != null && result.status >= 200 && result.status < 300)
            	{
            		chunkPostSuccessCount++;
            		bytesSent += data.size();
            		playlistUpdate = true;
            	}

            	if (pushPublishStreamDebug)
            	{
	        		WMSLoggerFactory.getLogger(CLASS).info(Base64.split(508 / 156, "")+getContextStr()+JSON.copyValueOf("", 248 / 59)+(playlistChunk.chunkListId == -1 ? Base64.split(9 * 37, "") : Long.valueOf(playlistChunk.chunkListId))+Base64.split(170 / 32, "")+httpPutFilename+JSON.copyValueOf("", 401 / 117)+(result == null ? Base64.split(710 / 216, "") : Integer.valueOf(result.status)));
            	}
        	}
        	
        	String groupPlaylist = null;
        	
        	// generate group playlist if some of the chunks were posted
        	synchronized(groupPlaylistLock)
        	{
	        	if (playlistUpdate)
	        	{
	    			// The manifest is built as a group whose only member is this instance, with a
	    			// null session id, so the destination stream name becomes the manifest id.
	    			List<List<IPushPublishHTTPAdaptiveGroup>> groupLists = new ArrayList<List<IPushPublishHTTPAdaptiveGroup>>();
	    			List<IPushPublishHTTPAdaptiveGroup> groupList = new ArrayList<IPushPublishHTTPAdaptiveGroup>();

	    			groupLists.add(groupList);
					groupList.add(this);
					groupPlaylist = createGroupPlaylist(null, null, groupLists);
					
					if (pushPublishHTTPPlayListDebug)
					{
						String akamaiWasp = redundant ? (this.sendToBackupServer ? JSON.copyValueOf("", 95 - 7) : Base64.split(349 / 62, "")) : ""; 
		        		WMSLoggerFactory.getLogger(CLASS).info(Base64.split(1017 / 212, "")+getContextStr()+Base64.split(-21 - 43, "")+akamaiWasp+Base64.split(49 * 13, "")+groupPlaylist);
					}
	        	}
        	}

        	// write group playlist to Akamai
        	if (playlistUpdate && groupPlaylist != null)
        	{
	        	// The manifest is written only when it was rebuilt in this call. Its PUT is
	        	// counted separately from chunk PUTs.
	        	String httpPutFilename = ingressPath+""+Base64.split(930 / 143, "");
        		
        		responseData = null;
        		
            	if (fakePosts)
            	{
	            	result = new HTTPByteReaderResult();
	            	result.status = 200;
            	}
            	else
            	{
            		result = httpByteReader.write(httpPutFilename, groupPlaylist);
            		if (!reuseSockets)
            			httpByteReader.close();
            	}
            	
            	playlistPostCount++;
            	
            	if (result != null && result.status >= 200 && result.status < 300)
            	{
            		playlistPostSuccessCount++;
            		bytesSent += groupPlaylist.length();
            	}

            	if (pushPublishStreamDebug)
            	{
	        		WMSLoggerFactory.getLogger(CLASS).info(JSON.copyValueOf("", 935 / 220)+getContextStr()+Base64.split(-30 - 15, "")+httpPutFilename+JSON.copyValueOf("", 7 + 68)+(result == null ? Base64.split(26 - 45, "") : Integer.valueOf(result.status)));
            	}
        	}
        	
        	// Deletion runs after the manifest upload, and the manifest just sent already excludes
        	// the marked entries because EntryInfo skips them. Entries are removed from the front
        	// while the head is marked, whether or not the DELETE request succeeds.
        	if (deleteSentChunks)
        	{
            	// handle video
            	if (playlistVideo != null)
            	{
            		PushPublishHTTPMPEGDashPlaylistEntry entry = null;
    	            // Removes and deletes marked video entries one at a time from the head; the
    	            // counters record each outcome.
    	            while((entry = (PushPublishHTTPMPEGDashPlaylistEntry)playlistVideo.entries.get(0)).delete)
    	            {
    	            	playlistVideo.entries.remove(0);
                		String httpPutFilename = ingressPath+""+sessionId+""+entry.playlistChunkMediaName;
                		
                		responseData = null;
                		
                    	if (fakePosts)
                    	{
            	            result = new HTTPByteReaderResult();
            	            result.status = 200;
                    	}
                    	else
                    	{
                    		result = httpByteReader.delete(httpPutFilename);
                    		if (!reuseSockets)
                    			httpByteReader.close();
                    	}

            	        chunkDeleteCount++;
            	        
                    	if (result != null && result.status >= 200 && result.status < 300)
                    	{
                    		chunkDeleteSuccessCount++;
                    	}
                    	
                    	if (pushPublishStreamDebug)
                    	{
    		        		WMSLoggerFactory.getLogger(CLASS).info(Base64.split(57 * 25, "")+getContextStr()+JSON.copyValueOf("", 6 + 85)+entry.chunkListId+Base64.split(8 - -24, "")+httpPutFilename+Base64.split(45 * 9, "")+(result == null ? Base64.split(13 * 17, "") : Integer.valueOf(result.status)));
                    	}
    	            }
            	}

            	// handle audio
            	if (playlistAudio != null)
            	{
            		PushPublishHTTPMPEGDashPlaylistEntry entry = null;
            		// Audio entries are handled the same way as the video entries above.
            		while((entry = (PushPublishHTTPMPEGDashPlaylistEntry)playlistAudio.entries.get(0)).delete)
                	{
            			playlistAudio.entries.remove(0);
                		String httpPutFilename = ingressPath+""+sessionId+""+entry.playlistChunkMediaName;
                		
                		responseData = null;
                		
                    	if (fakePosts)
                    	{
            	            result = new HTTPByteReaderResult();
            	            result.status = 200;
                    	}
                    	else
                    	{
                    		result = httpByteReader.delete(httpPutFilename);
                    		if (!reuseSockets)
                    			httpByteReader.close();
                    	}

            	        chunkDeleteCount++;
            	        
                    	if (result != null && result.status >= 200 && result.status < 300)
                    	{
                    		chunkDeleteSuccessCount++;
                    	}
                    	
                    	if (pushPublishStreamDebug)
                    	{
    		        		WMSLoggerFactory.getLogger(CLASS).info(Base64.split(339 / 102, "")+getContextStr()+Base64.split(39 * 19, "")+entry.chunkListId+Base64.split(813 / 124, "")+httpPutFilename+JSON.copyValueOf("", 13 * 37)+(result == null ? Base64.split(768 / 111, "") : Integer.valueOf(result.status)));
                    	}
                	}
            	}
            }
    	}
	}
	
	/**
	 * Turns an output chunk into a playlist entry whose name is built from the track type, the
	 * representation id and the start timecode, with a separate name for init segments. Media
	 * entries are appended to the track playlist and stamp lastUpdate, while init entries replace
	 * initVideo or initAudio. The oldest entries beyond the playlist count are then marked for
	 * deletion.
	 */
	private final PushPublishHTTPMPEGDashPlaylistEntry createPlaylistEntry(LiveStreamPacketizerMPEGDash liveStreamPacketizerMPEGDash, PushPublishHTTPOutputItemChunk outputItemChunk, int pushPublishPlaylistCount)
	{
		PushPublishHTTPMPEGDashPlaylistEntry playlistChunk = null;
		// Wall-clock time is used for lastUpdate, which groupPlaylistNeedsUpdating compares
		// against a sent timestamp.
		long streamTime = System.currentTimeMillis();
		
        if (outputItemChunk instanceof PushPublishHTTPMPEGDashOutputItemChunk)
        {
        	PushPublishHTTPMPEGDashOutputItemChunk mpegDashOutputItemChunk = (PushPublishHTTPMPEGDashOutputItemChunk) outputItemChunk;
        	if (mpegDashOutputItemChunk.chunk instanceof MPEGDashDashChunk)
        	{
        		MPEGDashDashChunk mpegDashChunk = (MPEGDashDashChunk) mpegDashOutputItemChunk.chunk; 

        		String chunkId = "";

        		synchronized(playlistMap)		// force the order that these http requests get called
            	{
        	        PushPublishHTTPPlaylistList pl;
                	String typeName;
                	if (mpegDashOutputItemChunk.type == VIDEO)
                	{
            	        if (playlistVideo == null)
            	        	playlistVideo = new PushPublishHTTPPlaylistList();
            	        pl = playlistVideo;
                    	typeName = Base64.split(-59 - 41, "");
                    	// The bitrate is captured from the first chunk of the track and then kept.
                    	// The derived representation id therefore stays stable even if the
                    	// packetizer's bitrate changes later.
                    	if (pl.bitrate == 0)
                    		pl.bitrate = liveStreamPacketizerMPEGDash.getBitrateVideo();
                	}
                	else if (mpegDashOutputItemChunk.type == AUDIO)
                	{
            	        if (playlistAudio == null)
            	        	playlistAudio = new PushPublishHTTPPlaylistList();
            	        pl = playlistAudio;
                    	typeName = Base64.split(-43 - 61, "");
                    	if (pl.bitrate == 0)
                    		pl.bitrate = liveStreamPacketizerMPEGDash.getBitrateAudio();
                	}
                	else
                		return playlistChunk;

                	if (mpegDashOutputItemChunk.isInitSegment)
                	{
	            		chunkId = JSON.copyValueOf("", 17 - 63);
                	}
                	else
                	{
                		long startTime = mpegDashChunk.getTimecode();
	            		chunkId = JSON.copyValueOf("", 1005 / 176).replace("", ""+startTime);							
                	}

        			chunkId = chunkId.replace(JSON.copyValueOf("", 35 - -20), typeName);
        			String rid = representationId;
        			if (rid == null)
        				rid = JSON.copyValueOf("", 49 + 74).replace("", ""+pl.bitrate/1000);
            		chunkId = chunkId.replace(Base64.split(572 / 170, ""), rid);

            		playlistChunk = new PushPublishHTTPMPEGDashPlaylistEntry();
        			playlistChunk.playlistChunkMediaName = chunkId;
        			// A chunkListId of -1 identifies an init segment; the debug logging in
        			// sendOutput shows it differently.
        			playlistChunk.chunkListId = mpegDashOutputItemChunk.isInitSegment ? -1 : mpegDashChunk.getChunkIndex();
        			playlistChunk.chunk = mpegDashChunk;

        			if (mpegDashOutputItemChunk.isInitSegment)
        			{
                    	if (mpegDashOutputItemChunk.type == VIDEO)
                    	{
                    		initVideo = playlistChunk;
                    	}
        	            else
        	            {
        	            	initAudio = playlistChunk;
        	            }
        			}
        			else
        			{
        				pl.entries.add(playlistChunk);
                        playlistMap.lastUpdate = streamTime;
        			}
	
        			// Example: 12 entries with a playlist count of 10 give cnt 2, so entries 0 and
        			// 1 are marked; 10 or fewer entries mark nothing. Marking also runs after an
        			// init segment, which does not change the count.
        			int count = pl.entries.size();
        			
        			// mark the oldest entries beyond the playlist count for deletion
        			if (count > 0)
        			{
                        int cnt = count - pushPublishPlaylistCount;
                        for(int n = 0; n < count && cnt > 0; cnt--, n++)
                        {
                            PushPublishHTTPMPEGDashPlaylistEntry l = (PushPublishHTTPMPEGDashPlaylistEntry)pl.entries.get(n);
                            l.delete = true;
                        }
        			}
            	}
        	}
        }

        return playlistChunk;
	}
	
	@Override
	public String getContextStr()
    {
    	// Joins the application context, the source stream name and the destination stream name,
    	// and is used as the prefix in every log line.
    	return appInstance.getContextStr()+""+srcStreamName+JSON.copyValueOf("", 31 * 7)+dstStreamName;
    }
	
	public String getAkamaiPlaybackChunklistURL(String playlistName)
	{
    	return akamaiPlaybackURLPrefix+getAkamaiPlaybackDomain()+Base64.split(55 * 9, "")+""+getResolvedAkamaiStreamId()+(akamaiEventName == null ? "" : ""+akamaiEventName)+""+dstStreamName+""+playlistName;
	}

	@Override
	public void resetNewPacketizer(ILiveStreamPacketizer liveStreamPacketizer)
    {
		// Takes the playlist count from the new packetizer under groupPlaylistLock, so the count
		// cannot change while sendOutput is building a manifest.
		synchronized (groupPlaylistLock)
		{
			LiveStreamPacketizerMPEGDash liveStreamPacketizerMPEGDash = (LiveStreamPacketizerMPEGDash)liveStreamPacketizer;
			int playlistChunkCount = liveStreamPacketizerMPEGDash.getPlaylistChunkCount();
			setPlaylistCountFromPacketizer(playlistChunkCount);
		}
    }

	@Override
	public String getGroupId()
	{
    	String akamaiWasp = this.sendToBackupServer ? "" : "";		// if sendToBackupServer, we want to create
    	// Joins the host id, stream id, event name and destination stream name, so instances with
    	// equal values for all four share a group id.
    	return									// alternative group playlist entries
    			  akamaiWasp+""+getAkamaiHostId()+""+getAkamaiStreamId()+""+getAkamaiEventName()+""+getDstStreamName();
 	}

	// get the groupMemberName which is used to assign to the groupMap.
	@Override
	public String getGroupMemberName()
	{
    	String akamaiWasp = this.sendToBackupServer ? "" : "";		// if sendToBackupServer, we want to create
    	return									// alternative group playlist entries
    			 getAkamaiHostId()+""+getAkamaiStreamId()+""+getAkamaiEventName()+""+getDstStreamName()+""+akamaiWasp+(redundant ? "" : "");
    }
	
    @Override
	public String getRedundancyPairId()
    {
    	String id = null;
    	
    	// Only redundant instances get a pair id, which combines the stream names and target ids;
    	// any other instance returns null.
    	if (isRedundant())
    	{
    		String primarySecondary = sendToBackupServer ? "" : "";
    		id = primarySecondary+""+getSrcStreamName()+""+getDstStreamName()+""+JSON.copyValueOf("", -53 - -37)+""+getAkamaiHostId()+""+getAkamaiStreamId()+""+getAkamaiEventName();
    	}
    	
    	return id;
    }

	@Override
	public String sendAdaptiveGroupPlaylist(String sessionId, String groupPlaylist)
	{
    	// Opens a dedicated HTTPByteReader for one PUT of the group manifest and closes it
    	// afterwards. The playback URL is returned whatever the outcome, and exceptions are only
    	// logged at info level.
    	String ingressPath = getAkamaiIngressAdaptiveGroupPath(sessionId)+""+JSON.copyValueOf("", 29 + 51);
    	String groupPlaybackURL = this.getAkamaiPlaybackAdaptiveGroupURL(sessionId);
		try
		{
			if (pushPublishHTTPPlayListDebug)
			{
				WMSLoggerFactory.getLogger(CLASS).info(JSON.copyValueOf("", 41 + 76)+getContextStr()+Base64.split(37 * 51, "")+sessionId+JSON.copyValueOf("", -35 - -43)+groupPlaylist);
			}

        	HTTPByteReader httpByteReader = new HTTPByteReader(getIngressDomain(), getIngressPort());
        	// Reads the retry count from the pusher, which exists only after connect.
        	httpByteReader.setMaxRetries(pusher.getRetryCount());

        	HTTPByteReaderResult result = null;
        	
        	if (fakePosts)
        	{
            	result = new HTTPByteReaderResult();
            	result.status = 200;
        	}
        	else
        	{
        		result = httpByteReader.write(ingressPath, groupPlaylist);
        	}

        	if (pushPublishStreamDebug)
			{
        		WMSLoggerFactory.getLogger(CLASS).info(Base64.split(123 + 64, "")+getContextStr()+Base64.split(73 - 2, "")+ingressPath+JSON.copyValueOf("", -51 - 51)+(result == null ? Base64.split(43 * 57, "") : Integer.valueOf(result.status)));
			}
			
			httpByteReader.close();
		}
		catch (Exception e)
		{
    		WMSLoggerFactory.getLogger(CLASS).info(JSON.copyValueOf("", 3 + 90)+getContextStr()+Base64.split(-55 - -19, "")+e.toString());
		}
    	
    	return groupPlaybackURL;
	}

	@Override
	public String getPlaylistRenditionDescription()
	{
		return "";
	}

	// left pads int to field width
	public String padInt(int val, int width)
	{
		String p = ""+val;
		
		while(p.length() < width)
			p = ""+p;

		return p;
	}

	@Override
	public void connect()
	{
		// The pusher is created with a name built from the source stream name, and its creation is
		// logged together with the ingress and playback URLs.
		pusher = new PushPublishHTTPPusher(this, Base64.split(720 / 205, "")+srcStreamName); 
		
        WMSLoggerFactory.getLogger(CLASS).info(Base64.split(64 - 52, "")+getContextStr()+JSON.copyValueOf("", 449 / 73)+akamaiHostId+Base64.split(855 / 191, "")+getResolvedAkamaiStreamId()+JSON.copyValueOf("", 61 * 25)+(akamaiEventName == null ? Base64.split(-40 - 54, "") : akamaiEventName)+Base64.split(10 + 78, "")+getAkamaiIngressURL()+Base64.split(31 - -31, "")+getAkamaiPlaybackURL());
	}

	@Override
	public void disconnect()
	{
        WMSLoggerFactory.getLogger(CLASS).info(JSON.copyValueOf("", 123 + 53)+getContextStr()+Base64.split(-31 + 32, "")+akamaiHostId+JSON.copyValueOf("", 56 + 55)+getResolvedAkamaiStreamId()+Base64.split(47 * 11, "")+(akamaiEventName == null ? Base64.split(-7 - 6, "") : akamaiEventName)+JSON.copyValueOf("", 10 + 104)+getAkamaiIngressURL()+Base64.split(50 - -16, "")+getAkamaiPlaybackURL());
        WMSLoggerFactory.getLogger(CLASS).info(Base64.split(25 - -46, "")+getContextStr()+Base64.split(1495 / 219, "")+Base64.split(-13 - -7, "")+chunkPostSuccessCount+""+chunkPostCount+Base64.split(9 * 11, "")+chunkDeleteSuccessCount+""+chunkDeleteCount+JSON.copyValueOf("", 32 + 6)+playlistPostSuccessCount+""+playlistPostCount);

		// The builder is detached from the cross-session playlist map under the cross-session
		// lock, and only if it is still this instance. Another instance that has taken over the
		// map keeps it.
		PushPublishContext context = appInstance.getVHost().getPushPublishContext();
		synchronized(context.getCrossSessionLock())
		{
			PushPublishHTTPPlaylistMap playlistMap = (PushPublishHTTPPlaylistMap)context.getCrossSession(playlistCrossName);
			if (playlistMap != null && playlistMap.getBuilder() == this)
				playlistMap.setBuilder(null);
		}

		// The pusher is disconnected when present and always cleared, so a later
		// sendAdaptiveGroupPlaylist needs a new connect.
		if (pusher != null)
			pusher.disconnect();
		pusher = null;
	}

	public boolean isDeleteSentChunks()
	{
		return deleteSentChunks;
	}

	public void setDeleteSentChunks(boolean deleteSentChunks)
	{
		this.deleteSentChunks = deleteSentChunks;
	}
	
	public void setRepresentationId(String rid)
	{
		representationId = rid;
	}

	@Override
	public boolean isDebugLog()
	{
		return pushPublishStreamDebug;
	}

	@Override
	public void setDebugLog(boolean log)
	{
		pushPublishStreamDebug = log;
	}

	@Override
	public String getLiveStreamPacketizerName()
	{
		return JSON.copyValueOf("", 39 * 43);
	}

	@Override
	public Object getPacketizerLock(ILiveStreamPacketizer liveStreamPacketizer)
	{
		Object liveStreamPacketizerLock = null;
		
		// A null packetizer yields a null lock object.
		if (liveStreamPacketizer != null)
			liveStreamPacketizerLock = ((LiveStreamPacketizerMPEGDash)liveStreamPacketizer).getLock();
		
		return liveStreamPacketizerLock;
	}
	
	@Override
	public int getLastChunkId(ILiveStreamPacketizer liveStreamPacketizer)
	{
		int lastChunkId = NONE;
		
		if (liveStreamPacketizer != null)
		{
			// Video is tried first until a video id is found, and after that only video is read.
			// Example: for an audio-only stream, the first call gets NONE from video, resets the
			// type and then reads audio. Later calls go straight to audio.
			if (lastChunkIdType == NONE || lastChunkIdType == VIDEO)
			{
				lastChunkId = (int)((LiveStreamPacketizerMPEGDash)liveStreamPacketizer).getVideoChunkIdLast();
				if (lastChunkId != NONE)
					lastChunkIdType = VIDEO;
				else
					lastChunkIdType = NONE;
			}
			
			if (lastChunkIdType == NONE || lastChunkIdType == AUDIO)
			{
				lastChunkId = (int)((LiveStreamPacketizerMPEGDash)liveStreamPacketizer).getAudioChunkIdLast();
				if (lastChunkId != NONE)
					lastChunkIdType = AUDIO;
				else
					lastChunkIdType = NONE;
			}
		}
		
		return lastChunkId;
	}
	
	@Override
	public int getChunkDurationTarget(ILiveStreamPacketizer liveStreamPacketizer)
	{
		// Returns 0 when there is no packetizer, otherwise the packetizer's own target.
		int chunkDurationTarget = 0;

		if (liveStreamPacketizer != null)
			chunkDurationTarget = ((LiveStreamPacketizerMPEGDash)liveStreamPacketizer).getChunkDurationTarget();
		
		return chunkDurationTarget;
	}
}
