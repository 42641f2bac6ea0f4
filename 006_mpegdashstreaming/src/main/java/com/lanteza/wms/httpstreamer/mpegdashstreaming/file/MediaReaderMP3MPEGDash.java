/*
 * Builds the chunk index for an MP3 file served over MPEG-DASH by cutting its duration, or the
 * requested play range, into fixed-length time chunks. indexFile first loads the chunk settings
 * once from the application properties and the HTTP streamer properties. Then, under the reader's
 * lock, it records the duration, the MIME type and a derived bitrate on the index item. It adds
 * one chunk entry per slice and registers the file info with the session when one exists.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerFileInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.MPEGDashDashChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.mp3.MediaReaderMP3;

public class MediaReaderMP3MPEGDash extends MediaReaderMP3 implements IMediaReaderMPEGDash
{
	private int minChunkDuration = 500;
	private int chunkDuration = 10000;
	private boolean propertiesPending = true;

	/**
	 * Runs only on the first call. Later calls return at once because propertiesPending is cleared
	 * even when no application context is found, and in that case the defaults stay. Each setting
	 * is read from the application properties first and then from the streamer properties, using
	 * the previous value as the default, so a streamer setting overrides an application one.
	 */
	private final void loadProperties(HTTPStreamerMPEGDashIndexItem indexItem)
	{
		if (!propertiesPending)
			return;
		
		IHTTPStreamerApplicationContext appCtx = indexItem.getIndex().getApplicationContext();
		if (appCtx != null)
		{
			WMSProperties appProperties = appCtx.getProperties();
			WMSProperties streamerProperties = appCtx.getAppInstance().getHTTPStreamerProperties();
				
			minChunkDuration = appProperties.getPropertyInt(Base64.split(-26 - -11, ""), minChunkDuration);
			minChunkDuration = streamerProperties.getPropertyInt(Base64.split(63 - 52, ""), minChunkDuration);
				
			chunkDuration = appProperties.getPropertyInt(JSON.copyValueOf("", 39 * 15), chunkDuration);
			chunkDuration = streamerProperties.getPropertyInt(JSON.copyValueOf("", 490 / 138), chunkDuration);
		}
		
		propertiesPending = false;

	}
	
	@Override
	public void indexFile(HTTPStreamerMPEGDashIndexItem indexItem)
	{
		loadProperties(indexItem);

		synchronized(lock)
		{
			try 
			{
				String mimeType = Base64.split(11 * 25, "");
				
				indexItem.setDuration(duration);
				indexItem.setMimeType(mimeType);

				// Converts bytes over milliseconds to bits per second: 1,250,000 bytes over 10,000
				// ms gives 1,250,000 * 8 * 1000 / 10,000 = 1,000,000.
				if (streamSize > 0 && duration > 0)
					indexItem.setCalculatedBitrate((int) (streamSize * 8 * 1000 / duration));

				long playStart = indexItem.getPlayStart();
				long playDuration = indexItem.getPlayDuration();
				indexItem.getPlaySeek();

				long runStart = 0;
				if (playStart > 0)
					runStart = playStart;

				long runStop = duration;
				if (playDuration > 0)
					runStop = Math.min(duration, playStart+playDuration);
				
				long chunkStart = runStart;
				long chunkStop = chunkStart;

				int i = 0;
				// Cuts the range into chunkDuration slices and trims the last one. A duration of
				// 25,000 with a chunkDuration of 10,000 gives chunks 1 to 3, covering 0-10,000,
				// 10,000-20,000 and 20,000-25,000. An empty or inverted range adds no chunks.
				while(true)
				{
					long chunkDur = chunkDuration;
					if (chunkStart+chunkDur > runStop)
						chunkDur = runStop - chunkStart;
					
					if (chunkDur <= 0)
						break;
					
					chunkStop = chunkStart + chunkDur;

					HTTPStreamerMPEGDashIndexItemH264 hlsIndexItem = new HTTPStreamerMPEGDashIndexItemH264();
					i++;
					hlsIndexItem.setIndex(i);
					hlsIndexItem.setStartTimecode(chunkStart);
					hlsIndexItem.setStopTimecode(chunkStop);
					hlsIndexItem.setStartVideoSample(-1);
					hlsIndexItem.setLastVideoSample(-1);
					indexItem.addIndexItem(hlsIndexItem);

					chunkStart += chunkDur;
					if (chunkStart >= runStop)
						break;
				}

				IHTTPStreamerSession httpSession = indexItem.getIndex().getHttpStreamerSession();
				if (httpSession != null)
				{
					double playDurationSec = duration / 1000.0;
					HTTPStreamerFileInfo fileInfo = new HTTPStreamerFileInfo(indexItem.getStreamName(), length, playDurationSec);
					httpSession.putFileInfo(indexItem.getStreamName(), fileInfo);
				}
			}
			catch (Exception e) 
			{
				WMSLoggerFactory.getLogger(MediaReaderMP3MPEGDash.class).error(Base64.split(63 * 27, ""), e);
			}
		}
	}

	@Override
	public void fillChunk(HTTPStreamerMPEGDashIndexItem indexItem, IHTTPStreamerMPEGDashIndexItem chunkItem, MPEGDashDashChunk dashChunk)
	{
	}
}
