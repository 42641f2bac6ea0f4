/*
 * Reads an MP4-style H.264/audio file through the base reader's container and cursor and turns it
 * into a list of time-ranged index items and, on request, packetized chunks. indexFile loads
 * settings once, estimates audio and video bitrates from track sizes, then cuts the timeline at
 * keyframes (or into fixed slices when there are none) and attaches an optional caption provider.
 * fillChunk turns one index item into a MediaReaderH264Chunk, lets the base class read its
 * packets, and hands them to a lazily built CupertinoPacketizerVOD. The caption path picks a
 * CEA-608 or WebVTT provider, and insertCaptions writes CEA-608 commands into the SEI of video
 * packets. Both public entry points hold the shared lock while they use the cursor. Settings are
 * copied into the packetizer when it is first built, so loadProperties must run before the first
 * fillChunk.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.TreeMapUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.CupertinoStreamingRendition;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketizerVOD;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoTransportStreamUtils;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerFileInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264Chunk;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264HTTPBase;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264Packet;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264SEIMessage;
import com.lanteza.wms.media.h264.H264SEIMessages;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.mediareader.h264.atom.AVCCData;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.timedtext.cea608.CEA608Command;
import com.lanteza.wms.timedtext.cea608.CEA608SEIMessageUtils;
import com.lanteza.wms.timedtext.cea608.ClosedCaptionCEA608Utils;
import com.lanteza.wms.timedtext.cea608.ITimedTextProviderCEA608;
import com.lanteza.wms.timedtext.cea608.TimedTextCEA608;
import com.lanteza.wms.timedtext.cea608.TimedTextCEA608Set;
import com.lanteza.wms.timedtext.model.IVODTimedTextProvider;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.timedtext.vod.model.TimedTextMediaReaderContext;
import com.lanteza.wms.timedtext.vod.model.VODTimedTextDelegateFactory;
import com.lanteza.wms.timedtext.webvtt.ITimedTextProviderWebVTT;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

@SuppressWarnings({"unused", "unchecked"})
public class MediaReaderH264Cupertino extends MediaReaderH264HTTPBase implements IMediaReaderCupertino
{
	// Class key passed to WMSLoggerFactory for every log line written here.
	private static final Class<MediaReaderH264Cupertino> logClass = MediaReaderH264Cupertino.class;

	// Milliseconds subtracted from chunkDurationTarget when deciding whether a keyframe may end an
	// item, so items may close slightly early rather than run a whole extra keyframe interval
	// long.
	private int chunkStartTolerance = 500;
	// Target item length in milliseconds; it is also the fixed slice length used when the file has
	// no keyframes.
	private int chunkDurationTarget = 10000;
	// Length in milliseconds of items in the separate keyframe-only list; no tolerance is applied
	// to it.
	private int keyFrameOnlyDurationTarget = 2000;
	// Window in milliseconds within which a keyframe counts as sitting on the requested play
	// start.
	private int playStartTolerance = 500;
	// Number of audio samples assumed to be packed together; used in the audio bitrate estimate
	// and passed to the packetizer.
	private int audioGroupCount = 3;
	// Built on first use by getPacketizer and then reused for every chunk this reader fills.
	private CupertinoPacketizerVOD packetizer = null;
	// Cleared at the end of loadProperties, so the properties are read once per reader instance.
	private boolean needsPropertyLoad = true;
	private boolean enableTimecodeSync = true;
	private boolean enableDiscontinuityTags = true;
	private boolean forceH264BaselineProfile = false;
	private boolean enableDataEvents = true;
	private boolean onChunkStartResetCounter = true;

	private boolean packetizeAllStreamsAsTS = false;
	private boolean alwaysSendZeroPacketLen = false;

	private boolean addTSOffset = false;
	
	// Class name handed to VODTimedTextDelegateFactory when captions are enabled; properties can
	// replace it.
	protected String captionsDelegateClass = com.lanteza.util.Base64.split(5*31, "");
	// Upper bound on CEA-608 commands written into one video frame. buildCaptionSEI ORs the count
	// into 0xc0, which leaves five bits, so the default of 31 is the largest count that fits
	// there.
	protected int captionMaxCommandsPerFrame = 31;
	// Language key of the caption provider chosen in initTimedTextDelegates; insertCaptions passes
	// it back to that provider.
	private String captionLanguageID = null;
	private ITimedTextProviderCEA608 cea608Provider = null;
	private String captionTrackName = null;
	private ITimedTextProviderWebVTT webVTTProvider = null;
	private boolean removeExistingCaptions = false;
	private boolean useWebVTT = false;

	
	// Transport stream packet IDs for the video, audio and data streams; app properties can
	// override them before the packetizer copies them.
	private int videoPID = 0x100;
	private int audioPID = 0x101;
	private int dataPID = 0x102;

	@Override
	public void open(String mediaName, String baseName)
	{
		// The cursor type is set before super.open so the base class opens the media with it
		// already in place.
		setCursorType(0);
		super.open(mediaName, baseName);
	}
	
	// Passed as the first format argument of the warning logged when no caption delegate can be
	// created.
	private static final Object warnFormat = com.lanteza.util.Base64.split(25*43,
			"");
	public static final boolean DEFAULT_USEWEBVTTFORCAPTION = false;
	public static final boolean DEFAULT_PACKEKTIZEALLSTREAMSASTS = false;

	// Reads each setting from one or more property sets. Every getter call uses the current value
	// as its default, so a later source overrides an earlier one only when it defines its key. For
	// example, if the app sets the first chunkDurationTarget key to 6000 and the server defines
	// none of its keys, the result is 6000; if the server also defines the last key as 8000, then
	// 8000 wins.
	private final void loadProperties(IHTTPStreamerCupertinoIndex index)
	{
		if (!needsPropertyLoad)
			return;

		
		// With no application context all fields keep their built-in defaults, and the flag is
		// still cleared below, so no later call retries.
		IHTTPStreamerApplicationContext appContext = index.getApplicationContext();
		if (appContext != null)
		{
			// These two settings come only from the streamer-specific context type; they are not
			// read from property sets.
			if (appContext instanceof HTTPStreamerApplicationContextCupertinoStreamer)
			{
				enableDataEvents = ((HTTPStreamerApplicationContextCupertinoStreamer) appContext).isEnableDataEvents();
				onChunkStartResetCounter = ((HTTPStreamerApplicationContextCupertinoStreamer) appContext).isOnChunkStartResetCounter();
			}              
			                                      
			WMSProperties appProperties = appContext.getProperties();
			WMSProperties serverProperties = appContext.getAppInstance().getHTTPStreamerProperties();
			WMSProperties captionsProperties = appContext.getAppInstance().getTimedTextProperties();
			

			chunkStartTolerance = appProperties.getPropertyInt(JSON.copyValueOf("", -40+77), chunkStartTolerance);
			chunkStartTolerance = serverProperties.getPropertyInt(com.lanteza.util.Base64.split(19*51, ""), chunkStartTolerance);	
			chunkStartTolerance = appProperties.getPropertyInt(JSON.copyValueOf("", 299/63), chunkStartTolerance);
			chunkStartTolerance = serverProperties.getPropertyInt(JSON.copyValueOf("", 48+14), chunkStartTolerance);
			
			keyFrameOnlyDurationTarget = appProperties.getPropertyInt(JSON.copyValueOf("", -7-61), keyFrameOnlyDurationTarget);
			keyFrameOnlyDurationTarget = serverProperties.getPropertyInt(com.lanteza.util.Base64.split(8+104, ""), keyFrameOnlyDurationTarget);
			
			playStartTolerance = appProperties.getPropertyInt(JSON.copyValueOf("", -65-19), playStartTolerance);
			playStartTolerance = serverProperties.getPropertyInt(JSON.copyValueOf("", 120+108), playStartTolerance);	
			
			chunkDurationTarget = appProperties.getPropertyInt(com.lanteza.util.Base64.split(219/32, ""), chunkDurationTarget);
			chunkDurationTarget = serverProperties.getPropertyInt(com.lanteza.util.Base64.split(-49-(-38), ""), chunkDurationTarget);
			chunkDurationTarget = appProperties.getPropertyInt(JSON.copyValueOf("", 51*49), chunkDurationTarget);
			chunkDurationTarget = serverProperties.getPropertyInt(JSON.copyValueOf("", 117-98), chunkDurationTarget);
			
			audioGroupCount = appProperties.getPropertyInt(com.lanteza.util.Base64.split(54+7, ""), audioGroupCount);
			audioGroupCount = serverProperties.getPropertyInt(com.lanteza.util.Base64.split(-6-(-17), ""), audioGroupCount);
			audioGroupCount = appProperties.getPropertyInt(com.lanteza.util.Base64.split(449/80, ""), audioGroupCount);
			audioGroupCount = serverProperties.getPropertyInt(com.lanteza.util.Base64.split(16-5, ""), audioGroupCount);
			
			forceH264BaselineProfile = appProperties.getPropertyBoolean(com.lanteza.util.Base64.split(-20-20, ""), forceH264BaselineProfile);
			forceH264BaselineProfile = appProperties.getPropertyBoolean(com.lanteza.util.Base64.split(1627/239, ""), forceH264BaselineProfile);
			forceH264BaselineProfile = serverProperties.getPropertyBoolean(com.lanteza.util.Base64.split(-36-5, ""), forceH264BaselineProfile);
			forceH264BaselineProfile = serverProperties.getPropertyBoolean(com.lanteza.util.Base64.split(689/210, ""), forceH264BaselineProfile);
			
	        // These debug and file-read settings live in the base class and are set here before
	        // any chunk is read.
	        super.debugAACTimecodes = appProperties.getPropertyBoolean(com.lanteza.util.Base64.split(31*17, ""), super.debugAACTimecodes);
	        super.debugAACTimecodes = serverProperties.getPropertyBoolean(JSON.copyValueOf("", 11*27), super.debugAACTimecodes);
	        super.debugMP3Timecodes = appProperties.getPropertyBoolean(com.lanteza.util.Base64.split(31*19, ""), super.debugMP3Timecodes);
	        super.debugMP3Timecodes = serverProperties.getPropertyBoolean(JSON.copyValueOf("", -27-55), super.debugMP3Timecodes);
	        
			super.optimizeFileReads = appProperties.getPropertyBoolean(com.lanteza.util.Base64.split(89+77, ""), super.optimizeFileReads);
			super.optimizeFileReads = serverProperties.getPropertyBoolean(com.lanteza.util.Base64.split(54+115, ""), super.optimizeFileReads);
			super.optimizeFileReads = appProperties.getPropertyBoolean(com.lanteza.util.Base64.split(-4-(-13), ""), super.optimizeFileReads);
			super.optimizeFileReads = serverProperties.getPropertyBoolean(com.lanteza.util.Base64.split(57*15, ""), super.optimizeFileReads);

			super.optimizeFileReadsBufferSize = appProperties.getPropertyInt(com.lanteza.util.Base64.split(1+24, ""), super.optimizeFileReadsBufferSize);
			super.optimizeFileReadsBufferSize = serverProperties.getPropertyInt(com.lanteza.util.Base64.split(39*19, ""), super.optimizeFileReadsBufferSize);
			
			// These settings, and the PIDs further down, are read only from the application
			// properties.
			packetizeAllStreamsAsTS = appProperties.getPropertyBoolean(com.lanteza.util.Base64.split(119+82, ""), packetizeAllStreamsAsTS);
			
			alwaysSendZeroPacketLen = appProperties.getPropertyBoolean(com.lanteza.util.Base64.split(39-(-8), ""), alwaysSendZeroPacketLen);
			
			// Caption settings come from the app properties and the instance's timed-text
			// properties, in alternation.
			super.captionsEnabled = appProperties.getPropertyBoolean(com.lanteza.util.Base64.split(381/107, ""), super.captionsEnabled);
			super.captionsEnabled = captionsProperties.getPropertyBoolean(JSON.copyValueOf("", 42-29), super.captionsEnabled);
			super.captionsEnabled = appProperties.getPropertyBoolean(JSON.copyValueOf("", 25*59), super.captionsEnabled);
			super.captionsEnabled = captionsProperties.getPropertyBoolean(com.lanteza.util.Base64.split(17*31, ""), super.captionsEnabled);			

			captionsDelegateClass = appProperties.getPropertyStr(com.lanteza.util.Base64.split(86-10, ""), captionsDelegateClass);			
			captionsDelegateClass = captionsProperties.getPropertyStr(com.lanteza.util.Base64.split(53+31, ""), captionsDelegateClass);			
			
			removeExistingCaptions = appProperties.getPropertyBoolean(JSON.copyValueOf("", 123+51), removeExistingCaptions);
			removeExistingCaptions = captionsProperties.getPropertyBoolean(com.lanteza.util.Base64.split(57-(-43), ""), removeExistingCaptions);
			
			useWebVTT = appProperties.getPropertyBoolean(JSON.copyValueOf("", 839/155), useWebVTT);
			useWebVTT = captionsProperties.getPropertyBoolean(JSON.copyValueOf("", 49*61), useWebVTT);
			
			addTSOffset = appProperties.getPropertyBoolean(com.lanteza.util.Base64.split(839/211, ""), addTSOffset);
			
			captionMaxCommandsPerFrame = captionsProperties.getPropertyInt(com.lanteza.util.Base64.split(110+71, ""), captionMaxCommandsPerFrame);
			
			videoPID = appProperties.getPropertyInt(JSON.copyValueOf("", -4-59), videoPID);
			audioPID = appProperties.getPropertyInt(JSON.copyValueOf("", -60-41), audioPID);
			dataPID = appProperties.getPropertyInt(com.lanteza.util.Base64.split(60-47, ""), dataPID);
		}
		// The flag is cleared whether or not a context was found.
		needsPropertyLoad = false;
	}
	
	// Creates the caption delegate once and picks a single provider. The delegate must index its
	// timed text before it is asked for languages. If the factory returns null, a warning is
	// logged and both provider fields stay null, so no captions are attached.
	protected void initTimedTextDelegates(TimedTextRequest timedTextRequest)
	{
		if (super.captionsEnabled && super.captionsDelegate == null)
		{
			super.captionsDelegate = VODTimedTextDelegateFactory.createInstance(this, new TimedTextMediaReaderContext(this, super.randomAccessReaderClass, super.appInstance, super.basePath, super.mediaName, super.mediaExtension, super.stream, timedTextRequest), captionsDelegateClass);
			
			if(super.captionsDelegate == null)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(com.lanteza.util.Base64.split(25+59, ""), warnFormat, captionsDelegateClass));
				return;
			}

			super.captionsDelegate.indexTimedText();
			
			@SuppressWarnings("rawtypes")
			Class providerClass = ITimedTextProviderWebVTT.class;
			if(!useWebVTT)
				providerClass = ITimedTextProviderCEA608.class;

			Map<String, IVODTimedTextProvider> captionLanguages = super.captionsDelegate.determineCaptionLanguages(timedTextRequest, providerClass);
			IVODTimedTextProvider captionProvider = null;
			if (captionLanguages != null && !captionLanguages.isEmpty())
			{
				// The first language whose provider has the wanted type is used; which one is
				// first depends on the iteration order of the map the delegate returns.
				for (String languageID : captionLanguages.keySet())
				{
					IVODTimedTextProvider provider = captionLanguages.get(languageID);
					if (providerClass.isInstance(provider))
					{
						captionProvider = provider;
						captionLanguageID = languageID;
						break;
					}
				}
			}
			
			// Only the provider field that matches useWebVTT is set; the other keeps its earlier
			// value.
			if(captionProvider != null)
			{
				if(useWebVTT)
					webVTTProvider = (ITimedTextProviderWebVTT)captionProvider;
				else
					cea608Provider = (ITimedTextProviderCEA608)captionProvider;
			}
		}
	}
	
	public String getCaptionLanguageID()
	{
		return captionLanguageID;
	}

	// Fills the index with bitrates, duration, chunk items and optional keyframe-only items, then
	// sets up captions. Any exception inside the locked block is logged and stops indexing,
	// leaving whatever items were already added.
	@Override
	public void indexFile(IHTTPStreamerCupertinoIndex index)
	{
		// Runs outside the lock and before the packetizer exists, so the packetizer is built with
		// these values.
		loadProperties(index);
		
		// The same lock guards fillChunk, since both use the shared cursor and container.
		synchronized (lock)
		{
			try
			{
		        index.setAudioCodec(audioCodec);
				
		        QTAtommoov moov = container.getMoovAtom();
				
				double audioDurationSeconds = 0.0;
				double videoDurationSeconds = 0.0;
				
				// The track index fields choose which audio and video track is used; a null track
				// skips that track's bitrate and duration.
				QTAtomtrak audioTrack = moov.getAudioTrack(trackIndexAudio);
				QTAtomtrak videoTrack = moov.getVideoTrack(trackIndexVideo);

				if (audioTrack != null)
				{
					QTAtomtrak trackAtom = audioTrack;
					long timeScale = trackAtom.getMdiaAtom().getTimescale();
					long duration = trackAtom.getMdiaAtom().getDuration();
					// Converts track units to seconds; for example, a duration of 441000 at a
					// timescale of 44100 gives 10.0 seconds.
					double trackDurationSeconds = (double) duration / timeScale;
					long audioTrackSize = cursor.audioGetTotalTrackSize();
					
					// A negative duration leaves the bitrate unset and the track duration at zero.
					if (trackDurationSeconds >= 0)
					{
						long numSamples = cursor.getAudioSampleCount();
						if (numSamples > 0)
						{
							// 7 bytes of overhead per audio sample
							int lastChunkSize = (int) ((audioTrackSize / numSamples) + 7) * audioGroupCount;
							long lastChunkOverhead = CupertinoTransportStreamUtils.estimatePacketizationOverheadOther(lastChunkSize);
							// With no video and no forced transport stream, no packetization
							// overhead is added, so only the 7 bytes per sample remain.
							if(videoTrack == null && !packetizeAllStreamsAsTS)
								lastChunkOverhead = 0;
							// Adds 7 bytes per sample plus one overhead per group; with 2000
							// samples and a group count of 3 that is 14000 bytes plus 666 times
							// the group overhead.
							long adjustedAudioTrackSize = audioTrackSize + (numSamples * 7) + (numSamples / audioGroupCount * lastChunkOverhead);
							// Bits per second over the track duration; for example, 1,014,000
							// adjusted bytes over 10 seconds gives 811,200.
							int audioBitrate = (int) Math.round(adjustedAudioTrackSize * 8 / trackDurationSeconds);
							index.setAudioBitrate(audioBitrate);
						}
						else
						{
							// Without a sample count the raw track size is used with no overhead.
							int audioBitrate = (int) Math.round(audioTrackSize * 8 / trackDurationSeconds);
							index.setAudioBitrate(audioBitrate);
						}
						audioDurationSeconds = trackDurationSeconds;
					}
										
					super.isPlayReadyEncryptedAudio = trackAtom.isPlayReadySampleInfo();

					// Codec details are extracted into the index's audio codec info only when the
					// sample table is present.
					QTAtomstbl stbl = audioTrack == null ? null : audioTrack.getMdiaAtom().getMinfAtom().getStblAtom();
					
					if (stbl != null)
					{
						MediaCodecInfoAudio caInfo = index.getCodecInfoAudio();
						extractCodecInfoAudio(trackAtom, caInfo);
						String codecs = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(caInfo, 1);
						// More than two channels or a rate above 48000 only selects which of two
						// message texts is logged; both include the codecs string and the codec
						// info.
						if (caInfo.getAudioChannels() > 2 || caInfo.getAudioSampleFrequency() > 48000)
                        {
                            WMSLoggerFactory.getLogger(logClass).info(com.lanteza.util.Base64.split(37-12, "") + stream.getContextStr() + com.lanteza.util.Base64.split(722/157, "") + codecs + com.lanteza.util.Base64.split(71+37, "") + FLVUtils.audioCodecToString(caInfo.getCodecId()) + JSON.copyValueOf("", 45*17) + caInfo.toString());
                        }
                        else
                        {
                            WMSLoggerFactory.getLogger(logClass).info(com.lanteza.util.Base64.split(87+15, "") + stream.getContextStr() + JSON.copyValueOf("", 43*45) + codecs + JSON.copyValueOf("", 186/40) + FLVUtils.audioCodecToString(caInfo.getCodecId()) + com.lanteza.util.Base64.split(35-(-29), "") + caInfo.toString());
                        }
					}
				}

				if (videoTrack != null)
				{
					QTAtomtrak trackAtom = videoTrack;
					long timeScale = trackAtom.getMdiaAtom().getTimescale();
					long duration = trackAtom.getMdiaAtom().getDuration();
					double trackDurationSeconds = (double) duration / timeScale;
					long videoTrackSize = cursor.videoGetTotalTrackSize();
										
					super.isPlayReadyEncryptedVideo = trackAtom.isPlayReadySampleInfo();

					// The AVCC data is needed both for the codec info and for the SPS/PPS size
					// used in the bitrate estimate.
					QTAtomstbl stbl = videoTrack == null ? null : videoTrack.getMdiaAtom().getMinfAtom().getStblAtom();
					AVCCData avccData= null;
					if (stbl != null)
					{
						avccData = stbl.getAVCCData();
						if (avccData != null)
						{
							MediaCodecInfoVideo caInfo = index.getCodecInfoVideo();
							extractCodecInfoVideo(trackAtom, caInfo);
							String codecs = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(caInfo, 1);
							// A profile above 77 or a level above 31 only selects a different log
							// message.
							if (caInfo.getVideoProfile() > 77 || caInfo.getVideoLevel() > 31)
                            {
                                WMSLoggerFactory.getLogger(logClass).info(com.lanteza.util.Base64.split(705/105, "") + stream.getContextStr() + JSON.copyValueOf("", -57-59) + codecs + com.lanteza.util.Base64.split(53*49, "") + caInfo.toString());
                            }
                            else
                            {
                                WMSLoggerFactory.getLogger(logClass).info(JSON.copyValueOf("", 57*15) + stream.getContextStr() + JSON.copyValueOf("", 73+45) + codecs + com.lanteza.util.Base64.split(56-(58), "") + caInfo.toString());
                            }
						}
					}

					if (trackDurationSeconds >= 0)
					{
						int numSyncFrames = cursor.getVideoKeyFrameCount();
						long numSamples = cursor.getVideoSampleCount();
						if (numSyncFrames > 0 && numSamples > 0)
						{
							// Per-sample packetization overhead is estimated from the average
							// sample size plus 6 bytes and then charged to every sample.
							long lastPartialChunkOverhead = CupertinoTransportStreamUtils.estimatePacketizationOverheadVideo((int) (videoTrackSize / numSamples) + 6);
							long newVideoTrackSize = videoTrackSize + (lastPartialChunkOverhead * numSamples);

							// Fallback byte count added per keyframe when the AVCC data cannot be
							// parsed into an SPS and at least one PPS.
							int spsAndPPSSize = 58;
							if (avccData != null)
							{
								byte[] spsAndPPS = avccData.getCodecSpecificBytes();
								if (spsAndPPS != null)
								{
									H264CodecConfigParts configParts = H264Utils.breakApartAVCC(spsAndPPS, 0, spsAndPPS.length);
									if (configParts != null && configParts.sps != null && configParts.ppss != null && configParts.ppss.size() > 0)
										spsAndPPSSize = 10 + configParts.sps.length + 4 + configParts.ppss.get(0).length;
								}
							}
							// Keyframes carry the SPS/PPS bytes and other frames 6 bytes each. For
							// example, 5,000,000 bytes plus 200 bytes overhead on 3000 samples
							// gives 5,600,000; with 100 keyframes at 43 bytes and 2900 others at 6
							// bytes the total is 5,621,700 bytes, which over 60 seconds is about
							// 749,560 bits per second.
							long newBytesPerFrame = newVideoTrackSize + (numSyncFrames * spsAndPPSSize) + ((numSamples - numSyncFrames) * 6);
							long bitsPerFrame = newBytesPerFrame * 8;
							int videoBitrate = (int) Math.round(bitsPerFrame / trackDurationSeconds);
							index.setVideoBitrate(videoBitrate);
						}
						else
						{

							// Without keyframe or sample counts the raw track size is used.
							int videoBitrate = (int) Math.round(videoTrackSize * 8 / trackDurationSeconds);
							index.setVideoBitrate(videoBitrate);

							
						}
						videoDurationSeconds = trackDurationSeconds;
					}
				}

				// The index duration is the longer of the two tracks; a missing track contributes
				// zero.
				index.setDuration(Math.max(audioDurationSeconds, videoDurationSeconds));
				
				// Play start, duration and seek are in milliseconds and are compared directly with
				// the keyframe times below.
				long playStart = index.getPlayStart() / 1;
				long playDuration = index.getPlayDuration() / 1;
				long playSeek = index.getPlaySeek() / 1;
				
				int numSyncFrames = cursor.getVideoKeyFrameCount();
				// A video track without keyframes is only warned about; indexing then falls into
				// the fixed-slice branch below.
				if (numSyncFrames <= 0 && videoTrack != null)
				{
					WMSLoggerFactory.getLogger(logClass).warn(com.lanteza.util.Base64.split(28-(-14), "") + stream.getContextStr() + JSON.copyValueOf("", 363/97));
				}

				long keyframeOnlyBitrate = 0;
				// Keyframe branch: each item starts and ends on a keyframe; a second, coarser list
				// is built when keyframe-only playlists are requested.
				if (numSyncFrames > 0)
				{
					long startTimecode = 0;
					long startSample = 0;
					long currentTimecode = 0;
					// Cleared only when the play-duration cut ends the loop, because that item
					// already reaches the end and no trailing item is wanted.
					boolean needNew = true;
					int itemIndex = 0;

					boolean foundPlayStartPos = false;
	
					boolean createKeyFrameOnlyPlaylist = index.isCreateKeyFrameOnlyPlaylist();

					int keyFrameIndex = 0;
					long keyFrameStartTimecode = 0;
					long keyFrameStartSample = 0;
					long keyFrameCurrentSize = 0;
					long keyFrameTotalSize = 0;
					// The most recent keyframe before playStart, used when no keyframe lies within
					// the tolerance.
					long preKeyFrameCurrentTimecode = 0;
					long preKeyFrameCurrentSample = 0;
					long keyFrameSize = 0;
					
					// process video
					for (int i = 0; i < numSyncFrames; i++)
					{
						// Negative sample ids are skipped without updating any state.
						long sampleId = cursor.getVideoKeyFrameSample(i);
						if (sampleId >= 0)
						{
							// Sample number is mapped to a track timecode and then to
							// milliseconds.
							currentTimecode = cursor.videoSampleToTimecode(sampleId);
							currentTimecode = cursor.videoTimecodeToTimeMillis(currentTimecode);

							if(createKeyFrameOnlyPlaylist)
								keyFrameCurrentSize = cursor.getSize();
							
							// determine actual playStart position: the keyframe at playStart if it is
							// within playStartTolerance, else the last keyframe before playStart
							if (!foundPlayStartPos && playStart > 0)
							{
								// Keyframes before playStart are skipped but remembered as the
								// fallback start.
								if (currentTimecode < playStart)
								{
									preKeyFrameCurrentTimecode = currentTimecode;
									preKeyFrameCurrentSample = sampleId;
									continue;
								}

								// For example, with playStart 30000 and a tolerance of 500, a
								// keyframe at 30200 becomes the start; if the first keyframe at or
								// after 30000 is at 31000, the remembered earlier keyframe, such
								// as 28000, is used instead.
								if (Math.abs(currentTimecode - playStart) < playStartTolerance)
								{
									startTimecode = currentTimecode;
									startSample = sampleId;
									keyFrameStartTimecode = currentTimecode;
									keyFrameStartSample = sampleId;
									keyFrameSize = keyFrameCurrentSize;
								}
								else
								{
									startTimecode = preKeyFrameCurrentTimecode;
									startSample = preKeyFrameCurrentSample;
									keyFrameStartTimecode = preKeyFrameCurrentTimecode;
									keyFrameStartSample = preKeyFrameCurrentSample;
									keyFrameSize = keyFrameCurrentSize;
								}
							}
							// Set after the first kept keyframe, so the start search runs once;
							// when playStart is 0 the first item starts at timecode 0.
							foundPlayStartPos = true;

							// this finishes the previous chunk at playStart + playDuration
							if (playDuration > 0 && currentTimecode >= (playStart + playDuration))
							{
								// The clip-end item stops at the smaller of the clip end and the
								// reader's duration. It uses -2 as its last sample, whereas the
								// trailing item below uses -1.
								HTTPStreamerCupertinoIndexItemH264 indexItem = new HTTPStreamerCupertinoIndexItemH264();
								indexItem.setIndex(itemIndex++);
								indexItem.setStartTimecode(startTimecode);
								indexItem.setStopTimecode(Math.min(playStart + playDuration, duration));
								indexItem.setStartVideoSample(startSample);
								indexItem.setLastVideoSample(-2);
								index.addIndexItem(indexItem);
								
								if(createKeyFrameOnlyPlaylist)
								{
									HTTPStreamerCupertinoIndexItemH264 indexKeyFrameItem = new HTTPStreamerCupertinoIndexItemH264();
									indexKeyFrameItem.setIndex(keyFrameIndex++);
									indexKeyFrameItem.setStartTimecode(keyFrameStartTimecode);
									indexKeyFrameItem.setStopTimecode(Math.min(playStart + playDuration, duration));
									indexKeyFrameItem.setStartVideoSample(keyFrameStartSample);
									indexKeyFrameItem.setLastVideoSample(-2);
									index.addIndexKeyFrameItem(indexKeyFrameItem);
									keyFrameTotalSize += keyFrameSize;
								}
								
								needNew = false;
								break;
							}
							
							boolean lastFrameWasKeyFrame = false;
							// An item is cut at the first keyframe at least target minus tolerance
							// past its start. With 10000 and 500 and keyframes every 3000 ms, 9000
							// is too early and 12000 closes the item 0–12000; with keyframes every
							// 2000 ms the item ends at 10000.
							if ((currentTimecode - startTimecode) >= chunkDurationTarget - this.chunkStartTolerance)
							{
								HTTPStreamerCupertinoIndexItemH264 indexItem = new HTTPStreamerCupertinoIndexItemH264();
								indexItem.setIndex(itemIndex++);
								indexItem.setStartTimecode(startTimecode);
								indexItem.setStopTimecode(currentTimecode);
								indexItem.setStartVideoSample(startSample);
								// The closing keyframe is both this item's last sample and the
								// next item's first.
								indexItem.setLastVideoSample(sampleId);
								index.addIndexItem(indexItem);

								startTimecode = currentTimecode;
								startSample = sampleId;
								lastFrameWasKeyFrame = true;
							}

							// Keyframe-only items are cut independently of the main items, once
							// the elapsed time reaches keyFrameOnlyDurationTarget.
							if(createKeyFrameOnlyPlaylist && (currentTimecode - keyFrameStartTimecode) >= keyFrameOnlyDurationTarget)
							{
								HTTPStreamerCupertinoIndexItemH264 indexKeyFrameItem = new HTTPStreamerCupertinoIndexItemH264();
								indexKeyFrameItem.setIndex(keyFrameIndex++);
								indexKeyFrameItem.setStartTimecode(keyFrameStartTimecode);
								indexKeyFrameItem.setStopTimecode(currentTimecode);
								indexKeyFrameItem.setStartVideoSample(keyFrameStartSample);
								indexKeyFrameItem.setLastVideoSample(sampleId);
								index.addIndexKeyFrameItem(indexKeyFrameItem);
								// Each keyframe-only item adds the recorded size of its starting
								// keyframe to the total.
								keyFrameTotalSize += keyFrameSize;
								
								keyFrameStartTimecode = currentTimecode;
								keyFrameStartSample = sampleId;
								keyFrameSize = keyFrameCurrentSize;
							}
						}
					}
					
					// create last partial chunk
					if(needNew && numSyncFrames > 0)
					{
						// The trailing item runs from the last cut to the clip end or to the
						// reader's duration.
						HTTPStreamerCupertinoIndexItemH264 indexItem = new HTTPStreamerCupertinoIndexItemH264();
						indexItem.setIndex(itemIndex++);
						indexItem.setStartTimecode(startTimecode);
						if (playDuration > 0)
						{
							indexItem.setStopTimecode(Math.min(playStart + playDuration, duration));
						}
						else
						{
							indexItem.setStopTimecode(duration);
						}
						indexItem.setStartVideoSample(startSample);
						indexItem.setLastVideoSample(-1);
						index.addIndexItem(indexItem);
						
						if(createKeyFrameOnlyPlaylist)
						{
							HTTPStreamerCupertinoIndexItemH264 indexKeyFrameItem = new HTTPStreamerCupertinoIndexItemH264();
							indexKeyFrameItem.setIndex(keyFrameIndex++);
							indexKeyFrameItem.setStartTimecode(keyFrameStartTimecode);
							if (playDuration > 0)
								indexKeyFrameItem.setStopTimecode(Math.min(playStart + playDuration, duration));
							else
								indexKeyFrameItem.setStopTimecode(duration);
							
							indexKeyFrameItem.setStartVideoSample(keyFrameStartSample);
							indexKeyFrameItem.setLastVideoSample(-1);
							
							keyFrameTotalSize += keyFrameSize;
							
							index.addIndexKeyFrameItem(indexKeyFrameItem);
						}
					}
					
					if(createKeyFrameOnlyPlaylist && keyFrameTotalSize > 0)
					{
						// Summed keyframe sizes, in bits, divided by the video duration in
						// seconds.
						keyframeOnlyBitrate = (int)Math.round(keyFrameTotalSize * 8 / videoDurationSeconds); 
						index.setKeyFrameOnlyBitrate((int)keyframeOnlyBitrate);
					}
				}
				else
				{
					// No-keyframe branch: the stream mode comes from the audio codec id (1 gives
					// 4, 2 gives 2, 10 and any other id give 3), and forced transport stream
					// packetization overrides this with 1.
					int streamMode = 3;

					switch (audioCodec)
					{
						case 1:
							streamMode = 4;
							break;
						case 2:
							streamMode = 2;
							break;
						case 10:
							streamMode = 3;
							break;
					}

					if (packetizeAllStreamsAsTS)
						streamMode = 1;
					
					index.setStreamMode(streamMode);


					// Fixed-length slices; for example, a 25000 ms duration with a 10000 ms target
					// gives 0–10000, 10000–20000 and 20000–25000.
					long itemDuration = chunkDurationTarget;
					long currentTimecode = 0;
					int itemIndex = 0;
					if (playStart > 0)
						currentTimecode = playStart;
					long endTimecode = duration;
					if (playDuration > 0)
						endTimecode = Math.min(duration, (playStart + playDuration));

					while (true)
					{
						// shorten the last chunk to end at endTimecode
						long currentItemDuration = itemDuration;
						if ((currentTimecode + itemDuration) > endTimecode)
						{
							currentItemDuration = endTimecode - currentTimecode;
						}
						// A start at or past the end yields no items, for example when playStart
						// lies beyond the duration.
						if (currentItemDuration <= 0)
							break;

						// create chunk
						HTTPStreamerCupertinoIndexItemH264 indexItem = new HTTPStreamerCupertinoIndexItemH264();
						indexItem.setIndex(itemIndex++);
						indexItem.setStartTimecode(currentTimecode);
						indexItem.setStopTimecode(currentTimecode + currentItemDuration);
						// The -1 start sample is what makes fillChunk packetize these items
						// without video.
						indexItem.setStartVideoSample(-1);
						indexItem.setLastVideoSample(-1);
						index.addIndexItem(indexItem);

						currentTimecode += currentItemDuration;
						if (currentTimecode >= endTimecode)
							break;
					}
				}
				
				IHTTPStreamerSession mediaSession = index.getHttpStreamerSession();
				if (mediaSession != null)
				{
					// The reader's duration is in milliseconds and is stored in the session as
					// seconds.
					HTTPStreamerFileInfo fileInfo = new HTTPStreamerFileInfo(index.getStreamName(), length, duration/1000.0);
					mediaSession.putFileInfo(index.getStreamName(), fileInfo);
				}
								
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(com.lanteza.util.Base64.split(119+100, ""), e);
			}
		}
		
		if (super.captionsEnabled)
		{
			// Captions are set up after the lock is released, and they are set up even when
			// indexing failed above.
			captionRequest = index.getCaptionRequest();
			initTimedTextDelegates(index.getCaptionRequest());

			if (useWebVTT)
				index.setWebVTTCaptionProvider(webVTTProvider);
			else
				index.setCEA608CaptionProvider(cea608Provider);
		}
	}

	// Builds the packetizer once from the current field values; changes made later are not seen by
	// it. It is only called under the lock in fillChunk.
	private final CupertinoPacketizerVOD getPacketizer()
	{
		if (packetizer == null)
		{
			packetizer = new CupertinoPacketizerVOD();
			packetizer.setAudioGroupCount(audioGroupCount);
			packetizer.setForceH264BaselineProfile(forceH264BaselineProfile);
			packetizer.setEnableDataEvents(enableDataEvents);
			packetizer.setOnChunkStartResetCounter(onChunkStartResetCounter);
			packetizer.setPacketizeAllStreamsAsTS(packetizeAllStreamsAsTS);
			packetizer.setAddTSOffset(addTSOffset);
			packetizer.setVideoPID(videoPID);
			packetizer.setAudioPID(audioPID);
			packetizer.setDataPID(dataPID);
			packetizer.setAlwaysSendZeroPacketLen(alwaysSendZeroPacketLen);
			packetizer.init();

			if (forceH264BaselineProfile)
				WMSLoggerFactory.getLogger(logClass).info(JSON.copyValueOf("", 294/97) + appInstance.getContextStr() + "" + mediaName + JSON.copyValueOf("", 61*63));
		}
		return packetizer;
	}

	// Converts one index item into packets and packetizes them into the given chunk. The sample
	// range and times come from the item; the rendition decides which tracks are read. Errors are
	// logged and mark the chunk as failed.
	@Override
	public void fillChunk(HTTPStreamerApplicationContextCupertinoStreamer httpApp, IHTTPStreamerCupertinoIndex indexFile, IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk chunk, CupertinoStreamingRendition chunkConfig, long bitrate, ID3Frames customID3Frames, ID3Frames binaryID3Frames, ICupertinoEncryptor encryptor, boolean isIFRAMEPlaylist)
	{
		synchronized (this.lock)
		{
			try
			{
				CupertinoPacketizerVOD packetizer = getPacketizer();

				IHTTPStreamerSession httpSession = indexFile.getHttpStreamerSession();

				MediaReaderH264Chunk mediaChunk = new MediaReaderH264Chunk();
				mediaChunk.timecodeStart = indexItem.getStartTimecode();
				// Duration is the item's stop minus its start, both in milliseconds.
				mediaChunk.timecodeDuration = indexItem.getStopTimecode() - mediaChunk.timecodeStart;
				mediaChunk.sampleVideoStart = ((HTTPStreamerCupertinoIndexItemH264) indexItem).getStartVideoSample();
				mediaChunk.sampleVideoStop = ((HTTPStreamerCupertinoIndexItemH264) indexItem).getLastVideoSample();
				
				// Only one branch applies; a keyframe-only rendition reads video keyframes and no
				// audio.
				if(chunkConfig.isAudioOnly())
				{
					mediaChunk.includeVideo = false;
				}
				else if(chunkConfig.isVideoOnly())
				{
					mediaChunk.includeAudio = false;
				}
				else if(chunkConfig.isKeyFrameOnly())
				{
					mediaChunk.includeVideo = true;
					mediaChunk.includeAudio = false;
					mediaChunk.keyFrameOnly = true;
				}

				mediaChunk.chunkDurationTarget = chunkDurationTarget;
				
				mediaChunk.bitrate = (int)bitrate;
				
				
				
				// The base class reads the packets and sets successful; on failure the chunk is
				// marked as failed, but the packets that were read are still packetized.
				fillChunk(httpSession, mediaChunk);
				if (!mediaChunk.successful)
					chunk.setFillSuccessful(false);

				List<CupertinoPacketHolder> livePackets = new ArrayList<CupertinoPacketHolder>();

				long timecode = -1;
				long startTimecode = timecode;
				// Each packet is paired with its alternate timecode for the packetizer.
				for (MediaReaderH264Packet packet : mediaChunk.packets)
				{
					timecode = packet.getTimecodeAlt();
					if(startTimecode < 0)
						startTimecode = timecode;
					
					livePackets.add(new CupertinoPacketHolder(packet.getPacket(), timecode));
				}

				chunk.setStartTimecode(mediaChunk.timecodeStart);
				chunk.setDuration(mediaChunk.timecodeDuration);
				
				// Keyframe-only chunks pass -1 as the audio codec.
				int packetAudioCodec = this.audioCodec;
				if(chunkConfig.isKeyFrameOnly())
					packetAudioCodec = -1;
				
				// Audio-only renditions, and items from the no-keyframe branch whose start sample
				// is -1, are packetized with video codec -1 and the same stream-mode mapping used
				// in indexFile.
				if (chunkConfig.isAudioOnly() || mediaChunk.sampleVideoStart < 0)
				{
					int streamMode = 3;

					switch (audioCodec)
					{
						case 1:
							streamMode = 4;
							break;
						case 2:
							streamMode = 2;
							break;
						case 10:
							streamMode = 3;
							break;
					}

					if (packetizeAllStreamsAsTS)
						streamMode = 1;
					
					chunk.setStreamMode(streamMode);
					packetizer.fillChunk(httpApp, indexFile, indexItem, chunkConfig, chunk, livePackets, -1, packetAudioCodec, customID3Frames, binaryID3Frames, encryptor, isIFRAMEPlaylist);
				}
				else
				{
					packetizer.fillChunk(httpApp, indexFile, indexItem, chunkConfig, chunk, livePackets, videoCodec, packetAudioCodec, customID3Frames, binaryID3Frames, encryptor, isIFRAMEPlaylist);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(JSON.copyValueOf("", 153/49), e);
				if (chunk != null)
					chunk.setFillSuccessful(false);
			}
		}
	}

	public boolean isOnChunkStartResetCounter()
	{
		return onChunkStartResetCounter;
	}

	// A new value reaches the packetizer only if it is set before getPacketizer first builds it.
	public void setOnChunkStartResetCounter(boolean onChunkStartResetCounter)
	{
		this.onChunkStartResetCounter = onChunkStartResetCounter;
	}

	// Writes CEA-608 caption commands into the SEI of this chunk's video frames. Captions for the
	// chunk's time window are fetched, the last one is moved earlier so it fits, and then each
	// eligible frame takes up to captionMaxCommandsPerFrame commands of the current caption, so
	// one caption can span several frames. The SEI payload type used is 4.
	protected void insertCaptions(List<MediaReaderH264Packet> packets, MediaReaderH264Chunk mediaChunk)
	{
		int seiMessageType = 4;

		if (super.captionsDelegate == null)
			return;
		
		if (cea608Provider == null)
			return;
					
		long startTimecode = mediaChunk.timecodeStart;
		long stopTimecode = mediaChunk.timecodeStart + mediaChunk.timecodeDuration;

		TreeMap<Long, TimedTextCEA608> cea608Map = new TreeMap<Long, TimedTextCEA608>();
		
		TimedTextCEA608Set captionSet = cea608Provider.getCEA608Data(captionLanguageID, startTimecode, stopTimecode);
		if(captionSet != null)
			cea608Map.putAll(captionSet.getCEA608TimedText());
		
		// With no captions in the window there is nothing to do unless existing captions must be
		// stripped.
		if(!removeExistingCaptions && cea608Map.isEmpty())
			return;

		alignCaptionsToPackets(packets, captionMaxCommandsPerFrame, cea608Map);
		
		int cea608Index = 0;
		TimedTextCEA608 cea608 = null;
		
		for (MediaReaderH264Packet packet : packets)
		{
			// Stops scanning once no caption is pending or in progress and removal is off.
			if(!removeExistingCaptions && cea608 == null && cea608Map.isEmpty())
			{
				break;
			}
			
			AMFPacket amfPacket = packet.getPacket();
			// Packets under two bytes are skipped because their type and second byte are read
			// next.
			if (amfPacket == null || amfPacket.getSize() < 2)
				continue;

			int packetType = amfPacket.getType();
			int packetSecondByte = amfPacket.getSecondByte();
			// A second byte of 0 is treated as a sequence header, and such packets are left alone.
			boolean notAVCSeqHdr = packetSecondByte != 0;

			if (packetType == 9 && (this.videoCodec == 7 && notAVCSeqHdr))
			{
				int frameType = getFrameType(amfPacket);

				H264SEIMessages seiMessages = H264SEIMessages.extractSEIMessages(amfPacket, super.nalUnitLen);
				if(seiMessages == null)
					continue; // unhandled frame type

				// remove any existing captions
				if(removeExistingCaptions)
					CEA608SEIMessageUtils.removeCEA608Captions(seiMessages);

				// no new captions on frame type 3
				if(frameType != 3)
				{
					// A packet's absolute timecode decides when the next caption may start.
					long timecode = amfPacket.getAbsTimecode();
					
					// A new caption starts only when none is in progress and the packet time is
					// strictly after the earliest key; with keys 1000 and 1500, a frame at 1000
					// starts nothing and a frame at 1033 starts the caption keyed at 1000.
					if (cea608 == null && cea608Map.size() > 0)
					{
						Long nextCaptionTimecode = cea608Map.firstKey();
						if (timecode > nextCaptionTimecode)
						{
							cea608 = cea608Map.remove(nextCaptionTimecode);
							cea608Index = 0;
						}
					}
							
					if (cea608 != null)
					{
						// For example, 70 commands with a limit of 31 are written as 31, 31 and 8
						// over three frames.
						int numCommands = cea608.getCEA608Commands().length - cea608Index;
						if(numCommands > captionMaxCommandsPerFrame)
							numCommands = captionMaxCommandsPerFrame;
						
						byte []seiData = buildCaptionSEI(cea608.getCEA608Commands(), cea608Index, numCommands);
						if(seiData != null)
						{
							// The position advances only when SEI bytes were built.
							cea608Index+=numCommands;
							seiMessages.setModified(true);
							seiMessages.addMessage(new H264SEIMessage(seiMessageType, seiData, 0, seiData.length)); 
						}
						
						
						if(cea608Index >= cea608.getCEA608Commands().length)
						{
							cea608Index = 0;
							cea608 = null;	
						}
					}
				}
				
				// The packet is rewritten only when captions were added or removed.
				if(seiMessages.isModified())
					seiMessages.injectSEIMessages(amfPacket, super.nalUnitLen);
			}
		}
	}

	// Moves the last caption earlier so that its commands fit in the chunk's final eligible
	// frames. It needs ceil(commands / max) frames, walks the packets backwards counting video
	// frames that are not type 3, and takes the timecode of the frame where the count reaches
	// zero. For example, 70 commands need 3 frames; if those frames are at 9900, 9933 and 9966 and
	// the caption is keyed at 9950, all keys from 9900 to 9950 are removed and the caption is put
	// back at 9900. If too few frames exist, the timecode stays at the last key and nothing
	// changes.
	private final void alignCaptionsToPackets(List<MediaReaderH264Packet> packets, int maxCommandsPerFrame, TreeMap<Long, TimedTextCEA608> cea608Map)
	{
		if(cea608Map.isEmpty())
			return;
		
		Long lastTimecode = cea608Map.lastKey();
		TimedTextCEA608 cea608 = cea608Map.get(lastTimecode);
		int lastSampleCount = (int) Math.ceil((1.0 * cea608.getCEA608Commands().length / maxCommandsPerFrame));
		int packetIndex = packets.size();
		AMFPacket packet;
		long timecode = lastTimecode;
		while(--packetIndex >= 0)
		{
			packet = packets.get(packetIndex).getPacket();
			
			if(packet != null && packet.getSize() >= 2)
			{
				int packetType = packet.getType();
				int packetSecondByte = packet.getSecondByte();
				boolean notAVCSeqHdr = packetSecondByte != 0;
				if (packetType == 9 && this.videoCodec == 7 && notAVCSeqHdr)
				{
					int frameType = getFrameType(packet);
					if(frameType != 3)
					{
						lastSampleCount--;
					}
				}
			}
			
			if(lastSampleCount == 0)
			{
				timecode = packet.getAbsTimecode();
				break;
			}
		}

		if(timecode < lastTimecode)
		{
			// align the send point with the packets inserting the sei/cea608 packet
			Iterator<Long> itr = TreeMapUtils.subMapCopy(cea608Map, timecode, true, lastTimecode, true).keySet().iterator();
			while(itr.hasNext())
			{
				cea608Map.remove(itr.next());
			}	
			cea608Map.put(timecode, cea608);
		}
		
	}

	// Uses the FLV frame type; a value of 2 is refined from the H.264 NAL units that start five
	// bytes into the packet, using the stream's NAL length size.
	private final int getFrameType(AMFPacket packet)
	{
		int frameType = FLVUtils.getVideoFrameType(packet);
		if(frameType == 2 && packet.getSize() > 5)
		{
			byte[] data = packet.getData();
			int startOffset = 5;
			frameType = H264Utils.extractFrameType(data, startOffset, data.length - startOffset, this.nalUnitLen);
		}
		
		return frameType;
	}

	// Builds the caption SEI body: the start code, a 3, a flags byte, 0xff, three bytes per
	// command (0xfc and then the command's high and low bytes with parity applied), and a final
	// 0xff. For example, 2 commands take the start-code length plus 10 bytes, and the flags byte
	// is 0xc2.
	private final byte[] buildCaptionSEI(CEA608Command[] cea608, int index, int numCommands)
	{
		int offset = 0;
		
		int seiLength = ClosedCaptionCEA608Utils.SEI_STARTCODE.length +
					    1  +  // SEI Bytes + 3
					    1  +  // CC Flags
					    1  +  // rsvd
					    numCommands*3 +  // CEA608 Commands
					    1;	  // rsvd byte
		
		byte seiBytes[] = new byte[seiLength];

		System.arraycopy(ClosedCaptionCEA608Utils.SEI_STARTCODE, 0, seiBytes, offset, ClosedCaptionCEA608Utils.SEI_STARTCODE.length);
		offset+=ClosedCaptionCEA608Utils.SEI_STARTCODE.length;

		seiBytes[offset++] = (byte)3;
		seiBytes[offset++] = (byte)(0xc0 | numCommands);
		seiBytes[offset++] = (byte)(0xff);

		for(int i=0;i<numCommands;i++)
		{
			seiBytes[offset++] = (byte)0xfc;
			seiBytes[offset++] = ClosedCaptionCEA608Utils.calcParity((byte)(cea608[index+i].command >> 8 & 0xff));
			seiBytes[offset++] = ClosedCaptionCEA608Utils.calcParity((byte)(cea608[index+i].command & 0xff));
		}

		seiBytes[offset++] = (byte) 0xff;

		return seiBytes;
	}

}
