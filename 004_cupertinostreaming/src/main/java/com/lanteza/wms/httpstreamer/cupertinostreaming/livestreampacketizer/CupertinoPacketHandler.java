/*
 * Turns a live stream's audio, video and data packets into chunks handed to an
 * ICupertinoChunkWriter. handlePacket can reorder packets through a sorter first. It then drops
 * empty, unknown-type and backwards-timed packets, records codec configuration, computes 90 kHz
 * timestamps (smoothed from running sample counts for AAC, MP3 and AC-3) and batches audio into
 * groups before passing each holder to handleHolder. handleHolderInternal decides for each holder
 * whether to write it into the open chunk or hold it in pendingHolders; when a boundary is
 * reached, handleHolder replays the held holders into the next chunk. All state lives in instance
 * fields and no synchronization appears, so packets must arrive one at a time in stream order, and
 * setChunkWriter must be called before chunks begin.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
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
import com.lanteza.wms.stream.live.LiveReceiverPacketSorter;

import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class CupertinoPacketHandler {
	
	/**
	 * Logger key for the backwards-timecode and reset warnings.
	 */
	private static final Class<CupertinoPacketHandler> handlerClass = CupertinoPacketHandler.class;
	/**
	 * Result of handleHolderInternal. addHolder means the holder is kept in the pending list
	 * instead of being written now; flushPending means the pending list must be replayed.
	 */
	class HandlerHolderResult
	{
		boolean addHolder = false;
		boolean flushPending = false;
	}
	
	/**
	 * Starts false; resetStream sets it. While it is set, the next qualifying key frame (or, for
	 * audio-only, the next holder) forces a chunk break and clears it.
	 */
	private boolean	awaitingFirstHolder = false;
	/**
	 * While true, non-key video is dropped; it is set again on every reset.
	 */
	private boolean	awaitingVideoKeyFrame	= true;
	/**
	 * Timecode of the last accepted packet of each kind; -1 means none yet. Packets with an
	 * earlier timecode are rejected.
	 */
	private long	lastAudioTimecode		= -1;
	private long	lastVideoTimecode		= -1;
	private long	lastDataTimecode		= -1;

	private boolean	logVideoConfig			= true;
	private boolean	logAudioConfig			= true;

	/**
	 * The last AAC config decoded; its sample rate and frame size drive AAC timestamp smoothing.
	 */
	private AACFrame	aacConfigFrame		= null;
	/**
	 * Running sample counters per audio codec, used to derive exact 90 kHz stamps; -1 means not
	 * seeded yet.
	 */
	private int			aacSampleRate		= -1;
	private long		aacAccumulatedSamples= -1;
	
	private int mp3SampleRate					= -1;
	private long mp3AccumulatedSamples			= -1;

	private int ac3SampleRate					= -1;
	private long ac3AccumulatedSamples			= -1;
	
	/**
	 * Audio holder group being filled; handed on once it reaches audioGroupCount packets.
	 */
	private CupertinoPacketHolder	audioGroupHolder		= null;
	/**
	 * Codec ids announced by the publisher, polled until the tracks are determined.
	 */
	private int						videoCodecId			= -1;
	private int						audioCodecId			= -1;
	/**
	 * First codec ids seen in packet headers, used by startChunk when the publisher announced
	 * none.
	 */
	private int						detectedVideoCodecId	= -1;
	private int						detectedAudioCodecId	= -1;
	/**
	 * Once true, holders are routed into chunks instead of being collected while codecs are
	 * detected.
	 */
	private boolean					tracksDetermined		= false;
	private long					firstPacketTimecode		= -1;	
	/**
	 * 1 is the default mixed type; 2, 3 and 4 are set for audio-only MP3, AAC and codec-1 streams.
	 */
	private int						chunkType				= 1;
	/**
	 * Holders kept back by handleHolderInternal, in arrival order, waiting for a flush.
	 */
	private List<CupertinoPacketHolder> pendingHolders		= new ArrayList<CupertinoPacketHolder>();

	// configuration properties
	private int				  audioGroupCount			= 3;
	/**
	 * Milliseconds of packet time, measured from the first audio or video packet, to wait for
	 * codec information.
	 */
	private int				  waitForCodecTime			= 9000;
	/**
	 * Chunk length in ms; group boundaries fall on its multiples, so it must be above zero.
	 */
	private int				  chunkDurationTarget		= 10000;
	private int				  chunkDurationTolerance	= 500;
	/**
	 * Pending-list size that ends codec detection and forces a chunk end.
	 */
	private int				  maxSaveHolderSize			= 500;
	/**
	 * Key frames allowed in one chunk before the next key forces a break.
	 */
	private int				  maxChunkKeyCount			= 50;
	/**
	 * Holder count that ends an audio-only chunk.
	 */
	private int				  maxChunkAudioCount		= 1000;     
	/**
	 * When true, video break decisions use decode time plus composition offset.
	 */
	private boolean			  chunkBreakOnPTS			= true;
	/**
	 * Sorting window in ms; 0 or less disables reordering.
	 */
	private int				  packetSortTime			= 0;
	private boolean			  debugAACTimecodes			= false;
	private boolean			  debugMP3Timecodes			= false;
	private boolean			  debugAC3Timecodes			= false;

	/**
	 * Reused buffers for parsing each MP3 packet's header.
	 */
	private byte[]			  mp3HeaderBytes			= null;
	private MP3HeaderData	  mp3HeaderData				= null;

	private boolean			  enableDataEvents			= true;

	// current chunk
	private MediaCodecInfoAudio chunkAudioCodecInfo		= null;
	private boolean				audioCodecInfoSent		= false;
	private MediaCodecInfoVideo chunkVideoCodecInfo		= null;
	private boolean				videoCodecInfoSent		= false;
	/**
	 * End time of the last audio holder in the current chunk; -1 at chunk start.
	 */
	private long				lastAudioEndTimecode	= -1;
	/**
	 * Presentation time of the key frame chosen to open the next chunk; -1 until one is chosen.
	 */
	private long				chunkKeyTimecode		= -1;
	private boolean				keyFrameFound			= false;
	private long				chunkStartTimecode		= -1;
	/**
	 * Start timecodes of the current chunk in ms, ms with composition offset, and 90 kHz units.
	 */
	private long				chunkStartTimecodePts	= -1;
	private long				chunkStartTimecode90	= -1;
	/**
	 * Boundary window for the current chunk: start PTS and the next multiple of
	 * chunkDurationTarget.
	 */
	private long				groupStartTimecode		= -1;
	private long				groupEndTimecode		= -1;
	private long				videoKeyCount			= 0;
	private long				chunkAudioCount			= 0;
	private long				chunkAudioDuration		= 0;
	/**
	 * Audio holders since the last video holder; any video holder resets it.
	 */
	private long				chunkAudioPacketCount	= 0;
	/**
	 * Chunk lifecycle: chunkStarted after startChunk; chunkEndPending when an opened chunk must be
	 * closed on the next holder; chunkReady when per-chunk state must be reset on the next holder.
	 */
	private boolean				chunkStarted			= false;
	private boolean				chunkEndPending			= false;
	private boolean				chunkReady				= false;

	// chunk file output
	private ICupertinoChunkWriter chunkWriter			= null;

	// video codec config packet seen while waiting for the first key frame
	private AMFPacket pendingVideoConfigPacket			= null;

	private boolean				unusedFlag				= true;
	private String				streamPath				= null;

	/**
	 * Consecutive backward packets per track; more than 10 of either triggers resetStream.
	 */
	private int				  backwardsAudioCount		= 0;
	private int				  backwardsVideoCount		= 0;
	/**
	 * Allow one warning per track until the next reset.
	 */
	private boolean			  audioBackwardsLogPending	= true;
	private boolean			  videoBackwardsLogPending	= true;

	/**
	 * Latest config decoded from the stream, attached to new holders and passed to the writer when
	 * a chunk starts.
	 */
	private MediaCodecInfoAudio audioConfigInfo			= null;
	private MediaCodecInfoVideo videoConfigInfo			= null;
	
	private LiveReceiverPacketSorter	packetSorter	= new LiveReceiverPacketSorter();
	
	/**
	 * When codec detection times out with no announced video, pretend the video is codec 7.
	 */
	private boolean assumeStreamHasVideo = false;
    
	/**
	 * When true, a chunk ends and the next starts at the break key frame's PTS instead of at the
	 * next holder's timecode.
	 */
	private boolean customChunkId = false;
	
	public CupertinoPacketHandler()
	{
	}
	
	/**
	 * Clears the timecode ordering state and replaces the sorter, then logs the stream path.
	 * Unlike resetStream, it leaves awaitingFirstHolder unchanged.
	 */
	public void startStream(IMediaStream stream)
	{
		resetStreamState();
		WMSLoggerFactory.getLogger(CupertinoPacketHandler.class).info(JSON.copyValueOf("", 53 * 53) + getStreamPath(stream) + "");
	}

	/**
	 * Called after too many backward timecodes. It forgets the last audio and video timecodes so
	 * new ones are accepted, waits again for a video key frame and drops any packets still inside
	 * the old sorter. It also sets awaitingFirstHolder so the next qualifying holder forces a
	 * chunk break.
	 */
	public void resetStream(IMediaStream stream)
	{
		backwardsAudioCount = 0;
		backwardsVideoCount = 0;
		audioBackwardsLogPending = true;
		videoBackwardsLogPending = true;

		lastAudioTimecode = -1;
		lastVideoTimecode = -1;
		awaitingVideoKeyFrame = true;
		
		awaitingFirstHolder = true;

		packetSorter = new LiveReceiverPacketSorter();
	}

	private final void resetStreamState()
	{
		backwardsAudioCount = 0;
		backwardsVideoCount = 0;
		audioBackwardsLogPending = true;
		videoBackwardsLogPending = true;

		lastAudioTimecode = -1;
		lastVideoTimecode = -1;
		awaitingVideoKeyFrame = true;
		
		packetSorter = new LiveReceiverPacketSorter();
	}
	
	/**
	 * Concatenates application name, instance name and stream name; the result is used for logging
	 * and for streamPath.
	 */
	private final String getStreamPath(IMediaStream stream)
	{
		return stream.getStreams().getAppInstance().getApplication().getName() + "" + stream.getStreams().getAppInstance().getName() + "" + stream.getName();
	}

	/**
	 * With packetSortTime 0 or less, packets go straight through. Otherwise each packet is stamped
	 * with the wall-clock arrival time, and whatever list the sorter returns for that time and
	 * window (none, one or several packets) is handled in the returned order.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		if (packetSortTime <= 0)
		{
			handlePacketSorted(stream, packet);
		}
		else
		{
			long curPacketTime = System.currentTimeMillis();
			packetSorter.addPacket(packet, curPacketTime);
			List<AMFPacket> packetList = packetSorter.getPackets(curPacketTime, packetSortTime);
			if (packetList.size() > 0)
			{
				for(AMFPacket amfPacket : packetList)
				{
					handlePacketSorted(stream, amfPacket);
				}
			}
		}
	}

	/**
	 * Refreshes streamPath on every packet so the warnings in handleHolderInternal name the
	 * current stream.
	 */
	public void handlePacketSorted(IMediaStream stream, AMFPacket packet)
	{
		streamPath = getStreamPath(stream);
		
		if (unusedFlag)
		{
			handlePacket(stream, packet, false);
		}
	}
	
	/**
	 * Main per-packet step; its effect is the holders passed to handleHolder and the fields it
	 * updates. Exceptions are caught and logged so one bad packet does not stop the stream, and
	 * the backward-count check at the end still runs.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket packet, boolean fromSorter)
	{
		try
		{
			long timecode = packet.getAbsTimecode();
			int type = packet.getType();
			int packetSize = packet.getSize();

			// Zero-size packets are skipped entirely, including codec polling.
			if (packetSize > 0)
			{
				// Setting useHolder to false drops the packet after its codec has been inspected.
				boolean useHolder = true;
				boolean isKeyFrame = false;
				boolean isCodecConfig = false;

				int codecId = -1;

				// Until the tracks are fixed, keep polling the publisher's announced codec ids.
				// The locals shadow the fields, so the fields are written through this.
				if (!tracksDetermined)
				{
					if (videoCodecId == -1)
					{
						int videoCodecId = stream.getPublishVideoCodecId();
						if (videoCodecId != -1)
						{
							this.videoCodecId = videoCodecId;
							WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.copyValueOf("", 38 - 6) + getStreamPath(stream) + JSON.copyValueOf("", 318 / 66)+FLVUtils.videoCodecToString(videoCodecId)+JSON.copyValueOf("", 17 * 21)+isValidVideoCodec(videoCodecId));
						}
					}
					
					if (audioCodecId == -1)
					{
						int audioCodecId = stream.getPublishAudioCodecId();
						if (audioCodecId != -1)
						{
							this.audioCodecId = audioCodecId;
							WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.split(4 - 22, "") + getStreamPath(stream) + JSON.copyValueOf("", -43 - -6)+FLVUtils.audioCodecToString(audioCodecId)+Base64.split(4 - 3, "")+isValidAudioCodec(audioCodecId));
						}
					}
				}

				// Type 9 is video, 8 audio and 18 data, the FLV tag types FLVUtils reads.
				if (type == 9)
				{
					isCodecConfig = FLVUtils.isVideoCodecConfig(packet);
					isKeyFrame = FLVUtils.isVideoKeyFrame(packet);

					codecId = FLVUtils.getVideoCodec(packet.getFirstByte());
					if (detectedVideoCodecId == -1 && codecId != -1)
						detectedVideoCodecId = codecId;
					
					if (isCodecConfig)
					{
						switch (codecId)
						{
							// Codec 7 is H.264. The AVC configuration record starts after the
							// 5-byte FLV video header (flags, packet type, composition time), so
							// the size must exceed 5 and the rest of the packet is copied as the
							// codec config.
							case 7:
								H264CodecConfigInfo configInfo = packet.getSize() > 5 ? H264Utils.decodeAVCC(packet.getData(), 5) : null;

								if (configInfo != null)
								{
									byte[] codecConfig = new byte[packet.getSize() - 5];
									System.arraycopy(packet.getData(), 5, codecConfig, 0, codecConfig.length);
									
									videoConfigInfo = new MediaCodecInfoVideo();
									videoConfigInfo.setCodecId(codecId);
									videoConfigInfo.setVideoLevel(configInfo.levelIDC);
									videoConfigInfo.setVideoProfile(configInfo.profileIDC);
									videoConfigInfo.setVideoWidth(configInfo.width);
									videoConfigInfo.setVideoHeight(configInfo.height);
									videoConfigInfo.setDisplayWidth(configInfo.displayWidth);
									videoConfigInfo.setDisplayHeight(configInfo.displayHeight);
									videoConfigInfo.setFrameRate(configInfo.frameRate);
									videoConfigInfo.setCodecConfig(codecConfig);

									// Config details are logged once per handler; later config
									// packets still replace videoConfigInfo.
									if (logVideoConfig)
									{
										String codecsStr = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(videoConfigInfo, 1);

										// Profile above 77 or level above 31 selects a different
										// log message.
										if (videoConfigInfo.getVideoProfile() > 77 || videoConfigInfo.getVideoLevel() > 31)
											WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.copyValueOf("", 1371 / 234) + getStreamPath(stream) + Base64.split(967 / 150, "") + codecsStr + Base64.split(-66 - -15, "") + configInfo.toString());
										else
											WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.split(69 + 40, "") + getStreamPath(stream) + Base64.split(58 - -60, "") + codecsStr + Base64.split(688 / 193, "") + configInfo.toString());

										logVideoConfig = false;
									}
								}

								break;
						}
					}

					// Until a key frame arrives, non-key video is dropped. A config packet among
					// them is kept so it can be emitted just before the first key frame.
					if (awaitingVideoKeyFrame)
					{
						if (!isKeyFrame)
						{
							useHolder = false;
							if (isCodecConfig)
							{
								pendingVideoConfigPacket = packet;
							}
						}
						else
						{
							// turn off the awaitingVideoKeyFrame flag
							awaitingVideoKeyFrame = false;
						}
					}
				}
				else if (type == 8)
				{
					isCodecConfig = FLVUtils.isAudioCodecConfig(packet);

					codecId = FLVUtils.getAudioCodec(packet.getFirstByte());
					if (detectedAudioCodecId == -1 && codecId != -1)
						detectedAudioCodecId = codecId;
					
					if (isCodecConfig)
					{
						switch (codecId)
						{
							// Codec 10 is AAC. The config follows the 2-byte header (flags, packet
							// type), so at least 4 bytes are needed. aacConfigFrame is replaced on
							// every config packet and also drives the sample counting below.
							case 10:
								
								aacConfigFrame = packet.getSize() >= 4 ? AACUtils.decodeAACCodecConfig(packet.getData(), 2) : null;

								if (aacConfigFrame != null)
								{
									byte[] codecConfig = new byte[packet.getSize() - 2];
									System.arraycopy(packet.getData(), 2, codecConfig, 0, codecConfig.length);

									audioConfigInfo = new MediaCodecInfoAudio();
									audioConfigInfo.setCodecId(codecId);
									audioConfigInfo.setAudioObjectType(aacConfigFrame.getProfileObjectType());
									audioConfigInfo.setAudioSamplesPerFrame(aacConfigFrame.getSampleCount());
									audioConfigInfo.setAudioChannels(aacConfigFrame.getChannels());
									audioConfigInfo.setAudioSampleFrequency(aacConfigFrame.getSampleRate());
									audioConfigInfo.setCodecConfig(codecConfig);
									
									if (logAudioConfig)
									{
										String codecsStr = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(audioConfigInfo, 1);

										if (aacConfigFrame.getChannels() > 2 || aacConfigFrame.getSampleRate() > 48000)
											WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.split(-39 - -44, "") + getStreamPath(stream) + JSON.copyValueOf("", 29 * 31) + codecsStr + Base64.split(33 + 120, "") + aacConfigFrame.toString());
										else
											WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.split(94 + 115, "") + getStreamPath(stream) + Base64.split(474 / 69, "") + codecsStr + Base64.split(4 - -10, "") + aacConfigFrame.toString());

										logAudioConfig = false;
									}
								}
								break;
						}
					}

					// Codec 1 is parsed with AC3Utils. The first packet that yields frames becomes
					// the audio config, and later packets do not replace it.
					if (codecId == 1)
					{
						if (audioConfigInfo == null)
						{
							List<AC3Frame> audioCodecConfig = AC3Utils.amfPacketToAC3Frames(packet);
							if (audioCodecConfig != null && audioCodecConfig.size() > 0)
							{
								audioConfigInfo = new MediaCodecInfoAudio();
							
								AC3Frame ac3Frame = audioCodecConfig.get(0);
								
								audioConfigInfo.setCodecId(codecId);
								audioConfigInfo.setAudioObjectType(0);
								audioConfigInfo.setAudioSamplesPerFrame(ac3Frame.getSamplesPerFrame());
								audioConfigInfo.setAudioChannels(ac3Frame.getChannels());
								audioConfigInfo.setAudioSampleFrequency(ac3Frame.getSampleRate());
								audioConfigInfo.setCodecConfig(AC3Utils.getCodecConfig(audioCodecConfig));

								if (logAudioConfig)
								{
									String codecsStr = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(audioConfigInfo, 1);
									WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.copyValueOf("", 350 / 104) + getStreamPath(stream) + JSON.copyValueOf("", -28 - -49) + codecsStr + JSON.copyValueOf("", 114 - 68) + ac3Frame.toString());
									logAudioConfig = false;
								}
							}
						}
					}
					else if (codecId == 2)
					{
						// Codec 2 is MP3. The 4-byte frame header follows the one-byte audio tag
						// header, so 5 bytes are needed. A zero from syncHeader means no header
						// was found, and audioConfigInfo stays null so a later packet can try
						// again.
						if (audioConfigInfo == null && packet.getSize() >= 5)
						{
							byte[] headerBytes = new byte[4]; 
							MP3HeaderData headerData = new MP3HeaderData();
							
							System.arraycopy(packet.getData(), 1, headerBytes, 0, 4);
							
							int headerBits = MP3BufferedDecoder.syncHeader((byte)0, headerBytes, headerData);
							if (headerBits != 0)
							{
								MP3BufferedDecoder.decodeHeader(headerBits, 0, headerData);

								// Channel mode 3 in the MPEG audio header is single channel; every
								// other mode counts as two channels.
								int channels = 2;
								
								switch(headerData.h_mode)
								{
									case 0:
										channels=2;
										break;
									case 1:
										channels=2;
										break;
									case 2:
										channels=2;
										break;
									case 3:
										channels=1;
										break;
								}
								
								audioConfigInfo = new MediaCodecInfoAudio();

								audioConfigInfo.setCodecId(codecId);
								audioConfigInfo.setAudioObjectType(MP3Utils.layerToObjectType(headerData.h_layer));
								audioConfigInfo.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(headerData));
								audioConfigInfo.setAudioChannels(channels);
								audioConfigInfo.setAudioSampleFrequency(MP3BufferedDecoder.frequency(headerData));

								if (logAudioConfig)
								{
									String codecsStr = audioConfigInfo.toCodecsStr();
									// Object type 34 is logged as info; any other object type is
									// logged as a warning.
									if (audioConfigInfo.getAudioObjectType() != 34)
										WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(JSON.copyValueOf("", 29 * 45) + getStreamPath(stream) + JSON.copyValueOf("", 1036 / 152) + codecsStr + JSON.copyValueOf("", 51 + 22));				
									else
										WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.copyValueOf("", 23 * 9) + getStreamPath(stream) + Base64.split(49 * 15, "") + codecsStr + Base64.split(242 / 68, ""));
									logAudioConfig = false;
								}
							}
							
						}
					}
				}
				else if (type != 18)
				{
					// Packets other than audio, video or data are dropped.
					useHolder = false;
				}

				if (useHolder)
				{
					// ignore video packets with backward timecodes
					if (type == 9)
					{
						// A video packet older than the last accepted one is dropped and counted,
						// and only the first such drop since the last reset is logged. Equal
						// timecodes are accepted.
						if (lastVideoTimecode >= 0 && timecode < lastVideoTimecode)
						{
							if (videoBackwardsLogPending)
							{
								WMSLoggerFactory.getLogger(handlerClass).warn(JSON.copyValueOf("", 62 - -38) + getStreamPath(stream) + Base64.split(37 * 7, "") + timecode + "" + lastVideoTimecode);
								videoBackwardsLogPending = false;
							}
							backwardsVideoCount += 1;
						}
						else
						{
							lastVideoTimecode = timecode;
							backwardsVideoCount = 0;
							
							if (useHolder)
							{
								if (pendingVideoConfigPacket != null)
								{
									// The config packet saved before the first key frame goes out
									// ahead of it, stamped with the key frame's timecode and
									// marked as config.
									CupertinoPacketHolder holder = new CupertinoPacketHolder(pendingVideoConfigPacket, 9, codecId, true, timecode, timecode * 90L);
									pendingVideoConfigPacket = null;
									handleHolder(stream, holder);
								}

								// Video's 90 kHz stamp is milliseconds times 90, e.g. 1000 ms
								// gives 90000.
								CupertinoPacketHolder	holder = new CupertinoPacketHolder(packet, 9, codecId, isCodecConfig, timecode, timecode * 90L);
								holder.setKey(isKeyFrame);
								holder.setCodecInfo(videoConfigInfo);
								handleHolder(stream, holder);
							}
						}
					}

					// ignore audio packets with backward timecodes
					else if (type == 8)
					{
						if (lastAudioTimecode >= 0 && timecode < lastAudioTimecode)
						{
							if (audioBackwardsLogPending)
							{
								WMSLoggerFactory.getLogger(handlerClass).warn(Base64.split(-20 - 15, "") + getStreamPath(stream) + Base64.split(1076 / 204, "") + timecode + "" + lastAudioTimecode);
								audioBackwardsLogPending = false;
							}
							backwardsAudioCount += 1;
						}
						else
						{
							lastAudioTimecode = timecode;
							backwardsAudioCount = 0;
							
							// Default stamp. For AC-3, MP3 and AAC it is replaced below by one
							// computed from a running sample count, but only while that count
							// stays within 1 ms of the packet's own timecode, which removes
							// millisecond rounding jitter.
							long timecode90 = timecode * 90L;

							// AC-3 needs at least 9 bytes; decoding starts after the one-byte
							// audio header.
							if (packetSize >= 9 && codecId == 1)
							{
								byte[] audioBuffer = packet.getData();

								int audioOffset = 1;	// first byte is audio header
								int audioLength = packet.getSize() - audioOffset;

								AC3Frame ac3Frame = AC3Utils.decodeAC3Frame(audioBuffer, audioOffset, audioLength);

								if (ac3Frame != null)
								{
									int sampleRate = ac3Frame.getSampleRate();
									int samplesPerFrame = ac3Frame.getSamplesPerFrame();

									// A first frame or a sample-rate change re-seeds the count
									// from the ms timecode, e.g. 2000 ms at 48000 Hz gives 96000
									// samples. That packet keeps its plain ms*90 stamp.
									if (ac3SampleRate == -1 || ac3SampleRate != sampleRate)
									{
										ac3SampleRate = sampleRate;
										ac3AccumulatedSamples = Math.round(timecode * ac3SampleRate / 1000.0);
									}
									else
									{
										long newAccumulatedSamples = ac3AccumulatedSamples + samplesPerFrame;

										long convertedTimecode = Math.round((double) newAccumulatedSamples * 1000L / ac3SampleRate);
										int diff = (int) Math.abs(convertedTimecode - timecode);

										if (debugAC3Timecodes)
											System.out.println(JSON.copyValueOf("", 1487 / 253) + diff + JSON.copyValueOf("", 13 - 30) + convertedTimecode + "" + timecode + "" + ac3SampleRate);

										// Within 1 ms, the sample-based stamp is used and the
										// count advances. Otherwise the count is re-seeded from
										// this packet's timecode and the plain stamp is kept.
										if (diff <= 1)
										{
											timecode90 = Math.round((double) (newAccumulatedSamples * 90000L) / ac3SampleRate);
											ac3AccumulatedSamples = newAccumulatedSamples;
										}
										else
										{
											ac3AccumulatedSamples = Math.round(timecode * ac3SampleRate / 1000.0);

											if (debugAC3Timecodes)
												System.out.println(Base64.split(1355 / 237, "") + ac3AccumulatedSamples);
										}
									}
								}
							}
							else if (packetSize >= 5 && codecId == 2)
							{
								// Allocated on the first MP3 packet and reused afterwards.
								if(mp3HeaderBytes == null)
								{
									mp3HeaderBytes = new byte[4];
									mp3HeaderData = new MP3HeaderData(); 
								}

								System.arraycopy(packet.getData(), 1, mp3HeaderBytes, 0, 4);
								
								int headerBits = MP3BufferedDecoder.syncHeader((byte)0, mp3HeaderBytes, mp3HeaderData);
								// Same smoothing as AC-3, using the samples per frame and rate
								// from each packet's header. A packet without a valid header keeps
								// the plain stamp and leaves the count untouched.
								if (headerBits != 0)
								{
									MP3BufferedDecoder.decodeHeader(headerBits, 0, mp3HeaderData);

									int samplesPerFrame = MP3BufferedDecoder.samples_per_frame(mp3HeaderData);
									int sampleRate = MP3BufferedDecoder.frequency(mp3HeaderData);
									
									if (mp3SampleRate == -1 || mp3SampleRate != sampleRate)
									{
										mp3SampleRate = sampleRate;
										mp3AccumulatedSamples = Math.round(timecode * mp3SampleRate / 1000.0);
									}
									else
									{
										long newAccumulatedSamples = mp3AccumulatedSamples + samplesPerFrame;
										
										long convertedTimecode = Math.round((double) newAccumulatedSamples * 1000L / mp3SampleRate);
										int diff = (int) Math.abs(convertedTimecode - timecode);

										if (debugMP3Timecodes)
											System.out.println(Base64.split(29 - 28, "") + diff + Base64.split(5 * 3, "") + convertedTimecode + "" + timecode + "" + mp3SampleRate);
										
										if (diff <= 1)
										{
											timecode90 = Math.round((double) (newAccumulatedSamples * 90000L) / mp3SampleRate);
											mp3AccumulatedSamples = newAccumulatedSamples;
										}
										else
										{
											mp3AccumulatedSamples = Math.round(timecode * mp3SampleRate / 1000.0);

											if (debugMP3Timecodes)
												System.out.println(Base64.split(41 - -26, "")+mp3AccumulatedSamples);
										}
									}
								}
							}
							else if (!isCodecConfig && codecId == 10 && aacConfigFrame != null)
							{
								// AAC takes its rate and frame size from the last config; config
								// packets are not counted. Example at 44100 Hz with 1024-sample
								// frames: seeding at 1000 ms gives 44100, then a packet at 1023 ms
								// gives 45124 samples, which converts to 1023 ms (diff 0). Its
								// stamp becomes round(45124*90000/44100) = 92090 instead of 92070.
								if (aacSampleRate == -1 || aacSampleRate != aacConfigFrame.getSampleRate())
								{
									aacSampleRate = aacConfigFrame.getSampleRate();
									aacAccumulatedSamples = Math.round(timecode * aacSampleRate / 1000.0);
								}
								else
								{
									long newAccumulatedSamples = aacAccumulatedSamples + aacConfigFrame.getSampleCount();
									
									long convertedTimecode = Math.round((double) newAccumulatedSamples * 1000L / aacSampleRate);
									int diff = (int) Math.abs(convertedTimecode - timecode);

									if (debugAACTimecodes)
										System.out.println(Base64.split(51 * 29, "") + diff + JSON.copyValueOf("", 57 - -64)+convertedTimecode+""+timecode+""+aacSampleRate);
									
									if (diff <= 1)
									{
										timecode90 = Math.round((double) (newAccumulatedSamples * 90000L) / aacSampleRate);
										aacAccumulatedSamples = newAccumulatedSamples;
									}
									else
									{
										aacAccumulatedSamples = Math.round(timecode * aacSampleRate / 1000.0);

										if (debugAACTimecodes)
											System.out.println(JSON.copyValueOf("", 50 + 23)+aacAccumulatedSamples);
									}
								}
							}

							if (useHolder)
							{
								// Each audio packet becomes a holder inside a group. The group
								// takes the first packet's timecodes, codec and config, and is
								// passed on only when it reaches audioGroupCount packets (3 by
								// default), so earlier packets wait in audioGroupHolder.
								CupertinoPacketHolder holder = new CupertinoPacketHolder(packet, 8, codecId, isCodecConfig, timecode, timecode90);
								holder.setCodecInfo(audioConfigInfo);

								if (audioGroupHolder == null)
								{
									audioGroupHolder = new CupertinoPacketHolder(null, 8, codecId, false, timecode, timecode90);
									audioGroupHolder.setCodecInfo(audioConfigInfo);
								}

								audioGroupHolder.addHolder(holder);

								if (audioGroupHolder.getPacketCount() >= audioGroupCount)
								{
									handleHolder(stream, audioGroupHolder);
									audioGroupHolder = null;
								}
							}
						}
					}
					else if (type == 18)
					{
						// ignore data packets with backward timecodes
						if (lastDataTimecode < 0 || timecode >= lastDataTimecode)
						{
							// Data packets with backward timecodes are dropped silently and do not
							// count toward the reset check.
							lastDataTimecode = timecode;
							
							if (useHolder)
							{
								// Data holders carry codec -1 and the plain ms*90 stamp.
								CupertinoPacketHolder holder = new CupertinoPacketHolder(packet, 18, -1, isCodecConfig, timecode, timecode * 90L);
								holder.setKey(isKeyFrame);
								handleHolder(stream, holder);
							}
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.split(677 / 151, ""), e);
		}

		// More than 10 backward packets of one track in a row (an accepted packet resets that
		// track's counter) triggers resetStream, so the stream continues on its new timeline.
		if (backwardsAudioCount > 10 || backwardsVideoCount > 10)
		{
			WMSLoggerFactory.getLogger(handlerClass).warn(Base64.split(239 / 48, "") + getStreamPath(stream) + Base64.split(846 / 223, "") + backwardsAudioCount + "" + backwardsVideoCount + JSON.copyValueOf("", 704 / 233));
			backwardsAudioCount = 0;
			backwardsVideoCount = 0;
			resetStream(stream);
		}
	}

	/**
	 * Runs the holder through handleHolderInternal with the current pending count and appends it
	 * to pendingHolders if asked. On a flush, the whole pending list is taken out and replayed in
	 * order with pendingCount 0. Holders held back again are collected, and when a replayed holder
	 * causes another flush they are pushed back to the front and replayed. Whatever is still held
	 * at the end becomes the new pending list.
	 */
	public void handleHolder(IMediaStream stream, CupertinoPacketHolder holder)
	{
		try
		{
			HandlerHolderResult holderResult = handleHolderInternal(stream, holder, false, pendingHolders.size());
	
			if (holderResult.addHolder)
				pendingHolders.add(holder);
			
			if (holderResult.flushPending)
			{
				List<CupertinoPacketHolder> originalPendingList = new ArrayList<CupertinoPacketHolder>(); 
	
				originalPendingList.addAll(pendingHolders);
				pendingHolders.clear();
	
				List<CupertinoPacketHolder> curPendingList = new ArrayList<CupertinoPacketHolder>(); 
				// Caps replay at ten flushes per holder taken out, e.g. 40 holders allow 400. Past
				// that, the loop stops with a warning and a state dump, and holders not yet
				// replayed are not kept.
				int maxPendingCount = originalPendingList.size() * 10;
				int totalCount = 0;
	
				while(originalPendingList.size() > 0)
				{
					CupertinoPacketHolder curHolder = originalPendingList.remove(0);
	
					holderResult = handleHolderInternal(stream, curHolder, true, 0);
	
					if (holderResult.addHolder)
						curPendingList.add(curHolder);
	
					if (holderResult.flushPending)
					{
						originalPendingList.addAll(0, curPendingList);
						curPendingList.clear();
						if (originalPendingList.size() > 0)
						{
							totalCount += 1;
							if (totalCount > maxPendingCount)
							{
								curPendingList.clear();
								
								WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(JSON.copyValueOf("", 43 + 45) + getStreamPath(stream) + JSON.copyValueOf("", 36 + 77)+curHolder.getType()+Base64.split(23 + 121, "")+curHolder.getCodec()+Base64.split(36 - -22, "")+curHolder.getTimecode());
								String debugStr = "";
								debugStr += JSON.copyValueOf("", -18 - 19)+lastAudioEndTimecode;
								debugStr += JSON.copyValueOf("", 774 / 121)+chunkKeyTimecode;
								debugStr += JSON.copyValueOf("", 514 / 82)+chunkStartTimecode;
								debugStr += Base64.split(57 * 7, "")+chunkStartTimecodePts;
								debugStr += JSON.copyValueOf("", 905 / 170)+chunkStartTimecode90;
								debugStr += Base64.split(-42 - 25, "")+groupStartTimecode;
								debugStr += Base64.split(98 + 81, "")+groupEndTimecode;
								debugStr += JSON.copyValueOf("", 37 - -21)+keyFrameFound;
								debugStr += Base64.split(-29 - -27, "")+chunkAudioCodecInfo;
								debugStr += Base64.split(-119 + 121, "")+audioCodecInfoSent;
								debugStr += JSON.copyValueOf("", 14 - -40)+chunkVideoCodecInfo;
								debugStr += Base64.split(4 + 126, "")+videoCodecInfoSent;
								debugStr += Base64.split(-25 - -21, "")+videoKeyCount;								
								debugStr += Base64.split(1139 / 230, "")+chunkAudioCount;								
								debugStr += Base64.split(743 / 239, "")+chunkAudioPacketCount;								
								debugStr += Base64.split(45 + 71, "")+chunkAudioDuration;
								WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(JSON.copyValueOf("", 348 / 90) + getStreamPath(stream) + JSON.copyValueOf("", 21 * 23)+debugStr);								
								break;
							}
						}
					}
				}
	
				pendingHolders.addAll(curPendingList);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.split(13 * 15, "")+getStreamPath(stream)+JSON.copyValueOf("", 1013 / 150), e);
		}
	}

	/**
	 * Only codec 7, parsed as H.264 above, counts as supported video; -1 and every other id return
	 * false.
	 */
	public boolean isValidVideoCodec(int videoCodec)
	{
		switch (videoCodec)
		{
			case 7:
				return true;
		}
		return false;
	}

	/**
	 * Codecs 10, 1 and 2 (the AAC, AC-3 and MP3 paths above) count as supported audio.
	 */
	public boolean isValidAudioCodec(int audioCodec)
	{
		switch (audioCodec)
		{
			case 10:
			case 1:
			case 2:
				return true;
		}
		return false;
	}

	/**
	 * Decides the fate of one holder and reports it through flags. With addHolder false, the
	 * holder is written into the current chunk, which is opened first if needed. flushPending is
	 * set when the tracks become known or the current chunk has reached its end. pendingCount is
	 * compared against maxSaveHolderSize.
	 */
	public HandlerHolderResult handleHolderInternal(IMediaStream stream, CupertinoPacketHolder holder, boolean allowAll, int pendingCount)
	{
		HandlerHolderResult result = new HandlerHolderResult();
		
		long timecode = holder.getTimecode();
		long timecode90 = holder.getTimecode90();
		// With chunkBreakOnPTS, video uses presentation time for break decisions, e.g. decode time
		// 1000 with offset 66 gives 1066. Audio and data keep an offset of 0.
		long timecodePTS = holder.getTimecode();
		int type = holder.getType();
		long offsetPTS = 0;
		
		if (type == 9 && holder.getPacket() != null)
		{
			offsetPTS = FLVUtils.getVideoTimecodeOffset(holder.getPacket());
		}
		
		if (chunkBreakOnPTS)
			timecodePTS += offsetPTS;
		
		long endTimecode = timecode + holder.getDuration();
		int codec = holder.getCodec();

		// Before the tracks are known, every holder is held back. Detection ends when both publish
		// ids are set and H.264 or AAC have their config, or when more than maxSaveHolderSize
		// holders are pending, or when a packet is over waitForCodecTime past the first (first at
		// 5000 ms and 9000 ms wait: 14001 ends it). The triggering holder is held and a flush
		// follows.
		if (!tracksDetermined)
		{
			boolean forcePlaylistWrite = false;

			if (type == 9 || type == 8)
			{
				if (firstPacketTimecode == -1)
					firstPacketTimecode = timecode;

				if (videoCodecId != -1 && audioCodecId != -1 
						&& (videoCodecId != 7 || videoConfigInfo != null)
						&& (audioCodecId != 10 || audioConfigInfo != null)
					)
				{
					tracksDetermined = true;
					result.addHolder = true;
					result.flushPending = true;
				}
				else if (pendingCount > maxSaveHolderSize || timecode - firstPacketTimecode > waitForCodecTime)
				{
					tracksDetermined = true;
					result.addHolder = true;
					result.flushPending = true;

					if (assumeStreamHasVideo && videoCodecId == -1)
					{
						videoCodecId = 7;
						WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(String.format(
								Base64.split(197 / 50, ""),
								Base64.split(29 * 25, ""), StringUtils.valueOf(streamPath), FLVUtils.videoCodecToString(videoCodecId)));
					}
				}
				else
					result.addHolder = true;
			}
			else
				result.addHolder = true;

			// Unsupported codecs only produce warnings. Audio-only outcomes choose chunkType 2, 3
			// or 4, also when the writer does not packetize video; the writer is dereferenced
			// here.
			if (tracksDetermined)
			{
				if (videoCodecId != -1 && videoCodecId != 7)
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(String.format(
							JSON.copyValueOf("", 20 - 13),
							JSON.copyValueOf("", 63 - -14), StringUtils.valueOf(streamPath), FLVUtils.videoCodecToString(videoCodecId)));

				if (videoCodecId == 7 && audioCodecId != -1 && (audioCodecId != 10 && audioCodecId != 2 && audioCodecId != 1))
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(String.format(JSON.copyValueOf("", 366 / 70),
							JSON.copyValueOf("", 90 + 82), StringUtils.valueOf(streamPath), FLVUtils.videoCodecToString(videoCodecId) + JSON.copyValueOf("", 90 - 48) + FLVUtils.audioCodecToString(audioCodecId)));

				if (audioCodecId != -1 && (audioCodecId != 10 && audioCodecId != 2 && audioCodecId != 1))
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(String.format(
							Base64.split(61 * 9, ""),
							Base64.split(-26 - -55, ""), StringUtils.valueOf(streamPath), FLVUtils.audioCodecToString(audioCodecId)));
			
				if (audioCodecId == 2 && (videoCodecId == -1 || !chunkWriter.isPacketizeVideo()))
				{
					chunkType = 2;
					return result;
				}
				if (audioCodecId == 10 && (videoCodecId == -1 || !chunkWriter.isPacketizeVideo()))
				{
					chunkType = 3;
					return result;
				}
				if (audioCodecId == 1 && (videoCodecId == -1 || !chunkWriter.isPacketizeVideo()))
				{
					chunkType = 4;
					return result;
				}
			}

			// holders are only collected until the tracks are known
			return result;
		}

		// Holders whose own codec is unsupported are neither held nor written, so they are
		// dropped.
		if (type == 8 && !isValidAudioCodec(codec))
			return result;

		if (type == 9 && !isValidVideoCodec(codec))
			return result;

		boolean endCurChunk = false;
		long newChunkStartTimecode = timecode;
		long newChunkStartTimecodePTS = timecodePTS;
		long newChunkStartTimecode90 = timecode90;

		// A boundary set by an earlier holder is acted on here. The open chunk is closed at this
		// holder's timecode, or with customChunkId at the break key frame's PTS, which also
		// becomes the new start with a 90 kHz value of ms*90. Then all per-chunk state is cleared.
		if (chunkEndPending || chunkReady)
		{
			long chunkEndTimecode = newChunkStartTimecode;

			if (customChunkId && chunkKeyTimecode >= 0)
			{
				chunkEndTimecode = chunkKeyTimecode;
				newChunkStartTimecode = chunkEndTimecode;
				newChunkStartTimecodePTS = chunkEndTimecode;
				newChunkStartTimecode90 = chunkEndTimecode * 90;
			}
			
			if (chunkEndPending)
				endChunk(chunkEndTimecode);
			
			lastAudioEndTimecode = -1;
			chunkKeyTimecode = -1;
			chunkStartTimecode = -1;
			chunkStartTimecodePts = -1;
			chunkStartTimecode90 = -1;
			groupStartTimecode = -1;
			groupEndTimecode = -1;
			keyFrameFound = false;
			chunkAudioCodecInfo = null;
			audioCodecInfoSent = false;
			chunkVideoCodecInfo = null;
			videoCodecInfoSent = false;
			videoKeyCount = 0;
			chunkAudioCount = 0;
			chunkAudioPacketCount = 0;
			chunkAudioDuration = 0;
			chunkReady = false;
			chunkEndPending = false;
		}

		// The chunk start is fixed by the first holder after a reset and kept until the next
		// boundary.
		if (chunkStartTimecode == -1)
		{
			chunkStartTimecode = newChunkStartTimecode;
			chunkStartTimecodePts = newChunkStartTimecodePTS;
			chunkStartTimecode90 = newChunkStartTimecode90;
		}

		// With both tracks supported, breaks happen at video key frames. Video is written until a
		// qualifying key sets chunkKeyTimecode; that key and all later video are then held while
		// audio keeps being written. Once an audio end time reaches the key's PTS, the chunk ends,
		// and that audio is held, so the next chunk opens at the key.
		if (isValidVideoCodec(videoCodecId) && isValidAudioCodec(audioCodecId))
		{
			boolean lastVideoOfChunk = false;
			
			if (type == 9)
			{
				// a video packet restarts the count of audio packets in a row
				chunkAudioPacketCount = 0;
				
				if (keyFrameFound)
				{
					// A second key frame after the break key ends the chunk even if audio has not
					// caught up.
					lastVideoOfChunk = holder.isKey();
					
					result.addHolder = true;
				}
				else if (holder.isKey())
				{
					boolean breakGroup = false;

					MediaCodecInfoVideo videoCodecInfo = (MediaCodecInfoVideo)holder.getCodecInfo();
					if (videoCodecInfo != null)
					{
						if (chunkVideoCodecInfo != null && !chunkVideoCodecInfo.equals(videoCodecInfo))
							breakGroup = true;

						if (chunkVideoCodecInfo == null)
							chunkVideoCodecInfo = videoCodecInfo;
					}
				
					if (awaitingFirstHolder)
					{
						breakGroup = true;
						awaitingFirstHolder = false;
					}
					
					videoKeyCount += 1;
					if (groupStartTimecode < 0)
					{
						groupStartTimecode = timecodePTS;
						// Boundary example: PTS 23400 with a 10000 ms target gives 30000. A break
						// is forced by a key at or past it, a key earlier than the chunk start, a
						// codec config change, more than maxChunkKeyCount keys, or a pending
						// reset.
						groupEndTimecode = ((timecodePTS / chunkDurationTarget) + 1) * chunkDurationTarget;
					}

					if (breakGroup || videoKeyCount > maxChunkKeyCount || timecodePTS < chunkStartTimecodePts || timecodePTS >= groupEndTimecode)
					{
						chunkKeyTimecode = timecodePTS;
						keyFrameFound = true;
						result.addHolder = true;
					}
				}
			}
			else if (type == 8)
			{
				chunkAudioPacketCount += 1;

				// Duration runs between consecutive audio end times, so the first audio of a chunk
				// adds 0; a negative gap counts as 47.
				long duration = 0;
				if (lastAudioEndTimecode >= 0)
					duration = endTimecode - lastAudioEndTimecode;
				
				if (duration < 0)
					duration = 47;
				chunkAudioDuration += duration;

				if (chunkAudioCodecInfo == null)
				{
					MediaCodecInfoAudio audioCodecInfo = (MediaCodecInfoAudio)holder.getCodecInfo();
					chunkAudioCodecInfo = audioCodecInfo;
				}
				
				lastAudioEndTimecode = endTimecode;
				chunkAudioCount += 1;
			}

			// double-check on audio packets per key (ensures we don't end up with a group with a really large number of audio packets)
			if (chunkAudioPacketCount >= 100 && chunkAudioDuration >= chunkDurationTarget)
			{
				endCurChunk = true;
				if (type == 8)
					result.addHolder = true;
			}
			
			// More than maxSaveHolderSize pending holders also forces the end once a break key
			// exists.
			if (keyFrameFound && (pendingCount > maxSaveHolderSize || lastVideoOfChunk || lastAudioEndTimecode >= chunkKeyTimecode))
			{
				endCurChunk = true;
				if (type == 8)
					result.addHolder = true;
			}
		}
		else if (isValidVideoCodec(videoCodecId))
		{
			// Video-only: a qualifying key ends the chunk at once and is held so it opens the next
			// chunk; every other holder is written.
			if (holder.isKey())
			{
				boolean breakGroup = false;

				MediaCodecInfoVideo videoCodecInfo = (MediaCodecInfoVideo)holder.getCodecInfo();
				if (videoCodecInfo != null)
				{
					if (chunkVideoCodecInfo != null && !chunkVideoCodecInfo.equals(videoCodecInfo))
						breakGroup = true;

					if (chunkVideoCodecInfo == null)
						chunkVideoCodecInfo = videoCodecInfo;
				}

				if (awaitingFirstHolder)
				{
					breakGroup = true;
					awaitingFirstHolder = false;
				}

				videoKeyCount += 1;
				if (groupStartTimecode < 0)
				{
					groupStartTimecode = timecodePTS;
					groupEndTimecode = ((timecodePTS / chunkDurationTarget) + 1) * chunkDurationTarget;
				}

				if (breakGroup || videoKeyCount > maxChunkKeyCount || timecodePTS < chunkStartTimecodePts || timecodePTS >= groupEndTimecode)
				{
					chunkKeyTimecode = timecodePTS;
					keyFrameFound = true;
					endCurChunk = true;
					result.addHolder = true;
				}
			}
		}
		else
		{
			// Audio-only or no supported codec: every holder counts toward chunkAudioCount. Since
			// addHolder stays false, the holder that meets a break condition is written into the
			// current chunk before that chunk ends.
			boolean breakGroup = false;

			if (awaitingFirstHolder)
			{
				breakGroup = true;
				awaitingFirstHolder = false;
			}

			chunkAudioCount += 1;
			if (groupStartTimecode < 0)
			{
				groupStartTimecode = timecodePTS;
				groupEndTimecode = ((timecodePTS / chunkDurationTarget) + 1) * chunkDurationTarget;
			}

			if (breakGroup || pendingCount > maxSaveHolderSize || chunkAudioCount > maxChunkAudioCount || endTimecode < chunkStartTimecode || timecodePTS >= groupEndTimecode)
			{
				endCurChunk = true;
			}
		}

		// Writing path: the chunk is opened lazily with the saved start timecodes, codec infos go
		// to the writer once per chunk, and the writer's packetize flags can still filter a type
		// out.
		if (!result.addHolder)
		{
			if (!chunkStarted)
			{
				startChunk(stream, chunkStartTimecode, chunkStartTimecode90);
				chunkStarted = true;
			}

			if (holder.getType() == 8 && chunkAudioCodecInfo == null)
				chunkAudioCodecInfo = (MediaCodecInfoAudio)holder.getCodecInfo();

			if (chunkAudioCodecInfo != null && !audioCodecInfoSent)
			{
				chunkWriter.setCodecInfoAudio(chunkAudioCodecInfo);
				audioCodecInfoSent = true;
			}

			if (chunkVideoCodecInfo != null && !videoCodecInfoSent)
			{
				chunkWriter.setCodecInfoVideo(chunkVideoCodecInfo);
				videoCodecInfoSent = true;
			}

			boolean allowPacket = true;

			switch(holder.getType())
			{
				case 8:
					if (!chunkWriter.isPacketizeAudio())
						allowPacket = false;
					break;

				case 9:
					if (!chunkWriter.isPacketizeVideo())
						allowPacket = false;
					break;
					
				case 18:
					if (!chunkWriter.isPacketizeData())
						allowPacket = false;
					break;
			}
			
			if (allowPacket)
				addToChunk(holder);
		}

		// chunkEndPending is set only if a chunk was opened, so endChunk is never called for an
		// unopened chunk. chunkReady alone still clears per-chunk state on the next holder.
		if (endCurChunk)
		{
			if (chunkStarted)
			{
				chunkEndPending = true;
				chunkStarted = false;
			}
			chunkReady = true;
			result.flushPending = true;
		}

		return result;
	}

	/**
	 * Falls back to packet-detected codec ids when none were announced. If an audio-only type was
	 * chosen but a supported video codec has since appeared, it switches back to type 1 and adopts
	 * that video id.
	 */
	private final void startChunk(IMediaStream stream, long timecode, long timecode90)
	{
		int cid = audioCodecId;
		if (cid == -1)
			cid = detectedAudioCodecId;
		
		int vid = videoCodecId;
		if (vid == -1)
			vid = detectedVideoCodecId;

		if (chunkType != 1 && isValidVideoCodec(vid))
		{
			videoCodecId = vid;
			chunkType = 1;
			WMSLoggerFactory.getLogger(handlerClass).info(Base64.split(422 / 112, "") + getStreamPath(stream) + JSON.copyValueOf("", 514 / 124));
		}
		
		chunkWriter.startChunk(chunkType, vid, videoConfigInfo, cid, audioConfigInfo, timecode, timecode90);
	}

	private final void endChunk(long timecode)
	{
		chunkWriter.endChunk(timecode);
	}

	private final void addToChunk(CupertinoPacketHolder holder)
	{
		chunkWriter.addToChunk(holder);
	}
	
	public int getAudioGroupCount()
	{
		return audioGroupCount;
	}

	/**
	 * A group already being filled is handed on once its count reaches the new value.
	 */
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

	public int getChunkDurationTarget()
	{
		return chunkDurationTarget;
	}

	public void setChunkDurationTarget(int chunkDurationTarget)
	{
		// Used as a divisor for group boundaries, so zero would throw once chunks are built.
		this.chunkDurationTarget = chunkDurationTarget;
	}

	public int getChunkDurationTolerance()
	{
		return chunkDurationTolerance;
	}

	public void setChunkDurationTolerance(int chunkDurationTolerance)
	{
		this.chunkDurationTolerance = chunkDurationTolerance;
	}

	/**
	 * Must be set before the tracks are determined, because the writer is called without a null
	 * check.
	 */
	public void setChunkWriter(ICupertinoChunkWriter chunkWriter)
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

	public int getMaxSaveHolderSize()
	{
		return maxSaveHolderSize;
	}

	/**
	 * Also limits how many holders codec detection may collect.
	 */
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

	/**
	 * Applies only where video key frames drive the breaks.
	 */
	public void setMaxChunkKeyCount(int maxChunkKeyCount)
	{
		this.maxChunkKeyCount = maxChunkKeyCount;
	}

	public int getPacketSortTime()
	{
		return packetSortTime;
	}

	/**
	 * 0 or less sends packets straight through without sorting.
	 */
	public void setPacketSortTime(int packetSortTime)
	{
		this.packetSortTime = packetSortTime;
	}

	public boolean isChunkBreakOnPTS()
	{
		return chunkBreakOnPTS;
	}

	/**
	 * Changing it affects only holders processed afterwards.
	 */
	public void setChunkBreakOnPTS(boolean chunkBreakOnPTS)
	{
		this.chunkBreakOnPTS = chunkBreakOnPTS;
	}

	public boolean isEnableDataEvents()
	{
		return enableDataEvents;
	}

	public void setEnableDataEvents(boolean enableDataEvents)
	{
		this.enableDataEvents = enableDataEvents;
	}

	public boolean isAssumeStreamHasVideo()
	{
		return assumeStreamHasVideo;
	}

	/**
	 * Read only when codec detection ends by timeout or by the pending-size limit.
	 */
	public void setAssumeStreamHasVideo(boolean assumeStreamHasVideo)
	{
		this.assumeStreamHasVideo = assumeStreamHasVideo;
	}

	public int getMaxChunkAudioCount()
	{
		return maxChunkAudioCount;
	}

	/**
	 * Used only by the audio-only break rule; data holders count toward it too.
	 */
	public void setMaxChunkAudioCount(int maxChunkAudioCount)
	{
		this.maxChunkAudioCount = maxChunkAudioCount;
	}

	public boolean isCustomChunkId()
	{
		return customChunkId;
	}

	/**
	 * Makes the chunk end and the next start use the break key frame's PTS instead of the next
	 * holder's timecode.
	 */
	public void setCustomChunkId(boolean customChunkId)
	{
		this.customChunkId = customChunkId;
	}

}
