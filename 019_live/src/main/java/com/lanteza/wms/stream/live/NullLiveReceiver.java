/*
 * Keeps, for each of audio, video and data, a count of the bytes that have arrived for the packet
 * in progress, so the caller can ask how many are still missing; the bytes themselves are never
 * stored. Every packet query returns null or an empty list, every timecode getter returns -1, and
 * isPublishStreamReady returns true. Only the stream given to init and the two codec ids are kept.
 * init must run before getLiveStreamPacketizer, which reaches the packetizer through the stream.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.amf.IAMFPacketExtraData;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

// a live receiver that keeps no packets: it counts the bytes of each incoming packet and drops them;
// the base of the repeater receivers, which hand the data on to their packetizers
public class NullLiveReceiver implements ILiveReceiver
{
	/**
	 * Bytes received so far of the current packet on each track; a count goes back to 0 when its
	 * packet completes, on the matching start call, and on close.
	 */
	protected int audioLevel = 0;
	protected int videoLevel = 0;
	protected int dataLevel = 0;

	private IMediaStream stream = null;
	/**
	 * -1 until a setter stores a codec id; nothing here changes them otherwise.
	 */
	private int videoCodecId = -1;
	private int audioCodecId = -1;

	public void init(IMediaStream stream)
	{
		this.stream = stream;
	}

	public void setMaximumLiveLatency(int maximumLiveLatency)
	{
	}

	public void setMaximumPacketsPerSecond(int maximumPacketsPerSecond)
	{
	}

	public void setSrc(int src)
	{
	}

	/**
	 * Bytes still due for a packet of size bytes, e.g. size 1000 after 600 added gives 400. Once a
	 * packet completes the count is 0, so the full size is returned.
	 */
	public int getVideoMissing(int size)
	{
		return size - videoLevel;
	}

	public int getDataMissing(int size)
	{
		return size - dataLevel;
	}

	public int getAudioMissing(int size)
	{
		return size - audioLevel;
	}

	public void startAudioPacket()
	{
		audioLevel = 0;
	}

	public void startVideoPacket()
	{
		videoLevel = 0;
	}

	public void startDataPacket()
	{
		dataLevel = 0;
	}

	/**
	 * Adds len and goes back to 0 when the count reaches numBytesInPacket: with 1000 bytes in the
	 * packet, chunks of 600 then 400 give 600, then 1000, then 0. Any bytes past the packet end
	 * are not carried over, and bytes, off and timecode are ignored. Audio and data follow the
	 * same rule.
	 */
	public void addVideoData(byte[] bytes, int off, int len, int numBytesInPacket, long timecode)
	{
		videoLevel += len;
		if (videoLevel >= numBytesInPacket)
			videoLevel = 0;
	}

	public void addDataData(byte[] bytes, int off, int len, int numBytesInPacket, long timecode)
	{
		dataLevel += len;
		if (dataLevel >= numBytesInPacket)
			dataLevel = 0;
	}

	public void addAudioData(byte[] bytes, int off, int len, int numBytesInPacket, long timecode)
	{
		audioLevel += len;
		if (audioLevel >= numBytesInPacket)
			audioLevel = 0;
	}

	public void addAudioExtraData(Map<String, IAMFPacketExtraData> extraData)
	{
	}

	public void addVideoExtraData(Map<String, IAMFPacketExtraData> extraData)
	{
	}

	public void addDataExtraData(Map<String, IAMFPacketExtraData> extraData)
	{
	}

	public void onStreamStart(List copyPackets, long firstTimecode)
	{
	}

	public long getMaxTimecode()
	{
		return -1;
	}

	public int getPacketCount()
	{
		return 0;
	}

	public AMFPacket getLastPacket()
	{
		return null;
	}

	public AMFPacket getLastKeyFrame()
	{
		return null;
	}

	/**
	 * A new empty list on each call, so a caller may change it without touching the receiver.
	 */
	public List<AMFPacket> getPlayPackets()
	{
		return new ArrayList<AMFPacket>();
	}

	public void trim()
	{
	}

	public void flush()
	{
	}

	public void shutdown()
	{
	}

	/**
	 * Clears only the byte counts; the stream and the codec ids stay as they were.
	 */
	public void close()
	{
		audioLevel = 0;
		videoLevel = 0;
		dataLevel = 0;
	}

	public void resetTimecodes()
	{
	}

	public void updateLoggingValues()
	{
	}

	public long getTimecodeOffset()
	{
		return 0;
	}

	public long getLastReceivedAudioTC()
	{
		return -1;
	}

	public long getLastReceivedVideoTC()
	{
		return -1;
	}

	public long getLastReceivedDataTC()
	{
		return -1;
	}

	public long getLastSentAudioTC()
	{
		return -1;
	}

	public long getLastSentVideoTC()
	{
		return -1;
	}

	public long getLastSentDataTC()
	{
		return -1;
	}

	public long getLastFlushAudioTC()
	{
		return -1;
	}

	public long getLastFlushVideoTC()
	{
		return -1;
	}

	public long getLastFlushDataTC()
	{
		return -1;
	}

	public long getLastFlushTimecode()
	{
		return -1;
	}

	public long getLastFlushRTTimecode()
	{
		return -1;
	}

	public long getLastFlushTime()
	{
		return -1;
	}

	public long getLastPacketTC()
	{
		return -1;
	}

	public long getFirstPacketTC()
	{
		return -1;
	}

	public AMFPacket getAudioCodecConfigPacket(long timecode)
	{
		return null;
	}

	public AMFPacket getVideoCodecConfigPacket(long timecode)
	{
		return null;
	}

	public void addAudioCodecConfigPacket(long timecode, AMFPacket packet)
	{
	}

	public void addVideoCodecConfigPacket(long timecode, AMFPacket packet)
	{
	}

	/**
	 * Throws NullPointerException if init has not run. It asks the stream's map for the packetizer
	 * called name under this stream's name, passing false as the last argument.
	 */
	public ILiveStreamPacketizer getLiveStreamPacketizer(String name)
	{
		return stream.getStreams().getLiveStreamPacketizer(stream.getName(), name, false);
	}

	public int getVideoCodecId()
	{
		return videoCodecId;
	}

	public int getAudioCodecId()
	{
		return audioCodecId;
	}

	public void setVideoCodecId(int codecId)
	{
		this.videoCodecId = codecId;
	}

	public void setAudioCodecId(int codecId)
	{
		this.audioCodecId = codecId;
	}

	/**
	 * Ready whatever checkAudio and checkVideo ask for.
	 */
	public boolean isPublishStreamReady(boolean checkAudio, boolean checkVideo)
	{
		return true;
	}
}
