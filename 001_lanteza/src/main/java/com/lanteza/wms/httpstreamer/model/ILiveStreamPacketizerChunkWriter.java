/*
 * Declares the writer a live packetizer feeds. It takes codec info and reports which media kinds
 * and codecs it accepts. A chunk is opened with startChunk, filled with addToChunk once per packet
 * holder, and closed with endChunk.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.drm.cenc.CencInfo;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

public interface ILiveStreamPacketizerChunkWriter
{
	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio);
	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo);
	public boolean isPacketizeAudio();
	public boolean isPacketizeVideo();
	public boolean isPacketizeData();
	public void startChunk(int type, int videoCodecId, int audioCodecId, long startTimecode, String origin, CencInfo encInfo);
	public void addToChunk(LiveStreamPacketizerPacketHolder packetHolder);
	public boolean isValidAudioCodec(int codecId);
	public boolean isValidVideoCodec(int codecId);
	public void endChunk(long timecodeSC);
}
