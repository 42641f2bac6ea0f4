/*
 * Describes one playable media item: its size, bitrate, duration, codec and AVC values, MIME type,
 * and a list of child index items. It also owns the media reader that serves that media. Calls are
 * expected in a fixed order: open resolves the stream name and attaches a reader, indexFile has
 * that reader index this item, getChunk fills chunks through it, and close releases it. The reader
 * is read and replaced only while mediaReaderLock is held, so getChunk and indexFile see either a
 * fully opened reader or null. A null reader makes indexFile skip indexing and makes getChunk
 * return null.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;
import com.lanteza.wms.util.ModuleUtils;

import java.util.ArrayList;
import java.util.List;

public class HTTPStreamerSanJoseIndexItem
{

	protected String metaData = null;
	protected byte[] metaDataBytes = null;

	protected int width = -1;
	protected int height = -1;
	protected int displayWidth = -1;
	protected int displayHeight = -1;
	
	protected long duration = -1;
	protected long bitrate = 0;
	protected int audioBitrate = -1;
	protected int videoBitrate = -1;
	protected long calculatedBitrate = 0;

	protected int avcLevel = 0;
	protected int avcProfile = 0;

	protected String streamName = null;
	
	protected String mimeType = JSON.copyValueOf("", 63*53);
	
	/**
	 * Child entries in insertion order. getChunk maps a 1-based chunk ID to a position in this
	 * list, and getTrimmedDuration reads its first and last entries.
	 */
	protected List<IHTTPStreamerSanJoseIndexItem> items = new ArrayList<IHTTPStreamerSanJoseIndexItem>();
	protected IMediaReaderSanJose mediaReader = null;
	/**
	 * Guards every read and replacement of mediaReader. The reader is opened outside the lock, so
	 * a concurrent getChunk sees null and returns null until open finishes.
	 */
	protected Object mediaReaderLock = new Object();
	protected HTTPStreamerSanJoseIndex index = null;
	/**
	 * When true, open first resolves the stream name as a play alias through the application
	 * instance.
	 */
	protected boolean resolvePlayAlias = false;
	
	protected long playStart = 0;
	protected long playDuration = -1;
	protected long playSeek = 0;
	protected String vodTranscodeNGRP = null;
    protected TimedTextRequest timedTextRequest = new TimedTextRequest();
    
    protected MediaCodecInfoVideo codecInfoVideo = new MediaCodecInfoVideo();
    protected MediaCodecInfoAudio codecInfoAudio = new MediaCodecInfoAudio(); 
    	
	public HTTPStreamerSanJoseIndexItem(HTTPStreamerSanJoseIndex index)
	{
		this.index = index;
	}

	public HTTPStreamerSanJoseIndex getIndex()
	{
		return index;
	}

	/**
	 * Returns the new item's position, so the first add returns 0 and the third returns 2.
	 */
	public int addIndexItem(IHTTPStreamerSanJoseIndexItem item)
	{
		items.add(item);
		return items.size() - 1;
	}

	public int getIndexCount()
	{
		return items.size();
	}

	/**
	 * Returns null when idx is past the end. idx must not be negative, because a negative value
	 * reaches List.get, which throws.
	 */
	public IHTTPStreamerSanJoseIndexItem getIndexItem(int idx)
	{
		if (idx < items.size())
		{
			return items.get(idx);
		}
		return null;
	}
	
	public String getMetaData()
	{
		return metaData;
	} 
	
	public void setMetaData(String metaData)
	{
		this.metaData = metaData;
	}

	public int getWidth()
	{
		return width;
	}

	public void setWidth(int width)
	{
		this.width = width;
	}

	public int getHeight()
	{
		return height;
	}

	public void setHeight(int height)
	{
		this.height = height;
	}

	public String getStreamName()
	{
		return streamName;
	}
	
	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public long getBitrate()
	{
		return bitrate;
	}
	
	public void setBitrate(long bitrate)
	{
		this.bitrate = bitrate;
	}

	/**
	 * With children, returns the last child's stop timecode minus the first child's start
	 * timecode. For example, a first start of 2000 and a last stop of 62000 give 60000. Without
	 * children it returns the stored duration, which is -1 if it was never set.
	 */
	public long getTrimmedDuration()
	{
		if(items.size() > 0)
		{
			IHTTPStreamerSanJoseIndexItem startItem = items.get(0);
			IHTTPStreamerSanJoseIndexItem endItem = items.get(items.size()-1);
			return endItem.getStopTimecode() - startItem.getStartTimecode();
		}
		return this.duration;
	}

	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	/**
	 * The reader is given this item to index. Afterwards, if the session has a VOD transcoder, the
	 * audio and video codec info are passed on, but only for a bitrate above zero; the default of
	 * -1 skips that track. httpStreamerSession must be non-null.
	 */
	public void indexFile(IHTTPStreamerSession httpStreamerSession)
	{
		synchronized(mediaReaderLock)
		{
			if(mediaReader != null)
				mediaReader.indexFile(this);
		}
		
		TranscoderVODSession transcoderVODSession = httpStreamerSession.getTranscoderVODSession();
		if(transcoderVODSession != null)
		{
			if(audioBitrate > 0)
				transcoderVODSession.setSourceAudioInfo(codecInfoAudio, audioBitrate);
			if(videoBitrate > 0)
				transcoderVODSession.setSourceVideoInfo(codecInfoVideo, videoBitrate);
		}
	}

	/**
	 * Errors thrown while closing the reader are logged here and not passed to the caller.
	 */
	public void close()
	{
		try
		{
			synchronized(mediaReaderLock)
			{
				if(mediaReader != null)
					mediaReader.close();
				mediaReader = null;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndexItem.class).error(Base64.split(143, ""), e);
		}
	}

	/**
	 * Any existing reader is closed first, so a second call replaces the reader instead of leaking
	 * it. Errors while creating or opening the new reader are logged, and mediaReader stays null.
	 */
	public void open()
	{
		synchronized(mediaReaderLock)
		{
			// close takes mediaReaderLock again while this thread already holds it; Java monitors
			// are reentrant, so this does not block.
			if(mediaReader != null)
				close();
			mediaReader = null;
		}

		try
		{
			IApplicationInstance appInstance = index.getAppInstance();
			String queryStr = Base64.split(129, "");
			String streamName = this.streamName;
			String firstPlayItem = "";
			if(resolvePlayAlias)
				streamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName, index.getHttpStreamerSession());
			
			if(streamName != null)
			{
				String streamArray[] = ModuleUtils.decodeStreamExtension(streamName, queryStr);
				streamName = streamArray[0];
				String fileExt = streamArray[1];
				int pos1 = streamName.indexOf(JSON.copyValueOf("", 27));
				int pos2 = streamName.indexOf("");
				boolean isClipEmpty = pos1 >= 0;
				if (!isClipEmpty && pos2 >= 0)
				{
					String clipParamTmp = streamName.substring(pos2 + 1);
					String clipString = streamName.substring(0, pos2);
					streamName = clipString;	
				}
				
				// The reader type is the decoded file extension joined to a fixed suffix;
				// MediaReaderFactory picks the reader class by this name.
				String mediaReaderType = fileExt + Base64.split(4, "");
				
				// read the file
				IMediaReader mediaReader = MediaReaderFactory.getInstance(appInstance, appInstance.getStreams().getVHost().getMediaReaders(), mediaReaderType);
				
				if(mediaReader != null)
				{
					String storageDir = appInstance.getStreamStoragePath();
					mediaReader.init(appInstance, index.getStream(), mediaReaderType, storageDir, streamName);
					mediaReader.open(storageDir, streamName);
					
					// Only a reader that implements IMediaReaderSanJose can index and fill chunks.
					// Any other reader is closed and an error is logged with the stream extension
					// and name.
					if(mediaReader instanceof IMediaReaderSanJose)
					{
						synchronized(mediaReaderLock)
						{
							this.mediaReader = (IMediaReaderSanJose)mediaReader;
						}
					}
					else
					{
						mediaReader.close();
						WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndexItem.class).error(Base64.split(31*55, "")+index.getStreamExt()+""+this.streamName);
					}
		
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndexItem.class).error(JSON.copyValueOf("", 93), e);
		}
	}

	/**
	 * Returns null when the ID is out of range, when no reader is attached, or when the fill
	 * throws; the error is logged. Otherwise it returns the filled chunk with an MDAT header
	 * added, so callers must check for null.
	 */
	public LiveStreamPacketizerSanJoseChunk getChunk(long requestedChunkID, int chunkDuration)
	{
		LiveStreamPacketizerSanJoseChunk chunk = null;
		try
		{
			// Chunk IDs are 1-based: ID 1 reads items[0] and ID 5 reads items[4]. ID 0 becomes -1,
			// so items.get throws before a chunk is created; that error is caught and null is
			// returned.
			long chunkID = requestedChunkID - 1;
			int idx = (int) (chunkID);
			if (idx < items.size())
			{
				IHTTPStreamerSanJoseIndexItem indexItem = items.get(idx);
				chunk = new LiveStreamPacketizerSanJoseChunk(idx);

				synchronized(mediaReaderLock)
				{
					if(mediaReader != null)
						mediaReader.fillChunk(this, indexItem, chunk, chunkDuration);
					else
						chunk = null;
				}
				
				if (chunk != null)
				{
					chunk.addMDATHeader();
				}
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndexItem.class).error(JSON.copyValueOf("", 19 - -20), ex);
		}
		return chunk;
	}

	public int getAvcLevel()
	{
		return avcLevel;
	}
	
	public void setAvcLevel(int avcLevel)
	{
		this.avcLevel = avcLevel;
	}
	
	public int getAvcProfile()
	{
		return avcProfile;
	}

	public void setAvcProfile(int avcProfile)
	{
		this.avcProfile = avcProfile;
	}
	
	public String getMimeType()
	{
		return mimeType;
	}

	public void setMimeType(String mimeType)
	{
		this.mimeType = mimeType;
	}

	public long getCalculatedBitrate()
	{
		return calculatedBitrate;
	}
	
	public void setCalculatedBitrate(long calculatedBitrate)
	{
		this.calculatedBitrate = calculatedBitrate;
	}
	
	public int getDisplayWidth()
	{
		return displayWidth;
	}
	
	public void setDisplayWidth(int displayWidth)
	{
		this.displayWidth = displayWidth;
	}
	
	public int getDisplayHeight()
	{
		return displayHeight;
	}
	
	public void setDisplayHeight(int displayHeight)
	{
		this.displayHeight = displayHeight;
	}

	public boolean isResolvePlayAlias()
	{
		return resolvePlayAlias;
	}

	public void setResolvePlayAlias(boolean resolvePlayAlias)
	{
		this.resolvePlayAlias = resolvePlayAlias;
	}
	

	public long getPlayStart()
	{
		return playStart;
	}

	public void setPlayStart(long playStart)
	{
		this.playStart = playStart;
	}

	public long getPlayDuration()
	{
		return playDuration;
	}

	public void setPlayDuration(long playDuration)
	{
		this.playDuration = playDuration;
	}

	public long getPlaySeek()
	{
		return playSeek;
	}

	public void setPlaySeek(long playSeek)
	{
		this.playSeek = playSeek;
	}

	public TimedTextRequest getCaptionRequest()
	{
		return timedTextRequest;
	}

	public void setCaptionRequest(TimedTextRequest timedTextRequest)
	{
		this.timedTextRequest = timedTextRequest;
	}

	public int getAudioBitrate()
	{
		return audioBitrate;
	}

	public void setAudioBitrate(int audioBitrate)
	{
		this.audioBitrate = audioBitrate;
	}

	public int getVideoBitrate()
	{
		return videoBitrate;
	}

	public void setVideoBitrate(int videoBitrate)
	{
		this.videoBitrate = videoBitrate;
	}

	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		return codecInfoVideo;
	}

	public MediaCodecInfoAudio getCodecInfoAudio()
	{
		return codecInfoAudio;
	}

	public String getVODTranscodeNGRP()
	{
		return vodTranscodeNGRP;
	}

	public void setVODTranscodeNGRP(String vodTranscodeNGRP)
	{
		this.vodTranscodeNGRP = vodTranscodeNGRP;
	}

	public byte[] getMetaDataBytes()
	{
		return metaDataBytes;
	}

	public void setMetaDataBytes(byte[] metaDataBytes)
	{
		this.metaDataBytes = metaDataBytes;
	}
}
