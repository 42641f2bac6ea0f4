/*
 * Declares the calls that drive playback: setup against a stream and a stream map, naming with a
 * start, a length and a transition, and then play, pause, seek, switch, stop, reset and close.
 * MediaStreamPlay supplies init, getParent, setBufferTime and an empty initLiveStreamRepeating for
 * the classes that extend it.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFObj;

import java.io.OutputStream;

// the play side of a stream: what a stream hands its play calls to
public interface IMediaStreamPlay
{
	/**
	 * The MediaStreamPlay version keeps the stream as the parent that getParent returns and does
	 * not use the stream map.
	 */
	public void init(IMediaStream stream, MediaStreamMap streams);
	public IMediaStream getParent();
	public void initLiveStreamRepeating(String liveStreamPacketizer, String liveStreamRepeater);
	/**
	 * The caller supplies the output stream, the per-type AMFObj packet info and a long[] of
	 * stats; the play overload without arguments returns a boolean instead.
	 */
	public int play(OutputStream out, AMFObj amfPktInfoAudio, AMFObj amfPktInfoVideo, AMFObj amfPktInfoData, long[] packetStats);
	public boolean play();
	public void pause(int mode, long timecode);
	public void pauseRaw(int mode, long position);
	public void seek(int timecode);
	public void reset(boolean flush);
	public void resetNoLookup();
	public void interruptPlay();
	public void startPlay();
	public void switchPlay();
	public void setBufferTime(int bufferTime);
	public void setName(String name, String streamName, String originalStreamName, String cloneStreamName, double start, double len, int transition);
	public void switchName(String playName, String currentStreamName, String currentStreamType, String nextStreamName, double start, double len, int transition);
	public void stopName(String playName, String currentStreamName, String currentStreamType, String nextStreamName, double start, double len, int transition);
	public void updateLoggingValues();
	public double length();
	public long size();
	public void close();
	public void shutdown();
}
