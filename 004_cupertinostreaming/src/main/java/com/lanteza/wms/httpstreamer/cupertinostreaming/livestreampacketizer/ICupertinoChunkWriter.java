/*
 * Declares what receives the chunks of a live stream: codec info for audio and video, flags for
 * which kinds of packets it packetizes, and calls that start a chunk, add packets to it and end
 * it, plus a stream reset.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

/**
 * Receives the chunks that the HLS packet handler cuts from a live stream.
 */
public interface ICupertinoChunkWriter
{
	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio);
	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo);
	public boolean isPacketizeAudio();
	public boolean isPacketizeVideo();
	public boolean isPacketizeData();
	/**
	 * Receives both a timecode and a raw timecode for the chunk start, along with codec ids and
	 * codec info for each track.
	 */
	public void startChunk(int streamMode, int videoCodecId, MediaCodecInfoVideo codecInfoVideo, int audioCodecId, MediaCodecInfoAudio codecInfoAudio, long timecode, long rawTimecode);
	public void addToChunk(CupertinoPacketHolder holder);
	public void endChunk(long timecode);
	public void resetStream();
}
