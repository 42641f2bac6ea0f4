/*
 * Declares the receiving side of a published live stream. MediaStreamLiveAbstract forwards its
 * packet, timecode and codec-config calls here one for one, and because the interface extends
 * IMediaStreamMetaDataProvider, it also registers the receiver as its metadata provider. That
 * caller runs init first, then the maximum latency, maximum packets per second and source setters,
 * in that order.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.amf.IAMFPacketExtraData;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.List;
import java.util.Map;

// what takes in the packets of a published live stream for MediaStreamLiveAbstract
public interface ILiveReceiver extends IMediaStreamMetaDataProvider
{
	public void init(IMediaStream stream);

	public void setMaximumLiveLatency(int maximumLiveLatency);

	public void setMaximumPacketsPerSecond(int maximumPacketsPerSecond);

	public void setSrc(int src);

	/**
	 * Each missing-bytes query receives the current packet size that the stream holds for that
	 * kind.
	 */
	public int getVideoMissing(int size);

	public int getDataMissing(int size);

	public int getAudioMissing(int size);

	public void startAudioPacket();

	public void startVideoPacket();

	public void startDataPacket();

	/**
	 * The add methods take a slice of bytes plus the whole packet's byte count and timecode, which
	 * the caller reads together under its lock.
	 */
	public void addVideoData(byte[] bytes, int off, int len, int numBytesInPacket, long timecode);

	public void addDataData(byte[] bytes, int off, int len, int numBytesInPacket, long timecode);

	public void addAudioData(byte[] bytes, int off, int len, int numBytesInPacket, long timecode);

	public void addAudioExtraData(Map<String, IAMFPacketExtraData> extraData);

	public void addVideoExtraData(Map<String, IAMFPacketExtraData> extraData);

	public void addDataExtraData(Map<String, IAMFPacketExtraData> extraData);

	public long getMaxTimecode();

	public int getPacketCount();

	public AMFPacket getLastPacket();

	public AMFPacket getLastKeyFrame();

	public List<AMFPacket> getPlayPackets();

	public void trim();

	public void flush();

	public void shutdown();

	public void close();

	public void resetTimecodes();

	public void updateLoggingValues();

	public long getTimecodeOffset();

	public long getLastReceivedAudioTC();

	public long getLastReceivedVideoTC();

	public long getLastReceivedDataTC();

	public long getLastSentAudioTC();

	public long getLastSentVideoTC();

	public long getLastSentDataTC();

	public long getLastFlushAudioTC();

	public long getLastFlushVideoTC();

	public long getLastFlushDataTC();

	public long getLastFlushTimecode();

	public long getLastFlushRTTimecode();

	public long getLastFlushTime();

	public long getLastPacketTC();

	public long getFirstPacketTC();

	/**
	 * Codec config packets are added and looked up with a timecode, with one pair of methods each
	 * for audio and video.
	 */
	public AMFPacket getAudioCodecConfigPacket(long timecode);

	public AMFPacket getVideoCodecConfigPacket(long timecode);

	public void addAudioCodecConfigPacket(long timecode, AMFPacket packet);

	public void addVideoCodecConfigPacket(long timecode, AMFPacket packet);

	public ILiveStreamPacketizer getLiveStreamPacketizer(String name);

	public int getVideoCodecId();

	public int getAudioCodecId();

	public void setVideoCodecId(int codecId);

	public void setAudioCodecId(int codecId);

	/**
	 * The two flags select which of audio and video the readiness check covers.
	 */
	public boolean isPublishStreamReady(boolean checkAudio, boolean checkVideo);
}
