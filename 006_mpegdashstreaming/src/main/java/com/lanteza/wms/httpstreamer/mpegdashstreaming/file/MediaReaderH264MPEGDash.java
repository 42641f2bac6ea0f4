/*
 * Serves an MP4 file as MPEG-DASH by working through the cursor, container and codec fields of the
 * base reader. indexFile reads track metadata into the index item and then splits the file into
 * numbered chunk entries, cutting at video keyframes or, when there are none, at fixed time
 * slices. fillChunkFromFile takes one of those entries and pulls its packets through the base
 * fillChunk. It turns them into MP4 samples, encrypted with CENC when the item carries encryption
 * info. It then writes an init segment (ftyp/moov) when the chunk index is -1, and otherwise a
 * media segment (styp/sidx/moof/mdat). Both methods synchronize on the base lock, and the limits
 * that indexFile loads on its first call also set the chunk target used later.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.cenc.CencDRMInfo;
import com.lanteza.wms.drm.cenc.CencEncryptorFactory;
import com.lanteza.wms.drm.cenc.CencInfo;
import com.lanteza.wms.drm.cenc.ICencEncryptor;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerFileInfo;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerPendingFragment;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264Chunk;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264HTTPBase;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264Packet;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.MPEGDashDashChunk;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashSampleAuxiliaryData;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.h265.H265CodecConfigInfo;
import com.lanteza.wms.media.h265.H265CodecConfigParts;
import com.lanteza.wms.media.h265.H265Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp4.fragment.IMP4MediaPacket;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia;
import com.lanteza.wms.media.mp4.fragment.MP4MediaPacket;
import com.lanteza.wms.mediareader.h264.atom.AVCCData;
import com.lanteza.wms.mediareader.h264.atom.ESDSData;
import com.lanteza.wms.mediareader.h264.atom.HVCCData;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.rtp.depacketizer.RTPPacketCodecConfigInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Fields such as cursor, container, audioCodec, videoCodec, duration, length, nalUnitLen and
 * stream are not declared here; they come from MediaReaderH264HTTPBase.
 */
public class MediaReaderH264MPEGDash extends MediaReaderH264HTTPBase implements IMediaReaderMPEGDash
{
	/**
	 * Sets the split threshold together with maxChunkDurationMs. A keyframe closes a chunk once it
	 * is at least max minus min milliseconds after the chunk start, which is 9850 ms with the
	 * defaults.
	 */
	private int minChunkDurationMs = 150;
	/**
	 * Bounds chunk length at keyframe splits, gives the fixed slice length when the file has no
	 * keyframes, and becomes each chunk's duration target in fillChunkFromFile.
	 */
	private int maxChunkDurationMs = 10000;
	/**
	 * Used only for the first chunk when a play start is set. A keyframe this close to the play
	 * start begins the first chunk; otherwise the last keyframe before the play start is used.
	 */
	private int playStartToleranceMs = 500;
	/**
	 * Makes loadProperties run its reads at most once per reader instance.
	 */
	private boolean loadPropertiesPending = true;
	
	@Override
	public void open(String streamName, String extension)
	{
		this.setCursorType(0);
		super.open(streamName, extension);
	}
	
	/**
	 * Each setting is read first from the application properties and then from the HTTP streamer
	 * properties, and each read's default is the current field value. The HTTP streamer value
	 * therefore overrides the application value, which overrides the field default. Loads nothing
	 * when the index has no application context.
	 */
	private final void loadProperties(HTTPStreamerMPEGDashIndexItem indexItem)
	{
		if (this.loadPropertiesPending)
		{
			IHTTPStreamerApplicationContext appContext = indexItem.getIndex().getApplicationContext();
			if (appContext != null)
			{
				WMSProperties appProps = appContext.getProperties();
				WMSProperties httpProps = appContext.getAppInstance().getHTTPStreamerProperties();
				
                // The minimum chunk length is read from both levels; the play start tolerance
                // below is read only from the HTTP streamer level.
                this.minChunkDurationMs = appProps.getPropertyInt(JSON.copyValueOf("", 303 / 95), this.minChunkDurationMs);
                this.minChunkDurationMs = httpProps.getPropertyInt(JSON.copyValueOf("", 837 / 154), this.minChunkDurationMs);
                this.playStartToleranceMs = httpProps.getPropertyInt(Base64.split(17 * 53, ""), this.playStartToleranceMs);

                this.maxChunkDurationMs = appProps.getPropertyInt(Base64.split(121 - 7, ""), this.maxChunkDurationMs);
                this.maxChunkDurationMs = httpProps.getPropertyInt(JSON.copyValueOf("", 867 / 194), this.maxChunkDurationMs);
				
                // optimizeFileReads is read under two key pairs, and each read keeps the previous
                // result when its key is absent. The last read whose key is present decides the
                // value.
                this.optimizeFileReads = appProps.getPropertyBoolean(JSON.copyValueOf("", 10 + 126), this.optimizeFileReads);
                this.optimizeFileReads = httpProps.getPropertyBoolean(Base64.split(187 / 55, ""), this.optimizeFileReads);
                this.optimizeFileReads = appProps.getPropertyBoolean(JSON.copyValueOf("", 39 * 15), this.optimizeFileReads);
                this.optimizeFileReads = httpProps.getPropertyBoolean(JSON.copyValueOf("", 3 * 15), this.optimizeFileReads);
                this.optimizeFileReadsBufferSize = appProps.getPropertyInt(JSON.copyValueOf("", 1410 / 236), this.optimizeFileReadsBufferSize);
                this.optimizeFileReadsBufferSize = httpProps.getPropertyInt(Base64.split(41 * 23, ""), this.optimizeFileReadsBufferSize);
			}
			
			// Cleared outside the context check, so a missing context leaves the defaults fixed
			// and no later call tries again.
			this.loadPropertiesPending = false;
		}
	}

	/**
	 * When true, indexFile prints each keyframe and each chunk to standard output;
	 * totalDurationInMs is only added up in that mode.
	 */
	boolean debugIndex = false;

	/**
	 * Fills the index item with bitrates, language, codec info, dimensions, frame rate, mime type
	 * and duration, then appends HTTPStreamerMPEGDashIndexItemH264 entries numbered from 1. Any
	 * exception is logged and swallowed, so entries added before the failure stay in the item.
	 */
	@Override
	public void indexFile(HTTPStreamerMPEGDashIndexItem indexItem)
	{
		// Runs before taking the lock, so the chunk limits are in place before the keyframe loop
		// below uses them.
		this.loadProperties(indexItem);
		
		synchronized(lock)
		{
			try
			{
	    		QTAtommoov moovAtom = container.getMoovAtom();
	    		
				// Either track may be null, which covers audio-only and video-only files; each
				// block below is skipped for a missing track.
				QTAtomtrak audioTrack = moovAtom.getAudioTrack(this.trackIndexAudio);
				QTAtomtrak videoTrack = moovAtom.getVideoTrack(this.trackIndexVideo);
	    		
	    		int bitrateAudio = 0;
	    		int bitrateVideo = 0;

	    		int width = -1;
	    		int height = -1;
	    		int displayWidth = -1;
	    		int displayHeight = -1;
	    		int avcLevel = -1;
	    		int avcProfile = -1;
	    		
				// This default mime type is replaced only when there is no video track.
				String mimeType = Base64.split(-57 - 52, "");
				
				if (audioTrack != null)
				{
					// Stays 48000 unless an AAC config is decoded, and is stored as the item's
					// sample rate either way.
					int audioSampleFrequency = 48000;
					long audioTrackTimescale = audioTrack.getMdiaAtom().getTimescale();
					double durationInSeconds = (double)audioTrack.getMdiaAtom().getDuration() / (double)audioTrackTimescale;
					long audioTrackSize = this.cursor.audioGetTotalTrackSize();
					
					// The check avoids a zero or negative duration. Bitrate is bytes times 8 over
					// seconds: 1,000,000 bytes over 100 s gives 8,000,000 / 100 = 80,000 bps.
					if (durationInSeconds > 0)
					{
						bitrateAudio = (int)Math.round((audioTrackSize*8) / durationInSeconds );
						indexItem.setBitrateAudio(bitrateAudio);
					}
					indexItem.setAudioLang(audioTrack.getLanguageStr());
					
					this.isPlayReadyEncryptedAudio = audioTrack.isPlayReadySampleInfo();

					QTAtomstbl atomstbl = (audioTrack == null) ? null : audioTrack.getMdiaAtom().getMinfAtom().getStblAtom();
					if (atomstbl != null)
					{
						// Fills the codec info object owned by the index item in place;
						// fillChunkFromFile later reads this same object.
						MediaCodecInfoAudio codecInfoAudio = indexItem.getCodecInfoAudio();
						this.extractCodecInfoAudio(audioTrack, codecInfoAudio);
						
						ESDSData esdsData = atomstbl.getESDSData();
						if (esdsData != null)
						{
							byte[] codecConfig = esdsData.getSpecData();
							if (codecConfig != null)
							{
								codecInfoAudio.setCodecConfig(codecConfig);
								// Codec id 10 is AAC in the FLV numbering. Only then is the esds
								// payload decoded as an AAC AudioSpecificConfig to get object
								// type, frame size, channels and sample rate.
								if (this.audioCodec == 10)
								{
									AACFrame frame = AACUtils.decodeAACCodecConfig(codecConfig, 0);
									if (frame != null)
									{
										codecInfoAudio.setAudioObjectType(frame.getProfileObjectType());
										codecInfoAudio.setAudioSamplesPerFrame(frame.getSampleCount());
										codecInfoAudio.setAudioChannels(frame.getChannels());
										audioSampleFrequency = frame.getSampleRate();
										codecInfoAudio.setAudioSampleFrequency(audioSampleFrequency);
									}
								}
							}
						}
						
						// The codecs string is built here only for the log line that follows.
						String codecsStr = MPEGDashUtils.codecInfoAudioToCodecsStr(codecInfoAudio, 1);
						WMSLoggerFactory.getLogger(MediaReaderH264MPEGDash.class).info(Base64.split(75 - 40, "") + this.stream.getContextStr() + JSON.copyValueOf("", 1566 / 230) + codecsStr + JSON.copyValueOf("", 37 * 25) + FLVUtils.audioCodecToString(codecInfoAudio.getCodecId()) + JSON.copyValueOf("", -27 - 22) + codecInfoAudio.toString());
					}
					// The audio timescale comes from the track's mdia header, while the sample
					// rate comes from the AAC config or the 48000 default, so the two can differ.
					indexItem.setTimescaleAudio(audioTrackTimescale);
					indexItem.setSampleRate(audioSampleFrequency);					
				}
				
				if (videoTrack != null)
				{
					QTAtomstbl atomstbl = (videoTrack == null) ? null : videoTrack.getMdiaAtom().getMinfAtom().getStblAtom();
					
					// Stays 48.0 unless the codec branch below computes a positive rate from the
					// sample count.
					double frameRate = 48.0;
					long videoTrackTimescale = videoTrack.getMdiaAtom().getTimescale();
					double durationInSeconds = (double)videoTrack.getMdiaAtom().getDuration() / (double)videoTrackTimescale;
					long videoTrackSize = this.cursor.videoGetTotalTrackSize();
					
					if (durationInSeconds > 0)
					{
						// Same bits-over-seconds formula as the audio bitrate, using the total
						// video track size from the cursor.
						bitrateVideo = (int)Math.round((videoTrackSize*8) / durationInSeconds );
						indexItem.setBitrateVideo(bitrateVideo);
					}
					
					this.isPlayReadyEncryptedVideo = videoTrack.isPlayReadySampleInfo();
					
					if (atomstbl != null)
					{
						width = atomstbl.getFrameWidth();
						height = atomstbl.getFrameHeight();
						displayWidth = atomstbl.getDisplayWidth();
						displayHeight = atomstbl.getDisplayHeight();
						
						// 7 is AVC in the FLV numbering and is read from avcC; 12 is handled with
						// hvcC data. Any other codec leaves the video codec info and the level and
						// profile untouched.
						switch (this.videoCodec)
						{
							case 7:
							{
								AVCCData avccData = atomstbl.getAVCCData();
								if (avccData != null)
								{
									avcLevel = avccData.getLevel();
									avcProfile = avccData.getProfile();
									
									MediaCodecInfoVideo codecInfoVideo = indexItem.getCodecInfoVideo();
									
									codecInfoVideo.setCodecId(videoCodec);
									codecInfoVideo.setVideoLevel(avccData.getLevel());
									codecInfoVideo.setVideoProfile(avccData.getProfile());
									codecInfoVideo.setVideoWidth(width);
									codecInfoVideo.setVideoHeight(height);
									codecInfoVideo.setDisplayWidth(displayWidth);
									codecInfoVideo.setDisplayHeight(displayHeight);
									// The stbl frame rate is set first and then overwritten by
									// sample count over duration when that is positive. For
									// example, 3000 samples over 100 s gives 30.0.
									codecInfoVideo.setFrameRate(atomstbl.getFrameRate());
									frameRate = atomstbl.getSampleCount()/durationInSeconds;
									if (frameRate > 0)
										codecInfoVideo.setFrameRate(frameRate);
									
									byte[] codecConfig = avccData.getCodecSpecificBytes();
									if (codecConfig != null)
										codecInfoVideo.setCodecConfig(codecConfig);
									
					        		String codecsStr = MPEGDashUtils.codecInfoVideoToCodecsStr(codecInfoVideo, 1);
					           		WMSLoggerFactory.getLogger(MediaReaderH264MPEGDash.class).info(JSON.copyValueOf("", 67 + 3) + this.stream.getContextStr() + JSON.copyValueOf("\r\n", -21 - -5) + codecsStr + Base64.split(3 * 37, "") + codecInfoVideo.toString());
								}				
								break;
							}
							case 12:
							{
								HVCCData hvccData = atomstbl.getHVCCData();
								if (hvccData != null)
								{
									// The HEVC level and profile go into the same avcLevel and
									// avcProfile locals that the AVC branch uses.
									avcLevel = hvccData.getLevel();
									avcProfile = hvccData.getProfile();
									
									MediaCodecInfoVideo codecInfoVideo = indexItem.getCodecInfoVideo();
									
									codecInfoVideo.setCodecId(videoCodec);
									codecInfoVideo.setVideoLevel(hvccData.getLevel());
									codecInfoVideo.setVideoProfile(hvccData.getProfile());
									codecInfoVideo.setVideoWidth(width);
									codecInfoVideo.setVideoHeight(height);
									codecInfoVideo.setDisplayWidth(displayWidth);
									codecInfoVideo.setDisplayHeight(displayHeight);
									codecInfoVideo.setFrameRate(atomstbl.getFrameRate());
									frameRate = atomstbl.getSampleCount()/durationInSeconds;
									if (frameRate > 0)
										codecInfoVideo.setFrameRate(frameRate);
									
									byte[] codecConfig = hvccData.getCodecSpecificBytes();
									if (codecConfig != null)
										codecInfoVideo.setCodecConfig(codecConfig);
									
					        		String codecsStr = MPEGDashUtils.codecInfoVideoToCodecsStr(codecInfoVideo, 1);
					           		WMSLoggerFactory.getLogger(MediaReaderH264MPEGDash.class).info(JSON.copyValueOf("", 69 + 21) + this.stream.getContextStr() + Base64.split(49 * 21, "") + codecsStr + JSON.copyValueOf("", -54 - 43) + codecInfoVideo.toString());
								}				
								break;
							}
						}
					}
					
					// The video timescale is reported as 90000 whatever the track's own timescale
					// is; fillChunkFromFile also writes video timestamps at 90000.
					indexItem.setTimescaleVideo(90000);
					indexItem.setFrameRate(frameRate);
				}
				else
				{
					// Only audio-only files get a mime type chosen here: one for codec 2 (MP3 in
					// FLV numbering) and another for every other audio codec.
					if (this.audioCodec == 2)
						mimeType = JSON.copyValueOf("", 31 * 23);
					else 
						mimeType = JSON.copyValueOf("", 846 / 137);
				}

				// duration is in milliseconds; it is divided by 1000.0 for the file info and
				// compared with millisecond keyframe times below.
				indexItem.setDuration(duration);
				indexItem.setCalculatedBitrate(bitrateAudio + bitrateVideo);
				indexItem.setBitrate(bitrateAudio + bitrateVideo);
				// Values still at -1 mean no video stbl was read, so the item's own defaults are
				// kept.
				if (width > 0)
					indexItem.setWidth(width);
				if (height > 0)
					indexItem.setHeight(height);
				if (displayWidth > 0)
					indexItem.setDisplayWidth(displayWidth);
				if (displayHeight > 0)
					indexItem.setDisplayHeight(displayHeight);
				if (avcLevel > 0)
		    		indexItem.setAvcLevel(avcLevel);
				if (avcProfile > 0)
		    		indexItem.setAvcProfile(avcProfile);
				indexItem.setMimeType(mimeType);
				
				// Both values are in milliseconds, and zero or less means not set; each cut below
				// checks for a positive value before using them.
				long playStart = indexItem.getPlayStart();
				long playDuration = indexItem.getPlayDuration();
				indexItem.getPlaySeek();
        		
				int videoKeyFrameCount = cursor.getVideoKeyFrameCount();
				// A video track with no keyframes only logs a warning; the file is then sliced
				// evenly in the else branch.
				if (videoKeyFrameCount <= 0 && videoTrack != null)
				{
					WMSLoggerFactory.getLogger(MediaReaderH264MPEGDash.class).warn(Base64.split(1108 / 205, "") + this.stream.getContextStr() + Base64.split(295 / 57, ""));
				}
				
				if (videoKeyFrameCount > 0)
				{
					// startTimecode and startSample mark where the current chunk begins. The Prev
					// pair remembers the last keyframe before the play start.
					boolean addFinalItem = true;
					boolean startFound = false;
					long startTimecode = 0;
					long startSample = 0;
					long startTimecodePrev = 0;
					long startSamplePrev = 0;
					int indexCount = 0;
					long totalDurationInMs = 0;
					for(int i=0; i<videoKeyFrameCount; i++)
					{
						long videoSample = cursor.getVideoKeyFrameSample(i); // sample number of the i-th keyframe
						// Keyframes whose sample lookup is negative are skipped and do not affect
						// chunking.
						if (videoSample >= 0)
						{
							long videoSampleTimecode = cursor.videoSampleToTimecode(videoSample);
							long videoSampleTimeInMs = cursor.videoTimecodeToTimeMillis(videoSampleTimecode);
							// determine the start of the first chunk relative to playStart
							if (!startFound && playStart > 0)
							{
								// Runs only until the first chunk start is fixed. Without a play
								// start, the first chunk begins at timecode 0 and sample 0.
								if (videoSampleTimeInMs < playStart)
								{
									startTimecodePrev = videoSampleTimeInMs;
									startSamplePrev = videoSample;
									continue;
								}
								else if (Math.abs(videoSampleTimeInMs - playStart) < this.playStartToleranceMs)
								{
									startTimecode = videoSampleTimeInMs;
									startSample = videoSample;
								}
								else
								{
									startTimecode = startTimecodePrev;
									startSample = startSamplePrev;
								}
							}
							// From here on every keyframe is treated as a split candidate.
							startFound = true;
							
							// see if we reached the end of the clip
							if (playDuration > 0 && videoSampleTimeInMs >= (playStart + playDuration))
							{
								HTTPStreamerMPEGDashIndexItemH264 item = new HTTPStreamerMPEGDashIndexItemH264();
								indexCount++;
								item.setIndex(indexCount);
								item.setStartTimecode(startTimecode);
								item.setStopTimecode(Math.min(playStart + playDuration, this.duration));
								item.setStartVideoSample(startSample);
								item.setLastVideoSample(-2);
								indexItem.addIndexItem(item);
								addFinalItem = false;
								break;
							}
							
							if (debugIndex)
								System.out.println(JSON.copyValueOf("", 33 * 7) + videoSampleTimeInMs + Base64.split(560 / 139, "") + i + Base64.split(474 / 84, ""));
							
							// check if we should split the chunk
							if ((videoSampleTimeInMs - startTimecode) >= (this.maxChunkDurationMs - this.minChunkDurationMs)) 
							{
								HTTPStreamerMPEGDashIndexItemH264 item = new HTTPStreamerMPEGDashIndexItemH264();
								indexCount++;
								item.setIndex(indexCount);
								item.setStartTimecode(startTimecode);
								item.setStopTimecode(videoSampleTimeInMs);
								item.setStartVideoSample(startSample);
								item.setLastVideoSample(videoSample);
								indexItem.addIndexItem(item);
								if (debugIndex)
								{
									long itemDuration = (videoSampleTimeInMs - startTimecode);
									totalDurationInMs += itemDuration;
									System.out.println(Base64.split(737 / 108, "") + indexCount + JSON.copyValueOf("", 21 - 48) + startTimecode + JSON.copyValueOf("", 13 - -63) + videoSampleTimeInMs + JSON.copyValueOf("", 55 * 5) + itemDuration + JSON.copyValueOf("", 37 - -49) + startSample + Base64.split(29 + 58, "") + videoSample);
								}
								
								// The splitting keyframe ends one chunk and starts the next, so
								// consecutive entries share a boundary timecode and sample and
								// leave no gap.
								startTimecode = videoSampleTimeInMs;
								startSample = videoSample;
							}
						}
					}
					
					// Covers the tail after the last split, up to the play window end or the file
					// end, with -1 as the last sample.
					if (addFinalItem && videoKeyFrameCount > 0)
					{
						HTTPStreamerMPEGDashIndexItemH264 item = new HTTPStreamerMPEGDashIndexItemH264();
						indexCount++;
						item.setIndex(indexCount);
						item.setStartTimecode(startTimecode);
						if (playDuration > 0)
							item.setStopTimecode(Math.min(playStart + playDuration, duration));
						else
							item.setStopTimecode(duration);
						item.setStartVideoSample(startSample);
						item.setLastVideoSample(-1);
						indexItem.addIndexItem(item);
						if (debugIndex)
						{
							long itemDuration = (duration - startTimecode);
							totalDurationInMs += itemDuration;
							System.out.println(Base64.split(7 * 27, "") + indexCount + JSON.copyValueOf("", 1001 / 144) + startTimecode + JSON.copyValueOf("", 1301 / 211) + duration + JSON.copyValueOf("", 21 * 53) + itemDuration + Base64.split(206 / 33, "") + startSample + JSON.copyValueOf("", 57 * 23));
						}
					}
					
					if (debugIndex)
					{					
						System.out.println(Base64.split(-24 - 12, "") + duration + JSON.copyValueOf("", 55 * 51) + totalDurationInMs);
					}
				}
				else
				{
					// Without keyframes, the play start is used exactly as given rather than
					// snapped to a sample, and the end is clamped to the file duration.
					long startTimecode = 0;
					long endTimecode = this.duration;
					
					if (playStart > 0)
						startTimecode = playStart;
					if (playDuration > 0)
						endTimecode = Math.min(this.duration, playStart + playDuration);

					// no keyframes in this file so break up the file evenly
					int indexCount = 0;
					long itemDuration = 0;
					// Example with start 0, end 25000 and max 10000: the slices are 0-10000,
					// 10000-20000 and 20000-25000. For an empty or inverted window, itemDuration
					// is zero or negative, no entry is added, and the addition moves startTimecode
					// to endTimecode so the loop ends.
					do
					{
						itemDuration = this.maxChunkDurationMs;
						if ((startTimecode + itemDuration) > endTimecode)
							itemDuration = endTimecode - startTimecode;
						if (itemDuration > 0)
						{
							HTTPStreamerMPEGDashIndexItemH264 item = new HTTPStreamerMPEGDashIndexItemH264();
							indexCount++;
							item.setIndex(indexCount);
							item.setStartTimecode(startTimecode);
							item.setStopTimecode(startTimecode + itemDuration);
							// Sample numbers of -1 here mean the chunk is selected by time alone.
							item.setStartVideoSample(-1);
							item.setLastVideoSample(-1);
							indexItem.addIndexItem(item);
						}
						startTimecode += itemDuration;
					}while (startTimecode < endTimecode);
				}
				
				// Records the file's byte length and its duration in seconds in the session under
				// the stream name; this is skipped when the index has no session.
				IHTTPStreamerSession httpStreamerSession = indexItem.getIndex().getHttpStreamerSession();
				if (httpStreamerSession != null)
				{					
					HTTPStreamerFileInfo fileInfo = new HTTPStreamerFileInfo(indexItem.getStreamName(), this.length, (double)this.duration/1000.0);
					httpStreamerSession.putFileInfo(indexItem.getStreamName(), fileInfo);
				}
			}
			catch (Exception e)
			{	
				WMSLoggerFactory.getLogger(MediaReaderH264MPEGDash.class).error(Base64.split(997 / 247, ""), e);
			}
		}
	}
	
	/**
	 * Both branches take the same three arguments.
	 */
	@Override
	public void fillChunk(HTTPStreamerMPEGDashIndexItem indexItem, IHTTPStreamerMPEGDashIndexItem dashIndexItem, MPEGDashDashChunk dashChunk)
	{
		boolean transcodeVideo = (indexItem.getIndex() == null) ? false : false;
		if (transcodeVideo)
			this.fillChunkTranscode(indexItem, dashIndexItem, dashChunk);
		else
			this.fillChunkFromFile(indexItem, dashIndexItem, dashChunk);
	}

	public void fillChunkTranscode(HTTPStreamerMPEGDashIndexItem indexItem, IHTTPStreamerMPEGDashIndexItem dashIndexItem, MPEGDashDashChunk dashChunk)
	{
	}

	/**
	 * Decoded AAC config from the most recent fill; it stays set across calls, and a fill without
	 * AAC config reuses it.
	 */
	private AACFrame aacFrame = null;
	/**
	 * The sample rate and the running AAC sample count live in fields, so audio timestamps stay
	 * continuous from one chunk fill to the next; -1 means not started.
	 */
	private int lastAacSampleRate = -1;
	private long lastAacSampleSum = -1;
	private boolean debugAudio = false;
	
	/**
	 * Reads one chunk's packets, turns them into per-track MP4 sample lists with sizes, timings
	 * and optional CENC aux data, and appends either an init segment or a media segment to
	 * dashChunk's fragments. On an exception, the fill is logged and marked unsuccessful.
	 */
	public void fillChunkFromFile(HTTPStreamerMPEGDashIndexItem indexItem, IHTTPStreamerMPEGDashIndexItem dashIndexItem, MPEGDashDashChunk dashChunk)
	{		
		synchronized(lock)
		{
			try
			{
				// A new encryptor is made for each fill; startEncryption then gives each sample
				// its own IV.
				ICencEncryptor cencEncryptor = null;
				CencInfo encInfo = dashIndexItem.getEncInfo();
				if (encInfo != null)
					cencEncryptor = CencEncryptorFactory.createEncryptor(encInfo);
				
				MediaCodecInfoAudio codecInfoAudio = indexItem.codecInfoAudio;
				MediaCodecInfoVideo codecInfoVideo = indexItem.codecInfoVideo;
				
				// indexFile numbers entries from 1, so the last entry's number equals the list
				// size.
				boolean lastChunk = (indexItem.items.size() == dashChunk.getChunkIndex());
				
				long indexItemDuration = indexItem.getDuration();
				long mvexDuration = 0;
			
				IHTTPStreamerSession httpStreamerSession = null;
				IHTTPStreamerMPEGDashIndex dashIndex = indexItem.getIndex();
				if (dashIndex != null)
					httpStreamerSession = dashIndex.getHttpStreamerSession();
				
				List<MediaReaderH264Packet> fillerPackets = null;
				MediaReaderH264Chunk chunk = new MediaReaderH264Chunk();

				chunk.timecodeStart = dashIndexItem.getStartTimecode();
				chunk.timecodeDuration = dashIndexItem.getStopTimecode() - chunk.timecodeStart;
				// The casts require an H264 index item; any other type throws, and the catch below
				// marks the fill failed.
				chunk.sampleVideoStart = ((HTTPStreamerMPEGDashIndexItemH264)dashIndexItem).getStartVideoSample();
				chunk.sampleVideoStop = ((HTTPStreamerMPEGDashIndexItemH264)dashIndexItem).getLastVideoSample();
				chunk.chunkDurationTarget = this.maxChunkDurationMs;

				chunk.startTimecode = chunk.timecodeStart;
				chunk.endTimecode = dashIndexItem.getStopTimecode();
				chunk.startSample = chunk.sampleVideoStart;
				chunk.endSample = chunk.sampleVideoStop;
				
				long chunkIndex = dashChunk.getChunkIndex();
				int chunkType = dashChunk.getChunkType();
				
				// 0: audio and video, 1: video only, 2: audio only
				switch (chunkType)
				{
					case 0:
						chunk.includeVideo = true;
						chunk.includeAudio = true;
						break;
					case 1:
						chunk.includeVideo = true;
						chunk.includeAudio = false;
						break;
					case 2:
						chunk.includeVideo = false;
						chunk.includeAudio = true;
						break;
				}
				chunk.includeData = false;
				
				// The base fillChunk reads the chunk's packets into chunk.packets. A failed read
				// only flags the dash chunk, and any packets returned are still written.
				this.fillChunk(httpStreamerSession, chunk);
				if (!chunk.successful)
					dashChunk.setFillSuccessful(false);
				
				fillerPackets = chunk.packets;

				HTTPStreamerPendingFragment pendingFragmentVideo = new HTTPStreamerPendingFragment();
				HTTPStreamerPendingFragment pendingFragmentAudio = new HTTPStreamerPendingFragment();

				long lastVideoTimecode = -1;
				long maxVideoTimecodeDelta = -1;
				long lastAudioTimecode = -1;
				long maxAudioTimecodeDelta = -1;
				// Video is written at 90000 both as the fragment timescale and as the track
				// timescale. Audio also uses 90000 until a sample frequency is found in the codec
				// info.
				long videoTimescale = 90000L;
				long videoTrackTimescale = videoTimescale;
				long audioTrackTimescale = videoTimescale;
				int audioSampleCount = 0;
				int videoSampleCount = 0;
				int videoSyncSampleCount = 0;

				int audioCodecId = -1;
				if (codecInfoAudio != null)
				{
					audioTrackTimescale = codecInfoAudio.getAudioSampleFrequency();
					byte[] codecConfig = codecInfoAudio.getCodecConfig();
					if (codecConfig != null)
					{
						audioCodecId = codecInfoAudio.getCodecId();
						// The AAC frame is refreshed only when AAC config bytes exist, and
						// otherwise keeps its value from an earlier fill.
						if (audioCodecId == 10)
							this.aacFrame = AACUtils.decodeAACCodecConfig(codecConfig, 0);
					}
				}

				// Aux data is collected one record per encrypted sample, in packet order, to match
				// the packet lists handed to the fragment writer.
				List audioSampleAuxData = new ArrayList<>();
				List videoSampleAuxData = new ArrayList<>();

				for (MediaReaderH264Packet packet : fillerPackets)
				{
					int packetId = packet.getPacketType();
					AMFPacket amfPacket = packet.getPacket();
					
					int dataLen = amfPacket.getSize();
					byte[] data = amfPacket.getData();
					long timecode = amfPacket.getAbsTimecode();
					// Milliseconds are converted to each timescale with integer division. At 1234
					// ms, 90000 gives 111060 and 44100 gives 54419, since 54419.4 is truncated.
					long videoTimescaleTimecode = timecode * videoTimescale / 1000L;
					long videoTrackTimescaleTimecode = timecode * videoTrackTimescale / 1000L;
					long audioTrackTimescaleTimecode = timecode * audioTrackTimescale / 1000L;

					// Runs only for AAC audio samples, not config packets, and only once an AAC
					// config has been decoded.
					if (packetId == 8 && FLVUtils.getAudioCodec(amfPacket) == 10 && !FLVUtils.isAudioCodecConfig(amfPacket) && this.aacFrame != null)
					{
						// While the rate is unchanged, one frame's sample count is added to the
						// running sum and the sum is turned back into a timecode. The summed
						// timestamp replaces the packet's own only when the two lie within one
						// unit of each other.
						if (this.lastAacSampleRate != -1 && this.lastAacSampleRate == this.aacFrame.getSampleRate())
						{						
							long aacSampleSum = this.lastAacSampleSum + this.aacFrame.getSampleCount();
							long aacSampleSumTimecode = Math.round(aacSampleSum * 1000.0 / this.lastAacSampleRate);
							int delta = (int)Math.abs(aacSampleSumTimecode - videoTimescaleTimecode);
							if (debugAudio)
								System.out.println(Base64.split(15 - -62, "") + delta + JSON.copyValueOf("", 239 / 37) + aacSampleSumTimecode + "" + videoTimescaleTimecode + "" + lastAacSampleRate);
							if (delta <= 1) // if the summed aac sample timecode deviates by at most one unit then derive the timecode from the running sample sum
							{
								// Timecode from the sample sum: sum times audio timescale over the
								// rate. For example, 88200 samples at 44100 Hz with timescale
								// 44100 give 88200. Rounding happens only once, so errors do not
								// pile up from frame to frame.
								audioTrackTimescaleTimecode = Math.round((double)(aacSampleSum * audioTrackTimescale) / (double)this.lastAacSampleRate);
								this.lastAacSampleSum = aacSampleSum;
							}
							else // dump the old sum start over
							{
								// Outside the tolerance, the sum is reseeded from the packet's own
								// time, and this packet keeps its millisecond-derived audio
								// timecode.
								this.lastAacSampleSum = Math.round(videoTimescaleTimecode * this.lastAacSampleRate / 1000.0);
								if (debugAudio)
									System.out.println(JSON.copyValueOf("", 73 + 109) + this.lastAacSampleSum);
							}
						}
						else
						{
							// On the first AAC packet, or after a rate change, the count starts
							// over from the packet time.
							this.lastAacSampleRate = this.aacFrame.getSampleRate();
							this.lastAacSampleSum = Math.round(videoTimescaleTimecode * this.lastAacSampleRate / 1000.0);
						}
					}
										
					if (packetId == 9)
					{
						// Video is dropped from audio-only chunks. Config packets hold no sample,
						// and the init segment gets the codec config from codecInfoVideo.
						if (chunkType != 0 && chunkType != 1)
							continue;

						if (FLVUtils.isVideoCodecConfig(amfPacket))
							continue;
						
						// The FLV AVC video tag body starts with 5 bytes: the frame type and codec
						// byte, the packet type, and a 3-byte composition time. Sample data begins
						// after them.
						int index = 5;
							
						// The composition offset goes from milliseconds to 90 kHz: 40 ms becomes
						// 3600.
						int videoTimecodeOffset = FLVUtils.getVideoTimecodeOffset(amfPacket) * (int)videoTimescale / 1000;
						// In FLV, frame type 1 is a keyframe; those frames are counted as sync
						// samples below.
						int frameType = FLVUtils.getFrameType(amfPacket.getFirstByte());
						PacketFragmentList fragmentList = new PacketFragmentList();
						if (cencEncryptor != null)
						{
							MPEGDashSampleAuxiliaryData sampleAuxData = new MPEGDashSampleAuxiliaryData();
							sampleAuxData.iv = cencEncryptor.startEncryption();
							
							// nalUnitLen is the size in bytes of each NAL length prefix.
							int nalLengthSize = this.nalUnitLen;
							int encryptionBlockSize = cencEncryptor.getBlockSize();
							int clearLeaderSize = 12; // minimum clear bytes at the start of each slice NAL unit
							
							// Walks the length-prefixed NAL units one by one, recording for each a
							// clear size and an encrypted size; the two sizes always add up to the
							// bytes consumed.
							while (index < dataLen && (index + nalLengthSize) <= dataLen)
							{
								int nalLen = BufferUtils.byteArrayToInt(data, index, nalLengthSize);
								
								MPEGDashSampleAuxiliaryData.MPEGDashSubSample sampleData = sampleAuxData.new MPEGDashSubSample();
								// A zero or negative length, or a NAL running past the buffer,
								// turns all remaining bytes into one clear subsample and ends the
								// walk.
								if (nalLen <= 0 || (index + nalLengthSize + nalLen) > dataLen)
								{
									sampleData.clearDataSize = dataLen - index;
									sampleData.encryptedDataSize = 0;
									sampleAuxData.subSamples.add(sampleData);
									index += sampleData.clearDataSize;
									break;
								}
								
								// The low five bits give the H.264 NAL unit type; types 1 and 5
								// are coded slices (non-IDR and IDR), and only these are
								// encrypted.
								int nalUnitType = data[index + nalLengthSize] & 0x1f;
								switch (nalUnitType)
								{
									case 1:
									case 5:
									{
										// A slice no larger than the clear leader plus one block
										// stays fully clear. With 16-byte blocks, prefix plus NAL
										// of up to 28 bytes are not encrypted.
										if ((nalLengthSize + nalLen) <= (clearLeaderSize + encryptionBlockSize))
										{
											sampleData.clearDataSize = nalLengthSize + nalLen;
											sampleData.encryptedDataSize = 0;
											
											fragmentList.addPacketFragment(new PacketFragment(data, index, sampleData.clearDataSize));
											index += sampleData.clearDataSize;
										}
										else
										{
											// The encrypted part is rounded down to whole blocks
											// after the 12-byte leader. With a 4-byte prefix, a
											// 100-byte NAL and 16-byte blocks: (104 - 12) / 16 = 5
											// blocks, so 80 bytes are encrypted and 24 stay clear.
											sampleData.encryptedDataSize = ((nalLengthSize + nalLen - clearLeaderSize) / encryptionBlockSize) * encryptionBlockSize;
											sampleData.clearDataSize = nalLengthSize + nalLen - sampleData.encryptedDataSize;

											fragmentList.addPacketFragment(new PacketFragment(data, index, sampleData.clearDataSize));
											index += sampleData.clearDataSize;

											// The encrypted bytes come back as a separate array,
											// so the output alternates between slices of the
											// source buffer and encrypted copies.
											byte[] encryptedData = cencEncryptor.encryptData(data, index, sampleData.encryptedDataSize);
											fragmentList.addPacketFragment(new PacketFragment(encryptedData, 0, sampleData.encryptedDataSize));
											index += sampleData.encryptedDataSize;
										}
										break;
									}
									// Non-slice NAL units such as parameter sets and SEI are kept
									// fully clear.
									default:
									{
										sampleData.clearDataSize = nalLengthSize + nalLen;
										sampleData.encryptedDataSize = 0;

										fragmentList.addPacketFragment(new PacketFragment(data, index, sampleData.clearDataSize));
										index += sampleData.clearDataSize;
										break;
									}
								}
								sampleAuxData.subSamples.add(sampleData);
							}
							
							videoSampleAuxData.add(sampleAuxData);
						}
						else
							fragmentList.addPacketFragment(new PacketFragment(data, index, dataLen-index));

						MP4MediaPacket packetMP4 = new MP4MediaPacket();
						packetMP4.setType(9);
						packetMP4.getFragmentList().addPacketFragments(fragmentList);
						packetMP4.setTimecode(videoTrackTimescaleTimecode);
						packetMP4.setCTTS(videoTimecodeOffset);
						packetMP4.setFrameType(frameType);
						
						if (frameType == 1)
							videoSyncSampleCount++;
						
						pendingFragmentVideo.frames.add(packetMP4);
						// size adds up the payload bytes; it becomes mediaSize, which sets where
						// the next track's data starts in the mdat.
						pendingFragmentVideo.size += fragmentList.size();
						if (pendingFragmentVideo.startTime == -1)
							pendingFragmentVideo.startTime = videoTrackTimescaleTimecode;
						if (lastVideoTimecode >= 0 && videoTrackTimescaleTimecode > maxVideoTimecodeDelta)
							maxVideoTimecodeDelta = videoTrackTimescaleTimecode - lastVideoTimecode;
						lastVideoTimecode = videoTrackTimescaleTimecode;
						videoSampleCount++;
					}
					else if (packetId == 8)
					{
						if (chunkType != 0 && chunkType != 2)
							continue;
							
						if (FLVUtils.isAudioCodecConfig(amfPacket))
							continue;
							
						// After the FLV audio tag byte, AAC has one more packet-type byte; codecs
						// 2 and 1 have none, so their data starts at offset 1.
						int index = 2;
						if (FLVUtils.getAudioCodec(amfPacket) == 2 || FLVUtils.getAudioCodec(amfPacket) == 1)
							index = 1;
						
						MP4MediaPacket packetMP4 = new MP4MediaPacket();
						packetMP4.setType(8);
						packetMP4.setTimecode(audioTrackTimescaleTimecode);
						packetMP4.setFrameType(0);
						
						// Audio samples are encrypted whole with no subsamples, and an aux record
						// holding only the IV is added when encryption returns data.
						if (cencEncryptor != null)
						{
							MPEGDashSampleAuxiliaryData sampleAuxData = new MPEGDashSampleAuxiliaryData();
							sampleAuxData.iv = cencEncryptor.startEncryption();
						
							byte[] encData = cencEncryptor.encryptData(data, index, dataLen-index);
							if (encData != null)
								audioSampleAuxData.add(sampleAuxData);
							
							packetMP4.getFragmentList().addPacketFragment(new PacketFragment(encData, 0, encData.length));
						}
						else
							packetMP4.getFragmentList().addPacketFragment(new PacketFragment(data, index, dataLen-index));
						pendingFragmentAudio.frames.add(packetMP4);

						pendingFragmentAudio.size += packetMP4.getSize();

						if (pendingFragmentAudio.startTime == -1)
							pendingFragmentAudio.startTime = audioTrackTimescaleTimecode;
						// Holds the most recent positive step between consecutive audio timecodes;
						// this step is added past the last sample to get the fragment end.
						if (lastAudioTimecode >= 0 && audioTrackTimescaleTimecode > lastAudioTimecode)
							maxAudioTimecodeDelta = audioTrackTimescaleTimecode - lastAudioTimecode;
						lastAudioTimecode = audioTrackTimescaleTimecode;
						audioSampleCount++;
					}
				}

				// Track ids are given out in creation order here, video first. Both segment
				// branches below reassign them so audio is 1 and video 2 when both are present.
				int trackId = 1;
				MP4FragmentWriterContext context = new MP4FragmentWriterContext();

				MP4FragmentWriterMedia videoHeaderInfo = null;
				if (chunkType == 0 || chunkType == 1)
				{
					// The end time is the last frame plus one frame step. For example, 90 frames
					// stepping 3000 from 0 end at 267000 + 3000 = 270000, a duration of 3 s at 90
					// kHz. With a single frame the delta stays -1 and the duration is 0.
					if (maxVideoTimecodeDelta >= 0)
						lastVideoTimecode = lastVideoTimecode + maxVideoTimecodeDelta;
					pendingFragmentVideo.duration = lastVideoTimecode - pendingFragmentVideo.startTime;

					// Because both video timescales are 90000, this rescaling leaves the value
					// unchanged.
					long videoFragmentDuration = pendingFragmentVideo.duration * videoTimescale / videoTrackTimescale;

					videoHeaderInfo = new MP4FragmentWriterMedia();
					videoHeaderInfo.sampleAuxData = videoSampleAuxData;
					videoHeaderInfo.packets = pendingFragmentVideo.frames;
					videoHeaderInfo.writeUUID = false;
					videoHeaderInfo.timescaleAdjust = 1;
					videoHeaderInfo.timescale = videoTimescale;
					videoHeaderInfo.sequenceNumber = (int)chunkIndex;
					videoHeaderInfo.playReadySampleData = null;
					videoHeaderInfo.duration = videoFragmentDuration;
					// trun flags 0xB05: data offset, first sample flags, and per-sample duration,
					// size and composition offset.
					videoHeaderInfo.trunFlags = 2821;
					videoHeaderInfo.startTimecode = pendingFragmentVideo.startTime;
					videoHeaderInfo.lastTimecode = lastVideoTimecode;
					videoHeaderInfo.trackId = trackId++;
					videoHeaderInfo.trackType = 9;
					videoHeaderInfo.trackCodec = this.videoCodec;
					videoHeaderInfo.trackTimescale = videoTrackTimescale;
					videoHeaderInfo.trackDuration = pendingFragmentVideo.duration;
					videoHeaderInfo.trackWidth = 0;
					videoHeaderInfo.trackHeight = 0;
					videoHeaderInfo.trackAVCCBytes = null;
					videoHeaderInfo.trackHVCCBytes = null;

					// tfhd flags 0x3A: sample description index and default sample duration, size
					// and flags. Encryption adds 0x20000, default-base-is-moof.
					videoHeaderInfo.tfhdFlags = 58;
					if (encInfo != null && encInfo.isValid())
						videoHeaderInfo.tfhdFlags = videoHeaderInfo.tfhdFlags | 0x20000;
					videoHeaderInfo.tfhdSampleDescriptionIndex = 1;
					videoHeaderInfo.tfhdDefaultSampleDuration = 0;
					videoHeaderInfo.tfhdDefaultSampleSize = 0;
					videoHeaderInfo.tfhdDefaultSampleFlags = 0;
					videoHeaderInfo.mediaSize = pendingFragmentVideo.size;
					videoHeaderInfo.cencInfo = encInfo;
					
					// The sample entry config is rebuilt: the stored avcC is split into SPS and
					// PPS and then re-encoded, and the result is decoded for the display size. Any
					// step that fails breaks out, leaving null bytes and zero width and height.
					if (codecInfoVideo != null)
					{
						switch (this.videoCodec)
						{
							case 7:
							{
								byte[] spsPpsNalus = codecInfoVideo.getCodecConfig();
								if (spsPpsNalus == null)
									break;
								
								H264CodecConfigParts parts = H264Utils.breakApartAVCC(spsPpsNalus, 0, spsPpsNalus.length);
								if (parts == null)
									break;
		
								RTPPacketCodecConfigInfo codecConfigInfo = new RTPPacketCodecConfigInfo();
								codecConfigInfo.sps = parts.sps;
								codecConfigInfo.ppss = new ArrayList<byte[]>();
								codecConfigInfo.ppss.addAll(parts.ppss);
		
								byte[] avccBytes = H264Utils.codecConfigInfoToAVCC(codecConfigInfo, parts.profileLevel);
								if (avccBytes == null)
									break;
								
								videoHeaderInfo.trackAVCCBytes = avccBytes;
								H264CodecConfigInfo h264ConfigInfo = H264Utils.decodeAVCC(videoHeaderInfo.trackAVCCBytes);
								if (h264ConfigInfo == null)
									break;
								
								videoHeaderInfo.trackWidth = h264ConfigInfo.getDisplayWidth();
								videoHeaderInfo.trackHeight = h264ConfigInfo.getDisplayHeight();					
								break;
							}
							// Same rebuild for HEVC, with the VPS carried along and hvcC bytes
							// produced.
							case 12:
							{
								byte[] spsPpsNalus = codecInfoVideo.getCodecConfig();
								if (spsPpsNalus == null)
									break;
								
								H265CodecConfigParts parts = H265Utils.breakApartHVCC(spsPpsNalus, 0, spsPpsNalus.length);
								if (parts == null)
									break;
		
								RTPPacketCodecConfigInfo codecConfigInfo = new RTPPacketCodecConfigInfo();
								codecConfigInfo.vps = parts.vps;
								codecConfigInfo.sps = parts.sps;
								codecConfigInfo.ppss = new ArrayList<byte[]>();
								codecConfigInfo.ppss.addAll(parts.ppss);
		
								byte[] hvccBytes = H265Utils.codecConfigInfoToHVCC(codecConfigInfo);
								if (hvccBytes == null)
									break;
								
								videoHeaderInfo.trackHVCCBytes = hvccBytes;
								H265CodecConfigInfo h265ConfigInfo = H265Utils.decodeHVCC(videoHeaderInfo.trackHVCCBytes);
								if (h265ConfigInfo == null)
									break;
								
								videoHeaderInfo.trackWidth = h265ConfigInfo.getDisplayWidth();
								videoHeaderInfo.trackHeight = h265ConfigInfo.getDisplayHeight();					
								break;
							}
						}
					}
				}

				MP4FragmentWriterMedia audioHeaderInfo = null;
				if (chunkType == 0 || chunkType == 2)
				{
					if (maxAudioTimecodeDelta >= 0)
						lastAudioTimecode = lastAudioTimecode + maxAudioTimecodeDelta;
					pendingFragmentAudio.duration = lastAudioTimecode - pendingFragmentAudio.startTime;

					// Audio duration goes from the sample rate to 90 kHz: 44100 samples at 44100
					// Hz become 90000.
					long audioFragmentDuration = pendingFragmentAudio.duration * videoTimescale / audioTrackTimescale;

					audioHeaderInfo = new MP4FragmentWriterMedia();
					audioHeaderInfo.sampleAuxData = audioSampleAuxData;
					audioHeaderInfo.packets = pendingFragmentAudio.frames;
					audioHeaderInfo.writeUUID = false;
					audioHeaderInfo.timescaleAdjust = 1;
					audioHeaderInfo.timescale = videoTimescale;
					audioHeaderInfo.sequenceNumber = (int)chunkIndex;
					audioHeaderInfo.playReadySampleData = null;
					audioHeaderInfo.duration = audioFragmentDuration;
					// trun flags 0x301: data offset and per-sample duration and size; there are no
					// composition offsets for audio.
					audioHeaderInfo.trunFlags = 769;
					audioHeaderInfo.startTimecode = pendingFragmentAudio.startTime;
					audioHeaderInfo.lastTimecode = lastAudioTimecode;
					audioHeaderInfo.trackId = trackId++;
					audioHeaderInfo.trackType = 8;
					// Without audio codec config the track codec falls back to 10, the AAC id.
					audioHeaderInfo.trackCodec = audioCodecId != -1 ? audioCodecId : 10;
					audioHeaderInfo.trackTimescale = audioTrackTimescale;
					audioHeaderInfo.trackDuration = pendingFragmentAudio.duration;
					audioHeaderInfo.trackWidth = 0;
					audioHeaderInfo.trackHeight = 0;
					audioHeaderInfo.trackAVCCBytes = null;
					audioHeaderInfo.trackHVCCBytes = null;

					audioHeaderInfo.tfhdFlags = 58;
					if (encInfo != null && encInfo.isValid())
						audioHeaderInfo.tfhdFlags = audioHeaderInfo.tfhdFlags | 0x20000;
					audioHeaderInfo.tfhdSampleDescriptionIndex = 1;
					audioHeaderInfo.tfhdDefaultSampleDuration = 0;
					audioHeaderInfo.tfhdDefaultSampleSize = 0;
					audioHeaderInfo.tfhdDefaultSampleFlags = 0;
					audioHeaderInfo.mediaSize = pendingFragmentAudio.size;
					audioHeaderInfo.cencInfo = encInfo;

					if (codecInfoAudio != null)
					{
						audioHeaderInfo.trackAudioChannelCount = codecInfoAudio.getAudioChannels();
						audioHeaderInfo.trackAudioSampleRate = codecInfoAudio.getAudioSampleFrequency();
						byte[] codecInfo = codecInfoAudio.getCodecConfig();
						if (codecInfo != null)
							audioHeaderInfo.trackAudioCodecConfigBytes = codecInfo;
					}
				}
				
		    	// Chunk index -1 asks for the init segment: ftyp plus a moov with empty sample
		    	// tables and an mvex. Any other index asks for a media segment.
		    	if (chunkIndex == -1)
		    	{
					if (audioHeaderInfo != null)
					{
						audioHeaderInfo.majorBrand = Base64.split(88 - 50, "");
						// Four compatible brands; the first depends on valid encryption and the
						// second on the audio codec. For any codec other than 10 or 1, slot 1 is
						// set only by the audio-only branch below.
						audioHeaderInfo.compatibleBrands = new String[4];
						if (encInfo != null && encInfo.isValid())
							audioHeaderInfo.compatibleBrands[0] = Base64.split(47 - 60, "");
						else
							audioHeaderInfo.compatibleBrands[0] = JSON.copyValueOf("", 622 / 102);
						
						if (audioCodecId == 10)
							audioHeaderInfo.compatibleBrands[1] = Base64.split(21 * 25, "");
						else if (audioCodecId == 1)
							audioHeaderInfo.compatibleBrands[1] = Base64.split(90 - 2, "");
						
						audioHeaderInfo.compatibleBrands[2] = Base64.split(498 / 73, "");
						audioHeaderInfo.compatibleBrands[3] = JSON.copyValueOf("", 33 * 35);
						audioHeaderInfo.componentName = Base64.split(-49 - 30, "");	    				
					}

					if (videoHeaderInfo != null)
					{
						videoHeaderInfo.majorBrand = Base64.split(72 - 27, "");
						videoHeaderInfo.compatibleBrands = new String[4];
						if (encInfo != null && encInfo.isValid())
							videoHeaderInfo.compatibleBrands[0] = JSON.copyValueOf("", 1046 / 154);
						else
							videoHeaderInfo.compatibleBrands[0] = JSON.copyValueOf("", 116 - 47);
						
						videoHeaderInfo.compatibleBrands[1] = Base64.split(551 / 122, "");
						videoHeaderInfo.compatibleBrands[2] = Base64.split(184 / 60, "");
						videoHeaderInfo.compatibleBrands[3] = Base64.split(111 + 44, "");
						videoHeaderInfo.componentName = Base64.split(92 - 7, "");	    					
					}		    		
		    		
					// The buffer is allocated at exactly the size getDashInitFileSize returns, so
					// the writers below must emit just the atoms that calculation counts.
					int size = 0;

					PacketFragmentList fragments = dashChunk.getFragments();
					List<MP4FragmentWriterMedia> headerInfoList = new ArrayList<MP4FragmentWriterMedia>();
					
					String durStr = "";
					// trackId is passed to the mvhd atom as the next free track id
					trackId = 2;
					switch (chunkType)
					{
						case 0:
						{
							// With both tracks, audio gets id 1 and video id 2, and 3 goes to mvhd
							// as the next free id. mvexDuration is then in audio units: 60000 ms
							// at 44100 Hz gives 2,646,000.
							size = MP4FragmentWriter.getDashInitFileSize(audioHeaderInfo, videoHeaderInfo, true);
							if (videoHeaderInfo != null && audioHeaderInfo != null)
							{
								videoHeaderInfo.trackId = 2;				
								audioHeaderInfo.trackId = 1;
								trackId = 3;
								headerInfoList.add(videoHeaderInfo);
								headerInfoList.add(audioHeaderInfo);
								mvexDuration = indexItemDuration * audioTrackTimescale / 1000L;
							}
							else if (videoHeaderInfo != null)
							{
								videoHeaderInfo.trackId = 1;
								headerInfoList.add(videoHeaderInfo);
								mvexDuration = indexItemDuration * videoTrackTimescale / 1000L;
							}
							else if (audioHeaderInfo != null)
							{
								audioHeaderInfo.trackId = 1;
								headerInfoList.add(audioHeaderInfo);
								mvexDuration = indexItemDuration * audioTrackTimescale / 1000L;
							}
							
							durStr = JSON.copyValueOf("", 52 + 88);
							break;
						}
						case 1:
						{
							if (videoHeaderInfo != null)
							{
								// If the needed header is missing, size stays 0 and the both-null
								// check below handles it.
								size = MP4FragmentWriter.getDashInitFileSize(null, videoHeaderInfo, true);

								videoHeaderInfo.trackId = 1;
								headerInfoList.add(videoHeaderInfo);
							}
							
							mvexDuration = indexItemDuration * videoTrackTimescale / 1000L;
							durStr = JSON.copyValueOf("", 127 + 88);
							break;
						}
						case 2:
						{
							if (audioHeaderInfo != null)
							{
								size = MP4FragmentWriter.getDashInitFileSize(audioHeaderInfo, null, true);

								// Audio-only init segments replace the second compatible brand
								// chosen above.
								audioHeaderInfo.compatibleBrands[1] = Base64.split(-51 + 85, "");
								audioHeaderInfo.trackId = 1;
								headerInfoList.add(audioHeaderInfo);
							}
							
							mvexDuration = indexItemDuration * audioTrackTimescale / 1000L;
							durStr = JSON.copyValueOf("", 445 / 75);
							break;
						}
					}
					
					// Neither track header exists, so an error is logged and no fragment is
					// appended.
					if (videoHeaderInfo == null && audioHeaderInfo == null)
					{
						WMSLoggerFactory.getLogger(MediaReaderH264MPEGDash.class).error(Base64.split(730 / 170, ""));
					}
					else
					{
						byte[] bufferFMP4 = new byte[size];
						int index = 0;

						// The video header is preferred for ftyp, mvhd and PSSH, and audio is used
						// only when there is no video.
						MP4FragmentWriterMedia headerInfo = videoHeaderInfo;
						if (headerInfo == null) 
							headerInfo = audioHeaderInfo;
						
						// Each writer fills bufferFMP4 at index and returns the next offset;
						// context tracks the open container atoms, so each start call needs its
						// matching stop.
						index = MP4FragmentWriter.writeAtomFTYP(bufferFMP4, index, context, headerInfo);
						index = MP4FragmentWriter.writeStartMOOV(bufferFMP4, index, context);			
						index = MP4FragmentWriter.writeAtomMVHD(bufferFMP4, index, context, headerInfo, trackId);
						
						// One pssh atom per DRM system in the encryption info goes into the moov.
						if (headerInfo.cencInfo != null && headerInfo.cencInfo.isValid())
						{
							Map<String, CencDRMInfo> drms = headerInfo.cencInfo.getDRMs();
							for(CencDRMInfo drm : drms.values())
								index = MP4FragmentWriter.writeAtomPSSH(bufferFMP4, index, context, headerInfo.cencInfo, drm);
						}
		
						index = MP4FragmentWriter.writeAtomIODS(bufferFMP4, index, context, audioHeaderInfo, videoHeaderInfo);
						index = MP4FragmentWriter.writeStartMVEX(bufferFMP4, index, context);
						// An mehd carrying the same mvexDuration is written before each track's
						// trex, so a two-track init holds two of them.
						for(MP4FragmentWriterMedia mh : headerInfoList)
						{
							index = MP4FragmentWriter.writeAtomMEHD(bufferFMP4, index, context, mvexDuration);
							index = MP4FragmentWriter.writeAtomTREX(bufferFMP4, index, context, mh);
						}
						index = MP4FragmentWriter.writeStopMVEX(bufferFMP4, index, context);
						
						for(MP4FragmentWriterMedia mh : headerInfoList)
						{
							index = MP4FragmentWriter.writeStartTRAK(bufferFMP4, index, context);			
							index = MP4FragmentWriter.writeAtomTKHD(bufferFMP4, index, context, mh);
							index = MP4FragmentWriter.writeStartMDIA(bufferFMP4, index, context);
							index = MP4FragmentWriter.writeAtomMDHD(bufferFMP4, index, context, mh);
							index = MP4FragmentWriter.writeAtomHDLR(bufferFMP4, index, context, mh);
							index = MP4FragmentWriter.writeStartMINF(bufferFMP4, index, context);
							index = MP4FragmentWriter.writeAtomVMHDSMHD(bufferFMP4, index, context, mh);
							index = MP4FragmentWriter.writeStartDINF(bufferFMP4, index, context);
							index = MP4FragmentWriter.writeAtomDREF(bufferFMP4, index, context, mh);
							index = MP4FragmentWriter.writeStopDINF(bufferFMP4, index, context);
							index = MP4FragmentWriter.writeStartSTBL(bufferFMP4, index, context);
							index = MP4FragmentWriter.writeAtomSTSD(bufferFMP4, index, context, mh);
							// The sample tables are written empty, and every sample is carried in
							// the media segments' trun atoms.
							index = MP4FragmentWriter.writeAtomSTSZEmpty(bufferFMP4, index, context, mh);
							index = MP4FragmentWriter.writeAtomSTSCEmpty(bufferFMP4, index, context, mh);
							index = MP4FragmentWriter.writeAtomSTTSEmpty(bufferFMP4, index, context, mh);
							index = MP4FragmentWriter.writeAtomSTCOEmpty(bufferFMP4, index, context, mh);
							index = MP4FragmentWriter.writeStopSTBL(bufferFMP4, index, context);
							index = MP4FragmentWriter.writeStopMINF(bufferFMP4, index, context);
							index = MP4FragmentWriter.writeStopMDIA(bufferFMP4, index, context);
							index = MP4FragmentWriter.writeStopTRAK(bufferFMP4, index, context);
						}
						index = MP4FragmentWriter.writeStopMOOV(bufferFMP4, index, context);
						
						fragments.addPacketFragment(new PacketFragment(bufferFMP4, 0, bufferFMP4.length));
						
						// Only for the log: 270000 at 90 kHz becomes 3000 ms.
						long videoDurationMs = pendingFragmentVideo.duration;
						if (videoDurationMs > 0)
							videoDurationMs = videoDurationMs * 1000L / videoTimescale;
						WMSLoggerFactory.getLogger(MediaReaderH264MPEGDash.class).info(JSON.copyValueOf("", 47 * 49) + this.stream.getContextStr() + JSON.copyValueOf("", 29 * 43) + durStr + JSON.copyValueOf("", 57 * 3) + chunkIndex + JSON.copyValueOf("", 464 / 153) + audioSampleCount + "" + videoSampleCount + "" + videoSyncSampleCount + JSON.copyValueOf("", -11 - 53) + videoDurationMs);
		    		}
		    	}
		    	else
				{
					if (audioHeaderInfo != null)
					{
						audioHeaderInfo.majorBrand = JSON.copyValueOf("", 911 / 158);
						// The segment brands get a third entry only for the last chunk.
						audioHeaderInfo.compatibleBrands = lastChunk ? new String[3] : new String[2];
						audioHeaderInfo.compatibleBrands[0] = Base64.split(-14 - -19, "");
						audioHeaderInfo.compatibleBrands[1] = Base64.split(304 / 59, "");
						if (lastChunk)
							audioHeaderInfo.compatibleBrands[2] = JSON.copyValueOf("", 45 * 31);
					}

					if (videoHeaderInfo != null)
					{
						videoHeaderInfo.majorBrand = JSON.copyValueOf("", 114 - 26);
						videoHeaderInfo.compatibleBrands = lastChunk ? new String[3] : new String[2];
						videoHeaderInfo.compatibleBrands[0] = JSON.copyValueOf("", 19 + 37);
						videoHeaderInfo.compatibleBrands[1] = JSON.copyValueOf("", 535 / 143);
						if (lastChunk)
							videoHeaderInfo.compatibleBrands[2] = Base64.split(1180 / 245, "");
					}

					PacketFragmentList fragments = dashChunk.getFragments();
					List<MP4FragmentWriterMedia> headerInfoList = new ArrayList<MP4FragmentWriterMedia>();
					
					MP4FragmentWriterMedia headerInfoVideo = null;
					MP4FragmentWriterMedia headerInfoAudio = null;
					
					// Track ids match the init segment, audio 1 and video 2 with both tracks, so
					// each traf lines up with its trex.
					switch (chunkType)
					{
						case 0:
						{
							if (videoHeaderInfo != null && audioHeaderInfo != null)
							{
								headerInfoVideo = videoHeaderInfo;
								headerInfoAudio = audioHeaderInfo;
								videoHeaderInfo.trackId = 2;				
								audioHeaderInfo.trackId = 1;
								headerInfoList.add(videoHeaderInfo);
								headerInfoList.add(audioHeaderInfo);
							}
							else if (videoHeaderInfo != null)
							{
								headerInfoVideo = videoHeaderInfo;
								videoHeaderInfo.trackId = 1;
								headerInfoList.add(videoHeaderInfo);
							}
							else if (audioHeaderInfo != null)
							{
								headerInfoAudio = audioHeaderInfo;
								audioHeaderInfo.trackId = 1;
								headerInfoList.add(audioHeaderInfo);
							}
							break;
						}
						case 1:
						{
							if (videoHeaderInfo != null)
							{
								headerInfoVideo = videoHeaderInfo;
								videoHeaderInfo.trackId = 1;
								headerInfoList.add(videoHeaderInfo);
							}
							break;
						}
						case 2:
						{
							if (audioHeaderInfo != null)
							{
								headerInfoAudio = audioHeaderInfo;
								audioHeaderInfo.trackId = 1;
								headerInfoList.add(audioHeaderInfo);
							}
							break;
						}
					}
					
					if (headerInfoVideo == null && headerInfoAudio == null)
					{
						WMSLoggerFactory.getLogger(MediaReaderH264MPEGDash.class).error(JSON.copyValueOf("", 81 - 26));
					}
					else
					{
						MP4FragmentWriterMedia headerInfo = headerInfoVideo;
						if (headerInfo == null)
							headerInfo = headerInfoAudio;
						
						int size = MP4FragmentWriter.getDashFragmentFileHeaderSize(headerInfoAudio, headerInfoVideo);
						int moofHeaderSize = MP4FragmentWriter.getDashFragmentMOOFHeaderSize(headerInfoAudio, headerInfoVideo);

						// One buffer holds styp, sidx and the moof up to the mdat start; the
						// sample bytes are added afterwards as separate fragments.
						byte[] bufferFMP4 = new byte[size + moofHeaderSize];

						int index = 0;
						index = MP4FragmentWriter.writeAtomSTYP(bufferFMP4, index, context, headerInfoAudio, headerInfoVideo);
						index = MP4FragmentWriter.writeAtomSIDX(bufferFMP4, index, context, headerInfoAudio, headerInfoVideo, moofHeaderSize);

						// Start of the moof, passed to saio so that aux info offsets can be
						// measured from it.
						int moofIndex = index;

						index = MP4FragmentWriter.writeStartMOOF(bufferFMP4, index, context);
						index = MP4FragmentWriter.writeAtomMFHD(bufferFMP4, index, context, headerInfo);
						
						if (headerInfo.cencInfo != null && headerInfo.cencInfo.isValid())
						{
							Map<String, CencDRMInfo> drms = headerInfo.cencInfo.getDRMs();
							for(CencDRMInfo drm : drms.values())
								index = MP4FragmentWriter.writeAtomPSSH(bufferFMP4, index, context, headerInfo.cencInfo, drm);
						}

						// Data offsets start at moofHeaderSize and grow by each track's mediaSize.
						// With a 600-byte moof and 50000 bytes of video, audio data begins at
						// 50600.
						long dataOffset = moofHeaderSize;
						for(MP4FragmentWriterMedia mh : headerInfoList)
						{
							index = MP4FragmentWriter.writeStartTRAF(bufferFMP4, index, context);
							index = MP4FragmentWriter.writeAtomTFHD(bufferFMP4, index, context, mh);
							index = MP4FragmentWriter.writeAtomTFDT(bufferFMP4, index, context, mh);
							// headerInfoList order sets these offsets, and the sample copy loop
							// below walks the same list, so the two orders must stay the same.
							index = MP4FragmentWriter.writeAtomTRUNDASH(bufferFMP4, index, context, mh, dataOffset);
							dataOffset += mh.mediaSize;
							if (mh.writeUUID)
								index = MP4FragmentWriter.writeAtomUUID(bufferFMP4, index, context, mh);
							if (mh.cencInfo != null)
							{
								index = MP4FragmentWriter.writeAtomSAIZ(bufferFMP4, index, context, mh);
								// saio is given the offset at its own end, which is where the senc
								// written next begins.
								index = MP4FragmentWriter.writeAtomSAIO(bufferFMP4, index, context, mh, moofIndex, index + MP4FragmentWriter.getSAIOSize(mh));
								index = MP4FragmentWriter.writeAtomSENC(bufferFMP4, index, context, mh);
								// Rotating keys add sbgp and sgpd so that samples map to their key
								// groups.
								if (mh.cencInfo.getIsRotatingKeys())
								{
									index = MP4FragmentWriter.writeAtomSBGP(bufferFMP4, index, context, mh);
									index = MP4FragmentWriter.writeAtomSGPD(bufferFMP4, index, context, mh);
								}
							}
							index = MP4FragmentWriter.writeStopTRAF(bufferFMP4, index, context);
						}

						index = MP4FragmentWriter.writeStopMOOF(bufferFMP4, index, context);
						index = MP4FragmentWriter.writeStartMDAT(bufferFMP4, index, context);

						fragments.addPacketFragment(new PacketFragment(bufferFMP4, 0, bufferFMP4.length));

						// the sample data follows the header buffer; index tracks the end of the mdat
						for(MP4FragmentWriterMedia mh : headerInfoList)
						{
							for(int i=0; i<mh.packets.size(); i++)
							{
								IMP4MediaPacket packetMP4 = (IMP4MediaPacket)mh.packets.get(i);
								List<IPacketFragment> fragList = packetMP4.getFragmentList().getFragments();
								for(IPacketFragment fragment : fragList)
								{
									fragments.addPacketFragment(new PacketFragment(fragment.getBuffer(), fragment.getOffset(), fragment.getLen()));
									index += fragment.getLen();
								}
							}
						}
						
						// index now equals the header buffer length plus every sample byte
						// appended, and that end position is what writeStopMDAT receives.
						MP4FragmentWriter.writeStopMDAT(bufferFMP4, index, context);
					}
				}

				// The chunk duration is the index item's stop minus start in milliseconds, not the
				// measured sample span.
				dashChunk.setDuration(chunk.timecodeDuration);
			}
			catch (Exception e)
			{	
				// Fragments appended before the failure stay in dashChunk, so callers should check
				// the fill flag.
				WMSLoggerFactory.getLogger(MediaReaderH264MPEGDash.class).error(Base64.split(31 - 57, ""), e);
				if (dashChunk != null)
					dashChunk.setFillSuccessful(false);
			}
		}
	}
	
}
