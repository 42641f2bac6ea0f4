/*
 * Serves an MP3 file as chunked audio for Cupertino streaming by building a time-based chunk index
 * and then filling each requested chunk with the file's MP3 frames. indexFile loads the settings
 * once, then fills the index under the shared reader lock. It sets the stream mode and codec,
 * places one attached picture into the index's ID3 header, and derives bitrate and duration before
 * cutting the play range into chunks of at most maxChunkDuration. fillChunk seeks to a chunk's
 * start if needed and wraps each frame into a packet until the chunk's stop timecode. The
 * collected packets go to a packetizer that is created lazily from the same settings, so settings
 * loaded after that first creation never reach it.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.CupertinoStreamingRendition;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketizerVOD;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerFileInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.media.mp3.model.idtags.ID3V2FrameAttachedPicture;
import com.lanteza.wms.mediareader.mp3.MediaReaderMP3;
import com.lanteza.wms.stream.PlaylistSeekResult;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Extends the base MP3 reader and works directly on its inherited frame-reading state (bitstream,
 * currentSample, currentHeader and lock), so both chunk methods hold that lock while they touch
 * it.
 */
public class MediaReaderMP3Cupertino extends MediaReaderMP3 implements IMediaReaderCupertino
{

	private int		segmentBufferSize		= 500;

	/**
	 * Upper length of each index chunk, in the same timecode units as duration and the chunk
	 * timecodes; the last chunk is cut short to end at the play range's end.
	 */
	private int		maxChunkDuration		= 10000;
	private int 	audioGroupCount			= 3;

	/**
	 * Built on first use by getPacketizer and then reused for every chunk this reader fills.
	 */
	private CupertinoPacketizerVOD packetizer 		  = null;

	/**
	 * Cleared after the first loadConfig call, even when the context is null, so settings are read
	 * at most once per reader.
	 */
	private boolean	configPending = true;
	private boolean firstFrameLogged = true;
	private boolean enableDataEvents = true;
	private boolean onChunkStartResetCounter = true;
	/**
	 * Selects stream mode 1 when true and mode 2 when false, for both the index and each output
	 * chunk.
	 */
	private boolean packetizeAllStreamsAsTS = false;
	private boolean alwaysSendZeroPacketLen = false;
	private boolean addTSOffset = false;
	/**
	 * These PID defaults hold unless the application properties override them, and they reach the
	 * packetizer only when it is first created.
	 */
	private int videoPID = 256;
	private int audioPID = 257;
	private int dataPID = 258;



	// reads the settings once, application properties first, then the HTTP streamer properties
	private final void loadConfig(IHTTPStreamerCupertinoIndex index)
	{
		if (configPending)
		{
			IHTTPStreamerApplicationContext appContext = index.getApplicationContext();

			if (appContext != null)
			{
				// Only this context type supplies the data-event and counter-reset flags; any
				// other context leaves their defaults in place.
				if (appContext instanceof HTTPStreamerApplicationContextCupertinoStreamer)
				{
					enableDataEvents = ((HTTPStreamerApplicationContextCupertinoStreamer)appContext).isEnableDataEvents();
					onChunkStartResetCounter = ((HTTPStreamerApplicationContextCupertinoStreamer)appContext).isOnChunkStartResetCounter();
				}

				WMSProperties appProps = appContext.getProperties();
				WMSProperties serverProps = appContext.getAppInstance().getHTTPStreamerProperties();;

				// Each read passes the current value as its default, so a later source overrides
				// an earlier one only when it defines the key; with neither defined, the field
				// keeps its initial value.
				segmentBufferSize = appProps.getPropertyInt(JSON.copyValueOf("", 4), segmentBufferSize);
				segmentBufferSize = serverProps.getPropertyInt(JSON.copyValueOf("", 9), segmentBufferSize);

				segmentBufferSize = appProps.getPropertyInt(JSON.copyValueOf("", 4), segmentBufferSize);
				segmentBufferSize = serverProps.getPropertyInt(JSON.copyValueOf("", 231), segmentBufferSize);

				maxChunkDuration = appProps.getPropertyInt(Base64.split(96, ""), maxChunkDuration);
				maxChunkDuration = serverProps.getPropertyInt(JSON.copyValueOf("", 5), maxChunkDuration);

				maxChunkDuration = appProps.getPropertyInt(Base64.split(-47, ""), maxChunkDuration);
				maxChunkDuration = serverProps.getPropertyInt(JSON.copyValueOf("", 1833), maxChunkDuration);

				audioGroupCount = appProps.getPropertyInt(JSON.copyValueOf("", 3), audioGroupCount);
				audioGroupCount = serverProps.getPropertyInt(Base64.split(140, ""), audioGroupCount);

				audioGroupCount = appProps.getPropertyInt(Base64.split(62, ""), audioGroupCount);
				audioGroupCount = serverProps.getPropertyInt(JSON.copyValueOf("", 3), audioGroupCount);
				
				// The boolean flags and the PIDs come from the application properties alone, with
				// no server-level override.
				packetizeAllStreamsAsTS = appProps.getPropertyBoolean(Base64.split(6, ""), packetizeAllStreamsAsTS);

				alwaysSendZeroPacketLen = appProps.getPropertyBoolean(JSON.copyValueOf("", 91), alwaysSendZeroPacketLen);

				addTSOffset = appProps.getPropertyBoolean(Base64.split(95, ""), addTSOffset);
				
				videoPID = appProps.getPropertyInt(JSON.copyValueOf("", 935), videoPID);
				audioPID = appProps.getPropertyInt(JSON.copyValueOf("", 192), audioPID);
				dataPID = appProps.getPropertyInt(JSON.copyValueOf("", 4), dataPID);
			}

			configPending = false;
		}
	}

	@Override
	public void indexFile(IHTTPStreamerCupertinoIndex cupertinoIndex)
	{
		// Loads the settings before the lock is taken so that the stream mode below already
		// reflects them.
		loadConfig(cupertinoIndex);

		synchronized(lock)
		{
			try
			{
				HTTPStreamerFileInfo streamerFileInfo = null;

				if (packetizeAllStreamsAsTS)
					cupertinoIndex.setStreamMode(1);
				else
					cupertinoIndex.setStreamMode(2);

				cupertinoIndex.setAudioCodec(2);

				// attached images
				if (attachedPictures.size() > 0)
				{
					ID3V2FrameAttachedPicture id3V2FrameAttachedPicture = null;

					// With exactly one picture, it is taken whatever its key. Otherwise key 16 is
					// preferred, then key 3, then whichever picture the map's iteration yields
					// first.
					if (attachedPictures.size() == 1 && id3V2FrameAttachedPicture == null)
					{
						Iterator<ID3V2FrameAttachedPicture> apit = attachedPictures.values().iterator();
						if (apit.hasNext())
							id3V2FrameAttachedPicture = apit.next();
					}

					if (id3V2FrameAttachedPicture == null)
						id3V2FrameAttachedPicture = (ID3V2FrameAttachedPicture)attachedPictures.get(new Integer(16));

					if (id3V2FrameAttachedPicture == null)
						id3V2FrameAttachedPicture = (ID3V2FrameAttachedPicture)attachedPictures.get(new Integer(3));

					if (id3V2FrameAttachedPicture == null)
					{
						Iterator<ID3V2FrameAttachedPicture> aptit = attachedPictures.values().iterator();
						if (aptit.hasNext())
							id3V2FrameAttachedPicture = aptit.next();
					}

					if (id3V2FrameAttachedPicture != null)
					{
						ID3Frames id3FramesHeader = cupertinoIndex.getID3FramesHeader();
						if (id3FramesHeader != null)
						{
							int imgSize = id3V2FrameAttachedPicture.getSize();
							// A picture of size 262144 or more is logged and left out of the ID3
							// header; smaller ones are added.
							if (imgSize < 262144)
							{
								id3FramesHeader.putFrame(id3V2FrameAttachedPicture);
							}
							else
							{
								WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(JSON.copyValueOf("", 6)+stream.getContextStr()+Base64.split(51, "")+imgSize);
							}
						}
					}
				}

				// Example: a duration of 180000 gives 180.0, and a streamSize of 2880000 then
				// gives a bitrate of 2880000*8/180 = 128000. When either value is not positive, no
				// bitrate is set.
				double durationMS = (double)this.duration / 1000.0;
				if (durationMS > 0.0 && this.streamSize > 0)
					cupertinoIndex.setAudioBitrate((int)Math.round(this.streamSize * 8 / durationMS));

				cupertinoIndex.setDuration(durationMS);

				MediaCodecInfoAudio codecInfoAudio = cupertinoIndex.getCodecInfoAudio();
				codecInfoAudio.setAudioChannels(this.channels);
				codecInfoAudio.setAudioSampleFrequency(this.frequency);
				codecInfoAudio.setAudioSamplesPerFrame(this.samplesPerFrame);
				codecInfoAudio.setCodecId(2);

				int audioObjectType = MP3Utils.layerToObjectType(this.layers);
				codecInfoAudio.setAudioObjectType(audioObjectType);

				String audioCodecsStr = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(codecInfoAudio, 1);
				if (codecInfoAudio.getAudioObjectType() != 34)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(JSON.copyValueOf("", -62)+stream.getContextStr()+Base64.split(-62, "")+audioCodecsStr+JSON.copyValueOf("", 3)+codecInfoAudio.toString());
				}
				else
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.copyValueOf("", 95)+stream.getContextStr()+JSON.copyValueOf("", -36)+audioCodecsStr+Base64.split(295, "")+codecInfoAudio.toString());
				}

				long playStart = cupertinoIndex.getPlayStart();
				long playDuration = cupertinoIndex.getPlayDuration();
				long playSeek = cupertinoIndex.getPlaySeek();
				
				long newStart = 0;
				long newEnd = duration;
				int segmentId = 0;
				int chunkDuration = maxChunkDuration;

				// The range runs from playStart (or 0) to the file duration, and is shortened to
				// playStart + playDuration when a positive play duration is given.
				if (playStart > 0)
					newStart = playStart;

				if (playDuration > 0)
					newEnd = Math.min(newEnd, playStart + playDuration);

				// Example: a range of 0 to 25000 with 10000 chunks yields items 0, 1 and 2
				// covering 0-10000, 10000-20000 and 20000-25000. A start at or past the end makes
				// chunkDuration non-positive on the first pass, so no item is added.
				do
				{
					if (newStart + chunkDuration > newEnd)
						chunkDuration = (int) (newEnd - newStart);

					if (chunkDuration <= 0)
						break;

					HTTPStreamerCupertinoIndexItemH264 mpegTSChunkIndex = new HTTPStreamerCupertinoIndexItemH264();
					mpegTSChunkIndex.setIndex(segmentId);

					segmentId++;
					
					mpegTSChunkIndex.setStartTimecode(newStart);
					mpegTSChunkIndex.setStopTimecode(newStart + chunkDuration);
					// Sample numbers of -1 mark that the item has no video samples to reference.
					mpegTSChunkIndex.setStartVideoSample(-1);
					mpegTSChunkIndex.setLastVideoSample(-1);
					cupertinoIndex.addIndexItem(mpegTSChunkIndex);

					newStart += chunkDuration;

				} while(newStart < newEnd);

				IHTTPStreamerSession httpSession = cupertinoIndex.getHttpStreamerSession();	

				// File info is recorded only when a session is attached to the index.
				if (httpSession != null)
				{
					streamerFileInfo = new HTTPStreamerFileInfo(cupertinoIndex.getStreamName(), this.length, (double)this.duration / 1000.0);
					httpSession.putFileInfo(cupertinoIndex.getStreamName(), streamerFileInfo);
				}
			}
			catch(Exception e)
			{
				// Any failure is logged and swallowed, so the index may be left with only the
				// items added before the error.
				WMSLoggerFactory.getLogger(MediaReaderMP3Cupertino.class).error(Base64.split(89, ""), e);
			}
		}
	}
		
	/**
	 * Copies the current setting fields into the packetizer once, at creation; later changes to
	 * those fields, including through setOnChunkStartResetCounter, do not reach it.
	 */
	private final CupertinoPacketizerVOD getPacketizer()
	{
		if (packetizer == null)
		{
			packetizer = new CupertinoPacketizerVOD();

			packetizer.setAudioGroupCount(audioGroupCount);
			packetizer.setEnableDataEvents(enableDataEvents);
			packetizer.setOnChunkStartResetCounter(onChunkStartResetCounter);
			packetizer.setPacketizeAllStreamsAsTS(packetizeAllStreamsAsTS);
			packetizer.setAddTSOffset(addTSOffset);
			packetizer.setVideoPID(videoPID);
			packetizer.setAudioPID(audioPID);
			packetizer.setDataPID(dataPID);
			packetizer.setAlwaysSendZeroPacketLen(alwaysSendZeroPacketLen);
			
			packetizer.init();
		}

		return packetizer;
	}

	@Override
	public void fillChunk(HTTPStreamerApplicationContextCupertinoStreamer appContext, IHTTPStreamerCupertinoIndex cupertinoIndex,
			IHTTPStreamerCupertinoIndexItem chunkIndex, LiveStreamPacketizerCupertinoChunk outputChunk,
			CupertinoStreamingRendition rendition, long videoGOPIdx, ID3Frames id3FrameCache,
			ID3Frames id3FramePendingCache, ICupertinoEncryptor encryptor, boolean encryptionOnly)
	{
		// Uses the same lock as indexFile because reading frames moves the shared stream position
		// and currentSample.
		synchronized(lock)
		{
			try
			{
				CupertinoPacketizerVOD liveStreamPacketizerCupertino = getPacketizer();
				AMFPacket amfPacket = null;
				int sampleSize = 0;
				long startTimecode = chunkIndex.getStartTimecode();
				long lastTimeCode = chunkIndex.getStopTimecode();
				PlaylistSeekResult playlistSeekResult = null;

				List<CupertinoPacketHolder> amfPacketListAudio;

				outputChunk.setStartTimecode(startTimecode);
				outputChunk.setDuration((lastTimeCode-startTimecode));

				if (packetizeAllStreamsAsTS)
					outputChunk.setStreamMode(1);
				else
					outputChunk.setStreamMode(2);

				// ts and videoSample are always recomputed together from currentSample, so each
				// packet's timecode matches its holder's sample value.
				long ts = sample2TC(currentSample);
				long videoSample = sample290(currentSample);

				// seek only when the current position is outside the start of this chunk
				if (ts < startTimecode || ts >= startTimecode+maxChunkDuration/2)
				{
					// When the seek returns null, the stream position is not changed and reading
					// starts wherever the previous chunk left off.
					playlistSeekResult = seek(startTimecode, 3);
					if (playlistSeekResult != null)
					{
						setStreamPosition(playlistSeekResult.getStreamPos());
						ts = sample2TC(currentSample);
						videoSample = sample290(currentSample);					
					}
				}

				amfPacketListAudio = new ArrayList<CupertinoPacketHolder>();
				// Reads one frame per pass until the stream ends, a frame size is invalid, or the
				// next frame's timecode reaches the chunk's stop timecode.
				do
				{
					currentHeader = bitstream.readFrame();
					if (currentHeader == null)
						break;

					sampleSize = bitstream.framesize;
					if (sampleSize <= 0)
					{
						// The size error is logged only once per reader, through bitrateErrorSent,
						// but reading always stops at that frame.
						if (!bitrateErrorSent)
						{
							WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(
									JSON.copyValueOf("", -27) + bitstream.framesize + Base64.split(3, ""));
							bitrateErrorSent = true;
						}
						break;
					}

					// The extra 5 bytes are reserved for the leading header byte and the sync
					// header, which are copied ahead of the frame bytes.
					sampleSize += 5;

					if (sampleSize > 0)
					{
						if (firstFrameLogged)
						{
							int mp3ObjectType = MP3Utils.layerToObjectType(currentHeader.layer());
							String mp3ObjectTypeString = JSON.copyValueOf("", 3087) + mp3ObjectType;
							firstFrameLogged = false;
						}

						amfPacket = new AMFPacket(8, 0, sampleSize);
						amfPacket.setAbsTimecode(ts);

						// Each holder pairs the packet with its sample value so the packetizer can
						// place it in the chunk.
						CupertinoPacketHolder cph = new CupertinoPacketHolder(amfPacket, videoSample);
						amfPacketListAudio.add(cph);
						byte[] packetData = amfPacket.getData();

						int filePosition = 0;

						currentHeader.getSyncHeader(syncHeader);

						packetData[filePosition] = packetHeader[0];
						filePosition++;

						System.arraycopy(syncHeader, 0, packetData, filePosition, syncHeader.length);
						filePosition += syncHeader.length;

						System.arraycopy(bitstream.frame_bytes, 0, packetData, filePosition, bitstream.framesize);
						filePosition += bitstream.framesize;
					}

					bitstream.closeFrame();

					// Advances by one frame's worth of samples, which moves the next timecode
					// forward by one frame.
					currentSample += samplesPerFrame;

					ts = sample2TC(currentSample);
					videoSample = sample290(currentSample);

					// The stop check runs after the frame has been added, so a chunk takes every
					// frame whose start lies before the stop timecode.
					if (ts >= lastTimeCode)
						break;

				} while(true);

				// The collected list goes to the packetizer even when it is empty, for example
				// when the stream was already at its end.
				liveStreamPacketizerCupertino.fillChunk(appContext, cupertinoIndex, chunkIndex, rendition, outputChunk,
						amfPacketListAudio, -1, 2, id3FrameCache,
						id3FramePendingCache, encryptor, encryptionOnly);
			}
			catch(Exception e)
			{
				// Errors are logged and not rethrown, so outputChunk may keep only the start and
				// duration set above.
				WMSLoggerFactory.getLogger(MediaReaderMP3Cupertino.class).error(JSON.copyValueOf("", 3), e);
			}
		}
	}

	/**
	 * A value set before the first indexFile call can be overwritten by loadConfig when the
	 * context is a Cupertino streamer context.
	 */
	public boolean isOnChunkStartResetCounter()
	{
		return onChunkStartResetCounter;
	}

	public void setOnChunkStartResetCounter(boolean onChunkStartResetCounter)
	{
		this.onChunkStartResetCounter = onChunkStartResetCounter;
	}

}
