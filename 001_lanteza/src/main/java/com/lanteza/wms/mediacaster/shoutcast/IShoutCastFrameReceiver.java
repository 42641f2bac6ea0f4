/*
 * Receives what a ShoutCast stream yields: header data and metadata as string maps, AAC codec
 * configuration and frames with their offsets, MP3 frames with their frequency, samples per frame
 * and channels, and a trim signal.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import com.lanteza.wms.media.aac.AACFrame;

import java.util.Map;

public interface IShoutCastFrameReceiver
{
	public void onMetaData(Map<String, String> data);
	public void onHeaderData(Map<String, String> data);
	public void onCodecConfigAAC(AACFrame frame, byte[] frameData, long offset);
	public void onFrameAAC(AACFrame frame, byte[] frameData, long offset);
	public void onFrameMP3(int frequency, int samplesPerFrame, int channels, byte[] srcData, byte[] encData, byte[] srcData2);
	public void onTrim();
}
