/*
 * Decodes the audio of a live stream so that audio encoder workers can re-encode it. Callers queue
 * incoming packets on the shared session audio state, and `run` pops them one at a time under the
 * session lock. It then processes each packet outside that lock. Codec parameters come from a
 * codec-config packet or from the first media packets. The native decoder and the encoders are set
 * up next, and after the first decoded frame the encoders are initialized with the decoder's real
 * sample rate and channel count. Each later frame is decoded into a ring of decoder frame slots,
 * and every non-pass-through encoder is told which slot to read.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.ac3.AC3Frame;
import com.lanteza.wms.media.ac3.AC3Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.speex.SpeexUtils;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.util.Iterator;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class TranscoderWorkerAudioDecoder extends TranscoderWorkerBase
{
	private TranscoderStreamSourceAudio streamSource = null;
	private TranscoderWorkerAudioEncoder audioEncoder = null;
    private TranscoderSessionAudio sessionAudio = null;
	/**
	 * Cleared once `initDecoder` has run and, for a codec-config packet, the native decoder
	 * accepted the config. It stays true while the session has no encoders.
	 */
	private boolean needsDecoderInit = true;
	private boolean needsEncoderSetup = true;
	/**
	 * Set false only by `initDecoder` when MP3 layer 3 arrives at an unsupported sample rate;
	 * after that no frame is ever decoded.
	 */
	private boolean decoderEnabled = true;
	/**
	 * For MP3 this is overwritten with the layer read from the stream header, and `initDecoder`
	 * uses it in place of the transcoder's choice.
	 */
	private int decoderImplementation = 3;
	/**
	 * MP3 sample rate taken from the stream header. It stays -1 until an MP3 header has been
	 * parsed.
	 */
	private int sampleRate = -1;
	/**
	 * Counts packets rejected by `isValidPacket`. It is never reset.
	 */
	private long skippedPackets = 0;

    /**
     * Must run before any packet is handled. The lock is taken from the session audio, so this
     * worker and the callers of `handlePacket`, `markEncoderFrameDone` and
     * `incDecoderCurrentFrame` all serialize on the same monitor.
     */
    public void init(LiveStreamTranscoder transcoder, TranscoderStreamSourceAudio streamSource)
    {
		this.contextStr = transcoder.getContextStr();
    	super.init(transcoder);
		this.sessionAudio = this.transcodingSession.getSessionAudio();
		this.lock = this.sessionAudio.getLock();
		this.streamSource = streamSource;
    }
    
    
    /**
     * Runs two native steps, and the second is attempted only if the first returned 0. The first
     * creates one buffer per decoder frame slot (`getDecoderTotalFrames`). The second allocates
     * each buffer for a fixed source sample count. Codec ids 1, 2, 7, 8 and 11 use 2048 samples,
     * and 10 or any other id keeps 1024. Failures are only logged.
     */
    private final void allocateDecoderBuffers(int codecId, int channels, int sampleRate)
    {
    	long nativeErr = 0;
		try
		{
	    	nativeErr = this.nativeSession.audioDecoderBuffersCreate(nativeObj, sessionAudio.getDecoderTotalFrames());
	    	doNativeLogging();
	    	if(nativeErr != 0)
	    	{
		        WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.split(1763,"") + getContextStr() +  JSON.copyValueOf("",5) + nativeErr);
	    	}
	    	else
	    	{
	    		long srcSampleCount = 1024;
	    		switch (codecId)
		    	{
		    		case 1: // AC3
		    			srcSampleCount = 2048;
		    			break;
		    		case 2: // MP3
		    			srcSampleCount = 2048;
		    			break;
		    		
		    		case 7:
		    		case 8:
		    			srcSampleCount = 2048;
		    			break;

	    			case 11: // Speex
	    				srcSampleCount = 2048;
	    				break;

		    		case 10: // AAC
		    			srcSampleCount = 1024;
		    			break;
		    	}
	    		
		    	nativeErr = this.nativeSession.audioDecoderBuffersAllocate(nativeObj, srcSampleCount, channels, sampleRate);
		    	doNativeLogging();
		    	if(nativeErr != 0)
		    	{
			        WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.copyValueOf("",3) + getContextStr() +  Base64.split(81,"") + nativeErr);
		    	}
	    	}
		}
		catch (Exception e)
		{
	        WMSLoggerFactory.getLogger(TranscoderWorkerAudioDecoder.class).error(JSON.copyValueOf("",-81) + getContextStr() +  JSON.copyValueOf("",2065), e);
		}
    }
    
    /**
     * Only 32000, 44100 and 48000 return true; this gates MP3 layer 3 in `initDecoder`.
     */
    final boolean isSampleRateSupported(int sampleRate)
    {
    	return (sampleRate == 44100 || sampleRate == 48000 || sampleRate == 32000);
    }

	/**
	 * Creates the native decoder, applies its parameters and initializes it. Each stage runs only
	 * if the previous one returned 0. On full success it logs the codec info and sets the stream
	 * source's log-stop flag. Errors are logged rather than returned, so the caller cannot tell
	 * whether initialization worked.
	 */
	private final void initDecoder(int codecId)
	{
		long nativeErr = 0;
		
		try
		{
			int selectedImplementation = liveStreamTranscoder.getDecoderAudioImplementation(codecId);

	       	// MP3 uses the stream's layer as implementation; layer 3 needs a supported sample rate
	    	if (codecId == 2)
	    	{
	    		selectedImplementation = decoderImplementation;
	       		
	    		if (selectedImplementation == 3 && 
	    			!isSampleRateSupported(sampleRate))
	    		{
			    	WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.copyValueOf("",6) + getContextStr() +  Base64.split(172,"") + sampleRate + JSON.copyValueOf("",779));
	    			decoderEnabled = false;
	    			return;
	    		}
	    	}
			
			nativeErr = this.nativeSession.audioDecoderCreate(nativeObj, codecId, selectedImplementation);
			doNativeLogging();
	    	if(nativeErr != 0)
	    	{
		        WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.copyValueOf("",48) + getContextStr() +  Base64.split(2107,"") + nativeErr);
	    	}
	    	else
	    	{
	    		nativeErr = this.nativeSession.audioDecoderApplyParameters(nativeObj);	    			
				doNativeLogging();
		    	if(nativeErr != 0)
		    	{
			        WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.split(4,"") + getContextStr() +  Base64.split(2419,"") + nativeErr);
		    	}
		    	else
		    	{
					nativeErr = this.nativeSession.audioDecoderInitialize(nativeObj);	
					doNativeLogging();
			    	if(nativeErr != 0)
			    	{
				        WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.copyValueOf("",147) + getContextStr() +  JSON.copyValueOf("",-59) + nativeErr);
			    	}
			    	else
			    	{
						MediaCodecInfoAudio codecInfo = sessionAudio.getCodecInfo();
						StringBuffer buf = new StringBuffer();
				    	if (codecInfo != null)
				    	{
				        	buf.append(Base64.split(82,"") + FLVUtils.audioCodecToString(codecInfo.getCodecId()) + JSON.copyValueOf("",901));
				        	// For codec ids 10 and 2 the object type is printed as an AAC profile
				        	// name, and for other codecs as a plain number.
				        	buf.append(JSON.copyValueOf("",146) + 
				        			((codecInfo.getCodecId() == 10 || codecInfo.getCodecId() == 2) 
				        					? AACUtils.profileObjectTypeToString(codecInfo.getAudioObjectType()) : codecInfo.getAudioObjectType()+"") 
				        					+ JSON.copyValueOf("",5));
				        	buf.append(JSON.copyValueOf("",969) + codecInfo.getAudioSampleFrequency() + JSON.copyValueOf("",36));
				        	buf.append(Base64.split(5,"") + codecInfo.getAudioChannels());
				    	}
						WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(buf.toString()+"", null, JSON.copyValueOf("",32), "", 200, liveStreamTranscoder.getStreamName());
						streamSource.setLogStop(true);
			    	}
		    	}
	    	}
		}
		catch (Exception e)
		{
	        WMSLoggerFactory.getLogger(TranscoderWorkerAudioDecoder.class).error(JSON.copyValueOf("",969) + getContextStr() +  JSON.copyValueOf("",147),e);
		}
	}

    @Override
    protected boolean isWorkWaiting()
    {
    	synchronized(lock)
    	{
	        // An inactive worker reports no work, even if packets are still queued.
	        return active ? sessionAudio.isDecoderWorkWaiting() : false;
    	}
    }

    public void handlePacket(IMediaStream stream, AMFPacket amfPacket)
    {
    	synchronized(lock)
    	{
    		// Queues under the lock, then calls `runIfNeeded` while still holding it.
    		sessionAudio.addPacket(new TranscoderAMFPacketHolder(amfPacket));
    		runIfNeeded();
    	}
    }
    
    /**
     * Called when an encoder has finished with a decoder frame slot, so the session can free that
     * slot for reuse.
     */
    public void markEncoderFrameDone(long decoderNextFrame)
    {
    	synchronized(lock)
    	{
    		sessionAudio.markEncoderFrameDone(decoderNextFrame);
    		runIfNeeded();
    	}
    }
    
    public void incDecoderCurrentFrame()
    {
		synchronized(lock)
		{
			sessionAudio.incDecoderCurrentFrame();
			runIfNeeded();
		}
    }
    
    /**
     * Each pass pops at most one packet under the lock and decodes it outside the lock, so
     * producers are not blocked during native work. The loop ends when the worker is inactive,
     * more than `maxCycleCount` packets have been processed, no decoder frame slot is free
     * (negative next frame), or the queue is empty.
     */
    @Override
    public void run()
    {
    	int cycles = 0;
		
		while(true)
		{
			try
			{
				AMFPacket amfPacket = null;
				long decoderNextFrame = -1;
	    		boolean doProcessPacket = true;
				
		    	synchronized(lock)
		    	{
		    		boolean stopRunning = false;
					if(!active || cycles > maxCycleCount)
					{
						stopRunning = true;
					}
					else
					{
						decoderNextFrame = sessionAudio.getDecoderNextFrame();
						if (decoderNextFrame < 0)
						{
							stopRunning = true;
						}
						else
						{
							TranscoderAMFPacketHolder packetHolder = sessionAudio.popPacket();
							if (packetHolder != null)
							{
								amfPacket = packetHolder.packet;
								// When the decoder filter is 255, non-config packets are popped
								// and dropped, but codec-config packets still go through so the
								// decoder can be configured.
								if (amfPacket != null && !FLVUtils.isAudioCodecConfig(amfPacket))
								{
									if (sessionAudio.getDecoderFilter() == 255)
										doProcessPacket = false;
								}
								// Only packets that will be processed count towards
								// `maxCycleCount`, so a run of filtered packets does not end the
								// loop early.
								if (doProcessPacket)
									++cycles;
							}
							else
							{
								stopRunning = true;
							}
						}
					}

					// `isRunning` is cleared and `runIfNeeded` called inside the same lock, so
					// this check and the producers' calls cannot interleave.
					if (stopRunning)
					{
						isRunning = false;
						runIfNeeded();
						return;
					}
		    	}
		
		    	if (doProcessPacket)
		    		processPacket(amfPacket, decoderNextFrame);
			}
			catch (Exception e)
			{
		        // Any exception is logged and the loop moves on to the next packet.
		        WMSLoggerFactory.getLogger(TranscoderWorkerAudioDecoder.class).error(Base64.split(315,"") + getContextStr() +  JSON.copyValueOf("",4),e);
			}
		}
    }
    
    /**
     * Only Speex (codec 11) is checked; packets of every other codec are treated as valid.
     */
    private final boolean isValidPacket(int codecId, byte[] data, int offset, int size, long pts)
	{
		boolean isValid = true;

		switch (codecId)
		{
			case 11: // Speex
	            isValid = SpeexUtils.validatePacket(data, offset, size);
				break;
		}
	
		return isValid;
	}

    /**
     * Handles one packet against one decoder frame slot (`decoderNextFrame`). Only packets of type
     * 8 are processed, and packets of other types are ignored.
     */
    private final void processPacket(AMFPacket amfPacket, long decoderNextFrame)
    {
		long nativeErr = 0;
		
		try
		{
			long decoderTotalFrames = sessionAudio.getDecoderTotalFrames();

			boolean needsDecoding = true;
			
			List<TranscoderWorkerAudioEncoder> encoders = transcodingSession.getAudioEncoderWorkers();
			
			if (amfPacket != null)
			{
				int packetType = amfPacket.getType();
				if (packetType == 8)
				{
					// check for pass-through encoders
					if (sessionAudio.getPassThroughCount() > 0)
					{
						Iterator<TranscoderWorkerAudioEncoder> i = encoders.iterator();
						int encoderCount = 0;
						while (i.hasNext())
						{
							TranscoderWorkerAudioEncoder encoder = i.next();
							if (encoder.isPassThrough())
								encoder.addPassThroughPacket(amfPacket);
							else
								++encoderCount;
						}
						if (encoderCount == 0)
						{
							synchronized(lock)
							{
								sessionAudio.incDecoderSentFrames();
								sessionAudio.markEncoderAllFramesDone();
							}
							needsDecoding = false;
						}
					}
					
					boolean isCodecConfig = FLVUtils.isAudioCodecConfig(amfPacket);
					
					byte[] data = amfPacket.getData();
					int size = amfPacket.getSize();
					// Packets of 2 bytes or less are ignored, even if they are codec config.
					if (size > 2)
					{
						long pts = amfPacket.getAbsTimecode();
						
						int srcDataType = FLVUtils.getAudioCodec(data[0]);
						// The FLV audio tag header is 1 byte. AAC (format 10) adds a packet-type
						// byte, so its payload starts at offset 2.
						int codecConfigOffset = 1;
						if (srcDataType == 10)
							codecConfigOffset = 2;
	
						boolean needsRun = false;
						MediaCodecInfoAudio codecInfo = null;
						if (isCodecConfig)
						{
							if (srcDataType == 10)
							{
				                AACFrame frame = AACUtils.decodeAACCodecConfig(data, codecConfigOffset);
				                if (frame != null)
				                {
				                	// Keeps only the bytes after the header. For example, a 4-byte
				                	// AAC config packet yields a 2-byte config.
				                	byte[] codecConfig = new byte[amfPacket.getSize() - codecConfigOffset];
				                	System.arraycopy(data, codecConfigOffset, codecConfig, 0, codecConfig.length);
				                	codecInfo = new MediaCodecInfoAudio();
				                	codecInfo.setCodecId(10);
				                	codecInfo.setAudioObjectType(frame.getProfileObjectType());
				                	codecInfo.setAudioSamplesPerFrame(frame.getSampleCount());
				                	codecInfo.setAudioChannels(frame.getChannels());
				                	codecInfo.setAudioSampleFrequency(frame.getSampleRate());
				                	codecInfo.setCodecConfig(codecConfig);
				                	sessionAudio.setCodecInfo(codecInfo);
				                	liveStreamTranscoder.notifySessionAudioDecodeCodecInfo(codecInfo);
				                }
							}
			        		// Set for every codec-config packet, even when it is not AAC or could
			        		// not be parsed. This triggers decoder init and encoder setup below.
			        		needsRun = true;
						}
						else
						{
							// Codecs without a config packet are detected from their first media
							// packet, but only while decoder init or encoder setup is still
							// pending.
							if (needsDecoderInit || needsEncoderSetup)
							{
								switch (srcDataType)
								{
									case 1: // AC3
										// AC3 needs at least 8 payload bytes after the 1-byte tag
										// header before a frame is parsed.
										if (amfPacket.getSize() >= 9)
										{
											int packetOffset = 1;
											byte[] packetData = amfPacket.getData();
							                 AC3Frame frame = AC3Utils.decodeAC3Frame(packetData, packetOffset, amfPacket.getSize()-packetOffset);
							                 if (frame != null)
							                 {
							                	 codecInfo = new MediaCodecInfoAudio();
							                	 codecInfo.setCodecId(1);
							                	 codecInfo.setAudioObjectType(0);
							                	 codecInfo.setAudioSamplesPerFrame(frame.getSamplesPerFrame());
							                	 codecInfo.setAudioChannels(frame.getChannels());
							                	 codecInfo.setAudioSampleFrequency(frame.getSampleRate());
							                	 codecInfo.setCodecConfig(AC3Utils.getCodecConfig(frame));
							                	 sessionAudio.setCodecInfo(codecInfo);
							                	 liveStreamTranscoder.notifySessionAudioDecodeCodecInfo(codecInfo);
							     	        	 needsRun = true;
							                 }
										}
										break;

									case 11: // Speex
										// Speex parameters are fixed rather than parsed: mono,
										// 16000 Hz, 320 samples per frame.
										codecInfo = new MediaCodecInfoAudio();
										codecInfo.setCodecId(11);
					                	codecInfo.setAudioObjectType(1);
					                	codecInfo.setAudioSamplesPerFrame(320);
					                	codecInfo.setAudioChannels(1);
										codecInfo.setAudioSampleFrequency(16000);
										sessionAudio.setCodecInfo(codecInfo);
										liveStreamTranscoder.notifySessionAudioDecodeCodecInfo(codecInfo);
						        		needsRun = true;
										break;

									case 2: // MP3
										if (amfPacket.getSize() >= 5)
										{
											byte[] header = new byte[4];
											MP3HeaderData headerData = new MP3HeaderData();
											// The MP3 frame header is the 4 bytes after the tag
											// byte, which is why at least 5 bytes are required.
											System.arraycopy(amfPacket.getData(), 1, header, 0, 4);
	
											int syncHeader = MP3BufferedDecoder.syncHeader((byte)0, header, headerData);
											// A return of 0 means no MP3 header was found. No
											// codec info is then set and `needsRun` stays false,
											// so the next packet tries again.
											if (syncHeader != 0)
											{
												MP3BufferedDecoder.decodeHeader(syncHeader, 0, headerData);
	
												// mode 3 is mono, all other modes are two channels
												int channels = 2;
												switch (headerData.h_mode)
												{
													case 0:
														channels = 2;
														break;
													case 1:
														channels = 2;
														break;
													case 2:
														channels = 2;
														break;
													case 3:
														channels = 1;
														break;
												}
												codecInfo = new MediaCodecInfoAudio();
												codecInfo.setCodecId(2);
												codecInfo.setAudioObjectType(MP3Utils.layerToObjectType(headerData.h_layer));
												codecInfo.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(headerData));
												codecInfo.setAudioChannels(channels);
												codecInfo.setAudioSampleFrequency(MP3BufferedDecoder.frequency(headerData));
												
												// Kept for `initDecoder`, which picks the native
												// implementation from the layer and rejects layer 3
												// at unsupported rates.
												decoderImplementation = headerData.h_layer;
												sampleRate = MP3BufferedDecoder.frequency(headerData);
												
												sessionAudio.setCodecInfo(codecInfo);
												liveStreamTranscoder.notifySessionAudioDecodeCodecInfo(codecInfo);
								        		needsRun = true;
											}
										}
										break;
		
									case 7:
									case 8:
										// Codecs 7 and 8 default to 8000 Hz mono. The rate is
										// replaced by the RTP audio track timescale when the
										// stream, its RTP stream and its audio track can all be
										// found.
										int sampleRate = 8000;
										int channels = 1;

										String streamName = liveStreamTranscoder.getStreamName();
										if (streamName != null)
										{
											IMediaStream stream = liveStreamTranscoder.getAppInstance().getStreams().getStream(streamName);
											if (stream != null)
											{
												RTPStream rtpStream = stream.getRTPStream();
												if (rtpStream != null)
												{
													RTPTrack track = rtpStream.getAudioTrack();
													if (track != null)
														sampleRate = track.getTimescale();
												}
											}
										}

										codecInfo = new MediaCodecInfoAudio();
										codecInfo.setCodecId(srcDataType);
					                	codecInfo.setAudioObjectType(0);
					                	codecInfo.setAudioSamplesPerFrame(1024);
					                	codecInfo.setAudioChannels(channels);
										codecInfo.setAudioSampleFrequency(sampleRate);
										sessionAudio.setCodecInfo(codecInfo);
										liveStreamTranscoder.notifySessionAudioDecodeCodecInfo(codecInfo);
						        		needsRun = true;
										break;
								}
							}
						}

						if (needsDecoding)
						{
							if (needsRun)
							{
								// The decoder is created only when at least one encoder exists.
								// Without encoders `needsDecoderInit` stays true, so no frame is
								// decoded even though the encoders are still set up.
								if(sessionAudio.getEncoderCount() > 0 && needsDecoderInit)
								{
									initDecoder(srcDataType);
									
									if (isCodecConfig)
									{
										// On failure this returns before `needsDecoderInit` is
										// cleared, so initialization is retried on a later packet
										// that sets `needsRun`.
										nativeErr = this.nativeSession.audioDecoderDecodeCodecConfig(nativeObj, data, codecConfigOffset, size-codecConfigOffset);
										doNativeLogging();
										if(nativeErr != 0)
										{
									        WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.split(80,"") + getContextStr()+  Base64.split(44,"") + nativeErr);
									        return;
										}
									}

									needsDecoderInit = false;
								}
		
								// set up encoders before the first frame is decoded
								if (needsEncoderSetup)
								{
									// Every encoder is set up, pass-through ones included. This
									// happens only once per worker.
									Iterator<TranscoderWorkerAudioEncoder> i = encoders.iterator();
									while (i.hasNext())
									{
										TranscoderWorkerAudioEncoder encoder = i.next();
										encoder.setupEncoder();
									}
									needsEncoderSetup = false;
								}
							}

							// Codec-config packets are never decoded as audio frames.
							if (!isCodecConfig && !needsDecoderInit && !needsEncoderSetup)
							{
								if (decoderEnabled && sessionAudio.getEncoderCount() > 0)
								{
									long isFirstFrameDecoded = nativeSession.audioDecoderIsFirstFrameDecoded(nativeObj);
									doNativeLogging();
									
									if (isFirstFrameDecoded == 0)
									{
										byte[] firstFrameData = null;

										// Codecs 7 and 8 carry no decodable first frame. Instead
										// the native decoder gets a synthetic 9-byte block: the
										// marker byte 0x01, then the sample rate in 4 bytes, then
										// the channel count in 4 bytes. For example, 8000 Hz mono
										// gives 0x01, 8000, 1.
										if (srcDataType != 7 && srcDataType != 8)
											nativeErr = this.nativeSession.audioDecoderDecodeFirstFrame(nativeObj, data, codecConfigOffset, size-codecConfigOffset);
										else
										{
								        	int sampleRate = 8000;
								        	int channels = 1;

											firstFrameData = new byte[9];
								        	
								        	int firstFrameOffset = 0;
								        	firstFrameData[firstFrameOffset++] = (byte)0x01;

											String streamName = liveStreamTranscoder.getStreamName();
											if (streamName != null)
											{
												IMediaStream stream = liveStreamTranscoder.getAppInstance().getStreams().getStream(streamName);
												if (stream != null)
												{
													RTPStream rtpStream = stream.getRTPStream();
													if (rtpStream != null)
													{
														RTPTrack track= rtpStream.getAudioTrack();
														if (track != null)
															sampleRate = track.getTimescale();
													}
												}
											}

										   	BufferUtils.intToByteArray(sampleRate, firstFrameData, firstFrameOffset, 4);
											firstFrameOffset += 4;

										   	BufferUtils.intToByteArray(channels, firstFrameData, firstFrameOffset, 4);
								          	
											nativeErr = this.nativeSession.audioDecoderDecodeFirstFrame(nativeObj, firstFrameData, 0, firstFrameData.length);
										}
										doNativeLogging();
										if (nativeErr != 0)
										{
									        WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.copyValueOf("",-55) + getContextStr()+  JSON.copyValueOf("",103) + nativeErr);
									        return;
										}

										isFirstFrameDecoded = nativeSession.audioDecoderIsFirstFrameDecoded(nativeObj);
										// If the decoder still reports no first frame, this packet
										// yields nothing and the next packet retries.
										if (isFirstFrameDecoded == 0)
											return;
							
										// The real rate and channel count are read back from the
										// native decoder. The encoders are initialized with them
										// before the decoder buffers are allocated and the values
										// are recorded in the session.
										TranscoderLongByReference sampleRateRef = new TranscoderLongByReference();
										this.nativeSession.audioDecoderGetSampleRate(nativeObj, sampleRateRef);
										doNativeLogging();
										int sampleRate = (int)sampleRateRef.value;
										
										TranscoderLongByReference channelsRef = new TranscoderLongByReference();
										this.nativeSession.audioDecoderGetChannels(nativeObj, channelsRef);
										doNativeLogging();
										int channels = (int)channelsRef.value;
							
										Iterator<TranscoderWorkerAudioEncoder> i = encoders.iterator();
										while (i.hasNext())
										{
											TranscoderWorkerAudioEncoder encoder = i.next();
											encoder.initializeEncoder(channels, sampleRate);
										}
										
										allocateDecoderBuffers(srcDataType, channels, sampleRate);
										sessionAudio.setDecoderAudioInfo(channels, sampleRate);										
									}
									
									// Also true right after the first-frame step, so that same
									// packet is decoded as a frame in this call.
									if (isFirstFrameDecoded != 0)
									{
										nativeErr = 0;
										long nativeDecoderNextFrame = 0;
										boolean isValidDecoderPacket = isValidPacket(srcDataType, data, codecConfigOffset, size-codecConfigOffset, pts);
										if (isValidDecoderPacket)
										{										
											// Frame numbers increase without bound, while the
											// native slots form a ring. For example, frame 19 with
											// 8 slots lands in slot 3.
											nativeDecoderNextFrame = decoderNextFrame % decoderTotalFrames;
											nativeErr = this.nativeSession.audioDecoderDecodeFrame(nativeObj, data, codecConfigOffset, size-codecConfigOffset, pts, nativeDecoderNextFrame);
										}
										else
										{
											// only log warning for every 250 packets									
											if(skippedPackets % 250 == 0)
											{
												WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.copyValueOf("",105) + getContextStr() +  "" + FLVUtils.audioCodecToString(srcDataType) +Base64.split(-40,"") + (skippedPackets+1));
											}
											++skippedPackets;
										}
										
										doNativeLogging();
										if(nativeErr != 0)
										{
									        WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.copyValueOf("",137) + getContextStr() + Base64.split(170,"") + nativeErr);
										}
										else
										{
											// Each non-pass-through encoder gets a frame holding
											// the absolute frame number. The session then records
											// how many encoders were given that frame. If there
											// are no such encoders, no counter is added.
											synchronized(lock)
											{
												sessionAudio.incDecoderSentFrames();
												int encoderIndex = 0;
												Iterator<TranscoderWorkerAudioEncoder> i = encoders.iterator();
												while (i.hasNext())
												{
													TranscoderWorkerAudioEncoder encoder = i.next();
													if (encoder.isPassThrough())
														continue;

													++encoderIndex;
													TranscoderDecodedFrame decodedFrame = new TranscoderDecodedFrame();
													decodedFrame.decoderNextFrame = decoderNextFrame;
													encoder.addEncoderFrame(decodedFrame);
												}
												if (encoderIndex > 0)
													sessionAudio.addEncoderFrameCounter(decoderNextFrame, encoderIndex);
											}
										}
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
	        // An exception abandons only this packet; the caller's loop keeps running.
	        WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.copyValueOf("",57) + getContextStr() +  JSON.copyValueOf("",-96),e);
		}
    }
    

}
