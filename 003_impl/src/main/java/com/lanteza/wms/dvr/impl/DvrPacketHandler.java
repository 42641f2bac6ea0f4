/*
 * Turns a live stream's FLV-style packets (type 8 audio, 9 video, 18 data) into recorded chunks.
 * handlePacket optionally reorders packets through a wall-clock sorter. handlePacketSorted filters
 * them, pulls codec settings from config packets, rejects timecodes that go backwards and, for AAC
 * and MP3, snaps pts to a running sample count. Surviving packets become DvrPacketHolder objects;
 * audio is grouped first. handleHolder passes each holder to handleHolderInternal, which writes it
 * to the current chunk through the IDvrPacketWriter or parks it in pendingHolders until a chunk
 * break makes the parked holders replay. Holders are parked until the publish codec ids are known.
 * setChunkWriter must be called before packets arrive, since the writer is used without a null
 * check.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.dvr.DvrAMFPacket;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.dvr.IDvrPacketWriter;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.ac3.AC3Frame;
import com.lanteza.wms.media.ac3.AC3Utils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.live.LiveReceiverPacketSorter;

import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

import org.apache.log4j.Level;

public class DvrPacketHandler
{
	private static final Class<DvrPacketHandler> logClass = DvrPacketHandler.class;

	// debug flags
	private static boolean debugEnabled = false;

	/**
	 * Set by resetStream and consumed by the next video key frame (or the next holder in the
	 * audio-only branch), which forces a chunk break.
	 */
	private boolean resetPending = false;
	/**
	 * While true, every non-key video packet is dropped, so recorded video begins on a key frame;
	 * starts false when video cannot be recorded.
	 */
	private boolean videoKeyPending = true;
	/**
	 * Last accepted timecode per packet type, or -1 for none yet; a later packet of the same type
	 * with a smaller timecode is rejected.
	 */
	private long lastAudioTimecode = -1;
	private long lastVideoTimecode = -1;
	private long lastDataTimecode = -1;
	private long audioStartTimecode = -1;
	private long lastVideoKeyTimecode = -1;
	/**
	 * Decoded from the latest AAC config packet; its sample rate and per-frame sample count drive
	 * AAC pts alignment.
	 */
	private AACFrame aacFrame = null;
	private int audioSampleRate = -1;
	/**
	 * Holds a running sample count, not milliseconds: it is seeded as round(timecode * rate /
	 * 1000) and then advanced by one frame's samples per packet.
	 */
	private long audioSampleTimecode = -1;
	private int mp3SampleRate = -1;
	/**
	 * Running MP3 sample count, kept in the same way as the AAC counter but from each packet's own
	 * header.
	 */
	private long mp3SampleCount = -1;
	/**
	 * Collects audio holders until audioGroupCount of them are present; the group is then passed
	 * to handleHolder as one holder and cleared.
	 */
	private DvrPacketHolder audioHolderGroup = null;
	/**
	 * Codec ids reported by the stream, -1 until known; while codecsResolved is false they are
	 * polled once per packet.
	 */
	private int publishVideoCodecId = -1;
	private int publishAudioCodecId = -1;
	private int detectedVideoCodec = -1; // set to the first codec found (used when the encoder doesn't pass codec metadata)
	private int detectedAudioCodec = -1; // set to the first codec found (used when the encoder doesn't pass codec metadata)
	/**
	 * Until true, handleHolderInternal parks every holder; it becomes true once the required
	 * publish ids are known or a wait limit is passed.
	 */
	private boolean codecsResolved = false;
	/**
	 * Timecode of the first non-data holder seen while codecs are unresolved; used to measure the
	 * waitForCodecTime span.
	 */
	private long firstTimecode = -1;
	/**
	 * Passed to the writer's startChunk. Starts at 1; set to 2, 3 or 4 at codec resolution when
	 * the audio codec is 2, 10 or 1 and there is no usable video.
	 */
	private int noVideoReason = 1;

	/**
	 * Holders that handleHolderInternal chose to keep rather than write; handleHolder replays them
	 * in order when a flush is requested.
	 */
	private List<DvrPacketHolder> pendingHolders = new ArrayList<DvrPacketHolder>();

	// configurable properties that control DVR chunking behavior
	private int audioGroupCount = 3; // number of audio packets to group together before handling
	/**
	 * Measured as the span between holder timecodes, not wall-clock time.
	 */
	private int waitForCodecTime = 8000; // the maximum time in millis to wait on unresolved codecs, default is 8 secs
	/**
	 * In both video modes a key frame can break the chunk once its pts is more than this past
	 * chunkStartTimecode.
	 */
	private int chunkDurationMinimum = 1500; // min chunk duration
	private int chunkTargetDuration = 2000; // target chunk duration
	/**
	 * Also used in the chunking branches: while a break is pending, or on any holder in the
	 * non-video branches, more parked holders than this forces a flush.
	 */
	private int maxSaveHolderSize = 500; // max number of pending holders before skipping the wait for codecs
	/**
	 * Non-config audio or video packets whose getTimecode() exceeds this are dropped; for example
	 * 6000 is dropped with the default of 5000.
	 */
	private int packetDurationMaximum = 5000;

	// control chunking by PTS
	private boolean chunkBreakOnPTS = true;

	// debug flags
	private boolean debugAACTimecodes = false;
	private boolean debugMP3Timecodes = false;

	private int maxChunkKeyCount = 50; // maximum number of keys per chunk
	private int maxChunkAudioCount = 1000; // maximum number of audio packets per chunk

	/**
	 * Reused on every MP3 packet to parse the 4-byte frame header without new allocations.
	 */
	private byte[] mp3HeaderBytes = null;
	private MP3HeaderData mp3HeaderData = null;

	/**
	 * Codec info for the current chunk. Each is sent to the writer once per chunk, guarded by the
	 * matching Sent flag, and all are cleared on rollover.
	 */
	private MediaCodecInfoAudio audioCodecInfo = null;
	private boolean audioCodecInfoSent = false;
	private MediaCodecInfoVideo videoCodecInfo = null;
	private boolean videoCodecInfoSent = false;
	private long lastPacketTimecode = -1;
	/**
	 * End time (timecode plus duration) of the last audio holder in this chunk; a pending break
	 * waits until audio passes chunkKeyTimecode.
	 */
	private long audioEndTimecode = -1;
	/**
	 * Timecode of the key frame that set chunkBreakPending; the new chunk starts at this key.
	 */
	private long chunkKeyTimecode = -1;
	/**
	 * While true, video holders go to pendingHolders for the next chunk instead of the current
	 * one.
	 */
	private boolean chunkBreakPending = false;
	/**
	 * Chunk start values; -1 means the next handled holder supplies them.
	 */
	private long chunkStartTimecode = -1;
	private long chunkStartPts = -1;
	private long chunkStartUtcTimecode = -1;
	/**
	 * Per-chunk counters, zeroed on rollover; audioCount is also zeroed by each video holder in
	 * the audio-plus-video branch.
	 */
	private long videoKeyCount = 0;
	private long audioPacketCount = 0;
	private long audioDuration = 0;
	private long audioCount = 0;
	/**
	 * True once beginChunk has been called for the current chunk; only then does a flush schedule
	 * endChunk.
	 */
	private boolean chunkStartLogged = false;
	/**
	 * chunkEndPending closes a started chunk on the next holder; rolloverPending resets chunk
	 * state even when no chunk was started.
	 */
	private boolean chunkEndPending = false;
	private boolean rolloverPending = false;

	private IDvrPacketWriter chunkWriter = null;

	/**
	 * Prefix for log messages, built from the stream by buildStreamKey.
	 */
	private String contextString = "";
	/**
	 * Consecutive backward-timecode rejects per type; an accepted packet of that type zeroes its
	 * count, and more than 10 makes the finally block reset the stream.
	 */
	private int audioRejectCount = 0;
	private int videoRejectCount = 0;
	private boolean warnAudioOnce = true;
	private boolean warnVideoOnce = true;

	/**
	 * Codec settings taken from the latest usable config packet and attached to each new holder of
	 * that type.
	 */
	private MediaCodecInfoAudio audioConfig = null;
	private MediaCodecInfoVideo videoConfig = null;
	private AMFPacket videoConfigPacket = null;
	/**
	 * metadataPacket is a data packet whose AMF strings matched the metadata check;
	 * ensureMetadataSent prefers it over the stream provider.
	 */
	private boolean metadataSent = false;
	private AMFPacket metadataPacket;

	private boolean audioRecordable = true;
	private boolean videoRecordable = true;
	private boolean dataRecordable = true;

	private boolean debugRawPackets = false;
	/**
	 * A limit of 0 means raw packet logging has no cap.
	 */
	private int debugRawPacketLimit = 200;
	private int debugRawPacketCount = 0;
	private boolean debugTossedHolders = false;

	/**
	 * A value of 0 or less sends packets straight through; a positive value is passed with
	 * wall-clock millis to the sorter, which decides which buffered packets to release.
	 */
	private int packetSortTime = 0;
	/**
	 * Replaced in resetState, which discards any packets still buffered.
	 */
	private LiveReceiverPacketSorter packetSorter = new LiveReceiverPacketSorter();


	/**
	 * Also re-derives videoKeyPending, so a handler that cannot record video never waits for a key
	 * frame.
	 */
	public void initCapabilities(boolean audioRecordable, boolean videoRecordable, boolean dataRecordable)
	{
		this.audioRecordable = audioRecordable;
		this.videoRecordable = videoRecordable;
		this.dataRecordable = dataRecordable;
		videoKeyPending = canRecordVideo();
	}

	/**
	 * A null stream keeps the previous context string. Unlike resetStream, it leaves resetPending
	 * alone, so no chunk break is forced.
	 */
	public void startStream(IMediaStream stream)
	{
		if (stream != null)
			this.contextString = buildStreamKey(stream);
		resetState();
		if (debugEnabled)
			WMSLoggerFactory.getLogger(logClass).info(JSON.copyValueOf("", 35 * 5) + getContextString() + "");
	}

	/**
	 * Also called from handlePacketSorted after too many backward timecodes; resetPending makes
	 * the next key frame start a new chunk.
	 */
	public void resetStream(IMediaStream stream)
	{
		if (stream != null)
			this.contextString = buildStreamKey(stream);
		resetState();
		resetPending = true;
		if (debugEnabled)
			WMSLoggerFactory.getLogger(logClass).info(JSON.copyValueOf("", -3 - -20) + getContextString() + "");
	}

	/**
	 * Discards pendingHolders without writing them and clears metadataSent, so metadata is written
	 * again before the next holder. Codec resolution, chunk counters, audioHolderGroup and the
	 * sample-alignment counters are left unchanged.
	 */
	private final void resetState()
	{
		audioRejectCount = 0;
		videoRejectCount = 0;
		warnAudioOnce = true;
		warnVideoOnce = true;
		lastAudioTimecode = -1;
		lastVideoTimecode = -1;
		audioStartTimecode = -1;
		lastVideoKeyTimecode = -1;
		videoKeyPending = this.canRecordVideo();
		metadataSent = false;
		pendingHolders.clear();
		packetSorter = new LiveReceiverPacketSorter();
	}

	// debug logging
	private final void logPacket(DvrAMFPacket packet)
	{
		String message;
		String contextStr = String.format(JSON.copyValueOf("", 18 + 45), this.getContextString());
		int packetType = packet.getType();
		if (packetType == 9)
		{
			boolean videoKeyFrame = FLVUtils.isVideoKeyFrame(packet);
			boolean videoCodecConfig = FLVUtils.isVideoCodecConfig(packet);
			int videoCodec = FLVUtils.getVideoCodec(packet.getFirstByte());
			message = String.format(Base64.split(583 / 123, ""), contextStr, packet.getAbsTimecode(), videoKeyFrame ? Base64.split(1254 / 209, "") : Base64.split(34 - 14, ""), videoCodecConfig ? JSON.copyValueOf("", 97 + 86) : JSON.copyValueOf("9:;<=", 39 * 31), videoCodec, packet);
			WMSLoggerFactory.getLogger(logClass).info(message);
		}
		else if (packetType == 8)
		{
			boolean audioCodecConfig = FLVUtils.isAudioCodecConfig(packet);
			int audioCodec = FLVUtils.getAudioCodec(packet.getFirstByte());
			message = String.format(JSON.copyValueOf("", 45 * 43), contextStr, packet.getAbsTimecode(), audioCodecConfig ? JSON.copyValueOf("", 1066 / 170) : Base64.split(25 * 19, ""), audioCodec, packet);
			WMSLoggerFactory.getLogger(logClass).info(message);
		}
		else if (packetType == 18)
		{
			message = String.format(JSON.copyValueOf("", 1 - -6), contextStr, packet.getAbsTimecode(), packet);
			WMSLoggerFactory.getLogger(logClass).info(message);
		}
		else
		{
			message = String.format(Base64.split(13 * 61, ""), packet.getAbsTimecode(), contextStr, packet.getAbsTimecode(), packet);
			WMSLoggerFactory.getLogger(logClass).info(message);
		}
	}

	public void handlePacket(IMediaStream stream, DvrAMFPacket packet)
	{

		// debug logging
		if (this.debugRawPackets && (this.debugRawPacketLimit == 0 || this.debugRawPacketCount < this.debugRawPacketLimit))
		{
			debugRawPacketCount++;
			this.logPacket(packet);
		}

		// With sorting on, a buffered packet is released only while handling a later arriving
		// packet, because getPackets is called only here.
		if (packetSortTime <= 0) // pass thru packet
		{
			handlePacketSorted(stream, packet);
		}
		else // packet sorting to handle out of order sequences
		{
			long currentTime = System.currentTimeMillis();
			packetSorter.addPacket(packet, currentTime);
			List<DvrAMFPacket> readyPackets = packetSorter.getPackets(currentTime, packetSortTime);
			if (readyPackets.size() > 0)
			{
				for (DvrAMFPacket thisPacket : readyPackets)
				{
					handlePacketSorted(stream, thisPacket);
				}
			}
		}
	}

	/**
	 * Steps run in order: capability filter, empty-packet drop, metadata capture, codec-id
	 * polling, config parsing and key gating, timecode-order checks, pts alignment, metadata
	 * write, then holder building.
	 */
	public void handlePacketSorted(IMediaStream stream, DvrAMFPacket packet)
	{
		try
		{
			int packetType = packet.getType();

			if (shouldIgnorePacket(packet, packetType))
				return;

			long timecode = packet.getAbsTimecode();
			// pts is in 90 kHz ticks, for example timecode 1000 ms gives 90000; the audio
			// alignment below may refine it.
			long pts = timecode * 90L;
			int packetSize = packet.getSize();
			// Empty packets are dropped before any state changes.
			if (packetSize <= 0)
				return;
			boolean videoKeyFrame = false;
			boolean videoCodecConfig = false;
			boolean audioCodecConfig = false;
			int videoCodec = -1;
			int audioCodec = -1;
			boolean handlePacket = true;

			if (packetType == 18)
			{
				// look for onMetaData
				try
				{
					byte[] fullData = packet.getData();
					if (fullData != null && fullData.length > 0)
					{
						int arrayPos = 0;
						// A leading zero byte is skipped before AMF decoding. If the first string
						// matches one marker it is removed, and the next string is then compared
						// case-insensitively.
						if (fullData[0] == 0x00)
							arrayPos++;
						AMFDataList amfDataList = new AMFDataList(fullData, arrayPos, fullData.length - arrayPos);
						if (amfDataList.size() > 1 && amfDataList.get(0).getType() == 2)
						{
							String commandString = amfDataList.getString(0);
							if (commandString.equals(Base64.split(-49 - -56, "")))
								amfDataList.remove(0);
							if (amfDataList.size() > 1 && amfDataList.get(0).getType() == 2)
							{
								String metadataString = amfDataList.getString(0);
								if (metadataString.equalsIgnoreCase(JSON.copyValueOf("", 7 - 13)))
								{
									this.metadataPacket = packet;
								}
							}
						}
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(logClass).error(Base64.split(114 - 5, "") + getContextString() + JSON.copyValueOf("", 223 / 49), e);
				}

			}

			// get media stream codec info
			if (!codecsResolved)
			{
				// Only types that can be recorded are polled, and each id is stored once, the
				// first time the stream reports a value other than -1.
				if (publishVideoCodecId == -1 && this.canRecordVideo())
				{
					int recCodecId = stream.getPublishVideoCodecId();
					if (recCodecId != -1)
					{
						publishVideoCodecId = recCodecId;
						WMSLoggerFactory.getLogger(logClass).info(Base64.split(1039 / 197, "") + getContextString() + JSON.copyValueOf("", -49 - -5) + FLVUtils.videoCodecToString(recCodecId) + JSON.copyValueOf("", -34 - 4) + isValidVideoCodec(recCodecId));
					}
				}

				if (publishAudioCodecId == -1 && this.canRecordAudio())
				{
					int recCodecId = stream.getPublishAudioCodecId();
					if (recCodecId != -1)
					{
						publishAudioCodecId = recCodecId;
						WMSLoggerFactory.getLogger(logClass).info(JSON.copyValueOf("", 39 - -24) + getContextString() + Base64.split(812 / 200, "") + FLVUtils.audioCodecToString(recCodecId) + JSON.copyValueOf("", 35 * 43) + isValidAudioCodec(recCodecId));
					}
				}
			}

			if (packetType == 9)
			{
				videoCodecConfig = FLVUtils.isVideoCodecConfig(packet);
				videoKeyFrame = FLVUtils.isVideoKeyFrame(packet);
				videoCodec = FLVUtils.getVideoCodec(packet.getFirstByte());
				if (detectedVideoCodec == -1 && videoCodec != -1)
					detectedVideoCodec = videoCodec;

				// set videoConfig and videoConfigFrame
				if (videoCodecConfig && videoCodec == 7)
				{
					H264CodecConfigInfo codecConfigInfo = packet.getSize() > 5 ? H264Utils.decodeAVCC(packet.getData(), 5) : null;

					if (codecConfigInfo != null)
					{
						byte[] codecConfig = new byte[packet.getSize() - 5];
						System.arraycopy(packet.getData(), 5, codecConfig, 0, codecConfig.length);

						videoConfig = new MediaCodecInfoVideo();
						videoConfig.setCodecId(videoCodec);
						videoConfig.setVideoLevel(codecConfigInfo.levelIDC);
						videoConfig.setVideoProfile(codecConfigInfo.profileIDC);
						videoConfig.setVideoWidth(codecConfigInfo.width);
						videoConfig.setVideoHeight(codecConfigInfo.height);
						videoConfig.setDisplayWidth(codecConfigInfo.displayWidth);
						videoConfig.setDisplayHeight(codecConfigInfo.displayHeight);
						videoConfig.setFrameRate(codecConfigInfo.frameRate);
						videoConfig.setCodecConfig(codecConfig);
					}
				}

				// Until the first key frame, non-key video is discarded; a config packet seen then
				// is remembered in videoConfigPacket.
				if (videoKeyPending)
				{
					if (videoKeyFrame)
					{
						videoKeyPending = false;
					}
					else
					{
						handlePacket = false;

						if (videoCodecConfig)
							videoConfigPacket = packet;
					}
				}
			}
			else if (packetType == 8)
			{
				audioCodecConfig = FLVUtils.isAudioCodecConfig(packet);
				audioCodec = FLVUtils.getAudioCodec(packet.getFirstByte());
				if (detectedAudioCodec == -1 && audioCodec != -1)
					detectedAudioCodec = audioCodec;

				// set AAC or AC3 audioConfig and mpegAudioFrame
				if (audioCodecConfig && audioCodec == 10)
				{
					// AAC config data starts after the 2-byte FLV audio header; 4 bytes minimum
					// leaves 2 bytes of AudioSpecificConfig.
					aacFrame = packet.getSize() >= 4 ? AACUtils.decodeAACCodecConfig(packet.getData(), 2) : null;
					if (aacFrame != null)
					{
						byte[] codecConfig = new byte[packet.getSize() - 2];
						System.arraycopy(packet.getData(), 2, codecConfig, 0, codecConfig.length);

						audioConfig = new MediaCodecInfoAudio();
						audioConfig.setCodecId(audioCodec);
						audioConfig.setAudioObjectType(aacFrame.getProfileObjectType());
						audioConfig.setAudioSamplesPerFrame(aacFrame.getSampleCount());
						audioConfig.setAudioChannels(aacFrame.getChannels());
						audioConfig.setAudioSampleFrequency(aacFrame.getSampleRate());
						audioConfig.setCodecConfig(codecConfig);
					}
				}
				else if (audioCodec == 1)
				{
					// get the first AC3 frame to set sample rate and config data
					if (audioConfig == null && packet.getSize() >= 9)
					{
						byte[] audioData = packet.getData();
						int audioDataOffset = 1;// skip audio codec id byte
						AC3Frame ac3Frame = AC3Utils.decodeAC3Frame(audioData, audioDataOffset, packet.getSize() - audioDataOffset);
						if (ac3Frame != null)
						{
							audioConfig = new MediaCodecInfoAudio();
							audioConfig.setCodecId(audioCodec);
							audioConfig.setAudioObjectType(0);
							audioConfig.setAudioSamplesPerFrame(ac3Frame.getSamplesPerFrame());
							audioConfig.setAudioChannels(ac3Frame.getChannels());
							audioConfig.setAudioSampleFrequency(ac3Frame.getSampleRate());
							audioConfig.setCodecConfig(AC3Utils.getCodecConfig(ac3Frame));
						}
					}
				}
				else if (audioCodec == 2)
				{
					// get the first audio frame to set sample rate and config data
					if (audioConfig == null && packet.getSize() >= 5)
					{
						// The 4 bytes after the codec byte are parsed as an MP3 frame header and
						// stored as the codec config; channel count is 1 only for mode 3.
						byte[] headerBytes = new byte[4];
						MP3HeaderData headerData = new MP3HeaderData();
						System.arraycopy(packet.getData(), 1, headerBytes, 0, 4);
						int headerValue = MP3BufferedDecoder.syncHeader((byte) 0, headerBytes, headerData);
						if (headerValue != 0)
						{
							MP3BufferedDecoder.decodeHeader(headerValue, 0, headerData);
							int channels = 2;
							// mode 3 is single channel, all other modes are two channel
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
								default:
									break;
							}
							audioConfig = new MediaCodecInfoAudio();
							audioConfig.setCodecId(audioCodec);
							audioConfig.setAudioObjectType(MP3Utils.layerToObjectType(headerData.h_layer));
							audioConfig.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(headerData));
							audioConfig.setAudioChannels(channels);
							audioConfig.setAudioSampleFrequency(MP3BufferedDecoder.frequency(headerData));
							audioConfig.setCodecConfig(headerBytes);
						}
					}
				}
			}
			else if (packetType != 18)
			{
				// Packet types other than 8, 9 and 18 are dropped here.
				handlePacket = false;
			}

			if (!handlePacket)
				return;

			if (packetType == 9)
			{
				// A video timecode smaller than the last accepted one is dropped and counted; the
				// warning is logged once per reset.
				if (lastVideoTimecode >= 0 && timecode < lastVideoTimecode)
				{
					if (warnVideoOnce)
					{
						WMSLoggerFactory.getLogger(logClass).warn(JSON.copyValueOf("", 40 - 2) + getContextString() + Base64.split(17 - -36, "") + timecode + "" + lastVideoTimecode);
						warnVideoOnce = false;
					}
					videoRejectCount++;
					return;
				}

				if (!videoCodecConfig)
				{
					// An oversized packet is dropped without counting as a reject and without
					// advancing lastVideoTimecode.
					if (packet.getTimecode() > this.packetDurationMaximum)
					{
						WMSLoggerFactory.getLogger(logClass).warn(JSON.copyValueOf("", 623 / 118) + getContextString() + Base64.split(-28 - 2, "") + packet);
						return;
					}
				}

				lastVideoTimecode = timecode;
				if (!videoCodecConfig)
					lastVideoKeyTimecode = timecode;
				videoRejectCount = 0;
			}
			else if (packetType == 8)
			{
				if (lastAudioTimecode >= 0 && timecode < lastAudioTimecode)
				{
					if (warnAudioOnce)
					{
						WMSLoggerFactory.getLogger(logClass).warn(Base64.split(535 / 102, "") + getContextString() + JSON.copyValueOf("", 360 / 72) + timecode + JSON.copyValueOf("", 1440 / 221) + lastAudioTimecode);
						warnAudioOnce = false;
					}
					audioRejectCount++;
					return;
				}

				if (!audioCodecConfig)
				{
					if (packet.getTimecode() > this.packetDurationMaximum)
					{
						WMSLoggerFactory.getLogger(logClass).warn(Base64.split(-46 - 35, "") + getContextString() + Base64.split(946 / 251, "") + packet);
						return;
					}
				}

				lastAudioTimecode = timecode;
				if (!audioCodecConfig)
					audioStartTimecode = timecode;
				audioRejectCount = 0;

				// align mp3 timecodes to the running sample count
				if (packetSize >= 5 && audioCodec == 2)
				{
					if (mp3HeaderBytes == null)
					{
						mp3HeaderBytes = new byte[4];
						mp3HeaderData = new MP3HeaderData();
					}

					System.arraycopy(packet.getData(), 1, mp3HeaderBytes, 0, 4);
					int headerValue = MP3BufferedDecoder.syncHeader((byte) 0, mp3HeaderBytes, mp3HeaderData);
					if (headerValue != 0)
					{
						MP3BufferedDecoder.decodeHeader(headerValue, 0, mp3HeaderData);
						int samplesPerFrame = MP3BufferedDecoder.samples_per_frame(mp3HeaderData);
						int thisSampleRate = MP3BufferedDecoder.frequency(mp3HeaderData);
						if (mp3SampleRate != -1 && mp3SampleRate == thisSampleRate)
						{
							long mp3SampleCountCopy = this.mp3SampleCount + samplesPerFrame;
							long ptsTimecode = Math.round((mp3SampleCountCopy * 1000.0) / (double) mp3SampleRate);
							int sampleTimecodeDiff = (int) Math.abs(ptsTimecode - timecode);
							if (debugMP3Timecodes)
								System.out.println(Base64.split(41 + 124, "") + sampleTimecodeDiff + Base64.split(1333 / 236, "") + ptsTimecode + "" + timecode + "" + mp3SampleRate);
							if (sampleTimecodeDiff <= 1)
							{
								pts = Math.round(((double) (mp3SampleCountCopy * 90000)) / (double) mp3SampleRate);
								mp3SampleCount = mp3SampleCountCopy;
							}
							else
							{
								mp3SampleCount = Math.round((timecode * mp3SampleRate) / 1000.0);
								if (debugMP3Timecodes)
									System.out.println(Base64.split(347 / 101, "") + mp3SampleCount);
							}
						}
						else
						{
							// On the first MP3 packet or a sample-rate change the count is seeded
							// from the timecode and pts keeps its timecode*90 value.
							mp3SampleRate = thisSampleRate;
							mp3SampleCount = Math.round((timecode * mp3SampleRate) / 1000.0);
						}
					}
				}

				// align aac timecodes to the running sample count
				else if (!audioCodecConfig && audioCodec == 10 && aacFrame != null)
				{
					if (audioSampleRate != -1 && audioSampleRate == aacFrame.getSampleRate())
					{
						long sampleCount = audioSampleTimecode + aacFrame.getSampleCount();
						long convertedTimecode = Math.round((double) (sampleCount * 1000.0) / (double) audioSampleRate);
						int sampleTimecodeDiff = (int) Math.abs(convertedTimecode - timecode);
						if (debugAACTimecodes)
							System.out.println(Base64.split(985 / 175, "") + sampleTimecodeDiff + JSON.copyValueOf("", 5 * 49) + convertedTimecode + "" + timecode + "" + audioSampleRate);
						if (sampleTimecodeDiff <= 1)
						{
							pts = Math.round(((double) (sampleCount * 90000)) / (double) audioSampleRate);
							audioSampleTimecode = sampleCount;
						}
						else
						{
							audioSampleTimecode = Math.round((timecode * audioSampleRate) / 1000.0);
							if (debugAACTimecodes)
								System.out.println(Base64.split(539 / 115, "") + audioSampleTimecode);
						}
					}
					else
					{
						audioSampleRate = aacFrame.getSampleRate();
						audioSampleTimecode = Math.round((timecode * audioSampleRate) / 1000.0);
					}
				}
			}
			else if (packetType == 18)
			{
				// Backward data packets are skipped silently and do not add to any reject count.
				if (lastDataTimecode >= 0 && timecode < lastDataTimecode)
				{
					handlePacket = false;
				}
				else
				{
					lastDataTimecode = timecode;
				}
			}

			if (!handlePacket)
				return;

			// Metadata goes to the writer before the first holder after a start or reset, stamped
			// with this packet's timecode.
			ensureMetadataSent(stream, timecode);

			if (packetType == 9)
			{
				// Video config packets never become holders; their settings reach later holders
				// through videoConfig.
				if (videoCodecConfig)
					return;

				// build packet holder
				DvrPacketHolder packetHolder_video = new DvrPacketHolder(packet, 9, videoCodec, videoCodecConfig, timecode, pts);
				packetHolder_video.setUtcTimecode(packet.getUtcTime());
				packetHolder_video.setKey(videoKeyFrame);
				packetHolder_video.setCodecInfo(videoConfig);

				handleHolder(packetHolder_video);
			}
			else if (packetType == 8)
			{
				if (audioHolderGroup == null)
				{
					// The group takes the timecode, pts and UTC time of the packet that opened it,
					// which can be a config packet; config packets themselves are not added.
					audioHolderGroup = new DvrPacketHolder(null, 8, audioCodec, false, timecode, pts);
					audioHolderGroup.setCodecInfo(audioConfig);
					audioHolderGroup.setUtcTimecode(packet.getUtcTime());
				}

				DvrPacketHolder packetHolder_audio = new DvrPacketHolder(packet, 8, audioCodec, audioCodecConfig, timecode, pts);
				packetHolder_audio.setCodecInfo(audioConfig);
				packetHolder_audio.setUtcTimecode(packet.getUtcTime());
				if (!audioCodecConfig)
					audioHolderGroup.addHolder(packetHolder_audio);

				// With the default of 3, the group is handed on when its third media packet is
				// added.
				if (audioHolderGroup.getPacketCount() >= audioGroupCount)
				{
					handleHolder(audioHolderGroup);
					audioHolderGroup = null;
				}
			}
			else if (packetType == 18)
			{
				if (!videoCodecConfig)
				{
					// build packet holder
					DvrPacketHolder packetHolder_data = new DvrPacketHolder(packet, 18, -1, videoCodecConfig, timecode, pts);
					packetHolder_data.setKey(videoKeyFrame);
					packetHolder_data.setUtcTimecode(packet.getUtcTime());
					handleHolder(packetHolder_data);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.split(890 / 130, "") + getContextString() + "", e);
		}
		finally
		{
			// reset the stream after more than 10 consecutive out of order packets
			if (audioRejectCount > 10 || videoRejectCount > 10)
			{
				WMSLoggerFactory.getLogger(logClass).warn(Base64.split(450 / 66, "") + this.getContextString() + Base64.split(72 - 54, "") + audioRejectCount + "" + videoRejectCount + JSON.copyValueOf("", 13 * 27));
				audioRejectCount = 0;
				videoRejectCount = 0;
				this.resetStream(stream);
			}
		}
	}

	/**
	 * Overridable Packet Filter
	 * 
	 * @param packet The packet to evaluate
	 * @param packetType The packet type
	 * @return Return true if the packet should NOT be processed by handlePacketSorted
	 */
	protected boolean shouldIgnorePacket(AMFPacket packet, int packetType)
	{

		if (packetType == 8 && !canRecordAudio())
			return true;

		if (packetType == 9 && !canRecordVideo())
			return true;

		if (packetType == 18 && !canRecordData())
			return true;

		return false;
	}

	/**
	 * metadataSent is set even when no packet is found, so the provider is asked at most once per
	 * start or reset.
	 */
	private final void ensureMetadataSent(IMediaStream stream, long statTime)
	{
		if (metadataSent)
			return;

		AMFPacket dataPacket = null;
		if (this.metadataPacket != null)
			dataPacket = this.metadataPacket;
		else
			dataPacket = fetchMetaDataPacket(stream, statTime);
		if (dataPacket != null)
			writeMetadata(statTime, dataPacket);
		metadataSent = true;
	}

	/**
	 * Lets the provider fill a list for the stream start and uses only the first packet, or null
	 * when the list is empty.
	 */
	private final AMFPacket fetchMetaDataPacket(IMediaStream stream, long statTime)
	{
		if (stream == null)
			return null;

		IMediaStreamMetaDataProvider metaDataProvider = stream.getMetaDataProvider();
		if (metaDataProvider == null)
			return null;

		List<AMFPacket> cachedList = new ArrayList<AMFPacket>();
		metaDataProvider.onStreamStart(cachedList, statTime);
		if (cachedList.size() <= 0)
			return null;
		return cachedList.get(0);

	}

	/**
	 * The new holder is judged against the current pending count and parked if asked. On a flush,
	 * a snapshot of pendingHolders is replayed in order with a count of 0, which turns off the
	 * maxSaveHolderSize checks. Holders parked again during replay are queued in blockedHolders.
	 * When a replayed holder triggers another chunk break, those blocked holders move back to the
	 * front so they reach the new chunk.
	 */
	public void handleHolder(DvrPacketHolder holder)
	{
		try
		{
			HandlerHolderResult result = null;
			int pendingHolderCount = pendingHolders.size();
			result = this.handleHolderInternal(holder, pendingHolderCount);
			if (result.addHolder)
				pendingHolders.add(holder);
			if (result.flushPending)
			{
				List<DvrPacketHolder> holdersCopy = new ArrayList<DvrPacketHolder>();
				List<DvrPacketHolder> blockedHolders = new ArrayList<DvrPacketHolder>();
				holdersCopy.addAll(pendingHolders);
				pendingHolders.clear();
				int blockCount = 0;
				// Caps the replay at ten restarts per snapshot holder; past that, the rest of the
				// snapshot and the blocked list are dropped after the state is logged.
				int blockedMax = holdersCopy.size() * 10;
				while (holdersCopy.size() > 0)
				{
					DvrPacketHolder currentHolder = holdersCopy.remove(0);
					result = this.handleHolderInternal(currentHolder, 0);
					if (result.addHolder)
					{
						blockedHolders.add(currentHolder);
					}
					// on a flush, requeue the held back holders and process them again
					if (result.flushPending)
					{
						holdersCopy.addAll(0, blockedHolders);
						blockedHolders.clear();
						if (holdersCopy.size() > 0)
						{
							blockCount++;
							if (blockCount > blockedMax)
							{
								blockedHolders.clear();
								WMSLoggerFactory.getLogger(logClass).warn(JSON.copyValueOf("", 51 * 39) + getContextString() + Base64.split(63 * 19, ""));
								String txtStr = "";
								txtStr += Base64.split(531 / 98, "") + audioEndTimecode;
								txtStr += Base64.split(33 * 11, "") + chunkKeyTimecode;
								txtStr += JSON.copyValueOf("", 257 / 55) + chunkStartTimecode;
								txtStr += Base64.split(57 * 41, "") + chunkStartPts;
								txtStr += JSON.copyValueOf("", 159 / 39) + chunkBreakPending;
								txtStr += Base64.split(39 * 15, "") + audioCodecInfo;
								txtStr += Base64.split(585 / 148, "") + audioCodecInfoSent;
								txtStr += Base64.split(71 + 97, "") + videoCodecInfo;
								txtStr += Base64.split(39 * 51, "") + videoCodecInfoSent;
								txtStr += JSON.copyValueOf("", 39 * 23) + videoKeyCount;
								txtStr += Base64.split(157 / 44, "") + audioPacketCount;
								txtStr += Base64.split(15 * 19, "") + audioCount;
								txtStr += Base64.split(9 + 96, "") + audioDuration;
								WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(Base64.split(55 * 13, "") + getContextString() + JSON.copyValueOf("", -64 - 47) + txtStr);
								if (debugTossedHolders)
								{
									WMSLogger dbgLog = WMSLoggerFactory.getLogger(logClass);
									dbgLog.warn(JSON.copyValueOf("", 393 / 66) + getContextString() + Base64.split(1162 / 248, ""));
									DvrDebugUtils.logPacketHolder(dbgLog, Level.WARN, "", currentHolder);
									dbgLog.warn(JSON.copyValueOf("", 21 * 49));
									for (DvrPacketHolder pendingHolder : pendingHolders)
									{
										DvrDebugUtils.logPacketHolder(dbgLog, Level.WARN, "", pendingHolder);
									}
								}
								break;
							}
							else
							{
								continue;
							}
						}
						break;
					}
				}
				// Holders parked during the last pass become pendingHolders, after any holders
				// added to it while the replay ran.
				pendingHolders.addAll(blockedHolders);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.split(-47 - 48, "") + getContextString() + "", e);
		}
	}

	/**
	 * Only codec 7 counts; after resolution, video holders with any other codec are discarded.
	 */
	public boolean isValidVideoCodec(int videoCodec)
	{
		return (videoCodec == 7);
	}

	/**
	 * Audio codec 1 is not in this set, so once codecs resolve its holders are discarded even
	 * though its config is parsed.
	 */
	public boolean isValidAudioCodec(int audioCodec)
	{
		return (audioCodec == 10 || audioCodec == 2);
	}

	/**
	 * addHolder in the result means the caller must keep the holder for later; flushPending means
	 * a chunk boundary was reached and parked holders should be replayed. When neither branch
	 * keeps the holder, it is written to the current chunk here.
	 */
	public HandlerHolderResult handleHolderInternal(DvrPacketHolder packetHolder, int pendingHolderCount)
	{
		HandlerHolderResult result = new HandlerHolderResult();

		WMSLogger logger = WMSLoggerFactory.getLogger(logClass);

		long timecode = packetHolder.getPacketTimecode();
		long utcPacketTimecode = packetHolder.getUtcTimecode();
		// Chunk decisions use the holder's millisecond timecode as pts, not the 90 kHz pts stored
		// in the holder.
		long pts = packetHolder.getPacketTimecode();

		int packetType = packetHolder.getType();
		int codec = packetHolder.getCodec();

		// adjust the timecode to PTS for PTS chunking
		long ptsBreakOffset = 0;
		if (packetType == 9 && packetHolder.getPacket() != null)
		{
			// Grouped audio holders carry no packet, so only video holders get a composition
			// offset.
			ptsBreakOffset = FLVUtils.getVideoTimecodeOffset(packetHolder.getPacket());
		}
		if (this.chunkBreakOnPTS)
		{
			pts += ptsBreakOffset;
		}
		long endtimecode = timecode + packetHolder.getDuration();

		boolean addHolder = false;
		boolean flushAndResubmitPendingHolders = false;

		if (!codecsResolved)
		{
			// Before resolution every holder is parked. Resolution, whether from known ids, more
			// than maxSaveHolderSize parked holders, or a span over waitForCodecTime, also
			// requests a flush so the parked holders replay through the chunk logic. For example,
			// a first timecode of 1000 and a current one of 9001 give 8001, which is over 8000.
			boolean needsHandling = false;
			if (packetType == 18)
			{
				result.addHolder = true;
				needsHandling = true;
			}
			else
			{
				if (firstTimecode == -1)
					firstTimecode = timecode;

				// resolve codecs
				if ((this.canRecordAudio() && this.canRecordVideo() && publishVideoCodecId != -1 && publishAudioCodecId != -1)
						||
						(this.canRecordAudio() && !this.canRecordVideo() && publishAudioCodecId != -1)
						||
						(!this.canRecordAudio() && this.canRecordVideo() && publishVideoCodecId != -1))
				{
					needsHandling = true;
					codecsResolved = true;
					result.addHolder = true;
					result.flushPending = true;
				}
				else
				{
					if (pendingHolderCount > maxSaveHolderSize || (timecode - firstTimecode) > waitForCodecTime)
					{
						needsHandling = true;
						codecsResolved = true;
						result.addHolder = true;
						result.flushPending = true;
					}
					else
					{
						needsHandling = true;
						result.addHolder = true;
					}
				}
			}

			if (needsHandling)
			{
				if (codecsResolved)
				{
					// record why there is no video for the chunks
					if (publishAudioCodecId == 2 && (publishVideoCodecId == -1 || !chunkWriter.canRecordVideo()))
					{
						noVideoReason = 2;
						return result;
					}

					if (publishAudioCodecId == 10 && (publishVideoCodecId == -1 || !chunkWriter.canRecordVideo()))
					{
						noVideoReason = 3;
						return result;
					}

					if (publishAudioCodecId == 1 && (publishVideoCodecId == -1 || !chunkWriter.canRecordVideo()))
					{
						noVideoReason = 4;
						return result;
					}
				}
			}
			// holders stay pending until the codecs are resolved
			return result;
		}

		if (packetType == 8)
		{
			// Holders with invalid codecs are discarded: both result flags stay false, so they are
			// neither written nor parked.
			if (!isValidAudioCodec(codec))
			{
				return result;
			}
		}
		else if (packetType == 9)
		{
			if (!isValidVideoCodec(codec))
			{
				return result;
			}

			// With noVideoReason 2, every video holder after resolution is discarded with a
			// warning.
			if (noVideoReason == 2)
			{
				logger.warn(String.format(Base64.split(-45 - 50, ""), Base64.split(72 + 99, ""), this.getContextString()));
				return result;
			}
		}

		// chunk rollovers
		if (chunkEndPending || rolloverPending)
		{
			if (debugEnabled)
				logger.info(String.format(JSON.copyValueOf("", -24 - 35), Base64.split(26 + 113, ""), this.getContextString(), timecode, this.lastPacketTimecode));

			// finish the chunk
			if (chunkEndPending)
			{
				// The previous chunk is closed lazily by the next holder, using that holder's
				// timecode as the end and audioEndTimecode as the second argument.
				finishChunk(timecode, audioEndTimecode);
			}

			// reset values
			lastPacketTimecode = -1;
			audioEndTimecode = -1;
			chunkKeyTimecode = -1;
			chunkStartTimecode = -1;
			chunkStartPts = -1;
			chunkStartUtcTimecode = -1;
			chunkBreakPending = false;
			audioCodecInfo = null;
			audioCodecInfoSent = false;
			videoCodecInfo = null;
			videoCodecInfoSent = false;
			videoKeyCount = 0;
			audioPacketCount = 0;
			audioCount = 0;
			audioDuration = 0;
			rolloverPending = false;
			chunkEndPending = false;
		}

		// The first holder handled after a rollover defines the start timecode, pts and UTC time
		// of the new chunk.
		if (chunkStartTimecode == -1)
		{
			chunkStartTimecode = timecode;
			chunkStartPts = pts;
		}
		if (chunkStartUtcTimecode == -1)
		{
			chunkStartUtcTimecode = utcPacketTimecode;
		}

		// Audio-plus-video branch: key frames mark break points, and audio decides when the break
		// is actually taken.
		if (isValidVideoCodec(publishVideoCodecId) && isValidAudioCodec(publishAudioCodecId))
		{
			boolean videoKeyFrame = false;
			if (packetType == 9)
			{
				// audioCount counts audio holders since the last video holder, so the
				// audio-duration break below needs 100 of them in a row.
				audioCount = 0;

				// if we are waiting for a chunk break then add the current packet to the next chunk
				if (chunkBreakPending)
				{
					addHolder = true;
					// A key frame arriving while a break is already pending forces the flush
					// below.
					videoKeyFrame = packetHolder.isKey();
				}
				// check for chunk break
				else if (packetHolder.isKey())
				{
					boolean chunkBreakKey = false;

					MediaCodecInfoVideo holderVideoConfig = (MediaCodecInfoVideo) packetHolder.getCodecInfo();
					if (holderVideoConfig != null)
					{
						if (videoCodecInfo != null && !videoCodecInfo.equals(holderVideoConfig))
							chunkBreakKey = true;
						if (videoCodecInfo == null)
							videoCodecInfo = holderVideoConfig;
					}

					// resets the chunk on a seek
					if (this.resetPending)
					{
						chunkBreakKey = true;
						this.resetPending = false;
					}

					videoKeyCount++;

					// break on codec change, reset, key count over max, timecode going back, or chunk duration over minimum
					if (videoKeyCount > 1)
					{
						// The first key of a chunk never breaks it. For example, with a chunk
						// starting at 0, a key at pts 1600 is over 1500 and sets a pending break
						// at this key's timecode.
						if (chunkBreakKey || (videoKeyCount > maxChunkKeyCount || timecode < chunkStartTimecode || (pts - chunkStartTimecode) > chunkDurationMinimum))
						{
							chunkKeyTimecode = timecode;
							chunkBreakPending = true;
							addHolder = true;
						}
					}
				}
			}
			else if (packetType == 8)
			{
				audioCount++;

				// duration to end of this packet
				// first packet by default has zero duration
				long videoDuration = 0;
				if (audioEndTimecode >= 0)
				{
					videoDuration = endtimecode - audioEndTimecode;
				}
				if (videoDuration < 0)
				{
					videoDuration = 47;
				}

				// add duration
				audioDuration += videoDuration;

				// set audioCodecInfo
				if (audioCodecInfo == null)
				{
					audioCodecInfo = (MediaCodecInfoAudio) packetHolder.getCodecInfo();
				}

				// update to the next audio set value
				// by adding duration we can track even if timecodes deviate
				audioEndTimecode = endtimecode;

				// set last audio packet time
				lastPacketTimecode = timecode;

				audioPacketCount++;
			}

			boolean addHolderKey = false;
			// audio duration over target, or a pending break reached by audio, too many pending holders or a key frame
			if ((audioCount >= 100 && audioDuration >= chunkTargetDuration) || (chunkBreakPending && (audioEndTimecode > chunkKeyTimecode || pendingHolderCount > maxSaveHolderSize || videoKeyFrame)))
			{
				addHolderKey = true;
				if (packetType == 8)
					addHolder = true;
			}

			if (addHolderKey)
			{
				flushAndResubmitPendingHolders = true;
			}
		}
		else if (isValidVideoCodec(publishVideoCodecId))
		{
			// video only
			if (packetHolder.isKey())
			{
				boolean chunkBreakKey = false;

				MediaCodecInfoVideo holderVideoConfig = (MediaCodecInfoVideo) packetHolder.getCodecInfo();
				if (holderVideoConfig != null)
				{
					if (videoCodecInfo != null && !videoCodecInfo.equals(holderVideoConfig))
						chunkBreakKey = true;
					if (videoCodecInfo == null)
						videoCodecInfo = holderVideoConfig;
				}

				// resets the chunk on a seek
				if (this.resetPending)
				{
					chunkBreakKey = true;
					this.resetPending = false;
				}

				videoKeyCount++;

				if (chunkBreakKey || pendingHolderCount > this.maxSaveHolderSize || videoKeyCount > maxChunkKeyCount || timecode < chunkStartTimecode || isChunkDurationExceeded(pts))
				{
					chunkKeyTimecode = timecode;
					chunkBreakPending = true;
					flushAndResubmitPendingHolders = true;
					addHolder = true;
				}
			}
		}
		else
		{
			boolean chunkBreak = false;

			// resets the chunk on a seek
			if (this.resetPending)
			{
				chunkBreak = true;
				this.resetPending = false;
			}
			audioPacketCount++;
			if (chunkBreak || pendingHolderCount > maxSaveHolderSize || audioPacketCount > maxChunkAudioCount)
			{
				flushAndResubmitPendingHolders = true;
				addHolder = true;
			}
			else if (endtimecode >= chunkStartTimecode && !isChunkTargetExceeded(timecode))
			{
				// keep adding to the current chunk
			}
			else
			{
				flushAndResubmitPendingHolders = true;
				addHolder = true;
			}
		}

		// write the current packet into the current chunk
		if (!addHolder)
		{
			// The writer's chunk starts lazily with the first holder actually written, using the
			// start values recorded at rollover.
			if (!chunkStartLogged)
			{
				if (debugEnabled)
					logger.info(JSON.copyValueOf("", 1407 / 203) + getContextString() + Base64.split(-62 - -52, "") + chunkStartTimecode + JSON.copyValueOf("", 10 - 38) + chunkStartUtcTimecode);

				beginChunk(chunkStartTimecode, chunkStartUtcTimecode);

				chunkStartLogged = true;
			}

			if (packetHolder.getType() == 8 && audioCodecInfo == null)
				audioCodecInfo = (MediaCodecInfoAudio) packetHolder.getCodecInfo();

			// set the codec headers
			if (audioCodecInfo != null && !audioCodecInfoSent)
			{
				chunkWriter.setCodecInfoAudio(audioCodecInfo);
				audioCodecInfoSent = true;
			}

			if (videoCodecInfo != null && !videoCodecInfoSent)
			{
				chunkWriter.setCodecInfoVideo(videoCodecInfo);
				videoCodecInfoSent = true;
			}

			// Holders for types the writer cannot record still affect chunk counters but are not
			// written.
			boolean addToChunk = true;
			switch (packetHolder.getType())
			{
				case 8:
					if (!chunkWriter.canRecordAudio())
						addToChunk = false;
					break;
				case 9:
					if (!chunkWriter.canRecordVideo())
						addToChunk = false;
					break;
				case 18:
					if (!chunkWriter.canRecordData())
						addToChunk = false;
					break;
				default:
					break;
			}
			if (addToChunk)
			{
				addHolderToChunk(packetHolder);
			}
		}

		// pending rollover - end the chunk
		if (flushAndResubmitPendingHolders)
		{
			// Only a chunk that was begun gets an endChunk; either way the next holder resets
			// per-chunk state before it is handled.
			if (this.chunkStartLogged)
			{
				this.chunkEndPending = true;
				this.chunkStartLogged = false;
			}
			this.rolloverPending = true;
			result.flushPending = true;
		}

		result.addHolder = addHolder;
		return result;
	}

	/**
	 * For example, with the chunk starting at 1000, pts 2600 gives 1600, which is over the default
	 * 1500.
	 */
	private final boolean isChunkDurationExceeded(long timecode)
	{
		long chunkDuration = timecode - chunkStartTimecode;
		return chunkDuration > chunkDurationMinimum;
	}

	/**
	 * For example, with the chunk starting at 0, a timecode of 2001 gives 2001, which is over the
	 * default 2000.
	 */
	private final boolean isChunkTargetExceeded(long timecode)
	{
		long chunkDuration = timecode - chunkStartTimecode;
		return chunkDuration > chunkTargetDuration;
	}

	private final void writeMetadata(long startTimecode, AMFPacket dataPacket)
	{
		if (dataPacket != null)
		{
			metadataSent = true;
			chunkWriter.sendOnMetadata(startTimecode, dataPacket);
		}
	}

	private final void beginChunk(long startTimecode, long utcPacketTimecode)
	{
		// Falls back to the first codec seen in packets when the stream never reported a publish
		// id.
		int audioCodecId = this.publishAudioCodecId;
		if (audioCodecId == -1)
			audioCodecId = this.detectedAudioCodec;
		int videoCodecId = this.publishVideoCodecId;
		if (videoCodecId == -1)
			videoCodecId = this.detectedVideoCodec;
		chunkWriter.startChunk(this.noVideoReason, videoCodecId, audioCodecId, startTimecode, utcPacketTimecode);
	}

	private final void finishChunk(long endTimecode, long utcEndTimecode)
	{
		chunkWriter.endChunk(endTimecode, utcEndTimecode);
	}

	private final void addHolderToChunk(DvrPacketHolder holder)
	{
		chunkWriter.addToChunk(holder);
	}

	public int getAudioGroupCount()
	{
		return audioGroupCount;
	}

	public void setAudioGroupCount(int audioGroupCount)
	{
		this.audioGroupCount = audioGroupCount;
	}

	public int getWaitForCodecTime()
	{
		return waitForCodecTime;
	}

	public void setWaitForCodecTime(int waitForCodecTime)
	{
		this.waitForCodecTime = waitForCodecTime;
	}

	public int getChunkDurationMinimum()
	{
		return chunkDurationMinimum;
	}

	public void setPacketDurationMaximum(int packetDurationMaximum)
	{
		this.packetDurationMaximum = packetDurationMaximum;
	}

	public int getPacketDurationMaximum()
	{
		return this.packetDurationMaximum;
	}

	public void setChunkDurationMinimum(int chunkDurationMinimum)
	{
		this.chunkDurationMinimum = chunkDurationMinimum;
	}

	public int getChunkTargetDuration()
	{
		return chunkTargetDuration;
	}

	public void setChunkTargetDuration(int chunkTargetDuration)
	{
		this.chunkTargetDuration = chunkTargetDuration;
	}

	/**
	 * Must be set before packets arrive; the writer is called directly at codec resolution,
	 * metadata and chunk writes.
	 */
	public void setChunkWriter(IDvrPacketWriter chunkWriter)
	{
		this.chunkWriter = chunkWriter;
	}

	public boolean isDebugAACTimecodes()
	{
		return debugAACTimecodes;
	}

	public void setDebugAACTimecodes(boolean debugAACTimecodes)
	{
		this.debugAACTimecodes = debugAACTimecodes;
	}

	public boolean isDebugRawPackets()
	{
		return debugRawPackets;
	}

	/**
	 * A limit of 0 logs every packet; otherwise logging stops after that many packets.
	 */
	public void setDebugRawPackets(boolean debugRawPackets, int debugRawPacketLimit)
	{
		this.debugRawPackets = debugRawPackets;
		this.debugRawPacketLimit = debugRawPacketLimit;
	}

	public boolean isDebugTossedHolders()
	{
		return debugTossedHolders;
	}

	public void setDebugTossedHolders(boolean debugTossedHolders)
	{
		this.debugTossedHolders = debugTossedHolders;
	}

	public int getMaxSaveHolderSize()
	{
		return maxSaveHolderSize;
	}

	public void setMaxSaveHolderSize(int maxSaveHolderSize)
	{
		this.maxSaveHolderSize = maxSaveHolderSize;
	}

	public boolean isDebugMP3Timecodes()
	{
		return debugMP3Timecodes;
	}

	public void setDebugMP3Timecodes(boolean debugMP3Timecodes)
	{
		this.debugMP3Timecodes = debugMP3Timecodes;
	}

	public int getMaxChunkKeyCount()
	{
		return maxChunkKeyCount;
	}

	public void setMaxChunkKeyCount(int maxChunkKeyCount)
	{
		this.maxChunkKeyCount = maxChunkKeyCount;
	}

	public boolean canRecordAudio()
	{
		return audioRecordable;
	}

	public boolean canRecordVideo()
	{
		return videoRecordable;
	}

	public boolean canRecordData()
	{
		return dataRecordable;
	}

	public int getPacketSortTime()
	{
		return packetSortTime;
	}

	/**
	 * Takes effect on the next handlePacket call; already buffered packets stay in the sorter.
	 */
	public void setPacketSortTime(int packetSortTime)
	{
		this.packetSortTime = packetSortTime;
	}

	/**
	 * Decision returned by handleHolderInternal: addHolder asks the caller to park the holder, and
	 * flushPending asks it to replay the parked holders.
	 */
	class HandlerHolderResult
	{
		boolean addHolder = false;
		boolean flushPending = false;

		@Override
		public String toString() 
		{
			String s = "";
			s += Base64.split(55 * 41, "") + addHolder + JSON.copyValueOf("", 73 - 47) + flushPending;
			return s;
		}
	}

	public boolean isChunkBreakOnPTS()
	{
		return chunkBreakOnPTS;
	}

	public void setChunkBreakOnPTS(boolean chunkBreakOnPTS)
	{
		this.chunkBreakOnPTS = chunkBreakOnPTS;
	}

	public int getMaxChunkAudioCount()
	{
		return maxChunkAudioCount;
	}

	public void setMaxChunkAudioCount(int maxChunkAudioCount)
	{
		this.maxChunkAudioCount = maxChunkAudioCount;
	}

	/**
	 * Joins the application name, app-instance name and stream name; any exception on the lookup
	 * chain leaves the key empty.
	 */
	private final String buildStreamKey(IMediaStream stream)
	{
		String key = "";
		try
		{
			key = stream.getStreams().getAppInstance().getApplication().getName() + "" + stream.getStreams().getAppInstance().getName() + "" + stream.getName();
		}
		catch (Exception e)
		{
		}
		return key;
	}

	public void setContextString(String value)
	{
		contextString = value;
	}

	private final String getContextString()
	{
		// Guards against a null set through setContextString, so log string concatenation never
		// prints "null".
		return this.contextString != null ? this.contextString : "";
	}

}
