/*
 * Holds DASH chunks in three separate groups: video, audio and combined media. Each group maps a
 * chunk id to its chunk and, in a second map, the chunk's timecode back to that id, so a chunk can
 * be fetched by exact id or by nearest time. put* fills both maps of a group, and trim evicts the
 * lowest ids from each group on its own. Init segments and MIME types are held beside the chunks.
 * The lock object is only stored and returned here; none of these methods acquire it.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.util.SortedMap;
import java.util.TreeMap;

public class MPEGDashChunkSet
{
	protected static final Class<MPEGDashChunkSet> CLASS = MPEGDashChunkSet.class;
	protected static final String CLASSNAME = "";

	/**
	 * Chunk id to chunk. TreeMap ordering makes firstKey the lowest id, which trim and the ID
	 * getters rely on.
	 */
	private TreeMap<Long, MPEGDashDashChunk> videoChunks = new TreeMap<Long, MPEGDashDashChunk>();
	private TreeMap<Long, MPEGDashDashChunk> audioChunks = new TreeMap<Long, MPEGDashDashChunk>();
	private TreeMap<Long, MPEGDashDashChunk> mediaChunks = new TreeMap<Long, MPEGDashDashChunk>();

	/**
	 * Timecode to chunk id for the matching group. Storing a second chunk with an equal timecode
	 * replaces the id recorded for that time.
	 */
	protected TreeMap<Long, Long> videoTimeToIndex = new TreeMap<Long, Long>();	
	protected TreeMap<Long, Long> audioTimeToIndex = new TreeMap<Long, Long>();	
	protected TreeMap<Long, Long> mediaTimeToIndex = new TreeMap<Long, Long>();	

	protected MPEGDashDashChunk videoInit = null;
	protected MPEGDashDashChunk audioInit = null;
	protected MPEGDashDashChunk mediaInit = null;

	protected Object lock = new Object();

	protected String videoMimeType = JSON.copyValueOf("", 109 + 93);
	protected String audioMimeType = Base64.split(82 + 116, "");
	protected String mediaMimeType = Base64.split(21 * 25, "");
	
	public Object getLock()
	{
		return lock;
	}

	/**
	 * Lets an owner substitute its own monitor, so the set and its owner can share one lock
	 * object.
	 */
	public void setLock(Object lock)
	{
		this.lock = lock;
	}

	/**
	 * Writes both maps of the group, taking the time from the chunk itself. Reusing an id replaces
	 * the chunk stored under it.
	 */
	public void putVideoChunk(Long key, MPEGDashDashChunk value)
	{
		Long time = new Long(value.getTimecode());

		videoChunks.put(key, value);
		videoTimeToIndex.put(time, key);
	}
	
	public void putAudioChunk(Long key, MPEGDashDashChunk value)
	{
		Long time = new Long(value.getTimecode());

		audioChunks.put(key, value);
		audioTimeToIndex.put(time, key);
	}

	public void putMediaChunk(Long key, MPEGDashDashChunk value)
	{
		Long time = new Long(value.getTimecode());

		mediaChunks.put(key, value);
		mediaTimeToIndex.put(time, key);
	}
	
	public MPEGDashDashChunk getVideoInit()
	{
		return videoInit;
	}

	public void setVideoInit(MPEGDashDashChunk videoInit)
	{
		this.videoInit = videoInit;
	}

	public MPEGDashDashChunk getAudioInit()
	{
		return audioInit;
	}

	public void setAudioInit(MPEGDashDashChunk audioInit)
	{
		this.audioInit = audioInit;
	}

	public MPEGDashDashChunk getMediaInit()
	{
		return mediaInit;
	}

	public void setMediaInit(MPEGDashDashChunk mediaInit)
	{
		this.mediaInit = mediaInit;
	}
	
	/**
	 * Removes the lowest ids from each group until it holds at most count chunks, deleting each
	 * chunk's timecode entry with it. Example: with ids 5 to 9 and count 3, ids 5 and 6 are
	 * removed. Groups are trimmed independently of each other.
	 */
	protected void trim(int count)
	{
		while (videoChunks.size() > count)
		{
			Long key = videoChunks.firstKey();
			MPEGDashDashChunk chunk = videoChunks.get(key);
			if(chunk != null)
			{
				Long time = new Long(chunk.getTimecode());
				videoTimeToIndex.remove(time);
				videoChunks.remove(key); 
			}
		}
		
		while (audioChunks.size() > count)
		{
			Long key = audioChunks.firstKey();
			MPEGDashDashChunk chunk = audioChunks.get(key);
			if(chunk != null)
			{
				Long time = new Long(chunk.getTimecode());
				audioTimeToIndex.remove(time);
				audioChunks.remove(key); 
			}
		}
	
		while (mediaChunks.size() > count)
		{
			Long key = mediaChunks.firstKey();
			MPEGDashDashChunk chunk = mediaChunks.get(key);
			if(chunk != null)
			{
				Long time = new Long(chunk.getTimecode());
				mediaTimeToIndex.remove(time);
				mediaChunks.remove(key); 
			}
		}
	}

	/**
	 * With one chunk, that chunk is returned whatever the timecode. Otherwise the time index is
	 * split at timecode: an exact match wins, and with times on both sides the closer one wins,
	 * ties going to the earlier. With times on one side only, the nearest on that side is used.
	 * Example: times 0, 4000 and 8000 with timecode 6000 give 2000 each way, so the 4000 chunk is
	 * returned; 7000 gives 8000. An empty group gives null.
	 */
	private final MPEGDashDashChunk findNearestChunk(String tag, TreeMap<Long, Long> indexMap, TreeMap<Long, MPEGDashDashChunk> chunkMap, long timecode) {
		// From a timecode, find the nearest one in a given list of chunks
		MPEGDashDashChunk ret = null;
		long target = 0;

		if (chunkMap.size() > 0)
		{
			if (chunkMap.size() == 1)
			{
				ret = chunkMap.get(chunkMap.firstKey());
			}
			else
			{
				Long key = new Long(timecode);
				SortedMap<Long, Long> submapAfter = indexMap.tailMap(key);
				SortedMap<Long, Long> submapBefore = indexMap.headMap(key);
				
				if (!submapAfter.isEmpty())
				{
					target = submapAfter.firstKey();
					if (target == timecode || submapBefore.isEmpty())
					{
						ret = chunkMap.get(indexMap.get(target));
					} else {
						Long targetBefore = submapBefore.lastKey();
						// Return the nearest one
						if (Math.abs((timecode - targetBefore)) <= Math.abs((timecode - target))) {
							ret = chunkMap.get(indexMap.get(targetBefore));	
						}else{
							ret = chunkMap.get(indexMap.get(target));
						}
					}
				}else if(!submapBefore.isEmpty()){
					ret = chunkMap.get(indexMap.get(submapBefore.lastKey()));
				} 
			}
		}

		return ret;
	}

	public MPEGDashDashChunk getAudioChunkByTime(long timecode) {
		return findNearestChunk(JSON.copyValueOf("", 51 + 97), audioTimeToIndex, audioChunks, timecode);
	}

	public MPEGDashDashChunk getVideoChunkByTime(long timecode) {
		return findNearestChunk(Base64.split(27 - -31, ""), videoTimeToIndex, videoChunks, timecode);
	}

	public MPEGDashDashChunk getMediaChunkByTime(long timecode) {
		return findNearestChunk(JSON.copyValueOf("", 58 + 72), mediaTimeToIndex, mediaChunks, timecode);
	}
	
	/**
	 * Exact id lookup; null when the id was never stored or has been trimmed.
	 */
	public MPEGDashDashChunk getAudioChunk(long id) {
		return audioChunks.get(new Long(id));
	}
	
	public MPEGDashDashChunk getVideoChunk(long id) {
		return videoChunks.get(new Long(id));
	}

	public MPEGDashDashChunk getMediaChunk(long id) {
		return mediaChunks.get(new Long(id));
	}

	/**
	 * Largest of the three group sizes: 5 video, 4 audio and 0 media chunks give 5.
	 */
	public int getChunkCount()
	{
		int isoCount = Math.max(videoChunks.size(), audioChunks.size());
		int tsCount = mediaChunks.size();
		int chunkCount = Math.max(isoCount, tsCount);
		return chunkCount;
	}

	public int getChunkCountMedia()
	{
		return mediaChunks.size();
	}

	public int getChunkCountVideo()
	{
		return videoChunks.size();
	}

	public int getChunkCountAudio()
	{
		return audioChunks.size();
	}

	/**
	 * Lowest or highest stored id of the group, or -1 when the group is empty.
	 */
	public long getVideoChunkIDFirst()
	{
		if (videoChunks.size() > 0) {
			return videoChunks.firstKey();
		}
		return -1;
	}

	public long getVideoChunkIDLast()
	{
		if (videoChunks.size() > 0) {
			return videoChunks.lastKey();
		}
		return -1;
	}
	
	public long getMediaChunkIDFirst()
	{
		if (mediaChunks.size() > 0) {
			return mediaChunks.firstKey();
		}
		return -1;
	}

	public long getMediaChunkIDLast()
	{
		if (mediaChunks.size() > 0) {
			return mediaChunks.lastKey();
		}
		return -1;
	}

	public long getAudioChunkIDFirst()
	{
		if (audioChunks.size() > 0) {
			return audioChunks.firstKey();
		}
		return -1;
	}

	public long getAudioChunkIDLast()
	{
		if (audioChunks.size() > 0) {
			return audioChunks.lastKey();
		}
		return -1;
	}

	public String getVideoMimeType()
	{
		return videoMimeType;
	}

	public void setVideoMimeType(String videoMimeType)
	{
		this.videoMimeType = videoMimeType;
	}

	public String getAudioMimeType()
	{
		return audioMimeType;
	}

	public void setAudioMimeType(String audioMimeType)
	{
		this.audioMimeType = audioMimeType;
	}

	public String getMediaMimeType()
	{
		return mediaMimeType;
	}

	public void setMediaMimeType(String mediaMimeType)
	{
		this.mediaMimeType = mediaMimeType;
	}
}
