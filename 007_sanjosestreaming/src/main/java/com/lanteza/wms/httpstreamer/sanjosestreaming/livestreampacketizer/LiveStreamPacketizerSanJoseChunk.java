/*
 * Collects one fragment's bytes as an ordered list of blocks that point into the callers' buffers.
 * addBlock appends a block and keeps size equal to the sum of the block lengths. The header and
 * footer helpers build FLV tag framing, and addMDATHeader, run once the tags are in, puts the mdat
 * box header first. The counters and codec info only record what went in and never change the
 * bytes.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.ArrayList;
import java.util.List;

/**
 * One HDS (F4F) fragment: an mdat box of FLV tags held as blocks of bytes, its time, stream mode and counts of what went
 * into it.
 */
public class LiveStreamPacketizerSanJoseChunk
{
	/**
	 * Fixed lengths of an FLV tag header, of the previous tag size that ends a tag, and of a plain
	 * box header (a 32 bit size plus a four character type).
	 */
	public static final int FLVTAG_HEADERSIZE = 11;
	public static final int FLVTAG_FOOTERSIZE = 4;
	public static final int BOX_HEADERSIZE = 8;

	private static final byte[] MDAT_TYPE = {'m', 'd', 'a', 't'};

	private int chunkIndex = 0;
	private long startTimecode = 0;
	private long duration = 0;
	private int streamMode = 1;
	private boolean cacheable = false;
	private boolean fillSuccessful = true;
	private String encUrl = null;
	private byte[] encRepeaterBytes = null;

	private List<LiveStreamingSanJoseBlock> blockList = new ArrayList<LiveStreamingSanJoseBlock>();
	/**
	 * Sum of the lengths of all blocks, including the mdat header once it is added; getSize
	 * returns it.
	 */
	private int size = 0;
	/**
	 * Payload bytes the caller reports through incDataSize; unlike size, it leaves out the
	 * framing.
	 */
	private long dataSize = 0;
	private int audioCount = 0;
	private int videoCount = 0;
	private int videoKeyCount = 0;

	private MediaCodecInfoAudio codecInfoAudio = null;
	private MediaCodecInfoVideo codecInfoVideo = null;

	public LiveStreamPacketizerSanJoseChunk(int chunkIndex)
	{
		this.chunkIndex = chunkIndex;
	}

	public void addBlock(byte[] buffer, int offset, int len)
	{
		// The block keeps the given array, not a copy, so the caller must leave those bytes
		// unchanged.
		blockList.add(new LiveStreamingSanJoseBlock(buffer, offset, len));
		size += len;
	}

	/**
	 * The FLV tag header of a packet of the given type, data size and time in milliseconds
	 */
	public void addRTMPHeader(int type, int len, long timecode)
	{
		byte[] header = new byte[FLVTAG_HEADERSIZE];
		header[0] = (byte)type;
		BufferUtils.longToByteArray(len, header, 1, 3);
		// The time is split the FLV way: the low 24 bits go in bytes 4 to 6 and bits 24 to 31 in
		// byte 7, so 0x01234567 gives 23 45 67 then 01. Bytes 8 to 10, the stream id, stay zero.
		BufferUtils.longToByteArray(timecode & 0xffffff, header, 4, 3);
		header[7] = (byte)((timecode >> 24) & 0xff);
		addBlock(header, 0, header.length);
	}

	/**
	 * The FLV previous tag size that ends a tag of the given data size
	 */
	public void addRTMPFooter(int len)
	{
		byte[] footer = new byte[FLVTAG_FOOTERSIZE];
		// The previous tag size counts the 11 byte header plus the data, so 100 data bytes write
		// 111.
		BufferUtils.longToByteArray(len + FLVTAG_HEADERSIZE, footer, 0, 4);
		addBlock(footer, 0, footer.length);
	}

	/**
	 * Puts the header of the mdat box that holds the fragment's tags in front of them
	 */
	public void addMDATHeader()
	{
		byte[] header = new byte[BOX_HEADERSIZE];
		// The box size covers its own 8 byte header and every block added so far, so 5000 bytes of
		// tags write 5008; blocks added later are not counted.
		BufferUtils.longToByteArray(size + BOX_HEADERSIZE, header, 0, 4);
		System.arraycopy(MDAT_TYPE, 0, header, 4, 4);
		// Inserted at the front so that the header comes before the tags it sizes.
		blockList.add(0, new LiveStreamingSanJoseBlock(header, 0, header.length));
		size += header.length;
	}

	public List<LiveStreamingSanJoseBlock> getBlockList()
	{
		return blockList;
	}

	public int getBlockCount()
	{
		return blockList.size();
	}

	/**
	 * The number of bytes of the fragment
	 */
	public int getSize()
	{
		return size;
	}

	public int getChunkIndex()
	{
		return chunkIndex;
	}

	public long getStartTimecode()
	{
		return startTimecode;
	}

	public void setStartTimecode(long startTimecode)
	{
		this.startTimecode = startTimecode;
	}

	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	public void setStreamMode(int streamMode)
	{
		this.streamMode = streamMode;
	}

	public boolean isCacheable()
	{
		return cacheable;
	}

	public void setCacheable(boolean cacheable)
	{
		this.cacheable = cacheable;
	}

	public boolean isFillSuccessful()
	{
		return fillSuccessful;
	}

	public void setFillSuccessful(boolean fillSuccessful)
	{
		this.fillSuccessful = fillSuccessful;
	}

	public void setEncUrl(String encUrl)
	{
		this.encUrl = encUrl;
	}

	public void setEncRepeaterBytes(byte[] encRepeaterBytes)
	{
		this.encRepeaterBytes = encRepeaterBytes;
	}

	public long getDataSize()
	{
		return dataSize;
	}

	public void incDataSize(int len)
	{
		dataSize += len;
	}

	public int getAudioCount()
	{
		return audioCount;
	}

	public void incAudioCount()
	{
		audioCount++;
	}

	public int getVideoCount()
	{
		return videoCount;
	}

	public void incVideoCount()
	{
		videoCount++;
	}

	public void incVideoKeyCount()
	{
		videoKeyCount++;
	}

	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio)
	{
		this.codecInfoAudio = codecInfoAudio;
	}

	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		return codecInfoVideo;
	}

	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo)
	{
		this.codecInfoVideo = codecInfoVideo;
	}
}
