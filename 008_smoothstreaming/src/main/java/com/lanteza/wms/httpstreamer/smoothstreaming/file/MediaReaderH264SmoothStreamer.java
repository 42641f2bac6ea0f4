/*
 * Serves Smooth Streaming fragmented MP4 from an MP4 file. indexEntry runs under the shared lock
 * and builds sorted maps of audio and video fragment start points, plus codec, bitrate and
 * duration media info for the index entry. getAudioFragment and getVideoFragment then look up one
 * span in those maps, read its packets while holding lock and optionally PlayReady-encrypt them or
 * attach the file's existing sample encryption data. Outside the lock they build moof/mdat bytes
 * through createAudioFragment or createVideoFragment. Fragment keys are timecodes relative to the
 * first fragment, in units of 10,000,000 per second. Until indexEntry has stored the maps, the
 * fragment methods return null.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyEncryptionResult;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadySampleData;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.httpstreamer.model.HTTPCryptoHolder;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerFileInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264Chunk;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264HTTPBase;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264Packet;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoAudio;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoVideo;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaPacket;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingPendingFragment;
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
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.mediareader.h264.atom.QTMediaCursor;
import com.lanteza.wms.stream.MediaReaderEncInfo;

import java.util.Iterator;
import java.util.SortedMap;
import java.util.TreeMap;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class MediaReaderH264SmoothStreamer extends MediaReaderH264HTTPBase implements IMediaReaderSmoothStreamer
{
	/**
	 * Crypto holder that also carries a sample description id, a key-frame flag and the Smooth
	 * packet the data belongs to, beside the timecode, type and byte range kept by
	 * HTTPCryptoHolder.
	 */
	class HTTPCryptoHolderSmooth extends HTTPCryptoHolder 
	{
		public long sampleDesc = -1L;
		public SmoothStreamingMediaPacket pendingFrame = null;
		public boolean isKey = false;
		
		public HTTPCryptoHolderSmooth(long timecode, long sampleDesc, boolean isKey, int type, byte[] data, int dataOffset, int dataLen, SmoothStreamingMediaPacket pendingFrame) {
			super(timecode, type, data, dataOffset, dataLen);
			this.sampleDesc = sampleDesc;
			this.isKey = isKey;	
			this.pendingFrame = pendingFrame;
		}
		
	}
	
	/**
	 * Class-wide defaults; the instance fields below start from these values.
	 */
	public static final int MINCHUNKDURATION = 10000;
	public static final int SORTBUFFERDURATION = 500;
	public static final int MAXCHUNKCOUNT = 10;
	public static final int PLAYLISTCHUNKCOUNT = 3;
	public static final int TARGETDURATION = 10000;
	public static final int ENCODINGSLOP = 100;
	
	public static final int BITRATESAMPLES = 1000;

	public static final int PLAYREADY_BUFFERSIZE = 2048;
	
	private int minChunkDuration = MINCHUNKDURATION;
	private int sortBufferDuration = SORTBUFFERDURATION;
	private int encodingSlop = ENCODINGSLOP;
	private int maxChunkCount = MAXCHUNKCOUNT;
	private int playlistChunkCount = PLAYLISTCHUNKCOUNT;
	private int targetDuration = TARGETDURATION;
	/**
	 * Kept per instance with a fixed start value and no matching constant.
	 */
	private int lookaheadChunkCount = 3;
	
	/**
	 * Major version checked in getVideoFragment: below 2, video samples are rewritten into
	 * delimited NAL units before packaging.
	 */
	protected int smoothStreamingMediaMajorVersion = 2;
	protected int smoothStreamingMediaMinorVersion = 0;
	/**
	 * Chosen before open; open copies them into the base class's openVideoTrack and
	 * openAudioTrack, so they decide which tracks are opened.
	 */
	protected boolean isSmoothVideo = false;
	protected boolean isSmoothAudio = false;
	
	protected IHTTPStreamerSession httpStreamerSession = null;
	/**
	 * Milliseconds: the largest gap allowed between the requested play start and the first
	 * keyframe at or after it before the previous keyframe is also indexed.
	 */
	protected int playStartTolerance = 500;
	/**
	 * Cleared by init only after the application properties have been read, so a call without an
	 * application context leaves it set and the read is tried again.
	 */
	protected boolean init = true;
	
	public static final int AUDIODURATIONTARGET = 2000;
	/**
	 * Milliseconds of audio after which indexEntry starts a new audio fragment.
	 */
	private int audioDurationTarget = AUDIODURATIONTARGET;
	
	public MediaReaderH264SmoothStreamer()
	{
	}
	
	/**
	 * Track choice and cursor type must be set before super.open, which opens the file with them.
	 */
	@Override
	public void open(String streamName, String filePath)
	{
		openVideoTrack = isSmoothVideo;
		openAudioTrack = isSmoothAudio;
		
		setCursorType(0);
		super.open(streamName, filePath);
	}

	/**
	 * Reads the file-read tuning from the application properties and then from the virtual host
	 * HTTP streamer properties. Each read takes the current value as its default, so the last
	 * property that is present wins and an absent one keeps the earlier value.
	 */
	public void init(HTTPStreamerSmoothStreamerIndexEntry indexEntry)
	{
		if(init) 
		{
			IHTTPStreamerApplicationContext appContext = indexEntry.getStreamerIndex().getAppContext();
			
			if(appContext != null) 
			{
				WMSProperties properties = appContext.getProperties();
				WMSProperties vhostProperties = appContext.getAppInstance().getHTTPStreamerProperties();

				// The four boolean reads alternate application and host properties under different
				// keys; the host value read last overrides the others when it is present.
				optimizeFileReads = properties.getPropertyBoolean(Base64.split(117 + 61, ""), optimizeFileReads);
				optimizeFileReads = vhostProperties.getPropertyBoolean(JSON.copyValueOf("", 742 / 165), optimizeFileReads);
				optimizeFileReads = properties.getPropertyBoolean(JSON.copyValueOf("", 111 - 48), optimizeFileReads);
				optimizeFileReads = vhostProperties.getPropertyBoolean(JSON.copyValueOf("", 591 / 132), optimizeFileReads);
				// Buffer size follows the same order: application value first, then the host value
				// if present.
				optimizeFileReadsBufferSize = properties.getPropertyInt(JSON.copyValueOf("", -46 - -37), optimizeFileReadsBufferSize);
				optimizeFileReadsBufferSize = vhostProperties.getPropertyInt(JSON.copyValueOf("", 2 + 100), optimizeFileReadsBufferSize);
				init = false;
			}
		}
	}
	
	/**
	 * Builds the fragment index for one entry. Audio and video are handled in turn, and all of it
	 * runs inside lock because it moves the shared cursor. Any exception is logged and ends the
	 * work early, leaving the entry partly filled.
	 */
	@Override
	public void indexEntry(HTTPStreamerSmoothStreamerIndexEntry indexEntry)
	{
		init(indexEntry);
		
		synchronized(lock)
		{
			try
			{
				long start = indexEntry.getPlayStart();
				long duration = indexEntry.getPlayDuration();
				indexEntry.getPlaySeek();
				
				// The moov atom supplies the PlayReady header info and both tracks; the cursor
				// used below walks the same file.
				QTAtommoov moov = container.getMoovAtom();
								
				indexEntry.setPlayReadyMediaInfo(moov.getPlayReadyInfo());
				
				QTAtomtrak audioTrack = moov.getAudioTrack(trackIndexAudio);
				// When there is no audio track, or the entry does not want audio, the else branch
				// clears the entry's audio flag so no audio is served.
				if (audioTrack != null && indexEntry.isAudio())
				{
					SmoothStreamingMediaInfoAudio mediaInfoAudio = indexEntry.getMediaInfoAudio();

					double bitrate = 0;
					long sampleBitrateTS = audioTrack.getMdiaAtom().getTimescale();
					long sampleBitrateDur = audioTrack.getMdiaAtom().getDuration();
					// Despite its name this is the track length in seconds: duration divided by
					// timescale. For example 900000 / 90000 = 10 s.
					bitrate = (double)sampleBitrateDur / (double)sampleBitrateTS;

					if (bitrate >= 0)
					{
						// Total track bytes times 8 over seconds gives bits per second: 10,000,000
						// bytes over 10 s gives 8,000,000.
						int calculatedBitrate = (int)Math.round(((long)cursor.audioGetTotalTrackSize()*8L) / bitrate);
						mediaInfoAudio.setAudioBitrate(calculatedBitrate);
						indexEntry.setEntryBitrateAudio(calculatedBitrate);
					}
										
					// get audio encryption setting
					isPlayReadyEncryptedAudio = audioTrack.isPlayReadySampleInfo();
					// The decrypt decision depends on the encryption info, not on the track, so
					// the video pass below sets the same entry flag again.
					indexEntry.setPlayReadyDecrypt(isPlayReadyDecryptRequired());
					
					extractCodecInfoAudio(audioTrack, indexEntry.getCodecInfoAudio());
					
					// Converts the track duration in media timescale units to the
					// 10,000,000-per-second scale used by every fragment key and timecode.
					long audioTimecodeSL = cursor.audioTimecodeToTimeSL(sampleBitrateDur);
					mediaInfoAudio.setAudioTrackDuration(audioTimecodeSL);
					
					// Keys are fragment start times relative to the first fragment, so the first
					// key is 0. TreeMap keeps them ordered for the tailMap lookups in
					// getAudioFragment.
					SortedMap<Long, SmoothStreamerIndexBaseFrag> audioFrags = new TreeMap<Long, SmoothStreamerIndexBaseFrag>();
					indexEntry.setAudioFrags(audioFrags);
					
					long samples = cursor.getAudioSampleCount();
					long smoothBaseTimecode = -1;
					// Absolute timecode of the first fragment, subtracted from every later one to
					// form map keys; -1 until the first fragment is added.
					if (samples >= 0)
					{
						long lastFragTimecode = 0;
						long videoStartTimecodeMS = 0;
						
						// For a clipped start, audio is lined up with the video start stored on
						// the shared streamer index. In this method audio runs before video, so
						// the value read here comes from an earlier call on the same index.
						if (start > 0)
						{
							videoStartTimecodeMS = indexEntry.getStreamerIndex().getIndexVideoStartTimecode();
						}
						else
						{
							// Playing from the beginning seeds a fragment at key 0, sample 0, so
							// the first fragment always starts at the file start.
							smoothBaseTimecode = 0;
							audioFrags.put(new Long(0L), new SmoothStreamerIndexAudioFrag(0L, 0L));
						}

						// Set after the first sample that reaches the start point has been
						// processed, so the alignment block runs only once.
						boolean first = false;

						long timeScale = cursor.getAudioTimescale();

						long firstFragStartSample = 0;
						long firstFragStartTimecode = 0;
						long startTimecodeMS = 0;

						long lastSampleRate = -1;
						long lastSampleCnt = -1;
						long lastDescId = -1;
						long sampleRate = -1;
						long sampleCnt = -1;
						
						long descId = -1;

						// Walks every audio sample except the last one, deriving its timecode in
						// media units, milliseconds and the 10,000,000-per-second scale.
						for (long s = 0L ; s < samples-1; s++)
						{
							long timecode = cursor.audioSampleToTimecode(s);
							
							long timecodeMillis = cursor.audioTimecodeToTimeMillis(timecode);
							
							long timecodeSL = cursor.audioTimecodeToTimeSL(timecode);
							
							descId = (long)cursor.getSampleDesc();
							
							// This branch decodes AAC codec config, and it does so only when the
							// sample description id changes. Its sample rate and per-frame sample
							// count drive the timecode rebuild below.
							if (audioCodec == 10)
							{
								if (lastDescId != descId)
								{
									byte[] config = getAudioCodecConfig(descId);
									
									if (config != null)
									{
										AACFrame aacFrame = AACUtils.decodeAACCodecConfig(config, 0);

										if (aacFrame != null)
										{
											sampleRate = aacFrame.getSampleRate();
											sampleCnt = aacFrame.getSampleCount();
										}
									}
									
									lastDescId = descId;
								}

								// rebuild the timecode from the AAC frame sample count when the track timescale differs from the sample rate
								if (sampleRate > 0 && timeScale != sampleRate)
								{
									// Counts samples at a steady rate. Example: rate 44100, 1024
									// samples per frame, previous count 0 gives ts = 1024 and 23
									// ms. If the track time is within 1 ms of that, timecodeSL
									// becomes 1024 * 10,000,000 / 44100 = 232199.
									if (lastSampleRate != -1 && lastSampleRate == sampleRate)
									{
										long ts = lastSampleCnt+sampleCnt;
										long newTimecodeMS = Math.round(ts * 1000.0 / lastSampleRate);

										int diff = (int)Math.abs(newTimecodeMS-timecodeMillis);
										if (diff <= 1)
										{
											timecodeSL = ts * 10000000L / lastSampleRate;

											lastSampleCnt = ts;
										}
										else
										{
											// On a larger drift the count is resynced from the
											// track's millisecond time and the track's own
											// timecodeSL is kept for this sample.
											lastSampleCnt = (long)Math.round(timecodeMillis*lastSampleRate/1000.0);
										}
									}
									else
									{
										lastSampleRate = sampleRate;
										// Rate seen for the first time or changed: the running
										// count starts from this sample's millisecond time.
										lastSampleCnt = (long)Math.round(timecodeMillis*lastSampleRate/1000.0);
									}
								}
							}

							// align the first audio fragment with the video start keyframe
							if (!first && start > 0)
							{
								// Samples before the video start are skipped while the last one is
								// remembered, so that it can be chosen if it lies closer.
								if (timecodeMillis < videoStartTimecodeMS) 
								{
									firstFragStartSample = s;
									firstFragStartTimecode = timecode;
									startTimecodeMS = timecodeMillis;
									
									continue;
								}
								
								long deltaTimecodeMS = Math.abs(timecodeMillis - videoStartTimecodeMS);
								if (Math.abs(startTimecodeMS - videoStartTimecodeMS) < deltaTimecodeMS)
								{
									// The earlier sample is closer, so the loop index and
									// millisecond time roll back to it. Because s is reset, the
									// loop then goes on from the sample after it and revisits
									// samples already passed.
									s = firstFragStartSample;
									timecode = firstFragStartTimecode;
									timecodeMillis = startTimecodeMS;
								}
									
								if (smoothBaseTimecode < 0)
									smoothBaseTimecode = timecodeSL;

								SmoothStreamerIndexAudioFrag frag = new SmoothStreamerIndexAudioFrag(timecodeSL, s);

								// The first aligned fragment sets smoothBaseTimecode, so its key
								// is 0.
								audioFrags.put(new Long(timecodeSL-smoothBaseTimecode), frag);

								lastFragTimecode = timecodeMillis;
							}

							// Also set when start is 0, so the alignment block never runs for an
							// unclipped play.
							first = true;
							
							// Past the play window: the last fragment's end is capped at start +
							// duration, converted from milliseconds to the fragment scale by
							// multiplying by 10,000 (e.g. 60000 ms becomes 600,000,000), and
							// indexing stops.
							if (duration > 0 && timecodeMillis >= (start+duration))
							{
								if (audioFrags.size() > 0)
									((SmoothStreamerIndexBaseFrag)audioFrags.get(audioFrags.lastKey())).endTimecode = ((start+duration)*10000L);
								break;
							}

							// A new fragment starts once audioDurationTarget milliseconds have
							// passed since the last one. With the default 2000, fragments begin
							// near 0, 2000, 4000 ms and so on.
							if ((timecodeMillis-lastFragTimecode) >= audioDurationTarget)
							{
								if (smoothBaseTimecode < 0)
									smoothBaseTimecode = timecodeSL;

								SmoothStreamerIndexAudioFrag frag = new SmoothStreamerIndexAudioFrag(timecodeSL, s);
								
								audioFrags.put(new Long(timecodeSL-smoothBaseTimecode), frag);
								
								lastFragTimecode = timecodeMillis;
							}
						}
					}
					
					// Codec private data for the manifest, stored as the WaveFormatEx bytes at the
					// end of the audio pass; it stays null for codecs no branch handles.
					byte[] codecPrivateData = null;
					if (audioCodec == 10)
					{
						// Uses the config of sample description 0 for the whole track.
						byte[] decoderInfo = getAudioCodecConfig(0L);

						if (decoderInfo != null)
						{
							codecPrivateData = AACUtils.codecConfigToWaveFormatEX(decoderInfo, 0, decoderInfo.length);
							
							AACFrame frame = AACUtils.decodeAACCodecConfig(decoderInfo, 0);
							if (frame != null)
							{
								mediaInfoAudio.setAudioSamplingRate(frame.getSampleRate());
								mediaInfoAudio.setAudioChannels(frame.getChannels());
								mediaInfoAudio.setAudioBitsPerSample(16);
								// Packet size is channels times two bytes, matching the 16 bits
								// per sample set just above: stereo gives 4.
								mediaInfoAudio.setAudioPacketSize(frame.getChannels()<<1);
							}
							
							mediaInfoAudio.setAudioFourCC(Base64.split(51 * 45, ""));
							mediaInfoAudio.setAudioTag(Base64.split(122 - 67, ""));
						}						
					}
					else if (audioCodec == 1)
					{
						byte[] decoderInfo = null;
						boolean ec3 = false;
						
						// The AC-3 style config is taken from a dac3 box, or failing that from a
						// dec3 box, which sets the ec3 flag used for parsing and for the FourCC
						// choice.
						QTAtomstbl atomstbl = audioTrack == null ? null : audioTrack.getMdiaAtom().getMinfAtom().getStblAtom();
						if (atomstbl != null)
						{
							decoderInfo = atomstbl.getDAC3Data();
							
							if (decoderInfo == null)
							{
								decoderInfo = atomstbl.getDEC3Data();
								ec3 = true;
							}
							
							if (decoderInfo != null)
							{
								AC3Frame frame = AC3Utils.boxToAC3Frame(decoderInfo, 0, decoderInfo.length, ec3);

								if (frame != null)
								{
									codecPrivateData = AC3Utils.ac3FrameToSmoothPrivateData(frame, decoderInfo);

									// A fresh cursor on the audio track, separate from the shared
									// one; its current sample size becomes the packet size.
									QTMediaCursor cursor = new QTMediaCursor(audioTrack);
									
									mediaInfoAudio.setAudioSamplingRate(frame.getSampleRate());
									mediaInfoAudio.setAudioChannels(frame.getChannels());
									mediaInfoAudio.setAudioBitsPerSample(16);
									mediaInfoAudio.setAudioPacketSize((int)cursor.getSize());
									mediaInfoAudio.setAudioFourCC(ec3?JSON.copyValueOf("", 21 * 25):JSON.copyValueOf("", 23 * 49));
									mediaInfoAudio.setAudioTag(Base64.split(45 * 9, ""));
								}
							}
						}
					}
					else if (audioCodec == 2)
					{
						// This branch handles MP3 data through the shared cursor. It scans for the
						// first packet of type 8 and parses that sample's frame header.
						boolean found = false;
						
						while(true) 
						{
							int packetType = cursor.getCurrentType();
							
							cursor.getSample();

						    if (packetType == 8)
						    {
								long pos = cursor.getFileLoc();
								int dataLen = (int)cursor.getSize();
								byte[] data = null;
								int decoderInfoDataLen = 4;
								
								// Only the first 4 bytes, the frame header, are used; shorter
								// samples are skipped. A short read also drops the data.
								if (dataLen >= decoderInfoDataLen)
								{
									data = new byte[dataLen];
									// The file stream is shared, so seek and read are done
									// together under its monitor.
									synchronized (videoFileStream)
									{
										videoFileStream.seek(pos);
										if (videoFileStream.read(data, 0, dataLen) != dataLen)
											data = null;
									}
								}
															
						        if (data != null)
						        {
									byte[] decoderInfo = new byte[decoderInfoDataLen];

									System.arraycopy(data, 0, decoderInfo, 0, decoderInfo.length);

									codecPrivateData = MP3Utils.mp3FrameToWaveFormatEX(decoderInfo);

									MP3HeaderData mp3HeaderData = new MP3HeaderData();
									// The sync header is checked first; without it sampling rate
									// and channels stay unset, but the FourCC and tag below are
									// still written.
									int syncHeader = MP3BufferedDecoder.syncHeader((byte)0x00, decoderInfo, mp3HeaderData);

									if (syncHeader != 0)
									{
										MP3BufferedDecoder.decodeHeader(syncHeader, 0, mp3HeaderData);

										int channels = 2;
										int samplingRate = MP3BufferedDecoder.frequency(mp3HeaderData);
										int channelMode = mp3HeaderData.h_mode;
										// Every mode but 3 maps to two channels; mode 3 gives one.
										// Any other value keeps the default of 2.
										switch (channelMode)
										{
										case 0: // Stereo;
											channels = 2;
											break;
										case 1: // Joint Stereo;
											channels = 2;
											break;
										case 2: // Dual Channel;
											channels = 2;
											break;
										case 3: // Single Channel;
											channels = 1;
											break;
										}
																
										mediaInfoAudio.setAudioSamplingRate(samplingRate);
										mediaInfoAudio.setAudioChannels(channels);
										mediaInfoAudio.setAudioBitsPerSample(16);
										mediaInfoAudio.setAudioPacketSize(channels<<1);
									}

									mediaInfoAudio.setAudioFourCC(JSON.copyValueOf("", 514 / 97));
									int mpegLayer = mp3HeaderData.h_layer;
									// The MPEG layer from the header picks between two audio tags.
									if(mpegLayer < 3)
                                        mediaInfoAudio.setAudioTag(JSON.copyValueOf("", -13 - -36));
                                    else
                                        mediaInfoAudio.setAudioTag(Base64.split(879 / 223, ""));

									found = true;
						        }
						    }
							
						    // The scan ends at the first usable header or at the end of the track.
						    // rewind then resets the cursor so later reads start from the
						    // beginning.
						    cursor.moveNextSample();
						    
						    if (found || cursor.isAtEnd())
						    {
						    	rewind();
								break;
						    }
						}
					}
					
					mediaInfoAudio.setAudioWaveFormatEx(codecPrivateData);
				}
				else
					indexEntry.setAudio(false);
 
				// The video pass mirrors the audio pass: no track, or no video wanted, clears the
				// entry's video flag.
				QTAtomtrak videoTrack = moov.getVideoTrack(trackIndexVideo);
				if (videoTrack != null && indexEntry.isVideo())
				{
					SmoothStreamingMediaInfoVideo mediaInfoVideo = indexEntry.getMediaInfoVideo();
					
					QTAtomstbl atomstbl = videoTrack == null ? null : videoTrack.getMdiaAtom().getMinfAtom().getStblAtom();

					// get video encryption setting
					isPlayReadyEncryptedVideo = videoTrack.isPlayReadySampleInfo();	
					// Writes the same decrypt flag the audio pass wrote; the result depends only
					// on the encryption info.
					indexEntry.setPlayReadyDecrypt(isPlayReadyDecryptRequired());
					
					extractCodecInfoVideo(videoTrack, indexEntry.getCodecInfoVideo());
					
					SortedMap<Long, SmoothStreamerIndexBaseFrag> videoFrags = new TreeMap<Long, SmoothStreamerIndexBaseFrag>();
					indexEntry.setVideoFrags(videoFrags);
					
					// Keyframe sample, fragment timecode and millisecond time of the last keyframe
					// before the requested start, kept in case it must be indexed.
					long lastKeyFrame = 0;
					long startTimecodeSL = 0;
					long lastKeyFrameTimecode = 0;
					long smoothBaseTimecode = -1;
					long keyFramesCount = cursor.getVideoKeyFrameCount();
					
					// A track without keyframes only logs a warning and gets an empty fragment
					// map.
					if (keyFramesCount <= 0 && videoTrack != null)
						WMSLoggerFactory.getLogger(MediaReaderH264SmoothStreamer.class).warn(JSON.copyValueOf("", 43 * 23) + stream.getContextStr() + JSON.copyValueOf("", -63 - -26));
					
					if (keyFramesCount > 0)
					{
						boolean first = false;
						boolean needStartTimecodeMS = true;
						
						// Each keyframe starts a video fragment; negative sample numbers are
						// skipped.
						for (int i = 0 ; i < keyFramesCount; i++)
						{
							long keyFrameSample = cursor.getVideoKeyFrameSample(i);
							if (keyFrameSample >= 0)
							{
								long timecode = cursor.videoSampleToTimecode(keyFrameSample);

								long timecodeMillis = cursor.videoTimecodeToTimeMillis(timecode);
								
								long timecodeSL = cursor.videoTimecodeToTimeSL(timecode);

								// Keyframes before a clipped start are only remembered. At the
								// first one at or after start, one check decides whether the
								// previous keyframe is also indexed.
								if (!first && start > 0)
								{
									if (timecodeMillis < start)
									{
										lastKeyFrame = keyFrameSample;
										startTimecodeSL = timecodeSL;
										lastKeyFrameTimecode = timecodeMillis;
																				
										continue;
									}
									
									// start from the preceding keyframe when this one is too far from the requested start
									if (Math.abs(timecodeMillis - start) > playStartTolerance)
									{
										// The preceding keyframe becomes the index video start,
										// which the audio pass of later calls aligns to.
										// needStartTimecodeMS stops the keyframe below from
										// overwriting it.
										if (needStartTimecodeMS)
										{
											indexEntry.getStreamerIndex().setIndexVideoStartTimecode(lastKeyFrameTimecode);

											needStartTimecodeMS = false;
										}
										
										if (smoothBaseTimecode < 0)
											smoothBaseTimecode = startTimecodeSL;
											
										// Indexed at the remembered keyframe, and as the base it
										// gets key 0.
										SmoothStreamerIndexVideoFrag frag = new SmoothStreamerIndexVideoFrag(startTimecodeSL, lastKeyFrame);

										videoFrags.put(new Long(startTimecodeSL-smoothBaseTimecode), frag);
									}
								}

								first = true;

								// Unlike audio, the cut uses a strict comparison: a keyframe
								// exactly at start + duration is still indexed.
								if (duration > 0 && timecodeMillis > start+duration)
								{
									if (videoFrags.size() > 0)
										((SmoothStreamerIndexBaseFrag)videoFrags.get(videoFrags.lastKey())).endTimecode = ((start+duration)*10000L);
									break;
								}								

								// With no earlier keyframe chosen, the first indexed keyframe's
								// time is published as the video start on the shared index.
								if (needStartTimecodeMS)
								{
									indexEntry.getStreamerIndex().setIndexVideoStartTimecode(timecodeMillis);

									needStartTimecodeMS = false;
								}
																
								// The first indexed keyframe sets the base, so its key is 0; later
								// keys measure from it.
								if (smoothBaseTimecode < 0)
									smoothBaseTimecode = timecodeSL;

								SmoothStreamerIndexVideoFrag frag = new SmoothStreamerIndexVideoFrag(timecodeSL, keyFrameSample);

								videoFrags.put(new Long(timecodeSL-smoothBaseTimecode), frag);
							}
						}
					}
										
					// As for audio, this is seconds (duration over timescale), and bytes * 8 /
					// seconds gives bits per second.
					double bitrate = 0.0;
					long sampleBitrateTS = videoTrack.getMdiaAtom().getTimescale();
					long sampleBitrateDur = videoTrack.getMdiaAtom().getDuration();
					bitrate = (double)sampleBitrateDur / (double)sampleBitrateTS;

					if (bitrate >= 0)
					{
						int calculatedBitrate = (int)Math.round(((long)cursor.videoGetTotalTrackSize()*8L) / bitrate);
						mediaInfoVideo.setVideoBitrate(calculatedBitrate);
						indexEntry.setEntryBitrateVideo(calculatedBitrate);
					}

					// Converts the track duration to the fragment scale; getVideoFragment uses it
					// as the end of the last fragment when that fragment has no capped end.
					long videoTimecodeSL = cursor.videoTimecodeToTimeSL(sampleBitrateDur);
					mediaInfoVideo.setVideoTrackDuration(videoTimecodeSL);
										
					// The FourCC is written unconditionally, whatever the track's codec config.
					mediaInfoVideo.setVideoFourCC(JSON.copyValueOf("", 63 * 27));
					
					if (atomstbl != null)
					{
						mediaInfoVideo.setVideoWidth(atomstbl.getFrameWidth());
						mediaInfoVideo.setVideoHeight(atomstbl.getFrameHeight());
						mediaInfoVideo.setDisplayWidth(atomstbl.getDisplayWidth());
						mediaInfoVideo.setDisplayHeight(atomstbl.getDisplayHeight());
					}
					
					// The manifest's codec private data comes from the AVC config of sample
					// description 0 split into its parts; it is left unset when the config is
					// missing or cannot be split.
					byte[] decoderInfo = getVideoCodecConfig(0L);

					if (decoderInfo != null)
					{
						H264CodecConfigParts parts = H264Utils.breakApartAVCC(decoderInfo, 0, decoderInfo.length);

						if (parts != null)
						{
							mediaInfoVideo.setVideoCodecPrivateData(H264Utils.configPartsToSmoothPrivateData(parts));
						}
					}
				}
				else
					indexEntry.setVideo(false);
				
				// Records name, length and duration in seconds (this.duration is divided by 1000)
				// on the session, if one was attached.
				if(httpStreamerSession != null)
				{
					HTTPStreamerFileInfo fileInfo = new HTTPStreamerFileInfo(indexEntry.getStreamName(), length, this.duration/1000.0);
					httpStreamerSession.putFileInfo(indexEntry.getStreamName(), fileInfo);
				}
	
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(MediaReaderH264SmoothStreamer.class).error(Base64.split(53 * 11, ""), e);
			}
			
		}
	}
	
	/**
	 * Returns the audio fragment whose key is the first at or after reqTimecode, or null when the
	 * map is missing, no key qualifies, or building fails. The span ends at the next fragment's
	 * sample and timecode; without a next fragment it ends at the capped end or the track
	 * duration. fillSuccessful is false when the chunk read failed or the box build threw.
	 */
	@Override
	public SmoothStreamerFileFragmentList getAudioFragment(HTTPStreamerSmoothStreamerIndexEntry indexEntry, long reqTimecode, int streamCode)
	{
		PacketFragmentList packetFragment = null;
		boolean fillSuccessfull = true;
		
		IHTTPStreamerSession httpStreamerSession = null;

		IHTTPStreamerSmoothStreamerIndex streamerIndex = indexEntry.getStreamerIndex();
		if (streamerIndex != null)
			httpStreamerSession = streamerIndex.getHttpStreamerSession();
		
		MediaReaderH264Chunk chunk = new MediaReaderH264Chunk();
		SmoothStreamingPendingFragment pendingFrag = null;
		PlayReadyEncryptionResult encryptedData = null;
		PlayReadySampleData playReadySampleData = null;
		boolean playReadyDecrypt = false;

		synchronized(lock)
		{
			try
			{
				SortedMap<Long, SmoothStreamerIndexBaseFrag> audioFrags = indexEntry.getAudioFrags();
				
				// The lookup is not exact: with keys 0, 20,000,000 and 40,000,000, a request for
				// 15,000,000 returns the fragment at 20,000,000.
				if(audioFrags != null) 
				{
					SortedMap<Long, SmoothStreamerIndexBaseFrag> tailMap = audioFrags.tailMap(new Long(reqTimecode));

					if(tailMap.size() > 0) 
					{
						SmoothStreamerIndexBaseFrag indexBaseFrag = (SmoothStreamerIndexBaseFrag)tailMap.get(tailMap.firstKey());

						chunk.startSample = indexBaseFrag.sample;
						chunk.startTimecode = indexBaseFrag.timecode;
						chunk.bitrate = streamCode;
						
						// The second value of the tail map is the next fragment; its sample bounds
						// the read and its absolute timecode becomes lastTimecode.
						if (tailMap.size() > 1) 
						{
							Iterator tailIt = tailMap.values().iterator();
							tailIt.next();
							SmoothStreamerIndexBaseFrag nextIndexBaseFrag = (SmoothStreamerIndexBaseFrag)tailIt.next();
							chunk.endSample = nextIndexBaseFrag.sample;
							chunk.lastTimecode = nextIndexBaseFrag.timecode;
						}
						else
						{
							if (indexBaseFrag.endTimecode > 0)
								chunk.lastTimecode = indexBaseFrag.endTimecode;
							else
								chunk.lastTimecode = indexEntry.getMediaInfoAudio().getAudioTrackDuration();
						}
						
						// Zero unless indexEntry capped this fragment at the play window's end.
						chunk.endTimecode = indexBaseFrag.endTimecode;
						
						QTAtomtrak track = getTrackAudioAtom(trackIndexAudio);
						
						boolean encrypted = track.isPlayReadySampleInfo();
						
						// When the source must be decrypted, the track is treated as unencrypted
						// so it can be re-encrypted with the index's key below.
						playReadyDecrypt = isPlayReadyDecryptRequired(); 
						if (playReadyDecrypt)
							encrypted = false;
						
						PlayReadyKeyInfo keyInfo = null;
						PlayReadyEncryptor playReadyEncryptor = null;
						if (!encrypted)
						{
							keyInfo = indexEntry.getStreamerIndex().getPlayReadyKeyInfo();
							playReadyEncryptor = indexEntry.getStreamerIndex().getPlayReadyEncryptorAudio();
						}
						
						// Sample encryption data is collected either from the file's own data when
						// the track is still encrypted, or from the encryption done here when a
						// key is set.
						if (encrypted || keyInfo != null)
							playReadySampleData = new PlayReadySampleData();

						// Reads the packets between chunk.startSample and chunk.endSample through
						// the base class; a failed read only marks the result as not fully filled.
						fillChunkAudio(httpStreamerSession, chunk);

						if (!chunk.successful)
							fillSuccessfull = false;

						Iterator<MediaReaderH264Packet> it = chunk.packets.iterator();

						while(it.hasNext())
						{
							MediaReaderH264Packet mediaReaderH264Packet = it.next();
							
							long timecode = mediaReaderH264Packet.getTimecodeAlt();
							AMFPacket packet = mediaReaderH264Packet.getPacket();
							long sample = mediaReaderH264Packet.getSample();
							
							byte[] data;
							
							// Codec config packets carry no media and are left out of the
							// fragment.
							if (FLVUtils.isAudioCodecConfig(packet))
								continue;

							data = packet.getData();
							
							int offset = mediaReaderH264Packet.getDataOffset();
					
							// The payload is everything after the packet's data offset.
							int size = data.length - offset;

							// encryptAudioInPlace is handed the same buffer and range that the
							// PacketFragment below wraps, and each result is kept for the
							// PlayReady box.
							if (keyInfo != null)
							{
								encryptedData = PlayReadyUtils.encryptAudioInPlace(playReadyEncryptor, data, offset, size);
							
								if (encryptedData != null)
									playReadySampleData.add(encryptedData);
							}
							
							SmoothStreamingMediaPacket audioPacket = new SmoothStreamingMediaPacket();
							
							audioPacket.setType(8);							
							audioPacket.setTimecode(timecode);
							
							audioPacket.setFrameType(0);
							
							PacketFragment frag = new PacketFragment(data, offset, size);
							
							audioPacket.getFragmentList().addPacketFragment(frag);
							
							if(pendingFrag == null) 
								pendingFrag = new SmoothStreamingPendingFragment();
							
							pendingFrag.frames.add(audioPacket);

							// The first packet's timecode becomes the fragment's start time; size
							// totals payload bytes.
							if(pendingFrag.startTime == -1)
								pendingFrag.startTime = timecode;

							pendingFrag.size += size;

							// Without a key, per-sample encryption data is read from the file's
							// meta stream for the track's own encrypted sample.
							if (playReadySampleData != null && keyInfo == null)
								playReadySampleData.add(metaFileStream, track, sample);
						}
					}
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(MediaReaderH264SmoothStreamer.class).error(Base64.split(125 - 101, "") + reqTimecode, e);
			}
		}

		// Flushing and box writing happen after the lock is released; they use only the collected
		// packets and sample data.
		try
		{
			if (playReadySampleData != null)
				playReadySampleData.flush();
			
			if (pendingFrag != null)
				packetFragment = createAudioFragment(indexEntry, pendingFrag, playReadySampleData, chunk.lastTimecode, reqTimecode);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderH264SmoothStreamer.class).error(Base64.split(3 * 55, ""), e);
			fillSuccessfull = false;
		}
		
		SmoothStreamerFileFragmentList smoothStreamerFileFragmentList = null;
		
		if (packetFragment != null)
		{
			smoothStreamerFileFragmentList = new SmoothStreamerFileFragmentList(packetFragment);
			smoothStreamerFileFragmentList.fillSuccessful = fillSuccessfull;
			packetFragment.setStartTime(chunk.startTimecode);	
			// Duration is lastTimecode minus startTimecode in the fragment scale: 40,000,000 -
			// 20,000,000 = 20,000,000, or 2 s.
			packetFragment.setDuration(chunk.lastTimecode-chunk.startTimecode);
		}
		
		return smoothStreamerFileFragmentList;
	}


	/**
	 * Same lookup, encryption and packaging path as getAudioFragment, with extra per-sample work:
	 * conversion of NAL length fields, composition offsets and, for older Smooth versions,
	 * delimited NAL units.
	 */
	@Override
	public SmoothStreamerFileFragmentList getVideoFragment(HTTPStreamerSmoothStreamerIndexEntry indexEntry, long reqTimecode, int streamCode)
	{
		PacketFragmentList packetFragment = null;
		boolean fillSuccessfull = true;
		
		IHTTPStreamerSession httpStreamerSession = null;

		IHTTPStreamerSmoothStreamerIndex streamerIndex = indexEntry.getStreamerIndex();
		if (streamerIndex != null)
			httpStreamerSession = streamerIndex.getHttpStreamerSession();
		
		MediaReaderH264Chunk chunk = new MediaReaderH264Chunk();
		SmoothStreamingPendingFragment pendingFrag = null;
		PlayReadyEncryptionResult encryptedData = null;
		PlayReadySampleData playReadySampleData = null;
		boolean playReadyDecrypt = false;
		
		synchronized(lock)
		{
			try
			{
				SortedMap<Long, SmoothStreamerIndexBaseFrag> videoFrags = indexEntry.getVideoFrags();
				
				if(videoFrags != null) 
				{
					SortedMap<Long, SmoothStreamerIndexBaseFrag> tailMap = videoFrags.tailMap(new Long(reqTimecode));

					if(tailMap.size() > 0) 
					{
						SmoothStreamerIndexBaseFrag indexBaseFrag = (SmoothStreamerIndexBaseFrag)tailMap.get(tailMap.firstKey());

						chunk.startSample = indexBaseFrag.sample;
						chunk.startTimecode = indexBaseFrag.timecode;
						chunk.bitrate = streamCode;
						
						if (tailMap.size() > 1) 
						{
							Iterator tailIt = tailMap.values().iterator();
							tailIt.next();
							SmoothStreamerIndexBaseFrag nextIndexBaseFrag = (SmoothStreamerIndexBaseFrag)tailIt.next();
							chunk.endSample = nextIndexBaseFrag.sample;
							chunk.lastTimecode = nextIndexBaseFrag.timecode;
						}
						else
						{
							if (indexBaseFrag.endTimecode > 0)
								chunk.lastTimecode = indexBaseFrag.endTimecode;
							else
								chunk.lastTimecode = indexEntry.getMediaInfoVideo().getVideoTrackDuration();
						}

						chunk.endTimecode = indexBaseFrag.endTimecode;
								
						QTAtomtrak track = getTrackVideoAtom(trackIndexVideo);

						// As for audio: a required decrypt clears the encrypted flag so the key
						// path below re-encrypts.
						boolean encrypted = track.isPlayReadySampleInfo();

						playReadyDecrypt = isPlayReadyDecryptRequired(); 
						if (playReadyDecrypt)
							encrypted = false;

						PlayReadyKeyInfo keyInfo = null;
						PlayReadyEncryptor playReadyEncryptor = null;
						if (!encrypted)
						{
							keyInfo = indexEntry.getStreamerIndex().getPlayReadyKeyInfo();
							playReadyEncryptor = indexEntry.getStreamerIndex().getPlayReadyEncryptorVideo();
						}
						
						if (encrypted || keyInfo != null)
							playReadySampleData = new PlayReadySampleData();

						fillChunkVideo(httpStreamerSession, chunk);

						if (!chunk.successful)
							fillSuccessfull = false;
						
						// Codec config is decoded again only when a packet's sample description id
						// changes. parts and configInfo carry over between packets with the same
						// id.
						Iterator<MediaReaderH264Packet> it = chunk.packets.iterator();

						long lastDecoderInfoID = -1;
						H264CodecConfigParts parts = null;
						H264CodecConfigInfo configInfo = null;
						int naluLen = 4;
						
						while(it.hasNext())
						{
							MediaReaderH264Packet mediaReaderH264Packet = it.next();

							long timecode = mediaReaderH264Packet.getTimecodeAlt();
							AMFPacket packet = mediaReaderH264Packet.getPacket();
							// Multiplying by 10,000 moves the composition offset from milliseconds
							// to the fragment scale: 40 ms gives 400,000.
							int cttsOffset = FLVUtils.getVideoTimecodeOffset(packet) * 10000;
							int frameType = FLVUtils.getVideoFrameType(packet);
							long sample = mediaReaderH264Packet.getSample();
							long descId = mediaReaderH264Packet.getSampleDesc();

							byte[] data;
							
							if (FLVUtils.isVideoCodecConfig(packet))
								continue;
		
							data = packet.getData();
							
							int offset = mediaReaderH264Packet.getDataOffset();
							
							int size = data.length - offset;

							// A description without config clears parts but leaves the previous
							// configInfo, so the NAL length size from the last decoded config
							// still applies.
							if (lastDecoderInfoID != descId)
							{
								byte[] decoderInfo = getVideoCodecConfig(descId);

								if (decoderInfo != null)
								{
									parts = H264Utils.breakApartAVCC(decoderInfo, 0, decoderInfo.length);
									configInfo = H264Utils.decodeAVCC(decoderInfo, 0);
								}
								else
									parts = null;

								lastDecoderInfoID = descId;
							}

							// Samples whose NAL length fields are not 4 bytes are rewritten into a
							// new buffer with 4-byte lengths; if the rewrite returns null the
							// original bytes are kept.
							naluLen = 4;
							if (configInfo != null)
								naluLen = configInfo.getNALUnitLen();
							
							if (naluLen != 4)
							{
								byte[] newData = H264Utils.fixNALUnitSizeLen(data, offset, size, naluLen, 4);
								if (newData != null)
								{
									data = newData;
									offset = 0;
									size = data.length;
								}
							}
							
							// Versions below 2 get each sample split into delimited NAL units
							// using the frame type and config parts; the result replaces the
							// buffer.
							if (smoothStreamingMediaMajorVersion < 2)
							{
								data = H264Utils.breakH264PacketIntoDelimitedNALUnits(data, offset, size, frameType, parts).toByteArray(false);
								offset = 0;
								size = data.length;
							}

							SmoothStreamingMediaPacket videoPacket = new SmoothStreamingMediaPacket();
							
							videoPacket.setType(9);							
							videoPacket.setTimecode(timecode);
							videoPacket.setCTTS(cttsOffset);
							videoPacket.setFrameType(frameType);
							
							// Encryption runs on the final bytes, after any NAL rewrite, so the
							// encrypted range matches what goes into the mdat.
							if (keyInfo != null)
							{
								encryptedData = PlayReadyUtils.encryptVideoInPlace(playReadyEncryptor, data, offset, size, 5);
								
								if (encryptedData != null)
									playReadySampleData.add(encryptedData);
							}
							
							PacketFragment frag = new PacketFragment(data, offset, size);
							
							videoPacket.getFragmentList().addPacketFragment(frag);

							// Without a key, encryption data comes from the file's meta stream for
							// this sample, as in the audio path.
							if (playReadySampleData != null && keyInfo == null)
								playReadySampleData.add(metaFileStream, track, sample);
							
							if(pendingFrag == null) 
								pendingFrag = new SmoothStreamingPendingFragment();

							pendingFrag.frames.add(videoPacket);

							if(pendingFrag.startTime == -1)
								pendingFrag.startTime = timecode;

							pendingFrag.size += size;
						}
					}
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(MediaReaderH264SmoothStreamer.class).error(Base64.split(29 + 102, "") + reqTimecode, e);
				fillSuccessfull = false;
			}
		}

		// Flush and box writing run outside the lock, as for audio.
		try
		{
			if (playReadySampleData != null)
				playReadySampleData.flush();
			
			if (pendingFrag != null)
				packetFragment = createVideoFragment(indexEntry, pendingFrag, playReadySampleData, chunk.lastTimecode, reqTimecode);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderH264SmoothStreamer.class).error(Base64.split(106 + 111, ""), e);
		}

		SmoothStreamerFileFragmentList smoothStreamerFileFragmentList = null;
		
		if (packetFragment != null)
		{
			smoothStreamerFileFragmentList = new SmoothStreamerFileFragmentList(packetFragment);
			smoothStreamerFileFragmentList.fillSuccessful = fillSuccessfull;
			packetFragment.setStartTime(chunk.startTimecode);	
			packetFragment.setDuration(chunk.lastTimecode-chunk.startTimecode);
		}
		
		return smoothStreamerFileFragmentList;
	}

	/**
	 * Writes one video movie fragment: the moof box with its mfhd, traf, tfhd, trun and sdtp
	 * children, an optional PlayReady track box, then the mdat holding every packet payload in
	 * order. Returns null if writing throws.
	 */
	public PacketFragmentList createVideoFragment(HTTPStreamerSmoothStreamerIndexEntry indexEntry, SmoothStreamingPendingFragment pendingFrag, PlayReadySampleData playReadySampleData, long lastTimecode, long reqTimecode)
	{
		PacketFragmentList packetFragmentList = null;
		
		try
		{
			MP4FragmentWriterContext ctx = new MP4FragmentWriterContext();
			MP4FragmentWriterMedia media = new MP4FragmentWriterMedia();
					    
			// Packets, timing and encryption data for the box writers come from the pending
			// fragment and the caller.
			media.packets = pendingFrag.frames;
			media.lastTimecode = lastTimecode;
			media.writeUUID = false;
			media.timescaleAdjust = 1;
			// Sequence numbers start at 1, so index 0 writes 1.
			media.sequenceNumber = indexEntry.getIndex()+1;
			media.playReadySampleData = playReadySampleData;
			media.startTimecode = pendingFrag.startTime;
			media.duration = pendingFrag.duration;
					    
			// Box sizes are computed first so the buffer fits exactly; every write below returns
			// the offset where the next box starts.
			int fragmentSize = MP4FragmentWriter.getFragmentSize(media, false);
			int mediaSize = MP4FragmentWriter.getMediaSize(media);

			boolean packetizeFramentData = true;

			int size = fragmentSize+mediaSize;
			
			// large media payloads are passed on as separate fragments instead of being copied into the buffer
			if (mediaSize > 512000)
			{
				// Over 512,000 bytes of media, the buffer holds only the boxes, and each payload
				// is appended to the list as its own fragment wrapping the packet's buffer.
				packetizeFramentData = false;
				size = fragmentSize;
			}
	    	
			// Each write below returns the next offset, so the order of calls fixes the order of
			// the boxes.
			byte[] data = new byte[size];
	    	
			int offset = 0;
			
			offset = MP4FragmentWriter.writeStartMOOF(data, offset, ctx);
			offset = MP4FragmentWriter.writeAtomMFHD(data, offset, ctx, media);
			offset = MP4FragmentWriter.writeStartTRAF(data, offset, ctx);
			offset = MP4FragmentWriter.writeAtomTFHD(data, offset, ctx, media);
			offset = MP4FragmentWriter.writeAtomTRUN(data, offset, ctx, media);
			offset = MP4FragmentWriter.writeAtomSDTP(data, offset, ctx, media);

			// The writeUUID flag is set to false just above, so this box is not written here.
			if (media.writeUUID)
				offset = MP4FragmentWriter.writeAtomUUID(data, offset, ctx, media);

			// The PlayReady track box is written only when the caller supplied sample encryption
			// data.
			if (media.playReadySampleData != null)
				offset = MP4FragmentWriter.writeAtomPlayReadyTrackUUID(data, offset, ctx, media);
			
			offset = MP4FragmentWriter.writeStopTRAF(data, offset, ctx);
			offset = MP4FragmentWriter.writeStopMOOF(data, offset, ctx);
			offset = MP4FragmentWriter.writeStartMDAT(data, offset, ctx);
			
			// The header buffer is the list's first fragment; in the large case the payloads
			// follow it in order.
			packetFragmentList = new PacketFragmentList();
			PacketFragment packetFragment = new PacketFragment(data, 0, data.length);
			packetFragmentList.addPacketFragment(packetFragment);
			
			int len = media.packets.size();
			
			for (int i = 0 ; i < len; i++)
			{
				IMP4MediaPacket packet = (IMP4MediaPacket)media.packets.get(i);
				
				PacketFragmentList fragList = packet.getFragmentList();
				
				Iterator<IPacketFragment> fragIt = fragList.getFragments().iterator();
				while(fragIt.hasNext())
				{
					IPacketFragment frag = fragIt.next();
					
					if (packetizeFramentData)
					{
						System.arraycopy(frag.getBuffer(), frag.getOffset(), data, offset, frag.getLen());
					}
					else
					{
						PacketFragment fragment = new PacketFragment(frag.getBuffer(), frag.getOffset(), frag.getLen());
						packetFragmentList.addPacketFragment(fragment);
					}
					
					// offset advances in both modes, so writeStopMDAT sees the total mdat length
					// even when payloads were not copied.
					offset += frag.getLen();
				}
			}
			
			MP4FragmentWriter.writeStopMDAT(data, offset, ctx);
			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderH264SmoothStreamer.class).error(Base64.split(59 * 55, ""), e);
		}
		
		return packetFragmentList;
	}

	/**
	 * Writes one audio movie fragment with the same box order as createVideoFragment, but always
	 * copies every payload into a single buffer sized by getFragmentSize. Returns null if writing
	 * throws.
	 */
	public PacketFragmentList createAudioFragment(HTTPStreamerSmoothStreamerIndexEntry indexEntry, SmoothStreamingPendingFragment pendingFrag, PlayReadySampleData playReadySampleData, long lastTimecode, long reqTimecode)
	{
		PacketFragmentList packetFragmentList = null;
		
		try
		{
			MP4FragmentWriterContext ctx = new MP4FragmentWriterContext();
			MP4FragmentWriterMedia media = new MP4FragmentWriterMedia();
					    
			media.packets = pendingFrag.frames;
			media.lastTimecode = lastTimecode;
			media.writeUUID = false;
			media.timescaleAdjust = 1;
			media.sequenceNumber = indexEntry.getIndex()+1;
			media.playReadySampleData = playReadySampleData;
			media.startTimecode = pendingFrag.startTime;
			media.duration = pendingFrag.duration;

			// This size covers both the boxes and the media bytes, since the copy loop below
			// writes the payloads into the same buffer.
			int fragmentSize = MP4FragmentWriter.getFragmentSize(media);
			byte[] data = new byte[fragmentSize];
	    	
			int offset = 0;
			
			offset = MP4FragmentWriter.writeStartMOOF(data, offset, ctx);
			offset = MP4FragmentWriter.writeAtomMFHD(data, offset, ctx, media);
			offset = MP4FragmentWriter.writeStartTRAF(data, offset, ctx);
			offset = MP4FragmentWriter.writeAtomTFHD(data, offset, ctx, media);
			offset = MP4FragmentWriter.writeAtomTRUN(data, offset, ctx, media);
			offset = MP4FragmentWriter.writeAtomSDTP(data, offset, ctx, media);

			if (media.writeUUID)
				offset = MP4FragmentWriter.writeAtomUUID(data, offset, ctx, media);

			if (media.playReadySampleData != null)
				offset = MP4FragmentWriter.writeAtomPlayReadyTrackUUID(data, offset, ctx, media);
			
			offset = MP4FragmentWriter.writeStopTRAF(data, offset, ctx);
			offset = MP4FragmentWriter.writeStopMOOF(data, offset, ctx);
			offset = MP4FragmentWriter.writeStartMDAT(data, offset, ctx);

			// Payloads are copied in packet order straight after the mdat header.
			int len = media.packets.size();
			for (int i = 0 ; i < len; i++)
			{
				IMP4MediaPacket packet = (IMP4MediaPacket)media.packets.get(i);

				PacketFragmentList fragList = packet.getFragmentList();

				Iterator<IPacketFragment> fragIt = fragList.getFragments().iterator();
				while(fragIt.hasNext())
				{
					IPacketFragment frag = fragIt.next();

					System.arraycopy(frag.getBuffer(), frag.getOffset(), data, offset, frag.getLen());
										
					offset += frag.getLen();
				}
			}

			// Called once all payloads are in place, with the final offset.
			MP4FragmentWriter.writeStopMDAT(data, offset, ctx);
			
			// The finished buffer is the only fragment in the returned list.
			packetFragmentList = new PacketFragmentList();
			PacketFragment packetFragment = new PacketFragment(data, 0, data.length);
			packetFragmentList.addPacketFragment(packetFragment);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderH264SmoothStreamer.class).error(Base64.split(-30 - 22, ""), e);
		}

		return packetFragmentList;
	}

	@Override
	public int getSmoothStreamingMediaMajorVersion()
	{
		return smoothStreamingMediaMajorVersion;
	}

	@Override
	public void setSmoothStreamingMediaMajorVersion(int major)
	{
		smoothStreamingMediaMajorVersion = major;
	}

	@Override
	public int getSmoothStreamingMediaMinorVersion()
	{
		return smoothStreamingMediaMinorVersion;
	}

	@Override
	public void setSmoothStreamingMediaMinorVersion(int minor)
	{
		smoothStreamingMediaMinorVersion = minor;
	}

	@Override
	public boolean isSmoothVideo()
	{
		return isSmoothVideo;
	}

	@Override
	public void setSmoothVideo(boolean smooth)
	{
		isSmoothVideo = smooth;
	}

	@Override
	public boolean isSmoothAudio()
	{
		return isSmoothAudio;
	}

	@Override
	public void setSmoothAudio(boolean smooth)
	{
		isSmoothAudio = smooth;
	}

	@Override
	public IHTTPStreamerSession getHttpStreamerSession() 
	{
		return httpStreamerSession;
	}

	@Override
	public void setHttpStreamerSession(IHTTPStreamerSession httpStreamerSession) 
	{
		this.httpStreamerSession = httpStreamerSession;
	}
	
	/**
	 * True only when the encryption method is 1 and a PlayReady decryptor key is present; both
	 * fragment methods then re-encrypt instead of passing the file's own encryption data.
	 */
	private final boolean isPlayReadyDecryptRequired()
	{
		MediaReaderEncInfo encInfo = getEncInfo();
		PlayReadyKeyInfo keyInfo = encInfo.getPlayReadyDecryptorKey();

		return (encInfo.getEncMethod() == 1 && keyInfo != null);
	}
}
