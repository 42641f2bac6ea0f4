/*
 * Turns a live stream's audio, video and data packets into Smooth Streaming fragments for the
 * packetizer passed to init. Each packet enters handlePacket, is optionally reordered by a sorter,
 * and then handlePacketSorted reads codec configuration into the audio and video media info,
 * rescales timecodes from milliseconds to 100-nanosecond units, and appends payloads to the open
 * audio or video fragment while also handing them to the packetizer. A closed fragment joins a
 * queue, and the build*FragmentHeaders methods write MP4 moof/mdat headers only for fragments
 * older than the read-ahead window, so each header can list the start times and durations of the
 * fragments that follow it. init must run before startStream, because startStream clears fragment
 * state through the packetizer.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.drm.playready.PlayReadyEncryptionResult;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadySampleData;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.dvr.impl.DvrPacketHandler;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerPendingFragment;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.ac3.AC3Frame;
import com.lanteza.wms.media.ac3.AC3Utils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.mp4.fragment.IMP4MediaPacket;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia;
import com.lanteza.wms.media.mp4.fragment.MP4TextTrackFragmentWriter;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.live.LiveReceiverPacketSorter;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class SmoothStreamingPacketHandler
{
	/**
	 * Split-out H.264 configuration from the last AVC sequence header; when still null at the
	 * first usable frame it is rebuilt from the stream's stored config packet, and video frames
	 * are dropped while it stays null.
	 */
	protected H264CodecConfigParts		 h264CodecConfigPart 		 = null;
	/**
	 * Decoded AVC configuration giving picture size and the NAL length-field size; it is set only
	 * from a sequence header in this stream, so it can be null when the parts came from the stored
	 * config packet.
	 */
	protected H264CodecConfigInfo		     h264CodecConfigInfo 		 = null;

	protected SmoothStreamingMediaInfoAudio mediaInfoAudio 			 = new SmoothStreamingMediaInfoAudio();
	/**
	 * Samples per audio frame from the last codec config; it stays -1 until AAC, MP3 or AC3
	 * configuration has been read, which keeps the sample-accurate timecode path switched off.
	 */
	protected int							audioSamplesPerFrame		 = -1;

	protected SmoothStreamingMediaInfoVideo	mediaInfoVideo			 = new SmoothStreamingMediaInfoVideo();
	/**
	 * Fragments still being filled; a packet that closes one sets the field to null, and the next
	 * kept packet opens a new one.
	 */
	protected SmoothStreamingPendingFragment pendingVideoFragment		 = null;
	protected SmoothStreamingPendingFragment pendingAudioFragment		 = null;
	
	/**
	 * Closed fragments waiting for headers; the first readAheadSize entries are kept back so later
	 * headers can carry their start times.
	 */
	protected List<SmoothStreamingPendingFragment> pendingVideoFragments = new ArrayList<SmoothStreamingPendingFragment>();
	protected List<SmoothStreamingPendingFragment> pendingAudioFragments = new ArrayList<SmoothStreamingPendingFragment>();
	
	/**
	 * Video frames are dropped until the first key frame after startStream, so each stream begins
	 * its first video fragment on a key frame.
	 */
	protected boolean						waitingForKeyFrame			 = true;

	/**
	 * Last accepted audio and video timecodes in 100 ns units, or -1 when unknown; a packet older
	 * than these is dropped instead of added.
	 */
	protected long                          lastAdjAudioTimecode         = -1;
	protected long                          lastAdjVideoTimecode         = -1;
	/**
	 * Each warning flag lets its warning be logged once, then stays false until a reset sets it
	 * back to true.
	 */
	protected boolean                       lastAdjAudioTimecodeWarning  = true;
	protected boolean                       lastAdjVideoTimecodeWarning  = true;
	protected boolean                       lastAudioCodecWarning        = true;

	/**
	 * Count of consecutive dropped backwards packets; once either goes past 10, handlePacketSorted
	 * calls resetStream.
	 */
	protected int							lastAdjAudioTimecodeBackwardsCount = 0;
	protected int							lastAdjVideoTimecodeBackwardsCount = 0;
	
	/**
	 * videoExists marks that an H.264 frame has been seen, which switches audio into the
	 * align-with-video rule; videoHitKeyFrame is set by each video key frame and cleared when an
	 * audio fragment is cut, so aligned audio cuts follow video key frames.
	 */
	protected boolean                       videoExists                  = false;
	protected boolean                       videoHitKeyFrame             = false;
	
	/**
	 * How many key frames in a row were refused as fragment boundaries because the open video
	 * fragment was shorter than the configured minimum.
	 */
	protected int                           videoMinDurationSkipBreakCount = 0;
	
	protected LiveStreamPacketizerSmoothStreaming smoothStreamingPacketizer = null;

	protected PlayReadyEncryptor				playReadyEncryptorAudio	= null;
	protected PlayReadyEncryptor				playReadyEncryptorVideo	= null;
	
	/**
	 * The first three closed video fragment durations are recorded for a single log line checked
	 * when the index reaches 3.
	 */
	protected long[]                        fragmentDurations            = new long[3];
	protected int							fragmentDurationIndex		 = 0;
	
	/**
	 * Reorders packets by timecode when packetSortTime is positive; replacing it throws away
	 * whatever it was holding.
	 */
	protected LiveReceiverPacketSorter		packetSorter			     = new LiveReceiverPacketSorter();
	protected List<SmoothStreamingPendingDataFragment> pendingDataFragments = new ArrayList<SmoothStreamingPendingDataFragment>();
	/**
	 * Absolute timecode in milliseconds of the last data-track callback, or -1 so the first packet
	 * triggers one.
	 */
	protected long							 lastLiveDataRequestTimecode  = -1;

	/**
	 * Audio clock counted in samples: the rate it was started at, the same rate as a BigInteger
	 * for the overflow-safe path, and the sample index of the last audio packet.
	 */
	protected long							 lastAudioAdjSampleRate		  	= -1; 
	protected BigInteger					 lastAudioAdjSampleRateObj		= null;
	protected long							 lastAudioAdjTimecode			= -1;
	protected boolean						 debugAudioAdjTimecodes	 		= false;
	/**
	 * Multiplier used instead of the long formula when the sample index is too large for that
	 * formula to stay in range.
	 */
	protected BigInteger					 audioAdjFactor					= new BigInteger(Base64.split(1080 / 201,"46789:;<"));
	
	public SmoothStreamingPacketHandler()
	{

	}

	/**
	 * Must be called before startStream or handlePacket, since nearly every other method reads the
	 * packetizer's settings through this field.
	 */
	public void init(LiveStreamPacketizerSmoothStreaming smoothStreamingPacketizer)
	{
		this.smoothStreamingPacketizer = smoothStreamingPacketizer;		
	}

	/**
	 * Clears all fragment state, including the packetizer's open audio and video fragments, and
	 * logs the start with the packetizer's context string.
	 */
	public void startStream(IMediaStream stream)
	{
		resetFragmentState();
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(Base64.split(-31 - -51,"") + smoothStreamingPacketizer.getContextStr() + "");
	}
	
	/**
	 * Lighter reset run after too many backwards timecodes: it forgets the last timecodes, warning
	 * flags, counters and sorter, but keeps the open and queued fragments, the key-frame wait and
	 * the codec warning flag.
	 */
	public void resetStream(IMediaStream stream)
	{
		lastAdjAudioTimecode          = -1;
		lastAdjVideoTimecode          = -1;
		lastAdjAudioTimecodeWarning   = true;
		lastAdjVideoTimecodeWarning   = true;
		lastAdjAudioTimecodeBackwardsCount = 0;
		lastAdjVideoTimecodeBackwardsCount = 0;
		videoMinDurationSkipBreakCount = 0;
		lastLiveDataRequestTimecode = -1;
		packetSorter = new LiveReceiverPacketSorter();
	}
	
	/**
	 * Full reset: every timing and warning field goes back to its start value, pending and queued
	 * fragments are dropped, and the packetizer's own audio and video fragments are cleared. It
	 * dereferences the packetizer, so it relies on init having run.
	 */
	private final void resetFragmentState()
	{
		waitingForKeyFrame = true;
		lastAdjAudioTimecode          = -1;
		lastAdjVideoTimecode          = -1;
		lastAdjAudioTimecodeWarning   = true;
		lastAdjVideoTimecodeWarning   = true;
		lastAudioCodecWarning 	      = true;
		lastAdjAudioTimecodeBackwardsCount = 0;
		lastAdjVideoTimecodeBackwardsCount = 0;
		videoMinDurationSkipBreakCount = 0;
		videoExists                   = false;
		videoHitKeyFrame              = false;
		fragmentDurations             = new long[3];
		fragmentDurationIndex         = 0;
		lastLiveDataRequestTimecode   = -1;
		packetSorter = new LiveReceiverPacketSorter();

		pendingAudioFragment		  = null;
		pendingVideoFragment          = null;
		pendingAudioFragments.clear();
		pendingVideoFragments.clear();
		
		pendingDataFragments.clear();

		smoothStreamingPacketizer.clearFragmentAudio();
		smoothStreamingPacketizer.clearFragmentVideo();
	}

	/**
	 * Sums the gaps between frame timecodes, replacing a negative gap with the last non-negative
	 * one, then adds the gap to endTimecode. Frames at 0, 400, 300 and 700 with end 1100 give 400
	 * + 400 + 400 + 400 = 1600. An empty frame list gives 0.
	 */
	public long recalculateDuration( SmoothStreamingPendingFragment fragment, long endTimecode)
	{
		// make sure this fragment has a non-negative duration so we don't create fragments that can't be played
		List<IMP4MediaPacket> mp4Packets = fragment.frames;
		long duration = 0;
		long lastTimecode = -1;
		long lastGoodDuration = 0;
		for (IMP4MediaPacket mp4Packet : mp4Packets)
		{
			long timecode = mp4Packet.getTimecode();
			if (lastTimecode >= 0)
			{
				long packetDuration = timecode - lastTimecode;
				if (packetDuration >= 0)
					lastGoodDuration = packetDuration;
				else
					packetDuration = lastGoodDuration;

				duration += packetDuration;
			}
			lastTimecode = timecode;
		}

		// Only when at least one frame was seen; a negative gap to the end also falls back to the
		// last good gap, which is 0 for a single-frame fragment.
		if (lastTimecode >= 0)
		{
			long packetDuration = endTimecode - lastTimecode;
			if (packetDuration < 0)
				packetDuration = lastGoodDuration;

			duration += packetDuration;
		}

		return duration;
	}
	
	/**
	 * With packetSortTime at 0 or below, packets go straight through; otherwise each is buffered
	 * in the sorter and only the packets the sorter releases for currentTimecode are processed, in
	 * the order it returns them.
	 */
	public void handlePacket( long currentTimecode, IMediaStream stream, AMFPacket packet)
	{
		if (smoothStreamingPacketizer.packetSortTime <= 0)
		{
			handlePacketSorted( currentTimecode, stream, packet);
			return;
		}
		
		packetSorter.addPacket(packet, currentTimecode);
		
		List<AMFPacket> packets = packetSorter.getPackets(currentTimecode, smoothStreamingPacketizer.packetSortTime);
		
		if (packets.size() > 0)
		{
			for(AMFPacket p : packets)
			{
				handlePacketSorted(currentTimecode, stream, p);
			}
		}
	}
	
	/**
	 * Every exception thrown while handling a packet is caught and logged, so a bad packet is
	 * skipped without stopping the stream. The backwards-timecode check after the catch still runs
	 * for every packet.
	 */
	public void handlePacketSorted(long currentTimecode, IMediaStream stream, AMFPacket packet)
	{
		long adjTimecode;
		int aacHeaderSize = 2;
		
		int packetType = packet.getType();
		int packetSize = packet.getSize();
		// Absolute timecode in milliseconds, multiplied next by 10000 into the 100 ns units used
		// for all fragment times, so 1500 ms becomes 15,000,000.
		adjTimecode    = packet.getAbsTimecode();
		
		adjTimecode *= 10000;
		
		try
		{
			// A data-track callback fires on the first packet and then once the absolute time has
			// moved dataEventFrequency milliseconds past the last one. With a frequency of 1000,
			// packets at 0 and 1000 trigger callbacks and one at 999 does not. This runs for every
			// packet type.
			if (smoothStreamingPacketizer.enableDataEvents && (lastLiveDataRequestTimecode == -1 || packet.getAbsTimecode() >= (lastLiveDataRequestTimecode+smoothStreamingPacketizer.dataEventFrequency)))
			{
				performDataTrackCallbacks(packet.getAbsTimecode());
				lastLiveDataRequestTimecode = packet.getAbsTimecode();
			}
			
			// data messages
			if ((packetType == 18 || packetType == 15) && smoothStreamingPacketizer.enableDataEvents)
			{
				IHTTPStreamerSmoothLivePacketizerDataHandler dataHandler = smoothStreamingPacketizer.getDataHandler();
				if (dataHandler != null)
				{
					dataHandler.onFillChunkDataPacket(packet);
				}
			}
			else if (packetType == 8) // audio
			{
				// An audio packet needs at least the flags byte and the byte after it, which for
				// AAC holds the packet type.
				if (packetSize < 2)
					return;

				byte[] audioData = packet.getData();
				int firstByte = audioData[0] & 0xff;
				int audioPacketType = audioData[1] & 0xff;
				int audioCodecId = FLVUtils.getAudioCodec(firstByte);

				// AAC, MP3 or AC3
				if (audioCodecId == 10 ||
					audioCodecId == 2 ||
					audioCodecId == 1)
				{
					// For AAC, type 1 carries frames; type 0 is the codec configuration, and any
					// other type is ignored.
					if (audioCodecId == 10 && audioPacketType != 1)
					{
						// AAC codec config
						if (audioPacketType == 0)
						{
	
							// Sample rate, channels and samples per frame are filled only when the
							// config decodes, but the FourCC, tag and wave-format data are set
							// either way.
							AACFrame aacFrame = AACUtils.decodeAACCodecConfig(audioData, aacHeaderSize);
							if (aacFrame != null)
							{
								mediaInfoAudio.setAudioSamplingRate(aacFrame.getSampleRate());
								mediaInfoAudio.setAudioChannels(aacFrame.getChannels());
								mediaInfoAudio.setAudioBitsPerSample(16);
								// Packet size is two bytes per channel, matching the 16 bits per
								// sample set just above.
								mediaInfoAudio.setAudioPacketSize(aacFrame.getChannels() << 1);
								
								audioSamplesPerFrame = aacFrame.getSampleCount();
							}
	
							mediaInfoAudio.setAudioFourCC(Base64.split(125 + 29,""));
							mediaInfoAudio.setAudioTag(Base64.split(58 - 24,""));
	
							byte[] aacCodecData = AACUtils.codecConfigToWaveFormatEX(audioData, aacHeaderSize, packetSize - aacHeaderSize);
							mediaInfoAudio.setAudioWaveFormatEx(aacCodecData);
						}
					}
					else
					{
						// MP3 and AC3 configuration is derived only once, from the first frame
						// seen while no wave-format data exists.
						if (audioCodecId == 2 && mediaInfoAudio.getAudioWaveFormatEx() == null)
						{
							// One FLV flags byte followed by the four-byte MP3 frame header.
							int mp3HeaderSize = 1 + 4;
							
							if (packetSize < mp3HeaderSize)
								return;
							
							byte[] header = new byte[4];
							System.arraycopy(audioData, 1, header, 0, header.length);
	
							byte mp3Codec[] = MP3Utils.mp3FrameToWaveFormatEX(header);
							if (mp3Codec != null)
								mediaInfoAudio.setAudioWaveFormatEx(mp3Codec);

							MP3HeaderData mp3Header = new MP3HeaderData();

							// A zero sync word means the header could not be parsed, so rate,
							// channels and samples per frame stay unset and the sample-accurate
							// clock stays off.
							int lastsyncword = MP3BufferedDecoder.syncHeader((byte) 0, header, mp3Header);
							if (lastsyncword != 0)
							{
								MP3BufferedDecoder.decodeHeader((int) lastsyncword, 0, mp3Header);
								int h_freq = MP3BufferedDecoder.frequency(mp3Header);
								int channelCount = 2;
								// Mode 3 is taken as one channel and modes 0 to 2 as two.
								switch (mp3Header.h_mode)
								{
									case 0:
									case 1:
									case 2:
										channelCount = 2;
										break;
									case 3:
										channelCount = 1;
										break;
								}
	
								mediaInfoAudio.setAudioSamplingRate(h_freq);
								mediaInfoAudio.setAudioChannels(channelCount);
								mediaInfoAudio.setAudioBitsPerSample(16);
								mediaInfoAudio.setAudioPacketSize(channelCount << 1);
								
								audioSamplesPerFrame = MP3BufferedDecoder.samples_per_frame(mp3Header);
							}

							mediaInfoAudio.setAudioFourCC(Base64.split(339 / 84,""));
							mediaInfoAudio.setAudioTag(mp3Header.h_layer < 3 ? JSON.copyValueOf("",6) : Base64.split(13 - -56,""));
							
							// For layers below 3 a warning with the codec name is logged once per
							// reset.
							if (mp3Header.h_layer < 3)
							{
								String codecName = JSON.copyValueOf("",56 - 43) + MP3Utils.layerToObjectType(mp3Header.h_layer);
								if (lastAudioCodecWarning)
								{
									WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(JSON.copyValueOf("", 791 / 147) + stream.getContextStr() + Base64.split(15 * 37, "") + codecName + JSON.copyValueOf("",11*41));
									lastAudioCodecWarning = false;
								}
							}

						}
						else if (audioCodecId == 1 && mediaInfoAudio.getAudioWaveFormatEx() == null && packetSize > 8)
						{
							// AC3 data follows the single flags byte, and the whole remainder is
							// decoded as one frame; packets of 8 bytes or fewer are skipped.
							int ac3HeaderSize = 1;
							int ac3DataSize = audioData.length - ac3HeaderSize;
							AC3Frame ac3Frame = AC3Utils.decodeAC3Frame(audioData, ac3HeaderSize, ac3DataSize);
							if (ac3Frame != null)
							{
								boolean isEAC3 = ac3Frame.isEAC3();
								byte[] ddbox = AC3Utils.ac3FrameToBox(ac3Frame);
								if (ddbox != null)
								{
									byte[] ac3Codec = AC3Utils.ac3FrameToSmoothPrivateData(ac3Frame, ddbox);
									if (ac3Codec != null)
									{
										mediaInfoAudio.setAudioWaveFormatEx(ac3Codec);
										mediaInfoAudio.setAudioSamplingRate(ac3Frame.getSampleRate());
										mediaInfoAudio.setAudioChannels(ac3Frame.getChannels());
										mediaInfoAudio.setAudioBitsPerSample(16);
										mediaInfoAudio.setAudioPacketSize(ac3DataSize);
										mediaInfoAudio.setAudioFourCC(isEAC3 ? Base64.split(51 * 33, "") : JSON.copyValueOf("", 1004 / 201));
										mediaInfoAudio.setAudioTag(JSON.copyValueOf("", 1482 / 233));
										audioSamplesPerFrame = ac3Frame.getSamplesPerFrame();
									}
								}
							}
						}

						// Audio frames are dropped until codec configuration has produced
						// wave-format data.
						if (mediaInfoAudio.getAudioWaveFormatEx() != null)
						{
							if (mediaInfoAudio.getAudioSamplingRate() > 0 && audioSamplesPerFrame > 0)
							{
								// The sample clock is kept only while the sample rate stays the
								// same; a new or changed rate restarts it from this packet's
								// timecode.
								if (lastAudioAdjSampleRate != -1 && lastAudioAdjSampleRate == mediaInfoAudio.getAudioSamplingRate())
								{
									// Predicts this packet's position as the previous sample index
									// plus one frame. At 44100 Hz, a packet at 1000 ms starts the
									// clock at 44100; the next, at 1023 ms, predicts 45124
									// samples, which rounds to 1023 ms, so the error is 0.
									long audioAdjTimecode = lastAudioAdjTimecode + audioSamplesPerFrame;
									long testTimecode = Math.round(audioAdjTimecode * 1000. / lastAudioAdjSampleRate);
									int timecodeErr = (int) Math.abs(testTimecode - packet.getAbsTimecode());
									if (debugAudioAdjTimecodes)
										System.out.println(Base64.split(102 - 58,"") + timecodeErr + Base64.split(1170 / 191,"") + testTimecode + "" + packet.getAbsTimecode() + "" + lastAudioAdjSampleRate);

									// Within 1 ms of the real timecode, the sample-accurate time
									// replaces the rounded one: 45124 × 10,000,000 / 44100 gives
									// 10,232,199 instead of 10,230,000.
									if (timecodeErr <= 1)
									{
										// Past this index, multiplying by 10,000,000 would
										// overflow a long, so BigInteger arithmetic is used.
										if (audioAdjTimecode >= 922337203685L)
											adjTimecode = new BigInteger(audioAdjTimecode+"").multiply(audioAdjFactor).divide(lastAudioAdjSampleRateObj).longValue();
										else
											adjTimecode = (audioAdjTimecode * 10000000) / lastAudioAdjSampleRate;
										
										lastAudioAdjTimecode = audioAdjTimecode;
									}
									else
									{
										// On a larger error the clock is resynced to this packet's
										// time, and this packet keeps its millisecond-based
										// timecode.
										lastAudioAdjTimecode = Math.round(packet.getAbsTimecode() * lastAudioAdjSampleRate / 1000.);
										if (debugAudioAdjTimecodes)
											System.out.println(JSON.copyValueOf("", 45 * 63) + lastAudioAdjTimecode);
									}
								}
								else
								{
									lastAudioAdjSampleRate = mediaInfoAudio.getAudioSamplingRate();
									lastAudioAdjSampleRateObj = new BigInteger(lastAudioAdjSampleRate+"");
									lastAudioAdjTimecode = Math.round(packet.getAbsTimecode() * lastAudioAdjSampleRate / 1000.);
								}
							}
	
							boolean startNewFragment = false;
							
							if (pendingAudioFragment != null)
							{
								// When aligned with video, an audio fragment with frames is cut
								// after a video key frame or once its summed frame durations pass
								// the maximum audio duration, scaled by 10000 into 100 ns units.
								if (videoExists && smoothStreamingPacketizer.alignAudioWithVideo)
								{
									startNewFragment = pendingAudioFragment.startTime >= 0 && pendingAudioFragment.frames.size() > 0 && (videoHitKeyFrame || pendingAudioFragment.durationAccum > smoothStreamingPacketizer.smoothFragmentMaximumAudioDuration * 10000);
								}
								else
								{
									// Otherwise a cut happens when time jumps back before the
									// fragment start, or when the elapsed time passes the target
									// audio duration scaled by 10000.
									startNewFragment = pendingAudioFragment.startTime >= 0 && (adjTimecode < pendingAudioFragment.startTime || (adjTimecode - pendingAudioFragment.startTime) > smoothStreamingPacketizer.smoothFragmentTargetAudioDuration * 10000);
								}
								
								if (startNewFragment)
								{
									videoHitKeyFrame = false;
									// The duration runs to this packet's timecode, which becomes
									// the next fragment's start; a negative result falls back to
									// recalculateDuration.
									pendingAudioFragment.duration = adjTimecode - pendingAudioFragment.startTime;
									// make sure this fragment has a non-negative duration so we don't create fragments that can't be played
									if (pendingAudioFragment.duration < 0)
										pendingAudioFragment.duration = recalculateDuration(pendingAudioFragment, adjTimecode);
									
									pendingAudioFragments.add(pendingAudioFragment);
									smoothStreamingPacketizer.endFragmentAudio(pendingAudioFragment.startTime, adjTimecode);
									
									// Headers come back only for fragments beyond the read-ahead
									// window, keyed by start time, and each is handed to the
									// packetizer together with the audio media info.
									Map<Long, SmoothStreamingFragmentHeader> fragmentHeaders = buildAudioFragmentHeaders(pendingAudioFragments);
		
									Iterator<Long> keys = fragmentHeaders.keySet().iterator();
	
									while (keys.hasNext())
									{
										Long timecode = keys.next();
										SmoothStreamingFragmentHeader fragmentHeader = fragmentHeaders.get(timecode);
										smoothStreamingPacketizer.setFragmentAudioHeader(timecode, fragmentHeader, mediaInfoAudio);
									}
	
									fragmentHeaders.clear();
									pendingAudioFragment = null;
								}
							}
	
							if (pendingAudioFragment == null)
							{
								pendingAudioFragment = new SmoothStreamingPendingFragment();
								// A new fragment reporting no start time (-1) starts at this
								// packet's timecode.
								if (pendingAudioFragment.startTime == -1)
									pendingAudioFragment.startTime = adjTimecode;
								
								smoothStreamingPacketizer.startFragmentAudio(pendingAudioFragment.startTime);
								
								// Sample data for PlayReady is collected only when the packetizer
								// has an audio encryptor.
								if (smoothStreamingPacketizer.playReadyEncryptorAudio != null)
									pendingAudioFragment.playReadySampleData = new PlayReadySampleData();
							}
							
							boolean timeBackwards = false;
	
							// A packet older than the last accepted one is counted and dropped,
							// and the last timecode is left unchanged.
							if (lastAdjAudioTimecode >= 0 && adjTimecode < lastAdjAudioTimecode)
							{
								if (lastAdjAudioTimecodeWarning)
								{
									WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(Base64.split(49 * 13, "") + smoothStreamingPacketizer.getContextStr() + JSON.copyValueOf("", 49 * 31) + adjTimecode + "" + lastAdjAudioTimecode);
									lastAdjAudioTimecodeWarning = false;
								}
								timeBackwards = true;
								
								lastAdjAudioTimecodeBackwardsCount++;
							}
							else 
							{
								if (lastAdjAudioTimecode >= 0)
								{
									// Adds the gap from the previous packet to the fragment's
									// accumulated duration; a zero gap is replaced with a value
									// derived from the sample rate and samples per frame (1024
									// when unknown).
									long frameDuration = (adjTimecode - lastAdjAudioTimecode);
									if (frameDuration <= 0)
									{
										int sampleRate = 48000;
										if (mediaInfoAudio != null)
											sampleRate = mediaInfoAudio.getAudioSamplingRate();
										
										frameDuration = sampleRate / (audioSamplesPerFrame > 0 ? audioSamplesPerFrame : 1024);
									}
									
									pendingAudioFragment.durationAccum += frameDuration;
								}
								
								lastAdjAudioTimecode = adjTimecode;
								
								lastAdjAudioTimecodeBackwardsCount = 0;
							}
							
							if (!timeBackwards)
							{
								// The payload skips the two-byte AAC header or the one-byte header
								// of other codecs.
								int audioPayloadOffset = audioCodecId == 10 ? 2 : 1; 
	
								SmoothStreamingMediaPacket mediaPacket = new SmoothStreamingMediaPacket();
								mediaPacket.setType(8);
								mediaPacket.setTimecode(adjTimecode);
	
								if (smoothStreamingPacketizer.playReadyEncryptorAudio != null)
								{
									// When encrypted, the packet carries the encryptor's output
									// fragments; if encryption returns null, the packet is still
									// added but with an empty fragment list.
									PlayReadyEncryptionResult result = PlayReadyUtils.encryptAudio(smoothStreamingPacketizer.playReadyEncryptorAudio, audioData, audioPayloadOffset, packetSize-audioPayloadOffset);
									if (result != null)
									{
										mediaPacket.setFragmentList(result.getFragments());
										pendingAudioFragment.playReadySampleData.add(result);
									}
								}
								else
									mediaPacket.getFragmentList().addPacketFragment(new PacketFragment(audioData, audioPayloadOffset, packetSize - audioPayloadOffset));
								
								// The packet goes to the packetizer under the fragment's start
								// time, and is also kept in the pending fragment for header
								// building and size totals.
								smoothStreamingPacketizer.addFragmentAudioMediaPacket(pendingAudioFragment.startTime, mediaPacket);
								
								pendingAudioFragment.frames.add(mediaPacket);
								pendingAudioFragment.size += mediaPacket.getSize();
							}
	
						}
						
					}
				}
			}
			else if (packetType == 9) // video
			{
				// Five bytes of FLV video header: flags, packet type and the three
				// composition-time bytes read by getVideoTimecodeOffset.
				if (packetSize < 5)
					return;

				byte[] videoData = packet.getData();
				int videoHeaderSize = 5;
				int videoDataSize = packetSize - videoHeaderSize;

				int firstByte = videoData[0] & 0xff;
				int videoPacketType = videoData[1] & 0xff;
				int videoCodecId = FLVUtils.getVideoCodec(firstByte);

				// H.264
				if (videoCodecId == 7)
				{
					// For H.264, packet type 1 carries frames; type 0 is the sequence header, and
					// any other type is ignored.
					if (videoCodecId == 7 && videoPacketType != 1)
					{
						// AVC sequence header
						if (videoPacketType == 0)
						{
							// The parts feed the codec private data, and the decoded info gives
							// the picture and display sizes.
							h264CodecConfigPart = H264Utils.breakApartAVCC(videoData, videoHeaderSize, videoDataSize);
							h264CodecConfigInfo = H264Utils.decodeAVCC(videoData, videoHeaderSize);
	
							if (h264CodecConfigPart != null)
							{
								byte[] h264CodecData = H264Utils.configPartsToSmoothPrivateData(h264CodecConfigPart);
								mediaInfoVideo.setVideoCodecPrivateData(h264CodecData);
							}
	
							mediaInfoVideo.setVideoWidth(h264CodecConfigInfo.width);
							mediaInfoVideo.setVideoHeight(h264CodecConfigInfo.height);
							mediaInfoVideo.setDisplayWidth(h264CodecConfigInfo.displayWidth);
							mediaInfoVideo.setDisplayHeight(h264CodecConfigInfo.displayHeight);
							mediaInfoVideo.setVideoFourCC(JSON.copyValueOf("",299 / 64));							
						}
					}
					else  
					{
						// Frame type 1 is a key frame; the composition offset below is converted
						// from milliseconds to 100 ns units.
						int frameType = FLVUtils.getFrameType(firstByte);

						int videoTSOffset = 0;

						videoExists = true;

						if (videoCodecId == 7 && packetSize >= 5)
						{
							// composition time offset in 100ns units
							videoTSOffset = FLVUtils.getVideoTimecodeOffset(videoData) * 10000;
						}

						// frame type 1 is a key frame
						if (waitingForKeyFrame && frameType != 1)
							return;
						else if (frameType == 1)
							videoHitKeyFrame = true;

						waitingForKeyFrame = false;

						if (h264CodecConfigPart == null)
						{
							AMFPacket configPacket = stream.getVideoCodecConfigPacket(packet.getAbsTimecode());
							if (configPacket != null)
							{
								h264CodecConfigPart = H264Utils.breakApartAVCC(configPacket.getData(), videoHeaderSize, configPacket.getSize() - videoHeaderSize);
							}
						}

						if (h264CodecConfigPart == null)
							return;

						if (pendingVideoFragment != null)
						{
							// Complete prior fragment

							boolean needNewFragment = frameType == 1 && pendingVideoFragment.frames.size() > 0;
							
							// A key frame arriving before the minimum duration is refused three
							// times in a row; the fourth forces the cut. With a 2000 ms minimum
							// and key frames every 500 ms, cuts land at about 2000 ms.
							if (needNewFragment && smoothStreamingPacketizer.smoothMinimumVideoFragmentDuration > 0)
							{		
								long duration = adjTimecode - pendingVideoFragment.startTime;
								if (duration > 0 && duration < (smoothStreamingPacketizer.smoothMinimumVideoFragmentDuration * 10000))
								{
									videoMinDurationSkipBreakCount++;
									if (videoMinDurationSkipBreakCount < 4)
										needNewFragment = false;
								}
							}
							
							if (needNewFragment)
							{
								// The duration runs to this key frame's timecode; a negative
								// result falls back to recalculateDuration.
								pendingVideoFragment.duration = adjTimecode - pendingVideoFragment.startTime;
								// make sure this fragment has a non-negative duration so we don't create fragments that can't be played
								if (pendingVideoFragment.duration < 0)
									pendingVideoFragment.duration = recalculateDuration(pendingVideoFragment, adjTimecode);
								
								pendingVideoFragments.add(pendingVideoFragment);
								
								smoothStreamingPacketizer.endFragmentVideo(pendingVideoFragment.startTime, adjTimecode);
	
								videoMinDurationSkipBreakCount = 0;
								
								// Only the first three durations are checked, because the index
								// equals the array length just once. An entry of 20,000,000 units
								// shows as 20,000,000 / 1,000,000 / 10 = 2.0 seconds, and any
								// value of 4.1 or more turns the log line into a warning.
								fragmentDurations[fragmentDurationIndex%fragmentDurations.length] = pendingVideoFragment.duration;
								fragmentDurationIndex++;
								if (fragmentDurationIndex == fragmentDurations.length)
								{
									String str = "";
									boolean fragmentDurationsOk = true;
									for(int i=0; i<fragmentDurations.length; i++)
									{
										if (i > 0)
											str += "";
										
										double fragmentDuration = fragmentDurations[i]/1000000L/10.;
										
										if (fragmentDuration >= 4.1)
											fragmentDurationsOk = false;
										
										str += fragmentDuration + "";
									}
									if (fragmentDurationsOk)
										WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(Base64.split(9 + 14,"") + smoothStreamingPacketizer.getContextStr() + Base64.split(458 / 74,"") + str + "");
									else
										WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(Base64.split(508/98, "") + smoothStreamingPacketizer.getContextStr() + Base64.split(33*43, "") + str +"");

								}
								
								// Video headers are built the same way as audio headers and stored
								// in the packetizer with the video media info.
								Map<Long, SmoothStreamingFragmentHeader> fragmentHeaders = buildVideoFragmentHeaders(pendingVideoFragments);
	
								Iterator<Long> keys = fragmentHeaders.keySet().iterator();
								while (keys.hasNext())
								{
									Long timecode = keys.next();
									SmoothStreamingFragmentHeader fragmentHeader = fragmentHeaders.get(timecode);
									smoothStreamingPacketizer.setFragmentVideoHeader(timecode, fragmentHeader, mediaInfoVideo);
								}
	
								fragmentHeaders.clear();
								pendingVideoFragment = null;
							}
						}

						if (pendingVideoFragment == null)
						{
							pendingVideoFragment = new SmoothStreamingPendingFragment();
							if (pendingVideoFragment.startTime == -1)
								pendingVideoFragment.startTime = adjTimecode;

							// The packetizer's video fragment is opened at this key frame's
							// timecode.
							smoothStreamingPacketizer.startFragmentVideo(adjTimecode);
							
							if (smoothStreamingPacketizer.playReadyEncryptorVideo != null)
								pendingVideoFragment.playReadySampleData = new PlayReadySampleData();
						}

						boolean timeBackwards = false;
	
						// A video packet older than the last accepted one is counted and dropped.
						if (lastAdjVideoTimecode >= 0 && adjTimecode < lastAdjVideoTimecode)
						{
							if (lastAdjVideoTimecodeWarning)
							{
								WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(JSON.copyValueOf("",277 / 41) + smoothStreamingPacketizer.getContextStr() + JSON.copyValueOf("",15*27) + adjTimecode + "" + lastAdjVideoTimecode);
								lastAdjVideoTimecodeWarning = false;
							}
							timeBackwards = true;
							
							lastAdjVideoTimecodeBackwardsCount++;
						}
						else
						{
							lastAdjVideoTimecode = adjTimecode;
							
							lastAdjVideoTimecodeBackwardsCount = 0;
						}
						
						if (!timeBackwards)
						{
							// convert NAL unit length fields to 4 bytes
							int lengthSize = 4;
							// Fragments use 4-byte NAL length fields; when the configured length
							// size differs, the payload is rewritten, and the rewritten buffer
							// holds only NAL data, so the header offset becomes 0.
							if (h264CodecConfigInfo != null)
							{
								lengthSize = h264CodecConfigInfo.getNALUnitLen();
							}
		
							if (lengthSize != 4)
							{
								byte[] fixedPayload = H264Utils.fixNALUnitSizeLen(videoData, videoHeaderSize, videoDataSize, lengthSize, 4);
								if (fixedPayload != null)
								{
									videoData = fixedPayload;
									videoHeaderSize = 0;
									videoDataSize = videoData.length;
								}
							}
	
							PacketFragmentList fragmentList = null;
	
							// From major version 2, the whole payload is stored as one fragment,
							// or as the encryptor's fragments when video is encrypted; earlier
							// versions split the payload into delimited NAL units using the
							// configuration parts.
							if (smoothStreamingPacketizer.smoothStreamingMediaMajorVersion >= 2)
							{
								if (smoothStreamingPacketizer.playReadyEncryptorVideo != null)
								{
									PlayReadyEncryptionResult result = PlayReadyUtils.encryptVideo(smoothStreamingPacketizer.playReadyEncryptorVideo, videoData, videoHeaderSize, videoDataSize, smoothStreamingPacketizer.smoothPlayReadyH264ClearSize);
									if (result != null)
									{
										fragmentList = result.getFragments();
										pendingVideoFragment.playReadySampleData.add(result);
									}
								}
								else
								{
									fragmentList = new PacketFragmentList();
									fragmentList.addPacketFragment(new PacketFragment(videoData, videoHeaderSize, videoDataSize));
								}
							}
							else
								fragmentList = H264Utils.breakH264PacketIntoDelimitedNALUnits(videoData, videoHeaderSize, videoDataSize, frameType, h264CodecConfigPart);
		
							// A null fragment list, from a failed encryption or split, drops the
							// frame.
							if (fragmentList != null)
							{
								SmoothStreamingMediaPacket mediaPacket = new SmoothStreamingMediaPacket();
								mediaPacket.setType(9);
								mediaPacket.getFragmentList().addPacketFragments(fragmentList);
								mediaPacket.setTimecode(adjTimecode);
								// The composition offset is stored so decode and presentation
								// order can differ.
								mediaPacket.setCTTS(videoTSOffset);
								mediaPacket.setFrameType(frameType);
	
								smoothStreamingPacketizer.addFragmentVideoMediaPacket(pendingVideoFragment.startTime, mediaPacket);
	
								pendingVideoFragment.frames.add(mediaPacket);
								// Size grows by the fragment list's size, which calculateBitrate
								// later reads as bytes.
								pendingVideoFragment.size += fragmentList.size();
							}
						}
					}
				}
			}

		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).error(Base64.split(95 + 41,""), ex);
		}

		// Checked after every packet, including ones that failed: more than 10 consecutive
		// backwards audio or video timecodes logs a warning and runs resetStream.
		if (lastAdjAudioTimecodeBackwardsCount > 10 || lastAdjVideoTimecodeBackwardsCount > 10)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(Base64.split(324 / 47,"") + smoothStreamingPacketizer.getContextStr() + JSON.copyValueOf("",2-29) + lastAdjAudioTimecodeBackwardsCount + "" + lastAdjVideoTimecodeBackwardsCount + Base64.split(4 - 31,""));
			lastAdjAudioTimecodeBackwardsCount = 0;
			lastAdjVideoTimecodeBackwardsCount = 0;
			resetStream(stream);
		}
	}

	/**
	 * Returns bits per second from the summed sizes and durations, with durations in 100 ns units:
	 * 500,000 bytes over 20,000,000 units gives 500,000 × 8 × 10,000,000 / 20,000,000 = 2,000,000.
	 * With zero total duration it returns 0.
	 */
	private final int calculateBitrate(List<SmoothStreamingPendingFragment> pendingFragments)
	{
		int bitrate = 0;
		long duration = 0;
		long size = 0;

		Iterator<SmoothStreamingPendingFragment> it = pendingFragments.iterator();

		while (it.hasNext())
		{
			SmoothStreamingPendingFragment fragment = it.next();
			duration += fragment.duration;
			size += fragment.size;
		}

		if (duration > 0)
			bitrate = (int) ((size * 8 * 10000000) / duration);

		return bitrate;
	}

	/**
	 * Writes headers while more than readAheadSize closed fragments are queued, removing the
	 * oldest each pass. With a read-ahead of 2, the first header appears once three fragments are
	 * queued. A fragment's end time is the next fragment's start.
	 */
	private final Map<Long, SmoothStreamingFragmentHeader> buildVideoFragmentHeaders(List<SmoothStreamingPendingFragment> pendingFragments)
	{
		Map<Long, SmoothStreamingFragmentHeader> fragmentHeaders = new HashMap<Long, SmoothStreamingFragmentHeader>();

		while (pendingFragments.size() > smoothStreamingPacketizer.readAheadSize)
		{
			// The bitrate is computed once, from every queued fragment, the first time a header is
			// built with no bitrate set.
			if (mediaInfoVideo.getVideoBitrate() <= 0)
			{
				int bitrate = calculateBitrate(pendingFragments);
				if (bitrate > 0)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(Base64.split(115 + 78,"") + smoothStreamingPacketizer.getContextStr() + Base64.split(59*43,"") + bitrate);
					mediaInfoVideo.setVideoBitrate(bitrate);
				}
			}

			try
			{
				SmoothStreamingPendingFragment pendingFragment = pendingFragments.remove(0);

				// The removed fragment ends where the next queued fragment begins, so queue order
				// must follow start time.
				long endTimecode = pendingFragments.get(0).startTime;

				MP4FragmentWriterContext fragmentWriterContext = new MP4FragmentWriterContext();
				
				MP4FragmentWriterMedia fragmentWriterMedia = new MP4FragmentWriterMedia();
				
				fragmentWriterMedia.packets = pendingFragment.frames;
				fragmentWriterMedia.lastTimecode = endTimecode;
				fragmentWriterMedia.timescaleAdjust = 1;
				
				fragmentWriterMedia.playReadySampleData = pendingFragment.playReadySampleData;
				// Collected encryption data is flushed before the writer reads it.
				if (fragmentWriterMedia.playReadySampleData != null)
					fragmentWriterMedia.playReadySampleData.flush();
				
				fragmentWriterMedia.startTimecode = pendingFragment.startTime;
				fragmentWriterMedia.duration = pendingFragment.duration;
				fragmentWriterMedia.readAheadDurations = new long[smoothStreamingPacketizer.readAheadSize];
				fragmentWriterMedia.readAheadStartTimes = new long[smoothStreamingPacketizer.readAheadSize];

				// The following readAheadSize fragments are described in this header and also
				// reported to the packetizer as read-ahead timecodes.
				for (int j = 0; j < smoothStreamingPacketizer.readAheadSize; j++)
				{
					fragmentWriterMedia.readAheadStartTimes[j] = pendingFragments.get(j).startTime;
					fragmentWriterMedia.readAheadDurations[j] = pendingFragments.get(j).duration;
					smoothStreamingPacketizer.addReadAheadTimecodeVideo(pendingFragments.get(j).startTime);
				}
				
				// The buffer holds only the moof box and the mdat header, whose size comes from
				// the media size; the frame data already went to the packetizer packet by packet.
				int headerSize = MP4FragmentWriter.getFragmentSize(fragmentWriterMedia, false);
				int data_size = MP4FragmentWriter.getMediaSize(fragmentWriterMedia);

				byte[] dataBuff = new byte[headerSize];
				int u = 0;
				
				u = MP4FragmentWriter.writeStartMOOF(dataBuff, u, fragmentWriterContext);
				u = MP4FragmentWriter.writeAtomMFHD(dataBuff, u, fragmentWriterContext, fragmentWriterMedia);
				u = MP4FragmentWriter.writeStartTRAF(dataBuff, u, fragmentWriterContext);
				u = MP4FragmentWriter.writeAtomTFHD(dataBuff, u, fragmentWriterContext, fragmentWriterMedia);
				u = MP4FragmentWriter.writeAtomTRUN(dataBuff, u, fragmentWriterContext, fragmentWriterMedia);
				u = MP4FragmentWriter.writeAtomSDTP(dataBuff, u, fragmentWriterContext, fragmentWriterMedia);
				
				// The PlayReady track box is written only for encrypted fragments; it must come
				// before the UUID box and the box closes, in this order, for the sizes from
				// getFragmentSize to match.
				if (fragmentWriterMedia.playReadySampleData != null)
					u = MP4FragmentWriter.writeAtomPlayReadyTrackUUID(dataBuff, u, fragmentWriterContext, fragmentWriterMedia);
				
				u = MP4FragmentWriter.writeAtomUUID(dataBuff, u, fragmentWriterContext, fragmentWriterMedia);
				u = MP4FragmentWriter.writeStopTRAF(dataBuff, u, fragmentWriterContext);
				u = MP4FragmentWriter.writeStopMOOF(dataBuff, u, fragmentWriterContext);
				u = MP4FragmentWriter.writeStartMDAT(dataBuff, u, fragmentWriterContext);
				u = MP4FragmentWriter.writeStopMDAT(dataBuff, u, fragmentWriterContext, data_size);
				
				SmoothStreamingFragmentHeader fragmentHeader = new SmoothStreamingFragmentHeader();
				fragmentHeader.setHeaderData(new PacketFragment(dataBuff, 0, headerSize));

				// Keyed by the fragment's start time, the same key used when its packets were
				// added to the packetizer.
				fragmentHeaders.put(new Long(pendingFragment.startTime), fragmentHeader);
			}
			catch(Exception ex)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).error(Base64.split(62 - 2,""), ex);
			}
		}

		return fragmentHeaders;
	}

	/**
	 * Audio counterpart of buildVideoFragmentHeaders with the same queue and read-ahead rules,
	 * setting the audio bitrate and reporting audio read-ahead timecodes.
	 */
	private final Map<Long, SmoothStreamingFragmentHeader> buildAudioFragmentHeaders(List<SmoothStreamingPendingFragment> pendingFragments)
	{
		Map<Long, SmoothStreamingFragmentHeader> fragmentHeaders = new HashMap<Long, SmoothStreamingFragmentHeader>();

		while (pendingFragments.size() > smoothStreamingPacketizer.readAheadSize)
		{
			if (mediaInfoAudio.getAudioBitrate() <= 0)
			{
				int bitrate = calculateBitrate(pendingFragments);
				if (bitrate > 0)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(Base64.split(59*13,"") + smoothStreamingPacketizer.getContextStr()+ JSON.copyValueOf("",125-42) + bitrate);
					mediaInfoAudio.setAudioBitrate(bitrate);
				}
			}

			try
			{
				SmoothStreamingPendingFragment pendingFragment = pendingFragments.remove(0);

				// The queue head must still hold a fragment here, since its start is the removed
				// fragment's end time.
				long endTimecode = pendingFragments.get(0).startTime;

				MP4FragmentWriterContext fragmentWriterContext = new MP4FragmentWriterContext();
				
				MP4FragmentWriterMedia fragmentWriterMedia = new MP4FragmentWriterMedia();
				
				fragmentWriterMedia.packets = pendingFragment.frames;
				fragmentWriterMedia.lastTimecode = endTimecode;
				fragmentWriterMedia.timescaleAdjust = 1;

				fragmentWriterMedia.playReadySampleData = pendingFragment.playReadySampleData;
				if (fragmentWriterMedia.playReadySampleData != null)
					fragmentWriterMedia.playReadySampleData.flush();

				fragmentWriterMedia.startTimecode = pendingFragment.startTime;
				fragmentWriterMedia.duration = pendingFragment.duration;

				fragmentWriterMedia.readAheadDurations = new long[smoothStreamingPacketizer.readAheadSize];
				fragmentWriterMedia.readAheadStartTimes = new long[smoothStreamingPacketizer.readAheadSize];

				for (int j = 0; j < smoothStreamingPacketizer.readAheadSize; j++)
				{
					fragmentWriterMedia.readAheadStartTimes[j] = pendingFragments.get(j).startTime;
					fragmentWriterMedia.readAheadDurations[j] = pendingFragments.get(j).duration;
					smoothStreamingPacketizer.addReadAheadTimecodeAudio(pendingFragments.get(j).startTime);
				}
				
				// Only the header is built here; the mdat payload is the audio packets already
				// added to the packetizer.
				int headerSize = MP4FragmentWriter.getFragmentSize(fragmentWriterMedia, false);
				int data_size = MP4FragmentWriter.getMediaSize(fragmentWriterMedia);

				byte[] dataBuff = new byte[headerSize];
				int u = 0;
				
				u = MP4FragmentWriter.writeStartMOOF(dataBuff, u, fragmentWriterContext);
				u = MP4FragmentWriter.writeAtomMFHD(dataBuff, u, fragmentWriterContext, fragmentWriterMedia);
				u = MP4FragmentWriter.writeStartTRAF(dataBuff, u, fragmentWriterContext);
				u = MP4FragmentWriter.writeAtomTFHD(dataBuff, u, fragmentWriterContext, fragmentWriterMedia);
				u = MP4FragmentWriter.writeAtomTRUN(dataBuff, u, fragmentWriterContext, fragmentWriterMedia);
				u = MP4FragmentWriter.writeAtomSDTP(dataBuff, u, fragmentWriterContext, fragmentWriterMedia);
				if (fragmentWriterMedia.playReadySampleData != null)
					u = MP4FragmentWriter.writeAtomPlayReadyTrackUUID(dataBuff, u, fragmentWriterContext, fragmentWriterMedia);
				
				u = MP4FragmentWriter.writeAtomUUID(dataBuff, u, fragmentWriterContext, fragmentWriterMedia);
				u = MP4FragmentWriter.writeStopTRAF(dataBuff, u, fragmentWriterContext);
				u = MP4FragmentWriter.writeStopMOOF(dataBuff, u, fragmentWriterContext);
				u = MP4FragmentWriter.writeStartMDAT(dataBuff, u, fragmentWriterContext);
				u = MP4FragmentWriter.writeStopMDAT(dataBuff, u, fragmentWriterContext, data_size);

				SmoothStreamingFragmentHeader fragmentHeader = new SmoothStreamingFragmentHeader();
				fragmentHeader.setHeaderData(new PacketFragment(dataBuff, 0, headerSize));

				fragmentHeaders.put(new Long(pendingFragment.startTime), fragmentHeader);
			}
			catch(Exception ex)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).error(JSON.copyValueOf("",645/133), ex);
			}
		}

		return fragmentHeaders;
	}
	
	/**
	 * Data-track fragments follow the same read-ahead queue, but the text payload is written into
	 * the buffer after the mdat header, so the buffer size is header plus payload. A null payload
	 * is written as an empty string.
	 */
	private final Map<Long, SmoothStreamingFragmentHeader> buildDataFragmentHeaders(List<SmoothStreamingPendingDataFragment> pendingDataFragments)
	{
		Map<Long, SmoothStreamingFragmentHeader> fragmentHeaders = new HashMap<Long, SmoothStreamingFragmentHeader>();

		while (pendingDataFragments.size() > smoothStreamingPacketizer.readAheadSize)
		{
			try
			{
				byte[] dataBuff;
				int headerSize;
				SmoothStreamingPendingDataFragment pendingDataFragment = pendingDataFragments.remove(0);

				String dataPayload = pendingDataFragment.dataPayload;
				if (dataPayload == null)
					dataPayload = "";
				
				long startTimecode = pendingDataFragment.startTime;
				long duration = pendingDataFragment.duration;

				MP4FragmentWriterContext fragmentWriterContext = new MP4FragmentWriterContext();
				
				MP4FragmentWriterMedia fragmentWriterMedia = new MP4FragmentWriterMedia();
				
				fragmentWriterMedia.timescaleAdjust = 1;
				
				fragmentWriterMedia.startTimecode = startTimecode;
				fragmentWriterMedia.duration = duration;

				fragmentWriterMedia.readAheadDurations = new long[smoothStreamingPacketizer.readAheadSize];
				fragmentWriterMedia.readAheadStartTimes = new long[smoothStreamingPacketizer.readAheadSize];

				// Read-ahead entries describe the queued data fragments that follow; no read-ahead
				// timecodes go to the packetizer for data.
				for (int j = 0; j < smoothStreamingPacketizer.readAheadSize; j++)
				{
					fragmentWriterMedia.readAheadStartTimes[j] = pendingDataFragments.get(j).startTime;
					fragmentWriterMedia.readAheadDurations[j] = pendingDataFragments.get(j).duration;
				}
				
				int data_size = dataPayload.length();
				int u = 0;
				
				headerSize = MP4TextTrackFragmentWriter.getFragmentSize(fragmentWriterMedia);
				dataBuff = new byte[data_size+headerSize];				
				u = MP4TextTrackFragmentWriter.writeStartMOOF(dataBuff, u, fragmentWriterContext);
				u = MP4TextTrackFragmentWriter.writeAtomMFHD(dataBuff, u, fragmentWriterContext, fragmentWriterMedia);
				u = MP4TextTrackFragmentWriter.writeStartTRAF(dataBuff, u, fragmentWriterContext);
				u = MP4TextTrackFragmentWriter.writeAtomTFHD(dataBuff, u, fragmentWriterContext, fragmentWriterMedia);
				u = MP4TextTrackFragmentWriter.writeAtomTRUN(dataBuff, u, fragmentWriterContext, fragmentWriterMedia);
				u = MP4TextTrackFragmentWriter.writeAtomSDTP(dataBuff, u, fragmentWriterContext, fragmentWriterMedia);
				u = MP4TextTrackFragmentWriter.writeAtomUUID(dataBuff, u, fragmentWriterContext, fragmentWriterMedia);
				u = MP4TextTrackFragmentWriter.writeStopTRAF(dataBuff, u, fragmentWriterContext);
				u = MP4TextTrackFragmentWriter.writeStopMOOF(dataBuff, u, fragmentWriterContext);
				
				u = MP4TextTrackFragmentWriter.writeStartMDAT(dataBuff, u, fragmentWriterContext);
				// The payload is copied at the position reached right after the mdat start.
				int offset = u;
				u = MP4TextTrackFragmentWriter.writeStopMDAT(dataBuff, u, fragmentWriterContext, data_size);
				System.arraycopy(dataPayload.getBytes(), 0, dataBuff, offset, dataPayload.length());

				SmoothStreamingFragmentHeader fragmentHeader = new SmoothStreamingFragmentHeader();
				fragmentHeader.setHeaderData(new PacketFragment(dataBuff, 0, data_size+headerSize));

				fragmentHeaders.put(new Long(pendingDataFragment.startTime), fragmentHeader);
			}
			catch(Exception ex)
			{
				WMSLoggerFactory.getLogger(DvrPacketHandler.class).error(JSON.copyValueOf("",49*27), ex);
			}
		}

		return fragmentHeaders;
	}
	
	/**
	 * Asks the data-track handler for the payload at this millisecond timecode, queues it as a
	 * fragment lasting dataEventFrequency, scaled to 100 ns units, and passes each finished header
	 * to the packetizer with that same duration. Nothing happens when no handler is set.
	 */
	public void performDataTrackCallbacks(long timecode)
	{
		IHTTPStreamerSmoothLivePacketizerDataTrackHandler dataTrackHandler = smoothStreamingPacketizer.getDataTrackHandler();
		if (dataTrackHandler == null)
			return;
		
		String payload = dataTrackHandler.getTrackData(timecode);
		long duration = smoothStreamingPacketizer.dataEventFrequency * 10000;
		
		SmoothStreamingPendingDataFragment pendingDataFragment = new SmoothStreamingPendingDataFragment();
		// Start time is converted from milliseconds to 100 ns units, the same scale used for audio
		// and video.
		pendingDataFragment.startTime = timecode*10000;
		pendingDataFragment.duration = duration;
		pendingDataFragment.dataPayload = payload;
		
		pendingDataFragments.add(pendingDataFragment);
		
		Map<Long, SmoothStreamingFragmentHeader> fragmentHeaders = buildDataFragmentHeaders(pendingDataFragments);
		Iterator<Long> keys = fragmentHeaders.keySet().iterator();
		while (keys.hasNext())
		{
			Long timecodeLong = keys.next();
			SmoothStreamingFragmentHeader fragmentHeader = fragmentHeaders.get(timecodeLong);
			smoothStreamingPacketizer.addDataFragment(timecodeLong, duration, fragmentHeader);
		}

		fragmentHeaders.clear();
	}

}
