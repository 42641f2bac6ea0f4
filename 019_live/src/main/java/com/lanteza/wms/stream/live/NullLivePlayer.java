/*
 * Implements ILivePlayer so that calling it has no effect. Every method ignores its arguments.
 * Each void method returns at once, the two streaming play calls return 0, and the two boolean
 * play calls return false. length, size and getLastTimecodeOffset return 0, the last-sent timecode
 * getters return -1, and getLastVideoFilter returns 7. No state is kept, so calls may come in any
 * order, and after shutdown or close too.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

import java.io.OutputStream;

// a live player that sends nothing: the default of a repeater origin play, and the base of the repeater players
public class NullLivePlayer implements ILivePlayer
{
	public NullLivePlayer()
	{
	}

	public void init(IMediaStream stream, MediaStreamMap mediaStreamMap)
	{
	}

	/**
	 * Nothing is written to out and packetStats is left untouched.
	 */
	public int play(IMediaStream stream, OutputStream out, AMFObj amfPktInfoAudio, AMFObj amfPktInfoVideo, AMFObj amfPktInfoData, long[] packetStats)
	{
		return 0;
	}

	public int play(OutputStream out, AMFObj amfPktInfoAudio, AMFObj amfPktInfoVideo, AMFObj amfPktInfoData, long[] packetStats)
	{
		return 0;
	}

	/**
	 * False on each call, whatever stream is given.
	 */
	public boolean play(IMediaStream stream)
	{
		return false;
	}

	public boolean play()
	{
		return false;
	}

	public void close()
	{
	}

	public void resetNoLookup()
	{
	}

	public void reset(boolean flush)
	{
	}

	public void pause(int mode, long timecode)
	{
	}

	public void pauseRaw(int mode, long position)
	{
	}

	public void seek(int timecode)
	{
	}

	public void setBufferTime(int bufferTime)
	{
	}

	public void shutdown()
	{
	}

	public void stopName(String playName, String currentStreamName, String currentStreamType, String nextStreamName, double start, double len, int transition)
	{
	}

	public void switchName(String playName, String currentStreamName, String currentStreamType, String nextStreamName, double start, double len, int transition)
	{
	}

	public void setName(String name, String streamName, String originalStreamName, String cloneStreamName, double start, double len, int transition)
	{
	}

	public void interruptPlay()
	{
	}

	public void startPlay()
	{
	}

	public void switchPlay()
	{
	}

	public void updateLoggingValues()
	{
	}

	public double length()
	{
		return 0;
	}

	public long size()
	{
		return 0;
	}

	public long getLastTimecodeOffset()
	{
		return 0;
	}

	/**
	 * -1 marks that no video packet has been sent, which keeps it apart from a real packet at
	 * timecode 0; audio and data follow the same rule.
	 */
	public long getLastSentVideoTC()
	{
		return -1;
	}

	public long getLastSentAudioTC()
	{
		return -1;
	}

	public long getLastSentDataTC()
	{
		return -1;
	}

	/**
	 * A fixed 7, whatever has been played.
	 */
	public int getLastVideoFilter()
	{
		return 7;
	}
}
