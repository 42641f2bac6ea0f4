/*
 * Turns a live stream's packets (type 9 video, type 8 audio, type 18 data) into chunks written
 * through an ILiveStreamPacketizerChunkWriter. handlePacket can reorder packets through a
 * LiveReceiverPacketSorter before processing them. It drops packets with invalid codecs, packets
 * that arrive before the first video key frame, and packets whose timecodes go backwards. It also
 * parses codec configuration into MediaCodecInfo objects and wraps each packet in a holder with a
 * 90 kHz PTS. handleHolder passes each holder to handleHolderInternal, which either adds it to the
 * open chunk or holds it back in savedHolders to be replayed once a chunk boundary or codec lock
 * occurs. The chunk writer handles every codec check and all output, so it needs to be set before
 * packets arrive.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.ac3.AC3Frame;
import com.lanteza.wms.media.ac3.AC3Utils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.h265.H265CodecConfigInfo;
import com.lanteza.wms.media.h265.H265Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.webm.WebMUtils;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.live.LiveReceiverPacketSorter;

import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class LiveStreamPacketizerPacketHandler
{
	/**
	 * Default mode; the mode switches to STREAMMODE_AUDIO when the codecs lock with no video codec
	 * known, or when the writer does not packetize video.
	 */
	public static final int STREAMMODE_AUDIOVIDEO = 1;
	public static final int STREAMMODE_AUDIO = 2;
	protected static final Class<LiveStreamPacketizerPacketHandler> CLASS = LiveStreamPacketizerPacketHandler.class;
	protected static final String CLASSNAME = "";

	/**
	 * Verdict for one holder: saveHolder keeps it back instead of adding it to the chunk now, and
	 * flushSavedHolders asks handleHolder to replay the saved list.
	 */
	class HandlerHolderResult
	{
		boolean saveHolder = false;
		boolean flushSavedHolders = false;
	}

	/**
	 * When true, the next video key frame is treated as a codec change, which forces a chunk end;
	 * that key frame clears the flag. In the audio-only path, the next holder consumes it instead.
	 */
	protected boolean didStreamReset = false;
	/**
	 * Non-key video packets are dropped until the first key frame; doStreamReset turns this back
	 * on.
	 */
	protected boolean waitForKeyFrame = true;
	/**
	 * Last accepted timecodes per packet type, in milliseconds; -1 means none yet. A later packet
	 * of the same type with a smaller timecode is dropped.
	 */
	protected long lastAudioTimecode = -1;
	protected long lastVideoTimecode = -1;
	protected long lastDataTimecode = -1;

	/**
	 * aacFrame comes from the latest AAC config packet and supplies the samples per frame.
	 * lastAACTimecode is a running sample count at lastAACSampleRate, used to smooth audio PTS.
	 */
	protected AACFrame aacFrame = null;
	protected int lastAACSampleRate = -1;
	protected long lastAACTimecode = -1;

	/**
	 * Running MP3 sample position and its sample rate, used for PTS smoothing in the same way as
	 * the AAC fields.
	 */
	protected int lastMP3SampleRate = -1;
	protected long lastMP3Timecode = -1;

	/**
	 * Group holder that collects audio holders when audioGroupCount is above 1; it is handed on
	 * once it holds that many.
	 */
	protected LiveStreamPacketizerPacketHolder audioGroupPacket = null;

	/**
	 * Codec ids reported by the publishing stream; -1 until known. They are only read from the
	 * stream while the codec is unlocked.
	 */
	protected int videoCodec = -1;
	protected int audioCodec = -1;

	/**
	 * Until locked, every holder is saved. codecLockStartTimecode is the timecode of the first
	 * holder seen while waiting, used to measure waitForCodecTime.
	 */
	protected boolean codecIsLocked = false;
	protected long codecLockStartTimecode = -1;

	protected int streamMode = STREAMMODE_AUDIOVIDEO;
	/**
	 * Holders held back from the chunk and waiting for a flush; handleHolder appends and replays
	 * them in arrival order.
	 */
	protected List<LiveStreamPacketizerPacketHolder> savedHolders = new ArrayList<LiveStreamPacketizerPacketHolder>();

	protected int audioGroupCount = 0;
	/**
	 * Milliseconds of stream time to wait for both codec ids before locking anyway.
	 */
	protected int waitForCodecTime = 9000;
	/**
	 * Chunk length in milliseconds; key-frame boundaries fall on multiples of this value.
	 */
	protected int chunkDurationTarget = 10000;
	protected int chunkDurationTolerance = 500;
	/**
	 * Once more holders than this are saved, the codec locks or a pending chunk end is forced.
	 */
	protected int maxSaveHolderSize = 500;
	/**
	 * A chunk ends at the key frame whose count exceeds this value, whatever its time.
	 */
	protected int maxChunkKeyCount = 50;

	/**
	 * When true, chunk boundaries use the timecode plus the video packet's composition offset
	 * instead of the raw timecode.
	 */
	protected boolean chunkBreakOnPTS = true;

	/**
	 * Milliseconds the sorter may hold packets; zero or less processes packets directly.
	 */
	protected int packetSortTime = 0;

	protected boolean debugAACTimecodes = false;
	protected boolean debugMP3Timecodes = false;

	/**
	 * Scratch buffer and header object reused for every MP3 packet's four header bytes.
	 */
	protected byte[] mp3HeaderBuf = null;
	protected MP3HeaderData mp3HeaderData = null;
	
	protected boolean enableDataEvents = true;

	// chunk tracking
	protected MediaCodecInfoAudio chunkCodecInfoAudio = null;
	/**
	 * Each codec info is sent to the writer at most once per chunk; these flags record whether it
	 * has been sent.
	 */
	protected boolean chunkCodecInfoAudioSent = false;
	protected MediaCodecInfoVideo chunkCodecInfoVideo = null;
	protected boolean chunkCodecInfoVideoSent = false;
	/**
	 * End timecode of the last audio holder in the chunk; compared against chunkHitEndKeyTimecode
	 * to tell when audio has caught up with the boundary key frame.
	 */
	protected long chunkLastAudioTimecode = -1;
	protected long chunkHitEndKeyTimecode = -1;
	/**
	 * Set when a key frame qualifies as the first frame of the next chunk; from then on, video
	 * holders are saved instead of being added.
	 */
	protected boolean chunkHitEndKey = false;
	protected long chunkStartTimecode = -1;
	protected long chunkStartTimecodePTS = -1;
	/**
	 * PTS of the chunk's first key frame, and the next multiple of chunkDurationTarget after it,
	 * at or beyond which a key frame ends the chunk.
	 */
	protected long chunkStartKeyTimecode = -1;
	protected long chunkStopKeyTimecode = -1;
	protected long chunkKeyCount = 0;
	protected long chunkAudioDuration = 0;
	/**
	 * Audio holders since the last video holder, and their summed durations; together they end a
	 * chunk when video stalls.
	 */
	protected long chunkAudioInARowCount = 0;

	/**
	 * Chunk end is deferred: sendEndChunk and clearEndChunk are acted on when the next holder is
	 * processed, so endChunk receives that holder's timecode.
	 */
	protected boolean isChunkOpen = false;
	protected boolean sendEndChunk = false;
	protected boolean clearEndChunk = false;

	protected ILiveStreamPacketizerChunkWriter chunkWriter = null;
	/**
	 * Video config packet seen while waiting for a key frame. It is emitted just before the first
	 * accepted video packet, so the config precedes that frame.
	 */
	protected AMFPacket saveVideoCodecConfig = null;

	/**
	 * Consecutive backward-timecode counts per type; more than 10 triggers a stream reset. The
	 * warning flags limit the warning to once per reset.
	 */
	protected int lastAdjAudioTimecodeBackwardsCount = 0;
	protected int lastAdjVideoTimecodeBackwardsCount = 0;
	protected boolean lastAdjAudioTimecodeWarning = true;
	protected boolean lastAdjVideoTimecodeWarning = true;

	/**
	 * Codec info parsed from the most recent config or frame header; it is attached to every later
	 * holder of that type.
	 */
	protected MediaCodecInfoAudio codecInfoAudio = null;
	protected MediaCodecInfoVideo codecInfoVideo = null;
	
	protected LiveReceiverPacketSorter packetSorter = new LiveReceiverPacketSorter();
	/**
	 * Remembered so getContextStr can still name the stream when it is called with null.
	 */
	protected IMediaStream lastStream = null;
	
	private long spareTimecodeA = 0;
	private long spareTimecodeB = 0;
	private long spareTimecodeC = 0;
	
	/**
	 * Records the stream, clears the per-stream timing state and logs the stream's context string.
	 */
	public void startStream(IMediaStream stream)
	{
		lastStream = stream;
		doStreamReset();
		WMSLoggerFactory.getLogger(CLASS).info(Base64.split(281 / 82, "")+getContextStr(stream)+"");
	}

	/**
	 * Same reset as startStream without logging; handlePacket also calls this after too many
	 * backward timecodes.
	 */
	public void resetStream(IMediaStream stream)
	{
		lastStream = stream;
		doStreamReset();
	}

	/**
	 * Clears only the per-stream timing and key-frame wait. Chunk state, the codec lock, saved
	 * holders, lastDataTimecode and the AAC/MP3 timing bases are left as they are.
	 */
	protected void doStreamReset()
	{
		this.lastAdjAudioTimecodeBackwardsCount = 0;
		this.lastAdjVideoTimecodeBackwardsCount = 0;
		this.lastAdjAudioTimecodeWarning = true;
		this.lastAdjVideoTimecodeWarning = true;
		this.lastAudioTimecode = -1;
		this.lastVideoTimecode = -1;
		this.waitForKeyFrame = true;
		
		// A fresh sorter discards any packets the old one still held.
		this.packetSorter = new LiveReceiverPacketSorter();
	}

	/**
	 * Builds a log label from the application name, the instance name and the stream name, using
	 * lastStream when no stream is passed.
	 */
	protected String getContextStr(IMediaStream stream)
	{
		if (stream == null)
			stream = lastStream;
		
		if (stream != null)
			return stream.getStreams().getAppInstance().getApplication().getName()+""+stream.getStreams().getAppInstance().getName()+""+stream.getName();
		return JSON.copyValueOf("", 519 / 122);
	}

	/**
	 * With packetSortTime of zero or less, packets go straight through. Otherwise each packet is
	 * stamped with the current wall-clock time, and every packet the sorter releases for that time
	 * and hold window is processed in the order returned.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{	
		if (this.packetSortTime <= 0)
		{
			handlePacketSorted(stream, packet);
		}
		else
		{
			long processTS = System.currentTimeMillis();
			
			this.packetSorter.addPacket(packet, processTS);
			
			List<AMFPacket> sortedPackets = this.packetSorter.getPackets(processTS, this.packetSortTime);
			if (sortedPackets.size()>0)
			{
				for(AMFPacket sortedPacket : sortedPackets)
				{				
					this.handlePacketSorted(stream, sortedPacket);	
				}
			}
		}
	}

	public void handlePacketSorted(IMediaStream stream, AMFPacket packet)
	{	
		handlePacket(stream, packet, false);	
	}
	/**
	 * Classifies one packet, updates codec info, filters out invalid and out-of-order packets,
	 * computes its PTS and passes a holder to handleHolder. Any exception drops the packet, but
	 * the backward-timecode check at the end still runs.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket packet, boolean sorted)
	{	
		try
		{
			long timecode = packet.getAbsTimecode();
			int type = packet.getType();

			boolean isVideoKeyFrame = false;
			boolean isVideoCodecConfig = false;
			boolean isAudioCodecConfig = false;
			int videoCodecId = -1;
			int audioCodecId = -1;

			boolean savePacket = true;
			long pts = timecode;

			// Empty packets are ignored entirely and do not touch any timing state.
			if (packet.getSize() <= 0)
				return;

			// set the codec id if needed
			if (!this.codecIsLocked)
			{
				if (this.videoCodec == -1)
				{
					int tmpVideoCodecId = stream.getPublishVideoCodecId();
					if (tmpVideoCodecId != -1)
					{
						this.videoCodec = tmpVideoCodecId;
						WMSLoggerFactory.getLogger(CLASS).info(JSON.copyValueOf("", 50 - -52)+getContextStr(stream)+Base64.split(54 + 3, "")+FLVUtils.videoCodecToString(tmpVideoCodecId)+JSON.copyValueOf("", 17 + 31)+isValidVideoCodec(tmpVideoCodecId));
					}
				}
				if (this.audioCodec == -1)
				{
					int tmpAudioCodecId = stream.getPublishAudioCodecId();
					if (tmpAudioCodecId != -1)
					{
						this.audioCodec = tmpAudioCodecId;
						WMSLoggerFactory.getLogger(CLASS).info(JSON.copyValueOf("", 57 * 55)+getContextStr(stream)+JSON.copyValueOf("", 31 + 49)+FLVUtils.audioCodecToString(tmpAudioCodecId)+Base64.split(16 + 44, "")+isValidAudioCodec(tmpAudioCodecId));
					}
				}
			}

			if (type == 9)
			{
				isVideoCodecConfig = FLVUtils.isVideoCodecConfig(packet);
				isVideoKeyFrame = FLVUtils.isVideoKeyFrame(packet);
				// The codec id is taken from the first byte of the packet data.
				videoCodecId = FLVUtils.getVideoCodec(packet.getFirstByte());
				
				if (isValidVideoCodec(videoCodecId))
				{
					if (isVideoCodecConfig)
					{
						H264CodecConfigInfo info = null;
						byte[] codecConfig = null;

						// Each case skips the five header bytes before the configuration record.
						// For a 40-byte H.264 config packet, that leaves a 35-byte codecConfig
						// copy. If decoding fails, the previous codecInfoVideo stays in place,
						// except in the WebM case, which assigns whatever the parser returns.
						switch (videoCodecId)
						{
							case 12:
								{
									H265CodecConfigInfo hevcInfo = null;
									if (packet.getSize() > 5)
										hevcInfo  = H265Utils.decodeHVCC(packet.getData(), 5);

									if (hevcInfo != null)
									{
										codecConfig = new byte[packet.getSize() - 5];
										System.arraycopy(packet.getData(), 5, codecConfig, 0, codecConfig.length);
										this.codecInfoVideo = new MediaCodecInfoVideo();

										this.codecInfoVideo.setCodecId(12);
										this.codecInfoVideo.setVideoLevel(hevcInfo.getLevel());
										this.codecInfoVideo.setVideoProfile(hevcInfo.getProfile());
										this.codecInfoVideo.setVideoWidth(hevcInfo.getFrameWidth());
										this.codecInfoVideo.setVideoHeight(hevcInfo.getFrameHeight());
										this.codecInfoVideo.setDisplayWidth(hevcInfo.getDisplayWidth());
										this.codecInfoVideo.setDisplayHeight(hevcInfo.getDisplayHeight());
										this.codecInfoVideo.setFrameRate(hevcInfo.getFrameRate());
										this.codecInfoVideo.setCodecConfig(codecConfig);
									}
								}
								break;
							case 7:
								if (packet.getSize() > 5)
									info = H264Utils.decodeAVCC(packet.getData(), 5);

								if (info != null)
								{
									codecConfig = new byte[packet.getSize() - 5];
									System.arraycopy(packet.getData(), 5, codecConfig, 0, codecConfig.length);
									this.codecInfoVideo = new MediaCodecInfoVideo();

									this.codecInfoVideo.setCodecId(7);
									this.codecInfoVideo.setVideoLevel(info.levelIDC);
									this.codecInfoVideo.setVideoProfile(info.profileIDC);
									this.codecInfoVideo.setVideoWidth(info.width);
									this.codecInfoVideo.setVideoHeight(info.height);
									this.codecInfoVideo.setDisplayWidth(info.displayWidth);
									this.codecInfoVideo.setDisplayHeight(info.displayHeight);
									this.codecInfoVideo.setFrameRate(info.frameRate);
									this.codecInfoVideo.setCodecConfig(codecConfig);
								}
								break;
							case 8:
								{
									int offset = 5;
									this.codecInfoVideo = WebMUtils.webmTrackToVideoCodecConfig(packet.getData(), offset, packet.getData().length - offset);
								}
								break;
							default:
								break;
						}
					}

					// Before the first key frame, other video is dropped. A config packet is kept
					// so it can be emitted ahead of the first key frame.
					if (this.waitForKeyFrame)
					{
						if (isVideoKeyFrame)
						{
							this.waitForKeyFrame = false;
						}
						else
						{
							savePacket = false;

							if (isVideoCodecConfig)
								this.saveVideoCodecConfig = packet;
						}
					}
				}
				else
				{
					// Video with a codec the writer rejects is never turned into a holder.
					savePacket = false;
				}
			}
			else if (type == 8)
			{
				isAudioCodecConfig = FLVUtils.isAudioCodecConfig(packet);
				audioCodecId = FLVUtils.getAudioCodec(packet.getFirstByte());

				if (isValidAudioCodec(audioCodecId))
				{
					if (isAudioCodecConfig)
					{
						switch (audioCodecId)
						{
							// The AAC config starts after the two-byte audio tag header, so at
							// least four bytes are needed. A short or undecodable config clears
							// aacFrame, which switches off AAC PTS smoothing.
							case 10:
								if (packet.getSize() >= 4)
									this.aacFrame = AACUtils.decodeAACCodecConfig(packet.getData(), 2);
								else
									this.aacFrame = null;

								if (this.aacFrame != null)
								{
									int codecConfigSize = packet.getSize() - 2;
									byte[] codecConfig = new byte[codecConfigSize];
									System.arraycopy(packet.getData(), 2, codecConfig, 0, codecConfig.length);

									
									this.codecInfoAudio = new MediaCodecInfoAudio();

									this.codecInfoAudio.setCodecId(10);
									this.codecInfoAudio.setAudioObjectType(aacFrame.getProfileObjectType());
									this.codecInfoAudio.setAudioSamplesPerFrame(aacFrame.getSampleCount());
									this.codecInfoAudio.setAudioChannels(aacFrame.getChannels());
									this.codecInfoAudio.setAudioSampleFrequency(aacFrame.getSampleRate());
									this.codecInfoAudio.setCodecConfig(codecConfig);
								}
								break;
							case 9:
								{
									MediaCodecInfoAudio codecInfo = null;
									int offset = 2;
									codecInfo = WebMUtils.webmTrackToAudioCodecConfig(packet.getData(), offset, packet.getData().length - offset);
									this.codecInfoAudio = codecInfo;
								}
								break;
							default:
								break;
						}
					}

					// MP3 and AC3 carry no separate config packet, so codec info is derived once
					// from the first frame header after the one-byte tag header. This only happens
					// while codecInfoAudio is still null.
					switch (audioCodecId)
					{
						case 2:
						{
							if (this.codecInfoAudio == null && packet.getSize() >= 5)
							{
								byte[] mp3  = new byte[4];
							    MP3HeaderData headerData = new MP3HeaderData();
								System.arraycopy(packet.getData(), 1, mp3, 0, 4);
							    int mp3header = MP3BufferedDecoder.syncHeader((byte)0, mp3,  headerData);
							    if (mp3header != 0)
							    {
								    MP3BufferedDecoder.decodeHeader(mp3header, 0, headerData);
								    
								    // only mode 3 is single channel
								    int channels = 2;
								    switch(headerData.h_mode)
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
								    
								    this.codecInfoAudio = new MediaCodecInfoAudio();
									
									this.codecInfoAudio.setCodecId(2);
									this.codecInfoAudio.setAudioObjectType(MP3Utils.layerToObjectType(headerData.h_layer));
									this.codecInfoAudio.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(headerData));
									this.codecInfoAudio.setAudioChannels(channels);
									this.codecInfoAudio.setAudioSampleFrequency(MP3BufferedDecoder.frequency(headerData));
							    }
							}
							break;
						}
						case 1:
							{
								if (this.codecInfoAudio == null && packet.getSize() >= 9)
								{
									AC3Frame frame = null;
									int offset = 1;
									frame = AC3Utils.decodeAC3Frame(packet.getData(), offset, packet.getSize()-offset);
									
									if (frame != null)
									{
										this.codecInfoAudio = new MediaCodecInfoAudio();
	
										this.codecInfoAudio.setCodecId(1);
										this.codecInfoAudio.setAudioObjectType(0);
										this.codecInfoAudio.setAudioSamplesPerFrame(frame.getSamplesPerFrame());
										this.codecInfoAudio.setAudioChannels(frame.getChannels());
										this.codecInfoAudio.setAudioSampleFrequency(frame.getSampleRate());
										this.codecInfoAudio.setCodecConfig(AC3Utils.getCodecConfig(frame));
									}
								}
							}
							break;
						default:
							break;
					}
				}
				else
				{
					savePacket = false;
				}
			}
			else if (type != 18)
			{
				savePacket = false;
			}

			if (savePacket)
			{
				if (type == 9)
				{
					// A video packet earlier than the last accepted one is dropped and counted; an
					// equal timecode is accepted.
					if (this.lastVideoTimecode >= 0 && (timecode < this.lastVideoTimecode))
					{
						if (this.lastAdjVideoTimecodeWarning)
						{
							WMSLoggerFactory.getLogger(CLASS).warn(Base64.split(10 - 63, "") + getContextStr(stream) + JSON.copyValueOf("", 37 * 11) + timecode + "" + this.lastVideoTimecode);
							this.lastAdjVideoTimecodeWarning = false;
						}
						this.lastAdjVideoTimecodeBackwardsCount++;
					}
					else
					{
						this.lastVideoTimecode = timecode;
						this.lastAdjVideoTimecodeBackwardsCount = 0;
						if (savePacket)
						{
							// The held config is emitted with the key frame's timecode and PTS, so
							// it lands in the same chunk just before that frame.
							if (this.saveVideoCodecConfig != null)
							{
								// PTS is in 90 kHz units: 1000 ms becomes 90000.
								LiveStreamPacketizerPacketHolder holder = new LiveStreamPacketizerPacketHolder(this.saveVideoCodecConfig, 9, videoCodecId, true, timecode, pts * 90);
								this.saveVideoCodecConfig = null;
								handleHolder(stream, holder);
							}
							LiveStreamPacketizerPacketHolder holder = new LiveStreamPacketizerPacketHolder(packet, 9, videoCodecId, isVideoCodecConfig, timecode, pts * 90);

							holder.setKey(isVideoKeyFrame);
							holder.setCodecInfo(this.codecInfoVideo);
							handleHolder(stream, holder);
						}
					}
				}
				else if (type == 8)
				{
					if (this.lastAudioTimecode >= 0 && (timecode < this.lastAudioTimecode))
					{
						if (this.lastAdjAudioTimecodeWarning)
						{
							WMSLoggerFactory.getLogger(CLASS).warn(Base64.split(47 * 43, "") + getContextStr(stream) + Base64.split(3 * 47, "") + timecode + "" + this.lastAudioTimecode);
							this.lastAdjAudioTimecodeWarning = false;
						}
						this.lastAdjAudioTimecodeBackwardsCount++;
					}
					else
					{
						this.lastAudioTimecode = timecode;
						this.lastAdjAudioTimecodeBackwardsCount = 0;
						// Default PTS; the MP3 and AAC blocks below may replace it with a value
						// derived from the running sample count.
						long audioPTS = timecode * 90;
						
						// MP3 smoothing, for example at 44100 Hz with 1152 samples per frame. A
						// base set at 1000 ms gives 44100 samples. The next frame predicts 45252
						// samples, which rounds to 1026 ms. If the packet says 1026, the
						// difference is 0, so the PTS becomes round(45252 × 90000 / 44100) = 92351
						// instead of 92340. A difference over 1 ms resets the base to the packet's
						// timecode and keeps timecode × 90.
						if (packet.getSize() >= 5 && audioCodecId == 2)
						{
							if (this.mp3HeaderBuf == null)
							{
								this.mp3HeaderBuf  = new byte[4];
								this.mp3HeaderData = new MP3HeaderData();
							}
							
							System.arraycopy(packet.getData(), 1, this.mp3HeaderBuf, 0, 4);
						    int mp3header = MP3BufferedDecoder.syncHeader((byte)0, this.mp3HeaderBuf,  this.mp3HeaderData);
						    if (mp3header != 0)
						    {
							    MP3BufferedDecoder.decodeHeader(mp3header, 0, this.mp3HeaderData);
							    
								int sampleCount = MP3BufferedDecoder.samples_per_frame(this.mp3HeaderData);
								int sampleFreq = MP3BufferedDecoder.frequency(this.mp3HeaderData);
								
								// The first MP3 packet, or a change of sample rate, sets a new
								// base and keeps the unsmoothed PTS.
								if (this.lastMP3SampleRate != -1 && this.lastMP3SampleRate == sampleFreq)
								{
									long nextMP3Timecode = lastMP3Timecode + sampleCount;
									long nextMP3TimecodeMS = Math.round(((double)nextMP3Timecode * 1000) / this.lastMP3SampleRate);
									
									int diffMS = (int)Math.abs(nextMP3TimecodeMS - timecode);
									if (this.debugMP3Timecodes)
										System.out.println(Base64.split(7 * 17, "")+diffMS+Base64.split(-31 - 16, "")+nextMP3TimecodeMS+""+timecode+""+this.lastMP3SampleRate);
									if (diffMS <= 1)
									{
										audioPTS = Math.round((double)(nextMP3Timecode * 90000) / this.lastMP3SampleRate);
										this.lastMP3Timecode = nextMP3Timecode;
									}
									else
									{
										//set time code base
										this.lastMP3Timecode = Math.round(((double)timecode * this.lastMP3SampleRate) / 1000);
										if (this.debugMP3Timecodes)
											System.out.println(JSON.copyValueOf("", 1004 / 168)+this.lastMP3Timecode);
									}
								}
								else
								{
									//set time code base
									this.lastMP3SampleRate = sampleFreq;
									this.lastMP3Timecode = Math.round(((double)timecode * this.lastMP3SampleRate) / 1000);
								}
						    }
						}
						else if (!isAudioCodecConfig)
						{
							// AAC smoothing uses the samples per frame from the last config. For
							// example, at 48000 Hz with a base at 2000 ms (96000 samples), the
							// next frame predicts 97024 samples, which is 2021 ms. A packet at
							// 2021 ms gets PTS 97024 × 90000 / 48000 = 181920 instead of 181890.
							if (audioCodecId == 10 && this.aacFrame != null)
							{
								if (this.lastAACSampleRate != -1 && this.lastAACSampleRate == this.aacFrame.getSampleRate())
								{
									long nextAACTimecode = lastAACTimecode + this.aacFrame.getSampleCount();
									long nextAACTimecodeMS = Math.round(((double)nextAACTimecode * 1000) / this.lastAACSampleRate);
									
									int diffMS = (int)Math.abs(nextAACTimecodeMS - timecode);
									if (this.debugAACTimecodes)
										System.out.println(Base64.split(-26 - 32, "")+diffMS+JSON.copyValueOf("", 651 / 120)+nextAACTimecodeMS+""+timecode+""+this.lastAACSampleRate);
									if (diffMS <= 1)
									{
										audioPTS = Math.round((double)(nextAACTimecode * 90000) / this.lastAACSampleRate);
										this.lastAACTimecode = nextAACTimecode;
									}
									else
									{
										//set time code base
										this.lastAACTimecode = Math.round(((double)timecode * this.lastAACSampleRate) / 1000);
										if (this.debugAACTimecodes)
											System.out.println(Base64.split(27 * 21, "")+this.lastAACTimecode);
									}
								}
								else
								{
									//set time code base
									this.lastAACSampleRate = this.aacFrame.getSampleRate();
									this.lastAACTimecode = Math.round(((double)timecode * this.lastAACSampleRate) / 1000);
								}
							}
						}
						if (savePacket)
						{
							LiveStreamPacketizerPacketHolder holder = new LiveStreamPacketizerPacketHolder(packet, 8, audioCodecId, isAudioCodecConfig, timecode, audioPTS);
							holder.setCodecInfo(this.codecInfoAudio);

							// With audioGroupCount 3, the first two holders are collected and the
							// third sends the group on. The group takes its timecode and PTS from
							// its first holder. Zero or 1 passes each holder on alone.
							if (this.audioGroupCount > 1)
							{
								if (this.audioGroupPacket == null)
								{
									this.audioGroupPacket = new LiveStreamPacketizerPacketHolder(null, 8, audioCodecId, false, timecode, audioPTS);
									this.audioGroupPacket.setCodecInfo(this.codecInfoAudio);
								}
								this.audioGroupPacket.addHolder(holder);
								if (this.audioGroupPacket.getPacketCount() >= this.audioGroupCount)
								{
									handleHolder(stream, this.audioGroupPacket);
									this.audioGroupPacket = null;
								}
							}
							else
								handleHolder(stream, holder);
						}
					}
				}
				else if (type == 18)
				{
					// Data packets must not go back in time; earlier ones are dropped silently and
					// are not counted toward a reset.
					if (this.lastDataTimecode < 0 || timecode >= this.lastDataTimecode)
					{
						this.lastDataTimecode = timecode;
						if (savePacket)
						{
							// Data holders carry codec -1 and are never config or key holders,
							// because both flags stay false for type 18.
							LiveStreamPacketizerPacketHolder holder = new LiveStreamPacketizerPacketHolder(packet, 18, -1, isAudioCodecConfig, timecode, pts * 90);
							holder.setKey(isVideoKeyFrame);
							handleHolder(stream, holder);
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.copyValueOf("", 47 + 21), e);
		}

		// More than 10 consecutive backward packets of one type counts as a timeline restart. The
		// reset clears the last timecodes so the next packet is accepted at any value, and it
		// waits again for a key frame.
		if (this.lastAdjAudioTimecodeBackwardsCount > 10 || this.lastAdjVideoTimecodeBackwardsCount > 10)
		{
			WMSLoggerFactory.getLogger(CLASS).warn(JSON.copyValueOf("", 51 * 43) + getContextStr(stream) + JSON.copyValueOf("", 1478 / 252) + this.lastAdjAudioTimecodeBackwardsCount + "" + this.lastAdjVideoTimecodeBackwardsCount + JSON.copyValueOf("", 22 + 76));
			this.lastAdjAudioTimecodeBackwardsCount = 0;
			this.lastAdjVideoTimecodeBackwardsCount = 0;
			resetStream(stream);
		}
	}

	/**
	 * Runs the holder through handleHolderInternal with the current saved count, then appends it
	 * if saved. On a flush, the saved list, including this holder, is replayed in order with
	 * replay set and a saved count of 0, so the size limits never fire during replay.
	 */
	public void handleHolder(IMediaStream stream, LiveStreamPacketizerPacketHolder holder)
	{
		try
		{
			HandlerHolderResult result = handleHolderInternal(holder, false, this.savedHolders.size());
			if (result.saveHolder)
				this.savedHolders.add(holder);
			if (result.flushSavedHolders)
			{
				List<LiveStreamPacketizerPacketHolder> flushHolders = new ArrayList<LiveStreamPacketizerPacketHolder>();
				flushHolders.addAll(this.savedHolders);
				this.savedHolders.clear();

				List<LiveStreamPacketizerPacketHolder> saveList = new ArrayList<LiveStreamPacketizerPacketHolder>();

				int loopCount = 0;
				int maxLoops = flushHolders.size() * 10;

				while (flushHolders.size() > 0)
				{
					LiveStreamPacketizerPacketHolder flushHolder = flushHolders.remove(0);

					result = handleHolderInternal(flushHolder, true, 0);
					if (result.saveHolder)
					{
						saveList.add(flushHolder);
					}

					// A flush during replay means a chunk boundary was reached. Holders saved so
					// far in this pass go back to the front and are replayed into the new chunk.
					if (result.flushSavedHolders)
					{
						flushHolders.addAll(0, saveList);
						saveList.clear();

						if (flushHolders.size() <= 0)
							break;

						// The loop guard is ten times the number of holders at the start of the
						// flush. Past it, the chunk state is logged and the loop stops; holders
						// still in flushHolders are not put back into savedHolders.
						if (++loopCount > maxLoops)
						{
							saveList.clear();

							WMSLoggerFactory.getLogger(CLASS).warn(JSON.copyValueOf("", -19 - 36) + getContextStr(stream) + JSON.copyValueOf("", 25 * 55) + flushHolder.getType() + Base64.split(31 - 32, "") + flushHolder.getCodec() + Base64.split(59 * 53, "") + flushHolder.getTimecode());

							String resetStr = "";

							resetStr += Base64.split(1535 / 245, "") + this.chunkLastAudioTimecode;
							resetStr += JSON.copyValueOf("", 1088 / 158) + this.chunkHitEndKeyTimecode;
							resetStr += JSON.copyValueOf("", 33 - -46) + this.chunkStartTimecode;
							resetStr += Base64.split(9 * 31, "") + this.chunkStartTimecodePTS;
							resetStr += JSON.copyValueOf("", -38 - 35) + this.chunkStartKeyTimecode;
							resetStr += Base64.split(331 / 108, "") + this.chunkStopKeyTimecode;
							resetStr += JSON.copyValueOf("", 64 + 90) + this.chunkHitEndKey;

							resetStr += JSON.copyValueOf("", 42 + 123) + this.chunkCodecInfoAudio;
							resetStr += Base64.split(43 * 61, "") + this.chunkCodecInfoAudioSent;
							resetStr += Base64.split(887 / 131, "") + this.chunkCodecInfoVideo;
							resetStr += Base64.split(51 - 23, "") + this.chunkCodecInfoVideoSent;
							resetStr += Base64.split(-2 - -42, "") + this.chunkKeyCount;
							resetStr += JSON.copyValueOf("", 19 + 60) + this.chunkAudioInARowCount;
							resetStr += Base64.split(101 + 120, "") + this.chunkAudioDuration;

							WMSLoggerFactory.getLogger(CLASS).warn(JSON.copyValueOf("", 408 / 87) + getContextStr(stream) + JSON.copyValueOf("", 506 / 127) + resetStr);

							break;
						}
					}
				}

				// Holders still saved after replay wait in savedHolders for the next flush.
				this.savedHolders.addAll(saveList);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.split(11 * 17, "") + getContextStr(stream) + Base64.split(35 - 27, ""), e);
		}
	}

	/**
	 * Decides where one holder goes: it is dropped, saved for later, or added to the open chunk.
	 * It also decides whether the chunk ends after this holder. Chunk opening and closing are
	 * deferred through isChunkOpen, sendEndChunk and clearEndChunk so the writer sees boundaries
	 * in holder order.
	 */
	public HandlerHolderResult handleHolderInternal(LiveStreamPacketizerPacketHolder holder, boolean replay, int saveHolderSize)
	{
		HandlerHolderResult result = new HandlerHolderResult();
		long timecode = holder.getTimecode();
		// Boundary time starts from the millisecond timecode, not the holder's 90 kHz PTS.
		long timecodePTS = holder.getTimecode();
		int type = holder.getType();
		
		long pktPtsOffset = 0;

		if (type == 9 && holder.getPacket() != null)
			pktPtsOffset = FLVUtils.getVideoTimecodeOffset(holder.getPacket());
		
		if (this.chunkBreakOnPTS)
			timecodePTS = timecodePTS + pktPtsOffset; 
		
		long timecodeEnd = timecode + holder.getDuration();
		int codec = holder.getCodec();

		// Codec lock phase. With the default 9000 ms wait and a first holder at 1000 ms, the lock
		// happens at the first holder after 10000 ms, unless both codecs are known first or the
		// saved list grows past maxSaveHolderSize. The locking holder is saved and flushed, so it
		// is replayed with the others through the normal path below.
		if (!this.codecIsLocked)
		{
			if (this.codecLockStartTimecode == -1L)
				this.codecLockStartTimecode = timecode;

			if (this.videoCodec != -1 && this.audioCodec != -1)
			{
				this.codecIsLocked = true;
				result.saveHolder = true;
				result.flushSavedHolders = true;
			}
			else
			{
				// if we fill up our cache, lock the codec
				if (saveHolderSize > this.maxSaveHolderSize)
				{
					this.codecIsLocked = true;
					result.saveHolder = true;
					result.flushSavedHolders = true;
				}
				// if we wait past the waitForCodecTime, lock the codec
				else if (timecode - this.codecLockStartTimecode > this.waitForCodecTime)
				{
					this.codecIsLocked = true;
					result.saveHolder = true;
					result.flushSavedHolders = true;
				}
				else
				{
					result.saveHolder = true;
					return result;
				}
			}

			// Without a video codec, or when the writer does not packetize video, the stream
			// becomes audio-only, and video holders are then rejected below.
			if (this.codecIsLocked)
			{
				if (this.videoCodec == -1 || !this.chunkWriter.isPacketizeVideo())
				{
					this.streamMode = STREAMMODE_AUDIO;
				}
				return result;
			}
		}

		// Holders rejected here get an empty result: they are neither saved nor added, so they are
		// lost.
		if (type == 8)
		{
			if (!isValidAudioCodec(codec))
				return result;
		}
		else if (type == 9)
		{
			if (!isValidVideoCodec(codec) || this.streamMode == STREAMMODE_AUDIO)
				return result;
		}

		// A deferred end is carried out first, using this holder's timecode, and all per-chunk
		// tracking is cleared so this holder starts a new chunk.
		if (this.sendEndChunk || this.clearEndChunk)
		{
			if (this.sendEndChunk)
				endChunk(timecode);
			this.chunkLastAudioTimecode = -1;
			this.chunkHitEndKeyTimecode = -1;
			this.chunkStartTimecode = -1;
			this.chunkStartTimecodePTS = -1;
			this.chunkStartKeyTimecode = -1;
			this.chunkStopKeyTimecode = -1;
			this.chunkHitEndKey = false;
			this.chunkCodecInfoAudio = null;
			this.chunkCodecInfoAudioSent = false;
			this.chunkCodecInfoVideo = null;
			this.chunkCodecInfoVideoSent = false;
			this.chunkKeyCount = 0;
			this.chunkAudioInARowCount = 0;
			this.chunkAudioDuration = 0;
			this.clearEndChunk = false;
			this.sendEndChunk = false;
		}

		if (this.chunkStartTimecode == -1)
		{
			this.chunkStartTimecode = timecode;
			this.chunkStartTimecodePTS = timecodePTS;
		}

		boolean isEndChunk = false;

		// Audio and video path: chunks break on key frames, and audio is allowed to fill in up to
		// the boundary key frame's timecode.
		if (isValidVideoCodec(this.videoCodec) && isValidAudioCodec(this.audioCodec))
		{
			boolean forceBreak = false;
			if (type == 9)
			{

				this.chunkAudioInARowCount = 0;

				// After the boundary key frame, all video is saved for the next chunk. A second
				// key frame forces the break even if audio has not caught up.
				if (this.chunkHitEndKey)
				{
					result.saveHolder = true;
					forceBreak = holder.isKey();
				}
				else if (holder.isKey())
				{
					boolean codecChanged = false;

					MediaCodecInfoVideo codecInfo = (MediaCodecInfoVideo)(holder.getCodecInfo());

					if (codecInfo != null)
					{
						if (this.chunkCodecInfoVideo != null && !this.chunkCodecInfoVideo.equals(codecInfo))
							codecChanged = true;
						if (this.chunkCodecInfoVideo == null)
							this.chunkCodecInfoVideo = codecInfo;
					}

					if (this.didStreamReset)
					{
						codecChanged = true;
						this.didStreamReset = false;
					}

					this.chunkKeyCount++;

					if (this.chunkStartKeyTimecode < 0)
					{
						this.chunkStartKeyTimecode = timecodePTS;
						// For example, with a 10000 ms target and a first key PTS of 23500, the
						// stop time is (2 + 1) × 10000 = 30000.
						this.chunkStopKeyTimecode = ((timecodePTS / this.chunkDurationTarget) + 1L) * this.chunkDurationTarget;
					}

					// A key frame ends the chunk on a codec change, on exceeding maxChunkKeyCount,
					// on a PTS earlier than the chunk start, or on reaching the stop time. It is
					// saved so it opens the next chunk.
					if (codecChanged || this.chunkKeyCount > this.maxChunkKeyCount || timecodePTS < this.chunkStartTimecodePTS || timecodePTS >= this.chunkStopKeyTimecode)
					{
						this.chunkHitEndKeyTimecode = timecode;
						this.chunkHitEndKey = true;
						result.saveHolder = true;
					}
				}
			}
			else if (type == 8)
			{
				this.chunkAudioInARowCount++;

				// Audio duration is the gap between successive audio end times; the first audio in
				// a chunk adds 0, and a negative gap counts as 47 ms.
				long audioDuration = 0;
				if (this.chunkLastAudioTimecode >= 0)
					audioDuration = timecodeEnd - this.chunkLastAudioTimecode;
				if (audioDuration < 0)
					audioDuration = 47;

				this.chunkAudioDuration += audioDuration;

				if (this.chunkCodecInfoAudio == null)
					this.chunkCodecInfoAudio = (MediaCodecInfoAudio)(holder.getCodecInfo());

				this.chunkLastAudioTimecode = timecodeEnd;
			}

			// The chunk ends when 100 or more audio holders in a row add up to the target, which
			// covers stalled video. It also ends once a boundary key frame is pending and the
			// saved list is too large, a second key frame arrives, or audio has reached the key
			// frame's timecode. Audio that triggers the end is saved for the next chunk.
			if ((this.chunkAudioInARowCount >= 100 && this.chunkAudioDuration >= this.chunkDurationTarget) || (this.chunkHitEndKey && (saveHolderSize > this.maxSaveHolderSize || forceBreak || this.chunkLastAudioTimecode >= this.chunkHitEndKeyTimecode)))
			{
				isEndChunk = true;
				if (type == 8)
					result.saveHolder = true;
			}
		}
		else if (isValidVideoCodec(this.videoCodec))
		{
			if (holder.isKey())
			{
				boolean codecChanged = false;

				MediaCodecInfoVideo codecInfo = (MediaCodecInfoVideo)holder.getCodecInfo();

				if (codecInfo != null)
				{
					if (this.chunkCodecInfoVideo != null && !this.chunkCodecInfoVideo.equals(codecInfo))
						codecChanged = true;
					if (this.chunkCodecInfoVideo == null)
						this.chunkCodecInfoVideo = codecInfo;
				}

				if (this.didStreamReset)
				{
					codecChanged = true;
					this.didStreamReset = false;
				}

				this.chunkKeyCount++;

				if (this.chunkStartKeyTimecode < 0)
				{
					this.chunkStartKeyTimecode = timecodePTS;
					
					this.chunkStopKeyTimecode = ((timecodePTS / this.chunkDurationTarget) + 1L) * this.chunkDurationTarget;
				}

				if (codecChanged || this.chunkKeyCount > this.maxChunkKeyCount || timecodePTS < this.chunkStartTimecodePTS || timecodePTS >= this.chunkStopKeyTimecode)
				{
					this.chunkHitEndKeyTimecode = timecode;
					this.chunkHitEndKey = true;

					isEndChunk = true;
					result.saveHolder = true;
				}
			}
		}
		else
		{

			// Audio-only path: the chunk ends by elapsed time. With a start of 0 and a target of
			// 10000, a holder ending at 10000 is still added and the chunk closes after it. A
			// reset, too many saved holders, or a timecode before the start also ends it.
			boolean resetChunk = false;
			if (this.didStreamReset)
			{
				resetChunk = true;
				this.didStreamReset = false;
			}

			if (resetChunk || saveHolderSize > this.maxSaveHolderSize || timecodeEnd < this.chunkStartTimecode || (timecodeEnd - this.chunkStartTimecode) >= this.chunkDurationTarget)
			{
				isEndChunk = true;
			}
		}

		// Holders that are not saved open the chunk lazily at chunkStartTimecode, send each codec
		// info once per chunk, and are written only if the writer packetizes their type.
		if (!result.saveHolder)
		{
			if (!this.isChunkOpen)
			{
				startChunk(this.chunkStartTimecode);
				this.isChunkOpen = true;
			}

			if (holder.getType() == 8)
			{
				if (this.chunkCodecInfoAudio == null)
					this.chunkCodecInfoAudio = (MediaCodecInfoAudio)(holder.getCodecInfo());
			}

			if (this.chunkCodecInfoAudio != null && !this.chunkCodecInfoAudioSent)
			{
				this.chunkWriter.setCodecInfoAudio(this.chunkCodecInfoAudio);
				this.chunkCodecInfoAudioSent = true;
			}

			if (this.chunkCodecInfoVideo != null && !this.chunkCodecInfoVideoSent)
			{
				this.chunkWriter.setCodecInfoVideo(this.chunkCodecInfoVideo);
				this.chunkCodecInfoVideoSent = true;
			}

			boolean addToChunk = true;
			switch (holder.getType())
			{
				case 8:
					if (!this.chunkWriter.isPacketizeAudio())
					{
						addToChunk = false;
					}
					break;
				case 9:
					if (!this.chunkWriter.isPacketizeVideo())
					{
						addToChunk = false;
					}
					break;
				case 18:
					if (!this.chunkWriter.isPacketizeData())
					{
						addToChunk = false;
					}
					break;
				default:
					break;
			}

			if (addToChunk)
				addToChunk(holder);
		}

		// The writer's end is only requested if a chunk was actually opened. Tracking is always
		// cleared on the next holder, and saved holders are flushed into the new chunk.
		if (isEndChunk)
		{
			if (this.isChunkOpen)
			{
				this.sendEndChunk = true;
				this.isChunkOpen = false;
			}
			this.clearEndChunk = true;
			result.flushSavedHolders = true;
		}

		return result;
	}

	protected void startChunk(long timecode)
	{
		this.chunkWriter.startChunk(this.streamMode, this.videoCodec, this.audioCodec, timecode, null, null);
	}

	protected void endChunk(long timecode)
	{
		this.chunkWriter.endChunk(timecode);
	}

	protected void addToChunk(LiveStreamPacketizerPacketHolder holder)
	{
		this.chunkWriter.addToChunk(holder);
	}

	public int getAudioGroupCount()
	{
		return audioGroupCount;
	}

	/**
	 * Values of 0 or 1 send each audio holder on alone; larger values bundle that many.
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

	/**
	 * Milliseconds; used both as the key-frame stop step and as the audio-only chunk span.
	 */
	public void setChunkDurationTarget(int chunkDurationTarget)
	{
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
	 * Every codec check and all chunk output go through this writer, so it needs to be set before
	 * packets are handled.
	 */
	public void setChunkWriter(ILiveStreamPacketizerChunkWriter chunkWriter)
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

	public int getPacketSortTime()
	{
		return packetSortTime;
	}

	/**
	 * Zero or less bypasses the sorter; a positive value is passed to the sorter as its hold
	 * window.
	 */
	public void setPacketSortTime(int packetSortTime)
	{
		this.packetSortTime = packetSortTime;
	}

	public boolean isChunkBreakOnPTS()
	{
		return chunkBreakOnPTS;
	}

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

	/**
	 * Codec validity is decided by the chunk writer, not by this class.
	 */
	protected boolean isValidAudioCodec(int audioCodecID)
	{
		return this.chunkWriter.isValidAudioCodec(audioCodecID);
	}

	protected boolean isValidVideoCodec(int videoCodecID)
	{
		return this.chunkWriter.isValidVideoCodec(videoCodecID);
	}

}
