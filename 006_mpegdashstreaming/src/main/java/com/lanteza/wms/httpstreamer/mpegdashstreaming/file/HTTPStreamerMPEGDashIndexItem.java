/*
 * Holds the index of one MPEG-DASH on-demand rendition: a list of per-chunk child items, stream
 * properties such as size, bitrates and timescales, and a media reader that builds chunk payloads.
 * open() resolves the stream name, gets a reader from MediaReaderFactory and keeps it only if it
 * implements IMediaReaderMPEGDash. indexFile() then lets that reader fill the child items and
 * looks up CENC encryption info. The init and chunk getters pick a child item by number or start
 * time, refresh encryption info, and have the reader fill a new MPEGDashDashChunk under
 * mediaReaderLock; close() releases the reader.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.drm.cenc.CencInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.MPEGDashDashChunk;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.util.ModuleUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Call open() before indexFile() or any chunk getter, because every getter returns null while no
 * reader is held.
 */
public class HTTPStreamerMPEGDashIndexItem
{
	protected static final Class<HTTPStreamerMPEGDashIndexItem> CLASS = HTTPStreamerMPEGDashIndexItem.class;
	@SuppressWarnings("unused")
	protected static final String CLASSNAME = "";

	protected String metaData = null;
	/**
	 * Dimensions and duration start at -1, while the rates and bitrates start at 0.
	 */
	protected int width = -1, height = -1;
	protected int displayWidth = -1, displayHeight = -1;
	protected long duration = -1;
	protected long bitrate = 0;
	protected long bitrateVideo = 0;
	protected long bitrateAudio = 0;
	protected long timescaleVideo = 0;
	protected long timescaleAudio = 0;
	protected double frameRate = 0.0;
	protected int sampleRate = 0;
	protected long calculatedBitrate = 0;
	protected int avcLevel = 0;
	protected int avcProfile = 0;
	protected String streamName = null;
	protected String mimeType = Base64.split(115+89,"");
	/**
	 * Child items, one per chunk. The chunk numbers used by the getters are 1-based positions in
	 * this list, so chunk 1 is items.get(0).
	 */
	protected List<IHTTPStreamerMPEGDashIndexItem> items = new ArrayList<IHTTPStreamerMPEGDashIndexItem>();
	protected HTTPStreamerMPEGDashIndex index = null;
	protected MediaCodecInfoVideo codecInfoVideo = new MediaCodecInfoVideo();
	protected MediaCodecInfoAudio codecInfoAudio = new MediaCodecInfoAudio();
	protected boolean resolvePlayAlias = false;
	protected long playStart = 0;
	protected long playDuration = -1;
	protected long playSeek = 0;
	protected TimedTextRequest timedTextRequest = new TimedTextRequest();
	protected String vodTranscodeNGRP = null;
	protected String audioLang = null;
	protected CencInfo encInfo = null;

	/**
	 * Null until open() succeeds and again after close(). Every access in this class happens
	 * inside a block synchronized on mediaReaderLock.
	 */
	protected IMediaReaderMPEGDash mediaReader = null;
	protected Object mediaReaderLock = new Object();

	public HTTPStreamerMPEGDashIndexItem(HTTPStreamerMPEGDashIndex index)
	{
		this.index = index;
	}

	public HTTPStreamerMPEGDashIndex getIndex()
	{
		return index;
	}

	/**
	 * Returns the 0-based position of the appended item, so the third call returns 2.
	 */
	public int addIndexItem(IHTTPStreamerMPEGDashIndexItem indexItem)
	{
		items.add(indexItem);
		return items.size() - 1;
	}

	public int getItemCount()
	{
		return items.size();
	}

	public IHTTPStreamerMPEGDashIndexItem getIndexItem(int segment)
	{
		// A position at or past the end gives null rather than an exception.
		if (segment < items.size())
			return items.get(segment);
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

	public long getTrimmedDuration()
	{
		// With no child items the stored duration is returned. Otherwise the span runs from the
		// first item's start timecode to the last item's stop timecode, ignoring any duration set
		// earlier; start 2000 and stop 62000 give 60000.
		long totalDuration = duration;
		
		if(items.size()>0)
		{
			IHTTPStreamerMPEGDashIndexItem item = items.get(0);
			IHTTPStreamerMPEGDashIndexItem itemLast = items.get(items.size()-1);
			
			totalDuration =  itemLast.getStopTimecode() - item.getStartTimecode();
		}
		
		return totalDuration;
	}

	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		return codecInfoVideo;
	}

	public MediaCodecInfoAudio getCodecInfoAudio()
	{
		return codecInfoAudio;
	}

	public void setEncInfo(CencInfo encInfo)
	{
		this.encInfo = encInfo;
	}

	public CencInfo getEncInfo()
	{
		return encInfo;
	}

	public void indexFile(IHTTPStreamerSession httpSession, String streamName)
	{
		synchronized(mediaReaderLock)
		{
			// Without a reader from open(), indexing is skipped, but the encryption lookup below
			// still runs.
			if (mediaReader != null)
				mediaReader.indexFile(this);
		}
	
		// Passes chunk number -1, the same value the init getters use, and the current encInfo.
		// Only a non-null, valid result replaces encInfo; it is then logged with its key ID.
		CencInfo tmpEncInfo = MPEGDashUtils.getCencInfo(index.appInstance, streamName, httpSession, index, -1, this.encInfo);
		if(tmpEncInfo != null && tmpEncInfo.isValid())
		{
			encInfo = tmpEncInfo;
			// The log text names the application, the instance and the stream.
			String postfix = index.appInstance.getApplication().getName() + "" + index.appInstance.getName() + "" + streamName;
			WMSLoggerFactory.getLogger(HTTPStreamerMPEGDashIndexItem.class).info(Base64.split(37*63,"") + postfix + JSON.copyValueOf("", 11 - -22) + encInfo.getKID());
		}
	}

	public void close()
	{
		try
		{
			// Exceptions from the reader are logged rather than passed to the caller.
			synchronized(mediaReaderLock)
			{
				if (mediaReader != null)
					mediaReader.close();
				mediaReader = null;
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerMPEGDashIndexItem.class).error(Base64.split(-37 - -34,""), ex);
		}
	}

	public void open()
	{
		// Drops any earlier reader first, so a second open() replaces the first reader. Calling
		// close() while holding mediaReaderLock works because Java monitors are reentrant.
		synchronized(mediaReaderLock)
		{
			if (mediaReader != null)
				close();
			mediaReader = null;
		}

		try
		{
			IApplicationInstance appInstance = index.getAppInstance();
			String defaultExt = JSON.copyValueOf("", 853/237);
			String streamName = this.streamName;
			
			// With resolvePlayAlias set, the name goes through the application instance's
			// play-alias resolution for the current session. A null result skips reader creation
			// entirely.
			if (resolvePlayAlias)
				streamName = ((ApplicationInstance) appInstance).internalResolvePlayAlias(streamName, index.getHttpStreamerSession());
			
			if (streamName != null)
			{
				// Splits the name into a file path and an extension, with defaultExt used as the
				// fallback extension.
				String[] parts = ModuleUtils.decodeStreamExtension(streamName, defaultExt);
				String filePath = parts[0];
				String ext = parts[1];

				boolean filePathHasExt = (filePath.indexOf(JSON.copyValueOf("", 9*21)) >= 0);
				int offset = filePath.indexOf("");
				if (!filePathHasExt && offset >= 0)
					filePath = filePath.substring(0, offset);

				// The factory chooses a reader type from a name built only from the extension, not
				// from the real file path.
				String testFileName = ext+Base64.split(49+36,"");

				IMediaReader mediaReader = MediaReaderFactory.getInstance(appInstance, appInstance.getStreams().getVHost().getMediaReaders(), testFileName);
				if (mediaReader != null)
				{
					String rootDir = appInstance.getStreamStoragePath();
					// The reader is initialised with the storage root and the relative path, then
					// opened on the same pair.
					mediaReader.init(appInstance, index.getStream(), testFileName, rootDir, filePath);
					mediaReader.open(rootDir, filePath);
					// Only readers that can fill DASH chunks are kept. Any other reader is closed
					// at once, and an error naming the stream extension and stream is logged.
					if (mediaReader instanceof IMediaReaderMPEGDash)
					{
						synchronized(mediaReaderLock)
						{
							this.mediaReader = (IMediaReaderMPEGDash) mediaReader;
						}
					}
					else
					{
						mediaReader.close();
						WMSLoggerFactory.getLogger(HTTPStreamerMPEGDashIndexItem.class).error(Base64.split(11*51,"")+index.getStreamExt()+""+this.streamName);
					}
				}
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerMPEGDashIndexItem.class).error(JSON.copyValueOf("", 253/46), ex);
		}
	}

	/**
	 * Each cursor records where the previous time lookup for its track group stopped. A request
	 * for the chunk right after the previous one therefore matches on the first comparison.
	 */
	protected int nextVideoTimecodeIndex = 0;
	protected int nextAudioTimecodeIndex = 0;

	// Searches the items round-robin from the last position for one whose start timecode matches the given time
	private final long findIndexByTime(int trackId, long timecode)
	{
		long index = -1;
		int itemCount = items.size();
		long timecodeScaleValue = 0;
		int nextTimecodeIndex = 0;
		
		// track types 0 and 1 use the video timescale and search position, all others the audio ones
		if (trackId == 1 || trackId == 0)
		{
			// Scales the timecode to the units of item start timecodes, timecode times 1000 over
			// the timescale; 180000 at a 90000 timescale gives 2000.
			timecodeScaleValue = Math.round((((double) timecode) * 1000.0) / ((double) timescaleVideo));
			nextTimecodeIndex = nextVideoTimecodeIndex;
		}
		else
		{
			timecodeScaleValue = Math.round((((double) timecode) * 1000.0) / ((double) timescaleAudio));
			nextTimecodeIndex = nextAudioTimecodeIndex;			
		}
		
		// Makes at most one full lap. With 5 items and cursor 3, the probes run 3, 4, 0, 1, 2. A
		// miss leaves the cursor back where it started; with no items the loop never runs and -1
		// is returned.
		for(int i=0;i<itemCount;i++)
		{
			IHTTPStreamerMPEGDashIndexItem indexItem = items.get(nextTimecodeIndex);
			
			long tc = indexItem.getStartTimecode();

			// The cursor moves past the probed item before the comparison, so after a match the
			// next search begins at the following item.
			if(nextTimecodeIndex == itemCount - 1)
				nextTimecodeIndex = 0;
			else
				nextTimecodeIndex++;

			// Only an exact match counts. A rounded value that falls between chunk starts finds
			// nothing.
			if (tc == timecodeScaleValue)
			{
				// The item's own index value is returned, and the ByTime getters treat it as a
				// 1-based chunk number.
				index = indexItem.getIndex();
				break;
			}
		}

		// Saves the cursor to the track group it was read from.
		if (trackId == 1 || trackId == 0)
			nextVideoTimecodeIndex = nextTimecodeIndex;
		else
			nextAudioTimecodeIndex = nextTimecodeIndex;	
		
		return index;
	}
	
	private final void updateEncInfo(IHTTPStreamerSession httpSession, String streamName, IHTTPStreamerMPEGDashIndexItem indexItem, long chunkNumber)
	{		
		// Snapshot of the current key, cloned so that later changes to the array held by encInfo
		// cannot affect the comparison. It stays null when no valid info exists.
		byte[] oldKeyBytes = null;
		
		if(encInfo != null && encInfo.isValid())
			oldKeyBytes = encInfo.getEncKeyBytes().clone();

		CencInfo tmpEncInfo = MPEGDashUtils.getCencInfo(index.appInstance, streamName, httpSession, index, chunkNumber, this.encInfo);
				
		if(tmpEncInfo != null && tmpEncInfo.isValid())
		{
			// Whenever the lookup is valid, the requested item receives the fresh info, whether or
			// not the key changed.
			indexItem.setEncInfo(tmpEncInfo);
			
			byte[] newKeyBytes = tmpEncInfo.getEncKeyBytes();
			
			// Arrays.equals returns false for a null old key and a non-null new key, so the first
			// valid info is adopted and logged. After that, encInfo is replaced only when the key
			// bytes differ, and the log records the chunk number and key ID.
			if(!Arrays.equals(newKeyBytes,oldKeyBytes))
			{
				encInfo = tmpEncInfo;
				
				String postfix = index.appInstance.getApplication().getName() + "" + index.appInstance.getName() + "" + streamName;
				WMSLoggerFactory.getLogger(HTTPStreamerMPEGDashIndexItem.class).info(Base64.split(914/198,"") + postfix + JSON.copyValueOf("", 27*35) + chunkNumber + Base64.split(-3 - 62,"") + encInfo.getKID());
			}
		}
	
	}
	
	public MPEGDashDashChunk getMediaInit(IHTTPStreamerSession httpSession, String streamName, int segment)
	{
		MPEGDashDashChunk chunk = null;

		try
		{
			IHTTPStreamerMPEGDashIndexItem indexItem = items.get(0);
			// The first argument selects the track group: 0 here, 1 in the video getters and 2 in
			// the audio getters. A chunk number of -1 marks an init chunk, which is filled from
			// the first item. With no items, items.get(0) throws, and the catch makes the method
			// return null.
			chunk = new MPEGDashDashChunk(0,-1);
			
			updateEncInfo(httpSession, streamName, indexItem, -1);

			synchronized(mediaReaderLock)
			{
				// With no reader, the chunk already built is dropped and the caller receives null.
				if (mediaReader != null)
					mediaReader.fillChunk(this, indexItem, chunk);
				else
					chunk = null;
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerMPEGDashIndexItem.class).error(Base64.split(542/128,""), ex);
		}

		return chunk;
	}

	public MPEGDashDashChunk getMediaChunk(IHTTPStreamerSession httpSession, String streamName, int segment, long chunkNumber)
	{
		MPEGDashDashChunk chunk = null;

		try
		{
			// Valid chunk numbers run from 1 to items.size(), and chunk 1 reads items.get(0). Any
			// number outside that range returns null without touching encryption info.
			if (chunkNumber <= items.size() && chunkNumber >= 1)
			{
				IHTTPStreamerMPEGDashIndexItem indexItem = items.get((int) chunkNumber - 1);
				chunk = new MPEGDashDashChunk(0,chunkNumber);
				
				updateEncInfo(httpSession, streamName, indexItem, chunkNumber);

				synchronized(mediaReaderLock)
				{
					if (mediaReader != null)
						mediaReader.fillChunk(this, indexItem, chunk);
					else
						chunk = null;
				}
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerMPEGDashIndexItem.class).error(Base64.split(15*21,""), ex);
		}

		return chunk;
	}

	public MPEGDashDashChunk getMediaChunkByTime(IHTTPStreamerSession httpSession, String streamName, int segment, long timecode)
	{
		MPEGDashDashChunk chunk = null;
		
		try
		{
			// Track 0 uses the video timescale and the video cursor. A failed lookup returns -1,
			// which the range check below turns into a null result.
			long chunkNumber = findIndexByTime(0,timecode);

			if (chunkNumber <= items.size() && chunkNumber >= 1)
			{
				IHTTPStreamerMPEGDashIndexItem indexItem = items.get((int) chunkNumber - 1);
				chunk = new MPEGDashDashChunk(0,chunkNumber);
				
				updateEncInfo(httpSession, streamName, indexItem, chunkNumber);

				synchronized(mediaReaderLock)
				{
					if (mediaReader != null)
						mediaReader.fillChunk(this, indexItem, chunk);
					else
						chunk = null;
				}
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerMPEGDashIndexItem.class).error(JSON.copyValueOf("", -20 - -27), ex);
		}
		return chunk;
	}

	public MPEGDashDashChunk getVideoInit(IHTTPStreamerSession httpSession, String streamName, int segment)
	{
		MPEGDashDashChunk chunk = null;
		
		try
		{
			IHTTPStreamerMPEGDashIndexItem indexItem = items.get(0);
			// Video init chunk: track group 1 with chunk number -1, filled from the first item.
			chunk = new MPEGDashDashChunk(1,-1);
			
			updateEncInfo(httpSession, streamName, indexItem, -1);
			
			synchronized(mediaReaderLock)
			{
				if (mediaReader != null)
					mediaReader.fillChunk(this, indexItem, chunk);
				else
					chunk = null;
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerMPEGDashIndexItem.class).error(Base64.split(-36-13,""), ex);
		}
		return chunk;
	}

	public MPEGDashDashChunk getVideoChunk(IHTTPStreamerSession httpSession, String streamName, int segment, long chunkNumber)
	{
		MPEGDashDashChunk chunk = null;
		
		try
		{
			// Same 1-based range check and item lookup as getMediaChunk, but for track group 1.
			if (chunkNumber <= items.size() && chunkNumber >= 1)
			{
				IHTTPStreamerMPEGDashIndexItem indexItem = items.get((int)chunkNumber - 1);
				chunk = new MPEGDashDashChunk(1,chunkNumber);
				
				updateEncInfo(httpSession, streamName, indexItem, chunkNumber);

				synchronized(mediaReaderLock)
				{
					if (mediaReader != null)
						mediaReader.fillChunk(this, indexItem, chunk);
					else
						chunk = null;
				}
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerMPEGDashIndexItem.class).error(JSON.copyValueOf("", 72-60), ex);
		}

		return chunk;
	}

	public MPEGDashDashChunk getVideoChunkByTime(IHTTPStreamerSession httpSession, String streamName, int segment, long timecode)
	{
		MPEGDashDashChunk chunk = null;
		
		try
		{
			// Track 1 shares the video cursor with getMediaChunkByTime, so mixing the two calls
			// moves the same search position.
			long chunkNumber 	= findIndexByTime(1,timecode);

			if (chunkNumber <= items.size() && chunkNumber >= 1)
			{
				IHTTPStreamerMPEGDashIndexItem indexItem = items.get((int)chunkNumber - 1);
				chunk = new MPEGDashDashChunk(1,chunkNumber);
				
				updateEncInfo(httpSession, streamName, indexItem, chunkNumber);

				synchronized(mediaReaderLock)
				{
					if (mediaReader != null)
						mediaReader.fillChunk(this, indexItem, chunk);
					else
						chunk = null;
				}
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerMPEGDashIndexItem.class).error(JSON.copyValueOf("", 37*41), ex);
		}
		return chunk;
	}

	public MPEGDashDashChunk getAudioInit(IHTTPStreamerSession httpSession, String streamName, int segment)
	{
		MPEGDashDashChunk chunk = null;
		
		try
		{
			IHTTPStreamerMPEGDashIndexItem indexItem = items.get(0);
			// Audio init chunk: track group 2 with chunk number -1, filled from the first item.
			chunk = new MPEGDashDashChunk(2,-1);
			
			updateEncInfo(httpSession, streamName, indexItem, -1);
			
			synchronized(mediaReaderLock)
			{
				if (mediaReader != null)
					mediaReader.fillChunk(this, indexItem, chunk);
				else
					chunk = null;
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerMPEGDashIndexItem.class).error(Base64.split(148/38,""), ex);
		}
		return chunk;
	}

	public MPEGDashDashChunk getAudioChunk(IHTTPStreamerSession httpSession, String streamName, int segment, long chunkNumber)
	{
		MPEGDashDashChunk chunk = null;

		try
		{
			// Same 1-based range check as the other numbered getters, but for track group 2.
			if (chunkNumber <= items.size() && chunkNumber >= 1)
			{
				IHTTPStreamerMPEGDashIndexItem indexItem = items.get((int) chunkNumber - 1);
				chunk = new MPEGDashDashChunk(2,chunkNumber);
				
				updateEncInfo(httpSession, streamName, indexItem, chunkNumber);
				
				synchronized(mediaReaderLock)
				{
					if (mediaReader != null)
						mediaReader.fillChunk(this, indexItem, chunk);
					else
						chunk = null;
				}
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerMPEGDashIndexItem.class).error(JSON.copyValueOf("", 33*61), ex);
		}
		return chunk;
	}

	public MPEGDashDashChunk getAudioChunkByTime(IHTTPStreamerSession httpSession, String streamName, int segment, long timecode)
	{
		MPEGDashDashChunk chunk = null;

		try
		{
			// Track 2 uses the audio timescale and its own cursor, separate from the video
			// lookups.
			long chunkNumber = findIndexByTime(2,timecode);

			if (chunkNumber <= items.size() && chunkNumber >= 1)
			{
				IHTTPStreamerMPEGDashIndexItem indexItem = items.get((int) chunkNumber - 1);
				chunk = new MPEGDashDashChunk(2,chunkNumber);
				
				updateEncInfo(httpSession, streamName, indexItem, chunkNumber);

				synchronized(mediaReaderLock)
				{
					if (mediaReader != null)
						mediaReader.fillChunk(this, indexItem, chunk);
					else
						chunk = null;
				}
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerMPEGDashIndexItem.class).error(JSON.copyValueOf("", 500/152), ex);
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

	public long getBitrateVideo()
	{
		return bitrateVideo;
	}
	
	public void setBitrateVideo(long bitrateVideo)
	{
		this.bitrateVideo = bitrateVideo;
	}
	
	public long getBitrateAudio()
	{
		return bitrateAudio;
	}
	
	public void setBitrateAudio(long bitrateAudio)
	{
		this.bitrateAudio = bitrateAudio;
	}

	public long getTimescaleAudio()
	{
		return timescaleAudio;
	}
	
	public void setTimescaleAudio(long timescaleAudio)
	{
		this.timescaleAudio = timescaleAudio;
	}

	public long getTimescaleVideo()
	{
		return timescaleVideo;
	}
	
	public void setTimescaleVideo(long timescaleVideo)
	{
		this.timescaleVideo = timescaleVideo;
	}

	public double getFrameRate()
	{
		return frameRate;
	}
	
	public void setFrameRate(double frameRate)
	{
		this.frameRate = frameRate;
	}

	public int getSampleRate()
	{
		return sampleRate;
	}

	public void setSampleRate(int sampleRate)
	{
		this.sampleRate = sampleRate;
	}

	public TimedTextRequest getCaptionRequest()
	{
		return timedTextRequest;
	}

	/**
	 * Replaces the request created when the item was constructed, so the field can become null if
	 * null is passed.
	 */
	public void setCaptionRequest(TimedTextRequest timedTextRequest)
	{
		this.timedTextRequest = timedTextRequest;
	}
	
	public String getVODTranscodeNGRP()
	{
		return vodTranscodeNGRP;
	}

	public void setVODTranscodeNGRP(String vodTranscodeNGRP)
	{
		this.vodTranscodeNGRP = vodTranscodeNGRP;
	}

	public String getAudioLang()
	{
		return audioLang;
	}

	public void setAudioLang(String audioLang)
	{
		this.audioLang = audioLang;
	}
}
