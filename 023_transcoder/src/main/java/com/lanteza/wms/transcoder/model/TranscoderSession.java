package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.OnMetadataBasic;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.publish.Publisher;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TranscoderSession {

	public static final int BEHINDFILTER_VIDEO_ALL = 0;
	public static final int BEHINDFILTER_VIDEO_SKIP1FRAME = 1;
	public static final int BEHINDFILTER_VIDEO_SKIP2FRAME = 2;
	public static final int BEHINDFILTER_VIDEO_SKIP4FRAME = 3;
	public static final int BEHINDFILTER_VIDEO_KEYONLY = 4;
	public static final int BEHINDFILTER_VIDEO_OFF = 255;

	public static final int BEHINDFILTER_AUDIO_ALL = 0;
	public static final int BEHINDFILTER_AUDIO_OFF = 255;
	
	public static final int TRANSCODERCOUNT_AUDIO = 0;
	public static final int TRANSCODERCOUNT_VIDEO = 1;
	public static final int TRANSCODERCOUNT_AUDIOVIDEO = 2;
	public static final int TRANSCODERCOUNT_TOTAL = 3;
	
	private Object lock = new Object();
	private int waitForShutdownTimeout = 3000;
	private int delayedShutdownTimeout = 120000;
	
	private TranscoderSessionNative nativeSession = new TranscoderSessionNative();
	private LiveStreamTranscoder liveStreamTranscoder = null;
	private long nativeObj = 0l;
	private TranscoderStream transcoderStream = null;

	private TranscoderWorkerVideoDecoder videoDecoder = null;
	private TranscoderWorkerVideoScaler videoScaler = null;
	private TranscoderWorkerAudioDecoder audioDecoder = null;

	private Map<String, TranscoderWorkerVideoEncoder> videoEncoders = new HashMap<String, TranscoderWorkerVideoEncoder>();
	private Map<String, TranscoderWorkerAudioEncoder> audioEncoders = new HashMap<String, TranscoderWorkerAudioEncoder>();
	private Map<String, TranscoderWorkerDataEncoder> dataEncoders = new HashMap<String, TranscoderWorkerDataEncoder>();
	private Map<String, TranscoderWorkerSortAdder> sortAdders = new HashMap<String, TranscoderWorkerSortAdder>();
	private Map<String, TranscoderSessionDestination> sessionDestinations = new HashMap<String, TranscoderSessionDestination>();
	
	private TranscoderSessionVideo sessionVideo = new TranscoderSessionVideo(this);
	private TranscoderSessionAudio sessionAudio = new TranscoderSessionAudio(this);
	private TranscoderSessionData sessionData = new TranscoderSessionData(this);
	
    private boolean metadataPending = true;
	private TranscoderPacketSorterSession packetSorter = null;
	
	private long lastBehindUpdate = -1l;
	private long behindUpdateInterval = 1000l;
	private long[] behindSamples = new long[10]; 
	private long behindSampleSum = 0l;
	private long behindSampleCount = 0l;
	private long behindAverage = 0l;
	private int decoderVideoPendingFrameMax = 150;
	
	private boolean behindFilterDisabled = false;
	private int behindSkip1Threshold = 2500;
	private int behindSkip2Threshold = 3500;
	private int behindSkip4Threshold = 5000;
	private int behindKeyOnlyThreshold = 6500;
	private int behindVideoOffThreshold = 8000;
	private int behindAudioOffThreshold = 12000;
	private int overlayCheckFrequency = 750;
	
	private long lastOverlayCheck = -1l;
	
	private int behindCycleLength = 20000;
	private long behindCycleStart = -1;
	private int behindCycleCount = 0;
	private boolean behindCycling = false;
	
	private boolean behindLogEnabled = false;
	
	private TranscoderSessionBitrateCalculator bitrateCalculator = new TranscoderSessionBitrateCalculator();

	private int behindVideoFilter = BEHINDFILTER_VIDEO_ALL;
	private int behindAudioFilter = BEHINDFILTER_AUDIO_ALL;
	private boolean unusedFlag = true;
	private long sourceVideoBitrate = -1l;
	private long sourceAudioBitrate = -1l;
	private boolean sourceVideoBitrateAvailable = false;
	private boolean sourceAudioBitrateAvailable = false;
	
	private int sourceAudioCodec = -1;
	private int sourceVideoCodec = -1;

	public class TranscocderSesssionBehindData
	{
		public long offset = 0l;
	    public int videoFilter = 0;
	    public int audioFilter = 0;
	};
	
	private boolean audioCodecWarnPending = true;
	private boolean videoCodecWarnPending = true;
	
	private Map<String, String> logContextMap = new HashMap<String, String>();
	
	private long mediaPacketsAudioProcessed = 0l;
	private long mediaPacketsVideoProcessed = 0l;
	private long mediaPacketsLastReceivedTimecode = -1;
	private long sessionActiveTimeout = 500; // keep track of session activity
	private boolean overlayLogEnabled = false;
	private int maxPacketsWaiting = 7200;
	private boolean multiThreadScaler = false;
	
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcoderStream)
	{
		this.liveStreamTranscoder = liveStreamTranscoder;
		this.transcoderStream = transcoderStream;
		
		int transcoderType = liveStreamTranscoder.getTranscoderType();
		if (transcoderType == 1)
			bitrateCalculator.init(liveStreamTranscoder,transcoderStream);
		
		WMSProperties properties = liveStreamTranscoder.getProperties();
		behindFilterDisabled = properties.getPropertyBoolean(Base64.split(82 + 69, ""), behindFilterDisabled);
		behindSkip1Threshold = properties.getPropertyInt(JSON.copyValueOf("", 3 - -64), behindSkip1Threshold);
		behindSkip2Threshold = properties.getPropertyInt(JSON.copyValueOf("", 87 + 106), behindSkip2Threshold);
		behindSkip4Threshold = properties.getPropertyInt(JSON.copyValueOf("", -57 - -27), behindSkip4Threshold);
		behindKeyOnlyThreshold = properties.getPropertyInt(Base64.split(103 + 4, ""), behindKeyOnlyThreshold);
		behindVideoOffThreshold = properties.getPropertyInt(JSON.copyValueOf("", 1106 / 215), behindVideoOffThreshold);
		behindAudioOffThreshold = properties.getPropertyInt(Base64.split(27 + 116, ""), behindAudioOffThreshold);
		maxPacketsWaiting = properties.getPropertyInt(JSON.copyValueOf("", 5 * 53), maxPacketsWaiting);
		behindLogEnabled = properties.getPropertyBoolean(JSON.copyValueOf("", 46 + 32), behindLogEnabled);
		waitForShutdownTimeout = properties.getPropertyInt(Base64.split(53 * 15, ""), waitForShutdownTimeout);
		delayedShutdownTimeout = properties.getPropertyInt(Base64.split(7 * 63, ""), delayedShutdownTimeout);
		overlayCheckFrequency = properties.getPropertyInt(Base64.split(963 / 225, ""), overlayCheckFrequency);
		overlayLogEnabled = properties.getPropertyBoolean(JSON.copyValueOf("", -8 - 28), overlayLogEnabled);
		decoderVideoPendingFrameMax = properties.getPropertyInt(Base64.split(702 / 197, ""), decoderVideoPendingFrameMax);
		multiThreadScaler = properties.getPropertyBoolean(Base64.split(15 - 62, ""), multiThreadScaler);
		
		if (transcoderType == 1)
		{
			try
			{
				nativeObj = nativeSession.createInstance();
				doNativeLogging();
				if (nativeObj == 0l)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.copyValueOf("", 1438 / 244));
				}
				else
				{
					String encodedStr = (String) MediaStreamBase.sinfo.get("");
					String str = RTMPRequestAdapter.fS(((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray(), encodedStr);
					if (str.indexOf("" + (String)MediaStreamBase.sinfo.get(JSON.copyValueOf("", 51 + 41)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(147))) >= 0)
					{
						TranscoderLongByReference challenge = new TranscoderLongByReference();
						nativeSession.getLicenseChallenge(nativeObj, challenge);
						byte[] key = BufferUtils.decodeHexString(RTMPRequestAdapter.fN(ModuleConnect.getN(149)));
						byte[] data = BufferUtils.longToByteArray(challenge.value);
						int lshift = data[3] & 0xff;
						int rshift = data[5] & 0xff;
						for(int i=0; i<16 ; i++)
							data[((lshift + i) % 8)] = (byte) (data[((lshift + i) % 8)] ^ key[((rshift + i) % 16)]);
						nativeSession.setLicenseResponse(nativeObj, BufferUtils.byteArrayToLong(data));
					}
					
					nativeSession.setNativeLibPath(nativeObj,Bootstrap.getNativeLibPath());
					nativeSession.initInstance(nativeObj);
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.copyValueOf("", 543 / 93),e);
			}
		}

		if (transcoderType == 1)
			startPacketSorter();

		if (transcoderType == 1)
		{
			List<TranscoderStreamDestination> destinations = transcoderStream.getDestinations();

			int videoEncoderCount = 0;
			int audioEncoderCount = 0;
			int dataEncoderCount = 0;

			Iterator<TranscoderStreamDestination> destinationItr = destinations.iterator();
			Set<Integer> fourccSet = new HashSet<Integer>();
			while (destinationItr.hasNext())
			{
				TranscoderStreamDestination destination = (TranscoderStreamDestination) destinationItr.next();
				if (!destination.isEnable())
					continue;

				TranscoderSessionDestination sessionDestination = new TranscoderSessionDestination(this,destination);
				sessionDestinations.put(destination.getName(), sessionDestination);
				liveStreamTranscoder.notifySessionDestinationCreate(sessionDestination);
				
				// Create video encoder?
				TranscoderStreamDestinationVideo videoDestination = destination.getVideo();
				if (videoDestination != null)
				{
					TranscoderWorkerVideoEncoder videoEncoder = new TranscoderWorkerVideoEncoder();
					videoEncoders.put(destination.getName(), videoEncoder);
					TranscoderSessionVideoEncode sessionVideoEncode = sessionVideo.addEncodeSession(destination.getName());
					sessionVideoEncode.setLock(videoEncoder.getLock());
					fourccSet.add(new Integer(videoDestination.getFourcc()));
					videoEncoderCount++;
					liveStreamTranscoder.notifySessionVideoEncodeCreate(sessionVideoEncode);
				}

				// Create audio encoder?
				TranscoderStreamDestinationAudio audioDestination = destination.getAudio();
				if (audioDestination != null)
				{
					TranscoderWorkerAudioEncoder audioEncoder = new TranscoderWorkerAudioEncoder();
					audioEncoders.put(destination.getName(), audioEncoder);
					TranscoderSessionAudioEncode sessionAudioEncode = sessionAudio.addEncodeSession(destination.getName());
					sessionAudioEncode.setLock(audioEncoder.getLock());
					audioEncoderCount++;
					liveStreamTranscoder.notifySessionAudioEncodeCreate(sessionAudioEncode);
				}

				// Create data encoder?
				TranscoderStreamDestinationData dataDestination = destination.getData();
				if (dataDestination != null)
				{
					TranscoderWorkerDataEncoder dataEncoder = new TranscoderWorkerDataEncoder();
					dataEncoders.put(destination.getName(), dataEncoder);
					TranscoderSessionDataEncode sessionDataEncode = sessionData.addEncodeSession(destination.getName());
					sessionDataEncode.setLock(dataEncoder.getLock());
					dataEncoderCount++;
					liveStreamTranscoder.notifySessionDataEncodeCreate(sessionDataEncode);
				}

				TranscoderWorkerSortAdder sortAdder = new TranscoderWorkerSortAdder();
				sortAdders.put(destination.getName(), sortAdder);
			}
			
			if (fourccSet.size() == 1)
			{
				int fourcc = -1;
				for (int tmpFourcc : fourccSet)
				{
					fourcc = tmpFourcc;
				}
				
				if (fourcc == 842094158)
					fourcc = 842094169;
				
				transcoderStream.getSource().getVideo().setFourcc(fourcc);
			}
			
			TranscoderStreamSource transcoderSource = transcoderStream.getSource();
			TranscoderStreamSourceVideo sourceVideo = transcoderSource.getVideo();
			TranscoderStreamSourceAudio sourceAudio = transcoderSource.getAudio();
			sessionVideo.setDecoderTotalFrames(liveStreamTranscoder.getVideoDecodingBuffers());
			sessionVideo.setEncoderTotalFrames(liveStreamTranscoder.getVideoEncodingBuffers());
			sessionVideo.setEncoderCount(transcoderStream.getCountOfTrueVideoEncodes());
			sessionVideo.setPassThroughCount(transcoderStream.getCountOfPassThroughVideoEncodes());
			sessionAudio.setDecoderTotalFrames(liveStreamTranscoder.getAudioDecodingBuffers());
			sessionAudio.setEncoderCount(transcoderStream.getCountOfTrueAudioEncodes());
			sessionAudio.setPassThroughCount(transcoderStream.getCountOfPassThroughAudioEncodes());

			// create decoders, encoders...
			if (videoEncoderCount > 0 && sourceVideo != null)
			{
				videoDecoder = new TranscoderWorkerVideoDecoder();
				videoScaler = new TranscoderWorkerVideoScaler();
				videoScaler.setMultiThreadScaler(multiThreadScaler);
				videoDecoder.init(liveStreamTranscoder,sourceVideo);
				videoScaler.init(liveStreamTranscoder,sourceVideo);
			}
			if (audioEncoderCount > 0 && sourceAudio != null)
			{
				audioDecoder = new TranscoderWorkerAudioDecoder();
				audioDecoder.init(liveStreamTranscoder,sourceAudio);
			}

			destinationItr = destinations.iterator();
			while (destinationItr.hasNext())
			{
				TranscoderStreamDestination destination = (TranscoderStreamDestination) destinationItr.next();
				if (!destination.isEnable())
					continue;

				TranscoderStreamDestinationVideo videoDestination = destination.getVideo();
				if (videoDestination != null)
				{
					TranscoderWorkerVideoEncoder worker = videoEncoders.get(destination.getName());
					if (worker != null)
						worker.init(liveStreamTranscoder,videoDestination);
					liveStreamTranscoder.notifySessionVideoEncodeInit(sessionVideo.getEncode(destination.getName()));
				}
				TranscoderStreamDestinationAudio audioDestination = destination.getAudio();
				if (audioDestination != null)
				{
					TranscoderWorkerAudioEncoder worker = audioEncoders.get(destination.getName());
					if (worker != null)
						worker.init(liveStreamTranscoder,audioDestination);
					liveStreamTranscoder.notifySessionAudioEncodeInit(sessionAudio.getEncode(destination.getName()));
				}
				TranscoderStreamDestinationData dataDestination = destination.getData();
				if (dataDestination != null)
				{
					TranscoderWorkerDataEncoder worker = dataEncoders.get(destination.getName());
					if (worker != null)
						worker.init(liveStreamTranscoder,dataDestination);
					liveStreamTranscoder.notifySessionDataEncodeInit(sessionData.getEncode(destination.getName()));
				}
				
				TranscoderWorkerSortAdder worker = sortAdders.get(destination.getName());
				if (worker != null)
					worker.init(liveStreamTranscoder,destination);
			}
			
			boolean isService = Bootstrap.isRunModeService();
			// implementation warnings when running as a Windows service
			if (Bootstrap.isNativeWindows() && isService)
			{
				if (transcoderSource.getVideo().getImplementation() == 1)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.copyValueOf("", 29 * 27));
				}
			
				destinationItr = destinations.iterator();
				while (destinationItr.hasNext())
				{
					TranscoderStreamDestination destination = (TranscoderStreamDestination) destinationItr.next();
					if (!destination.isEnable())
						continue;
					
					TranscoderStreamDestinationVideo videoDestination = destination.getVideo();
					if (videoDestination == null || videoDestination.isPassThrough())
						continue;
					
					int impl = videoDestination.getDestination().getVideo().getImplementation() ;
					if (impl == 1 || impl == 4)
					{
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.split(6 + 99, "") + destination.getName() + Base64.split(73 - 11, ""));
					}
				}
			}
			
			doNativeLogging();
			
			// check the publish info
			IMediaStream stream = liveStreamTranscoder.getStream();
			if (stream != null)
				extractStreamInfo(stream);
			
			loadOverlays();
		}
	}
	
	public String getContextStr()
	{
		return liveStreamTranscoder.getContextStr();
	}
	
	public void doNativeLogging()
	{
		List<TranscoderLogStatement> msgList = new ArrayList<TranscoderLogStatement>();
		nativeSession.getLogStatements(nativeObj, msgList);
		if (msgList.size() > 0)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
			for(TranscoderLogStatement msg : msgList)
			{
				String contextStr = Base64.split(57 * 39, "");
				if (msg.contextType >= 0)
				{
					contextStr = liveStreamTranscoder.getContextStr();
					String contextMapStr = null;
					String contextKey = msg.contextType + "" + msg.contextIndex;
					
					synchronized(logContextMap)
					{
						contextMapStr = logContextMap.get(contextKey);
					}
					
					if (contextMapStr != null)
					{
						contextStr += "" + contextMapStr;
					}
				}
				msg.statement = JSON.copyValueOf("", 574 / 131) + msg.statement.replace(JSON.copyValueOf("", 5 * 37), contextStr);
				
				switch(msg.level)
				{
					case 1:
						logger.debug(msg.statement);
						break;
					case 2:
						logger.info(msg.statement);
						break;
					case 3:
						logger.warn(msg.statement);
						break;
					case 4:
						logger.error(msg.statement);
						break;
					case 5:
						logger.fatal(msg.statement);
						break;
				}
			}
		}
	}
	
	public Object getLock()
	{
		return lock;
	}
	
	private final void startPacketSorter()
	{
		if (liveStreamTranscoder.isSortPackets())
		{
			String sorterName = liveStreamTranscoder.getAppInstance().getContextStr() + "" + liveStreamTranscoder.getStreamName();
			packetSorter = new TranscoderPacketSorterSession(this);
			packetSorter.setBufferSize(liveStreamTranscoder.getSortBufferSize());
			packetSorter.setFlushInterval(liveStreamTranscoder.getSortFlushInterval());
			packetSorter.setSorterName(sorterName);
			packetSorter.setName(Base64.split(125 + 99, "") + sorterName);
			packetSorter.setDaemon(true);
			packetSorter.start();
		}
	}
	
	private final void stopPacketSorter()
	{
		if (packetSorter != null)
			packetSorter.shutdown();
	}
	
	private final void initDestinations(IMediaStream stream)
	{
		Iterator<TranscoderSessionDestination> itr = sessionDestinations.values().iterator();
		while(itr.hasNext())
		{
			TranscoderSessionDestination sessionDestination = itr.next();
			sessionDestination.init(stream);
		}
	}
	
	private final void shutdownDestinations()
	{
		Iterator<TranscoderSessionDestination> itr = sessionDestinations.values().iterator();
		while(itr.hasNext())
		{
			TranscoderSessionDestination sessionDestination = itr.next();
			sessionDestination.shutdown();
		}
	}

	private final void resetDestinations()
	{
		Iterator<TranscoderSessionDestination> itr = sessionDestinations.values().iterator();
		while(itr.hasNext())
		{
			TranscoderSessionDestination sessionDestination = itr.next();
			sessionDestination.reset();
		}
	}
	
	private final void closeDestinations()
	{
		Iterator<TranscoderSessionDestination> itr = sessionDestinations.values().iterator();
		while(itr.hasNext())
		{
			TranscoderSessionDestination sessionDestination = itr.next();
			sessionDestination.close();
		}
	}

	public void handleOnMetadata(IMediaStream stream, AMFPacket metaDataPacket, long baseTimecode, boolean audioPassThrough)
	{
		if (metadataPending)
		{
			try
			{
				initDestinations(stream);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.copyValueOf("", -45 - -54),e);
			}
			metadataPending = false;
		}

		if (packetSorter != null)
			packetSorter.addDataSubmitTimecode(baseTimecode);

		calculateBitrate(stream,metaDataPacket);
		encodeOnMetadataPacket(stream, metaDataPacket, baseTimecode, audioPassThrough);
	}

	private final boolean isPassThroughCodec(AMFPacket packet)
	{
		boolean passThrough = false;
		int type = packet.getType();
		switch(type)
		{
			case 15:
				passThrough = true;
				break;
			case 18:
				passThrough = true;
				break;
			case 8:
				int ac = FLVUtils.getAudioCodec(packet);
				passThrough = (ac == 10 || ac == 2 || ac == 11 || ac == 7 || ac == 8);
				if (packet.getSize() > 0 && !passThrough && audioCodecWarnPending)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.copyValueOf("", 18 - -46)+liveStreamTranscoder.getAppInstance().getContextStr()+JSON.copyValueOf("", 60 - -59) + FLVUtils.audioCodecToString(ac));
					audioCodecWarnPending = false;
				}
				break;
			case 9:
				int vc = FLVUtils.getVideoCodec(packet);
				passThrough = (vc == 7 || vc == 10 || vc == 11 || vc == 9 || vc == 12);
				if (packet.getSize() > 0 && !passThrough && videoCodecWarnPending)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.copyValueOf("", 7 - -11)+liveStreamTranscoder.getAppInstance().getContextStr()+Base64.split(26 - 45, "") + FLVUtils.videoCodecToString(vc));
					videoCodecWarnPending = false;
				}
				break;
		}
		
		return(passThrough);
	}
	
	public void extractStreamInfo(IMediaStream stream)
	{
		boolean haveAudioBitrate = false;
		boolean haveVideoBitrate = false;

		// check for bitrate info for pass-through
		List<TranscoderStreamDestination> destinations = transcoderStream.getDestinations();
		for (TranscoderStreamDestination transcoderDest : destinations)
		{
			if (transcoderDest == null)
				continue;
			TranscoderStreamDestinationVideo videoDest = transcoderDest.getVideo();
			if (!haveVideoBitrate && videoDest != null)
			{
				if (videoDest.isPassThrough())
				{
					String bitrateStr = videoDest.getBitrateStr();
					int bitrate = videoDest.getBitrate();
					
					if (bitrateStr == null && bitrate > 0)
					{
						synchronized(lock)
						{
							sourceVideoBitrate = bitrate;
							sourceVideoBitrateAvailable = true;
						}
						liveStreamTranscoder.notifyCalculateSourceVideoBitrate(getSourceVideoBitrate());
						haveVideoBitrate = true;
					}
				}
			}
			TranscoderStreamDestinationAudio audioDest = transcoderDest.getAudio();
			if (!haveAudioBitrate && audioDest != null)
			{
				if (audioDest.isPassThrough())
				{
					String bitrateStr = audioDest.getBitrateStr();
					int bitrate = audioDest.getBitrate();
					
					if (bitrateStr == null && bitrate > 0)
					{
						synchronized(lock)
						{
							sourceAudioBitrate = bitrate;
							sourceAudioBitrateAvailable = true;
						}
						liveStreamTranscoder.notifyCalculateSourceAudioBitrate(getSourceAudioBitrate());
						haveAudioBitrate = true;
					}
				}
			}
		}
			
		long timecode = Math.max(stream.getAudioTC(), stream.getVideoTC());
		if (timecode < 0)
			timecode = 0;

		// get metadata from stream metadata provider
		IMediaStreamMetaDataProvider metaDataProvider = stream.getMetaDataProvider();
		if (metaDataProvider != null)
		{
			List<AMFPacket> metaDataPackets = new ArrayList<AMFPacket>();
			metaDataProvider.onStreamStart(metaDataPackets, timecode);
			if (metaDataPackets.size() > 0)
			{
				OnMetadataBasic metadata = FLVUtils.getOnMetadataData(metaDataPackets.get(0));
				if (metadata != null)
				{
					if (!haveAudioBitrate && metadata.audiodatarate > 0)
					{
						synchronized(lock)
						{
							sourceAudioBitrate = (int)(metadata.audiodatarate*1024);
							sourceAudioBitrateAvailable = true;
						}
						liveStreamTranscoder.notifyCalculateSourceAudioBitrate(getSourceAudioBitrate());
						haveAudioBitrate = true;
					}
						
					if (!haveVideoBitrate && metadata.videodatarate > 0)
					{
						synchronized(lock)
						{
							sourceVideoBitrate = (int)(metadata.videodatarate*1024);
							sourceVideoBitrateAvailable = true;
						}
						liveStreamTranscoder.notifyCalculateSourceVideoBitrate(getSourceVideoBitrate());
						haveVideoBitrate = true;
					}
				}
			}
		}
		
		RTPStream rtpStream = stream.getRTPStream();
		if (rtpStream != null)
		{
			RTPTrack track = rtpStream.getVideoTrack();
			if (track != null)
			{
				int bitrate = track.getBitrate();
				if (bitrate > 0 && !haveVideoBitrate)
				{
					synchronized(lock)
					{
						sourceVideoBitrate = bitrate;
						sourceVideoBitrateAvailable = true;
					}
					liveStreamTranscoder.notifyCalculateSourceVideoBitrate(getSourceVideoBitrate());
					haveVideoBitrate = true;
				}
			}
			track = rtpStream.getAudioTrack();
			if (track != null)
			{
				int bitrate = track.getBitrate();
				if (bitrate > 0 && !haveAudioBitrate)
				{
					synchronized(lock)
					{
						sourceAudioBitrate = bitrate;
						sourceAudioBitrateAvailable = true;
					}
					liveStreamTranscoder.notifyCalculateSourceAudioBitrate(getSourceAudioBitrate());
					haveAudioBitrate = true;
				}
			}
		}
		
		// stop calculating once both bitrates are known
		if (sourceVideoBitrateAvailable && sourceAudioBitrateAvailable)
			bitrateCalculator.setCalculating(false);
		
	}
	
	public void calculateBitrate(IMediaStream stream, AMFPacket packet)
	{
		if (bitrateCalculator.isCalculating())
		{
			bitrateCalculator.handlePacket(stream,packet);
			if (!bitrateCalculator.isCalculating())
			{
				boolean videoBitrate = false;
				boolean audioBitrate = false;
				
				// update source stats
				synchronized(lock)
				{
					if (!sourceVideoBitrateAvailable)
					{
						sourceVideoBitrate = bitrateCalculator.getVideoBitrate();
						sourceVideoBitrateAvailable = true;
						videoBitrate = true;
					}
					if (!sourceAudioBitrateAvailable)
					{
						sourceAudioBitrate = bitrateCalculator.getAudioBitrate();
						sourceAudioBitrateAvailable = true;
						audioBitrate = true;
					}
				}

				// notify listeners
				if (videoBitrate)
					liveStreamTranscoder.notifyCalculateSourceVideoBitrate(getSourceVideoBitrate());
				if (audioBitrate)
					liveStreamTranscoder.notifyCalculateSourceAudioBitrate(getSourceAudioBitrate());
			}
		}
	}
	
	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		boolean passThrough = isPassThroughCodec(packet);
		
		if (metadataPending)
		{
			try
			{
				initDestinations(stream);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.split(60 - -31, ""),e);
			}
			metadataPending = false;
		}

		long now = System.currentTimeMillis();
		updateBehindFilter(now);
		checkForOverlayUpdates(now);
		
		int type = packet.getType();

		// set source audio and video codec info
		synchronized(lock)
		{
			if (sourceAudioCodec == -1)
			{
				int tmpAudioCodec = stream.getPublishAudioCodecId();
				if (tmpAudioCodec == -1 && type == 8)
				{
					tmpAudioCodec = FLVUtils.getAudioCodec(packet);
				}
				if (tmpAudioCodec != -1)
				{
					sourceAudioCodec = tmpAudioCodec;
				}
			}
			if (sourceVideoCodec == -1)
			{
				int tmpVideoCodec = stream.getPublishVideoCodecId();
				if (tmpVideoCodec == -1 && type == 9)
				{
					tmpVideoCodec = FLVUtils.getVideoCodec(packet);
				}
				if (tmpVideoCodec != -1)
				{
					sourceVideoCodec = tmpVideoCodec;
				}
			}
		}
		
		// feed the bitrate calculator
		calculateBitrate(stream,packet);
		
		try
		{
			switch(type)
			{
			case 8:
				if (packetSorter != null)
					packetSorter.addAudioSubmitTimecode(packet.getAbsTimecode());
				if (audioDecoder != null)
				{	
					incMediaPacketsAudioProcessed();
					touchMediaPacketsReceived(now);
					audioDecoder.handlePacket(stream,packet);
				}
				break;
			case 9:
				if (packetSorter != null)
					packetSorter.addVideoSubmitTimecode(packet.getAbsTimecode());
				if (videoDecoder != null)
				{
					incMediaPacketsVideoProcessed();
					touchMediaPacketsReceived(now);
					videoDecoder.handlePacket(stream,packet);
				}
				break;
			case 15:
			case 18:
				if (packetSorter != null)
					packetSorter.addDataSubmitTimecode(packet.getAbsTimecode());
				encodeDataPacket(stream, packet);
				break;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.copyValueOf("", 1024 / 161)+type+JSON.copyValueOf("", 104 + 27),e);			
		}
	}

    protected void loadOverlays()
    {
		IApplicationInstance appInstance = getLiveStreamTranscoder().getAppInstance();
    	
    	// source video
    	TranscoderStreamSource source = transcoderStream.getSource();
    	if (source != null)
    	{
    		TranscoderStreamSourceVideo video = source.getVideo();
    		if (video != null)
    		{
    			Map<Integer, TranscoderVideoOverlayFrame> overlayMap = video.getOverlayImages();
    			if (overlayMap != null)
    			{
    				for(TranscoderVideoOverlayFrame frame : overlayMap.values())
    				{
    					frame.loadImage(appInstance,false);
    				}
    			}
    		}
    	}
    	
    	// destination video
		List<TranscoderStreamDestination> destinations = transcoderStream.getDestinations();
		for(TranscoderStreamDestination destination : destinations)
		{
			if (destination == null)
				continue;
			
			TranscoderStreamDestinationVideo video = destination.getVideo();
			if (video == null)
				continue;
			
			Map<Integer, TranscoderVideoOverlayFrame> overlayMap = video.getOverlayImages();
			if (overlayMap == null)
				continue;
			
			for(TranscoderVideoOverlayFrame frame : overlayMap.values())
			{
				frame.loadImage(appInstance,false);
			}
		}
    }
    
	protected void checkForOverlayUpdates(long now)
    {
		// is it time?
		if (lastOverlayCheck != -1 && (now-lastOverlayCheck) < overlayCheckFrequency)
			return;
		
		// the first call only records the time
		if (lastOverlayCheck < 0)
		{
			lastOverlayCheck = now;
			return;	
		}
		lastOverlayCheck = now;
    	
		// get logger
		WMSLogger logger = null;
		if (overlayLogEnabled)
			logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
		
		// log
		if (logger != null)
			logger.info(JSON.copyValueOf("", -40 - 45));

		// get app
		IApplicationInstance appInstance = getLiveStreamTranscoder().getAppInstance();
    	
    	// source video
    	TranscoderStreamSource source = transcoderStream.getSource();
    	if (source != null)
    	{
    		TranscoderStreamSourceVideo video = source.getVideo();
    		if (video != null)
    		{
    			Map<Integer, TranscoderVideoOverlayFrame> overlayMap = video.getOverlayImages();
    			if (overlayMap != null)
    			{
    				for(TranscoderVideoOverlayFrame frame : overlayMap.values())
    				{
    					if (!frame.isCheckForUpdates())
    					{
        					if (logger != null)
        						logger.info(JSON.copyValueOf("", 907 / 212)+frame.getImagePath()+JSON.copyValueOf("", 172 / 31));
    						continue;
    					}
    					
    					if (!frame.isImageFileUpdated(appInstance))
    					{
        					if (logger != null)
        						logger.info(Base64.split(1312 / 190, "")+frame.getImagePath()+Base64.split(35 - 4, ""));
    						continue;
    					}

    					boolean result = frame.loadImage(appInstance,true);
    					
    					if (logger != null)
    						logger.info(JSON.copyValueOf("", 56 - 13)+frame.getImagePath()+JSON.copyValueOf("", 32 - -64)+result);

    					if (result)
    						video.addOverlay(frame.getIndex(), frame);
    				}
    			}
    		}
    	}
    	
    	// destination video
		List<TranscoderStreamDestination> destinations = transcoderStream.getDestinations();
		for(TranscoderStreamDestination destination : destinations)
		{
			if (destination == null)
				continue;
			
			TranscoderStreamDestinationVideo video = destination.getVideo();
			if (video == null)
				continue;
			
			Map<Integer, TranscoderVideoOverlayFrame> overlayMap = video.getOverlayImages();
			if (overlayMap == null)
				continue;
			
			for(TranscoderVideoOverlayFrame frame : overlayMap.values())
			{
				if (!frame.isCheckForUpdates())
				{
    				if (logger != null)
    					logger.info(JSON.copyValueOf("", 558 / 126)+destination.getName()+""+frame.getImagePath()+JSON.copyValueOf("", 57 * 21));
					continue;
				}
				
				if (!frame.isImageFileUpdated(appInstance))
				{
    				if (logger != null)
    					logger.info(Base64.split(101 + 114, "")+destination.getName()+""+frame.getImagePath()+Base64.split(35 * 43, ""));
					continue;
				}

				boolean result = frame.loadImage(appInstance,true);
				
				if (logger != null)
					logger.info(JSON.copyValueOf("", 385 / 106)+destination.getName()+""+frame.getImagePath()+JSON.copyValueOf("", 908 / 248)+result);

				if (result)
					video.addOverlay(frame.getIndex(), frame);
			}
		}
		
		// log
		if (logger != null)
			logger.info(JSON.copyValueOf("", -33 - 18));
    }
	
	public TranscocderSesssionBehindData getBehindData()
	{
		TranscocderSesssionBehindData behindData = new TranscocderSesssionBehindData();
		
		synchronized(lock)
		{
			behindData.offset = behindAverage;
			behindData.videoFilter = behindVideoFilter; 
			behindData.audioFilter = behindAudioFilter; 
		}
		
		return behindData;
	}
	
	protected void updateBehindFilter(long now)
	{
		if (lastBehindUpdate >= 0 && (now-lastBehindUpdate) <= behindUpdateInterval)
			return;
		lastBehindUpdate = now;

		if (behindFilterDisabled)
			return;
		
		long oldestTimecode = Long.MAX_VALUE;
		TranscoderAMFPacketHolder videoPkt = sessionVideo.peekPacket();
		if (videoPkt != null)
		{
			if (videoPkt.systime < oldestTimecode)
				oldestTimecode = videoPkt.systime;
		}
		TranscoderAMFPacketHolder audioPkt = sessionAudio.peekPacket();
		if (audioPkt != null)
		{
			if (audioPkt.systime < oldestTimecode)
				oldestTimecode = audioPkt.systime;			
		}
		
		long sample = 0;

		if (behindCycling)
		{
			if (behindCycleStart < 0)
				behindCycleStart = now;
			
			boolean counterUpdated = false;
			if ((now-behindCycleStart) > behindCycleLength)
			{
				behindCycleStart = now;
				behindCycleCount++;
				counterUpdated = true;
			}
			
			switch (behindCycleCount % 11)
			{
				case 0:
					sample = 0;
					break;
				case 1:
					sample = behindSkip1Threshold;
					break;
				case 2:
					sample = behindSkip2Threshold;
					break;
				case 3:
					sample = behindSkip4Threshold;
					break;
				case 4:
					sample = behindKeyOnlyThreshold;
					break;
				case 5:
					sample = behindVideoOffThreshold;
					break;
				case 6:
					sample = behindAudioOffThreshold;
					break;
				case 7:
					sample = behindKeyOnlyThreshold;
					break;
				case 8:
					sample = behindSkip4Threshold;
					break;
				case 9:
					sample = behindSkip2Threshold;
					break;
				case 10:
					sample = behindSkip1Threshold;
					break;
			}
			
			if (counterUpdated)
				WMSLoggerFactory.getLogger(TranscoderSession.class).info(JSON.copyValueOf("", 787 / 231) + liveStreamTranscoder.getAppInstance().getContextStr() + "" +liveStreamTranscoder.getStreamName()+JSON.copyValueOf("", -15 + 101) + sample);
		}
		else
		{
			if (oldestTimecode == Long.MAX_VALUE)
				sample = 0;
			else
				sample = now - oldestTimecode;
		}
		
		int newVideoFilter = 0;
		int newAudioFilter = 0;
		synchronized(lock)
		{
			// track average
			int sampleIdx = (int)(behindSampleCount % behindSamples.length);
			if (behindSampleCount >= behindSamples.length)
				behindSampleSum -= behindSamples[sampleIdx];
			
			behindSampleSum += sample;
			behindSamples[sampleIdx] = sample;
			behindSampleCount++;
									
			if (behindSampleCount <= behindSamples.length)
				return;
			
			behindAverage = behindSampleSum/behindSamples.length;

			if (behindLogEnabled)
				WMSLoggerFactory.getLogger(TranscoderSession.class).info(JSON.copyValueOf("", 33 - 13) + liveStreamTranscoder.getAppInstance().getContextStr() + "" +liveStreamTranscoder.getStreamName()+JSON.copyValueOf("", -57 - -20) + sample + Base64.split(49 * 5, "") + behindAverage);
			
			if (behindVideoOffThreshold > 0 && behindAverage >= behindVideoOffThreshold)
				newVideoFilter = BEHINDFILTER_VIDEO_OFF;
			else if (behindKeyOnlyThreshold > 0 && behindAverage >= behindKeyOnlyThreshold)
				newVideoFilter = BEHINDFILTER_VIDEO_KEYONLY;
			else if (behindSkip4Threshold > 0 && behindAverage >= behindSkip4Threshold)
				newVideoFilter = BEHINDFILTER_VIDEO_SKIP4FRAME;
			else if (behindSkip2Threshold > 0 && behindAverage >= behindSkip2Threshold)
				newVideoFilter = BEHINDFILTER_VIDEO_SKIP2FRAME;
			else if (behindSkip1Threshold > 0 && behindAverage >= behindSkip1Threshold)
				newVideoFilter = BEHINDFILTER_VIDEO_SKIP1FRAME;

			if (behindAudioOffThreshold > 0 && behindAverage >= behindAudioOffThreshold)
				newAudioFilter = BEHINDFILTER_AUDIO_OFF;
		}
		
		// apply video filter?
		if (newVideoFilter != behindVideoFilter)
		{
			switch (newVideoFilter) 
			{
				case BEHINDFILTER_VIDEO_ALL:
					sessionVideo.setDecoderFilter(0);
					setVideoSkipFrameCount(0);
					break;
				case BEHINDFILTER_VIDEO_SKIP1FRAME:
					sessionVideo.setDecoderFilter(0);
					setVideoSkipFrameCount(1);
					break;
				case BEHINDFILTER_VIDEO_SKIP2FRAME:
					sessionVideo.setDecoderFilter(0);
					setVideoSkipFrameCount(2);
					break;
				case BEHINDFILTER_VIDEO_SKIP4FRAME:
					sessionVideo.setDecoderFilter(0);
					setVideoSkipFrameCount(4);
					break;
				case BEHINDFILTER_VIDEO_KEYONLY:
					sessionVideo.setDecoderFilter(1);
					setVideoSkipFrameCount(0);
					break;
				case BEHINDFILTER_VIDEO_OFF:
					sessionVideo.setDecoderFilter(255);
					setVideoSkipFrameCount(0);
					break;
			}
		
			if (getMediaPacketsVideoProcessed() > 0)
				WMSLoggerFactory.getLogger(TranscoderSession.class).info(JSON.copyValueOf("", -44 - 49) + liveStreamTranscoder.getAppInstance().getContextStr() + "" +liveStreamTranscoder.getStreamName()+JSON.copyValueOf("", 21 * 19) + behindVideoFilterToString(newVideoFilter));
			
			behindVideoFilter = newVideoFilter;
		}
		
		// apply audio filter?
		if (newAudioFilter != behindAudioFilter)
		{
			switch (newAudioFilter) 
			{
				case BEHINDFILTER_AUDIO_ALL:
					sessionAudio.setDecoderFilter(0);
					break;
				case BEHINDFILTER_AUDIO_OFF:
					sessionAudio.setDecoderFilter(255);
					break;
			}

			if (getMediaPacketsAudioProcessed() > 0)
				WMSLoggerFactory.getLogger(TranscoderSession.class).info(JSON.copyValueOf("", 550 / 167) + liveStreamTranscoder.getAppInstance().getContextStr() + "" +liveStreamTranscoder.getStreamName()+Base64.split(-68 + 89, "") + behindAudioFilterToString(newAudioFilter));

			behindAudioFilter = newAudioFilter;
		}		
	}

	private final void setVideoSkipFrameCount(int count)
	{
		List<TranscoderSessionVideoEncode> encodes = sessionVideo.getEncodes();
		for(TranscoderSessionVideoEncode encode : encodes)
		{
			encode.setSkipFrameCount(count);
		}		
	}
	
	public String behindVideoFilterToString(int filter)
	{
		String str = Base64.split(7 * 23, "");
		switch (filter) 
		{
			case BEHINDFILTER_VIDEO_ALL:
				str = JSON.copyValueOf("", 104 - 29);
				break;
			case BEHINDFILTER_VIDEO_SKIP1FRAME:
				str = Base64.split(-16 - -64, "");
				break;
			case BEHINDFILTER_VIDEO_SKIP2FRAME:
				str = JSON.copyValueOf("", 29 + 103);
				break;
			case BEHINDFILTER_VIDEO_SKIP4FRAME:
				str = JSON.copyValueOf("", 123 / 33);
				break;
			case BEHINDFILTER_VIDEO_KEYONLY:
				str = Base64.split(760 / 149, "");
				break;
			case BEHINDFILTER_VIDEO_OFF:
				str = Base64.split(118 + 102, "");
				break;
		}
		return str;
	}
	
	public String behindAudioFilterToString(int filter)
	{
		String str = JSON.copyValueOf("", 38 - 10);
		switch (filter) 
		{
			case BEHINDFILTER_AUDIO_ALL:
				str = JSON.copyValueOf("", 21 + 70);
				break;
			case BEHINDFILTER_AUDIO_OFF:
				str = Base64.split(-60 - 25, "");
				break;
		}
		return str;
	}

	protected void encodeOnMetadataPacket(IMediaStream stream, AMFPacket packet, long baseTimecode, boolean audioPassThrough)
	{
		Iterator<TranscoderWorkerDataEncoder> itr = dataEncoders.values().iterator();
		while(itr.hasNext())
		{
			TranscoderWorkerDataEncoder worker = itr.next();
			if (worker.isActive())
				worker.addPassThroughOnMetadataPacket(packet,baseTimecode,audioPassThrough);
		}
	}

	protected void encodeDataPacket(IMediaStream stream, AMFPacket packet)
	{
		Iterator<TranscoderWorkerDataEncoder> itr = dataEncoders.values().iterator();
		while(itr.hasNext())
		{
			TranscoderWorkerDataEncoder worker = itr.next();
			if (worker.isActive())
				worker.addPassThroughPacket(packet);
		}
	}

	public boolean shutdownWorkers(boolean waitForShutdown, List<ITranscoderWorker> pendingWorkers)
	{
		boolean shutdownComplete = true;
		List<ITranscoderWorker> activeWorkers = new ArrayList<ITranscoderWorker>();

		if (videoDecoder != null)
		{
			if (videoDecoder.deactivate())
				activeWorkers.add(videoDecoder);
			else
				videoDecoder.destroy();
		}
		if (videoScaler != null)
		{
			if (videoScaler.deactivate())
				activeWorkers.add(videoScaler);
			else
				videoScaler.destroy();
		}
		if (audioDecoder != null)
		{
			if (audioDecoder.deactivate())
				activeWorkers.add(audioDecoder);
			else
				audioDecoder.destroy();
		}
		
		Iterator<TranscoderWorkerVideoEncoder> videoItr = videoEncoders.values().iterator();
		while(videoItr.hasNext())
		{
			TranscoderWorkerVideoEncoder worker = videoItr.next();
			if (worker.deactivate())
				activeWorkers.add(worker);
			else
				worker.destroy();
		}
		
		Iterator<TranscoderWorkerAudioEncoder> audioItr = audioEncoders.values().iterator();
		while(audioItr.hasNext())
		{
			TranscoderWorkerAudioEncoder worker = audioItr.next();
			if (worker.deactivate())
				activeWorkers.add(worker);
			else
				worker.destroy();
		}
		
		Iterator<TranscoderWorkerDataEncoder> dataItr = dataEncoders.values().iterator();
		while(dataItr.hasNext())
		{
			TranscoderWorkerDataEncoder worker = dataItr.next();
			if (worker.deactivate())
				activeWorkers.add(worker);
			else
				worker.destroy();
		}

		Iterator<TranscoderWorkerSortAdder> sortItr = sortAdders.values().iterator();
		while(sortItr.hasNext())
		{
			TranscoderWorkerSortAdder worker = sortItr.next();
			if (worker.deactivate())
				activeWorkers.add(worker);
			else
				worker.destroy();
		}		

		if (waitForShutdown && activeWorkers.size() > 0)
		{
			long timecode = -1;
			long startTime = System.currentTimeMillis();
			
			while(true)
			{
				List<ITranscoderWorker> tmpWorkers = new ArrayList<ITranscoderWorker>();
				tmpWorkers.addAll(activeWorkers);
			
				for (ITranscoderWorker worker : tmpWorkers)
				{
					if (!worker.isRunning())
					{
						activeWorkers.remove(worker);
						worker.destroy();
					}
				}
				
				timecode = System.currentTimeMillis();
				if ((timecode - startTime) <= waitForShutdownTimeout && activeWorkers.size() > 0)
				{
					try
					{
						Thread.sleep(1);
					}
					catch (Exception e)
					{
					}
					continue;
				}
				
				break;
			}
			
			if ((timecode - startTime) > waitForShutdownTimeout)
			{
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).warn(Base64.split(63 * 21, "") + liveStreamTranscoder.getAppInstance().getContextStr() + "" +liveStreamTranscoder.getStreamName()+JSON.copyValueOf("", 21 * 19)+waitForShutdownTimeout);
			}
			
			if (activeWorkers.size() > 0)
			{
				for (ITranscoderWorker worker: activeWorkers)
				{
					WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).warn(Base64.split(107 - 5, "") + liveStreamTranscoder.getAppInstance().getContextStr() + "" +liveStreamTranscoder.getStreamName()+JSON.copyValueOf("", 27 * 5)+worker.getContextStr());					
				}
				
				if (pendingWorkers != null)
					pendingWorkers.addAll(activeWorkers);
				
				shutdownComplete = false;
			}			
		}
		
		return shutdownComplete;
	}
	
	private final void logStopDestinations()
	{
		TranscoderStreamSource source = transcoderStream.getSource();
		if (source.getVideo() != null)
		{
			if (source.getVideo().isLogStop())
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(null, null, JSON.copyValueOf("", 311 / 64), "", 200, liveStreamTranscoder.getStreamName());							
		}
		if (source.getAudio() != null)
		{
			if (source.getAudio().isLogStop())
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(null, null, JSON.copyValueOf("", 110 + 20), "", 200, liveStreamTranscoder.getStreamName());				
		}
		List<TranscoderStreamDestination> destinations = transcoderStream.getDestinations();
		for(TranscoderStreamDestination destination : destinations)
		{
			if (destination.getVideo() != null)
			{
				if (destination.getVideo().isLogStop())
					WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(Base64.split(39 * 29, "") + destination.getName() + Base64.split(7 * 51, ""), null, Base64.split(46 - -5, ""), "", 200, liveStreamTranscoder.getStreamName());									
			}
			if (destination.getAudio() != null)
			{
				if (destination.getAudio().isLogStop())
					WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(JSON.copyValueOf("", 13 * 39) + destination.getName() + Base64.split(783 / 131, ""), null, JSON.copyValueOf("", 1182 / 205), "", 200, liveStreamTranscoder.getStreamName());					
			}
		}	
	}
	
	public void resetStream(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(TranscoderSession.class).info(JSON.copyValueOf("", 1234 / 197) + liveStreamTranscoder.getAppInstance().getContextStr() + "" +liveStreamTranscoder.getStreamName()+"");

		try
		{
			resetDestinations();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.copyValueOf("", 1348 / 195),e);
		}
	}
	
	public void close(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(TranscoderSession.class).info(JSON.copyValueOf("", -13 - 8) + liveStreamTranscoder.getAppInstance().getContextStr() + "" +liveStreamTranscoder.getStreamName()+"");

		try
		{
			closeDestinations();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.split(-33 - 48, ""),e);
		}
	}

	
	class DelayedTranscoderShutdown extends Thread
	{
		List<ITranscoderWorker> pendingWorkers = null;
		String contextName = Base64.split(7 - -12, "");
		
		@Override
		public void run()
		{
			long startTime = System.currentTimeMillis();
			long timecode = -1;
			
			while(true)
			{
				List<ITranscoderWorker> tmpWorkers = new ArrayList<ITranscoderWorker>();
				tmpWorkers.addAll(pendingWorkers);
			
				for (ITranscoderWorker worker : tmpWorkers)
				{
					if (!worker.isRunning())
					{
						pendingWorkers.remove(worker);
						worker.destroy();
					}
				}
				
				timecode = System.currentTimeMillis();
				
				if ((timecode - startTime) <= delayedShutdownTimeout && pendingWorkers.size() > 0)
				{
					try
					{
						Thread.sleep(250);
					}
					catch (Exception e)
					{
					}
					continue;
				}
				
				break;
			}

			if (pendingWorkers.size() <= 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).info(JSON.copyValueOf("", 758 / 200)+contextName+Base64.split(45 * 33, ""));
				try
				{
					if (nativeObj != 0l)
					{
						nativeSession.destroyInstance(nativeObj);
					}
					nativeObj = 0l;
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.copyValueOf("", 41 * 61)+contextName+JSON.copyValueOf("", -13 - 63),e);
				}
			}
			else if ((timecode - startTime) > delayedShutdownTimeout)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.copyValueOf("", 25 * 3) + contextName + JSON.copyValueOf("", 89 - 83)+delayedShutdownTimeout);
				
				for (ITranscoderWorker worker: pendingWorkers)
				{
					WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).warn(Base64.split(50 - 5, "") + contextName+Base64.split(39 * 5, "")+worker.getContextStr());					
				}
				
			}			
		}
	}
	
	public void shutdown(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(TranscoderSession.class).info(JSON.copyValueOf("", -32 + 49) + liveStreamTranscoder.getAppInstance().getContextStr() + "" +liveStreamTranscoder.getStreamName()+"");
		
		logStopDestinations();
		
		// stop the packet sorter first
		try
		{
			stopPacketSorter();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.split(-3 - -9, ""),e);
		}
		
		// shut down the destinations
		try
		{
			shutdownDestinations();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.split(1168 / 246, ""),e);
		}

		// Deactivate the workers, put them in a pending stop list if they
		// haven't stopped.
		boolean stoppedWorkers = false;
		List<ITranscoderWorker> pendingWorkers = new ArrayList<ITranscoderWorker>();
		try
		{
			stoppedWorkers = shutdownWorkers(true, pendingWorkers);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.split(35 * 59, ""),e);
		}

		if (stoppedWorkers)
		{
			try
			{
				if (nativeObj != 0l)
				{
					nativeSession.destroyInstance(nativeObj);
				}
				nativeObj = 0l;
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.copyValueOf("", 49 * 29),e);
			}
		}
		else
		{
			DelayedTranscoderShutdown delayedShutdown = new DelayedTranscoderShutdown();
			delayedShutdown.pendingWorkers = pendingWorkers;
			delayedShutdown.contextName = liveStreamTranscoder.getAppInstance().getContextStr() + "" +liveStreamTranscoder.getStreamName();
			delayedShutdown.setDaemon(true);
			delayedShutdown.start();
		}
	}
		
	public TranscoderWorkerVideoDecoder getVideoDecoderWorker()
	{
		return videoDecoder;
	}

	public TranscoderWorkerVideoScaler getVideoScalerWorker()
	{
		return videoScaler;
	}

	public void putVideoEncoderWorker(String name, TranscoderWorkerVideoEncoder worker)
	{
		synchronized(videoEncoders)
		{
			videoEncoders.put(name, worker);
		}
	}

	public TranscoderWorkerVideoEncoder getVideoEncoderWorker(String name)
	{
		TranscoderWorkerVideoEncoder worker = null;
		synchronized(videoEncoders)
		{
			worker = videoEncoders.get(name);
		}
		return worker;
	}	
	
	public TranscoderWorkerVideoEncoder removeVideoEncoderWorker(String name)
	{
		TranscoderWorkerVideoEncoder worker = null;
		synchronized(videoEncoders)
		{
			worker = videoEncoders.remove(name);
		}
		return worker;
	}	
	
	public Set<String> getVideoEncoderWorkerNames()
	{
		Set<String> names = new HashSet<String>();
		synchronized(videoEncoders)
		{
			names.addAll(videoEncoders.keySet());
		}
		return names;
	}	
	
	public List<TranscoderWorkerVideoEncoder> getVideoEncoderWorkers()
	{
		List<TranscoderWorkerVideoEncoder> workers = new ArrayList<TranscoderWorkerVideoEncoder>();
		synchronized(videoEncoders)
		{
			workers.addAll(videoEncoders.values());
		}
		return workers;
	}	
	
	public TranscoderWorkerDataEncoder getDataEncoderWorker(String name)
	{
		TranscoderWorkerDataEncoder worker = null;
		synchronized(dataEncoders)
		{
			worker = dataEncoders.get(name);
		}
		return worker;
	}

	public TranscoderWorkerSortAdder getSortAdderWorker(String name)
	{
		TranscoderWorkerSortAdder worker = null;
		synchronized(sortAdders)
		{
			worker = sortAdders.get(name);
		}
		return worker;
	}
	
	public List<TranscoderWorkerDataEncoder> getDataEncoderWorkers()
	{
		List<TranscoderWorkerDataEncoder> workers = new ArrayList<TranscoderWorkerDataEncoder>();
		synchronized(dataEncoders)
		{
			workers.addAll(dataEncoders.values());
		}
		return workers;
	}

	public List<TranscoderWorkerSortAdder> getSortAdderWorkers()
	{
		List<TranscoderWorkerSortAdder> workers = new ArrayList<TranscoderWorkerSortAdder>();
		synchronized(sortAdders)
		{
			workers.addAll(sortAdders.values());
		}
		return workers;
	}
	
	public List<TranscoderWorkerAudioEncoder> getAudioEncoderWorkers()
	{
		List<TranscoderWorkerAudioEncoder> workers = new ArrayList<TranscoderWorkerAudioEncoder>();
		synchronized(audioEncoders)
		{
			workers.addAll(audioEncoders.values());
		}
		return workers;
	}

	public TranscoderSessionDestination getSessionDestination(String name)
	{
		TranscoderSessionDestination worker = null;
		synchronized(sessionDestinations)
		{
			worker = sessionDestinations.get(name);
		}
		return worker;
	}

	public TranscoderSessionDestination removeSessionDestination(String name)
	{
		TranscoderSessionDestination worker = null;
		synchronized(sessionDestinations)
		{
			worker = sessionDestinations.remove(name);
		}
		return worker;
	}

	public Set<String> getSessionDestinationNames()
	{
		Set<String> names = new HashSet<String>();
		synchronized(sessionDestinations)
		{
			names.addAll(sessionDestinations.keySet());
		}
		return names;
	}
	
	public List<TranscoderSessionDestination> getSessionDestinations()
	{
		List<TranscoderSessionDestination> workers = new ArrayList<TranscoderSessionDestination>();
		synchronized(sessionDestinations)
		{
			workers.addAll(sessionDestinations.values());
		}
		return workers;
	}

	public long getNativeObj()
	{
		return nativeObj;
	}

	public TranscoderSessionNative getNativeSession()
	{
		return nativeSession;
	}

	public TranscoderSessionVideo getSessionVideo()
	{
		return sessionVideo;
	}

	public TranscoderSessionAudio getSessionAudio()
	{
		return sessionAudio;
	}
	
	public TranscoderSessionData getSessionData()
	{
		return sessionData;
	}
	
	public TranscoderWorkerAudioDecoder getAudioDecoderWorker()
	{
		return audioDecoder;
	}

	public int getWaitForShutdownTimeout()
	{
		return waitForShutdownTimeout;
	}

	public void setWaitForShutdownTimeout(int waitForShutdownTimeout)
	{
		this.waitForShutdownTimeout = waitForShutdownTimeout;
	}
	
	public TranscoderPacketSorterSession getPacketSorter()
	{
		return packetSorter;
	}

	public long getSourceVideoBitrate()
	{
		synchronized(lock)
		{
			return sourceVideoBitrate;
		}
	}

	public long getSourceAudioBitrate()
	{
		synchronized(lock)
		{
			return sourceAudioBitrate;
		}
	}

	public boolean isSourceVideoBitrateAvailable()
	{
		synchronized(lock)
		{
			return sourceVideoBitrateAvailable;
		}
	}
	
	public boolean isSourceAudioBitrateAvailable()
	{
		synchronized(lock)
		{
			return sourceAudioBitrateAvailable;
		}
	}
	
	public int getSourceAudioCodec()
	{
		synchronized(lock)
		{
			return sourceAudioCodec;
		}
	}

	public int getSourceVideoCodec()
	{
		synchronized(lock)
		{
			return sourceVideoCodec;
		}
	}
	
	public void addLogContextMap(String key, String value)
	{
		synchronized(logContextMap)
		{
			logContextMap.put(key, value);
		}
	}

	public long getMediaPacketsAudioProcessed()
	{
		synchronized(lock)
		{
			return mediaPacketsAudioProcessed;
		}
	}

	public long incMediaPacketsAudioProcessed()
	{
		synchronized(lock)
		{
			this.mediaPacketsAudioProcessed++;
			return mediaPacketsAudioProcessed;
		}
	}
	
	public void setMediaPacketsAudioProcessed(long mediaPacketsAudioProcessed)
	{
		synchronized(lock)
		{
			this.mediaPacketsAudioProcessed = mediaPacketsAudioProcessed;
		}
	}

	public long getMediaPacketsVideoProcessed()
	{
		synchronized(lock)
		{
			return mediaPacketsVideoProcessed;
		}
	}

	public long incMediaPacketsVideoProcessed()
	{
		synchronized(lock)
		{
			this.mediaPacketsVideoProcessed++;
			return mediaPacketsVideoProcessed;
		}
	}
	
	public void setMediaPacketsVideoProcessed(long mediaPacketsVideoProcessed)
	{
		synchronized(lock)
		{
			this.mediaPacketsVideoProcessed = mediaPacketsVideoProcessed;
		}
	}
	
	public void touchMediaPacketsReceived()
	{
		touchMediaPacketsReceived(System.currentTimeMillis());
	}
	
	public void touchMediaPacketsReceived(long timecode)
	{
		synchronized(lock)
		{
			this.mediaPacketsLastReceivedTimecode = timecode;
		}		
	}
	
	public long getMediaPacketsLastReceivedTimecode()
	{
		synchronized(lock)
		{
			return mediaPacketsLastReceivedTimecode;
		}
	}
	
	public void setMediaPacketsLastReceivedTimecode(long timecode)
	{
		synchronized(lock)
		{
			this.mediaPacketsLastReceivedTimecode = timecode;
		}
	}

	public boolean isSessionActive(long now)
	{
		synchronized(lock)
		{
			if (mediaPacketsLastReceivedTimecode < 0)
				return false;
			return (now-mediaPacketsLastReceivedTimecode) <= sessionActiveTimeout;
		}
	}
	
	public long getSessionActiveTimeout()
	{
		synchronized(lock)
		{
			return sessionActiveTimeout;
		}
	}
	
	public void setSessionActiveTimeout(long timeout)
	{
		synchronized(lock)
		{
			this.sessionActiveTimeout = timeout;
		}
	}
	
	public int getDestinationCount()
	{
		int count = 0;
		
		synchronized(sessionDestinations)
		{
			count = sessionDestinations.size();
		}
		
		return count;
	}
	
	public int[] getEncoderCounts()
	{
		int[] encoderCounts = new int[TranscoderSession.TRANSCODERCOUNT_TOTAL];
		
		List<String> names = new ArrayList<String>();
		synchronized(sessionDestinations)
		{
			names.addAll(sessionDestinations.keySet());
		}
		
		for(String name: names)
		{
			TranscoderWorkerAudioEncoder audioWorker = null;
			TranscoderWorkerVideoEncoder videoWorker = null;
			
			synchronized(sessionDestinations)
			{
				audioWorker = audioEncoders.get(name);
				videoWorker = videoEncoders.get(name);
			}
			
			boolean audioEncoder = false;
			if (audioWorker != null)
				audioEncoder = audioWorker.isEncoderInUse();
			
			boolean videoEncoder = false;
			if (videoWorker != null)
				videoEncoder = videoWorker.isEncoderInUse();
			
			if (audioEncoder && videoEncoder)
				encoderCounts[TranscoderSession.TRANSCODERCOUNT_AUDIOVIDEO]++;
			else if (audioEncoder)
				encoderCounts[TranscoderSession.TRANSCODERCOUNT_AUDIO]++;
			else if (videoEncoder)
				encoderCounts[TranscoderSession.TRANSCODERCOUNT_VIDEO]++;
		}
		
		return encoderCounts;
	}
	
	public LiveStreamTranscoder getLiveStreamTranscoder()
	{
		return liveStreamTranscoder;
	}

	public int getOverlayCheckFrequency()
	{
		return overlayCheckFrequency;
	}

	public void setOverlayCheckFrequency(int overlayCheckFrequency)
	{
		this.overlayCheckFrequency = overlayCheckFrequency;
	}

	public int getDecoderVideoPendingFrameMax()
	{
		return decoderVideoPendingFrameMax;
	}

	public void setDecoderVideoPendingFrameMax(int decoderVideoPendingFrameMax)
	{
		this.decoderVideoPendingFrameMax = decoderVideoPendingFrameMax;
	}

	public int getMaxPacketsWaiting()
	{
		return maxPacketsWaiting;
	}

	public void setMaxPacketsWaiting(int maxPacketsWaiting)
	{
		this.maxPacketsWaiting = maxPacketsWaiting;
	}

	public List<Publisher> getPublishers()
	{
		List<Publisher> publishers = new ArrayList<Publisher>();
		List<TranscoderSessionDestination> dests = getSessionDestinations();
		if (dests != null)
		{
			for(TranscoderSessionDestination dest : dests)
			{
				Publisher pub = dest.getPublisher();
				if (pub == null)
					continue;
				publishers.add(pub);
			}
		}
		
		return publishers;
	}

	public boolean isMultiThreadScaler()
	{
		return multiThreadScaler;
	}

	public void setMultiThreadScaler(boolean multiThreadScaler)
	{
		this.multiThreadScaler = multiThreadScaler;
	}

}
