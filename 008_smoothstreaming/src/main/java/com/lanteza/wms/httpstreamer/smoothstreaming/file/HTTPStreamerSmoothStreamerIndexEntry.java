/*
 * Represents one stream file within a Smooth Streaming index and carries its name, extension,
 * bitrate strings, audio and video flags, per-track fragment maps, codec and media info, PlayReady
 * data and play window values. open builds a disconnected stream for the file and asks
 * MediaReaderFactory for a reader named from the extension. If that reader is a Smooth Streaming
 * reader, open configures it, opens it and lets it index this entry, then publishes it under
 * mediaReaderLock. getAudioFragment and getVideoFragment delegate to the published reader, and
 * close releases it. If no reader is published, the entry clears both track flags.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyMediaInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoAudio;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoVideo;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;

import java.util.List;
import java.util.SortedMap;

public class HTTPStreamerSmoothStreamerIndexEntry
{
	protected boolean				isVideo						= false;
	protected boolean				isAudio						= false;
	protected String				streamName					= null;
	protected String				streamExt					= null;
	protected String				bitrate						= null;
	protected String				playlistBitrate				= null;
	protected int					entryBitrateAudio			= 0;
	protected int					entryBitrateVideo			= 0;
	protected int					entryBitrateTotal			= 0;
	protected int					entryType					= 9;
	protected SmoothStreamingMediaInfoVideo	mediaInfoVideo	= new SmoothStreamingMediaInfoVideo();
	protected SmoothStreamingMediaInfoAudio	mediaInfoAudio	= new SmoothStreamingMediaInfoAudio();
	protected MediaCodecInfoVideo codecInfoVideo	= new MediaCodecInfoVideo();
	protected MediaCodecInfoAudio codecInfoAudio	= new MediaCodecInfoAudio();
	protected SortedMap<Long, SmoothStreamerIndexBaseFrag>	videoFrags				= null;
	protected SortedMap<Long, SmoothStreamerIndexBaseFrag>	audioFrags				= null;
	protected IMediaStream stream = null;
	protected IMediaReader baseReader = null;
	protected IMediaReaderSmoothStreamer mediaReader = null;
	/**
	 * Guards baseReader and mediaReader, which are always set together and cleared together, so
	 * callers see either a usable reader or none.
	 */
	protected Object mediaReaderLock = new Object();
	protected int index = 0;
	protected PlayReadyMediaInfo playReadyMediaInfo = null;
	protected boolean isPlayReadyDecrypt = false;
	protected IHTTPStreamerSmoothStreamerIndex streamerIndex = null;
	protected long playStart = 0;
	protected long playDuration = -1;
	protected long playSeek = 0;
	protected String vodTranscodeNGRP = null;

	public HTTPStreamerSmoothStreamerIndexEntry(String streamName, String streamExt, String bitrate)
	{
		this.streamName = streamName;
		this.streamExt = streamExt;
		this.bitrate = bitrate;
	}
	
	/**
	 * Compares only name and extension. A null name or extension on this entry gives false, and a
	 * null argument throws NullPointerException.
	 */
	public boolean isSameFile(HTTPStreamerSmoothStreamerIndexEntry entry)
	{
		if (streamName == null || streamExt == null)
			return false;
		
		return streamName.equals(entry.streamName) && streamExt.equals(entry.streamExt);
	}
	
	public String getStreamName()
	{
		return streamName;
	}
	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}
	public String getStreamExt()
	{
		return streamExt;
	}
	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}
	
	public String getBitrate()
	{
		return bitrate;
	}
	
	public void setBitrate(String bitrate)
	{
		this.bitrate = bitrate;
	}
	public boolean isVideo()
	{
		return isVideo;
	}
	public void setVideo(boolean isVideo)
	{
		this.isVideo = isVideo;
	}
	public boolean isAudio()
	{
		return isAudio;
	}
	public void setAudio(boolean isAudio)
	{
		this.isAudio = isAudio;
	}
	
	public SortedMap<Long, SmoothStreamerIndexBaseFrag> getVideoFrags()
	{
		return videoFrags;
	}
	public void setVideoFrags(SortedMap<Long, SmoothStreamerIndexBaseFrag> videoFrags)
	{
		this.videoFrags = videoFrags;
	}

	public SortedMap<Long, SmoothStreamerIndexBaseFrag> getAudioFrags()
	{
		return audioFrags;
	}
	public void setAudioFrags(SortedMap<Long, SmoothStreamerIndexBaseFrag> audioFrags)
	{
		this.audioFrags = audioFrags;
	}
	
	/**
	 * Closing happens under the lock, so no fragment fetch can use the reader while it is
	 * released. A failure inside the reader's close is ignored, so both references are still
	 * cleared. Calling this again is harmless because baseReader is then null.
	 */
	public void close()
	{
		try
		{
			synchronized (mediaReaderLock)
			{
				if (baseReader != null)
				{
					try
					{
						this.baseReader.close();
					}
					catch(Exception e)
					{
					}
				}
				baseReader = null;
				mediaReader = null;
			}	
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexBase.class).error(JSON.copyValueOf("", 326 / 98), e);
		}
	}
	
	/**
	 * True only after open has published a Smooth Streaming reader and before close clears it.
	 */
	public boolean isOpen()
	{
		synchronized (mediaReaderLock)
		{
			return mediaReader != null;
		}
	}
	
	/**
	 * Any exception is logged and not rethrown. It skips the flag reset at the end of this method,
	 * so the track flags keep their values and the entry stays unopened.
	 */
	public void open(IHTTPStreamerSession httpSession, IApplicationInstance appInstance, int majorVersion, int minorVersion)
	{
		try
		{
			String fileName = getStreamName();
			String fileExt = getStreamExt();
			MediaStreamMap streamMap = appInstance.getStreams();

			// The disconnected stream gives the reader a named stream context for the file and the
			// HTTP session, without a live source behind it.
			this.stream = new MediaStreamDisconnected();
			this.stream.init(streamMap, 0, new WMSProperties());
			this.stream.setName(fileName, null, fileExt, null, 0.0, -1.0, 1);
			this.stream.setHTTPStreamerSession(httpSession);
			
			// The reader name is the file extension with a fixed suffix appended. Changing it
			// changes which reader the factory returns.
			String readerName = this.streamExt + Base64.split(14 - -22, "");
			
		    IMediaReader reader = MediaReaderFactory.getInstance(stream.getStreams().getAppInstance(), stream.getStreams().getVHost().getMediaReaders(), readerName);
		    // Any other reader type is dropped without being kept or closed, and the entry stays
		    // unopened.
		    if (reader instanceof IMediaReaderSmoothStreamer)
		    {
		    	String rootDir = appInstance.getStreamStoragePath();
	    		IMediaReaderSmoothStreamer smoothReader = (IMediaReaderSmoothStreamer)reader;
	    		smoothReader.setSmoothVideo(this.isVideo);
	    		smoothReader.setSmoothAudio(this.isAudio);
	    		smoothReader.setSmoothStreamingMediaMajorVersion(majorVersion);
	    		smoothReader.setSmoothStreamingMediaMinorVersion(minorVersion);
	    		smoothReader.setHttpStreamerSession(httpSession);
	    		smoothReader.init(appInstance, stream, readerName, rootDir, fileName);
	    		smoothReader.open(rootDir, fileName);
	    		// Indexing runs before the transcoder step, so the bitrate checks below see the
	    		// values as they stand after the reader has indexed this entry.
	    		smoothReader.indexEntry(this);
	    		
	    		TranscoderVODSession transcoderVODSession = httpSession.getTranscoderVODSession();
	    		// Only tracks with a positive entry bitrate are passed to the transcoding session.
	    		// A bitrate of zero skips that track.
	    		if (transcoderVODSession != null)
	    		{
	    			if (this.entryBitrateAudio > 0)
	    				transcoderVODSession.setSourceAudioInfo(codecInfoAudio, this.entryBitrateAudio);
	    			if (this.entryBitrateVideo > 0)
	    				transcoderVODSession.setSourceVideoInfo(codecInfoVideo, this.entryBitrateVideo);
	    		}

				// The reader is published only after it is fully configured and opened, so a
				// concurrent fragment call cannot reach a half-initialised reader.
				synchronized (this.mediaReaderLock)
				{
					this.baseReader = reader;
					this.mediaReader = smoothReader;
				}
		    }
		    
		    boolean isOpen;
			synchronized (this.mediaReaderLock)
			{
				isOpen = this.mediaReader != null;
			}
			
			// A file that got no reader reports neither audio nor video, so it contributes no
			// tracks.
			if (!isOpen)
			{
				this.setVideo(false);
				this.setAudio(false);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexBase.class).error(JSON.copyValueOf("", 43 * 23), e);
		}		
		
	}
	
	/**
	 * Keeps only the first fragment of the list, with the same offset and its length reduced by 8,
	 * so the last 8 bytes are dropped. For example, offset 100 and length 500 become offset 100
	 * and length 492. An empty list, or a first fragment of 8 bytes or fewer, yields an empty
	 * list, and any fragments after the first are discarded.
	 */
	private final PacketFragmentList skipFragmentHeader(PacketFragmentList fragmentList)
	{
		PacketFragmentList outFragList = new PacketFragmentList();
		
		List<IPacketFragment> fragList = fragmentList.getFragments();
		if (fragList.size() > 0)
		{
			IPacketFragment fragment = fragList.get(0);
			if (fragment.getLen() > 8)
			{
				outFragList.addPacketFragment(new PacketFragment(fragment.getBuffer(), fragment.getOffset(), fragment.getLen()-8));
			}
		}
		
		return outFragList;
	}
	
	/**
	 * Returns null when the entry is not open or the reader finds nothing. The reader call runs
	 * under the lock so close cannot interleave, while header stripping runs outside the lock on
	 * the returned object.
	 */
	public SmoothStreamerFileFragmentList getAudioFragment(long fragTime, int fragSize, boolean stripFragHeader)
	{
		SmoothStreamerFileFragmentList smoothFileFrag = null;

		synchronized (mediaReaderLock)
		{
			if (mediaReader != null)
				smoothFileFrag = mediaReader.getAudioFragment(this, fragTime, fragSize);
		}
		
		if (smoothFileFrag != null && stripFragHeader)
			smoothFileFrag.fragmentList = skipFragmentHeader(smoothFileFrag.fragmentList);

		return smoothFileFrag;
		
	}

	/**
	 * Behaves like getAudioFragment, delegating to the video side of the reader.
	 */
	public SmoothStreamerFileFragmentList getVideoFragment(long fragTime, int fragSize, boolean stripFragHeader)
	{
		SmoothStreamerFileFragmentList smoothFileFrag = null;

		synchronized (mediaReaderLock)
		{
			if (mediaReader != null)
				smoothFileFrag = mediaReader.getVideoFragment(this, fragTime, fragSize);
		}
		
		if (smoothFileFrag != null && stripFragHeader)
			smoothFileFrag.fragmentList = skipFragmentHeader(smoothFileFrag.fragmentList);

		return smoothFileFrag;
	}

	public int getIndex()
	{
		return index;
	}

	public void setIndex(int index)
	{
		this.index = index;
	}

	public SmoothStreamingMediaInfoVideo getMediaInfoVideo()
	{
		return mediaInfoVideo;
	}

	public void setMediaInfoVideo(SmoothStreamingMediaInfoVideo mediaInfoVideo)
	{
		this.mediaInfoVideo = mediaInfoVideo;
	}

	public SmoothStreamingMediaInfoAudio getMediaInfoAudio()
	{
		return mediaInfoAudio;
	}

	public void setMediaInfoAudio(SmoothStreamingMediaInfoAudio mediaInfoAudio)
	{
		this.mediaInfoAudio = mediaInfoAudio;
	}

	public String getPlaylistBitrate()
	{
		return playlistBitrate;
	}

	/**
	 * An empty string is stored as null, so callers only need to test for null.
	 */
	public void setPlaylistBitrate(String playlistBitrate)
	{
		if (playlistBitrate != null && playlistBitrate.length() == 0)
			playlistBitrate = null;
		
		this.playlistBitrate = playlistBitrate;
	}

	public PlayReadyMediaInfo getPlayReadyMediaInfo()
	{
		return playReadyMediaInfo;
	}

	public void setPlayReadyMediaInfo(PlayReadyMediaInfo playReadyMediaInfo)
	{
		this.playReadyMediaInfo = playReadyMediaInfo;
	}

	public IHTTPStreamerSmoothStreamerIndex getStreamerIndex()
	{
		return streamerIndex;
	}

	public void setStreamerIndex(IHTTPStreamerSmoothStreamerIndex streamerIndex)
	{
		this.streamerIndex = streamerIndex;
	}

	public int getEntryBitrateAudio()
	{
		return entryBitrateAudio;
	}

	public void setEntryBitrateAudio(int entryBitrateAudio)
	{
		this.entryBitrateAudio = entryBitrateAudio;
	}

	public int getEntryBitrateVideo()
	{
		return entryBitrateVideo;
	}

	public void setEntryBitrateVideo(int entryBitrateVideo)
	{
		this.entryBitrateVideo = entryBitrateVideo;
	}

	public int getEntryBitrateTotal()
	{
		return entryBitrateTotal;
	}

	public void setEntryBitrateTotal(int entryBitrateTotal)
	{
		this.entryBitrateTotal = entryBitrateTotal;
	}

	public int getEntryType()
	{
		return entryType;
	}

	public void setEntryType(int entryType)
	{
		this.entryType = entryType;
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

	public boolean isPlayReadyDecrypt()
	{
		return isPlayReadyDecrypt;
	}

	public void setPlayReadyDecrypt(boolean isPlayReadyDecrypt)
	{
		this.isPlayReadyDecrypt = isPlayReadyDecrypt;
	}

	/**
	 * The codec info getters return the entry's own instances, the same objects open passes to the
	 * transcoding session.
	 */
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
}
