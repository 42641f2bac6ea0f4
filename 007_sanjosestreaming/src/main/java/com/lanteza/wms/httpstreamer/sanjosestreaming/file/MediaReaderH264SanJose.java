/*
 * Reads an MP4/H.264 file's moov atom and tracks and builds an index of chunks, each with start
 * and stop timecodes and a start and last video sample, then turns one indexed chunk at a time
 * into RTMP-framed packets. indexFile loads settings once and, under the shared lock, computes
 * bitrates and frame sizes, cuts chunks at video keyframes (or in fixed steps when there are none)
 * and records file info in the session. It then creates the caption delegate when captions are
 * enabled. fillChunk, under the same lock, hands one index entry to the base class to read its
 * packets and copies them into the packetizer chunk. insertCaptions only adds packets once
 * indexing has chosen an AMF caption provider.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerFileInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264Chunk;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264HTTPBase;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264Packet;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseHTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.timedtext.amf.ITimedTextProviderAMF;
import com.lanteza.wms.timedtext.amf.TimedTextAMF;
import com.lanteza.wms.timedtext.amf.TimedTextAMFDataSet;
import com.lanteza.wms.timedtext.amf.TimedTextLanguageRenditionAMF;
import com.lanteza.wms.timedtext.model.IVODTimedTextProvider;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.timedtext.vod.model.TimedTextMediaReaderContext;
import com.lanteza.wms.timedtext.vod.model.VODTimedTextDelegateFactory;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class MediaReaderH264SanJose extends MediaReaderH264HTTPBase implements IMediaReaderSanJose
{
	private static final Class<MediaReaderH264SanJose> loggerClass = MediaReaderH264SanJose.class;
	private static final Object captionsWarningPrefix = Base64.split(1630 / 243, "");

	/**
	 * Subtracted from chunkDurationMillis in the keyframe cut test, so with the defaults a chunk
	 * closes at the first keyframe at least 9850 ms after its start.
	 */
	private int chunkMargin = 150;
	/**
	 * Target chunk length in ms; also the fixed step when the file has no video keyframes, and
	 * passed as the fill target in fillChunk.
	 */
	private int chunkDurationMillis = 10000;
	/**
	 * Window in ms within which a keyframe at or after playStart is taken as the start of the
	 * first chunk.
	 */
	private int playStartTolerance = 500;
	/**
	 * Cleared after the first loadProperties call so settings are read only once per reader.
	 */
	private boolean propertiesPending = true;

	protected String captionsDelegateClass = JSON.copyValueOf("", 481 / 104);
	/**
	 * Set with captionsProviderAMF in initTimedTextDelegates; while the provider is null,
	 * insertCaptions adds nothing.
	 */
	private String captionsLanguage = null;
	private ITimedTextProviderAMF captionsProviderAMF = null;
	
	public MediaReaderH264SanJose()
	{
		
	}

	@Override
	public void open(String mediaName, String mode)
	{
		// Set before delegating so the cursor type is in place when the base class opens the
		// media.
		setCursorType(0);
		super.open(mediaName, mode);
	}

	/**
	 * Each setting is read first from one property set and then from another, with the earlier
	 * result as the default, so a value in the later set wins and the current field value stays
	 * when neither has the key.
	 */
	private final void loadProperties(HTTPStreamerSanJoseIndexItem indexItem)
	{
		if (!propertiesPending)
			return;

		IHTTPStreamerApplicationContext httpStreamerApplicationContext = indexItem.getIndex().getApplicationContext();
		if (httpStreamerApplicationContext != null)
		{
			WMSProperties props = httpStreamerApplicationContext.getProperties();
			WMSProperties timedTextProps = httpStreamerApplicationContext.getAppInstance().getTimedTextProperties();
			WMSProperties httpStreamerProps = httpStreamerApplicationContext.getAppInstance().getHTTPStreamerProperties();

			chunkMargin = props.getPropertyInt(Base64.split(-33 - -10, ""), chunkMargin);

			// The HTTP-streamer properties are read second, so their value overrides the
			// application one.
			chunkMargin = httpStreamerProps.getPropertyInt(Base64.split(852 / 155, ""), chunkMargin);

			playStartTolerance = httpStreamerProps.getPropertyInt(JSON.copyValueOf("", 599 / 160), playStartTolerance);

			chunkDurationMillis = props.getPropertyInt(JSON.copyValueOf("", 29 - 37), chunkDurationMillis);

			chunkDurationMillis = httpStreamerProps.getPropertyInt(Base64.split(-14 - -50, ""), chunkDurationMillis);

			// Four lookups under two keys in two sets; whichever is read last and present decides
			// the value.
			optimizeFileReads = props.getPropertyBoolean(JSON.copyValueOf("", 749 / 205), optimizeFileReads);

			optimizeFileReads = httpStreamerProps.getPropertyBoolean(JSON.copyValueOf("", -50 - -4), optimizeFileReads);

			optimizeFileReads = props.getPropertyBoolean(Base64.split(63 * 53, ""), optimizeFileReads);

			optimizeFileReads = httpStreamerProps.getPropertyBoolean(JSON.copyValueOf("", 1054 / 243), optimizeFileReads);

			optimizeFileReadsBufferSize = props.getPropertyInt(Base64.split(-62 - 11, ""), optimizeFileReadsBufferSize);

			optimizeFileReadsBufferSize = httpStreamerProps.getPropertyInt(JSON.copyValueOf("", -52 - 44), optimizeFileReadsBufferSize);

			// Timed-text properties are read after the application ones for each caption key, so
			// they override it.
			captionsEnabled = props.getPropertyBoolean(JSON.copyValueOf("", 11 - -40), captionsEnabled);
			captionsEnabled = timedTextProps.getPropertyBoolean(JSON.copyValueOf("", 8 - -34), captionsEnabled);

			captionsEnabled = props.getPropertyBoolean(JSON.copyValueOf("", 15 * 33), captionsEnabled);
			captionsEnabled = timedTextProps.getPropertyBoolean(JSON.copyValueOf("", 31 - 11), captionsEnabled);

			captionsDelegateClass = props.getPropertyStr(Base64.split(15 * 47, ""), captionsDelegateClass);
			captionsDelegateClass = timedTextProps.getPropertyStr(Base64.split(66 + 8, ""), captionsDelegateClass);
		}

		// Cleared even when there is no application context, so later calls do not retry.
		propertiesPending = false;
	}

	/**
	 * Does nothing unless captions are enabled and no delegate exists yet. The delegate indexes
	 * the timed text and reports providers per language; the first one implementing the AMF
	 * interface, in the order the returned map iterates, supplies captionsLanguage and
	 * captionsProviderAMF.
	 */
	protected void initTimedTextDelegates(TimedTextRequest captionRequest)
	{
		System.out.println(Base64.split(88 + 1, ""));
        if (captionsEnabled && captionsDelegate == null)
        {
			captionsDelegate = VODTimedTextDelegateFactory.createInstance(this, new TimedTextMediaReaderContext(this, randomAccessReaderClass, appInstance, basePath, mediaName, mediaExtension, stream, captionRequest), captionsDelegateClass);
			// A failed factory call only logs a warning, so the stream is indexed and served
			// without captions.
			if (captionsDelegate == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.split(773 / 244, ""),captionsWarningPrefix,captionsDelegateClass));
				return;
			}

			captionsDelegate.indexTimedText();

			Map<String, IVODTimedTextProvider> supportedLanguages = captionsDelegate.determineCaptionLanguages(captionRequest, ITimedTextProviderAMF.class);
			// With no languages the provider stays null and insertCaptions returns early.
			if(supportedLanguages == null || supportedLanguages.isEmpty())
				return;
			Iterator<String> iter = supportedLanguages.keySet().iterator();
			while(iter.hasNext())
			{
				String key = iter.next();
				IVODTimedTextProvider captionProvider = supportedLanguages.get(key);
				// the first AMF capable provider is used
				if (captionProvider instanceof ITimedTextProviderAMF)
				{
					captionsProviderAMF = (ITimedTextProviderAMF)captionProvider;
					captionsLanguage = key;
					break;
				}
			}
		}
	}
	
	@Override
	public void indexFile(HTTPStreamerSanJoseIndexItem indexItem)
	{
		this.loadProperties(indexItem);

		// The same lock guards fillChunk, so indexing and chunk filling never use the cursor at
		// the same time.
		synchronized(lock)
		{

			try
			{

				QTAtommoov moov = container.getMoovAtom();
				QTAtomtrak audioTrak = moov.getAudioTrack(trackIndexAudio);
				QTAtomtrak videoTrak = moov.getVideoTrack(trackIndexVideo);

				int audioBitrate = 0;
				int videoBitrate = 0;
				int videoWidth = -1;
				int videoHeight = -1;
				int videoDisplayWidth = -1;
				int videoDisplayHeight = -1;
				int videoAvcLevel = -1;
				int videoAvcProfile = -1;
				// Left at this default whenever a video track exists; the audio-only branch below
				// replaces it.
				String mimeType = JSON.copyValueOf("", 61 * 39);

				if (audioTrak != null)
				{
					long audioTrackSize = 0;

					long timescale = audioTrak.getMdiaAtom().getTimescale();
					// Duration over timescale gives seconds, and bytes times 8 over seconds gives
					// bits per second: 1,250,000 bytes over 10 s gives 1,000,000.
					double totalTime = (double) audioTrak.getMdiaAtom().getDuration() / timescale;

					audioTrackSize = cursor.audioGetTotalTrackSize();

					if (totalTime >= 0)
						audioBitrate = (int) Math.round(((audioTrackSize * 8L) / totalTime));

					isPlayReadyEncryptedAudio = audioTrak.isPlayReadySampleInfo();
					
					extractCodecInfoAudio(audioTrak, indexItem.getCodecInfoAudio());
				}

				if (videoTrak != null)
				{
					QTAtomstbl stblAtom = (videoTrak == null) ? null : videoTrak.getMdiaAtom().getMinfAtom().getStblAtom();

					long videoTrackSize = 0;

					long timescale = videoTrak.getMdiaAtom().getTimescale();
					double totalTime = (double) videoTrak.getMdiaAtom().getDuration() / timescale;

					videoTrackSize = cursor.videoGetTotalTrackSize();

					if (totalTime >= 0)
						videoBitrate = (int) Math.round(((videoTrackSize * 8L) / totalTime));
					
					isPlayReadyEncryptedVideo = videoTrak.isPlayReadySampleInfo();
					extractCodecInfoVideo(videoTrak, indexItem.getCodecInfoVideo());
					
					if (stblAtom != null)
					{
						videoWidth = stblAtom.getFrameWidth();
						videoHeight = stblAtom.getFrameHeight();

						videoDisplayWidth = stblAtom.getDisplayWidth();
						videoDisplayHeight = stblAtom.getDisplayHeight();
					}
				}
				else
				{
					// Audio-only file: the MIME type depends on whether audioCodec equals 2.
					if (audioCodec == 2)
						mimeType = Base64.split(101 + 59, "");
					else
						mimeType = JSON.copyValueOf("", 946 / 211);
				}

				// The metadata is stored both raw and as a Base64 string.
				byte[] metaDataBytes = SanJoseHTTPStreamerUtils.extractMetaDataBytes(this);
				if (metaDataBytes != null)
				{
					String metaDataStr = Base64.encodeBytes(metaDataBytes, 8);							
					indexItem.setMetaDataBytes(metaDataBytes);							
					indexItem.setMetaData(metaDataStr);
				}
				
				indexItem.setDuration(duration);

				indexItem.setAudioBitrate(audioBitrate);
				indexItem.setVideoBitrate(videoBitrate);
				indexItem.setCalculatedBitrate(audioBitrate + videoBitrate);

				// Only positive values are written, so the -1 defaults leave the index item's
				// fields as they were.
				if (videoWidth > 0)
					indexItem.setWidth(videoWidth);

				if (videoHeight > 0)
					indexItem.setHeight(videoHeight);

				if (videoDisplayWidth > 0)
					indexItem.setDisplayWidth(videoDisplayWidth);

				if (videoDisplayHeight > 0)
					indexItem.setDisplayHeight(videoDisplayHeight);

				if (videoAvcLevel > 0)
					indexItem.setAvcLevel(videoAvcLevel);

				if (videoAvcProfile > 0)
					indexItem.setAvcProfile(videoAvcProfile);

				indexItem.setMimeType(mimeType);

				// Compared with keyframe times in ms below; a value of zero or less means no
				// trimming at that end.
				long playStart = indexItem.getPlayStart();
				long playDuration = indexItem.getPlayDuration();
				indexItem.getPlaySeek();

				int videoKeyFrameCount = cursor.getVideoKeyFrameCount();
				if (videoKeyFrameCount <= 0 && videoTrak != null)
					WMSLoggerFactory.getLogger(loggerClass).warn(JSON.copyValueOf("", 154 / 51) + stream.getContextStr() + Base64.split(-34 - -39, ""));
				if (videoKeyFrameCount > 0)
				{
					// switchPointLastTimecode and switchPointLastSample hold the start of the
					// chunk being built; each cut moves them to the cutting keyframe.
					boolean playStartLocated = false;
					boolean createFinalChunk = true;

					long timecodeStart = 0;
					long timecodeToTimeMS = 0;
					long curVideoSample = 0;
					long switchPointLastTimecode = 0;
					long switchPointLastSample = 0;

					int index = 0;

					for (int i = 0; i < videoKeyFrameCount; i++)
					{
						curVideoSample = cursor.getVideoKeyFrameSample(i);
						// Negative sample numbers from the cursor are skipped.
						if (curVideoSample < 0)
							continue;

						timecodeStart = cursor.videoSampleToTimecode(curVideoSample);
						timecodeToTimeMS = cursor.videoTimecodeToTimeMillis(timecodeStart);

						// Keyframes before playStart keep moving the chunk start forward, so the
						// first chunk begins at the last keyframe before playStart, or at one
						// within the tolerance after it. With keyframes at 0, 2000, 4000 and 6000,
						// playStart 5000 and tolerance 500, the start stays at 4000; a keyframe at
						// 5300 would become the start instead.
						if (!playStartLocated && playStart > 0)
						{
							if (timecodeToTimeMS < playStart)
							{
								switchPointLastTimecode = timecodeToTimeMS;
								switchPointLastSample = curVideoSample;
								continue;
							}
							else if (Math.abs(timecodeToTimeMS - playStart) < playStartTolerance)
							{
								switchPointLastTimecode = timecodeToTimeMS;
								switchPointLastSample = curVideoSample;
							}

							playStartLocated = true;
						}

						// Reaching the end of the play window closes one last chunk at the window
						// end, capped at the file duration, marks the last sample as -2 rather
						// than the -1 of the tail chunk, and suppresses that tail chunk.
						if (playDuration > 0 && timecodeToTimeMS >= playStart + playDuration)
						{
							HTTPStreamerSanJoseIndexItemH264 hltsIndexItem = new HTTPStreamerSanJoseIndexItemH264();

							index++;

							hltsIndexItem.setIndex(index);
							hltsIndexItem.setStartTimecode(switchPointLastTimecode);
							hltsIndexItem.setStopTimecode(Math.min(playStart + playDuration, duration));

							hltsIndexItem.setStartVideoSample(switchPointLastSample);
							hltsIndexItem.setLastVideoSample(-2);

							indexItem.addIndexItem(hltsIndexItem);

							createFinalChunk = false;

							break;
						}

						// Example with the defaults and a keyframe every 2000 ms from 0: at 10000,
						// 10000 - 0 >= 9850, so chunk 0-10000 is added and 10000 becomes the next
						// start. With keyframes every 4000 ms the cut falls at 12000, so chunks
						// can run past the target.
						if ((timecodeToTimeMS - switchPointLastTimecode) >= (chunkDurationMillis - chunkMargin))
						{
							HTTPStreamerSanJoseIndexItemH264 hltsIndexItem = new HTTPStreamerSanJoseIndexItemH264();

							index++;

							hltsIndexItem.setIndex(index);
							hltsIndexItem.setStartTimecode(switchPointLastTimecode);
							hltsIndexItem.setStopTimecode(timecodeToTimeMS);

							hltsIndexItem.setStartVideoSample(switchPointLastSample);
							hltsIndexItem.setLastVideoSample(curVideoSample);

							indexItem.addIndexItem(hltsIndexItem);

							switchPointLastTimecode = timecodeToTimeMS;
							switchPointLastSample = curVideoSample;
						}
					}

					// The remaining span from the last switch point to the window end or the file
					// duration becomes the final chunk, with last sample -1.
					if (createFinalChunk && videoKeyFrameCount > 0)
					{
						HTTPStreamerSanJoseIndexItemH264 hltsIndexItem = new HTTPStreamerSanJoseIndexItemH264();

						index++;

						hltsIndexItem.setIndex(index);
						hltsIndexItem.setStartTimecode(switchPointLastTimecode);

						if (playDuration > 0)
							hltsIndexItem.setStopTimecode(Math.min(playStart + playDuration, duration));
						else
							hltsIndexItem.setStopTimecode(duration);

						hltsIndexItem.setStartVideoSample(switchPointLastSample);
						hltsIndexItem.setLastVideoSample(-1);

						indexItem.addIndexItem(hltsIndexItem);
					}
				}
				else
				{
					// Without keyframes the span is cut into fixed steps with no sample numbers:
					// start 0, stop 25000 and step 10000 give 0-10000, 10000-20000 and
					// 20000-25000.
					long startTimecode = 0;

					if (playStart > 0)
						startTimecode = playStart;

					long stopTimecode = duration;
					if (playDuration > 0)
						stopTimecode = Math.min(duration, playStart + playDuration);

					int index = 0;

					do
					{
						long durationChunk = chunkDurationMillis;
						if ((startTimecode + durationChunk) > stopTimecode)
							durationChunk = (stopTimecode - startTimecode);

						// Stops when playStart lies at or past the stop time, so no chunk of zero
						// or negative length is added.
						if (durationChunk <= 0)
							break;

						HTTPStreamerSanJoseIndexItemH264 hltsIndexItem = new HTTPStreamerSanJoseIndexItemH264();

						index++;

						hltsIndexItem.setIndex(index);
						hltsIndexItem.setStartTimecode(startTimecode);
						hltsIndexItem.setStopTimecode(startTimecode + durationChunk);

						hltsIndexItem.setStartVideoSample(-1);
						hltsIndexItem.setLastVideoSample(-1);

						indexItem.addIndexItem(hltsIndexItem);

						startTimecode += durationChunk;
					}
					while (startTimecode < stopTimecode);
				}

				IHTTPStreamerSession httpStreamerSession = indexItem.getIndex().getHttpStreamerSession();
				if (httpStreamerSession != null)
				{
					// Duration is divided by 1000.0, turning the ms value into seconds for the
					// file info.
					HTTPStreamerFileInfo httpStreamerFileInfo = new HTTPStreamerFileInfo(indexItem.getStreamName(), length, duration / 1000.0);

					httpStreamerSession.putFileInfo(indexItem.getStreamName(), httpStreamerFileInfo);
				}

			}
			catch (Exception e)
			{
				// Errors are logged and not rethrown, so the index item may keep only the chunks
				// added before the failure.
				WMSLoggerFactory.getLogger(MediaReaderH264SanJose.class).error(Base64.split(11 + 61, ""), e);
			}
		}

		// Runs outside the lock, after indexing; the request is also kept in the captionRequest
		// field.
		if (captionsEnabled)
		{
			captionRequest = indexItem.getIndex().getCaptionRequest();
			this.initTimedTextDelegates(indexItem.getIndex().getCaptionRequest());
		}
	}

	/**
	 * Fills one packetizer chunk from one index entry, whose duration is stop minus start. The
	 * entry is cast to the H.264 index item built by indexFile; any other type throws, and the
	 * catch below marks the fill unsuccessful.
	 */
	@Override
	public void fillChunk(HTTPStreamerSanJoseIndexItem indexItem, IHTTPStreamerSanJoseIndexItem iIndexItem, LiveStreamPacketizerSanJoseChunk chunk,
			int videoBandwidth)
	{
		synchronized (lock)
		{
			try
			{
				IHTTPStreamerSession httpStreamerSession = null;

				IHTTPStreamerSanJoseIndex index = indexItem.getIndex();

				if (index != null)
					httpStreamerSession = index.getHttpStreamerSession();

				MediaReaderH264Chunk mp4Chunk = new MediaReaderH264Chunk();

				mp4Chunk.timecodeStart = iIndexItem.getStartTimecode();
				mp4Chunk.timecodeDuration = iIndexItem.getStopTimecode() - mp4Chunk.timecodeStart;
				mp4Chunk.sampleVideoStart = ((HTTPStreamerSanJoseIndexItemH264) iIndexItem).getStartVideoSample();
				mp4Chunk.sampleVideoStop = ((HTTPStreamerSanJoseIndexItemH264) iIndexItem).getLastVideoSample();
				mp4Chunk.chunkDurationTarget = chunkDurationMillis;
				mp4Chunk.bitrate = videoBandwidth;

				// The base class reads the packets for the sample and time range into
				// mp4Chunk.packets.
				this.fillChunk(httpStreamerSession, mp4Chunk);
				
				// A failed fill is flagged, but whatever packets were read are still copied.
				if(!mp4Chunk.successful)
					chunk.setFillSuccessful(false);
					
				// Each packet is written as an RTMP header carrying type, size and timecode, then
				// its whole data array, then a footer for the same size.
				for(MediaReaderH264Packet packet:mp4Chunk.packets)
				{
					int packetType = packet.getPacketType();
					AMFPacket amfPacket = packet.getPacket();
					long timecode = amfPacket.getAbsTimecode();
					byte data[] = amfPacket.getData();
					int bytesWritten = data.length - 0;

					chunk.addRTMPHeader(packetType, bytesWritten, timecode);
					chunk.addBlock(data, 0, bytesWritten);
					chunk.addRTMPFooter(bytesWritten);
				}

				// Read after the fill, so the chunk reports the start and duration that mp4Chunk
				// holds once filling is done.
				chunk.setStartTimecode(mp4Chunk.timecodeStart);
				chunk.setDuration(mp4Chunk.timecodeDuration);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaReaderH264SanJose.class).error(Base64.split(518 / 134, ""), e);
				if(chunk != null)
					chunk.setFillSuccessful(false);
			}
		}
	}
	
	/**
	 * Returns the list unchanged unless both the delegate and an AMF provider exist. Captions for
	 * the chunk's time window are sorted by key, and each goes before the first packet whose
	 * timecode is at or after the caption start. The track index is 99 when the language has no
	 * rendition.
	 */
	protected void insertCaptions(List<MediaReaderH264Packet> packets, MediaReaderH264Chunk chunk)
	{
		if(captionsDelegate == null)
			return;
		
		if(captionsProviderAMF == null)
			return;
			
		long chunkStartTime = chunk.timecodeStart;
		long chunkEndTime = chunk.timecodeStart + chunk.timecodeDuration;
		
		int captionTrackIndex = 99;
		TimedTextLanguageRenditionAMF rendition = captionsProviderAMF.getLanguageRenditionAMF(captionsLanguage);
		if(rendition != null)
			captionTrackIndex = rendition.getTrackIndex();
		
		TimedTextAMFDataSet timedTextContainer = captionsProviderAMF.getTimedTextAMF(captionsLanguage, chunkStartTime, chunkEndTime);
		if(timedTextContainer == null)
			return;
		
		TreeMap<Long, TimedTextAMF> containerTreeMap = new TreeMap<Long, TimedTextAMF>();
		containerTreeMap.putAll(timedTextContainer.getTimedTextMap());
		if(containerTreeMap.isEmpty())
			return;
		
		// get the first captions
		Long firstKey = containerTreeMap.firstKey();
		TimedTextAMF captionAMF = containerTreeMap.remove(firstKey);
		
		long captionTime = captionAMF.getStartTime();
		
		TreeMap<Integer, MediaReaderH264Packet> insertPackets = new TreeMap<Integer, MediaReaderH264Packet>();

		int cnt=0;
		long lastTimecode = -1;
		for(MediaReaderH264Packet mp4Packet:packets)
		{
			long packetTimecode = mp4Packet.getPacket().getAbsTimecode();
			// A caption goes at the current position when it falls between the previous packet's
			// timecode and this one, or when this is the first packet and it is not earlier than
			// the caption. Packets at 0, 40 and 80 with a caption at 50 give position 2, before
			// the 80 packet.
			if((lastTimecode == -1 && captionTime <= packetTimecode)||(captionTime >= lastTimecode && captionTime <= packetTimecode))
			{
				MediaReaderH264Packet packet = createCaptionPacket(captionAMF,captionTime, captionTrackIndex);
				insertPackets.put(cnt, packet);
				captionAMF = null;
				
				// At most one caption is placed per position, so a caption sharing a time with the
				// previous one lands one packet later.
				if(containerTreeMap.isEmpty())
					break;
				
				Long key = containerTreeMap.firstKey();
				captionAMF = containerTreeMap.remove(key);
				captionTime = captionAMF.getStartTime();
			}
			lastTimecode = packetTimecode;
			cnt++;
		}
		
		// A caption still pending after the last packet goes at the end of the list, at position
		// packets.size().
		if(captionAMF != null)
		{
			MediaReaderH264Packet packet = createCaptionPacket(captionAMF,captionTime, captionTrackIndex);
			insertPackets.put(cnt, packet);
		}
		
		// Inserting from the highest position down keeps the lower recorded positions valid: with
		// inserts at 1 and 3, adding at 3 first leaves position 1 where it was.
		while(!insertPackets.isEmpty())
		{
			Integer firstKeyInt = insertPackets.lastKey();
			MediaReaderH264Packet insertPacket = insertPackets.remove(firstKeyInt);
			packets.add(firstKeyInt, insertPacket);
		}			
	}	
	
	/**
	 * Wraps the caption as an AMF type 18 packet with the caption start as its absolute timecode;
	 * the second packet argument is that time times 90, so 1000 ms gives 90000.
	 */
	private final MediaReaderH264Packet createCaptionPacket(final TimedTextAMF captionAMF , final long captionTime, final int captionTrackIndex)
	{
		AMFDataList metaDataList = buildCaptionDataList(captionAMF, captionTrackIndex);

		final byte[] serializedData = metaDataList.serialize(0);
	
		final AMFPacket amfPacket = new AMFPacket();
		amfPacket.setType(18);
		amfPacket.setAbsTimecode(captionTime);
		amfPacket.setDataBuffer(serializedData);
							
		return new MediaReaderH264Packet(amfPacket, captionTime*90, -1, 0, false);
	}		
	
	/**
	 * The list holds the caption's text type as a plain item, followed by an object with three
	 * entries: the text, the track index and the language id.
	 */
	private final AMFDataList buildCaptionDataList(final TimedTextAMF captionAMF, final int captionTrackIndex)
	{
		AMFDataList dataList = new AMFDataList();
		AMFDataObj objMetaData = new AMFDataObj();
			
		dataList.add(new AMFDataItem(captionAMF.getTextType()));
		dataList.add(objMetaData);

		// meta data
		objMetaData.put(JSON.copyValueOf("", 41 * 47), new AMFDataItem(captionAMF.getText()));
		objMetaData.put(Base64.split(-32 - 38, ""), new AMFDataItem(captionTrackIndex));
		objMetaData.put(JSON.copyValueOf("", 91 + 68), new AMFDataItem(captionAMF.getLanguageId()));
		
		return dataList;	
	}
}
