package com.lanteza.wms.stream.rtp;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.MediaStreamPlay;

import java.io.OutputStream;

// the play side of a stream that an RTP (RTSP) client plays: its RTPPlayer sends the packets
public class MediaStreamRTPPlay extends MediaStreamPlay
{
	private RTPPlayer player = new RTPPlayer(this);

	public RTPPlayer getInternalPlayer()
	{
		return player;
	}

	public int getBufferTime()
	{
		return bufferTime;
	}

	public void setRTPTargetAudioPacketSeq(long seq)
	{
		player.setRTPTargetAudioPacketSeq(seq);
	}

	public void setRTPTargetVideoPacketSeq(long seq)
	{
		player.setRTPTargetVideoPacketSeq(seq);
	}

	public int play(OutputStream out, AMFObj amfPktInfoAudio, AMFObj amfPktInfoVideo, AMFObj amfPktInfoData, long[] packetStats)
	{
		if (parent == null || !parent.isOpen())
			return 0;
		return player.play(out);
	}

	public boolean play()
	{
		return parent != null && parent.isOpen();
	}

	// RTSP plays, pauses and seeks through the RTP stream, which moves the reader and restarts the pacing
	public void pause(int mode, long timecode)
	{
		player.reset();
	}

	public void pauseRaw(int mode, long position)
	{
		player.reset();
	}

	public void seek(int timecode)
	{
		player.reset();
	}

	public void reset(boolean flush)
	{
		player.reset();
	}

	public void resetNoLookup()
	{
		player.reset();
	}

	public void interruptPlay()
	{
		player.reset();
	}

	public void startPlay()
	{
		player.reset();
	}

	public void switchPlay()
	{
		player.reset();
	}

	public void setName(String name, String streamName, String originalStreamName, String cloneStreamName, double start, double len, int transition)
	{
		player.reset();
	}

	public void switchName(String playName, String currentStreamName, String currentStreamType, String nextStreamName, double start, double len, int transition)
	{
		player.reset();
	}

	public void stopName(String playName, String currentStreamName, String currentStreamType, String nextStreamName, double start, double len, int transition)
	{
		player.reset();
	}

	// the RTP stream puts its session's logging values itself
	public void updateLoggingValues()
	{
	}

	// the duration in seconds of what a VOD play reads, -1 for a live stream
	public double length()
	{
		RTPStream rtpStream = parent == null ? null : parent.getRTPStream();
		return rtpStream == null ? -1 : rtpStream.getDuration();
	}

	// the size in bytes of what a VOD play reads, 0 for a live stream
	public long size()
	{
		RTPStream rtpStream = parent == null ? null : parent.getRTPStream();
		IMediaReader mediaReader = rtpStream == null ? null : rtpStream.getMediaReader();
		return mediaReader == null ? 0 : mediaReader.getLength();
	}

	public void close()
	{
		player.reset();
	}

	public void shutdown()
	{
		player.reset();
	}
}
