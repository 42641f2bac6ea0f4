/*
 * Holds the state of one RTP track (audio, video or whole-stream) inside an RTPStream: attributes
 * from the session description, codec configuration, transport settings and the UDP ports or
 * interleaved channels it uses. Incoming RTP and RTCP packets reach the two inner handler classes,
 * which pass them to the track's depacketizer under the owning stream's lock and update I/O
 * counters. The usual call order is announce (picks a depacketizer name), then setup (parses the
 * transport header and either creates and starts the depacketizer when publishing or settles the
 * destination and interleave channels when playing), then record or play, which bind the ports.
 * unbind and shutdown close the ports and give port pairs back to the RTPContext. Most accessors
 * lock on stream.getStreamLock(), so setStream must be called before them, while the out-port
 * accessors lock on the track itself.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.NetworkUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.h265.H265Utils;
import com.lanteza.wms.media.model.CodecConfigInfoUtils;
import com.lanteza.wms.media.model.ICodecConfigInfoVideo;
import com.lanteza.wms.rtp.depacketizer.IRTPDePacketizer;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerFactory;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerItem;
import com.lanteza.wms.rtp.depacketizer.RTPPacketCodecConfigInfo;
import com.lanteza.wms.rtp.packetizer.IRTPPacketizer;
import com.lanteza.wms.rtsp.RTSPCore;
import com.lanteza.wms.rtsp.RTSPStatics;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.util.RTPUtils;
import com.lanteza.wms.vhost.IVHost;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RTPTrack
{	
	/**
	 * Keys of the per-track attribute map read through getTrackInfo.
	 */
	public static final String STREAMINFO_SAMPLETYPE = "sample-type";
	public static final String STREAMINFO_TIMESCALE = "timescale";
	public static final String STREAMINFO_CHANNELCOUNT = "channel-count";
	public static final String STREAMINFO_PARAMETERSETS = "sprop-parameter-sets";
	public static final String STREAMINFO_PARAMETERSETS_VPS = "sprop-vps";
	public static final String STREAMINFO_PARAMETERSETS_SPS = "sprop-sps";
	public static final String STREAMINFO_PARAMETERSETS_PPS = "sprop-pps";
	public static final String STREAMINFO_CLIPRECT = "cliprect";
	public static final String STREAMINFO_CONFIG = "config";
	public static final String STREAMINFO_CONFIGURATION = "configuration";
	public static final String STREAMINFO_PROFILELEVELID = "profile-level-id";
	public static final String STREAMINFO_SESSIONCONNECTIONDATA = "connectiondata";
	public static final String STREAMINFO_AUXILIARYDATASIZELENGTH = "auxiliarydatasizelength";
	public static final String STREAMINFO_CONSTANTSIZE = "constantsize";	
	public static final String STREAMINFO_CONSTANTDURATION = "constantduration";
	public static final String STREAMINFO_MAXDISPLACEMENT = "maxdisplacement";
	public static final String STREAMINFO_DEINTERLEAVEBUFFERSIZE = "de-interleavebuffersize";
	public static final String STREAMINFO_SIZELENGTH = "sizelength";
	public static final String STREAMINFO_INDEXLENGTH = "indexlength";
	public static final String STREAMINFO_INDEXDELTALENGTH = "indexdeltalength";
	public static final String STREAMINFO_CTSDELTALENGTH = "ctsdeltalength";
	public static final String STREAMINFO_DTSDELTALENGTH = "dtsdeltalength";
	public static final String STREAMINFO_RANDOMACCESSINDICATION = "randomaccessindication";
	public static final String STREAMINFO_STREAMSTATEINDICATION = "streamstateindication";
	
	/**
	 * Default for samplesPerFrame until setSamplesPerFrame changes it.
	 */
	public static final int SAMPLES_PERFRAME = 1024;
	
	public static final int RTPMAPTYPE_MP3 = 14;
	public static final int RTPMAPTYPE_H264 = 96;
	public static final int RTPMAPTYPE_AAC = 97;
	
	/**
	 * Non-static inner class, so it reads the enclosing track's dePacketizer field directly; after
	 * shutdown sets that field to null, packets are still counted but no longer decoded.
	 */
	class HandleRTPMessage implements IRTPMessageHandler
	{
		private RTPTrack track = null;

		public HandleRTPMessage(RTPTrack track)
		{
			this.track = track;
		}
		
		@Override
		public void handleMessage(SocketAddress address, byte[] data, int offset, int length)
		{	
			// The stream lock serialises depacketizing with the track's other locked accessors and
			// with the direct-message flush below.
			RTPStream rtpStream = track.getRTPStream();
			Object streamLock = rtpStream.getStreamLock();
			synchronized(streamLock)
			{
				// Marks the stream as active before the packet is handed on.
				rtpStream.touch();
				if (dePacketizer != null)
					dePacketizer.handleRTPPacket(address, track, data, offset, length);
			}
			
			// Counters are updated outside the lock, and for every packet, whether or not a
			// depacketizer is attached.
			rtpStream.getSession().getIOPerformanceCounter().incrementMessagesIn(length, 1);

			IMediaStream stream = rtpStream.getStream();
			if (stream != null)
			{
				stream.getMediaIOPerformance().incrementMessagesIn(length, 1);
				// The cast assumes the attached media stream is a MediaStream; any other
				// IMediaStream type raises ClassCastException here.
				if (((MediaStream)stream).isSendDirectMessages())
				{
					// The flush is taken under the same lock again, so output built by the
					// depacketizer is sent without interleaving with another packet's handling.
					synchronized(streamLock)
					{
						((MediaStream)stream).processSendDirectMessages();
					}
				}
			}
		}
	}

	/**
	 * Same flow as HandleRTPMessage, but control packets go to handleRTCPPacket on the
	 * depacketizer.
	 */
	class HandleRTCPMessage implements IRTPMessageHandler
	{
		RTPTrack track = null;

		public HandleRTCPMessage(RTPTrack track)
		{
			this.track = track;
		}
		
		@Override
		public void handleMessage(SocketAddress address, byte[] data, int offset, int length)
		{			
			RTPStream rtpStream = track.getRTPStream();
			Object streamLock = rtpStream.getStreamLock();
			synchronized(streamLock)
			{
				rtpStream.touch();
				if (dePacketizer != null)
					dePacketizer.handleRTCPPacket(address, track, data, offset, length);
			}
			
			rtpStream.getSession().getIOPerformanceCounter().incrementMessagesIn(length, 1);
			
			IMediaStream stream = rtpStream.getStream();
			if (stream != null)
			{
				stream.getMediaIOPerformance().incrementMessagesIn(length, 1);
				if (((MediaStream)stream).isSendDirectMessages())
				{
					synchronized(streamLock)
					{
						((MediaStream)stream).processSendDirectMessages();
					}
				}
			}
		}
	}	
	
	/**
	 * Initial value only; the constructor always replaces it with its argument.
	 */
	private String trackId = Base64.split(400 / 65, "sicge|b");
	private RTPStream stream = null;

	/**
	 * Session-description attributes for this track, keyed by the STREAMINFO_ names and guarded by
	 * the stream lock.
	 */
	private Map<String, String> trackInfos = new HashMap<String, String>();
	
	/**
	 * Compared against 0, 8 and 9 by isStreamTrack, isAudio and isVideo.
	 */
	private int trackType = 0;
	
	/**
	 * Zero means unknown; the getters then try to fill these from codecConfig.
	 */
	private int frameWidth = 0;
	private int frameHeight = 0;
	private int displayWidth = 0;
	private int displayHeight = 0;
		
	private HandleRTPMessage rtpMessageHandler = new HandleRTPMessage(this);
	private HandleRTCPMessage rtcpMessageHandler = new HandleRTCPMessage(this);
	
	/**
	 * Created and started in setup when publishing; null before that and after shutdown, which
	 * makes both handlers skip decoding.
	 */
	private IRTPDePacketizer dePacketizer = null;
	/**
	 * Chosen by announce when not set beforehand, and used by setup to look up the depacketizer
	 * item.
	 */
	private String dePacketizerName = null;

	private int timescale = 0;
	private int channelCount = 1;
	private String sampleType = "";
	private String announceData = "";
	
	/**
	 * When true, packets travel over the RTSP connection with a four-byte header, and
	 * rtpOutPortNum/rtcpOutPortNum hold channel numbers rather than UDP ports.
	 */
	private boolean interleaved = false;
	/**
	 * Set only when setup chose the interleave channels itself; getTransportStr then reports those
	 * channels.
	 */
	private boolean autoAllocatedInterleave = false;
	
	/**
	 * Decoder configuration; video tracks derive sps and ppsList from it or build it from the
	 * parameter sets.
	 */
	private byte[] codecConfig = null;
	private byte[] vps = null;
	private byte[] sps = null;
	private List<byte[]> spsMulti = null;
	private List<byte[]> ppsList = null;
	private int samplesPerFrame = SAMPLES_PERFRAME;
	/**
	 * Changed in setup for RTSP publishing: it becomes true only for non-interleaved transport
	 * with a multicast bind address.
	 */
	private boolean waitForFirstEnd = true;
	
	private String host = null;
	private String outHostOverride = null;
	private long ssrc = 0;
	private int maxPacketSize = 1438;
	private int rtpMapType = -1;
	private int mmapType = -1;
	private int bitrate = -1;
	
	/**
	 * True means the next send failure gets logged; the send methods clear it after one failure
	 * and bind sets it again, so each bind logs at most one error per channel.
	 */
	private boolean rtpSendErrorLogged = true;
	private boolean rtcpSendErrorLogged = true;
	
	/**
	 * Created lazily in bind and reused on later binds; unbind and clearPorts set both back to
	 * null.
	 */
	private RTPPort rtpPort = null;
	private RTPPort rtcpPort = null;
	/**
	 * -1 means unset; setup fills these from the transport header or the auto-allocated interleave
	 * channels.
	 */
	private int rtpOutPortNum = -1;
	private int rtcpOutPortNum = -1;
	/**
	 * Local UDP ports. -1 means unset, and 0 is used by setup to force addPorts to take a fresh
	 * pair.
	 */
	private int rtpInPortNum = -1;
	private int rtcpInPortNum = -1;
	/**
	 * Overridden by the connection info in extractCodecConfigFromTrackInfo or by the transport
	 * header in setup, and applied to the ports in bind.
	 */
	private int rtpTTL = 63;
	private int rtcpTTL = 63;
	private int rtpAddressCount = 1;
	private int rtcpAddressCount = 1;
	/**
	 * Turned off when a transport header gives only one port or channel; bind then skips the RTCP
	 * port.
	 */
	private boolean rtcpEnabled = true;
	private boolean rtpWrapped = true;
	/**
	 * Set by setup when the stream's RTPDestination matches the requested multicast mode; bind
	 * then opens no ports and getTransportStr reports the destination's host and ports.
	 */
	private boolean destinationApplied = false;
	
	private String rtspSetupUrl = null;
	
	/**
	 * Built on first use by the getters and kept from then on.
	 */
	private InetSocketAddress rtpOutAddress = null;
	private InetSocketAddress rtcpOutAddress = null;
	
	private IRTPPacketizer rtpPacketizer = null;
	
	/**
	 * True until the first successful decode in getProfileLevelIdBytes, so its checks and warnings
	 * run at most once per track.
	 */
	private boolean profileLevelIdChecked = true;
	
	/**
	 * -1 until set through the setters.
	 */
	private long rtpInfoSeq = -1;
	private long rtpInfoNtpTime = -1;
	
	/**
	 * Each new track takes the next SSRC from the process-wide generator; setSSRC can replace it
	 * later.
	 */
	public RTPTrack(String trackId)
	{
		this.trackId = trackId;
		ssrc = RTPSSRCGeneratorSingleton.getInstance().getNextSSRC();
	}
	
	public String getTrackId()
	{ return this.trackId; }
	
	public void setTrackId(String trackId)
	{ this.trackId = trackId; }
	
	public RTPStream getStream()
	{ return this.stream; }
	
	public void setStream(RTPStream stream)
	{ this.stream = stream; }
	
	/**
	 * The per-track override wins; otherwise the stream's value is used, which requires stream to
	 * be set.
	 */
	public String getOutHost()
	{ return outHostOverride == null ? stream.getOutHost() : outHostOverride; }
	
	public void setOutHost(String outHost)
	{ this.outHostOverride = outHost; }
	
	/**
	 * A host from the connection info or setHost wins over the stream's host.
	 */
	public String getHost()
	{ return this.host == null ? this.stream.getHost() : this.host; }
	
	public void setHost(String host)
	{ this.host = host; }

	/**
	 * These type checks lock on the stream, so they throw NullPointerException if no stream is set
	 * yet.
	 */
	public boolean isStreamTrack()
	{ 
		synchronized(stream.getStreamLock())
		{
			return trackType == 0; 
		}
	}

	public boolean isAudio()
	{ 
		synchronized(stream.getStreamLock())
		{
			return trackType == 8; 
		}
	}

	public boolean isVideo()
	{ 
		synchronized(stream.getStreamLock())
		{ 
			return trackType == 9; 
		}
	}
	
	public int getTrackType()
	{ 
		synchronized(stream.getStreamLock())
		{
			return trackType; 
		}
	}	
	
	public void setTrackType(int trackType)
	{
		synchronized(stream.getStreamLock())
		{
			this.trackType = trackType;
		}
	}

	/**
	 * Returns a copy, so callers can iterate over it without holding the stream lock while other
	 * threads add attributes.
	 */
	public List<String> getTrackInfoKeys()
	{ 
		List<String> list = new ArrayList<String>();
		synchronized(stream.getStreamLock())
		{
			list.addAll(trackInfos.keySet());
		}
		
		return list;
	}	

	public void addTrackInfo(String key, String val)
	{
		synchronized(stream.getStreamLock())
		{
			trackInfos.put(key, val);
		}
	}

	public String getTrackInfo(String key)
	{ 
		String val = null;
		synchronized(stream.getStreamLock())
		{
			val = trackInfos.get(key); 
		}
		
		return val;
	}
	
	/**
	 * Returns -1 when no media stream is attached yet; otherwise the stream's publish video codec
	 * id.
	 */
	public int getVideoCodecId()
	{
		int videoCodecId = -1;
		IMediaStream stream = this.stream.getStream();
		if (stream != null)
			videoCodecId = stream.getPublishVideoCodecId();
		return videoCodecId;
	}

	public int getAudioCodecId()
	{
		int audioCodecId = -1;
		IMediaStream stream = this.stream.getStream();
		if (stream != null)
			audioCodecId = stream.getPublishAudioCodecId();
		return audioCodecId;
	}
		
	/**
	 * Parses codecConfig with the parser for the current video codec id and copies all four
	 * dimensions only when parsing succeeds. If it fails they stay 0, so the next getter call
	 * tries again. The getters call it while already holding the stream lock, which is fine
	 * because Java monitors are reentrant.
	 */
	private final void updateFrameDimensions()
	{
		if(isVideo() && codecConfig != null)
		{
			byte[] configBuffer = codecConfig;
			ICodecConfigInfoVideo configInfo = CodecConfigInfoUtils.parseCodecConfigInfoVideo(getVideoCodecId(), configBuffer);
			if(configInfo != null)
			{
				synchronized(stream.getStreamLock())
				{
					this.frameWidth = configInfo.getFrameWidth();
					this.frameHeight = configInfo.getFrameHeight();
					
					this.displayWidth = configInfo.getDisplayWidth();
					this.displayHeight = configInfo.getDisplayHeight();
				}
			}
		}
	}

	/**
	 * Falls back to the frame width when no display width is known. For example, a config giving
	 * frame 1920x1088 and display 1920x1080 yields 1920 here and 1080 from getDisplayHeight; with
	 * display 0 the heights would come back as 1088.
	 */
	public int getDisplayWidth()
	{ 
		int width = 0;
		
		synchronized(stream.getStreamLock())
		{
			if(this.displayWidth <= 0)
				updateFrameDimensions();

			width = this.displayWidth > 0 ? this.displayWidth : this.frameWidth;
		}

		return width;		
	}

	/**
	 * Retries parsing only while the width is still 0 or negative; once known, it is returned
	 * without touching codecConfig.
	 */
	public int getFrameWidth()
	{ 
		int width = 0;
		
		synchronized(stream.getStreamLock())
		{
			if(this.frameWidth <= 0)
				updateFrameDimensions();
			width = this.frameWidth;
		}

		return width;		
	}
	
	public void setFrameWidth(int width)
	{
		synchronized(stream.getStreamLock())
		{
			this.frameWidth = width;	
		}
	}
	
	public void setDisplayWidth(int width)
	{
		synchronized(stream.getStreamLock())
		{
			this.displayWidth = width;
		}
	}

	
	/**
	 * Same fallback as getDisplayWidth, applied to heights.
	 */
	public int getDisplayHeight()
	{
		int height = 0;
		
		synchronized(stream.getStreamLock())
		{
			if(this.displayHeight <= 0)
				updateFrameDimensions();
			height = this.displayHeight > 0 ? this.displayHeight : this.frameHeight;
		}
		
		return height;		
	}

	public int getFrameHeight()
	{ 
		int height = 0;
		
		synchronized(stream.getStreamLock())
		{
			if(this.frameHeight <= 0)
				updateFrameDimensions();
			height = this.frameHeight;
		}
		
		return height;		
	}

	public void setDisplayHeight(int height)
	{
		synchronized(stream.getStreamLock())
		{
			this.displayHeight = height;
		}
	}

	public void setFrameHeight(int height)
	{
		synchronized(stream.getStreamLock())
		{
			this.frameHeight = height;
		}
	}

	/**
	 * Reports whether any codec config is held; nothing is checked about its contents.
	 */
	public boolean isCodecConfig()
	{ 
		synchronized(stream.getStreamLock())
		{
			return codecConfig != null; 
		}
	}
	
	/**
	 * These getters return the stored array or list itself, taken under the lock, not a copy.
	 */
	public byte[] getVPS()
	{ 
		byte[] value = null;
		
		synchronized(stream.getStreamLock())
		{
			value = vps; 
		}
		
		return value;
	}	

	public byte[] getSPS()
	{ 
		byte[] value = null;
		
		synchronized(stream.getStreamLock())
		{
			value = sps; 
		}
		
		return value;
	}
	
	public List<byte[]> getSPSMulti()
	{
		List<byte[]> value = null;
		
		synchronized(stream.getStreamLock())
		{
			value = spsMulti;
		}
		
		return value;
	}
	
	public List<byte[]> getPPS()
	{ 
		List<byte[]> value = null;
			
		synchronized(stream.getStreamLock())
		{
			value = ppsList; 
		}
		
		return value;
	}

	public byte[] getCodecConfig()
	{ 
		byte[] value = null;
		
		synchronized(stream.getStreamLock())
		{
			value = codecConfig;
		}

		return value;
	}
	
	/**
	 * Replaces the config and re-derives sps and ppsList from it; vps and spsMulti are left as
	 * they were. With a null config, sps and ppsList end up null.
	 */
	public void setCodecConfig(byte[] codecConfig)
	{
		synchronized(stream.getStreamLock())
		{
			this.codecConfig = codecConfig;
			this.ppsList = null;
			this.sps = null;
			if (this.codecConfig != null)
			{
			 	// Video codec id 12 selects HVCC parsing through H265Utils and every other id
			 	// selects AVCC parsing, so the publish codec id must be set before this call to
			 	// pick the right parser.
			 	H264CodecConfigParts codecConfigParts = getVideoCodecId() == 12 ? H265Utils.breakApartHVCC(this.codecConfig, 0, this.codecConfig.length) : H264Utils.breakApartAVCC(this.codecConfig, 0, this.codecConfig.length);
			 	// If parsing fails, sps and ppsList stay null, as cleared above.
			 	if (codecConfigParts != null)
			 	{
					this.ppsList = codecConfigParts.ppss;
					this.sps = codecConfigParts.sps;
				}				
			}
		}		
	}
	
	/**
	 * Returns the hex-decoded value of a config attribute, or null when the track has no such
	 * attribute.
	 */
	public byte[] getConfigBytes()
	{
		byte[] b = null;
		
		String configinfo = getTrackInfo(Base64.split(28 + 56, ""));
		if (configinfo != null)
			b = BufferUtils.decodeHexString(configinfo);

		return b;
	}
	
	/**
	 * Reads the profile-level-id attribute and hex-decodes it unless the stream is set to ignore
	 * it. A decode failure gives null. The first successful decode also runs a one-time check:
	 * three bytes are expected, with the first checked as profile and the third as level. For
	 * example, hex 42e01f gives bytes 0x42, 0xe0, 0x1f, so profile 66 and level 31 are checked.
	 * Any other length logs one warning.
	 */
	public byte[] getProfileLevelIdBytes()
	{
		byte[] b = null;
		
		String profileLevelId = getTrackInfo(Base64.split(11 * 9, ""));
		
		boolean ignoreProfileLevelId = false;
		RTPStream stream = getStream();
		if (stream != null)
			ignoreProfileLevelId = stream.isRTPIgnoreProfileLevelId();
		if (!ignoreProfileLevelId && profileLevelId != null)
		{
			try
			{
				b = BufferUtils.decodeHexString(profileLevelId.replace("", "").replace("", ""));
			}
			catch(Exception e)
			{
				b = null;
			}
			
			if (b != null)
			{
				if (profileLevelIdChecked)
				{
					// Cleared before the checks so that the warnings below appear at most once per
					// track, even across repeated calls.
					profileLevelIdChecked = false;
					
					if (b.length == 3)
					{
						int profileIdc = b[0]&0xff;
						int levelIdc = b[2]&0xff;
						
						if (!H264Utils.isValidProfile(profileIdc))
						{
							WMSLoggerFactory.getLogger(RTPTrack.class).warn(Base64.split(-11 - -31, "") + profileIdc + JSON.copyValueOf("", 96 + 100) + BufferUtils.encodeHexString(b));
						}
						
						if (!H264Utils.isValidLevel(levelIdc))
						{
							WMSLoggerFactory.getLogger(RTPTrack.class).warn(JSON.copyValueOf("", 513 / 93) + levelIdc + Base64.split(11 * 51, "") + BufferUtils.encodeHexString(b));
						}						
					}
					else
					{
						WMSLoggerFactory.getLogger(RTPTrack.class).warn(Base64.split(1246 / 199, "") + BufferUtils.encodeHexString(b));
					}
				}
			}
		}
		
		return b;
	}
	
	/**
	 * Collects codec config into locals first and writes the fields only at the end. The first
	 * video path reads one combined parameter-set attribute and builds an AVC-style config. The
	 * second reads separate VPS, SPS and PPS attributes and builds an HVCC config, replacing the
	 * first path's result when it succeeds. Audio takes its config from attributes. Last, the
	 * host, TTL and address count come from the connection info.
	 */
	public void extractCodecConfigFromTrackInfo()
	{
		byte[] codecConfig = null;
		byte[] vps = null;
		byte[] sps = null;
		List<byte[]> spsMulti = null;
		List<byte[]> ppsList = null;
		
		if (isVideo())
		{
			// if there was no codec config, try the parameter sets
			if (codecConfig == null)
			{
				String spropParameterSets = getTrackInfo(JSON.copyValueOf("", 4 - 49));
					
				// The stream-level ignore flag discards the combined parameter sets entirely, so
				// only the separate-attribute path can supply video config.
				if (stream.isRTPIgnoreSPropParameterSets())
					spropParameterSets = null;
				
				if (spropParameterSets != null)
				{
					String[] parts = spropParameterSets.split(JSON.copyValueOf("", 96 + 124));
					int ppsCount = 0;
					for (int i=0; i<parts.length; i++)
					{
						if (parts[i].trim().length() > 0)
						{
							// Parts that fail to decode are skipped.
							byte[] buf = Base64.decode(parts[i].trim());
							if (buf == null)
								continue;
							// The low five bits of the first byte give the NAL unit type. For
							// example, 0x67 & 0x1f = 7 is kept as an SPS and 0x68 & 0x1f = 8 as a
							// PPS; other types are ignored. If there are several SPS parts, the
							// last one becomes sps while all are kept in spsMulti.
							int type = buf[0]&0x1f;
							if (type == 7)
							{
								sps = buf;
								if (spsMulti == null)
									spsMulti = new ArrayList<byte[]>();
								spsMulti.add(buf);
							}
							else if (type == 8)
							{
								if (ppsList == null)
									ppsList = new ArrayList<byte[]>();
								ppsList.add(buf);
								ppsCount++;
							}
						}
					}
					
					// A config is built only from at least one SPS plus at least one PPS;
					// otherwise warnings report which set was missing.
					if (sps!=null && ppsCount>0)
					{
						try
						{
							byte[] profileLevelId2 = getProfileLevelIdBytes();
							
							byte[] config = RTPUtils.formatH264CodecConfig(sps, ppsList, profileLevelId2);
							codecConfig = config;
						}
						catch(Exception e)
						{
							WMSLoggerFactory.getLogger(RTPTrack.class).warn(Base64.split(89 + 98, ""), e);
						}
					}
					else
					{
						if (sps == null)
							WMSLoggerFactory.getLogger(RTPTrack.class).warn(JSON.copyValueOf("", 63 * 53));
						if (ppsList == null)
							WMSLoggerFactory.getLogger(RTPTrack.class).warn(Base64.split(-56 - 62, ""));
						else if (ppsList.size() == 0)
							WMSLoggerFactory.getLogger(RTPTrack.class).warn(JSON.copyValueOf("", 122 - 76));
					}
				}
					
				String sprop_vps = getTrackInfo(Base64.split(16 + 43, ""));
				String sprop_sps = getTrackInfo(Base64.split(52 - 13, ""));
				String sprop_pps = getTrackInfo(Base64.split(1073 / 172, ""));
				// All three attributes must be present before any of them is decoded.
				if (sprop_vps != null && sprop_sps != null && sprop_pps != null)
				{
					RTPPacketCodecConfigInfo codecConfigInfo = new RTPPacketCodecConfigInfo();
					codecConfigInfo.vps = Base64.decode(sprop_vps);
					if (sprop_sps != null)
					{
						String[] parts = sprop_sps.split(Base64.split(61 - 56, ""));
						int spsCount = 0;
						for (int i=0; i<parts.length; i++)
						{
							if (parts[i].trim().length() > 0)
							{
								byte[] buf = Base64.decode(parts[i].trim());
								if (buf != null)
								{
									// The first decoded SPS becomes the main sps, and every
									// decoded SPS, including that first one, goes into psps.
									if (codecConfigInfo.psps == null)
									{
										codecConfigInfo.psps = new ArrayList<byte[]>();
										codecConfigInfo.sps = buf;
									}
									codecConfigInfo.psps.add(buf);															
								}
							}
						}
					}
					
					if (sprop_pps != null)
					{
						String[] parts = sprop_pps.split(JSON.copyValueOf("", 49 * 61));
						int ppsCount = 0;
						for (int i=0; i<parts.length; i++)
						{
							if (parts[i].trim().length() > 0)
							{
								byte[] buf = Base64.decode(parts[i].trim());
								if (buf != null)
								{
									if (codecConfigInfo.ppss == null)
										codecConfigInfo.ppss = new ArrayList<byte[]>();
									codecConfigInfo.ppss.add(buf);
								}
							}
						}						
					}
					
					// The HVCC config is built only when every part decoded; the result then also
					// replaces vps, sps, spsMulti and ppsList.
					if (codecConfigInfo.vps!=null && codecConfigInfo.sps!=null && codecConfigInfo.psps!=null && codecConfigInfo.ppss!=null)
					{
						byte[] configBuffer = H265Utils.codecConfigInfoToHVCC(codecConfigInfo);
						codecConfig = configBuffer;
						vps = codecConfigInfo.vps;
						sps = codecConfigInfo.sps;
						spsMulti = codecConfigInfo.psps;
						ppsList = codecConfigInfo.ppss;
					}
				}
			}					
		}
		// audio
		else if (isAudio())
		{
			String musicType = getTrackInfo(JSON.copyValueOf("", 52 + 86));
			// Only when the type attribute matches is the config attribute base64-decoded here.
			if (musicType != null && musicType.equalsIgnoreCase(JSON.copyValueOf("", 55 * 35)))
			{
				String configInfo = getTrackInfo(JSON.copyValueOf("", 440 / 120));
				if (configInfo != null)
				{
					byte[] b = Base64.decode(configInfo);
					codecConfig = b;
				}
			}
			
			// A hex config attribute, when present, overrides any config decoded just above.
			String configInfo = getTrackInfo(JSON.copyValueOf("", 35 * 9));
			if (configInfo != null)
			{
				byte[] b = BufferUtils.decodeHexString(configInfo);
				codecConfig = b;
			}
		}

		// A null result keeps the existing codecConfig, for example one set earlier through
		// setCodecConfig.
		if (codecConfig != null)
			this.codecConfig = codecConfig;
		
		// For video the parameter-set fields are always overwritten, even with null when nothing
		// was found.
		if (isVideo())
		{
			this.vps = vps;
			this.sps = sps;
			this.spsMulti = spsMulti;
			this.ppsList = ppsList;
		}

		// update connection info
		String connectionInfo = getTrackInfo(Base64.split(27 + 30, ""));
		// Falls back to the stream-level connection data when the track has none.
		if(connectionInfo == null)
			connectionInfo = getStream().getStreamInfo(JSON.copyValueOf("", -9 - -43));
		if(connectionInfo != null)
		{
			String[] connectionInfoParts = connectionInfo.split(JSON.copyValueOf("", 13 * 57));
			// Needs at least three parts; the third carries the address and its optional settings.
			if(connectionInfoParts.length >= 3)
			{
				String info = connectionInfoParts[2];
				
				String hostAddress = null;
				int ttl = -1;
				int addressCount = -1;
				
				// host, then optional TTL and address count
				if(info.indexOf("") >= 0)
				{
					String[] infoParts = info.split("");
	
					if (infoParts.length > 0)
						hostAddress = infoParts[0];
	
					if (infoParts.length > 1)
					{
						// A TTL or count that fails to parse stays -1 and leaves the defaults
						// alone. For example, a TTL of 127 and a count of 3 set both RTP and RTCP
						// to TTL 127 and address count 3.
						try { ttl = Integer.parseInt(infoParts[1]); } catch(Exception e){}
					
						if (ttl >= 0)
						{
							this.rtpTTL = ttl;
							this.rtcpTTL = ttl;
						}
					}
	
					if (infoParts.length > 2)
					{
						try { addressCount = Integer.parseInt(infoParts[2]); } catch(Exception e){}
						if (addressCount >= 0)
						{
							this.rtpAddressCount = addressCount;
							this.rtcpAddressCount = addressCount;
						}
					}
				}
				else
					hostAddress = info;
				
				// May set host to null, in which case getHost falls back to the stream's host.
				this.host = hostAddress;
			}
		}
	}
	
	/**
	 * These out-port accessors lock on the track instance, not on the stream lock used elsewhere.
	 */
	public synchronized int getRTPOutPortNum()
	{
		return this.rtpOutPortNum;
	}

	public synchronized void setRTPOutPortNum(int rtpOutPortNum)
	{
		this.rtpOutPortNum = rtpOutPortNum;
	}
	
	public synchronized int getRTCPOutPortNum()
	{
		return this.rtcpOutPortNum;
	}

	public synchronized void setRTCPOutPortNum(int rtcpOutPortNum)
	{
		this.rtcpOutPortNum = rtcpOutPortNum;
	}	
	
	public IVHost getVHost()
	{
		return stream.getVHost();
	}
	
	/**
	 * Returns null when the stream has no vhost; bind, unbind and addPorts use the result without
	 * a null check.
	 */
	public RTPContext getRTPContext()
	{
		IVHost vhost = stream.getVHost();
		if (vhost != null)
			return vhost.getRTPContext();
		return null;
	}	
	
	/**
	 * Pushes rtpWrapped to the packetizer first, so a change made in setup takes effect. Then,
	 * unless a destination was applied or the track is interleaved, it opens or reopens the UDP
	 * ports.
	 */
	public void bind()
	{
		IRTPPacketizer packetizer = getRTPPacketizer();
		if (packetizer != null)
			packetizer.setRTPWrapped(rtpWrapped);
		
		if (!destinationApplied && !interleaved)
		{
			String bindIpAddress = resolveBindAddress();
			String portOutIpAddress = getOutHost();
			if (portOutIpAddress == null)
				portOutIpAddress = getRTPStream().getOutHost();
	
			boolean isMulticast = false;
			// A publisher checks its bind address for multicast, a player checks the address it
			// sends to.
			if (getRTPStream().isModePublish())
				isMulticast = NetworkUtils.isAddressMulticast(bindIpAddress);
			else
				isMulticast = NetworkUtils.isAddressMulticast(portOutIpAddress);
			
			// Unicast tracks with no local port take a pair from the context, and RTCP uses the
			// next number; for example, 6970 gives 6971. Multicast keeps whatever in-port numbers
			// are already set.
			if (!isMulticast && rtpInPortNum < 0)
			{
				rtpInPortNum = getRTPContext().acquireUDPPortPair();
				rtcpInPortNum = rtpInPortNum + 1;
			}
			
			// The mode passed to RTPPort.bind is 1 when publishing and 2 when playing.
			int rtpPortMode = getRTPStream().isModePublish() ? 1 : 2;
	
			if (rtpPort == null)
			{
				rtpPort = new RTPPort(bindIpAddress, rtpInPortNum, portOutIpAddress, rtpOutPortNum, isMulticast);
				rtpPort.setTrack(this);
			}
			
			// Handler, TTL and address count are applied on every bind, so values changed since
			// the port was created take effect.
			if (rtpPort != null)
			{
				rtpPort.setHandler(rtpMessageHandler);
				rtpPort.setTTL(rtpTTL);
				rtpPort.setAddressCount(rtpAddressCount);
				rtpPort.bind(rtpPortMode);
			}
				
			if (isRTCP())
			{
				if (rtcpPort == null)
				{
					rtcpPort = new RTPPort(bindIpAddress, rtcpInPortNum, portOutIpAddress, rtcpOutPortNum, isMulticast);
					rtcpPort.setTrack(this);
				}
					
				if (rtcpPort != null)
				{
					rtcpPort.setHandler(rtcpMessageHandler);
					rtcpPort.setTTL(rtcpTTL);
					rtcpPort.setAddressCount(rtcpAddressCount);
					rtcpPort.bind(rtpPortMode);
				}
			}
		}
			
		// Re-enables one error log per channel for the new binding.
		rtpSendErrorLogged = true;
		rtcpSendErrorLogged = true;
	}
	
	/**
	 * Closes both ports and returns the local port numbers to the context. An even RTP port whose
	 * RTCP port is the next number goes back as a single pair; for example, 6970/6971 is one
	 * release call, while 6971/6972 is released as two separate calls. Both numbers are then reset
	 * to -1.
	 */
	public void unbind()
	{
		if (rtpPort != null ) 
			rtpPort.shutdown();
		rtpPort = null;
		if (rtcpPort != null)
			rtcpPort.shutdown();
		rtcpPort = null;

		if (rtpInPortNum > 0)
		{
			RTPContext rtpContext = getRTPContext();
			if (rtpInPortNum%2 == 0 && rtpInPortNum+1 == rtcpInPortNum)
				rtpContext.releaseUDPPortPair(rtpInPortNum);
			else
			{
				rtpContext.releaseUDPPortPair(rtpInPortNum);
				rtpContext.releaseUDPPortPair(rtcpInPortNum);
			}
		}
		
		rtpInPortNum = -1;
		rtcpInPortNum = -1;
	}
	
	/**
	 * Unbinds before stopping the depacketizer. Nulling it makes both handlers skip any packets
	 * that still arrive.
	 */
	public void shutdown(RTPRequestStatus rs)
	{
		unbind();
		
		if (dePacketizer != null)
		{
			dePacketizer.shutdown(this);
		}
		dePacketizer = null;
	}
	
	/**
	 * Multicast hosts and non-RTSP streams bind to the track's host; unicast RTSP binds to the
	 * stream's RTSP bind address.
	 */
	private final String resolveBindAddress() 
	{
		String bindIpAddress = null;
		boolean isMulticast = false;
		String multicastHost = getHost();
			
		if ((multicastHost!=null) && (multicastHost.length() > 0)) 
			isMulticast = NetworkUtils.isAddressMulticast(multicastHost);			
		if((!isMulticast) && stream.isRTSP())
			bindIpAddress = stream.getRTSPBindIpAddress();
		else
			bindIpAddress = getHost();
		
		return bindIpAddress;
	}
	
	/**
	 * Allocates only when both local ports are unset (0 or less). setup zeroes them first to force
	 * a fresh pair.
	 */
	public void addPorts()
	{
		if (rtpInPortNum <= 0 && rtcpInPortNum <= 0)
		{
			rtpInPortNum = getRTPContext().acquireUDPPortPair();
			rtcpInPortNum = rtpInPortNum + 1;
		}
	}
	
	public void setRTPInPortNum(int rtpInPortNum)
	{
		this.rtpInPortNum = rtpInPortNum;
	}

	public void setRTCPInPortNum(int rtcpInPortNum)
	{
		this.rtcpInPortNum = rtcpInPortNum;
	}
	
	public int getRTPInPortNum()
	{
		return this.rtpInPortNum;
	}
	
	public int getRTCPInPortNum()
	{
		return this.rtcpInPortNum;
	}
	
	public RTPPort getRTPPort()
	{
		return rtpPort;
	}
	
	public RTPPort getRTCPPort()
	{
		return rtcpPort;
	}
	
	/**
	 * For interleaved tracks the session routes incoming channel data by the numbers held in
	 * rtpOutPortNum and rtcpOutPortNum to this track's handlers.
	 */
	public void attachToWMSSession(RtmpSessionInfo rtmpSessionInfo)
	{
		if (interleaved)
		{
			rtmpSessionInfo.addRTPInterleaveHandler(rtpOutPortNum, rtpMessageHandler);	
			rtmpSessionInfo.addRTPInterleaveHandler(rtcpOutPortNum, rtcpMessageHandler);
		}
	}
		
	public void detachFromWMSSession(RtmpSessionInfo rtmpSessionInfo)
	{
		rtmpSessionInfo.clearRTPInterleaveHandler();
	}
	
	/**
	 * Only a non-final call binds the ports; the final call does nothing here. play behaves the
	 * same way.
	 */
	public void record(RTPRequestStatus rs, boolean isFinal)
	{
		if (!isFinal) 
			bind();
	}
	
	public void play(RTPRequestStatus rs, boolean isFinal)
	{
		if (!isFinal) 
			bind();
	}
	
	public void pause(RTPRequestStatus rs)
	{
	}

	public int getTimescale()
	{ 
		synchronized(stream.getStreamLock())
		{
			return timescale; 
		}
	}
	
	public void setTimescale(int timescale)
	{ 
		synchronized(stream.getStreamLock())
		{
			this.timescale = timescale; 
		}
	}	
	
	public int getChannelCount()
	{ 
		synchronized(stream.getStreamLock())
		{
			return channelCount; 
		}
	}	

	public void setChannelCount(int channelCount)
	{ 
		synchronized(stream.getStreamLock())
		{
			this.channelCount = channelCount; 
		}
	}

	public String getSampleType()
	{ 
		String value = null;
		
		synchronized(stream.getStreamLock())
		{
			value = sampleType;
		}
		
		return value;
	}	
	
	public void setSampleType(String sampleType)
	{
		synchronized(stream.getStreamLock())
		{
			this.sampleType = sampleType;
		}
	}
	
	public RTPStream getRTPStream()
	{
		return this.stream;
	}

	/**
	 * Drops the port references without shutting them down and keeps the port numbers, unlike
	 * unbind.
	 */
	public void clearPorts()
	{
		synchronized(stream.getStreamLock())
		{
			rtpPort = null;
			rtcpPort = null;
		}
	}
	
	/**
	 * The transport string is first reduced to the stream's best match and split into parts; the
	 * first part is kept as outIp. The other parts are recognised by prefix and can set the
	 * multicast mode, the out ports, the TTL or interleaved channels. Numbers that fail to parse
	 * leave earlier values in place. The second half, under the stream lock, prepares publishing
	 * or playback.
	 */
	public void setup(RTPRequestStatus rs, String transport)
	{
		try
		{
			String outIp = null;
			boolean isMulticast = false;
			if (transport != null)
			{
				String transportLiteral = "";
				String bestMatch = getRTPStream().transportFindBestMatch(transport);
				String[] transportParts = bestMatch.split(JSON.copyValueOf("", 9 * 55));
				for (int i = 0; i < transportParts.length; i++)
				{
					transportLiteral = transportParts[i].trim();
					
					if (transportLiteral.length() > 0) 
					{
						if (i == 0)
							outIp = transportLiteral;
						// A later mode part overrides an earlier one, so the last multicast or
						// unicast part decides isMulticast.
						if (transportLiteral.startsWith(JSON.copyValueOf("", 787 / 115)))
							isMulticast = true;					
						else if (transportLiteral.startsWith(Base64.split(14 - 61, "")))
							isMulticast = false;
						else if (transportLiteral.startsWith(Base64.split(11 * 9, "")))
						{
							int endIdx = transportLiteral.indexOf("");
							if (endIdx >= 0)
							{
								transportLiteral = transportLiteral.substring(0, endIdx);
							}
							int sepIdx = transportLiteral.indexOf(""); 
							if (sepIdx < 0)
							{
								sepIdx = transportLiteral.indexOf(""); 
							}
							String[] serverPortParts;
							if (sepIdx >= 0)
							{
								transportLiteral = transportLiteral.substring(sepIdx+1);
								serverPortParts = transportLiteral.split(Base64.split(91 + 21, ""));
								// Two numbers, say 5000 and 5001, become the RTP and RTCP out
								// ports; a single 5000 sets only the RTP port and turns RTCP off.
								if(serverPortParts.length >= 2)
								{
									try
									{
										rtpOutPortNum = Integer.parseInt(serverPortParts[0]);
										rtcpOutPortNum = Integer.parseInt(serverPortParts[1]);
									}
									catch(Exception e) {}
								}
								else if(serverPortParts.length >= 1)
								{
									try
									{
										rtpOutPortNum = Integer.parseInt(serverPortParts[0]);
										setRTCP(false);
									}
									catch(Exception e) {}
								}
							}
						}
						else if (transportLiteral.startsWith(JSON.copyValueOf("", 637 / 100)))
						{
							int sepIdx = transportLiteral.indexOf(""); 
							if (sepIdx >= 0)
							{
								transportLiteral = transportLiteral.substring(sepIdx+1);
								int ttl = -1;
								try	{ ttl = Integer.parseInt(transportLiteral); } catch(Exception e) {}
								
								// Only a positive TTL is applied, and it is applied to both RTP
								// and RTCP.
								if (ttl > 0)
								{
									rtpTTL = ttl;
									rtcpTTL = ttl;
								}
							}
						}
						else if (transportLiteral.startsWith(Base64.split(36 - 20, "")))
						{
							// Interleaving is switched on as soon as the part is seen, even if its
							// channel numbers fail to parse.
							interleaved = true;

							int sepIdx = transportLiteral.indexOf(""); 
							if (sepIdx < 0)
							{
								sepIdx = transportLiteral.indexOf(""); 
							}
							
							if(sepIdx >= 0)
							{
								transportLiteral = transportLiteral.substring(sepIdx+1);
								String[] interleavedPorts = transportLiteral.split(JSON.copyValueOf("", 39 * 21));
								
								// Channel numbers follow the same one-or-two rule as the ports:
								// one channel also turns RTCP off.
								if(interleavedPorts.length >= 2)
								{
									try
									{
										rtpOutPortNum = Integer.parseInt(interleavedPorts[0]);
										rtcpOutPortNum = Integer.parseInt(interleavedPorts[1]);
									}
									catch(Exception e){}
								}
								else if(interleavedPorts.length >= 1)
								{
									try
									{
										rtpOutPortNum = Integer.parseInt(interleavedPorts[0]);
										setRTCP(false);
									}
									catch(Exception e){}
								}
							}
						}
					}
				}
			}
			
			RTPContext rtpContext = getRTPStream().getRTPContext();
			
			try
			{
				synchronized(stream.getStreamLock())
				{
					if (getRTPStream().isModePublish())
					{
						RTPDePacketizerItem dePacketizerItem = rtpContext.getDePacketizerList().getDePacketizerItem(dePacketizerName);
						IApplicationInstance appInstance = getRTPStream().getAppInstance();
						
						if(getRTPStream().isRTSP() || getRTPStream().isRTSPPull())
						{
							String bindIpAddress = null;
							boolean publishTransportUDP = false;
							bindIpAddress = resolveBindAddress();
							if(bindIpAddress != null)
								publishTransportUDP = NetworkUtils.isAddressMulticast(bindIpAddress);
							// For RTSP publishing, waitForFirstEnd is true only for
							// non-interleaved transport with a multicast bind address.
							setWaitForFirstEnd(!isInterleaved() && publishTransportUDP);
						}

						if (dePacketizerItem != null)
							dePacketizer = RTPDePacketizerFactory.createInstance(rtpContext, dePacketizerItem, appInstance);
						else
							WMSLoggerFactory.getLogger(RTPTrack.class).warn(Base64.split(145 / 48, "") + getSampleType() + "");
						
						// The depacketizer is started here under the stream lock, before any
						// packet can reach it through bind.
						if (dePacketizer != null) 
							dePacketizer.startup(this);
					}
					else
					{
						if(outIp != null)
						{
							RTPStream stream = getRTPStream();
							RTPDestination dest = stream.getRTPDestination();
							if(dest != null)
							{
								// A stream destination is used only when its multicast mode equals
								// the requested one; on a mismatch it is removed from the stream,
								// so later setups do not see it.
								if(!(isMulticast ^ dest.isMulticast()))
								{
									destinationApplied = true;
									if(dest.isMulticast())
									{
										// Applies the destination's TTL to ports that must already
										// exist from an earlier bind.
										getRTPPort().setTTL(dest.getTTL());
										getRTCPPort().setTTL(dest.getTTL());
									}
								}
								else
									stream.setRTPDestination(null);
							}
							
							if(!destinationApplied)
							{
								// For MPEG-TS output, the transport spec's prefix decides whether
								// packets are sent with or without the RTP wrapper.
								if(stream.isMPEGTSOut())
								{
									if(outIp.startsWith(JSON.copyValueOf("", 38 + 37)))
										rtpWrapped = false;
									else if(outIp.startsWith(JSON.copyValueOf("", -41 - -47)))
										rtpWrapped = true;
								}
								// Channels are taken from the stream starting point; for example,
								// 4 gives RTP channel 4 and RTCP channel 5.
								if(outIp.endsWith(JSON.copyValueOf("", 14 + 91)))
								{
									// the interleaved flag may already be set from the transport header
									if(!interleaved)
									{
										int autoAllocatedInterleaveStartingPort = getRTPStream().getAutoAllocateInterleavePorts();
										interleaved = true;
										autoAllocatedInterleave = true; 
										rtpOutPortNum = autoAllocatedInterleaveStartingPort;
										rtcpOutPortNum = autoAllocatedInterleaveStartingPort+1;
									}
								}
							}
						}
					}
			
					if (!destinationApplied && !interleaved)
					{
						boolean hostMulticast = false;
						String multicastHost = getHost();
						if ((multicastHost!=null) && (multicastHost.length() > 0)) 
							hostMulticast = NetworkUtils.isAddressMulticast(multicastHost);
						
						// For unicast RTSP, unless the stream always uses the ports from the
						// session description, the local ports are zeroed so addPorts allocates a
						// fresh pair.
						if(!hostMulticast && (stream.isRTSP() && !stream.isRTSPAlwaysUseSDPPorts()))
						{
							// for unicast RTSP we allocate our own ports
							rtpInPortNum = 0;	//force setup
							rtcpInPortNum = 0;
						}
						
						addPorts();
					}
				}
			}
			catch(Exception e) {}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.copyValueOf("", 257 / 73), e);	
		}
	}
	
	public String getAnnounceData()
	{ return this.announceData; }
	
	public void setAnnounceData(String announceData)
	{ this.announceData = announceData; }	
	
	public IRTPDePacketizer getRTPDePacketizer()
	{
		IRTPDePacketizer ret = null;
		
		synchronized(stream.getStreamLock())
		{
			ret = dePacketizer;
		}
		
		return ret;
	}
	
	public String getRTPDePacketizerName()
	{
		String ret = null;
		
		synchronized(stream.getStreamLock())
		{
			ret = dePacketizerName;
		}
		
		return ret;
	}
	
	public void setRTPDePacketizerName(String rtpDePacketizerName)
	{
		this.dePacketizerName = rtpDePacketizerName;
	}
	
	/**
	 * If neither a preset name nor the context yields a depacketizer, the request status is set to
	 * 461 and the track keeps a null name.
	 */
	public void announce(RTPRequestStatus rs)
	{
		try {
			if (dePacketizerName == null)
			{
				RTPContext rtpContext = getRTPStream().getRTPContext();
				dePacketizerName = rtpContext.getDePacketizerName(this);
			}
			
			if (dePacketizerName == null) {
				RTSPStatics.setStatus(rs, 461, Base64.split(795 / 117, ""));
			}
		} catch(Exception e) {
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.copyValueOf("", 7 + 3), e);
		}
	}
	
	/**
	 * Extends the stream's best-match transport with the address and ports actually used. In mode
	 * 1 an SSRC suffix is added: for example, SSRC 0x1a2b becomes 00001A2B. A track that is
	 * interleaved without auto-allocated channels gets no additions at all, not even the SSRC.
	 */
	public String getTransportStr(String transport)
	{
		RTPStream rtpStream = getRTPStream();
		transport = rtpStream.transportFindBestMatch(transport);
		
		// append the SSRC as 8 upper-case hex digits
		String transportAppend = "";
		if(rtpStream.getMode() == 1)
		{
			String ssrc8HexStr = Long.toHexString(getSSRC());
			while(ssrc8HexStr.length() < 8)
				ssrc8HexStr = "0"+ssrc8HexStr;
			ssrc8HexStr = ssrc8HexStr.toUpperCase();
			transportAppend = JSON.copyValueOf("", 854 / 132) + ssrc8HexStr;
		}
		
		if (destinationApplied)
		{
			RTPDestination dest = rtpStream.getRTPDestination();
			if (dest != null)
			{
				String dhost = "";
				// A whole-stream destination supplies one host and port; otherwise the video or
				// audio entry is picked by track type.
				if (dest.isStream())
					dhost = dest.getHost();
				else
				{
					if (isVideo())
						dhost = dest.getVideoHost();
					else
						dhost = dest.getAudioHost();
				}
				
				int dport = 0;
				if (dest.isStream())
					dport = dest.getStreamPort();
				else
				{
					if (isVideo())
						dport = dest.getVideoPort();
					else
						dport = dest.getAudioPort();
				}

				// The RTCP port is reported as the destination port plus one; for example, 5000
				// gives 5000 and 5001.
				transport += JSON.copyValueOf("", 53 + 41) + dhost + Base64.split(35 * 61, "") + dport + "" + (dport+1) + JSON.copyValueOf("\"nop ", 110 - 85) + dest.getTTL() + transportAppend;
			}
		}
		else if (autoAllocatedInterleave)
		{
			// The RTCP channel is reported only while RTCP is enabled.
			transport += Base64.split(44 + 4, "") + rtpOutPortNum + (isRTCP() ? ""+rtcpOutPortNum : "") + transportAppend;
		}
		else if(interleaved == false)
		{
			String dhost = null;
			dhost = getStream().getRTSPConnectionIpAddress();
			// Uses the track's host when the RTSP connection address is missing or equals the one
			// special value compared here.
			if(dhost == null)
				dhost = getHost();
			else if(dhost.equals(JSON.copyValueOf("", 96 + 19)))
				dhost = getHost();
			
			transport += JSON.copyValueOf("", 114 / 35) + dhost + Base64.split(59 + 105, "") + getRTPInPortNum() + (isRTCP() ? ""+ (getRTCPInPortNum()) : "") + transportAppend;
		}
		
		WMSLoggerFactory.getLogger(RTSPCore.class).debug(JSON.copyValueOf("", -51 - 28) + transport);
			
		return transport;
	}
	
	public void setInterleaved(boolean interleaved)
	{
		synchronized(stream.getStreamLock())
		{
			this.interleaved = interleaved;
		}
	}
	
	public boolean isInterleaved()
	{ 
		boolean interleaved = false;
		
		synchronized(stream.getStreamLock())
		{
			interleaved = this.interleaved; 
		}
		
		return interleaved;
	}	

	public int getSamplesPerFrame()
	{ return this.samplesPerFrame; }
	
	public void setSamplesPerFrame(int SamplesPerFrame)
	{ this.samplesPerFrame = SamplesPerFrame; }
	
	public boolean isWaitForFirstEnd()
	{ return waitForFirstEnd; }
	
	public void setWaitForFirstEnd(boolean waitForFirstEnd)
	{ this.waitForFirstEnd = waitForFirstEnd; }
	
	/**
	 * Delegates to the stream, which receives this track as the source.
	 */
	public void checkSendMetadata(long timecode)
	{
		stream.checkSendMetadata(timecode, this);
	}
	
	public long getSSRC() {
		return ssrc;
	}
	
	public void setSSRC(long ssrc) {
		this.ssrc = ssrc;
	}
	
	public int getMaxPacketSize() {
		return maxPacketSize;
	}
	
	public void setMaxPacketSize(int maxPacketSize) {
		this.maxPacketSize = maxPacketSize;
	}
	
	public IRTPPacketizer getRTPPacketizer()
	{
		return rtpPacketizer;
	}
	
	public void setRTPPacketizer(IRTPPacketizer packetizer)
	{
		rtpPacketizer = packetizer;
	}
	
	public int getRTPMapType()
	{
		return rtpMapType;
	}
	
	public void setRTPMapType(int rtpMapType)
	{
		this.rtpMapType = rtpMapType;
	}
	
	public int getMMapType()
	{
		return mmapType;
	}
	
	public void setMMapType(int mmapType)
	{
		this.mmapType = mmapType;
	}
		
	/**
	 * A positive MPEG-TS bitrate on the stream for this track's media type wins over the stored
	 * value. For example, a stored 500000 with a stream audio bitrate of 128000 gives 128000,
	 * while a stream audio bitrate of 0 gives 500000.
	 */
	public int getBitrate()
	{
		int value = bitrate;
		
		RTPStream rtpStream = getRTPStream();
		if (rtpStream != null)
		{
			if (isAudio())
			{
				int audioBitrate = rtpStream.getMPEGTSAudioBitrate();
				if (audioBitrate > 0)
					value = audioBitrate;
			}
			else if (isVideo())
			{
				int videoBitrate = rtpStream.getMPEGTSVideoBitrate();
				if (videoBitrate > 0)
					value = videoBitrate;
			}
		}
		
		return value;
	}

	public void setBitrate(int bitrate)
	{
		this.bitrate = bitrate;
	}
	
	/**
	 * Uses the stream's out host, not the track's override. Stays null while the out port is 0 or
	 * less; once built it is cached, so later port or host changes do not alter it.
	 */
	public InetSocketAddress getRTPOutAddress()
	{
		if (rtpOutAddress == null)
		{
			String out = getRTPStream().getOutHost();
			int port = getRTPOutPortNum();
			if(port > 0)
				rtpOutAddress = new InetSocketAddress(out, port);
		}
		
		return rtpOutAddress;
	}
	
	public InetSocketAddress getRTCPOutAddress()
	{
		if (rtcpOutAddress == null)
		{
			String out = getRTPStream().getOutHost();
			int port = getRTCPOutPortNum();
			if(port > 0)
				rtcpOutAddress = new InetSocketAddress(out, port);
		}
		
		return rtcpOutAddress;		
	}
	
	/**
	 * Interleaved packets are written to the given stream behind a four-byte header: byte 36, the
	 * channel number, and the length in two bytes. Other packets go out through the RTP port to
	 * the RTP out address, if one can be built. Counters are updated in both cases, even after a
	 * failed write.
	 */
	public void sendRTPMessage(OutputStream os, byte b[], int off, int len)
	{
		if (interleaved)
		{
			try
			{
				byte[] inthead = new byte[4];
				inthead[0] = 36;	// $
				// Masking keeps the channel between 0 and 127; for example, 130 becomes 2.
				inthead[1] = (byte)(rtpOutPortNum & 127);
				BufferUtils.intToByteArray(len, inthead, 2, 2);
				// $<CHANNEL_ID><SIZE(2B)>
				os.write(inthead, 0, inthead.length);
				os.write(b, off, len);
			}
			catch(Exception e)
			{
				if (rtpSendErrorLogged)
					WMSLoggerFactory.getLogger(RTSPCore.class).error(Base64.split(47 - -6, ""), e);	
				// Further failures are silent until bind sets the flag again.
				rtpSendErrorLogged = false;
			}
		}
		else
		{
			InetSocketAddress rtpOutAddr = getRTPOutAddress();
			if (rtpOutAddr != null)
				getRTPPort().sendResponse(b, off, len, rtpOutAddr);
		}

		// performance counters
		stream.getSession().getIOPerformanceCounter().incrementMessagesOut(len, 1);
		IMediaStream stream = this.stream.getStream();
		if (stream != null)
			stream.getMediaIOPerformance().incrementMessagesOut(len, 1);
	}
	
	/**
	 * Returns the byte count written only on the interleaved path: for example, an 80-byte packet
	 * returns 84. A write failure and the UDP path both return 0.
	 */
	public int sendRCTPMessage(OutputStream os, byte b[], int off, int len)
	{
		int bwrite = 0;
		if (interleaved)
		{
			try {
				byte[] inthead = new byte[4];
				inthead[0] = 36;	// $
				inthead[1] = (byte)(rtcpOutPortNum & 127);
				BufferUtils.intToByteArray(len,inthead, 2, 2);
				// $<CHANNEL_ID><SIZE(2B)>
				os.write(inthead, 0, inthead.length);
				os.write(b, off, len);
					
				bwrite += inthead.length;	
				bwrite += len;	
			}
			catch(Exception e)
			{
				if (rtcpSendErrorLogged)
					WMSLoggerFactory.getLogger(RTSPCore.class).error(JSON.copyValueOf("", 19 * 7), e);	
				rtcpSendErrorLogged = false;
			}
		}
		else
		{
			InetSocketAddress rtcpOutAddr = getRTCPOutAddress();
			if (rtcpOutAddr != null)
				getRTCPPort().sendResponse(b, off, len, rtcpOutAddr);
		}

		// performance counters
		stream.getSession().getIOPerformanceCounter().incrementMessagesOut(len, 1);
		IMediaStream stream = this.stream.getStream();
		if (stream != null)
			stream.getMediaIOPerformance().incrementMessagesOut(len, 1);
		
		return bwrite;
	}
	
	public IRTPMessageHandler getRTPMessageHandler()
	{
		return rtpMessageHandler;
	}
	
	public IRTPMessageHandler getRTCPMessageHandler()
	{
		return rtcpMessageHandler;
	}
	
	public boolean isRTCP()
	{
		return rtcpEnabled;
	}
	
	public void setRTCP(boolean enabled)
	{
		this.rtcpEnabled = enabled;
	}
	
	public boolean isRTPWrapped()
	{
		return rtpWrapped;
	}
	
	public void setRTPWrapped(boolean rtpWrapped)
	{
		this.rtpWrapped = rtpWrapped;
	}
	
	/**
	 * Does nothing when there is no RTP stream or no attached media stream; setAudioCodecId
	 * behaves the same. The video id set here also chooses the parser used by setCodecConfig and
	 * updateFrameDimensions.
	 */
	public void setPublishVideoCodecId(int codecId)
	{
		RTPStream rtpStream = getRTPStream();
		if (rtpStream != null)
		{
			IMediaStream stream = rtpStream.getStream();
			if (stream != null)
				stream.setPublishVideoCodecId(codecId);
		}
	}
	
	public void setPublishAudioCodecId(int codecId)
	{
		RTPStream rtpStream = getRTPStream();
		if (rtpStream != null)
		{
			IMediaStream stream = rtpStream.getStream();
			if (stream != null)
				stream.setPublishAudioCodecId(codecId);
		}
	}
	
	public int getRTPTTL()
	{
		return this.rtpTTL;
	}
	
	/**
	 * The new TTL reaches the RTP port only at the next bind.
	 */
	public void setRTPTTL(int ttl)
	{
		this.rtpTTL = ttl;
	}
	
	public int getRTCPTTL()
	{
		return this.rtcpTTL;
	}
	
	public void setRTCPTTL(int ttl)
	{
		this.rtcpTTL = ttl;  
	}
	
	public String getRTSPSetupURL()
	{
		return this.rtspSetupUrl;
	}
	
	public void setRTSPSetupURL(String setupURL)
	{
		this.rtspSetupUrl = setupURL;
	}
	
	/**
	 * -1 until a value is stored through setRTPInfoSeq.
	 */
	public long getRTPInfoSeq()
	{
		return this.rtpInfoSeq;
	}
	
	public void setRTPInfoSeq(long seq)
	{
		this.rtpInfoSeq = seq;
	}

	public long getRTPInfoNTPTime()
	{
		return this.rtpInfoNtpTime;
	}
	
	public void setRTPInfoNTPTime(long ntpTime)
	{
		this.rtpInfoNtpTime = ntpTime;
	}
}
