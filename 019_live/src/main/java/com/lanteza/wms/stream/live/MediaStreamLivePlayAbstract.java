/*
 * Every method below except initLiveStreamRepeating forwards its call unchanged to the ILivePlayer
 * held in player, so the subclass constructor must assign player before init or any play call
 * runs, or each call throws NullPointerException. init records the stream map and the stream's
 * context string, then initialises the player with the same stream and map. setBufferTime is the
 * only method that also updates the base class before forwarding. Each result the play, length and
 * size methods return comes straight from the player.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamPlay;

import java.io.OutputStream;

// the play side of a live stream: hands each play call to the live player its subclass chooses
public abstract class MediaStreamLivePlayAbstract extends MediaStreamPlay
{
	/**
	 * Assigned by the subclass constructor (MediaStreamLivePlay uses a LivePlayer built with this
	 * object); it stays null until then.
	 */
	protected ILivePlayer player = null;
	protected MediaStreamMap streams = null;
	/**
	 * Stays "" unless init gets a non-null stream whose context string is non-null.
	 */
	protected String contextStr = "";

	@Override
	public void init(IMediaStream stream, MediaStreamMap streams)
	{
		super.init(stream, streams);
		this.streams = streams;
		if (stream != null && stream.getContextStr() != null)
			contextStr = stream.getContextStr();
		// The player is initialised even when stream is null; the check above only guards
		// contextStr.
		player.init(stream, streams);
	}

	/**
	 * Does nothing here and ignores both names.
	 */
	public void initLiveStreamRepeating(String liveStreamPacketizer, String liveStreamRepeater)
	{
	}

	/**
	 * The returned int and whatever is written to packetStats come wholly from the player.
	 */
	public int play(IMediaStream stream, OutputStream out, AMFObj amfPktInfoAudio, AMFObj amfPktInfoVideo, AMFObj amfPktInfoData, long[] packetStats)
	{
		return player.play(stream, out, amfPktInfoAudio, amfPktInfoVideo, amfPktInfoData, packetStats);
	}

	public int play(OutputStream out, AMFObj amfPktInfoAudio, AMFObj amfPktInfoVideo, AMFObj amfPktInfoData, long[] packetStats)
	{
		return player.play(out, amfPktInfoAudio, amfPktInfoVideo, amfPktInfoData, packetStats);
	}

	public boolean play(IMediaStream stream)
	{
		return player.play(stream);
	}

	public boolean play()
	{
		return player.play();
	}

	public void close()
	{
		player.close();
	}

	public void resetNoLookup()
	{
		player.resetNoLookup();
	}

	public void reset(boolean flush)
	{
		player.reset(flush);
	}

	public void pause(int mode, long timecode)
	{
		player.pause(mode, timecode);
	}

	public void pauseRaw(int mode, long position)
	{
		player.pauseRaw(mode, position);
	}

	public void seek(int timecode)
	{
		player.seek(timecode);
	}

	@Override
	public void setBufferTime(int bufferTime)
	{
		// The buffer time is stored in the base class and also passed to the player, so changing
		// it any other way would leave the two out of step.
		super.setBufferTime(bufferTime);
		player.setBufferTime(bufferTime);
	}

	public void shutdown()
	{
		player.shutdown();
	}

	/**
	 * stopName, switchName and setName pass all seven arguments through in the same order.
	 */
	public void stopName(String playName, String currentStreamName, String currentStreamType, String nextStreamName, double start, double len, int transition)
	{
		player.stopName(playName, currentStreamName, currentStreamType, nextStreamName, start, len, transition);
	}

	public void switchName(String playName, String currentStreamName, String currentStreamType, String nextStreamName, double start, double len, int transition)
	{
		player.switchName(playName, currentStreamName, currentStreamType, nextStreamName, start, len, transition);
	}

	public void setName(String name, String streamName, String originalStreamName, String cloneStreamName, double start, double len, int transition)
	{
		player.setName(name, streamName, originalStreamName, cloneStreamName, start, len, transition);
	}

	public void interruptPlay()
	{
		player.interruptPlay();
	}

	public void startPlay()
	{
		player.startPlay();
	}

	public void switchPlay()
	{
		player.switchPlay();
	}

	public void updateLoggingValues()
	{
		player.updateLoggingValues();
	}

	/**
	 * Length and size are whatever the player reports; nothing here checks or caches them.
	 */
	public double length()
	{
		return player.length();
	}

	public long size()
	{
		return player.size();
	}
}
