package com.lanteza.wms.stream.rtp;

import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtp.packetizer.IRTPPacketizer;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

// Plays a stream out over RTP: on each call it takes the packets that are due, from the live
// stream of the RTP stream's name or from its media reader (video on demand, paced by the clock),
// and hands each to the packetizer of its track.
public class RTPPlayer
{
	private MediaStreamRTPPlay play = null;
	private Object lock = new Object();

	// live: the sequence of the last packet handed on, and where a play that starts should begin
	private long lastSeq = -1;
	private long targetAudioSeq = -1;
	private long targetVideoSeq = -1;
	private boolean waitForKeyFrame = true;

	// video on demand: the clock time at which vodStartTC was played
	private long vodStartClock = -1;
	private long vodStartTC = 0;
	private PlaylistCursor vodCursor = new PlaylistCursor();
	private long[] vodCounters = new long[8];

	public RTPPlayer(MediaStreamRTPPlay play)
	{
		this.play = play;
	}

	public void setLock(Object lock)
	{
		this.lock = lock;
	}

	public void setRTPTargetAudioPacketSeq(long seq)
	{
		synchronized(lock)
		{
			targetAudioSeq = seq;
		}
	}

	public void setRTPTargetVideoPacketSeq(long seq)
	{
		synchronized(lock)
		{
			targetVideoSeq = seq;
		}
	}

	private RTPStream getRTPStream()
	{
		IMediaStream stream = play.getParent();
		return stream == null ? null : stream.getRTPStream();
	}

	// the track a packet goes out on: the one stream track when the output is MPEG-TS, else the audio or video track
	private RTPTrack getTrack(RTPStream rtpStream, int packetType)
	{
		RTPTrack track = rtpStream.getStreamTrack();
		if (track != null)
			return track;
		if (packetType == 8)
			return rtpStream.getAudioTrack();
		if (packetType == 9)
			return rtpStream.getVideoTrack();
		return null;
	}

	private int getNextSequence(int packetType)
	{
		RTPStream rtpStream = getRTPStream();
		if (rtpStream == null)
			return 1;
		RTPTrack track = getTrack(rtpStream, packetType);
		IRTPPacketizer packetizer = track == null ? null : track.getRTPPacketizer();
		return packetizer == null ? 1 : packetizer.getNextSequence();
	}

	public int getNextVideoSequence()
	{
		return getNextSequence(9);
	}

	public int getNextAudioSequence()
	{
		return getNextSequence(8);
	}

	// the packets of the next durationMillis from the VOD start, read without moving the reader
	public List<AMFPacket> peekVODPackets(RTPStream rtpStream, int durationMillis)
	{
		List<AMFPacket> packets = new ArrayList<AMFPacket>();
		IMediaReader mediaReader = rtpStream.getMediaReader();
		if (mediaReader == null)
			return packets;

		PlaylistCursor cursor = new PlaylistCursor();
		PlaylistWriteControl writeControl = cursor.getWriteControl();
		writeControl.setMaxTC(rtpStream.getVODStartTimeTC() + durationMillis);
		IMediaReaderStreamPosition position = mediaReader.getStreamPosition();
		mediaReader.writePackets(packets, cursor, writeControl, cursor.getWriteResults(), new long[8], null);
		mediaReader.setStreamPosition(position);
		return packets;
	}

	// VOD packets are due from now on as though timecode were played at this moment
	public void resetVODThrottling(long timecode)
	{
		synchronized(lock)
		{
			vodStartTC = timecode;
			vodStartClock = System.currentTimeMillis();
		}
	}

	// a play that starts again takes up the live stream at the next key frame; the VOD pacing stays
	public void reset()
	{
		synchronized(lock)
		{
			lastSeq = -1;
			waitForKeyFrame = true;
			vodCursor = new PlaylistCursor();
		}
	}

	public int play(OutputStream out)
	{
		RTPStream rtpStream = getRTPStream();
		if (rtpStream == null || rtpStream.isPaused())
			return 0;

		int bytesOut = 0;
		synchronized(lock)
		{
			if (rtpStream.isResetPlayStream())
			{
				rtpStream.setResetPlayStream(false);
				reset();
				vodStartClock = -1;
			}

			List<AMFPacket> packets = rtpStream.isLive() ? getLivePackets(rtpStream) : getVODPackets(rtpStream);
			if (packets.isEmpty())
				return 0;

			IMediaStream stream = play.getParent();
			List<RTPTrack> usedTracks = new ArrayList<RTPTrack>();
			for(AMFPacket packet : packets)
			{
				RTPTrack track = getTrack(rtpStream, packet.getType());
				IRTPPacketizer packetizer = track == null ? null : track.getRTPPacketizer();
				if (packetizer == null)
					continue;
				bytesOut += packetizer.handleAMFPacket(out, stream, track, packet, packet.getAbsTimecode());
				if (!usedTracks.contains(track))
					usedTracks.add(track);
			}
			for(RTPTrack track : usedTracks)
				bytesOut += track.getRTPPacketizer().flushPackets(out, stream, track);
		}
		return bytesOut;
	}

	// the packets of the live stream that came in since the last call; a play starts at the packets
	// that the RTP-Info named, else at the next video key frame
	private List<AMFPacket> getLivePackets(RTPStream rtpStream)
	{
		List<AMFPacket> ret = new ArrayList<AMFPacket>();
		IApplicationInstance appInstance = rtpStream.getAppInstance();
		IMediaStream source = appInstance == null ? null : appInstance.getStreams().getStream(rtpStream.getStreamName());
		if (source == null)
			return ret;

		List<AMFPacket> playPackets = source.getPlayPackets();
		if (playPackets == null)
			return ret;

		for(AMFPacket packet : playPackets)
		{
			long seq = packet.getSeq();
			if (seq <= lastSeq)
				continue;
			int type = packet.getType();
			if (type == 8 && targetAudioSeq >= 0 && seq < targetAudioSeq)
				continue;
			if (type == 9 && targetVideoSeq >= 0 && seq < targetVideoSeq)
				continue;
			if (type == 9 && waitForKeyFrame)
			{
				if (!FLVUtils.isVideoKeyFrame(packet) && !(targetVideoSeq >= 0 && seq >= targetVideoSeq))
					continue;
				waitForKeyFrame = false;
			}
			ret.add(packet);
		}
		if (!playPackets.isEmpty())
			lastSeq = Math.max(lastSeq, playPackets.get(playPackets.size() - 1).getSeq());
		return ret;
	}

	// the packets of the media reader that the clock has made due, up to the play length when one is set
	private List<AMFPacket> getVODPackets(RTPStream rtpStream)
	{
		List<AMFPacket> ret = new ArrayList<AMFPacket>();
		IMediaReader mediaReader = rtpStream.getMediaReader();
		if (mediaReader == null)
			return ret;

		if (vodStartClock < 0)
			resetVODThrottling(rtpStream.getVODStartTimeTC());

		long maxTC = vodStartTC + (System.currentTimeMillis() - vodStartClock) + play.getBufferTime();
		long playLen = rtpStream.getVODPlayLen();
		if (playLen > 0 && maxTC > playLen)
			maxTC = playLen;
		if (maxTC <= rtpStream.getVODLastTimeTC())
			return ret;

		PlaylistWriteControl writeControl = vodCursor.getWriteControl();
		PlaylistReaderWriteResults writeResults = vodCursor.getWriteResults();
		writeControl.setMaxTC(maxTC);
		mediaReader.writePackets(ret, vodCursor, writeControl, writeResults, vodCounters, null);
		if (!ret.isEmpty())
			rtpStream.setVODLastTimeTC(ret.get(ret.size() - 1).getAbsTimecode());
		return ret;
	}
}
