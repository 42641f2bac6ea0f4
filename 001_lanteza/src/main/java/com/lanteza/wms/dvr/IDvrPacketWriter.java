/*
 * Takes recorded packets per chunk: startChunk carries the chunk's id, codecs, timecode and DVR
 * start, addToChunk takes a packet holder, and endChunk takes the video and audio sizes. Codec
 * info and onMetadata go in separately.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

public interface IDvrPacketWriter
{
	public void sendOnMetadata(long timecode, AMFPacket packet);
	public boolean canRecordAudio();
	public boolean canRecordVideo();
	public boolean canRecordData();
	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfo);
	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfo);
	public void startChunk(int chunkId, int videoCodec, int audioCodec, long chunkTimecode, long chunkDvrStartTime);
	public void endChunk(long videoSize, long audioSize);
	public void addToChunk(DvrPacketHolder packetHolder);
}
