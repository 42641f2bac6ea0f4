/*
 * Manages one smooth-streaming HTTP session, with a per-session cache of media indexes keyed by
 * index key. getIndex builds an index on first request: it picks a playlist or file
 * implementation, then runs init, open and indexFile. It caches the index only if every step
 * succeeds and returns null otherwise. shutdown empties the cache and closes each index before the
 * base shutdown runs. indexTranscoderVOD turns the transcoder VOD session's destinations into
 * bitrate-keyed entries: at most one audio entry, plus one entry for each video destination whose
 * frame size is known.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionNotify;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.HTTPStreamerSmoothStreamerIndexFile;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.HTTPStreamerSmoothStreamerIndexPlaylist;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.HTTPStreamerSmoothStreamerTranscoderVODDestinationIndex;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.HTTPStreamerSmoothStreamerTranscoderVODIndex;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.IHTTPStreamerSmoothStreamerIndex;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylist;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestination;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestinationAudio;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestinationVideo;
import com.lanteza.wms.transcoder.model.TranscoderVideoFrameSizeHolder;
import com.lanteza.wms.transcoder.vod.TranscoderVODDestination;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HTTPStreamerSessionSmoothStreamer extends HTTPStreamerSessionBase implements IHTTPSessionNotify
{		
	/**
	 * Cache of open indexes by index key; every read or write synchronizes on this map itself.
	 */
	private Map<String, IHTTPStreamerSmoothStreamerIndex> indexes = new HashMap<String, IHTTPStreamerSmoothStreamerIndex>();
	private SmoothStreamingLivePlaylist livePlaylist = null;
	
    public HTTPStreamerSessionSmoothStreamer()
	{
		super();
		
		connectionHolder.setConnectionType(3);
		setSessionProtocol(0);
        
		setSessionTimeout(50000);
	}
	
	/**
	 * Copies and clears the map under its lock, then closes the indexes outside it, so a slow
	 * close never blocks getIndex or containsIndex. A later getIndex builds a fresh index.
	 */
	private final void closeIndexes()
	{
		List<IHTTPStreamerSmoothStreamerIndex> indexList = new ArrayList<IHTTPStreamerSmoothStreamerIndex>();
		
		synchronized(indexes)
		{
			indexList.addAll(indexes.values());
			indexes.clear();
		}
		
		for(IHTTPStreamerSmoothStreamerIndex index : indexList)
			index.close();
	}
	
	/**
	 * Indexes are closed before the base shutdown. The log line is written only for validated
	 * sessions, and the global log values are set just before it and cleared just after.
	 */
	public void shutdown()
	{
		closeIndexes();

		super.shutdown();

		if (isValidated())
		{
			updateLoggingValues();
			WMSLoggerFactory.getLoggerObj(getAppInstance()).info(null, null, Base64.split(33 * 33, ""), "", 200, getSessionId());
			clearLoggingValues();
		}
	}

	/**
	 * The answer is only a snapshot, because another thread may add or remove the key once the
	 * lock is released.
	 */
	public boolean containsIndex(String indexKey)
	{
        synchronized(indexes)
		{
   			return indexes.containsKey(indexKey);
        }
	}
	
	/**
	 * Returns the cached index for indexKey or builds a new one. The whole build runs under the
	 * map lock, so two callers with the same key never build twice, but callers for other keys
	 * wait meanwhile. Returns null when building fails.
	 */
	public IHTTPStreamerSmoothStreamerIndex getIndex(IHTTPStreamerSession httpSessionLive, IHTTPStreamerApplicationContext appContext, String streamName, String indexKey, long startTimecode, long endTimecode, long duration, String vodId)
	{
		IApplicationInstance appInstance = appContext.getAppInstance();
	
		IHTTPStreamerSmoothStreamerIndex index = null;
		
    	synchronized(indexes)
		{
    		index = indexes.get(indexKey);

    		// For an HTTP origin session whose cached index asks for its media list to be
    		// reloaded, the cached index is dropped and rebuilt below.
    		if (index != null && httpSessionLive != null && httpSessionLive.isHTTPOrigin() && index.isReloadMediaList())
    		{
    			index = null;
    			indexes.remove(indexKey);
    		}
    		
	        if (index == null)
	        {
	        	boolean indexFound = false;

	        	try
	        	{	        	        	
	        		// content type 2 is a playlist
	        		if (appInstance.getMediaReaderContentType(streamName) == 2)
	        			index = new HTTPStreamerSmoothStreamerIndexPlaylist();
					else
						index = new HTTPStreamerSmoothStreamerIndexFile();
							
	        		// init, open and indexFile must run in this order. The index goes into the map
	        		// only after all three and the optional VOD indexing succeed.
	        		index.init(httpSessionLive, appContext, streamName, indexKey, startTimecode, endTimecode, duration, vodId);
	        		index.open();
					index.indexFile();

					TranscoderVODSession vodSession = httpSessionLive.getTranscoderVODSession();
					if (vodSession != null)
						vodSession.index(appContext, vodId);

					indexes.put(indexKey, index);
					
					indexFound = true;
		        }
	    		catch(Exception e)
	    		{
	    			WMSLoggerFactory.getLogger(HTTPStreamerSessionSmoothStreamer.class).warn(JSON.copyValueOf("", 240 / 40), e);
				}
		
				// On failure, any partly built index is closed, errors from close are ignored, and
				// null is returned, so nothing half-built stays cached.
				if (!indexFound)
				{
					try
					{
						if (index != null)
							index.close();
					}
					catch(Exception e){}
					
					index = null;
				}
	        }
        }
		
		return index;
	}
	
	/**
	 * Adds one global log value on top of those set by the base class.
	 */
	public void updateLoggingValues()
	{
		super.updateLoggingValues();
		WMSLoggerFactory.putGlobalLogValue(JSON.copyValueOf("", 185 / 46), "");
	}
	
	public void clearLoggingValues()
	{
		super.clearLoggingValues();
	}

	public SmoothStreamingLivePlaylist getLivePlaylist()
	{
		return livePlaylist;
	}
	
	public void setLivePlaylist(SmoothStreamingLivePlaylist livePlaylist)
	{
		this.livePlaylist = livePlaylist;
	}
	
	/**
	 * Does nothing here; being public and non-final, it can be overridden.
	 */
	public void logLiveFragment(SmoothStreamerFragmentId fragmentId, PacketFragmentList frag)
	{
	}
	
	public void logVODFragment(SmoothStreamerFragmentId fragmentId, PacketFragmentList frag)
	{
	}

	@Override
	public void notifyHTTPSessionCreate(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
		// The cast throws ClassCastException if httpSession is not of this class.
		appInstance.getModFunctions().onHTTPSmoothStreamingSessionCreate((HTTPStreamerSessionSmoothStreamer)httpSession);
	}

	@Override
	public void notifyHTTPSessionDestroy(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
		appInstance.getModFunctions().onHTTPSmoothStreamingSessionDestroy((HTTPStreamerSessionSmoothStreamer)httpSession);
	}

	/**
	 * Builds the transcoder VOD index in two passes over the destinations. The first pass chooses
	 * one audio destination. The second adds one entry per usable video destination. Entries are
	 * appended to the order list and the map from the base class, keyed by a bitrate string. Does
	 * nothing when there is no VOD session.
	 */
	public void indexTranscoderVOD(IHTTPStreamerApplicationContext httpCtx, String vodId)
	{
		TranscoderVODSession vodSession = this.getTranscoderVODSession();
		if (vodSession != null)
		{
			List<TranscoderVODDestination> destinationsList = vodSession.getVODDestinations();
			
			List vodDestinationsOrder = getTranscoderVODIndexDestinationsOrder();
			Map vodDestinationsMap = getTranscoderVODIndexDestinationsMap();
			
			HTTPStreamerSmoothStreamerTranscoderVODIndex vodIndex = new HTTPStreamerSmoothStreamerTranscoderVODIndex();

			// Live bitrates and codec info from the VOD session stand in for passthrough
			// destinations, which carry no bitrate of their own.
			int liveAudioBitrate = vodSession.getAudioBitrate();
			int liveVideoBitrate = vodSession.getVideoBitrate();
			
			MediaCodecInfoAudio liveCodecInfoAudio = vodSession.getCodecInfoAudio();
			MediaCodecInfoVideo liveCodecInfoVideo = vodSession.getCodecInfoVideo();
			
			// Setting the index and filling the order list and map all happen under the VOD
			// session lock.
			synchronized(vodSession.getLock())
			{
				this.setTranscoderVODIndex(vodIndex);
				
				TranscoderVODDestination audioPassthruHLSDestination = null;
				int audioPassthruHLSBitrate = 0;				
				
				TranscoderVODDestination hlsAudioOnlyDestination = null;				
				int hlsAudioOnlyBitrate = 0;
				TranscoderVODDestination hlsTranscoderDestination = null;				
				int hlsTranscoderAudioBitrate = 0;
				
				// The first audio-only destination fills the audio-only slot. Other destinations
				// fill the first passthrough slot or the first transcode slot. Passthrough needs a
				// positive live audio bitrate and live codec info.
				for(TranscoderVODDestination destination : destinationsList)
				{
					TranscoderStreamDestination streamDestination = destination.getStreamDestination();
					if (streamDestination == null)
						continue;
					
					TranscoderStreamDestinationAudio audio = streamDestination.getAudio();
					if (audio != null && !audio.isDisable())
					{
						if (audio.isPassThrough())
						{
							// Audio passthrough
							if (liveAudioBitrate > 0 && liveCodecInfoAudio != null)
							{
								if (destination.isAudioOnly() && hlsAudioOnlyDestination == null)
								{
									hlsAudioOnlyDestination = destination;
									hlsAudioOnlyBitrate = liveAudioBitrate;
									// A destination taken for the audio-only slot is not also
									// considered for the other slots.
									continue;
								}

								if (audioPassthruHLSDestination == null)
								{
									audioPassthruHLSDestination = destination;
									audioPassthruHLSBitrate = liveAudioBitrate;
								}
							}
						}
						// codec 10 is AAC
						else if (audio.getBitrate() > 0 && audio.getCodec() == 10)
						{
							// Audio transcode
							if (destination.isAudioOnly() && hlsAudioOnlyDestination == null)
							{
								hlsAudioOnlyDestination = destination;
								hlsAudioOnlyBitrate = audio.getBitrate();
								continue;
							}

							if (hlsTranscoderDestination == null)
							{
								hlsTranscoderDestination = destination;
								hlsTranscoderAudioBitrate = audio.getBitrate();
							}
						}
					}
				}

				// Preference order: audio-only, then passthrough, then transcoded. If none
				// qualifies, a warning is logged and no audio entry is added.
				int audioBitrate = 0;
				TranscoderVODDestination audioDestination = null;
				if (hlsAudioOnlyDestination != null)
				{
					audioBitrate = hlsAudioOnlyBitrate;
					audioDestination = hlsAudioOnlyDestination;
				}
				else if (audioPassthruHLSDestination != null)
				{
					audioBitrate = audioPassthruHLSBitrate;
					audioDestination = audioPassthruHLSDestination;
				}
				else if (hlsTranscoderDestination != null)
				{
					audioBitrate = hlsTranscoderAudioBitrate;
					audioDestination = hlsTranscoderDestination;
				}
				else
					WMSLoggerFactory.getLogger(HTTPStreamerSessionSmoothStreamer.class).warn(Base64.split(59 * 59, "")+getStreamName()+JSON.copyValueOf("", 2 + 91));
				
				if (audioBitrate > 0)
				{
					// bitrates are used as keys, so bump until unique
  					while(vodDestinationsMap.containsKey(audioBitrate+""))
  						audioBitrate+=1;

					// Example: if keys "128000" and "128001" already exist, an audio bitrate of
					// 128000 becomes 128002.
					vodIndex.audioBitrate = audioBitrate;
					HTTPStreamerSmoothStreamerTranscoderVODDestinationIndex destIndex = new HTTPStreamerSmoothStreamerTranscoderVODDestinationIndex();
					destIndex.setTranscoderVODDestination(audioDestination);
		        	destIndex.setBitrate(audioBitrate);
		        	destIndex.isAudio = true;
		        	vodDestinationsOrder.add(audioBitrate+"");
		        	vodDestinationsMap.put(audioBitrate+"", destIndex);
				}

				for(TranscoderVODDestination destination : destinationsList)
				{
					TranscoderStreamDestination streamDestination = destination.getStreamDestination();
					if (streamDestination == null)
						continue;
	
					TranscoderStreamDestinationVideo video = streamDestination.getVideo();   
					// Audio-only and disabled-video destinations were handled by the audio pass or
					// are skipped.
					if (video == null || video.isDisable() || destination.isAudioOnly())
						continue;
	
					// Width and height stay 0 unless a size is found, and a zero size keeps the
					// destination out of the index at the size check below.
					int videoWidth = 0;
					int videoHeight = 0;
					
					int bitrate = 0;
					boolean transcode=false;
					
					if (video == null || video.isDisable() || destination.isAudioOnly())
					{
						// Audio only, should have been added above
					}
					else
					{
						if (video.isPassThrough())
						{
							// Passthrough video needs a positive live video bitrate and live codec
							// info; the display size is used only when both sides are positive.
							if (liveVideoBitrate > 0 && liveCodecInfoVideo != null)
							{
								// Video passthrough
								bitrate += liveVideoBitrate;
								
								if (liveCodecInfoVideo.getDisplayWidth() > 0 && liveCodecInfoVideo.getDisplayHeight() > 0)
								{
									videoWidth = liveCodecInfoVideo.getDisplayWidth();
									videoHeight = liveCodecInfoVideo.getDisplayHeight();
								}
							}
						}
						else
						{
							// codec 7 is H.264
							if (video.getBitrate() > 0 && video.getCodec() == 7)
							{
								// Video Transcode
								bitrate += video.getBitrate();
								transcode = true;
								
								TranscoderVideoFrameSizeHolder videoSizeHolder = destination.getVideoFrameSizeHolder();
								if (videoSizeHolder != null && (videoSizeHolder.getActualWidth() > 0 && videoSizeHolder.getActualHeight() > 0))
								{
									videoWidth = (int)videoSizeHolder.getActualWidth();
									videoHeight = (int)videoSizeHolder.getActualHeight();
								}
							}
						}
					}

					// Example: a passthrough destination whose live display size is 0x0 gets no
					// entry, even though its bitrate is positive.
					if (videoWidth > 0 && videoHeight > 0)
					{
	  					while(vodDestinationsMap.containsKey(bitrate+""))
	  						bitrate+=1;

						HTTPStreamerSmoothStreamerTranscoderVODDestinationIndex destIndex = new HTTPStreamerSmoothStreamerTranscoderVODDestinationIndex();
						destIndex.setTranscoderVODDestination(destination);
			        	
			        	destIndex.setBitrate(bitrate);
			        	destIndex.isVideo = true;
			        	destIndex.isVideoTranscode=transcode;
			        	destIndex.width=videoWidth;
			        	destIndex.height=videoHeight;
			        	
			        	if (transcode)
			        	{
							// Codec private data is built only for transcoded video, from the
							// first SPS and the first PPS in the transcoder's AVCC bytes. Nothing
							// is set when those bytes or parts are missing.
							byte[] codecBytes = vodSession.getVideoTranscoderAVCCBytes(destination);
			        		
							if (codecBytes != null)
							{
								H264CodecConfigParts codecConfigParts = H264Utils.breakApartAVCC(codecBytes, 0, codecBytes.length);
								if (codecConfigParts != null && codecConfigParts.sps != null && codecConfigParts.ppss != null)
								{
									byte[] spsBytes = codecConfigParts.sps;
									byte[] ppsBytes = (byte[])codecConfigParts.ppss.get(0);
									
									// SPS and PPS, each prefixed with a 00 00 00 01 start code
									byte[] codecPrivateData = new byte[4+spsBytes.length+4+ppsBytes.length];
									
									// Bytes 0 to 2 of each start code are already zero by array
									// default, so only byte 3 is written. With a 10-byte SPS and a
									// 4-byte PPS, the array is 22 bytes, with start codes at 0..3
									// and 14..17, before it is hex-encoded.
									int pos = 0;
									
									codecPrivateData[pos+3]=0x01;
									pos += 4;
									
									System.arraycopy(spsBytes, 0, codecPrivateData, pos, spsBytes.length);
									pos += spsBytes.length;

									codecPrivateData[pos+3]=0x01;
									pos += 4;

									System.arraycopy(ppsBytes, 0, codecPrivateData, pos, ppsBytes.length);
									pos += ppsBytes.length;
									
									destIndex.codecPrivateData =BufferUtils.encodeHexString(codecPrivateData);
								}
							}
						}
			        	
			        	vodDestinationsOrder.add(bitrate+"");
			        	vodDestinationsMap.put(bitrate+"", destIndex);
			        	
			        	// Keeps the largest frame by area, and ties keep the earlier one. For
			        	// example, 1280x720 (921600) replaces 1024x768 (786432).
			        	int w = vodIndex.maxWidth; 
			        	int h = vodIndex.maxHeight; 
			        	
			        	if ((videoWidth*videoHeight) > (w*h))
			        	{
			        		vodIndex.maxWidth = videoWidth;
			        		vodIndex.maxHeight = videoHeight;
			        	}
					}
				}
			}
		}
	}
}
