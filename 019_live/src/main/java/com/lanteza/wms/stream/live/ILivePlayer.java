/*
 * Declares the operations a live player supplies: setup with a stream and its stream map, playback
 * to an output stream, pause, seek and buffering control, name switching, shutdown, and reports of
 * length, size and the last sent timecodes.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

import java.io.OutputStream;

// what plays a live stream to a client for MediaStreamLivePlayAbstract
public interface ILivePlayer
{
	public void init(IMediaStream stream, MediaStreamMap mediaStreamMap);

	/**
	 * Each output form takes one AMFObj per packet kind (audio, video, data) and a long array for
	 * packet statistics, and returns an int; the next overload has the same shape without the
	 * stream argument.
	 */
	public int play(IMediaStream stream, OutputStream out, AMFObj amfPktInfoAudio, AMFObj amfPktInfoVideo, AMFObj amfPktInfoData, long[] packetStats);

	public int play(OutputStream out, AMFObj amfPktInfoAudio, AMFObj amfPktInfoVideo, AMFObj amfPktInfoData, long[] packetStats);

	public boolean play(IMediaStream stream);

	public boolean play();

	public void close();

	public void resetNoLookup();

	public void reset(boolean flush);

	public void pause(int mode, long timecode);

	public void pauseRaw(int mode, long position);

	public void seek(int timecode);

	public void setBufferTime(int bufferTime);

	public void shutdown();

	/**
	 * stopName and switchName take the same arguments: play name, current stream name and type,
	 * next stream name, start, length and a transition value.
	 */
	public void stopName(String playName, String currentStreamName, String currentStreamType, String nextStreamName, double start, double len, int transition);

	public void switchName(String playName, String currentStreamName, String currentStreamType, String nextStreamName, double start, double len, int transition);

	public void setName(String name, String streamName, String originalStreamName, String cloneStreamName, double start, double len, int transition);

	public void interruptPlay();

	public void startPlay();

	public void switchPlay();

	public void updateLoggingValues();

	public double length();

	public long size();

	public long getLastTimecodeOffset();

	public long getLastSentVideoTC();

	public long getLastSentAudioTC();

	public long getLastSentDataTC();

	public int getLastVideoFilter();
}
