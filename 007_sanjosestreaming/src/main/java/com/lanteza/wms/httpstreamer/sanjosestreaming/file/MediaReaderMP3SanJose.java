/*
 * Builds an HTTP streaming index for an MP3 file and then fills each indexed chunk with the file's
 * audio frames. The first indexFile call loads the chunk settings from properties, then records
 * metadata, codec details and bitrate, and splits the play range into fixed-length time chunks.
 * fillChunk later turns one such chunk into a packetizer chunk by reading MP3 frames from the
 * reader's current position. Both methods hold the reader's lock because they share the bitstream,
 * currentSample and currentHeader state, so the position one chunk leaves behind becomes the
 * starting point for the next.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerFileInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseHTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.mediareader.mp3.MediaReaderMP3;
import com.lanteza.wms.stream.PlaylistSeekResult;

public class MediaReaderMP3SanJose extends MediaReaderMP3 implements IMediaReaderSanJose
{
	/**
	 * Defaults in milliseconds. Properties replace them on the first indexFile call.
	 */
	private int maxIndexChunkRetryMs = 500;
	private int indexChunkDuration = 10000;

	/**
	 * Set to false even when there is no application context, so the defaults stay in use and the
	 * lookup is not tried again.
	 */
	private boolean propertiesPending = true;
	private final void loadStreamerProperties(HTTPStreamerSanJoseIndexItem indexItem)
	{
		if(propertiesPending)
		{
			IHTTPStreamerApplicationContext httpStreamerAppContext = indexItem.getIndex().getApplicationContext();
			if(httpStreamerAppContext != null)
			{
				WMSProperties appContextProps = httpStreamerAppContext.getProperties();
				WMSProperties httpProps = httpStreamerAppContext.getAppInstance().getHTTPStreamerProperties();

				// The application context value is read first, and the HTTP streamer property,
				// when present, overrides it.
				maxIndexChunkRetryMs = appContextProps.getPropertyInt(Base64.split(0x4,""), maxIndexChunkRetryMs);
				maxIndexChunkRetryMs = httpProps.getPropertyInt(Base64.split(0xffffffd2,""), maxIndexChunkRetryMs);

				indexChunkDuration = appContextProps.getPropertyInt(Base64.split(0x3,""), indexChunkDuration);
				indexChunkDuration = httpProps.getPropertyInt(Base64.split(0x549,""), indexChunkDuration);
			}

			propertiesPending = false;
		}
	}



	public MediaReaderMP3SanJose()
	{
		super();
	}

	@Override
	public void indexFile(HTTPStreamerSanJoseIndexItem indexItem)
	{
		loadStreamerProperties(indexItem);

		synchronized(lock)
		{
			try
			{
				String metaDataStr = SanJoseHTTPStreamerUtils.extractMetaDataString(this);
				String mimeType = Base64.split(0x111,"");

				if(metaDataStr != null)
					indexItem.setMetaData(metaDataStr);

				indexItem.setDuration(duration);
				indexItem.setMimeType(mimeType);

				MediaCodecInfoAudio audioInfo = indexItem.getCodecInfoAudio();
				audioInfo.setAudioChannels(channels);
				audioInfo.setAudioSampleFrequency(frequency);
				audioInfo.setAudioSamplesPerFrame(samplesPerFrame);
				audioInfo.setCodecId(2);
				audioInfo.setAudioObjectType(MP3Utils.layerToObjectType(layers));

				// Example: 1,200,000 bytes over 60,000 ms gives 1,200,000*8*1000/60,000 = 160,000
				// bits per second. The guard keeps an empty or zero-length file from dividing by
				// zero.
				if(streamSize > 0 && duration > 0)
				{
					int bitrate = (int)((streamSize * 8 * 1000) / duration);
					indexItem.setAudioBitrate(bitrate);
					indexItem.setCalculatedBitrate(bitrate);
				}

				long playStart = indexItem.getPlayStart();
				long playDuration = indexItem.getPlayDuration();
				indexItem.getPlaySeek();
				long thisDuration = 0;
				long maxDuration = this.duration;

				// Chunks start at playStart when it is positive, and playDuration caps the end.
				// With a 95,000 ms file, no play range and 10,000 ms chunks, this gives ten
				// chunks, the last one running from 90,000 to 95,000.
				if(playStart > 0)
					thisDuration = playStart;

				if(playDuration > 0)
				{
					maxDuration = Math.min(maxDuration, playStart + playDuration);
				}

				int chunkIndex = 0;

				long arrayMaxDuration = maxDuration;

				do
				{
					long indexChunkDurationNT = indexChunkDuration;
					if((thisDuration + indexChunkDurationNT) > arrayMaxDuration)
						indexChunkDurationNT = arrayMaxDuration - thisDuration;

					// Stops when nothing is left, so a playStart at or past the end adds no
					// chunks.
					if(indexChunkDurationNT <= 0)
						break;

					// Audio-only entries carry -1 as their video sample markers.
					HTTPStreamerSanJoseIndexItemH264 item = new HTTPStreamerSanJoseIndexItemH264();
					item.setIndex(++chunkIndex);
					item.setStartTimecode(thisDuration);
					item.setStopTimecode(thisDuration + indexChunkDurationNT);
					item.setStartVideoSample(-1);
					item.setLastVideoSample(-1);
					indexItem.addIndexItem(item);
					thisDuration += indexChunkDurationNT;
				} while(thisDuration < arrayMaxDuration);

				IHTTPStreamerSession session = indexItem.getIndex().getHttpStreamerSession();
				if(session != null)
				{
					// Records the file length and its duration in seconds for the session.
					HTTPStreamerFileInfo fileInfo = new HTTPStreamerFileInfo(indexItem.getStreamName(), length, (this.duration / 1000.00));
					session.putFileInfo(indexItem.getStreamName(), fileInfo);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaReaderMP3SanJose.class).error(JSON.copyValueOf("",0x171), e);
			}
		}
	}

	@Override
	public void fillChunk(HTTPStreamerSanJoseIndexItem indexItem, IHTTPStreamerSanJoseIndexItem indexChunk, LiveStreamPacketizerSanJoseChunk chunk, int offset)
	{
		synchronized(lock)
		{
			try
			{
				long chunkStartTimecode = indexChunk.getStartTimecode();
				long chunkStopTimecode = indexChunk.getStopTimecode();

				chunk.setStartTimecode(chunkStartTimecode);
				chunk.setDuration(chunkStopTimecode - chunkStartTimecode);

				chunk.setStreamMode(2);

				// Sequential requests reuse the current position when it lies within the first
				// half of the chunk. Example: for a chunk starting at 20,000 with 10,000 ms
				// chunks, a ts of 20,000 to 24,999 reads on without seeking, while 30,000 or
				// 15,000 triggers a seek to the chunk start.
				long ts = sample2TC(currentSample);
				if(ts < chunkStartTimecode || ts >= (chunkStartTimecode + (indexChunkDuration / 2)))
				{
					PlaylistSeekResult playlistSeekResult = seek(chunkStartTimecode, 3);
					if(playlistSeekResult != null)
					{
						this.setStreamPosition(playlistSeekResult.getStreamPos());
						ts = sample2TC(currentSample);
					}
				}

				while((currentHeader = bitstream.readFrame()) != null)
				{
					// A non-positive frame size ends the chunk, and it is logged only once per
					// reader.
					if (bitstream.framesize <= 0) {
						if (!bitrateErrorSent)
						{
							WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.copyValueOf("",0x6) + bitstream.framesize + JSON.copyValueOf("",0x3d));
							bitrateErrorSent = true;
						}
						break;
					}

					if(bitstream.framesize+5 > 0)
					{
						// The layout is one packet header byte, then the sync header, then the
						// frame bytes. Each frame is wrapped as an RTMP type 8 (audio) message
						// stamped with the frame's start time.
						byte[] frameData = new byte[1 + syncHeader.length + bitstream.framesize];

						currentHeader.getSyncHeader(syncHeader);

						int readOffset = 0;
						frameData[readOffset++] = packetHeader[0];

						System.arraycopy(syncHeader, 0, frameData, readOffset, syncHeader.length);
						readOffset += syncHeader.length;
						System.arraycopy(bitstream.frame_bytes, 0, frameData, readOffset, bitstream.framesize);
						readOffset += bitstream.framesize;

						chunk.addRTMPHeader(8,frameData.length, ts);
						chunk.addBlock(frameData, 0, frameData.length);
						chunk.addRTMPFooter(frameData.length);
					}

					bitstream.closeFrame();
					// The next frame is not read once ts reaches the stop timecode, so the next
					// chunk begins exactly at that frame.
					currentSample += samplesPerFrame;
					ts = sample2TC(currentSample);

					if(ts >= chunkStopTimecode)
						break;
				}

			}
			catch (Exception e)
			{
				// Errors are logged and the chunk keeps whatever frames were already added.
				WMSLoggerFactory.getLogger(MediaReaderMP3SanJose.class).error(Base64.split(0x5,""), e);
			}
		}
	}
}
