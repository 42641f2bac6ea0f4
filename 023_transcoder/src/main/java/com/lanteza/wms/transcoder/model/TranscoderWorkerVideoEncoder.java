/*
 * Drives one native video encoder for one transcoder destination: decoded, scaled frames or
 * untouched source packets are queued, then a worker run drains the queue, encodes or forwards
 * each item and ships the result as FLV video bodies. init must run first to bind the worker to
 * the session's shared video lock and register its frame size, and setupEncoder must then create
 * and configure the native encoder before frames arrive. Encoded output passes through a one-time
 * codec-config step per destination, which also sets the NAL length size used for caption
 * splicing. Output goes to the session's packet sorter when one exists, otherwise straight to the
 * destination publisher.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.amf.IAMFPacketExtraData;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264SEIMessage;
import com.lanteza.wms.media.h264.H264SEIMessages;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.h265.H265CodecConfigInfo;
import com.lanteza.wms.media.h265.H265Utils;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.webm.WebMUtils;
import com.lanteza.wms.rtp.depacketizer.RTPPacketCodecConfigInfo;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Holds one destination's encode state; the queue and the skip counters are guarded by the session
 * video lock that decoder-side callers also take.
 */
public class TranscoderWorkerVideoEncoder extends TranscoderWorkerBase
{
	private String destinationName = null;
	private TranscoderStreamDestinationVideo streamDestinationVideo = null;
	private TranscoderSessionVideo sessionVideo = null;
	private TranscoderSessionDestination sessionDestination = null;
	private TranscoderVideoFrameSize frameSize = null;
	private TranscoderWorkerVideoScaler videoScaler = null;
	/**
	 * Index of this destination's frame size in the session's encoder buffers; stays -1 until
	 * setupEncoder finds the registered size.
	 */
	private long frameSizeIndex = -1;
	/**
	 * Native encoder handle returned by videoEncoderAdd; -1 means no encoder was created.
	 */
	private long encoderHandle = -1;
	private long defaultsFlags = 0;
	private long videoProfileId = 0;
	/**
	 * FIFO of work items; each holder carries a decoded frame to encode, a pass-through packet, or
	 * both, and run handles both fields of one holder in turn.
	 */
	private List<TranscoderEncodeFrameHolder> pendingFrames = new LinkedList<TranscoderEncodeFrameHolder>();
	private boolean passThrough = false;
	private boolean disabled = false;
	private int codecId = -1;
	/**
	 * Configured drop count; with value 2, two of every three frames are dropped and the encoder
	 * frame rate is divided by 3.
	 */
	private int skipFrameCount = 0;
	private TranscoderSessionVideoEncode sessionVideoEncode = null;
	/**
	 * Only assigned here.
	 */
	private long lastTimecode = -1;
	private boolean keyFrameIntervalFollowSource = true;
	/**
	 * Forced key-frame spacing in encoded frames; used only when key frames do not follow the
	 * source.
	 */
	private int keyFrameInterval = 60;
	private ITranscoderWorkerSorterSender sorterSender = null;
	/**
	 * Byte length of each NAL unit's size prefix in encoded H.264/H.265 output; starts at 4 and is
	 * replaced by the value read from the codec config.
	 */
	private int nalUnitLen = 4;
	private TranscoderStreamSourceVideo sourceVideo = null;
	
	/**
	 * One-shot flag so the warning about captions with frame skipping is logged at most once.
	 */
	private boolean cea608WarningPending = true;
	/**
	 * This flag and the next one suppress repeated warnings: a failure is logged only when the
	 * previous call of the same kind succeeded.
	 */
	private boolean addFrameOk = true;
	private boolean getEncodedFramesOk = true;

	/**
	 * Binds the worker to its session and destination; must run before setupEncoder, which looks
	 * up the frame size registered here.
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamDestinationVideo streamDestinationVideo)
	{
		// The log context is the transcoder's context followed by the destination name, with no
		// separator.
		this.contextStr = liveStreamTranscoder.getContextStr()+""+streamDestinationVideo.getDestination().getName();
		
		super.init(liveStreamTranscoder);
		
		this.destinationName = streamDestinationVideo.getDestination().getName();
		
		TranscoderStreamSource streamSource = liveStreamTranscoder.getTranscodingStream().getSource();
		this.sessionVideo = this.transcodingSession.getSessionVideo();
		this.sourceVideo = streamSource.getVideo();
		
		sessionDestination = transcodingSession.getSessionDestination(destinationName);
		sorterSender = transcodingSession.getSortAdderWorker(destinationName);
		
		// Shares the session video lock, so queueing here and the skip bookkeeping in run
		// synchronize with the other session workers that use that lock.
		lock = sessionVideo.getLock();
		
		this.passThrough = streamDestinationVideo.isPassThrough();
		this.disabled = streamDestinationVideo.isDisable();
		// Only real encode destinations register a frame size; pass-through and disabled ones
		// leave frameSize null and never get a buffer index.
		if (!passThrough && !disabled)
		{
			// The codec's rounding value goes into the frame size so the scaler produces
			// dimensions that codec accepts.
			int codecSizeRound = TranscoderStreamUtils.codecIdToFrameSizeRound(streamDestinationVideo.getCodec());
			frameSize = new TranscoderVideoFrameSize(streamDestinationVideo.getFrameSizeWidth(), streamDestinationVideo.getFrameSizeHeight(), streamDestinationVideo.getFrameSizeFitMode(),
					streamDestinationVideo.getCrop(), streamDestinationVideo.getSrcRect(), streamDestinationVideo.getFourcc(), streamDestinationVideo.getScaleMode(), codecSizeRound);
			sessionVideo.addEncoderFrameSize(frameSize);
		}
			
		this.streamDestinationVideo = streamDestinationVideo;
		this.videoScaler = this.transcodingSession.getVideoScalerWorker();
		this.videoProfileId = TranscoderStreamUtils.videoProfileToId(streamDestinationVideo.getProfile());
		this.codecId = streamDestinationVideo.getCodec();
		this.skipFrameCount = streamDestinationVideo.getSkipFrameCount();
		
		sessionVideoEncode = sessionVideo.getEncode(destinationName);
		
		keyFrameIntervalFollowSource = streamDestinationVideo.isKeyFrameIntervalFollowSource();
		keyFrameInterval = streamDestinationVideo.getKeyFrameIntervalInterval();
	}

	public boolean isPassThrough()
	{
		return passThrough;
	}

	/**
	 * Records the decoder's output size and rate on the shared session under the lock;
	 * setupEncoder later reads the rate from there.
	 */
	public void setSourceVideoParams(int videoWidth, int videoHeight, double videoFPS)
	{
		synchronized (lock)
		{
			sessionVideo.setDecoderWidth(videoWidth);
			sessionVideo.setDecoderHeight(videoHeight);
			sessionVideo.setDecoderFrameRate(videoFPS);
		}
	}
	
	/**
	 * Builds the native encoder in a fixed order: buffer crop or source rect, create, defaults,
	 * frame rate, bitrate, frame size, key-frame mode, GPU, optional parameters, apply, optional
	 * logging of resulting values, initialize. Each failing step except setting the optional
	 * parameters and reading them back logs and stops the sequence. After success the actual
	 * width, height and rate are stored on the encode session.
	 */
	public void setupEncoder()
	{
		long errorValue = 0;
		try
		{
			// leaving this block early still marks the encode session as set up below
			encoderSetup:
			{
				if (streamDestinationVideo.isPassThrough() || streamDestinationVideo.isDisable())
					break encoderSetup;
				
				// Lookup is by the frame size registered in init; a null result means the scaler
				// holds no buffer for it, so no encoder can be fed.
				TranscoderVideoFrameSizeHolder frameSizeHolder = sessionVideo.getEncoderFrameSize(frameSize);
					
				if (frameSizeHolder == null)
				{
					WMSLogger log = WMSLoggerFactory.getLogger(TranscoderSession.class);
					log.warn(JSON.copyValueOf("", -7 - -26)+getContextStr()+JSON.copyValueOf("", 16 + 125) + frameSize.toString());
					break encoderSetup;
				}
				
				frameSizeIndex = frameSizeHolder.getFrameIndex();

				this.streamDestinationVideo.setFrameSizeIndex(frameSizeIndex);
				
				int crop[] = streamDestinationVideo.getCrop();
				int srcRect[] = streamDestinationVideo.getSrcRect();
				
				double videoFrameRate = sessionVideo.getDecoderFrameRate();
				// Encoder rate reflects dropped frames; e.g. a 30 fps decoder with skipFrameCount
				// 2 gives 30 / 3 = 10 fps.
				if (skipFrameCount > 0)
					videoFrameRate /= (double)(skipFrameCount + 1);
				
				// Crop takes precedence: when both a crop and a source rectangle are set, only the
				// crop reaches the native buffer. Both are copied as exactly four values.
				if (crop != null)
				{
					long crop2[] = new long[4];
					for (int i = 0; i < 4; i++)
						crop2[i] = (long) crop[i];
					nativeSession.videoEncoderBufferSetCrop(nativeObj, frameSizeIndex, crop2);
				}
				else if (srcRect != null)
				{
					long srcRect2[] = new long[4];
					for (int i = 0; i < 4; i++)
						srcRect2[i] = (long) srcRect[i];
					nativeSession.videoEncoderBufferSetSourceRect(nativeObj, frameSizeIndex, srcRect2);
				}
				

				// Output holder for the native handle; the handle is valid only when errorValue is
				// 0.
				TranscoderLongByReference encoderHandleRef = new TranscoderLongByReference();
				errorValue = nativeSession.videoEncoderAdd(nativeObj, streamDestinationVideo.getCodec(), streamDestinationVideo.getImplementation(), encoderHandleRef);
				if (errorValue != 0)
				{
					WMSLogger log = WMSLoggerFactory.getLogger(TranscoderSession.class);
					log.warn(Base64.split(55 + 62, "")+getContextStr()+JSON.copyValueOf("", 58 + 82) + FLVUtils.videoCodecToString(streamDestinationVideo.getCodec()));
					break encoderSetup;
				}
				encoderHandle = encoderHandleRef.value;
				// Maps this encoder's handle to the destination name so native log lines can be
				// attributed to this destination.
				transcodingSession.addLogContextMap(Base64.split(704 / 163, "")+encoderHandle, this.destinationName);
				doNativeLogging();

				// Defaults are applied before the individual settings below so that those settings
				// override them.
				errorValue = nativeSession.videoEncoderSetDefaults(nativeObj, encoderHandle, videoProfileId, defaultsFlags);
				doNativeLogging();
				if (errorValue != 0)
				{
					WMSLogger log = WMSLoggerFactory.getLogger(TranscoderSession.class);
					log.warn(Base64.split(1217 / 227, "")+getContextStr()+Base64.split(49 * 29, "") + FLVUtils.videoCodecToString(streamDestinationVideo.getCodec()) +JSON.copyValueOf("", 46 - -7)+errorValue);
					break encoderSetup;
				}
				
				errorValue = nativeSession.videoEncoderSetFrameRate(nativeObj, encoderHandle, videoFrameRate);
				doNativeLogging();
				if (errorValue != 0)
				{
					WMSLogger log = WMSLoggerFactory.getLogger(TranscoderSession.class);
					log.warn(JSON.copyValueOf("", 30 - -2)+getContextStr()+Base64.split(10 - -40, "") + FLVUtils.videoCodecToString(streamDestinationVideo.getCodec()) +Base64.split(291 / 58, "")+errorValue);
					break encoderSetup;
				}
				
				errorValue = nativeSession.videoEncoderSetBitrate(nativeObj, encoderHandle, streamDestinationVideo.getBitrate());
				doNativeLogging();
				if (errorValue != 0)
				{
					WMSLogger log = WMSLoggerFactory.getLogger(TranscoderSession.class);
					log.warn(Base64.split(41 * 9, "")+getContextStr()+Base64.split(51 * 17, "") + FLVUtils.videoCodecToString(streamDestinationVideo.getCodec()) +JSON.copyValueOf("", 53 * 63)+errorValue);
					break encoderSetup;
				}
				
				errorValue = nativeSession.videoEncoderSetFrameSize(nativeObj, encoderHandle, (long) frameSizeHolder.getActualWidth(), (long) frameSizeHolder.getActualHeight());
				doNativeLogging();
				if (errorValue != 0)
				{
					WMSLogger log = WMSLoggerFactory.getLogger(TranscoderSession.class);
					log.warn(Base64.split(45 - 22, "")+getContextStr()+JSON.copyValueOf("", 15 * 47) + FLVUtils.videoCodecToString(streamDestinationVideo.getCodec()) +JSON.copyValueOf("", 126 + 51)+errorValue);
					break encoderSetup;
				}
				
				errorValue = nativeSession.videoEncoderSetKeyFrameFollow(nativeObj, encoderHandle, streamDestinationVideo.isKeyFrameIntervalFollowSource() ? 1 : 0);
				doNativeLogging();
				if (errorValue != 0)
				{
					WMSLogger log = WMSLoggerFactory.getLogger(TranscoderSession.class);
					log.warn(Base64.split(6 - 10, "")+getContextStr()+Base64.split(47 * 17, "") + FLVUtils.videoCodecToString(streamDestinationVideo.getCodec()) +JSON.copyValueOf("", 59 + 63)+errorValue);
					break encoderSetup;
				}
				
				errorValue = nativeSession.videoEncoderSetGPUID(nativeObj, encoderHandle, streamDestinationVideo.getGPUID());
				doNativeLogging();
				if (errorValue != 0)
				{
					WMSLogger log = WMSLoggerFactory.getLogger(TranscoderSession.class);
					log.warn(Base64.split(10 - 22, "")+getContextStr()+Base64.split(23 * 63, "") + FLVUtils.videoCodecToString(streamDestinationVideo.getCodec()) +Base64.split(72 - 3, "")+errorValue);
					break encoderSetup;
				}
				
				// Free-form parameters are resolved against the codec and implementation first; a
				// failure setting them is logged but, unlike the other steps, does not stop setup.
				Map<String, String> encodingParamMap = streamDestinationVideo.getEncodingParameters();
				if (encodingParamMap != null && encodingParamMap.size() > 0)
				{
					List<TranscoderNativeParameterValue> nativeParamsList = TranscoderNativeParameterInfo.resolveVideoEncodeParameters(encodingParamMap, streamDestinationVideo.getCodec(), streamDestinationVideo.getImplementation());
					
					if (nativeParamsList != null && nativeParamsList.size() > 0)
					{
						TranscoderNativeParameterValue[] nativeParams = nativeParamsList.toArray(new TranscoderNativeParameterValue[nativeParamsList.size()]);
						
						errorValue = nativeSession.videoEncoderSetParameterValues(nativeObj, encoderHandle, nativeParams);
						doNativeLogging();
						if (errorValue != 0)
						{
							WMSLogger log = WMSLoggerFactory.getLogger(TranscoderSession.class);
							log.warn(Base64.split(82 + 112, "")+getContextStr()+JSON.copyValueOf("", 29 * 11) + FLVUtils.videoCodecToString(streamDestinationVideo.getCodec()) +Base64.split(17 * 61, "")+errorValue);
						}
					}
				}
				
				// Applying parameters commits everything set so far; this must come before the
				// optional read-back and initialize.
				errorValue = nativeSession.videoEncoderApplyParameters(nativeObj, encoderHandle);
				doNativeLogging();
				if (errorValue != 0)
				{
					WMSLogger log = WMSLoggerFactory.getLogger(TranscoderSession.class);
					log.warn(Base64.split(48 + 122, "")+getContextStr()+JSON.copyValueOf("", 15 - -27) + FLVUtils.videoCodecToString(streamDestinationVideo.getCodec()) +JSON.copyValueOf("", 32 - 23)+errorValue);
					break encoderSetup;
				}
				
				// Reads back every parameter the implementation reports and logs them, so the
				// values actually in effect can be checked.
				if (streamDestinationVideo.isLogEncodingParameters())
				{
					List<? extends TranscoderNativeParameterValue> nativeResultParamsList = TranscoderNativeParameterInfo.getVideoEncodeParameterListByImplementation(streamDestinationVideo.getCodec(), streamDestinationVideo.getImplementation(), true);
					
					if (nativeResultParamsList != null && nativeResultParamsList.size() > 0)
					{
						TranscoderNativeParameterValue[] nativeResultParams = nativeResultParamsList.toArray(new TranscoderNativeParameterValue[nativeResultParamsList.size()]);
						
						errorValue = nativeSession.videoEncoderGetParameterValues(nativeObj, encoderHandle, nativeResultParams);
						doNativeLogging();
						if (errorValue != 0)
						{
							WMSLogger log = WMSLoggerFactory.getLogger(TranscoderSession.class);
							log.warn(Base64.split(35 + 59, "")+getContextStr()+JSON.copyValueOf("", 112 + 80) + FLVUtils.videoCodecToString(streamDestinationVideo.getCodec()) +JSON.copyValueOf("", 1552 / 222)+errorValue);
						}
						else
						{
							// sort by order
							Map<Integer, TranscoderNativeParameterHolder> sortedParamsMap = new TreeMap<Integer, TranscoderNativeParameterHolder>();
							for (int i = 0; i < nativeResultParams.length; i++)
							{
								// The TreeMap orders entries by settingIndex ascending; two
								// entries with the same index keep only the last one read.
								TranscoderNativeParameterHolder pholder = (TranscoderNativeParameterHolder)nativeResultParams[i];
								sortedParamsMap.put(new Integer(pholder.settingIndex), pholder);
							}
							
							WMSLogger log = WMSLoggerFactory.getLogger(TranscoderSession.class);
							log.info(Base64.split(109 + 113, "")+getContextStr()+JSON.copyValueOf("", 25 - 26));
											
							Iterator<Integer> itr = sortedParamsMap.keySet().iterator();
							while (itr.hasNext())
							{
								TranscoderNativeParameterHolder pholder = sortedParamsMap.get(itr.next());
						
								log.info(Base64.split(92 - 31, "")+pholder.dataTypeToString()+JSON.copyValueOf("", 43 - -42)+pholder.getDescription());
								log.info(pholder.getGroupName()+""+pholder.getVariableName()+JSON.copyValueOf("", 91 + 123)+pholder.valueToString());
							}
						}
					}				
				}
				
				// Initialize comes last, after every setting is in place.
				errorValue = nativeSession.videoEncoderInitialize(nativeObj, encoderHandle);
				doNativeLogging();
				if (errorValue != 0)
				{
					WMSLogger log = WMSLoggerFactory.getLogger(TranscoderSession.class);
					log.warn(JSON.copyValueOf("", -34 - 46)+getContextStr()+Base64.split(55 * 37, "")+ FLVUtils.videoCodecToString(streamDestinationVideo.getCodec()) +JSON.copyValueOf("", 22 - 62)+errorValue);
					break encoderSetup;
				}
				
				// Both the session lock and the encode session's own lock are held so readers of
				// the encode session see width, height and rate updated together.
				synchronized(lock)
				{
					// This local lookup shadows the field of the same name for the rest of the
					// block.
					TranscoderSessionVideoEncode sessionVideoEncode = sessionVideo.getEncode(destinationName);
					if (sessionVideoEncode != null)
					{
						synchronized(sessionVideoEncode.getLock())
						{
							sessionVideoEncode.setEncoderWidth((int)frameSizeHolder.getActualWidth());
							sessionVideoEncode.setEncoderHeight((int)frameSizeHolder.getActualHeight());
							sessionVideoEncode.setEncoderFrameRate(videoFrameRate);
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLogger log = WMSLoggerFactory.getLogger(TranscoderSession.class);
			log.warn(JSON.copyValueOf("", 31 * 3)+getContextStr()+JSON.copyValueOf("", 55 * 41)+errorValue);
		}
		
		sessionVideoEncode.setSetup(true);
		liveStreamTranscoder.notifySessionVideoEncodeSetup(sessionVideoEncode); 
	}
	
	/**
	 * Builds one summary line of destination, bitrate and, when codec info exists, codec, profile,
	 * level, coded and display size and frame rate.
	 */
	private final void logCodecInfo()
	{
		MediaCodecInfoVideo mediaInfo = sessionVideoEncode.getCodecInfo();
		
		StringBuffer sb = new StringBuffer();
		sb.append(JSON.copyValueOf("", 45 * 33)+destinationName+JSON.copyValueOf("", 96 - 49));
		sb.append(JSON.copyValueOf("", 124 - 84)+streamDestinationVideo.getBitrate()+Base64.split(22 + 104, ""));
		if (mediaInfo != null)
		{
			sb.append(Base64.split(124 - 93, "")+FLVUtils.videoCodecToString(mediaInfo.getCodecId())+JSON.copyValueOf("", 58 + 27));
			String profileStr = "";
			// Codec ids 7 and 12 get readable H.264 profile and level names; any other codec
			// prints the raw numbers.
			if (mediaInfo.getCodecId() == 7 || mediaInfo.getCodecId() == 12)
				profileStr = H264Utils.profileIDCToString(mediaInfo.getVideoProfile());
			else
				profileStr = mediaInfo.getVideoProfile()+"";
			sb.append(Base64.split(-6 - 26, "")+profileStr+Base64.split(-1 - -15, ""));
			String levelStr = "";
			if (mediaInfo.getCodecId() == 7 || mediaInfo.getCodecId() == 12)
				levelStr = H264Utils.levelIDCToString(mediaInfo.getVideoLevel());
			else
				levelStr = mediaInfo.getVideoLevel()+"";
			sb.append(JSON.copyValueOf("", 138 / 44)+levelStr+JSON.copyValueOf("", 61 * 19));
			sb.append(JSON.copyValueOf("", 80 + 12)+mediaInfo.getVideoWidth()+""+mediaInfo.getVideoHeight()+JSON.copyValueOf("", 365 / 77));
			sb.append(Base64.split(1133 / 228, "")+mediaInfo.getDisplayWidth()+""+mediaInfo.getDisplayHeight()+JSON.copyValueOf("", 51 - -31));
			sb.append(JSON.copyValueOf("", -37 - 44)+mediaInfo.getFrameRate());
		}
		// The line is written only when getAndSetLogStop returns false.
		if (!streamDestinationVideo.getAndSetLogStop())
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(""+sb+"", null, Base64.split(37 - -22, ""), "", 200, liveStreamTranscoder.getStreamName());
		}
	}
	
	/**
	 * Queues a source packet to be forwarded unchanged; taking the lock orders it with encoded
	 * frames added through addEncoderFrame.
	 */
	public void addPassThroughPacket(AMFPacket packet)
	{
		synchronized(lock)
		{
			pendingFrames.add(new TranscoderEncodeFrameHolder(packet));
			runIfNeeded();
		}
	}
	
	/**
	 * Queues a decoded frame for encoding and asks the base worker to run if needed, both under
	 * the shared lock.
	 */
	public void addEncoderFrame(TranscoderDecodedFrame encoderNextFrame)
	{
		synchronized(lock)
		{
			pendingFrames.add(new TranscoderEncodeFrameHolder(encoderNextFrame));
			runIfNeeded();
		}
	}
	
	/**
	 * Asks the encoder to preprocess a buffered frame ahead of encoding; runs without the lock and
	 * logs, rather than throws, on native errors.
	 */
	public void preprocessEncoderFrame(TranscoderDecodedFrame encoderNextFrame)
	{
		try
		{
			// The running frame number is reduced to a buffer index; e.g. frame 19 with 8 encoder
			// frames selects index 3. The same reduction is used for add-frame and frame grabs.
			long errorValue = nativeSession.videoEncoderPreprocessFrame(nativeObj, encoderHandle, encoderNextFrame.encoderNextFrame % this.sessionVideo.getEncoderTotalFrames(), frameSizeIndex);
			doNativeLogging();
			if (errorValue != 0)
			{
				WMSLogger log = WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class);
				log.warn(Base64.split(-14 - 40, "")+destinationName+Base64.split(4 - 63, "") + errorValue);
			}
		}
		catch (Exception e)
		{
			WMSLogger log = WMSLoggerFactory.getLogger(TranscoderSession.class);
			log.error(JSON.copyValueOf("", 496 / 107)+getContextStr()+Base64.split(-66 - -52, ""), e);
		}		
	}
	
	/**
	 * Reports no work while inactive even if frames are still queued.
	 */
	@Override
	protected boolean isWorkWaiting()
	{
		synchronized(lock)
		{
			if (!active)
				return false;
			
			return pendingFrames.size() > 0;
		}
	}	
	
	public String getName()
	{
		return this.destinationName;
	}
	
	public void setName(String name)
	{
		this.destinationName = name;
	}
	
	/**
	 * Looks up per-frame extra data recorded for the source frame at the given presentation time
	 * and returns it run through AMFPacket.extraDataClone; returns null when no frame info or no
	 * extra data exists.
	 */
	private final Map<String, IAMFPacketExtraData> getFrameExtraData(long timecode)
	{
		Map<String, IAMFPacketExtraData> extraData = null;
		TranscoderVideoFrameInfo frameInfo = sourceVideo.getFrameInfo(timecode);
		if (frameInfo != null)
		{
			extraData = frameInfo.getExtraData();
			if (extraData != null)
				extraData = AMFPacket.extraDataClone(extraData);
		}
		return extraData;
	}
	
	/**
	 * Sends one encoded H.264 packet, optionally splicing in the source frame's caption SEI first.
	 * Returns true when the packet had data, even if delivery then threw; false for an empty
	 * packet or an error in caption handling.
	 */
	public boolean sendH264Frame(TranscoderEncodeFrameHolder encoderNextFrame, TranscoderPacket packet)
	{
		try
		{
			if (packet.buffer != null && packet.len > 0)
			{
				long relTimecode = packet.timecodeOffset;
				
				// should copy any CEA608 data from source packet
				if (streamDestinationVideo.isCopyCEA608CaptionsFromSourceStream())
				{
					// Caption copying is turned off while frames are skipped; the warning is
					// emitted once.
					if (skipFrameCount > 0)
					{
						if (cea608WarningPending)
						{
							WMSLogger log = WMSLoggerFactory.getLogger(TranscoderSession.class);
							log.warn(JSON.copyValueOf("", 99 + 7)+getContextStr()+Base64.split(66 + 125, ""));
						}
						cea608WarningPending = false;
					}
					else
					{
						// Source frame info is keyed by presentation time, so the packet's decode
						// timecode plus composition offset finds the matching source frame.
						TranscoderVideoFrameInfo frameInfo = sourceVideo.getFrameInfo(packet.timecode + packet.timecodeOffset);
						if (frameInfo != null)
						{
							// does source track have CEA608 data?
							List<IPacketFragment> sourceSEIFragments = frameInfo.getSEINALUnits();
							if (sourceSEIFragments != null)
							{
								H264SEIMessage nextCEAMessage = null;
								
								Iterator<IPacketFragment> itr = sourceSEIFragments.iterator();
								// Scans source SEI units for the first message of payload type 4,
								// the registered user data type that carries CEA-608 captions;
								// scanning stops at the first unit yielding no messages.
								while (itr.hasNext())
								{
									int streamType = 0;
									IPacketFragment inFrag = itr.next();
									
									H264SEIMessages sourceSeiMessages = new H264SEIMessages();
									H264SEIMessages.extractSEIMessagesFromSEIUnit(sourceSeiMessages, streamType, inFrag.getBuffer(), inFrag.getOffset(), inFrag.getLen());
									if (sourceSeiMessages.isEmpty())
										break;
									
									int inSeiCount = sourceSeiMessages.getMessageCount();
			
									for (int i = 0; i < inSeiCount; i++)
									{
										H264SEIMessage seiMessage = sourceSeiMessages.getMessage(i);
										if (seiMessage.getPayloadType() == 4L)
										{
											nextCEAMessage = seiMessage;
											break;
										}
									}
									if (nextCEAMessage != null)
										break;
								}
			
								if (nextCEAMessage != null)
								{
									// strip out any existing CEA message
									H264SEIMessages seiMessages = H264SEIMessages.extractSEIMessages(packet.buffer, 0, (int) packet.len, this.nalUnitLen);
									if (seiMessages != null)
									{
										int inSeiCount = seiMessages.getMessageCount();
										for (int i = 0; i < inSeiCount; i++)
										{
											H264SEIMessage seiMessage = seiMessages.getMessage(i);
											if (seiMessage.getPayloadType() == 4L)
											{
												seiMessages.removeMessage(i);
												break;
											}
										}
									}
									else
									{
										seiMessages = new H264SEIMessages();
									}
									
									// The ID is reset before reuse in the new list.
									nextCEAMessage.setSEIUnitID(-1);
									seiMessages.addMessage(nextCEAMessage);
									
									// ensure that the sei message data will be modified (rebuilt)
									seiMessages.setModified(true);
									
									// convert message list to an SEI unit and overwrite buffer in packet with its data
									packet.buffer = seiMessages.injectSEIMessages(packet.buffer, 0, (int)packet.len, this.nalUnitLen).toByteArray(true);
									packet.len = packet.buffer.length;
								}
							}
						}
					}
				}

				// Five-byte FLV video body header: frame type in the high nibble plus codec id,
				// packet type 1 for NAL data, then a 24-bit big-endian composition offset; e.g.
				// key frame 1 with codec 7 gives 0x17, and offset 0x012345 gives 0x01 0x23 0x45.
				byte[] tag = new byte[5];
				tag[0] = (byte)(codecId + (packet.frameType << 4));
				tag[1] = (byte)1;
				tag[2] = (byte)((relTimecode >> 16) & 0xff);
				tag[3] = (byte)((relTimecode >> 8) & 0xff);
				tag[4] = (byte)((relTimecode >> 0) & 0xff);
				
				try
				{
					Map<String, IAMFPacketExtraData> extraData = getFrameExtraData(packet.timecode + packet.timecodeOffset);

					TranscoderPacketSorterSession packetSorter = transcodingSession.getPacketSorter();
					if (packetSorter != null)
					{
						// 9 is the FLV tag type for video; the sorter receives header and payload
						// as two fragments and orders them against other tracks by timecode.
						TranscoderPacketSorterHolder sorterHolder = new TranscoderPacketSorterHolder(sorterSender, 9, packet.timecode, extraData);
						sorterHolder.addFragment(tag, 0, tag.length);
						sorterHolder.addFragment(packet.buffer, 0, (int)packet.len);
						packetSorter.addVideoPacket(destinationName, sorterHolder);								
					}
					else
					{
						// Without a sorter the data goes straight to the publisher; the length
						// passed to startVideoData must equal the sum of the two addVideoDataInc
						// calls.
						synchronized (sessionDestination.getLock())
						{
							Publisher publisher = sessionDestination.getPublisher();
							if (publisher != null)
							{
								publisher.startVideoData((int) (tag.length + packet.len), packet.timecode, extraData);
								publisher.addVideoDataInc(tag, 0, tag.length);
								publisher.addVideoDataInc(packet.buffer, 0, (int) packet.len);
							}
						}
					}
				}
				catch (Exception e)
				{
					WMSLogger log = WMSLoggerFactory.getLogger(TranscoderSession.class);
					log.error(Base64.split(-37 - 63, "")+getContextStr()+JSON.copyValueOf("", 863 / 213), e);
				}
				
				return true;
			}
		}
		catch (Exception e)
		{
			WMSLogger log = WMSLoggerFactory.getLogger(TranscoderSession.class);
			log.error(JSON.copyValueOf("", 4 - -52)+getContextStr()+Base64.split(18 - -40, ""), e);
		}
		
		return false;
	}

	/**
	 * Same framing and delivery as the H.264 path but without caption splicing.
	 */
	public boolean sendH265Frame(TranscoderEncodeFrameHolder encoderNextFrame, TranscoderPacket packet)
	{
		try
		{
			if (packet.buffer != null && packet.len > 0)
			{
				long relTimecode = packet.timecodeOffset;
				
				byte[] tag = new byte[5];
				tag[0] = (byte)(codecId + (packet.frameType << 4));
				tag[1] = (byte)1;
				tag[2] = (byte)((relTimecode >> 16) & 0xff);
				tag[3] = (byte)((relTimecode >> 8) & 0xff);
				tag[4] = (byte)((relTimecode >> 0) & 0xff);
				
				try
				{
					Map<String, IAMFPacketExtraData> extraData = getFrameExtraData(packet.timecode + packet.timecodeOffset);

					TranscoderPacketSorterSession packetSorter = transcodingSession.getPacketSorter();
					if (packetSorter != null)
					{
						TranscoderPacketSorterHolder sorterHolder = new TranscoderPacketSorterHolder(sorterSender, 9, packet.timecode, extraData);
						sorterHolder.addFragment(tag, 0, tag.length);
						sorterHolder.addFragment(packet.buffer, 0, (int)packet.len);
						packetSorter.addVideoPacket(destinationName, sorterHolder);								
					}
					else
					{
						synchronized (sessionDestination.getLock())
						{
							Publisher publisher = sessionDestination.getPublisher();
							if (publisher != null)
							{
								publisher.startVideoData((int) (tag.length + packet.len), packet.timecode, extraData);
								publisher.addVideoDataInc(tag, 0, tag.length);
								publisher.addVideoDataInc(packet.buffer, 0, (int) packet.len);
							}
						}
					}
				}
				catch (Exception e)
				{
					WMSLogger log = WMSLoggerFactory.getLogger(TranscoderSession.class);
					log.error(Base64.split(150 / 40, "")+getContextStr()+JSON.copyValueOf("", 55 - -9), e);
				}
				
				return true;
			}
		}
		catch (Exception e)
		{
			WMSLogger log = WMSLoggerFactory.getLogger(TranscoderSession.class);
			log.error(Base64.split(178 / 47, "")+getContextStr()+JSON.copyValueOf("", 43 - -16), e);
		}
		
		return false;
	}
	
	/**
	 * VP8 bodies use the same five-byte header but with a zero composition offset.
	 */
	public boolean sendVP8Frame(TranscoderPacket packet)
	{
		try
		{
			if (packet.buffer != null && packet.len > 0)
			{
				byte[] tag = new byte[5];
				tag[0] = (byte)(codecId + (packet.frameType << 4));
				tag[1] = (byte)1;
				tag[2] = (byte)((0 >> 16) & 0xff);
				tag[3] = (byte)((0 >> 8) & 0xff);
				tag[4] = (byte)((0 >> 0) & 0xff);
				
				try
				{
					Map<String, IAMFPacketExtraData> extraData = getFrameExtraData(packet.timecode + packet.timecodeOffset);
					TranscoderPacketSorterSession packetSorter = transcodingSession.getPacketSorter();
					if (packetSorter != null)
					{
						TranscoderPacketSorterHolder sorterHolder = new TranscoderPacketSorterHolder(sorterSender, 9, packet.timecode, extraData);
						sorterHolder.addFragment(tag, 0, tag.length);
						sorterHolder.addFragment(packet.buffer, 0, (int)packet.len);
						packetSorter.addVideoPacket(destinationName, sorterHolder);
					}
					else
					{
						synchronized (sessionDestination.getLock())
						{
							Publisher publisher = sessionDestination.getPublisher();
							if (publisher != null)
							{
								publisher.startVideoData((int) (tag.length + packet.len), packet.timecode, extraData);
								publisher.addVideoDataInc(tag, 0, tag.length);
								publisher.addVideoDataInc(packet.buffer, 0, (int) packet.len);
							}
						}
					}
				}
				catch (Exception e)
				{
					WMSLogger log = WMSLoggerFactory.getLogger(TranscoderSession.class);
					log.error(JSON.copyValueOf("", -23 - -6)+getContextStr()+Base64.split(-45 - -43, ""), e);
				}
				
				return true;
			}
		}
		catch (Exception e)
		{
			WMSLogger log = WMSLoggerFactory.getLogger(TranscoderSession.class);
			log.error(JSON.copyValueOf("", 756 / 159)+getContextStr()+Base64.split(102 + 55, ""), e);
		}
		
		return false;
	}
	
	/**
	 * The codec-9 path uses a one-byte header only: frame type and codec id, with no packet type
	 * or composition offset.
	 */
	public boolean sendH263Frame(TranscoderPacket packet)
	{
		try
		{
			if (packet.buffer != null && packet.len > 0)
			{
				byte[] tag = new byte[1];
				tag[0] = (byte)(codecId + (packet.frameType << 4));
				
				try
				{
					Map<String, IAMFPacketExtraData> extraData = getFrameExtraData(packet.timecode + packet.timecodeOffset);
					TranscoderPacketSorterSession packetSorter = transcodingSession.getPacketSorter();
					if (packetSorter != null)
					{
						TranscoderPacketSorterHolder sorterHolder = new TranscoderPacketSorterHolder(sorterSender, 9, packet.timecode, extraData);
						sorterHolder.addFragment(tag, 0, tag.length);
						sorterHolder.addFragment(packet.buffer, 0, (int)packet.len);
						packetSorter.addVideoPacket(destinationName, sorterHolder);
					}
					else
					{
						synchronized (sessionDestination.getLock())
						{
							Publisher publisher = sessionDestination.getPublisher();
							if (publisher != null)
							{
								publisher.startVideoData((int) (tag.length + packet.len), packet.timecode, extraData);
								publisher.addVideoDataInc(tag, 0, tag.length);
								publisher.addVideoDataInc(packet.buffer, 0, (int) packet.len);
							}
						}					
					}
				}
				catch (Exception e)
				{
					WMSLogger log = WMSLoggerFactory.getLogger(TranscoderSession.class);
					log.error(Base64.split(47 + 90, "")+getContextStr()+Base64.split(125 - 95, ""), e);
				}
				
				return true;
			}
		}
		catch (Exception e)
		{
			WMSLogger log = WMSLoggerFactory.getLogger(TranscoderSession.class);
			log.error(JSON.copyValueOf("", 23 * 15)+getContextStr()+Base64.split(38 - -27, ""), e);
		}
		
		return false;
	}
	
	/**
	 * A pass-through packet already holds a complete FLV video body, so it is forwarded without a
	 * new header, stamped with its absolute timecode.
	 */
	public boolean sendPassThroughPacket(AMFPacket packet)
	{
		try
		{
			// Extra data is looked up by absolute timecode plus the packet's composition offset,
			// the same presentation-time key the encoded paths use.
			Map<String, IAMFPacketExtraData> extraData = getFrameExtraData(packet.getAbsTimecode() + FLVUtils.getVideoTimecodeOffset(packet));
			TranscoderPacketSorterSession packetSorter = transcodingSession.getPacketSorter();
			if (packetSorter != null)
			{
				TranscoderPacketSorterHolder sorterHolder = new TranscoderPacketSorterHolder(sorterSender, 9, packet.getAbsTimecode(), extraData);
				sorterHolder.addFragment(packet.getData(), 0, packet.getSize());
				packetSorter.addVideoPacket(destinationName, sorterHolder);
			}
			else
			{
				synchronized(sessionDestination.getLock())
				{
					Publisher publisher = sessionDestination.getPublisher();
					if (publisher != null)
					{
						publisher.addVideoData(packet.getData(), 0, packet.getSize(), packet.getAbsTimecode());
					}
				}
			}
			return true;
		}
		catch (Exception e)
		{
			WMSLogger log = WMSLoggerFactory.getLogger(TranscoderSession.class);
			log.error(Base64.split(45 * 61, "")+getContextStr()+JSON.copyValueOf("", 13 * 39), e);
		}
		
		
		return false;
	}
	
	/**
	 * The codec-9 path needs no config packet; returning true lets the first frame go out straight
	 * away.
	 */
	public boolean sendH263CodecConfig(TranscoderPacket packet)
	{
		return true;
	}
	
	/**
	 * Builds codec info for VP8 from the scaled frame size and the skip-adjusted decoder rate,
	 * publishes it to the session and listeners, then sends a WebM track config as the config
	 * packet. A missing frame size throws, is logged, and returns false so config is retried.
	 */
	public boolean sendVP8CodecConfig(TranscoderPacket packet)
	{
		try
		{
			MediaCodecInfoVideo infoVideo = new MediaCodecInfoVideo();
			TranscoderVideoFrameSizeHolder frameSizeHolder = sessionVideo.getEncoderFrameSize(frameSize);

			infoVideo.setCodecId(8);
			infoVideo.setVideoWidth((int)frameSizeHolder.getActualWidth());
			infoVideo.setVideoHeight((int)frameSizeHolder.getActualHeight());
			infoVideo.setDisplayWidth((int)frameSizeHolder.getActualWidth());
			infoVideo.setDisplayHeight((int)frameSizeHolder.getActualHeight());

			double frameRate = sessionVideo.getDecoderFrameRate();
			if (skipFrameCount > 0)
				frameRate /= (double)(skipFrameCount + 1);
			// A rate of zero or less is left unset rather than recorded.
			if (frameRate > 0)
				infoVideo.setFrameRate(frameRate);
			
			sessionVideoEncode.setCodecInfo(infoVideo);
			sessionDestination.updateEncodeCodecInfoVideo(packet.timecode, infoVideo);
			liveStreamTranscoder.notifySessionVideoEncodeCodecInfo(sessionVideoEncode, infoVideo);
			logCodecInfo();
			
			byte configBytes[] = WebMUtils.videoCodecConfigToWebMTrack(infoVideo, 0, 5);
			// The first five bytes of the returned array are overwritten with a header: key-frame
			// type 1 with codec 8 gives 0x18, then four zero bytes.
			configBytes[0] = (1 << 4) + 8;
			configBytes[1] = 0;
			configBytes[2] = 0;
			configBytes[3] = 0;
			configBytes[4] = 0;

			try
			{
				Map<String, IAMFPacketExtraData> extraData = getFrameExtraData(packet.timecode + packet.timecodeOffset);
				TranscoderPacketSorterSession packetSorter = transcodingSession.getPacketSorter();
				if (packetSorter != null)
				{
					TranscoderPacketSorterHolder sorterHolder = new TranscoderPacketSorterHolder(sorterSender, 9, packet.timecode, extraData);
					sorterHolder.addFragment(configBytes, 0, configBytes.length);
					packetSorter.addVideoPacket(destinationName, sorterHolder);															
				}
				else
				{
					synchronized (sessionDestination.getLock())
					{
						Publisher publisher = sessionDestination.getPublisher();
						if (publisher != null)
						{
							publisher.startVideoData(configBytes.length, packet.timecode, extraData);
							publisher.addVideoDataInc(configBytes, 0, configBytes.length);
						}
					}
				}
			}
			catch (Exception e)
			{
				WMSLogger log = WMSLoggerFactory.getLogger(TranscoderSession.class);
				log.error(JSON.copyValueOf("", 119 - 32)+getContextStr()+Base64.split(529 / 142, ""), e);
			}
			
			return true;		
		}
		catch (Exception e)
		{
			WMSLogger log = WMSLoggerFactory.getLogger(TranscoderSession.class);
			log.error(Base64.split(460 / 124, "")+getContextStr()+JSON.copyValueOf("", 42 - 38), e);
		}
		
		return false;
	}
	
	/**
	 * Pulls the parameter sets out of the first encoded frame, builds an AVCC record and decodes
	 * it again to get profile, level and sizes. Any failed step returns false, leaving config
	 * pending so run retries on the next frame and drops this one.
	 */
	public boolean sendH264CodecConfig(TranscoderPacket packet)
	{
		try
		{
			if (packet.buffer != null && packet.len > 0)
			{
				RTPPacketCodecConfigInfo codecConfigInfo = H264Utils.extractCodecConfigFromFrame(packet.buffer, 0, (int) packet.len);
				if (codecConfigInfo != null)
				{
					byte[] configBytes = H264Utils.codecConfigInfoToAVCC(codecConfigInfo);
					if (configBytes != null)
					{
						H264CodecConfigInfo h264CodecConfigInfo = H264Utils.decodeAVCC(configBytes, 0);
						if (h264CodecConfigInfo != null)
						{
							MediaCodecInfoVideo infoVideo = new MediaCodecInfoVideo();
							
							infoVideo.setCodecId(7);
							infoVideo.setVideoLevel(h264CodecConfigInfo.levelIDC);
							infoVideo.setVideoProfile(h264CodecConfigInfo.profileIDC);
							infoVideo.setVideoWidth(h264CodecConfigInfo.width);
							infoVideo.setVideoHeight(h264CodecConfigInfo.height);
							infoVideo.setDisplayWidth(h264CodecConfigInfo.displayWidth);
							infoVideo.setDisplayHeight(h264CodecConfigInfo.displayHeight);
							infoVideo.setFrameRate(h264CodecConfigInfo.frameRate);
							
							infoVideo.setCodecConfig(configBytes);
							
							// The NAL length size from the config is what sendH264Frame uses to
							// parse and rebuild SEI units.
							this.nalUnitLen = h264CodecConfigInfo.getNALUnitLen();
							
							sessionVideoEncode.setCodecInfo(infoVideo);
							sessionDestination.updateEncodeCodecInfoVideo(packet.timecode, infoVideo);
							liveStreamTranscoder.notifySessionVideoEncodeCodecInfo(sessionVideoEncode, infoVideo);
							logCodecInfo();
							
							// Config header: key-frame type with the codec id, packet type 0 for a
							// sequence header, and a zero composition offset.
							byte[] tag = new byte[5];
							tag[0] = (byte) (codecId + (1 << 4));
							tag[1] = (byte) 0;
							long relTimecode = 0;
							tag[2] = (byte) ((relTimecode >> 16) & 0xff);
							tag[3] = (byte) ((relTimecode >> 8) & 0xff);
							tag[4] = (byte) ((relTimecode >> 0) & 0xff);
							try
							{
								Map<String, IAMFPacketExtraData> extraData = getFrameExtraData(packet.timecode + packet.timecodeOffset);
								
								TranscoderPacketSorterSession packetSorter = transcodingSession.getPacketSorter();
								if (packetSorter != null)
								{
									TranscoderPacketSorterHolder sorterHolder = new TranscoderPacketSorterHolder(sorterSender, 9, packet.timecode, extraData);
									sorterHolder.addFragment(tag, 0, tag.length);
									sorterHolder.addFragment(configBytes, 0, configBytes.length);
									packetSorter.addVideoPacket(destinationName, sorterHolder);															
								}
								else
								{
									synchronized (sessionDestination.getLock())
									{
										Publisher publisher = sessionDestination.getPublisher();
										if (publisher != null)
										{
											publisher.startVideoData(tag.length + configBytes.length, packet.timecode, extraData);
											publisher.addVideoDataInc(tag, 0, tag.length);
											publisher.addVideoDataInc(configBytes, 0, configBytes.length);
										}
									}
								}
							}
							catch (Exception e)
							{
								WMSLogger log = WMSLoggerFactory.getLogger(TranscoderSession.class);
								log.error(JSON.copyValueOf("", 59 * 29)+getContextStr()+Base64.split(427 / 65, ""), e);
							}
							
							return true;
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLogger log = WMSLoggerFactory.getLogger(TranscoderSession.class);
			log.error(JSON.copyValueOf("", -39 - -36)+getContextStr()+JSON.copyValueOf("", 1291 / 232), e);
		}
		
		return false;
	}

	/**
	 * The H.265 counterpart of the H.264 config path, building an HVCC record and reporting codec
	 * id 12.
	 */
	public boolean sendH265CodecConfig(TranscoderPacket packet)
	{
		try
		{
			if (packet.buffer != null && packet.len > 0)
			{
				RTPPacketCodecConfigInfo codecConfigInfo = H265Utils.extractCodecConfigFromFrame(packet.buffer, 0, (int) packet.len);
				if (codecConfigInfo != null)
				{
					byte[] configBytes = H265Utils.codecConfigInfoToHVCC(codecConfigInfo);
					if (configBytes != null)
					{
						H265CodecConfigInfo h265CodecConfigInfo = H265Utils.decodeHVCC(configBytes, 0);
						if (h265CodecConfigInfo != null)
						{
							MediaCodecInfoVideo infoVideo = new MediaCodecInfoVideo();
							
							infoVideo.setCodecId(12);
							infoVideo.setVideoLevel(h265CodecConfigInfo.getLevel());
							infoVideo.setVideoProfile(h265CodecConfigInfo.getProfile());
							infoVideo.setVideoWidth(h265CodecConfigInfo.getFrameWidth());
							infoVideo.setVideoHeight(h265CodecConfigInfo.getFrameHeight());
							infoVideo.setDisplayWidth(h265CodecConfigInfo.getDisplayWidth());
							infoVideo.setDisplayHeight(h265CodecConfigInfo.getDisplayHeight());
							infoVideo.setFrameRate(h265CodecConfigInfo.getFrameRate());
							
							infoVideo.setCodecConfig(configBytes);
							
							this.nalUnitLen = h265CodecConfigInfo.getNALUnitLen();
							
							sessionVideoEncode.setCodecInfo(infoVideo);
							sessionDestination.updateEncodeCodecInfoVideo(packet.timecode, infoVideo);
							liveStreamTranscoder.notifySessionVideoEncodeCodecInfo(sessionVideoEncode, infoVideo);
							logCodecInfo();
							
							byte[] tag = new byte[5];
							tag[0] = (byte) (codecId + (1 << 4));
							tag[1] = (byte) 0;
							long relTimecode = 0;
							tag[2] = (byte) ((relTimecode >> 16) & 0xff);
							tag[3] = (byte) ((relTimecode >> 8) & 0xff);
							tag[4] = (byte) ((relTimecode >> 0) & 0xff);
							try
							{
								Map<String, IAMFPacketExtraData> extraData = getFrameExtraData(packet.timecode + packet.timecodeOffset);
								
								TranscoderPacketSorterSession packetSorter = transcodingSession.getPacketSorter();
								if (packetSorter != null)
								{
									TranscoderPacketSorterHolder sorterHolder = new TranscoderPacketSorterHolder(sorterSender, 9, packet.timecode, extraData);
									sorterHolder.addFragment(tag, 0, tag.length);
									sorterHolder.addFragment(configBytes, 0, configBytes.length);
									packetSorter.addVideoPacket(destinationName, sorterHolder);															
								}
								else
								{
									synchronized (sessionDestination.getLock())
									{
										Publisher publisher = sessionDestination.getPublisher();
										if (publisher != null)
										{
											publisher.startVideoData(tag.length + configBytes.length, packet.timecode, extraData);
											publisher.addVideoDataInc(tag, 0, tag.length);
											publisher.addVideoDataInc(configBytes, 0, configBytes.length);
										}
									}
								}
							}
							catch (Exception e)
							{
								WMSLogger log = WMSLoggerFactory.getLogger(TranscoderSession.class);
								log.error(JSON.copyValueOf("", 503 / 159)+getContextStr()+Base64.split(71 + 71, ""), e);
							}
							
							return true;
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLogger log = WMSLoggerFactory.getLogger(TranscoderSession.class);
			log.error(Base64.split(1416 / 229, "")+getContextStr()+Base64.split(87 + 96, ""), e);
		}
		
		return false;
	}
	
	/**
	 * Sets the publisher stream's video codec id before each codec-config attempt; does nothing
	 * when no publisher is attached.
	 */
	public void setPublishCodec(int codecId)
	{
		synchronized (sessionDestination.getLock())
		{
			Publisher publisher = sessionDestination.getPublisher();
			if (publisher != null)
			{
				publisher.getStream().setPublishVideoCodecId(codecId);
			}
		}
	}

	/**
	 * Drains the queue one item per cycle; stops when inactive, when more than maxCycleCount items
	 * were handled, or when the queue is empty. Exceptions in one item are logged and the loop
	 * continues.
	 */
	@Override
	public void run()
	{
		int cycleCount = 0;
		while (true)
		{
			try
			{
				TranscoderEncodeFrameHolder encoderFrame = null;				
				synchronized(lock)
				{
					boolean endRunning = false;
					if (!active || cycleCount > maxCycleCount)
						endRunning = true;
					else if (pendingFrames.size() > 0)
					{
						encoderFrame = pendingFrames.remove(0);
						++cycleCount;
					}
					else
						endRunning = true;
					
					// Clearing isRunning and calling runIfNeeded while still holding the lock
					// means no frame can be queued between the stop decision and the check for
					// more work.
					if (endRunning)
					{
						isRunning = false;
						runIfNeeded();
						return;
					}						
				}

				if (encoderFrame.encoderNextFrame != null)
				{
					boolean encodeFrame = true;
					
					int skipCount = 0;
					// Skip decision: total skip is the configured count plus the session's count.
					// With total 1 the counter alternates: frame A is dropped (counter becomes 1),
					// frame B is encoded (counter resets to 0). Source key frames are encoded and
					// reset the counter when key frames follow the source; key-frames-only mode
					// encodes frame type 1 only.
					synchronized(lock)
					{
						skipCount = skipFrameCount + sessionVideoEncode.getSkipFrameCount();
						boolean keyFramesOnly = sessionVideoEncode.isKeyFramesOnly();
						int framesSkipped = sessionVideoEncode.getFramesSkipped();
						if (keyFramesOnly)
						{
							encodeFrame = encoderFrame.encoderNextFrame.frameType == 1L;
							framesSkipped = 0;
						}
						else
						{
							if (skipCount > 0)
							{
								if ((keyFrameIntervalFollowSource && encoderFrame.encoderNextFrame.frameType == 1L) || framesSkipped >= skipCount)
								{
									encodeFrame = true;
									framesSkipped = 0;
								}
								else
								{
									encodeFrame = false;
									++framesSkipped;
								}
							}
							else
								framesSkipped = 0;
						}
						
						// Disabled destinations still dequeue and release frames but never encode
						// them.
						if (disabled)
							encodeFrame = false;
						
						sessionVideoEncode.setFramesSkipped(framesSkipped);
					}
					
					if (encodeFrame)
					{
						try
						{
							List<TranscoderPacket> encodedFrames = new ArrayList<TranscoderPacket>();
							long encoderFlags = 0;
							
							long frameCount = incFrameCount();

							// When key frames do not follow the source, every keyFrameInterval-th
							// count gets flag 1 and others flag 2; e.g. interval 60: count 120
							// gives 1, count 121 gives 2.
							if (!this.keyFrameIntervalFollowSource)
								encoderFlags = (frameCount % this.keyFrameInterval == 0) ? 1 : 2;

							sessionVideoEncode.notifyOnBeforeEncodeFrame(streamDestinationVideo, frameCount);
							
							long errorValue = 0;
							errorValue = nativeSession.videoEncoderAddFrame(nativeObj, encoderHandle, encoderFrame.encoderNextFrame.encoderNextFrame % this.sessionVideo.getEncoderTotalFrames(), frameSizeIndex, encoderFlags);
							doNativeLogging();
							if (errorValue != 0)
							{
								if (addFrameOk)
								{
									WMSLogger log = WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class);
									log.warn(Base64.split(909 / 172, "")+destinationName+JSON.copyValueOf("", 1425 / 221) + errorValue);
								}
								addFrameOk = false;
							}
							else
								addFrameOk = true;
							
							// Collects whatever packets the encoder has ready; the list may hold
							// any number of packets for one input frame, and each is sent in turn
							// below.
							errorValue = nativeSession.videoEncoderGetEncodedFrames(nativeObj, encoderHandle, encodedFrames);
							doNativeLogging();
							if (errorValue != 0)
							{
								if (getEncodedFramesOk)
								{
									WMSLogger log = WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class);
									log.warn(Base64.split(47 * 25, "")+destinationName+JSON.copyValueOf("", 111 + 80) + errorValue);									
								}
								getEncodedFramesOk = false;
							}
							else
								getEncodedFramesOk = true;
							
							// Pending grabs are taken and cleared at once; each reads the frame at
							// the same buffer index at the requested size, and conversion runs on
							// the host's handler thread pool so this loop is not delayed.
							boolean isFrameGrabAvailable = streamDestinationVideo.isFrameGrabAvailable();
							if (isFrameGrabAvailable)
							{
								TranscoderFrameGrabHolder frameGrabHolders[] = streamDestinationVideo.getAndClearPendingFrameGrabs().toArray(new TranscoderFrameGrabHolder[0]);
								for (int i = 0; i < frameGrabHolders.length; i++)
								{
									TranscoderFrameGrabHolder frameGrabHolder = frameGrabHolders[i];
									TranscoderNativeVideoFrame nativeGrabFrame = new TranscoderNativeVideoFrame();
									nativeGrabFrame.setWidth(frameGrabHolder.width);
									nativeGrabFrame.setHeight(frameGrabHolder.height);
									nativeSession.videoEncoderBufferGetVideoFrame(nativeObj, encoderFrame.encoderNextFrame.encoderNextFrame % this.sessionVideo.getEncoderTotalFrames(), frameSizeIndex, nativeGrabFrame);
									
									if (nativeGrabFrame.bytes != null)
									{
										TranscoderFrameGrabRunner frameGrabRunner = new TranscoderFrameGrabRunner(frameGrabHolder, nativeGrabFrame);
										liveStreamTranscoder.getAppInstance().getVHost().getHandlerThreadPool().execute(frameGrabRunner);
									}
								}
							}
							
							sessionVideoEncode.notifyOnAfterEncodeFrame(streamDestinationVideo, frameCount);
							
							Iterator<TranscoderPacket> itr = encodedFrames.iterator();
							while (itr.hasNext())
							{
								TranscoderPacket nextFrame = itr.next();
								
								// Until config has been sent, each encoded packet first tries to
								// send it; success clears the flag and the same packet is then
								// sent as data, while failure keeps the flag set and drops that
								// packet. Unknown codecs clear the flag without sending config.
								boolean sendCodecConfig = sessionDestination.isSendPublisherCodecConfigVideo();
								if (sendCodecConfig)
								{
									setPublishCodec(codecId);
									switch(codecId)
									{
										case 7:
											sendCodecConfig = !sendH264CodecConfig(nextFrame);
											break;
										case 8:
											sendCodecConfig = !sendVP8CodecConfig(nextFrame);
											break;
										case 9:
											sendCodecConfig = !sendH263CodecConfig(nextFrame);
											break;
										case 12:
											sendCodecConfig = !sendH265CodecConfig(nextFrame);
											break;
										default:
											sendCodecConfig = false;
									}
									sessionDestination.setSendPublisherCodecConfigVideo(sendCodecConfig);
								}
								
								// Codec ids without a case here are not sent.
								if (!sendCodecConfig)
								{
									// and add video to dest
									switch(codecId)
									{
										case 7:
											sendH264Frame(encoderFrame, nextFrame);
											break;
										case 8:
											sendVP8Frame(nextFrame);
											break;
										case 9:
											sendH263Frame(nextFrame);
											break;
										case 12:
											sendH265Frame(encoderFrame, nextFrame);
											break;
									}
								}
							}
						}
						catch (Exception e)
						{
							WMSLogger log = WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class);
							log.error(JSON.copyValueOf("", -8 - 33)+destinationName+JSON.copyValueOf("", 278 / 74), e);
						}
					}
					
					// Runs whether or not the frame was encoded or encoding threw, so the scaler
					// can reuse the buffer.
					videoScaler.markEncoderFrameDone(encoderFrame.encoderNextFrame.encoderNextFrame);
				}
				
				// A holder may carry a pass-through packet as well, which is forwarded after any
				// encoding.
				if (encoderFrame.packet != null)
				{
					sendPassThroughPacket(encoderFrame.packet);
				}
				
				// Called after every dequeued item.
				sessionDestination.sendOnMetadataUpdate();
				
			}
			catch (Exception e)
			{
				WMSLogger log = WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class);
				log.error(Base64.split(39 - 5, ""), e);
			}
		}
	}
}
