/*
 * Decodes one incoming video stream for a live transcoding session and hands each decoded picture
 * to the video scaler worker. handlePacket queues packets on the shared session video object; run
 * pops them under the session lock, applies the decode filter and the key-frame wait, and calls
 * processPacket outside the lock. processPacket forwards packets to pass-through encoders, parses
 * codec configuration to set up the native decoder, the encoder buffers and the encoder parameters
 * once, and then feeds frames to the native decoder. Decoded output is matched to its input by
 * timecode through pendingFrames. No frame is decoded until a codec configuration has been
 * decoded, either from a config packet or from parameter sets found inside frames.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.util.OnMetadataBasic;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.h265.H265CodecConfigInfo;
import com.lanteza.wms.media.h265.H265Utils;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mpeg2.MPEG2CodecConfigInfo;
import com.lanteza.wms.media.mpeg2.MPEG2Utils;
import com.lanteza.wms.media.mpeg4.MPEG4CodecConfigInfo;
import com.lanteza.wms.media.mpeg4.MPEG4Utils;
import com.lanteza.wms.rtp.depacketizer.RTPPacketCodecConfigInfo;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class TranscoderWorkerVideoDecoder extends TranscoderWorkerBase
{
	
	/**
	 * Source settings used here: fourcc, GPU id, decoder parameters, the double-rate deinterlace
	 * flag and the per-timecode frame info store.
	 */
	private TranscoderStreamSourceVideo streamSourceVideo = null;
	/**
	 * Shared session state: the packet queue, decoder frame slots, counters and the lock that
	 * every synchronized block in this class uses.
	 */
	private TranscoderSessionVideo sessionVideo = null;
	/**
	 * Receives every matched decoded frame; when null, frames are still counted as sent but go
	 * nowhere.
	 */
	private TranscoderWorkerVideoScaler videoScalerWorker = null;
	/**
	 * Stays true until the first config packet arrives while the session has encoders; until then
	 * processPacket returns before decoding any frame.
	 */
	private boolean encoderInitPending = true;
	/**
	 * Cleared after the first config packet has passed frame size and rate to every encoder
	 * worker; frames are not decoded while it is true.
	 */
	private boolean encoderParamsPending = true;
	/**
	 * Input frames waiting for decoder output, keyed by packet timecode plus composition offset; a
	 * TreeMap is used so that older keys can be cut off with headMap.
	 */
	private TreeMap<Long, TranscoderDecodedFrame> pendingFrames = new TreeMap<Long, TranscoderDecodedFrame>();
	/**
	 * Backlog limit that triggers a decoder reset at the next key frame; init replaces this
	 * default of 150 with the session value, and a value of zero or less disables the reset.
	 */
	private int pendingFrameMax = 10 * 15;
	/**
	 * Last configuration the decoder accepted, kept with its 5-byte header slot, so it can be
	 * replayed after the decoder is reinitialized.
	 */
	private byte[] codecConfigBytes = null;
	/**
	 * NAL length-field size taken from the AVCC record; the default of 4 is used to parse frames
	 * before any config has been seen.
	 */
	private int nalUnitLenAvc = 4;
	/**
	 * Same as the AVC value, but taken from the HVCC record.
	 */
	private int nalUnitLenHevc = 4;	
	/**
	 * Counts native decode and get-frame calls; getContextStr appends it to every log prefix.
	 */
	private long decodeCallCount = 0;
	private boolean frameRateWarnPending = true;
	private boolean maxFrameRateWarnPending = true;
	/**
	 * True until a configuration decodes successfully; while it is true, frames are only scanned
	 * for inline parameter sets and are never decoded.
	 */
	private boolean extractConfigFromFrames = true;
	/**
	 * Set when the native decoder rejects a config, so that the next candidate config is tried on
	 * a freshly reinitialized decoder.
	 */
	private boolean codecConfigFailed = false;
	private boolean codecInfoLogPending = true;
	private boolean firstFrameLogPending = true;
	/**
	 * When true, each decoded input packet also causes a request for a second output frame.
	 */
	private boolean deinterlaceDoubleRate = false;
	/**
	 * Source rate, doubled for double-rate deinterlacing; for example 29.97 becomes 59.94.
	 */
	private double encoderFrameRate = 0;
	/**
	 * Holder of the last packet sent to the decoder; its packet is requeued as a get-frame request
	 * when double-rate deinterlacing is on.
	 */
	private TranscoderAMFPacketHolder lastPacket = null;
	
	/**
	 * Must run before packets arrive: it adopts the session video lock so that this worker,
	 * handlePacket callers and the session all serialize on one object.
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamSourceVideo streamSourceVideo)
	{
		this.contextStr = liveStreamTranscoder.getContextStr();
		super.init(liveStreamTranscoder);
		// Replaces the field default with the session's backlog limit.
		this.pendingFrameMax = this.transcodingSession.getDecoderVideoPendingFrameMax();
		this.sessionVideo = this.transcodingSession.getSessionVideo();
		this.lock = this.sessionVideo.getLock();
		this.streamSourceVideo = streamSourceVideo;
		this.videoScalerWorker = this.transcodingSession.getVideoScalerWorker();
		this.deinterlaceDoubleRate = streamSourceVideo.isDeinterlaceDoubleRate();
		if(this.deinterlaceDoubleRate)
			WMSLoggerFactory.getLogger(TranscoderSession.class).info(Base64.split(346 / 85, "") + this.getContextStr() + JSON.copyValueOf("", 61 * 35));
	}

	/**
	 * The decode call count is appended so log lines show how far decoding had progressed.
	 */
	@Override
	public String getContextStr()
	{
		return this.contextStr + JSON.copyValueOf("", 117 + 40) + this.decodeCallCount;
	}
	
	/**
	 * Works in two phases: it first creates as many buffer sets as the encoders need in total, and
	 * only when that native call returns 0 does it add one render buffer per encoder frame size.
	 * Each size is computed from the given source size, and the buffer index is stored back in its
	 * holder. A failure for one size is logged, that holder keeps no index, and the loop carries
	 * on with the other sizes.
	 */
	public void allocateEncoderBuffers(long sourceWidth, long sourceHeight)
	{
		long result = 0;
		try
		{
			// set the total of frame buffer sets needed by the encoders based on the number of frames to hold
			long frameTotal = this.sessionVideo.getEncoderTotalFrames();
			result = this.nativeSession.videoEncoderBufferSetsCreate(this.nativeObj, frameTotal);
			this.doNativeLogging();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.split(19 * 61, "") + getContextStr() + JSON.copyValueOf("", 1279 / 184), e);
		}
		if(result != 0)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.copyValueOf("", 36 + 54) + getContextStr() + Base64.split(38 + 88, "") + this.sessionVideo.getEncoderTotalFrames());
		}
		else
		{
			try
			{
				// allocate the frame buffers used for rendering and encoding
				for(TranscoderVideoFrameSizeHolder frameSizeHolder : sessionVideo.getEncoderFrameSizes())
				{
					frameSizeHolder.calculateActualSize(sourceWidth, sourceHeight);
					TranscoderLongByReference renderFrameIndex = new TranscoderLongByReference();
					// Starts at -1 so that a throwing native call, or one that never sets the
					// index, is caught by the check below.
					renderFrameIndex.value = -1;
					TranscoderVideoFrameSize videoFrameSize = frameSizeHolder.getVideoFrameSize();
					try
					{
						result = this.nativeSession.videoEncoderBufferAdd(this.nativeObj, frameSizeHolder.getActualWidth(), frameSizeHolder.getActualHeight(), videoFrameSize.getFitMode(), videoFrameSize.getFourcc(), videoFrameSize.getScaleMode(), renderFrameIndex);
						this.doNativeLogging();
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.split(87 - 48, "") + getContextStr() + JSON.copyValueOf("", 530 / 145) + frameSizeHolder.toString() + JSON.copyValueOf("", 95 + 31), e);
					}
					// result can still hold 0 from an earlier iteration if the call threw, so the
					// negative index is what detects that case.
					if(result != 0 || renderFrameIndex.value < 0)
					{
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.split(776 / 163, "") + getContextStr() + JSON.copyValueOf("", -25 - -35) + frameSizeHolder.toString() + Base64.split(381 / 115, ""));
					}
					else
					{
						frameSizeHolder.setFrameIndex(renderFrameIndex.value);
					}
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.copyValueOf("", 1160 / 234) + getContextStr() + Base64.split(5 + 6, ""), e);
			}
		}
	}
	
	/**
	 * Builds the native decoder in this order: frame size limits, creation with the chosen
	 * implementation, GPU id, optional parameters, apply, optional parameter dump, then
	 * initialize. A nonzero result from any step is only logged, and the later steps still run.
	 * renewBytes is true only on the first setup; resets pass false, which skips the parameter
	 * dump and the stream info log.
	 */
	private final void initVideoDecoder(int codecId, boolean renewBytes)
	{
		try
		{
			long rt = 0;
			
			TranscoderStreamSource streamSource = liveStreamTranscoder.getTranscodingStream().getSource();
			// Size limits are set only when the transcoding stream has a source; otherwise the
			// decoder keeps whatever limits it has by default.
			if(streamSource != null)
			{
				// set the decoder limits
				rt = this.nativeSession.videoDecoderSetFrameSizeLimits(this.nativeObj, streamSource.getDecoderFrameSizeWidthMax(), streamSource.getDecoderFrameSizeHeightMax(), streamSource.getDecoderFrameSizeWidthMin(), streamSource.getDecoderFrameSizeHeightMin());
				this.doNativeLogging();
			}

			// create the video decoder
			// set the decoder with an instance of the selected implementation
			rt = this.nativeSession.videoDecoderCreate(this.nativeObj, codecId, this.liveStreamTranscoder.getDecoderVideoImplementation(codecId), this.streamSourceVideo.getFourcc());
			this.doNativeLogging();
			if(rt != 0)
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.split(3 + 117, "") + getContextStr() + Base64.split(863 / 125, "") + rt);
			
			// set the gpu to be used if any
			rt = this.nativeSession.videoDecoderSetGPUID(this.nativeObj, this.streamSourceVideo.getGPUID());
			this.doNativeLogging();
			if(rt != 0)
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.copyValueOf("", 1049 / 224) + getContextStr() + Base64.split(44 - 35, "") + rt);

			// set the video decoder parameters if any
			Map<String, String> paramMap = this.streamSourceVideo.getEncodingParameters();
			// Parameters are pushed only when the source defines any and they resolve to at least
			// one native value.
			if(paramMap != null && paramMap.size() > 0)
			{
				List<TranscoderNativeParameterValue> nativeParamList = TranscoderNativeParameterInfo.resolveVideoDecodeParameters(paramMap, 0);
				if(nativeParamList != null && nativeParamList.size() > 0)
				{
					TranscoderNativeParameterValue[] nativeParamArr = nativeParamList.toArray(new TranscoderNativeParameterValue[nativeParamList.size()]);
					rt = this.nativeSession.videoDecoderSetParameterValues(this.nativeObj, nativeParamArr);
					this.doNativeLogging();
					if(rt != 0)
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.split(-45 - 44, "") + getContextStr() + JSON.copyValueOf("", -11 - 10) + rt);
				}
			}
			
			// apply the parameters to the decoder
			rt = this.nativeSession.videoDecoderApplyParameters(this.nativeObj);
			this.doNativeLogging();
			if(rt != 0)
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.split(1175 / 193, "") + getContextStr() + JSON.copyValueOf("", -56 - 59) + rt);

			// log the video decoder parameters if selected to log
			if(renewBytes && this.streamSourceVideo.isLogDecodingParameters())
			{
				List<? extends TranscoderNativeParameterValue> nativeParamList = TranscoderNativeParameterInfo.getVideoDecodeParameterListByImplementation(0, true);
				if(nativeParamList != null && nativeParamList.size() > 0)
				{
					TranscoderNativeParameterValue[] nativeParamArr = nativeParamList.toArray(new TranscoderNativeParameterValue[nativeParamList.size()]);
					rt = this.nativeSession.videoDecoderGetParameterValues(this.nativeObj, nativeParamArr);
					this.doNativeLogging();
					if(rt != 0)
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.copyValueOf("", 97 + 83) + getContextStr() + JSON.copyValueOf("", -57 - 5) + rt);
					else
					{
						WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
						logger.info(Base64.split(844 / 187, "") + getContextStr() + JSON.copyValueOf("", 1027 / 172));
						for(int i = 0; i < nativeParamArr.length; i++)
						{
							// Each entry is cast to the holder type; an entry of another type
							// throws, and the outer catch logs it.
							TranscoderNativeParameterHolder nativeParamValue = (TranscoderNativeParameterHolder)nativeParamArr[i];
							logger.info(Base64.split(856 / 134, "") + nativeParamValue.dataTypeToString() + Base64.split(535 / 118, "") + nativeParamValue.getDescription());
							logger.info(nativeParamValue.getGroupName()+""+nativeParamValue.getVariableName()+ JSON.copyValueOf("", 11 * 9)+nativeParamValue.valueToString());
						}
					}
				}
			}

			rt = this.nativeSession.videoDecoderInitialize(this.nativeObj);
			this.doNativeLogging();
			if(rt != 0)
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.split(725 / 104, "") + getContextStr() + Base64.split(49 * 55, "") + rt);
			
			if(renewBytes)
			{
				// output stream info after loading
				MediaCodecInfoVideo video = this.sessionVideo.getCodecInfo();
				StringBuffer logMsg = new StringBuffer();
				if(video != null)
				{
					// codec ids 7 (H.264) and 12 (H.265) use the H.264 profile/level names
					logMsg.append(JSON.copyValueOf("", 58 - -46) + FLVUtils.videoCodecToString(video.getCodecId()) + Base64.split(4 + 37, ""));
					// Any codec other than these two prints its profile and level as raw numbers.
					logMsg.append(JSON.copyValueOf("", -8 - 39) + (video.getCodecId() == 7 || video.getCodecId() == 12 ? H264Utils.profileIDCToString(video.getVideoProfile()) : video.getVideoProfile() + "") + JSON.copyValueOf("", 73 - 36));
					logMsg.append(Base64.split(1193 / 190, "") + (video.getCodecId() == 7 || video.getCodecId() == 12 ? H264Utils.levelIDCToString(video.getVideoLevel()) : video.getVideoLevel() + "") + JSON.copyValueOf("", 580 / 138));
					logMsg.append(JSON.copyValueOf("", -58 - -31) + video.getVideoWidth() + "" + video.getVideoHeight() + JSON.copyValueOf("", 637 / 107));
					logMsg.append(JSON.copyValueOf("", 39 * 11) + video.getDisplayWidth() + "" + video.getDisplayHeight() + Base64.split(504 / 113, ""));
					logMsg.append(Base64.split(-18 - 56, "") + video.getFrameRate());
				}
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(logMsg.toString(), null, JSON.copyValueOf("", 983 / 145), "", 200, this.liveStreamTranscoder.getStreamName());
				// Set after the one-time stream info log has been written.
				this.streamSourceVideo.setLogStop(true);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(JSON.copyValueOf("", 56 - -17) + this.getContextStr() + Base64.split(21 - 39, ""), e);
		}
	}
	
	/**
	 * The number of buffer sets comes from the session's decoder frame total; processPacket picks
	 * a slot with decoderNextFrame modulo that same total, so both must agree.
	 */
	private final void createDecoderBuffers()
	{
		try
		{
			long rt = 0;
			
			// set the total of frame buffer sets needed by the decoder based on the number of frames to hold
			long frames = this.sessionVideo.getDecoderTotalFrames();
			rt = this.nativeSession.videoDecoderBuffersCreate(this.nativeObj, frames);
			this.doNativeLogging();
			if(rt != 0)
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.split(35 * 37, "") + this.getContextStr() + JSON.copyValueOf("", 930 / 166) + rt);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(Base64.split(-53 - -8, "") + this.getContextStr() + Base64.split(11 * 57, ""), e);
		}
	}
	
	/**
	 * Returns false once the worker is inactive, whatever is still queued.
	 */
	@Override
	protected boolean isWorkWaiting()
	{
		synchronized(this.lock)
		{
			if(!this.active)
				return false;

			return this.sessionVideo.isDecoderWorkWaiting();
		}
	}
	
	/**
	 * Queuing and waking happen under one lock, so run cannot decide to stop between the add and
	 * the wake-up.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		synchronized(this.lock)
		{
			this.sessionVideo.addPacket(new TranscoderAMFPacketHolder(packet));
			this.runIfNeeded();
		}
		
	}
	
	/**
	 * Advances the session's decoder frame position and wakes the worker, so run can check
	 * getDecoderNextFrame again.
	 */
	public void incDecoderCurrentFrame()
	{
		synchronized(this.lock)
		{
			this.sessionVideo.incDecoderCurrentFrame();
			this.runIfNeeded();
		}
	}
	
	/**
	 * Each pass decides under the lock what to do, then decodes outside it so that handlePacket
	 * can keep queuing during native calls. The thread stops when the worker is inactive, when no
	 * decoder frame slot is available (a negative value) or when the queue is empty. While a
	 * packet is in process, packetHolder stays null and processPacket only drains more output from
	 * the decoder.
	 */
	@Override
	public void run()
	{
		int framesProcessed = 0;
		long frameCount = -1;
		
		while(true)
		{
			try
			{
				boolean killThread = false;
				
				boolean processPacket = false;
				TranscoderAMFPacketHolder packetHolder = null;
				synchronized(this.lock)
				{
					if(!this.active)
					{
						killThread = true;
					}
					else
					{
						frameCount = this.sessionVideo.getDecoderNextFrame();
						if(frameCount < 0)
						{
							killThread = true;
						}
						else
						{
							processPacket = true;
							// A new packet is popped only when none is in process, or when the
							// head of the queue is a double-rate get-frame request, which may jump
							// ahead of the packet in process.
							if(!this.sessionVideo.isPacketInProcess() || (this.deinterlaceDoubleRate && this.sessionVideo.peekPacket() != null && this.sessionVideo.peekPacket().isDoubleRateGetFrame))
							{
								packetHolder = this.sessionVideo.popPacket();
								if(packetHolder == null)
									killThread = true;
								else
								{
									AMFPacket packet = packetHolder.packet;
									// Config packets skip the filters below, so decoder setup is
									// never dropped.
									if(packet != null && !FLVUtils.isVideoCodecConfig(packet))
									{
										boolean lastPacketVideoKeyFrame = FLVUtils.isVideoKeyFrame(packet);
										boolean lastDecodeKeyFrame = this.sessionVideo.isLastDecodeKeyFrame();
										int decoderFilter = this.sessionVideo.getDecoderFilter();
										// A get-frame request never counts as a key frame, so it
										// cannot end a key-frame wait.
										if(packetHolder.isDoubleRateGetFrame)
											lastPacketVideoKeyFrame = false;
										// filter 255 skips every frame, filter 1 only lets key frames through
										if(decoderFilter == 255 || (decoderFilter == 1 && (!lastPacketVideoKeyFrame && !lastDecodeKeyFrame)))
										{
											processPacket = false;
										}
										else if(this.sessionVideo.isWaitForKeyFrame())
										{
											if(!lastPacketVideoKeyFrame)
												processPacket = false;
											else
												this.sessionVideo.setWaitForKeyFrame(false);
										}
									}
								}
							}
							if(processPacket)
								framesProcessed++;
						}
					}
		
					// runIfNeeded is called after isRunning is cleared, still under the lock, so
					// work queued in the meantime can start the worker again.
					if(killThread)
					{
						this.isRunning = false;
						this.runIfNeeded();
						return;
					}
				}
				
				// A null holder here still reaches processPacket, which then only requests decoded
				// frames.
				if(processPacket)
					this.processPacket(packetHolder, frameCount);

			}
			catch(Exception e)
			{
				// An exception is logged and the loop goes on with the next pass, so one bad
				// packet does not stop the thread.
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(JSON.copyValueOf("", 50 - -6) + this.getContextStr() + Base64.split(499 / 156, ""), e);
			}
		} 
	}
	
	/**
	 * Tries the RTP video track info first, then the stream's onMetaData frame rate; returns 0
	 * when neither gives a value.
	 */
	private final double resolveFrameRate()
	{
		double frameRate = 0;
		IMediaStream stream = this.liveStreamTranscoder.getStream();
		if(stream != null)
		{
			if(frameRate <= 0)
			{
				RTPStream rtpStream = stream.getRTPStream();
				if(rtpStream != null)
				{
					RTPTrack videoTrack = rtpStream.getVideoTrack();
					if(videoTrack != null)
					{
						String frameRateStr = videoTrack.getTrackInfo(Base64.split(63 - 13, ""));
						if(frameRateStr != null)
						{
							try
							{
								// A value that cannot be parsed leaves the rate at 0, so the
								// metadata source is tried next.
								frameRate = Double.parseDouble(frameRateStr);
							}
							catch(Exception e)
							{}
						}
					}
				}
			}
			if(frameRate <= 0)
			{
				IMediaStreamMetaDataProvider mdProvider = stream.getMetaDataProvider();
				if(mdProvider != null)
				{
					// The metadata is built as at stream start, using the later of the audio and
					// video timecodes; only the first packet produced is read.
					long streamTimecode = Math.max(stream.getAudioTC(), stream.getVideoTC());
					List<AMFPacket> metaDataPackets = new ArrayList<AMFPacket>();
					mdProvider.onStreamStart(metaDataPackets, streamTimecode);
					if(metaDataPackets.size() > 0)
					{
						AMFPacket packet = metaDataPackets.get(0);
						OnMetadataBasic md = FLVUtils.getOnMetadataData(packet);
						if(md != null)
							frameRate = md.framerate;
					}
				}
			}
		}
		return frameRate;
	}

	/**
	 * Called with a holder from run, or with null to drain the decoder. A real input packet goes
	 * through pass-through, configuration handling, the backlog reset and submission to the
	 * decoder. Then, unless the holder is a get-frame request, the decoder is polled until it
	 * reports output or the end of the packet. A get-frame request skips input and fetches one
	 * extra frame.
	 */
	private final void processPacket(TranscoderAMFPacketHolder lastPacketHolder, long decoderNextFrame)
	{
		boolean lastPacketIsDoubleRateGetFrame = false;
		AMFPacket lastPacket = null;
		if(lastPacketHolder != null)
		{
			lastPacket = lastPacketHolder.packet;
			lastPacketIsDoubleRateGetFrame = lastPacketHolder.isDoubleRateGetFrame;
		}

		try
		{
			long rt = 0;

			// Slots are chosen modulo this total; a total of zero makes the modulo throw, and the
			// outer catch logs it.
			long decoderFrameTotal = this.sessionVideo.getDecoderTotalFrames();
			
			boolean inputFrame = (!lastPacketIsDoubleRateGetFrame && lastPacket != null);

			if(inputFrame)
			{
				// only video packets (type 9) are decoded
				if(lastPacket.getType() != 9)
					return;

				boolean activeVideoEncoder = true;
				// Every pass-through encoder gets the raw packet. If all encoders are
				// pass-through, the frame is counted and marked done here, and the early return
				// below stops decoding.
				if(this.sessionVideo.getPassThroughCount() > 0)
				{
					// loop through encoders and give passthrough encoders the packet
					activeVideoEncoder = false;
					for(TranscoderWorkerVideoEncoder videoEncoderWorker : this.transcodingSession.getVideoEncoderWorkers())
					{
						if(videoEncoderWorker.isPassThrough())
						{
							// give encoder if doing passthrough the packet
							videoEncoderWorker.addPassThroughPacket(lastPacket);
						}
						else
							activeVideoEncoder = true;
					}
					if(!activeVideoEncoder)
					{
						// no active encoders and all passthrough
						this.sessionVideo.incDecoderSentFrames();
						this.sessionVideo.markEncoderAllFramesDone();
					}
				}
				
				boolean isConfig = FLVUtils.isVideoCodecConfig(lastPacket);
				boolean isKeyFrame = FLVUtils.isVideoKeyFrame(lastPacket);		
				
				// This flag is what filter 1 in run reads for the next packet.
				if(!isConfig)
					this.sessionVideo.setLastDecodeKeyFrame(isKeyFrame);
					
				byte data[] = lastPacket.getData();
				int length = lastPacket.getSize();
				
				// skip over very small packets (5 byte video header)
				if(length <= 5)
					return;
				
				long packetTimecode = lastPacket.getAbsTimecode();
				// Presentation time is decode time plus composition offset; for example, 1000 plus
				// 66 gives 1066, which is the key that the decoder's output timecode is matched
				// against.
				long packetTimecodeOffset = FLVUtils.getVideoTimecodeOffset(lastPacket);
				// In an FLV video tag, the first byte carries the frame type in its high nibble
				// and the codec id in its low nibble.
				long frameType = FLVUtils.getFrameType(data[0]);
				int codecId = FLVUtils.getVideoCodec(data[0]);
				long timecode = packetTimecode + packetTimecodeOffset;

				// Config payloads start after the 5-byte FLV video header. Codec ids outside the
				// four cases leave codecInfo null, the display size 0 and the rate 0.
				if(isConfig)
				{
					long streamCount = 0;
					int displayWidth = 0;
					int displayHeight = 0;
					double sourceFrameRate = 0.0;
					MediaCodecInfoVideo codecInfo = null;					
					// determine the image width and height from the codec config data
					switch(codecId)
					{
					case 7: // H.264
						{
							H264CodecConfigInfo h264Info = H264Utils.decodeAVCC(data, 5);
							if(h264Info != null)
							{
								this.sessionVideo.setDecoderConfigInfo(h264Info);
								
								codecInfo = new MediaCodecInfoVideo();
								// The config payload after the header is copied into the codec
								// info that is published to the session and to listeners.
								byte[] codecBuffer = new byte[data.length-5];
								System.arraycopy(data, 5, codecBuffer, 0, codecBuffer.length);

								codecInfo.setCodecId(codecId);
								codecInfo.setVideoLevel(h264Info.levelIDC);
								codecInfo.setVideoProfile(h264Info.profileIDC);
								codecInfo.setVideoWidth(h264Info.width);
								codecInfo.setVideoHeight(h264Info.height);
								codecInfo.setDisplayWidth(h264Info.displayWidth);
								codecInfo.setDisplayHeight(h264Info.displayHeight);
								codecInfo.setFrameRate(h264Info.frameRate);
								codecInfo.setCodecConfig(codecBuffer);	
								
								// Needed later to walk NAL units in frames when extracting config
								// and SEI data.
								this.nalUnitLenAvc = h264Info.getNALUnitLen();
								displayWidth = h264Info.displayWidth;
								displayHeight = h264Info.displayHeight;
								sourceFrameRate = h264Info.frameRate;

								this.sessionVideo.setCodecInfo(codecInfo);
								this.liveStreamTranscoder.notifySessionVideoDecodeCodecInfo(codecInfo);
								break;
							}
						}
						break;
					case 12: // H.265
						{
							H265CodecConfigInfo h265Info = H265Utils.decodeHVCC(data, 5, data.length-5);
							if(h265Info != null)
							{
								this.sessionVideo.setDecoderConfigInfo(h265Info);

								codecInfo = new MediaCodecInfoVideo();
								byte[] codecBuffer = new byte[data.length-5];
								System.arraycopy(data, 5, codecBuffer, 0, codecBuffer.length);

								codecInfo.setCodecId(codecId);
								codecInfo.setVideoLevel(h265Info.getLevel());
								codecInfo.setVideoProfile(h265Info.getProfile());
								codecInfo.setVideoWidth(h265Info.getFrameWidth());
								codecInfo.setVideoHeight(h265Info.getFrameHeight());
								codecInfo.setDisplayWidth(h265Info.getDisplayWidth());
								codecInfo.setDisplayHeight(h265Info.getDisplayHeight());
								codecInfo.setFrameRate(h265Info.getFrameRate());
								codecInfo.setCodecConfig(codecBuffer);	

								this.nalUnitLenHevc = h265Info.getNALUnitLen();
								displayWidth = h265Info.getDisplayWidth();
								displayHeight = h265Info.getDisplayHeight();
								sourceFrameRate = h265Info.getFrameRate();

								this.sessionVideo.setCodecInfo(codecInfo);
								this.liveStreamTranscoder.notifySessionVideoDecodeCodecInfo(codecInfo);
							}
						}
						break;
					case 10: // MPEG-4
						{
							MPEG4CodecConfigInfo mpeg4Info = MPEG4Utils.decodeConfigBytes(data, 5, data.length-5);
							if(mpeg4Info != null)
							{
								this.sessionVideo.setDecoderConfigInfo(mpeg4Info);
								
								codecInfo = new MediaCodecInfoVideo();
								byte[] codecBuffer = new byte[data.length-5];
								System.arraycopy(data, 5, codecBuffer, 0, codecBuffer.length);

								codecInfo.setCodecId(codecId);
								codecInfo.setVideoLevel(mpeg4Info.level);
								codecInfo.setVideoProfile(mpeg4Info.profile);
								codecInfo.setVideoWidth(mpeg4Info.frameWidth);
								codecInfo.setVideoHeight(mpeg4Info.frameHeight);
								codecInfo.setDisplayWidth(mpeg4Info.displayWidth);
								codecInfo.setDisplayHeight(mpeg4Info.displayHeight);
								codecInfo.setFrameRate(mpeg4Info.frameRate);
								codecInfo.setCodecConfig(codecBuffer);	
								
								displayWidth = mpeg4Info.displayWidth;
								displayHeight = mpeg4Info.displayHeight;
								sourceFrameRate = mpeg4Info.frameRate;

								this.sessionVideo.setCodecInfo(codecInfo);
								this.liveStreamTranscoder.notifySessionVideoDecodeCodecInfo(codecInfo);
								break;
							}
						}
						break;
					case 11: // MPEG-2
						{
							MPEG2CodecConfigInfo mpeg2Info = MPEG2Utils.decodeConfigBytes(data, 5, data.length-5);
							if(mpeg2Info != null)
							{
								this.sessionVideo.setDecoderConfigInfo(mpeg2Info);
								
								codecInfo = new MediaCodecInfoVideo();
								byte[] codecBuffer = new byte[data.length-5];
								System.arraycopy(data, 5, codecBuffer, 0, codecBuffer.length);

								codecInfo.setCodecId(codecId);
								codecInfo.setVideoLevel(mpeg2Info.level);
								codecInfo.setVideoProfile(mpeg2Info.profile);
								codecInfo.setVideoWidth(mpeg2Info.frameWidth);
								codecInfo.setVideoHeight(mpeg2Info.frameHeight);
								codecInfo.setDisplayWidth(mpeg2Info.displayWidth);
								codecInfo.setDisplayHeight(mpeg2Info.displayHeight);
								codecInfo.setFrameRate(mpeg2Info.frameRate);
								codecInfo.setCodecConfig(codecBuffer);	
								
								displayWidth = mpeg2Info.displayWidth;
								displayHeight = mpeg2Info.displayHeight;
								sourceFrameRate = mpeg2Info.frameRate;

								this.sessionVideo.setCodecInfo(codecInfo);
								this.liveStreamTranscoder.notifySessionVideoDecodeCodecInfo(codecInfo);
								
								break;
							}
						}
						break;
					}

					// Logged only for the first config packet, even if codecInfo is null.
					if(this.codecInfoLogPending)
					{
						WMSLoggerFactory.getLogger(TranscoderSession.class).info(Base64.split(39 * 11, "") + this.getContextStr() + JSON.copyValueOf("", 56 - 2) + (codecInfo == null ? "" : codecInfo.toString()));			
						this.codecInfoLogPending = false;
					}
					// Fallback order for the rate: value parsed from the config, then
					// resolveFrameRate, then the transcoder's source stream rate, with a one-time
					// warning for the last.
					if(sourceFrameRate <= 0)
					{
						double frameRateResolved = this.resolveFrameRate();
						if(frameRateResolved > 0)
							sourceFrameRate = frameRateResolved;
					}
					if(sourceFrameRate <= 0)
					{
						// last ditch effort to determine source frame rate
						sourceFrameRate = this.liveStreamTranscoder.getSourceStreamFrameRate();
						if(this.frameRateWarnPending)
						{
							WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.split(-66 - 45, "") + this.getContextStr() + JSON.copyValueOf("", -79 + 92) + sourceFrameRate);
							this.frameRateWarnPending = false;
						}
					}

					// A rate above the configured maximum is replaced by the source stream rate;
					// for example, a parsed 120 with a maximum of 60 uses the stream rate instead.
					double maxFrameRate = this.liveStreamTranscoder.getSourceStreamMaxFrameRate();
					if(maxFrameRate > 0)
					{
						if(sourceFrameRate > this.liveStreamTranscoder.getSourceStreamMaxFrameRate())
						{
							// pull frame rate from source stream
							sourceFrameRate = this.liveStreamTranscoder.getSourceStreamFrameRate();
							if(this.maxFrameRateWarnPending)
							{
								WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.copyValueOf("", 37 - -40) + this.getContextStr() + JSON.copyValueOf("", -15 - -7) + maxFrameRate + JSON.copyValueOf("", 45 - -19) + sourceFrameRate);
								this.maxFrameRateWarnPending = false;
							}
						}
					}

					// Runs once, on the first config packet that arrives while encoders exist.
					// Encoder buffers need a known display size and are skipped when the parse
					// gave 0. With no encoders this never runs, and every frame returns before
					// decoding.
					if(this.sessionVideo.getEncoderCount() > 0 && this.encoderInitPending)
					{
						// initialize the decoder implementation and buffers and allocate decoder specific memory and resources
						this.initVideoDecoder(codecId, true);	    			
						this.createDecoderBuffers();
						if(displayWidth > 0 && displayHeight > 0)
							this.allocateEncoderBuffers(displayWidth, displayHeight);
						this.encoderInitPending = false;
					}
					
					if(this.encoderParamsPending)
					{
						// For example, a 25 fps source with double-rate deinterlacing tells the
						// encoders 50.
						this.encoderFrameRate = sourceFrameRate * (this.deinterlaceDoubleRate ? 2.0 : 1.0);
						// Every encoder worker, pass-through ones included, gets the size and rate
						// and is set up.
						for(TranscoderWorkerVideoEncoder videoEncoderWorker : this.transcodingSession.getVideoEncoderWorkers())
						{
							// notify encoder worker of source frame rate if available
							videoEncoderWorker.setSourceVideoParams(displayWidth, displayHeight, this.encoderFrameRate); 
							videoEncoderWorker.setupEncoder();
						}		    	    				
						this.encoderParamsPending = false;
					}
				}

				// Config packets are always offered to the decoder. Frames are scanned only until
				// one config decodes successfully.
				if((isConfig || this.extractConfigFromFrames) && this.sessionVideo.getEncoderCount() > 0)
				{
					// cache the codec config if it changes and pass it to
					// the encoders through the scaler
					byte[] codecConfigBytes = null;
					if(isConfig)
						codecConfigBytes = data;
					else
					{
						// extract the codec config from the frame based on its codec
						byte[] sourceCodecBytes = null;
						switch(codecId)
						{
						case 7: // H.264
							{
								RTPPacketCodecConfigInfo configInfo = H264Utils.extractCodecConfigFromFrame(data, 5, length - 5, this.nalUnitLenAvc);
								// An AVCC record is built only when both SPS and PPS are present;
								// H.265 below also needs the VPS.
								if(configInfo != null && (configInfo.sps != null && configInfo.ppss != null))
									sourceCodecBytes = H264Utils.codecConfigInfoToAVCC(configInfo);
							}
							break;
						case 12: // H.265
							{
								RTPPacketCodecConfigInfo configInfo = H265Utils.extractCodecConfigFromFrame(data, 5, length - 5, this.nalUnitLenHevc);
								if(configInfo != null && configInfo.vps != null && (configInfo.sps != null && configInfo.ppss != null))
									sourceCodecBytes = H265Utils.codecConfigInfoToHVCC(configInfo);
							}
							break;
						case 10: // MPEG-4
							{
								byte[] videoData = new byte[length-5];
								System.arraycopy(data, 5, videoData, 0, videoData.length);
								sourceCodecBytes = MPEG4Utils.extractCodecBytes(videoData);
							}
							break;
						case 11: // MPEG-2
							{
								byte[] videoData = new byte[length-5];
								System.arraycopy(data, 5, videoData, 0, videoData.length);
								sourceCodecBytes = MPEG2Utils.extractCodecBytes(videoData);
							}
							break;
						}
						if(sourceCodecBytes != null)
						{
							// The extracted record is placed after 5 unused leading bytes, so it
							// has the same layout as a config packet.
							codecConfigBytes = new byte[5+sourceCodecBytes.length];
							System.arraycopy(sourceCodecBytes, 0, codecConfigBytes, 5, sourceCodecBytes.length);
							WMSLoggerFactory.getLogger(TranscoderSession.class).info(Base64.split(5 + 109, "") + this.getContextStr() + Base64.split(37 + 55, ""));
						}

					}
					
					// Longer than 5 means there is payload after the header slot.
					if(codecConfigBytes != null && codecConfigBytes.length > 5)
					{
						if(this.codecConfigFailed)
						{
							// the last config bytes failed, so reset the decoder before trying this config
							this.initVideoDecoder(codecId, false);	    			
						}
						rt = this.nativeSession.videoDecoderDecodeCodecConfig(this.nativeObj, codecConfigBytes, 5L, codecConfigBytes.length - 5);
						this.doNativeLogging();
		
						if(rt != 0)
						{
							// The hex dump is limited to the first 256 payload bytes.
							int outputLen = Math.min(256, codecConfigBytes.length - 5);
							WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.copyValueOf("", 11 + 49) + this.getContextStr() + Base64.split(9 - -15, "") + rt + "" + outputLen + "" + (codecConfigBytes.length - 5) + Base64.split(768 / 139, "") + BufferUtils.encodeHexString(codecConfigBytes, 5, outputLen));
							// codec config bytes contain bad data
							this.codecConfigFailed = true;
						}
						else
						{
							this.codecConfigFailed = false;
							// hold onto codec bytes once decodable config is found
							if(codecConfigBytes != null && codecConfigBytes.length > 5)
							{
								// A copy is kept so the backlog reset below can replay exactly the
								// config that worked.
								this.codecConfigBytes = new byte[codecConfigBytes.length];
								System.arraycopy(codecConfigBytes, 0, this.codecConfigBytes, 0, this.codecConfigBytes.length);
							}
							this.extractConfigFromFrames = false;
						}
					}
				}
					
				// Stops here for config packets, for all-pass-through sessions and until setup and
				// a successful config are both done.
				if(!activeVideoEncoder || isConfig || this.encoderInitPending || this.encoderParamsPending || this.extractConfigFromFrames)
				{
					return;
				}
			
				// The reset waits for a key frame, so the reinitialized decoder starts at a
				// decodable picture. For example, with a limit of 150, it fires when 150 or more
				// frames are pending as a key frame arrives.
				if(this.pendingFrameMax > 0 && isKeyFrame && (this.pendingFrames.size() >= this.pendingFrameMax))
				{
					// too many frames are pending, so reset the decoder and restart it from this key frame
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.split(13 * 9, "") + getContextStr() + Base64.split(993 / 216, "") + pendingFrames.size() + JSON.copyValueOf("", 310 / 64) + pendingFrameMax + Base64.split(3 * 5, ""));
					
					// Entries are dropped because a fresh decoder will not output frames for them.
					this.pendingFrames.clear();
					this.initVideoDecoder(codecId, false);
					if(this.codecConfigBytes != null)
					{
						// inject config into reloaded decoder
						rt = this.nativeSession.videoDecoderDecodeCodecConfig(this.nativeObj, this.codecConfigBytes, 5L, this.codecConfigBytes.length - 5);
						this.doNativeLogging();
						if(rt != 0)
						{
							WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.copyValueOf("", 807 / 119) + this.getContextStr() + Base64.split(681 / 106, "") + rt);
						}
					}
				}
				
				this.sessionVideo.notifyOnBeforeDecodeFrame(this.streamSourceVideo, frameCount);
				
				// This holder is handed to the scaler when the decoder returns a frame with the
				// same timecode.
				TranscoderDecodedFrame tempHolder = new TranscoderDecodedFrame();
				tempHolder.timecode = timecode;
				tempHolder.frameType = frameType;
				
				TranscoderVideoFrameInfo frameInfo = null;
				// SEI units are collected only for H.264 and H.265, and only when the transcoder
				// asks for them.
				if((codecId == 7 || codecId == 12) && this.liveStreamTranscoder.isExtractSEIDataFromDecodedStream())
				{
					List<IPacketFragment> seiNALUnits = new ArrayList<IPacketFragment>();
					switch(codecId)
					{
						case 7:
							H264Utils.getSEINALUnits(data, 5, length-5, seiNALUnits, nalUnitLenAvc);
							break;
						case 12:
							H265Utils.getSEINALUnits(data, 5, length-5, seiNALUnits, nalUnitLenHevc);
							break;
					}
					if(seiNALUnits.size() > 0)
					{
						if(frameInfo == null)
							frameInfo = new TranscoderVideoFrameInfo(tempHolder);
						frameInfo.setSEINALUnits(seiNALUnits);
					}
				}
				if(lastPacket.isExtraData())
				{
					Map<String, Object> extraData = lastPacket.extraDataClone();
					if(extraData != null)
					{
						if(frameInfo == null)
							frameInfo = new TranscoderVideoFrameInfo(tempHolder);
						frameInfo.setExtraData(extraData);
					}
				}				
				if(frameInfo != null)
				{
					// Frame info is stored by the same timecode, and trimFrameInfo keeps the store
					// from growing without bound.
					this.streamSourceVideo.putFrameInfo(timecode, frameInfo);
					this.streamSourceVideo.trimFrameInfo();
				}		

				// A second frame with the same timecode replaces the first entry, so only one
				// decoded output can be matched to it.
				this.pendingFrames.put(new Long(timecode), tempHolder);
				
				if(this.firstFrameLogPending)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).info(Base64.split(51 * 43, "") + this.getContextStr() + Base64.split(127 - 12, "") + length + Base64.split(59 * 55, "") + timecode + JSON.copyValueOf("", 65 - 8) + frameType);
					this.firstFrameLogPending = false;
				}
				// Only the payload after the 5-byte header goes to the decoder, along with the
				// timecode and frame type.
				this.nativeSession.videoDecoderAddFrame(this.nativeObj, data, 5L, length - 5, timecode, frameType);
				this.doNativeLogging();
				
				// While this is true, run stops popping new packets, apart from get-frame
				// requests, until the polling below clears it.
				this.sessionVideo.setPacketInProcess(true);

				this.sessionVideo.notifyOnAfterDecodeFrame(this.streamSourceVideo, frameCount);
				frameCount++;
				this.lastPacket = lastPacketHolder;
			}

			// request a frame from the decoder
			TranscoderLongByReference status = new TranscoderLongByReference();
			TranscoderLongByReference timecodeRef = new TranscoderLongByReference();
			if(!lastPacketIsDoubleRateGetFrame)
			{
				int attempts = 0;
				while(true)
				{
					if(!this.isActive())
					{
						this.sessionVideo.setPacketInProcess(false);
						return;
					}
					
					attempts++;
					if(attempts > 100)
					{
						WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.split(-18 - 56, "") + getContextStr() + Base64.split(417 / 102, ""));
						this.sessionVideo.setPacketInProcess(false);
						return;
					}
					
					status.value = 0;
					timecodeRef.value = -1;
					
					// For example, frame 17 with 8 buffer sets uses slot 1.
					long nextFrame = decoderNextFrame % decoderFrameTotal;
					rt = this.nativeSession.videoDecoderDecode(this.nativeObj, nextFrame, status, timecodeRef);
					this.doNativeLogging();
					this.decodeCallCount++;
					if(rt != 0)
					{
						this.sessionVideo.setPacketInProcess(false);
						return;
					}
					
					boolean exitLoop = false;
					
					TranscoderDecodedFrame frameHolder = null;
					// status bit 0x01 or 0x40: stop requesting frames for this packet
					if((status.value & 1L) == 1L || (status.value & 0x40L) == 0x40L)
					{
						this.sessionVideo.setPacketInProcess(false);
						exitLoop = true;
					}
					
					// status bits 0x02 and 0x04: a decoded frame is available
					if((status.value & 2L) == 2L && (status.value & 4L) == 4L)
					{
						// -1 means the decoder returned no timecode, so no holder matches and the
						// frame is dropped.
						if(timecodeRef.value != -1)
						{
							// drop pending entries older than this frame so
							// lost frames don't make the set grow
							Long key = new Long(timecodeRef.value);
							// headMap is a live view, so clearing it removes the entries from
							// pendingFrames. For example, with keys 1000, 1033 and 1066 and output
							// 1033, entry 1000 is dropped, 1033 is matched and 1066 is kept.
							SortedMap<Long, TranscoderDecodedFrame> keysLessThan = this.pendingFrames.headMap(key);
							if(keysLessThan.size() > 0)
							{
								keysLessThan.clear();
							}
							// Returns null when the entry was already dropped, for instance by a
							// backlog reset, and the frame is then not sent.
							frameHolder = this.pendingFrames.remove(key);    				
						}
						
						// pass the result to the video scaling or encoding worker
						// there should only be a frame holder if there is an active
						// output for this frame, otherwise just drop it
						boolean lastFrame = (status.value & 8L) == 8L;
						// The counter and the scaler queue change under the session lock, so
						// readers see them together.
						synchronized(this.lock)
						{
							if(frameHolder != null)
							{
								this.sessionVideo.incDecoderSentFrames();
								if(this.videoScalerWorker != null)
								{
									frameHolder.decoderNextFrame = decoderNextFrame;
									this.videoScalerWorker.addDecodedFrame(frameHolder);
								} 
							}
						}	
						// with double rate deinterlacing, queue a request for the second frame of this packet
						if(frameHolder != null && (this.lastPacket != null && this.deinterlaceDoubleRate))
						{
							TranscoderAMFPacketHolder packetHolder = new TranscoderAMFPacketHolder(this.lastPacket.packet);
							packetHolder.isDoubleRateGetFrame = true;
							// Index 0 puts the request at the head of the queue, where run lets it
							// through even while a packet is in process.
							this.sessionVideo.addPacket(packetHolder, 0);
						}

						exitLoop = true;
					}
					if(exitLoop)
					{
						break;
					}
				}		
			}
			else
			{
				status.value = 0;
				timecodeRef.value = -1;
				
				long nextFrame = decoderNextFrame % decoderFrameTotal;

				// The same slot calculation as the decode loop picks the buffer set for the extra
				// frame.
				this.nativeSession.videoDecoderGetFrame(this.nativeObj, nextFrame, timecodeRef);
				this.doNativeLogging();
				this.decodeCallCount++;
					
				// pass the result to the video scaling or encoding worker
				TranscoderDecodedFrame frameHolder = new TranscoderDecodedFrame();
				frameHolder.frameType = 2L;
				frameHolder.timecode = timecodeRef.value;
						
				synchronized(this.lock)
				{
					if(frameHolder != null)
					{
						this.sessionVideo.incDecoderSentFrames();
						if(this.videoScalerWorker != null)
						{
							frameHolder.decoderNextFrame = decoderNextFrame;
							this.videoScalerWorker.addDecodedFrame(frameHolder);
						} 
					}
				}	
						
			}
	   
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.copyValueOf("", 126 / 42) + getContextStr() + JSON.copyValueOf("", -19 + 70), e);
		}
	}

}
