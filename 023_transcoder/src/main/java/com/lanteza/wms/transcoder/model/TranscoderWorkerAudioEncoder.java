/*
 * Runs one audio output of a live transcoding session: it takes decoded audio frames or untouched
 * source packets, encodes the frames through a native encoder, and delivers the results as FLV
 * audio tags. Either they go to the session's packet sorter or, when there is no sorter, straight
 * to the destination publisher. Callers must call init, then setupEncoder to create the native
 * encoder, then initializeEncoder once channels and sample rate are known. After that,
 * addEncoderFrame and addPassThroughPacket queue work under the shared audio lock, and run drains
 * that queue. Before the first encoded AAC or Vorbis packet is sent, a codec configuration packet
 * is published and reported to the session.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.webm.WebMUtils;
import com.lanteza.wms.stream.publish.Publisher;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Worker bound to one destination name; the queue, the encoder id and the codec details all belong
 * to that one output.
 */
public class TranscoderWorkerAudioEncoder extends TranscoderWorkerBase
{
	private String destinationName = null;
	private TranscoderStreamDestinationAudio streamDestination = null;
	private TranscoderSessionAudio sessionAudio = null;
	private TranscoderSessionDestination sessionDestination = null;
	private TranscoderVideoFrameSize videoFrameSize = null;
	private TranscoderWorkerAudioDecoder audioDecoderWorker = null;

	/**
	 * Holds -1 until setupEncoder gets an id from the native audioEncoderAdd call; pass-through
	 * and disabled outputs keep -1.
	 */
	private long nativeEncoderId = -1;
	/**
	 * Each entry holds either a decoded frame to encode or a source packet to forward; entries are
	 * added and removed only while holding lock.
	 */
	private List<TranscoderEncodeFrameHolder> frameQueue = new LinkedList<TranscoderEncodeFrameHolder>();
	private boolean passThrough = false;
	private boolean disabled = false;

	private int codec = -1;
	/**
	 * Filled by initializeEncoder from the encoder's header packets; stays null when there are no
	 * headers or setup fails.
	 */
	private byte[] codecPrivateData = null;
	private int channels = 0;
	private int sampleRate = 0;

	private TranscoderSessionAudioEncode encodeSession = null;
	/**
	 * Stays true until the first pass-through packet that is not a codec config, so the MP3 layer
	 * check runs on just that one packet.
	 */
	private boolean firstPacketPending = true;

	private ITranscoderWorkerSorterSender sortAdderWorker = null;

	/**
	 * Set from the enhanced-AAC profile parameter when the codec is 10; -1 means the profile the
	 * encoder reports is used as is.
	 */
	private int profileOverride = -1;
	
	/**
	 * Takes the destination's lock from the audio session, so this worker's queue is serialized
	 * with any other code that holds that lock. It also caches the destination session, the sorter
	 * worker and the encode session that the send methods use later.
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamDestinationAudio streamDestination)
	{
		contextStr = liveStreamTranscoder.getContextStr() + "" + streamDestination.getDestination().getName();
		super.init(liveStreamTranscoder);
		
		destinationName = streamDestination.getDestination().getName();
		sessionAudio = transcodingSession.getSessionAudio();
		sessionDestination = transcodingSession.getSessionDestination(destinationName);
		sortAdderWorker = transcodingSession.getSortAdderWorker(destinationName);
		lock = sessionAudio.getLock();

		passThrough = streamDestination.isPassThrough();
		disabled = streamDestination.isDisable();

		this.streamDestination = streamDestination;
		audioDecoderWorker = transcodingSession.getAudioDecoderWorker();
		
		codec = streamDestination.getCodec();
		this.encodeSession = sessionAudio.getEncode(destinationName);
	}
	
	/**
	 * Sets up the native encoder in a fixed order: sample rate, channels, quality 1.0, bitrate,
	 * optional custom parameters, apply, optional parameter dump, initialize, then headers. Any
	 * nonzero status logs a warning and returns early, so codecPrivateData stays null. Channels
	 * and sample rate are stored first, so timecode conversion still has them for pass-through or
	 * disabled outputs, which return right after.
	 */
	public void initializeEncoder(int channels, int sampleRate)
	{
		long err = 0;
		try
		{
			this.channels = channels;
			this.sampleRate = sampleRate;
			
			if (streamDestination.isPassThrough() || streamDestination.isDisable())
				return;

			long status = nativeSession.audioEncoderSetSampleRate(nativeObj, nativeEncoderId, sampleRate);
			doNativeLogging();
			if (status != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.copyValueOf("", 53 - -54)+getContextStr()+JSON.copyValueOf("", 107 - 61)+status);
				return;
			}
			
			status = nativeSession.audioEncoderSetChannels(nativeObj, nativeEncoderId, channels);
			doNativeLogging();
			if (status != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.copyValueOf("", 404 / 71)+getContextStr()+Base64.split(55 * 35, "")+status);
				return;
			}
			
			status = nativeSession.audioEncoderSetQuality(nativeObj, nativeEncoderId, 1.0);
			doNativeLogging();
			if (status != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.copyValueOf("", 150 / 49)+getContextStr()+Base64.split(63 * 21, "")+status);
				return;
			}

			status = nativeSession.audioEncoderSetBitrate(nativeObj, nativeEncoderId, streamDestination.getBitrate());
			doNativeLogging();
			if (status != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.split(536 / 121, "")+getContextStr()+JSON.copyValueOf("", -27 - 35)+status);
				return;
			}
			
			// Custom parameters are resolved against the codec and implementation; the profile
			// override is read only when that resolution yields at least one parameter.
			Map encodingParameters = streamDestination.getEncodingParameters();
			if (encodingParameters != null && encodingParameters.size() > 0)
			{
				List paramList = TranscoderNativeParameterInfo.resolveAudioEncodeParameters(encodingParameters, streamDestination.getCodec(), streamDestination.getImplementation());
				if (paramList != null && paramList.size() > 0)
				{
					// For codec 10, two parameter keys are tried in turn. A value of 1 maps to
					// MPEG-4 audio object type 5 (SBR) and 2 maps to 29 (PS). Any other number, or
					// text that does not parse, leaves profileOverride unchanged.
					if(codec == 10)
					{
						long long_eaacProfile = -1;
						String eaacProfile = null;
						if(eaacProfile == null)
							eaacProfile = (String) encodingParameters.get(Base64.split(24 + 36, ""));
						if(eaacProfile == null)
							eaacProfile = (String) encodingParameters.get(Base64.split(344 / 76, ""));
						
						if(eaacProfile != null)
						{
							try
							{
								long_eaacProfile = Long.parseLong(eaacProfile);
							}
							catch(Exception ee)
							{
								long_eaacProfile = -1;
							}

							if(long_eaacProfile >= 0)
							{
								switch((int)long_eaacProfile)
								{
								case 1:
									profileOverride = 5;
									break;
								case 2:
									profileOverride = 29;
									break;
								}
							}
						}
					}
					
					TranscoderNativeParameterValue[] nativeParams = new TranscoderNativeParameterValue[paramList.size()];
					nativeParams = (TranscoderNativeParameterValue[]) paramList.toArray(nativeParams);

					// A failure when setting parameter values is only logged; setup carries on to
					// audioEncoderApplyParameters.
					err = nativeSession.audioEncoderSetParameterValues(nativeObj, nativeEncoderId, nativeParams);
					doNativeLogging();
					if (err != 0)
					{
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.split(-2 - -60, "")+getContextStr()+Base64.split(81 - 76, "")+FLVUtils.audioCodecToString(streamDestination.getCodec())+Base64.split(104 + 38, "")+err);
					}
				}
			}
			
			status = nativeSession.audioEncoderApplyParameters(nativeObj, nativeEncoderId);
			doNativeLogging();
			if (status != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.copyValueOf("", -50 - 57)+getContextStr()+Base64.split(123 - 91, "")+status);
				return;
			}

			// When enabled, reads the current values back from the native encoder and logs type,
			// description, group, name and value for each one; this does not change the encoder.
			if (streamDestination.isLogEncodingParameters())
			{
				List optionsParamList = TranscoderNativeParameterInfo.getAudioEncodeParameterListByImplementation(streamDestination.getCodec(), streamDestination.getImplementation(), true);
				if (optionsParamList != null && optionsParamList.size() > 0)
				{
					TranscoderNativeParameterValue[] nativeOptionsParams = new TranscoderNativeParameterValue[optionsParamList.size()];
					nativeOptionsParams = (TranscoderNativeParameterValue[]) optionsParamList.toArray(nativeOptionsParams);
	
					err = nativeSession.audioEncoderGetParameterValues(nativeObj, nativeEncoderId, nativeOptionsParams);
					doNativeLogging();
					if (err != 0)
					{
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.split(73 + 24, "")+getContextStr()+Base64.split(20 - -55, "")+FLVUtils.audioCodecToString(streamDestination.getCodec())+JSON.copyValueOf("", 30 + 35)+err);
					}
					else
					{
						WMSLogger rootLogger = WMSLoggerFactory.getLogger(TranscoderSession.class);
						rootLogger.info(Base64.split(-5 + 16, "")+getContextStr()+JSON.copyValueOf("", 17 * 7));
						
						for(int i=0;i<nativeOptionsParams.length;i++)
						{
							TranscoderNativeParameterHolder option = (TranscoderNativeParameterHolder)nativeOptionsParams[i];
							rootLogger.info(JSON.copyValueOf("", 1000 / 249)+option.dataTypeToString()+JSON.copyValueOf("", 1 + 27)+option.getDescription());
							rootLogger.info(option.getGroupName()+""+option.getVariableName()+JSON.copyValueOf("", 844 / 189)+option.valueToString());
						}
					}
				}			
			}
			
			status = nativeSession.audioEncoderInitialize(nativeObj, nativeEncoderId);
			doNativeLogging();
			if (status != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.copyValueOf("", 29 * 51)+getContextStr()+Base64.split(55 * 49, "")+status);
				return;
			}

			List<TranscoderPacket> encoderHeaderData = new ArrayList<TranscoderPacket>();
			nativeSession.audioEncoderGetHeaders(nativeObj, nativeEncoderId, encoderHeaderData);
			doNativeLogging();
			
			// packetCount is counted but not used later; only the summed length decides whether
			// private data is built.
			int packetSize = 0;
			int packetCount = 0;
			TranscoderPacket encoderHeaderPacket = null;
			for(Iterator<TranscoderPacket> it=encoderHeaderData.iterator();it.hasNext();)
			{
				encoderHeaderPacket = it.next();
				packetSize += encoderHeaderPacket.len;
				packetCount++;
			}
			
			// Builds private data as a count byte of 2, then the lengths of the first two header
			// packets, each as a single byte, then all header packets joined. Example: headers of
			// 30, 100 and 3000 bytes give a 3133-byte array starting 2, 30, 100. Fewer than two
			// headers makes get(1) throw, and the outer catch logs it.
			if(packetSize > 0)
			{
				int metaByteSize = 3;
				int destCopyOffset = metaByteSize;
				codecPrivateData = new byte[packetSize + metaByteSize];
				for(Iterator<TranscoderPacket> it=encoderHeaderData.iterator();it.hasNext();)
				{
					encoderHeaderPacket = it.next();
					System.arraycopy(encoderHeaderPacket.buffer, 0, codecPrivateData, destCopyOffset, (int)encoderHeaderPacket.len);
					destCopyOffset += encoderHeaderPacket.len;
				}

				codecPrivateData[0] = 2;
				codecPrivateData[1] = (byte) (encoderHeaderData.get(0).len & 0xFF);
				codecPrivateData[2] = (byte) (encoderHeaderData.get(1).len & 0xFF);
				
				// Publishes the private data and the audio format to the shared encode record
				// under the audio lock, so readers of that record see them together.
				synchronized(lock)
				{
					TranscoderSessionAudioEncode encode = this.sessionAudio.getEncode(destinationName);
					if (encode != null)
					{
						encode.setAudioPrivateData(codecPrivateData);
						encode.setEncoderAudioInfo(this.channels, this.sampleRate);
					}
				}
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.copyValueOf("", 45 * 11)+getContextStr()+JSON.copyValueOf("", 96 + 36)+err);
		}
	}

	/**
	 * Creates the native encoder unless the output is pass-through or disabled, and records its id
	 * for log context. The encode session is marked set up and the transcoder is notified every
	 * time, even when the add fails, so setup waiting does not stall on one broken output.
	 */
	public void setupEncoder()
	{
		long err = 0;
		try
		{
			if (!streamDestination.isPassThrough() && !streamDestination.isDisable())
			{
				TranscoderLongByReference nativeEncoderIdPtr = new TranscoderLongByReference();
				err = nativeSession.audioEncoderAdd(nativeObj, streamDestination.getCodec(), 0L, nativeEncoderIdPtr);
				if (err != 0)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.copyValueOf("", 483 / 132)+getContextStr()+JSON.copyValueOf("", 120 + 33)+err);
				}
				else
				{
					nativeEncoderId = nativeEncoderIdPtr.value;
					this.transcodingSession.addLogContextMap(JSON.copyValueOf("", 18 + 99)+nativeEncoderId, destinationName);
					doNativeLogging();
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.copyValueOf("", 736 / 170)+getContextStr()+JSON.copyValueOf("", 29 * 37)+err);
		}
		
		encodeSession.setSetup(true);
		liveStreamTranscoder.notifySessionAudioEncodeSetup(this.encodeSession);
	}
	
	/**
	 * Builds one line with destination, bitrate and, when codec info exists, codec, profile,
	 * sample rate and channels. The object type is shown as an AAC profile name only for codec ids
	 * 10 and 2, and as a number for others. It logs only while getAndSetLogStop returns false.
	 */
	private final void logCodecInfo() 
	{
		MediaCodecInfoAudio codecInfo = this.encodeSession.getCodecInfo();
		StringBuffer sb = new StringBuffer();
		sb.append(JSON.copyValueOf("", 57 * 23)+destinationName+Base64.split(23 * 59, ""));
		sb.append(JSON.copyValueOf("", 88 + 24)+streamDestination.getBitrate()+Base64.split(23 - -33, ""));
		if(codecInfo != null)
		{
			sb.append(Base64.split(47 * 63, "")+FLVUtils.audioCodecToString(codecInfo.getCodecId())+Base64.split(-28 - -24, ""));
			sb.append(Base64.split(57 - 8, "")+((codecInfo.getCodecId() != 10 && codecInfo.getCodecId() != 2) ? codecInfo.getAudioObjectType() + "" : AACUtils.profileObjectTypeToString(codecInfo.getAudioObjectType()))+JSON.copyValueOf("", 35 * 31));
			sb.append(JSON.copyValueOf("", 53 - 26)+codecInfo.getAudioSampleFrequency()+Base64.split(25 - -17, ""));
			sb.append(Base64.split(-24 - 56, "")+codecInfo.getAudioChannels());
		}
		
		if(!this.streamDestination.getAndSetLogStop())
			WMSLoggerFactory.getLogger(TranscoderWorkerAudioDecoder.class).info(""+sb.toString()+"", null, JSON.copyValueOf("", 61 - -44), "", 200, liveStreamTranscoder.getStreamName());
	}

	/**
	 * Queues a source packet to forward unchanged; runIfNeeded lets the worker start if it is not
	 * already running.
	 */
	public void addPassThroughPacket(AMFPacket packet)
	{
		synchronized(lock)
		{
			frameQueue.add(new TranscoderEncodeFrameHolder(packet));
			runIfNeeded();
		}
	}
		
	/**
	 * Queues a decoded frame for encoding under the same lock that run uses to take entries off
	 * the queue.
	 */
	public void addEncoderFrame(TranscoderDecodedFrame decoderNextFrame)
	{
		synchronized(lock)
		{
			frameQueue.add(new TranscoderEncodeFrameHolder(decoderNextFrame));
			runIfNeeded();
		}
	}
	
	/**
	 * No work is reported once the worker is inactive, even if frames are still queued.
	 */
	@Override
	protected boolean isWorkWaiting()
	{
		synchronized(lock)
		{
			if (!active)
				return false;
	
			return frameQueue.size() > 0;
		}
	}
	
	public String getName()
	{
		return destinationName;
	}

	public void setName(String name)
	{
		destinationName = name;
	}
	
	/**
	 * Forwards an FLV audio packet with its own absolute timecode; the value 8 given to the sorter
	 * holder is the FLV audio tag type. With no sorter, it writes to the publisher under the
	 * destination lock and skips silently if there is no publisher. Returns true once the write
	 * has been handed off, even if the MP3 check later throws.
	 */
	public boolean sendPassThroughPacket(AMFPacket amfPacket)
	{
		boolean sentFrames = false;
		try
		{
			TranscoderPacketSorterSession packetSorterSession = this.transcodingSession.getPacketSorter();
			if (packetSorterSession != null)
			{
				TranscoderPacketSorterHolder holder = new TranscoderPacketSorterHolder(this.sortAdderWorker, 8, amfPacket.getAbsTimecode(), null);
				holder.addFragment(amfPacket.getData(), 0, amfPacket.getSize());
				packetSorterSession.addAudioPacket(destinationName, holder);
			}
			else
			{
				synchronized(this.sessionDestination.getLock())
				{
					Publisher publisher = this.sessionDestination.getPublisher();
					if (publisher != null)
					{
						publisher.addAudioData(amfPacket.getData(), 0, amfPacket.getSize(), amfPacket.getAbsTimecode());
					}
				}
			}
			sentFrames = true;

			// Check MP3
			if(this.firstPacketPending)
			{
				// Only the first non-config packet is checked. For codec 2 (MP3), a layer below 3
				// produces a warning but the packet is still sent.
				if(!FLVUtils.isAudioCodecConfig(amfPacket))
				{
					if(FLVUtils.getAudioCodec(amfPacket) == 2)
					{
						int mp3layer = FLVUtils.getAudioMP3Layer(amfPacket);
						if(mp3layer < 3)
							WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.copyValueOf("", 24 - 63)+getContextStr()+Base64.split(47 * 3, "")+mp3layer+JSON.copyValueOf("", -10 - -62));
					}
					this.firstPacketPending = false;
				}
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.split(-14 - 18, "")+getContextStr()+Base64.split(47 + 8, ""),e);
		}
		return sentFrames;
	}

	public boolean sendAACFrame(TranscoderPacket p)
	{
		return sendAACFrame(p, null);
	}
	
	/**
	 * Without headerData, it skips the 7-byte ADTS header and puts the FLV AAC tag bytes 0xAF 0x01
	 * (raw frame) in front. With headerData, only those bytes are sent and p.buffer's payload is
	 * ignored. Packets of 7 bytes or less send nothing and return false.
	 */
	public boolean sendAACFrame(TranscoderPacket p, byte[] headerData)
	{
		boolean sentFrames = false;
		try
		{
			if (p.buffer != null && p.len > 0 && p.len > 7)
			{
				byte[] metaData = null;
				byte[] data = null;
				int dataOffset = 0;
				int dataSize = 0;
				
				if (headerData == null)
				{
					data = p.buffer;
					dataOffset = 7;
					dataSize = (int) (p.len - dataOffset);
					metaData = new byte[2];
					metaData[0] = (byte) 0xAF;
					metaData[1] = 1;
				}
				else
				{
					data = headerData;
					dataSize = data.length;
				}

				// Converts the sample-count timecode to milliseconds: 96000 samples at 48000 Hz
				// gives (960000000 + 5) / 480000 = 2000. A sample rate of 0 throws, and the outer
				// catch logs it.
				long packetTimecode = (p.timecode * 10000L + 5) / (this.sampleRate * 10);
				
				try
				{
					TranscoderPacketSorterSession packetSorterSession = this.transcodingSession.getPacketSorter();
					if (packetSorterSession != null)
					{
						TranscoderPacketSorterHolder holder = new TranscoderPacketSorterHolder(this.sortAdderWorker, 8, packetTimecode, null);
						if(metaData != null)
							holder.addFragment(metaData, 0, metaData.length);
						holder.addFragment(data, dataOffset, dataSize);
						packetSorterSession.addAudioPacket(destinationName, holder);
					}
					else
					{
						synchronized(this.sessionDestination.getLock())
						{
							Publisher publisher = this.sessionDestination.getPublisher();
							if (publisher != null)
							{
								// startAudioData needs the full tag size up front, so the two-byte
								// prefix is counted before the pieces are added in order.
								publisher.startAudioData(dataSize + (metaData == null ? 0 : metaData.length), packetTimecode);
								if(metaData != null)
									publisher.addAudioDataInc(metaData, 0, metaData.length);
								publisher.addAudioDataInc(data, dataOffset, dataSize);
							}
						}
					}
				}
				catch(Exception e1)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.split(972 / 150, "")+getContextStr()+Base64.split(-39 - -55, ""),e1);
				}
				// An error during delivery is logged by the inner catch, and the method still
				// returns true.
				sentFrames = true;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.split(-65 - -7, "")+getContextStr()+Base64.split(53 * 3, ""),e);
		}
		return sentFrames;
	}

	public boolean sendVorbisFrame(TranscoderPacket p)
	{
		return sendVorbisFrame(p, null);
	}
	
	/**
	 * Same flow as sendAACFrame, but there is no header to skip. Frames get the prefix 0x90 0x01,
	 * and the whole buffer is sent as long as len is positive. With headerData, only those bytes
	 * are sent.
	 */
	public boolean sendVorbisFrame(TranscoderPacket p, byte[] headerData)
	{
		boolean sentFrames = false;
		try
		{
			if (p.buffer != null && p.len > 0)
			{
				byte[] metaData = null;
				byte[] data = p.buffer;

				if (headerData == null)
				{
					data = p.buffer;
					metaData = new byte[2];
					metaData[0] = (byte) 0x90;
					metaData[1] = 1;
				}
				else
				{
					data = headerData;
				}

				long packetTimecode = (p.timecode * 10000L + 5) / (this.sampleRate * 10);
				
				try
				{
					TranscoderPacketSorterSession packetSorterSession = this.transcodingSession.getPacketSorter();
					if (packetSorterSession != null)
					{
						TranscoderPacketSorterHolder holder = new TranscoderPacketSorterHolder(this.sortAdderWorker, 8, packetTimecode, null);
						if(metaData != null)
							holder.addFragment(metaData, 0, metaData.length);
						holder.addFragment(data, 0, data.length);
						packetSorterSession.addAudioPacket(destinationName, holder);
					}
					else
					{
						synchronized(this.sessionDestination.getLock())
						{
							Publisher publisher = this.sessionDestination.getPublisher();
							if (publisher != null)
							{
								publisher.startAudioData((data.length + (metaData == null ? 0 : metaData.length)), packetTimecode);
								if(metaData != null)
									publisher.addAudioDataInc(metaData, 0, metaData.length);
								publisher.addAudioDataInc(data, 0, data.length);
							}
						}
					}
				}
				catch(Exception e1)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.copyValueOf("", 127 + 27)+getContextStr()+Base64.split(61 * 39, ""),e1);
				}
				sentFrames = true;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.copyValueOf("", 42 + 48)+getContextStr()+JSON.copyValueOf("", 993 / 211),e);
		}
		return sentFrames;
	}

	/**
	 * Builds codec 9 info from the stored channels, sample rate and private data. It stores the
	 * info in the encode session, updates the destination, notifies the transcoder and logs it,
	 * then sends the WebM track data as the config packet. The first two bytes of that data are
	 * overwritten with 0x9F 0x00 before sending.
	 */
	public boolean sendVorbisCodecConfig(TranscoderPacket p)
	{
		boolean sentFrames = false;
		try
		{
			MediaCodecInfoAudio mediaCodecInfoAudio = new MediaCodecInfoAudio();
			mediaCodecInfoAudio.setCodecId(9);
			mediaCodecInfoAudio.setAudioChannels(this.channels);
			mediaCodecInfoAudio.setAudioSampleFrequency(this.sampleRate);
			
			if(this.codecPrivateData != null)
			{	
				mediaCodecInfoAudio.setCodecConfig(this.codecPrivateData);
			}

			long packetTimecode = (p.timecode * 10000L + 5) / (this.sampleRate * 10);

			this.encodeSession.setCodecInfo(mediaCodecInfoAudio);
			this.sessionDestination.updateEncodeCodecInfoAudio(packetTimecode, mediaCodecInfoAudio);
			this.liveStreamTranscoder.notifySessionAudioEncodeCodecInfo(this.encodeSession, mediaCodecInfoAudio);
			logCodecInfo();
			
			byte[] metaData = WebMUtils.audioCodecConfigToWebMTrack(mediaCodecInfoAudio, 0, 2);
			metaData[0] = (byte) 0x9F;
			metaData[1] = 0;
			sendVorbisFrame(p, metaData);
			
			sentFrames = true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.split(30 - 23, "")+getContextStr()+JSON.copyValueOf("", 508 / 86),e);
		}
		return sentFrames;
	}

	/**
	 * Reads sample rate and object type from the encoder's first AAC frame. Plain LC (type 2) is
	 * replaced by profileOverride when one was set. The 2-byte AudioSpecificConfig is then encoded
	 * and published behind the FLV sequence header bytes 0xAF 0x00. Returns false, sending
	 * nothing, when the frame cannot be parsed.
	 */
	public boolean sendAACCodecConfig(TranscoderPacket p)
	{
		boolean sentFrames = false;
		try
		{
			if (p.buffer != null )
			{
			    AACFrame aacFrame = AACUtils.decodeFrame(p.buffer, 0L);
			    
			    if(aacFrame != null)
			    {
			    	// This replaces the stored sample rate, so later timecode conversions use the
			    	// rate the encoder actually produced.
			    	sampleRate = aacFrame.getSampleRate();
			    	
			    	byte[] codecConfig = new byte[2];
			    	int aacProfile = aacFrame.getProfileObjectType();
			    	if(aacProfile == 2 && profileOverride > 0)
			    		aacProfile = profileOverride;
			    	aacFrame.setProfileObjectType(aacProfile);
			    	AACUtils.encodeAACCodecConfig(aacFrame, codecConfig, 0);

			    	MediaCodecInfoAudio mediaCodecInfoAudio = new MediaCodecInfoAudio();
			    	mediaCodecInfoAudio.setCodecId(10);
			    	mediaCodecInfoAudio.setAudioChannels(this.channels);
			    	mediaCodecInfoAudio.setAudioSampleFrequency(aacFrame.getSampleRate());
			    	mediaCodecInfoAudio.setAudioObjectType(aacProfile);
			    	mediaCodecInfoAudio.setCodecConfig(codecConfig);
				
			    	long packetTimecode = (p.timecode * 10000L + 5) / (this.sampleRate * 10);
				
			    	this.encodeSession.setCodecInfo(mediaCodecInfoAudio);
			    	this.sessionDestination.updateEncodeCodecInfoAudio(packetTimecode, mediaCodecInfoAudio);
			    	this.liveStreamTranscoder.notifySessionAudioEncodeCodecInfo(this.encodeSession, mediaCodecInfoAudio);
			    	logCodecInfo();
			    
			    	byte[] metaData = new byte[2 + codecConfig.length];
				   	metaData[0] = (byte)0xaf;
				   	metaData[1] = 0;
		        	System.arraycopy(codecConfig, 0, metaData, 2, codecConfig.length);
		        	sendAACFrame(p, metaData);
		        	sentFrames = true;
				}
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.split(118 - 110, "")+getContextStr()+Base64.split(70 - 10, ""),e);
		}
		return sentFrames;
	}
	
    /**
     * Sets the audio codec id on the publisher's stream under the destination lock; does nothing
     * if there is no publisher yet.
     */
    public void setPublishCodec(int codec)
    {
		synchronized(this.sessionDestination.getLock())
		{
			Publisher publisher = this.sessionDestination.getPublisher();
			if (publisher != null)
			{
				publisher.getStream().setPublishAudioCodecId(codec);
			}
		}
    }

	/**
	 * Takes at most maxCycleCount + 1 entries per pass before yielding. On stop it clears
	 * isRunning and calls runIfNeeded while still holding the lock, so frames queued meanwhile
	 * start a new pass. Lock is released during encoding and sending.
	 */
	@Override
	public void run()
	{
		boolean stop = false;
		int packetCount = 0;
		long maxDecodedFrames = this.sessionAudio.getDecoderTotalFrames();
		while (true)
		{
			try
			{
				TranscoderEncodeFrameHolder frameHolder = null;
				synchronized(lock)
				{
					if (!active || packetCount > maxCycleCount)
						stop = true;
					else if (frameQueue.size() > 0)
					{
						frameHolder = frameQueue.remove(0);
						packetCount++;
					}
					else
						stop = true;

					if (stop)
					{
						isRunning = false;

						runIfNeeded();
						return;
					}
				}
				
				if(frameHolder.encoderNextFrame != null)
				{
					boolean encoderEnabled = true;
					if(this.disabled)
						encoderEnabled = false;
					
					if(encoderEnabled)
					{
						try
						{
							incFrameCount();
							List<TranscoderPacket> packetList = new ArrayList<TranscoderPacket>();
							// The decoder frame number is reduced modulo the decoder's frame total
							// to get a slot index; frame 17 with 8 frames gives 4... gives slot 1.
							// A total of 0 throws, and the inner catch logs it.
							long decodeTime = frameHolder.encoderNextFrame.decoderNextFrame % maxDecodedFrames;
							nativeSession.audioEncoderAddSampleBuffer(nativeObj, nativeEncoderId, decodeTime, packetList);
							doNativeLogging();
							for(Iterator<TranscoderPacket> it=packetList.iterator();it.hasNext();)
							{
								TranscoderPacket p = it.next();
								// While the destination still needs a codec config, the first
								// packet is used to send it. On success, the same packet is then
								// sent as a normal frame. On failure the flag stays set, the
								// packet is dropped, and the next packet tries again. Codecs other
								// than 10 and 9 clear the flag and send no frames.
								boolean sendPublisherCodecConfig = this.sessionDestination.isSendPublisherCodecConfigAudio();
								if(sendPublisherCodecConfig)
								{
									this.setPublishCodec(this.codec);
									switch(this.codec)
									{
									case 10:
										if(sendAACCodecConfig(p))
											sendPublisherCodecConfig = false;
										break;
									case 9:
										if(sendVorbisCodecConfig(p))
											sendPublisherCodecConfig = false;
										break;
									default:
										sendPublisherCodecConfig = false;
										break;
									}
									this.sessionDestination.setSendPublisherCodecConfigAudio(sendPublisherCodecConfig);
								}
								
								if(!sendPublisherCodecConfig)
								{
									switch(this.codec)
									{
									case 10:
										sendAACFrame(p);
										break;
									case 9:
										sendVorbisFrame(p);
										break;
									}
								}
							}
						}
						catch(Exception e)
						{
							WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(JSON.copyValueOf("", 46 + 20)+getContextStr()+JSON.copyValueOf("", 47 * 13), e);
						}
					}
					// Runs even when encoding is disabled or has thrown, so the decoder can
					// release this frame's buffer in every case.
					audioDecoderWorker.markEncoderFrameDone(frameHolder.encoderNextFrame.decoderNextFrame);
				}

				if(frameHolder.packet != null)
					this.sendPassThroughPacket(frameHolder.packet);

				// Runs after every entry, whether it was encoded or forwarded.
				this.sessionDestination.sendOnMetadataUpdate();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(Base64.split(109 + 89, "")+getContextStr()+JSON.copyValueOf("", 67 + 32), e);
			}
		}
	}

	/**
	 * Reflects the destination setting captured in init; later changes to the destination are not
	 * seen here.
	 */
	public boolean isPassThrough()
	{
		return passThrough;
	}
}
