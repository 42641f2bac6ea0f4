/*
 * Keeps the state of one RTP/RTSP stream: its RTPTrack objects keyed by track id, the server
 * IMediaStream it creates, settings layered from the application instance and a per-stream
 * context, and the VOD play position. createStream resolves the application instance, builds a
 * clientless media stream and, for VOD, opens a media reader. describe builds SDP text and creates
 * tracks from the latest audio and video packets, and play and record both run startPlayOrRecord.
 * idle drives play output and the session timeout that touch and isTimeout track, and shutdown
 * tears everything down. Most state is guarded by streamLock, repeater locking by the
 * repeaterStreamNames list and timeouts by timeoutLock.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.h265.H265CodecConfigParts;
import com.lanteza.wms.media.h265.H265Utils;
import com.lanteza.wms.media.model.CodecConfigInfoUtils;
import com.lanteza.wms.media.model.ICodecConfigInfoVideo;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.rtp.packetizer.IRTPPacketizer;
import com.lanteza.wms.rtp.transport.IUDPTransport;
import com.lanteza.wms.rtp.transport.RTPMulticastTransport;
import com.lanteza.wms.rtp.transport.RTPUDPTransportMina;
import com.lanteza.wms.rtsp.RTSPCore;
import com.lanteza.wms.rtsp.RTSPRequestAdapter;
import com.lanteza.wms.rtsp.RTSPStatics;
import com.lanteza.wms.rtsp.RTSPTunnelingSession;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.stream.rtp.MediaStreamRTPPlay;
import com.lanteza.wms.stream.rtp.RTPPlayer;
import com.lanteza.wms.transport.udp.UDPPortSharingManager;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.VHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.mina.common.IoSession;

/**
 * Callers that need several calls to act as one step can synchronize on getStreamLock(), because
 * the internal methods use the same monitor and Java monitors are reentrant.
 */
public class RTPStream
{
	/**
	 * Locations for extra SDP lines: describe appends STREAM lines after the session-level lines,
	 * AUDIO lines inside the audio media block, and VIDEO lines inside both the video block and
	 * the MPEG-TS stream block.
	 */
	public final static int SDPLOCATION_STREAM = 0;
	public final static int SDPLOCATION_AUDIO = 1;
	public final static int SDPLOCATION_VIDEO = 2;

	/**
	 * The mode is fixed by the first play or record call (startPlayOrRecord only sets it while it
	 * is still MODE_UNKNOWN), unless setMode changes it directly.
	 */
	public final static int MODE_UNKNOWN = 0;
	public final static int MODE_PLAY = 1;
	public final static int MODE_PUBLISH = 2;
	
	/**
	 * createStream loads the sync method from the application instance, and startPlayOrRecord
	 * switches to SYSTEMCLOCK at first start when the stream has at most one track; isAVSyncNonSR
	 * is true for SYSTEMCLOCK and RTPTIMECODE.
	 */
	public final static int AVSYNCMETHODS_UNKNOWN = 0;
	public final static int AVSYNCMETHODS_SENDERREPORT = 1;
	public final static int AVSYNCMETHODS_SYSTEMCLOCK = 2;
	public final static int AVSYNCMETHODS_RTPTIMECODE = 3;

	public final static String STREAMINFO_SESSIONPROTOCOLVERSION = "";
	public final static String STREAMINFO_SESSIONPORIGIN = "";
	public final static String STREAMINFO_SESSIONNAME = "";
	public final static String STREAMINFO_SESSIONINFORMATION = "";
	public final static String STREAMINFO_SESSIONURI = "uri";
	public final static String STREAMINFO_SESSIONEMAILADDRESS = "";
	public final static String STREAMINFO_SESSIONPHONENUMBER = "";
	public final static String STREAMINFO_SESSIONCONNECTIONDATA = "";
	public final static String STREAMINFO_SESSIONBANDWIDTH = "";
	public final static String STREAMINFO_SESSIONTIMING = "";
	public final static String STREAMINFO_SESSIONREPEATTIMES = "";
	public final static String STREAMINFO_SESSIONTIMEZONES = "";
	public final static String STREAMINFO_SESSIONATTRIBUTES = "";
	public final static String DEFAULT_RTSPSESSIONNAME = "";	

	/**
	 * These defaults only seed the fields below; applyContext can override both from the
	 * application or per-stream context.
	 */
	public final static boolean DEFAULT_RTPIGNOREPROFILELEVELID = false;	
	public final static boolean DEFAULT_RTPIGNORESPROPPARAMETERSETS = false;	
	
	/**
	 * Result of getRTPInfo: the RTP-Info header text plus the packet sequence numbers of the audio
	 * and video packets it was built from. A value of -1 means no such packet was found, and
	 * startPlayOrRecord passes only non-negative values on to the player.
	 */
	class RTPInfo
	{
		String rtpInfo = null;
		long audioPacketSeq = -1;
		long videoPacketSeq = -1;
	}
	
	/**
	 * One extra SDP line and the SDPLOCATION_* block it belongs to; describe writes the text
	 * followed by a line terminator.
	 */
	class RTSPExtraLine
	{
		String text = null;
		int location = 0;
		
		public RTSPExtraLine(int location, String text)
		{
			this.location = location;
			this.text = text;
		}
	}
    
	/**
	 * Tracks seen by clients, keyed by track id; describe, pause, formatRTPInfo and shutdown all
	 * work on this map, and addTrack replaces an entry with the same id.
	 */
	private Map<String, RTPTrack> tracks = new HashMap<String, RTPTrack>();
	/**
	 * Tracks that getMetadataPacket prefers when any exist; clearTracks and shutdown do not empty
	 * this map.
	 */
	private Map<String, RTPTrack> internalTracks = new HashMap<String, RTPTrack>();
	/**
	 * Free-form key-to-track-id lookup filled by addTrackId; nothing in this class reads it except
	 * getTrackId.
	 */
	private Map<String, String> trackIds = new HashMap<String, String>();
	private RTPSession session = null;
	private RTPContext rtpContext = null;
	private IMediaStream stream = null;
	private String streamId = null;
	private Object streamLock = new Object();
	/**
	 * Cached application instance; createStream sets it from the new media stream and clears it on
	 * failure, shutdown clears it, and getAppInstance falls back to a lookup by name while it is
	 * null.
	 */
	private AtomicReference<IApplicationInstance> appInstanceRef = new AtomicReference<IApplicationInstance>(null);
	private boolean resyncAudioVideoOnSR = false;

	private Map<String, String> streamInfo = new HashMap<String, String>();
	private Map<String, String> streamAttributes = new HashMap<String, String>();
	/**
	 * Ids of tracks that have already triggered a metadata packet; checkSendMetadata adds to it
	 * and resetSentMetadataFlag empties it so metadata is sent again.
	 */
	private Set<String> sentMetadataTrackIds = new HashSet<String>();
	
	private String streamType = null;
	
	private String host = null;
	private String outHost = null;

	private String appName = JSON.copyValueOf("", 276 / 41);
	private String appInstanceName = JSON.copyValueOf("", 53 * 27);
	private String streamName = Base64.split(87 + 112, "");
	private String streamNameLogging = JSON.copyValueOf("", -21 - -1);
	private String streamExt = Base64.split(-10 - 15, "");
	private String streamQueryStr = "";
	private String rtspBindIpAddress = null;
	private String rtspConnectionIpAddress = JSON.copyValueOf("", 62 + 10);
	private String rtspConnectionAddressType = Base64.split(297 / 81, "");
	private String rtspOriginIpAddress = JSON.copyValueOf("", 38 - 27);
	private String rtspOriginAddressType = JSON.copyValueOf("", 55 - -43);
	
	private boolean forceMPEGTSOut = false;
	private boolean mpegtsOut = false;
	private boolean forceRTSPInterleaved = false;
	private boolean requireAudioReady = true;
	private boolean requireVideoReady = true;
	
	private boolean refuseIncomingUDPConnections = false;
	private boolean refuseOutgoingUDPConnections = false;
	
	private String rtspSessionName = DEFAULT_RTSPSESSIONNAME;
	private String rtspSessionDescription = null;
	private List<RTSPExtraLine> rtspExtraLines = new ArrayList<RTSPExtraLine>();
	private String metadataProviderClassName = null;
	private boolean rtspAlwaysUseSDPPorts = false;
	
	/**
	 * -1 means the SDP session id, version and address have not been set.
	 */
	private long streamSessionId = -1;
	private long streamSessionVersion = -1;
	private String streamSessionIp = null;
	
	private boolean checkSSRC = true;
	private boolean checkIpAddr = false;
	
	private IUDPTransport udpTransport = null;
	
	/**
	 * Starts as sender-report sync; createStream overwrites it with the application instance
	 * setting.
	 */
	private int avSyncMethod = AVSYNCMETHODS_SENDERREPORT;
	private int maxRTCPWaitTime = 10000;
	
	private int mpegtsVideoPID = -1;
	private int mpegtsAudioPID = -1;
	
	private int mpegtsAudioBitrate = -1;
	private int mpegtsVideoBitrate = -1;
	
	private String mpegtsAudioLanguage = null;
	private int mpegtsProgramID = -1;
	
	private boolean rtsp = false;
	private boolean rtspPull = false;
	
	private int mode = MODE_UNKNOWN;
	private String transportMode = null;
	
	/**
	 * Wall-clock anchor for getNormalizedNTPTimecode; baseTimecode stays -1 until the first
	 * timecode is seen.
	 */
	private long startTimeMillis = System.currentTimeMillis();
	private long baseTimecode = -1;
	
	private List<String> repeaterStreamNames = new ArrayList<String>();
	private List<MediaCasterStreamItem> repeaterStreamItems = new ArrayList<MediaCasterStreamItem>();
	/**
	 * One-shot flag: lockRepeaterStreams sets it before doing any work and unlockRepeaterStreams
	 * does not reset it, so repeaters are locked at most once per object.
	 */
	private boolean repeatersLocked = false;
	
	/**
	 * Makes initProperties run only once per object, however often getAppInstance calls it.
	 */
	private AtomicBoolean propertiesInitialized = new AtomicBoolean(false);
	/**
	 * Elapsed stream time after which isPublishStreamReady reports ready even without packets;
	 * zero or less disables that fallback.
	 */
	private int streamReadyTimeout = 10000;
	private boolean sendSDESEvents = true;
	
	/**
	 * Next interleaved channel to hand out; getAutoAllocateInterleavePorts moves it forward by two
	 * per call.
	 */
	private int interleavePortCounter = 0;
	
	private boolean live = false;
	private IMediaReader mediaReader = null;
	private boolean rtspVodEnabled = true;
	private int rtspSessionTimeout = 90000;
	private boolean rtpIgnoreProfileLevelId = DEFAULT_RTPIGNOREPROFILELEVELID;
	private boolean rtpIgnoreSPropParameterSets = DEFAULT_RTPIGNORESPROPPARAMETERSETS;
	private int rtspMaximumPendingWriteBytes = 0;
	
	/**
	 * touchCount grows on each touch; isTimeout compares it with lastTouchCount and only counts
	 * elapsed time from lastTimeoutMillis while no touch has happened since the previous check.
	 */
	private long touchCount = 0;
	private Object timeoutLock = new Object();
	private long lastTouchCount = -1;
	private long lastTimeoutMillis = -1;
	
	/**
	 * A new stream counts as paused until a play or record call clears this flag; pause sets it
	 * again.
	 */
	private boolean paused = true;
	private boolean resetPlayStream = false;
	private boolean streamStarted = false;

	/**
	 * VOD timecodes: the start position chosen by the last seek, the last position reached, and
	 * the play length kept only when the requested stop matches the file duration.
	 */
	private long vodStartTimeTC = 0;
	private long vodLastTimeTC = 0;
	private long vodPlayLen = 0;
	
	private RTPDestination rtpDestination = null;
	
	private String sdpLang = Base64.split(37 * 11, "");
	
	private int udpManagedDeliveryDelay = 0;
	private int udpManagedDeliveryCount = 0;
	
	private boolean blockUDPOut = false;
	
	/**
	 * Per-stream overrides that initProperties applies after the application-level context, so its
	 * values win.
	 */
	private RTPStreamContext rtpStreamContext = null;
	
	public RTPStream(RTPContext rtpContext, String streamId)
	{
		this.rtpContext = rtpContext;
		this.streamId = streamId;
	}
	
	public RTPContext getRTPContext()
	{
		return this.rtpContext;
	}

	public Object getStreamLock()
	{
		return this.streamLock;
	}

	/**
	 * Sets the track's back-reference before storing it; a track with the same id replaces the old
	 * one.
	 */
	public void addTrack(RTPTrack track)
	{
		synchronized(streamLock)
		{
			track.setStream(this);
			tracks.put(track.getTrackId(), track);
		}
	}
	
	public RTPTrack removeTrack(String trackId)
	{
		synchronized(streamLock)
		{
			return tracks.remove(trackId);
		}
	}
	
	public void addTrackInternal(RTPTrack track)
	{
		synchronized(streamLock)
		{
			track.setStream(this);
			internalTracks.put(track.getTrackId(), track);
		}
	}
	
	public RTPTrack removeTrackInternal(String trackId)
	{
		synchronized(streamLock)
		{
			return internalTracks.remove(trackId);
		}
	}

	public void clearTracks()
	{
		synchronized(streamLock)
		{
			tracks.clear();
		}
	}

	public void incrementMediaInBytes(long readBytes)
	{
		synchronized(streamLock)
		{
			if (stream != null)
				stream.incrementMediaInBytes(readBytes);
		}
	}

	/**
	 * Returns a track whose id is a suffix of trackName, for example a setup URL ending in the id,
	 * or equals it ignoring case. If several ids match, the one found first in HashMap order wins,
	 * which is unspecified; a null trackName throws.
	 */
	public RTPTrack sloppyGetTrack(String trackName)
	{
		RTPTrack track = null;
		
		synchronized(streamLock)
		{
			for(RTPTrack t : this.tracks.values())
			{
				if (trackName.endsWith(t.getTrackId()))
				{
					track = t;
				}
				else if (!trackName.equalsIgnoreCase(t.getTrackId())) 
				{
					continue;
				}
				else
					track = t;
				
				if (track != null)
					break;
			}
		}
		return track;
	}
	
	public RTPTrack getTrack(String trackId)
	{
		synchronized(streamLock)
		{
			return tracks.get(trackId);
		}
	}

	public void addTrackId(String key, String trackId)
	{
		synchronized(streamLock)
		{
			trackIds.put(key, trackId);
		}
	}
	
	public String getTrackId(String key)
	{
		synchronized(streamLock)
		{
			return trackIds.get(key);
		}
	}

	/**
	 * Copies the keys under the lock so callers can iterate without holding streamLock.
	 */
	public List<String> getTrackNames()
	{
		List<String> ret = new ArrayList<String>();
		synchronized(streamLock)
		{
			ret.addAll(tracks.keySet());
		}
		return ret;
	}

	public RTPSession getSession()
	{
		return session;
	}

	public void setSession(RTPSession session)
	{
		this.session = session;
	}

	public String getStreamId()
	{
		return this.streamId;
	}
	
	public IMediaStream getStream()
	{
		synchronized(streamLock)
		{
			return this.stream;
		}
	}
	
	/**
	 * Returns the first audio track in HashMap iteration order, or null when none exists;
	 * getVideoTrack and getStreamTrack work the same way for their track kinds.
	 */
	public RTPTrack getAudioTrack()
	{
		RTPTrack track = null;
		synchronized(streamLock)
		{
			for(RTPTrack t : this.tracks.values())
			{
				if (t.isAudio())
				{
					track = t;
					break;
				}
			}
		}
		
		return track;
	}
	
	public RTPTrack getVideoTrack()
	{
		RTPTrack track = null;
		synchronized(streamLock)
		{
			for(RTPTrack t : this.tracks.values())
			{
				if (t.isVideo())
				{
					track = t;
					break;
				}
			}
		}
		
		return track;
	}
	
	public RTPTrack getStreamTrack()
	{
		RTPTrack track = null;
		synchronized(streamLock)
		{
			for(RTPTrack t : this.tracks.values())
			{
				if (t.isStreamTrack())
				{
					track = t;
					break;
				}
			}
		}
		
		return track;
	}
	
	public void addStreamInfo(String key, String value)
	{
		synchronized(streamLock)
		{
			streamInfo.put(key, value);
		}
	}
	
	public String getStreamInfo(String key)
	{
		synchronized(streamLock)
		{
			return streamInfo.get(key);
		}
	}

	public void addStreamAttribute(String key, String value)
	{
		synchronized(streamLock)
		{
			streamAttributes.put(key, value);
		}
	}
	
	/**
	 * The session reference is read under the lock, but getVHost is called after releasing it so
	 * streamLock is not held during that call.
	 */
	public IVHost getVHost()
	{
		RTPSession _session = null;
		
		synchronized(streamLock)
		{
			_session = session;
		}
		
		if (_session != null)
			return _session.getVHost();
		return null;
	}
	
	public String getHost()
	{
		return this.host;
	}

	public void setHost(String host)
	{
		this.host = host;
	}
	
	public boolean streamExists()
	{
		boolean ret = false;
		
		synchronized(streamLock)
		{
			ret = this.stream == null ? false : true;
		}
		
		return ret;
	}
	
	/**
	 * Decides whether a live repeater stream has enough media to serve. No media caster type means
	 * ready at once, and a missing application instance means not ready. VOD streams are always
	 * ready. A live stream must exist, and it counts as ready once it is past streamReadyTimeout
	 * or has reported ready with the required audio and video packets present.
	 */
	public boolean isPublishStreamReady()
	{
		boolean isStreamReady = false;
		
		method: do
		{
			String mediaCasterType = getMediaCasterType();
			if (mediaCasterType == null)
			{
				isStreamReady = true;
				break method;
			}

			IApplicationInstance appInstance = getAppInstance();
			if (appInstance == null)
			{
				break method;
			}
			
			boolean isLive = isLive();
			if (!isLive)
			{
				isStreamReady = true;
				break method;
			}

			IMediaStream stream = null;
			if (isLive)
			{
				stream = appInstance.getStreams().getStream(getStreamName());
				if (stream == null)
				{
					break method;
				}
			}
			else
			{
				if (mediaReader == null)
				{
					break method;
				}
			}
			
			// Example: with streamReadyTimeout 10000 and an elapsed time of 12000, the stream is
			// declared ready even if no packets have arrived.
			if (streamReadyTimeout > 0 && stream.getElapsedTime().getTime() > streamReadyTimeout)
			{
				isStreamReady = true;
				break method;
			}
			
			if (stream.isPublishStreamReady(this.requireAudioReady, this.requireVideoReady))
			{
				// Index 0 is the latest audio packet and index 1 the latest video packet, as
				// filled by getLastPacketsByType.
				AMFPacket[] lastPacketsByType = getLastPacketsByType(stream);
				AMFPacket audioPacket = lastPacketsByType[0];
				AMFPacket videoPacket = lastPacketsByType[1];
				
				// The stream's own readiness check is not enough on its own: each required kind
				// must also have a usable packet in the play buffer.
				boolean isStreamReady1 = true;
				if (this.requireAudioReady && audioPacket == null)
					isStreamReady1 = false;
				if (this.requireVideoReady && videoPacket == null)
					isStreamReady1 = false;
				if (isStreamReady1)
					isStreamReady = true;
			}
		}
		while(false);
		
		return isStreamReady;
	}
	
	/**
	 * Acquires media caster stream items for the given names so the repeater sources stay alive
	 * while this stream uses them. The repeaterStreamNames list is used only as a monitor here.
	 * Audio and video readiness requirements are read first from the media caster definition and
	 * then from the application's media caster properties, so application-level values win.
	 */
	public void lockRepeaterStreams(List<String> streamNames)
	{
		synchronized (repeaterStreamNames)
		{
			if (repeatersLocked)
			{
				return;
			}

			// The flag is set before any check, so even a call that finds no media caster type
			// blocks every later call.
			repeatersLocked = true;

			method:
			do
			{
				String mediaCasterType = getMediaCasterType();
				if (mediaCasterType == null)
				{
					break method;
				}

				IApplicationInstance appInstance = getAppInstance();
				IVHost vhost = appInstance.getVHost();
				
				MediaCasterStreamMap mediaCasterStreamMap = appInstance.getMediaCasterStreams();

				MediaCasterItem mediaCasterDef = vhost.getMediaCasterList().getMediaCasterDef(mediaCasterType);

				if (mediaCasterDef == null)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).warn(JSON.copyValueOf("", 92 + 2)+mediaCasterType);
					break method;
				}

				// When renaming is enabled each name is mapped through the media caster name
				// mapping and also becomes this stream's name; with several names the last one
				// wins.
				boolean renameClientStream = mediaCasterDef.getProperties().getPropertyBoolean(JSON.copyValueOf("", 33 - 8), false);
				
				requireAudioReady = mediaCasterDef.getProperties().getPropertyBoolean(Base64.split(276 / 60, ""), requireAudioReady);
				requireAudioReady = appInstance.getMediaCasterProperties().getPropertyBoolean(Base64.split(94 + 72, ""), requireAudioReady);
				
				requireVideoReady = mediaCasterDef.getProperties().getPropertyBoolean(JSON.copyValueOf("", 15 * 29), requireVideoReady);
				requireVideoReady = appInstance.getMediaCasterProperties().getPropertyBoolean(Base64.split(1332 / 243, ""), requireVideoReady);
				
				// The write lock is held across all acquires; an exception stops the remaining
				// names, but the finally block always releases the lock.
				WMSReadWriteLock lock = mediaCasterStreamMap.getLock();
				lock.writeLock().lock();
				try
				{
					for (String s : streamNames)
					{
						if (renameClientStream)
						{
							s = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, s);
							setStreamName(s);
						}

						// A null result means nothing was acquired for that name, so it is not
						// remembered for release.
						MediaCasterStreamItem msi = mediaCasterStreamMap.acquire(s, mediaCasterDef);
						if (msi != null)
						{
							repeaterStreamItems.add(msi);
						}
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(JSON.copyValueOf("", 124 + 23), e);
				}
				finally
				{
					lock.writeLock().unlock();
				}

				// Logs every requested name as passed in, including names not acquired and before
				// any renaming.
				for (String s : streamNames)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).info(Base64.split(44 - 59, "")+s);
				}
			} while (false);
		}
	}

	/**
	 * Releases each acquired media caster item under the map's write lock and then logs their
	 * media caster ids. Nothing happens if locking never ran, nothing was acquired, or no
	 * application instance can be found.
	 */
	public void unlockRepeaterStreams()
	{
		synchronized (repeaterStreamNames)
		{
			if (repeatersLocked == false)
			{
				return;
			}
			
			if (repeaterStreamItems.size() <= 0)
			{
				return;
			}
			
			IApplicationInstance appInstance = getAppInstance();
			if (appInstance == null)
			{
				return;
			}
			
			List<String> streamNames = new ArrayList<String>();
			
			MediaCasterStreamMap mediaCasterStreamMap = appInstance.getMediaCasterStreams();

			WMSReadWriteLock lock = mediaCasterStreamMap.getLock();
			lock.writeLock().lock();
			try
			{
				for (MediaCasterStreamItem msi: repeaterStreamItems)
				{
					if (msi == null)
						continue;
					msi.release();
					streamNames.add(msi.getMediaCasterId());
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(JSON.copyValueOf("", 1229 / 248), e);
			}
			finally
			{
				lock.writeLock().unlock();
			}

			for (String s : streamNames)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).info(Base64.split(45 * 47, "")+s);
			}
		}
	}
	
	/**
	 * Finds the media caster type for this stream. It uses this stream's type or the application
	 * default, reads the type from the stream definition, and then lets the application stream
	 * properties override it. It returns null without an application instance or a matching stream
	 * definition, which callers treat as not a repeater stream.
	 */
	public String getMediaCasterType()
	{
		String ret = null;

		IApplicationInstance appInstance = getAppInstance();
		if (appInstance != null)
		{
			String streamType = this.streamType;
			if (streamType == null)
				streamType = appInstance.getStreamType();

			StreamItem streamDef = appInstance.getVHost().getStreamTypes().getStreamDef(streamType);
			if (streamDef != null)
			{
				String mediaCasterType = streamDef.getProperties().getPropertyStr(Base64.split(776 / 126, ""), ret);
				ret = appInstance.getStreamProperties().getPropertyStr(JSON.copyValueOf("", 51 * 63), mediaCasterType);
			}
		}
		return ret;
	}
	
	/**
	 * Picks a reader by file extension through the factory, initializes it with the application
	 * storage path and opens the file only when logPlayStart is true. Exceptions are logged, and
	 * the reader created so far, or null, is returned.
	 */
	private final IMediaReader openMediaReader(IApplicationInstance appInstance, IMediaStream stream, String streamName, String streamExt, boolean logPlayStart)
	{
		IMediaReader mediaReader = null;

		try
		{

			mediaReader = MediaReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), streamExt);

			if (mediaReader != null)
			{
				String vodFolder = appInstance.getStreamStoragePath();
				mediaReader.init(appInstance, stream, streamExt, vodFolder, streamName);
				if (logPlayStart)
				{
					mediaReader.open(vodFolder, streamName);
				}
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(JSON.copyValueOf("", 44 + 31), e);
		}

		return mediaReader;
	}
	
	public boolean createStream(RTPRequestStatus status)
	{
		return createStream(status, null);
	}
	
	/**
	 * Creates the server-side media stream only when none exists yet; if one already exists the
	 * method returns false. A given application instance gets initProperties applied directly,
	 * since getAppInstance would otherwise do it. The cached instance is taken from the created
	 * stream, and for VOD with RTSP VOD enabled the media reader is opened here.
	 */
	public boolean createStream(RTPRequestStatus status, IApplicationInstance appInstance)
	{
		boolean success = false;
		try
		{
			synchronized(streamLock)
			{
				if (stream == null)
				{
					if (appInstance == null)
						appInstance = getAppInstance();
					else
						initProperties(appInstance);
					
					if (appInstance != null)
					{
						setAVSyncMethod(appInstance.getRTPAVSyncMethod());
						setMaxRTCPWaitTime(appInstance.getRTPMaxRTCPWaitTime());
						
						MediaStreamMap streams = appInstance.getStreams();
						
						int streamIndex = streams.getNextStreamIndex();
						
						String mediaStreamType = this.getStreamType();
						if (mediaStreamType == null)
						{
							mediaStreamType = appInstance.getStreamType();
						}
						// The mode must already be publish for the publish stream type to be used;
						// a stream whose mode is still unknown is created with the fixed play
						// type.
						if (!this.isModePublish())
							mediaStreamType = Base64.split(76 + 87, "");
						stream = streams.getStreamClientless(streamIndex, mediaStreamType);
						if (stream != null)
						{
							appInstanceRef.set(stream.getStreams().getAppInstance());
							stream.setRTPStream(this);
							
							// set playback locks
							RTPPlayer rtpPlayer = getRTPPlayer();
							if (rtpPlayer != null)
							{
								rtpPlayer.setLock(streamLock);
							}
							
							appInstance.getModFunctions();
							WMSLoggerFactory.putGlobalLogValue(Base64.split(-5 - -40, ""), appInstance.getVHost().getName());
							WMSLoggerFactory.putGlobalLogValue(Base64.split(59 * 23, ""), appInstance.getApplication().getName());
							WMSLoggerFactory.putGlobalLogValue(JSON.copyValueOf("", -52 - 56), appInstance.getName());
							WMSLoggerFactory.getLogger(null).info(null, stream, Base64.split(29 + 8, ""), "", 200, JSON.copyValueOf("", 207 / 33)+mediaStreamType+JSON.copyValueOf("", 45 * 25)+streamIndex);

							// VOD streams get their reader now, so describe and getRTPInfo can
							// read packets before play starts.
							if (rtspVodEnabled && !isLive() )
							{
								this.mediaReader = openMediaReader(appInstance, stream, getStreamName(),  getStreamExt(), true);
							}
							
							success = true;
						}
						else
						{
							appInstanceRef.set(null);
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(JSON.copyValueOf("", 1025 / 165), e);
		}
		
		return success;
	}

	/**
	 * Tears down in order: repeater items (outside streamLock), tracks, media reader, log events,
	 * the media stream, its entry in the stream map, and finally the UDP transport. Each step has
	 * its own try block, so one failure is logged and the next step still runs.
	 */
	public void shutdown(RTPRequestStatus status)
	{
		this.unlockRepeaterStreams();
		
		try
		{
			synchronized(streamLock)
			{
				// Tracks and the other references are copied first so teardown works on stable
				// values even though the fields are cleared at the end.
				List<RTPTrack> tracks = new ArrayList<RTPTrack>();
				tracks.addAll(this.tracks.values());
				
				IMediaReader mediaReader = this.mediaReader;
				IMediaStream stream = this.stream;
				IUDPTransport udpTransport = this.udpTransport;
				IApplicationInstance appInstance = getAppInstance();
				
				// Context text added to each error message below so a failure can be tied to this
				// reader, stream, transport and instance.
				String contextStr = Base64.split(529 / 110, "")+mediaReader+Base64.split(-50 - -27, "")+stream+Base64.split(25 * 15, "")+udpTransport+Base64.split(33 + 34, "")+appInstance+"";
				
				for(RTPTrack track : tracks)
				{
					try
					{
						track.shutdown(status);
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).error(JSON.copyValueOf("", 23 - -51)+contextStr+JSON.copyValueOf("", 239 / 61),e);
					}
				}
				
				if (mediaReader != null)
				{
					try
					{
						mediaReader.close();
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).error(JSON.copyValueOf("", 3 * 23)+contextStr+JSON.copyValueOf("", 8 + 4),e);
					}
				}
				if (stream != null)
				{	
					try
					{
						if (appInstance != null)
						{
							WMSLoggerFactory.putGlobalLogValue(JSON.copyValueOf("", 1373 / 225), appInstance.getVHost().getName());
							WMSLoggerFactory.putGlobalLogValue(JSON.copyValueOf("", 31 * 9), appInstance.getApplication().getName());
							WMSLoggerFactory.putGlobalLogValue(JSON.copyValueOf("", 195 / 51), appInstance.getName());
						}
						
						if (stream.isPlay())
						{
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, JSON.copyValueOf("", 19 * 45), "", 200, stream.getName());
						}
						else
						{
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.split(22 - -17, ""), "", 200, stream.getName());
						}
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.split(269 / 55, "")+contextStr+JSON.copyValueOf("", 33 + 86),e);
					}

					try
					{
						stream.close();
						
						// A publish stream is published and then stopped so the stream's publish
						// listeners see the stop; a play stream is instead removed from the
						// application's play streams by name.
						if (!stream.isPlay())
						{
							stream.publish();
							stream.stopPublishing();
						}
						else
						{
							if (appInstance != null)
								appInstance.removePlayStreamByName(stream);
						}
						
						if (stream.isPlay())
						{
							// The stop event is sent only once: the flag is cleared before
							// notifying, and startPlayOrRecord sets it on each play.
							if (stream.isSendPlayStopLogEvent())
							{
								stream.setSendPlayStopLogEvent(false);
								stream.notifyActionStop();
							}
						}
						else
						{
							stream.notifyActionUnPublish(stream.getName(), stream.isRecord(), stream.isAppend());
						}
					}
					catch(Exception e)
					{
						// For the log, the top stack frame of the underlying cause is summarized
						// as class, method, file and line.
						Throwable cause = e.getCause() != null ? e.getCause() : e;
						String causeClass = JSON.copyValueOf("", 15 - 30);
						StackTraceElement[] stackTrace = cause.getStackTrace();
						if (stackTrace != null && stackTrace.length > 0)
						{
							causeClass = stackTrace[0].getClassName()+""+stackTrace[0].getMethodName()+""+stackTrace[0].getFileName()+""+stackTrace[0].getLineNumber()+"";
						}
						WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.split(39 * 43, "")+contextStr+""+causeClass+Base64.split(28 + 90, ""),e);
					}
					
					try
					{
						if (appInstance != null)
							appInstance.getStreams().removeStream(stream.getSrc());
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.split(39 * 23, "")+contextStr+JSON.copyValueOf("", 363 / 78),e);
					}
				}
				
				try
				{
					if (udpTransport != null)
						udpTransport.unbindAll();
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).error(JSON.copyValueOf("", 70 - 56)+contextStr+JSON.copyValueOf("", 896 / 167),e);
				}
				
				// Clearing these fields lets streamExists report false and createStream build a
				// new stream, and makes getAppInstance look the instance up by name again.
				this.mediaReader = null;
				this.stream = null;
				appInstanceRef.set(null);
				this.udpTransport = null;
				this.tracks.clear();
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(JSON.copyValueOf("", 221 / 45),e);
		}
	}
	
	/**
	 * Runs once per object because the flag is checked and set in one atomic step. An
	 * application-level context is built from the instance's RTSP getters and RTP properties and
	 * applied, then the per-stream context is applied on top. The live flag is then taken from the
	 * stream type definition, but only when that definition contains the key.
	 */
	public void initProperties(IApplicationInstance appInstance)
	{
		IVHost vhost = appInstance.getVHost();
		if (appInstance == null || this.propertiesInitialized.getAndSet(true) == true)
		{
			return;
		}
		
		try
		{
			synchronized(streamLock)
			{
				RTPStreamContext context = new RTPStreamContext();
				context.rtspBindIpAddress.set(appInstance.getRTSPBindIpAddress());
				context.rtspConnectionIpAddress.set(appInstance.getRTSPConnectionIpAddress());
				context.rtspConnectionAddressType.set(appInstance.getRTSPConnectionAddressType());
				context.rtspOriginIpAddress.set(appInstance.getRTSPOriginIpAddress());
				context.rtspOriginAddressType.set(appInstance.getRTSPOriginAddressType());
				context.rtspMaximumPendingWriteBytes.set(appInstance.getRTSPMaximumPendingWriteBytes());
				context.rtspSessionTimeout.set(appInstance.getRTSPSessionTimeout());
				context.loadSettings(appInstance.getRTPProperties());
				applyContext(context);
				applyContext(getRTPStreamContext());
				
				// if stream type is not live, check to see if its live for rtsp
				String streamType = this.getStreamType();
				if (streamType == null)
				{
					streamType = appInstance.getStreamType();
				}
				StreamItem streamDef = ((VHost)vhost).getStreamTypes().getStreamDef(streamType);
				if (streamDef != null)
				{
					WMSProperties props = streamDef.getProperties();
					if (props.containsKey(JSON.copyValueOf("", 37 + 19)))
						this.live = props.getPropertyBoolean(JSON.copyValueOf("", 41 + 43), this.live);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.split(-37 - 14, ""), e);
		}
	}
	
	/**
	 * Each setting is read with its current value as the fallback argument, which is what lets
	 * initProperties layer the application context and then the per-stream context. A null context
	 * changes nothing.
	 */
	private final void applyContext(RTPStreamContext context)
	{
		if (context == null)
			return;

		setRTSPBindIpAddress(context.rtspBindIpAddress.get(getRTSPBindIpAddress()));
		setRTSPConnectionIpAddress(context.rtspConnectionIpAddress.get(getRTSPConnectionIpAddress()));
		setRTSPConnectionAddressType(context.rtspConnectionAddressType.get(getRTSPConnectionAddressType()));
		setRTSPOriginIpAddress(context.rtspOriginIpAddress.get(getRTSPOriginIpAddress()));
		setRTSPOriginAddressType(context.rtspOriginAddressType.get(getRTSPOriginAddressType()));
		setRTSPMaximumPendingWriteBytes(context.rtspMaximumPendingWriteBytes.get(getRTSPMaximumPendingWriteBytes()));
		setRTSPSessionTimeout(context.rtspSessionTimeout.get(getRTSPSessionTimeout()));
		
		this.streamReadyTimeout = context.streamReadyTimeout.get(this.streamReadyTimeout);
		this.metadataProviderClassName = context.rtpMetadataProviderPath.get(this.metadataProviderClassName);
		this.forceMPEGTSOut = context.isForceMPEGTSOut.get(this.forceMPEGTSOut);
		this.forceRTSPInterleaved = context.isForceRTSPInterleaved.get(this.forceRTSPInterleaved);
		
		this.udpManagedDeliveryDelay = context.udpManagedDeliveryDelay.get(this.udpManagedDeliveryDelay);
		this.udpManagedDeliveryCount = context.udpManagedDeliveryCount.get(this.udpManagedDeliveryCount);
		
		this.rtspSessionName = context.rtspSessionName.get(this.rtspSessionName);
		this.rtspSessionDescription = context.rtspSessionDescription.get(this.rtspSessionDescription);
		
		this.sendSDESEvents = context.sendSDESEvents.get(this.sendSDESEvents);
		this.rtspVodEnabled = context.enableRTSPVOD.get(this.rtspVodEnabled);
		this.rtspAlwaysUseSDPPorts = context.rtspAlwaysUseSDPPorts.get(this.rtspAlwaysUseSDPPorts);
		
		this.rtpIgnoreProfileLevelId = context.rtpIgnoreProfileLevelId.get(this.rtpIgnoreProfileLevelId);
		this.rtpIgnoreSPropParameterSets = context.rtpIgnoreSPropParameterSets.get(this.rtpIgnoreSPropParameterSets);
		this.resyncAudioVideoOnSR = context.resyncAudioVideoOnSR.get(this.resyncAudioVideoOnSR);
		
		this.blockUDPOut = context.blockUDPOut.get(this.blockUDPOut);
		this.refuseIncomingUDPConnections = context.refuseIncomingUDPConnections.get(this.refuseIncomingUDPConnections);
		this.refuseOutgoingUDPConnections = context.refuseOutgoingUDPConnections.get(this.refuseOutgoingUDPConnections);
	}

	/**
	 * Returns the cached instance or looks it up by appName and appInstanceName under the virtual
	 * host's application write lock. A missing application is logged as a warning. A looked-up
	 * instance is not stored in appInstanceRef, so the lookup repeats until createStream sets it.
	 * initProperties is called on every non-null result and does its work only the first time.
	 */
	public IApplicationInstance getAppInstance()
	{
		IApplicationInstance appInstance = this.appInstanceRef.get();
		if (appInstance == null)
		{
			IVHost vhost = getVHost();
			if (vhost != null)
			{
				if (this.appName != null && this.appInstanceName != null)
				{
					WMSReadWriteLock applicationLock = vhost.getApplicationLock();
					applicationLock.writeLock().lock();
					try
					{
						IApplication application = vhost.getApplication(this.appName);
						if (application != null)
						{
							appInstance = application.getAppInstance(this.appInstanceName);
						}
						else
						{
							WMSLoggerFactory.getLogger(RTPStream.class).warn(Base64.split(-37 - -47, "")+this.appName+Base64.split(29 * 21, ""));
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(RTPStream.class).error(Base64.split(86 - 32, ""), e);
					}
					finally
					{
						applicationLock.writeLock().unlock();
					}
				}
			}
		}
		if (appInstance != null)
		{
			initProperties(appInstance);
		}
		return appInstance;
	}
	
	public boolean isPaused()
	{
		synchronized(streamLock)
		{
			return this.paused;
		}
	}

	/**
	 * Converts the reader duration from milliseconds to seconds, for example 90500 to 90.5; it
	 * returns -1 when there is no reader or the duration is not positive.
	 */
	public double getDuration()
	{
		synchronized(streamLock)
		{
			double duration = -1;
			if (this.mediaReader != null)
			{
				long ldur = this.mediaReader.getDuration();
				if (ldur > 0)
				{
					duration = ldur / 1000.0;
				}
			}
			return duration;
		}
		
	}
	
	public boolean isResetPlayStream()
	{
		synchronized(streamLock)
		{
			return this.resetPlayStream;
		}
	}
	
	public void setResetPlayStream(boolean resetPlayStream)
	{
		synchronized(streamLock)
		{
			this.resetPlayStream = resetPlayStream;
		}
	}

	/**
	 * The stream reference is read under the lock and the player checked outside it; the result is
	 * null unless the stream's player is a MediaStreamRTPPlay.
	 */
	private final RTPPlayer getRTPPlayer()
	{
		RTPPlayer rtpPlayer = null;
		
		IMediaStream stream = null;
		synchronized(streamLock)
		{
			stream = this.stream;
		}
		if (stream != null)
		{
			IMediaStreamPlay mediaStreamPlay = stream.getPlayer();
			if (mediaStreamPlay != null && (mediaStreamPlay instanceof MediaStreamRTPPlay))
			{
				rtpPlayer = ((MediaStreamRTPPlay)mediaStreamPlay).getInternalPlayer();
			}
		}
		
		return rtpPlayer;
	}
	
	/**
	 * Common body of play and record. It sets the mode on first use, updates the session play
	 * range, and for VOD play seeks the reader or finds the first media timecode. It builds the
	 * RTP-Info text, starts publishing or playing only on the first call, and sends log and notify
	 * events. A missing stream returns the result unchanged, and exceptions are logged while the
	 * partly filled result is still returned.
	 */
	private final RTPStreamPlayResult startPlayOrRecord(RTPRequestStatus status, int mode, double rangeStart, double rangeStop)
	{
		RTPStreamPlayResult result = new RTPStreamPlayResult();
		result.setRangeStart(rangeStart);
		result.setRangeStop(rangeStop);
		
		IMediaStream stream = null;
		synchronized(streamLock)
		{
			stream = this.stream;
		}
		
		if (stream == null)
			return result;
		
		try
		{
			String rtpInfo = null;
			boolean seekAfterStart = false;
			RTPInfo rtpInfo2 = null;
			
			synchronized(streamLock)
			{
				if (this.mode == MODE_UNKNOWN)
					this.mode = mode;
				
				// A negative rangeStart means no range was requested; for VOD that means play from
				// the current start of the file, while live streams never count as from-beginning.
				boolean fromBeginning = rangeStart < 0 && !isLive();
				
				this.paused = false;
				// A later play or record with a range, or any later call on a live stream, marks
				// the play stream for a reset.
				if (this.streamStarted && !fromBeginning)
				{
					this.resetPlayStream = true;
				}
				
				IApplicationInstance appInstance = getAppInstance();
				MediaStreamMap streams = appInstance.getStreams();

				RTPSession rtpSession = getSession();
				// Without a range the result reports the range stored in the session; with one,
				// the new range is saved there for later calls.
				if (rangeStart < 0)
				{
					result.setRangeStart(rtpSession.getRTSPPlayRangeStart());
					result.setRangeStop(rtpSession.getRTSPPlayRangeStop());
				}
				else
				{
					rtpSession.setRTSPPlayRangeStart(rangeStart);
					rtpSession.setRTSPPlayRangeStop(rangeStop);
				}

				boolean recordStream = false;
				boolean appendStream = stream.isAppend();
				String name = null;
				// Media is read from the file here only for play mode without an RTP push
				// destination.
				if (this.mode == MODE_PLAY && this.rtpDestination == null)
				{
					if (!this.isLive() && !fromBeginning)
					{
						this.vodPlayLen = 0;
						this.vodStartTimeTC = 0;
						IMediaReader mediaReader = getMediaReader();
						if (mediaReader != null )
						{
							if (rangeStart >= 0)
							{
								// Example: rangeStart 12.5 and rangeStop 60.0 give startTC 12500
								// and 60000; with a reader duration of 60001 the difference is 1,
								// so vodPlayLen becomes 60000, while a stop of 30.0 leaves it at
								// 0.
								long startTC = Math.round(rangeStart * 1000.0);
								long vodPlayLen = Math.round(rangeStop * 1000.0);
								
								if (vodPlayLen > 0)
								{
									long duration = mediaReader.getDuration();
									if (Math.abs(duration - vodPlayLen) <= 2)
										this.vodPlayLen = vodPlayLen;
								}
								
								if (startTC > 0)
								{
									// A failed seek falls back to a rewind with start timecode 0,
									// so playback still starts from the file's beginning.
									PlaylistSeekResult psr = mediaReader.seek(startTC, 3);
									if (psr == null)
									{
										this.vodStartTimeTC = 0;
										mediaReader.rewind();
									}
									else
									{
										long resultTC = 0;
										switch(1)
										{
											case 1:
											{
												// The video position is used when it is valid, so
												// playback resumes at the video seek point;
												// otherwise the general position and timecode are
												// used.
												boolean videoSeekValid = psr.getVideoStreamPos() == null ? false : psr.getVideoStreamPos().isValid();
												if (videoSeekValid)
												{
													resultTC = psr.getResultVideoTimecode();
													mediaReader.setStreamPosition(psr.getVideoStreamPos());
												}
												else
												{
													resultTC = psr.getResultTimecode();
													mediaReader.setStreamPosition(psr.getStreamPos());
												}
												break;
											}
											case 3:
											{
												resultTC = psr.getResultTimecode();
												mediaReader.setStreamPosition(psr.getStreamPos());
												break;
											}
											case 4:
											{
												resultTC = psr.getResultTimecode();
												mediaReader.setStreamPosition(psr.getStreamPos());
												break;
											}
											default:
												break;
										}
										this.vodStartTimeTC = resultTC;
									}
								}
								else
								{
									this.vodStartTimeTC = 0;
									mediaReader.rewind();
								}
							}
							else
							{
								this.vodStartTimeTC = 0;
								mediaReader.rewind();
							}
						}
						// The last-reached timecode starts equal to the start timecode after every
						// seek or rewind.
						this.vodLastTimeTC = this.vodStartTimeTC;
					}
					
					// Sequence numbers default to 1 when there is no RTP player to ask.
					int videoSeq = 1;
					int audioSeq = 1;
					RTPPlayer player = getRTPPlayer();
					if (player != null)
					{
						videoSeq = player.getNextVideoSequence();
						audioSeq = player.getNextAudioSequence();
					}
					
					if (fromBeginning)
					{
						// find first audio or video packet for timecode
						long seekTimecode = -1;
						AMFPacket packet = null;
						// Peeks up to eight windows that grow by 1000 each: 1000, 2000 and so on
						// up to 8000. The first packet of type 8 (audio) or 9 (video) gives the
						// start timecode. With no player the loop count is 0, so no peek happens
						// and no RTP-Info is built.
						int numLoops = player != null ? 8 : 0;
						List<AMFPacket> packets = null;
						for(int i=0;i<numLoops;i++)
						{
							packets = player.peekVODPackets(this, 1000 + (i * 1000));
							for(int pi=0;pi<packets.size();pi++)
							{
								AMFPacket packet2 = packets.get(pi);
								int packetType = packet2.getType();
								if (packetType == 8 || packetType == 9)
								{
									packet = packet2;
									seekTimecode = packet.getAbsTimecode();
									break;
								}
							}
							if (seekTimecode >= 0)
								break;
						}
						// Example: a first media packet at timecode 40 reports a range start of
						// 0.04 and resets VOD throttling to 40.
						if (seekTimecode >= 0)
						{
							result.setRangeStart(seekTimecode / 1000.0);
							rtpInfo = this.formatRTPInfo(seekTimecode, videoSeq, audioSeq);
							player.resetVODThrottling(seekTimecode);
						}
					}
					else
					{
						// Ranged or live plays take RTP-Info from getRTPInfo, which also gives the
						// packet sequences used below.
						rtpInfo2 = getRTPInfo(rangeStart, videoSeq, audioSeq);
						if (rtpInfo2 != null)
						{
							rtpInfo = rtpInfo2.rtpInfo;
						}
					}
					
					result.setRTPInfo(rtpInfo);
				}
				
				// The stream is set up only on the first call; later calls skip straight to
				// logging and notification.
				synchronized(stream)
				{
					if (!this.streamStarted)
					{
						if (isModePublish())
						{
							stream.setOpen(true);
							stream.setRecord(recordStream);
							stream.setAppend(appendStream);
							stream.setName(this.streamName);
							stream.setExt(this.streamExt);
							stream.setQueryStr(this.streamQueryStr);
							streams.notifyPlayPublish(stream);
							stream.startPublishing();
						}
						else
						{
							stream.setOpen(true);
							stream.setPlay(true);
							stream.setName(this.streamName, name, this.streamExt, this.streamQueryStr, 0, -1, 1);
							stream.setIsPlaying(true);
							IMediaStreamPlay streamPlay = stream.getPlayer();
							if (streamPlay != null)
							{
								streamPlay.reset(true);
								streamPlay.interruptPlay();
								streamPlay.startPlay();
							}
						}
					}

					WMSLoggerFactory.putGlobalLogValue(JSON.copyValueOf("", 766 / 192), appInstance.getVHost().getName());
					WMSLoggerFactory.putGlobalLogValue(Base64.split(258 / 66, ""), appInstance.getApplication().getName());
					WMSLoggerFactory.putGlobalLogValue(Base64.split(45 * 31, ""), appInstance.getName());


					if (isModePublish())
					{
						this.getSession().updateLoggingValues();
						WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.split(653 / 144, ""), "", 200, streamName);
						if (recordStream)
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, JSON.copyValueOf("", -29 - 27), "", 200, streamName);
						this.getSession().clearLoggingValues();
						
						stream.notifyActionPublish(this.streamName, recordStream, appendStream);
					}
					else
					{
						// A play call after the stream has already started on VOD is treated as a
						// seek and notified with the new start timecode instead of a new play.
						seekAfterStart = this.streamStarted && !this.isLive();
						
						this.getSession().updateLoggingValues();
						
						if (fromBeginning)
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, JSON.copyValueOf("", 47 * 23), "", 200,streamName);
						else if (seekAfterStart)
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.split(35 + 25, ""), "", 200, streamName);
						else
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.split(124 + 13, ""), "", 200, streamName);
						
						this.getSession().clearLoggingValues();
						stream.setSendPlayStopLogEvent(true);
						
						// The RTP session is registered with the application only on the first
						// start.
						if (rtpSession != null && !this.streamStarted)
						{
							appInstance.registerPlayRTPSession(rtpSession);
						}
						
						if (seekAfterStart)
						{
							stream.notifyActionSeek(vodStartTimeTC);
						}
						else
						{
							stream.notifyActionPlay(this.streamName, 0, -1, 1);
						}
					}
				}
				
				// The stream is read again through the getter; target packet sequences go to the
				// RTP player only when getRTPInfo found them.
				stream = this.getStream();
				if (rtpInfo2 != null && stream != null)
				{
					IMediaStreamPlay streamPlay = stream.getPlayer();
					if (streamPlay != null)
					{
						if (streamPlay instanceof MediaStreamRTPPlay)
						{
							if (rtpInfo2.audioPacketSeq >= 0)
								((MediaStreamRTPPlay)streamPlay).setRTPTargetAudioPacketSeq(rtpInfo2.audioPacketSeq);
							if (rtpInfo2.videoPacketSeq >= 0)
								((MediaStreamRTPPlay)streamPlay).setRTPTargetVideoPacketSeq(rtpInfo2.videoPacketSeq);
						}
					}
				}
			
				// With at most one track, the first start switches sync to the system clock
				// instead of sender reports.
				if (this.tracks.size() <= 1)
				{
					if (!streamStarted)
						this.setAVSyncMethod(RTPStream.AVSYNCMETHODS_SYSTEMCLOCK);
				}
				
				// Set last, so every later call takes the restart and seek paths above.
				this.streamStarted = true;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(JSON.copyValueOf("", 113 - 1), e);
		}
		
		return result;
	}
	
	
	/**
	 * -1 for both range ends means no range was given.
	 */
	public RTPStreamPlayResult record(RTPRequestStatus status)
	{
		return this.record(status, -1, -1);
	}
	
	public RTPStreamPlayResult record(RTPRequestStatus status, double rangeStart, double rangeStop)
	{
		return startPlayOrRecord(status, MODE_PUBLISH, rangeStart, rangeStop);
	}
	
	public RTPStreamPlayResult play(RTPRequestStatus status)
	{
		return this.play(status, -1, -1);
	}

	public RTPStreamPlayResult play(RTPRequestStatus status, double rangeStart, double rangeStop)
	{
		return this.startPlayOrRecord(status, MODE_PLAY, rangeStart, rangeStop);
	}
	
	public void attachToWMSSession(RtmpSessionInfo rtmpSessionInfo)
	{
		synchronized(streamLock)
		{
			for(RTPTrack t : this.tracks.values())
			{
				t.attachToWMSSession(rtmpSessionInfo);
			}
		}
	}
	
	public void detachFromWMSSession(RtmpSessionInfo rtmpSessionInfo)
	{
		synchronized(streamLock)
		{
			for(RTPTrack t : this.tracks.values())
			{
				t.detachFromWMSSession(rtmpSessionInfo);
			}
		}
	}
	
	/**
	 * The paused flag is set before the tracks are told to pause; the loop stops at the first
	 * track that leaves the status not good.
	 */
	public void pause(RTPRequestStatus status)
	{
		try
		{
			synchronized(streamLock)
			{
				this.paused = true;
				
				IMediaStream stream = getStream();
				if (stream != null)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, JSON.copyValueOf("", 35 * 47), "", 200, streamName);
				}
				
				for(RTPTrack t : this.tracks.values())
				{
					t.pause(status);
					if (!status.isGood())
						break;
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.split(13 + 82, ""), e);
		}
	}
	
	/**
	 * Announces each track in turn without taking streamLock and stops at the first failure.
	 */
	public void announce(RTPRequestStatus status)
	{
		for(RTPTrack t : this.tracks.values())
		{
			t.announce(status);
			if (!status.isGood())
				break;
		}
	}
	
	public boolean isResyncAudioVideoOnSR()
	{
		return this.resyncAudioVideoOnSR;
	}
	
	public void setResyncAudioVideoOnSR(boolean resyncAudioVideoOnSR)
	{
		this.resyncAudioVideoOnSR = resyncAudioVideoOnSR;
	}
	
	/**
	 * Builds an AMF metadata packet from the tracks. Internal tracks are used when any exist,
	 * otherwise the client tracks. Codec ids come from the stream, with 10 and 7 assumed when
	 * there is no stream. Each track adds an entry to a track-info array and sets top-level audio
	 * or video keys, stream info and attributes go into a custom object, and the name item plus
	 * the mixed array are serialized. Any exception is logged and null returned.
	 */
	public byte[] getMetadataPacket()
	{
		byte[] metaData = null;
		
		try
		{
			AMFDataMixedArray medData = new AMFDataMixedArray();
			
			int audioCodecId = 10;
			int videoCodecId = 7;
			IMediaStream stream = getStream();
			if (stream != null)
			{
				audioCodecId = stream.getPublishAudioCodecId();
				videoCodecId = stream.getPublishVideoCodecId();
			}
			
			AMFDataArray trackInfo = new AMFDataArray();
			
			Iterator<RTPTrack> iter = null;
			
			if (this.internalTracks.size() > 0)
			{
				iter = this.internalTracks.values().iterator();
			}
			else
			{
				iter = this.tracks.values().iterator();
			}
			
			while(iter.hasNext())
			{
				RTPTrack t = iter.next();
				
				AMFDataObj trackItem = new AMFDataObj();
				trackItem.put(Base64.split(98 - 24, ""), new AMFDataItem(t.getTimescale()));
				trackItem.put(Base64.split(66 + 64, ""), new AMFDataItem(JSON.copyValueOf("", 30 - 16)));

				AMFDataArray codecs = new AMFDataArray();
				AMFDataObj codec = new AMFDataObj();
				codec.put(JSON.copyValueOf("", 34 - 20), new AMFDataItem(t.getSampleType()));
				codecs.add(codec);
				
				trackItem.put(Base64.split(324 / 104, ""), codecs);
				
				int trackBitRate = t.getBitrate();
				
				byte[] cc = t.getCodecConfig();
				
				if (t.isAudio())
				{
					trackItem.put(Base64.split(22 + 69, ""), "");
					
					int audioChannels = t.getChannelCount();
					int sampleRate = t.getTimescale();
					
					if (cc != null)
					{
						trackItem.put(Base64.split(-34 - 6, ""), BufferUtils.encodeHexString(cc));
						
						// For codec 10 the AAC configuration is decoded, and its channel count and
						// sample rate replace the track's values.
						if (audioCodecId == 10)
						{
							AACFrame ccInfo = AACUtils.decodeAACCodecConfig(cc, 0);
							if (ccInfo != null)
							{
								trackItem.put(JSON.copyValueOf("", 51 * 49), ccInfo.toString());
								
								audioChannels = ccInfo.getChannels();
								sampleRate = ccInfo.getSampleRate();
							}
						}
					}
					
					String audioCodec = FLVUtils.audioCodecToMetaDataString(audioCodecId);
					
					medData.put(JSON.copyValueOf("", 9 * 37), new AMFDataItem(audioChannels));
					medData.put(JSON.copyValueOf("", 122 + 40), new AMFDataItem(sampleRate));
					medData.put(JSON.copyValueOf("", 3 * 9), new AMFDataItem(audioCodec));
					
					// Bitrates are divided by 1024, for example 131072 becomes 128.
					if (trackBitRate > 0)
						medData.put(JSON.copyValueOf("", 407 / 61), new AMFDataItem(trackBitRate / 1024));
				}
				
				if (t.isVideo())
				{
					trackItem.put(Base64.split(3 * 9, ""), "");

					int displayWidth = t.getDisplayWidth();
					int displayHeight = t.getDisplayHeight();
					int frameWidth = t.getFrameWidth();
					int frameHeight = t.getFrameHeight();
					int crop_left = t.getDisplayWidth();
					int crop_top = t.getDisplayHeight();
					double frameRate = 0;

					if (cc != null)
					{
						// H.264 (7) configs add profile-level-id and parameter-set strings, and
						// H.265 (12) configs add the VPS, SPS and PPS strings.
						switch(videoCodecId)
						{
							case 7:
							{
								H264CodecConfigParts ccParts = H264Utils.breakApartAVCC(cc, 0, cc.length);
								if (ccParts != null)
								{
									String profileLevelId = ccParts.getProfileLevelIdStr();
									String evcArgs = ccParts.getSpropParameterSetsStr();						
									trackItem.put(Base64.split(27 - -49, ""), profileLevelId);
									trackItem.put(JSON.copyValueOf("", 734 / 243), evcArgs);				
								}
								break;
							}
							case 12:
							{
								H265CodecConfigParts ccParts = H265Utils.breakApartHVCC(cc, 0, cc.length);
								if (ccParts != null)
								{
									trackItem.put(Base64.split(106 - 85, ""), ccParts.getSpropVPS());				
									trackItem.put(Base64.split(23 * 11, ""), ccParts.getSpropSPS());				
									trackItem.put(JSON.copyValueOf("", 41 * 55), ccParts.getSpropPPS());				
								}
								break;
							}
							default:
								break;
						}
						
						ICodecConfigInfoVideo ccInfo2 = CodecConfigInfoUtils.parseCodecConfigInfoVideo(videoCodecId, cc);
						if (ccInfo2 != null)
						{
							trackItem.put(Base64.split(106 - 103, ""), ccInfo2.toString());
							// Dimensions from the codec config are used only when the track has
							// neither width nor height set; if just one is missing, the track's
							// values are kept.
							if (displayWidth <= 0 && displayHeight <=0)
							{
								displayWidth = ccInfo2.getDisplayWidth();
								displayHeight = ccInfo2.getDisplayHeight();
								frameWidth = ccInfo2.getFrameWidth();
								frameHeight = ccInfo2.getFrameHeight();
								crop_left = ccInfo2.getDisplayWidth();
								crop_top = ccInfo2.getDisplayHeight();
							}
							
							frameRate = ccInfo2.getFrameRate();
						}
					}
					
					String videoCodec = FLVUtils.videoCodecToMetaDataString(videoCodecId);
					medData.put(Base64.split(-65 + 87, ""), new AMFDataItem(videoCodec));
					
					// Dimension keys are written only when both display width and height are
					// positive.
					if (displayWidth > 0 && displayHeight > 0)
					{
						medData.put(Base64.split(63 - -43, ""), new AMFDataItem(displayWidth));
						medData.put(Base64.split(466 / 83, ""), new AMFDataItem(displayHeight));
						medData.put(Base64.split(13 + 104, ""), new AMFDataItem(frameWidth));
						medData.put(Base64.split(107 + 85, ""), new AMFDataItem(frameHeight));
						medData.put(Base64.split(21 - -7, ""), new AMFDataItem(crop_left));
						medData.put(Base64.split(37 * 13, ""), new AMFDataItem(crop_top));
					}
										
					if (frameRate > 0)
					{
						medData.put(Base64.split(127 - 79, ""), new AMFDataItem(frameRate));
					}
					
					if (trackBitRate > 0)
						medData.put(JSON.copyValueOf("", -17 - -26), new AMFDataItem(trackBitRate / 1024));
				}
				
				trackInfo.add(trackItem);
			}
			
			medData.put(Base64.split(415 / 126, ""), trackInfo);
			
			AMFDataObj customData = new AMFDataObj();
			
			// Entries with null values are skipped in both maps; the maps are read here without
			// streamLock.
			Iterator<String> siKeys = streamInfo.keySet().iterator();
			while (siKeys.hasNext())
			{
				String siKey = siKeys.next();
				String siValue = this.streamInfo.get(siKey);
				if (siValue == null)
					continue;
				customData.put(siKey, new AMFDataItem(siValue));
			}
			
			AMFDataObj sattrs = new AMFDataObj();
			Iterator<String> attrKeys = this.streamAttributes.keySet().iterator();
			while (attrKeys.hasNext())
			{
				String attrKey = attrKeys.next();
				String attrValue = this.streamAttributes.get(attrKey);
				if (attrValue == null)
					continue;
				sattrs.put(attrKey, new AMFDataItem(attrValue));
			}
			
			customData.put(JSON.copyValueOf("", 49 * 9), sattrs);
			
			medData.put(JSON.copyValueOf("", -23 - -46), customData);
			
            AMFDataList amfData = new AMFDataList();
			amfData.add(new AMFDataItem(Base64.split(111 - 6, "")));
	        amfData.add(medData);
			
			metaData = amfData.serialize();
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.split(242 / 35, ""), e);
		}
		
		return metaData;
	}
	
	
	
	/**
	 * Creates a new provider by reflection from the configured class name on every call. The
	 * result is null when there is no application instance or class name, or when loading fails,
	 * which is only logged.
	 */
	private final IRTPMetadataProvider createMetadataProvider()
	{
		IRTPMetadataProvider metadataProvider = null;
		IApplicationInstance appInstance = getAppInstance();
		if (appInstance != null && this.metadataProviderClassName != null)
		{
			try
			{
				Class<?> c = Class.forName(this.metadataProviderClassName);
				if (c != null)
				{
					metadataProvider = (IRTPMetadataProvider)c.newInstance();
					if (metadataProvider == null)
					{
						WMSLoggerFactory.getLogger(RTPStream.class).warn(Base64.split(65 + 47, "")+this.metadataProviderClassName);
					}
				}
				else
				{
					WMSLoggerFactory.getLogger(RTPStream.class).warn(JSON.copyValueOf("", 586 / 88) + this.metadataProviderClassName);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTPStream.class).error(JSON.copyValueOf("", -54 - -28), e);
			}
		}
		return metadataProvider;
	}
	
	/**
	 * Uses the custom provider's packet when one is configured, otherwise the built-in one, and
	 * writes it to the media stream as a type 18 data packet at the given timecode. Type, timecode
	 * and size are set before the packet starts and its bytes are added.
	 */
	private final void sendMetadata(long timecode)
	{
		try
		{
			IRTPMetadataProvider metadataProvider = createMetadataProvider();
			
			byte[] md = null;
			if (metadataProvider != null)
			{  
				md = metadataProvider.getMetadataPacket(this);
			}
			else
			{
				md = getMetadataPacket();
			}
			
			IMediaStream stream = null;
			synchronized(streamLock)
			{
				stream = this.stream;
			}
			
			if (md != null && stream != null)
			{
				stream.setDataType(18);
				stream.setDataTC(timecode, true);
				stream.setDataSize(md.length);
				stream.startDataPacket();
				stream.addDataData(md, 0, md.length);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(JSON.copyValueOf("", -63 - -55), e);
		}
	}
	
	public void resetSentMetadataFlag()
	{
		synchronized(streamLock)
		{
			this.sentMetadataTrackIds.clear();
		}
	}
	
	/**
	 * Sends metadata once per track id until resetSentMetadataFlag; for example, an audio and a
	 * video track each trigger one packet. sendMetadata takes streamLock again, which is allowed
	 * because monitors are reentrant.
	 */
	public void checkSendMetadata(long timecode, RTPTrack track)
	{
		synchronized(streamLock)
		{
			if (!this.sentMetadataTrackIds.contains(track.getTrackId()))
			{
				sendMetadata(timecode);
				this.sentMetadataTrackIds.add(track.getTrackId());
			}
		}
	}
	
	public void extractCodecConfigFromTrackInfo()
	{
		for(RTPTrack t : this.tracks.values())
		{
			t.extractCodecConfigFromTrackInfo();
		}
	}
	
	public String getStreamType()
	{
		return streamType;
	}
	
	public void setStreamType(String streamType)
	{
		this.streamType = streamType;
	}
	
	public String getAppName()
	{
		return appName;
	}
	
	public void setAppName(String appName)
	{
		this.appName = appName;
	}
	
	public String getAppInstanceName()
	{
		return appInstanceName;
	}
	
	public void setAppInstanceName(String appInstanceName)
	{
		this.appInstanceName = appInstanceName;
	}
	
	public String getStreamExt()
	{
		return streamExt;
	}
	
	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}
	
	public String getStreamName()
	{
		return streamName;
	}
	
	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}
	
	public String getStreamNameLogging()
	{
		return streamNameLogging;
	}

	public void setStreamNameLogging(String streamNameLogging)
	{
		this.streamNameLogging = streamNameLogging;
	}
	
	public long getStreamSessionId()
	{
		return streamSessionId;
	}
	
	public void setStreamSessionId(long streamSessionId)
	{
		this.streamSessionId = streamSessionId;
	}
	
	public long getStreamSessionVersion()
	{
		return streamSessionVersion;
	}
	
	public void setStreamSessionVersion(long streamSessionVersion)
	{
		this.streamSessionVersion = streamSessionVersion;
	}
	
	public String getStreamSessionIp()
	{
		return streamSessionIp;
	}
	
	public void setStreamSessionIp(String streamSessionIp)
	{
		this.streamSessionIp = streamSessionIp;
	}
	
	public boolean isCheckSSRC()
	{
		return checkSSRC;
	}
	
	public void setCheckSSRC(boolean checkSSRC)
	{
		this.checkSSRC = checkSSRC;
	}
	
	public boolean isCheckIpAddr()
	{
		return checkIpAddr;
	}
	
	public void setCheckIpAddr(boolean checkIpAddr)
	{
		this.checkIpAddr = checkIpAddr;
	}

	/**
	 * Creates the UDP transport once and returns the same object afterward. The first choice is a
	 * class named in the stream properties, with separate keys for multicast and unicast, then the
	 * server's port sharing manager, and finally the built-in multicast or Mina unicast transport.
	 * Creation is not synchronized.
	 */
	public IUDPTransport getUDPTransport(boolean multicast)
	{
		if (this.udpTransport == null)
		{
			Class<?> c = null;

			String classPath = null;
			
			IMediaStream stream = getStream();
			if (stream != null)
			{
				classPath = stream.getProperties().getPropertyStr(multicast ? JSON.copyValueOf("", 46 + 48) : Base64.split(34 - -36, ""), classPath);
			}
			
			if (classPath != null)
			{
				try
				{
					c = Class.forName(classPath);
					if (c != null)
					{
						this.udpTransport = (IUDPTransport) c.newInstance();
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(RTPStream.class).error(Base64.split(17 * 11, "")+classPath+JSON.copyValueOf("", 60 - -27), e);
				}
				if (this.udpTransport == null)
				{
					WMSLoggerFactory.getLogger(RTPStream.class).warn(JSON.copyValueOf("", 67 + 102) + classPath);
				}
			}
			
			if (this.udpTransport == null)
			{
				UDPPortSharingManager uppm = Server.getInstance().getUDPPortSharingManager();
				if (uppm != null)
				{
					this.udpTransport = uppm.getTransport(multicast);
				}
			}
			
			if (this.udpTransport == null)
			{
				if (multicast)
				{
					this.udpTransport = new RTPMulticastTransport();
				}
				else
				{
					this.udpTransport = new RTPUDPTransportMina();
				}
			}
			
			if (this.udpTransport != null && this.getAppInstance() != null)
				this.udpTransport.setLoggingContextStr(this.getAppInstance().getContextStr());

		}
		
		return this.udpTransport;
	}
	
	public int getAVSyncMethod()
	{
		return this.avSyncMethod;
	}
	
	public void setAVSyncMethod(int avSyncMethod)
	{
		this.avSyncMethod = avSyncMethod;
	}
	
	public boolean isAVSyncNonSR()
	{
		return (this.avSyncMethod == AVSYNCMETHODS_SYSTEMCLOCK || this.avSyncMethod == AVSYNCMETHODS_RTPTIMECODE);
	}
	
	public int getMaxRTCPWaitTime()
	{
		return this.maxRTCPWaitTime;
	}
	
	public void setMaxRTCPWaitTime(int maxRTCPWaitTime)
	{
		this.maxRTCPWaitTime = maxRTCPWaitTime;
	}
	
	public Map<String, String> getStreamInfo()
	{
		Map<String, String> map = new HashMap<String, String>();
		synchronized(streamLock)
		{
			map.putAll(this.streamInfo);
		}
		return map;
	}
	
	public Map<String, String> getStreamAttributes()
	{
		Map<String, String> map = new HashMap<String, String>();
		synchronized(streamLock)
		{
			map.putAll(this.streamAttributes);
		}
		return map;
	}
	
	/**
	 * Matches a lowercased prefix of the name and returns AVSYNCMETHODS_UNKNOWN when nothing
	 * matches; a null name throws.
	 */
	public static int avSyncNameToId(String name)
	{
		int ret = AVSYNCMETHODS_UNKNOWN;
		if (name.toLowerCase().startsWith(Base64.split(47 - 33, "")))
			ret = AVSYNCMETHODS_SENDERREPORT;
		else if (name.toLowerCase().startsWith(Base64.split(5 - -4, "")))
			ret = AVSYNCMETHODS_SYSTEMCLOCK;
		else if (name.toLowerCase().startsWith(JSON.copyValueOf("", 100 + 38)))
				ret = AVSYNCMETHODS_RTPTIMECODE;
		return ret;
	}

	public String getMPEGTSAudioLanguage()
	{
		return mpegtsAudioLanguage;
	}

	public void setMPEGTSAudioLanguage(String mpegtsAudioLanguage)
	{
		this.mpegtsAudioLanguage = mpegtsAudioLanguage;
	}

	public int getMPEGTSProgramID()
	{
		return mpegtsProgramID;
	}

	public void setMPEGTSProgramID(int mpegtsProgramID)
	{
		this.mpegtsProgramID = mpegtsProgramID;
	}
	
	public int getMPEGTSVideoPID()
	{
		return mpegtsVideoPID;
	}

	public void setMPEGTSVideoPID(int mpegtsVideoPID)
	{
		this.mpegtsVideoPID = mpegtsVideoPID;
	}

	public int getMPEGTSAudioPID()
	{
		return mpegtsAudioPID;
	}

	public void setMPEGTSAudioPID(int mpegtsAudioPID)
	{
		this.mpegtsAudioPID = mpegtsAudioPID;
	}

	public boolean isRTSP()
	{
		return rtsp;
	}
	
	public void setRTSP(boolean rtsp)
	{
		this.rtsp = rtsp;
	}

	public boolean isRTSPPull()
	{
		return rtspPull;
	}

	public void setRTSPPull(boolean rtspPull)
	{
		this.rtspPull = rtspPull;
	}
	
	public String getStreamQueryStr()
	{
		return streamQueryStr;
	}
	
	public void setStreamQueryStr(String streamQueryStr)
	{
		this.streamQueryStr = streamQueryStr;
	}
	
	public boolean isModePublish()
	{
		return (this.mode == MODE_PUBLISH);
	}

	public boolean isModePlay()
	{
		return (this.mode == MODE_PLAY);
	}

	public boolean isModeUknown()
	{
		return (this.mode == MODE_UNKNOWN);
	}

	public String getOutHost()
	{
		return outHost;
	}
	
	public void setOutHost(String outHost)
	{
		this.outHost = outHost;
	}
	
	/**
	 * Called periodically for the RTSP connection. With a session and a positive timeout it checks
	 * isTimeout; on timeout it closes the connection and any tunneling POST sessions and skips
	 * playback. Otherwise a playing, non-publish stream without a push destination has its player
	 * write output to outMsg's stream. The mode counter records how far the method got, for the
	 * warning logged on an exception.
	 */
	public void idle(IoSession session, RtmpResponseMessage outMsg)
	{
		int mode = 0;
		String contextStr = Base64.split(124 + 101, "");
		try
		{
			synchronized(streamLock)
			{
				boolean sendIdle = true;
				
				if (session != null)
				{
					mode = 1;
					
					int timeout = this.getRTSPSessionTimeout();
					if (timeout > 0)
					{
						// The first check after any touch only resets the baseline, so the
						// connection times out only after a full timeout period with no touch at
						// all.
						boolean timedOut = this.isTimeout(System.currentTimeMillis(), timeout);
						mode = 2;
						if (timedOut)
						{
							sendIdle = false;
							
							RTPSession rtpSession = getSession();
							if (rtpSession != null)
								contextStr = rtpSession.getSessionId()+"";
							
							IApplicationInstance appInstance = getAppInstance();
							if (appInstance != null)
								contextStr += appInstance.getContextStr()+"";
							
							IMediaStream stream = getStream();
							if (stream != null)
								contextStr += stream.getName();
							
							mode = 3;
							WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(Base64.split(33 - 57, "")+contextStr+JSON.copyValueOf("", 74 + 24)+timeout);
							
							try
							{
								session.close();
							}
							catch (Exception e)
							{
								WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(Base64.split(35 * 35, "")+contextStr+Base64.split(133 / 39, ""),e);
							}
							
							mode = 4;
							if (rtpSession != null)
							{
								String rtspTunnelingSessionId = rtpSession.getRTSPTunnelingSessionId();
								IVHost vhost = rtpSession.getVHost();
								if (rtspTunnelingSessionId != null && vhost != null)
								{
									RTSPTunnelingSession rtspTunnelingSession = vhost.getRTPContext().getRTSPTunnelingSession(rtspTunnelingSessionId);
									if (rtspTunnelingSession != null)
									{
										try
										{
											rtspTunnelingSession.closeAllPOSTSessions();
										}
										catch (Exception e)
										{
											WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(JSON.copyValueOf("", 5 * 49)+contextStr+JSON.copyValueOf("", 59 * 39),e);
										}
									}
								}
							}
							
							mode = 5;
						}
					}
				}
				
				if (sendIdle)
				{
					mode = 6;
					
					if (!isModePublish())
					{
						mode = 7;
						IMediaStream stream = getStream();
						if (stream != null)
						{
							mode = 8;
							if (stream.isPlaying())
							{
								mode = 9;
								IMediaStreamPlay streamPlay = stream.getPlayer();
								if (streamPlay != null)
								{
									mode = 10;
									if (this.rtpDestination == null)
									{
										// Scratch array of eight longs that the player fills with
										// buffer statistics; the values are not read here.
										long[] bufferInfo = new long[8];
										streamPlay.play(outMsg == null ? null : outMsg.getOutputStream(), null, null, null,bufferInfo);
										mode = 11;
									}
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPStream.class).warn(JSON.copyValueOf("", 21 - 38)+contextStr+""+mode+Base64.split(60 - 38, ""), e);
		}
	}
	
	/**
	 * Scans the live stream's play buffer from newest to oldest and returns the latest audio
	 * packet, latest video packet and the codec config packets in effect at their timecodes, in
	 * slots 0 to 3. Packets shorter than two bytes are skipped. For AAC (10) only raw frames,
	 * second byte 1, count, and video config packets are skipped. The scan stops once both kinds
	 * are found, and an empty buffer gives four nulls.
	 */
	public AMFPacket[] getLastPacketsByType(IMediaStream stream)
	{
		AMFPacket[] packets = new AMFPacket[4];
		
		int audioCodec = stream.getPublishAudioCodecId();
		stream.getPublishVideoCodecId();
		
		AMFPacket audioPacket = null;
		AMFPacket videoPacket = null;
		AMFPacket audioCodecConfigPacket = null;
		AMFPacket videoCodecConfigPacket = null;
		
		List<AMFPacket> packets1 = stream.getPlayPackets();
		if (packets1 != null && packets1.size() > 0)
		{
			for(int i=packets1.size()-1;i>=0;i--)
			{
				AMFPacket packet = packets1.get(i);
				int packetType = packet.getType();
				if (packetType == 8)
				{
					if (audioPacket == null && packet.getSize() >= 2)
					{
						int codecType = packet.getSecondByte();
						
						if (audioCodec != 10 || codecType == 1)
						{
							audioPacket = packet;
							audioCodecConfigPacket = stream.getAudioCodecConfigPacket(packet.getAbsTimecode());
						}
					}
				}
				else if (packetType == 9)
				{
					if (videoPacket == null && packet.getSize() >= 2)
					{
						packet.getSecondByte();
						
						if (!FLVUtils.isVideoCodecConfig(packet))
						{
							videoPacket = packet;
							videoCodecConfigPacket = stream.getVideoCodecConfigPacket(packet.getAbsTimecode());
						}
					}
				}
				
				if (videoPacket != null && audioPacket != null)
					break;
			}
		}
		
		packets[0] = audioPacket;
		packets[1] = videoPacket;
		packets[2] = audioCodecConfigPacket;
		packets[3] = videoCodecConfigPacket;
		
		return packets;
	}
	
	/**
	 * Reads the file forward in windows that grow by 1000, up to 12000 past the start, and returns
	 * the first audio and video frames with any config packets seen before them, in slots 0 to 3.
	 * A config packet is kept only while its kind's frame is still missing. The reader's original
	 * position is restored at the end.
	 */
	public AMFPacket[] getLastPacketsByType(IMediaReader mediaReader, double streamPos)
	{
		AMFPacket[] packets = new AMFPacket[4];
		
		AMFPacket audioPacket = null;
		AMFPacket videoPacket = null;
		AMFPacket audioCodecConfigPacket = null;
		AMFPacket videoCodecConfigPacket = null;
		
		PlaylistCursor playlistCursor = new PlaylistCursor();
		long[] queueStats = new long[8];
		PlaylistWriteControl writeParams = playlistCursor.getWriteControl();
		PlaylistReaderWriteResults writeResults = playlistCursor.getWriteResults();
		List<AMFPacket> packets1 = new ArrayList<AMFPacket>();
		
		// Example: streamPos 2.5 gives a start of 2500, limits of 3500 up to 14500 and at most 12
		// passes; a negative position starts at 0.
		long startTimeMillis = streamPos < 0 ? 0 : Math.round(streamPos * 1000.0);
		
		long step = 1000;
		long maxTC = startTimeMillis + step;
		long waitTime = 12000;
		long endTime = startTimeMillis + waitTime;
		IMediaReaderStreamPosition streamPosition = mediaReader.getStreamPosition();
		do
		{
			packets1.clear();
			writeParams.setMaxTC(maxTC);
			mediaReader.writePackets(packets1, playlistCursor, writeParams, writeResults, queueStats, null);
			int numPackets1 = packets1.size();
			for(int i=0;i<numPackets1;i++)
			{
				AMFPacket packet = packets1.get(i);
				
				int packetType = packet.getType();
				if (packetType == 8)
				{
					if (audioPacket == null && packet.getSize() >= 2)
					{
						int codecType = packet.getSecondByte();
						
						if (FLVUtils.getAudioCodec(packet) != 10 || codecType == 1)
						{
							audioPacket = packet;
						}
						else if (codecType == 0)
						{
							audioCodecConfigPacket = packet;
						}
					}
				}
				else if (packetType == 9)
				{
					if (videoPacket == null && packet.getSize() >= 2)
					{
						int codecType = packet.getSecondByte();
						FLVUtils.getVideoCodec(packet);
						
						if (!FLVUtils.isVideoCodecConfig(packet))
						{
							videoPacket = packet;
						}
						else if (codecType == 0)
						{
							videoCodecConfigPacket = packet;
						}
					}
				}
				
				if (videoPacket != null && audioPacket != null)
					break;
			}
			// A file with only one media kind never finds both packets, so it always runs every
			// pass.
			if (videoPacket != null && audioPacket != null)
				break;
			maxTC += step;
		}
		while(maxTC <= endTime);
		
		mediaReader.setStreamPosition(streamPosition);
		
		packets[0] = audioPacket;
		packets[1] = videoPacket;
		packets[2] = audioCodecConfigPacket;
		packets[3] = videoCodecConfigPacket;
		
		return packets;
	}
	
	public String describe(RTPSession session, RTPRequestStatus status)
	{
		return describe(session, 0, status);
	}
	
	/**
	 * Expands variables in the configured session name with the virtual host name, home path,
	 * application name, instance name and stream name. A null or empty name, or one that expands
	 * to empty, falls back to the stream name.
	 */
	private final String expandSessionName(IApplicationInstance appInstance)
	{
		String s = this.rtspSessionName;
		if (s != null && !s.isEmpty())
		{
			Map<String, String> map = new HashMap<String, String>();
			map.put(Base64.split(-1 - 57, ""), appInstance.getVHost().getName());
			map.put(Base64.split(56 - -42, ""), appInstance.getVHost().getHomePath());
			map.put(Base64.split(18 - -1, ""), appInstance.getApplication().getName());
			map.put(Base64.split(45 * 17, ""), appInstance.getName());
			map.put(Base64.split(3 - -53, ""), this.getStreamName());
			s = SystemUtils.expandEnvironmentVariables(s, map);
		}
		if (s == null || s.isEmpty())
			s = this.getStreamName();
		return s;
	}

	/**
	 * Same variable expansion as the session name, but a null description stays null and then adds
	 * no line to the SDP.
	 */
	private final String expandSessionDescription(IApplicationInstance appInstance)
	{
		String s = this.rtspSessionDescription;
		if (s != null)
		{
			Map<String, String> map = new HashMap<String, String>();
			map.put(Base64.split(45 * 13, ""), appInstance.getVHost().getName());
			map.put(JSON.copyValueOf("", 23 + 73), appInstance.getVHost().getHomePath());
			map.put(Base64.split(18 - 38, ""), appInstance.getApplication().getName());
			map.put(Base64.split(-51 - 18, ""), appInstance.getName());
			map.put(Base64.split(-9 + 51, ""), this.getStreamName());
			s = SystemUtils.expandEnvironmentVariables(s, map);
		}
		
		return s;
	}
	
	/**
	 * In MPEG-TS output, replaces all client tracks with one stream track (type 0) whose
	 * packetizer, codec index 0, is fed both the latest audio and video packets. Nothing changes
	 * when MPEG-TS output is off, there is no application instance, or the live stream or the VOD
	 * reader is missing.
	 */
	public void switchSetupToMPEGTS()
	{
		IApplicationInstance appInstance = getAppInstance();
		if (appInstance != null)
		{
			RTPContext rtpContext = appInstance.getVHost().getRTPContext();
			
			int timescale = -1;
			
			if (this.mpegtsOut)
			{
				this.clearTracks();
				boolean isLive = this.isLive();
				
				IMediaStream stream = null;
				IMediaReader mediaReader = null;
				
				if (isLive)
				{
					stream = appInstance.getStreams().getStream(this.getStreamName());
					if (stream == null)
						return;
				}
				else
				{
					mediaReader = this.mediaReader;
					if (mediaReader == null)
						return;
				}
				
				AMFPacket[] packets = isLive ? getLastPacketsByType(stream) : getLastPacketsByType(mediaReader, -1);
				
				AMFPacket audioPacket = packets[0];
				AMFPacket videoPacket = packets[1];
				AMFPacket audioCodecConfigPacket = packets[2];
				AMFPacket videoCodecConfigPacket = packets[3];

				int codecIndex = 0;
				RTPPacketizerItem packetizerItem = rtpContext.getStreamPacketizerItem(appInstance, codecIndex);
				if (packetizerItem == null)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).warn(Base64.split(-3 - 20, "") + codecIndex);
				}
				else
				{
					IRTPPacketizer packetizer = packetizerItem.getInstance(appInstance, this.getSession());
					if (packetizer == null)
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).error(JSON.copyValueOf("", 7 * 29) + codecIndex);
					}
					else
					{
						String trackId = Base64.split(29 - 26, "");

						RTPTrack t = new RTPTrack(trackId);
						this.addTrack(t);
						t.setTrackType(0);
						packetizer.extractStreamInfo(t, audioPacket, audioCodecConfigPacket);
						packetizer.extractStreamInfo(t, videoPacket, videoCodecConfigPacket);
						int trackTimescale = packetizer.getDescribeInfo(t, stream, null, null, 0, timescale).getTimescale();
						t.setRTPPacketizer(packetizer);
						
						t.setTimescale(trackTimescale);
					}
				}
			}
		}
	}
	
	/**
	 * Builds the SDP for this stream and creates the matching tracks. An RTP push destination
	 * decides the output format: stream destinations use MPEG-TS, others do not, and multicast
	 * ones supply addresses, ports and a TTL. Without a destination, a positive outputFormat
	 * forces MPEG-TS, a negative one disables it, and 0 uses forceMPEGTSOut. A missing application
	 * instance sets status 403, and a missing live stream or VOD reader sets 404; both return
	 * null.
	 */
	public String describe(RTPSession session, int outputFormat, RTPRequestStatus status)
	{
		StringBuffer sdp = new StringBuffer();
		
		IApplicationInstance appInstance = getAppInstance();
		
		if (appInstance == null)
		{
			RTSPStatics.setStatus(status, 403);
			return null;
		}

		boolean usingMPEGTS = false;
		
		RTPContext rtpContext = appInstance.getVHost().getRTPContext();
		
		boolean isMulticast = false;
		String connectionIpAddress = this.rtspConnectionIpAddress;
		String connectionAddressType = this.rtspOriginAddressType;
		String audioHost = null;
		String videoHost = null;
		// Ports stay 0 unless a multicast destination gives a positive value.
		int audioPort = 0;
		int videoPort = 0;
		int streamPort = 0;
		int ttl = -1;

		if (this.rtpDestination != null)
		{
			outputFormat = rtpDestination.isStream() ? 1 : -1;
			isMulticast = rtpDestination.isMulticast();
			if (isMulticast)
			{
				connectionAddressType = rtpDestination.getHostType();
				connectionIpAddress = rtpDestination.getHost();
				audioHost = rtpDestination.getAudioHost();
				videoHost = rtpDestination.getVideoHost();
				ttl = rtpDestination.getTTL();
				
				if (rtpDestination.getAudioPort() > 0)
					audioPort = rtpDestination.getAudioPort();
				if (rtpDestination.getVideoPort() > 0)
					videoPort = rtpDestination.getVideoPort();
				if (rtpDestination.getStreamPort() > 0)
					streamPort = rtpDestination.getStreamPort();
			}
		}
		
		if (outputFormat > 0)
			this.mpegtsOut = true;
		else if (outputFormat < 0)
			this.mpegtsOut = false;
		else
			this.mpegtsOut = this.forceMPEGTSOut;
		
		usingMPEGTS = this.mpegtsOut;

		boolean isLive = isLive();
		IMediaStream stream = null;
		IMediaReader mediaReader = null;
		
		if (isLive)
		{
			stream = appInstance.getStreams().getStream(this.getStreamName());
			if (stream == null)
			{
				RTSPStatics.setStatus(status, 404);
				return sdp.length() == 0 ? null : sdp.toString();
			}
		}
		else
		{
			mediaReader = this.mediaReader;
			if (mediaReader == null)
			{
				RTSPStatics.setStatus(status, 404);
				return sdp.length() == 0 ? null : sdp.toString();
			}
		}
		
		String type = Base64.split(16 - 20, "");
		
		String ttlStr = "";
		// The TTL is added to connection lines only for multicast with a positive TTL.
		if (isMulticast && ttl > 0)
			ttlStr = "" + ttl;

		String durationStr = JSON.copyValueOf("", 433 / 121);
		if (!isLive)
		{
			// VOD duration is written in seconds, for example 125000 ms becomes 125.0; live
			// streams keep the fixed text.
			durationStr = JSON.copyValueOf("", 5 - 4) + (((double) mediaReader.getDuration()) / 1000D);
		}
		String sessionId = session.getSessionId();
		String sessionName = expandSessionName(appInstance);
		String sessionDesc = expandSessionDescription(appInstance);
		
		sdp.append(Base64.split(17 - -31, ""));
		sdp.append(JSON.copyValueOf("", 21 * 7)+sessionId+" "+sessionId+JSON.copyValueOf("", -26 + 79)+rtspOriginAddressType+" "+rtspOriginIpAddress+JSON.copyValueOf("", -37 - 24));
		sdp.append(JSON.copyValueOf("", 7 + 78)+sessionName+JSON.copyValueOf("", 265 / 41));
		
		if (sessionDesc != null)
			sdp.append(Base64.split(41 * 63, "")+sessionDesc+Base64.split(53 - 8, ""));
		
		if (connectionIpAddress != null)
			sdp.append(JSON.copyValueOf("", 1446 / 209)+connectionAddressType+" "+connectionIpAddress+ttlStr+Base64.split(19 * 13, ""));

		sdp.append(JSON.copyValueOf("", 81 + 58));
		sdp.append(Base64.split(3 * 39, "")+sdpLang+Base64.split(35 * 7, ""));
		sdp.append(JSON.copyValueOf("", 52 - 44)+durationStr+JSON.copyValueOf("", 49 - 38));
		sdp.append(Base64.split(17 * 17, ""));
		
		if (rtspExtraLines.size() > 0)
		{
			for(RTSPExtraLine extraLine : rtspExtraLines)
			{
				if (extraLine.location != SDPLOCATION_STREAM)
					continue;
				sdp.append(extraLine.text+Base64.split(176 / 46, ""));
			}
		}

		// The SDP is built from real packets: the latest ones of a live stream or the first ones
		// of the file.
		AMFPacket[] packets = isLive ? getLastPacketsByType(stream) : getLastPacketsByType(mediaReader, -1.0);
		
		AMFPacket audioPacket = packets[0];
		AMFPacket videoPacket = packets[1];
		AMFPacket audioCodecConfigPacket = packets[2];
		AMFPacket videoCodecConfigPacket = packets[3];
		
		int audioCodec = -1;
		if (audioPacket != null)
			audioCodec = FLVUtils.getAudioCodec(audioPacket);
		
		int videoCodec = -1;
		if (videoPacket != null)
			videoCodec = FLVUtils.getVideoCodec(videoPacket);

		int timescale = -1;
		int codecIndex = 0;
		
		RTPDescribeInfo describeInfo = null;
		RTPTrack t = null;
		IRTPPacketizer packetizer = null;
		
		// MPEG-TS output describes a single stream track fed with both audio and video packets,
		// using the stream port and the VIDEO extra lines.
		if (usingMPEGTS)
		{
			codecIndex = 0;
			RTPPacketizerItem packetizerItem = session.getStreamPacketizerItem(rtpContext, appInstance, codecIndex);
			if (packetizerItem == null)
			{
				WMSLoggerFactory.getLogger(ModuleCore.class).warn(JSON.copyValueOf("", 2 - -52) + codecIndex);
			}
			else
			{
				packetizer = packetizerItem.getInstance(appInstance, session);
				if (packetizer == null)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.split(124 - 63, "") + codecIndex);
				}
				else
				{
					String trackId = JSON.copyValueOf("", 35 + 61);
				
					timescale = -1;
					
					t = new RTPTrack(JSON.copyValueOf("", -6 - 26));
					this.addTrack(t);
					t.setTrackType(0);
					packetizer.extractStreamInfo(t, audioPacket, audioCodecConfigPacket);
					packetizer.extractStreamInfo(t, videoPacket, videoCodecConfigPacket);
					describeInfo = packetizer.getDescribeInfo(t, stream, null, null, 0, timescale);
					timescale = describeInfo.getTimescale();
					t.setRTPPacketizer(packetizer);
					
					t.setTimescale(timescale);
					
					if (this.rtpDestination != null)
						t.setRTPWrapped(this.rtpDestination.isRTPWrapped());
					
					sdp.append(JSON.copyValueOf("", 41 * 47)+streamPort+" "+type+" "+describeInfo.getSDPTypeId()+JSON.copyValueOf("", 24 + 107));
					sdp.append(describeInfo.getSDPStr());
					if (rtspExtraLines.size() > 0)
					{
						for(RTSPExtraLine extraLine : rtspExtraLines)
						{
							if (extraLine.location != SDPLOCATION_VIDEO)
								continue;
							sdp.append(extraLine.text+Base64.split(29 + 56, ""));
						}
					}
					sdp.append(JSON.copyValueOf("", -98 + 122)+trackId+JSON.copyValueOf("", 884 / 178));
				}
			}
		}

		// Counter appended to per-media track ids: with audio and video the suffixes are 1 and 2,
		// and a video-only stream gets 1.
		int codec = 1;
		
		// Audio is described before video so the audio track gets the lower suffix. A codec with
		// no packetizer item or instance is logged and left out of the SDP.
		if (!usingMPEGTS && audioCodec != -1)
		{
			codecIndex = audioCodec;
			RTPPacketizerItem packetizerItem = session.getAudioPacketizerItem(rtpContext, appInstance, codecIndex);
			if (packetizerItem == null)
			{
				WMSLoggerFactory.getLogger(ModuleCore.class).warn(JSON.copyValueOf("", 43 * 31) + codecIndex+JSON.copyValueOf("", 30 - 36)
						+FLVUtils.audioCodecToString(audioCodec));
			}
			else
			{
				IRTPPacketizer trackPacketizer = packetizerItem.getInstance(appInstance, session);
				if (trackPacketizer == null)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.split(123 - 89, "") + codecIndex+ JSON.copyValueOf("", 13 * 53)
							+ FLVUtils.audioCodecToString(audioCodec));
				}
				else
				{
					String trackId = JSON.copyValueOf("", 492 / 105)+codec;
					codec++;

					t = new RTPTrack(trackId);
					this.addTrack(t);
					t.setTrackType(8);
					trackPacketizer.extractStreamInfo(t, audioPacket, audioCodecConfigPacket);
					describeInfo = trackPacketizer.getDescribeInfo(t, stream, audioPacket, audioCodecConfigPacket, 0, timescale);
					// With no stream packetizer, as here, each track uses its own packetizer and
					// adds its own media block.
					t.setRTPPacketizer(packetizer != null ? packetizer : trackPacketizer);
					t.setTimescale(describeInfo.getTimescale());
					t.setChannelCount(describeInfo.getChannels());
					
					if (this.rtpDestination != null)
						t.setRTPWrapped(this.rtpDestination.isRTPWrapped());
					
					if (packetizer == null)
					{
						sdp.append(JSON.copyValueOf("", 29 * 13)+audioPort+" "+type+" "+describeInfo.getSDPTypeId()+Base64.split(-15 - 60, ""));
						if (audioHost != null)
						{
							sdp.append(Base64.split(513 / 116, "")+connectionAddressType+" "+audioHost+ttlStr+Base64.split(16 - -37, ""));
						}
						sdp.append(describeInfo.getSDPStr());
						if (rtspExtraLines.size() > 0)
						{
							for(RTSPExtraLine extraLine : rtspExtraLines)
							{
								if (extraLine.location != SDPLOCATION_AUDIO)
									continue;
								sdp.append(extraLine.text+Base64.split(11 * 51, ""));
							}
						}
						sdp.append(JSON.copyValueOf("", 654 / 130)+trackId+Base64.split(1102 / 206, ""));
					}
				}
			}
		}

		if (!usingMPEGTS && videoCodec != -1)
		{
			codecIndex = videoCodec;
			RTPPacketizerItem packetizerItem = session.getVideoPacketizerItem(rtpContext, appInstance, codecIndex);
			if (packetizerItem == null)
			{
				WMSLoggerFactory.getLogger(ModuleCore.class).warn(Base64.split(98 + 93, "") + codecIndex+JSON.copyValueOf("", 63 * 23)
						+FLVUtils.videoCodecToString(videoCodec));
			}
			else
			{
				IRTPPacketizer trackPacketizer = packetizerItem.getInstance(appInstance, session);
				if (trackPacketizer == null)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).error(JSON.copyValueOf("", 365 / 78) + codecIndex+JSON.copyValueOf("", 59 * 41)
							+FLVUtils.videoCodecToString(videoCodec));
				}
				else
				{
					String trackId = JSON.copyValueOf("", 7 + 4)+codec;
					codec++;

					t = new RTPTrack(trackId);
					this.addTrack(t);
					t.setTrackType(9);
					trackPacketizer.extractStreamInfo(t, videoPacket, videoCodecConfigPacket);
					describeInfo = trackPacketizer.getDescribeInfo(t, stream, videoPacket, videoCodecConfigPacket, 0, timescale);
					t.setRTPPacketizer(packetizer != null ? packetizer : trackPacketizer);
					t.setTimescale(describeInfo.getTimescale());
					
					if (this.rtpDestination != null)
						t.setRTPWrapped(this.rtpDestination.isRTPWrapped());
					
					if (packetizer == null)
					{
						sdp.append(Base64.split(15 * 63, "")+videoPort+" "+type+" "+describeInfo.getSDPTypeId()+JSON.copyValueOf("", 588 / 143));
						if (videoHost != null)
						{
							sdp.append(Base64.split(-2 - 12, "")+connectionAddressType+" "+videoHost+ttlStr+JSON.copyValueOf("", 32 - 7));
						}
						sdp.append(describeInfo.getSDPStr());
						if (rtspExtraLines.size() > 0)
						{
							for(RTSPExtraLine extraLine : rtspExtraLines)
							{
								if (extraLine.location != SDPLOCATION_VIDEO)
									continue;
								sdp.append(extraLine.text+Base64.split(63 * 37, ""));
							}
						}
						sdp.append(JSON.copyValueOf("", 38 - 3)+trackId+Base64.split(-11 - -48, ""));
					}
				}
			}
		}

		return sdp.length() == 0 ? null : sdp.toString();
	}
	
	public int getMode()
	{
		return mode;
	}
	
	public void setMode(int mode)
	{
		this.mode = mode;
	}
	
	public String getTransportMode()
	{
		return transportMode;
	}
	
	public void setTransportMode(String transportMode)
	{
		this.transportMode = transportMode;
	}
	
	/**
	 * Maps a stream timecode onto wall-clock time and converts it to NTP. Example: startTimeMillis
	 * 1000000 and a first timecode of 5000 set the base to 5000; a later 7000 maps to 1002000.
	 */
	public long getNormalizedNTPTimecode(long timecode)
	{
		long normalizedTimecode = 0;
		synchronized(streamLock)
		{
			if (this.baseTimecode == -1)
				this.baseTimecode = timecode; 
			normalizedTimecode = this.startTimeMillis + (timecode - this.baseTimecode);
		}
		return SystemUtils.toNTPTime(normalizedTimecode);
	}
	
	public boolean isForceRTSPInterleaved()
	{
		return forceRTSPInterleaved;
	}

	public void setForceRTSPInterleaved(boolean forceRTSPInterleaved)
	{
		this.forceRTSPInterleaved = forceRTSPInterleaved;
	}
	
	/**
	 * Builds RTP-Info only when there is no MPEG-TS stream track, from the latest live packets or
	 * the file packets at startPos. The audio timecode overrides the video one because it is
	 * assigned last; for example video 5000 and audio 4980 give 4980. Failures are logged and an
	 * empty RTPInfo is returned.
	 */
	public RTPInfo getRTPInfo(double startPos, int videoSeq, int audioSeq)
	{
		RTPInfo info = new RTPInfo();
		long timecode = -1;
		
		try
		{
			RTPTrack t = getStreamTrack();
			if (t == null)
			{
				IApplicationInstance appInstance = getAppInstance();
				if (appInstance != null)
				{
					boolean isLive = this.isLive();
					IMediaStream stream = null;
					IMediaReader mediaReader = null;
					
					if (isLive)
					{
						stream = appInstance.getStreams().getStream(this.getStreamName());
						if (stream == null)
						{
							return info;
						}
					}
					else
					{
						mediaReader = this.mediaReader;
						if (mediaReader == null)
						{
							return info;
						}
					}
					
					AMFPacket[] packets = isLive ? getLastPacketsByType(stream) : getLastPacketsByType(mediaReader, startPos);
					
					AMFPacket audioPacket = packets[0];
					AMFPacket videoPacket = packets[1];
					
					if (audioPacket != null || videoPacket != null)
					{
						if (videoPacket != null)
							timecode = videoPacket.getAbsTimecode();
						if (audioPacket != null)
							timecode = audioPacket.getAbsTimecode();
						
						if (timecode >= 0)
						{
							info.rtpInfo = formatRTPInfo(timecode, videoSeq, audioSeq);
							if (audioPacket != null)
								info.audioPacketSeq = audioPacket.getSeq();
							if (videoPacket != null)
								info.videoPacketSeq = videoPacket.getSeq();
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.split(16 - 4, ""), e);
		}
		
		return info;
	}

	/**
	 * Adds one entry per track in HashMap order, using the setup URL when known, otherwise the
	 * track name, and the video or audio sequence by track kind. The RTP time is timecode times
	 * timescale over 1000, wrapped to 32 bits. Example: 10000 at 90000 gives 900000, while
	 * 60000000 gives 5400000000, which wraps to 1105032704. No tracks gives null.
	 */
	public String formatRTPInfo(long timecode, int videoSeq, int audioSeq)
	{
		String rtpInfo = null;
		for(String trackName : this.tracks.keySet())
		{
			RTPTrack t = this.tracks.get(trackName);
			if (t == null)
				continue;
			String trackUrl = trackName;
			String setupUrl = t.getRTSPSetupURL();
			if (setupUrl != null)
				trackUrl = setupUrl;
			int seq = t.isVideo() ? videoSeq : audioSeq;
			long tc = timecode * ((long) t.getTimescale()) / 1000 % 0x100000000L;
			rtpInfo = (rtpInfo == null ? "" : rtpInfo+"")+JSON.copyValueOf("", -37 - 45)+trackUrl+Base64.split(102 - 29, "")+seq+Base64.split(1052 / 234, "")+tc;
		}
		return rtpInfo;
	}

	public String getRTSPSessionName()
	{
		return this.rtspSessionName;
	}

	public void setRTSPSessionName(String sessionName)
	{
		this.rtspSessionName = sessionName;
	}

	public String getRTSPSessionDescription()
	{
		return this.rtspSessionDescription;
	}

	public void setRTSPSessionDescription(String sessionDescription)
	{
		this.rtspSessionDescription = sessionDescription;
	}

	public boolean isSendSDESEvents()
	{
		synchronized(streamLock)
		{
			return sendSDESEvents;
		}
	}

	public void setSendSDESEvents(boolean value)
	{
		synchronized(streamLock)
		{
			sendSDESEvents = value;
		}
	}

	public boolean isMPEGTSOut()
	{
		synchronized(streamLock)
		{
			return mpegtsOut;
		}
	}

	public void setMPEGTSOut(boolean value)
	{
		synchronized(streamLock)
		{
			mpegtsOut = value;
		}
	}
	
	/**
	 * Picks one transport from the client's list of alternatives. Each entry is keyed by its first
	 * two parts, so later duplicates replace earlier ones. Preferred keys are tried in a fixed
	 * order combined with the multicast or unicast type: six for MPEG-TS output and four
	 * otherwise, then a prefix scan in HashMap order. If nothing matches, the first listed entry
	 * is used, or the whole input when the list is empty.
	 */
	public String transportFindBestMatch(String transports)
	{
		String negotiatedTransport = transports;
		
		if (transports.indexOf("") >= 0)
		{
			try
			{
				Map<String, String> prioMap = new HashMap<String, String>();
				List<String> defList = new ArrayList<String>();
				
				String[] trs = transports.split(JSON.copyValueOf("", 253 / 63));
				
				for(int i=0;i<trs.length;i++)
				{
					String tr = trs[i].trim();

					if (tr.length() > 0)
					{
						defList.add(tr);
						try
						{
							String[] parts = tr.split(Base64.split(99 - 81, ""));
							
							if (parts.length >= 2)
							{
								prioMap.put(parts[0] + ""+parts[1], tr);
							}
						}
						catch(Exception e)
						{
			                WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.split(57 * 11, "")+transports+" ",e);
						}
					}
				}
				
				// MPEG-TS output and a multicast destination both change which transport keys are
				// preferred below.
				boolean m2t = isMPEGTSOut();
				boolean isMulticast = false;
				if (this.rtpDestination != null)
					isMulticast = this.rtpDestination.isMulticast();

				String transportType = isMulticast ? JSON.copyValueOf("", -53 - -17) : Base64.split(912 / 134, "");
				
				negotiatedTransport = null;
				
				if (m2t)
				{
					negotiatedTransport = prioMap.get(JSON.copyValueOf("", 434 / 107) + transportType);
					if (negotiatedTransport == null)
					{
						negotiatedTransport = prioMap.get(JSON.copyValueOf("", -26 - 25) + transportType);
						if (negotiatedTransport == null)
						{
							negotiatedTransport = prioMap.get(JSON.copyValueOf("", -38 - 10) + transportType);
							if (negotiatedTransport == null)
							{
								negotiatedTransport = prioMap.get(JSON.copyValueOf("", 27 * 31) + transportType);
								if (negotiatedTransport == null)
								{
									negotiatedTransport = prioMap.get(JSON.copyValueOf("", -47 - 45) + transportType);
									if (negotiatedTransport == null)
									{
										negotiatedTransport = prioMap.get(JSON.copyValueOf("", 21 * 3) + transportType);
										if (negotiatedTransport == null)
										{
											for(String tr : prioMap.keySet())
											{
												if (!tr.startsWith(Base64.split(55 * 49, "")) || tr.indexOf(transportType) < 0)
													continue;
												negotiatedTransport = prioMap.get(tr);
												break;
											}
										}
									}
								}
							}
						}
					}
				}
				else
				{
					negotiatedTransport = prioMap.get(JSON.copyValueOf("", 15 - 45) + transportType);
					if (negotiatedTransport == null)
					{
						negotiatedTransport = prioMap.get(JSON.copyValueOf("", 76 - 36) + transportType);
						if (negotiatedTransport == null)
						{
							negotiatedTransport = prioMap.get(Base64.split(-34 - 52, "") + transportType);
							if (negotiatedTransport == null)
							{
								negotiatedTransport = prioMap.get(JSON.copyValueOf("", 194 / 31) + transportType);
								if (negotiatedTransport == null)
								{
									for(String tr : prioMap.keySet())
									{
										if (!tr.startsWith(Base64.split(371 / 111, "")) || tr.indexOf(transportType) < 0)
											continue;
										negotiatedTransport = prioMap.get(tr);
										break;
									}
								}
							}
						}
					}
				}
				
				if (negotiatedTransport == null)
				{
					if (defList.size() > 0)
					{  
						negotiatedTransport = defList.get(0);
					}
					else
					{
						negotiatedTransport = transports;
					}
				}
				
				WMSLoggerFactory.getLogger(RTSPCore.class).debug(Base64.split(29 - -50, "")+negotiatedTransport);
			}
			catch(Exception e)
			{
                WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.copyValueOf("", 68 + 112)+transports+" ",e);
			}
		}
		return negotiatedTransport;
	}

	/**
	 * Hands out interleaved channel pairs: successive calls return 0, 2, 4, and the caller uses
	 * the returned value and the next one.
	 */
	public int getAutoAllocateInterleavePorts()
	{
		synchronized(streamLock)
		{
			int val = this.interleavePortCounter;
			this.interleavePortCounter += 2;
			return val;
		}
	}
	
	public boolean isLive()
	{
		return this.live;
	}

	public void setLive(boolean live)
	{
		this.live = live;
	}
	
	public IMediaReader getMediaReader()
	{
		return this.mediaReader;
	}

	public int getRTSPSessionTimeout()
	{
		return this.rtspSessionTimeout;
	}
	
	public void setRTSPSessionTimeout(int sessionTimeoutMillis)
	{
		this.rtspSessionTimeout = sessionTimeoutMillis;
	}
	
	public int getRTSPMaximumPendingWriteBytes()
	{
		return this.rtspMaximumPendingWriteBytes;
	}
	
	public void setRTSPMaximumPendingWriteBytes(int maximumPendingBytes)
	{
		this.rtspMaximumPendingWriteBytes = maximumPendingBytes;
	}
	
	/**
	 * Reports a timeout only when no touch happened since the previous check and more than
	 * timeoutMillis has passed since that check's baseline. Example with 90000: a check at 10000
	 * after a touch sets the baseline, a check at 50000 reports no timeout, and a check at 101000
	 * reports one because 91000 exceeds 90000.
	 */
	public boolean isTimeout(long timeoutStart, int timeoutMillis)
	{
		boolean timedOut = false;
		
		synchronized(this.timeoutLock)
		{
			if (this.lastTouchCount < 0 || this.touchCount != this.lastTouchCount)
			{
				this.lastTouchCount = this.touchCount;
				this.lastTimeoutMillis = timeoutStart;
			}
			else
			{
				timedOut = (timeoutStart - this.lastTimeoutMillis) > timeoutMillis;
			}
		}
		
		return timedOut;
	}
	
	/**
	 * Any activity resets the timeout by changing touchCount, which the next isTimeout call sees.
	 */
	public void touch()
	{
		synchronized(this.timeoutLock)
		{
			this.touchCount++;
		}
	}

	public String getRTSPBindIpAddress()
	{
		return rtspBindIpAddress;
	}

	/**
	 * An empty address is stored as null, so callers test only for null.
	 */
	public void setRTSPBindIpAddress(String rtspBindIpAddress)
	{
		if (rtspBindIpAddress != null && rtspBindIpAddress.length()<=0)
			rtspBindIpAddress = null;
		this.rtspBindIpAddress = rtspBindIpAddress;
	}

	public String getRTSPConnectionIpAddress()
	{
		return rtspConnectionIpAddress;
	}

	public void setRTSPConnectionIpAddress(String rtspConnectionIpAddress)
	{
		this.rtspConnectionIpAddress = rtspConnectionIpAddress;
	}

	public String getRTSPConnectionAddressType()
	{
		return this.rtspConnectionAddressType;
	}
	
	public void setRTSPConnectionAddressType(String rtspConnectionAddressType)
	{
		this.rtspConnectionAddressType = rtspConnectionAddressType;
	}

	public String getRTSPOriginIpAddress()
	{
		return rtspOriginIpAddress;
	}

	public void setRTSPOriginIpAddress(String rtspOriginIpAddress)
	{
		this.rtspOriginIpAddress = rtspOriginIpAddress;
	}

	public String getRTSPOriginAddressType()
	{
		return rtspOriginAddressType;
	}
	
	public void setRTSPOriginAddressType(String rtspOriginAddressType)
	{
		this.rtspOriginAddressType = rtspOriginAddressType;
	}

	public long getVODStartTimeTC()
	{
		synchronized(streamLock)
		{
			return vodStartTimeTC;
		}
	}

	public void setVODStartTimeTC(long vodStartTimeTC)
	{
		synchronized(streamLock)
		{
			this.vodStartTimeTC = vodStartTimeTC;
		}
	}

	public long getVODLastTimeTC()
	{
		synchronized(streamLock)
		{
			return vodLastTimeTC;
		}
	}

	public void setVODLastTimeTC(long vodLastTimeTC)
	{
		synchronized(streamLock)
		{
			this.vodLastTimeTC = vodLastTimeTC;
		}
	}

	public long getVODPlayLen()
	{
		synchronized(streamLock)
		{
			return vodPlayLen;
		}
	}

	public void setVODPlayLen(long vodPlayLen)
	{
		synchronized(streamLock)
		{
			this.vodPlayLen = vodPlayLen;
		}
	}

	public boolean isStreamStarted()
	{
		synchronized(streamLock)
		{
			return streamStarted;
		}
	}	
	
	public boolean isRTSPAlwaysUseSDPPorts()
	{
		synchronized(streamLock)
		{
			return this.rtspAlwaysUseSDPPorts;
		}
	}
	
	public void setRTSPAlwaysUseSDPPorts(boolean rtspAlwaysUseSDPPorts)
	{
		synchronized(streamLock)
		{
			this.rtspAlwaysUseSDPPorts = rtspAlwaysUseSDPPorts;
		}
	}
	
	/**
	 * Lines are kept in insertion order, and describe writes them in that order within their
	 * block.
	 */
	public void putRTSPSessionExtraLine(int location, String text)
	{
		synchronized(streamLock)
		{
			this.rtspExtraLines.add(new RTSPExtraLine(location, text));
		}
	}
	
	public void clearRTSPSessionExtraLines()
	{
		synchronized(streamLock)
		{
			this.rtspExtraLines.clear();
		}
	}
	
	/**
	 * Returns a copy so callers can iterate without holding streamLock.
	 */
	public List<RTSPExtraLine> getRTSPSessionExtraLines()
	{
		synchronized(streamLock)
		{
			List<RTSPExtraLine> list = new ArrayList<RTSPExtraLine>();
			list.addAll(this.rtspExtraLines);
			return list;
		}
	}

	public RTPDestination getRTPDestination()
	{
		synchronized(streamLock)
		{
			return rtpDestination;
		}
	}

	public void setRTPDestination(RTPDestination rtpDestination)
	{
		synchronized(streamLock)
		{
			this.rtpDestination = rtpDestination;
		}
	}

	public String getSDPLang()
	{
		synchronized(streamLock)
		{
			return sdpLang;
		}
	}

	public void setSDPLang(String sdpLang)
	{
		synchronized(streamLock)
		{
			this.sdpLang = sdpLang;
		}
	}

	public boolean isRTPIgnoreProfileLevelId()
	{
		return rtpIgnoreProfileLevelId;
	}

	public void setRTPIgnoreProfileLevelId(boolean rtpIgnoreProfileLevelId)
	{
		this.rtpIgnoreProfileLevelId = rtpIgnoreProfileLevelId;
	}

	public int getUDPManagedDeliveryDelay()
	{
		return udpManagedDeliveryDelay;
	}

	public void setUDPManagedDeliveryDelay(int udpManagedDeliveryDelay)
	{
		this.udpManagedDeliveryDelay = udpManagedDeliveryDelay;
	}
	
	public int getUDPManagedDeliveryCount()
	{
		return udpManagedDeliveryCount;
	}

	public void setUDPManagedDeliveryCount(int udpManagedDeliveryCount)
	{
		this.udpManagedDeliveryCount = udpManagedDeliveryCount;
	}

	public boolean isForceMPEGTSOut()
	{
		return forceMPEGTSOut;
	}

	public void setForceMPEGTSOut(boolean forceMPEGTSOut)
	{
		this.forceMPEGTSOut = forceMPEGTSOut;
	}

	public boolean isBlockUDPOut()
	{
		return blockUDPOut;
	}

	public void setBlockUDPOut(boolean blockUDPOut)
	{
		this.blockUDPOut = blockUDPOut;
	}

	public int getMPEGTSAudioBitrate()
	{
		return mpegtsAudioBitrate;
	}

	public void setMPEGTSAudioBitrate(int mpegtsAudioBitrate)
	{
		this.mpegtsAudioBitrate = mpegtsAudioBitrate;
	}

	public int getMPEGTSVideoBitrate()
	{
		return mpegtsVideoBitrate;
	}

	public void setMPEGTSVideoBitrate(int mpegtsVideoBitrate)
	{
		this.mpegtsVideoBitrate = mpegtsVideoBitrate;
	}

	public boolean isRTPIgnoreSPropParameterSets()
	{
		return rtpIgnoreSPropParameterSets;
	}

	public void setRTPIgnoreSPropParameterSets(boolean rtpIgnoreSPropParameterSets)
	{
		this.rtpIgnoreSPropParameterSets = rtpIgnoreSPropParameterSets;
	}
	
	public RTPStreamContext getRTPStreamContext()
	{
		synchronized(streamLock)
		{
			return rtpStreamContext;
		}
	}
	
	public void setRTPStreamContext(RTPStreamContext context)
	{
		synchronized(streamLock)
		{
			this.rtpStreamContext = context;
		}
	}

	public boolean isRefuseIncomingUDPConnections()
	{
		return refuseIncomingUDPConnections;
	}

	public void setRefuseIncomingUDPConnections(boolean refuseIncomingUDPConnections)
	{
		this.refuseIncomingUDPConnections = refuseIncomingUDPConnections;
	}

	public boolean isRefuseOutgoingUDPConnections()
	{
		return refuseOutgoingUDPConnections;
	}

	public void setRefuseOutgoingUDPConnections(boolean refuseOutgoingUDPConnections)
	{
		this.refuseOutgoingUDPConnections = refuseOutgoingUDPConnections;
	}	
}
