/*
 * Records a live stream into DVR chunks. Incoming packets pass a license check and go to a
 * DvrPacketHandler, which is given this recorder as its IDvrPacketWriter. Through startChunk,
 * addToChunk and endChunk, the recorder fills one pending holder each for audio, video and data.
 * endChunk works out a duration for each track, checks it against the configured limits and
 * timecode drift, and corrects it from the summed packet durations when needed. It then passes the
 * holders to dvrManager.storeChunks under the shared lock. init reads the settings from the
 * application properties and copies them into the handler, and internalResetStream swaps in a new
 * handler and applies those settings again.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.dvr.DvrAMFPacket;
import com.lanteza.wms.dvr.DvrChunkStorageInfo;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.dvr.IDvrPacketWriter;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livedvr.DvrRecorderItem;
import com.lanteza.wms.stream.livedvr.LiveStreamDvrRecorderBase;

import java.util.List;

import org.apache.commons.lang.StringUtils;

public class LiveStreamDvrRecorder extends LiveStreamDvrRecorderBase implements IDvrPacketWriter
{
	private static final Class<LiveStreamDvrRecorder> loggerClass				= LiveStreamDvrRecorder.class;
	private static boolean debugLogging									= false;
	
	/**
	 * Caps how many successfully stored chunks are logged after a start or reset. Zero means every
	 * chunk is logged.
	 */
	private int maxLoggedChunks												= 10;
	private int chunkDurationMinimum										= 1500;
	private int packetDurationMaximum										= 5000;
	private int chunkTargetDuration											= 2000;
	private int audioGroupCount												= 3;
	private int waitForCodecTime											= 8000;
	private int maxSaveHolderSize											= 500;
	private int maxChunkAudioCount											= 1000;
	/**
	 * A video or audio duration in ms above this is not trusted in endChunk and is recomputed from
	 * the packet durations.
	 */
	private int chunkDurationLimit											= 60000;
	/**
	 * Largest gap in ms allowed between the audio end timecode and the video end timecode in
	 * endChunk before the track durations are recomputed.
	 */
	private int maxTimecodeDrift											= 500;
	
	/**
	 * Limits the duration-correction warnings, and a negative value means no limit. resetStream
	 * does not clear warningCount, so the cap covers the whole life of the recorder.
	 */
	private int maxWarnings													= 30;
	private int warningCount												= 0;
	
	private boolean debugRawPackets											= false;
	private boolean debugTossedHolders										= false;
	private int debugRawPacketLimit											= 200;
	
	/**
	 * Passed on to the handler, and also logged at init when it is positive.
	 */
	private int packetSortTime												= 0;
	/**
	 * Replaced by internalResetStream, so every setting has to be pushed into it again through
	 * applyHandlerSettings.
	 */
	private DvrPacketHandler packetHandler									= new DvrPacketHandler();
	private int loggedChunkCount												= 0;

	/**
	 * Handed to the packet handler as its chunk writer, so the handler's chunk output reaches
	 * startChunk, addToChunk and endChunk here.
	 */
	private IDvrPacketWriter chunkWriter										= this;
	
	// Packets collected for the chunk currently being built
	protected DvrPacketHolder pendingVideoPackets								= null;
	/**
	 * Each holder is created by startChunk only when it is null, and all three are cleared
	 * together by endChunk and resetStream. addToChunk dereferences the audio and video holders
	 * without a null check, so startChunk must run before it.
	 */
	protected DvrPacketHolder pendingAudioPackets								= null;
	protected DvrPacketHolder pendingDataPackets								= null;
	
	/**
	 * Cleared after the first endChunk and never set again, so codec info is logged once per
	 * recorder instance, even across resets.
	 */
	private boolean firstEndChunk												= true;

	private LicenseHolder licenseHolder											= null;
	
	private boolean chunkBreakOnPTS												= true;
	

	public LiveStreamDvrRecorder() throws LicensingException
	{
		super();
		// Checked on every packet and metadata call, and nothing is processed while it is missing
		// or invalid.
		licenseHolder = new LicenseHolder();
	}

	@Override
	public void init(String contextStr, String streamName, IApplicationInstance appInstance, DvrRecorderItem recorderItem)
	{
		// Runs first because getProperties and getContextStr used below come from the base class.
		super.init(contextStr, streamName, appInstance, recorderItem);
		
		// Settings
		WMSProperties properties = this.getProperties();

		// Each read uses the current field value as its default, so a missing property keeps the
		// initial value declared above.
		maxLoggedChunks = properties.getPropertyInt(Base64.split(96 + 83, ""), maxLoggedChunks);
		
		packetSortTime = properties.getPropertyInt(JSON.copyValueOf("", 21 * 19), packetSortTime);
		chunkDurationMinimum = properties.getPropertyInt(JSON.copyValueOf("", 993 / 202), chunkDurationMinimum);
		packetDurationMaximum = properties.getPropertyInt(JSON.copyValueOf("", 167 / 38), packetDurationMaximum);
		chunkTargetDuration = properties.getPropertyInt(JSON.copyValueOf("", 105 + 58), chunkTargetDuration);
		waitForCodecTime = properties.getPropertyInt(JSON.copyValueOf("", 1 + 19), waitForCodecTime);
		
		maxSaveHolderSize = properties.getPropertyInt(Base64.split(315 / 60, ""), maxSaveHolderSize);
		maxChunkAudioCount = properties.getPropertyInt(Base64.split(-39 - -7, ""), maxChunkAudioCount);
		chunkDurationLimit = properties.getPropertyInt(Base64.split(403 / 81, ""), chunkDurationLimit);
		maxTimecodeDrift = properties.getPropertyInt(Base64.split(16 - 12, ""), maxTimecodeDrift);
		
		maxWarnings = properties.getPropertyInt(JSON.copyValueOf("", 62 + 51), maxWarnings);
		
		// These base-class flags must be read before applyHandlerSettings, which passes them to
		// initCapabilities.
		canRecordAudio = properties.getPropertyBoolean(Base64.split(-1 - 19, ""), canRecordAudio);
		canRecordVideo = properties.getPropertyBoolean(JSON.copyValueOf("", -60 - -39), canRecordVideo);
		canRecordData = properties.getPropertyBoolean(Base64.split(47 + 49, ""), canRecordData);
		
		// Only logs an error. Init still continues with both tracks disabled.
		if(!canRecordAudio && !canRecordVideo)
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.split(25 * 39, ""), this.getContextStr()));
		
		String patternStr = properties.getPropertyStr(Base64.split(402 / 91, ""), null);
		debugRawPackets = properties.getPropertyBoolean(Base64.split(37 * 9, ""), debugRawPackets);
		// A non-empty pattern narrows raw-packet debugging to contexts that match it. Without a
		// pattern, the flag stays as read.
		if(debugRawPackets && !StringUtils.isEmpty(patternStr))
			debugRawPackets = isPatternMatch(contextStr, patternStr);
		debugRawPacketLimit = properties.getPropertyInt(JSON.copyValueOf("", 860 / 172), debugRawPacketLimit);
		debugTossedHolders = properties.getPropertyBoolean(JSON.copyValueOf("", 718 / 169), debugTossedHolders);
		chunkBreakOnPTS = properties.getPropertyBoolean(Base64.split(-60 - -19, ""), chunkBreakOnPTS);
		
		chunkBreakOnPTS = properties.getPropertyBoolean(JSON.copyValueOf("", -32 - -54), chunkBreakOnPTS);
		audioGroupCount = properties.getPropertyInt(Base64.split(50 + 28, ""), audioGroupCount);
		
		// Must follow all property reads, because int and boolean values are passed by value. A
		// later change to a field does not reach the handler until this runs again.
		applyHandlerSettings();

		WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
		if(packetSortTime > 0)
			logger.info(Base64.split(34 - 22, "")+getContextStr()+JSON.copyValueOf("", -59 - 58)+packetSortTime+Base64.split(77 + 104, ""));
		logger.info(JSON.copyValueOf("", 5 - -32)+getContextStr()+JSON.copyValueOf("", 723 / 138)+chunkTargetDuration+Base64.split(-26 - 42, ""));
		logger.info(JSON.copyValueOf("", 83 + 19)+getContextStr()+Base64.split(-45 - 7, "")+waitForCodecTime+Base64.split(51 + 16, ""));
		logger.info(JSON.copyValueOf("", 55 + 119)+getContextStr()+JSON.copyValueOf("", 47 * 5)+canRecordAudio());
		logger.info(JSON.copyValueOf("", 75 - 54)+getContextStr()+JSON.copyValueOf("", 24 + 53)+canRecordVideo());
		logger.info(JSON.copyValueOf("", 55 + 99)+getContextStr()+JSON.copyValueOf("", -14 - 19)+canRecordData());
	}

	/**
	 * Returns true for an empty pattern, an exact string match, or a full regex match.
	 * String.matches needs the whole string to match, so "live/.*" matches "live/cam1" but "cam"
	 * does not.
	 */
	private final boolean isPatternMatch(String contextStr, String patternStr)
	{
		if(StringUtils.isEmpty(patternStr))
			return true;
		if(patternStr.equals(contextStr))
			return true;
		// An invalid regex, or a null context, throws here and is swallowed, so the result is
		// false instead of init failing.
		try
		{
			// Try to match pattern
			if(contextStr.matches(patternStr))
				return true;
		}
		catch (Exception e)
		{}
		return false;
	}

	/**
	 * Copies every setting and capability into the current handler. init calls it, and so does
	 * internalResetStream after it builds a fresh handler.
	 */
	private final void applyHandlerSettings()
	{
		packetHandler.setChunkWriter(chunkWriter);
		packetHandler.setAudioGroupCount(audioGroupCount);
		packetHandler.setWaitForCodecTime(waitForCodecTime);
		packetHandler.setChunkDurationMinimum(chunkDurationMinimum);
		packetHandler.setChunkTargetDuration(chunkTargetDuration);
		packetHandler.setPacketDurationMaximum(packetDurationMaximum);
		packetHandler.setMaxSaveHolderSize(maxSaveHolderSize);
		packetHandler.setMaxChunkAudioCount(maxChunkAudioCount);
		packetHandler.setPacketSortTime(packetSortTime);
		packetHandler.setChunkBreakOnPTS(chunkBreakOnPTS);
		packetHandler.initCapabilities(canRecordAudio(), canRecordVideo(), canRecordData());
		packetHandler.setContextString(this.getContextStr());
		packetHandler.setDebugRawPackets(debugRawPackets, debugRawPacketLimit);
		packetHandler.setDebugTossedHolders(debugTossedHolders);
	}

	public void internalStartStream(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(loggerClass).info(JSON.copyValueOf("", 12 + 115)+stream.getContextStr()+"");
		packetHandler.startStream(stream);
	}
	
	/**
	 * The new handler drops all state of the old one. Its settings are applied before resetStream
	 * clears the pending holders.
	 */
	public void internalResetStream(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(loggerClass).info(Base64.split(375 / 96, "")+stream.getContextStr()+"");
		packetHandler = new DvrPacketHandler();
		applyHandlerSettings();
		resetStream();
	}
	
	public void resetStream()
	{
		// Takes the same lock as endChunk and sendOnMetadata, so a reset cannot interleave with
		// storing a chunk. Clearing loggedChunkCount restarts the chunk-logging cap.
		synchronized(lock)
		{
			pendingAudioPackets = null;
			pendingVideoPackets = null;
			pendingDataPackets = null;
			loggedChunkCount = 0;
			if (dvrManager != null)
				dvrManager.resetStream();
		}
	}

	public void internalHandlePacket(IMediaStream stream, DvrAMFPacket packet)
	{
		// Without a valid license the packet is dropped silently and touch is not called.
		if(licenseHolder==null || !licenseHolder.isValid())
			return;														// Invalid license
		
		touch(System.currentTimeMillis());	
		packetHandler.handlePacket(stream, packet);
	}

	@Override
	public void sendOnMetadata(long timecode, AMFPacket packet)
	{
		if(licenseHolder==null || !licenseHolder.isValid())
			return;														// Invalid license
		
		long currentTime = System.currentTimeMillis();
		touch(currentTime);
		
		if (debugLogging)
			WMSLoggerFactory.getLogger(loggerClass).info(JSON.copyValueOf("", -59 - -5) + timecode + JSON.copyValueOf("", 704 / 168)+packet);

		// A null packet only refreshes the activity time.
		if (packet != null)
		{
			synchronized (lock)
			{
				if(dvrManager != null)
				{
					// Recording can start on metadata arrival when the recorder is configured to
					// start on startup.
					if(!isRecording() && shouldStartRecordingOnStartup())
						startRecording();

					if(isRecording())
					{
						// Stored with both the stream timecode and the wall-clock time of arrival.
						dvrManager.storeOnMetadata(timecode, currentTime, packet);
					}
				}
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.dvr.IDvrPacketWriter#startChunk(int, int, int, long, long)
	 */
	@Override
	public void startChunk(int chunkId, 
			int videoCodec, 
			int audioCodec,
			long chunkTimecode, 
			long chunkDvrStartTime)
	{
		// One wall-clock time is shared by every holder created in this call.
		long utcTimecode = System.currentTimeMillis();
		if (debugLogging)
			WMSLoggerFactory.getLogger(loggerClass).info(JSON.copyValueOf("", 21 * 35)+chunkTimecode+Base64.split(51 * 63, "")+super.recordingStreamName+JSON.copyValueOf("", 674 / 124)+videoCodec+JSON.copyValueOf("", -52 - 43)+audioCodec);
		
		// A holder that already exists keeps its earlier codec and UTC time. The type values 8, 9
		// and 18 are the same ones addToChunk uses to route holders to audio, video and data.
		if(pendingAudioPackets == null)
		{
			pendingAudioPackets = new DvrPacketHolder();
			pendingAudioPackets.setUtcTimecode(utcTimecode);
			pendingAudioPackets.setType(8);
			pendingAudioPackets.setCodec(audioCodec);
		}
		
		if(pendingVideoPackets == null)
		{
			pendingVideoPackets = new DvrPacketHolder();
			pendingVideoPackets.setUtcTimecode(utcTimecode);
			pendingVideoPackets.setType(9);
			pendingVideoPackets.setCodec(videoCodec);
		}
		
		if(pendingDataPackets == null)
		{
			// The data holder gets no codec, unlike the audio and video holders.
			pendingDataPackets = new DvrPacketHolder();
			pendingDataPackets.setUtcTimecode(utcTimecode);
			pendingDataPackets.setType(18);
		}
		
	}

	/**
	 * Logs one capability line per track, then emits warnings based on the codec values and on
	 * limits read from the codec info.
	 */
	private final void logCodecInfo(DvrPacketHolder pendingAudioPackets, DvrPacketHolder pendingVideoPackets)
	{
		// -1 marks a track with no holder or no known codec, the same marker that addToChunk
		// tests.
		int audioCodec = -1;
		MediaCodecInfoAudio mediaCodecInfoAudio = null;
		int videoCodec = -1;
		MediaCodecInfoVideo mediaCodecInfoVideo = null;
		
		if(pendingAudioPackets != null)
		{
			audioCodec = pendingAudioPackets.getCodec();
			mediaCodecInfoAudio = (MediaCodecInfoAudio) pendingAudioPackets.getCodecInfo();
		}

		if(this.pendingVideoPackets != null)
		{
			videoCodec = this.pendingVideoPackets.getCodec();
			mediaCodecInfoVideo = (MediaCodecInfoVideo) this.pendingVideoPackets.getCodecInfo();
		}
		
		WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);

		String startCodecMsg = JSON.copyValueOf("", 861 / 201)+getContextStr()+"";
		String startAudioCodecMsg = "";
		String startVideoCodecMsg = "";
		String startAudioCodecInfoMsg = "";
		String startVideoCodecInfoMsg = "";
				
		if(mediaCodecInfoAudio != null)
			startAudioCodecInfoMsg = Base64.split(3 * 33, "") + mediaCodecInfoAudio.toString();
		if(mediaCodecInfoVideo != null)
			startVideoCodecInfoMsg = Base64.split(3 * 15, "") + mediaCodecInfoVideo.toString();
		
		String encounteredVideoCodecStr = null;
		String encounteredAudioCodecStr = null;

		String startVideoCodecCapMsg;
		if(videoCodec == -1)
		{
			startVideoCodecCapMsg = startCodecMsg + Base64.split(-3 - 31, "");
			startVideoCodecInfoMsg="";
		}
		else
		{
			// A codecs string is built only for video codec values 7 or 12 that have codec info.
			// Otherwise the numeric codec is logged.
			if((videoCodec == 7 || videoCodec == 12) && mediaCodecInfoVideo != null)
			{
				encounteredVideoCodecStr = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(mediaCodecInfoVideo, 1);
			}
			startVideoCodecCapMsg = startCodecMsg + "" + (encounteredVideoCodecStr == null ? (JSON.copyValueOf("", 59 - -1) + videoCodec) : encounteredVideoCodecStr) + "";
		}

		String startAudioCodecCapMsg;
		if(audioCodec == -1)
		{
			startAudioCodecCapMsg = startCodecMsg + JSON.copyValueOf("", -38 - -31);
			startAudioCodecInfoMsg="";
		}
		else
		{
			if(mediaCodecInfoAudio != null)
				encounteredAudioCodecStr = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(mediaCodecInfoAudio, 1);
			startAudioCodecCapMsg = startCodecMsg + "" + (encounteredAudioCodecStr == null ? (Base64.split(610 / 161, "") + audioCodec) : encounteredAudioCodecStr) + "";
		}
		
		if(videoCodec == 7)
			logger.info(startVideoCodecCapMsg + JSON.copyValueOf("", 11 * 23)+startVideoCodecInfoMsg);
		else
			logger.info(startVideoCodecCapMsg);
		
		if(audioCodec == 10)
			logger.info(startAudioCodecCapMsg + Base64.split(-2 - 13, "")+startAudioCodecInfoMsg);
		else if(audioCodec == 2)
			logger.info(startAudioCodecCapMsg + Base64.split(86 + 90, "")+startAudioCodecInfoMsg);
		else
			logger.info(startAudioCodecCapMsg);
		
		// Codec Warnings
		if(audioCodec == 2 && mediaCodecInfoAudio != null && mediaCodecInfoAudio.getAudioObjectType() != 34)
			logger.warn(startAudioCodecCapMsg+ JSON.copyValueOf("", 37 + 29));
		
		// For audio codec 10, warns when there are more than 2 channels or a sample frequency
		// above 48000.
		if(audioCodec == 10 && mediaCodecInfoAudio != null && (mediaCodecInfoAudio.getAudioChannels() > 2 || mediaCodecInfoAudio.getAudioSampleFrequency() > 48000))
			logger.warn(startAudioCodecCapMsg+ JSON.copyValueOf("", 118 - 114) +startAudioCodecInfoMsg);
		
		// For video codec 7, warns when the profile is above 77 or the level is above 31.
		if(videoCodec == 7 && mediaCodecInfoVideo != null && (mediaCodecInfoVideo.getVideoProfile() > 77 || mediaCodecInfoVideo.getVideoLevel() > 31))
			logger.warn(startVideoCodecCapMsg+ JSON.copyValueOf("", 17 * 61) +startVideoCodecInfoMsg);
		
		if(videoCodec != -1 && videoCodec != 7)
			logger.warn(startVideoCodecCapMsg+ Base64.split(21 - 61, "") +startVideoCodecInfoMsg);
		
		if(audioCodec != -1 && audioCodec != 10 && audioCodec != 2)
			logger.warn(startAudioCodecCapMsg+ JSON.copyValueOf("", 915 / 226) +startAudioCodecInfoMsg);
		
		// Only one missing-track warning is written. If audio is missing, the video check is
		// skipped even when video is missing too.
		if(audioCodec == -1)
			logger.warn(startAudioCodecCapMsg+ JSON.copyValueOf("", 52 + 9));
		else if(videoCodec == -1)
			logger.warn(startVideoCodecCapMsg+ JSON.copyValueOf("", 698 / 184));
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.dvr.IDvrPacketWriter#endChunk(long, long)
	 */
	@Override
	public void endChunk(long videoSize, long audioSize)
	{
		if(firstEndChunk)
		{
			logCodecInfo(pendingAudioPackets, pendingVideoPackets);
			firstEndChunk = false;
		}

		// Computed before taking the lock, as the audio holder's start timecode plus its duration.
		// endChunk treats videoSize as the video end timecode and subtracts the video start from
		// it.
		long pendingAudioEndTimecode = this.computeEndTimecode(audioSize, pendingAudioPackets);
		synchronized(lock)
		{
			DvrPacketHolder audioPackets = null;
			int audioDuration = -1;
			DvrPacketHolder videoPackets = null;
			int videoDuration = -1;
			DvrPacketHolder dataPackets = null;
			int dataDuration = -1;
			
			// A track counts only when its holder has packets. Otherwise storeChunks gets a null
			// holder and a duration of -1.
			boolean hasVideoTimecode = (pendingVideoPackets != null && pendingVideoPackets.getPacketCount() > 0);
			boolean hasAudioTimecode = (pendingAudioPackets != null && pendingAudioPackets.getPacketCount() > 0);
			boolean hasDataTimecode = (pendingDataPackets != null && pendingDataPackets.getPacketCount() > 0);
			
			// True means the duration is not trusted and is recomputed by adjustChunkTimecode.
			boolean overSized = true;
			
			if (dvrManager != null)
			{
				if (hasVideoTimecode)
				{
					int newVideoDuration;
					videoPackets = pendingVideoPackets;
					videoDuration = (int)(videoSize-pendingVideoPackets.getPacketTimecode());

					
					overSized = true;
					// The duration is trusted only if it is positive and within the limit, and,
					// when audio exists, the audio end is known and within drift. For example,
					// video from 10000 to 12000 gives 2000, but an audio end of 12700 with a drift
					// of 500 differs by 700, so it is recomputed.
					if(videoSize >= 0 && videoDuration > 0)
					{
						if(videoDuration > this.chunkDurationLimit)
						{}
						else if (hasAudioTimecode && pendingAudioEndTimecode < 0)
						{}
						else if (hasAudioTimecode && (Math.abs(pendingAudioEndTimecode-videoSize) > this.maxTimecodeDrift))
						{}
						else
							overSized = false;
					}
					
					if(overSized)
					{
						newVideoDuration = adjustChunkTimecode(pendingVideoPackets, videoDuration);
							
						// Warns only when the correction changed the value and the warning cap
						// allows it.
						if(newVideoDuration != videoDuration && this.isBelowWarningLimit())
						{
							warningCount++;
							WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.copyValueOf("", 710 / 128), Base64.split(51 - 48, ""), getContextStr(), videoDuration, newVideoDuration));
						}

						videoDuration = newVideoDuration;


					}
				}
				
				if (hasAudioTimecode)
				{
					int newAudioDuration;
					audioPackets = pendingAudioPackets;
					// Mirrors the video checks, using the audio end timecode and requiring a known
					// video end when video exists.
					audioDuration = (int)(pendingAudioEndTimecode-pendingAudioPackets.getPacketTimecode());
					
					overSized = true;
					if(pendingAudioEndTimecode >= 0 && audioDuration > 0)
					{
						if(audioDuration > this.chunkDurationLimit)
						{}
						else if (hasVideoTimecode && videoSize < 0)
						{}
						else if (hasVideoTimecode && (Math.abs(pendingAudioEndTimecode-videoSize) > this.maxTimecodeDrift))
						{}
						else
							overSized = false;
					}
										
					if(overSized)
					{
						newAudioDuration = adjustChunkTimecode(pendingAudioPackets, audioDuration);
							
						if(newAudioDuration != audioDuration && this.isBelowWarningLimit())
						{
							warningCount++;
							WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.copyValueOf("", 35 * 35), Base64.split(244 / 67, ""), getContextStr(), audioDuration, newAudioDuration));
						}

						audioDuration = newAudioDuration;
					}
				}
				
				// Data has no duration of its own. It borrows the video duration, falls back to
				// audio, and stays -1 if neither track exists.
				if (hasDataTimecode)
				{
					dataPackets = pendingDataPackets;
					if (hasVideoTimecode)
						dataDuration = videoDuration;
					else if (hasAudioTimecode)
						dataDuration = audioDuration;
				}

				// When not recording, or paused, the chunk is not stored, and the holders are
				// still cleared below, so its packets are discarded.
				if(isRecording() && !this.isRecordingPaused())
				{
					DvrChunkStorageInfo storageInfo = dvrManager.storeChunks(videoDuration, videoPackets, audioDuration, audioPackets, dataDuration, dataPackets);
					// A negative index means the chunk was not stored. This is logged every time,
					// with counts and durations, and does not add to loggedChunkCount.
					if(storageInfo.index < 0)
					{
						WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.copyValueOf("", 211 / 62), Base64.split(55 * 7, ""), this.getContextStr(), audioPackets == null ? 0 : audioPackets.getPacketCount(), videoPackets == null ? 0 : videoPackets.getPacketCount(), dataPackets == null ? 0 : dataPackets.getPacketCount(), 
								audioDuration, videoDuration, dataDuration));
					}
					else if (maxLoggedChunks == 0 || loggedChunkCount <= maxLoggedChunks)
					{
						// With the default limit of 10, counts 0 through 10 pass the check, so
						// eleven chunks are logged before logging stops.
						loggedChunkCount++;
						WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.split(46 + 81, ""), JSON.copyValueOf("", 235 / 34), this.getContextStr(), storageInfo.index, audioPackets == null ? 0 : audioPackets.getPacketCount()
								, videoPackets == null ? 0 : videoPackets.getPacketCount(), dataPackets == null ? 0 : dataPackets.getPacketCount(), 
										audioDuration, videoDuration, dataDuration, 
										storageInfo.aDvrStartTime, storageInfo.vDvrStartTime, storageInfo.dDvrStartTime,
										storageInfo.aPacketTime, storageInfo.vPacketTime, storageInfo.dPacketTime));
					}
				}
			}
			
			// Cleared on every path, including a null dvrManager, so the next startChunk builds
			// fresh holders.
			pendingAudioPackets = null;
			pendingVideoPackets = null;
			pendingDataPackets = null;
		}
	}

	/**
	 * With maxWarnings set to 30, warnings are allowed while warningCount runs from 0 to 29, which
	 * gives 30 in total.
	 */
	private final boolean isBelowWarningLimit()
	{
		return maxWarnings < 0 || warningCount < maxWarnings;
	}

	// Keeps the given duration when it is within 50ms of the summed packet durations, else uses the sum
	private final int adjustChunkTimecode(DvrPacketHolder packets, int duration)
	{
		// For example, a measured 2100 against a sum of 2030 differs by 70, which is more than 50,
		// so 2030 is returned. Against a sum of 2080 the difference is 20, so 2100 is kept.
		int totalMSDuration = totalDuration(packets);
		if(Math.abs(duration-totalMSDuration) <= 50)
			return duration;
		return totalMSDuration;
	}
	
	/**
	 * Recurses through nested groups and adds only the durations of leaf holders.
	 */
	private final int totalDuration(DvrPacketHolder packets)
	{
			int totalDuration = 0;
			if(packets.isGroup())
			{
				List<DvrPacketHolder> holders = packets.getHolders();
				for(DvrPacketHolder holder: holders)
					totalDuration += totalDuration(holder);
			}
			else
				totalDuration+=packets.getDuration();
			return totalDuration;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.dvr.IDvrPacketWriter#addToChunk(com.lanteza.wms.dvr.DvrPacketHolder)
	 */
	@Override
	public void addToChunk(DvrPacketHolder packetHolder)
	{	
		// Requires startChunk first, since the audio and video branches use their pending holders
		// without a null check.
		long packetTimecode = packetHolder.getPacketTimecode();
		long packetTimecode90 = packetHolder.getPacketTimecode90();
		long newPacketTimecode = -1;
		
		if(packetHolder.getType() == 8)
		{
			// The first audio codec info seen stays. Video, by contrast, replaces its info on
			// every codec-config holder.
			if(pendingAudioPackets.getCodecInfo() == null)
				pendingAudioPackets.setCodecInfo(packetHolder.getCodecInfo());
			
			if(pendingAudioPackets.getCodec() == -1)
				pendingAudioPackets.setCodec(packetHolder.getCodec());
			
			// The first nonzero timecode becomes the holder's start, and a zero timecode is
			// skipped.
			if(pendingAudioPackets.getPacketTimecode() == -1 && packetTimecode != 0)
				pendingAudioPackets.setPacketTimecode(packetTimecode);
			
			// Checks the millisecond start against the 90 kHz start. For 1000 ms and 90180, the
			// difference of 180 exceeds 90, so round(90180/90) = 1002 is used because it lies
			// within 3 ms. A value of 90900 would give 1010, which is too far off, so it is
			// rejected.
			if(pendingAudioPackets.getPacketTimecode90() == -1 && packetTimecode90 != 0)
			{
				pendingAudioPackets.setPacketTimecode90(packetTimecode90);
				long diff90 = Math.abs((packetTimecode*90) - packetTimecode90);
				if(diff90 > 90)
				{
					newPacketTimecode = Math.round((double)packetTimecode90 / (double)90.0);
					if(Math.abs(packetTimecode - newPacketTimecode) <= 3)
					{
						pendingAudioPackets.setPacketTimecode(newPacketTimecode);
						packetHolder.setPacketTimecode(newPacketTimecode);
					}
					else
						newPacketTimecode = -1;
				}
			}
			
			
			addHolderContents(packetHolder, pendingAudioPackets);
			
			// The corrected start is set again after the contents are added, so the holder's start
			// ends at the corrected value.
			if(newPacketTimecode != -1)
				pendingAudioPackets.setPacketTimecode(newPacketTimecode);
		}
		else if(packetHolder.getType() == 9)
		{
			if(pendingVideoPackets.getPacketTimecode() == -1 && packetTimecode != 0)
				pendingVideoPackets.setPacketTimecode(packetTimecode);
			if(pendingVideoPackets.getPacketTimecode90() == -1 && packetTimecode90 != 0)
				pendingVideoPackets.setPacketTimecode90(packetTimecode90);
			
			// Codec-config holders are not stored as packets. They only set the codec info, and
			// set the codec when it is still unknown.
			if(packetHolder.isCodecConfig())
			{
				IMediaCodecInfo h264Info = packetHolder.getCodecInfo();
				pendingVideoPackets.setCodecInfo(h264Info);
				if(pendingVideoPackets.getCodec() == -1)
					pendingVideoPackets.setCodec(packetHolder.getCodec());
			}
			else
				addHolderContents(packetHolder, pendingVideoPackets);
		}
		else if(packetHolder.getType() == 18)
		{
			// A data holder is accepted only at or after the known start of the audio or video
			// holder. Earlier data packets are dropped.
			boolean okToAccept = false;
			if(pendingAudioPackets != null && (pendingAudioPackets.getPacketTimecode() >= 0 && packetTimecode >= pendingAudioPackets.getPacketTimecode()))
				okToAccept = true;
			if(pendingVideoPackets != null && (pendingVideoPackets.getPacketTimecode() >= 0 && packetTimecode >= pendingVideoPackets.getPacketTimecode()))
				okToAccept = true;
			if(okToAccept)																   
			{
				if(pendingDataPackets.getPacketTimecode() == -1 && packetTimecode != 0)
					pendingDataPackets.setPacketTimecode(packetTimecode);
				if(pendingDataPackets.getPacketTimecode90() == -1 && packetTimecode90 != 0)
					pendingDataPackets.setPacketTimecode90(packetTimecode90);
				addHolderContents(packetHolder, pendingDataPackets);
			}
		}
	}
	
	private void addHolderContents(DvrPacketHolder packetHolder, DvrPacketHolder pendingPackets)
	{
		// Groups are flattened one level into the pending holder. A group with a null list adds
		// nothing.
		if(packetHolder.isGroup())
		{
			List<DvrPacketHolder> holders = packetHolder.getHolders();
			if(holders != null)
			{  
				for(DvrPacketHolder holder : holders)
				{
					pendingPackets.addHolder(holder);
				}
			}
		}
		else
			pendingPackets.addHolder(packetHolder);
	}


	@Override
	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfo)
	{
		touch(System.currentTimeMillis());
		
		// Ignored when no chunk is pending, although the activity time is still refreshed.
		if(this.pendingAudioPackets != null)
			this.pendingAudioPackets.setCodecInfo(codecInfo);
	}

	@Override
	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfo)
	{
		touch(System.currentTimeMillis());
		
		if(this.pendingVideoPackets != null)
			this.pendingVideoPackets.setCodecInfo(codecInfo);
	}
	
	private final long computeEndTimecode(long defaultEndTimecode, DvrPacketHolder packetHolder)
	{
		// The end timecode is the holder's start timecode plus its stored duration.
		return (packetHolder.getPacketTimecode() + packetHolder.getDuration());
	}

	public LicenseHolder getLicenseHolder()
	{
		return licenseHolder;
	}

}
