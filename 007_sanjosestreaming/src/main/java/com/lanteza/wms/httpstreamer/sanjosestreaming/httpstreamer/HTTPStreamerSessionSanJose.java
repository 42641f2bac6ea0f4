/*
 * Keeps the state of one San Jose HTTP streaming session: a cache of stream indexes keyed by URL
 * id, the last logged VOD chunk index, and the query strings already recorded for a first ABST
 * request. getIndexLive and getIndex look up or build an index while holding the map's lock. A
 * build always runs init, open and indexFile in that order, and the index is closed if any step
 * throws. The two chunk logging methods advance the stream position as chunks are served, and
 * shutdown closes every cached index before the base shutdown runs. indexTranscoderVOD turns the
 * transcoder VOD session's destinations into destination indexes keyed by bitrate.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionNotify;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.HTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.HTTPStreamerSanJoseLiveIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.HTTPStreamerSanJoseTranscoderVODDestinationIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.HTTPStreamerSanJoseTranscoderVODIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.transcoder.model.LiveStreamTranscoder;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestination;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestinationAudio;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestinationVideo;
import com.lanteza.wms.transcoder.model.TranscoderVideoFrameSizeHolder;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;
import com.lanteza.wms.transcoder.vod.TranscoderVODDestination;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Also serves as its own session notifier, forwarding create and destroy events to the
 * application's module functions after casting the session to this class.
 */
public class HTTPStreamerSessionSanJose extends HTTPStreamerSessionBase implements IHTTPSessionNotify
{
	/**
	 * Every access to this map holds its monitor. An entry is stored only after its index has been
	 * fully built.
	 */
	private Map<String, IHTTPStreamerSanJoseIndex> indexes = new HashMap<String, IHTTPStreamerSanJoseIndex>();
	/**
	 * Stays at -1 until the first VOD chunk is logged, so that chunk is never treated as a seek.
	 */
	private long lastChunkIndex = -1;
	/**
	 * Guarded by its own monitor, separate from the indexes map and the session lock.
	 */
	private Set<String> firstABSTRequests = new HashSet<String>();
	
	/**
	 * Sets the connection type, protocol code and a 20000 timeout on the base session before any
	 * request uses it.
	 */
	public HTTPStreamerSessionSanJose()
	{
		super();
		connectionHolder.setConnectionType(4);
		setSessionProtocol(2);
		setSessionTimeout(20000);
	}
	
	/**
	 * Copies and clears the map under its lock, then closes the indexes outside it. A slow close
	 * therefore never blocks threads waiting on the map, and a lookup after the clear builds a
	 * fresh index instead of getting a closed one.
	 */
	private final void closeIndexes()
	{
		List<IHTTPStreamerSanJoseIndex> indexesList = new ArrayList<IHTTPStreamerSanJoseIndex>();
		synchronized(indexes)
		{
			indexesList.addAll(indexes.values());
			indexes.clear();
		}
		
		for(IHTTPStreamerSanJoseIndex index : indexesList)
			index.close();		
	}
	
	// IHTTPStreamerSession
	@Override
	public void shutdown()
	{
		// Indexes are closed before the base shutdown. The disconnect is logged only for validated
		// sessions, and the logging values are set for that entry alone and cleared right after.
		closeIndexes();
		super.shutdown();
		
		if (isValidated())
		{
			updateLoggingValues();
			WMSLoggerFactory.getLoggerObj(getAppInstance()).info(null, null, Base64.split(37 * 27, ""), "disconnect", 200, getSessionId());
			clearLoggingValues();
		}
	}
	
	public boolean containsIndex(String urlId)
	{
		synchronized(indexes)
		{
			return indexes.containsKey(urlId);
		}
	}

	/**
	 * Builds an uncached live index: chunk range 0 to -1, timecode 0, and no timed text or
	 * transcode group. Any exception is logged and the partly built index is closed, with errors
	 * from close swallowed. The caller therefore gets either a fully indexed object or null.
	 */
	public static IHTTPStreamerSanJoseIndex createIndexLive(IHTTPStreamerApplicationContext httpStreamerCtx, IHTTPStreamerSession httpSession, String appName, String streamName, String urlId)
	{
		IHTTPStreamerSanJoseIndex index = null;
		boolean isOk = false;
		try
		{
			index = new HTTPStreamerSanJoseLiveIndex();
			
			// initialize the index
			index.init(httpStreamerCtx, httpSession, appName, streamName, urlId, 0, -1, 0, null, null);
			index.open();
			// tell the index to update itself
			index.indexFile(httpSession);
			isOk = true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.class).warn(Base64.split(57 + 74, ""), e);
		}
		
		if (!isOk)
		{
			try
			{
				if (index != null)
					index.close();
			}
			catch(Exception e)
			{}
			
			index = null;
		}

		return index;
	}
	
	/**
	 * Returns the cached live index for urlId, building it when absent. For an HTTP origin session
	 * whose index reports that its media list must reload, the entry is dropped and rebuilt. The
	 * build runs under the map lock, so concurrent requests on this session wait instead of
	 * building twice. A failed build returns null and caches nothing.
	 */
	public IHTTPStreamerSanJoseIndex getIndexLive(IHTTPStreamerApplicationContext httpStreamerCtx, IHTTPStreamerSession httpSession, String appName, String streamName, String urlId)
	{
		IHTTPStreamerSanJoseIndex index = null;
		synchronized(indexes)
		{
			index = indexes.get(urlId);
			if (index != null && httpSession != null)
			{
				// refresh the index if this is an HTTPOriginSession and the list needs to be reloaded
				if (httpSession.isHTTPOrigin() && index.isReloadMediaList())
				{
					index = null;
					indexes.remove(urlId);
				}
			}
			
			// if we don't have an index build it now
			if (index == null)
			{
				index = createIndexLive(httpStreamerCtx, httpSession, appName, streamName, urlId);
				
				// save it to the list
				if (index != null)
					indexes.put(urlId, index);
			}		
		}
		
		return index;
	}
	
	/**
	 * The VOD counterpart of getIndexLive. The chunk range, timecode, timed-text request and
	 * transcode group reach init only when the index is first built, so later calls with other
	 * values still get the cached index. After indexing, any transcoder VOD session is asked to
	 * index the same group. The entry is stored only if every step succeeded; otherwise the index
	 * is closed and null is returned.
	 */
	public IHTTPStreamerSanJoseIndex getIndex(IHTTPStreamerApplicationContext httpStreamerCtx, IHTTPStreamerSession httpSession, String appName, String streamName, String urlId, long chunkStartNumber, long chunkEndNumber, long timecode, TimedTextRequest timedTextRequest, String vodTranscodeNgrp)
	{
		IHTTPStreamerSanJoseIndex index = null;
		httpStreamerCtx.getAppInstance();
		synchronized(indexes)
		{
			index = indexes.get(urlId);
			if (index == null)
			{
				boolean isOk = false;
				try
				{
					index = new HTTPStreamerSanJoseIndex();
					index.init(httpStreamerCtx, httpSession, appName, streamName, urlId, chunkStartNumber, chunkEndNumber, timecode, timedTextRequest, vodTranscodeNgrp);
					index.open();
					index.indexFile(httpSession);
					
					// get the transcoder vod session
					TranscoderVODSession transcoderSession = httpSession.getTranscoderVODSession();
					
					// do we have a transcoder session?
					if (transcoderSession != null)
					{
						// create the destinations if necessary
						transcoderSession.index(httpStreamerCtx, vodTranscodeNgrp);
					}

					// save it to the list
					indexes.put(urlId, index);
					isOk = true;
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.class).warn(Base64.split(31 - -2, ""), e);
				}
				
				if (!isOk)
				{
					try
					{
						if (index != null)
							index.close();
					}
					catch (Exception e)
					{}
					
					index = null;
				}
			}
		}
		
		return index;
	}
	
	// IModReportableClient
	@Override
	public void updateLoggingValues()
	{
		super.updateLoggingValues();
		// Adds a protocol label to the global log values after the base class has set its own.
		WMSLoggerFactory.putGlobalLogValue(JSON.copyValueOf("", 51 * 55), "http" + " (sanjose)");
	}

	@Override
	public void clearLoggingValues()
	{
		super.clearLoggingValues();
	}
	
	/**
	 * Moves the stream position to the end of the chunk; start 10000 with duration 2000 gives
	 * 12000. A null chunk is ignored.
	 */
	public void logLiveChunk(LiveStreamPacketizerSanJoseChunk liveChunk)
	{
		if (liveChunk != null)
		{
			synchronized(lock)
			{
				long currentTimecode = liveChunk.getStartTimecode() + liveChunk.getDuration();
				setStreamPosition(currentTimecode);
			}
		}
	}
	
	/**
	 * Tracks VOD playback under the session lock. If a chunk's index is not exactly one past the
	 * previous one, the position first moves to its start and a seek is logged; then the position
	 * moves to its end. For example, after chunk 4, chunk 5 only advances the position, while
	 * chunk 9 first logs a seek.
	 */
	public void logVODChunk(LiveStreamPacketizerSanJoseChunk liveChunk)
	{
		if (liveChunk != null)
		{
			synchronized(lock)
			{
				long chunkIndex = liveChunk.getChunkIndex();
				long sequenceNumber = chunkIndex;
				long currentTimecode = liveChunk.getStartTimecode();
				long duration = liveChunk.getDuration();
				
				// a chunk that does not follow the previous one is logged as a seek
				if (lastChunkIndex >= 0 && sequenceNumber != (lastChunkIndex + 1))
				{
					setStreamPosition(currentTimecode);
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.split(96 + 108, ""), "seek", 200, stream.getName());
				}
				lastChunkIndex = sequenceNumber;

				setStreamPosition(currentTimecode + duration);
			}
		}
	}
	
	/**
	 * Returns true until addFirstABSTRequest has recorded an equal query string.
	 */
	public boolean isFirstABSTRequest(String queryStr)
	{
		synchronized(firstABSTRequests)
		{
			return !firstABSTRequests.contains(queryStr);
		}
	}
	
	public void addFirstABSTRequest(String queryStr)
	{
		synchronized(firstABSTRequests)
		{
			firstABSTRequests.add(queryStr);
		}
	}
	

	@Override
	public void notifyHTTPSessionCreate(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
		// The cast requires httpSession to be a HTTPStreamerSessionSanJose.
		appInstance.getModFunctions().onHTTPSanJoseStreamingSessionCreate((HTTPStreamerSessionSanJose)httpSession);
	}
	

	@Override
	public void notifyHTTPSessionDestroy(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
		appInstance.getModFunctions().onHTTPSanJoseStreamingSessionDestroy((HTTPStreamerSessionSanJose)httpSession);
	}
	
	/**
	 * Creates a new transcoder VOD index and installs it with setTranscoderVODIndex before filling
	 * it, all under the transcoder session's lock. Each usable destination is added to the
	 * session's destination map under its total bitrate and appended to the order list. Nothing
	 * happens when there is no transcoder VOD session.
	 */
	public void indexTranscoderVOD(IHTTPStreamerApplicationContext httpStreamerCtx, String vodTranscodeNgrp)
	{
		TranscoderVODSession transcoderSession = getTranscoderVODSession();
		if (transcoderSession != null)
		{
			// get the list of destinations for this transcode session
			List<TranscoderVODDestination> destinationsList = transcoderSession.getVODDestinations();

			// get the list of transcoder destinations for this session
			List<String> destinationsOrder = getTranscoderVODIndexDestinationsOrder();
			Map destinations = getTranscoderVODIndexDestinationsMap();
			
			HTTPStreamerSanJoseTranscoderVODIndex transcoderVODIndex = new HTTPStreamerSanJoseTranscoderVODIndex();
			
			// Source bitrates and codec info are read once, before the lock, and reused for every
			// pass-through destination.
			int sourceAudioBitrate = transcoderSession.getAudioBitrate();
			int sourceVideoBitrate = transcoderSession.getVideoBitrate();
			MediaCodecInfoAudio codecInfoAudio = transcoderSession.getCodecInfoAudio();
			MediaCodecInfoVideo codecInfoVideo = transcoderSession.getCodecInfoVideo();
			
			synchronized (transcoderSession.getLock())
			{
				setTranscoderVODIndex(transcoderVODIndex);

				// iterate over the list of VOD destinations creating transcoder destination indexes
				for (TranscoderVODDestination vodDestination : destinationsList)
				{
					// get the avparams destination
					TranscoderStreamDestination transcoderDestination = vodDestination.getStreamDestination();
					if (transcoderDestination == null)
						continue;
					
					// extract the a/v params for this destination
					TranscoderStreamDestinationAudio tsdAudio = transcoderDestination.getAudio();
					TranscoderStreamDestinationVideo tsdVideo = transcoderDestination.getVideo();
					
					// create a new destination for the index
					HTTPStreamerSanJoseTranscoderVODDestinationIndex destinationIndex = new HTTPStreamerSanJoseTranscoderVODDestinationIndex();
					destinationIndex.setTranscoderVODDestination(vodDestination);
					
					// destinations without audio or video are skipped
					int bitrate = 0;
					
					// see if we have audio for this destination
					if (tsdAudio != null && !tsdAudio.isDisable())
					{
						// is it passthru
						if (tsdAudio.isPassThrough())
						{
							// Pass-through audio counts only when the source has a positive
							// bitrate and codec info. Otherwise the whole destination is skipped,
							// not just its audio.
							if(sourceAudioBitrate > 0)
							{
								if (codecInfoAudio != null)
								{
									bitrate += sourceAudioBitrate;
									destinationIndex.isAudio = true;
								}
								else
									continue;
							}
							else
								continue;
						}
						else
						{
							// we only support AAC
							if (tsdAudio.getBitrate() > 0 && tsdAudio.getCodec() == 10)
							{
								// transcoded audio bitrate
								bitrate += tsdAudio.getBitrate();
								destinationIndex.isAudio = true;
								destinationIndex.isAudioTranscode = true;
							}
							else
								continue;
						}
					}

					// see if we have video for this destination
					if (tsdVideo != null && !tsdVideo.isDisable() && !vodDestination.isAudioOnly())
					{
						// is it passthru
						if (tsdVideo.isPassThrough())
						{
							// As with audio, pass-through video needs a positive source bitrate
							// and codec info, or the destination is skipped. The display size is
							// copied only when both dimensions are positive; otherwise width and
							// height keep the values the destination index starts with.
							if(sourceVideoBitrate > 0)
							{
								if (codecInfoVideo != null)
								{
									bitrate += sourceVideoBitrate;
									destinationIndex.isVideo = true;
									
									if (codecInfoVideo.getDisplayWidth() > 0 && codecInfoVideo.getDisplayHeight() > 0)
									{
										destinationIndex.width = codecInfoVideo.getDisplayWidth();
										destinationIndex.height = codecInfoVideo.getDisplayHeight();
									}
								}
								else
									continue;
							}
							else
								continue;
						}
						else
						{
							// we only support H264
							if (tsdVideo.getBitrate() > 0 && tsdVideo.getCodec() == 7)
							{
								// transcoded video bitrate
								bitrate += tsdVideo.getBitrate();
								destinationIndex.isVideo = true;
								destinationIndex.isVideoTranscode = true;
								destinationIndex.profile = TranscoderStreamUtils.videoProfileIdToNumber(TranscoderStreamUtils.videoProfileToId(tsdVideo.getProfile()));
								// The frame rate comes from the source codec info. It falls back
								// to the live stream transcoder's source frame rate when that
								// value is missing or not positive. It is then divided by any
								// positive skip frame count, so 30 with a skip count of 2 gives
								// 15.
								destinationIndex.frameRate = (codecInfoVideo == null) ? 0 : codecInfoVideo.getFrameRate();
								if (destinationIndex.frameRate <= 0)
									destinationIndex.frameRate = ((LiveStreamTranscoder)transcoderSession.getLiveStreamTranscoder()).getSourceStreamFrameRate();
								int skipCount = tsdVideo.getSkipFrameCount();
								if(skipCount > 0)
									destinationIndex.frameRate = destinationIndex.frameRate / (double) skipCount;
								TranscoderStreamUtils.videoProfileIdToNumber(TranscoderStreamUtils.videoProfileToId(tsdVideo.getProfile()));
								// The frame size is 640x360 unless the frame size holder reports
								// positive actual dimensions. The resulting size, frame rate and
								// destination bitrate feed the level estimate.
								destinationIndex.width = 640;
								destinationIndex.height = 360;
								
								TranscoderVideoFrameSizeHolder videoFrameSizeHolder = vodDestination.getVideoFrameSizeHolder();
								if (videoFrameSizeHolder != null && videoFrameSizeHolder.getActualWidth() > 0 && videoFrameSizeHolder.getActualHeight() > 0)
								{
									destinationIndex.width = (int)videoFrameSizeHolder.getActualWidth();
									destinationIndex.height = (int)videoFrameSizeHolder.getActualHeight();
								}
								
								destinationIndex.level = H264Utils.estimateLevel(destinationIndex.width, destinationIndex.height, destinationIndex.frameRate, tsdVideo.getBitrate());
							}
							else
								continue;
						}
					}

					// A destination left with no counted audio or video is dropped here. A bitrate
					// that is already a key is then raised by one until it is unused; for example,
					// two 800000 destinations become 800000 and 800001, which keeps map keys and
					// order entries distinct.
					if (bitrate <= 0)
						continue;

					// The index's maximum frame size follows the destination with the largest
					// pixel area, so 1280x720 replaces 640x360. On a tie the earlier destination
					// is kept.
					if ((destinationIndex.width * destinationIndex.height) > (transcoderVODIndex.maxWidth * transcoderVODIndex.maxHeight))
					{
						transcoderVODIndex.maxWidth = destinationIndex.width;
						transcoderVODIndex.maxHeight = destinationIndex.height;
					}

					// check the map for that bitrate
					while (destinations.containsKey(bitrate + ""))
					{
						// if it exists, increase the bitrate by one and try again
						bitrate += 1;								
					}

					// we found the bitrate that's not being used in the destinations map
					// lets initialize it in the index
					destinationIndex.setBitrate(bitrate);

					// add it to the order list
					destinationsOrder.add(bitrate + "");
					// add it to the destinations map
					destinations.put(bitrate + "", destinationIndex);						
				}
			}
		}
	}	
}
